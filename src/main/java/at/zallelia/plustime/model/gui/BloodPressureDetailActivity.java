/*
 * Shows one blood pressure reading for adding or editing. With no reading in the intent it starts
 * from the current time and the default values 120, 80 and 60; otherwise it loads the reading's
 * date, values and note. The cal field holds the chosen date and time: the pickers write into it
 * and the two labels are redrawn from it. Plus and minus buttons first parse the field text into
 * the matching int field and then step it. Saving copies cal and the parsed values into a new or
 * the existing reading, but only when cal lies before the present moment; setError turns the save
 * controls off while an error is set.
 */
package at.zallelia.plustime.model.gui;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import at.zallelia.plustime.BaseActivity;
import at.zallelia.plustime.R;
import at.zallelia.plustime.model.Person;
import at.zallelia.plustime.model.entities.BloodPressure;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.lang.math.NumberUtils;

public class BloodPressureDetailActivity extends BaseActivity implements Errorable
{
	private static final boolean D = false;
	private static final String TAG = BloodPressureDetailActivity.class.getSimpleName();
	
	/**
	 * Label patterns, formatted in the default time zone; a reading at five past two in the
	 * afternoon shows as 14:05 in the time label.
	 */
	private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("HH:mm");
	
	/**
	 * IDs for managed dialogs passed to showDialog; onCreateDialog builds each one once per id,
	 * and onPrepareDialog refreshes it on every later show.
	 */
	private static final int DIALOG_ID_CONFIRM_DELETE = 1000;
	private static final int DIALOG_ID_DATE = 1001;
	private static final int DIALOG_ID_TIME = 1002;
	private static final int DIALOG_ID_DATETIME_FUTURE = 1003;
	
	private BloodPressure bp;
	
	private Person person;
	
	/**
	 * Date and time being edited: seeded from the reading or from now, changed by the pickers,
	 * reset to now by a failed save, and stored on a successful save.
	 */
	private Calendar cal;
	private TextView tvDate;
	private TextView tvTime;
	private EditText etNote;
	private EditText etSystolic;
	private EditText etDiastolic;
	private EditText etPuls;
	private Button btnSave;
	/**
	 * Defaults shown for a new reading, then the last values parsed from the fields; an empty or
	 * unparseable field keeps the last value, so save stores that value or these defaults.
	 */
	private int systolic = 120;
	private int diastolic = 80;
	private int puls = 60;
	
	/**
	 * Set only through setError and reported by isError.
	 */
	private boolean isError = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.bloodpressure_detail);
		
		// A missing reading extra means add mode, which decides the title, the delete control and
		// the initial field values below.
		person = (Person)getIntent().getSerializableExtra(Person.EXTRA_PERSON);
		bp = (BloodPressure)getIntent().getSerializableExtra(BloodPressureListActivity.EXTRA_ITEM);
		
		tvDate = (TextView)findViewById(R.id.bp_date);
		tvTime = (TextView)findViewById(R.id.bp_time);
		etNote = (EditText)findViewById(R.id.bp_note);
		etSystolic = (EditText)findViewById(R.id.bp_systolic);
		etDiastolic = (EditText)findViewById(R.id.bp_diastolic);
		etPuls = (EditText)findViewById(R.id.bp_puls);
		// Listeners are attached before the fields are filled, so the setText calls below already
		// pass through the text watchers.
		setListeners();
		
		btnSave = (Button)findViewById(R.id.btn_save);
		
		enableHelp(false);
		enableSave(true);
		enableDelete(bp==null?false:true);
		enableCancel(true);
		
		if(bp==null)
		{
			cal = Calendar.getInstance();
			setTitle(R.string.bp_detail_titel_add);
			tvDate.setText(DATE_FORMAT.format(cal.getTime()));
			tvTime.setText(TIME_FORMAT.format(cal.getTime()));
			etSystolic.setText(systolic+"");
			etDiastolic.setText(diastolic+"");
			etPuls.setText(puls+"");
		}
		else
		{
			setTitle(R.string.bp_detail_titel_edit);
			// The reading's date is copied into a fresh Calendar, so picker changes stay out of bp
			// until save.
			cal = Calendar.getInstance();
			cal.setTime(bp.date);
			tvDate.setText(DATE_FORMAT.format(bp.date));
			tvTime.setText(TIME_FORMAT.format(bp.date));
			
			etNote.setText(bp.description);
			etSystolic.setText(bp.systolic+"");
			etDiastolic.setText(bp.diastolic+"");
			etPuls.setText(bp.puls+"");
		}
		
		// Keeps the soft keyboard hidden when the screen opens, even though the fields are
		// editable.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}	
	
	/**
	 * All three number fields share the one error view. Each field gets a validator for text
	 * changes and a focus listener that wraps that same validator, labelled by the field's name
	 * resource.
	 */
	private void setListeners()
	{
		TextView tvError = (TextView)findViewById(R.id.txt_error);
		InputValidator iVSystolic = new InputValidator(R.string.bp_detail_systolic, tvError, etSystolic, this);
		etSystolic.addTextChangedListener(iVSystolic);
		etSystolic.setOnFocusChangeListener(new EmptyTextFocusListener(R.string.bp_detail_systolic, tvError, iVSystolic, this));
		
		InputValidator iVDiastolic = new InputValidator(R.string.bp_detail_diastolic, tvError, etDiastolic, this);
		etDiastolic.addTextChangedListener(iVDiastolic);
		etDiastolic.setOnFocusChangeListener(new EmptyTextFocusListener(R.string.bp_detail_diastolic, tvError, iVDiastolic, this));
		
		InputValidator iVPuls = new InputValidator(R.string.bp_detail_puls, tvError, etPuls, this);
		etPuls.addTextChangedListener(iVPuls);
		etPuls.setOnFocusChangeListener(new EmptyTextFocusListener(R.string.bp_detail_puls, tvError, iVPuls, this));
	}
	
	/**
	 * The picker opened here is seeded from cal by onPrepareDialog.
	 */
	public void onClickDate(View v)
	{
    	showDialog(DIALOG_ID_DATE);
	}
	
	public void onClickTime(View v)
	{
    	showDialog(DIALOG_ID_TIME);
	}
	
	/**
	 * Parses the field into systolic only when it has text, so the step buttons and save work on
	 * what the user typed.
	 */
	private void getSystolicValue()
	{
		String value = etSystolic.getText().toString();
		if(!TextUtils.isEmpty(value))
		{
			// a lone "-" or a number too long for an int leaves it unchanged, as an empty field
			systolic = NumberUtils.toInt(value, systolic);
		}
	}
	
	private void getDiastolicValue()
	{
		String value = etDiastolic.getText().toString();
		if(!TextUtils.isEmpty(value))
		{
			// a lone "-" or a number too long for an int leaves it unchanged, as an empty field
			diastolic = NumberUtils.toInt(value, diastolic);
		}
	}
	
	private void getPulsValue()
	{
		String value = etPuls.getText().toString();
		if(!TextUtils.isEmpty(value))
		{
			// a lone "-" or a number too long for an int leaves it unchanged, as an empty field
			puls = NumberUtils.toInt(value, puls);
		}
	}
	
	/**
	 * Example: with "118" in the field, the value is read as 118, raised to 119 and written back.
	 * With an empty field, the last known value, say 120, becomes 121. No bound is applied.
	 */
	public void onClickSystolicPlus(View v)
	{
		getSystolicValue();
		++systolic;
		etSystolic.setText(systolic+"");
	}
	
	public void onClickDiastolicPlus(View v)
	{
		getDiastolicValue();
		++diastolic;
		etDiastolic.setText(diastolic+"");
	}
	
	public void onClickPulsPlus(View v)
	{
		getPulsValue();
		++puls;
		etPuls.setText(puls+"");
	}
	
	/**
	 * Mirror of the plus handler; nothing clamps the value, so repeated steps can take it below
	 * zero.
	 */
	public void onClickSystolicMinus(View v)
	{
		getSystolicValue();
		--systolic;
		etSystolic.setText(systolic+"");
	}
	
	public void onClickDiastolicMinus(View v)
	{
		getDiastolicValue();
		--diastolic;
		etDiastolic.setText(diastolic+"");
	}
	
	public void onClickPulsMinus(View v)
	{
		getPulsValue();
		--puls;
		etPuls.setText(puls+"");
	}
	
	public void onClickSave(View v)
	{
		save();
	}
	
	/**
	 * The layout's own save button and the base-class save action both end in save.
	 */
	@Override
	public void onSave(View v)
	{
		save();
	}

	@Override
	public void onDelete(View v)
	{
		showDialog(DIALOG_ID_CONFIRM_DELETE);
	}
	
    /**
     * Each dialog is built once per id; the shared title is used only by the delete confirmation.
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
    	String title = getString(R.string.dialog_confirm_delete);
    	
    	AlertDialog.Builder builder = null;
    	switch (id) 
        {
        case DIALOG_ID_CONFIRM_DELETE:
        	builder = new AlertDialog.Builder(this)
             .setTitle(title)
             .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
             {
                 public void onClick(DialogInterface dialog, int whichButton) 
                 {
                	 // Deletes the stored reading and closes the screen.
                	 bp.delete();
                     dialog.dismiss();
                     finish();
                 }
             })
             .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() 
             {
                 public void onClick(DialogInterface dialog, int whichButton) 
                 {
                     dialog.dismiss();
                 }
             });
        	break;
        case DIALOG_ID_DATE:
            // Month is zero-based as in Calendar, which matches what DatePickerDialog expects;
            // these starting values are replaced by onPrepareDialog on each show.
            return new DatePickerDialog(this, dateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        case DIALOG_ID_TIME:
            // true selects the 24-hour view, which matches the HH:mm label.
            return new TimePickerDialog(this, timeSetListener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), true);
        case DIALOG_ID_DATETIME_FUTURE:        	
        	builder = new AlertDialog.Builder(this)
        	.setTitle(R.string.bp_detail_date_time_future_error_title)
        	.setMessage(R.string.bp_detail_date_time_future_error_msg)
        	.setIcon(android.R.drawable.ic_dialog_alert)
	         .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
	         {
	             public void onClick(DialogInterface dialog, int whichButton) 
	             {
	            	 dialog.dismiss();
	             }
	         });
        	break;
        }
        if(builder!=null)
        {
        	return builder.create();
        }
        return super.onCreateDialog(id);
    }

    /**
     * Managed dialogs are reused, so each show re-seeds the pickers from cal. Without this, a
     * picker would show the value from its first opening instead of the current cal, for example
     * after a failed save has reset cal to now.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) 
    {
		switch (id) 
		{
			case DIALOG_ID_DATE:
				((DatePickerDialog)dialog).updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				break;
			case DIALOG_ID_TIME:
				((TimePickerDialog)dialog).updateTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
				break;
			default:
				super.onPrepareDialog(id, dialog);
		}
	}
    
    private final DatePickerDialog.OnDateSetListener dateSetListener =
		    new DatePickerDialog.OnDateSetListener() 
		    {
		        public void onDateSet(DatePicker view, int year, 
		                              int monthOfYear, int dayOfMonth) 
		        {
		        	// Only the date fields change; the hour and minute already chosen stay.
		        	cal.set(Calendar.YEAR, year);
		        	cal.set(Calendar.MONTH, monthOfYear);
		        	cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		        	
		        	updateDisplayDate();
		        }
		    };
	
	private final TimePickerDialog.OnTimeSetListener timeSetListener = 
		    new TimePickerDialog.OnTimeSetListener() 
		    {
		    	public void onTimeSet(TimePicker view, int hourOfDay, int minute) 
		    	{
		    		// Seconds and milliseconds stay as they were when cal was last taken from now
		    		// or from the reading.
		    		cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
		    		cal.set(Calendar.MINUTE, minute);
		    		
		    		updateDisplayTime();
		    	}
		    };
	
	private void updateAllValues()
	{
		getSystolicValue();
		getDiastolicValue();
		getPulsValue();
	}
	
	/**
	 * Refuses a date and time that is not before now: it shows the warning and resets cal and both
	 * labels to the current moment, leaving the screen open. Example: picking tomorrow fails and
	 * the labels jump back to now, while picking one minute ago succeeds.
	 */
	private void save()
	{
		if(!validate())
		{
			showDialog(DIALOG_ID_DATETIME_FUTURE);
			cal = Calendar.getInstance();
			updateDisplayDate();
        	updateDisplayTime();
		}
		else
		{
			// Fields are parsed here as well, so values typed without using the step buttons are
			// picked up.
			updateAllValues();
			if(bp==null)
			{
				// Add mode: the reading is created for the person taken from the intent.
				bp = BloodPressure.create(cal.getTime(), systolic, diastolic, puls, etNote.getText().toString(), person);
			}
			else
			{
				bp.date = cal.getTime();
				bp.systolic = systolic;
				bp.diastolic = diastolic;
				bp.puls = puls;
				bp.description = etNote.getText().toString();
			}
			bp.save();
			finish();
		}
	}
	
	/**
	 * Compares with the moment of the call, so a time equal to now or later fails.
	 */
	private boolean validate()
	{
		return cal.before(Calendar.getInstance());
	}

	@Override
	public boolean isError()
	{
		return isError;
	}

	/**
	 * Turns off both the layout's save button and the base-class save control while an error is
	 * set, so neither path reaches save.
	 */
	@Override
	public void setError(boolean isError)
	{
		this.isError = isError;
		btnSave.setEnabled(!isError);
		enableSave(!isError);
	}
	
	private void updateDisplayDate()
	{
		tvDate.setText(DATE_FORMAT.format(cal.getTime()));
	}
	
	private void updateDisplayTime()
	{
		tvTime.setText(TIME_FORMAT.format(cal.getTime()));
	}
}
