/*
 * Settings screen for recording gain. When the view is created it reads the gain-enabled flag and
 * the gain level from AppPreferences into a checkbox and a seek bar. It writes each change
 * straight back, so there is no separate save step. Tapping the title row hands control back to
 * the main content through replaceMainFragment(null).
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class IncreaseVolumeFragment extends Fragment implements IRecFragment
{
	Context c = null;
	public static final String TAG = "SettingsFragment";
	
	private View root = null;
	private CheckBox m_GainEnabled = null;
	private SeekBar m_GainLevel;
	
	public IncreaseVolumeFragment()
	{
		super();
	}
	
	@Override
	public void hideKeyboard() {
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		c = getActivity().getApplicationContext();
		root = inflater.inflate(R.layout.increase_volume_settings, null);
		
        LinearLayout l = (LinearLayout) root.findViewById(R.id.ll_title);
        l.setOnClickListener(backClicked);

		m_GainEnabled = (CheckBox)root.findViewById(R.id.gain_check);
		// The stored values are set before the listeners are attached, so restoring them does not
		// write them back to preferences.
		m_GainEnabled.setChecked(AppPreferences.getInstance().isGainEnabled());

		m_GainLevel = (SeekBar)root.findViewById(R.id.seekBar1);
		m_GainLevel.setProgress(AppPreferences.getInstance().getGainLevel());

		m_GainEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				AppPreferences.getInstance().setGainEnabled(isChecked);
			}
		});

		m_GainLevel.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}
	
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				// Fires on every step while the user drags and also on programmatic changes; the
				// raw progress value in the seek bar's range is stored unchanged.
				AppPreferences.getInstance().setGainLevel(progress);
			}
		});

		return root;
	}

	View.OnClickListener backClicked = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            try
            {
                // Any exception is printed and swallowed, so a failed navigation leaves this
                // screen in place instead of crashing.
                CallRecorder.getInstance().replaceMainFragment(null);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
    };
    
	@Override
	public boolean match(Fragment fr)
	{
		// Lets navigation code tell that this screen is already shown; any instance of this class
		// matches, whatever its state.
		if ( fr instanceof IncreaseVolumeFragment )
		{
			return true;
		}
		return false;
	}
}
