package com.aa.downloadmanager;

/**
 * All methods are called on the UI thread. After a failure or a cancel, the remaining files are
 * not downloaded and onAllDownloadsComplited is not raised.
 */
public interface DownloadManagerEvents {

    /**
     * Raised when one file download failed
     * @param aFile - failed file
     * @param aReason - failure reason
     */
    void onDownloadFailure(DownloadManager aManager, FileInfo aFile, Throwable aReason);

    /**
     * Raised each time file download complete successfully
     * @param aFile - loaded file
     */
    void onDownloadSuccess(DownloadManager aManager, FileInfo aFile);

    /**
     * Raised when download manager complete processing of all files
     */
    void onAllDownloadsComplited(DownloadManager aManager);

    /**
     * Raised when download was canceled from code by cancel or user by back button
     */
    void onDownloadCanceled(DownloadManager aManager);

}
