/*
 * Exposes a SQLite database of DVB tables to other components as a content provider, and also lets
 * callers run SQL text through query(). A static, reference-counted handle is shared by every
 * provider instance. openDatabase creates it on the first open and attaches the database file as
 * filedb; closeDatabase, on the last close, copies evt_table into filedb and releases the handle.
 * URIs are matched to flags, and getTableName turns a flag into the table that query, insert,
 * delete and update work on.
 */
package com.Evtatro.tvservice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class DVBDataProvider extends ContentProvider {
	private static final String TAG = DVBDataProvider.class.getSimpleName();
	private static final String AUTHORITY = "com.evmero.usbtuner.DVBDataProvider";
	private static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
	
	/**
	 * Paths for SQL pass-through: rd_db runs the selection string as a read query and wr_db
	 * executes it as a statement, both through query().
	 */
	public static final Uri RD_URL = Uri.parse("content://" + AUTHORITY + "/rd_db");
	public static final Uri WR_URL = Uri.parse("content://" + AUTHORITY + "/wr_db");
	public static final Uri TABLE_EVENT = Uri.parse("content://" + AUTHORITY + "/evt_table");
	public static final Uri TABLE_CHANNEL = Uri.parse("content://" + AUTHORITY + "/srv_table");
	public static final Uri TABLE_DIMENSION = Uri.parse("content://" + AUTHORITY + "/dimension_table");

	private static final String DB_NAME = "dvb.db";
	private static final int DB_VERSION = 6;
	private static final String DB_VERSION_FIELD = "DATABASEVERSION";
	
	/**
	 * Set when the file is attached as filedb and cleared by closeDatabase, so the attach is done
	 * at most once between a first open and the last close.
	 */
	private static boolean isAttached = false;
	private static final UriMatcher URI_MATCHER;
	private static final int NET = 1;
	private static final int NET_ID = 2;
	private static final int TS = 3;
	private static final int TS_ID = 4;
	private static final int SRV = 5;
	private static final int SRV_ID = 6;
	private static final int EVT = 7;
	private static final int EVT_ID = 8;
	private static final int COUNTRY = 9;
	private static final int COUNTRY_ID = 10;
	private static final int FREQ = 11;
	private static final int FREQ_ID = 12;
	private static final int REC = 13;
	private static final int REC_ID = 14;
	private static final int GRP_MAP = 15;
	private static final int GRP_MAP_ID = 16;
	private static final int SUBTITLE = 17;
	private static final int SUBTITLE_ID = 18;
	private static final int TELETEXT = 19;
	private static final int TELETEXT_ID = 20;
	private static final int RAW_SQL = 21;
	private static final int DIMENSION = 22;
	private static final int DIMENSION_ID = 23;
	private static final int SAT_PARA = 24;
	private static final int SAT_PARA_ID = 25;
	private static final int EXEC_SQL = 26;
	private static final int IMPORT_DB = 27;
	private static final int EXPORT_DB = 28;
	static {
		// Only these paths match. The /# id forms resolve to *_ID flags, which getTableName does
		// not map, so they are rejected like unknown URIs. exec_sql and wr_db share EXEC_SQL.
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI(AUTHORITY, "srv_table", SRV);
		URI_MATCHER.addURI(AUTHORITY, "srv_table/#", SRV_ID);
		URI_MATCHER.addURI(AUTHORITY, "evt_table", EVT);
		URI_MATCHER.addURI(AUTHORITY, "evt_table/#", EVT_ID);
		URI_MATCHER.addURI(AUTHORITY, "country_table", COUNTRY);
		URI_MATCHER.addURI(AUTHORITY, "country_table/#", COUNTRY_ID);
		URI_MATCHER.addURI(AUTHORITY, "freq_table", FREQ);
		URI_MATCHER.addURI(AUTHORITY, "freq_table/#", FREQ_ID);
		URI_MATCHER.addURI(AUTHORITY, "dimension_table", DIMENSION);
		URI_MATCHER.addURI(AUTHORITY, "exec_sql", EXEC_SQL);
		URI_MATCHER.addURI(AUTHORITY, "import_db", IMPORT_DB);
		URI_MATCHER.addURI(AUTHORITY, "export_db", EXPORT_DB);
		URI_MATCHER.addURI(AUTHORITY, "rd_db", RAW_SQL);
		URI_MATCHER.addURI(AUTHORITY, "wr_db", EXEC_SQL);
	}
	
	/**
	 * Number of openDatabase calls not yet matched by closeDatabase; mDB is non-null only while
	 * this is above zero.
	 */
	private static int openCount = 0;
	private static String mFileDBPath = null;
	private static DVBDatabase mDB = null;
	private static SharedPreferences mSharedPref = null;
	
	/**
	 * Only the first open (count 0) builds anything. A temporary helper supplies the file path,
	 * attaches that file as filedb if not attached yet and loads events, then is closed and
	 * replaced by the long-lived mDB. Later opens only raise the count.
	 */
	public static synchronized void openDatabase(Context ctx) {
		if(openCount == 0) {
			Log.d(TAG, ">>>>>>>>>>>>>>>> openDatabase >>>>>>>>>>>>>>>>>>>>");
			DVBDatabase db = new DVBDatabase(ctx, DB_NAME);
			mFileDBPath = db.getReadableDatabase().getPath();
			if(!isAttached) {
				isAttached = true;
				Log.d(TAG, "attach database.........." + mFileDBPath);
				db.getWritableDatabase().execSQL("attach database '" + mFileDBPath + "' as filedb");
				Log.d(TAG, "load data from file to memory..........");
				loadDBFromFile();
			}
			db.close();
			mDB = new DVBDatabase(ctx, DB_NAME);
		}
		openCount++;
	}
	
	public static synchronized void closeDatabase() {
		// Only the last close writes back. Example: two opens leave the count at 2, the first
		// close lowers it to 1 without touching data, and the second copies evt_table, detaches
		// filedb and nulls mDB.
		if(openCount == 1) {
			Cursor cur = mDB.getReadableDatabase().rawQuery("select * from evt_table", null);
			if (cur != null) {
			   	Log.d(TAG, "###### closeDatabase cur is cur.getCount() "+cur.getCount());
			   	cur.close();
			} else {
				Log.d(TAG, "######  cur is null == 0 ");
			}
			Log.d("########", "##### closeDatabase#####");
			// Write the event table back into the attached file database
			mDB.getWritableDatabase().execSQL("drop table if exists filedb.evt_table");
			mDB.getWritableDatabase().execSQL("create table filedb.evt_table as select * from evt_table");
			mDB.getWritableDatabase().execSQL("detach database filedb");
			isAttached = false;
			mDB.close();
			mDB = null;
		}
		openCount--;
		// Clamped so that a close without a matching open leaves the count at 0 rather than -1,
		// and the next open still takes the first-open branch.
		if(openCount < 0) openCount = 0;
	}
	
	/**
	 * Null before the first open and after the last close.
	 */
	public static DVBDatabase getDatabase() {
		return mDB;
	}
	
	public static String getFileDBPath() {
		return mFileDBPath;
	}
	
	/**
	 * Copies the bundled dvb.db asset into the app's databases directory only when no file of that
	 * name exists there, in 1024-byte chunks, so an existing database is never overwritten. A
	 * missing directory is made with one mkdir, and exceptions are only printed.
	 */
	private void importDB(Context ctx) {
		try{
			String dbDir = "/data/data/" + ctx.getPackageName() + "/databases";
			File dbFile = new File(dbDir);
			if(dbFile == null || !dbFile.exists()){
				if(!dbFile.mkdir()){
					return;
				}
			}
			InputStream in = ctx.getResources().getAssets().open(DB_NAME);
			dbFile = new File(dbDir +"/"+DB_NAME);
			
			if(!dbFile.exists()){
				Log.d(TAG, ">>>>>>>>>>>>>>>> importDB from Asset "+DB_NAME);
				OutputStream out = new FileOutputStream(dbDir+"/"+DB_NAME);
				byte[] buffer = new byte[1024];
				int len = 0;
				while((len=in.read(buffer))>0){
					out.write(buffer, 0, len);
				}
				in.close();
				out.close();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	
	
	@Override
	public boolean onCreate() {
		Log.d(TAG, "DVBDataProvider onCreate");
		openDatabase(getContext());
		return mDB != null;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		if(mDB == null) return null;
		Cursor cur = null;
		int flag = URI_MATCHER.match(uri);
		String tbName = getTableName(flag);
		// Apart from the two SQL pass-through flags, only flags that have a table name get past
		// this check.
		if(tbName == null && flag != RAW_SQL && flag != EXEC_SQL) throw new IllegalArgumentException("Unkown URI: " + uri);
		// For rd_db the whole selection string is the SQL; projection, selectionArgs and sortOrder
		// are ignored, and the cursor gets no notification URI.
		if(flag == RAW_SQL) {
			cur = mDB.getReadableDatabase().rawQuery(selection, null);
		} else if(flag == EXEC_SQL) {
			Log.d(TAG, "DVBDataProvider excute raw sql");
			mDB.getWritableDatabase().execSQL(selection);
		} else if(flag == IMPORT_DB) {
			Log.d(TAG, "Import database from " + selection);
		} else if(flag == EXPORT_DB) {
		} else {
			cur = mDB.getReadableDatabase().query(tbName, projection, selection, selectionArgs, null, null, sortOrder);
			if(null != cur) {
				cur.setNotificationUri(getContext().getContentResolver(), uri);
			}
		}
		
		return cur;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		if(mDB == null) return null;
		long new_id;
		Uri new_uri;
		String tbName = getTableName(URI_MATCHER.match(uri));
		if(tbName == null)
			throw new IllegalArgumentException("Unkown URI: " + uri);
		new_id = mDB.getWritableDatabase().insert(tbName, "", initialValues);
		// The row id is appended to the base content URI, not to the table URI: row 7 in srv_table
		// gives the base URI followed by /7. Observers are notified on the base URI as well.
		new_uri = Uri.withAppendedPath(CONTENT_URI, "" + new_id);
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        return new_uri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		if(mDB == null) return 0;
		int rows = 0;
		String tbName = getTableName(URI_MATCHER.match(uri));
		if(tbName == null)
			throw new IllegalArgumentException("Unkown URI: " + uri);
        // selection and selectionArgs go straight to SQLite, where a null selection deletes every
        // row of the table.
        rows = mDB.getWritableDatabase().delete(tbName, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return rows;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		if(mDB == null) return 0;
		int rows = 0;
		String tbName = getTableName(URI_MATCHER.match(uri));
		if(tbName == null)
			throw new IllegalArgumentException("Unkown URI: " + uri);
		rows = mDB.getWritableDatabase().update(tbName, values, selection, selectionArgs);
        getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return rows;
	}
	
	/**
	 * Replaces every row of evt_table with the rows of filedb.evt_table, so filedb must already be
	 * attached on this connection. Nothing is copied while mDB is null.
	 */
	private static void loadDBFromFile() {
		Log.d(TAG, "Loading database from file " + getFileDBPath() + " to memory...");
		if(getDatabase() == null) return;
		getDatabase().getWritableDatabase().execSQL("delete from evt_table");
		getDatabase().getWritableDatabase().execSQL("insert into evt_table select * from filedb.evt_table");
		Log.d(TAG, "Loading Done!");
	}
	
	/**
	 * Maps a match flag to its table name. Flags without a case, including every *_ID flag,
	 * RAW_SQL, EXEC_SQL, IMPORT_DB, EXPORT_DB and UriMatcher.NO_MATCH (-1), give null, which
	 * callers treat as an unknown URI.
	 */
	private String getTableName(int uriFlag) {
		String tablename = null;
		switch(uriFlag) {
			case NET:
				tablename = "net_table";
				break;
			case TS:
				tablename = "ts_table";
				break;
			case SRV:
				tablename = "srv_table";
				break;
			case EVT:
				tablename = "evt_table";
				break;
			case COUNTRY:
				tablename = "country_table";
				break;
			case FREQ:
				tablename = "freq_table";
				break;
			case REC:
				tablename = "rec_table";
				break;
			case GRP_MAP:
				tablename = "grp_map_table";
				break;
			case SUBTITLE:
				tablename = "subtitle_table";
				break;
			case TELETEXT:
				tablename = "teletext_table";
				break;
			case DIMENSION:
				tablename = "dimension_table";
				break;
			case SAT_PARA:
				tablename = "sat_para_table";
				break;
			default:
				break;
		}
		return tablename;
	}
}
