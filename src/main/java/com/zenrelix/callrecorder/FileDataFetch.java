/*
 * Loads extra contact data for one recording row off the main thread and marks it loaded. It fills
 * the row only if the view holder still shows the same position, because list rows are recycled
 * and the holder may by then display another item.
 */
package com.zenrelix.callrecorder;

import android.content.Context;
import android.os.AsyncTask;

public class FileDataFetch extends AsyncTask<Void, Void, RecFileData>{
    int m_position;
    RecFileData m_ci;
    private RecItemViewHolder v;
    Context mCtx;

    public FileDataFetch(RecItemViewHolder view, int position, RecFileData ci, Context context) {
        v = view;
        m_position = position;
        m_ci = ci;
        mCtx = context;
    }

    @Override
    protected RecFileData doInBackground(Void... arg0) {
        m_ci = CallDataManager.getInstance().getAdditionalContactData(m_ci);
        m_ci.contactDataLoaded = true;
        return m_ci;
    }

    @Override
    protected void onPostExecute(RecFileData ci) {
        super.onPostExecute(ci);
        if(v.position == m_position) {
            FileAdapter.fillRowData(m_ci, v, mCtx);
        }
    }       
}
