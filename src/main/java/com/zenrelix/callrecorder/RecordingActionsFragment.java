/*
 * Shows the long-press action bar for recordings and applies each action to every row in the
 * ItemListStore list chosen by index. newInstance packs the row details into arguments.
 * onCreateView creates FileOperations and binds the views. onActivityCreated runs after that,
 * wires the listeners, reads the arguments and shows the single-item state. Delete, upload, share
 * and move loop over the same store list, then report to the host activity through ActionListener,
 * which onAttach requires it to implement. New-note and select-contact act only on the path given
 * in the arguments.
 */
package com.zenrelix.callrecorder;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.Fragment;

import java.io.File;

public class RecordingActionsFragment extends Fragment {

    /**
     * Host activity callback; action is the AppConstants action code sent by the listener that
     * finished.
     */
    public interface ActionListener {
        void onActionComplete(int action, int position, int index);
    }
	private ActionListener actionListener;
	ImageButton deleteButton = null;
	ImageButton cloudButton = null;
	ImageButton favoritesButton = null;
	ImageButton shareButton = null;
	ImageButton newNoteButton = null;
	ImageButton selectContactButton = null;
	TextView fileInfoText;
	TextView selectContactText;

    private String fileName;
    private String folder;
    private String phone;
	private String fullPath;
    /**
     * Both come from the arguments; index picks the ItemListStore list holding the selected rows
     * and is passed back unchanged in onActionComplete.
     */
    private int position = 0;
    int index = 0;
	FileOperations fileOps;

	/**
	 * indexFrom is stored as index and row as position.
	 */
	public static RecordingActionsFragment newInstance(int indexFrom, int row, CallRecord callRecord, String filename, String fullPath, String folder,
													   String destFolder, String phone, String date) {
        RecordingActionsFragment rf = new RecordingActionsFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", row);
        bundle.putString("filename", filename);
        bundle.putString("fullpath", fullPath);
        bundle.putString("folder", folder);
        bundle.putString("destfolder", destFolder);
        bundle.putString("phone", phone);
        bundle.putString("date", date);
		bundle.putInt("index", indexFrom);
		rf.setArguments(bundle);
        return rf;
    }

	/**
	 * More than one item disables new note, and on API 28 and up select contact, and shows the
	 * count. Exactly one re-enables them and shows the first row's displayName. Zero or a negative
	 * count changes nothing. Errors, such as an empty list for index, are printed and reported to
	 * CrashReporter.
	 */
	public void updateButtons(int itemCount) {
		try {
			if (itemCount > 1) {
				newNoteButton.setImageDrawable(getResources().getDrawable(R.drawable.aa_new_dis));
				newNoteButton.setClickable(false);
				String text = String.format(getResources().getString(R.string.items_selected), itemCount);
				fileInfoText.setText(text);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					selectContactButton.setColorFilter(getResources().getColor(R.color.text_color_full_light_gray));
					selectContactButton.setClickable(false);
					selectContactText.setTextColor(getResources().getColor(R.color.text_color_full_light_gray));
				}
			} else if (itemCount == 1) {
				newNoteButton.setImageDrawable(getResources().getDrawable(R.drawable.aa_new));
				RowInfo rowInfo = (RowInfo) ItemListStore.getInstance().getList(index).get(0);
				fileInfoText.setText(rowInfo.displayName);
				newNoteButton.setClickable(true);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
					selectContactButton.setColorFilter(getResources().getColor(R.color.select_contact_button_enabled));
					selectContactButton.setClickable(true);
					selectContactText.setTextColor(getResources().getColor(android.R.color.black));
				}
			}
		}catch (Exception e) {
			e.printStackTrace();
			CrashReporter.recordException(e);
		}
	}

	View.OnClickListener deleteClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
				// The list size is read once; an exception from any row stops the loop and skips
				// onActionComplete.
				int count = ItemListStore.getInstance().getList(index).size();
				for (int i = 0; i < count; i++) {
					RowInfo rowInfo = (RowInfo) ItemListStore.getInstance().getList(index).get(i);
					File file = new File(rowInfo.folderPath +  "/" + rowInfo.fileName);
					fileOps.deleteFile(file);
				}
				actionListener.onActionComplete(AppConstants.actionDeleted, position, index);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

	View.OnClickListener cloudClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
			boolean dropboxLinked = defaultSharedPreferences.getBoolean("PREF_DROPBOX_LINKED", false);
			defaultSharedPreferences.getBoolean("PREF_DROPBOX_MANUAL_SYNC", true);
			// Blocks with a toast when no default provider is set and Dropbox is not linked, or
			// when providerGdrive is the default and PREF_GDRIVE_LINKED is false; for example,
			// providerGdrive with PREF_GDRIVE_LINKED true passes even if Dropbox is unlinked.
			if (AppPreferences.getInstance().getCloudProviderId() == AppConstants.providerNone && !dropboxLinked) {
				Toast.makeText(getActivity().getApplicationContext(), R.string.not_linked, Toast.LENGTH_LONG).show();
				return;
			}
			boolean gdriveLinked = defaultSharedPreferences.getBoolean("PREF_GDRIVE_LINKED", false);
			defaultSharedPreferences.getBoolean("PREF_GDRIVE_MANUAL_SYNC", true);
			if (AppPreferences.getInstance().getCloudProviderId() == AppConstants.providerGdrive && !gdriveLinked) {
				Toast.makeText(getActivity().getApplicationContext(), R.string.gdrive_not_linked, Toast.LENGTH_LONG).show();
				return;
			}
			// If reading the list throws, count stays 0, nothing is uploaded, and actionUploaded
			// is still reported.
			int count = 0;
			try {
				count = ItemListStore.getInstance().getList(index).size();
			} catch (Exception e) {
				e.printStackTrace();
			}
			for (int i = 0; i < count; i++) {
				RowInfo rowInfo = (RowInfo) ItemListStore.getInstance().getList(index).get(i);
				File file = new File(rowInfo.folderPath + "/" + rowInfo.fileName);
				// The same uploadToDropbox call is made for each row, whichever provider passed
				// the checks above.
				fileOps.uploadToDropbox(file, rowInfo.folderPath, true);
			}
			actionListener.onActionComplete(AppConstants.actionUploaded, position, index);
		}
	};

	View.OnClickListener shareClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            try {
				ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity());
                // One chooser shares all selected rows as audio streams with the signature text
                // and subject.
                builder.setText(getString(R.string.share_signature));
                builder.setSubject(getString(R.string.share_email_subject));
                builder.setType("audio/*");
				Intent intent = null;
				int count = ItemListStore.getInstance().getList(index).size();
				int currentapiVersion = android.os.Build.VERSION.SDK_INT;
				if (currentapiVersion >= android.os.Build.VERSION_CODES.M) {
					// Newer platforms share content URIs through the FileProvider
					for (int i = 0; i < count; i++) {
						RowInfo rowInfo = (RowInfo) ItemListStore.getInstance().getList(index).get(i);
						File file = new File(rowInfo.folderPath + "/" + rowInfo.fileName);
						Uri newUri = FileProviderHelper.getShareableUri(getActivity(), "com.zenrelix.callrecorder.fileprovider", file);
						builder.addStream(newUri);
					}
					intent = builder.getIntent();
					intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				} else {
					for (int i = 0; i < count; i++) {
						RowInfo rowInfo = (RowInfo) ItemListStore.getInstance().getList(index).get(i);
						builder.addStream(Uri.parse("file://" + rowInfo.folderPath + "/" + rowInfo.fileName));
					}
					intent = builder.getIntent();
				}
				startActivityForResult(Intent.createChooser(intent, ""), 12345);
            } catch (Exception e) {
                e.printStackTrace();
				CrashReporter.recordException(e);
            }
        }
    };

	/**
	 * Attached to the favorites button: moves each selected file from folderPath to
	 * destFolderPath. A row whose renameTo returns false is skipped, and actionMoved is still
	 * reported afterwards.
	 */
	View.OnClickListener buttonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			try {
				int count = ItemListStore.getInstance().getList(index).size();
				for (int i = 0; i < count; i++) {
					RowInfo rowInfo = (RowInfo) ItemListStore.getInstance().getList(index).get(i);
					File file = new File(rowInfo.folderPath + "/" + rowInfo.fileName);
					File destfile = new File(rowInfo.destFolderPath + "/" + rowInfo.fileName);
					if (file.renameTo(destfile)) {
						// Only a successful rename updates CallDataStore with the absolute paths
						// before the sync call, so stored recording info follows the file.
						CallDataStore.getInstance().moveRecordingInfo(getActivity(), file.getAbsolutePath(), destfile.getAbsolutePath());
						fileOps.syncRenamedFile(file, destfile, index, false);
					}
				}
				actionListener.onActionComplete(AppConstants.actionMoved, position, index);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	View.OnClickListener newNoteClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Uses fullPath, fileName and folder from the arguments, that is, the row the fragment
			// was created for, not the store list.
			Intent intent = new Intent();
			intent.setClass(getActivity(), NewNoteActivity.class);
			intent.putExtra("file", fullPath);
            intent.putExtra("name", fileName);
            intent.putExtra("folder", folder);
			startActivityForResult(intent, 0);
		}
	};

	View.OnClickListener selectContactClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), SelectContactActivity.class);
			intent.putExtra("file", fullPath);
			// Started with CallRecorder.folderRequestCode as the request code, so the result
			// returns to this fragment.
			startActivityForResult(intent, CallRecorder.folderRequestCode);
		}
	};

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The buttons are bound in onCreateView, which runs before this. Select contact is wired
        // only on API 28 and up, matching the layout shown there.
        deleteButton.setOnClickListener(deleteClickListener);
		cloudButton.setOnClickListener(cloudClickListener);
        favoritesButton.setOnClickListener(buttonClickListener);
		shareButton.setOnClickListener(shareClickListener);
		newNoteButton.setOnClickListener(newNoteClickListener);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			selectContactButton.setOnClickListener(selectContactClickListener);
		}
		fileName = getArguments().getString("filename");
        folder = getArguments().getString("folder");
		String destFolder = getArguments().getString("destfolder");
		index = getArguments().getInt("index");
        phone = getArguments().getString("phone");
        fullPath = getArguments().getString("fullpath");
		String date = getArguments().getString("date");
        position = getArguments().getInt("position");
		CallRecord callRecord = (CallRecord) getArguments().getParcelable("recfiledata");

		// fileOps exists here because onCreateView ran first; this passes the phone, an empty
		// string, index and position.
		fileOps.setCallDirection(phone, "", index, position);

		// Starts in the single-item state, which needs at least one row in the store list for
		// index.
		updateButtons(1);
	}

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            // Throws ClassCastException when the host does not implement ActionListener, so the
            // listeners can call actionListener without a null check.
            actionListener = (ActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnCompleteListener");
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Created here because onActivityCreated and every listener use fileOps.
		fileOps = new FileOperations(getActivity().getApplicationContext());
		View rootView = inflater.inflate(R.layout.longpress_menu, null);
		if (rootView != null) {
			deleteButton = (ImageButton) rootView.findViewById(R.id.btn_delete);
			cloudButton = (ImageButton) rootView.findViewById(R.id.btn_cloud);
			favoritesButton = (ImageButton) rootView.findViewById(R.id.btn_favorites);
			shareButton = (ImageButton) rootView.findViewById(R.id.btn_share);
			newNoteButton = (ImageButton) rootView.findViewById(R.id.btn_new_note);
			fileInfoText = (TextView) rootView.findViewById(R.id.text_file_info);
			// index 0 shows a full star and 1 an empty star on the move button; other values leave
			// the icon as inflated.
			index = getArguments().getInt("index");
			if (index == 0) {
				favoritesButton.setImageResource(R.drawable.star_new_full);
			} else if (index == 1) {
				favoritesButton.setImageResource(R.drawable.star_new);
			}
			selectContactButton = (ImageButton) rootView.findViewById(R.id.btn_select_contact);
			selectContactText = (TextView) rootView.findViewById(R.id.txt_select_contact);
			LinearLayout newNoteLayout = (LinearLayout) rootView.findViewById(R.id.ll_new_note);
			LinearLayout selectContactLayout = (LinearLayout) rootView.findViewById(R.id.ll_select_contact);
			// API 28 and up show select contact instead of new note; below that, the reverse.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				newNoteLayout.setVisibility(View.GONE);
				selectContactLayout.setVisibility(View.VISIBLE);
			} else {
				selectContactLayout.setVisibility(View.GONE);
				newNoteLayout.setVisibility(View.VISIBLE);
			}
		}
		return rootView;
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
