/*
 * Exercises the camera scanning path end to end with Robolectric's camera shadows. setUp grants
 * the camera permission and registers a back camera, then scan opens the scanner from home,
 * reports a surface size and feeds one synthetic NV21 frame holding a QR code to the preview
 * callback. Detection finishes on another thread and hands its result to the main thread, so
 * awaitNextActivity and the burst-mode loop alternate idling the main looper with short sleeps.
 * importRows writes rows straight into the entry table, letting tests check matches without a CSV
 * import.
 */
package it.welbenix.qrcodereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import it.welbenix.sqlite.SQLiteUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToneGenerator;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Scanning a code with the camera and the read dialog. */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    private QrCodeReaderApplication app;

    @Before
    public void setUp() {
        app = (QrCodeReaderApplication) RuntimeEnvironment.getApplication();
        // Granting here lets goToScanner open the scanner directly; the permission tests deny it
        // again themselves.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 is the back camera; the flash test adds a front one as id 1 later.
        ShadowCamera.addCameraInfo(0, back);
    }

    private void pref(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, value).commit();
    }

    /** Imports rows the way the CSV import stores them: entry0.. plus entryhit N. */
    static void importRows(QrCodeReaderApplication app, String... codes) {
        SQLiteUtils.EntryReaderDbHelper helper = new SQLiteUtils.EntryReaderDbHelper(app, 2, true);
        android.database.sqlite.SQLiteDatabase db = helper.getWritableDatabase();
        for (String c : codes) {
            android.content.ContentValues v = new android.content.ContentValues();
            // Each argument is "code;name"; f[1] must exist, so an argument without ';' throws
            // ArrayIndexOutOfBoundsException.
            String[] f = c.split(";");
            v.put("entry0", f[0]);
            v.put("entry1", f[1]);
            // Every row starts not hit, as the CSV import stores it.
            v.put("entryhit", "N");
            db.insert("entry", null, v);
        }
        // The database is closed only after all rows are inserted.
        db.close();
    }

    /** An NV21 frame whose luminance plane shows a QR code of the text, centred. */
    static byte[] frame(String text, int width, int height) throws Exception {
        // The code is 200 by 200 pixels, so the frame must be at least that size each way, or left
        // or top goes negative and the writes below fall outside the array.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        // NV21 holds a full-size luminance plane followed by chroma of half that size: for 640 by
        // 480 that is 307200 + 153600 = 460800 bytes.
        byte[] data = new byte[width * height * 3 / 2];
        // Filling with 0xFF makes the luminance white, so only the dark modules written below form
        // the code.
        Arrays.fill(data, (byte) 0xFF);
        // For 640 by 480 this gives left 220 and top 140.
        int left = (width - 200) / 2, top = (height - 200) / 2;
        for (int y = 0; y < 200; y++)
            for (int x = 0; x < 200; x++)
                if (m.get(x, y)) data[(top + y) * width + left + x] = 0;
        return data;
    }

    /** Opens the scanner from home, lets the surface report its size and hands it one frame. */
    static QrCodeReaderScanActivity scan(QrCodeReaderApplication app, String text) throws Exception {
        // The scanner is opened from home, so it receives the same intent the app builds for it.
        QrCodeReaderHomeActivity home = Robolectric.setupActivity(QrCodeReaderHomeActivity.class);
        home.goToScanner(null);
        Intent open = shadowOf(home).getNextStartedActivity();
        ActivityController<QrCodeReaderScanActivity> c = Robolectric.buildActivity(QrCodeReaderScanActivity.class, open).setup();
        QrCodeReaderScanActivity scan = c.get();
        // The preview size is read back from the camera parameters rather than assumed, so the
        // frame matches whatever size the scanner configured.
        scan.surfaceChanged(null, 0, 640, 480);
        Camera camera = app.getCamera();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The frame goes to the preview callback the scanner registered on the camera.
        shadowOf(camera).invokePreviewCallback(frame(text, size.width, size.height));
        return scan;
    }

    /** Waits for the detection thread's message and runs it on the main thread. */
    static Intent awaitNextActivity(QrCodeReaderScanActivity scan) throws Exception {
        // Up to 100 rounds 50 ms apart, about five seconds, then null; each round idles the main
        // looper so results handed to the main thread can run.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(scan).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void scannedCodeIsBeepedStoredWrittenAndShownInTheDialog() throws Exception {
        // The played-tone record is static, so it is reset before the read whose beep is counted.
        ShadowToneGenerator.reset();
        importRows(app, "8001;Pasta");
        QrCodeReaderScanActivity scan = scan(app, "8001");
        Intent dialog = awaitNextActivity(scan);
        assertEquals(QrCodeReaderDialogActivity.class.getName(), dialog.getComponent().getClassName());
        assertEquals("8001", dialog.getStringExtra("READ_CODE"));
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size());
        assertEquals("8001", app.getLastReadEanCode());
        // One read adds one line to the out file.
        assertEquals("8001\n", new String(Files.readAllBytes(new File(app.getOutFilePath()).toPath())));
        // The imported row's flag changed from N to Y.
        assertEquals("8001;Pasta;Y;", SQLiteUtils.getRow(scan, "8001", false));
    }

    @Test
    public void outFileLineCarriesDateTimeAndTag() throws Exception {
        // Date, time and a tag are turned on, and the beep is turned off.
        pref("history_timestamp", true);
        pref("history_timestamp_with_time", true);
        pref("beeper_sound_disabled", true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("history_tag", "shelf").commit();
        ShadowToneGenerator.reset();
        awaitNextActivity(scan(app, "ABC"));
        String line = new String(Files.readAllBytes(new File(app.getOutFilePath()).toPath())).trim();
        // trim drops the line's ending newline; the line itself is the failure message, so a
        // mismatch shows what was written.
        assertTrue(line, line.matches("\\d{4}-\\d\\d-\\d\\d; \\d\\d:\\d\\d:\\d\\d; shelf; ABC"));
        assertEquals(0, ShadowToneGenerator.getPlayedTones().size());
    }

    @Test
    public void leavingTheScannerBeforeAFrameAddsNoLineToTheOutFile() throws Exception {
        // No frame is ever delivered; the sleep gives background work time to run before pausing.
        ActivityController<QrCodeReaderScanActivity> c = Robolectric.buildActivity(QrCodeReaderScanActivity.class).setup();
        c.get().surfaceChanged(null, 0, 640, 480);
        Thread.sleep(300);
        c.pause();
        assertFalse(new File(app.getOutFilePath()).exists());
    }

    @Test
    public void goAheadToHomeOpensHomeAfterARead() throws Exception {
        // With this setting a read opens home instead of the read dialog.
        pref("go_ahead_to_home", true);
        QrCodeReaderScanActivity scan = scan(app, "XYZ");
        assertEquals(QrCodeReaderHomeActivity.class.getName(), awaitNextActivity(scan).getComponent().getClassName());
    }

    @Test
    public void burstModeStaysScanningWithTheMatchOnTheLabel() throws Exception {
        // In burst mode no activity is started, so the loop polls the last read code instead; 9999
        // is not among the imported rows.
        pref("burst_mode_reading", true);
        pref("unhit_shown", true);
        importRows(app, "8001;Pasta");
        QrCodeReaderScanActivity scan = scan(app, "9999");
        for (int i = 0; i < 100 && !"9999".equals(app.getLastReadEanCode()); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        TextView label = scan.findViewById(R.id.scanItemCodeLbl);
        // The label shows the code and the no-match text, in red, and the scanner stays open.
        assertEquals("9999: NO MATCH FOUND!", label.getText().toString());
        assertEquals(Color.RED, label.getCurrentTextColor());
        assertNull(shadowOf(scan).getNextStartedActivity());
    }

    @Test
    public void portraitModeRotatesFramesBeforeDecoding() throws Exception {
        // With cam_mode set, the display is rotated by 90 and the landscape frame still decodes to
        // the right text.
        pref("cam_mode", true);
        QrCodeReaderScanActivity scan = scan(app, "PORTRAIT-1");
        assertEquals(90, shadowOf(app.getCamera()).getDisplayOrientation());
        assertEquals("PORTRAIT-1", awaitNextActivity(scan).getStringExtra("READ_CODE"));
    }

    @Test
    public void flashTogglesTorchAndFrontCameraHidesFlash() throws Exception {
        // Flash support is declared, and the flash mode is forced OFF, so the toggles below start
        // from a known state.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        QrCodeReaderScanActivity scan = scan(app, "F");
        Camera camera = app.getCamera();
        Camera.Parameters p = camera.getParameters();
        p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(p);
        // Each switchFlash flips the mode between OFF and TORCH.
        scan.switchFlash(null);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        scan.switchFlash(null);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());

        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        pref("camera_use_front_one", true);
        // Pausing and resuming reopens the camera, now the front one with id 1, and the flash
        // button is hidden.
        scan.onPause();
        scan.onResume();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertEquals(android.view.View.INVISIBLE, scan.findViewById(R.id.scanItemFlashBtn).getVisibility());
    }

    @Test
    public void cameraPermissionIsAskedThenTheGrantOpensTheScanner() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        QrCodeReaderHomeActivity home = Robolectric.setupActivity(QrCodeReaderHomeActivity.class);
        home.goToScanner(null);
        assertEquals(Manifest.permission.CAMERA, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);
        // The permission request is recorded as a started intent with this action.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(home).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The grant is delivered with request code 0, and the scanner is then started.
        home.onRequestPermissionsResult(0, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(QrCodeReaderScanActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refusedBeforeTheRationaleDialogOpensAppSettings() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // With a rationale due, goToScanner shows a dialog first; its positive button opens the
        // app's details settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        QrCodeReaderHomeActivity home = Robolectric.setupActivity(QrCodeReaderHomeActivity.class);
        home.goToScanner(null);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
    }
}
