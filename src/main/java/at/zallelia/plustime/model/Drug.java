package at.zallelia.plustime.model;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import at.zallelia.plustime.R;
import at.zallelia.plustime.model.marshalling.AbstractMarshallingEntity;
import at.zallelia.plustime.model.marshalling.IMarshalling;
import at.zallelia.plustime.model.util.GermanComparator;
import at.zallelia.plustime.model.util.PlustimeDatabase;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Comparator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.CompareToBuilder;


/**
 * Class to represent a Drug model.
 */
public class Drug extends AbstractMarshallingEntity implements Serializable,
		Comparable<Drug>, IMarshalling{

	private static final boolean D = false;
	private static final String TAG = Drug.class.getSimpleName();

	private static final long serialVersionUID = 1L;
	public static final String EXTRA_ID = Drug.class.getSimpleName() + ".ID";

	/** Drug units which are allowed. */
	public static final int DRUG_UNIT_MG = 0;
	public static final int DRUG_UNIT_ML = 1;
	public static final int DRUG_UNIT_MKG = 2;
	public static final int DRUG_UNIT_DROP = 3;


	/**
	 * Table Drug.
	 */
	public static final String TABLE_NAME = "drug";

	public static final String ID = "_id";
	public static String ID_DRUG = "ID_DRUG";
	public static final String NAME = "drug_name";
	public static final String PIC = "pic";
	public static final String PIC_URI = "pic_uri";

	public static String AMYLUM = "amylum";
	public static String UNIT = "unit";
	public static String DISPLAY_NAME = "displayName";

	public static final String SQL_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + 
			// Primary key.
			"(" + ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			// Name column,
			NAME + " TEXT NOT NULL, " +
			// Picture column. as blob and picture uri
			PIC + " BLOB, " +
			PIC_URI + " TEXT, " +
			// for an unique search
			AMYLUM + " TEXT, " +
			UNIT + " INTEGER" + ");";

	public static final String SQL_DROP = "DROP TABLE IF EXISTS " + TABLE_NAME;

	public static final String SQL_DELETE = "DELETE FROM " + TABLE_NAME;

	/**
	 * Columns of table Drug.
	 */
	public static final String[] ALL_COLUMNS = {
		TABLE_NAME + "." + ID, 
		TABLE_NAME + "." + ID + " AS " + ID_DRUG, 
		TABLE_NAME + "." + NAME,
		TABLE_NAME + "." + PIC, 
		TABLE_NAME + "." + PIC_URI,
		TABLE_NAME + "." + AMYLUM,
		TABLE_NAME + "." + UNIT
	};

	/**
	 * Columns of table Drug including the concat name.
	 */
	public static final String[] NAME_COLUMNS = {
		TABLE_NAME + "." + ID, 
		TABLE_NAME + "." + NAME + " || ';' || "
		+ TABLE_NAME + "." + AMYLUM + " || ';' || "
		+ TABLE_NAME + "." + UNIT + " AS " + DISPLAY_NAME
	};



	/**
	 * Where clause for primary column of the table {@link #TABLE_NAME}.
	 */
	public static final String WHERE_ID = TABLE_NAME + "." + ID + " = ?";

	/**
	 * Bind the arguments in this order: name, amylum, then unit as a string.
	 */
	public static final String WHERE_NAME_AMYLUM_UNIT = TABLE_NAME + "." + NAME + " = ? AND " + TABLE_NAME+"."+AMYLUM
			+" = ? AND " + TABLE_NAME+"." + UNIT +" = ?";
	/**
	 * Order by clause for all columns of the {@link #TABLE_NAME}.
	 */
	public static final String ORDER_BY = TABLE_NAME + "." + NAME + ", " + TABLE_NAME+"."+AMYLUM;

	public String amylum = "";
	/**
	 * The defaults hold only for objects built in code. The cursor constructor overwrites both
	 * with the column values, which may be null for amylum.
	 */
	public int unit = DRUG_UNIT_ML;

	/** Primary key. */
	public long id;
	/** Name of the drug.  */
	public String name;
	/** An image icon */
	public Bitmap pic;
	/** Uri where the image comes from
	 *  the pic field is filled with the image
	*/
	public Uri picUri;
	/** Id of the import this drug belongs to. */
	public long importId;


	public Drug() {

	}

	public Drug(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public Drug(Cursor c) {
		// Reads the id through the ID_DRUG alias, so the cursor must come from a query using
		// ALL_COLUMNS. A cursor that only has the plain _id column gives index -1 here.
		this.id = c.getLong(c.getColumnIndex(ID_DRUG));
		this.name = c.getString(c.getColumnIndex(Drug.NAME));
		byte[] picData = c.getBlob(c.getColumnIndex(Drug.PIC));

		if (picData != null) {
			this.pic = BitmapFactory.decodeByteArray(picData, 0,picData.length);
		}

		String picUriString = c.getString(c.getColumnIndex(Drug.PIC_URI));
		if (picUriString != null) {
			this.picUri = Uri.parse(picUriString);
		}
		this.amylum = c.getString(c.getColumnIndex(Drug.AMYLUM));
		this.unit = c.getInt(c.getColumnIndex(Drug.UNIT));
	}

	public byte[] picToByte() {
		byte[] bytes = null;
		if (this.pic != null) {
			// Picture is set -> convert it.
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			// Always PNG at quality 100. Returns null when there is no picture or when compression
			// fails.
			boolean result = pic.compress(Bitmap.CompressFormat.PNG, 100, bao);
			if (result) {
				bytes = bao.toByteArray();
				try {
					bao.close();
				} catch (IOException ignore) {
					Log.e(TAG, ignore.getMessage(), ignore);
				}
			}
		}
		return bytes;
	}

	@Override
	public int compareTo(Drug drug) {
		// Orders by name alone. Drugs that differ only in amylum or unit compare as 0, while
		// equals treats them as different.
		Comparator<String> comp = new GermanComparator();
		return new CompareToBuilder().append(this.name, drug.name, comp)
				.toComparison();
	}

	@Override
	public String toString() {
		return "Drug [id=" + id + ", name=" + name + ", pic=" + pic
				+ ", picUri=" + picUri + "]";
	}

	public String idAsString() {
		return String.valueOf(this.id);
	}

	public String[] getWhereArgsId() {
		return new String[] { idAsString() };
	}

	public String importIdAsString() {
		return String.valueOf(this.importId);
	}

	public String[] getWhereArgsImportId() {
		return new String[]{importIdAsString()};
	}


	/**
	 * Returns amylum and unit as one string
	 */
	public String getAmylumWithUnit(Context context){
		String[] unitArray = context.getResources().getStringArray(R.array.unit_array);
		String amylumWithUnit = " ";
		if(StringUtils.isNotBlank(amylum)){
			amylumWithUnit += amylum+" ";
		}
		// The unit must be a valid index into R.array.unit_array, or this throws. For example,
		// amylum "500" with unit 0 gives " 500 " followed by unitArray[0], with a leading space.
		amylumWithUnit += unitArray[unit];
		// If amylum is blank, nothing is shown unless the unit is drops. Drops show the unit
		// alone, for example " " followed by unitArray[3].
		if(StringUtils.isBlank(amylum) && unit != DRUG_UNIT_DROP){
			return "";
		}
		return amylumWithUnit;
	}


	/**
	 * Delete this instance of the Drug from the DB.
	 *
	 * @param as The current Activity (context) to query with and to show the toasts on.
	 * @param showToast whether to show a toast with the result.
	 */
	public void delete(Activity as, boolean showToast) {
		SQLiteDatabase db = PlustimeDatabase.getInstance(as).getDatabase();
		try {
			Cursor c = db.query("doses", Dose.ALL_COLUMNS, Dose.WHERE_DRUG_ID, this.getWhereArgsId(),
					null, null, null);
			as.startManagingCursor(c);
			// The drug row is removed only when no dose references its id. Otherwise the row and
			// the id stay unchanged.
			if(!c.moveToNext()){
				// no doses linked to this drug, we can delete the drug.
				db.delete(TABLE_NAME, WHERE_ID, this.getWhereArgsId());
				if (showToast) {
					Toast.makeText(as, R.string.delete_drug_successfully,
							Toast.LENGTH_SHORT).show();
				}
				// -1 marks a successful delete for isDeleted(). This is the only place it is set,
				// so the error paths keep the old id.
				this.id = -1;
			}else{
				// drug has assigned doses, don't delete it
				if(showToast){
					Toast.makeText(as, R.string.delete_drug_error_doses,
							Toast.LENGTH_LONG).show();
				}
			}

		} catch (Exception e) {
			Log.e(TAG, e.getMessage(), e);
			if (showToast) {
				  Toast.makeText(as, R.string.delete_drug_error, Toast.LENGTH_LONG)
				  .show();
			}
		}
	}

	/**
	 * Do not use this method every time, only when you need to know wether you
	 * deleted this drug or not.
	 *
	 * @return true if you deleted this drug in the db, otherwise false.
	 */
	public boolean isDeleted() {
		return this.id == -1;
	}

	public static class DrugComparator implements Comparator<Drug> {

		@Override
		public int compare(Drug o1, Drug o2) {
			// CompareToBuilder sends two non-null Drugs to compareTo and sorts a null before a
			// non-null.
			return new CompareToBuilder().append(o1, o2).toComparison();
		}
	}

	@Override
	protected Map<String, String> getAttributesForStatement(Map<String, String> properties) {
		properties = this.getIdentifiers(properties);
		return properties;
	}

	@Override
	protected Map<String, String> getIdentifiers(Map<String, String> properties) {
		// This is the same name, amylum and unit triple used by WHERE_NAME_AMYLUM_UNIT, equals and
		// hashCode.
		properties.put(Drug.NAME, this.name);
		properties.put(Drug.AMYLUM, this.amylum);
		properties.put(Drug.UNIT, String.valueOf(this.unit));
		return properties;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Covers exactly the fields equals compares. id, pic and picUri are left out, so stored
		// and unsaved copies match.
		result = prime * result + ((amylum == null) ? 0 : amylum.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result + unit;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Drug other = (Drug) obj;
		if (amylum == null) {
			if (other.amylum != null)
				return false;
		} else if (!amylum.equals(other.amylum))
			return false;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (unit != other.unit)
			return false;
		return true;
	}

}
