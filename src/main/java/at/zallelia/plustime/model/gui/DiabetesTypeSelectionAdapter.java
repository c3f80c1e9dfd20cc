/*
 * Shows each DiabetesType as a checked list row, with the row's text set to the type's name and
 * its checkmark to its selected flag. A recycled row is reused as it is and only filled again.
 */
package at.zallelia.plustime.model.gui;

import android.app.Activity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import java.util.List;

public class DiabetesTypeSelectionAdapter  extends ArrayAdapter<DiabetesType> {

    private static final String TAG = DiabetesTypeSelectionAdapter.class.getSimpleName();
    private static final boolean D = true;

    /**
     * Kept for its layout inflater, which getView uses.
     */
    private Activity activity;

    public DiabetesTypeSelectionAdapter(Activity context, List<DiabetesType> objects) {
        // getView inflates and fills the same built-in layout and text view ID that are passed
        // here.
        super(context, android.R.layout.simple_list_item_checked, android.R.id.text1, objects);
        activity = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = null;
        if (convertView != null) {
            v = convertView;
        } else {
            LayoutInflater inflater = activity.getLayoutInflater();
            v = inflater.inflate(android.R.layout.simple_list_item_checked, parent, false);
        }

        DiabetesType type = getItem(position);
        // D is true, so every row that is bound is logged.
        if (D) Log.d(TAG, type.toString());

        CheckedTextView tv = (CheckedTextView)v.findViewById(android.R.id.text1);
        tv.setText(type.name);
        tv.setChecked(type.selected);

        return v;
    }
}
