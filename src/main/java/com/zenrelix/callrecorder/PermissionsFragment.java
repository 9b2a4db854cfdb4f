/*
 * Screen with a single button. Because the click handler has only a default branch, a click from
 * any view id calls CallRecorder.getInstance().requestPermissions().
 */
package com.zenrelix.callrecorder;

import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

public class PermissionsFragment extends Fragment
{
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
    {
        View view = null;
        // The layout is inflated with no parent, so no container applies the layout params
        // declared on its root view.
        view = inflater.inflate(R.layout.permission, null);

        Button btn = (Button) view.findViewById(R.id.btn_allowpermissions);
        btn.setOnClickListener(mButtonClicked);
        return view;
    }

    View.OnClickListener mButtonClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
                default:
                  {
                      CallRecorder.getInstance().requestPermissions();
                      break;
                  }
            }
        }
    };
}
