/*
 * Handler that asks the camera to autofocus whenever it receives any message. It passes the scan
 * activity as the callback for the focus result.
 */
package it.welbenix.qrcodereader.handlers;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

import it.welbenix.qrcodereader.QrCodeReaderScanActivity;

/**
 * Class responsible to auto-focus the camera
 */
public class AutoFocusHandler extends Handler {

    private Camera mCamera = null;
    private QrCodeReaderScanActivity _sia = null;

    public AutoFocusHandler(Camera camera, QrCodeReaderScanActivity sia) {
        mCamera = camera;
        _sia = sia;
    }

    public void setCamera(Camera camera) {
        mCamera = camera;
    }

    @Override
    public void handleMessage(Message msg) {
        // With no camera set, messages are ignored. Exceptions from autoFocus are swallowed.
        if(mCamera != null) {
            try {
                mCamera.autoFocus(_sia);
            } catch(Exception e) {

            }
        }
    }

}
