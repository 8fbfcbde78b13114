/*
 * Drives QrCodeReaderDialogActivity by starting it with a READ_CODE extra, then reading its views
 * or pressing its dialog buttons. The show helper builds and sets up a new activity for each code,
 * so one test can show several codes in turn against the same application and database.
 */
package it.welbenix.qrcodereader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The read dialog. */
@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {

    /**
     * setup runs create, start and resume, so the returned activity already has its views laid out
     * and filled from the READ_CODE extra.
     */
    private QrCodeReaderDialogActivity show(String code) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), QrCodeReaderDialogActivity.class).putExtra("READ_CODE", code);
        return Robolectric.buildActivity(QrCodeReaderDialogActivity.class, i).setup().get();
    }

    @Test
    public void showsTheMatchingImportedRowOrNoMatch() {
        QrCodeReaderApplication app = (QrCodeReaderApplication) RuntimeEnvironment.getApplication();
        // commit writes the value synchronously, so it is stored before the activity below is
        // created.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("unhit_shown", true).commit();
        ScanActivityTest.importRows(app, "8001;Pasta");

        QrCodeReaderDialogActivity d = show("8001");
        assertEquals("8001", ((TextView) d.findViewById(R.id.dialogText)).getText().toString());
        assertEquals(View.VISIBLE, d.findViewById(R.id.dialogCheckLayout).getVisibility());
        // The imported row was stored with hit N, so the Y shows that displaying the read marked
        // the row as hit; the fields are joined by tabs with a trailing tab.
        assertEquals("8001\tPasta\tY\t", ((TextView) d.findViewById(R.id.dialogCheckText)).getText().toString());

        d = show("7777");
        assertEquals("NO MATCH FOUND!", ((TextView) d.findViewById(R.id.dialogCheckText)).getText().toString());
    }

    @Test
    public void websiteCodeOpensInTheBrowser() {
        QrCodeReaderDialogActivity d = show("www.example.com");
        AlertDialog ad = (AlertDialog) ShadowDialog.getLatestDialog();
        // Idling the main looper runs whatever the click queued, so the started intent is recorded
        // before it is read.
        ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent web = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://www.example.com", web.getDataString());
    }
}
