package it.welbenix.qrcodereader.handlers;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import it.welbenix.qrcodereader.QrCodeReaderActivity;
import it.welbenix.qrcodereader.QrCodeReaderScanActivity;
import it.welbenix.qrcodereader.beeper.BeepManager;
import it.welbenix.qrcodereader.camera.CameraPreviewOverlayView;

/**
 * Class to handle the action to take when a read action has been successfully terminated
 */
public class BarcodeDetectedHandler extends Handler {
	public static final String TAG = BarcodeDetectedHandler.class.getSimpleName();
    private BeepManager mBeepManager = null;
    private CameraPreviewOverlayView mCameraPreviewOverlayView = null;
    private QrCodeReaderActivity _ba = null;

    /**
     * The beeper setting is read only here, so a later change to it doesn't affect this handler.
     */
    public BarcodeDetectedHandler(BeepManager beepManager, CameraPreviewOverlayView cameraPreviewOverlayView, QrCodeReaderActivity ba) {
        if (ba.getMyApplication().beeperDisabled()) {
            mBeepManager = null;
        } else {
            mBeepManager = beepManager;
        }

        _ba = ba;
        mCameraPreviewOverlayView = cameraPreviewOverlayView;
    }

    @Override
    public void handleMessage(Message msg) {
        if(mBeepManager != null) {
            mBeepManager.beep();
        }

        // The sender must put the decoded text under the key "text" in the message data.
        String resultCode = msg.getData().getString("text"); // this is the value of the read qr

        if(mCameraPreviewOverlayView != null) {
            mCameraPreviewOverlayView.setVisibility(View.INVISIBLE);
        }

        // now I need to take action based on the flags
        _ba.getMyApplication().setLastReadEanCode(resultCode);
        // Normal mode saves the code, then either goes home or shows the read dialog.
        if(!_ba.getMyApplication().getBurstModeReadingEnabled()) { // non-BurstMode
            _ba.updatePersistentData(resultCode, true);

            if(_ba.getMyApplication().getGoAheadToHomeEnabled()) {
                // go to home activity
                _ba.goToHome(null);
            } else {
                // here I should pop up my read dialog with possible actions: keep scanning/go back home
                _ba.goToReadDialog(resultCode);
            }
        } else { // BurstModeReading is enabled: sure the activity is a QrCodeReaderScanActivity
            // in burst mode I keep alive my scanning activity
            _ba.updatePersistentData(resultCode, true);
        	((QrCodeReaderScanActivity) _ba).endPreview();
        	((QrCodeReaderScanActivity) _ba).setupEnv();
        }
    }
}
