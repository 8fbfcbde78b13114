/*
 * Keeps at most one thread of each kind: AcceptThread waits on the server socket, ConnectThread
 * dials a chosen device, and ConnectedThread owns the open socket. start() and connect() cancel
 * any dial and any link but keep the listener, while connected() cancels all three before starting
 * the reader, so only one link exists at a time. The public methods are synchronized on the
 * service, and the worker threads re-enter it through connected() and linkDropped(). Each setState
 * posts the new state to the handler.
 */
package it.welbenix.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import it.welbenix.qrcodereader.QrCodeReaderApplication;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The Bluetooth link of the sync screen: listens for a peer on an insecure RFCOMM server socket,
 * or connects to one, then reads what the peer sends and writes what the screen sends. Every
 * state change, the peer's name and each text read are reported to QrCodeReaderApplication.mBtHandler.
 */
public class BtService {
    /**
     * States in the order a link passes through them. BtHandler switches on these values, and the
     * tests read 0 as stopped and 1 as listening.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    /**
     * Values put in Message.what. arg1 carries the state for MESSAGE_STATE_CHANGE, and obj carries
     * a String for the other two.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;
    public static final int MESSAGE_DEVICE_NAME = 2;
    public static final int MESSAGE_READ = 3;

    private static final String NAME = "QrCodeReaderBtSync";
    /**
     * The server record and the client socket are both created with this UUID, so both sides must
     * share it.
     */
    private static final UUID APP_UUID = UUID.fromString("6c1f0b6e-3d2a-4f8e-9b57-0e5a7c2d4b31");

    private final BluetoothAdapter mAdapter;
    private AcceptThread mAcceptThread;
    private ConnectThread mConnectThread;
    private ConnectedThread mConnectedThread;
    private int mState = STATE_NONE;

    public BtService(Context context) {
        mAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    public synchronized int getState() {
        return mState;
    }

    /**
     * Runs under the service lock, so the state posted always matches mState at the moment of the
     * change. The message has arg1 = state and arg2 = -1.
     */
    private synchronized void setState(int state) {
        mState = state;
        QrCodeReaderApplication.mBtHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
    }

    /**
     * Cancelling closes the thread's socket, which makes its blocking accept, connect or read
     * throw. The thread then exits by its own catch path.
     */
    private synchronized void cancelThreads(boolean alsoAccept) {
        if (mConnectThread != null) { mConnectThread.cancel(); mConnectThread = null; }
        if (mConnectedThread != null) { mConnectedThread.cancel(); mConnectedThread = null; }
        if (alsoAccept && mAcceptThread != null) { mAcceptThread.cancel(); mAcceptThread = null; }
    }

    /** Listens for an incoming connection. */
    public synchronized void start() {
        // A running listener is kept, so calling start() again does not open a second server
        // socket.
        cancelThreads(false);
        if (mAcceptThread == null) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
        setState(STATE_LISTEN);
    }

    /** Connects to the given device. */
    public synchronized void connect(BluetoothDevice device) {
        // A new dial replaces any earlier dial or link, while the listener keeps running. If a
        // peer connects first while CONNECTING, AcceptThread calls connected(), which cancels this
        // dial.
        cancelThreads(false);
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();
        setState(STATE_CONNECTING);
    }

    /**
     * alsoAccept=true closes the server socket, so no second peer is accepted while connected. The
     * name is posted before the CONNECTED state, so the handler processes the name first.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
        cancelThreads(true);
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
        QrCodeReaderApplication.mBtHandler.obtainMessage(MESSAGE_DEVICE_NAME, device.getName()).sendToTarget();
        setState(STATE_CONNECTED);
    }

    /** Closes every socket and goes idle. */
    public synchronized void stop() {
        cancelThreads(true);
        setState(STATE_NONE);
    }

    /**
     * The reader is taken under the lock but written to outside it, so a slow write does not block
     * state changes. When not connected, the bytes are dropped without error.
     */
    public void write(byte[] out) {
        ConnectedThread r;
        synchronized (this) {
            if (mState != STATE_CONNECTED) return;
            r = mConnectedThread;
        }
        r.write(out);
    }

    /** A failed or lost link goes back to listening, unless the service was stopped meanwhile. */
    private synchronized void linkDropped(Thread t) {
        // A thread that was already replaced or cancelled no longer matches its field and changes
        // nothing. For a live link the screen sees NONE and then LISTEN, because start() resumes
        // listening.
        if (t == mConnectThread || t == mConnectedThread) {
            setState(STATE_NONE);
            start();
        }
    }

    private class AcceptThread extends Thread {
        private BluetoothServerSocket mServerSocket;

        AcceptThread() {
            try {
                // On failure mServerSocket stays null, and run() then returns at once without
                // listening.
                mServerSocket = mAdapter.listenUsingInsecureRfcommWithServiceRecord(NAME, APP_UUID);
            } catch (IOException e) {
                mServerSocket = null;
            }
        }

        public void run() {
            while (mServerSocket != null) {
                BluetoothSocket socket;
                try {
                    socket = mServerSocket.accept();
                } catch (IOException e) {
                    break;
                }
                synchronized (BtService.this) {
                    // In any other state the accepted socket is closed, and the loop waits for the
                    // next peer.
                    if (mState == STATE_LISTEN || mState == STATE_CONNECTING) {
                        // Ending the thread here is required, because connected() has already
                        // closed this thread's server socket.
                        connected(socket, socket.getRemoteDevice());
                        return;
                    }
                }
                try {
                    socket.close();
                } catch (IOException ignored) {
                }
            }
        }

        void cancel() {
            try {
                if (mServerSocket != null) mServerSocket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice mDevice;
        private BluetoothSocket mSocket;

        ConnectThread(BluetoothDevice device) {
            mDevice = device;
        }

        public void run() {
            try {
                // Discovery is stopped before connecting, because a running scan slows down
                // connection setup.
                mAdapter.cancelDiscovery();
                mSocket = mDevice.createInsecureRfcommSocketToServiceRecord(APP_UUID);
                mSocket.connect();
            } catch (IOException e) {
                cancel();
                linkDropped(this);
                return;
            }
            synchronized (BtService.this) {
                // If stop() or a newer connect() replaced this thread while it was dialling, its
                // socket is not handed to connected().
                if (mConnectThread != this) return;
                // Cleared before connected(), so the cancelThreads call inside it does not close
                // the socket that was just opened.
                mConnectThread = null;
            }
            connected(mSocket, mDevice);
        }

        void cancel() {
            try {
                if (mSocket != null) mSocket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket mSocket;
        private InputStream mIn;
        private OutputStream mOut;

        ConnectedThread(BluetoothSocket socket) {
            mSocket = socket;
            try {
                mIn = socket.getInputStream();
                mOut = socket.getOutputStream();
            } catch (IOException ignored) {
            }
        }

        public void run() {
            // Each read() result becomes one MESSAGE_READ of at most 1024 bytes, decoded with the
            // platform charset. Since this is a stream, one peer message may arrive split over
            // several reads or joined with the next.
            byte[] buffer = new byte[1024];
            while (true) {
                try {
                    int bytes = mIn.read(buffer);
                    // -1 means the peer closed the stream. It takes the same path as a read error
                    // and ends in linkDropped.
                    if (bytes < 0) throw new IOException("end of stream");
                    QrCodeReaderApplication.mBtHandler.obtainMessage(MESSAGE_READ, new String(buffer, 0, bytes)).sendToTarget();
                } catch (IOException e) {
                    linkDropped(this);
                    return;
                }
            }
        }

        void write(byte[] bytes) {
            try {
                mOut.write(bytes);
                mOut.flush();
            } catch (IOException ignored) {
            }
        }

        void cancel() {
            try {
                mSocket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
