/*
 * Builds an XML payload from a saved recording's metadata file and binary GPS track, posts it over
 * HTTPS, and then posts the recording's audio file to a URL that ends with the server's reply.
 * onStartCommand passes each intent to a fresh thread, and handleCommand either builds the payload
 * and starts the upload thread or interrupts it. run then uploads, rewrites the metadata file with
 * the server id and failure flag, and shows a result notification, while onUploadError reports
 * failures. The static fields sIsBusy, sRecordingId and sThread are shared across service
 * instances and threads, and other screens read them through isBusy and getRecordingId.
 */
package com.cylerix.client.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.cylerix.client.AppData;
import com.cylerix.client.Definitions;
import com.cylerix.client.MainActivity;
import com.cylerix.client.MyRecordingsListActivity;
import com.cylerix.client.R;
import com.cylerix.client.VideoInfoActivity;
import com.cylerix.client.objects.RecData;
import com.cylerix.client.utils.HttpResponseExceptionEx;
import com.cylerix.client.utils.Utils;
import com.cylerix.dialogs.UserDetails;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpStatus;
import org.apache.http.client.HttpResponseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import utils.AppAnalytics;
import utils.http.DeviceUtils;

/**
 * The service is also the Runnable for its own upload thread, so run is the upload body. onBind
 * returns null, so the service can only be driven through startService intents.
 */
public class UploadingService extends Service implements Runnable {

    /**
     * Set true by startUploading and false by cancelUploading or by run's finally block. It is the
     * only gate that rejects a second send, and it is static so activities can query it without a
     * service instance.
     */
    private static boolean sIsBusy = false;

    public static boolean isBusy() {
        return sIsBusy;
    }

    private boolean iCanceling;

    /**
     * Used as the timeout only for the metadata POST; the audio POST calls the overload that takes
     * no timeout argument.
     */
    private static final int UPLOAD_TIMEOUT = 30000;

    /**
     * Read from the "uploading-command" extra. A missing extra means CMD_SEND, and handleCommand
     * ignores any value other than these two.
     */
    public static final int CMD_SEND = 0;

    public static final int CMD_CANCEL = 1;

    protected final static String TAG = UploadingService.class.getSimpleName();

    /**
     * Filled by createPayloadToPost. sendRecordingConnectivityEvent null-checks it, because a
     * failure can occur before the metadata is parsed.
     */
    private RecData iRecData;

    // make sure the static field is initialized
    private static String sRecordingId = "";

    /**
     * Returns the id of the last send that passed the busy check, or "" before any send.
     */
    public static String getRecordingId() {
        return sRecordingId;
    }

    /**
     * Holds the UTF-8 bytes of the serialized RecDetails document. It is cleared at the start of
     * each build and on cancel, and uploadOverHTTP posts it as the request body.
     */
    private byte[] iPayloadToPost;

    /**
     * Reset to null at the start of run and set from the first response. onUploadError passes it
     * to analytics, so a failure after the metadata POST still reports the server id.
     */
    private String iUploadedRecId;

    private static Thread sThread;

    /**
     * Captured before the worker thread starts; run and onUploadError use it for notifications and
     * activity callbacks.
     */
    private Context iContext;

    @Override
    public IBinder onBind(Intent aIntent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent aIntent, int aFlags, int aStartId) {
        iContext = getBaseContext();

        // handle the command off the main thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as CMD_SEND, so if reading the extra throws, the failure is reported as
                // an upload error.
                int cmd = 0;
                try {
                    cmd = aIntent.getIntExtra("uploading-command",
                            CMD_SEND);

                    handleCommand(cmd, aIntent);
                } catch (Throwable ex) {
                    Log.e(TAG, "Failed to handle upload command!", ex);

                    // Only send failures reach onUploadError; a failing cancel is just logged.
                    if (cmd == CMD_SEND) {
                        onUploadError(ex);
                    }
                }
            }
        }).start();

        // With START_NOT_STICKY the system does not recreate the service after killing it, so an
        // upload cut off that way is not retried automatically.
        return START_NOT_STICKY;
    }

    // Synchronized, so two sends that arrive together cannot both pass the busy check.
    private synchronized int handleCommand(int aCmd, Intent aIntent) throws Throwable {

        if (aCmd == CMD_SEND) {
            // A send that arrives while busy is dropped without queuing, and the running upload
            // continues.
            if (!isBusy()) {

                String recordingId = aIntent
                        .getStringExtra("recording-id");

                if (recordingId == null) {
                    recordingId = "";
                }

                // Stored before the payload is built, so a build failure is logged and flagged
                // against this recording's metadata by onUploadError.
                sRecordingId = recordingId;

                // clear previous result notification
                setUploadingNotificationResult(this, "",
                        "", 0, false);

                // Building finishes on this command thread before the upload thread starts,
                // because run posts iPayloadToPost. If building throws, startUploading is skipped
                // and busy is never set.
                createPayloadToPost(recordingId);
                startUploading(recordingId);
            }
        } else if (aCmd == CMD_CANCEL) {
            // A cancel while idle does nothing.
            if (isBusy()) {
                cancelUploading();
            }
        }

        return aCmd;
    }

    /**
     * Parses the metadata file into iRecData, checks whether the audio file exists and reads the
     * GPS file. It then fills a RecDetails element with child elements in a fixed order and
     * serializes it. A missing metadata or GPS file throws FileNotFoundException, which propagates
     * to the command thread.
     */
    private void createPayloadToPost(String aRecordingId) throws Throwable {
        FileInputStream streamMetaData = null;
        DataInputStream streamGps = null;

        try {
            if (iPayloadToPost != null) {
                iPayloadToPost = null;
            }

            File metaDataFile = new File(MainActivity.getMetaDataFilename(aRecordingId));
            streamMetaData = new FileInputStream(metaDataFile);
            Document dom = Utils.getXmlDomFromStream(streamMetaData);

            iRecData = new RecData(getApplicationContext(), dom);

            // Closed and nulled as soon as parsing is done, so the finally block does not close it
            // a second time.
            Utils.closeStream(streamMetaData);
            streamMetaData = null;

            // HasAudio reflects the audio file at build time; uploadOverHTTP checks for the file
            // again before posting it.
            boolean audioExists = new File(MainActivity.getAudioFilename(aRecordingId)).exists();

            File gpsFile = new File(MainActivity.getGPSFilename(aRecordingId));
            streamGps = new DataInputStream(new FileInputStream(gpsFile));

            File motionFile = new File(MainActivity.getMotionFilename(aRecordingId));
            if (motionFile.exists()) {
                Utils.closeStream(new DataInputStream(new FileInputStream(motionFile)));
            }

            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element xmlRecData = document.createElement("RecDetails");

            document.appendChild(xmlRecData);

            Element xmlAppLocale = document.createElement("AppLocale");
            String appLocale = iRecData.getTimezoneLocale();
            xmlAppLocale.appendChild(document.createTextNode(appLocale));
            xmlRecData.appendChild(xmlAppLocale);

            Element xmlUserTicket = document.createElement("Ticket");

            xmlUserTicket.appendChild(document.createTextNode(UserDetails
                    .loadUserTicket(UploadingService.this)));

            xmlRecData.appendChild(xmlUserTicket);

            Element xmlSiteId = document.createElement("SiteId");
            xmlSiteId.appendChild(document.createTextNode(iRecData.getSiteId()));
            xmlRecData.appendChild(xmlSiteId);

            Element xmlTrackId = document.createElement("TrackId");
            xmlTrackId.appendChild(document.createTextNode(iRecData.getTrackId()));
            xmlRecData.appendChild(xmlTrackId);

            Element xmlDate = document.createElement("Date");

            // The date is rendered as day/month/year with a 24-hour time and a zone name, via the
            // pattern handed to RecData.
            String dateAsString = iRecData.formatDate("dd/MM/yyyy HH:mm z");
            xmlDate.appendChild(document.createTextNode(dateAsString));
            xmlRecData.appendChild(xmlDate);

            Element xmlDuration = document.createElement("Duration");
            xmlDuration.appendChild(document.createTextNode(String.valueOf(iRecData.getDurationAsLong())));
            xmlRecData.appendChild(xmlDuration);

            Element xmlRecName = document.createElement("RecName");
            xmlRecName.appendChild(document.createTextNode(iRecData.getName()));
            xmlRecData.appendChild(xmlRecName);

            Element xmlDeviceInfo = document.createElement("DeviceInfo");
            xmlDeviceInfo.appendChild(document.createTextNode(DeviceUtils.getDeviceInfo(UploadingService.this)));
            xmlRecData.appendChild(xmlDeviceInfo);

            Element xmlHasAudio = document.createElement("HasAudio");
            xmlHasAudio.appendChild(document.createTextNode((audioExists ? "true" : "false")));
            xmlRecData.appendChild(xmlHasAudio);

            Element xmlWithMusic = document.createElement("WithMusic");
            boolean addMusicBool = AppData.getInstance().getAddMusic(this);
            xmlWithMusic.appendChild(document.createTextNode((addMusicBool ? "true" : "false")));
            xmlRecData.appendChild(xmlWithMusic);

            Element xmlGPS = document.createElement("CoordinateList");
            // Each GPS record is read big-endian as lat, long and alt doubles, an acc float, and
            // time and ptime longs, which is 44 bytes. For example, a 132-byte file yields three
            // Coordinate elements. A trailing partial record makes a read throw, and that fails
            // the whole payload.
            while (streamGps.available() > 0) {
                Element tag = document.createElement("Coordinate");

                tag.setAttribute("lat",
                        String.valueOf(streamGps.readDouble()));

                tag.setAttribute("long",
                        String.valueOf(streamGps.readDouble()));

                // placeholder values are left out
                double alt = streamGps.readDouble();
                // Double.MAX_VALUE marks a missing altitude, so the attribute is omitted rather
                // than written with that value.
                if (alt != Double.MAX_VALUE) {
                    tag.setAttribute("alt",
                            String.valueOf(alt));
                }

                float acc = streamGps.readFloat();

                if (acc != Float.MAX_VALUE) {
                    tag.setAttribute("acc",
                            String.valueOf(acc));
                }

                // time and ptime are written as raw long values without any conversion or
                // formatting.
                long time = streamGps.readLong();
                tag.setAttribute("time",
                        String.valueOf(time));

                long ptime = streamGps.readLong();
                tag.setAttribute("ptime",
                        String.valueOf(ptime));

                xmlGPS.appendChild(tag);
            }
            xmlRecData.appendChild(xmlGPS);
            Utils.closeStream(streamGps);
            streamGps = null;

            Element xmlMotion = document.createElement("MotionList");
            xmlRecData.appendChild(xmlMotion);
            
            // An identity Transformer copies the DOM to text, with INDENT adding line breaks
            // between elements.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");

            StreamResult result = new StreamResult(new StringWriter());
            DOMSource source = new DOMSource(document);
            transformer.transform(source, result);

            iPayloadToPost = result.getWriter().toString().getBytes("UTF-8");

            Log.i(TAG, "Created Payload: " + iPayloadToPost.length + " bytes");

        } finally {
            // On success both streams are already null. These calls matter when an exception
            // leaves one of them open.
            Utils.closeStream(streamGps);
            Utils.closeStream(streamMetaData);
        }
    }

    private void startUploading(String aRecordingId) throws Throwable {
        // sThread is static so that a later cancel command can interrupt it. Busy is set before
        // the thread starts, so a thread that fails at once still ends it.
        iCanceling = false;
        // Each send creates a new thread, and the static reference always points at the latest
        // one.
        sThread = new Thread(this);
        setBusy(true);
        sThread.start();
    }

    private void cancelUploading() throws Throwable {
        // Busy is cleared right here, without waiting for the interrupted thread to end. That
        // thread's own finally block clears it again when it exits.
        if (isBusy()) {
            if (sThread != null) {
                // While iCanceling is true, onUploadError skips the failure notification and the
                // list-activity callback. It stays true until the next upload starts.
                iCanceling = true;
                sThread.interrupt();
            }

            iPayloadToPost = null;
            setBusy(false);
        }
    }

    /**
     * changes service's status indicator & UI updater
     * 
     * @param aIsBusy
     */
    private void setBusy(boolean aIsBusy) {

        // This is the only place sIsBusy changes. It runs on both command and worker threads, and
        // each change refreshes the ongoing notification and VideoInfoActivity.
        sIsBusy = aIsBusy;

        // update notification
        setUploadingNotification(this, sIsBusy);

        // update any ui snippets
        VideoInfoActivity.onUploadingServiceStateChanged(sIsBusy);
    }

    @Override
    public void onDestroy() {

        // Any running upload is cancelled when the service is destroyed. The later setBusy(false)
        // still removes the ongoing notification if the cancel throws or nothing was running.
        try {
            cancelUploading();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }

        setBusy(false);

        super.onDestroy();
    }

    /**
     * sets a notifier on whether there is a current uploading in progress
     * 
     * @param aIsUploading
     */
    private static void setUploadingNotification(Context aContext,
            boolean aIsUploading) {
        // Any Throwable is caught and printed, so a notification problem never stops setBusy from
        // completing.
        try {
            String tickerText = aContext
                    .getString(R.string.StringUploadingNotificationTitle);
            String contentTitle = aContext
                    .getString(R.string.StringUploadingNotificationTitle);
            String contentText = aContext
                    .getString(R.string.StringUploadingNotificationMessage);
            int icon = R.drawable.ic_notification_uploading;

            int id = Definitions.UploadingNotificationId;

            NotificationManager mNotificationManager = (NotificationManager) aContext
                    .getSystemService(NOTIFICATION_SERVICE);

            if (mNotificationManager != null) {
                if (aIsUploading) {
                    long when = System.currentTimeMillis();
                    Notification notification = new Notification(icon,
                            tickerText, when);
                    // An ongoing notification cannot be swiped away; it disappears only when
                    // cancel(id) runs as busy turns false.
                    notification.flags = Notification.FLAG_ONGOING_EVENT;

                    Context context = aContext.getApplicationContext();

                    Intent notificationIntent = new Intent(context,
                            VideoInfoActivity.class);

                    // The tap intent carries the recording id current when busy turned true, so it
                    // opens that recording's screen.
                    notificationIntent.putExtra(
                            "recording-id",
                            sRecordingId);

                    // REORDER_TO_FRONT together with SINGLE_TOP brings an existing
                    // VideoInfoActivity forward instead of stacking a new one.
                    notificationIntent
                            .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                    | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    notificationIntent.setAction(Intent.ACTION_VIEW);
                    notificationIntent
                            .putExtra(
                                    "from-upload-notification",
                                    true);

                    PendingIntent contentIntent = PendingIntent
                            .getActivity(context,
                                    0,
                                    notificationIntent,
                                    0);

                    notification.setLatestEventInfo(context,
                            contentTitle, contentText,
                            contentIntent);

                    mNotificationManager.notify(id, notification);
                } else {
                    mNotificationManager.cancel(id);
                }
            }
        } catch (Throwable ex) {
            // silent..
            System.out.println(ex);
        }
    }

    /**
     * shows or clears the notification with the uploading result
     * 
     * @param aShow
     */
    private void setUploadingNotificationResult(Context aContext,
            String aTitle, String aMessage, int aIconId, boolean aShow) {
        // The result uses its own notification id, so it can sit beside the ongoing one. When
        // aShow is false the notification is only cancelled, and the other arguments are ignored,
        // as in the clearing call in handleCommand.
        String tickerText = aTitle;
        String contentTitle = aTitle;
        String contentText = aMessage;
        int icon = aIconId;

        int id = Definitions.UploadingNotificationResultId;

        try {
            NotificationManager mNotificationManager = (NotificationManager) aContext
                    .getSystemService(NOTIFICATION_SERVICE);

            if (mNotificationManager != null) {
                if (aShow) {
                    long when = System.currentTimeMillis();
                    Notification notification = new Notification(icon,
                            tickerText, when);

                    // AUTO_CANCEL removes the notification when tapped. Its content intent wraps
                    // an empty Intent that names no activity.
                    notification.flags = Notification.FLAG_AUTO_CANCEL;

                    notification.defaults |= Notification.DEFAULT_SOUND;
                    // A failure icon adds DEFAULT_ALL, which brings vibration and lights as well
                    // as sound; success gets only the default sound.
                    if (R.drawable.ic_notification_failure == icon) {
                        notification.defaults |= Notification.DEFAULT_ALL;
                    }
                    Context context = aContext.getApplicationContext();

                    PendingIntent contentIntent = PendingIntent
                            .getActivity(context,
                                    0,
                                    new Intent(),
                                    0);

                    notification.setLatestEventInfo(context,
                            contentTitle, contentText,
                            contentIntent);

                    mNotificationManager.notify(id, notification);
                } else {
                    mNotificationManager.cancel(id);
                }
            }
        } catch (Throwable ex) {
            // silent..
            System.out.println(ex);
        }
    }

    @Override
    public void run() {
        // The steps run in order: notify the list screen, upload, clear the failure flag, show the
        // success notification, then tell VideoInfoActivity. The flag is cleared only after both
        // POSTs return, and any throw skips the remaining steps and goes to onUploadError.
        try {
            iUploadedRecId = null;

            MyRecordingsListActivity.onUploadingStarting(
                    iContext,
                    sRecordingId);

            uploadOverHTTP();

            // clear any uploading failures set in file meta-data
            setUploadFailureFlag(sRecordingId, false);

            // show last notification result
            String title = getString(R.string.StringUploadingNotificationTitleSuccess);
            String message = getString(R.string.StringUploadingNotificationMessageSuccess);

            setUploadingNotificationResult(iContext, title, message,
                    R.drawable.ic_notification_success, true);

            // signal uploading completed and enable/disable ui buttons
            VideoInfoActivity.onUploadingServiceCompleted(iContext, sRecordingId);

            Log.i(TAG, "Upload for rec id " + sRecordingId + " done on success! :-)");

        } catch (Throwable ex) {
            onUploadError(ex);

        } finally {
            // Runs on success, failure and interruption alike, so busy and the ongoing
            // notification always end with the thread.
            setBusy(false);
        }
    }

    /**
     * Called from the worker thread and from the command thread. It logs the error, sends a
     * failure analytics event named by the exception class, persists the failure flag and builds a
     * message. The failure notification and list callback are shown only when not cancelling.
     */
    private void onUploadError(Throwable ex) {
        Log.e(TAG, "Error http uploading rec id " + sRecordingId, ex);

        sendRecordingConnectivityEvent(false, ex.getClass().getSimpleName(), iUploadedRecId);

        boolean uploadFailed = true;

        // set any uploading failures as set in file meta-data
        try {
            // Caught separately, so a missing or unreadable metadata file does not stop the
            // notification and callback below.
            setUploadFailureFlag(sRecordingId, uploadFailed);
        } catch (Throwable fileEx) {
            // debug
            fileEx.printStackTrace();
        }

        // debug
        ex.printStackTrace();

        if (ex instanceof HttpResponseExceptionEx) {
            String serverResponse =
                    ((HttpResponseExceptionEx) ex)
                    .getServerResponseMessage();

            System.out
            .println(
                    "Info: Server Error Message:\n" + serverResponse);
        }

        String contentText = "";

        boolean ticketExpired = false;

        // For example, status 403 sets ticketExpired and uses the ticket_expired string. Status
        // 500 gives the exception message followed by " (500)". Other exceptions use their message
        // as is.
        if (ex instanceof HttpResponseException) {
            int statusCode = ((HttpResponseException) ex).getStatusCode();
            ticketExpired = (statusCode == HttpStatus.SC_FORBIDDEN);

            if (ticketExpired) {
                contentText = getString(R.string.ticket_expired);
            } else {
                contentText = ex.getMessage();
                contentText = contentText + " (" + ((HttpResponseException) ex).getStatusCode() + ")";
            }

        } else {
            contentText = ex.getMessage();
        }

        if (!iCanceling) {
            String title = getString(R.string.StringUploadingNotificationTitleFailure);

            setUploadingNotificationResult(iContext, title, contentText,
                    R.drawable.ic_notification_failure, true);

            MyRecordingsListActivity.onDuringUploadingServiceError(
                    iContext,
                    contentText,
                    ticketExpired,
                    sRecordingId);
        }
    }

    /**
     * Posts the XML payload and reads the response body as the server recording id, then saves
     * that id into the metadata file. If the id is non-empty and the audio file exists, it posts
     * the raw audio file to a URL ending in that same id. The audio response body is never read.
     */
    private void uploadOverHTTP() throws Throwable {
        Utils.HTTPResult connection = null;

        try {
            String postUrl;
            postUrl = "https://api.recorder.example/RecDetails";

            connection = Utils.PostHttpConnection(
                    postUrl, iPayloadToPost, Definitions.DATA_MIME_TYPE,
                    UPLOAD_TIMEOUT);

            String response =
                    Utils.getStringFromInputStream(connection.mInputStream);

            String systemRecId;
            systemRecId = response;

            // Stored before analytics and saving, so if setSystemRecId throws, the failure event
            // still carries the server id.
            iUploadedRecId = systemRecId;

            // The success event goes out after the metadata POST alone. If the audio POST then
            // fails, onUploadError sends a failure event as well.
            sendRecordingConnectivityEvent(true, null, systemRecId);

            // save server's recording id
            setSystemRecId(sRecordingId, systemRecId);

            Log.i(TAG, "Recv rec id: " + systemRecId);
            System.out.println("Recv audio id: " + response);

            // close previous connection
            connection.close();
            // Nulled so the finally block does not close it again, and so that slot can hold the
            // audio connection.
            connection = null;

            String audioId;

            audioId = response;

            // An empty reply skips the audio POST, yet run still treats the upload as a success.
            if (Utils.isEmpty(audioId)) {
                System.out.println("Server Error: response audioId is empty!");
            } else {
                File audioFile = new File(MainActivity.getAudioFilename(sRecordingId));
                if (audioFile.exists()) {
                    FileInputStream audioInputStream = new FileInputStream(
                            audioFile);

                    // uploading audio
                    String audioUrl = "https://api.recorder.example/RecAudio/" + audioId;

                    connection = Utils.PostHttpConnection(
                            audioUrl,
                            audioInputStream,
                            "audio/3gpp");

                    if (connection != null) {
                        connection.close();
                        connection = null;
                    }
                }
            }
        } finally {
            if (connection != null) {
                connection.close();
            }
        }
    }

    /**
     * Rewrites the metadata file: it parses the file, sets the server id on a RecData, serializes
     * it and overwrites the file in UTF-8. setUploadFailureFlag follows the same steps, so both
     * rewrite the whole file each time.
     */
    private void setSystemRecId(String aInternalRecId, String aSystemRecId) throws Throwable {
        String filename = MainActivity.getMetaDataFilename(aInternalRecId);
        File file = new File(filename);
        FileInputStream stream = new FileInputStream(file);
        Document dom = Utils.getXmlDomFromStream(stream);
        stream.close();

        RecData record = new RecData(getApplicationContext(), dom);
        record.setID(aSystemRecId);
        String data = Utils.getXmlStringFromDom(record.getXML());

        System.out.println("Saving:\n" + data);
        // The input stream is closed before this line, since opening the output truncates the same
        // file.
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data.getBytes("UTF-8"));
            out.flush();
        } finally {
            out.close();
        }
    }

    /**
     * Uses the same read, modify and overwrite cycle as setSystemRecId, changing only the
     * upload-failed field. run clears the flag after success, and onUploadError sets it.
     */
    private void setUploadFailureFlag(String aInternalRecId, boolean aFailed) throws Throwable {
        String filename = MainActivity.getMetaDataFilename(aInternalRecId);
        File file = new File(filename);
        FileInputStream stream = new FileInputStream(file);
        Document dom = Utils.getXmlDomFromStream(stream);
        stream.close();

        RecData record = new RecData(getApplicationContext(), dom);
        record.setUploadFailed(aFailed);
        String data = Utils.getXmlStringFromDom(record.getXML());

        System.out.println("Saving:\n" + data);
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(data.getBytes("UTF-8"));
            out.flush();
        } finally {
            out.close();
        }
    }

    private void sendRecordingConnectivityEvent(boolean aSuccess, String aReason, String aServerRecordingId) {
        // Both ids are null when iRecData has not been filled, which is the case if the metadata
        // file could not be parsed on the first send.
        String siteId = iRecData != null ? iRecData.getSiteId() : null;
        String trackId = iRecData != null ? iRecData.getTrackId() : null;

        AppAnalytics
                .getInstance()
                .sendRecordingConnectivityEvent(
                        aSuccess,
                        aReason,
                        siteId,
                        trackId,
                        aServerRecordingId);
    }
}
