/*
 * Covers the settings screen's rules, the TCP app server and client, and the Info screen. setUp
 * fakes a Wi-Fi DHCP lease, so the server-address rule and the Info screen have a local address to
 * show. settings() reaches the preference fragment inside a set-up settings activity; tests change
 * preferences through it so its change handling runs, then read the stored values. The server test
 * runs the application's onCreate again after storing server settings and connects to it over
 * loopback; the client test plays the server side itself.
 */
package it.welbenix.qrcodereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.PreferenceManager;

import it.welbenix.qrcodereader.appserver.MyAppServer;
import it.welbenix.sqlite.SQLiteUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

/** The settings' rules, the TCP app server and client, and the Info screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsServerInfoTest {
    private QrCodeReaderApplication app;
    /**
     * The default shared preferences, the same store the fragment writes to.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = (QrCodeReaderApplication) RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        DhcpInfo lease = new DhcpInfo();
        lease.ipAddress = 0x0101A8C0; // 192.168.1.1
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(lease);
    }

    private QrCodeReaderSettingsFragment settings() {
        QrCodeReaderSettingsActivity a = Robolectric.setupActivity(QrCodeReaderSettingsActivity.class);
        // The fragment is found by its container id in the settings activity's layout.
        return (QrCodeReaderSettingsFragment) a.getSupportFragmentManager().findFragmentById(R.id.settingsFragment);
    }

    /**
     * Port 0 lets the system pick a free port; the socket is closed and only the number is
     * returned, so another process could take the port in between.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void settingsRulesApplyOnEachChange() {
        QrCodeReaderSettingsFragment f = settings();
        ((CheckBoxPreference) f.findPreference("go_ahead_to_home")).setChecked(true);
        ((CheckBoxPreference) f.findPreference("burst_mode_reading")).setChecked(true);
        // Turning on burst mode forces go_ahead_to_home back to false and disables it, although it
        // was just checked.
        assertFalse(prefs.getBoolean("go_ahead_to_home", true));
        assertFalse(f.findPreference("go_ahead_to_home").isEnabled());

        ((CheckBoxPreference) f.findPreference("server_app_is_server_check")).setChecked(true);
        // Acting as server copies the faked DHCP address into server_app_address and disables
        // editing it.
        assertEquals("192.168.1.1", prefs.getString("server_app_address", ""));
        assertFalse(f.findPreference("server_app_address").isEnabled());

        ((CheckBoxPreference) f.findPreference("change_bt_delay_check")).setChecked(true);
        ((EditTextPreference) f.findPreference("bt_delay")).setText("150");
        // With a custom delay allowed, 150 is stored as 200 and text that is not a number as 250.
        assertEquals("200", prefs.getString("bt_delay", ""));
        ((EditTextPreference) f.findPreference("bt_delay")).setText("abc");
        assertEquals("250", prefs.getString("bt_delay", ""));

        ((CheckBoxPreference) f.findPreference("change_dialog_text_size_check")).setChecked(true);
        ((EditTextPreference) f.findPreference("dialog_text_size")).setText("-4");
        // "-4" is replaced by 35, while 25 for the read list is kept; the application getters
        // return the stored strings.
        assertEquals("35", prefs.getString("dialog_text_size", ""));
        ((CheckBoxPreference) f.findPreference("change_read_list_text_size_check")).setChecked(true);
        ((EditTextPreference) f.findPreference("read_list_text_size")).setText("25");
        assertEquals("35", app.getDefaultDialogTextSize());
        assertEquals("25", app.getDefaultReadListTextSize());

        ((CheckBoxPreference) f.findPreference("server_app_check")).setChecked(true);
        TextView notice = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // Turning the server on only shows a restart notice; nothing is started here.
        assertEquals("Restart the application to start the web server", notice.getText().toString());
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void frontCameraOptionIsDisabledWithoutFrontCamera() {
        // No front camera is registered in this test class, so the option is disabled.
        assertFalse(settings().findPreference("camera_use_front_one").isEnabled());
    }

    @Test
    public void serverMarksReceivedCodesHitAndListsTheClient() throws Exception {
        // The port must be stored before onCreate runs again, because that call is what starts the
        // server from the stored settings.
        int port = freePort();
        prefs.edit().putBoolean("server_app_check", true).putBoolean("server_app_is_server_check", true)
                .putString("server_app_port", "" + port).commit();
        app.onCreate();
        QrCodeReaderHomeActivity home = Robolectric.setupActivity(QrCodeReaderHomeActivity.class);
        ScanActivityTest.importRows(app, "8001;Pasta");
        Socket client = null;
        // Connecting is retried up to 100 times 20 ms apart while the server starts; if it never
        // accepts, client stays null and the next block fails.
        for (int i = 0; i < 100 && client == null; i++) {
            try {
                client = new Socket("127.0.0.1", port);
            } catch (java.io.IOException notYet) {
                Thread.sleep(20);
            }
        }
        // println with autoflush sends "8001" and a newline; closing the writer also closes the
        // socket.
        try (PrintWriter out = new PrintWriter(client.getOutputStream(), true)) {
            out.println("8001");
        }
        Await.until(() -> !app.getConnectedClients().isEmpty());
        // The connected clients come back as a string; with one client it is just its address.
        assertEquals("127.0.0.1", app.getConnectedClients());
        assertEquals("8001;Pasta;Y;", SQLiteUtils.getRow(home, "8001", false));

        QrCodeReaderInfoActivity info = Robolectric.setupActivity(QrCodeReaderInfoActivity.class);
        assertEquals("192.168.1.1", ((TextView) info.findViewById(R.id.infoIpAddress)).getText().toString());
        assertEquals("" + port, ((TextView) info.findViewById(R.id.infoPort)).getText().toString());
        // The Info screen shows the faked address, the port, the server state ON and the connected
        // client.
        assertEquals("ON", ((TextView) info.findViewById(R.id.infoServerConnected)).getText().toString());
        assertEquals("127.0.0.1", ((TextView) info.findViewById(R.id.infoClients)).getText().toString());

        // a second server can't take the port in use and ends
        MyAppServer second = new MyAppServer(app);
        // The thread pool is used so this task does not queue behind tasks on AsyncTask's default
        // serial executor.
        second.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
        Await.until(() -> second.getStatus() == AsyncTask.Status.FINISHED);
        assertEquals(AsyncTask.Status.FINISHED, second.getStatus());

        // a read on the server device starts no second server; the app's other tasks still run
        assertTrue(home.updatePersistentData("8001", true));
        QrCodeReaderHistoryActivity history = Robolectric.setupActivity(QrCodeReaderHistoryActivity.class);
        Await.until(() -> history.getTitle().toString().startsWith("1 - "));
        // The read was also written to history, so the history lists one entry.
        assertEquals("1 - History", history.getTitle().toString());
    }

    @Test
    public void clientSendsEachReadToTheServer() throws Exception {
        try (ServerSocket server = new ServerSocket(0)) {
            // accept waits at most five seconds, then throws SocketTimeoutException and fails the
            // test.
            server.setSoTimeout(5000);
            prefs.edit().putBoolean("server_app_check", true).putString("server_app_address", "127.0.0.1")
                    .putString("server_app_port", "" + server.getLocalPort()).commit();
            QrCodeReaderHomeActivity home = Robolectric.setupActivity(QrCodeReaderHomeActivity.class);
            // server_app_is_server_check is not set here, so a read sends the code as one line to
            // the stored address and port.
            home.updatePersistentData("CODE-42", true);
            try (Socket s = server.accept()) {
                assertEquals("CODE-42", new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
            }
        }
    }
}
