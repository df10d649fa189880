package com.zentetix.miacore.core;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A list loaded from one URL each time its content is made (offline, offlineListView instead);
 * subclasses name the URL and show the rows.
 */
public abstract class RemoteListActivity extends ZenteTixListActivity {
    private AsyncTask task;

    /** The list's URL, built with the task's getBaseUrl. */
    protected abstract String listUrl(AsyncTask task);

    /** The answer's rows, null when the call failed; the progress dialog is already hidden. */
    protected abstract void onRows(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows);

    @Override
    public void onCreateContentView() {
        if (!haveNetConnection()) {
            offlineListView();
            return;
        }
        showProgressDialog();
        task = new AsyncTask(getActivity(), false) {
            @Override
            protected Void doInBackground(String... urls) {
                final CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows = parseJSON(queryRESTurl(getActivity(), urls[0], offlineBody, loadingDialog));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isCancelled()) return;
                        onPrePostExecute(rows);
                    }
                });
                return null;
            }

            @Override
            public void onPrePostExecute(CopyOnWriteArrayList<ConcurrentHashMap<String, String>> rows) {
                hideProgressDialog();
                onRows(rows);
            }

            @Override
            public String setupRequest() {
                return listUrl(this);
            }
        };
        task.run(task.setupRequest());
    }

    @Override
    public void resetParams() {
        removePushExtras();
    }

    @Override
    public void setVariablesForDataSets() {
    }

    @Override
    protected void onDestroy() {
        if (task != null) {
            task.cancel(true);
        }
        super.onDestroy();
    }
}
