package at.zallelia.plustime.model.gui;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import at.zallelia.plustime.R;

import org.apache.commons.lang.math.NumberUtils;

/**
 * Checks if the value (in form of a numeric EditText) is between 0 and 300. If not a corresponding
 * error message is shown and the according EditText is marked.
 *
 */
public class InputValidator implements TextWatcher {

    /**
     * String resource id of the field name inserted into the message.
     */
    protected final int textValue;
    protected final TextView tvError;
    protected final EditText et;
    protected final Errorable errorable;

    protected boolean isError = false;

    public InputValidator(int textValue, TextView tvError, EditText et, Errorable errorable) {
        this.textValue = textValue;
        this.tvError = tvError;
        this.et = et;
        this.errorable = errorable;
    }

    /**
     * Runs on every edit, so the message appears and clears while typing.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Empty text or a lone minus is skipped, keeping the previous error state and message.
        if (s.length() == 0 || s.toString().equals("-")) {
            return;
        }

        // Expects whole numbers only; one too long for an int is out of range as well.
        int value = NumberUtils.toInt(s.toString(), Integer.MAX_VALUE);

        String errorText = tvError.getText().toString();
        final String currentErrorText = new StringBuilder(et.getContext().getString(R.string.bp_detail_value_invalid, et.getContext().getString(textValue))).append("\n").toString();

        // Bounds are inclusive: 0 and 300 pass, 301 fails.
        if (value > 300 || value < 0) {
            isError = true;
            errorable.setError(true);

            // Add error message only the first time
            if (!errorText.contains(currentErrorText)) {
                // Appended with its newline so the messages of other fields in the shared tvError
                // stay.
                errorText += currentErrorText;
                et.setTextColor(Color.RED);
                et.setCompoundDrawablesWithIntrinsicBounds(null, null, et.getContext().getResources().getDrawable(R.drawable.indicator_input_error) , null);
            }
        } else {
            isError = false;
            errorText = errorText.replaceAll(currentErrorText, "");
            errorable.setError(!TextUtils.isEmpty(errorText));

            // Remove error message only if the value of the suitable emptyTextFocusListener has no error for this EditText
            if (!((EmptyTextFocusListener)et.getOnFocusChangeListener()).isError()) {
                et.setTextColor(android.graphics.Color.BLACK);
                et.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        }

        // TextView invisible
        if (TextUtils.isEmpty(errorText)) {
            tvError.setVisibility(View.GONE);
        } else {
            tvError.setVisibility(View.VISIBLE);
        }

        tvError.setText(errorText);
    }

    /**
     * Required by TextWatcher; only onTextChanged does work.
     */
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public void afterTextChanged(Editable s) {

    }

    public boolean isError() {
        return isError;
    }
}
