/*
 * Runs on the main looper, so BtService's worker threads can post reports whose handling touches
 * views. handleMessage reads the screen field once, so every call in one dispatch goes to the same
 * screen. STATE_CHANGE carries the state in arg1, while DEVICE_NAME and READ carry a String in
 * obj, which is passed to the screen unchanged.
 */
package it.welbenix.bluetooth;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import it.welbenix.qrcodereader.QrCodeReaderBluetoothActivity;

/**
 * Turns BtService's reports into the Bluetooth screen's calls on the main thread. Reports that
 * arrive while no screen is set are dropped.
 */
public class BtHandler extends Handler {
    private QrCodeReaderBluetoothActivity mBtActivity = null;

    public BtHandler() {
        super(Looper.getMainLooper());
    }

    public void setBtActivity(QrCodeReaderBluetoothActivity activity) {
        mBtActivity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        QrCodeReaderBluetoothActivity a = mBtActivity;
        if (a == null) return;
        switch (msg.what) {
            case BtService.MESSAGE_STATE_CHANGE:
                switch (msg.arg1) {
                    case BtService.STATE_CONNECTED:
                        a.setupConnectedStatus();
                        break;
                    case BtService.STATE_CONNECTING:
                        // The connecting and listening texts are skipped while
                        // isStatusAlreadyUpdated() is true, leaving the current status text in
                        // place.
                        if (!a.isStatusAlreadyUpdated()) a.getBtActivityStatus().setText("Connecting...");
                        break;
                    case BtService.STATE_LISTEN:
                        if (!a.isStatusAlreadyUpdated()) a.getBtActivityStatus().setText("Waiting for a connection...");
                        break;
                    // STATE_NONE and any unknown state reset the screen's views.
                    default:
                        a.setupDefaultViewsLayout();
                }
                break;
            case BtService.MESSAGE_DEVICE_NAME:
                a.setConnectedDeviceName((String) msg.obj);
                break;
            case BtService.MESSAGE_READ:
                a.updateText((String) msg.obj);
                break;
        }
    }
}
