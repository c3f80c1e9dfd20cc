/*
 * Lets the user create or edit a drug record (name, amylum, unit and picture) and writes it to the
 * "drug" table. onCreate loads an existing row when an "_id" extra is given and otherwise starts
 * from an empty Drug. A picture can come from the camera or the media picker through
 * onActivityResult. save inserts a new row, updates the loaded one, or reuses a row with the same
 * name, amylum and unit. The drug field is the state that every handler reads and writes. save and
 * onSaveInstanceState keep picUri when it is set and the bitmap otherwise, and
 * onRestoreInstanceState rebuilds the picture from whichever of the two was saved.
 */
package at.zallelia.plustime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import at.zallelia.plustime.model.Drug;
import at.zallelia.plustime.model.util.FileUtil;
import at.zallelia.plustime.model.util.PlustimeDatabase;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;

/**
 * Edit drug masterdata.
 */
public class DrugEditActivity extends BaseActivity {

   private static final String TAG = DrugEditActivity.class.getSimpleName();
   private static final boolean D = false;

   /**
    * The two request codes let onActivityResult tell a camera result apart from a picker result.
    */
   private static final int REQUEST_CODE_TAKE_PHOTO = 0;

   private static final int REQUEST_CODE_PICK_PHOTO = 1;
   
   private Drug drug;
   private EditText etAmylum;
   private Spinner spUnit;
   private AutoCompleteTextView actvDrugName;
   private ImageView ivSelectedPic;
   private Button btnDeletePic;
   

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      if (D) Log.d(TAG, "onCreate");

      setContentView(R.layout.drug_edit);
      setTitle(R.string.menu_item_add);

      enableBack(false);
      enableSave(true);

      actvDrugName = (AutoCompleteTextView) findViewById(R.id.med_name_auto);
      etAmylum = (EditText) findViewById(R.id.amylum);
      // Right-aligns the amylum when the field loses focus with text in it, and left-aligns it
      // when it is blank; while the field has focus, the gravity is left unchanged.
      etAmylum.setOnFocusChangeListener(new View.OnFocusChangeListener() {
         
         @Override
         public void onFocusChange(View v, boolean hasFocus) {
            if (!hasFocus && StringUtils.isNotBlank(etAmylum.getText().toString())) {
               etAmylum.setGravity(Gravity.RIGHT);
            } else if (!hasFocus && StringUtils.isBlank(etAmylum.getText().toString())) {
               etAmylum.setGravity(Gravity.LEFT);
            }
         }
      });
      

      spUnit = (Spinner) findViewById(R.id.unit);
      // The spinner position is what gets stored as drug.unit and restored with setSelection, so
      // the order of unit_array defines the meaning of stored unit values.
      ArrayAdapter<CharSequence> unitAdapter = ArrayAdapter.createFromResource(this,
            R.array.unit_array, android.R.layout.simple_spinner_item);
      unitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      spUnit.setAdapter(unitAdapter);
      
      ivSelectedPic = (ImageView) findViewById(R.id.selected_pic);
      
      btnDeletePic = (Button) findViewById(R.id.drugEditButtonDeleteImage);

      // -1 means no extra was given, which starts a new drug.
      long drugId = this.getIntent().getLongExtra("_id", -1);
      if (drugId != -1) {
         fillFields(drugId);
         
         // keep the keyboard hidden when an existing drug is opened
         getWindow().setSoftInputMode(
               WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
      } else {
         // new
         drug = new Drug();
      }
      // Delete is offered only for a persisted drug. drug stays null when fillFields found no row
      // and called finish, hence the null check.
      enableDelete(drug != null && drug.id > 0);

      if (D) Log.d(TAG, "onCreate finished");
   }

   /**
    * Loads the row with this id into drug and the widgets. It is also called by the autocomplete
    * click handler with the chosen suggestion's row id.
    */
   private void fillFields(long id) {
      SQLiteDatabase db = PlustimeDatabase.getInstance(this).getDatabase();
      Cursor c = db.query("drug", Drug.ALL_COLUMNS, "drug._id = ?", PlustimeDatabase.toStringArray(id), null,
            null, null);
      // Managing the cursor ties its lifecycle to this activity.
      startManagingCursor(c);

      if (D) Log.d(TAG, "Fill fields with id: " + id);
      if (c.moveToNext()) {
         drug = new Drug(c);

         actvDrugName.setText(drug.name);
         // When only a media-store uri is stored, the image id is taken from the uri's last path
         // segment (a uri ending in /42 gives 42) and a MINI_KIND thumbnail is loaded. A
         // non-numeric segment is logged and no picture is shown.
         if (drug.pic == null && drug.picUri != null && StringUtils.isNotBlank(drug.picUri.toString())) {
            try {
               long picId = Long.parseLong(drug.picUri.getLastPathSegment());
               BitmapFactory.Options options = new BitmapFactory.Options();
               Bitmap pic = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), picId,
                     MediaStore.Images.Thumbnails.MINI_KIND, options);
               drug.pic = pic;
            } catch (NumberFormatException e) {
               Log.e(TAG,e.getMessage(),e);
            }
         }
         
         if (drug.pic != null) {
            ivSelectedPic.setVisibility(View.VISIBLE);
            ivSelectedPic.setImageBitmap(drug.pic);
            btnDeletePic.setVisibility(View.VISIBLE);
         }
         etAmylum.setText(drug.amylum);
         if (StringUtils.isNotBlank(drug.amylum)) {
            etAmylum.setGravity(Gravity.RIGHT);
         }
         spUnit.setSelection(drug.unit);

         setTitle(getString(R.string.med, drug.name));
      } else {
         Log.e(TAG, "Could not find drug with id '" + id + "' in database.");
         // No row for this id: the user sees a toast and the caller gets RESULT_CANCELED.
         Toast.makeText(this, R.string.drug_load_failure, Toast.LENGTH_LONG).show();
         setResult(RESULT_CANCELED);
         finish();
      }
   }

   public void onClickSave(View v) {
      save();
   }

   private void save() {
      if (validate()) {
         // An id of 0 marks a drug that is not yet in the database.
         long id = 0;

         if (drug.id != 0) {
            id = drug.id;
         }

         drug.name = getDrugName();
         drug.amylum = etAmylum.getText().toString();
         drug.unit = spUnit.getSelectedItemPosition();
         

         SQLiteDatabase db = PlustimeDatabase.getInstance(this).getDatabase();
         // For a new drug, it first looks for a row with the same name, amylum and unit; if one
         // exists, that row is updated instead of inserting a duplicate.
         if (id == 0) {
            // check if drug already exists
            Cursor c = db.query("drug", Drug.ALL_COLUMNS, Drug.WHERE_NAME_AMYLUM_UNIT, new String[] {drug.name, drug.amylum, String.valueOf(drug.unit)}, null, null, null);
            startManagingCursor(c);
            if (c.moveToNext()) {
               // This drug already exists in database, so reuse its id.
               Drug persistedDrug = new Drug(c);
               drug.id = persistedDrug.id;
               id = drug.id;
               // only override pic of already persisted drug if we set a new pic on current drug
               if (drug.pic == null && drug.picUri == null) {
                  drug.pic = persistedDrug.pic;
                  drug.picUri = persistedDrug.picUri;
               }
            }
         }
         
         ContentValues values = new ContentValues();
         values.put("drug_name", drug.name);
         // The uri takes precedence: with a picUri, the blob column is nulled; without one, the
         // bitmap bytes are stored and the uri column is nulled.
         if (drug.picUri != null) {
            values.putNull("pic");
            values.put("pic_uri", drug.picUri.toString());
         } else {
            values.put("pic", drug.picToByte());
            values.putNull("pic_uri");
         }
         values.put(Drug.AMYLUM, drug.amylum);
         values.put(Drug.UNIT, drug.unit);

         // insertOrThrow throws on failure instead of returning -1, so the success toast and
         // finish are then skipped.
         if (id == 0) {
            id = db.insertOrThrow("drug", null, values);
            drug.id = id;
         } else {
            db.update("drug", values, "drug._id = ?", drug.getWhereArgsId());
         }

         if (D) Log.d(TAG, "Drug saved with id: " + id);
         Toast.makeText(this, R.string.drug_save_success, Toast.LENGTH_SHORT).show();

         // RESULT_OK tells the caller that the drug was stored.
         setResult(RESULT_OK);
         finish();
      }
   }

   private String getDrugName() {
      return actvDrugName.getText().toString();
   }

   /**
    * Only the name is required; amylum may be left blank.
    */
   private boolean validate() {
      boolean validation = true;

      if (StringUtils.isBlank(getDrugName())) {
         Toast.makeText(this, getString(R.string.msg_err_missing, getString(R.string.med_name)),
               Toast.LENGTH_LONG).show();
         validation = false;
      }

      return validation;
   }

   private void delete() {
      if (D) Log.d(TAG, "delete");
      showConfirmDeleteDialog(drug);
   }

   @Override
   public void onHelp(View v) {
      HelpWebViewActivity.startHelpDrugMasterDataActivity(this);
   }

   /**
    * Same effect as onClickSave; this override serves the base activity's save action.
    */
   @Override
   public void onSave(View v) {
      save();
   }

   @Override
   public void onDelete(View v) {
      delete();
   }


   public void onDeleteImage(View v) {
      if (D) Log.d(TAG, "delete image");
      deletePic();
   }

   /**
    * Clears both pic and picUri, so nothing of the old picture remains on the drug for the next
    * save.
    */
   private void deletePic() {
      drug.pic = null;
      drug.picUri = null;
      ivSelectedPic.setImageBitmap(null);
      ivSelectedPic.setVisibility(View.GONE);
      this.btnDeletePic.setVisibility(View.GONE);
   }

   /**
    * Suggestion adapter that shows each drug as its name followed by amylum and unit.
    * convertToString builds that text through a temporary Drug holding only amylum and unit;
    * AutoCompleteTextView also uses this text when a suggestion is chosen.
    */
   private class NamesAdapter extends SimpleCursorAdapter {

      private Context context;

      public NamesAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
         super(context, layout, c, from, to);

         this.context = context;
      }

      @Override
      public CharSequence convertToString(Cursor cursor) {
         String drugName = cursor.getString(cursor.getColumnIndex("drug_name"));
         String amylum = cursor.getString(cursor.getColumnIndex(Drug.AMYLUM));
         int unit = cursor.getInt(cursor.getColumnIndex(Drug.UNIT));
         Drug drug = new Drug();
         drug.amylum = amylum;
         drug.unit = unit;
         String drugNameFull = drugName + drug.getAmylumWithUnit(context);
         return drugNameFull;
      }

      @Override
      public void bindView(View view, Context context, Cursor cursor) {
         String drugNameFull = convertToString(cursor).toString();
         // The row layout's root view must be a TextView for this cast to work.
         TextView tvName = (TextView) view;
         tvName.setText(drugNameFull);
      }
   }

   /**
    * Because the dialog is not cancelable, only the two buttons close it. After "yes", the result
    * is RESULT_OK only if delete reports the drug as deleted, and the activity finishes either
    * way.
    */
   private void showConfirmDeleteDialog(final Drug drug) {
      final Activity activity = this;
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setMessage(R.string.delete_drug).setCancelable(false)
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                  drug.delete(activity, true);
                  dialog.dismiss();
                  if (drug.isDeleted()) {
                     setResult(RESULT_OK);
                  } else {
                     setResult(RESULT_CANCELED);
                  }
                  finish();
               }
            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
                  dialog.cancel();
               }
            });
      AlertDialog dialog = builder.create();
      dialog.show();
   }
   
   /**
    * Taking photo from camera. If successful, the drug image gets saved to this Uri.
    */
   public void onClickTakePhoto(View v) {
      if (D) Log.d(TAG, "take photo");

      Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      // Create the File where the photo should go
      // take photo only if a camera app is available
      if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
         try {
            // The camera writes to this uri, and onActivityResult reads the photo back from
            // drug.picUri. If file creation fails, picUri keeps its value and the camera is not
            // started.
            drug.picUri = FileUtil.createImageFileAsUri();
         } catch (IOException ex) {
            // no photo is taken, the picture held before stays
            return;
         }
         // Continue only if the File was successfully created
         if (drug.picUri != null) {
            // EXTRA_OUTPUT makes the camera write the full image into this file, which
            // onActivityResult reads back through drug.picUri.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, drug.picUri);
            startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_PHOTO);
         }
      }
   }

   public void onClickPickPhoto(View v) {
      if (D) Log.d(TAG, "select photo");
      // The picker is opened on the media-store thumbnails collection.
      Uri uri = android.provider.MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI;
      Intent imagePickIntent = new Intent(Intent.ACTION_PICK, uri);
      this.startActivityForResult(imagePickIntent, REQUEST_CODE_PICK_PHOTO);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (D) Log.d(TAG, "onActivityResult with requestCode " + requestCode + ", resultCode " + resultCode);
      
      switch (requestCode) {
      case REQUEST_CODE_TAKE_PHOTO:
         if (resultCode == RESULT_OK) {
            if (D) Log.d(TAG, "selected photo: " + drug.picUri);

            // Reads back the file that the camera wrote to the uri set in onClickTakePhoto.
            String selectedImagePath = FileUtil.getRealPathFromURI(this, drug.picUri);
            // change size
            Bitmap pic = FileUtil.decodeQuarterSize(selectedImagePath);
            if (pic == null) {
               // nothing readable was written: the picture held before stays
               drug.picUri = null;
               Toast.makeText(this, R.string.pic_select_error, Toast.LENGTH_LONG).show();
               break;
            }
            drug.pic = pic;

            ivSelectedPic.setVisibility(View.VISIBLE);
            this.btnDeletePic.setVisibility(View.VISIBLE);
            ivSelectedPic.setImageBitmap(drug.pic);
            // Clearing picUri after decoding makes save and onSaveInstanceState store the bitmap
            // bytes instead of the camera file's uri.
            drug.picUri = null;

         } else {
            // cancelled: the new empty file is not the picture, the one held before stays
            drug.picUri = null;
         }
         break;

      case REQUEST_CODE_PICK_PHOTO:
         if (resultCode == RESULT_OK) {
            // The picked image's uri is used only to find its path; only the decoded bitmap is
            // kept on the drug.
            Uri selectedPicUri = data.getData();
            if (D) Log.d(TAG, "selected photo: " + selectedPicUri);
            try {
               String selectedImagePath = FileUtil.getRealPathFromURI(this, selectedPicUri);
               // change size
               Bitmap pic = FileUtil.decodeQuarterSize(selectedImagePath);
               if (pic == null) {
                  Toast.makeText(this, R.string.pic_select_error, Toast.LENGTH_LONG).show();
                  // This break leaves the switch, so the old picture stays shown.
                  break;
               }
               drug.pic = pic;
               
               ivSelectedPic.setVisibility(View.VISIBLE);
               this.btnDeletePic.setVisibility(View.VISIBLE);
               ivSelectedPic.setImageBitmap(drug.pic);
               drug.picUri = null;
            } catch (NumberFormatException e) {
               Log.e(TAG, e.getMessage(), e);
               Toast.makeText(this, R.string.pic_select_error, Toast.LENGTH_LONG).show();
            }
         }
         break;

      default:
         break;
      }
   }
   
   @Override
   protected void onSaveInstanceState(Bundle outState) {
      // Mirrors save: it stores either the uri or the bitmap bytes and removes the other key, so
      // an entry left over from an earlier save cannot override it on restore.
      if (drug.picUri != null) {
         outState.remove("pic");
         outState.putString("pic_uri", drug.picUri.toString());
      } else {
         outState.putByteArray("pic", drug.picToByte());
         outState.remove("pic_uri");
      }
      super.onSaveInstanceState(outState);
   }
   
   @Override
   protected void onRestoreInstanceState(Bundle savedInstanceState) {
      // A stored uri is restored first, with its thumbnail loaded from the last path segment as in
      // fillFields.
      String picUriString = savedInstanceState.getString("pic_uri");
      if (StringUtils.isNotBlank(picUriString)) {
         Uri picUri = Uri.parse(picUriString);
         drug.picUri = picUri;
         try {
            long picId = Long.parseLong(picUri.getLastPathSegment());
            BitmapFactory.Options options = new BitmapFactory.Options();
            Bitmap pic = MediaStore.Images.Thumbnails.getThumbnail(getContentResolver(), picId,
                  MediaStore.Images.Thumbnails.MINI_KIND, options);
            drug.pic = pic;
         } catch (NumberFormatException e) {
            Log.e(TAG,e.getMessage(),e);
         }
      }
      
      // Saved bytes take precedence: they clear picUri and replace any thumbnail loaded above.
      byte[] picData = savedInstanceState.getByteArray("pic");
      if (picData != null) {
         drug.picUri = null;
         drug.pic = BitmapFactory.decodeByteArray(picData, 0, picData.length);
      }
      
      // Without this, a restored picture would sit on the drug while the image view and delete
      // button stay hidden.
      if (drug.pic != null) {
         ivSelectedPic.setVisibility(View.VISIBLE);
         this.btnDeletePic.setVisibility(View.VISIBLE);
         ivSelectedPic.setImageBitmap(drug.pic);
      }
      super.onRestoreInstanceState(savedInstanceState);
   }
   
   /**
    * Supplies suggestion cursors: a null constraint returns every drug, while text such as "asp"
    * matches names containing it through "%asp%"; results are sorted by drug_name.
    */
   private class NameFilterQueryProvider implements FilterQueryProvider {

      private Context context;

      public NameFilterQueryProvider(Context context) {
         this.context = context;
      }

      @Override
      public Cursor runQuery(CharSequence constraint) {
         String selection = null;
         String[] selectionArgs = null;
         if (constraint != null) {
            selection = "drug_name LIKE ?";
            selectionArgs = new String[] {"%" + constraint.toString() + "%"};
         }
         SQLiteDatabase db = PlustimeDatabase.getInstance(this.context).getDatabase();
         Cursor c = db.query("drug", Drug.ALL_COLUMNS, selection, selectionArgs, null, null, "drug_name");
         startManagingCursor(c);
         return c;
      }
   }

   private class AutoCompleteNameOnItemClickListener implements AdapterView.OnItemClickListener {

      @Override
      public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
         if (D) Log.i(TAG, "Item '" + adapter.getItemAtPosition(position) + "' at position " + position + " clicked, id: " + id);
         // id is the suggestion row's _id, so fillFields loads that drug, including its picture,
         // into the form.
         fillFields(id);
         // reset id so that save looks up the existing drug in db
         drug.id = 0;
      }
   }
}
