package ru.calnevia.dreamdiary.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.calnevia.dreamdiary.data.objecs.Dream;
import ru.calnevia.dreamdiary.data.objecs.Interpretation;
import ru.calnevia.dreamdiary.data.objecs.Label;

/**
 * This class provides methods to communicate with the database.
 *
 */
public class DBUtil {

	private static final String TAG = "DBUtil";
	private static final boolean D = true;
	
	// table without type
	private static final String DREAM_TABLE_OLD = "dream";
	private static final String SETTINGS_TABLE = "settings";
	
    /**
     * dream_type defaults to -1, which this class treats as "no label"; deleteLabel resets dreams
     * back to -1.
     */
    private static final String TABLE_DREAMS = "create table dream_diary "
    		+ "(_id integer primary key autoincrement, name text, " +
    		"date_recorded integer not null, dream text not null, dream_type integer default -1);";
    
    /**
     * ordinal keeps the order in which keywords were given; getKeywords sorts by it.
     */
    private static final String TABLE_KEYWORDS = "create table keyword "
    		+ "(_id integer primary key autoincrement, dream_id integer," +
    		" keyword text not null, ordinal integer not null, FOREIGN KEY(dream_id) REFERENCES dream_diary(_id));";
    
    private static final String TABLE_INTERPRETATIONS = "create table interpretation (_id integer primary key autoincrement, dream_id integer," +
    		" keyword text not null, interpretation text not null, FOREIGN KEY(dream_id) REFERENCES dream_diary(_id));";
    
    /**
     * No autoincrement here: insertNewLabel assigns ids itself, and dream_diary.dream_type stores
     * these ids for custom labels.
     */
    private static final String TABLE_LABELS = "create table labels (_id integer primary key, label text not null);";
    
	public static final String KEY_DREAM = "dream";
	public static final String KEY_NAME = "name";
	public static final String KEY_ROWID = "_id";
	public static final String KEY_DATE_RECORDED = "date_recorded";
	public static final String KEY_TYPE = "dream_type";

	
	private static final String DATABASE_NAME = "dream_diary";
	private static final String DREAM_TABLE = "dream_diary";

	/**
	 * Raising this runs onUpgrade on existing installs; each explicit branch there handles one
	 * specific version pair, or versions 2 to 4 straight to 6.
	 */
	private static final int DATABASE_VERSION = 6;

	private final Context context;

	private DatabaseHelper dbHelper;
	private SQLiteDatabase db;
	
	private static class DatabaseHelper extends SQLiteOpenHelper {
		
		DatabaseHelper(Context context) {
			
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		
			db.execSQL(TABLE_DREAMS);
			db.execSQL(TABLE_KEYWORDS);
			db.execSQL(TABLE_INTERPRETATIONS);
			db.execSQL(TABLE_LABELS);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion);
			
			// Any version pair not matched below falls to the last branch, which drops and
			// recreates tables. Versions 2 to 4 reach 6 through each step in between.
			if(oldVersion == 5 && newVersion == 6) {
				onUpgradeToSix(db, oldVersion, newVersion);
			} else if(oldVersion >= 2 && oldVersion <= 4 && newVersion == 6) {
				if(oldVersion == 2) {
					onUpgrade(db, 2, 3);
				}
				onUpgradeToFive(db, oldVersion, newVersion);
				onUpgradeToSix(db, oldVersion, newVersion);
			} else if(oldVersion == 4 && newVersion ==5){
				onUpgradeToFive(db, oldVersion, newVersion);
			} else if(newVersion == 4) {
				onUpgradeToFour(db, oldVersion,
						newVersion);
			} else if(oldVersion == 2 && newVersion == 3){
				// simple upgrade, change only table definition
				db.execSQL("ALTER TABLE " + DREAM_TABLE + " ADD COLUMN dream_type integer default -1");
			}
			else {
				// Dropping and recreating here discards every stored dream.
				db.execSQL("DROP TABLE IF EXISTS " + DREAM_TABLE);
				db.execSQL("DROP TABLE IF EXISTS " + SETTINGS_TABLE);
				onCreate(db);
			}
		}
		
		/**
		 * The old dream table is read before onCreate adds the new tables and dropped only after
		 * every row is copied.
		 */
		public void onUpgradeToFour(SQLiteDatabase db, int oldVersion, int newVersion) {
			
			Log.d(TAG, "Upgrading to version four");
			
			// We are upgrading from very old version,
			// so dreams are copied from the old table into the new schema
			
			Cursor cr = db.query(DREAM_TABLE_OLD, new String[] { KEY_ROWID, KEY_DATE_RECORDED,
					KEY_DREAM, KEY_NAME }, null, null, null, null,
					KEY_DATE_RECORDED + " desc");
			
			// Creates the current schema, including the dream_diary table the rows are copied
			// into.
			onCreate(db);
			
			while(cr.moveToNext()) {
			
				ContentValues initialValues = new ContentValues();
				
				// Indexes follow the projection above: 1 date, 2 dream, 3 name. Index 0 (_id) is
				// not copied, so rows get new ids and dream_type takes its default of -1.
				initialValues.put(KEY_DATE_RECORDED, cr.getLong(1));
				initialValues.put(KEY_DREAM, cr.getString(2));
				initialValues.put(KEY_NAME, cr.getString(3));
				
				db.insert(DREAM_TABLE, null, initialValues);
			}
			
			db.execSQL("DROP TABLE IF EXISTS " + DREAM_TABLE_OLD);
			db.execSQL("DROP TABLE IF EXISTS " + SETTINGS_TABLE);
			
			cr.close();
		}
		
		/**
		 * Adds the keyword and interpretation tables to a version 4 database.
		 */
		public void onUpgradeToFive(SQLiteDatabase db, int oldVersion, int newVersion){
			Log.d(TAG, "Upgrading to version five");
			db.execSQL(TABLE_KEYWORDS);
			db.execSQL(TABLE_INTERPRETATIONS);
		}
		
		public void onUpgradeToSix(SQLiteDatabase db, int oldVersion, int newVersion){
			Log.d(TAG, "Upgrading to version six");
			db.execSQL(TABLE_LABELS);
		}
	}

	/**
	 * Constructor - takes the context to allow the database to be
	 * opened/created
	 * 
	 * @param ctx the Context within which to work
	 */
	public DBUtil(Context ctx) {
		this.context = ctx;
		dbHelper = new DatabaseHelper(context);
	}

	/**
	 * Open the dreams database. If it cannot be opened, try to create a new
	 * instance of the database. If it cannot be created, throw an exception to
	 * signal the failure
	 * 
	 * @return this (self reference, allowing this to be chained in an
	 *         initialisation call)
	 * @throws SQLException if the database could be neither opened or created
	 */
	public DBUtil open() throws SQLException {
		// Creates or upgrades the database on first call; db stays null until this runs, so every
		// other method needs open() first.
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		db.close();
	}	
	
	/**
	 * Insert a new dream into the database.
	 * 
	 * @param dream the dream to be inserted
	 * @return rowId or -1 if failed
	 */
	public long persistDream(Dream dream) {
		
		ContentValues initialValues = new ContentValues();
		
		// A missing date falls back to now, in milliseconds, the same unit as Date.getTime, so
		// getDreams can rebuild it with new Date(long).
		if(dream.getDateRecorded() == null){
			initialValues.put(KEY_DATE_RECORDED, System.currentTimeMillis());
		} else {
			initialValues.put(KEY_DATE_RECORDED, dream.getDateRecorded().getTime());
		}
		
		initialValues.put(KEY_NAME, dream.getName());
		initialValues.put(KEY_DREAM, dream.getContent());
		initialValues.put(KEY_TYPE, dream.getDreamType());
		return db.insert(DREAM_TABLE, null, initialValues);
	}
	
	/**
	 * Insert a new {@link Interpretation} into the database.
	 * 
	 * @param interpretation the interpretation to be inserted
	 * @param dreamId a primary key of a dream to which interpretation belongs
	 * @return rowId or -1 if failed
	 */
	public long persistInterpretation(Interpretation interpretation, long dreamId) {
		
		ContentValues initialValues = new ContentValues();
		initialValues.put("dream_id", dreamId);
		initialValues.put("keyword", interpretation.getKey());
		initialValues.put("interpretation", interpretation.getMeaning());
		
		return db.insert("interpretation", null, initialValues);
	}
	
	/**
	 * Deletes all rows of keywords for a dream and inserts new.
	 * 
	 * @param dreamId a primary key of a dream to which keywords belongs
	 * @param keywords list of keywords to insert
	 */
	public void persistKeywords(long dreamId, List<String> keywords){
		
		// first delete old values
		db.delete("keyword", "dream_id = ?", new String[]{String.valueOf(dreamId)});
		
		// The delete above already ran, so passing null clears all keywords of the dream.
		if(null == keywords)
			return;
		
		// Ordinals count from 0 in list order, e.g. ["sea", "boat"] is stored as 0 and 1.
		int ordinal = 0;
		
		for(String keyword: keywords){
			ContentValues values = new ContentValues();
			values.put("dream_id", dreamId);
			values.put("keyword", keyword);
			values.put("ordinal", ordinal++);
			db.insert("keyword", null, values);
		}
	}
	
	/**
	 * Delete all dreams from database
	 */
	public void dropDreams() {
		db.delete(DREAM_TABLE, null, null);
	}
	
	/**
	 * Deletes all interpretations related to particular dream.
	 * 
	 * @param dreamId dreams primary key
	 */
	public void dropInterpretations(long dreamId) {
		
		db.delete("interpretation", "dream_id = ?", new String[]{String.valueOf(dreamId)});
	}

	/**
	 * Update the dream using the details provided.
	 * 
	 * @param dream the dream to be updated
	 * @return -1 if the dream has no id, number of updated rows otherwise
	 */
	public long updateDream(Dream dream) {
		// A null id means the dream was never persisted; no query runs.
		if (dream.getId() == null)
			return -1;

		ContentValues newValues = new ContentValues();
		newValues.put(KEY_DREAM, dream.getContent());
		newValues.put(KEY_NAME, dream.getName());
		// Unlike persistDream, a null date is not handled here; getDateRecorded must be non-null.
		newValues.put(KEY_DATE_RECORDED, dream.getDateRecorded().getTime());
		newValues.put(KEY_TYPE, dream.getDreamType());

		return db.update(DREAM_TABLE, newValues, KEY_ROWID + "="
				+ dream.getId(), null);
	}
	
	/**
	 * Delete the given dream
	 * 
	 * @param dream dream to delete
	 * @return -1 if the dream has no id, number of deleted rows otherwise
	 */
	public long deleteDream(Dream dream) {
		if (dream.getId() == null)
			return -1;
		
		return db.delete(DREAM_TABLE, KEY_ROWID + "=" + dream.getId(), null);
	}

	/**
	 * Get all dreams
	 * 
	 * @return list of dreams
	 */
	public List<Dream> getDreams() {
		
		List<Dream> dreams = new ArrayList<Dream>();
		Cursor cr = getDreamsCursor();
		
		if(D)
			Log.d(TAG, "Obtaining dream list...");

		// Indexes follow the getDreamsCursor projection: 0 _id, 1 date, 2 dream, 3 name, 4 type.
		if(cr.getCount() > 0) {
			
			while (cr.moveToNext()) {
				Dream dream = new Dream();
				dream.setId(cr.getLong(0));
				dream.setName(cr.getString(3));
				dream.setDateRecorded(new Date(cr.getLong(1)));
				dream.setContent(cr.getString(2));
				dream.setDreamType(cr.getInt(4));
				dreams.add(dream);
			}
		}
		cr.close();
		return dreams;
	}
	
	/**
	 * Obtains all keywords related to particular dream.
	 * 
	 * @param dreamId a dreams primary key
	 * @return list of keywords
	 */
	public List<String> getKeywords(long dreamId){
		
		List<String> keywords = new ArrayList<String>();
		
		Cursor cr = db.query("keyword", new String[]{"keyword"},
				"dream_id = ?", new String[]{String.valueOf(dreamId)},
				null, null, "ordinal asc");
		
		if(cr.getCount() > 0)
			while(cr.moveToNext())
				keywords.add(cr.getString(0));
		cr.close();
		
		return keywords;
	}
	
	/**
	 * Get labels from database.
	 * 
	 * @return list of labels
	 */
	public List<Label> getLabels(){
		
		List<Label> labels = new ArrayList<Label>();
		Cursor cr = db.query("labels",
				new String[]{"_id", "label"},
				null, null,
				null, null, null);
		
		if(cr.getCount() > 0)
			while(cr.moveToNext()){
				
				Label label = new Label(cr.getInt(0), cr.getString(1));
				labels.add(label);
			}
		cr.close();
		
		return labels;
	}
	
	/**
	 * Get dreams orderd by date seen as cursor
	 * 
	 * @return cursor of dreams
	 */
	public Cursor getDreamsCursor(){
		
		// Newest first; getDreams relies on this column order.
		return db.query(DREAM_TABLE, new String[] { KEY_ROWID, KEY_DATE_RECORDED,
				KEY_DREAM, KEY_NAME, KEY_TYPE}, null, null, null, null,
				KEY_DATE_RECORDED + " desc");
	}
	
	/**
	 * Obtains cursor of interpretations related to particular dream
	 * 
	 * @param dreamId a dream primary key
	 * @return cursor of interpretations
	 */
	public Cursor getInterpretationsCursor(long dreamId){
		
		return db.query("interpretation", new String[]{"_id" ,"keyword", "interpretation"},
				"dream_id = ?", new String[]{String.valueOf(dreamId)},
				null,null, null);
	}
	
	/**
	 * Get database version
	 * 
	 * @return database version
	 */
	public int getVersion() {
		return db.getVersion();
	}
	
	/**
	 * Obtain specific dream.
	 * 
	 * @param id id of dream to retrieve
	 * @return dream if found, null otherwise
	 */
	public Dream getDream(long id) { 
		
		Cursor cr = db.query(DREAM_TABLE, new String[] { KEY_ROWID,
				KEY_DATE_RECORDED, KEY_DREAM, KEY_NAME, KEY_TYPE }, KEY_ROWID + "=" + id, null,
				null, null, null);

		Dream dream = null;
		
		if(D)
			Log.d(TAG, "Obtaining dream list...");
		
		// Only the first row is read; moveToFirst is needed because a new cursor sits before the
		// first row.
		if(cr.getCount() > 0){
			cr.moveToFirst();
			dream = new Dream();
			
			dream.setId(cr.getLong(0));
			dream.setName(cr.getString(3));
			dream.setDateRecorded(new Date(cr.getLong(1)));
			dream.setContent(cr.getString(2));
			dream.setDreamType(cr.getInt(4));
		}
		cr.close();
		
		return dream;
	}
	
	/**
	 * Decide what to do with label, insert, update or delete.
	 * 
	 * @param label label to process, id -1 marks a new label
	 */
	public void processLabel(Label label){
		
		// Id -1 marks a label not yet stored.
		if(label.getId() == -1)
			insertNewLabel(label);
		else
			deleteOrUpdate(label);
	}
	
	/**
	 * Updates custom label. If no value is provided label will be deleted.
	 * 
	 * @param label label to update or delete
	 */
	private void deleteOrUpdate(Label label){
		
		// An existing label with null or empty text is deleted rather than updated.
		if(label.getLabel() == null || "".equals(label.getLabel()))
			deleteLabel(label);
		else {
			ContentValues cv = new ContentValues();
			cv.put("label", label.getLabel());
			db.update("labels", cv, "_id = ?", new String[]{String.valueOf(label.getId())});
		}
	}
	
	/**
	 * Deletes a label and reset all affected dreams if any.
	 * 
	 * @param label label to delete
	 */
	public void deleteLabel(Label label){
		
		// The same id string serves both deletes because dreams store label ids in dream_type;
		// matching dreams go back to -1.
		String[] keyValue = new String[]{String.valueOf(label.getId())};
		db.delete("labels","_id = ?", keyValue);
		
		ContentValues cv = new ContentValues();
		cv.put("dream_type", -1);
		// update dreams if any
		db.update("dream_diary", cv, "dream_type = ?", keyValue);
	}
	
	private void insertNewLabel(Label label){
		
		if(D)
			Log.d(TAG, "Inserting label: " + label.getLabel());
		
		// Blank labels are never inserted.
		if(label.getLabel() == null || "".equals(label.getLabel()))
			return;
		
		// custom label ids start above 100
    	long max = 100;
    	
    	try {
    		SQLiteStatement statement = db.compileStatement("select max(_id) from labels");
    		max = statement.simpleQueryForLong();
    		statement.close();
    		
    		// max(_id) on an empty table gives NULL, read here as 0, so the floor of 100 is
    		// restored.
    		if(max == 0)
    			max = 100;
    	} catch (SQLiteDoneException ex) {
    		// If no row comes back, max stays 100.
    		Log.w(TAG, "No values labels");
    	}
    	
    	ContentValues cv = new ContentValues();
    	cv.put("_id", max + 1);
    	cv.put("label", label.getLabel());
    	db.insert("labels", null, cv);	
	}
}
