package at.zallelia.plustime.model.gui;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import at.zallelia.plustime.R;

/**
 * Checks if the value (in form of an EditText), which lost its focus, is empty. If so an error message
 * is shown and the according EditText is marked.
 *
 */
public class EmptyTextFocusListener implements View.OnFocusChangeListener {

    /**
     * String resource id of the field name inserted into the message.
     */
    private final int textValue;
    private final TextView tvError;
    private final InputValidator inputValidator;
    private final Errorable errorable;

    private boolean isError = false;

    public EmptyTextFocusListener(int textValue, TextView tvError, InputValidator inputValidator, Errorable errorable) {
        this.textValue = textValue;
        this.tvError = tvError;
        this.inputValidator = inputValidator;
        this.errorable = errorable;
    }

    /**
     * Acts only when focus leaves; v must be an EditText.
     */
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            final EditText et = (EditText) v;

            String errorText = tvError.getText().toString();
            // The trailing newline lets the messages of several fields stack in the shared
            // tvError, and the whole line is what the contains check matches.
            final String currentErrorText = new StringBuilder(v.getContext().getString(R.string.bp_detail_value_empty, v.getContext().getString(textValue))).append("\n").toString();

            // EditText empty
            if (TextUtils.isEmpty(et.getText().toString())) {
                // The InputValidator of the same field reads this flag before it clears the red
                // marking.
                isError = true;
                errorable.setError(true);

                // Add error message only the first time
                if (!errorText.contains(currentErrorText)) {
                    errorText += currentErrorText;
                    et.setTextColor(Color.RED);
                    et.setCompoundDrawablesWithIntrinsicBounds(null, null, et.getContext().getResources().getDrawable(R.drawable.indicator_input_error) , null);
                }
            }
            // EditText not empty
            else {
                isError = false;
                // Drops this field's message from the shared text while keeping those of other
                // fields, whose messages keep Save disabled.
                errorText = errorText.replaceAll(currentErrorText, "");
                errorable.setError(!TextUtils.isEmpty(errorText));

                // Remove error message only if the value of the suitable inputValidator has no error for this EditText
                if (!inputValidator.isError()) {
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
    }

    public boolean isError() {
        return isError;
    }
}
