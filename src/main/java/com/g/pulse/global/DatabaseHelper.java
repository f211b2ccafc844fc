/*
 * Keeps workout records in a single SQLite table, record, where each measurement is stored as text
 * and the creation time as a yyyy-MM-dd HH:mm:ss string. createRecord and updateRecord copy a
 * Record's fields into ContentValues. getRecord, getAllRecords and getRange read rows back into
 * Record objects and keep Record's defaults when max_speed or goal is absent or NULL. getRange
 * compares created_at as text, so its bounds must use the same zero-padded format that getDateTime
 * and getDateTimeString produce. The static helpers convert between that format and epoch
 * milliseconds.
 */
package com.g.pulse.global;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String LOG = "DatabaseHelper";

	private static final String DATABASE_NAME = "record_db";

	/**
	 * Installs whose stored version is lower than this one run onUpgrade. Raising this value needs
	 * a matching step there.
	 */
	private static final int DATABASE_VERSION = 7;

	// Table Names
	private static final String TABLE_RECORD = "record";

	// Common column names
	private static final String KEY_ID = "id";

	// Record table - column names
	private static final String KEY_BIKE_TYPE = "bike_type";
	private static final String KEY_BPM = "bpm";
	private static final String KEY_SPEED = "speed";
	private static final String KEY_DISTANCE = "distance";
	private static final String KEY_RPM = "rpm";
	private static final String KEY_CAL = "cal";
	private static final String KEY_TOTAL_TIME = "t_time";
	private static final String KEY_PATH_DATA = "path";
	private static final String KEY_CREATED_AT = "created_at";
	private static final String KEY_MAX_SPEED = "max_speed";
	private static final String KEY_GOAL = "goal";
	private static final String KEY_ALL_BPM = "all_bpm";
	

	/**
	 * id is an INTEGER PRIMARY KEY, so SQLite assigns it on insert when none is given, and insert
	 * returns it.
	 */
	private static final String CREATE_TABLE_RECORD = "CREATE TABLE " + TABLE_RECORD + "(" + KEY_ID
			+ " INTEGER PRIMARY KEY," + KEY_BIKE_TYPE + " TEXT," + KEY_BPM + " TEXT," + KEY_SPEED + " TEXT,"
			+ KEY_DISTANCE + " TEXT," + KEY_RPM + " TEXT," + KEY_CAL + " TEXT," + KEY_TOTAL_TIME + " TEXT,"
			+ KEY_PATH_DATA + " TEXT," + KEY_CREATED_AT + " DATETIME," + KEY_MAX_SPEED + " TEXT," + KEY_GOAL + " TEXT,"
			+ KEY_ALL_BPM + " TEXT" + ")";

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// creating required tables
		db.execSQL(CREATE_TABLE_RECORD);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// A version 6 database gets only the all_bpm column added. A failure is printed and
		// swallowed, so the upgrade still finishes and the version is still recorded.
		if (oldVersion < 7) {
			try {
				// version 7 added the all_bpm column, add it here
				String upgradeQuery = "ALTER TABLE record ADD COLUMN " + KEY_ALL_BPM + " TEXT";
				db.execSQL(upgradeQuery);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void closeDB()
	{
		// Can open the database only to close it again when nothing had opened it yet.
		SQLiteDatabase db = this.getReadableDatabase();
		if (db != null && db.isOpen()){
			db.close();
		}
	}

	// ------------------------ "record" table methods ----------------//

	/**
	 * Creating a record
	 */
	public long createRecord(Record record) {
		// Returns the new row id, or -1 if the insert fails. Record.id is not written, so SQLite
		// always picks the id.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_BIKE_TYPE, record.BikeType);
		values.put(KEY_BPM, record.Bpm);
		values.put(KEY_ALL_BPM,record.AllBpm);
		values.put(KEY_SPEED, record.Speed);
		values.put(KEY_DISTANCE, record.TotalDistance);
		values.put(KEY_RPM, record.Rpm);
		values.put(KEY_CAL, record.Cal);
		values.put(KEY_TOTAL_TIME, record.Total_time);
		values.put(KEY_PATH_DATA, record.PathData);
		values.put(KEY_CREATED_AT, record.CreatedDate);
		values.put(KEY_MAX_SPEED, record.MaxSpeed);
		values.put(KEY_GOAL, record.goal);

		// insert row
		return db.insert(TABLE_RECORD, null, values);
	}

	/**
	 * get single record
	 */
	public Record getRecord(long record_id) {
		SQLiteDatabase db = this.getReadableDatabase();

		// record_id is a long, so concatenating it into the SQL yields a plain numeric literal.
		String selectQuery = "SELECT  * FROM " + TABLE_RECORD + " WHERE " + KEY_ID + " = " + record_id;

		Log.e(LOG, selectQuery);

		Cursor c = db.rawQuery(selectQuery, null);

		// Callers must pass an existing id. With no match the cursor has no current row, and the
		// reads below throw.
		if (c != null)
			c.moveToFirst();

		Record r = new Record();
		r.id = c.getInt(c.getColumnIndex(KEY_ID));
		r.BikeType = c.getString(c.getColumnIndex(KEY_BIKE_TYPE));
		r.Bpm = c.getString(c.getColumnIndex(KEY_BPM));
		r.AllBpm= c.getString(c.getColumnIndex(KEY_ALL_BPM));
		r.Speed = c.getString(c.getColumnIndex(KEY_SPEED));
		r.TotalDistance = c.getString(c.getColumnIndex(KEY_DISTANCE));
		r.Rpm = c.getString(c.getColumnIndex(KEY_RPM));
		r.Cal = c.getString(c.getColumnIndex(KEY_CAL));
		r.Total_time = c.getString(c.getColumnIndex(KEY_TOTAL_TIME));
		r.PathData = c.getString(c.getColumnIndex(KEY_PATH_DATA));
		r.CreatedDate = c.getString(c.getColumnIndex(KEY_CREATED_AT));
		// getColumnIndex gives -1 for an absent column. When the column is absent or NULL, the
		// Record keeps its "0" default.
		if (c.getColumnIndex(KEY_MAX_SPEED) > -1) {
			if (c.getString(c.getColumnIndex(KEY_MAX_SPEED)) != null) {
				r.MaxSpeed = c.getString(c.getColumnIndex(KEY_MAX_SPEED));
			}
		}
		if (c.getColumnIndex(KEY_GOAL) > -1) {
			if (c.getString(c.getColumnIndex(KEY_GOAL)) != null) {
				r.goal = c.getString(c.getColumnIndex(KEY_GOAL));
			}
		}
		c.close();
		return r;
	}

	/**
	 * getting all records
	 * */
	public List<Record> getAllRecords() {
		List<Record> records = new ArrayList<Record>();
		String selectQuery = "SELECT  * FROM " + TABLE_RECORD;

		Log.e(LOG, selectQuery);

		SQLiteDatabase db = this.getReadableDatabase();
		Cursor c = db.rawQuery(selectQuery, null);

		// looping through all rows and adding to list
		if (c.moveToFirst()) {
			do {
				// Each row is read inside its own try, so a row that fails is printed and left out
				// while the rest are still returned.
				try{
					Record r = new Record();
					r.id = c.getInt(c.getColumnIndex(KEY_ID));
					r.BikeType = c.getString(c.getColumnIndex(KEY_BIKE_TYPE));
					r.Bpm = c.getString(c.getColumnIndex(KEY_BPM));					
					r.AllBpm= c.getString(c.getColumnIndex(KEY_ALL_BPM));
					r.Speed = c.getString(c.getColumnIndex(KEY_SPEED));
					r.TotalDistance = c.getString(c.getColumnIndex(KEY_DISTANCE));
					r.Rpm = c.getString(c.getColumnIndex(KEY_RPM));
					r.Cal = c.getString(c.getColumnIndex(KEY_CAL));
					r.Total_time = c.getString(c.getColumnIndex(KEY_TOTAL_TIME));
					r.PathData = c.getString(c.getColumnIndex(KEY_PATH_DATA));
					r.CreatedDate = c.getString(c.getColumnIndex(KEY_CREATED_AT));
					if (c.getColumnIndex(KEY_MAX_SPEED) > -1) {
						if (c.getString(c.getColumnIndex(KEY_MAX_SPEED)) != null) {
							r.MaxSpeed = c.getString(c.getColumnIndex(KEY_MAX_SPEED));
						}
					}
					if (c.getColumnIndex(KEY_GOAL) > -1) {
						if (c.getString(c.getColumnIndex(KEY_GOAL)) != null) {
							r.goal = c.getString(c.getColumnIndex(KEY_GOAL));
						}
					}
	
					records.add(r);
				}catch(Exception e){
					e.printStackTrace();
				}
			
			} while (c.moveToNext());
		}
		c.close();

		return records;
	}

	/**
	 * getting records created between two dates
	 * */
	public List<Record> getRange(String _start, String _end) {
		List<Record> records = new ArrayList<Record>();
		// BETWEEN includes both ends. For example, bounds of the form "yyyy-MM-dd 00:00:00" and
		// "yyyy-MM-dd 23:59:59" cover one whole day.
		String selectQuery = "SELECT * FROM " + TABLE_RECORD + " WHERE " + KEY_CREATED_AT + " BETWEEN ? AND ?";
		SQLiteDatabase db = this.getReadableDatabase();
		// The bounds are passed as bind arguments and are not spliced into the SQL text.
		Cursor c = db.rawQuery(selectQuery, new String[] { String.valueOf(_start), String.valueOf(_end) });
		
		if (c.moveToFirst()) {
			do {
				try{
					Record r = new Record();
					r.id = c.getInt(c.getColumnIndex(KEY_ID));
					r.BikeType = c.getString(c.getColumnIndex(KEY_BIKE_TYPE));
					r.Bpm = c.getString(c.getColumnIndex(KEY_BPM));					
					r.AllBpm= c.getString(c.getColumnIndex(KEY_ALL_BPM));
					r.Speed = c.getString(c.getColumnIndex(KEY_SPEED));
					r.TotalDistance = c.getString(c.getColumnIndex(KEY_DISTANCE));
					r.Rpm = c.getString(c.getColumnIndex(KEY_RPM));
					r.Cal = c.getString(c.getColumnIndex(KEY_CAL));
					r.Total_time = c.getString(c.getColumnIndex(KEY_TOTAL_TIME));
					r.PathData = c.getString(c.getColumnIndex(KEY_PATH_DATA));
					r.CreatedDate = c.getString(c.getColumnIndex(KEY_CREATED_AT));
					if (c.getColumnIndex(KEY_MAX_SPEED) > -1) {
						if (c.getString(c.getColumnIndex(KEY_MAX_SPEED)) != null) {
							r.MaxSpeed = c.getString(c.getColumnIndex(KEY_MAX_SPEED));
						}
					}
					if (c.getColumnIndex(KEY_GOAL) > -1) {
						if (c.getString(c.getColumnIndex(KEY_GOAL)) != null) {
							r.goal = c.getString(c.getColumnIndex(KEY_GOAL));
						}
					}
		
					records.add(r);
				} catch(Exception e){
					e.printStackTrace();
				}
			
			} while (c.moveToNext());
		}
		c.close();

		return records;
	}

	/**
	 * getting all records count
	 */
	public int getRecordCount() {
		// Counts by loading every row into a cursor and asking for its size.
		String countQuery = "SELECT  * FROM " + TABLE_RECORD;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(countQuery, null);

		int count = cursor.getCount();
		cursor.close();

		// return count
		return count;
	}

	/**
	 * Updating a record
	 */
	public int updateRecord(Record record) {
		// all_bpm and created_at are not written, so they keep their stored values. Returns the
		// number of rows changed, which is 0 when no row has record.id.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_BIKE_TYPE, record.BikeType);
		values.put(KEY_BPM, record.Bpm);
		values.put(KEY_SPEED, record.Speed);
		values.put(KEY_DISTANCE, record.TotalDistance);
		values.put(KEY_RPM, record.Rpm);
		values.put(KEY_CAL, record.Cal);
		values.put(KEY_TOTAL_TIME, record.Total_time);
		values.put(KEY_PATH_DATA, record.PathData);
		values.put(KEY_MAX_SPEED, record.MaxSpeed);
		values.put(KEY_GOAL, record.goal);
		
		

		// updating row
		return db.update(TABLE_RECORD, values, KEY_ID + " = ?", new String[] { String.valueOf(record.id) });
	}

	/**
	 * Deleting a record
	 */
	public void deleteRecord(long record_id) {
		SQLiteDatabase db = this.getWritableDatabase();
		// Deleting an id that does not exist affects no rows and raises no error.
		db.delete(TABLE_RECORD, KEY_ID + " = ?", new String[] { String.valueOf(record_id) });
	}

	public static String getDateTime() {
		// Formats in the device's default time zone, in the same pattern getRange compares
		// against.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
		Date date = new Date();
		return dateFormat.format(date);
	}

	public static String getDateTimeString(Long lt){
		Date dt = new Date(lt);
		// Formatter
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Convert it to String.
		String time = sdf.format(dt);
		return time;
	}
	
	/**
	 * Parses in the default time zone and returns the epoch milliseconds as a decimal string. On a
	 * parse failure the error is printed and ret keeps its initial value.
	 */
	public static String getDateTimeLongString(String dateTimeString){
		String ret = "";
		try {
		    ret = String.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTimeString).getTime());
		    
		  } catch (ParseException e) {
		    e.printStackTrace();
		  }
		 
		return ret;
	}
	
	public void deleteAll() {
	    SQLiteDatabase db = this.getWritableDatabase();
	    // Empties the table but keeps it. Without AUTOINCREMENT, new ids start again from 1 once
	    // all rows are gone.
	    db.execSQL("DELETE FROM " + TABLE_RECORD);
	}
	
}
