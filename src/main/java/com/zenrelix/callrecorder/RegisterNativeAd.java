/*
 * Background task that attaches a native ad to the given root view, but only if the list view
 * holder still shows the position this task was created for.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;

public class RegisterNativeAd extends AsyncTask<Void, Void, Boolean> {

    AdItemViewHolder m_Vh;
    View mRootView;
    int m_position;
    Context mCtx;
    GoogleNativeAd mAd;
    
    public RegisterNativeAd(AdItemViewHolder vh, GoogleNativeAd ad, int position, View rootview) {
        m_Vh = vh;
        m_position = position;
        mAd = ad;
        mRootView = rootview;
    }

	@Override
	protected Boolean doInBackground(Void... arg0) {
		
        // Guards against recycled holders: if the holder was rebound to another row, the ad is not
        // attached to the wrong view.
        if (m_Vh.position == m_position) {
        	mAd.setAdView(mRootView);
        }
		
		return true;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
	}
}
