/*
 * Downloads one URL in the background to a file on external storage and drives an optional
 * progress dialog while it runs. The file is named after the text that follows the URL's last
 * slash. The dialog is shown in onPreExecute, updated with percentages published from the copy
 * loop, and dismissed in onPostExecute whatever the outcome. doInBackground returns null on
 * success or the exception text on failure, and that value reaches onPostExecute as its result.
 */
package com.peltevel.android.utils;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class OISdownload extends AsyncTask<String, Integer, String> {

    /**
     * May be null; every dialog call below checks for that first.
     */
    ProgressDialog progressDialog;

    public OISdownload(ProgressDialog progressDiag) {
        progressDialog = progressDiag;
    }

    @Override
    protected String doInBackground(String... sUrl) {
        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL(sUrl[0]);
            URLConnection connection = url.openConnection();
            connection.connect();
            // this will be useful so that you can show a typical 0-100% progress bar
            int fileLength = connection.getContentLength();

            // download the file
            input = new BufferedInputStream(url.openStream());

            String filename = sUrl[0].substring(sUrl[0].lastIndexOf("/") + 1);
            output = new FileOutputStream(Environment.getExternalStorageDirectory() + "/" + filename);

            byte data[] = new byte[1024];
            long total = 0;
            int count;
            // Copies in 1024-byte chunks; total is a long, so total * 100 stays in range for large
            // files.
            while ((count = input.read(data)) != -1) {
                total += count;
                // publishing the progress....
                if (fileLength > 0) {
                    // Progress is published only when the server reported a length, because
                    // getContentLength returns -1 when it is unknown. For example, 512 of 2048
                    // bytes gives 25.
                    publishProgress((int) (total * 100 / fileLength));
                }
                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();
        } catch (Exception e) {
            OISlog.e(e.getLocalizedMessage());
            // The exception text becomes the task result; null means success.
            return e.toString();
        } finally {
            // Streams left open after an exception are closed here, and close errors are swallowed
            // so they cannot replace the returned value.
            closeQuietly(output);
            closeQuietly(input);
        }
        return null;
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) {
            return;
        }
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (progressDialog != null) {
            progressDialog.show();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        if (progressDialog != null) {
            progressDialog.setProgress(progress[0]);
        }
    }


    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
