/*
 * Supplies the behavior every screen of the reader inherits: on resume it publishes itself as the
 * application's current activity, it builds an options menu whose items follow application
 * settings, and it turns menu choices into navigation that starts the other screens, mostly with
 * FLAG_ACTIVITY_CLEAR_TOP. Exiting is a two-step handshake: a screen sets a flag in the
 * application and relaunches home, whose resume kills the process. Opening the scanner passes
 * through the camera permission check. A picked text file is copied line by line into the SQLite
 * entry table by a background task, and updatePersistentData records each read code locally, on
 * the servers when enabled, and in the out file.
 */
package it.welbenix.qrcodereader;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import it.welbenix.mail.SheepieMail;
import it.welbenix.qrcodereader.appserver.MyAppServer;
import it.welbenix.qrcodereader.dbserver.MyDbServer;
import it.welbenix.qrcodereader.fs.QrCodeReaderFS;
import it.welbenix.qrcodereader.message.MsgBox;
import it.welbenix.sqlite.SQLiteUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;
import java.util.concurrent.Callable;

public class QrCodeReaderActivity extends AppCompatActivity {

    public static final String TAG = QrCodeReaderActivity.class.getSimpleName();
    /**
     * Request codes given to requestPermissions and matched in onRequestPermissionsResult; a
     * granted camera code reopens the scanner, a granted memory code opens the check reads screen.
     */
    public static final int MY_PERMISSIONS_REQUEST_READ_CAMERA = 0;
    public static final int MY_PERMISSIONS_REQUEST_READ_MEMORY = 1;
    /**
     * Request code given to startActivityForResult for the document picker; onActivityResult
     * starts the import only for a result carrying this code.
     */
    private static final int GET_IMPORT_CSV_FILE_REQUEST_CODE = 8888;

    //Pointer to read code label
    protected TextView _readBarcodeLbl = null;

    /*************************************************************** OVERRIDDEN METHODS ***********************************************************************************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onResume() {

        super.onResume();

        // Runs on every resume, so the application's static field always points at the screen that
        // came to the foreground last.
        QrCodeReaderApplication.mCurrentActivity = this;

        // getSupportActionBar returns null when the theme has no action bar, hence the check
        // before setting the icon.
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setIcon(R.mipmap.ic_launcher);
        }

        // Only the home screen acts on the exit flag; other screens set it and relaunch home with
        // clear-top, so the process is killed once home resumes on a cleared stack. killProcess
        // ends the process and System.exit follows in case the call returns.
        if (this instanceof QrCodeReaderHomeActivity){
            if (getMyApplication().doIWannaExit()){
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning true makes the inflated menu show.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;

    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {

        // Runs before each display of the menu, so the bluetooth and info items follow the current
        // settings; any exception here is dropped and the menu still shows.
        try {

            if(!getMyApplication().getBtSynchCheck())
                menu.findItem(R.id.menuBt).setVisible(false);
            else
                menu.findItem(R.id.menuBt).setVisible(true);

            if(!getMyApplication().getServerAppEnabled())
                menu.findItem(R.id.menuInfo).setVisible(false);
            else
                menu.findItem(R.id.menuInfo).setVisible(true);

            // The search item is only hidden, never shown, here; on the history and check reads
            // screens it keeps its visibility from the menu resource.
            if(!(this instanceof QrCodeReaderHistoryActivity) && !(this instanceof QrCodeReaderCheckReadsActivity))
                menu.findItem(R.id.menuSearch).setVisible(false);

        } catch (Exception e) {
        }

        return true;
    }

    /*************************************************************** PERSONAL METHODS ***********************************************************************************/

    public void removeOutFile(View view){

        // Ask user to confirm deleting the out file
        MsgBox.AlertExec(this, "Do you really want to delete your out file?", "WARNING", "OK", "CLOSE", new Callable<String>() {

            // Runs from the confirmation dialog; after deleting the out file it refreshes the
            // history list in place when the button lives on that screen, otherwise it opens
            // history.
            public String call() throws Exception {
                QrCodeReaderFS.deleteOutFile(getMyApplication());
                // Menu calls pass a null view, so a delete chosen from the menu always goes
                // through goToHistory, even on the history screen itself.
                if(view != null && view.getContext() instanceof QrCodeReaderHistoryActivity){
                    ((QrCodeReaderHistoryActivity) view.getContext()).refreshData();
                }else{
                    goToHistory(view);
                }
                return "";
            }
        });

    }

    /**
     * Ask user to confirm exiting the application
     */
    public void askToExitApplication(View v) {

        // Ask user to confirm exit
        MsgBox.AlertExec(this, "Do you really want to exit QrCodeReader Application?", "INFO", "OK", "CLOSE", new Callable<String>() {

            public String call() throws Exception {

                // Delegates to the exit handshake so the same path is used from every screen.
                setIntentionToExitApplication();
                return "";
            }
        });

    }

    /**
     * On the home screen the app ends at once. Elsewhere the flag is set and home is started with
     * FLAG_ACTIVITY_CLEAR_TOP, which finishes the activities stacked above home; home's onResume
     * then sees the flag and kills the process. finish() ends this screen as well.
     */
    public void setIntentionToExitApplication(){

        if (this instanceof QrCodeReaderHomeActivity) {
            exitApplication();
        }else{
            // Set flag to kill application
            getMyApplication().iWannaExit(true);
            // Launch home activity
            Intent gohome = new Intent(this, QrCodeReaderHomeActivity.class);
            gohome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(gohome);
            finish();

        }
    }

    /**
     * Exit from APP!
     */
    public void exitApplication(){
        // finish() alone would leave the process alive; System.exit(0) then stops it.
        this.finish();
        System.exit(0);
    }

    public void shareOutFile(View view){

        // Shares through the mail helper with a fixed subject and body text.
        SheepieMail.sendMail(this, "My Read Codes", "QrCodeReader by Example Author\nhttp://www.author.example", false);

    }

    public void goToScanner(View v) throws Exception {

        // The scanner is started only from this callback. If the permission has to be asked first,
        // this callback is not run later; onRequestPermissionsResult calls goToScanner again once
        // the user grants it.
        checkCameraPermissions(new Callable<Void>() {
            @Override
            public Void call() {

                Intent gotoscanner = new Intent(QrCodeReaderActivity.this, QrCodeReaderScanActivity.class);
                gotoscanner.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(gotoscanner);
                return null;
            }

        });

    }

    public void goToHistory(View v) {

        Intent gotoRead = new Intent(this, QrCodeReaderHistoryActivity.class);
        // The history screen is opened with the "check" extra set to false here.
        gotoRead.putExtra("check", false);
        gotoRead.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(gotoRead);

    }

    public void goToInfo(View v) {

        Intent gotoInfo = new Intent(this, QrCodeReaderInfoActivity.class);
        gotoInfo.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(gotoInfo);

    }

    public void goToAbout(View v) {

        Intent gotoAbout = new Intent(this, QrCodeReaderAboutActivity.class);
        gotoAbout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(gotoAbout);

    }

    public void goToCheckRead(View v) throws Exception {

        Intent gotoCheck = new Intent(this, QrCodeReaderCheckReadsActivity.class);
        gotoCheck.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(gotoCheck);

    }

    public void goToBluetooth(View v) {

        // Unlike the other navigation methods, no FLAG_ACTIVITY_CLEAR_TOP is added here.
        startActivity(new Intent(this, QrCodeReaderBluetoothActivity.class));

    }

    public void goToHome(View v) {

        Intent gohome = new Intent(this, QrCodeReaderHomeActivity.class);
        gohome.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(gohome);
    }

    public void goToPreferences(View v) {

        Intent gotoPreferences = new Intent(this, QrCodeReaderSettingsActivity.class);
        gotoPreferences.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(gotoPreferences);

    }

    public QrCodeReaderApplication getMyApplication(){

        // The cast needs QrCodeReaderApplication to be the application class declared for the app,
        // or it throws ClassCastException.
        return (QrCodeReaderApplication) getApplication();
    }

    /**
     * Get Application Display Dimensions
     */
    public void getDisplayDimensions(int []displayDimensions){

        // Fills the caller's array, which needs at least two slots: index 0 gets the width and
        // index 1 the height in pixels, for example 1080 and 1920.
        DisplayMetrics mDisplayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        displayDimensions[0] = mDisplayMetrics.widthPixels;
        displayDimensions[1] = mDisplayMetrics.heightPixels;

    }

    /**
     * Get Screen Rotation
     */
    public int getScreenRotation(){

        int rotation;

        int dimensions[] = new int[2];

        this.getDisplayDimensions(dimensions);
        int width = dimensions[0];
        int height = dimensions[1];

        // The result is a Configuration orientation constant, not an angle. Only when the
        // configuration leaves it undefined is it guessed from the display: 1080 by 1920 gives
        // ORIENTATION_PORTRAIT, while 1920 by 1080 or a square display gives
        // ORIENTATION_LANDSCAPE, since width < height is then false.
        int orientation = this.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_UNDEFINED) {
            // Guess orientation from display dimensions
            rotation = width < height ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        } else {
            rotation = orientation;
        }

        return rotation;

    }

    /**
     * Get Portrait Setting
     */
    public boolean isPortraitSettingEnable(){

        return getMyApplication().getCamPortraitMode();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each branch passes a null view, so the navigation methods must not rely on their view
        // argument.
        switch (item.getItemId()) {

            case R.id.menuPrefs:
                goToPreferences(null);
                break;
            case R.id.menuBt:
                goToBluetooth(null);
                break;
            case R.id.menuHistory:
                goToHistory(null);
                break;
            case R.id.menuScan:
                try {
                    // goToScanner can throw from the permission check or its callback; the message
                    // is shown in an alert instead of leaving the handler.
                    goToScanner(null);
                } catch (Exception e) {
                    MsgBox.Alert(QrCodeReaderActivity.this, e.getMessage(), getString(R.string.error), getString(R.string.close));
                }
                break;
            // android.R.id.home is the action bar's home button and, like the home menu item, goes
            // to the home screen.
            case android.R.id.home:
                goToHome(null);
                break;
            case R.id.menuHome:
                goToHome(null);
                break;
            case R.id.menuShare:
                shareOutFile(null);
                break;
            case R.id.menuTrash:
                removeOutFile(null);
                break;
            case R.id.menuExit:
                askToExitApplication(null);
                break;
            case R.id.menuHitHistory:

                try {
                    goToCheckRead(null);
                } catch (Exception e) {
                    MsgBox.Alert(QrCodeReaderActivity.this, e.getMessage(), getString(R.string.error), getString(R.string.close));
                }
                break;
            case R.id.menuInfo:
                goToInfo(null);
                break;
            case R.id.menuAbout:
                goToAbout(null);
                break;

        }

        // True is returned for every id, unknown ones included, so no selection reaches the
        // superclass handler.
        return true;
    }

    public void goToReadDialog(String content){

        Intent rdActivityIn = new Intent(this, QrCodeReaderDialogActivity.class);
        // The read content travels to the dialog screen in the READ_CODE extra.
        rdActivityIn.putExtra("READ_CODE", content);
        rdActivityIn.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(rdActivityIn);

    }

    public void importCsvFile(View view){
        // The picker opens only from the confirmation dialog's callback; all dialog texts come
        // from string resources.
        MsgBox.AlertExec(this,
                getResources().getText(R.string.wanna_import_activity_qrcodereader).toString(),
                getResources().getText(R.string.dialog_info_title).toString(),
                getResources().getText(R.string.dialog_ok_title).toString(),
                getResources().getText(R.string.dialog_close_title).toString(),
                new Callable<String>() {

                    public String call() throws Exception {

                        importCsvListFromFile();

                        return "";
                    }
                });
    }

    public void importCsvListFromFile() {

        // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE offers only documents that can be opened as
        // a stream, limited to text MIME types; the chosen URI comes back in onActivityResult.
        Intent openDocument = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        openDocument.addCategory(Intent.CATEGORY_OPENABLE);
        openDocument.setType("text/*");
        startActivityForResult(openDocument, GET_IMPORT_CSV_FILE_REQUEST_CODE);

    }

    /**
     * A non-static inner task, so it reaches this activity's content resolver, resources and
     * application while it runs, and it holds a reference to the activity until it ends.
     */
    class ImportCsvListFromFileTask extends AsyncTask<Uri, String, String> {

        @Override
        protected String doInBackground(Uri... params) {
            // The returned string is the text onPostExecute shows; it starts as the failure
            // message and is replaced by the success message or an empty string.
            String error = "ERROR: SOMOMETHING GOT WRONG!";
            Uri zeUri = params[0];
            InputStreamReader inputStreamReader = null;
            InputStream is = null;
            BufferedReader reader = null;
            SQLiteDatabase db = null;

            try {

                // Each early return gives an empty string, which onPostExecute still shows, in an
                // empty info alert.
                if(getContentResolver() == null)
                    return "";

                if(zeUri == null)
                    return "";

                is = getContentResolver().openInputStream(zeUri);

                if(is == null)
                    return "";

                // ISO-8859-1 maps every byte to one character, so any file decodes without error,
                // though text in other encodings may show wrong characters.
                inputStreamReader = new InputStreamReader(is, Xml.Encoding.ISO_8859_1.toString());
                reader = new BufferedReader(inputStreamReader);
                String line = reader.readLine();

                int size = 0;

                // The first line fixes the column count for the whole import and is also inserted
                // as a data row, since the loop below starts with it. An empty file leaves size at
                // 0.
                if (line != null) {
                    size = SQLiteUtils.getColsNumber(QrCodeReaderActivity.this, line);
                }

                // Formatting comes after the count, so the count is taken on the raw first line.
                line = SQLiteUtils.formatToBeImported(line);

                // No columns means nothing to import: the progress dialog is hidden and the
                // failure message returned.
                if (size == 0) {
                    getMyApplication().hideProgessDialog();
                    reader.close();
                    inputStreamReader.close();
                    return error;
                }

                // The helper is given the column count because the rows below fill columns entry0
                // to entry(size-1).
                SQLiteUtils.EntryReaderDbHelper mDbHelper = new SQLiteUtils.EntryReaderDbHelper(QrCodeReaderActivity.this, size, true);
                db = mDbHelper.getWritableDatabase();

                if (db != null) {

                    int counter = 0;

                    ContentValues values;

                    // Every column of the current line is fetched by index and normalized unless
                    // empty; with size 3 a row gets entry0, entry1 and entry2. Each value is also
                    // written to the log file before and after normalizing.
                    while (line != null) {
                        values = new ContentValues();
                        QrCodeReaderFS.writeLogFile(QrCodeReaderActivity.this, "----------------" + counter + "---------------");
                        for (int i = 0; i < size; i++) {
                            String value = SQLiteUtils.getStringToBeImported(QrCodeReaderActivity.this, line, i);
                            QrCodeReaderFS.writeLogFile(QrCodeReaderActivity.this, "TO BE INSERTED VALUE: " + value);
                            if (!"".equals(value))
                                value = SQLiteUtils.normalize(value, false);
                            QrCodeReaderFS.writeLogFile(QrCodeReaderActivity.this, "NORMALIZED VALUE: " + value);
                            values.put("entry" + i, value);
                        }
                        QrCodeReaderFS.writeLogFile(QrCodeReaderActivity.this, "---------------------------------");
                        // Every imported row starts with entryhit set to "N".
                        values.put("entryhit", "N");
                        // A failing insert is reported and the loop moves on, so one bad line does
                        // not stop the import; insert returns -1 for a row it did not store.
                        try {
                            if (db.insert("entry", null, values) != -1)
                                counter++;
                        } catch (Exception e) {
                            MsgBox.Alert(QrCodeReaderActivity.this, e.getMessage(), "ERROR", "OK");
                        }
                        // The next line is formatted before the loop test, so the loop stops when
                        // the formatted line is null.
                        line = SQLiteUtils.formatToBeImported(reader.readLine());
                    }

                    // Only rows the insert stored are counted, so a file of 10 lines with 2 failed
                    // inserts puts 8 in the {0} placeholder of the success text.
                    error = getResources().getText(R.string.ok_import_activity_qrcodereader).toString().replace("{0}", "" + counter);

                    reader.close();
                    inputStreamReader.close();
                    db.close();

                }else{
                    reader.close();
                    inputStreamReader.close();
                    // No database means an empty result and no alert text.
                    error = "";
                }

            }catch (Exception e){

                // Any exception closes whatever was opened so far, logs the message and returns
                // the failure text; rows already inserted stay in the table.
                QrCodeReaderFS.writeLogFile(QrCodeReaderActivity.this, e.getMessage());

                if(reader != null) {
                    try {
                        reader.close();
                    } catch (IOException e1) {
                        QrCodeReaderFS.writeLogFile(QrCodeReaderActivity.this, e1.getMessage());
                    }
                }
                if(inputStreamReader != null) {
                    try {
                        inputStreamReader.close();
                    } catch (IOException e1) {
                        QrCodeReaderFS.writeLogFile(QrCodeReaderActivity.this, e1.getMessage());
                    }
                }
                if(db != null){
                    db.close();
                }

                error = "ERROR: SOMOMETHING GOT WRONG!";

            }

            return error;
        }

        /**
         * Runs on the UI thread after publishProgress(Progress...) is invoked. The specified values are the values passed to publishProgress(Progress...).
         *
         * This method won't be invoked is the task was cancelled.
         *
         * @param values The values indicating progress.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);
        }

        /**
         * <p>Runs on the UI thread after {@link #doInBackground}. The
         * specified result is the value returned by {@link #doInBackground}.</p>
         *
         * <p>This method won't be invoked if the task was cancelled.</p>
         *
         * @param result The result of the operation computed by {@link #doInBackground}.
         *
         * @see #onPreExecute
         * @see #doInBackground
         * @see #onCancelled(Object)
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Hides the progress dialog shown in onActivityResult before the task started, then
            // shows the result text, which is empty on some paths; the callback does nothing, so
            // OK only closes the alert.
            getMyApplication().hideProgessDialog();
            MsgBox.AlertExec(QrCodeReaderActivity.this, result, "INFO",  "OK", new Callable<String>() {

                public String call() throws Exception {

                    return "";
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData) {
         // Only a successful result for the import request starts the task; a cancelled pick of
         // that request and every other request go to the superclass. A missing intent or URI does
         // nothing. The progress dialog is shown on the UI thread before the task runs.
         if (requestCode == GET_IMPORT_CSV_FILE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri uri = null;
            if (resultData != null) {
                uri = resultData.getData();
                if(uri != null){
                    getMyApplication().showProgessDialog(QrCodeReaderActivity.this, "Importing data...", "");
                    new ImportCsvListFromFileTask().execute(uri);
                }
            }
        }else{
            super.onActivityResult(requestCode, resultCode, resultData);
        }
    }

    public void goToWeb(String uri){
        try{

            if(!(uri.startsWith("http://") || uri.startsWith("https://"))){
                uri = "http://" + uri;
            }

            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(uri));
            startActivity(i);

        }catch (Exception e) {

            QrCodeReaderFS.writeLogFile(this, e.getMessage());
            MsgBox.Alert(this, "Error going to webpage: " + uri, "Error", "Close");
        }
    }

    /**
     * Overriding onKeyDown event (home button goes to home activity)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back keeps the default behavior, and so does any other key except home, which goes to
        // the home screen and is reported as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }else if(keyCode == KeyEvent.KEYCODE_HOME){
            goToHome(null);
            return true;
        }else{
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * Get application version name
     */
    public String getVersion(){

        // Get application version
        PackageInfo pinfo = null;

        try {

            pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);

        } catch (PackageManager.NameNotFoundException e) {

            QrCodeReaderFS.writeLogFile(this, e.getMessage());
        }

        // Returns an empty string rather than null when the package lookup failed.
        if(pinfo != null)
            return pinfo.versionName;
        else
            return "";

    }

    /**
     * Get Scan Label
     */
    public TextView getScanBarcodePreviewLbl(){
        // Returns the protected field, which stays null unless a subclass assigns it.
        return _readBarcodeLbl;
    }

    /**
     * Update SQLITE database to persist data
     */
    public boolean updatePersistentData(String content, boolean writeOut){

        // The local database decides the hit first; a db server answer, when one is read below,
        // replaces it. The code is written to the out file last, whatever the outcome.
        boolean isHit = SQLiteUtils.updateRowIfHit(this, content);

        // If Server is enabled and this device is a client (the server already marked its own hit)...
        if(getMyApplication().getServerAppEnabled() && !getMyApplication().imTheAppServer()){
            // The code is only handed to the app server; that call does not change isHit here.
            new MyAppServer(getMyApplication()).execute(content);
        }

        // If DB Server is enabled...
        if(getMyApplication().dbServerEnabled() && !getMyApplication().getBurstModeReadingEnabled()){

            // A pending server message (the answer to this read, got before the dialog opened)
            // means no push is made; the answer decides the hit either way.
            if(getMyApplication().getDbServerMessage().isEmpty()) {
                MyDbServer.getInstance().push(content);
                // Polls the server message every 100 ms up to 20 times, about 2 seconds, blocking
                // the calling thread meanwhile. An interrupted sleep is logged and does not count
                // against the timeout.
                int timeout = 20;
                while (timeout > 0 && "".equals(getMyApplication().getDbServerMessage())) {

                    try {
                        Thread.sleep(100);
                        timeout--;
                    } catch (InterruptedException e) {
                        QrCodeReaderFS.writeLogFile(getMyApplication(), e.getMessage());
                    }

                }
            }

            // Upper-casing makes the test case-insensitive, so "ok found" counts as a hit, while
            // an empty message after a timeout does not. The message is read but not reset in this
            // method.
            isHit = getMyApplication().getDbServerMessage().toUpperCase(Locale.ITALIAN).startsWith("OK");
        }

        // If out file writing is enabled
        if(writeOut) {
            // The out file is written after the hit is decided, for hits and misses alike.
            QrCodeReaderFS.writeOutFile(getMyApplication(), content);
        }
        return isHit;
    }
    /**
     * open settings to enable permissions
     *
     * @param activity the activity to use for start new activity
     */
    public static void startInstalledAppDetailsActivity(final Activity activity) {
        // A null activity is ignored.
        if (activity == null) return;
        final Intent i = new Intent();
        i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.setData(Uri.parse("package:" + activity.getPackageName()));
        // The app details screen opens in its own task, is not kept in the back stack and does not
        // appear in recents.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        activity.startActivity(i);
    }

    /**
     * Check Camera Permissions, if fail, view error
     */
    public void checkCameraPermissions(final Callable<Void> callable) throws Exception {

        // Below Android M permissions are granted at install, so the callback runs directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            String[] permArray = new String[]{Manifest.permission.CAMERA};

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {

                // A true rationale means the user refused before: a dialog offers to open the app
                // settings and no request is made.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)){
                    // Explain why the permission is needed and offer to open app settings
                    MsgBox.AlertExec(this, "We need camera permission in order to scan codes.", "Camera Permission Denied", "Settings", "Close", new Callable<String>() {
                        public String call() throws Exception {

                            startInstalledAppDetailsActivity(QrCodeReaderActivity.this);

                            return "";
                        }
                    });
                }

                // Without a rationale the system request is made; the answer arrives in
                // onRequestPermissionsResult with MY_PERMISSIONS_REQUEST_READ_CAMERA, and the
                // callback passed here is not kept.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)){
                    //request Permission
                    ActivityCompat.requestPermissions(this, permArray, MY_PERMISSIONS_REQUEST_READ_CAMERA);
                }

            }else{
                // Exceptions from the callback reach the caller, which is why this method declares
                // throws Exception.
                if (callable != null) {
                    callable.call();
                }
            }

        }else{
            if (callable != null) {
                callable.call();
            }
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            // An empty result array means the request was cancelled; a denial or cancellation does
            // nothing, with no message.
            case MY_PERMISSIONS_REQUEST_READ_CAMERA: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, go to scanner
                    try {
                        goToScanner(null);
                    } catch (Exception e) {
                        MsgBox.Alert(this, e.getMessage(), getString(R.string.error), getString(R.string.close));
                    }
                }

                return;
            }

            // On grant this request opens the check reads screen; a denial is ignored.
            case MY_PERMISSIONS_REQUEST_READ_MEMORY:{
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, go to check reads
                    try {
                        goToCheckRead(null);
                    } catch (Exception e) {
                        MsgBox.Alert(this, e.getMessage(), getString(R.string.error), getString(R.string.close));
                    }
                }

            }

        }
    }

}
