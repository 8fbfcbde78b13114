/*
 * Shows one scanned code and whether it matches stored data. onResume takes a new code from the
 * intent extra "READ_CODE" and removes that extra. It offers to open the code in a browser when
 * the code looks like a web address, then uses the boolean from updatePersistentData to pick
 * showCheckText or showUnhitText. The code survives recreation through the saved instance state
 * under READ_CODE.
 */
package it.welbenix.qrcodereader;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import it.welbenix.qrcodereader.fs.QrCodeReaderFS;
import it.welbenix.qrcodereader.message.MsgBox;
import it.welbenix.sqlite.SQLiteUtils;

import java.util.concurrent.Callable;

public class QrCodeReaderDialogActivity extends QrCodeReaderActivity {
	private TextView _codeTv=null;
	private TextView _checkTv=null;
	private ConstraintLayout _checkLayout=null;
	private String mReadCode="";
	/**
	 * Bundle key for saving mReadCode; the intent extra itself is read under the plain key
	 * "READ_CODE".
	 */
	static final String READ_CODE = "it.welbenix.qrcodereader.DIALOG_READ_CODE";

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
       savedInstanceState.putString(READ_CODE, mReadCode);
       super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.read_dialog_activity);
		_codeTv = findViewById(R.id.dialogText);
		_checkTv = findViewById(R.id.dialogCheckText);
		_checkLayout = findViewById(R.id.dialogCheckLayout);
		_checkLayout.setVisibility(View.GONE);
		// After recreation the saved code is restored, so onResume can show it even when the
		// intent carries no new extra.
		if (savedInstanceState != null) mReadCode = savedInstanceState.getString(READ_CODE);
		else mReadCode="";
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setupTextSize();
		try{
			Intent intent=getIntent();
			String readcode=intent.getStringExtra("READ_CODE");
			intent.removeExtra("READ_CODE");
			if(readcode!=null&&!readcode.isEmpty()) {
				mReadCode=readcode;
				// Only a newly delivered code prompts, so returning from the website does not ask again.
				// A code counts as a website if it matches WEB_URL or contains "http" anywhere.
				if (Patterns.WEB_URL.matcher(mReadCode).matches()||mReadCode.contains("http")) {
					MsgBox.AlertExec(this, "The code read is a website, navigate to it?", "INFO", "OK", "CLOSE", new Callable<String>() {
						@Override
						public String call() throws Exception {
							goToWeb(mReadCode);
							return "";
						}
					});
				}
			}
			_codeTv.setText(mReadCode);
			// A true result shows the matched data; a false one shows the no-match panel.
			if(updatePersistentData(mReadCode,false)) showCheckText(mReadCode);
			else showUnhitText(mReadCode);
		}catch(Exception e){QrCodeReaderFS.writeLogFile(this.getMyApplication(),e.getMessage());}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
    /**
     * Applies the dialog text size to both text views, but only when the setting is enabled and
     * non-empty; otherwise the layout sizes stay.
     */
    private void setupTextSize(){
	    if(getMyApplication().getDefaultDialogTextSizeEnabled()){
	    	String _text_size_STR = getMyApplication().getDefaultDialogTextSize();
	    	if(!"".equals(_text_size_STR)){
		    	int _text_size_INT = Integer.parseInt(_text_size_STR);
				try{
					_codeTv.setTextSize(_text_size_INT);
					_checkTv.setTextSize(_text_size_INT);
				}catch(Exception e){QrCodeReaderFS.writeLogFile(this.getMyApplication(),e.getMessage());}
	    	}
		}
    }
    
    /**
     * With the database server enabled, a non-empty code is shown followed by " :: " and the
     * server message. Otherwise the local row for the code is fetched and shown with ";" and ","
     * turned into tabs, and the panel stays hidden when nothing comes back.
     */
    private void showCheckText(String textcode){
		if(getMyApplication().dbServerEnabled()){
			if(!"".equals(textcode)){
				_checkTv.setText(textcode+" :: "+ getMyApplication().getDbServerMessage());
				_checkLayout.setVisibility(View.VISIBLE);
			}
		}else{
			String _rows_found = SQLiteUtils.getRow(this, textcode, false);
			_rows_found = _rows_found.replace(";", "\t").replace(",","\t");
	  		if(!"".equals(_rows_found)){
	  			_checkTv.setText(_rows_found);
				_checkLayout.setVisibility(View.VISIBLE);
	  		}
		}
    }

	/**
	 * Shows the no-match panel in red. With the server enabled it always shows, using the server
	 * message, or "NO MATCH FOUND!" when that message is empty. Without the server it shows only
	 * when the show-if-unhit setting is on and the database is up.
	 */
	private void showUnhitText(String textcode){
		if(getMyApplication().dbServerEnabled()){
			_checkTv.setTextColor(Color.RED);
			String mesg = "".equals(getMyApplication().getDbServerMessage()) ?"NO MATCH FOUND!\n":getMyApplication().getDbServerMessage();
			_checkTv.setText(textcode+" :: "+mesg);
			_checkLayout.setVisibility(View.VISIBLE);
		}else{
			if(getMyApplication().getShowIfUnhit() && SQLiteUtils.isDBup(this)){
				_checkTv.setTextColor(Color.RED);
				_checkTv.setText("NO MATCH FOUND!");
				_checkLayout.setVisibility(View.VISIBLE);
			}
		}
	}
	
}
