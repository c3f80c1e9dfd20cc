/*
 * Imports data that another device stored on Dropbox under a four-character code and writes it
 * into the local database under a user-chosen tag. onClickImport checks the code and tag, then
 * starts ImportAsyncTask, which downloads and decrypts the file off the UI thread and splits it
 * into messages in mMessages. Back on the UI thread, onPostExecute opens a transaction, inserts an
 * imports row and calls marshallNextMessage. That method unmarshalls one message at a time and
 * pauses for a dialog whenever a person is duplicated. When the queue is empty, doSuccess commits
 * and DeleteAsyncTask removes the remote file.
 */
package at.zallelia.plustime.impex;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import at.zallelia.plustime.BaseActivity;
import at.zallelia.plustime.HelpWebViewActivity;
import at.zallelia.plustime.R;
import at.zallelia.plustime.model.Import;
import at.zallelia.plustime.model.Person;
import at.zallelia.plustime.model.marshalling.Marshaller;
import at.zallelia.plustime.model.util.PlustimeDatabase;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

public class ImportActivity extends BaseActivity implements Impex {

   private static final boolean D = false;
   @SuppressWarnings("hiding")
   private static final String TAG = ImportActivity.class.getSimpleName();

   /**
    * Exact text that a download of a missing path yields; each decrypted message is compared
    * against it.
    */
   private static final String DROPBOX_ERROR_FILE_NOT_FOUND = "{\"error\": \"File not found\"}";

   // ---------------------------------------------------------------
   // Dialogs
   // ---------------------------------------------------------------
   private static final int DIALOG_ERROR_CODE_LENGTH = 103;
   /**
    * Ids handed to showDialog; onCreateDialog maps each to its title and message, and the values
    * are also returned as results by ImportAsyncTask.
    */
   private static final int DIALOG_ERROR_CODE_UNKNOWN = 104;
   private static final int DIALOG_ERROR_EMPTY_CODE = 100;
   private static final int DIALOG_ERROR_EMPTY_TAG = 101;
   private static final int DIALOG_ERROR_TAG_EXISTS = 102;

   // ---------------------------------------------------------------
   // Fields
   // ---------------------------------------------------------------
   private DropboxAPI<AndroidAuthSession> mApi;
   /**
    * Spinner shown from the click until the first dialog or the end of the import; every error
    * path dismisses it.
    */
   private ProgressDialog mProgressDialog;
   private String mCode;
   private String mTag;
   private EditText etCode;
   private EditText etTag;

   /**
    * Decrypted messages in file order; the head is the next one to unmarshall and is removed only
    * once it has been stored successfully.
    */
   private Queue<String> mMessages = new LinkedList<String>();
   // set of persons not to import because of duplicates
   public final Set<Person> personsToSkip = new HashSet<Person>();
   /**
    * Keyed by the reversed display name of the person read from the file, holding the renamed
    * person the user chose to create instead.
    */
   public final Map<String, Person> renamedPersons = new HashMap<String, Person>();

   // ---------------------------------------------------------------

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.impex_import);
      // The import screen takes its title from the first entry of the shared import/export options
      // array.
      setTitle(getResources().getStringArray(R.array.impex_options)[0]);

      enableBack(false);

      etCode = (EditText) findViewById(R.id.impex_import_code);
      etTag = (EditText) findViewById(R.id.impex_import_tag);

   }

   // ---------------------------------------------------------------
   // Helper
   // ---------------------------------------------------------------
   public void onClickImport(View view) {
      // The code must be exactly four characters; the tag must be non-empty and not used by an
      // earlier import.
      mCode = etCode.getText().toString();

      if (TextUtils.isEmpty(mCode)) {
         showDialog(DIALOG_ERROR_EMPTY_CODE);
         return;
      } else if (mCode.length() != 4) {
         showDialog(DIALOG_ERROR_CODE_LENGTH);
         return;
      }

      // Uppercased only after the length check, so "ab12" becomes "AB12", which then names both
      // the remote file and the cipher key.
      mCode = mCode.toUpperCase();

      mTag = etTag.getText().toString();

      if (TextUtils.isEmpty(mTag)) {
         showDialog(DIALOG_ERROR_EMPTY_TAG);
      } else {

         // Any row already in imports with this tag blocks the import, so each tag identifies
         // exactly one import.
         SQLiteDatabase db = PlustimeDatabase.getInstance(this).getDatabase();
         Cursor c = db.query("imports", Import.ALL_COLUMNS, "imports.tag = ?", new String[]{mTag},
                 null, null, null);
         startManagingCursor(c);

         if (c.moveToNext()) {
            showDialog(DIALOG_ERROR_TAG_EXISTS);
         } else {
            mProgressDialog = ProgressDialog.show(this, "", getString(R.string.impex_import_progress_msg));
            mProgressDialog.show();

            // a failed import leaves its messages behind
            mMessages.clear();
            new ImportAsyncTask().execute();
         }
      }
   }

   /**
    * Runs on the worker thread and returns true once the file is downloaded and split into
    * mMessages. It returns false if the file name cannot be derived, the download fails or
    * decryption throws.
    */
   private boolean getFileFromDropBox() throws IOException {
      boolean result = false;

      File download = getFileStreamPath(mCode);
      boolean downloadResult = false;

      String filename;
      try {
         // The remote file name is the code encrypted with itself, so only a device that knows the
         // code can find the file.
         filename = Cipher.getInstance(mCode).simpleEncrypt(mCode);
      } catch (Exception e) {
         Log.e(TAG, e.getMessage(), e);
         // import error dialog
         showDialog(DIALOG_IMPORT_ERROR);
         return result;
      }
      // The file is downloaded into app-private storage, named by the plain code.
      downloadResult = downloadDropboxFile("/" + filename, download);

      if (downloadResult) {
         BufferedReader reader = null;
         try {
            byte[] decrypted = Cipher.getInstance(mCode).decrypt(getBytesFromFile(download));
            // Messages are separated by "]\n", and each piece gets its bracket back below, e.g.
            // "[a]\n[b]\n" splits into "[a" and "[b" (Java drops the trailing empty string),
            // giving "[a]" and "[b]".
            String[] messages = new String(decrypted).split("]\n");

            for (String msg : messages) {
               msg += "]";

               // Dropbox answered with a file-not-found error instead of data
               if (DROPBOX_ERROR_FILE_NOT_FOUND.equals(msg)) {
                  showDialog(DIALOG_ERROR_CODE_UNKNOWN);
                  break;
               }

               mMessages.add(msg);
            }
            // The local copy is removed once its contents are held in mMessages.
            download.delete();
            return true;
         } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            showDialog(DIALOG_IMPORT_ERROR);
         } finally {
            if (reader != null) {
               reader.close();
            }
         }
      } else {
         mProgressDialog.dismiss();
      }
      return result;
   }

   /**
    * Reads a whole file into one array sized from File.length; an empty file gives a zero-length
    * array.
    */
   public static byte[] getBytesFromFile(File file) throws IOException {
      InputStream is = new FileInputStream(file);

      // Get the size of the file
      long length = file.length();

      byte[] bytes = new byte[(int) length];

      // Read in the bytes
      int offset = 0;
      int numRead = 0;
      try {
         // read may return fewer bytes than asked, so the loop advances offset until the array is
         // full or read returns -1 at end of stream.
         while (offset < bytes.length
                 && (numRead = is.read(bytes, offset, bytes.length - offset)) >= 0) {
            offset += numRead;
         }
      } finally {
         // Close the input stream
         is.close();
      }

      // Ensure all the bytes have been read in
      if (offset < bytes.length) {
         // A stream that ended early, because the file shrank during the read, is reported instead
         // of returning a partly zero array.
         throw new IOException("Could not completely read file " + file.getName());
      }

      return bytes;
   }

   /**
    * Processes messages on the UI thread, inside the transaction opened in onPostExecute, calling
    * itself after each stored message. A duplicate ends the current call and resumes from the
    * dialog button, so the transaction stays open while the user decides. Each error path ends the
    * transaction without marking it successful, which rolls back everything from this import.
    */
   private void marshallNextMessage(final SQLiteDatabase db, final long importId) throws Exception {
      // peek, not poll: a message that raised a duplicate stays at the head, so after the user
      // chooses it is unmarshalled again with personsToSkip or renamedPersons now holding that
      // choice.
      final String message = mMessages.peek();

      if (message == null) {
         doSuccess(db);
      } else {
         // The activity passes itself along with the import row id.
         int status = Marshaller.unmarshall(message, db, importId, ImportActivity.this);
         switch (status) {
            // person already exists
            case Marshaller.STATUS_DUPLICATED_PERSON:
               // Read from static fields of Marshaller right away, because the next unmarshall
               // call may overwrite them before the user answers.
               final String personFromFile = Marshaller.personFromFile.getDisplayNameReverse();
               final Person newPerson = Marshaller.newPerson;

               AlertDialog.Builder duplicate = new AlertDialog.Builder(ImportActivity.this)
                       .setTitle(R.string.impex_import_duplicate_title).setMessage(
                              getString(R.string.impex_import_duplicate_msg, newPerson.getDisplayName())).setIcon(
                              android.R.drawable.ic_dialog_alert).setPositiveButton(R.string.impex_import_duplicate_new, new OnClickListener() {

                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                  int number = 1;

                                  // A trailing "_number" is bumped instead of appended again:
                                  // "Miller" becomes "Miller_1", and "Miller_2" becomes
                                  // "Miller_3".
                                  if (newPerson.lastname.matches(".*_\\d+$")) {
                                     int underscore = newPerson.lastname.lastIndexOf('_');
                                     number = Integer.parseInt(newPerson.lastname.substring(underscore + 1)) + 1;
                                     newPerson.lastname = newPerson.lastname.substring(0, underscore);
                                  }

                                  newPerson.lastname = newPerson.lastname + "_" + number;
                                  renamedPersons.put(personFromFile, newPerson);

                                  try {
                                     // Retries the same head message, since it was not removed.
                                     marshallNextMessage(db, importId);
                                  } catch (Exception e) {
                                     Log.e(TAG, e.getMessage(), e);
                                     db.endTransaction();
                                     showDialog(DIALOG_IMPORT_ERROR);
                                  }
                               }
                            }).setNegativeButton(R.string.impex_import_duplicate_skip, new OnClickListener() {

                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                  // Skipping keys on the person object from the file, while
                                  // renaming keys on its reversed display name.
                                  personsToSkip.add(Marshaller.personFromFile);

                                  try {
                                     marshallNextMessage(db, importId);
                                  } catch (Exception e) {
                                     Log.e(TAG, e.getMessage(), e);
                                     db.endTransaction();
                                     showDialog(DIALOG_IMPORT_ERROR);
                                  }
                               }
                            }).setCancelable(false);
               duplicate.create().show();
               break;

            // insertion failed
            case Marshaller.STATUS_ERROR:
               // Ending without setTransactionSuccessful discards the imports row and every
               // message already stored.
               db.endTransaction();
               showDialog(DIALOG_IMPORT_ERROR);
               break;

            // insertion succeeded
            case Marshaller.STATUS_OK:
               // Only a stored message leaves the queue, so the empty queue that triggers
               // doSuccess means every message went through.
               mMessages.remove(message);
               marshallNextMessage(db, importId);
               break;
         }
      }
   }

   /**
    * Finishes a complete import on the UI thread: it schedules the remote delete, shows the
    * success dialog, whose OK button closes the activity, and commits. Reached after a dialog
    * click, the Dropbox logout has already run, which is why DeleteAsyncTask logs in again on its
    * own.
    */
   private void doSuccess(SQLiteDatabase db) {
      // the delete is a network call: a worker runs it, once onPostExecute has logged out
      etCode.post(new Runnable() {
         @Override
         public void run() {
            new DeleteAsyncTask().execute();
         }
      });

      mProgressDialog.dismiss();
      AlertDialog.Builder importSuccess = new AlertDialog.Builder(ImportActivity.this).setTitle(
              R.string.impex_import_success_title).setMessage(getString(R.string.impex_import_success, mTag)).setIcon(
              android.R.drawable.ic_dialog_info).setPositiveButton(android.R.string.ok, new OnClickListener() {

               @Override
               public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                  finish();
               }
            });
      importSuccess.create().show();

      // setTransactionSuccessful followed by endTransaction commits the imports row and every
      // message together; the finally still closes the transaction if marking fails.
      try {
         db.setTransactionSuccessful();
      } finally {
         db.endTransaction();
      }
   }

   /**
    * Derives the same remote name as the download; a failed delete is only logged, and the
    * imported data stays committed.
    */
   private void deleteFileFromDropbox() {
      String filename = null;
      try {
         filename = Cipher.getInstance(mCode).simpleEncrypt(mCode);
      } catch (Exception e) {
         Log.e(TAG, e.getMessage(), e);
      }
      try {
         // Runs on the DeleteAsyncTask worker thread, since it is a network call.
         getAPI().delete("/" + filename);
      } catch (DropboxException e) {
         Log.e(TAG, "Could not delete file on drop box!", e);
      }
   }

   /**
    * Inserts the imports row that groups this import's data under mTag, stamped with the current
    * time in milliseconds.
    */
   private long createImportEntry(SQLiteDatabase db) {
      ContentValues values = new ContentValues();
      values.put("tag", mTag);
      values.put("date", new Date().getTime());

      // SQLiteDatabase.insert returns the new row id, or -1 if the insert failed.
      long importId = db.insert("imports", null, values);
      return importId;
   }

   /**
    * Copies the remote file at dbPath into localFile in 4096-byte chunks. It returns false if
    * Dropbox raises an error or gives no stream, and true once the stream is copied fully; the
    * output file is truncated before writing.
    */
   private boolean downloadDropboxFile(String dbPath, File localFile) throws IOException {
      boolean result = false;

      BufferedInputStream br = null;
      BufferedOutputStream bw = null;

      try {
         // Creates the file if it is absent; the FileOutputStream below truncates a file that
         // already exists.
         if (!localFile.exists()) {
            localFile.createNewFile();
         }

         DropboxAPI.DropboxInputStream fileStream = null;
         try {
            fileStream = getAPI().getFileStream(dbPath, null);
         } catch (DropboxException e) {
            Log.e(TAG, "Error downloading file", e);
            return false;
         }

         if (fileStream != null) {
            br = new BufferedInputStream(fileStream);
            bw = new BufferedOutputStream(new FileOutputStream(localFile));
            byte[] data = new byte[4096];
            int n;

            // read returns -1 at end of stream, which ends the loop; it returns 0 only for an
            // empty buffer, which this fixed 4096-byte buffer never is.
            while ((n = br.read(data)) > 0) {
               bw.write(data, 0, n);
            }

            result = true;
         }
      } finally {
         if (bw != null) {
            bw.close();
         }
         if (br != null) {
            br.close();
         }
      }
      return result;
   }

   @Override
   public DropboxAPI<AndroidAuthSession> getAPI() {
      // Created lazily and then reused, so the import and delete tasks share one session object.
      if (mApi == null) {
         AppKeyPair appKeys = new AppKeyPair("YOUR_APP_KEY", "YOUR_APP_SECRET");
         AndroidAuthSession session = new AndroidAuthSession(appKeys, ACCESS_TYPE);
         mApi = new DropboxAPI<AndroidAuthSession>(session);
      }
      return mApi;
   }

   /**
    * Puts a fixed access token pair on the shared session; each task calls this before its first
    * request.
    */
   private void dropboxLogin() {
      AndroidAuthSession session = getAPI().getSession();
      session.setAccessTokenPair(new AccessTokenPair("YOUR_ACCESS_TOKEN", "YOUR_ACCESS_TOKEN_SECRET"));
   }

   /**
    * Unlinking clears the session's tokens, so the next task must call dropboxLogin again.
    */
   private void dropboxLogout() {
      getAPI().getSession().unlink();
   }

   // ---------------------------------------------------------------
   // Dialogs
   // ---------------------------------------------------------------
   @Override
   protected Dialog onCreateDialog(int id) {
      // Each id reuses one builder and gets the same alert icon and OK button below; only the
      // title and message differ.
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      switch (id) {
         case DIALOG_ERROR_EMPTY_CODE:
            builder.setTitle(R.string.error_input).setMessage(R.string.impex_import_err_empty_code);
            break;

         case DIALOG_ERROR_EMPTY_TAG:
            builder.setTitle(R.string.error_input).setMessage(R.string.impex_import_err_empty_tag);
            break;

         case DIALOG_ERROR_TAG_EXISTS:
            builder.setTitle(R.string.error_input).setMessage(R.string.impex_import_err_tag_exists);
            break;

         case DIALOG_ERROR_CODE_LENGTH:
            builder.setTitle(R.string.error_input).setMessage(R.string.impex_import_err_code_length);
            break;

         case DIALOG_ERROR_CODE_UNKNOWN:
            builder.setTitle(R.string.impex_error_title).setMessage(R.string.impex_import_err_code_unknown);
            break;

         // general impex error
         case DIALOG_IMPEX_ERROR:
            builder.setTitle(R.string.impex_error_title).setMessage(R.string.impex_error);
            break;

         // import error
         case DIALOG_IMPORT_ERROR:
            builder.setTitle(R.string.impex_error_title).setMessage(R.string.impex_import_error);
            break;

         default:
            // Ids not handled here are left to BaseActivity.
            return super.onCreateDialog(id);
      }
      builder.setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.ok,
              new OnClickListener() {

                 @Override
                 public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                 }
              });

      // A dialog created while the spinner is up would otherwise sit behind it, and the spinner
      // would never be dismissed.
      if (mProgressDialog != null && mProgressDialog.isShowing()) {
         mProgressDialog.dismiss();
      }
      return builder.create();
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // a dialog shown again skips onCreateDialog
      if (mProgressDialog != null && mProgressDialog.isShowing()) {
         mProgressDialog.dismiss();
      }
   }

   /**
    * Performs the network part of the import on a worker thread. doInBackground returns 0 on
    * success or a dialog id on failure, and onPostExecute turns that into either the database
    * import or an error dialog on the UI thread.
    */
   class ImportAsyncTask extends AsyncTask<Void, Void, Integer> {

      @Override
      protected Integer doInBackground(Void... params) {
         // Logs in first, because the session may have been unlinked by an earlier task.
         dropboxLogin();
         try {
            boolean getFileResult = getFileFromDropBox();
            if (!getFileResult) {
               // no file stored under this code: onPostExecute shows the dialog on the UI thread
               return DIALOG_ERROR_CODE_UNKNOWN;
            }
         } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            return DIALOG_IMPORT_ERROR;
         } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            return DIALOG_IMPORT_ERROR;
         }
         return 0;
      }

      @Override
      protected void onPostExecute(Integer result) {
         // Unboxes the result; 0 marks success, and any other value is passed to showDialog as a
         // dialog id.
         if (result == 0) {
            SQLiteDatabase db = PlustimeDatabase.getInstance(ImportActivity.this).getDatabase();
            // The transaction is opened here and left open. marshallNextMessage, doSuccess or an
            // error path ends it later on this same UI thread, since Android binds a transaction
            // to the thread that began it.
            db.beginTransaction();
            try {
               long importId = createImportEntry(db);
               marshallNextMessage(db, importId);
            } catch (Exception e) {
               Log.e(TAG, e.getMessage(), e);
               db.endTransaction();
               showDialog(DIALOG_IMPORT_ERROR);
            }
         } else {
            showDialog(result);
         }
         // Runs whatever happened above, even while a duplicate dialog is still waiting.
         dropboxLogout();
      }
   }

   /**
    * Deletes the remote file after a successful import, logging in and out around the call on its
    * own worker thread.
    */
   class DeleteAsyncTask extends AsyncTask<Void, Void, Void> {

      @Override
      protected Void doInBackground(Void... params) {
         dropboxLogin();
         deleteFileFromDropbox();
         dropboxLogout();
         return null;
      }
   }

   // ***************************************************************
   // Menu Stuff
   // ***************************************************************

   @Override
   public void onHelp(View v) {
      // Opens the help page for importing.
      HelpWebViewActivity.startHelpImportActivity(this);
   }
}
