package at.zallelia.plustime.model;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import at.zallelia.plustime.model.util.PlustimeDatabase;

import java.util.Date;

/**
 * Class to represent Import models.
 */
public class Import {
	
  private static final boolean D = false;
  private static final String LOG_TAG = Import.class.getSimpleName();
  
  /** Table imports. */
  public static final String TABLE_NAME = "imports";
  /** Primary key. */
  public static final String ID = BaseColumns._ID;
  /** Linking the imported with the tag */
  public static final String TAG = "tag";
  /** Column date*/
  public static final String DATE = "date";
  
  public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + 
      // Primary key.
      "(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
      // tag
      TAG + " TEXT, " +
      // date
      DATE + " INTEGER" +
      ");";
  public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

  public static final String SQL_DELETE = "DELETE FROM " + TABLE_NAME;
  
  /** Columns of table imports. */
  public static final String[] ALL_COLUMNS = { 
    TABLE_NAME + "." + ID,
    TABLE_NAME + "." + TAG,
    TABLE_NAME + "." + DATE
  };
  
  /** Where clause for primary column. */
  public static final String WHERE_ID = TABLE_NAME + "." + ID + " = ?";
  
  /** Where clause for tag column. */
  public static final String WHERE_TAG = TABLE_NAME + "." + TAG + " = ?";
  
  /** Order by clause for tag. */
  public static final String ORDER_BY = TABLE_NAME + "." +TAG;

  /** Primary key. */
  public long id;
  /** Tag for the import */
  public String tag;
  /** Date of import */
  public Date date;
  
  public Import() {
  }
  
  public Import(Cursor c) {
    this.id = c.getLong(c.getColumnIndex(ID));
    this.tag = c.getString(c.getColumnIndex(TAG));
    // The date column stores epoch milliseconds as an INTEGER.
    this.date = new Date(c.getLong(c.getColumnIndex(DATE)));
  }

  @Override
  public String toString() {
    return "Import [id=" + id
        + ", tag=" + tag + ", date=" + date + "]";
  }
  
  public String idAsString() {
    return String.valueOf(this.id);
  }

  public String[] getWhereArgsId() {
    return new String[] { idAsString() };
  }
  
  /**
   * Loads the Import assigned to given ID from the database.
   * 
   * @param id Primary Key of Import.
   * @param as The current Activity (context) to query with.
   * 
   * @return Loaded Import instance or null if the import with given ID not found.
   */
  public static Import load(long id, Activity as) {
    SQLiteDatabase db = PlustimeDatabase.getInstance(as).getDatabase();

    Cursor c = db.query(Import.TABLE_NAME, Import.ALL_COLUMNS, 
        Import.WHERE_ID, PlustimeDatabase.toStringArray(id), null, null, null);
    // The cursor is handed to the Activity to manage, so it is not closed here.
    as.startManagingCursor(c);
    if (c.moveToNext()) {
      return new Import(c);
    }
    else {
      // A missing id is not an error; callers have to handle null.
      return null;
    }
  }
  
 /**
  * Delete this instance of the Import and all persons linked to it from the DB.
  * 
  * @param as The current Activity (context) to query with.
  */
 public void delete(Activity as) {
   SQLiteDatabase db = PlustimeDatabase.getInstance(as).getDatabase();
   
   //delete all persons that linked to this import
   Cursor c = db.query("persons", Person.ALL_COLUMNS,
       "persons.import_id = ?", this.getWhereArgsId(), null, null, null);
   // The Activity now owns the cursor's lifecycle, so it is not closed here.
   as.startManagingCursor(c);
       
   // There is no try/catch here. If one person fails to delete, the exception propagates, and the
   // persons already deleted stay deleted while the import row remains.
   while (c.moveToNext()) {
     Person person = new Person(c);
     person.delete(as, false, false);
   }
   
   //delete this import
   db.delete(TABLE_NAME, WHERE_ID, this.getWhereArgsId());
   
   // -1 marks this instance as deleted. AUTOINCREMENT ids are positive, so where-args built from
   // it match no row.
   this.id = -1;
 }

}
