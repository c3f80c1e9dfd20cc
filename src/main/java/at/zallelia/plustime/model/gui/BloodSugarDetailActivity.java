/*
 * Screen for adding or editing one blood sugar entry of a person, made of three integer readings
 * (before, after, during), an HbA1c value and a date. onCreate reads the Person and an optional
 * BloodSugar from the intent, fills the fields with '-' marking no reading, and wires validators
 * that report back through setError to allow or block saving. The plus/minus buttons and the save
 * path parse the fields through the get*Value methods into the before/after/during/hba1c fields,
 * where 0 means no reading. The date lives in the shared Calendar cal, which a managed date picker
 * dialog edits and save checks against the current time before it creates or updates the entry and
 * closes the screen.
 */
package at.zallelia.plustime.model.gui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import at.zallelia.plustime.BaseActivity;
import at.zallelia.plustime.R;
import at.zallelia.plustime.model.Person;
import at.zallelia.plustime.model.entities.BloodSugar;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.apache.commons.lang.math.NumberUtils;

public class BloodSugarDetailActivity extends BaseActivity implements Errorable{
	private static final String TAG = BloodSugarDetailActivity.class.getSimpleName();
	private static final boolean D = false;
	
	/**
	 * Formats the date shown in tvDate as day.month.year, both when the screen opens and after
	 * each date change.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMAN);
	
	private static final int DIALOG_ID_CONFIRM_DELETE = 1000;
	private static final int DIALOG_ID_DATE = 1001;
	private static final int DIALOG_ID_DATETIME_FUTURE = 1003;
	
	/**
	 * Date of the entry. It starts as now for a new entry or as the stored date. The date picker
	 * only changes year, month and day, so the time of day it started with is kept for the check
	 * in validate.
	 */
	private Calendar cal;
	private TextView tvDate;
	private EditText etBefore;
	private EditText etAfter;
	private EditText etDuring;
	private EditText etHbA1c;
	private Button btnSave;
	
	/**
	 * Scratch values filled by the get*Value methods just before use; 0 stands for no reading,
	 * matching the '-' shown in the fields.
	 */
	private int before = 0;
	private int after = 0;
	private int during = 0;
	private float hba1c = 0f;
	
	/**
	 * Entry being edited, or null when adding; save assigns the newly created entry here.
	 */
	private BloodSugar bs;

	private boolean isError = false;
	
	private Person person;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bloodsugar_detail);
		
    	// The intent must carry a Person, since its diabetes type is read below; the BloodSugar
    	// extra is optional and its absence selects add mode.
    	this.person = (Person) getIntent().getSerializableExtra(Person.EXTRA_PERSON);		
		this.bs = (BloodSugar) getIntent().getSerializableExtra(BloodSugarListActivity.EXTRA_ITEM);
		
		tvDate = (TextView)findViewById(R.id.bs_date);
		etBefore = (EditText)findViewById(R.id.bs_before);
		etAfter = (EditText)findViewById(R.id.bs_after);
		etDuring = (EditText)findViewById(R.id.bs_during);
		etHbA1c = (EditText)findViewById(R.id.bs_hba1c);
		
		setListeners();
		
		btnSave = (Button)findViewById(R.id.btn_save);
		
		enableHelp(false);
		enableSave(true);
		// Delete is tied to an existing entry having been passed in.
		enableDelete(bs != null);
		enableCancel(true);
		
		if(bs == null) {
			cal = Calendar.getInstance();
			setTitle(R.string.bs_detail_titel_add);
			
			tvDate.setText(DATE_FORMAT.format(cal.getTime()));
			etBefore.setText("-");
			etAfter.setText("-");
			etDuring.setText("-");
			etHbA1c.setText("-");
		} else {
			setTitle(R.string.bs_detail_titel_edit);
			
			cal = Calendar.getInstance();
			cal.setTime(bs.date);
			
			tvDate.setText(DATE_FORMAT.format(bs.date));
			// Zero readings are shown as '-', the same placeholder the parsers turn back into 0.
			etBefore.setText(bs.before > 0 ? ""+bs.before : "-");
			etAfter.setText(bs.after > 0 ? ""+bs.after : "-");
			etDuring.setText(bs.during > 0 ? ""+bs.during : "-");
			// Locale.GERMAN writes a decimal comma, so 6.5 becomes "6,50"; getHbA1cValue swaps the
			// comma back to a dot before parsing.
			etHbA1c.setText(bs.hba1c > 0f ? String.format(Locale.GERMAN, "%.2f", bs.hba1c) : "-");
		}
		
		setLayoutOnDiabetesType(person.diabetesType);
		
		// Keeps the soft keyboard closed when the screen opens.
		getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
	// the "during" input is only shown for diabetes type 2
	private void setLayoutOnDiabetesType(int diabetesType) {
		TextView tvDetailDuring = (TextView)findViewById(R.id.tv_detail_during);
		ImageButton ibDuringPlus = (ImageButton) findViewById(R.id.plus_during);
		ImageButton ibDuringMinus = (ImageButton) findViewById(R.id.minus_during);
		TextView tvInputDuring = (TextView)findViewById(R.id.bs_during);
		
		boolean show = diabetesType == Person.DIABETES_TYPE_2;
		
		tvDetailDuring.setVisibility(show ? View.VISIBLE : View.GONE);
		ibDuringPlus.setVisibility(show ? View.VISIBLE : View.GONE);
		ibDuringMinus.setVisibility(show ? View.VISIBLE : View.GONE);
		
		tvInputDuring.setVisibility(show ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Each field gets one validator as its text watcher and the same validator inside its focus
	 * listener. All four share the single error TextView and receive this activity as the
	 * Errorable callback. HbA1c uses its own validator class.
	 */
	private void setListeners() {
	    TextView tvError = (TextView)findViewById(R.id.txt_error);
	    
	    InputValidator iVBefore = new InputValidator(R.string.bs_detail_before, tvError, etBefore, this);
        this.etBefore.addTextChangedListener(iVBefore);
        this.etBefore.setOnFocusChangeListener(new EmptyTextFocusListener(R.string.bs_detail_before, tvError, iVBefore, this));
        
        InputValidator iVAfter = new InputValidator(R.string.bs_detail_after, tvError, etAfter, this);
        this.etAfter.addTextChangedListener(iVAfter);
        this.etAfter.setOnFocusChangeListener(new EmptyTextFocusListener(R.string.bs_detail_after, tvError, iVAfter, this));
        
        InputValidator iVDuring = new InputValidator(R.string.bs_detail_during, tvError, etDuring, this);
        this.etDuring.addTextChangedListener(iVDuring);
        this.etDuring.setOnFocusChangeListener(new EmptyTextFocusListener(R.string.bs_detail_during, tvError, iVDuring, this));
        
        HbA1cInputValidator iVHbA1c = new HbA1cInputValidator(R.string.bs_detail_hba1c, tvError, etHbA1c, this);
        this.etHbA1c.addTextChangedListener(iVHbA1c);
        this.etHbA1c.setOnFocusChangeListener(new EmptyTextFocusListener(R.string.bs_detail_hba1c, tvError, iVHbA1c, this));
	}
	
	public void onClickDate(View v) {
		showDialog(DIALOG_ID_DATE);
	}
	
	private void getBeforeValue() {
		String valueStr = etBefore.getText().toString();
		
		// An empty or "-" field means no reading: 0.
		before = 0;
		if(!TextUtils.isEmpty(valueStr) && !valueStr.equals("-")) {
			// too long for an int: the validator shows it out of range, no reading
			before = NumberUtils.toInt(valueStr, 0);
		}
	}
	
	private void getAfterValue() {
		String valueStr = etAfter.getText().toString();
		
		after = 0;
		if(!TextUtils.isEmpty(valueStr) && !valueStr.equals("-")) {
			// too long for an int: the validator shows it out of range, no reading
			after = NumberUtils.toInt(valueStr, 0);
		}
	}
	
	private void getDuringValue() {
		String valueStr = etDuring.getText().toString();
		
		during = 0;
		if(!TextUtils.isEmpty(valueStr) && !valueStr.equals("-")) {
			// too long for an int: the validator shows it out of range, no reading
			during = NumberUtils.toInt(valueStr, 0);
		}
	}
	
	private void getHbA1cValue() {
		// Accepts both "6,5" and "6.5", since Float.parseFloat only reads a dot.
		String valueStr = etHbA1c.getText().toString().replace(",", ".");
		
		hba1c = 0f;
		if(!TextUtils.isEmpty(valueStr) && !valueStr.equals("-")) {			
			hba1c = Float.parseFloat(valueStr);
		}
	}
	
	public void onClickBeforePlus(View v) {
		getBeforeValue();
		
		// An empty field starts from 90: 89 is incremented to 90. The minus buttons reach the same
		// start by decrementing 91.
		if(before == 0) before = 89; 
		
		etBefore.setText(""+(++before));
	}
	
	public void onClickAfterPlus(View v) {
		getAfterValue();
		
		if(after == 0) after = 89;
		
		etAfter.setText(""+(++after));
	}
	
	public void onClickDuringPlus(View v) {
		getDuringValue();
		
		if(during == 0) during = 89;
		
		etDuring.setText(""+(++during));
	}
	
	public void onClickBeforeMinus(View v) {
		getBeforeValue();
		
		// Same start as the plus button: 91 - 1 = 90.
		if(before == 0) before = 91; 
		
		etBefore.setText(""+(--before));
	}
	
	public void onClickAfterMinus(View v) {
		getAfterValue();
		
		if(after == 0) after = 91;
		
		etAfter.setText(""+(--after));
	}
	
	public void onClickDuringMinus(View v) {
		getDuringValue();
		
		if(during == 0) during = 91;
		
		etDuring.setText(""+(--during));
	}
	
	public void onClickSave(View v) {
		save();
	}
	
	@Override
	public void onSave(View v) {
		save();
	}
	
	@Override
	public void onDelete(View v) {
		showDialog(DIALOG_ID_CONFIRM_DELETE);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		String dialogMsg = getString(R.string.dialog_confirm_delete);
		
		AlertDialog.Builder builder = null;
		
		switch(id) {
		case DIALOG_ID_CONFIRM_DELETE:
			builder = new AlertDialog.Builder(this)
			.setTitle(dialogMsg)
			.setPositiveButton(android.R.string.ok,
				new Dialog.OnClickListener() {
			       public void onClick(DialogInterface dialog, int which) {
			    	   // Removes the stored entry and closes the screen without saving.
			    	   bs.delete();
			           dialog.dismiss();
			           BloodSugarDetailActivity.this.finish();
			       }
			    })
			.setNegativeButton(android.R.string.cancel, new Dialog.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			break;
		case DIALOG_ID_DATE:
			return new DatePickerDialog(this, dateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
		case DIALOG_ID_DATETIME_FUTURE:
			builder = new AlertDialog.Builder(this)
					.setTitle(R.string.bp_detail_date_time_future_error_title)
					.setMessage(R.string.bp_detail_date_time_future_error_msg)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			break;
		}
		
		return (builder != null) ? builder.create() : super.onCreateDialog(id);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch(id) {
		case DIALOG_ID_DATE:
			((DatePickerDialog)dialog).updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
			return;
		}
		super.onPrepareDialog(id, dialog);
	}
	
	private void updateAllValues() {
		getBeforeValue();
		getAfterValue();
		getDuringValue();
		getHbA1cValue();
	}
	
	/**
	 * A future date aborts the save: the warning is shown, cal is reset to the current moment and
	 * displayed, and the user must press save again. Otherwise the fields are parsed and either a
	 * new entry is created for the person or the existing one is overwritten, then it is saved and
	 * the screen finishes.
	 */
	private void save() {
		if(!validate()) {
			showDialog(DIALOG_ID_DATETIME_FUTURE);
			cal = Calendar.getInstance();
			updateDisplayDate();
		} else {
			updateAllValues();
			
			if(bs == null) {
				bs = BloodSugar.create(cal.getTime(),
						before, after, during, hba1c, person);
			} else {
				bs.date = cal.getTime();
				bs.before = before;
				bs.after = after;
				bs.during = during;
				bs.hba1c = hba1c;
			}
			bs.save();
			finish();
		}
	}
	
	// the selected date must not lie in the future
	private boolean validate() {
		// The check is strictly earlier than now. Picking tomorrow always fails, while picking
		// today passes only if the time of day kept in cal has already passed.
		return cal.before(Calendar.getInstance());
	}
	
	@Override
	public boolean isError() {
		return isError;
	}

	@Override
	public void setError(boolean isError) {
		// The validators call this with the field state. While an error is set, both the in-layout
		// save button and the base activity's save action are disabled.
		this.isError = isError;
	    btnSave.setEnabled(!isError);
		enableSave(!isError);
	}
	
	private final DatePickerDialog.OnDateSetListener dateSetListener =
			 new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// Only the date parts change; hour and minute stay as they were.
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, monthOfYear);
			cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			updateDisplayDate();
		}
	};
	
	private void updateDisplayDate() {
		tvDate.setText(DATE_FORMAT.format(cal.getTime()));
	}
}
