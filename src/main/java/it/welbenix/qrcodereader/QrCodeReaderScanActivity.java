/*
 * Scans barcodes with the device camera. On each resume it shows the result of the previous read,
 * opens a camera, picks a preview size and a centered crop frame, then waits for the surface size
 * before starting the preview. Preview frames go into a shared volatile buffer, rotated first in
 * portrait. A background thread decodes the crop of the latest frame with ZXing, hands the first
 * hit to BarcodeDetectedHandler and stops. onPause tears this down in reverse, stopping the thread
 * before the camera is released.
 */
package it.welbenix.qrcodereader;

import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import it.welbenix.qrcodereader.beeper.BeepManager;
import it.welbenix.qrcodereader.camera.CameraPreviewLayout;
import it.welbenix.qrcodereader.camera.CameraPreviewOverlayView;
import it.welbenix.qrcodereader.dbserver.MyDbServer;
import it.welbenix.qrcodereader.fs.QrCodeReaderFS;
import it.welbenix.qrcodereader.handlers.AutoFocusHandler;
import it.welbenix.qrcodereader.handlers.BarcodeDetectedHandler;
import it.welbenix.sqlite.SQLiteUtils;

import java.io.IOException;
import java.util.EnumMap;
import java.util.Locale;

public class QrCodeReaderScanActivity extends QrCodeReaderActivity implements SurfaceHolder.Callback, Camera.AutoFocusCallback, Camera.PreviewCallback{

    /**
     * Preview sizes outside these pixel counts (76800 to 384000) are skipped by
     * findBestPreviewSize.
     */
    private static final int MIN_PREVIEW_PIXELS = 320 * 240;    // small resolution
    private static final int MAX_PREVIEW_PIXELS = 800 * 480;    // hi resolution
    /**
     * Bounds for the centered crop that is decoded: nine tenths of each preview side, clamped to
     * these ranges.
     */
    private static final int MIN_FRAME_WIDTH = 240;
    private static final int MIN_FRAME_HEIGHT = 240;
    private static final int MAX_FRAME_WIDTH = 600;
    private static final int MAX_FRAME_HEIGHT = 400;

    private Camera mCamera = null;
    private SurfaceView mSurfaceView = null;
    private SurfaceHolder mSurfaceHolder = null;
    private CameraPreviewOverlayView mCameraPreviewOverlayView = null;
    private CameraPreviewLayout mCameraPreviewLayout = null;
    private BeepManager mBeepManager = null;
    private AutoFocusHandler mAutoFocusHandler = null;
    private BarcodeDetectedHandler mBarcodeDetectedHandler = null;
    /**
     * Latest preview frame, written by onPreviewFrame and read by the detection thread; volatile
     * so the reader sees each new array reference. Null until a frame arrives from the camera
     * opened in setupEnv.
     */
    private volatile byte[] mLastPreviewFrameData;
    private Thread mBarcodeDetectionThread;
    /**
     * Preview size in display orientation: in portrait these are the camera's sides swapped. The
     * detection thread reads frames with this width and height.
     */
    private int mPreviewWidth = 0;
    private int mPreviewHeight = 0;
    /**
     * Size of the centered crop handed to the decoder, set by initPreview.
     */
    private int mFrameWidth = 0;
    private int mFrameHeight = 0;

    //code read
    private LinearLayout mLinearLayout = null;
    private Button mFlashButton = null;
    //end code read

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        getSupportActionBar().hide();
        // Layout, views and camera are rebuilt on every resume, since onPause releases the camera.
        setupEnv();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Frees the camera so the next resume can open it again.
        endPreview();
    }

    //code read
    @Override
    public void onBackPressed() {
        // Back leads to the home screen instead of finishing this activity the default way.
        goToHome(null);
        return;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is taken here as well; returning true stops the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // do something on back.
            goToHome(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    //end code read

    private void setFlashButtonVisibility(int v) {
        // The flash button lookup may have failed, so this does nothing when the button is null.
        if (mFlashButton!=null)
            mFlashButton.setVisibility(v);
    }

    /**
     * Sets orientation and layout, fills the label from the last read code, then builds the
     * preview views and opens and configures a camera. Any failure while opening or configuring
     * releases the camera and leaves mCamera null.
     */
    public void setupEnv() {
        if (isPortraitSettingEnable()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // Setting the content view on each call replaces the views left from the previous resume.
        setContentView(R.layout.scan_activity);
        //code read
        try {
            mFlashButton = findViewById(R.id.scanItemFlashBtn);
        }
        catch (Exception e){

        }
        if (!getMyApplication().weHaveFlash())
            setFlashButtonVisibility(View.INVISIBLE);
        _readBarcodeLbl = findViewById(R.id.scanItemCodeLbl);
        _readBarcodeLbl.setTextColor(Color.parseColor("#FFa4c739"));
        // s is the code from the last read; it is shown alone, or with a lookup result when unhit
        // codes are to be shown.
        String s = getMyApplication().getLastReadEanCode();
        if (getMyApplication().getShowIfUnhit()) {
            // With the db server and burst mode both on, the code is sent to the server and the
            // reply is awaited on this thread. The message is cleared first, so an empty value
            // means no reply yet.
            if (getMyApplication().dbServerEnabled() && getMyApplication().getBurstModeReadingEnabled()) {
                getMyApplication().setDbServerMessage("");
                MyDbServer.getInstance().push(s);
                int time=20;
                // wait up to 20 * 100 ms for the db server answer
                while (time > 0 && "".equals(getMyApplication().getDbServerMessage())) {
                    try {
                        Thread.sleep(100);
                        time--;
                    } catch (InterruptedException e) {
                        QrCodeReaderFS.writeLogFile(getMyApplication(), e.getMessage());
                    }
                }
                String dbSMsg = getMyApplication().getDbServerMessage();
                // A reply starting with OK in any case counts as a match: "ok: found" shows as "s
                // :: ok: found" in the normal color. Any other reply is shown in red, and no reply
                // at all becomes "NO MATCH FOUND!".
                if (dbSMsg.toUpperCase(Locale.ITALIAN).startsWith("OK")) {
                    _readBarcodeLbl.setText(s + " :: " + dbSMsg);
                }
                else {
                    if ("".equals(getMyApplication().getDbServerMessage()))
                        dbSMsg = "NO MATCH FOUND!\n";
                    else
                        dbSMsg = getMyApplication().getDbServerMessage();
                    _readBarcodeLbl.setTextColor(Color.RED);
                    _readBarcodeLbl.setText(s + " :: " + dbSMsg);
                }
            }
            else if (SQLiteUtils.isDBup(this)) {
                String q = SQLiteUtils.getRow(this, s, false);
                if (!"".equals(q))
                    _readBarcodeLbl.setText(q);
                else {
                    // No red warning is shown when s equals QrCodeReaderApplication._APP_NO_CODE.
                    if (!QrCodeReaderApplication._APP_NO_CODE.equals(s)) {
                        _readBarcodeLbl.setTextColor(Color.RED);
                        _readBarcodeLbl.setText(s + ": NO MATCH FOUND!");
                    }
                }
            }
        }
        else {
            _readBarcodeLbl.setText(s);
        }
        // Cleared so the next lookup starts from an empty message.
        getMyApplication().setDbServerMessage("");
        mLinearLayout = findViewById(R.id.scanItemPreviewLayout);
        //end code read

        try {
            // Must run before the camera opens: it adds the preview views to mLinearLayout, found
            // just above, and builds mAutoFocusHandler, which receives the camera below.
            setupCamera();
            try {
                // The front camera hides the flash button; if none opens, the default camera is
                // used and the button comes back when the device has a flash.
                if (getMyApplication().useFrontFaceCamera()) {
                    mCamera = openFrontFacingCameraGingerbread();
                    this.setFlashButtonVisibility(View.INVISIBLE);
                    if (mCamera==null) {
                        mCamera = Camera.open();
                        if (getMyApplication().weHaveFlash())
                            this.setFlashButtonVisibility(View.VISIBLE);
                    }
                }
                else
                    mCamera = Camera.open();
            }
            catch (Exception e) {
                // When opening throws, the camera held by the application object is used instead.
                mCamera = getMyApplication().getCamera();
            }
            getMyApplication().setCamera(mCamera);
            // Cleared so the detection thread never decodes a frame from an earlier camera or
            // size.
            mLastPreviewFrameData = null;
            mAutoFocusHandler.setCamera(mCamera);
            initPreview();
        }
        catch (Exception e) {
            Log.e("BarcodeScannerDemo", "unable to open camera 2", e);
            // A camera that opened but could not be set up is released, so a later open can get it.
            if (mCamera != null)
                mCamera.release();
            mCamera = null;
        }
    }

    /**
     * Walks all camera ids and tries to open each front-facing one. It returns the last one that
     * opened, or null when none is front-facing or every open fails.
     */
    private Camera openFrontFacingCameraGingerbread() {
        int cameraCount = 0;
        Camera cam = null;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        cameraCount = Camera.getNumberOfCameras();
        for ( int camIdx = 0; camIdx < cameraCount; camIdx++ ) {
            Camera.getCameraInfo( camIdx, cameraInfo );
            if ( cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ) {
                try {
                    cam = Camera.open( camIdx );
                } catch (RuntimeException e) {
                }
            }
        }
        return cam;
    }

    /**
     * Builds the preview surface, an overlay drawn over it and the layout holding both, then the
     * beeper and the two handlers. This activity is the surface callback, so surfaceChanged later
     * starts the preview.
     */
    private void setupCamera() {
        mSurfaceView = new SurfaceView(this);
        mSurfaceView.setKeepScreenOn(true);
        mSurfaceHolder = mSurfaceView.getHolder();
        // Before Honeycomb, a camera preview surface needs the push-buffer type.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
            mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
        mSurfaceHolder.addCallback(this);
        mCameraPreviewOverlayView = new CameraPreviewOverlayView(mSurfaceView.getContext());
        mCameraPreviewLayout = new CameraPreviewLayout(mSurfaceView.getContext());
        mCameraPreviewLayout.addView(mSurfaceView);
        mCameraPreviewLayout.addView(mCameraPreviewOverlayView);
        //code read
        mLinearLayout.addView(mCameraPreviewLayout);
        //end code read
        mBeepManager = new BeepManager(this);
        // mCamera can still be null here; setupEnv passes the opened camera to the handler
        // afterwards.
        mAutoFocusHandler = new AutoFocusHandler(mCamera, this);
        mBarcodeDetectedHandler = new BarcodeDetectedHandler(mBeepManager, mCameraPreviewOverlayView, this);
    }

    /**
     * Keeps the camera valid while anything still uses it: autofocus and preview stop first, then
     * the detection thread is interrupted and joined, and only then are display and callback
     * detached and the camera released. Clearing mCamera makes onAutoFocus, the flash switch and
     * rotation skip it. Failures are swallowed.
     */
    public void endPreview() {
        try {
            if (mCamera != null) {
                mCamera.cancelAutoFocus();
                mCamera.stopPreview();
                // No detection thread exists until the surface has reported its size.
                if (mBarcodeDetectionThread != null) {
                    mBarcodeDetectionThread.interrupt();
                    try {
                        mBarcodeDetectionThread.join();
                    }
                    catch (InterruptedException e) {
                        QrCodeReaderFS.writeLogFile(getMyApplication(), e.getMessage());
                    }
                }
                try {
                    mCamera.setPreviewDisplay(null);
                } catch (IOException e) {
                }
                mCamera.setPreviewCallback(null);
                mCamera.release();
                mCamera = null;
            }
        }
        catch (Exception ignore) {
        }
    }

    /**
     * Called from surfaceChanged once the surface has a size; width and height are unused. The
     * thread starts before the preview, so it is already polling when frames arrive.
     */
    private void startPreview(int width, int height) {
        if (mCamera != null) {
            // A new surface size starts a new thread, so the earlier one is stopped first.
            if (mBarcodeDetectionThread != null) mBarcodeDetectionThread.interrupt();
            mBarcodeDetectionThread = new Thread(new BarcodeDetectionRoutine());
            mBarcodeDetectionThread.start();
            try {
                mCamera.setPreviewDisplay(mSurfaceHolder);
                mCamera.setPreviewCallback(this);
                mCamera.startPreview();
                // Autofocus completion arrives in onAutoFocus, which queues the next message for
                // mAutoFocusHandler.
                mCamera.autoFocus(this);
            }
            catch (Exception e) {
            }
        }
    }

    /**
     * Fits the preview to the display shape, applies it to the camera, tells overlay and layout,
     * and sizes the crop. With an 800x480 landscape preview, 720 clamps to 600 and 432 clamps to
     * 400, so the crop starts at (100, 40).
     */
    private void initPreview() {
        int[] dims;
        int screenWidth = 0;
        int screenHeight = 0;
        dims = new int[2];
        getDisplayDimensions(dims);
        screenWidth = dims[0];
        screenHeight = dims[1];
        Camera.Parameters parameters = mCamera.getParameters();
        Point previewSize = findBestPreviewSize(parameters, screenWidth, screenHeight);
        mPreviewWidth = previewSize.x;
        mPreviewHeight = previewSize.y;
        // In portrait the display is turned 90 degrees and width and height are swapped; the
        // camera keeps its own size, and rotateData turns its frames into the swapped one.
        if (isPortraitSettingEnable()) {
            mCamera.setDisplayOrientation(90);
            mPreviewWidth = previewSize.y;
            mPreviewHeight = previewSize.x;
        }
        // The camera is always given its own unswapped size.
        parameters.setPreviewSize(previewSize.x, previewSize.y);
        mCamera.setParameters(parameters);
        mCameraPreviewOverlayView.setPreviewSize(mPreviewWidth, mPreviewHeight);
        mCameraPreviewLayout.setPreviewSize(mPreviewWidth, mPreviewHeight);
        mFrameWidth = (mPreviewWidth * 9) / 10;
        if (mFrameWidth < MIN_FRAME_WIDTH) {
            mFrameWidth = MIN_FRAME_WIDTH;
        }
        else if (mFrameWidth > MAX_FRAME_WIDTH) {
            mFrameWidth = MAX_FRAME_WIDTH;
        }
        mFrameHeight = (mPreviewHeight * 9) / 10;
        if (mFrameHeight < MIN_FRAME_HEIGHT) {
            mFrameHeight = MIN_FRAME_HEIGHT;
        }
        else if (mFrameHeight > MAX_FRAME_HEIGHT) {
            mFrameHeight = MAX_FRAME_HEIGHT;
        }
        mCameraPreviewOverlayView.setFrameSize(mFrameWidth, mFrameHeight);
    }

    /**
     * Among supported sizes within the pixel bounds, picks the one whose aspect ratio is closest
     * to the screen's, comparing newY*screenX with newX*screenY without dividing. For a 1280x720
     * screen, 640x360 gives 460800 - 460800 = 0; 800x480 gives 38400. If no size is in range, the
     * camera's current preview size is returned.
     */
    private static Point findBestPreviewSize(Camera.Parameters parameters, int screenResolutionX, int screenResolutionY) {
        int bestX = 0;
        int bestY = 0;
        int diff = Integer.MAX_VALUE;
        for (Camera.Size previewSize : parameters.getSupportedPreviewSizes()) {
            int newX = previewSize.width;
            int newY = previewSize.height;
            int newPreviewAreaPixels = newX * newY;
            if (newPreviewAreaPixels < MIN_PREVIEW_PIXELS || newPreviewAreaPixels > MAX_PREVIEW_PIXELS) {
                continue;
            }
            int newDiff = Math.abs(newY * screenResolutionX - newX * screenResolutionY);
            // An exact aspect match ends the search at once, even if a later size would also
            // match.
            if (newDiff == 0) {
                bestX = newX;
                bestY = newY;
                break;
            }
            else if (newDiff < diff) {
                bestX = newX;
                bestY = newY;
                diff = newDiff;
            }
        }
        if (bestX <= 0 || bestY <= 0) {
            Camera.Size defaultSize = parameters.getPreviewSize();
            bestX = defaultSize.width;
            bestY = defaultSize.height;
        }
        return new Point(bestX, bestY);
    }

    /**
     * Whatever the focus outcome, a message is posted to mAutoFocusHandler 1.5 s later. Nothing is
     * posted once endPreview has cleared mCamera.
     */
    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        try {
            if (mCamera != null) {
                Message autoFocusMessage = mAutoFocusHandler.obtainMessage();
                mAutoFocusHandler.sendMessageDelayed(autoFocusMessage, 1500L);
            }
        }
        catch (Exception ignore) {
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // The first surface size, and each later change, starts a fresh detection thread and
        // preview.
        startPreview(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    /**
     * Called for every preview frame. In portrait a rotated copy is stored instead of the frame.
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (isPortraitSettingEnable())
            rotateData(data);
        else
            mLastPreviewFrameData = data;
    }

    //pub for flash
    public void switchFlash(View v) {
        // Any flash mode other than torch, including off, switches the torch on; torch switches it
        // off. The preview is restarted after the new parameters are set.
        try {
            boolean hasFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
            if (hasFlash && mCamera != null) {
                Camera.Parameters p = mCamera.getParameters();
                if (p.getFlashMode().equals(Camera.Parameters.FLASH_MODE_TORCH))
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                else
                    p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                mCamera.setParameters(p);
                mCamera.startPreview();
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
    //pub for rotation
    public void rotatePreview(View v) {
        // The preview is stopped and restarted around the orientation change.
        try {
            if (mCamera != null) {
                mCamera.stopPreview();
                mCamera.setDisplayOrientation(90);
                mCamera.startPreview();
            }
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Each preview start runs one of these on its own thread. It polls the shared frame every 100
     * ms until one exists, then decodes the crop of the newest frame on every pass. The first
     * decoded code goes to mBarcodeDetectedHandler as a Bundle with type and text, and the loop
     * ends, so each thread reports at most one code.
     */
    private class BarcodeDetectionRoutine implements Runnable {
        @Override
        public void run() {
            // The toast is built on the UI thread, which has the looper that it needs.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A failing toast is ignored.
                        Toast.makeText(QrCodeReaderScanActivity.this, "Scanning...", Toast.LENGTH_SHORT).show();
                    }
                    catch (Exception ex) {
                    }
                }
            });
            // Empty hints let the reader try every format it supports.
            EnumMap hints = new EnumMap(DecodeHintType.class);
            MultiFormatReader barcodeReader = new MultiFormatReader();
            barcodeReader.setHints(hints);
            // Thread.interrupted clears the flag as it checks it; an interrupt from endPreview or
            // startPreview ends the loop on the next pass.
            while (!Thread.interrupted()) {
                byte[] data = mLastPreviewFrameData;
                if (data == null) {
                    try {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e) {
                        QrCodeReaderFS.writeLogFile(getMyApplication(), e.getMessage());
                        // interrupted while waiting: stop detecting
                        break;
                    }
                }
                else {
                    // The offsets center the crop: a 480x800 portrait preview gives a 432x400
                    // frame at (24, 200).
                    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
                            mPreviewWidth, mPreviewHeight, (mPreviewWidth - mFrameWidth) / 2, (mPreviewHeight - mFrameHeight) / 2, mFrameWidth, mFrameHeight, false);
                    HybridBinarizer hybridBinarizer = new HybridBinarizer(source);
                    BinaryBitmap bitmap = new BinaryBitmap(hybridBinarizer);
                    com.google.zxing.Result result = null;
                    try {
                        // NotFoundException means no code was found. The loop then tries again, on
                        // the same frame if no newer one has arrived.
                        result = barcodeReader.decode(bitmap);
                    }
                    catch (NotFoundException ignore) {
                    }
                    if (result == null) {
                        continue;
                    }
                    Bundle resultData = new Bundle();
                    resultData.putString("type", result.getBarcodeFormat().toString());
                    resultData.putString("text", result.getText());
                    Message message = new Message();
                    message.setData(resultData);
                    // A thread interrupted during decoding drops its result.
                    if (!Thread.interrupted()) {
                        mBarcodeDetectedHandler.sendMessage(message);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Rotates the luminance bytes 90 degrees clockwise. The camera frame is W = mPreviewHeight wide
     * and H = mPreviewWidth high; source pixel (x, y) lands at row x, column H-1-y of a buffer H
     * wide. With W=4 and H=3, pixel (0,0) goes to index 2. Bytes past W*H in the copy stay zero.
     */
    private void rotateData(byte[] data) {
        byte[] tmp = new byte[data.length];
        for (int y = 0; y < mPreviewWidth; y++) {
            for(int x = 0; x < mPreviewHeight; x++) {
                tmp[x * mPreviewWidth + mPreviewWidth - y - 1] = data[x + y * mPreviewHeight];
            }
        }
        mLastPreviewFrameData = tmp;
    }

}
