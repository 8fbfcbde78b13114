/*
 * Bluetooth screen for sending read codes to a paired device. On resume it registers with the
 * shared BtHandler, gets the default adapter, asks the user to turn Bluetooth on if needed, and
 * otherwise creates the static BtService once and starts it or shows the connected state. The scan
 * button opens the device list; its result either connects to the chosen address or shows a
 * pairing hint. The sync button runs a background task that reads hit rows from the local entry
 * database, joins their columns with semicolons and writes each row through BtService. On pause
 * the handler registration is cleared and the service stopped.
 */
package it.welbenix.qrcodereader;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import it.welbenix.bluetooth.BtDeviceListActivity;
import it.welbenix.bluetooth.BtService;
import it.welbenix.qrcodereader.fs.QrCodeReaderFS;
import it.welbenix.qrcodereader.message.MsgBox;
import it.welbenix.sqlite.SQLiteUtils;

public class QrCodeReaderBluetoothActivity extends QrCodeReaderActivity
{
    private TextView mStatusTxt = null;
    private TextView mMessageTxt = null;
    private ImageButton mBtScanBtn = null;
    private ImageButton mBtMakeVisibleBtn = null;
    private ImageButton mBtSyncReads = null;
    private ScrollView mBtTextScrollView = null;
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Set true after the pairing hint and reset on create and on connection; this class only sets
     * it, others read it through isStatusAlreadyUpdated.
     */
    private boolean _status_already_updated = false;
    /**
     * Request codes that tell the two results apart in onActivityResult.
     */
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    private static final int REQUEST_ENABLE_BT = 3;
    /**
     * Static, so a later instance of this screen reuses the service created earlier; onResume only
     * creates one when the field is null.
     */
    private static BtService mBtService = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView( R.layout.bt_activity );
        setStatusAlreadyUpdated( false );
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // Registered here and cleared in onPause, so BtHandler points to this screen only while it
        // is in the foreground.
        QrCodeReaderApplication.mBtHandler.setBtActivity(this);
        // Views must be bound before the branches below touch mBtSyncReads and the buttons.
        setupDefaultViewsLayout();
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // A null adapter means the device has no Bluetooth; the screen then stays in its default
        // layout with no service.
        if( mBluetoothAdapter != null )
        {
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Enabling is asynchronous: the answer comes back in onActivityResult as
                // REQUEST_ENABLE_BT, which creates the service, and the following onResume then
                // starts it.
                startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
            } else {
                if (mBtService == null)
                    setupBtSync();

                if (mBtService != null) {
                    // STATE_NONE starts the service, STATE_CONNECTED shows the connected layout,
                    // and any other state hides the sync button until a connection exists.
                    if (mBtService.getState() == BtService.STATE_NONE)
                    {
                        mBtService.start();
                        setupDefaultViewsLayout();
                    }
                    else if( mBtService.getState() == BtService.STATE_CONNECTED)
                        setupConnectedStatus();
                    else
                        mBtSyncReads.setVisibility(ImageButton.GONE);
                }
            }
        }
    }


    public void setupDefaultViewsLayout()
    {
        setupViews();
        mMessageTxt.setText("");
        mBtSyncReads.setVisibility(ImageButton.GONE);
        mBtScanBtn.setImageResource( R.drawable.ic_bluetooth_searching );
    }


    private void setupViews()
    {
        // Init main layout items
        setBtActivityStatus( findViewById(R.id.statusTxtLabel) );
        mMessageTxt = findViewById(R.id.messageTxt);
        mBtScanBtn = findViewById(R.id.btScan);
        mBtMakeVisibleBtn = findViewById(R.id.btMakeVisible);
        mBtSyncReads = findViewById(R.id.btSyncReads);
        mBtTextScrollView = findViewById(R.id.btTxtScrollView);
    }


    @Override
    public void onPause()
    {
        super.onPause();

        QrCodeReaderApplication.mBtHandler.setBtActivity(null);

        // The service object is kept but stopped; the next onResume starts it again when its state
        // is STATE_NONE.
        if (mBtService != null)
            mBtService.stop();
    }


    @Override
    public void onStop()
    {
        super.onStop();
    }


    public void btScanForDevices( View v )
    {
        Intent serverIntent = new Intent(this, BtDeviceListActivity.class);
        // The chosen device comes back in onActivityResult under REQUEST_CONNECT_DEVICE_INSECURE.
        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_INSECURE);
    }


    public void btMakeVisible( View v )
    {
        ensureDiscoverable();
    }

    public void updateText( final String s )
    {
        // updateText is called from the sync task's background thread, and views may only be
        // changed on the UI thread.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                mMessageTxt.append(s + "\n");
                // Scrolled once the appended line is laid out, so the newest line is in view.
                mBtTextScrollView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mBtTextScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        });
    }

    /*
      Call a task synching hits
     */
    public void btSyncHitReads(View v)
    {
        // The empty parameter is not read by doInBackground.
        String params = "";
        SyncHitReadsTask t = new SyncHitReadsTask();
        t.execute(params);
    }


    /*
      A task to sync hit reads
    */
    class SyncHitReadsTask extends AsyncTask<String, String, Void> {

        @Override
        protected Void doInBackground(String... params)
        {
            SQLiteDatabase mDB = null;
            Cursor _c = null;
            try
            {
                int occurrences = 0;
                String s = "";
                getMyApplication().getImportedDb();
                // Uses its own helper on the local entry database. Cursor and database are closed
                // after the loop, or in the catch on a failure.
                SQLiteUtils.EntryReaderDbHelper _dbhelper = new SQLiteUtils.EntryReaderDbHelper(QrCodeReaderBluetoothActivity.this, 0, false);
                mDB = _dbhelper.getReadableDatabase();
                // Column walk example: with cols = 5, i runs 1 to 4, column 4 (the last) is
                // skipped and column 3 ends the line, so a row sends "c1;c2;c3"; column 0 is never
                // sent.
                int cols = SQLiteUtils.getColsNumber( QrCodeReaderBluetoothActivity.this );

                // Only entries marked as hit ('Y') are sent; with no such rows the loop is skipped
                // and the summary reports 0 occurrences.
                _c = mDB.query("entry", null, "entryhit == 'Y'", null, null, null, null);

                if( _c.moveToFirst() )
                {
                    do
                    {
                        for (int i = 1; i < cols; i++)
                        {
                            // the latest column is not sent
                            if( i == cols - 1 )
                                continue;

                            // the 2nd to latest column closes the line
                            if( i == cols - 2 )
                                s += _c.getString(i);
                            else
                                s += _c.getString(i) + ";";
                        }

                        // Counts rows read, not rows delivered: if there is no connection,
                        // sendMessage drops the row but it is still counted.
                        occurrences++;

                        // Each row is written separately, with a 200 ms pause before the next one.
                        sendMessage( s );
                        s = "";

                        // swallow a bit
                        Thread.sleep(200);
                    } while (_c.moveToNext());
                }

                if( _c != null )
                    _c.close();

                if( mDB != null )
                    mDB.close();

                // The summary is both sent to the peer and shown in the local message area.
                s = "Done! Sent " + occurrences + " occurrence(s)!";

                sendMessage(s);
                updateText(s);

                // swallow a bit
                Thread.sleep(200);
            }
            catch( Exception ex )
            {
                // Any failure is logged and shown in the message area. Rows already sent stay sent.
                QrCodeReaderFS.writeLogFile(QrCodeReaderBluetoothActivity.this, ex.getMessage());
                updateText("Error: " + ex.getMessage());
                if( _c != null )
                    _c.close();

                if( mDB != null )
                    mDB.close();
            }

            return null;
        }


        @Override
        protected void onProgressUpdate(String... o)
        {
            super.onProgressUpdate(o);
        }


        @Override
        protected void onPostExecute(Void obj)
        {
            super.onPostExecute(obj);
        }
    }


    // Make this device discoverable, if it isn't already.
    private void ensureDiscoverable()
    {
        QrCodeReaderFS.writeLogFile(this, "ensure discoverable");

        // Only asks when the adapter is not already connectable and discoverable; the system shows
        // its own confirmation.
        if ( mBluetoothAdapter != null && mBluetoothAdapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE)
        {
            Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
            // Requests 300 seconds of visibility.
            discoverableIntent.putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300);
            startActivity(discoverableIntent);
        }
    }


    // Handles device selection via the scan button and the Bluetooth enabling request
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch( requestCode )
        {
            case REQUEST_CONNECT_DEVICE_INSECURE:

                if( resultCode == Activity.RESULT_OK )
                {
                    boolean pair_in_progress = false;

                    try
                    {
                        // Missing extras throw and leave the flag false, so a result without the
                        // flag is treated as a device to connect to.
                        pair_in_progress = data.getExtras().getBoolean("pair_in_progress");
                    }
                    catch( Exception ex )
                    {
                    }

                    if( !pair_in_progress )
                        connectDevice(data);
                    else
                        setupPairingStatus();
                }

                break;

            case REQUEST_ENABLE_BT:

                if (resultCode == Activity.RESULT_OK)
                {
                    setupBtSync();
                    // Buttons are enabled again here because a refusal disables them.
                    mBtScanBtn.setEnabled( true );
                    mBtMakeVisibleBtn.setEnabled( true );
                }
                else
                {
                    // User did not enable Bluetooth or an error occurred
                    MsgBox.Alert( this, "Bluetooth disabled.", "Error", "Close" );
                    mBtScanBtn.setEnabled(false);
                    mBtMakeVisibleBtn.setEnabled(false);
                    // Without Bluetooth the screen closes after the alert.
                    this.finish();
                }

                break;

            default:

                // Other request codes go to the base activity.
                super.onActivityResult( requestCode, resultCode, data );
        }
    }


    public void setupConnectedStatus()
    {
        mBtScanBtn.setImageResource(R.drawable.ic_bluetooth_connected);
        mBtSyncReads.setVisibility(ImageButton.VISIBLE);
        getBtActivityStatus().invalidate();
        // The name shown is the one stored in the Application through setConnectedDeviceName.
        getBtActivityStatus().setText("Connected to: " + getMyApplication().getBtConnectedDeviceName());
        getBtActivityStatus().postInvalidate();
        setStatusAlreadyUpdated(false);
    }

    private void setupPairingStatus()
    {
        getBtActivityStatus().invalidate();
        getBtActivityStatus().setText("After pair, reconnect with scan button!");
        // Marks the status text as set by this screen, until the next connection.
        setStatusAlreadyUpdated(true);
    }


    /*
        Connects to the selected device
     */
    private void connectDevice(Intent data)
    {
        try
        {
            // Reads the address returned by the device list; a missing extra, invalid address or
            // null service throws and is only written to the log file.
            String address = data.getExtras().getString("device_address");
            BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
            mBtService.connect(device);
        }
        catch( Exception ex )
        {
            QrCodeReaderFS.writeLogFile( this, ex.getMessage() );
        }
    }


    /*
        Sets up communication (receiving) for bt receivers
     */
    private void setupBtSync()
    {
        mBtService = new BtService(this);
    }


    private void sendMessage( String message)
    {
        // Without a connection the row is dropped and an alert is shown for each call, posted to
        // the UI thread because this runs on the sync task's thread.
        if (mBtService.getState() != BtService.STATE_CONNECTED)
        {
            // sendMessage runs on the sync task's thread; a dialog needs the UI thread
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    MsgBox.Alert( QrCodeReaderBluetoothActivity.this, "No active connection!", "Error", "Close" );
                }
            });
            return;
        }

        if (message.length() > 0)
        {
            // Empty messages are not written; text is encoded with the platform default charset.
            byte[] send = message.getBytes();
            mBtService.write(send);
        }
    }


    public boolean isStatusAlreadyUpdated()
    {
        return _status_already_updated;
    }

    public void setStatusAlreadyUpdated( boolean status )
    {
        _status_already_updated = status;
    }


    public TextView getBtActivityStatus()
    {
        return mStatusTxt;
    }


    public void setBtActivityStatus( TextView t )
    {
        mStatusTxt = t;
    }


    public void setConnectedDeviceName(String name)
    {
        // Kept in the Application so the name survives this activity and setupConnectedStatus can
        // read it back.
        getMyApplication().setBtConnectedDeviceName( name );
    }

}
