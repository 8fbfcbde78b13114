/*
 * Shows the about layout on top of the shared base activity and, on each resume, makes the privacy
 * policy label open its own text as a link in a browser.
 */
package it.welbenix.qrcodereader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import it.welbenix.qrcodereader.fs.QrCodeReaderFS;

public class QrCodeReaderAboutActivity extends QrCodeReaderActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_activity);

    }

    @Override
    public void onResume() {

        super.onResume();

        TextView privacyClickView = findViewById(R.id.privacyPolicy);

        try {

            // The listener is set again on every resume and replaces the one set before.
            privacyClickView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // The URI is whatever text the clicked label shows, so changing that text
                    // changes the page that opens.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(((TextView)view).getText().toString()));
                    startActivity(browserIntent);

                }
            });

        }catch (Exception e){

            QrCodeReaderFS.writeLogFile(this, "Error: " + e.getMessage());
        }

    }

    @Override
    public void onPause() {

        super.onPause();

    }


}
