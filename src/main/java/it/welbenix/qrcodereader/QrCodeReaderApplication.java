/*
 * Holds the process-wide state and settings access for the code reader. onCreate loads the default
 * shared preferences, deletes the previous run's log file, starts the TCP app server on the thread
 * pool and hands this instance to the db server. Most of the getters read one preference key and
 * return a fixed fallback when the preferences are not loaded yet. The class also keeps state that
 * activities share through the Application object: the last read code, connected client addresses,
 * the Bluetooth peer name, a camera reference, a single progress dialog and an exit flag.
 */
package it.welbenix.qrcodereader;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.AsyncTask;

import androidx.multidex.MultiDex;
import androidx.preference.PreferenceManager;

import it.welbenix.bluetooth.BtHandler;
import it.welbenix.qrcodereader.appserver.MyAppServer;
import it.welbenix.qrcodereader.dbserver.MyDbServer;
import it.welbenix.qrcodereader.fs.QrCodeReaderFS;
import it.welbenix.sqlite.SQLiteUtils;

import java.util.ArrayList;

public class QrCodeReaderApplication extends Application
{
    /**
     * Initial value of the last read code, so getLastReadEanCode returns this padded text until
     * setLastReadEanCode is first called.
     */
    public static final String _APP_NO_CODE = "                                . . .                                   ";
    public static QrCodeReaderActivity mCurrentActivity = null;
    /**
     * Static and created when the class loads; the Bluetooth screen registers itself here on
     * resume and clears itself on pause.
     */
    public static BtHandler mBtHandler = new BtHandler();
    private String _blipped_ean_code = _APP_NO_CODE;
    private String _blipped_ean_desc = "";
    private boolean _wanna_exit = false;
    private SharedPreferences _prefs = null;
    private Camera mCamera = null;
    private SQLiteUtils.EntryReaderDbHelper _db = null;
    private ProgressDialog dialog;
    private String _db_server_message = "";
    /**
     * Holds unique client addresses without port, added by putConnectedClient; nothing in this
     * class removes entries, so the list grows for the life of the process.
     */
    private ArrayList<String> _connected_clients = new ArrayList<String>();
    private String _bt_connected_device = "";

    /*
        Utility methods
     */

    // Tells if the app server is enabled and this app is the server
    public boolean imTheAppServer()
    {
        // Both preferences must be on, and either one is false while preferences are not loaded,
        // so the result is false before onCreate.
        return getServerAppEnabled() && getIsThisTheServerAppCheck();
    }


    /*
        App server (Bluetooth/Tcp) methods
     */

    // Tells if this is the server
    // This avoids to put the getServerAppCheck() in several places
    public String isServerOn()
    {
        String s = "";

        if( imTheAppServer() )
            s = "ON";
        else
            s = "OFF";

        return s;
    }


    // Used to show the connected clients
    public String getConnectedClients()
    {
        String s = _connected_clients.toString();
        s = s.replace("[", "").replace("]", "").replace(" ", "").replace(",", "\n");
        return s;
    }


    // Used to record a connected client (address without port)
    public void putConnectedClient( String client )
    {
        client = client.replace("/", "");

        if( client.contains(":") )
            client = client.split(":")[0];

        // Linear duplicate check, so repeated calls for one host leave a single entry.
        if( !_connected_clients.contains(client) )
            _connected_clients.add(client);
    }


    // Used to remember the conencted devices name
    public void setBtConnectedDeviceName(String name )
    {
        _bt_connected_device = name;
    }

    public String getBtConnectedDeviceName()
    {
        return _bt_connected_device;
    }
    /*
        Database server
    */
    public SQLiteUtils.EntryReaderDbHelper getImportedDb()
    {
        return _db;
    }


    /*
        Status on server db synch
     */
    public String getDbServerMessage()
    {
        return _db_server_message;
    }

    public void setDbServerMessage( String message )
    {
        _db_server_message = message;
    }


    /*
        Android Helpers
     */
    public void hideProgessDialog()
    {
        try
        {
            if( dialog != null )
            {
                // The reference is cleared even when dismiss throws, so the next showProgessDialog
                // can create a new dialog.
                dialog.dismiss();
                dialog = null;
            }
        }
        catch( Exception ex )
        {
            dialog = null;
        }
    }

    public void showProgessDialog(Context ctx, String h, String m)
    {
        try
        {
            // Only one dialog is kept: a call while one is already showing is ignored, and if show
            // throws the field stays null.
            if( dialog == null )
                dialog = ProgressDialog.show(ctx, h, m, true);
        }
        catch( Exception ex )
        {
            ex.getMessage();
        }
    }


     /*
        Used to get access to some core parameters from the bracode receiver
     */
    public String getLastReadEanCode()
    {
        return _blipped_ean_code;
    }

    public String getLastReadEanDesc(){ return _blipped_ean_desc; }

    public void setLastReadEanCode( String c )
    {
        _blipped_ean_code = c;
    }


    /*
       Preferences
    */
    public boolean weHaveFlash()
    {
        try
        {
            // Reports false instead of failing if the package manager query throws.
            return getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        }
        catch( Exception ex )
        {
            return false;
        }
    }

    /**
     * Static because it only asks the Camera API, not this instance.
     */
    public static boolean weHaveFrontCamera()
    {
        try
        {
            Camera.CameraInfo info = new Camera.CameraInfo();

            // Checks each camera index and returns true at the first front-facing one; no cameras,
            // or any exception, gives false.
            for( int i=0, count=Camera.getNumberOfCameras(); i<count; i++ )
            {
                Camera.getCameraInfo(i, info);

                if( info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT )
                    return true;
            }
        }
        catch( Exception ex )
        {

        }

        return false;
    }


    public boolean removeHeadingZeros()
    {
        // Like the other flag getters, reads the key with false as default, and returns false
        // while preferences are not loaded.
        if (_prefs != null) {
           return _prefs.getBoolean("remove_zeros", false );
        }

        return false;
    }


    public boolean getGoAheadToHomeEnabled()
    {
        if (_prefs != null) {
            return _prefs.getBoolean("go_ahead_to_home", false );
        }

        return false;
    }


    public boolean getBurstModeReadingEnabled()
    {
        if (_prefs != null) {
            return _prefs.getBoolean("burst_mode_reading", false );
        }

        return false;
    }


    public boolean isHomeIconCreated()
    {
        // Unlike the other flags, this reports true while preferences are not loaded, so callers
        // see the icon as already created in that case.
        if( _prefs != null ) {
            return _prefs.getBoolean("home_icon_created", false);
        }

        return true;
    }

    public void setHomeIconCreated()
    {
        if( _prefs != null )
        {
            SharedPreferences.Editor ed = _prefs.edit();
            ed.putBoolean("home_icon_created", true);
            // commit writes synchronously before returning; its success result is not checked.
            ed.commit();
        }
    }

    public boolean getTimestampEnable()
    {
        if (_prefs != null) {
           return _prefs.getBoolean("history_timestamp", false );
        }

        return false;
    }

    public boolean getTimestampWithTimeEnable()
    {
        if (_prefs != null)
        {
            // Needs both flags, so timestamps with time are off whenever plain timestamps are off.
            return _prefs.getBoolean("history_timestamp_with_time", false) && getTimestampEnable();
        }

        return false;
    }

    public String getTag()
    {
        if( _prefs != null ) {
            return _prefs.getString("history_tag", "");
        }

        return "";
    }

    public boolean getServerAppEnabled()
    {
        if (_prefs != null) {
            return _prefs.getBoolean("server_app_check", false );
        }

        return false;
    }

    public boolean dbServerEnabled()
    {
        if (_prefs != null) {
            return _prefs.getBoolean("server_db_check", false );
        }

        return false;
    }

    public String getServerDbAddress()
    {
        if (_prefs != null) {
            return _prefs.getString("server_db_address", "0.0.0.0" );
        }

        return "";
    }

    public String getServerDbPort()
    {
        if (_prefs != null) {
            // The port is stored and returned as a string ("80" if unset); turning it into a
            // number is left to the caller.
            return _prefs.getString("server_db_port", "80" );
        }

        return "";
    }


    public String getServerDbServiceName()
    {
        if (_prefs != null) {
            return _prefs.getString("server_db_servicename", "Service1.asxm" );
        }

        return "";
    }

    public boolean getBtSynchCheck()
    {
        if (_prefs != null) {
            return _prefs.getBoolean("bt_synch_check", false );
        }

        return false;
    }

    public String getCsvSeparator()
    {
        if (_prefs != null) {
            // "auto" is returned when the key is unset; callers must handle that word as well as a
            // real separator.
            return _prefs.getString("csv_separator", "auto" );
        }

        return "";
    }


    public boolean getShowIfUnhit()
    {
        if (_prefs != null) {
            return _prefs.getBoolean("unhit_shown", false);
        }

        return false;
    }


    public boolean areQueryCaseSensitive()
    {
        if (_prefs != null) {
            return _prefs.getBoolean("hit_case_sensitive", false);
        }

        return false;
    }

    public boolean getBtCustomDelayEnabled()
    {
        if (_prefs != null) {
            return _prefs.getBoolean("change_bt_delay_check", false);
        }

        return false;
    }


    public String getBtCustomDelay()
    {
        if (_prefs != null) {
            // The delay is a string and "" when unset, so callers need to check
            // getBtCustomDelayEnabled and handle empty or non-numeric text.
            return _prefs.getString("bt_delay", "" );
        }

        return "";
    }


    public boolean getDefaultDialogTextSizeEnabled()
    {
        if (_prefs != null) {
            return _prefs.getBoolean("change_dialog_text_size_check", false);
        }

        return false;
    }

    public String getDefaultDialogTextSize()
    {
        if (_prefs != null) {
            return _prefs.getString("dialog_text_size", "" );
        }

        return "";
    }


    public boolean getDefaultReadListTextSizeEnabled()
    {
        if (_prefs != null) {
            return _prefs.getBoolean("change_read_list_text_size_check", false);
        }

        return false;
    }

    public String getDefaultReadListTextSize()
    {
        if (_prefs != null) {
            return _prefs.getString("read_list_text_size", "" );
        }

        return "";
    }


    public boolean getIsThisTheServerAppCheck()
    {
        if (_prefs != null) {
            return _prefs.getBoolean("server_app_is_server_check", false );
        }

        return false;
    }


    public String getServerAppAddress()
    {
        if (_prefs != null) {
            return _prefs.getString("server_app_address", "0.0.0.0" );
        }

        return "";
    }


    public String getServerAppPort()
    {
        if (_prefs != null) {
            // Defaults to "0" once preferences are loaded, and to "" before that.
            return _prefs.getString("server_app_port", "0" );
        }

        return "";
    }


    public boolean getCamPortraitMode()
    {
        if (_prefs != null) {
            return _prefs.getBoolean("cam_mode", false );
        }

        return false;
    }


    public boolean beeperDisabled()
    {
        if( _prefs != null )
        {
            return _prefs.getBoolean("beeper_sound_disabled", false);
        }

        return false;
    }


    public boolean useFrontFaceCamera()
    {
        if( _prefs != null )
        {
            return _prefs.getBoolean("camera_use_front_one", false);
        }

        return false;
    }


    public String getDefaultShareEmail()
    {
        if( _prefs != null )
        {
            return _prefs.getString("default_share_email", "share@email.com");
        }

        return "";
    }


    /*
        Camera
     */
    public Camera getCamera()
    {
        return mCamera;
    }

    public void setCamera( Camera camera )
    {
        mCamera = camera;
    }


    /*
        Files
    */
    public String getDefaultPath()
    {
        // Fixed relative folder name, unlike the paths below, which are built from internal
        // storage.
        return "/QrCodeReader/";
    }

    public String getInternalOutPath()
    {
        // Ends with a slash so file names can be appended directly, giving for example
        // <filesDir>/mycodes/log.txt.
        return getFilesDir().getAbsolutePath() + "/mycodes/";
    }

    public String getLogPath()
    {
        // Log files share the same internal folder as the output and export files.
        return this.getInternalOutPath();
    }

    public String getLogFileName()
    {
        return "log.txt";
    }

    public String getLogFilePath()
    {
        return this.getLogPath() + getLogFileName();
    }

    public String getExportFileName()
    {
        return "export.csv";
    }

    public String getOutFileName()
    {
        if( _prefs != null )
        {
            // When the key is unset the default name comes from the string resource.
            return _prefs.getString("output_file", getString(R.string.default_read_code_file_name));
        }

        return "";
    }

    public String getOutFilePath()
    {
        return getInternalOutPath() + getOutFileName();
    }

    public String getExportFilePath()
    {
        return getInternalOutPath() + getExportFileName();
    }


    /*
        Very core methods
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install runs here, before onCreate, so classes in secondary dex files can be
        // loaded from onCreate on.
        MultiDex.install(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Preferences used everywhere
        _prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Start every run with a fresh log
        QrCodeReaderFS.deleteFile( this.getLogFilePath() );

        // App server (tcp) started...
        String parms = "";
        MyAppServer mAppServer = new MyAppServer( this );
        // Started once per process, because the Application is created only once; on its own
        // thread, so the server's endless accept loop doesn't hold up the app's other tasks.
        mAppServer.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, parms);

        // Exposes this app to the db server
        MyDbServer._app = this;
    }

    public void iWannaExit( boolean wanna )
    {
        // The exit flag is only stored here, so it outlives the activity that sets it and can be
        // read by the next one.
        _wanna_exit = wanna;
    }

    public boolean doIWannaExit()
    {
        return _wanna_exit;
    }
}
