/*
 * Lets the user turn the app password on or off and set its value, stored through
 * PlustimePreferenes. Turning it on needs two matching, non-empty entries; otherwise a managed
 * error dialog appears and nothing is stored. Turning it off clears only the enabled flag and
 * leaves the stored password as it is.
 */
package at.zallelia.plustime;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import org.apache.commons.lang.StringUtils;

public class PasswordConfigActivity extends BaseActivity {
	private static final String TAG = PasswordConfigActivity.class
			.getSimpleName();

	private static final boolean D = false;

	public static final String PWD_ENABLED = "pwd_enabled";
	public static final String PWD_STRING = "password";
	public static final String PWD_STRING_REPEAT = "password_repeat";

	private static final int DIALOG_ID_EMPTY_PASSWORD = 1000;
	private static final int DIALOG_ID_PASSWORDS_NOT_EQUAL = 1001;

	private CheckBox cbPassword;
	private EditText etPassword;
	private EditText etPasswordRepeat;

	private View passwordView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.password_config);

		enableCancel(true);
		enableSave(true);

		cbPassword = (CheckBox) findViewById(R.id.password_config_enable_password);
		final View passwordView = findViewById(R.id.password_config_password);
		etPassword = (EditText) findViewById(R.id.password_config_password_value);
		etPasswordRepeat = (EditText) findViewById(R.id.password_config_password_repeat_value);
        this.passwordView = passwordView;

		// The checkbox shows or hides the password fields; INVISIBLE keeps their space in the
		// layout.
		cbPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				passwordView.setVisibility(isChecked ? View.VISIBLE
						: View.INVISIBLE);
			}
		});

		cbPassword.setChecked(PlustimePreferenes.isPasswordSet(this));
		// Set here as well because setChecked fires the listener only when the state changes, so
		// an unchecked start would not run it at all.
		passwordView.setVisibility(PlustimePreferenes.isPasswordSet(this) ? View.VISIBLE:View.INVISIBLE);
		// Both fields start with the stored password, so saving without edits keeps it.
		etPassword.setText(PlustimePreferenes.getPassword(this));
		etPasswordRepeat.setText(PlustimePreferenes.getPassword(this));
	}

	public void onSave(View v) {
		boolean pwSet = cbPassword.isChecked();
		String pw = etPassword.getText().toString();
		String pwr = etPasswordRepeat.getText().toString();

		if (pwSet) {
			// Equality is checked before emptiness, so two empty fields count as equal and then
			// lead to the empty-password dialog.
			if (StringUtils.equals(pw, pwr)) {
				if (TextUtils.isEmpty(pw)) {
					showDialog(DIALOG_ID_EMPTY_PASSWORD);
				} else {
					// The flag and the password are written only together and only on success, and
					// then the screen closes.
					PlustimePreferenes.setPasswordSet(this, pwSet);
					PlustimePreferenes.setPassword(this, pw);
					finish();
				}
			} else {
				showDialog(DIALOG_ID_PASSWORDS_NOT_EQUAL);
			}
		} else {
			// setPassword is not called, so the old password stays stored while disabled and fills
			// the fields next time.
			PlustimePreferenes.setPasswordSet(this, pwSet);
			finish();
		}
	}

	@Override
    @Deprecated
	protected Dialog onCreateDialog(int id) {
		// Each dialog id maps to one error message; the dialog offers only OK, which dismisses it
		// and leaves the fields for correction.
		int msgId = 0;

		switch (id) {
		case DIALOG_ID_EMPTY_PASSWORD:
			msgId = R.string.pwd_string_empty_err_msg;
			break;
		case DIALOG_ID_PASSWORDS_NOT_EQUAL:
			msgId = R.string.pwd_string_err_msg;
			break;
		default:
			break;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(msgId).setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});

		return builder.create();
	}

	public void onHelp(View v) {
		HelpWebViewActivity.startHelpPasswordConfigActivity(this);
	}
}
