/*
 * Home screen that draws the scan button with an icon font and shows the app version in the title.
 */
package it.welbenix.qrcodereader;

import android.graphics.Typeface;
import android.os.Bundle;

import it.welbenix.qrcodereader.font.FontManager;

public class QrCodeReaderHomeActivity extends QrCodeReaderActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_activity);

		Typeface _tf=FontManager.getTypeface(getApplicationContext(), "fonts/fontawesome-webfont.ttf");
		FontManager.markAsIconContainer(findViewById(R.id.homeScanBtn), _tf);

	}

	@Override
	public void onResume() {
		super.onResume();
		String _title = getTitle().toString();
		// Keeps the text before the first "-" and appends the version, so each resume replaces the
		// version rather than adding another: "Reader - x" becomes "Reader - " followed by
		// getVersion().
		setTitle((_title.contains("-")?_title.split("-")[0].trim():_title)+" - "+getVersion());
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
}
