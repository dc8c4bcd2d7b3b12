package com.aa.downloadmanager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.cylerix.client.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.apache.http.HttpException;

/**
 * DownloadManager is used to execute one or more file downloads.
 * You can add files to download list and start downloads. Downloads will be executed according
 * to their order in download list. New files can not be added while the manager
 * is downloading another files. <br/>
 * All events raised on UI thread, so it is safe update UI in callbacks.
 * <br/> <br/>
 *
 * Example of usage:
 * <pre><code>
 * public class MyActivity extends Activity {
 *
 *      private DownloadManager downloadManager;
 *
 *      public void onCreate(Bundle savedState) {
 *          super.onCreate(savedState);
 *          downloadManager = new DownloadManager(this);
 *          downloadManager.setDownloadListener(downLoadListener);
 *      }
 *
 *      public void onDestroy() {
 *          // do it to properly close resources
 *          downloadManager.cancelDownload();
 *          super.onDestroy();
 *      }
 *
 *      private final DownloadManagerEvents downLoadListener = new DownloadManagerEvents() {
 *          public void onDownloadFailure(DownloadManager aManager, FileInfo aFile, Throwable aReason) { ... }
 *          public void onDownloadSuccess(DownloadManager aManager, FileInfo aFile) { ... }
 *          public void onAllDownloadsComplited(DownloadManager aManager) { ... }
 *          public void onDownloadCanceled(DownloadManager aManager) { ... }
 *      };
 *
 *      private void startDownload() {
 *          downloadManager.startDownloadIfNeeded(new FileInfo(dataUrl, filename), false);
 *      }
 * }
 * </code></pre>
 * <br/>
 *
 */

public class DownloadManager {
    private static final String TAG = "DownloadManager";
    private static final boolean DBG = false;
    /**
     * Queue of pending files, with the head being the one currently downloading. A non-empty list
     * means the manager is busy, so new requests are refused until it drains or is cleared.
     */
    private ArrayList<FileInfo> iFiles = new ArrayList<FileInfo>();
    private DownloadManagerEvents iListener;
    private ProgressDialog dlgProgress;
    private int iTotalCount;
    private boolean iCancelable;
    private Context iContext;
    private Runnable iOnCancelListener;

    /**
     * Creates DownloadMenager
     * @param aContext Context for displaying download progress dialog
     */
    public DownloadManager(Context aContext) {
        iContext = aContext;
    }

    /**
     * Sets listener wich will get download events
     * @param lst callbacks for file download events
     */
    public void setDownloadListener(DownloadManagerEvents lst) {
        iListener = lst;
    }

    /**
     * In some cases you may want to close download dialog and
     * stop background download. In this case you can set cancellable
     * property to true. If user presses back button on the
     * download dialog current action will be interupted and
     * onDownloadCanceled callback will be called
     */
    public void setCancelable(boolean aCancelable) {
        iCancelable = aCancelable;
    }

    /**
     * This method is used to check if file exists and download if needed
     * @param aFile - file to download
     * @return true if background download was started, false if the file
     * already exists or the manager is busy
     */
    public boolean startDownloadIfNeeded(FileInfo aFile, boolean aAlwaysDownload) {
        ArrayList<FileInfo> files = new ArrayList<FileInfo>(1);
        files.add(aFile);
        // The list version returns -1 when busy and 0 when nothing needed downloading, so only
        // exactly 1 means a download was started.
        return startDownloadIfNeeded(files, aAlwaysDownload) == 1;
    }

    /**
     * Queues every missing file, or every file when aAlwaysDownload is true, and starts the first.
     * Returns -1 while a download runs, otherwise the number queued; 0 means all files exist and
     * no callback follows.
     */
    public int startDownloadIfNeeded(ArrayList<FileInfo> aFiles, boolean aAlwaysDownload) {
        // check manager is downloading data right now. If manager
        // downloading data - need to wait till it complete
        if (!iFiles.isEmpty()) {
            return -1;
        }
        for (FileInfo f : aFiles) {
            if (!aAlwaysDownload && f.isFileExist()) {
                continue;
            }
            iFiles.add(f);
        }
        if (iFiles.size() > 0) {
            // Counts every file passed in, including skipped ones: 3 files with 1 already present
            // gives 3 here but 2 queued.
            iTotalCount = aFiles.size();
            downloadFile();
        }
        return iFiles.size();
    }

    /**
     * Stops downloading file and clears download list. Any not processed files will be ignored.
     */
    public void cancelDownload() {
        // Clearing first makes isDownloading false at once; cancelling the dialog then runs its
        // cancel listener, which stops the running task.
        iFiles.clear();
        if (dlgProgress != null) {
            cancelDialog();
        }
    }

    public boolean isDownloading() {
        return iFiles.size() > 0;
    }

    /**
     * Download file in background and show progress bar.
     */
    private class DownloadFileAsync extends AsyncTask<Void, Long, String> {
        private Throwable iExceptionOnError;
        private String iDialogTitle;
        private FileInfo iFileInfo;
        private String iFailedWithUrl;
        private volatile InputStream iInputStream;

        public DownloadFileAsync(FileInfo aFileInfo, String aDialogTitle) {
            Log.i(TAG, "Creating download task");
            iDialogTitle = aDialogTitle;
            iFileInfo = aFileInfo;
        }

        /**
         * Closing the stream from this thread can unblock a read in doInBackground that
         * cancel(true) alone would leave waiting.
         */
        public void cancelDownload() {
            cancel(true);
            closeInput(iInputStream);
            iInputStream = null;
        }

        @Override
        protected void onPreExecute() {
            Log.i(TAG, "Download task - onPreExecute");
            super.onPreExecute();
            showDownloadDialog(this,iDialogTitle);
        }

        @Override
        protected String doInBackground(Void... aParams) {
            Log.i(TAG, "Download task - doInBackground");
            // Tries each URL in order and returns on the first full transfer. When every URL
            // fails, iExceptionOnError keeps the last failure for onPostExecute.
            int urlIndex = 0;
            int urlsCount = iFileInfo.urls.length;
            OutputStream output = null;
            boolean wasLastTry;
            // try each url in turn until one succeeds
            do {
                try {
                    iInputStream = null;
                    iExceptionOnError = null;
                    String url = iFileInfo.urls[urlIndex++];
                    URL sourceFile = new URL(url);
                    HttpURLConnection c = (HttpURLConnection) sourceFile.openConnection();
                    // Only the connect step is limited to 8 seconds; reading has no timeout here.
                    c.setConnectTimeout(8000);
                    c.connect();
                    int respCode = c.getResponseCode();
                    // Any status other than 200 counts as a failure of this URL and moves on to
                    // the next one.
                    if (respCode != HttpURLConnection.HTTP_OK) {
                        c.disconnect();
                        throw new HttpException("HTTP error (" + respCode + ") - " + c.getResponseMessage());
                    }

                    long lenghtOfFile = c.getContentLength();
                    log("Lenght of file: " + lenghtOfFile);
                    iInputStream = new BufferedInputStream(c.getInputStream());
                    output = new FileOutputStream(iFileInfo.filename);

                    byte data[] = new byte[1024];
                    long total = 0;
                    long count = 0;
                    while ((count = iInputStream.read(data)) != -1) {
                        total += count;
                        // Percent of the reported length, e.g. 512 of 2048 bytes gives 25. An
                        // unknown length (-1) moves no bar.
                        if (lenghtOfFile > 0)
                            publishProgress(100 * total / lenghtOfFile);
                        output.write(data, 0, (int) count);
                    }
                    iExceptionOnError = null;
                    return null;
                } catch (Exception e) {
                    // The catch runs before finally, so closeOutput already sees the error and
                    // deletes the partial file.
                    iExceptionOnError = e;
                } finally {
                    closeOutput(output);
                    closeInput(iInputStream);
                }
                // A cancel ends the loop, so no further URL is tried.
                wasLastTry = urlIndex >= urlsCount || isCancelled();
            } while (!wasLastTry);
            return null;
        }

        /**
         * Updating progress bar
         */
        @Override
        protected void onProgressUpdate(Long... progress) {
            DownloadManager.this.log(String.valueOf(progress[0]));
            // Non-negative values move the bar; -1000 instead shows a toast naming iFailedWithUrl.
            int progressValue = progress[0].intValue();
            if (progressValue >= 0) {
                dlgProgress.setProgress(progressValue);
            } else if (progressValue == -1000){
                Toast.makeText(iContext, "Failed to download from the first url:\n" + iFailedWithUrl, Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task never reaches onPostExecute, so this is its only callback after a
            // cancel.
            super.onCancelled();
            if (iListener != null) {
                iListener.onDownloadCanceled(DownloadManager.this);
            }
        }

        /**
         * After completing background task Dismiss the progress dialog
         **/
        @Override
        protected void onPostExecute(String aFileUrl) {
            Log.i(TAG, "Download task - onPostExecute");
            // A failure clears the queue, so the files after this one are dropped and
            // onAllDownloadsComplited is not raised.
            if (iExceptionOnError != null) {
                iFiles.clear();
                dismissDialog();
                if (iListener != null) {
                    iListener.onDownloadFailure(DownloadManager.this, iFileInfo, iExceptionOnError);
                }
            } else {
                // The next file starts only after onDownloadSuccess returns, and it gets its own
                // new dialog.
                dismissDialog();
                if (iListener != null) {
                    iListener.onDownloadSuccess(DownloadManager.this, iFileInfo);
                }
                handleNextDownload();
            }
        }

        private void closeInput(InputStream aInput) {
            if (aInput != null) {
                try { aInput.close(); } catch (Throwable th) {}
            }
        }

        private void closeOutput(OutputStream aOutput) {
            if (aOutput != null) {
                try { aOutput.flush(); } catch (Throwable th) {}
                try { aOutput.close(); } catch (Throwable th) {}
                // delete not fully downloaded file
                if (isCancelled() || iExceptionOnError != null) {
                    File file = new File(iFileInfo.filename);
                    file.delete();
                }
            }
        }
    }

    /**
     * Removes the finished head and starts the next file, or reports the end of the queue. The
     * queue must not be empty: remove(0) throws on an empty list.
     */
    public void handleNextDownload() {
        iFiles.remove(0);
        if (iFiles.size() > 0) {
            downloadFile();
        } else if (iListener != null){
            iListener.onAllDownloadsComplited(DownloadManager.this);
        }
    }

    /**
     * The head stays queued during its transfer, which is what keeps isDownloading true until
     * handleNextDownload removes it.
     */
    private void downloadFile() {
        String dialogTitle = iContext.getString(R.string.downloading_file);
        new DownloadFileAsync(iFiles.get(0), dialogTitle).execute();
    }

    /**
     * Each task gets a new dialog, and dlgProgress always holds the latest one. Cancelling it
     * stops that task and then runs iOnCancelListener.
     */
    private void showDownloadDialog(final DownloadFileAsync aDownloadFileAsync, String aDialogTitle) {
        dlgProgress = new ProgressDialog(iContext);
        dlgProgress.setMessage((aDialogTitle==null) ? "Downloading file..." : aDialogTitle);
        dlgProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The back button cancels only if setCancelable(true) was called before this file started;
        // touches outside never cancel.
        dlgProgress.setCancelable(iCancelable);
        dlgProgress.setCanceledOnTouchOutside(false);
        dlgProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // As in cancelDownload, the queue is cleared so the manager is free again.
                iFiles.clear();
                aDownloadFileAsync.cancelDownload();
                if (iOnCancelListener != null) {
                    iOnCancelListener.run();
                }
            }
        });
        dlgProgress.show();
    }

    private void log(String aString) {
        // DBG is a constant false, so these messages are never written.
        if (DBG) {
            Log.i(TAG, aString);
        }
    }

    public void cancelDialog() {
        if (dlgProgress != null) {
            // Exceptions from cancel are ignored so that cancelDownload never throws here.
            try{
                dlgProgress.cancel();
            } catch (Exception e) {
            }
        }
    }

    public void dismissDialog() {
        if (dlgProgress != null) {
            try{
                dlgProgress.dismiss();
            } catch (Exception e) {
            }
            // A dismissed dialog is not cancelled later, so its cancel listener stays silent.
            dlgProgress = null;
        }
    }

    public void setOnCancelListener(Runnable aOnCancelListener) {
        iOnCancelListener = aOnCancelListener;
    }
}
