package at.zallelia.plustime;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import at.zallelia.plustime.model.Day;
import at.zallelia.plustime.model.Dose;
import at.zallelia.plustime.model.Taking;
import at.zallelia.plustime.model.util.DaytimeUtil.Daytime;
import at.zallelia.plustime.model.util.PlustimeDatabase;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Adapter for the doses still to take today, grouped by daytime. Each row can confirm its dose as
 * taken for its daytime.
 */
class TodayDrugListAdapter extends SimpleExpandableListAdapter {

	private static final String TAG = TodayDrugListAdapter.class.getSimpleName();

	private static final boolean D = false;

	/** Amount keys of the child maps, in Daytime order. */
	private static final String[] AMOUNT_KEYS = { Dose.AMOUNT_MORNING, Dose.AMOUNT_NOON,
			Dose.AMOUNT_EVENING, Dose.AMOUNT_NIGHT };

	/** Taken columns of the takings table, in Daytime order. */
	private static final String[] TAKEN_COLUMNS = { Taking.TAKEN_MORNING, Taking.TAKEN_NOON,
			Taking.TAKEN_EVENING, Taking.TAKEN_NIGHT };

	private DayOverviewUnconfirmedActivity activity;

	public TodayDrugListAdapter(DayOverviewUnconfirmedActivity activity,
			List<? extends Map<String, ?>> groupData, int groupLayout, String[] groupFrom,
			int[] groupTo, List<? extends List<? extends Map<String, ?>>> childData,
			int childLayout, String[] childFrom, int[] childTo) {
		super(activity, groupData, groupLayout, groupFrom, groupTo, childData, childLayout,
				childFrom, childTo);
		this.activity = activity;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		// The drug name is bound by the superclass.
		View v = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);

		@SuppressWarnings("unchecked")
		final Map<String, Object> child = (Map<String, Object>) getChild(groupPosition, childPosition);
		final Daytime daytime = (Daytime) child.get("daytime");

		// Without a stored picture the thumbnail is loaded from the media id at the end of the
		// URI, as in DrugListAllAdapter, and kept in the child map.
		Bitmap pic = (Bitmap) child.get("pic");
		Uri picUri = (Uri) child.get("pic_uri");
		if (pic == null && picUri != null && StringUtils.isNotBlank(picUri.toString())) {
			try {
				long picId = Long.parseLong(picUri.getLastPathSegment());
				pic = MediaStore.Images.Thumbnails.getThumbnail(activity.getContentResolver(), picId,
						MediaStore.Images.Thumbnails.MICRO_KIND, null);
				child.put("pic", pic);
			} catch (NumberFormatException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		// Also clears the picture of a recycled row.
		((ImageView) v.findViewById(R.id.pic)).setImageBitmap(pic);

		TextView tvDose = (TextView) v.findViewById(R.id.doses);
		tvDose.setText((String) child.get(AMOUNT_KEYS[daytime.ordinal()]));

		// The taking time is missing from the map for TakingTime.NONE.
		CharSequence takingTime = (CharSequence) child.get(Dose.TAKINGTIME);
		TextView tvTakingTime = (TextView) v.findViewById(R.id.taking_time);
		tvTakingTime.setText(takingTime);
		tvTakingTime.setVisibility(takingTime != null ? View.VISIBLE : View.GONE);

		String notes = (String) child.get(Dose.NOTES);
		TextView tvInfo = (TextView) v.findViewById(R.id.dose_info);
		tvInfo.setText(notes);
		tvInfo.setVisibility(!TextUtils.isEmpty(notes) ? View.VISIBLE : View.GONE);

		v.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				confirmTaken((Long) child.get("persons._id"), (Long) child.get(Dose.ID), daytime);
				// Rebuilds the list, so the confirmed row drops out.
				activity.fillList();
			}
		});

		return v;
	}

	/**
	 * Marks the dose as taken at the daytime in today's taking. Each person has a single days
	 * row, which DayOverviewActivity moves to today.
	 */
	private void confirmTaken(long personId, long doseId, Daytime daytime) {
		if (D) Log.d(TAG, "confirmTaken " + personId + " " + doseId + " " + daytime);
		SQLiteDatabase db = PlustimeDatabase.getInstance(activity).getDatabase();
		Cursor c = db.query(Day.TABLE_NAME, Day.ALL_COLUMNS, Day.WHERE_CLIENT_ID,
				PlustimeDatabase.toStringArray(personId), null, null, null);
		try {
			if (c.moveToNext()) {
				ContentValues values = new ContentValues();
				values.put(TAKEN_COLUMNS[daytime.ordinal()], true);
				db.update(Taking.TABLE_NAME, values, Taking.WHERE_DAY_ID_DOSE_ID, new String[] {
						c.getString(c.getColumnIndex(Day.ID)), String.valueOf(doseId) });
			}
		} finally {
			c.close();
		}
	}
}
