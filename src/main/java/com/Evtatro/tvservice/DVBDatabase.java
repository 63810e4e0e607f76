/*
 * Opens a named SQLite file through a nested SQLiteOpenHelper whose create and upgrade hooks do
 * nothing, so the constructor builds the schema itself. It caches a writable and a readable handle
 * and creates the event, service and rating-dimension tables when they are absent. It then empties
 * dimension_table and refills it with built-in US and Canadian rating dimensions, one row per
 * dimension, with 16 fixed slots of abbreviation, text and lock columns filled by
 * insertNewDimension. The getters hand out the cached handles until close() drops the helper;
 * after that they return null or 0.
 */
package com.Evtatro.tvservice;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DVBDatabase {
	private static final String TAG = DVBDatabase.class.getSimpleName();
	/**
	 * Passed to SQLiteOpenHelper as the schema version. onUpgrade is empty, so raising this runs
	 * no migration, and new tables only appear through the CREATE TABLE IF NOT EXISTS statements
	 * run on every construction.
	 */
	private static final int DVB_DB_VERSION = 2;
    private DatabaseHelper helper;
    private int native_handle;
    private SQLiteDatabase readableDB;
    private SQLiteDatabase writableDB;

    /**
     * The order matters because dimension_table must exist before builtinAtscDimensions deletes
     * from it and inserts into it. Table-creation errors are only printed, so if dimension_table
     * could not be made, the delete that follows throws out of this constructor.
     */
    DVBDatabase(Context context,String name) {
        helper = new DatabaseHelper(context,name);
        writableDB  = helper.getWritableDatabase();
        readableDB = helper.getReadableDatabase();
        builtinEPGTable();
        builtinAtscDimensions();
    }

    /**
     * Answers 0 once close() has cleared the helper.
     */
    int  getNativeHandle() {
        if (helper != null) {
            return native_handle;
        } else {
            return 0;
        }
    }

    /**
     * Returns the handle cached at construction, or null after close(), so callers must check for
     * null.
     */
    SQLiteDatabase getReadableDatabase() {
        if (helper != null) {
            return readableDB;
        } else {
            return null;
        }
    }

    /**
     * Follows the same rule as the readable getter. insertNewDimension and the table builders
     * reach the database only through here.
     */
    SQLiteDatabase getWritableDatabase() {
        if (helper != null) {
            return writableDB;
        } else {
            return null;
        }
    }
    /**
     * A second call does nothing because the helper is already null. Closing the helper closes the
     * database it opened, and the getters stop returning the cached handles from then on.
     */
    public void close() {
        if (helper != null) {
            helper.close();
            helper = null;
        }
    }

    /**
     * Leaves onCreate and onUpgrade empty because the schema comes from builtinEPGTable, which
     * runs on every open.
     */
    class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context,String name) {
            super(context,name, null, DVB_DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDb) {
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDb, int oldVersion, int newVersion) {
        }
    }


    //Rating Descriptor functions
    private void insertNewDimension(int rating_region,String rating_region_name,
                                        String dimension_name,int dimension_j_index,int[] atscRatings,String[] abbrevNames,
                                        String[] dimensionNames) {
            // Builds one INSERT for dimension_table by splicing the values into the SQL text.
            // values_defined is atscRatings.length, graduated_scale and version are 0, and slot i
            // of the 16 abbrev/text/lock triplets takes abbrevNames[i], dimensionNames[i] and
            // atscRatings[i]. Both name arrays must be at least as long as atscRatings or indexing
            // throws. Example: Children passes 3 ratings, so values_defined is 3. Its slots 0 to 2
            // hold ("","",-1), ("TV_Y","TV_Y",0) and ("TV_Y7","TV_Y7",0), and slots 3 to 15 hold
            // empty strings with lock -1.
            StringBuilder sql = new StringBuilder();
            sql.append("insert into dimension_table(rating_region,rating_region_name,name,graduated_scale,");
            sql.append("values_defined,index_j,version,");
            sql.append("abbrev0,text0,lock0,");
            sql.append("abbrev1,text1,lock1,");
            sql.append("abbrev2,text2,lock2,");
            sql.append("abbrev3,text3,lock3,");
            sql.append("abbrev4,text4,lock4,");
            sql.append("abbrev5,text5,lock5,");
            sql.append("abbrev6,text6,lock6,");
            sql.append("abbrev7,text7,lock7,");
            sql.append("abbrev8,text8,lock8,");
            sql.append("abbrev9,text9,lock9,");
            sql.append("abbrev10,text10,lock10,");
            sql.append("abbrev11,text11,lock11,");
            sql.append("abbrev12,text12,lock12,");
            sql.append("abbrev13,text13,lock13,");
            sql.append("abbrev14,text14,lock14,");
            sql.append("abbrev15,text15,lock15) values(");
            sql.append(rating_region);
            sql.append(",'");
            sql.append(rating_region_name);
            sql.append("','");
            sql.append(dimension_name);
            // Closes the name literal and then writes graduated_scale as 0; the value order here
            // must track the column list above.
            sql.append("',0,");
            sql.append(atscRatings.length);
            sql.append(",");
            sql.append(dimension_j_index);
            sql.append(",0");
            // Emits exactly 16 triplets to match abbrev0 through abbrev15, so the value count
            // equals the column count whenever atscRatings has 16 or fewer entries; entries past
            // the sixteenth get no slot, yet values_defined still counts them.
            for (int i = 0; i < 16; i++) {
                if (i < atscRatings.length) {
                    sql.append(",'");
                    sql.append(abbrevNames[i]);sql.append("'");
                    sql.append(",'");sql.append(dimensionNames[i]);sql.append("'");
                    sql.append(",'");sql.append(atscRatings[i]);sql.append("'");
                }else {
                    // An unused slot gets an empty abbreviation and text and a lock of -1.
                    sql.append(",''");
                    sql.append(",''");
                    sql.append(",-1");
                }
            }
            sql.append(")");
            // Goes through the getter, so after close() this is null and the execSQL call throws a
            // NullPointerException.
            SQLiteDatabase sqLiteDatabase = getWritableDatabase();
            sqLiteDatabase.execSQL(sql.toString());
        }

    /**
     * Creates each of the three tables that the file does not hold yet, so an existing file that
     * lacks a later table gets it too.
     */
    private void builtinEPGTable() {
        String create_table_evtsql = null;
        String create_table_sql = null;
        try {
            // IF NOT EXISTS turns each statement into a no-op on a file that already has the
            // table, so running this on every open leaves existing rows untouched.
            create_table_evtsql = "CREATE TABLE IF NOT EXISTS evt_table (db_id integer primary key autoincrement, "
                    + "db_ts_id integer,"
                    + "network_id integer, "
                    + "db_srv_id integer, "
                    + "event_id integer,"
                    + "name text, "
                    + "start integer, "
                    + "end integer, "
                    + "descr text, "
                    + "items text, "
                    + "ext_descr text, "
                    + "rrt_ratings text)";
            Log.d(TAG, "builtinEPGTable is CREATE TABLE evt_table");
            getWritableDatabase().execSQL(create_table_evtsql);
            create_table_sql = "CREATE TABLE IF NOT EXISTS srv_table (db_id integer primary key autoincrement, "
                    + "db_ts_id integer,"
                    + "network_id integer, "
                    + "db_srv_id integer, "
                    + "name text,"
                    + "freq integer,"
                    + "bandwidth integer, "
                    + "pmt_pid integer,"
                    + "video_pid integer, "
                    + "video_fmt integer, "
                    + "aud_pid integer, "
                    + "aud_pids text, "
                    + "aud_fmts text, "
                    + "LCN integer,"
                    + "free_ca integer,"
                    + "encode_format integer, "
                    + "favorite integer, "
                    + "majorChannel integer,"
                    + "minorChannel integer)";
            Log.d(TAG, "builtinEPGTable is CREATE TABLE srv_table");
            getWritableDatabase().execSQL(create_table_sql);

            // dimension_table has 8 header columns plus 16 abbrev/text/lock triplets, 56 columns
            // in all. These names must match the column list in insertNewDimension, which writes
            // every column except db_id.
            create_table_evtsql="CREATE TABLE IF NOT EXISTS dimension_table ("
            + "db_id integer primary key autoincrement, "
            +"rating_region integer,"
            +"rating_region_name text, "
            +"name text, "
            +"index_j integer,"
            +"graduated_scale integer,"
            +"version integer, "
            +"values_defined integer,"
            +"abbrev0 text, text0 text, lock0 integer, "
            +"abbrev1 text, text1 text, lock1 integer,"
            +"abbrev2 text, text2 text, lock2 integer,"
            +"abbrev3 text, text3 text, lock3 integer,";
            // The statement is built in pieces. Each piece ends with a comma so the next triplet
            // follows directly, and only the last piece closes the parenthesis.
            create_table_evtsql+="abbrev4 text, text4 text, lock4 integer, " +
                " abbrev5 text, text5 text, lock5 integer, "+
            "abbrev6 text, text6 text, lock6 integer, "+
            "abbrev7 text, text7 text, lock7 integer,";
            create_table_evtsql+="abbrev8 text, text8 text, lock8 integer, "+
            "abbrev9 text, text9 text, lock9 integer, "+
            "abbrev10 text, text10 text, lock10 integer, "+
            "abbrev11 text, text11 text, lock11 integer, "+
            "abbrev12 text, text12 text, lock12 integer,";
            create_table_evtsql+="abbrev13 text, text13 text, lock13 integer, "+
                "abbrev14 text, text14 text, lock14 integer,"+
                "abbrev15 text, text15 text, lock15 integer)";
        Log.d(TAG, "builtinEPGTable is CREATE TABLE dimension_table");
        getWritableDatabase().execSQL(create_table_evtsql);
        } catch (Exception ex) {

            // Any failure skips the remaining CREATE statements and is only printed, and the
            // constructor carries on.
            ex.printStackTrace();
        }
    }


    /**
     * Runs on every construction, wiping all of dimension_table and reinserting 11 rows (9 for
     * region 1 and 2 for region 2), so edits to dimension rows do not survive reopening. db_id is
     * AUTOINCREMENT, so the new rows get fresh ids instead of reusing the deleted ones.
     */
    private void builtinAtscDimensions() {
        //delete old dimension rows
        getWritableDatabase().execSQL("delete from dimension_table");
        //US rating codes
        String[] audience_v = new String[]{"", "None", "TV_G", "TV_PG", "TV_14", "TV_MA"};
        String[] audience_l = new String[]{"", "None", "TV_G", "TV_PG", "TV_14", "TV_MA"};
        String[] eng_all_s = new String[]{"", "N/A", "G", "PG", "PG_13", "R", "NC_17", "X", "NR"};
        String[] eng_all_l =
                new String[]{"", "MPAA Rating Not Applicable", "Suitable for All Ages",
                        "Parental Guidance Suggested", "Parents Strongly Cautioned",
                        "Restricted, under 17 must be accompanied by adult",
                        "No One 17 and Under Admitted", "No One 17 and Under Admitted", "Not Rated by MPAA"};
        String[] fv_v = new String[]{"", "FV", "TV_Y7"};
        String[] fv_l = new String[]{"", "FV", "TV_Y7"};
        String[] children_v = new String[]{"", "TV_Y", "TV_Y7"};
        String[] children_l = new String[]{"", "TV_Y", "TV_Y7"};
        String[] language_v = new String[]{"", "L", "TV_G", "TV_PG", "TV_14", "TV_MA"};
        String[] language_l = new String[]{"", "L", "TV_G", "TV_PG", "TV_14", "TV_MA"};
        String[] sex_v = new String[]{"", "S", "TV_G", "TV_PG", "TV_14", "TV_MA"};
        String[] sex_l = new String[]{"", "S", "TV_G", "TV_PG", "TV_14", "TV_MA"};
        String[] dialogue_v = new String[]{"", "D", "TV_G", "TV_PG", "TV_14", "TV_MA"};
        String[] dialogue_l = new String[]{"", "D", "TV_G", "TV_PG", "TV_14", "TV_MA"};
        String[] violence_v = new String[]{"", "V", "TV_G", "TV_PG", "TV_14", "TV_MA"};
        String[] violence_l = new String[]{"", "V", "TV_G", "TV_PG", "TV_14", "TV_MA"};

        // Serves as both the abbreviations and the texts for the "All" row.
        String[] tv_v = new String[]{"TV_Y", "TV_Y7", "TV_G", "TV_PG", "TV_14", "TV_MA"};

        // index_j numbers the US dimensions 0 to 7, and the "All" row uses -1.
        insertNewDimension(1, "US (50 states + possessions)", "Entire Audience", 0, new int[]{-1, -1, 0, 0, 0, 0}, audience_v, audience_l);
        insertNewDimension(1, "US (50 states + possessions)", "Dialogue", 1, new int[]{-1, -1, -1, 0, 0, -1}, dialogue_v, dialogue_l);
        insertNewDimension(1, "US (50 states + possessions)", "Language", 2, new int[]{-1, -1, -1, 0, 0, 0}, language_v, language_l);
        insertNewDimension(1, "US (50 states + possessions)", "Sex", 3, new int[]{-1, -1, -1, 0, 0, 0}, sex_v, sex_l);
        insertNewDimension(1, "US (50 states + possessions)", "Violence", 4, new int[]{-1, -1, -1, 0, 0, 0}, violence_v, violence_l);
        insertNewDimension(1, "US (50 states + possessions)", "Children", 5, new int[]{-1, 0, 0}, children_v, children_l);
        insertNewDimension(1, "US (50 states + possessions)", "Fantasy violence", 6, new int[]{-1, -1, 0}, fv_v, fv_l);
        insertNewDimension(1, "US (50 states + possessions)", "MPAA", 7, new int[]{-1, -1, 0, 0, 0, 0, 0, 0, 0}, eng_all_s, eng_all_l);
        insertNewDimension(1, "US (50 states + possessions)", "All", -1, new int[]{0, 0, 0, 0, 0, 0}, tv_v, tv_v);

        //Canada rating codes:
        String[] en_advice_v = new String[]{"E", "C", "C8+", "G", "PG", "14+", "18+"};
        String[] en_advice_l = new String[]{"Exempt", "Children", "8+", "General", "PG", "14+", "18+"};
        String[] fr_advice_v = new String[]{"E", "G", "8 ans+", "13 ans+", "16 ans+", "18 ans+"};
        String[] fr_advice_l = new String[]{"Exempt\u00e9es", "Pour tous", "8+", "13+", "16+", "18+"};

        insertNewDimension(2, "Canada", "Canadian English Language Rating", 0, new int[]{0, 0, 0, 0, 0, 0, 0}, en_advice_v, en_advice_l);
        insertNewDimension(2, "Canada", "Codes fran\u00e7ais du Canada", 1, new int[]{0, 0, 0, 0, 0, 0}, fr_advice_v, fr_advice_l);

    }
}
