/*
 * Covers importing a CSV list, matching reads against the imported rows, the check-reads screen
 * and the history screen. importCsv follows the user's path: confirm the dialog, receive the
 * document-picker intent, hand back a file Uri as the picker's result, and wait for the new result
 * dialog. setUp clears FileProvider's cached roots and starts a fresh home activity, which then
 * serves as the context for SQLiteUtils calls. Tests read results back through SQLiteUtils, the
 * RecyclerView rows, the export and out files, and the intents built for sharing.
 */
package it.welbenix.qrcodereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import it.welbenix.qrcodereader.fs.QrCodeReaderFS;
import it.welbenix.sqlite.SQLiteUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Importing a CSV list, checking reads against it, and the history. */
@RunWith(RobolectricTestRunner.class)
public class ImportCheckHistoryTest {
    /**
     * Both fields are set again in setUp before each test.
     */
    private QrCodeReaderApplication app;
    private QrCodeReaderHomeActivity home;

    @Before
    public void setUp() throws Exception {
        // Robolectric gives every test a new files folder; FileProvider keeps the first one's roots.
        java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so it is made accessible and read with a null
        // receiver; once it is cleared, the next FileProvider lookup builds its roots from this
        // test's folders.
        roots.setAccessible(true);
        ((java.util.Map<?, ?>) roots.get(null)).clear();
        app = (QrCodeReaderApplication) RuntimeEnvironment.getApplication();
        home = Robolectric.setupActivity(QrCodeReaderHomeActivity.class);
    }

    /**
     * Works for dialogs whose text sits in the platform message view, as AlertDialog's setMessage
     * text does.
     */
    private static String message(Dialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Presses the positive button of the newest dialog, then idles the main looper so anything the
     * click queued runs before the caller continues.
     */
    private static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** importCsvFile as a user runs it: confirm, pick the file, wait for the result message. */
    private String importCsv(String content) throws Exception {
        // The file sits in the cache folder and is handed over as a file Uri, not through a
        // document provider.
        File csv = new File(app.getCacheDir(), "list.csv");
        Files.write(csv.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
        // Called with a null view, as a click handler would be called with its button.
        home.importCsvFile(null);
        // Confirms the dialog shown before the picker is opened.
        ok();
        Intent pick = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        // The dialog shown now is remembered, so the wait below ends only on a different dialog
        // that is an AlertDialog.
        Dialog before = ShadowDialog.getLatestDialog();
        // RESULT_OK with the file's Uri as data is what the picker would send back.
        shadowOf(home).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(csv)));
        Await.until(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof AlertDialog);
        return message(ShadowDialog.getLatestDialog());
    }

    /**
     * getChildAt only reaches rows that have been laid out, so row must be among the visible
     * children.
     */
    private static String text(RecyclerView rv, int row, int id) {
        return ((TextView) rv.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void importedCsvBecomesEntryRows() throws Exception {
        // A header line plus two data lines report 3 rows; the quotes around Pasta are gone in the
        // stored row checked below.
        assertEquals("Imported 3 rows!", importCsv("code,name\n8001,\"Pasta\"\n8002,Rice\n"));
        // After this two-column import, getColsNumber with only a context reports 4.
        assertEquals(4, SQLiteUtils.getColsNumber(home));
        // The stored row comes back as its fields joined by ';' with a trailing ';', and hit N
        // because no read has matched it yet.
        assertEquals("8001;Pasta;N;", SQLiteUtils.getRow(home, "8001,Pasta", false));
        // An empty file gives the error message instead of a row count.
        assertEquals("ERROR: SOMOMETHING GOT WRONG!", importCsv(""));
    }

    @Test
    public void separatorsFollowTheCsvSeparatorSetting() throws Exception {
        assertEquals(2, SQLiteUtils.getColsNumber(home, "a,b;c"));
        assertEquals("b;c", SQLiteUtils.getStringToBeImported(home, "a,b;c", 1));
        assertEquals(3, SQLiteUtils.getColsNumber(home, "a;b;c"));
        assertEquals("c", SQLiteUtils.getStringToBeImported(home, "a;b;c", 2));
        assertEquals(1, SQLiteUtils.getColsNumber(home, "abc"));
        assertEquals(0, SQLiteUtils.getColsNumber(home, ""));
        // With ';' set, "a,b;c" splits only on ';', into "a,b" and "c"; an index past the last
        // field (5 here) gives an empty string rather than an exception.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("csv_separator", ";").commit();
        assertEquals(2, SQLiteUtils.getColsNumber(home, "a,b;c"));
        assertEquals("a,b", SQLiteUtils.getStringToBeImported(home, "a,b;c", 0));
        assertEquals("", SQLiteUtils.getStringToBeImported(home, "a,b;c", 5));
        // Any string is taken as the separator; with "|" the line splits into P1, Pasta and Shelf
        // 2.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("csv_separator", "|").commit();
        assertEquals(3, SQLiteUtils.getColsNumber(home, "P1|Pasta|Shelf 2"));
        assertEquals("Pasta", SQLiteUtils.getStringToBeImported(home, "P1|Pasta|Shelf 2", 1));
    }

    @Test
    public void matchingFollowsCaseSettingAndKeepsQuotes() throws Exception {
        // The quotes around O'Brien are removed on import, but the apostrophe inside is kept.
        importCsv("AbC,\"O'Brien\"\n");
        // By default matching ignores case, so "abc" hits "AbC".
        assertTrue(SQLiteUtils.updateRowIfHit(home, "abc"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("hit_case_sensitive", true).commit();
        // With case sensitivity on, lowercase misses while the exact "AbC,O'Brien" still hits and
        // sets the row's flag to Y.
        assertFalse(SQLiteUtils.updateRowIfHit(home, "abc"));
        assertTrue(SQLiteUtils.updateRowIfHit(home, "AbC,O'Brien"));
        assertEquals("AbC;O'Brien;Y;", SQLiteUtils.getRow(home, "AbC", false));
    }

    @Test
    public void checkReadsListsFiltersSearchesAndShares() throws Exception {
        // Three rows are imported, then a read of 8002 marks the middle one as hit.
        importCsv("8001,Pasta\n8002,Rice\n8003,Salt\n");
        assertTrue(home.updatePersistentData("8002", true));
        QrCodeReaderCheckReadsActivity check = Robolectric.setupActivity(QrCodeReaderCheckReadsActivity.class);
        RecyclerView rv = check.findViewById(R.id.checkRecyclerView);
        // The title starts with the number of listed rows, so the list is complete once it reads
        // "3 - ".
        Await.until(() -> check.getTitle().toString().startsWith("3 - "));
        assertEquals("3 - Check reads", check.getTitle().toString());
        // Row 0 (8001, not hit) keeps its check symbol INVISIBLE; row 1 (8002, hit) shows it.
        assertEquals(View.INVISIBLE, rv.getChildAt(0).findViewById(R.id.historyCheckSimbolImageView).getVisibility());
        assertEquals(View.VISIBLE, rv.getChildAt(1).findViewById(R.id.historyCheckSimbolImageView).getVisibility());

        // The hit filter lists only 8002 and writes that row to the export file in its stored
        // format, ending in a newline.
        check.populateTableLayout(check.findViewById(R.id.checkHitBtn));
        Await.until(() -> check.getTitle().toString().startsWith("1 - "));
        // A list cell joins the code and name with spaces, leaving a trailing space and no hit
        // flag.
        assertEquals("8002 Rice ", text(rv, 0, R.id.historyReadCodeTextView));
        assertEquals("8002;Rice;Y;\n", new String(Files.readAllBytes(new File(app.getExportFilePath()).toPath())));
        // The not-hit filter lists 8001 and 8003, hence the count of 2.
        check.populateTableLayout(check.findViewById(R.id.checkNotHitBtn));
        Await.until(() -> check.getTitle().toString().startsWith("2 - "));
        assertEquals("2 - Check reads", check.getTitle().toString());

        // The search dialog matches "salt" against Salt regardless of case; the result line holds
        // the hit flag, the row number 3, the code and the name, separated by tabs.
        check.onOptionsItemSelected(new RoboMenuItem(R.id.menuSearch));
        Dialog search = ShadowDialog.getLatestDialog();
        ((EditText) search.findViewById(R.id.alertDialogSearchText)).setText("salt");
        search.findViewById(R.id.alertDialogSearchBtn).performClick();
        assertEquals("N\t3\t8003\tSalt\t\n", message(ShadowDialog.getLatestDialog()));
        // An empty search text brings up a warning dialog instead of a search.
        check.searchText("");
        assertEquals("You typed no text!", message(ShadowDialog.getLatestDialog()));

        // The mail intent is wrapped in a chooser and carried in its EXTRA_INTENT; only the first
        // line of the attached stream is checked.
        check.sendShareEmail(null);
        Intent chooser = shadowOf(check).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("My Hit Codes", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("8001;Pasta;N;", read(mail.getParcelableExtra(Intent.EXTRA_STREAM)).split("\n")[0]);
    }

    /**
     * The Uri is opened through the content resolver, which depends on the FileProvider roots
     * cleared in setUp matching this test's folders.
     */
    private String read(Uri uri) throws Exception {
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            return new String(in.readAllBytes());
        }
    }

    @Test
    public void historyListsAddsSearchesSharesAndDeletes() throws Exception {
        // One line is written before the history opens, so the list starts with a single entry.
        QrCodeReaderFS.writeOutFile(app, "first");
        QrCodeReaderHistoryActivity history = Robolectric.setupActivity(QrCodeReaderHistoryActivity.class);
        RecyclerView rv = history.findViewById(R.id.historyRecyclerView);
        Await.until(() -> history.getTitle().toString().startsWith("1 - "));

        // The add dialog uses the same text field and button ids as the search dialog.
        history.openAddDialog(rv);
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.alertDialogSearchText)).setText("second");
        add.findViewById(R.id.alertDialogSearchBtn).performClick();
        Await.until(() -> history.getTitle().toString().startsWith("2 - "));
        // The second entry sits at child index 1 and shows the number 2.
        assertEquals("2", text(rv, 1, R.id.historyReadCodeNumberTextView));
        assertEquals("second", text(rv, 1, R.id.historyReadCodeTextView));

        // "SEC" finds "second" regardless of case; the second line of the file is reported as #1,
        // so the line number counts from 0.
        history.searchText("SEC");
        assertEquals("Found @line #1\nsecond", message(ShadowDialog.getLatestDialog()));
        history.searchText("zzz");
        assertEquals("\"zzz\" not found!", message(ShadowDialog.getLatestDialog()));
        // Text of only spaces counts as no text.
        history.searchText(" ");
        assertEquals("You typed no text!", message(ShadowDialog.getLatestDialog()));

        // The share item builds an ACTION_SEND inside a chooser; the attachment is the whole out
        // file, with a newline after each line.
        history.onOptionsItemSelected(new RoboMenuItem(R.id.menuShare));
        Intent mail = shadowOf(history).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("share@email.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("first\nsecond\n", read(mail.getParcelableExtra(Intent.EXTRA_STREAM)));

        // Removing asks for confirmation first, so ok() must press the button before the file is
        // deleted and the list emptied.
        history.removeOutFile(rv);
        ok();
        Await.until(() -> history.getTitle().toString().startsWith("0 - "));
        assertEquals("0 - History", history.getTitle().toString());
        assertFalse(new File(app.getOutFilePath()).exists());
        assertEquals(0, rv.getAdapter().getItemCount());
    }
}
