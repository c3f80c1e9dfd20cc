package at.zallelia.plustime.model.gui;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import at.zallelia.plustime.R;

/**
 * Checks if the value (in form of a numeric EditText) is between 0 and 100. If not a corresponding
 * error message is shown and the according EditText is marked.
 *
 */
public class HbA1cInputValidator extends InputValidator {

    /**
     * Same handling as InputValidator, but accepts decimals from 0 to 100.
     */
    public HbA1cInputValidator(int textValue, TextView tvError, EditText et, Errorable errorable) {
        super(textValue, tvError, et, errorable);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Empty text or a lone minus leaves the previous error state and message untouched.
        if (s.length() == 0 || s.toString().equals("-")) {
            return;
        }

        float value;
        try {
            // A comma is accepted as the decimal separator, e.g. "6,5" parses to 6.5.
            value = Float.parseFloat(s.toString().replace(",", "."));
        } catch (NumberFormatException e) {
            // Incomplete input such as a lone decimal separator
            return;
        }

        String errorText = tvError.getText().toString();
        final String currentErrorText = new StringBuilder(et.getContext().getString(R.string.bp_detail_value_invalid, et.getContext().getString(textValue))).append("\n").toString();

        // Bounds are inclusive: 100 passes, 100.1 fails.
        if (value > 100f || value < 0f) {
            isError = true;
            errorable.setError(true);

            // Add error message only the first time
            if (!errorText.contains(currentErrorText)) {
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

    @Override
    public boolean isError() {
        return isError;
    }
}
