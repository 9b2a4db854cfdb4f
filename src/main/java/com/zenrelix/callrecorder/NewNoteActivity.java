/*
 * Lets the user edit the note for one recording and, unless renaming is disabled, the base name of
 * its file. The caller passes the path, file name and flags as intent extras. OK saves the note,
 * then renames the file and moves its data-store records, and returns RESULT_OK, while Cancel
 * returns RESULT_CANCELED without saving. On each resume the PIN lock may replace this screen.
 */
package com.zenrelix.callrecorder;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.io.File;

public class NewNoteActivity extends FragmentActivity {

    public static int requestCode = 1277;
    private String filePath;
    private String baseName;
    private String extension;
    private String fileName;
    String renameDisabled;

    EditText noteEdit;
    EditText filenameEdit;
    TextView formatText;

    /**
     * Set from the "do_not_lock" extra; when true, onResume never opens the PIN entry screen.
     */
    private boolean doNotLock = false;

    /**
     * Rejects a whole inserted chunk if any character is not a letter, digit, underscore or dash:
     * returning "" drops the chunk and null keeps it. Pasting "a b" inserts nothing, because the
     * space fails, while isLetterOrDigit also accepts non-Latin letters.
     */
    InputFilter filenameFilter = new InputFilter() {

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            for (int i = start; i < end; ++i) {

                boolean letterOrDigit = Character.isLetterOrDigit(source.charAt(i));
                boolean underscore = Character.toString(source.charAt(i)).equals("_");
                boolean dash = Character.toString(source.charAt(i)).equals("-");

                if (!letterOrDigit && !underscore && !dash)
                    return "";
            }
            return null;
        }
    };

    /**
     * An empty stored note leaves the field as the layout set it.
     */
    private void loadNote() {
        String note = CallDataStore.getInstance().getNote(filePath);
        if (note.length() > 0) {
            noteEdit.setText(note);
        }
    }

    /**
     * Called before renameFile, so the note is stored under the path the recording had when the
     * screen opened.
     */
    private void saveNote() {
        String newNote = noteEdit.getText().toString();
        CallDataStore.getInstance().saveNote(filePath, newNote);
    }

    /**
     * Does nothing when the base name is unchanged or empty. Otherwise it renames within the same
     * folder, keeps the extension and never replaces an existing file: "call_1.amr" edited to
     * "meeting" becomes "meeting.amr" only if that name is free. The data store and sync records
     * move only when renameTo succeeds.
     */
    private void renameFile() {
        String newBaseName = filenameEdit.getText().toString();
        if (newBaseName.contentEquals(baseName)) {
            return;
        }

        if (newBaseName.length() > 0) {
            File file = new File(filePath);
            String folder = file.getParent();
            File rename = new File(folder + "/" + newBaseName + "." + extension);
            boolean renameStatus = !rename.exists() && file.renameTo(rename);

            // Update the rest
            if (renameStatus) {
                String oldPath = file.getAbsolutePath();
                String newPath = rename.getAbsolutePath();
                CallDataStore.getInstance().moveRecordingInfo(this, oldPath, newPath);
                FileOperations manager = new FileOperations(getApplicationContext());
                manager.syncRenamedFile(file, rename, 0, true);
            }
        }
    }

    View.OnClickListener okListener = new View.OnClickListener() {
        public void onClick(View v) {
            saveNote();
            renameFile();
            Intent data = new Intent();
            setResult(RESULT_OK, data);
            finish();
        }
    };

    View.OnClickListener cancelListener = new View.OnClickListener() {
        public void onClick(View v) {
            // nothing to do here
            Intent data = new Intent();
            setResult(RESULT_CANCELED, data);
            finish();
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is forced on every API level except 26.
        if (android.os.Build.VERSION.SDK_INT != android.os.Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            finish();
            return;
        }
        filePath = bundle.getString("file");
        fileName = bundle.getString("name");
        String folder = bundle.getString("folder");
        renameDisabled  = bundle.getString("disable");
        if (TextUtils.isEmpty(fileName)) {
            finish();
            return;
        }

        // Expects the name to end in a dot and a three-letter extension: "rec.amr" gives baseName
        // "rec" and extension "amr", and a name shorter than four characters throws here.
        baseName = fileName.substring(0, fileName.length() - 4);
        extension = fileName.substring(fileName.length() - 3, fileName.length());

        setContentView(R.layout.new_note_new);
        filenameEdit = (EditText)findViewById(R.id.edit_filename);
        filenameEdit.setFilters(new InputFilter[]{filenameFilter});
        formatText = (TextView)findViewById(R.id.edit_format);

        filenameEdit.setText(baseName);

        // Only the exact string "true" in the "disable" extra locks the name field.
        if (renameDisabled != null && renameDisabled.contentEquals("true")) {
            filenameEdit.setEnabled(false);
        }

        String formatTxt = extension.toUpperCase();
        formatText.setText(getResources().getString(R.string.file_format) + ":" + formatTxt);

        Button cancelButton = (Button) findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(cancelListener);

        Button okButton = (Button) findViewById(R.id.ok_button);
        okButton.setOnClickListener(okListener);

        noteEdit = (EditText)findViewById(R.id.edit_note);
        noteEdit.requestFocus();

        loadNote();

        doNotLock = bundle.getBoolean("do_not_lock", false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        PinLock.recordUnlockTime();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks for the keyboard on every resume, so it opens for noteEdit, which took focus in
        // onCreate.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // When a PIN is required and not waived, the PIN screen opens and this one finishes
        // without calling setResult, so the caller gets RESULT_CANCELED and unsaved edits are
        // lost.
        if (PinLock.shouldShowPinLock(getApplicationContext()) && !doNotLock) {
            Intent intent = new Intent(this, PinEntryDialog.class);
            startActivity(intent);
            finish();
        }
    }
}
