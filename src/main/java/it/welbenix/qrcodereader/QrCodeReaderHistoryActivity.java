/*
 * Lists the lines of the application's out file as numbered ReadCode items. Each onResume and each
 * added code runs a PopulateHistoryTask, which reads the file in the background. Its onPostExecute
 * hands the rows to mCodes, the list shared with the adapter, and sets the count in the title. A
 * search dialog scans the same file line by line, and an add dialog appends a typed code to the
 * file and reloads.
 */
package it.welbenix.qrcodereader;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.welbenix.qrcodereader.adapter.ReadCodeAdapter;
import it.welbenix.qrcodereader.fs.QrCodeReaderFS;
import it.welbenix.qrcodereader.message.MsgBox;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class QrCodeReaderHistoryActivity extends QrCodeReaderActivity {
	private int _count_qry_rows = 0;
	private int _text_size = 0;
	private RecyclerView _rv = null;
	private ReadCodeAdapter mAdapter = null;
	private List<ReadCode> mCodes = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.history_activity);

		_rv = findViewById(R.id.historyRecyclerView);
		_rv.setLayoutManager(new LinearLayoutManager(this));
		mCodes = new ArrayList<>();
		mAdapter = new ReadCodeAdapter(mCodes, this);
		_rv.setAdapter(mAdapter);


	}

	@Override
	public void onResume() {
		super.onResume();
		// The task hides this progress dialog on each of its return paths.
		getMyApplication().showProgessDialog(this,"Loading...","");
		setupTextSize();
		mCodes.clear();
		mAdapter.notifyDataSetChanged();
		refreshData();
	}

	/**
	 * Starts a new load. Because onPostExecute replaces mCodes with the rows read, this can be
	 * called again without clearing the list first.
	 */
	protected void refreshData() {
		new PopulateHistoryTask().execute();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menuSearch) {openSearchDialog(null); return true;}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Replaces the count in front of the first "-": "7 - History" with 2 becomes "2 - History".
	 */
	private void updateTitle(int record_count){
		String _title = getTitle().toString();
		setTitle(record_count+" - "+(_title.contains("-")?_title.split("-")[1].trim():_title));
	}
	
 	/**
 	 * Reads the out file line by line into _rows, numbering the lines from 1.
 	 */
 	class PopulateHistoryTask extends AsyncTask<Void, View, Void> {
		// Filled off the UI thread; the adapter's list takes these rows in onPostExecute.
		private final List<ReadCode> _rows = new ArrayList<>();

       @Override
       protected Void doInBackground(Void... params) {
    	   	try{
    	   		_rows.clear();
    	   		// Set before the existence checks, so a missing directory or file still gives a
    	   		// title count of 0 in onPostExecute.
    	   		_count_qry_rows=1;
	    	   	// A missing internal out directory or file ends the load with no rows;
	    	   	// onPostExecute still runs and empties the list.
	    	   	if (!(new File(getMyApplication().getInternalOutPath())).exists()) {
		    			getMyApplication().hideProgessDialog();
		    			return null;
		    	}
	    	   	
		    	File _f = new File(getMyApplication().getOutFilePath());
		    	if(!_f.exists()){
		    		getMyApplication().hideProgessDialog();
		    		return null;
		    	}
		    	// An unreadable file also gives no rows.
		    	if (_f.canRead()){		  		
		  		   BufferedReader br = new BufferedReader(new FileReader(_f));
		  		   String _row="";
		 		   while ((_row=br.readLine()) != null) {
		 			  _rows.add(new ReadCode(_row,""+_count_qry_rows,_text_size));
		 			  _count_qry_rows++;
		 		   }
		 		   br.close();       
		    	}
  			  getMyApplication().hideProgessDialog();
  		    }catch (Exception e){
  		    	QrCodeReaderFS.writeLogFile(QrCodeReaderHistoryActivity.this, e.getMessage());
  	    		getMyApplication().hideProgessDialog();
  	    	}
  		    return null;	
		}
		
		@Override
        protected void onPostExecute(Void result) {
       	 super.onPostExecute(result);
		 mCodes.clear();
		 mCodes.addAll(_rows);
		 mAdapter.notifyDataSetChanged();
		 updateTitle(_count_qry_rows-1);

       }	
	}

	/**
	 * Searches the out file without regard to case, lowercasing with the Italian locale, and stops
	 * at the first line containing the text to show it. The reported line index counts from 0, so
	 * the third line appears as "#2" while the list numbers it 3. Blank or whitespace-only input
	 * gives a warning, and a missing or unreadable file returns with no message.
	 */
	public void searchText(String text_to_search){
		try{
			if (!"".equals(text_to_search.trim())){
				if (!(new File(getMyApplication().getInternalOutPath())).exists()) return;
	    		File _f = new File(getMyApplication().getOutFilePath());
	    	    if(!_f.exists()) return;
	  		    if (_f.canRead()){		  		
	  		       FileReader fr= new FileReader(_f);
	  		       BufferedReader br = new BufferedReader(fr);
	  		       String _row = null;
			 	   int _read_lines_number=0;
		    	   try {
			    	   while ((_row = br.readLine()) != null) {
							if(_row.toLowerCase(Locale.ITALIAN).contains(text_to_search.toLowerCase(Locale.ITALIAN))){
								// The readers are closed before the alert because the method
								// returns right after it.
								br.close();
								fr.close();
								MsgBox.Alert(this, "Found @line #"+_read_lines_number+"\n"+_row, "Found", "Close");
								return;
							}
			    		    _read_lines_number++;
			    	   }
			    	   br.close();
			    	   fr.close();
			    	   MsgBox.Alert(this, "\""+text_to_search + "\" not found!", "Not Found","Close");
		    	   }catch(Exception e){br.close();fr.close();}
		  		}
		    }else MsgBox.Alert(this, "You typed no text!", "Warning", "Close");
      	} catch (Exception e) {;}
	}	

  public void openSearchDialog(View v){
	  try {
		  final Dialog _d = new Dialog(this);
		  _d.setContentView(R.layout.search_dialog);
	      _d.setTitle("Search text...");
		  final EditText _et = _d.findViewById(R.id.alertDialogSearchText);
		  ImageButton btn = _d.findViewById(R.id.alertDialogSearchBtn);
		  btn.setOnClickListener(new View.OnClickListener(){
			  @Override  public void onClick(View v){
					  _d.dismiss();
					  searchText(_et.getText().toString());
			  }
		 	});
		 _d.show();
	  }catch(Exception e){QrCodeReaderFS.writeLogFile(this.getMyApplication(),e.getMessage());}		
  }

	/**
	 * Reuses the search dialog layout with the add icon on its button. The click dismisses the
	 * dialog and passes the text to addCode.
	 */
	public void openAddDialog(View v){
		try {
			final Dialog _d = new Dialog(v.getContext());
			_d.setContentView(R.layout.search_dialog);
			_d.setTitle("Add code...");
			final EditText _et = _d.findViewById(R.id.alertDialogSearchText);
			ImageButton btn = _d.findViewById(R.id.alertDialogSearchBtn);
			btn.setImageResource(R.drawable.add);
			btn.setOnClickListener(new View.OnClickListener(){
				@Override  public void onClick(View v){
					_d.dismiss();
					addCode(_et.getText().toString());
				}
			});
			_d.show();
		}catch(Exception e){}
	}

 	/**
 	 * Non-empty text is written with QrCodeReaderFS.writeOutFile and the list is reloaded; empty
 	 * text does nothing.
 	 */
 	public void addCode(String text){
		 try{
			 if (!"".equals(text)){
				 QrCodeReaderFS.writeOutFile(getMyApplication(),text);
				 refreshData();
			 }
		 } catch (Exception e) {;}
	}

  private void setupTextSize(){
	    if(getMyApplication().getDefaultReadListTextSizeEnabled()){
	    	String _text_size_STR = getMyApplication().getDefaultReadListTextSize();
	    	if(!"".equals(_text_size_STR)){
		    	int _text_size_INT = Integer.parseInt(_text_size_STR);
				try{
					_text_size = _text_size_INT;
					// A configured size of 0 falls back to 20, the same size used when the setting
					// is disabled. An enabled but empty setting keeps the current value.
					if (_text_size==0) _text_size=20;
				}catch(Exception e){QrCodeReaderFS.writeLogFile(this.getMyApplication(),e.getMessage());}
	    	}
		}else{_text_size = 20;}
  }
  
}
