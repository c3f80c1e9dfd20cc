/*
 * Lists every row of the "drug" table through a CursorAdapter, showing a thumbnail and the name
 * with its amylum unit. A tap opens DrugEditActivity for that drug, and a long press offers edit
 * or delete. "New" starts DrugEditActivity for a result, and the list is reloaded when it returns
 * RESULT_OK. A confirmed delete also reloads it. Each reload goes through viewList, which replaces
 * the adapter with one built on a fresh query.
 */
package at.zallelia.plustime;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import at.zallelia.plustime.model.Drug;
import at.zallelia.plustime.model.util.PlustimeDatabase;

import org.apache.commons.lang.StringUtils;

public class DrugMasterDataActivity extends BaseListActivity {

    private static final boolean D = false;

    private static final String TAG = DrugMasterDataActivity.class.getSimpleName();

    /**
     * Request code for adding a drug, matched again in onActivityResult.
     */
    private static final int REQUEST_CODE_ADD_DRUG = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drug_master_data_list);
        setTitle(R.string.drug_master_data_title);

        enableBack(false);
        enableNew(true);

        viewList();
    }

    private void viewList() {
        SQLiteDatabase db = PlustimeDatabase.getInstance(this).getDatabase();
        // The cursor of the list shown before is released.
        releaseCursor(getListAdapter());
        // No selection, so all drugs are returned, sorted by Drug.ORDER_BY.
        Cursor cursor = db.query("drug", Drug.ALL_COLUMNS, null, null, null, null, Drug.ORDER_BY);
        // The activity manages the cursor across its lifecycle from here on.
        startManagingCursor(cursor);

        CursorAdapter adapter = new DrugMasterDataAdapter(this, cursor);

        setListAdapter(adapter);
    }

    /**
     * CursorAdapter calls newView only when no row can be reused and bindView for every row shown.
     * bindView must therefore reset everything a recycled row may still show.
     */
    class DrugMasterDataAdapter extends CursorAdapter {

        public DrugMasterDataAdapter(Context context, Cursor c) {
            // With autoRequery set to true, the adapter requeries its cursor when the underlying
            // content reports a change.
            super(context, c, true);
        }

        @Override
        public void bindView(View view, final Context context, Cursor cursor) {
            // A new Drug is built from the cursor's current row on each bind, so the listeners
            // below capture the drug of this row.
            final Drug drug = new Drug(cursor);

            final ImageView ivPic = (ImageView) view.findViewById(R.id.pic);
            // The picture URI's last segment must be a numeric MediaStore image id; otherwise the
            // error is logged and the image is cleared below.
            if (drug.pic == null && drug.picUri != null && StringUtils.isNotBlank(drug.picUri.toString())) {
                try {

                    long picId = Long.parseLong(drug.picUri.getLastPathSegment());

                    Bitmap pic = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), picId,
                            MediaStore.Images.Thumbnails.MICRO_KIND, null);

                    drug.pic = pic;
                } catch (NumberFormatException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            if (drug.pic != null) {
                ivPic.setImageBitmap(drug.pic);
            } else {
                // A recycled row would otherwise keep the previous drug's picture.
                ivPic.setImageResource(android.R.color.transparent);
            }

            TextView tvDrugName = (TextView) view.findViewById(R.id.drug_name);
            String drugName = new StringBuilder().append(drug.name).append(drug.getAmylumWithUnit(context)).toString();
            tvDrugName.setText(drugName);

            // Listeners are set again on every bind and replace those of whatever drug the
            // recycled row showed before.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    edit(context, drug);
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setTitle(R.string.actions);
                    builder.setItems(R.array.drug_master_data_action_array, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            // Position 0 edits and position 1 deletes; the order must match
                            // drug_master_data_action_array.
                            switch (item) {
                            case 0:
                                edit(context, drug);
                                break;
                            case 1:
                                showConfirmDeleteDialog(drug);
                                break;
                            }
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();

                    // Consuming the long press stops the tap listener from also opening the
                    // editor.
                    return true;
                }
            });
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = layoutInflater.inflate(R.layout.drug_master_data_listitem, null);

            return v;
        }

        /**
         * Passes the drug's id as "_id" and starts the editor without a request code, so
         * onActivityResult is not called when it closes.
         */
        private void edit(Context context, Drug drug) {
            Intent intent = new Intent(context, DrugEditActivity.class);
            intent.putExtra("_id", drug.id);

            startActivity(intent);
        }
    }

    /**
     * The drug is deleted with the flag true and the list is then re-queried, so the removed row
     * disappears.
     */
    private void showConfirmDeleteDialog(final Drug drug) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.delete_drug).setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        drug.delete(DrugMasterDataActivity.this, true);
                        dialog.dismiss();

                        viewList();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onHelp(View v) {
        HelpWebViewActivity.startHelpDrugMasterDataActivity(this);
    }

    @Override
    public void onNew(View v) {
        addDrug();
    }

    /**
     * Unlike edit, no "_id" extra is sent, so the editor opens without a drug id.
     */
    private void addDrug() {
        Intent intent = new Intent(this, DrugEditActivity.class);

        startActivityForResult(intent, REQUEST_CODE_ADD_DRUG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the add request is handled, and the list is re-queried only when the editor reports
        // RESULT_OK.
        switch (requestCode) {
        case REQUEST_CODE_ADD_DRUG:
            if (resultCode == RESULT_OK) {
                viewList();
            }
            break;
        }
    }
}
