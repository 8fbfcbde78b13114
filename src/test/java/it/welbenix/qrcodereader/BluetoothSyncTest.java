/*
 * Drives the Bluetooth screen end to end. The screen is opened from the home menu and its listener
 * starts; a peer then connects through the shadowed server socket or the device list. The tests
 * check status text, message text and the bytes written to the socket. mBtService is a static
 * field of the screen, so setUp clears it by reflection and each test gets a new link. Worker
 * threads report through the main looper, so each step waits with Await.until before asserting.
 */
package it.welbenix.qrcodereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import it.welbenix.bluetooth.BtDeviceListActivity;
import it.welbenix.bluetooth.BtService;
import it.welbenix.sqlite.SQLiteUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Collections;

/** Bluetooth sync of hit reads, with Robolectric's shadows as adapter, peer and sockets. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothSyncTest {
    private QrCodeReaderApplication app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() throws Exception {
        app = (QrCodeReaderApplication) RuntimeEnvironment.getApplication();
        // Recent Android versions refuse Bluetooth connect and scan calls without these runtime
        // permissions, so they are granted up front.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        // set with a null target works because the field is static. Without this, a link from an
        // earlier test would carry over.
        serviceField().set(null, null);
    }

    /** Reads a private field of the app's Bluetooth link, where the shadowed sockets live. */
    private static Object peek(Object o, String... path) throws Exception {
        // Follows the names one after another, for example link, then mAcceptThread, then
        // mServerSocket. getDeclaredField only searches the current object's own runtime class,
        // not its superclasses.
        for (String name : path) {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            o = f.get(o);
        }
        return o;
    }

    private static Field serviceField() throws Exception {
        Field service = QrCodeReaderBluetoothActivity.class.getDeclaredField("mBtService");
        service.setAccessible(true);
        return service;
    }

    private static BtService link() throws Exception {
        return (BtService) serviceField().get(null);
    }

    /**
     * getRemoteDevice returns the shadowed device for that address. Its name and bond state are
     * set here for the code under test to read.
     */
    private static BluetoothDevice peer(String address, String name, int bond) {
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(d).setName(name);
        shadowOf(d).setBondState(bond);
        return d;
    }

    private ActivityController<QrCodeReaderBluetoothActivity> openFromMenu() {
        QrCodeReaderHomeActivity home = Robolectric.setupActivity(QrCodeReaderHomeActivity.class);
        // The menu action records the started intent, which then builds the Bluetooth screen so
        // that screen sees any extras.
        home.goToBluetooth(null);
        return Robolectric.buildActivity(QrCodeReaderBluetoothActivity.class, shadowOf(home).getNextStartedActivity()).setup();
    }

    private static String status(Activity a) {
        return ((TextView) a.findViewById(R.id.statusTxtLabel)).getText().toString();
    }

    private static String messages(Activity a) {
        return ((TextView) a.findViewById(R.id.messageTxt)).getText().toString();
    }

    @Test
    public void syncSendsEachHitRowThenTheSummaryToTheConnectedPeer() throws Exception {
        ActivityController<QrCodeReaderBluetoothActivity> screen = openFromMenu();
        QrCodeReaderBluetoothActivity bt = screen.get();
        ScanActivityTest.importRows(app, "8001;Pasta", "8002;Rice", "8003;Salt");
        SQLiteUtils.updateRowIfHit(bt, "8001");
        SQLiteUtils.updateRowIfHit(bt, "8003");
        // The screen starts listening on its own after setup. Waiting for this status ensures
        // mAcceptThread and its server socket exist before peek reads them.
        Await.until(() -> status(bt).startsWith("Waiting"));

        BluetoothServerSocket server = (BluetoothServerSocket) peek(link(), "mAcceptThread", "mServerSocket");
        // deviceConnected makes the blocked accept() return this socket, so AcceptThread runs
        // connected() and the status becomes "Connected to: Peer".
        BluetoothSocket socket = shadowOf(server).deviceConnected(peer("00:11:22:33:44:55", "Peer", BluetoothDevice.BOND_BONDED));
        Await.until(() -> status(bt).startsWith("Connected"));
        assertEquals("Connected to: Peer", status(bt));

        // Only rows marked as hit are sent, here 8001 and 8003 of the three imported rows,
        // followed by the summary.
        bt.btSyncHitReads(null);
        Await.until(() -> messages(bt).contains("Done!"));
        assertEquals("Done! Sent 2 occurrence(s)!\n", messages(bt));
        InputStream sent = shadowOf(socket).getOutputStreamSink();
        byte[] got = new byte[sent.available()];
        sent.read(got);
        // The rows and the summary reach the socket with no separator between them, so the peer
        // receives one run of text.
        assertEquals("8001;Pasta8003;SaltDone! Sent 2 occurrence(s)!", new String(got));

        // Bytes fed into the socket's input are read by ConnectedThread and appended to the
        // message view with a trailing newline.
        shadowOf(socket).getInputStreamFeeder().write("hello from peer".getBytes());
        Await.until(() -> messages(bt).contains("hello"));
        assertTrue(messages(bt).endsWith("hello from peer\n"));

        BtService link = link();
        // Pausing stops the link (state 0) and resuming makes the same BtService object listen
        // again (state 1).
        screen.pause();
        assertEquals(0, link.getState());
        screen.resume();
        Await.until(() -> status(bt).startsWith("Waiting"));
        assertEquals(1, link.getState());
    }

    @Test
    public void withoutConnectionSyncSaysSo() {
        QrCodeReaderBluetoothActivity bt = openFromMenu().get();
        ScanActivityTest.importRows(app, "8001;Pasta");
        SQLiteUtils.updateRowIfHit(bt, "8001");
        // With no link, the summary is still shown, and the screen adds an alert saying there is
        // no connection.
        bt.btSyncHitReads(null);
        Await.until(() -> messages(bt).contains("Done!"));
        TextView alert = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("No active connection!", alert.getText().toString());
    }

    private Intent pickFromList(QrCodeReaderBluetoothActivity bt, BluetoothDevice found) {
        // Opens the device list from the screen and may inject one ACTION_FOUND broadcast. It then
        // taps the last row and hands the list's result back to the screen.
        bt.btScanForDevices(null);
        Intent open = shadowOf(bt).getNextStartedActivity();
        BtDeviceListActivity list = Robolectric.buildActivity(BtDeviceListActivity.class, open).setup().get();
        if (found != null)
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        // The condition is already true, so this only idles the main looper, letting the broadcast
        // reach the list's receiver.
        Await.until(() -> true);
        ListView lv = list.findViewById(R.id.btDeviceList);
        // The last row is the broadcast device when one was sent; otherwise it is the last bonded
        // device.
        lv.performItemClick(null, lv.getCount() - 1, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        shadowOf(bt).receiveResult(open, Activity.RESULT_OK, shadowOf(list).getResultIntent());
        return shadowOf(list).getResultIntent();
    }

    @Test
    public void pairedDeviceFromTheListIsConnected() throws Exception {
        BluetoothDevice paired = peer("00:11:22:33:44:66", "Paired", BluetoothDevice.BOND_BONDED);
        // Bonded devices are listed in onCreate, so this pick needs no broadcast.
        shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
        QrCodeReaderBluetoothActivity bt = openFromMenu().get();
        Intent result = pickFromList(bt, null);
        assertEquals("00:11:22:33:44:66", result.getStringExtra("device_address"));
        Await.until(() -> status(bt).startsWith("Connected"));
        assertEquals("Connected to: Paired", status(bt));
    }

    @Test
    public void unpairedDeviceStartsPairingAndAsksToReconnect() {
        BluetoothDevice stranger = peer("00:11:22:33:44:77", "Stranger", BluetoothDevice.BOND_NONE);
        ActivityController<QrCodeReaderBluetoothActivity> screen = openFromMenu();
        QrCodeReaderBluetoothActivity bt = screen.get();
        Intent result = pickFromList(bt, stranger);
        // An unpaired pick starts bonding and returns no address. The screen shows a reconnect
        // hint instead of connecting.
        assertTrue(result.getBooleanExtra("pair_in_progress", false));
        Await.until(() -> true);
        assertEquals("After pair, reconnect with scan button!", status(bt));

        // Paired now: the note lasts only until the next connection.
        shadowOf(stranger).setBondState(BluetoothDevice.BOND_BONDED);
        // The stranger now counts as bonded, so the next pick returns its address and the screen
        // connects.
        shadowOf(adapter).setBondedDevices(Collections.singleton(stranger));
        pickFromList(bt, null);
        Await.until(() -> status(bt).startsWith("Connected"));
        // After a pause and resume, the plain listening text shows again, so the hint no longer
        // holds back status updates.
        screen.pause().resume();
        Await.until(() -> status(bt).startsWith("Waiting"));
        assertEquals("Waiting for a connection...", status(bt));

        bt.btMakeVisible(null);
        // Visibility is requested from the system through an activity intent.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE, shadowOf(bt).getNextStartedActivity().getAction());
    }

    @Test
    public void refusingToEnableBluetoothClosesTheScreen() {
        // With Bluetooth off, the screen asks to enable it at once. Declining shows an alert and
        // finishes the screen.
        shadowOf(adapter).setEnabled(false);
        QrCodeReaderBluetoothActivity bt = openFromMenu().get();
        Intent ask = shadowOf(bt).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        shadowOf(bt).receiveResult(ask, Activity.RESULT_CANCELED, null);
        TextView alert = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Bluetooth disabled.", alert.getText().toString());
        assertTrue(bt.isFinishing());
    }
}
