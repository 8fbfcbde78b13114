/*
 * Shows the settings screen by setting the activity_settings layout after the base onCreate.
 */
package it.welbenix.qrcodereader;

import android.os.Bundle;

public class QrCodeReaderSettingsActivity extends QrCodeReaderActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
    }
}
