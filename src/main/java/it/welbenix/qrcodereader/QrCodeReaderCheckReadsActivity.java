/*
 * Shows the rows of the local "entry" table in a RecyclerView, filtered by their hit flag. Each
 * onResume and each filter button starts a PopulateCheckHistoryTask. The task queries the table in
 * the background, rewrites the export file with the same rows, and collects ReadCode items. Its
 * onPostExecute then swaps those items into mCodes, the list the adapter shares, and puts the row
 * count in the title. A search dialog looks text up through SQLiteUtils and shows the matches in
 * an alert, and the filter buttons are disabled while the list scrolls.
 */
package it.welbenix.qrcodereader;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import it.welbenix.mail.SheepieMail;
import it.welbenix.qrcodereader.adapter.ReadCodeAdapter;
import it.welbenix.qrcodereader.fs.QrCodeReaderFS;
import it.welbenix.qrcodereader.message.MsgBox;
import it.welbenix.sqlite.SQLiteUtils;

import java.util.ArrayList;
import java.util.List;

public class QrCodeReaderCheckReadsActivity extends QrCodeReaderActivity {
	/**
	 * Running row number for the current load. It starts at 1 and ends one past the number of
	 * rows, so the title uses it minus one.
	 */
	private int _count_qry_rows = 0;
	/**
	 * Text size given to each ReadCode the task builds; setupTextSize sets it.
	 */
	private int _text_size = 0;
	private RecyclerView _rv = null;
	private ReadCodeAdapter mAdapter = null;
	/**
	 * Backing list shared with mAdapter; it is only changed on the UI thread, each time followed
	 * by notifyDataSetChanged.
	 */
	private List<ReadCode> mCodes = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.check_activity);
		
		_rv = findViewById(R.id.checkRecyclerView);
		_rv.setLayoutManager(new LinearLayoutManager(this));
		_rv.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// The filter buttons are enabled only while the list is idle and are disabled
				// during dragging or settling.
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					setEnableButtons(true);
				} else {
					setEnableButtons(false);
				}
			}
		});

		mCodes = new ArrayList<ReadCode>();
		mAdapter = new ReadCodeAdapter(mCodes, this);
		_rv.setAdapter(mAdapter);


	}


	
	@Override
	public void onResume() {
		super.onResume();
		// Clearing and notifying first leaves the list empty while the reload runs, instead of
		// showing the previous rows.
		mCodes.clear();
		mAdapter.notifyDataSetChanged();
		getMyApplication().showProgessDialog(this,"Loading...","");
		// An empty parameter selects no WHERE clause, so every row is loaded.
		new PopulateCheckHistoryTask().execute("");
		setupTextSize();
		setEnableButtons(true);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		getMyApplication().hideProgessDialog();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menuSearch) {openSearchDialog(); return true;}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Enables or disables the three filter buttons together.
	 */
	private void setEnableButtons(boolean value){
		FloatingActionButton _hitBtn = findViewById(R.id.checkNotHitBtn);
		_hitBtn.setEnabled(value);
		_hitBtn = findViewById(R.id.checkHitBtn);
		_hitBtn.setEnabled(value);
		_hitBtn = findViewById(R.id.checkNoFiltersBtn);
		_hitBtn.setEnabled(value);
	}

	/**
	 * Keeps the text after the first "-" of the current title and puts the count in front, so
	 * repeated loads replace the count instead of stacking it. For example, "12 - Check" with 5
	 * becomes "5 - Check", and "Check" also becomes "5 - Check".
	 */
	private void updateTitle(int record_count){
		String _title = getTitle().toString();
		setTitle(record_count+" - "+(_title.contains("-")?_title.split("-")[1].trim():_title));
	}
	
	/**
	 * A parameter of "N" or "Y" limits the query to rows whose entryhit matches, and anything else
	 * loads every row. The cursor and database are held in fields so the catch block can close
	 * them.
	 */
	class PopulateCheckHistoryTask extends AsyncTask<String , View, Void> {
		Cursor _c = null;
		SQLiteDatabase mDB = null;
		// Filled off the UI thread; the adapter's list takes these rows in onPostExecute.
		private final List<ReadCode> _rows = new ArrayList<ReadCode>();
		
		@Override
	    protected Void doInBackground(String... params) {
			try{
				getMyApplication().showProgessDialog(QrCodeReaderCheckReadsActivity.this,"Loading...","");
				_rows.clear();
				SQLiteUtils.EntryReaderDbHelper mDbHelper = new SQLiteUtils.EntryReaderDbHelper(QrCodeReaderCheckReadsActivity.this,0,false);
				mDB = mDbHelper.getReadableDatabase();	  			
				int _qry_col_number = SQLiteUtils.getColsNumber(QrCodeReaderCheckReadsActivity.this);
				boolean _hit = false;
				String _qry_where = null;
				if("N".equals(params[0])) _qry_where = "entryhit == 'N'";
				else if("Y".equals(params[0])) _qry_where = "entryhit == 'Y'";
  			  	_c = mDB.query("entry", null, _qry_where, null, null, null, null);
  			  	//re-write export file with the queried records
  			  	QrCodeReaderFS.deleteExportFile(getMyApplication());
  			  	// Row numbers shown in the list start at 1.
  			  	_count_qry_rows = 1;
  			  	if(_c.moveToFirst()){
  			  		do{
  			  			String _row_text = "";
  			  			String _row_text_export = "";
  			  			// Column 0 is skipped, and the last column counted by getColsNumber is
  			  			// read as the hit flag. The other columns are joined with spaces for
  			  			// display, while every visited column, the flag included, goes into the
  			  			// export line followed by ";". With 4 columns, columns 1 and 2 are shown,
  			  			// column 3 is the flag, and the export line reads "a;b;Y;".
  			  			for(int i=1;i<_qry_col_number;i++){
							if(i == _qry_col_number -1 ) _hit = "Y".equals(_c.getString(i).trim());
							else _row_text += _c.getString(i) + " ";
							_row_text_export += _c.getString(i) + ";";
						}
  			  			// One export line is written per row, so after the delete above the export
  			  			// file holds exactly the rows of this query.
  			  			QrCodeReaderFS.writeExportFile(getMyApplication(),_row_text_export);
  			  			_rows.add(new ReadCode(_row_text,""+_count_qry_rows,_text_size,_hit));
  			  			_count_qry_rows++;
  			  		}while(_c.moveToNext());
  			  	}
  			  	if(_c != null) _c.close();
  			  	if(mDB != null) mDB.close();		             		            	
  			  	getMyApplication().hideProgessDialog();
  		    }catch (Exception e){
  	    		QrCodeReaderFS.writeLogFile(QrCodeReaderCheckReadsActivity.this,e.getMessage());
  	    		getMyApplication().hideProgessDialog();
  	    		if(_c != null) _c.close();
  				if(mDB != null) mDB.close();
  	    	}
  			return null;
	    }
		
		@Override
	     protected void onProgressUpdate(View... values){
	        super.onProgressUpdate(values);

	     }
		
		@Override
	     protected void onPostExecute(Void result){
	        super.onPostExecute(result);
			// onPostExecute runs on the UI thread, so the adapter's list is filled and notified
			// here, only after the background fill has finished.
			mCodes.clear();
			mCodes.addAll(_rows);
			mAdapter.notifyDataSetChanged();
			// Passes the real row count: with 3 rows the counter ends at 4 and the title shows 3.
			updateTitle(_count_qry_rows-1);

		  }	
	}
		
	/**
	 * Empty input gives a warning. Otherwise the "***$***" separators in serch4Row's result become
	 * line breaks and ";" and "," become tabs, and an empty result is reported as not found.
	 */
	public void searchText(String text_to_search){
		try{
				if (!"".equals(text_to_search)){
			  		String _rows_found = SQLiteUtils.serch4Row(this,text_to_search);
			  		_rows_found = _rows_found.replace("***$***", "\n").replace(";", "\t").replace(",","\t"); 
			  		if(!"".equals(_rows_found)){
			  			MsgBox.Alert(this, _rows_found, "Found results", "OK");
			  		}else MsgBox.Alert(this, text_to_search + " Not Found!", "Info", "OK");
			    }else MsgBox.Alert(this, "You typed no text!", "Warning", "Close");
	      	} catch (Exception e) {QrCodeReaderFS.writeLogFile(this, e.getMessage());}
		}	
	
	/**
	 * Click handler for the three filter buttons, chosen by view id: checkNotHitBtn loads unhit
	 * rows, checkHitBtn loads hit rows and checkNoFiltersBtn loads all rows. Any other view hides
	 * the progress dialog shown at the start, since no task will run to hide it.
	 */
	public void populateTableLayout(View v)
    {
		try{			  
			  getMyApplication().showProgessDialog(QrCodeReaderCheckReadsActivity.this,"Loading...","");
			  
			  if (v.getId() == R.id.checkNotHitBtn){
    			    new PopulateCheckHistoryTask().execute("N");
		    }else if (v.getId() == R.id.checkHitBtn){
	    		    new PopulateCheckHistoryTask().execute("Y");
		    }else if (v.getId() == R.id.checkNoFiltersBtn){
	    		    new PopulateCheckHistoryTask().execute("");
		    }else{
		    	getMyApplication().hideProgessDialog();
		    }
      }catch (Exception e){QrCodeReaderFS.writeLogFile(this.getMyApplication(),e.getMessage());}
	}
	
  /**
   * Hands a share mail with a fixed subject and body to SheepieMail.sendMail; any exception is
   * only logged.
   */
  public void sendShareEmail(View v){
		try{
			  SheepieMail.sendMail(
					  this, "My Hit Codes","QrCodeReader by Sample Maker\nhttp://www.maker.example", true);
      }catch (Exception e){QrCodeReaderFS.writeLogFile(this.getMyApplication(),e.getMessage());}
	}

  /**
   * Opens the search dialog; its button dismisses the dialog before running searchText on the
   * typed text.
   */
  public void openSearchDialog(){
	  try {
		  final Dialog _d = new Dialog(this);
		  _d.setContentView(R.layout.search_dialog);
	      _d.setTitle("Search text...");
		  final EditText _et = _d.findViewById(R.id.alertDialogSearchText);
		  _et.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			     @Override public void onFocusChange(View v, boolean hasFocus){
			         // When the field gains focus, the dialog window asks for the soft keyboard to
			         // stay visible.
			         if(hasFocus) {_d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);}
				  }
			});
		  ImageButton btn = _d.findViewById(R.id.alertDialogSearchBtn);
		  btn.setOnClickListener(new View.OnClickListener(){
			  @Override public void onClick(View v){
				      _d.dismiss();
					  searchText(_et.getText().toString());
			  }
		 	});
		 _d.show();
	  }catch(Exception e){QrCodeReaderFS.writeLogFile(this.getMyApplication(),e.getMessage());}		
  }

  /**
   * If the list text size setting is enabled and non-empty, its number is used. If it is enabled
   * but empty, the current value is kept, and if it is disabled the size is 20.
   */
  private void setupTextSize(){
	    if(getMyApplication().getDefaultReadListTextSizeEnabled()){
	    	String _text_size_STR = getMyApplication().getDefaultReadListTextSize();
	    	if(!"".equals(_text_size_STR)){
		    	int _text_size_INT = Integer.parseInt(_text_size_STR);
				try{
					_text_size = _text_size_INT;
				}catch(Exception e){QrCodeReaderFS.writeLogFile(this.getMyApplication(),e.getMessage());}
	    	}
		}else{_text_size = 20;}
  }
	
}
