/*
 * Keeps imported CSV-style rows in one SQLite table, entry, made of an integer entryid, text
 * columns entry0, entry1, ... and a text entryhit flag. A scanned string is split by the separator
 * the application configures. Each field is normalized and quote-escaped, and the fields are
 * joined into a WHERE clause comparing entry0, entry1, ... in order. updateRowIfHit marks matching
 * rows, getRow exports them, and serch4Row matches one term against every data column. Each query
 * method opens its own EntryReaderDbHelper and closes the database before returning. Separator and
 * case settings come from the context, which must be a QrCodeReaderActivity.
 */
package it.welbenix.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import it.welbenix.qrcodereader.QrCodeReaderActivity;
import it.welbenix.qrcodereader.fs.QrCodeReaderFS;

import java.io.File;
import java.text.Normalizer;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Call flow:
 * 1) Create an instance of EntryReaderDbHelper
 * 2) getWritableDatabase() (if inserting) or getReadableDatabase() (for query)
 * 3) you then execute on the database instance the insert or query functions
 * 4) close()
 */
public class SQLiteUtils {
	public static final String DATABASE_NAME = "QrCodeReaderImportedList.db";
	/**
	 * A stored database with a different version triggers onUpgrade or onDowngrade, and both drop
	 * and recreate the entry table.
	 */
	public static final int DATABASE_VERSION = 1;
	public static final String DEFAULT_IMPORT_TABLE_NAME = "entry";
	public static final String DEFAULT_COLUMN_NAME_ENTRY_ID = "entryid";
	public static final String DEFAULT_COLUMN_NAME_HIT = "entryhit";
	/**
	 * Appended after every record in serch4Row's result, the last one included, so the result can
	 * be split on it.
	 */
	public static final String SQL_SEP = "***$***";
	public static final String SQL_HIT_VAL = "Y";
	public static final String SQL_UNHIT_VAL = "N";
	private static final String TEXT_TYPE = " TEXT";
	private static final String COMMA_SEP = ", ";
	/**
	 * Placeholder that onCreate replaces with the column definitions. With colNumber 2 the
	 * statement becomes "CREATE TABLE entry (entryid INTEGER PRIMARY KEY, entry0 TEXT, entry1
	 * TEXT, entryhit TEXT)".
	 */
	private static final String SQL_COLL_DEF = "**COLUMNS_DEF**";
	private static final String SQL_CREATE_ENTRIES =
			"CREATE TABLE " + DEFAULT_IMPORT_TABLE_NAME + " (" +
					DEFAULT_COLUMN_NAME_ENTRY_ID + " INTEGER PRIMARY KEY, " + SQL_COLL_DEF +
					DEFAULT_COLUMN_NAME_HIT + TEXT_TYPE + ")";

	private static final String SQL_DELETE_ENTRIES =
			"DROP TABLE IF EXISTS " + DEFAULT_IMPORT_TABLE_NAME;

	/**
	 * Shared by all helpers. Each EntryReaderDbHelper constructor overwrites it, and
	 * getWritableDatabase reads it when deleting.
	 */
	private static File mDatabaseFile;

	private SQLiteUtils() {
	}


	public static int getColsNumber(Context context) {
		int colsNumber = 0;
		EntryReaderDbHelper mDbHelper = new EntryReaderDbHelper(context, colsNumber, false);
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		Cursor cur = db.rawQuery("PRAGMA table_info(" + SQLiteUtils.DEFAULT_IMPORT_TABLE_NAME + ")", null);

		if (cur.moveToFirst()) {
			do {
				colsNumber++;
			} while (cur.moveToNext());
		}

		cur.close();

		db.close();
		return colsNumber;
	}

	/**
	 * Sets entryhit to Y on every row whose leading columns equal the fields of rawData2update.
	 * Returns true only if at least one row changed. Any exception is logged and gives false.
	 */
	public static boolean updateRowIfHit(Context context, String rawData2update) {
		boolean isHit = false;
		EntryReaderDbHelper mDbHelper = null;
		SQLiteDatabase db = null;
		try {
			mDbHelper = new EntryReaderDbHelper(context, 0, false);
			db = mDbHelper.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(SQLiteUtils.DEFAULT_COLUMN_NAME_HIT, SQL_HIT_VAL);

			// The number of scanned fields decides how many columns are compared, so a string with
			// fewer fields than the table matches on the leading columns only.
			int selectedColumnNumber = getColsNumber(context, rawData2update);
			String selection = "";
			for (int i = 0; i < selectedColumnNumber; i++) {
				String columnValue = getStringToBeImported(context, rawData2update, i);
				QrCodeReaderFS.writeLogFile(context, "before normalize "+columnValue);
				if(!"".equals(columnValue)){
					columnValue = normalize(columnValue, true);
				}
				QrCodeReaderFS.writeLogFile(context, "after normalize "+columnValue);
				// The cast throws if the context is not a QrCodeReaderActivity; the catch below
				// then turns that into false.
				boolean isQueryCaseSensitive = ((QrCodeReaderActivity) context).getMyApplication().areQueryCaseSensitive();

				// The table-name constant doubles as the column prefix: "entry"+i gives entry0,
				// entry1, ..., matching the names the helper creates. Only the last field lacks
				// the trailing AND. For "a;b", case-insensitive, this builds "lower(trim(entry0))
				// = lower(trim('a')) AND lower(trim(entry1)) = lower(trim('b'))".
				if (selectedColumnNumber - 1 == i) {
					if(isQueryCaseSensitive){
						selection = selection + "trim(" + SQLiteUtils.DEFAULT_IMPORT_TABLE_NAME + i + ") = trim('" + columnValue +"')";
					}else {
						selection = selection + "lower(trim("+SQLiteUtils.DEFAULT_IMPORT_TABLE_NAME + i + ")) = lower(trim('" + columnValue +"'))";
					}
				} else {
					if(isQueryCaseSensitive){
						selection = selection + "trim(" + SQLiteUtils.DEFAULT_IMPORT_TABLE_NAME + i + ") = trim('" + columnValue + "') AND ";
					}else {
						selection = selection + "lower(trim("+SQLiteUtils.DEFAULT_IMPORT_TABLE_NAME + i + ")) = lower(trim('" + columnValue +"')) AND ";
					}
				}
			}
			QrCodeReaderFS.writeLogFile(context, "HIT UPDATE WHERE SELECTION " + selection);
			QrCodeReaderFS.writeLogFile(context, "HIT UPDATE VALUES " + values.toString());
			String[] selectionArgs = {};
			int count;
			// With no fields the selection is empty, and update would then touch every row, so the
			// update is skipped and count is 0.
			if (selectedColumnNumber > 0) {
				count = db != null ? db.update(
						DEFAULT_IMPORT_TABLE_NAME,
						values,
						selection,
						selectionArgs) : 0;
				if (db != null) {
					db.close();
				}

			} else {
				count = 0;
				if (db != null) {
					db.close();
				}
			}
			isHit = count >= 1;
		} catch (Exception e) {
			QrCodeReaderFS.writeLogFile(context, e.getMessage());
			if(db != null){
				db.close();
			}
		}
		return isHit;
	}

	/**
	 * NFD splits an accented letter into its base letter plus a combining mark, and the non-ASCII
	 * pass then drops the mark. With escapeQuotes, "l'è" becomes "l''e", which keeps the quote
	 * inside a quoted SQL literal. NUL characters are removed as well.
	 */
	public static String normalize(String toTransform, boolean escapeQuotes){
		// Strips accents and non-ASCII characters; optionally escapes single quotes for SQL literals
		String nfdNormalizedString = Normalizer.normalize(toTransform, Normalizer.Form.NFD);
		nfdNormalizedString = nfdNormalizedString.replaceAll("[^\\p{ASCII}]", "");
		nfdNormalizedString = nfdNormalizedString.replaceAll("\0","");
		if(escapeQuotes){
			nfdNormalizedString = nfdNormalizedString.replace("'","''");
		}

		return nfdNormalizedString;
	}

	/**
	 * Uses the same field-by-field selection as updateRowIfHit, queries all columns and passes the
	 * joined values to writeExportFile. Any exception is logged, and the string built up to that
	 * point is returned.
	 */
	public static String getRow(Context context, String rawDataValues, boolean exportAll) {
		EntryReaderDbHelper mDbHelper = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		String row = "";
		try {
			mDbHelper = new EntryReaderDbHelper(context, 0, false);
			db = mDbHelper.getReadableDatabase();
			int colNumber = getColsNumber(context);
			ContentValues values = new ContentValues();

			int selectedColumnNumber = getColsNumber(context, rawDataValues);
			String selection = "";
			for (int i = 0; i < selectedColumnNumber; i++) {
				String columnToExport = SQLiteUtils.getStringToBeImported(context, rawDataValues, i);
				QrCodeReaderFS.writeLogFile(context, "before normalize "+columnToExport);
				if(!"".equals(columnToExport)){
					columnToExport = normalize(columnToExport, true);
				}
				QrCodeReaderFS.writeLogFile(context, "after normalize "+columnToExport);
				boolean isQueryCaseSensitive = ((QrCodeReaderActivity) context).getMyApplication().areQueryCaseSensitive();

				if (selectedColumnNumber - 1 == i) {
					if(isQueryCaseSensitive) {
						selection = selection + "trim(" + SQLiteUtils.DEFAULT_IMPORT_TABLE_NAME + i + ") = trim('" + columnToExport + "')";
					}else {
						selection = selection + "lower(trim("+SQLiteUtils.DEFAULT_IMPORT_TABLE_NAME + i + ")) = lower(trim('" + columnToExport + "'))";
					}
				} else {
					if(isQueryCaseSensitive) {
						selection = selection + "trim(" + SQLiteUtils.DEFAULT_IMPORT_TABLE_NAME + i + ") = trim('" + columnToExport + "') AND ";
					}else {
						selection = selection + "lower(trim("+SQLiteUtils.DEFAULT_IMPORT_TABLE_NAME + i + ")) = lower(trim('" + columnToExport + "')) AND ";
					}
				}
			}
			QrCodeReaderFS.writeLogFile(context, "GET ROW: UPDATE WHERE SELECTION " + selection);
			QrCodeReaderFS.writeLogFile(context, "GET ROW: UPDATE VALUES " + values.toString());
			String[] selectionArgs = null;

			// selectionArgs is null because the values are already written into the selection
			// text. An empty selection returns every row.
			cursor = db.query(DEFAULT_IMPORT_TABLE_NAME, null, selection, selectionArgs, null, null, null);

			if (cursor.moveToFirst()) {
				do {
					// Starting at 1 skips entryid, and the last column, entryhit, is included.
					// With four columns a row gives, for example, "a;b;N;".
					for (int i = 1; i < colNumber; i++) {
						String value = cursor.getString(i);
						row += value + ";";
					}
					QrCodeReaderFS.writeExportFile(((QrCodeReaderActivity)context).getMyApplication(), row);
				} while (cursor.moveToNext() && !exportAll);
			}
			if(cursor != null) {
				cursor.close();
			}
			if(db != null) {
				db.close();
			}
		} catch (Exception e) {
			QrCodeReaderFS.writeLogFile(context, e.getMessage());
			if(cursor != null) {
				cursor.close();
			}
			if(db != null) {
				db.close();
			}
		}
		return row;
	}

	/**
	 * Returns every row where any data column contains search, ignoring case. Each record is laid
	 * out as described below and followed by SQL_SEP.
	 */
	public static String serch4Row(Context context, String search) {
		EntryReaderDbHelper mDbHelper = null;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		String rows = "";
		try {
			mDbHelper =  new EntryReaderDbHelper(context, 0, false);
			db = mDbHelper.getReadableDatabase();
			int colNumber = getColsNumber(context);
			int selectedColumnNumber;
			// The two columns excluded here are entryid and entryhit, so a table of 4 columns
			// searches entry0 and entry1. With 2 or fewer columns the selection stays empty and
			// every row is returned.
			if(colNumber > 2) {
				selectedColumnNumber = colNumber - 2;
			}else{
				selectedColumnNumber = 0;
			}
			ContentValues values = new ContentValues();

			String selection = "";
			for (int i = 0; i < selectedColumnNumber; i++) {
				String columnValue = search;
				QrCodeReaderFS.writeLogFile(context, "before normalize "+columnValue);
				columnValue = normalize(columnValue, true);
				QrCodeReaderFS.writeLogFile(context, "after normalize "+columnValue);

				if (selectedColumnNumber - 1 == i) {
					// For "Caffè" on two data columns, this builds "lower(entry0) LIKE '%caffe%'
					// OR lower(entry1) LIKE '%caffe%'". Quotes are escaped before lowercasing.
					selection = selection + "lower(entry" + i + ") LIKE '%" + columnValue.toLowerCase(Locale.ITALIAN) + "%'";
				} else {
					selection = selection + "lower(entry" + i + ") LIKE '%" + columnValue.toLowerCase(Locale.ITALIAN) + "%' OR ";
				}
			}
			QrCodeReaderFS.writeLogFile(context, "SEARCH ROW UPDATE WHERE SELECTION " + selection);
			QrCodeReaderFS.writeLogFile(context, "SEARCH ROW UPDATE VALUES " + values.toString());
			String[] selectionArgs = null;
			cursor = db.query(DEFAULT_IMPORT_TABLE_NAME, null, selection, selectionArgs, null, null, null);

			if (cursor.moveToFirst()) {
				do {
					// The loop runs over the first colNumber - 1 columns, so entryhit never
					// appears in its own slot. For columns entryid, entry0, entry1, entryhit, a
					// record reads "N;1;foo;bar;".
					for (int i = 0; i < colNumber - 1; i++) {
						String value;
						// The first field is preceded by the value of the last column
						if(i == 0){
							value = cursor.getString(colNumber - 1) + ";";
							value += cursor.getString(i) + ";";
						}else {
							value = cursor.getString(i) + ";";
						}
						rows += value;
					}
					QrCodeReaderFS.writeExportFile(((QrCodeReaderActivity)context).getMyApplication(), rows);

					rows += SQLiteUtils.SQL_SEP; //non usare trim o replace
				} while (cursor.moveToNext());
			}
			if(cursor != null) {
				cursor.close();
			}
			if(db != null) {
				db.close();
			}
		} catch (Exception e) {
			QrCodeReaderFS.writeLogFile(context, e.getMessage());
			if(cursor != null) {
				cursor.close();
			}
			if(db != null) {
				db.close();
			}
		}
		return rows;
	}


	/**
	 * Removes every double quote. A null input is returned unchanged.
	 */
	public static String formatToBeImported(String toBeImported) {
		if (toBeImported != null) {
			toBeImported = toBeImported.replace("\"", "");
		}
		return toBeImported;
	}

	/**
	 * Returns field selectedColumn after splitting by the configured separator, taken literally
	 * and not as a regex. "auto" tries comma, then semicolon, and otherwise uses the whole string as one
	 * field. Example: "a;b;c" with index 1 gives "b". Any failure, including an index out of
	 * range, gives "".
	 */
	public static String getStringToBeImported(Context context, String toBeImported, int selectedColumn) {
		try {
			String[] values;
			String sep = ((QrCodeReaderActivity) context).getMyApplication().getCsvSeparator();
			sep = sep.trim();
			if ("auto".equals(sep)) {
				if (toBeImported.contains(","))
					values = toBeImported.split(",");
				else if (toBeImported.contains(";"))
					values = toBeImported.split(";");
				else if(!"".equals(toBeImported))
					values = new String[]{toBeImported};
				else
					values = toBeImported.split(sep);
			} else
				values = toBeImported.split(Pattern.quote(sep));
			return values[selectedColumn];
		} catch (Exception ex) {
			return "";
		}
	}


	/**
	 * Counts fields the way getStringToBeImported splits them. In auto mode, "a,b;c" splits on the
	 * comma and gives 2, a non-empty string with neither separator gives 1, and "" gives 0. With
	 * an explicit separator, "" splits into one empty field and gives 1. Any exception, such as a
	 * null string with an explicit separator, gives 0.
	 */
	public static int getColsNumber(Context context, String toBeImported) {
		int selectedColumnNumber = 0;
		try {
			String[] values = null;
			String sep = ((QrCodeReaderActivity) context).getMyApplication().getCsvSeparator();
			sep = sep.trim();
			if ("auto".equals(sep)) {
				// Double quotes are dropped before counting, so "\"a,b\"" still counts as two
				// fields.
				toBeImported = formatToBeImported(toBeImported);
				if (toBeImported != null) {
					if (toBeImported.contains(","))
						values = toBeImported.split(",");
					else if (toBeImported.contains(";"))
						values = toBeImported.split(";");
				}
			} else
				values = toBeImported.split(Pattern.quote(sep));
			if(!"".equals(toBeImported) && values == null){
				selectedColumnNumber = 1;
			}else if(values != null){
				selectedColumnNumber = values.length;
			}
		} catch (Exception ex) {
			// any failure counts as no columns
		}
		return selectedColumnNumber;
	}

	/**
	 * Calls getRow with an empty string and exportAll set, and is true only when getRow returns
	 * some row text. A missing table or any exception makes getRow return "", and so false.
	 */
	public static boolean isDBup(Context context){
		return !"".equals(SQLiteUtils.getRow(context, "", true));
	}

	/**
	 * Table layout is fixed only when the database is first created or its version changes.
	 * Callers in this class pass 0 columns, so they open whatever table already exists and never
	 * create one.
	 */
	public static class EntryReaderDbHelper extends SQLiteOpenHelper {
		private String _col_def = "";
		private boolean _recreate = false;

		/**
		 * colNumber 3 gives _col_def "entry0 TEXT, entry1 TEXT, entry2 TEXT, ", whose trailing
		 * comma sits before entryhit in SQL_CREATE_ENTRIES.
		 */
		public EntryReaderDbHelper(Context context, int colNumber, boolean recreate) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			for (int i = 0; i < colNumber; i++) {
				_col_def += "entry" + i + TEXT_TYPE + ", ";
			}
			_recreate = recreate;
			SQLiteUtils.mDatabaseFile = context.getDatabasePath(DATABASE_NAME);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// With no column definitions, no table is created, and later queries on entry fail.
			if (!_col_def.isEmpty()) {
				String query = SQL_CREATE_ENTRIES.replace(SQL_COLL_DEF, _col_def);
				db.execSQL(query);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// The drop always runs, but with zero columns onCreate does not recreate the table.
			db.execSQL(SQL_DELETE_ENTRIES);
			onCreate(db);
		}

		@Override
		public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onUpgrade(db, oldVersion, newVersion);
		}

		/** Deletes the database file first when recreation was requested,
		 * so a new empty database is created. */
		@Override
		public synchronized SQLiteDatabase getWritableDatabase() {
			// Only the writable path checks _recreate; getReadableDatabase opens the existing file
			// as is.
			if (mDatabaseFile != null && _recreate) {

				mDatabaseFile.delete();
			}
			return super.getWritableDatabase();
		}
	}
}
