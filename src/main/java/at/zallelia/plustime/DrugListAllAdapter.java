/*
 * Builds one list row per Dose for a person's medication overview, showing the drug name with its
 * amylum unit, a thumbnail cached on the Drug, optional notes, the four daytime amounts and a row
 * of weekday check boxes. A tap opens DrugActivity for the dose, and a long press offers edit or
 * delete. A confirmed delete removes the dose and asks the hosting DayOverviewAllActivity to
 * reload through showDrugs. The seven check box fields are shared between getView and
 * setRecurrenceCheckboxes and point at the row being built, so setRecurrenceCheckboxes only makes
 * sense while getView is filling a row.
 */
package at.zallelia.plustime;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import at.zallelia.plustime.model.Dose;
import at.zallelia.plustime.model.Drug;
import at.zallelia.plustime.model.Person;
import at.zallelia.plustime.model.util.DaytimeUtil;

import java.util.Calendar;

import org.apache.commons.lang.StringUtils;

/**
 * Adapter to display the medication list for a person.
 */
class DrugListAllAdapter extends ArrayAdapter<Dose> {

	private static final String TAG = DrugListAllAdapter.class.getSimpleName();

	private static final boolean D = false;

	private Person person;

	/**
	 * The same object as the constructor's context, cast; used to build the notes dialog and to
	 * refresh the list after a delete.
	 */
	private DayOverviewAllActivity activity;

	/**
	 * Rebound by every getView call to that row's boxes; setRecurrenceCheckboxes writes through
	 * these fields.
	 */
	private CheckBox cbDsMo, cbDsTu, cbDsWe, cbDsTh, cbDsFr, cbDsSa, cbDsSu;

	public DrugListAllAdapter(Context context, int textViewResourceId, Person person) {
		// This ArrayAdapter constructor starts with an empty item list, so doses must be added by
		// the caller.
		super(context, textViewResourceId);

		this.person = person;
		// The cast throws ClassCastException if the adapter is created from any context other than
		// a DayOverviewAllActivity.
		this.activity = (DayOverviewAllActivity) context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater layoutInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A fresh row is inflated on every call and convertView is not reused, so no state from an
		// earlier row carries over.
		View v = layoutInflater.inflate(R.layout.day_overview_listitem_all, null);

		final Dose dose = getItem(position);
		final Drug drug = dose.drug;

		TextView tvName = (TextView) v.findViewById(R.id.med_name);
		String drugName = new StringBuilder().append(drug.name).append(
				drug.getAmylumWithUnit(activity)).toString();
		tvName.setText(drugName);

		final ImageView ivPic = (ImageView) v.findViewById(R.id.pic);
		// The thumbnail is loaded once per Drug object and kept in drug.pic; later rows for the
		// same Drug skip the lookup. The URI's last path segment must be a numeric MediaStore
		// image id, e.g. ".../images/media/42" gives 42; anything else is logged and the row keeps
		// the layout's default image.
		if (drug.pic == null && drug.picUri != null
				&& StringUtils.isNotBlank(drug.picUri.toString())) {
			try {

				long picId = Long.parseLong(drug.picUri.getLastPathSegment());

				Bitmap pic = MediaStore.Images.Thumbnails.getThumbnail(v.getContext()
						.getContentResolver(), picId, MediaStore.Images.Thumbnails.MICRO_KIND,
						null);

				drug.pic = pic;
			} catch (NumberFormatException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
		if (drug.pic != null)
			ivPic.setImageBitmap(drug.pic);

		final String notes = dose.notes;
		TextView tvInfo = (TextView) v.findViewById(R.id.dose_info);
		// Notes appear and become tappable only when non-empty; otherwise the view is removed from
		// the layout with GONE.
		if (!TextUtils.isEmpty(notes)) {
			tvInfo.setText(notes);
			tvInfo.setVisibility(View.VISIBLE);
			tvInfo.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(notes).setCancelable(false).setPositiveButton(
							R.string.close, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							});
					AlertDialog alert = builder.create();
					alert.show();

					// The size is applied to the dialog's window after show(), making the notes
					// dialog fill the screen.
					alert.getWindow().setLayout(WindowManager.LayoutParams.FILL_PARENT,
							WindowManager.LayoutParams.FILL_PARENT);
				}
			});
		} else {
			tvInfo.setText("");
			tvInfo.setVisibility(View.GONE);
		}

		final Context context = v.getContext();

		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				edit(drug, dose, context);
			}
		});

		v.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.actions);
				// Item positions map to actions, 0 to edit and 1 to delete, so the order of
				// drug_master_data_action_array must match this switch.
				builder.setItems(R.array.drug_master_data_action_array,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int item) {
								switch (item) {
								case 0:
									edit(drug, dose, context);
									break;
								case 1:
									showConfirmDeleteDialog(dose, context);
									break;
								}
							}
						});
				AlertDialog alert = builder.create();
				alert.show();

				// Returning true consumes the long press, so the row's plain click listener does
				// not also fire.
				return true;
			}
		});

		TextView tvDoseMorning = (TextView) v.findViewById(R.id.dose_morning);
		tvDoseMorning.setText(dose.amountMorning);

		TextView tvDoseNoon = (TextView) v.findViewById(R.id.dose_noon);
		tvDoseNoon.setText(dose.amountNoon);

		TextView tvDoseEvening = (TextView) v.findViewById(R.id.dose_evening);
		tvDoseEvening.setText(dose.amountEvening);

		TextView tvDoseNight = (TextView) v.findViewById(R.id.dose_night);
		tvDoseNight.setText(dose.amountNight);

		ImageView ivDoseMorningBg = (ImageView) v.findViewById(R.id.dose_morning_background);
		// Each daytime background is drawn at about half opacity (127 of 255).
		ivDoseMorningBg.getBackground().setAlpha(127);

		ImageView ivDoseNoonBg = (ImageView) v.findViewById(R.id.dose_noon_background);
		ivDoseNoonBg.getBackground().setAlpha(127);

		ImageView ivDoseEveningBg = (ImageView) v.findViewById(R.id.dose_evening_background);
		ivDoseEveningBg.getBackground().setAlpha(127);

		ImageView ivDoseNightBg = (ImageView) v.findViewById(R.id.dose_night_background);
		ivDoseNightBg.getBackground().setAlpha(127);

		// The shared fields are pointed at this row's boxes before the recurrence switch writes to
		// them.
		cbDsMo = (CheckBox) v.findViewById(R.id.ds_mo);
		cbDsTu = (CheckBox) v.findViewById(R.id.ds_tu);
		cbDsWe = (CheckBox) v.findViewById(R.id.ds_we);
		cbDsTh = (CheckBox) v.findViewById(R.id.ds_th);
		cbDsFr = (CheckBox) v.findViewById(R.id.ds_fr);
		cbDsSa = (CheckBox) v.findViewById(R.id.ds_sa);
		cbDsSu = (CheckBox) v.findViewById(R.id.ds_su);

		// Any recurrence value other than these two leaves the boxes as the layout defines them.
		switch (dose.recurrence) {
		case Dose.RECURRENCE_PERIODICAL:
			// periodical recurrence: mark the days of the current week that are due
			cbDsMo.setChecked(false);
			cbDsTu.setChecked(false);
			cbDsWe.setChecked(false);
			cbDsTh.setChecked(false);
			cbDsFr.setChecked(false);
			cbDsSa.setChecked(false);
			cbDsSu.setChecked(false);

			// Calendar numbers Sunday 1 to Saturday 7; subtracting 2 gives Monday 0 to Saturday 5,
			// and Sunday's -1 becomes 6, a Monday-based index.
			int currentWeekday = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 2;
			if (currentWeekday == -1)
				currentWeekday = 6;

			int reccurrence = dose.recurrencePeriodicalTimes;

			// i runs from this week's Monday to its Sunday relative to today; on a Wednesday
			// (index 2) it runs from -2 to 4.
			for (int i = -1 * currentWeekday; i < 7 - currentWeekday; i++) {
				long daysInMillis = (long) i * 24 * 60 * 60 * 1000;
				long beginOfCalcMillis = daysInMillis
						+ DaytimeUtil.getCurrentDateNormalized().getTime();

				// Whole days from the start date to the checked day, rounded, so that a 23- or
				// 25-hour day at a daylight saving switch counts as one. Days before the start come
				// out negative, and Java's remainder still gives 0 for multiples.
				// recurrencePeriodicalTimes must not be 0, or the remainder throws
				// ArithmeticException.
				long days = Math.round((beginOfCalcMillis - dose.recurrencePeriodicalStart.getTime()) / 1000.0
						/ 60 / 60 / 24);

				// Example: interval 3 and a start date 4 days before this week's Monday give days
				// 4 to 10 for Monday to Sunday, so only Wednesday (6) and Saturday (9) get
				// checked.
				if (days % reccurrence == 0) {
					// Turns the Monday-based index back into a Calendar constant: Monday becomes 2
					// and Saturday 7, while Sunday comes out as 8 and is wrapped to
					// Calendar.SUNDAY.
					int weekday = currentWeekday + 2 + i;
					if (weekday == 8)
						weekday = Calendar.SUNDAY;

					setRecurrenceCheckboxes(weekday);
				}
			}
			break;
		// The stored per-weekday flags are copied straight onto the boxes.
		case Dose.RECURRENCE_DAY_SELECTION:
			// weekly recurrence: selected weekdays
			cbDsMo.setChecked(dose.recurrenceMondaySelected);
			cbDsTu.setChecked(dose.recurrenceTuesdaySelected);
			cbDsWe.setChecked(dose.recurrenceWednesdaySelected);
			cbDsTh.setChecked(dose.recurrenceThursdaySelected);
			cbDsFr.setChecked(dose.recurrenceFridaySelected);
			cbDsSa.setChecked(dose.recurrenceSaturdaySelected);
			cbDsSu.setChecked(dose.recurrenceSundaySelected);
			break;
		}

		// hide recurrence tablelayout
		if (cbDsMo.isChecked() && cbDsTu.isChecked() && cbDsWe.isChecked()
				&& cbDsTh.isChecked() && cbDsFr.isChecked() && cbDsSa.isChecked()
				&& cbDsSu.isChecked())
			v.findViewById(R.id.tl_weekly).setVisibility(View.GONE);

		return v;
	}

	/**
	 * Only ever sets a box to checked and never clears one, so the caller must reset all boxes
	 * first; values that are not Calendar weekday constants change nothing.
	 */
	private void setRecurrenceCheckboxes(int weekday) {
		switch (weekday) {
		case Calendar.MONDAY:
			cbDsMo.setChecked(true);
			break;
		case Calendar.TUESDAY:
			cbDsTu.setChecked(true);
			break;
		case Calendar.WEDNESDAY:
			cbDsWe.setChecked(true);
			break;
		case Calendar.THURSDAY:
			cbDsTh.setChecked(true);
			break;
		case Calendar.FRIDAY:
			cbDsFr.setChecked(true);
			break;
		case Calendar.SATURDAY:
			cbDsSa.setChecked(true);
			break;
		case Calendar.SUNDAY:
			cbDsSu.setChecked(true);
			break;
		}
	}

	/**
	 * Passes the person's id as "_id" and the dose id under "doses." plus Dose.ID; the activity is
	 * started from the adapter's own context.
	 */
	private void edit(Drug drug, Dose dose, Context context) {
		Intent i = new Intent(context, DrugActivity.class);
		i.putExtra("_id", person.id);
		i.putExtra("doses." + Dose.ID, dose.id);

		getContext().startActivity(i);
	}

	/**
	 * On yes, the dose is deleted before showDrugs runs, so the reloaded list no longer contains
	 * it; no only cancels the dialog.
	 */
	private void showConfirmDeleteDialog(final Dose dose, final Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(R.string.delete_dose).setCancelable(false).setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dose.delete(context, true);
						activity.showDrugs();
						dialog.dismiss();
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
