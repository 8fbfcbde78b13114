package it.welbenix.qrcodereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import it.welbenix.qrcodereader.dbserver.MyDbServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

/** Each read checked against the DB web service, played by stubs/DbServiceStub.java. */
@RunWith(RobolectricTestRunner.class)
public class DbServerTest {
    private QrCodeReaderApplication app;
    private Process stub;
    private int port;

    @Before
    public void setUp() throws Exception {
        app = (QrCodeReaderApplication) RuntimeEnvironment.getApplication();
        port = SettingsServerInfoTest.freePort();
        // commit() writes synchronously, so the settings are in place before any scan reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("server_db_check", true)
                .putString("server_db_address", "127.0.0.1").putString("server_db_port", "" + port)
                .putString("server_db_servicename", "Service1.asxm").commit();
    }

    @After
    public void tearDown() {
        if (stub != null) stub.destroy();
    }

    private void startStub() throws Exception {
        File list = new File(app.getCacheDir(), "list.csv");
        Files.write(list.toPath(), "8001,Pasta\n8002,Rice\n".getBytes());
        String java = System.getProperty("java.home") + "/bin/java";
        // Running a .java file directly uses the JDK's single-file source launch. The arguments
        // are the list file, the port and a service name that must match server_db_servicename.
        stub = new ProcessBuilder(java, "stubs/DbServiceStub.java", list.getPath(), "" + port, "Service1.asxm")
                .redirectErrorStream(true).start();
        // Waits for the child's first line of output, so the scan is sent only after the process
        // has printed.
        new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
    }

    private TextView checkText(Intent dialog) {
        QrCodeReaderDialogActivity d = Robolectric.buildActivity(QrCodeReaderDialogActivity.class, dialog).setup().get();
        return d.findViewById(R.id.dialogCheckText);
    }

    @Test
    public void scannedCodeInTheListComesBackAsAHit() throws Exception {
        startStub();
        Intent dialog = ScanActivityTest.awaitNextActivity(ScanActivityTest.scan(app, "8002"));
        TextView check = checkText(dialog);
        // A hit shows the code, " :: OK - " and the matching list row.
        assertEquals("8002 :: OK - 8002,Rice", check.getText().toString());
        assertTrue(check.getCurrentTextColor() != Color.RED);
    }

    @Test
    public void scannedCodeNotInTheListIsShownRedWithTheAnswer() throws Exception {
        startStub();
        Intent dialog = ScanActivityTest.awaitNextActivity(ScanActivityTest.scan(app, "9999"));
        TextView check = checkText(dialog);
        assertEquals("9999 :: KO-9999 not found", check.getText().toString());
        assertEquals(Color.RED, check.getCurrentTextColor());

        // Pushing a blank code to the singleton makes it answer with the null-code error, which
        // the app keeps as its latest message.
        MyDbServer.getInstance().push(" ");
        assertEquals("KO-null code: please retry", app.getDbServerMessage());
    }

    @Test
    public void unreachableServerIsShownRedWithTheFailure() {
        // No server process was started here, so connecting to the configured port fails and the
        // dialog shows a KO line.
        Intent show = new Intent(app, QrCodeReaderDialogActivity.class).putExtra("READ_CODE", "8001");
        TextView check = checkText(show);
        assertTrue(check.getText().toString(), check.getText().toString().startsWith("8001 :: KO-"));
        assertEquals(Color.RED, check.getCurrentTextColor());
    }
}
