/*
 * Shows the preferences screen and keeps related preferences consistent while it is visible. The
 * change listener is registered in onResume and removed in onPause, so the rules in
 * onSharedPreferenceChanged only run while the screen is shown. onResume also sets the enabled
 * state of two entries at the start. The _CFG_ constants are the preference keys read and written
 * here.
 */
package it.welbenix.qrcodereader;

import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceFragmentCompat;

import it.welbenix.qrcodereader.message.MsgBox;
import it.welbenix.qrcodereader.network.NetworkUtils;

public class QrCodeReaderSettingsFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    public static final String _CFG_READ_LIST_TEXT_SIZE = "read_list_text_size";
    public static final String _CFG_READ_LIST_TEXT_SIZE_CHECK = "change_read_list_text_size_check";
    public static final String _CFG_DIALOG_TEXT_SIZE = "dialog_text_size";
    public static final String _CFG_DIALOG_TEXT_SIZE_CHECK = "change_dialog_text_size_check";
    public static final String _CFG_SET_HISTORY_TIMESTAMP = "history_timestamp";
    public static final String _CFG_SET_HISTORY_TIMESTAMP_WITH_TIME = "history_timestamp_with_time";
    public static final String _CFG_SET_HISTORY_TAG = "history_tag";
    public static final String _CFG_DEFAULT_SHARE_EMAIL = "default_share_email";
    public static final String _CFG_BURST_MODE_READING = "burst_mode_reading";
    public static final String _CFG_QUERY_CASE_SENSITIVE = "hit_case_sensitive";
    public static final String _CFG_GO_HOME_AFTER_READ = "go_ahead_to_home";
    public static final String _CFG_CAM_MODE = "cam_mode";
    public static final String _CFG_OUTPUT_FILE = "output_file";
    public static final String _CFG_UNHIT_SHOWN = "unhit_shown";
    public static final String _CFG_BEEPER_SOUND_DISABLED = "beeper_sound_disabled";
    public static final String _CFG_CSV_SEPARATOR = "csv_separator";
    public static final String _CFG_BT_DELAY_CHECK = "change_bt_delay_check";
    public static final String _CFG_BT_DELAY = "bt_delay";
    public static final String _CFG_HOME_ICON_CREATED = "home_icon_created";
    public static final String _CFG_DB_SERVER_ADDRESS = "server_db_address";
    public static final String _CFG_DB_SERVER_PORT = "server_db_port";
    public static final String _CFG_DB_SERVER_CHECK = "server_db_check";
    public static final String _CFG_DB_SERVER_SERVICENAME = "server_db_servicename";
    public static final String _CFG_BT_SYNCH_CHECK = "bt_synch_check";
    public static final String _CFG_APP_SERVER_ADDRESS = "server_app_address";
    public static final String _CFG_APP_SERVER_PORT = "server_app_port";
    public static final String _CFG_APP_SERVER_CHECK = "server_app_check";
    public static final String _CFG_SET_CAMERA_FRONT = "camera_use_front_one";
    public static final String _CFG_APP_IS_SERVER_CHECK = "server_app_is_server_check";
    /**
     * The same store that getPreferenceManager().getSharedPreferences() returns; null until
     * onCreatePreferences runs, which the other methods check.
     */
    private SharedPreferences _prefs;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.preferences);
        _prefs = getPreferenceManager().getSharedPreferences();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (_prefs!=null) {
            _prefs.registerOnSharedPreferenceChangeListener(this);
            // When the app acts as server, its address is filled in automatically, so the field is
            // disabled.
            if (getPreferenceManager().getSharedPreferences().getBoolean(_CFG_APP_IS_SERVER_CHECK, false))
                getPreferenceManager().findPreference(_CFG_APP_SERVER_ADDRESS).setEnabled(false);
            // The front camera option is disabled on devices without a front camera.
            if (!QrCodeReaderApplication.weHaveFrontCamera())
                getPreferenceManager().findPreference(_CFG_SET_CAMERA_FRONT).setEnabled(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (_prefs != null)
            _prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Runs on any change and re-applies every rule below, whatever key changed. The writes
        // made here can call this listener again for the keys they touch; values already
        // normalized are written back unchanged. Any exception is swallowed, so one missing
        // preference leaves the remaining rules unapplied.
        try {
            if (_prefs != null) {
                // Burst mode forces go-home-after-read off and locks that entry; turning burst
                // mode off unlocks it but keeps the value false.
                if (getPreferenceManager().getSharedPreferences().getBoolean(_CFG_BURST_MODE_READING, false)) {
                    SharedPreferences.Editor e = _prefs.edit();
                    e.putBoolean(_CFG_GO_HOME_AFTER_READ, false);
                    e.apply();
                    getPreferenceManager().findPreference(_CFG_GO_HOME_AFTER_READ).setEnabled(false);
                }
                else
                    getPreferenceManager().findPreference(_CFG_GO_HOME_AFTER_READ).setEnabled(true);

                if (getPreferenceManager().getSharedPreferences().getBoolean(_CFG_APP_IS_SERVER_CHECK, false)) {
                    SharedPreferences.Editor e = _prefs.edit();
                    // The device's own IP address is stored as the server address.
                    e.putString(_CFG_APP_SERVER_ADDRESS, NetworkUtils.getIpAddress(getActivity()));
                    e.apply();
                    getPreferenceManager().findPreference(_CFG_APP_SERVER_ADDRESS).setEnabled(false);
                } else
                    getPreferenceManager().findPreference(_CFG_APP_SERVER_ADDRESS).setEnabled(true);

                // The delay is kept at 200 or more: "150" becomes 200, "300" stays 300, and text
                // that does not parse becomes 250. The result is written back as a string.
                if (getPreferenceManager().getSharedPreferences().getBoolean(_CFG_BT_DELAY_CHECK, false)) {
                    String s = getPreferenceManager().getSharedPreferences().getString(_CFG_BT_DELAY, "250");
                    int x = 250;
                    try {
                        x = Integer.parseInt(s);
                        if (x < 200)
                            x = 200;
                    } catch (Exception ignored) {
                        x = 250;
                    }
                    SharedPreferences.Editor e = _prefs.edit();
                    e.putString(_CFG_BT_DELAY, "" + x);
                    e.apply();
                }
                // Negative or unparsable sizes fall back to 35, so "-5" becomes 35; zero and
                // positive values are kept.
                if (getPreferenceManager().getSharedPreferences().getBoolean(_CFG_DIALOG_TEXT_SIZE_CHECK, false)) {
                    String s = getPreferenceManager().getSharedPreferences().getString(_CFG_DIALOG_TEXT_SIZE, "35");
                    int x = 35;
                    try {
                        x = Integer.parseInt(s);
                        if (x < 0)
                            x = 35;
                    } catch (Exception ignored) {
                        x = 35;
                    }
                    SharedPreferences.Editor e = _prefs.edit();
                    e.putString(_CFG_DIALOG_TEXT_SIZE, "" + x);
                    e.apply();
                }

                // The same normalization is applied to the read-list text size.
                if (getPreferenceManager().getSharedPreferences().getBoolean(_CFG_READ_LIST_TEXT_SIZE_CHECK, false)) {
                    String s = getPreferenceManager().getSharedPreferences().getString(_CFG_READ_LIST_TEXT_SIZE, "35");
                    int x = 35;
                    try {
                        x = Integer.parseInt(s);
                        if (x < 0)
                            x = 35;
                    } catch (Exception ignored) {
                        x = 35;
                    }
                    SharedPreferences.Editor e = _prefs.edit();
                    e.putString(_CFG_READ_LIST_TEXT_SIZE, "" + x);
                    e.apply();
                }
                // While this option is on, every preference change shows the restart notice again.
                if (getPreferenceManager().getSharedPreferences().getBoolean(_CFG_APP_SERVER_CHECK, false)) {
                    MsgBox.Alert(getActivity(), "Restart the application to start the web server", "Info", "OK");
                }

            }
        }
        catch (Exception ignored){
        }
    }
}
