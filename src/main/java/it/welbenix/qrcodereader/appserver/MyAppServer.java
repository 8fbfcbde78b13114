/*
 * Runs one background job that either receives or sends read codes over TCP, depending on whether
 * the application reports this device as the app server. In server mode it binds a ServerSocket on
 * the configured port and loops forever: it accepts one connection, reads one line, hands it to
 * SQLiteUtils.updateRowIfHit, records the client address on the application and closes the socket.
 * In client mode it connects to the configured address and port, writes params[0] as one line and
 * closes. Exceptions are written to the log file through the current activity rather than thrown.
 */
package it.welbenix.qrcodereader.appserver;

import android.os.AsyncTask;

import it.welbenix.qrcodereader.QrCodeReaderActivity;
import it.welbenix.qrcodereader.QrCodeReaderApplication;
import it.welbenix.qrcodereader.fs.QrCodeReaderFS;
import it.welbenix.sqlite.SQLiteUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class MyAppServer extends AsyncTask<String, Void, Void> {
    /**
     * Shared between the accept loop and its finally block; nulling it after close means a later
     * failed accept leaves it null, so an old socket is not closed a second time.
     */
    Socket socket = null;
    DataInputStream dataInputStream = null;
    DataOutputStream dataOutputStream = null;
    ServerSocket serverSocket = null;
    QrCodeReaderApplication _app = null;

    public MyAppServer(QrCodeReaderApplication application) {
        _app = application;
    }

    @Override
    protected Void doInBackground(String... params) {
        boolean serverAppEnabled = _app.getServerAppEnabled();
        boolean imAppServer = _app.imTheAppServer();
        QrCodeReaderActivity currentActivity = QrCodeReaderApplication.mCurrentActivity;
        if (imAppServer) {
            try {
                // The port is stored as a string, so a non-numeric value throws
                // NumberFormatException, which is logged and ends the task through the early
                // return.
                int dstPort = Integer.parseInt(_app.getServerAppPort());
                serverSocket = new ServerSocket(dstPort);
            } catch (Exception e) {
                QrCodeReaderFS.writeLogFile(currentActivity, e.getMessage());
                // Without a server socket there is nothing to accept on.
                return null;
            }
            while (true) {
                try {
                    //listen
                    socket = serverSocket.accept();
                    // the screen in front when the code arrives, not when the wait began
                    currentActivity = QrCodeReaderApplication.mCurrentActivity;
                    BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    QrCodeReaderFS.writeLogFile(currentActivity, "ip: " + socket.getInetAddress() + "(" + socket.getLocalPort() + ")");
                    // Only the first line is read; the client side sends exactly one println, and
                    // readLine returns null if the client closes without sending anything.
                    String readCodeNumber = br.readLine();
                    SQLiteUtils.updateRowIfHit(currentActivity, readCodeNumber);
                    String clientAddress = socket.getRemoteSocketAddress().toString();
                    QrCodeReaderFS.writeLogFile(currentActivity, "Updating read from: " + clientAddress + " - " + readCodeNumber);
                    // Runs after the update, so a client whose update threw is not recorded.
                    _app.putConnectedClient(clientAddress);
                } catch (Exception e) {
                    QrCodeReaderFS.writeLogFile(currentActivity, e.getMessage());
                } finally {
                    if (socket != null) {
                        try {
                            socket.close();
                            socket = null;
                        } catch (Exception e) {
                            QrCodeReaderFS.writeLogFile(currentActivity, e.getMessage());
                        }
                    }
                    if (dataInputStream != null) {
                        try {
                            dataInputStream.close();
                        } catch (Exception e) {
                            QrCodeReaderFS.writeLogFile(currentActivity, e.getMessage());
                        }
                    }
                    if (dataOutputStream != null) {
                        try {
                            dataOutputStream.close();
                        } catch (Exception e) {
                            QrCodeReaderFS.writeLogFile(currentActivity, e.getMessage());
                        }
                    }
                }
            }
        } else {
            try {
                // imAppServer is already false in this branch; the real conditions are that server
                // mode is enabled and a non-empty code was passed.
                if (serverAppEnabled && !imAppServer && !"".equals(params[0])) {
                    InetAddress serverAddr = InetAddress.getByName(_app.getServerAppAddress());
                    QrCodeReaderFS.writeLogFile(currentActivity, "ClientActivity: Connecting...");

                    int dstPort = Integer.parseInt(_app.getServerAppPort());
                    // This local socket shadows the field, so the server branch's finally cleanup
                    // plays no part in the client path.
                    Socket socket = new Socket(serverAddr, dstPort);

                    PrintWriter out = null;
                    BufferedWriter bw = null;
                    OutputStreamWriter oSW = null;
                    try {
                        QrCodeReaderFS.writeLogFile(currentActivity, "ClientActivity: Sending command.");
                        oSW = new OutputStreamWriter(socket.getOutputStream());
                        bw = new BufferedWriter(oSW);
                        // Autoflush makes println push the line through both buffered writers to
                        // the socket at once.
                        out = new PrintWriter(bw, true);
                        out.println(params[0]);
                        QrCodeReaderFS.writeLogFile(currentActivity, "ClientActivity Sent.");
                    } catch (Exception e) {
                        QrCodeReaderFS.writeLogFile(currentActivity, "ClientActivity Error:" + e.getMessage());
                    }

                    // Closing the PrintWriter also closes the writers it wraps and the socket's
                    // stream, so the later closes act on already closed objects.
                    if (out != null)
                        out.close();
                    if (bw != null)
                        bw.close();
                    if (oSW != null)
                        oSW.close();

                    socket.close();
                    QrCodeReaderFS.writeLogFile(currentActivity, "ClientActivity Closed.");
                }
            } catch (Exception e) {
                QrCodeReaderFS.writeLogFile(currentActivity, "ClientActivity Error: " + e.getMessage());
            }
        }
        return null;
    }


}
