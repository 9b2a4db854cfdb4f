/*
 * Side menu whose buttons either swap the fragment in main_holder, open the upgrade dialog or
 * start a share chooser. switchContent manages the back stack. A null argument pops back to the
 * root content. A fragment of the type already shown is ignored. Otherwise an open IRecFragment is
 * popped first, then the new one is added. The upgrade button shows the premium state; a purchase
 * broadcast receiver is given a handler bound to this fragment, and onPendingTaskStatus refreshes
 * the button.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class SidebarFragment extends ListFragment implements IPendingTask
{
	Button m_home;
	Button m_record_settings;
	Button m_pinCodeProtection;
	Button m_shake_record_settings;
	Button m_notification_settings;
	Button m_memory_settings;
	Button m_dropbox_settings;
	Button m_gdrive_settings;
	Button m_upgrade;
	Button m_share;
	/**
	 * Application context, set in onCreate; used for resources, for the broadcast registration and
	 * for starting the share chooser.
	 */
	Context c;
	/**
	 * Handed to the purchase broadcast receiver created in onCreateView.
	 */
	private Handler mHandlerPayment = new NotificationHandler(this);
	private FinishBroadcastReceiver receiver = null;
    
	private void checkpremium()
    {
		// For premium users the button is disabled, so the upgrade dialog cannot be opened again.
		if (MainAppData.getInstance().isPremium())
		{
			m_upgrade.setText(R.string.premium);
			// Relies on c being set in onCreate, which runs before onCreateView, the first caller
			// of this method.
			Drawable d = c.getResources().getDrawable(R.drawable.premium);
			m_upgrade.setEnabled(false);
			m_upgrade.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
		}
		else
		{
			m_upgrade.setText(R.string.upgrade);
			m_upgrade.setEnabled(true);
			Drawable d = c.getResources().getDrawable(R.drawable.upgrade);
			m_upgrade.setCompoundDrawablesWithIntrinsicBounds(d, null, null, null);
		}

	}
    
    private void goShareApp()
	{
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		
		// Add data to the intent, the receiving app will decide
		// what to do with it.
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.share_this_app_caption));
        shareIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_callx));
		Intent sendIntent = Intent.createChooser(shareIntent, "Share");
		// started from the application context, so a new task is needed
		sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		c.startActivity(sendIntent);
	}
    
	public static SidebarFragment newInstance()
	{
		SidebarFragment m = new SidebarFragment();
		Bundle args = new Bundle();
		m.setArguments(args);
		return m;
	}
	
	public boolean fragmentLoaded()
	{
		// True when main_holder shows an IRecFragment sub-screen rather than the root content.
		Fragment f = getActivity().getSupportFragmentManager().findFragmentById(R.id.main_holder);
		if ( f instanceof IRecFragment )
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public SidebarFragment()
	{
		super();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		c = getActivity().getApplicationContext();
	}
	
	private Handler mHandler = new NotificationHandler(this);
	
	final Runnable mShowContent = new Runnable()
	{
		public void run()
		{
		}
	};

	View.OnClickListener mButtonClicked = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Ids not listed here are ignored.
			switch (v.getId())
			{
			case R.id.button_home:
				switchContent(null);
				break;
			case R.id.button_settings:
				switchContent(new SettingsFragment());
				break;
			case R.id.button_shake_settings:
				switchContent(new ShakeSettingsFragment());
				break;
			case R.id.button_notification_settings:
				switchContent(new NotificationSettingsFragment());
				break;
			case R.id.button_memory_settings:
				switchContent(new MemorySettingsFragment());
				break;
			case R.id.button_dropbox:
				switchContent(new DropboxSettingsFragment());
				break;
			case R.id.button_googledrive:
				switchContent(new GoogleDriveSettingsFragment());
				break;
			case R.id.button_upgrade:
				AlertDialogFragment f = AlertDialogFragment.newInstance(R.string.upgrade, R.string.upgrade_text, 0);
				f.show(getActivity().getSupportFragmentManager(), "question");
				break;
			case R.id.button_share:
				goShareApp();
				break;
			case R.id.button_pin_code_protection:
				// The password fragment is placed as main content through switchContent, not shown
				// as a dialog.
				switchContent(new PasswordDialogFragment());
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
    	View root = inflater.inflate(R.layout.sidebarcontent, null);
		m_home = (Button)root.findViewById(R.id.button_home);
		m_home.setOnClickListener(mButtonClicked);

		m_record_settings = (Button)root.findViewById(R.id.button_settings);
		m_record_settings.setOnClickListener(mButtonClicked);
		
		m_pinCodeProtection = (Button)root.findViewById(R.id.button_pin_code_protection);
		m_pinCodeProtection.setOnClickListener(mButtonClicked);

		m_shake_record_settings = (Button)root.findViewById(R.id.button_shake_settings);
		m_shake_record_settings.setOnClickListener(mButtonClicked);

		m_notification_settings = (Button)root.findViewById(R.id.button_notification_settings);
		m_notification_settings.setOnClickListener(mButtonClicked);
		
		m_memory_settings = (Button)root.findViewById(R.id.button_memory_settings);
		m_memory_settings.setOnClickListener(mButtonClicked);
		
		m_dropbox_settings = (Button)root.findViewById(R.id.button_dropbox);
		m_dropbox_settings.setOnClickListener(mButtonClicked);

		m_gdrive_settings = (Button)root.findViewById(R.id.button_googledrive);
		m_gdrive_settings.setOnClickListener(mButtonClicked);
		
		
		m_upgrade = (Button)root.findViewById(R.id.button_upgrade);
		m_upgrade.setOnClickListener(mButtonClicked);

		m_share = (Button)root.findViewById(R.id.button_share);
		m_share.setOnClickListener(mButtonClicked);

		checkpremium();

		receiver = new FinishBroadcastReceiver(mHandlerPayment);
		// Registered after checkpremium has set the initial state, so a later purchase broadcast
		// can refresh the button.
		LocalBroadcastManager.getInstance(c).registerReceiver(receiver, new IntentFilter(Consts.PURCHASE_INTENT_NAME));
		
		return root;
    }
	
	
	public void switchContent(Fragment newcontent)
	{
		FragmentManager fm = getActivity().getSupportFragmentManager();
		Fragment contentFrag = fm.findFragmentById(R.id.main_holder);
		// A null name with POP_BACK_STACK_INCLUSIVE pops every entry, which returns to the root
		// content.
		if (newcontent == null)
		{
			fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		else
		{
			// If the new fragment's match accepts the current one, the same screen is already
			// shown; the tap is ignored and the new instance is dropped.
			if ( newcontent instanceof IRecFragment && ((IRecFragment)newcontent).match(contentFrag) )
			{
			}
			else
			{
				// Clearing the stack first keeps at most one "firstlevel" entry. Example: from
				// root, Settings is added; tapping Memory pops Settings, then adds Memory, so Back
				// returns straight to root.
				if ( contentFrag instanceof IRecFragment )
				{
					fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
				}
				
				FragmentTransaction transaction = fm.beginTransaction();
				if ( newcontent instanceof GoogleDriveSettingsFragment )
				{
					// The tag lets other code find the Drive settings fragment with
					// findFragmentByTag.
					transaction.replace(R.id.main_holder, newcontent, "GoogleDriveSettingsFragment");
				}
				else
				{
					transaction.replace(R.id.main_holder, newcontent);
				}
				transaction.addToBackStack("firstlevel");
				// Lets the switch go through even after the activity has saved its state, though
				// the change may then be lost if that state is restored.
				transaction.commitAllowingStateLoss();
			}
		}
		mHandler.postDelayed(mShowContent, 60L);
	}

	@Override
	public void onPendingTaskStatus(int taskId, int taskStatus, int error) {
		// Any task status refreshes the button; the task id, status and error are not checked.
		checkpremium();
	}
}
