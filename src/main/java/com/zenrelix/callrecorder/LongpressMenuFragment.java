/*
 * Action bar fragment shown over selected recordings. newInstance packs the arguments, and
 * onCreateView inflates the buttons and creates the FileUtil. onActivityCreated reads the
 * arguments, wires the click listeners and hands phone, index and position to FileUtil. The
 * delete, cloud, share and favorites actions work on every entry in MultiSelectList for m_index.
 * Delete, cloud and favorites then report a change type to the host through OnCompleteListener.
 * New note opens NewNoteActivity for the single file named in the arguments, and
 * updateSelectedCount switches that button and the info text as the selection changes.
 */
package com.zenrelix.callrecorder;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import androidx.fragment.app.Fragment;
import androidx.core.app.ShareCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.io.File;

public class LongpressMenuFragment extends Fragment {
	

	public static final String TAG = "LongpressMenuFragment";
    ImageButton m_delete = null;
    ImageButton m_cloud = null;
    ImageButton m_favorites = null;
    ImageButton m_share = null;
    ImageButton m_newnote = null;
    TextView selectInfo;
    
	private String m_Folder;
	private String m_calldate;
	private String m_phone;
	private String Filename;
	private String m_fullPath;
	private String m_destfolder;

	/**
	 * Position of the long-pressed row, passed back in each completion report.
	 */
	private int m_position = 0;
    LongpressMenuFragment f;
	int m_index = 0;
	private RecFileData m_rfd;
    
    /**
     * Set in onAttach; each completion report goes through it.
     */
    private OnCompleteListener mListener;
    
    // Container Activity must implement this interface
    public interface OnCompleteListener {
        public void onLongPressComplete(int changeType, int position, int index);
    }
    
    /**
     * Argument keys written here must match those read in onActivityCreated and onCreateView.
     */
    public static LongpressMenuFragment newInstance(int index, int position, RecFileData rfd, String filename, String fullPath, String folder, String destination, String phone, String calldate) {
    	LongpressMenuFragment f = new LongpressMenuFragment();

        Bundle args = new Bundle();
        args.putInt("position", position);
        args.putString("filename", filename);
        args.putString("fullpath", fullPath);
        args.putString("folder", folder);
        args.putString("destfolder", destination);
        args.putString("phone", phone);
        args.putString("date", calldate);
        args.putInt("index", index);
        f.setArguments(args);

        return f;
    }
    
    public LongpressMenuFragment()
    {

    }
    
    /**
     * Deletes each selected file through FileUtil, building its path as folder + "/" + filename.
     * DATACHANGED_FILE_DELETED is reported once after the loop; an exception is printed and skips
     * the report.
     */
    View.OnClickListener DeleteAction = new View.OnClickListener() {
		
		@Override
		public void onClick(View arg0) {
			try
			{
				int size = MultiSelectList.getinstance().getList(m_index).size();
				for (int i = 0; i < size; i++) {
					ListItemRecFileData data = MultiSelectList.getinstance().getList(m_index).get(i);
					File fe = new File(data.folder + "/" + data.filename);

					fu.deleteFile(fe);
				}

				mListener.onLongPressComplete(Consts.DATACHANGED_FILE_DELETED, m_position, m_index);

			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * Stops with a toast when the chosen provider is Dropbox or Google Drive and that provider's
	 * linked flag is false; any other provider goes straight to upload.
	 */
	View.OnClickListener CloudAction = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(getActivity().getApplicationContext());
			boolean bDropbox = preferences.getBoolean(
					"PREF_DROPBOX_LINKED", false);
			boolean bDropboxManual = preferences.getBoolean(
					"PREF_DROPBOX_MANUAL_SYNC", true);
			if (AppPreferences.getInstance().getCloudProviderId() == Consts.CLOUD_PROVIDER_DROPBOX &&
					bDropbox == false) {
				Toast.makeText(getActivity().getApplicationContext(), R.string.not_linked,
						Toast.LENGTH_LONG).show();
				return;
			}
			boolean bGdriveLinked = preferences.getBoolean(
					"PREF_GDRIVE_LINKED", false);
			boolean bGdriveManual = preferences.getBoolean(
					"PREF_GDRIVE_MANUAL_SYNC", true);
			if (AppPreferences.getInstance().getCloudProviderId() == Consts.CLOUD_PROVIDER_GDRIVE &&
					bGdriveLinked == false) {
				Toast.makeText(getActivity().getApplicationContext(), R.string.gdrive_not_linked,
						Toast.LENGTH_LONG).show();
				return;
			}

			int size = 0;
			try {
				// If reading the selection fails, size stays 0 and nothing is uploaded, but
				// DATACHANGED_SYNC_STATUS is still reported.
				size = MultiSelectList.getinstance().getList(m_index).size();
			} catch (Exception e) {
				e.printStackTrace();
			}
			for(int i = 0; i < size; i++) {
				ListItemRecFileData data =MultiSelectList.getinstance().getList(m_index).get(i);
				File fe = new File(data.folder + "/" + data.filename);
				fu.uploadFiletoCloud(fe, data.folder, true);
			}
			mListener.onLongPressComplete(Consts.DATACHANGED_SYNC_STATUS, m_position, m_index);

		}
	};
	
	View.OnClickListener ShareAction = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try
			{
				ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(getActivity())
						.setText(getString(R.string.share_signature))
						.setSubject(getString(R.string.share_email_subject))
						.setType("audio/*");
				int size = MultiSelectList.getinstance().getList(m_index).size();
				for (int i = 0; i < size; i++) {
					ListItemRecFileData data = MultiSelectList.getinstance().getList(m_index).get(i);
					Uri uri = Uri.parse("file://" + data.folder + "/" + data.filename);
					builder.addStream(uri);
				}


				Intent shareIntent = builder.getIntent();
				startActivityForResult(Intent.createChooser(shareIntent, ""), 12345);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				Crashlytics.logException(e);
			}

		}
	};
	
	/**
	 * Moves each selected file from its folder to its destfolder by rename. The stored record and
	 * the cloud copy are updated only when the rename succeeds, and failed renames are skipped
	 * silently.
	 */
	View.OnClickListener FavoritesAction = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			try {
				int size = MultiSelectList.getinstance().getList(m_index).size();

				for (int i = 0; i < size; i++) {
					ListItemRecFileData data = MultiSelectList.getinstance().getList(m_index).get(i);
					File fe = new File(data.folder + "/" + data.filename);
					File feDest = new File(data.destfolder + "/" + data.filename);
					boolean ret = fe.renameTo(feDest);
					if (ret) {
						CallDataManager.getInstance().fileMoved(fe.getAbsolutePath(), feDest.getAbsolutePath());
						fu.moveDropboxFile(fe, feDest, m_index, false);
					}
				}

				mListener.onLongPressComplete(Consts.DATACHANGED_FAVORITES_MOVED, m_position, m_index);
			} catch (Exception e)
			{
				e.printStackTrace();
			}

		}
	};
	
	/**
	 * Opens the note editor for the long-pressed file taken from the arguments, not for the
	 * selection list; updateSelectedCount makes this button unclickable when more than one item is
	 * selected.
	 */
	View.OnClickListener NewNoteAction = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(getActivity(), NewNoteActivity.class);
			intent.putExtra("file", m_fullPath);
			intent.putExtra("name", Filename);
			intent.putExtra("folder", m_Folder);
			startActivityForResult(intent, 0);
		}
	};
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Runs after onCreateView, so the buttons and fu exist when the listeners and parameters
        // are set here.
        f = this;
		
		m_delete.setOnClickListener(DeleteAction);
		m_cloud.setOnClickListener(CloudAction);
		m_favorites.setOnClickListener(FavoritesAction);
		m_share.setOnClickListener(ShareAction);
		m_newnote.setOnClickListener(NewNoteAction);
		
		Filename = getArguments().getString("filename");
  		m_Folder = getArguments().getString("folder");
  		m_destfolder = getArguments().getString("destfolder");
  		m_index = getArguments().getInt("index");

		m_phone = getArguments().getString("phone");
		m_fullPath = getArguments().getString("fullpath");
		m_calldate = getArguments().getString("date");

		m_position = getArguments().getInt("position");
		m_rfd = getArguments().getParcelable("recfiledata");

		// Gives FileUtil the call's phone, list index and row position; an empty string fills the
		// second argument.
		fu.setparams(m_phone, "", m_index, m_position);

		// Starts in the single-selection state: the first selected entry's name is shown and new
		// note is enabled.
		updateSelectedCount(1);

    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try 
        {
            mListener = (OnCompleteListener) activity;
            
        } catch (ClassCastException e) 
        {
            // Rethrows with a message naming the activity that lacks the interface.
            throw new ClassCastException(activity.toString()
                    + " must implement OnCompleteListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    FileUtil fu;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	// FileUtil built from the application context and shared by every action.
    	fu = new FileUtil(getActivity().getApplicationContext());
    	View view = inflater.inflate(R.layout.longpress_menu, null); 
        
    	if (view != null)
    	{
	    	m_delete = (ImageButton)view.findViewById(R.id.btn_delete);
	    	m_cloud = (ImageButton)view.findViewById(R.id.btn_cloud);
	    	m_favorites = (ImageButton)view.findViewById(R.id.btn_favorites);
	    	m_share = (ImageButton)view.findViewById(R.id.btn_share);
	    	m_newnote = (ImageButton)view.findViewById(R.id.btn_new_note);
	    	selectInfo = (TextView)view.findViewById(R.id.text_file_info);
	    	
	    	// Read here because onActivityCreated, which also sets m_index, runs later: main (0)
	    	// shows the full star, favorites (1) the outline star.
	    	m_index = getArguments().getInt("index");
	    	if (m_index == 0) {
	    		m_favorites.setImageResource(R.drawable.star_new_full);
	    	} else if (m_index == 1) {
	    		m_favorites.setImageResource(R.drawable.star_new);
	    	}
    	}

        return view;
    }

    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    }
    
    /**
     * More than one selected item disables new note and shows the count through the items_selected
     * format. Exactly one enables it and shows the first selected entry's name. Zero or a negative
     * count changes nothing. Exceptions, such as an empty selection list at get(0), are printed
     * and sent to Crashlytics.
     */
    public void updateSelectedCount(int selectedCount)
    {
    	try
		{
	    	if (selectedCount > 1)
	    	{
				m_newnote.setImageDrawable(getResources().getDrawable(R.drawable.aa_new_dis));
	    		m_newnote.setClickable(false);
		    	String fileinfotext = String.format(getResources().getString(R.string.items_selected), selectedCount);
				selectInfo.setText(fileinfotext);
	    	}
	    	else if (selectedCount == 1)
	    	{
				m_newnote.setImageDrawable(getResources().getDrawable(R.drawable.aa_new));
				ListItemRecFileData data = MultiSelectList.getinstance().getList(m_index).get(0);
	    		String fileinfotext = data.name;
				selectInfo.setText(fileinfotext);
	    		m_newnote.setClickable(true);
	    	}

		}
		catch (Exception e)
		{
       	 	e.printStackTrace();
       	 	Crashlytics.logException(e);
		}
    }

}
