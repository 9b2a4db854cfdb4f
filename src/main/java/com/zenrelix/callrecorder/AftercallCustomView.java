package com.zenrelix.callrecorder;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.app.ShareCompat;

import com.calldorado.ui.views.custom.CalldoradoCustomView;

import java.io.File;
import java.sql.Date;

/**
 * View shown after a call. It picks a layout for the current state and wires the play, delete,
 * favorites, share, note and contact actions for one recording.
 */
public class AftercallCustomView extends CalldoradoCustomView {

    private final static String TAG = AftercallCustomView.class.getCanonicalName();
    private RelativeLayout root;
    private CheckBox m_recEnabled;
    ImageButton m_delete = null;
    LinearLayout m_play = null;
    ImageButton m_favorites = null;
    ImageButton m_share = null;
    ImageButton m_newnote = null;
    ImageButton m_selectcontact = null;
    private String name;
    private String m_Folder;
    private String m_destfolder;
    private String Filename;
    private String duration;
    private String intduration;
    private String type;
    private String format;
    private int size;
    private String date;
    private String m_phone;
    private String timestamp;
    LinearLayout ll;
    private Activity mActivity = null;
    private boolean mDummy = false;

    CallRecord rf;

    private final LayoutInflater mInflater;

    /**
     * rf may be null only on the dummy path or when recording is off. On the full-menu path its
     * fields are read without checks.
     */
    public AftercallCustomView(Context context, CallRecord rf, boolean dummy) {
        super(context);
        this.context = context;
        this.rf = rf;
        mDummy = dummy;

        Log.e(TAG, "AftercallCustomView constructor" + ", dummy" + dummy);

        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Check order: dummy layout first, then the enable-recording prompt when recording is off,
     * then a dummy when the recording file is missing, otherwise the full menu.
     */
    @Override
    public View getRootView() {


        Log.d(TAG, "getRootView()" + ", dummy" +mDummy);
        try {
            if (mDummy){
                // inflate with a parent attaches the layout and returns that parent, so root is
                // the group from getRelativeViewGroup. That group must be a RelativeLayout for the
                // cast to succeed.
                root = (RelativeLayout) mInflater
                        .inflate(R.layout.dummy_new, getRelativeViewGroup());
                return root;
            }
            if (!AppPreferences.getInstance().isRecordCalls()) {
                root = (RelativeLayout) mInflater
                        .inflate(R.layout.cd_enable_recording, getRelativeViewGroup());

                m_recEnabled = (CheckBox) root.findViewById(R.id.recording_check);
                m_recEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton button,
                                                 boolean isChecked) {
                        // Writes the setting as soon as the box is toggled, with no confirm step.
                        AppPreferences.getInstance().setRecordCalls(isChecked);
                    }
                });
                return root;
            }   else {

                // A null rf or a null file skips the existence check and falls through to the full
                // menu.
                if (rf != null && rf.file != null) {
                    if (!rf.file.exists()) {
                        root = (RelativeLayout) mInflater
                                .inflate(R.layout.dummy_new, getRelativeViewGroup());
                        return root;
                    }
                }
                root = (RelativeLayout) mInflater
                        .inflate(R.layout.after_call_menu_new, getRelativeViewGroup());
            }

            LanguageFragment.applyStoredLanguage(CallRecorderApp.getContext());

            // rf fields are read under other meanings here. location must hold an integer and date
            // a millisecond timestamp, both as text. A parse failure jumps to the catch, which
            // leaves the buttons without listeners and m_Folder null.
            m_phone = rf.name;
            Filename = rf.subtitle;

            duration = AppUtil.formatDuration(Integer.parseInt(rf.location) * 1000);
            intduration = rf.location;
            type = rf.number;
            format = rf.tag;
            size = rf.priority;
            timestamp = rf.date;
            date = new Date(Long.parseLong(timestamp)).toLocaleString();

            m_delete = (ImageButton) root.findViewById(R.id.btn_delete);
            m_play = (LinearLayout) root.findViewById(R.id.btn_play);
            m_favorites = (ImageButton) root.findViewById(R.id.btn_favorites);
            m_share = (ImageButton) root.findViewById(R.id.btn_share);
            m_newnote = (ImageButton) root.findViewById(R.id.btn_new_note);
            m_selectcontact = (ImageButton) root.findViewById(R.id.btn_select_contact);
            ll = (LinearLayout) root.findViewById(R.id.calldetails_aftetcall);

            m_play.setOnClickListener(PlayAction);
            m_delete.setOnClickListener(DeleteAction);

            m_favorites.setOnClickListener(FavoritesAction);

            m_share.setOnClickListener(ShareAction);

            m_newnote.setOnClickListener(NewNoteAction);

            // Select contact is offered only from Android P on; below that its row is hidden.
            int sdk = android.os.Build.VERSION.SDK_INT;
            LinearLayout selectContactLayout = (LinearLayout) root.findViewById(R.id.ll_select_contact);
            if (sdk >= android.os.Build.VERSION_CODES.P) {
                m_selectcontact.setOnClickListener(SelectContactAction);
                selectContactLayout.setVisibility(View.VISIBLE);
            } else {
                selectContactLayout.setVisibility(View.GONE);
            }

            // From Android Q on, the fallback locations are used instead of the regular ones.
            if (sdk >= android.os.Build.VERSION_CODES.Q) {
                m_Folder = AppPreferences.getInstanceWithContext(context).getDefaultLocationFallback();
                m_destfolder = AppPreferences.getInstanceWithContext(context).getFavoritesLocationFallback();

            } else {
                m_Folder = AppPreferences.getInstanceWithContext(context).getDefaultLocation();
                m_destfolder = AppPreferences.getInstanceWithContext(context).getFavoritesLocation();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        return root;
    }

    private Context context;

    View.OnClickListener PlayAction = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            // m_Folder stays null when setup stopped before the locations were read; the click is
            // then only reported.
            if (m_Folder == null) {
                NullPointerException e = new NullPointerException("m_Folder is null");
                CrashReporter.recordException(e);
                return;
            }
            // play the file
            Activity a = getActivity((View) root.getParent());
            if (a == null) {
                // need to add error reporting here
                return;
            }
            // fillContactInfo may fill rf.extra. A non-empty extra is stored in name, and name
            // then replaces the number as the displayed caller.
            CallDataStore.getInstance().fillContactInfo(rf);
            if (rf.extra != null && rf.extra.length() > 0) {
                name = rf.extra;
            }
            if (name != null && name.length() > 0) {
                m_phone = name;
            }

            // The path is built by joining the folder and file name with "/"; the same rule is
            // used by every action.
            final File file = new File(m_Folder + "/" + Filename);

            final Intent i = new Intent(a, CallPlayer.class);
            i.setData(Uri.fromFile(file));
            String playerName = m_phone;
            if (name != null && name.length() != 0) {
                playerName = name;
            }

            i.putExtra("fromnotification", true);
            i.putExtra("filename", Filename);
            i.putExtra("phone", playerName);
            i.putExtra("date", date);
            i.putExtra("duration", duration);
            i.putExtra("intduration", intduration);
            i.putExtra("ct", type);
            // Sent as a String, not an int.
            i.putExtra("size", "" + size);
            i.putExtra("format", format);

            i.putExtra("fullpath", file.getAbsolutePath());

            a.startActivity(i);

        }
    };


    /**
     * Deletes the recording and then closes the hosting activity.
     */
    View.OnClickListener DeleteAction = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (m_Folder == null) {
                NullPointerException e = new NullPointerException("m_Folder is null");
                CrashReporter.recordException(e);
                return;
            }

            Activity a = getActivity((View) root.getParent());
            if (a == null) {
                // need to add error reporting here
                return;
            }
            File file = new File(m_Folder + "/" + Filename);

            FileOperations fo = new FileOperations(a);
            fo.deleteFile(file);
            a.finish();
        }
    };

    /**
     * Both folders are required. After the rename, the store and the sync step each get the old
     * and new absolute paths.
     */
    View.OnClickListener FavoritesAction = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (m_Folder == null || m_destfolder == null) {
                NullPointerException e = new NullPointerException("m_Folder or m_destfolder is null");
                CrashReporter.recordException(e);
                return;
            }

            Activity a = getActivity((View) root.getParent());
            if (a == null) {
                // need to add error reporting here
                return;
            }
            File file = new File(m_Folder + "/" + Filename);
            File destfile = new File(m_destfolder + "/" + Filename);
            if (!file.renameTo(destfile)) {
                return;
            }
            CallDataStore.getInstance().moveRecordingInfo(a, file.getAbsolutePath(), destfile.getAbsolutePath());

            FileOperations fo = new FileOperations(a);
            fo.syncRenamedFile(file, destfile, 0, false);
            a.finish();
        }
    };

    View.OnClickListener NewNoteAction = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (m_Folder == null) {
                NullPointerException e = new NullPointerException("m_Folder is null");
                CrashReporter.recordException(e);
                return;
            }

            Activity a = getActivity((View) root.getParent());
            if (a == null) {
                // need to add error reporting here
                return;
            }
            File file = new File(m_Folder + "/" + Filename);

            Intent i = new Intent();
            i.setClass(a, NewNoteActivity.class);
            i.putExtra("file", file.getAbsolutePath());
            i.putExtra("name", Filename);
            i.putExtra("folder", m_Folder);
            // Passes the folder and plain file name alongside the full path.
            i.putExtra("do_not_lock", true);
            a.startActivityForResult(i, 0);
        }
    };


    View.OnClickListener SelectContactAction = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (m_Folder == null) {
                NullPointerException e = new NullPointerException("m_Folder is null");
                CrashReporter.recordException(e);
                return;
            }

            Activity a = getActivity((View) root.getParent());
            if (a == null) {
                // need to add error reporting here
                return;
            }
            File file = new File(m_Folder + "/" + Filename);

            Intent i = new Intent();
            i.setClass(a, SelectContactActivity.class);
            i.putExtra("file", file.getAbsolutePath());
            a.startActivityForResult(i, 0);
        }
    };

    View.OnClickListener ShareAction = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (m_Folder == null) {
                NullPointerException e = new NullPointerException("m_Folder is null");
                CrashReporter.recordException(e);
                return;
            }
            Activity a = getActivity((View) root.getParent());
            if (a == null) {
                // need to add error reporting here
                return;
            }
            File file = new File(m_Folder + "/" + Filename);

            ShareCompat.IntentBuilder b = ShareCompat.IntentBuilder.from(a);
            // Prepopulate the message.
            String body = m_phone + "<br>" + date + "<br><br>" + a.getString(R.string.share_signature);
            b.setHtmlText(body);

            b.setType("message/rfc822");
            b.setSubject(a.getString(R.string.share_email_subject));
            b.setType("audio/*");

            Intent i;
            // From Android M on, a provider content URI is shared. The authority string must match
            // the declared provider.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                b.addStream(FileProviderHelper.getShareableUri(a,
                        "com.zenrelix.callrecorder.fileprovider", file));
                i = b.getIntent();
                // setFlags replaces any flags already on the intent, leaving only the read grant.
                i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                b.addStream(Uri.parse("file://" + file.getAbsolutePath()));
                i = b.getIntent();
            }

            a.startActivity(i);
        }
    };

    @Override
    public void executeOnStop() {

        Log.d(TAG, "excuteOnStop()");
    }

    @Override
    public void executeOnResume() {

        Log.d(TAG, "excuteOnResume()");
    }

    @Override
    public void executeOnDestroy() {


    }

    @Override
    public void executeOnPause() {

        Log.d(TAG, "excuteOnPause()");
    }

    /**
     * Walks the ContextWrapper chain from the view's context to the first Activity. Returns null
     * if there is none or the view is null.
     */
    public Activity getActivity(View view) {

        // The first Activity found is cached, so later calls return it whatever view is passed.
        if (mActivity != null) return mActivity;

        if (view != null) {
            Context context = view.getContext();
            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    mActivity = (Activity) context;
                    return (Activity) context;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
        } else {
            NullPointerException e = new NullPointerException("View is null");
            CrashReporter.recordException(e);
        }

        return null;
    }

}
