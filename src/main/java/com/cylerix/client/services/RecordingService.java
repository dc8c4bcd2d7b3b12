/*
 * Runs a GPS-driven recording session as an Android service: it listens for GPS fixes, picks the
 * nearest site and track, and writes a binary GPS log plus accelerometer samples while the device
 * is inside the track's recording area. Nearly all state lives in static fields, so other screens
 * can poll it through the static getters while the service instance drives changes from
 * onStartCommand and the location listener. A command intent calls startService to subscribe to
 * GPS and go foreground, after which ServiceLocationlistener.onLocationChanged decides on each fix
 * whether to call onStartRecording or onStopRecording. stopRecording checks the session against
 * the track's restrictions and then either deletes the output files or writes an XML metadata file
 * for the recording. A one-second Timer refreshes the foreground notification text while the
 * service is busy.
 */
package com.cylerix.client.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import com.cylerix.client.AppData;
import com.cylerix.client.AppOperations;
import com.cylerix.client.Definitions;
import com.cylerix.client.MainActivity;
import com.cylerix.client.MyRecordingsListActivity;
import com.cylerix.client.R;
import com.cylerix.client.notification.Notfications;
import com.cylerix.client.objects.RecordingRestrictions;
import com.cylerix.client.objects.SiteData;
import com.cylerix.client.objects.SiteDataOld;
import com.cylerix.client.objects.TrackData;
import com.cylerix.client.utils.Alarm;
import com.cylerix.client.utils.Utils;
import com.cylerix.dialogs.UserDetails;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.sql.Date;
import java.text.DateFormat;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import utils.AppAnalytics;
import utils.location.LocationUtils;
import utils.location.MockLocationProvider;
import utils.location.Polygon;

public class RecordingService extends Service
{
    public static final String TAG = RecordingService.class.getSimpleName();
    /**
     * Log tag for the session-flow messages: start and stop, site and track choice, timeout alarm
     * and validation.
     */
    public static final String TAG_V3 = RecordingService.class.getSimpleName() + "_v3";
    /**
     * Values of the "recording-command" intent extra read in onStartCommand; CMD_RECORD is the
     * default when the extra is missing, and any other value makes handleCommand do nothing.
     */
    public static final int CMD_RECORD = 0;
    public static final int CMD_STOP_SERVICE = 1;
    public static final int CMD_STOP_RECORDING = 2;
    /**
     * First fix written to the GPS file in the current recording, set in onNewGPSLocation; with
     * sRecLastGPSLocation it feeds the start-to-end distance check in isRecordingValid.
     */
    public static Location sRecStartGPSLocation;
    /**
     * Latest fix written after the first one; it stays null until a second fix is written, which
     * makes isRecordingValid reject the recording for too few coordinates.
     */
    public static Location sRecLastGPSLocation;

    /**
     * Reason strings passed to AppAnalytics when a session is rejected; they are sent from
     * isRecordingValid, handleCommand or the location listener.
     */
    private static final String REJECT_REASON_LESS_COORD_COUNT = "lessCoordCount";
    private static final String REJECT_REASON_START_END_COORD_TOO_CLOSE = "startEndCoordToClose";
    private static final String REJECT_REASON_RECORD_DURATION_TOO_SHORT = "recordDurationTooShort";
    private static final String REJECT_REASON_OVERTIME = "overtime";
    private static final String REJECT_REASON_OUT_FROM_TRACK = "outFromTrack";
    private static final String REJECT_REASON_LOCATION_TIME_DIFF = "longCoordTimeDiff";
    /**
     * Set in startService and used by updateIntervalGps and stopService to change or remove the
     * GPS subscription.
     */
    private static LocationManager sLocationManager;
    /**
     * True between setBusy(true) and setBusy(false), that is while the service is subscribed to
     * GPS; recording is a narrower state, see isRecording.
     */
    private static boolean sIsBusy;
    public static boolean isBusy()
    {
        return sIsBusy;
    }

    /**
     * When set, stopService shuts it down and clears it.
     */
    private static MockLocationProvider sLocationManagerMock;
    /**
     * The listener instance, kept so it can be passed to removeUpdates and re-registered with a
     * new interval in updateIntervalGps.
     */
    private static ServiceLocationlistener sLocationListener;
    /**
     * Built from the selected track's areas by initPolygons; the start and stop polygons stay null
     * when the track defines no such area.
     */
    private static Polygon sPolygonStartRec;
    private static Polygon sPolygonTrack;
    private static Polygon sPolygonStopRec;
    /**
     * Rebuilt from SiteDataOld.Points on each startService.
     */
    private static Polygon sPolygonOld;
    /**
     * Whether the last accepted fix put the device inside the recording area; a change of this
     * flag is what triggers onStartRecording or onStopRecording.
     */
    private static boolean sIsInsideTrack;
    /**
     * Updated from the listener's provider enabled and disabled callbacks; it starts as true.
     */
    private static boolean sIsGpsEnabled = true;
    public static boolean isGpsEnabled()
    {
        return sIsGpsEnabled;
    }

    /**
     * True until a fix with good accuracy arrives and, when the restrictions ask for it, the
     * stabilizing time has passed; it selects the waiting-for-signal status text.
     */
    private static boolean sWaitingForSatelliteReception = true;
    /**
     * Meters to the track as last given to updateIntervalGps; the status text shows a distance
     * only when this is positive, and 0 means inside the track or not yet measured.
     */
    private static int sDistanceFromTrack = 0;
    /**
     * GPS interval in ms currently requested; updateIntervalGps compares against it so the
     * subscription is re-registered only when the interval really changes.
     */
    private static int sCurrentGPSInterval = 0;
    /**
     * The service instance, saved in onStartCommand so the static status getters can load strings;
     * those getters return null until it is set.
     */
    private static Context sContext;
    /**
     * Binary accelerometer log holding, per sample, three floats (x, y, z) and a long wall-clock
     * time, 20 bytes in all.
     */
    private static DataOutputStream sMotionStream;
    private static String sMotionFilename;
    /**
     * Set in startRecording; onNewGPSLocation consumes it on the first written fix to register the
     * accelerometer listener, so motion samples begin together with GPS data.
     */
    private static boolean sMotionReadyToStart;
    private static MediaRecorder sAudioRecorder;
    /**
     * Set when prepareAudioRecording succeeds; onNewGPSLocation starts the recorder on the first
     * written fix and clears this flag so it starts only once.
     */
    private static boolean sAudioReadyToStart;
    private static String sAudioFilename;
    /**
     * Open only during a recording, and its being non-null is exactly what isRecording tests, so
     * every stop path must close it and set it to null.
     */
    private static DataOutputStream sGpsStream;
    private static String sGPSFilename;
    private static SensorManager sSensorManager;
    private static SensorEventListener sMotionEventListener;
    /**
     * Numeric string from generateRecordingID; it names the GPS, motion, audio and metadata files
     * of one recording.
     */
    private static String sRecordingId;
    /**
     * Wall-clock ms taken in startRecording; base for getRecordingTime, the validation durations
     * and the metadata Duration.
     */
    private static long sStartingTime;
    /**
     * Runs mainTask once a second while busy; created in setBusy(true) and cancelled in
     * setBusy(false).
     */
    private static Timer timer;
    /**
     * Chosen by the location listener as the nearest track of the selected site; held fixed once
     * recording starts and cleared in setBusy(false).
     */
    private static TrackData sTrack;
    /**
     * Chosen by the location listener as the nearest site; cleared in setBusy(false).
     */
    private static SiteData sSite;
    /**
     * Taken from the selected track in onTrackSelected; null turns off the limits, in which case
     * validation only needs 3 seconds and the timeout alarm uses 5 minutes.
     */
    private static RecordingRestrictions sRecordingRestrictions;
    /**
     * Time the stabilizing wait began, 0 meaning not started; reset to 0 whenever a fix with poor
     * accuracy arrives before the device is inside the track.
     */
    private static long sGoodSatelliteReceptionStartedAt;
    /**
     * Time of the last fix that was really inside the track; 0 means none yet, which turns off the
     * off-track grace period.
     */
    private static long sLastTimeLocationWasInsideTrack;
    /**
     * Fix time of the last written location; 0 marks that no fix has been written in the current
     * recording.
     */
    private static long sLastGPSLocationTime;
    /**
     * Largest gap in ms between consecutive written fix times, compared with
     * maxTimeBetweenLocationsInSeconds; fixes at 1000, 2000 and 6000 ms give 4000.
     */
    private static long sMaxGPSLocationTimeDiff;

    /**
     * Recording means busy and the GPS file stream is open; startGPSRecording opens that stream
     * and stopGPSRecording closes it.
     */
    public static boolean isRecording()
    {
        return sIsBusy && sGpsStream != null;
    }

    public static boolean isRecordingWithAudio()
    {
        return isBusy() && sAudioRecorder != null;
    }

    /**
     * Picks the notification line: the state label with elapsed mm:ss while recording, otherwise
     * waiting-for-signal, the distance to the track, or waiting to enter it; null when not busy or
     * before onStartCommand stored the context.
     */
    public static String getRecordingStatusText()
    {
        String retVal = null;
        Context context = sContext;
        if (context != null)
        {
            if (isRecording())
            {
                String strDuration = Utils.getTimeAsString(RecordingService.getRecordingTime(), "mm:ss");
                retVal = context.getString(R.string.StringRecordingStartedState) + " - " + strDuration;
            }
            else if (isBusy())
            {
                if (sWaitingForSatelliteReception)
                {
                    retVal = context.getString(R.string.StringRecordingWaitingForSignalState).trim();
                }
                else if (sDistanceFromTrack > 0)
                {
                    retVal = Utils.getDistanceFromTrackString(context, sDistanceFromTrack);
                }
                else
                {
                    retVal = context.getString(R.string.RecordingWaitingToGetInTrackState).trim();
                }
            }
        }
        return retVal;
    }

    /**
     * Same choice as getRecordingStatusText, except that the recording state shows only the label
     * without the elapsed time.
     */
    public static String getRecordingStatusTitle()
    {
        String retVal = null;
        Context context = sContext;
        if (context != null)
        {
            if (isRecording())
            {
                retVal = context.getString(R.string.StringRecordingStartedState);
            }
            else if (isBusy())
            {
                if (sWaitingForSatelliteReception)
                {
                    retVal = context.getString(R.string.StringRecordingWaitingForSignalState).trim();
                }
                else if (sDistanceFromTrack > 0)
                {
                    retVal = Utils.getDistanceFromTrackString(context, sDistanceFromTrack);
                }
                else
                {
                    retVal = context.getString(R.string.RecordingWaitingToGetInTrackState).trim();
                }
            }
        }
        return retVal;
    }


    /**
     * Started-only service; binding is not supported.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /**
     * Each command first stores the context and initializes notifications, because the static
     * getters and setBusy rely on both. Exceptions from handling are handed to the list screen
     * instead of propagating, and START_NOT_STICKY means the system does not re-create the service
     * with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        sContext = this;
        Notfications.init(this);
        int cmd = intent.getIntExtra("recording-command", CMD_RECORD);
        try
        {
            handleCommand(cmd, intent);
        }
        catch (Throwable ex)
        {
            MyRecordingsListActivity.onStartRecordingServiceError(cmd, ex);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * A stop counts as cancelled when the caller says so or when the selected track has a stop
     * area; in the second case a timeout flag also logs an overtime rejection. Returns the command
     * it was given.
     */
    private int handleCommand(int cmd, Intent intent) throws Throwable
    {
        // "recording-cancled" is the literal extra key and must match the one the sender puts in
        // the intent.
        boolean recordingCanceled = intent.getBooleanExtra("recording-cancled", false);
        boolean recordingTimeout = intent.getBooleanExtra("timeout", false);
        if (!recordingCanceled)
        {
            // On tracks with a stop area, a command-driven stop always discards the recording;
            // only the listener reaching the stop area can end such a recording normally.
            recordingCanceled = sPolygonStopRec != null;
            if (recordingCanceled && recordingTimeout)
            {
                sendRecordingRejectedEvent(REJECT_REASON_OVERTIME);
            }
        }

        if (cmd == CMD_RECORD)
        {
            startService();
        }
        else if (cmd == CMD_STOP_SERVICE)
        {
            stopService(recordingCanceled);
        }
        else if (cmd == CMD_STOP_RECORDING)
        {
            // Ends only the current recording; the service stays busy and subscribed, so a new
            // recording can start when the device re-enters the track.
            stopRecording(recordingCanceled);
        }

        return cmd;
    }

    /**
     * Does nothing when already busy, so repeated record commands never register a second
     * listener. Session state from an earlier run is reset before subscribing, and interval 0 with
     * distance 0 asks for every GPS fix. Throws when GPS is off, and onStartCommand hands that to
     * the list screen.
     */
    private void startService() throws Throwable
    {
        if (!RecordingService.isBusy())
        {
            sLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (sLocationManager != null && LocationUtils.isGPSEnabled(this))
            {
                sIsInsideTrack = false;
                sCurrentGPSInterval = 0;
                sDistanceFromTrack = 0;
                sWaitingForSatelliteReception = true;

                sPolygonOld = new Polygon(SiteDataOld.Points);
                sLocationListener = new ServiceLocationlistener();
                sLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, sLocationListener);

                // Comes after the listener is registered; it posts the foreground notification and
                // starts the status timer.
                setBusy(true);
            }
            else
            {
                throw new IllegalStateException("GPS not available!");
            }
        }
    }

    /**
     * Location updates are removed first so no fix can start a new recording meanwhile, then any
     * recording is finalized, and only then does setBusy(false) clear the site and track that
     * stopRecording still needs for analytics and the metadata file.
     */
    private void stopService(boolean aCanceled) throws Throwable
    {
        if (isBusy())
        {
            if (sLocationListener != null)
            {
                sLocationManager.removeUpdates(sLocationListener);
            }

            if (sLocationManagerMock != null)
            {
                sLocationManagerMock.shutdown();
                sLocationManagerMock = null;
            }

            stopRecording(aCanceled);

            setBusy(false);
        }
    }

    /**
     * Called when the device enters the recording area. It restores the 0 ms GPS interval so every
     * fix is logged, picks a new id, opens the motion and GPS files and arms the timeout alarm.
     * The accelerometer listener is not registered here; onNewGPSLocation does that on the first
     * written fix. If opening a file throws, the exception reaches the listener's catch, which
     * stops the service.
     */
    private void startRecording() throws Throwable
    {
        // Distance 0 also clears the distance-from-track status shown while waiting.
        updateIntervalGps(0, 0);
        sRecordingId = generateRecordingID();

        sAudioFilename = "";

        prepareMotionRecording();

        sMotionReadyToStart = true;

        // Opening the GPS stream is what makes isRecording true, so it happens after the motion
        // file is ready.
        startGPSRecording();

        sStartingTime = System.currentTimeMillis();

        MyRecordingsListActivity.onStartStopRecordingChanged(true);

        Notfications n = Notfications.getInstance();
        n.setRecordingNotification(RecordingService.getRecordingStatusTitle(), RecordingService.getRecordingStatusText(), true, true, true);

        startTimeoutAlarm();
    }

    /**
     * Does nothing unless recording. A stop that is not cancelled vibrates and then runs
     * isRecordingValid, which can turn it into a cancel and logs the reject reason. Streams are
     * closed before the files are deleted or kept, and a GPS file with no bytes is discarded even
     * when the checks passed. A kept recording gets its metadata XML and is reported to the list
     * screen.
     */
    private void stopRecording(boolean aCanceled) throws Throwable
    {
        Log.d(TAG_V3, "- stopRecording() - Canceled: " + aCanceled);

        if (isRecording())
        {
            if (!aCanceled)
            {
                vibratate(this);

                aCanceled = !isRecordingValid();
            }

            stopGPSRecording();
            stopMotionsRecording();
            stopAudioRecording();

            if (aCanceled || (getGPSFileSize() <= 0))
            {
                deleteGPSFile();
                deleteMotionFile();
                deleteAudioFile();
            }
            else
            {
                createEmptyRecDataFile(sStartingTime);

                MyRecordingsListActivity.onRecordingCompleted(this, sRecordingId);
            }

            MyRecordingsListActivity.onStartStopRecordingChanged(false);
            cancelTimeoutAlarm();
            // Reset so the off-track grace period of the next recording cannot be counted from
            // this one.
            sLastTimeLocationWasInsideTrack = 0;
        }
    }

    /**
     * Going busy cancels any earlier stop notification, posts the ongoing notification, makes the
     * service foreground and starts the one-second refresh timer. Going idle leaves foreground,
     * stops the timer, removes the notification and alarm, and forgets the site, track and
     * restrictions so the next start chooses them again.
     */
    private void setBusy(boolean aIsBusy)
    {
        sIsBusy = aIsBusy;
        if (aIsBusy)
        {
            // With aShow false only the stop notification is cancelled; title, message and icon
            // are ignored.
            setRecordingStopMessage(this, null, null, 0, false);

            Notfications n = Notfications.getInstance();
            Notification notification = n.setRecordingNotification(RecordingService.getRecordingStatusTitle(), RecordingService.getRecordingStatusText(), false, false, false);

            startForeground(Definitions.RecordingNotificationId, notification);
        }
        else
        {
            stopForeground(true);
        }

        MyRecordingsListActivity.onRecordingServiceStateChanged(isBusy());
        if (sIsBusy)
        {
            timer = new Timer();
            timer.scheduleAtFixedRate(new mainTask(), 0, 1000);
        }
        else
        {
            if (timer != null)
            {
                timer.cancel();
                timer = null;
            }
            Notfications n = Notfications.getInstance();
            n.removeRecordingNotification();

            cancelTimeoutAlarm();
            sLastTimeLocationWasInsideTrack = 0;
            sGoodSatelliteReceptionStartedAt = 0;
            sRecordingRestrictions = null;
            sTrack = null;
            sSite = null;
        }
    }

    /**
     * Exceptions are printed and not thrown, so cleanup of the other files still runs.
     */
    private void deleteAudioFile()
    {
        try
        {
            if (sAudioFilename != null)
            {
                System.out.println("Deleting Audio File: " + sAudioFilename);
                File file = new File(sAudioFilename);
                file.delete();
                sAudioFilename = null;
            }
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
    }

    /**
     * Closes the stream before deleting the file; synchronized on the service instance like the
     * other GPS-file methods.
     */
    private synchronized void deleteGPSFile()
    {
        try
        {
            Utils.closeStream(sGpsStream);
            sGpsStream = null;
            if (sGPSFilename != null)
            {
                System.out.println("Deleting GPS File: " + sGPSFilename);
                File file = new File(sGPSFilename);
                file.delete();
            }
            sGPSFilename = null;
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
    }

    /**
     * Closes the motion stream before deleting its file; errors are printed so the caller's
     * cleanup continues.
     */
    private synchronized void deleteMotionFile()
    {
        try
        {
            Log.i(TAG, "Delete motion file");

            Utils.closeStream(sMotionStream);
            sMotionStream = null;
            if (sMotionFilename != null)
            {
                System.out.println("Deleting Motion File: " + sMotionFilename);
                File file = new File(sMotionFilename);
                file.delete();
            }
            sMotionFilename = null;
        }
        catch (Exception e)
        {
            System.out.println(e);
        }
    }

    /**
     * Only leaves the foreground state; the listeners and timer are released through stopService.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();

        stopForeground(true);
    }

    /**
     * Configures a microphone MediaRecorder writing 3GPP to the file named from sRecordingId,
     * which must be set first. The recorder is only prepared here; onNewGPSLocation starts it on
     * the first written fix. Any failure shows a toast, releases the recorder and deletes the
     * file, so recording goes on without audio.
     */
    private void prepareAudioRecording() throws Throwable
    {
        sAudioFilename = MainActivity.getAudioFilename(sRecordingId);
        System.out.println("AudioFilename: " + sAudioFilename);
        try
        {
            sAudioRecorder = new MediaRecorder();
            sAudioRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            sAudioRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            sAudioRecorder.setOutputFile(sAudioFilename);
            sAudioRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
            sAudioRecorder.prepare();
            sAudioReadyToStart = true;
        }
        catch (Throwable ex)
        {
            System.out.println(ex);
            Utils.showToast(this, "Unable to capture audio\n\n" + ex.toString(), true);
            sAudioRecorder.release();
            sAudioRecorder = null;
            sAudioReadyToStart = false;

            deleteAudioFile();
        }
    }

    /**
     * MediaRecorder.stop throws when the recorder never started; the finally block still clears
     * both fields, so isRecordingWithAudio turns false either way.
     */
    private void stopAudioRecording()
    {
        if (sAudioRecorder != null)
        {
            try
            {
                sAudioRecorder.stop();
                sAudioRecorder.release();
            }
            catch (Exception e)
            {
                System.out.println(e);
            }
            finally
            {
                sAudioRecorder = null;
                sAudioReadyToStart = false;
            }
        }
    }

    /**
     * Shows or cancels the separate stop or failure notification, which has its own id so it never
     * replaces the ongoing recording notification. The failure icon also switches on all defaults
     * such as sound, vibration and lights. Errors are printed and swallowed.
     */
    public static void setRecordingStopMessage(Context aContext, String aTitle, String aMessage, int icon, boolean aShow)
    {
        String tickerText = aTitle;
        String contentTitle = aTitle;
        String contentText = aMessage;
        int notificationId = Definitions.RecordingNotificationStopId;

        try
        {
            String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager notificationManager = (NotificationManager) aContext.getSystemService(ns);
            if (notificationManager != null)
            {
                if (aShow)
                {
                    long when = System.currentTimeMillis();

                    Notification notification = new Notification(icon, tickerText, when);
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                    notification.defaults |= Notification.DEFAULT_SOUND;
                    if (R.drawable.ic_notification_failure == icon)
                    {
                        notification.defaults |= Notification.DEFAULT_ALL;
                    }

                    Context context = aContext.getApplicationContext();
                    // The content intent wraps an empty Intent; FLAG_AUTO_CANCEL removes the
                    // notification when it is tapped.
                    PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
                    notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
                    notificationManager.notify(notificationId, notification);

                }
                else
                {
                    notificationManager.cancel(notificationId);
                }
            }
        }
        catch (Throwable ex)
        {
            System.out.println(ex);
        }
    }

    /**
     * Returns the smallest id, counting up from 1, that is not the prefix before "_" of any file
     * in the private RecordingData directory. Setting i to -1 restarts the scan after each
     * increase, so files checked earlier are tested again against the new id. Example: files "2_a"
     * and "1_a" give id 1, a match on the second file makes it 2, a rescan matches the first file
     * and makes it 3, and the next scan finds no match and returns "3".
     */
    private String generateRecordingID() throws IOException
    {
        File dir = getDir("RecordingData", Context.MODE_PRIVATE);
        if (dir != null && dir.exists())
        {
            int id = 1;
            String[] fileNames = dir.list();
            for (int i = 0; i < fileNames.length; i++)
            {
                if ((fileNames[i] != null) && fileNames[i].contains("_"))
                {
                    // Id already taken by a file prefix: try the next one and rescan from the start
                    String num = fileNames[i].substring(0, fileNames[i].indexOf("_"));
                    if (Utils.getInt(num, id) == id)
                    {
                        id++;
                        i = -1;
                    }
                }
            }

            String retVal = "" + id;

            return retVal;
        }
        else
        {
            throw new IOException("Error in getDir for + /RecordingData while generating rexording ID");
        }
    }

    /**
     * Writes the metadata XML for a kept recording: an empty ID, the internal id, a generated
     * name, the duration up to now, the start time both formatted and in ms, and the site and
     * track ids. It dereferences sSite and sTrack, so it must run before setBusy(false) clears
     * them. After writing, the stored order number is increased so the next recording's name uses
     * the next number.
     */
    private void createEmptyRecDataFile(long aRecordingStartTime) throws Throwable
    {
        Date date = new Date(aRecordingStartTime);
        String aStartDate = DateFormat.getInstance().format(date);
        // Duration runs up to the moment of stopping; a start at 10000 and a stop at 70000 give
        // 60000 ms.
        long aDuration = System.currentTimeMillis() - aRecordingStartTime;

        //Create empty file xml file
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

        // root elements
        Document doc = docBuilder.newDocument();
        Element rootElement = doc.createElement("RecData");
        doc.appendChild(rootElement);

        {
            Element element = doc.createElement("ID");
            // The ID element is written with empty text.
            element.appendChild(doc.createTextNode(""));
            rootElement.appendChild(element);
        }

        {
            Element element = doc.createElement("InternalID");
            element.appendChild(doc.createTextNode(sRecordingId));
            rootElement.appendChild(element);
        }

        {
            Element element = doc.createElement("Name");
            // One-digit numbers get a leading zero, so 7 becomes "07" while 12 stays "12"; the
            // result replaces "[num]" in the default name.
            String number = "" + UserDetails.loadVideoOrderNumber(this);
            if(number.length() == 1){
                number = "0" + number;
            }

            String name = getString(R.string.video_default_name).replace("[num]", number);


            element.appendChild(doc.createTextNode(name));
            rootElement.appendChild(element);
        }

        {
            Element element = doc.createElement("Duration");
            element.appendChild(doc.createTextNode("" + aDuration));
            rootElement.appendChild(element);
        }

        {
            Element element = doc.createElement("Time");
            element.appendChild(doc.createTextNode(aStartDate));
            rootElement.appendChild(element);
        }
        {
            Element element = doc.createElement("TimeMs");
            element.appendChild(doc.createTextNode("" + aRecordingStartTime));
            rootElement.appendChild(element);
        }
        {
            Element element = doc.createElement("SiteId");
            element.appendChild(doc.createTextNode(sSite.siteId));
            rootElement.appendChild(element);
        }
        {
            Element element = doc.createElement("TrackId");
            element.appendChild(doc.createTextNode(sTrack.trackId));
            rootElement.appendChild(element);
        }

        // write the content into xml file
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // "indent" is the standard OutputKeys.INDENT property name, giving line breaks between the
        // elements.
        transformer.setOutputProperty("indent", "yes");
        StreamResult resultStream = new StreamResult(new StringWriter());
        DOMSource source = new DOMSource(doc);
        transformer.transform(source, resultStream);
        String stringOut = resultStream.getWriter().toString();
        String filename = MainActivity.getMetaDataFilename(sRecordingId);
        System.out.println("Creating data file: " + filename);
        File file = new File(filename);
        FileOutputStream stream = new FileOutputStream(file);
        try
        {
            System.out.println("Writing: " + stringOut);
            // The whole document is built in memory first and written as UTF-8 bytes in one call.
            stream.write(stringOut.getBytes("UTF-8"));
            stream.flush();
        }
        finally
        {
            Utils.closeStream(stream);
        }

        //Save orders number
        UserDetails.saveVideoOrderNumber(this, UserDetails.loadVideoOrderNumber(this) + 1);
    }

    /**
     * Opens the GPS file and assigns sGpsStream, which makes isRecording true. On failure the
     * partial file is removed, a toast is shown and the exception is rethrown so the start fails
     * in the caller.
     */
    private synchronized void startGPSRecording() throws Throwable
    {
        sGPSFilename = MainActivity.getGPSFilename(sRecordingId);
        System.out.println("GPSFilename: " + sGPSFilename);
        if (Utils.isEmpty(sGPSFilename))
        {
            throw new Exception("Got empty GPS Filename! Unable to start recording");
        }
        try
        {
            FileOutputStream stream = new FileOutputStream(new File(sGPSFilename));
            sGpsStream = new DataOutputStream(stream);
        }
        catch (Throwable ex)
        {
            System.out.println(ex);
            deleteGPSFile();
            Utils.showToast(this, "Error: Unable to capture gps\n\n" + ex.toString(), true);
            throw ex;
        }
    }

    /**
     * Opens the motion file into sMotionStream; an empty file name or an open failure removes the
     * file, shows a toast and rethrows so the start fails in the caller.
     */
    private synchronized void prepareMotionRecording() throws Throwable
    {
        sMotionFilename = MainActivity.getMotionFilename(sRecordingId);
        System.out.println("MotionFilename: " + sMotionFilename);
        if (Utils.isEmpty(sMotionFilename))
        {
            throw new Exception("Error: Got empty Motion Filename! Unable to start recording");
        }
        try
        {
            FileOutputStream stream = new FileOutputStream(new File(sMotionFilename));
            sMotionStream = new DataOutputStream(stream);
            Log.i(TAG, "Create motion file & stream - " + sMotionFilename);
        }
        catch (Throwable ex)
        {
            System.out.println(ex);
            deleteMotionFile();
            Utils.showToast(this, "Error: Unable to capture motions\n\n" + ex.toString(), true);
            throw ex;
        }
    }

    /**
     * Flush errors are only printed; the stream is closed and nulled regardless, which ends
     * isRecording and leaves the file for stopRecording to keep or delete.
     */
    private synchronized void stopGPSRecording()
    {
        if (sGpsStream != null)
        {
            try
            {
                sGpsStream.flush();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            Utils.closeStream(sGpsStream);
            sGpsStream = null;
        }
    }

    /**
     * Returns 0 when idle; otherwise the ms since the last startRecording.
     */
    public static long getRecordingTime()
    {
        return isBusy() ? System.currentTimeMillis() - sStartingTime : 0;
    }

    public static int getDistanceFromTrack()
    {
        return (isBusy() ? sDistanceFromTrack : 0);
    }

    /**
     * Registers the accelerometer at SENSOR_DELAY_NORMAL and returns whether that worked; on a
     * failed registration the listener is dropped so a later call creates a new one, and without
     * an accelerometer no motion samples are written.
     */
    private boolean startListeningToMotions()
    {
        boolean retVal = false;
        if (sSensorManager == null)
        {
            sSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        }

        if (sSensorManager != null)
        {
            Sensor sensor = sSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            if (sensor != null)
            {
                if (sMotionEventListener == null)
                {
                    sMotionEventListener = new MySensorEventListener();
                }
                retVal = sSensorManager.registerListener(sMotionEventListener, sensor, SensorManager.SENSOR_DELAY_NORMAL);
                if (!retVal)
                {
                    sMotionEventListener = null;
                }
                else
                {
                    Log.i(TAG, "Motions been registered.");
                }
            }
        }
        return retVal;
    }

    /**
     * Appends each accelerometer sample to the motion stream. The null check is repeated inside
     * the lock because stopMotionsRecording nulls the field while holding the same stream's
     * monitor. A write error posts a failure notification and stops the service through
     * AppOperations.
     */
    private class MySensorEventListener implements SensorEventListener
    {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {

        }

        @Override
        public void onSensorChanged(SensorEvent event)
        {
            if (sMotionStream == null)
            {
                Log.i(TAG, "iMotionStream == null");
            }
            else
            {
                synchronized (sMotionStream)
                {
                    if (sMotionStream != null)
                    {
                        try
                        {
                            // Record layout is x, y and z floats followed by a long wall-clock
                            // time in ms, 20 bytes per sample; any reader must use the same order.
                            sMotionStream.writeFloat(event.values[0]); // x
                            sMotionStream.writeFloat(event.values[1]); // y
                            sMotionStream.writeFloat(event.values[2]); // z
                            sMotionStream.writeLong(System.currentTimeMillis());
                        }
                        catch (Throwable ex)
                        {
                            System.out.println(ex);

                            Log.e(TAG, "motion stream error", ex);

                            String message = "Unknown error. please try to record again";
                            if (ex != null)
                            {
                                if (!Utils.isEmpty(ex.getMessage()))
                                {
                                    message = ex.getMessage();
                                }
                            }

                            RecordingService.setRecordingStopMessage(RecordingService.this, getString(R.string.StringRecordingNotificationTitleFailure), message, R.drawable.ic_notification_failure, true);
                            AppOperations.stopRecordingService(RecordingService.this, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Unregisters the sensor listener first so no sample arrives while the stream is closing, then
     * flushes and closes the stream under its own lock. The file stays on disk for stopRecording
     * to keep or delete.
     */
    private void stopMotionsRecording()
    {
        Log.i(TAG, "Stop motions listnening.");

        if (sSensorManager == null)
        {
            sSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        }

        if (sSensorManager != null)
        {
            if (sMotionEventListener != null)
            {
                sSensorManager.unregisterListener(sMotionEventListener);
            }
        }
        sMotionEventListener = null;

        if (sMotionStream != null)
        {
            Log.e(TAG, "Going to save! iMotionStream already null!");
            synchronized (sMotionStream)
            {
                try
                {
                    sMotionStream.flush();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                Utils.closeStream(sMotionStream);
                // size() is the number of bytes written; 100 samples give 2000.
                Log.i(TAG, "*** Close motions stream size: " + sMotionStream.size());
                sMotionStream = null;

                File f = new File(sMotionFilename);
                if (f.exists())
                {
                    Log.i(TAG, "File motions len is: " + f.length());
                }
                else{
                    Log.e(TAG, "File motions not exists in the file system!");

                }
            }
        }
        else
        {
            Log.e(TAG, "Unable to save! iMotionStream already null!");

        }
    }

    /**
     * Clears the per-recording GPS bookkeeping after startRecording so validation only sees fixes
     * from this recording. It runs inside the synchronized location callback, so onNewGPSLocation
     * cannot write a fix in between.
     */
    public void onStartRecording() throws Throwable
    {
        Log.d(TAG_V3, "+ onStartRecording()");

        startRecording();

        RecordingService.sLastGPSLocationTime = 0;
        RecordingService.sMaxGPSLocationTimeDiff = 0;
        RecordingService.sRecStartGPSLocation = null;
        RecordingService.sRecLastGPSLocation = null;
    }

    private void onStopRecording(boolean aCanceled) throws Throwable
    {
        stopRecording(aCanceled);
    }

    /**
     * Stores the distance and tells the list screen every time, but re-subscribes only when the
     * interval differs from the current one; minDistance 0 means updates depend on time alone.
     * Example: moving from 1.5 km to 2.5 km away from a fast site changes 60000 to 120000 ms and
     * re-registers once.
     */
    private static void updateIntervalGps(int interval, int meters)
    {
        sDistanceFromTrack = meters;
        MyRecordingsListActivity.onDistanceChanged(meters);
        if (sCurrentGPSInterval != interval && sLocationManager != null)
        {
            sLocationManager.removeUpdates(sLocationListener);
            sLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0, sLocationListener);
            sCurrentGPSInterval = interval;
        }
    }

    /**
     * Vibrates for 500 ms to signal that a recording is ending normally.
     */
    private static void vibratate(Context aContext)
    {
        if (aContext != null)
        {
            Vibrator v = (Vibrator) aContext.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null)
            {
                v.vibrate(500);
            }
        }
    }

    public static boolean getWaitingForSatelliteReception()
    {
        return sWaitingForSatelliteReception;
    }

    /**
     * Number of non-null fixes the current listener has received since startService created it; 0
     * when there is no listener.
     */
    public static int getLocationUpdateCount()
    {
        return sLocationListener != null ? sLocationListener.locationsCount : 0;
    }

    /**
     * 0 when there is no file name or no file; stopRecording uses it to discard recordings that
     * never wrote a fix.
     */
    private synchronized long getGPSFileSize()
    {
        long retVal = 0;

        if (sGPSFilename != null)
        {
            File file = new File(sGPSFilename);
            if (file.exists())
            {
                retVal = file.length();
            }
        }

        return retVal;
    }

    /**
     * Decides per fix what the service does: wait for accuracy, choose site and track, test the
     * fix against the track polygons, start or stop recording on a change of state, write the fix
     * while inside, and space GPS updates further apart when far from the track.
     */
    private class ServiceLocationlistener implements LocationListener
    {
        /**
         * Minute in ms and distance thresholds in meters for the GPS interval ladder at the end of
         * onLocationChanged.
         */
        final int MINUTE_TIME = 60000;
        final int M_125_0 = 125;
        final int M_250_0 = 250;
        final int M_500_0 = 500;
        final int KM_1_0 = 1000;
        final int KM_2_0 = 2000;
        final int KM_3_0 = 3000;
        final int KM_4_0 = 4000;
        int locationsCount = 0;

        @Override
        public synchronized void onLocationChanged(Location aNewLocation)
        {
            if (aNewLocation != null)
            {
                locationsCount++;
                Log.i(TAG_V3, "" + locationsCount + "] aNewLocation: " + aNewLocation);

                boolean needToLockMap = true;
                try
                {
                    if (aNewLocation != null)
                    {
                        TrackData choosenTrack = null;
                        boolean hasGoodAccuracy = false;
                        long currTime = System.currentTimeMillis();

                        // Accuracy is only judged while outside the track, so a noisy fix never
                        // interrupts a running recording; a fix that reports no accuracy counts as
                        // good.
                        if (!sIsInsideTrack)
                        {
                            //If GPS accuracy is below 40 meters, then we assume we have good
                            //satellite reception
                            hasGoodAccuracy = !aNewLocation.hasAccuracy() || aNewLocation.getAccuracy() <= 40;
                            if (!hasGoodAccuracy)
                            {
                                sWaitingForSatelliteReception = true;
                                sGoodSatelliteReceptionStartedAt = 0;
                            }
                            else
                            {
                                sWaitingForSatelliteReception = false;
                            }
                        }

                        if (!sWaitingForSatelliteReception)
                        {
                            // The first usable fix picks the nearest site; if there is none, this
                            // fix is dropped.
                            if (sSite == null)
                            {
                                sSite = AppData.getInstance().getNearestSite(aNewLocation);
                                Log.i(TAG_V3, "Choosing site is: " + sSite);

                                if (sSite != null)
                                {
                                    onSiteSelected();
                                }
                                else
                                {
                                    Log.w(TAG_V3, "Ho, Choosing site is null !!! This shound not happen in the recording stage.");
                                    return;
                                }
                            }
                            else if (!isRecording())
                            {
                                // Between recordings the site is re-chosen as the device moves; a
                                // different site clears the track so the block below picks one
                                // from the new site.
                                SiteData neareatSite = AppData.getInstance().getNearestSite(aNewLocation);
                                if ((neareatSite != null) && (!neareatSite.siteId.equals(sSite.siteId)))
                                {
                                    sSite = neareatSite;
                                    onSiteSelected();
                                    sTrack = null;
                                }
                            }

                            // The track stays fixed while recording; otherwise it is re-chosen on
                            // every fix.
                            if (sTrack == null || !isRecording())
                            {
                                choosenTrack = sSite.getNearestTrack(aNewLocation);
                                Log.i(TAG_V3, "Choosing track is: " + sTrack);

                                if (choosenTrack == null)
                                {
                                    Log.w(TAG_V3, "Ho, Choosing track is null !!! This shound not happen in the recording stage.");
                                    return;
                                }
                                else if (sTrack != choosenTrack)
                                {
                                    sTrack = choosenTrack;
                                    onTrackSelected();
                                }

                                // The stabilizing wait begins on the first good fix after a track
                                // with a positive minAccuracyStabilizingTimeInSeconds is chosen.
                                if (sRecordingRestrictions != null && sRecordingRestrictions.minAccuracyStabilizingTimeInSeconds > 0 && sGoodSatelliteReceptionStartedAt == 0)
                                {
                                    sGoodSatelliteReceptionStartedAt = currTime;
                                }

                                // Keep waiting until the good reception has lasted the minimum stabilizing time
                                if ((sRecordingRestrictions != null) && (sGoodSatelliteReceptionStartedAt != 0))
                                {

                                    // Example: with a limit of 10 s and the wait started at
                                    // 100000, a fix at 106500 gives 6.5 s, so the fix is dropped
                                    // and the status stays waiting for signal.
                                    float timeSinceStartWaitingForGoodSatelliteReception = (float) (currTime - sGoodSatelliteReceptionStartedAt) / 1000.0f;
                                    if (timeSinceStartWaitingForGoodSatelliteReception < sRecordingRestrictions.minAccuracyStabilizingTimeInSeconds)
                                    {
                                        sWaitingForSatelliteReception = true;
                                        return;
                                    }
                                }
                            }

                            // min stays 0, so within 500 m of a normal track the interval is 0 and
                            // every fix is requested.
                            int min = 0;
                            int closestPointToTrack = sTrack.distanceFromLocation(aNewLocation);

                            Log.w(TAG_V3, "closestPointToTrack: " + closestPointToTrack + " meters");

                            double lat;
                            double lon;

                            try
                            {
                                lat = LocationUtils.coordToDegree("" + aNewLocation.getLatitude());
                                lon = LocationUtils.coordToDegree("" + aNewLocation.getLongitude());
                            }
                            catch (Exception ex)
                            {
                                // A coordinate that cannot be converted drops this fix without
                                // changing any state.
                                return;
                            }

                            boolean isInside = false;
                            boolean isTimeOver = false;

                            // Before recording, the fix is inside when it is in the start area,
                            // or, for tracks without a start area, in the track polygon but not in
                            // the stop area.
                            if (!isRecording())
                            {
                                if (sPolygonStartRec != null)
                                {
                                    isInside = sPolygonStartRec.isPointInside(lat, lon);
                                }
                                else
                                {
                                    isInside = sPolygonTrack.isPointInside(lat, lon);
                                    if (isInside)
                                    {
                                        if (sPolygonStopRec != null)
                                        {
                                            isInside = !sPolygonStopRec.isPointInside(lat, lon);
                                        }
                                    }
                                }
                            }
                            else
                            {
                                // While recording, the stop area always counts as outside;
                                // anywhere else, the track polygon or the start area counts as
                                // inside.
                                boolean isInStopArea = false;

                                if ((sPolygonStopRec != null) && (sPolygonStopRec.isPointInside(lat, lon)))
                                {
                                    isInStopArea = true;
                                    isInside = false;
                                }
                                else
                                {
                                    isInside = sPolygonTrack.isPointInside(lat, lon) || ((sPolygonStartRec != null) && (sPolygonStartRec.isPointInside(lat, lon)));
                                }

                                if (sRecordingRestrictions != null)
                                {
                                    // Marks a fix that is outside both the track and the stop
                                    // area. Within maxTimeOffTrackInSeconds of the last real
                                    // inside fix it is still treated as inside, but it does not
                                    // refresh that time. Example: limit 20 s and last inside at
                                    // 50000; a fix at 65000 gives 15 s and recording goes on,
                                    // while one at 75000 gives 25 s and stops it.
                                    isTimeOver = !isInStopArea && !isInside;

                                    // Allow being off track for a limited time before treating it as leaving the track
                                    if (isTimeOver && sLastTimeLocationWasInsideTrack != 0)
                                    {
                                        float timeSinceLastLocationInTrack = (float) (currTime - sLastTimeLocationWasInsideTrack) / 1000.0f;
                                        if (timeSinceLastLocationInTrack <= sRecordingRestrictions.maxTimeOffTrackInSeconds)
                                        {
                                            isInside = true;
                                        }
                                    }
                                }
                            }

                            if (isInside && !isTimeOver)
                            {
                                sLastTimeLocationWasInsideTrack = currTime;
                            }


                            if (isInside != sIsInsideTrack)
                            {
                                // Leaving is accepted on any fix, but entering needs a reported
                                // accuracy of 40 m or better, or none reported. The fix that
                                // changes the state is not written, because of the return below.
                                if ((!isInside) || (!aNewLocation.hasAccuracy() || (aNewLocation.getAccuracy() <= 40)))
                                {
                                    sIsInsideTrack = isInside;

                                    if (sIsInsideTrack)
                                    {
                                        RecordingService.this.onStartRecording();
                                    }
                                    else
                                    {
                                        // Leaving outside the stop area on a track that has one
                                        // discards the recording and logs out-from-track; leaving
                                        // by entering the stop area, or on a track without one,
                                        // goes through the normal validation.
                                        boolean rejectedDueToTimeout = (sPolygonStopRec != null) && (!sPolygonStopRec.isPointInside(lat, lon));
                                        if (rejectedDueToTimeout && isRecording())
                                        {
                                            RecordingService.this.sendRecordingRejectedEvent(REJECT_REASON_OUT_FROM_TRACK);
                                        }
                                        RecordingService.this.onStopRecording(rejectedDueToTimeout);
                                    }

                                    return;
                                }
                            }

                            // While inside, each further fix is appended to the GPS file.
                            if (sIsInsideTrack)
                            {
                                //Add location to file
                                onNewGPSLocation(aNewLocation);
                            }

                            // Outside, the interval grows with distance. On a fast site: under 1
                            // km 0, under 2 km 1 min, under 3 km 2 min, under 4 km 4 min, else 6
                            // min; on other sites 0 up to 500 m and 2 min beyond. Example: 2.5 km
                            // from a fast site requests 120000 ms.
                            if (!isInside)
                            {
                                if (sSite != null && sSite.isFastSite())
                                {
                                    if (closestPointToTrack < KM_1_0)
                                    {
                                        updateIntervalGps(MINUTE_TIME * 0, closestPointToTrack);
                                    }
                                    else if (closestPointToTrack < KM_2_0)
                                    {
                                        updateIntervalGps(MINUTE_TIME * 1, closestPointToTrack);
                                    }
                                    else if (closestPointToTrack < KM_3_0)
                                    {
                                        updateIntervalGps(MINUTE_TIME * 2, closestPointToTrack);
                                    }
                                    else if (closestPointToTrack < KM_4_0)
                                    {
                                        updateIntervalGps(MINUTE_TIME * 4, closestPointToTrack);
                                    }
                                    else
                                    {
                                        updateIntervalGps(MINUTE_TIME * 6, closestPointToTrack);
                                    }
                                }
                                else if (closestPointToTrack <= M_500_0)
                                {
                                    //less than min -- no pausing
                                    updateIntervalGps(MINUTE_TIME * min, closestPointToTrack);
                                }
                                else
                                {
                                    //Any normal track set to 2 minutes
                                    updateIntervalGps(2 * MINUTE_TIME, closestPointToTrack);
                                }
                            }
                        }
                    }
                }
                catch (Throwable ex)
                {
                    Log.e(TAG, "Exception during recording...", ex);
                    // Keeps onPostonLocationChanged from being called after a failure.
                    needToLockMap = false;

                    String message = getString(R.string.unknown_error);
                    if (ex != null)
                    {
                        if (!Utils.isEmpty(ex.getMessage()))
                        {
                            message = ex.getMessage();
                        }
                    }

                    RecordingService.setRecordingStopMessage(RecordingService.this, getString(R.string.StringRecordingNotificationTitleFailure), message, R.drawable.ic_notification_failure, true);
                    AppOperations.stopRecordingService(RecordingService.this, true);
                    RecordingService.this.sendRecordingFailureEvent(ex);
                }
                finally
                {
                    if (needToLockMap)
                    {
                        MyRecordingsListActivity.onPostonLocationChanged();
                    }
                }
            }
        }

        @Override
        public void onProviderDisabled(String aProvider)
        {
            // Only the GPS provider updates sIsGpsEnabled and notifies the list screen.
            if (aProvider != null && aProvider.contains(LocationManager.GPS_PROVIDER))
            {
                sIsGpsEnabled = false;

                MyRecordingsListActivity.onGPSReciverTurnedOff(RecordingService.this);
            }
        }

        @Override
        public void onProviderEnabled(String aProvider)
        {
            if (aProvider != null && aProvider.contains(LocationManager.GPS_PROVIDER))
            {
                sIsGpsEnabled = true;

                MyRecordingsListActivity.onGPSReciverTurnedOn(RecordingService.this);
            }
        }

        @Override
        public void onStatusChanged(String arg0, int arg1, Bundle arg2)
        {

        }

        /**
         * Writes one 44-byte record: latitude, longitude and altitude doubles, an accuracy float,
         * then fix time and wall-clock time longs; a missing altitude or accuracy is written as
         * the type's MAX_VALUE. The first call in a recording also starts the prepared audio
         * recorder and the accelerometer listener. Does nothing once the GPS stream is closed.
         */
        public synchronized void onNewGPSLocation(Location aNewLocation) throws Throwable
        {
            if (sGpsStream != null)
            {
                long systemTime = System.currentTimeMillis();

                if (sAudioRecorder != null && sAudioReadyToStart)
                {
                    sAudioReadyToStart = false;
                    sAudioRecorder.start();
                }

                if (sMotionReadyToStart)
                {
                    sMotionReadyToStart = false;

                    if (sMotionStream == null)
                    {
                        prepareMotionRecording();
                    }

                    if (sMotionEventListener == null)
                    {
                        startListeningToMotions();
                    }
                }

                sGpsStream.writeDouble(aNewLocation.getLatitude());
                sGpsStream.writeDouble(aNewLocation.getLongitude());
                if (aNewLocation.hasAltitude())
                {
                    sGpsStream.writeDouble(aNewLocation.getAltitude());
                }
                else
                {
                    sGpsStream.writeDouble(Double.MAX_VALUE);
                }
                if (aNewLocation.hasAccuracy())
                {
                    sGpsStream.writeFloat(aNewLocation.getAccuracy());
                }
                else
                {
                    sGpsStream.writeFloat(Float.MAX_VALUE);
                }
                sGpsStream.writeLong(aNewLocation.getTime());
                sGpsStream.writeLong(systemTime);

                // The first written fix becomes the start location; each later one replaces the
                // last location.
                boolean hasValidRecordings = (sLastGPSLocationTime != 0);
                if (!hasValidRecordings)
                {
                    sRecStartGPSLocation = aNewLocation;
                }
                else
                {
                    sRecLastGPSLocation = aNewLocation;
                }

                long currentLocationTime = aNewLocation.getTime();
                if (sLastGPSLocationTime == 0)
                {
                    sLastGPSLocationTime = currentLocationTime;
                }
                else
                {
                    // Gap between fix times of consecutive written locations; fix times 5000 then
                    // 9000 give 4000, and only the largest gap is kept.
                    long diff = currentLocationTime - sLastGPSLocationTime;
                    if (diff > sMaxGPSLocationTimeDiff)
                    {
                        sMaxGPSLocationTimeDiff = diff;
                    }
                    sLastGPSLocationTime = currentLocationTime;
                }
            }
        }
    }

    /**
     * Uses 5 minutes without restrictions, otherwise maxRecordingTimeInSeconds; 600 s gives 600000
     * ms. Every stop path cancels the alarm through cancelTimeoutAlarm.
     */
    private void startTimeoutAlarm()
    {
        long timeoutInMills = (5 * 60 * 1000); //5 minutes
        if (sRecordingRestrictions != null)
        {
            timeoutInMills = sRecordingRestrictions.maxRecordingTimeInSeconds * 1000;
        }

        Log.i(TAG_V3, "Start timeout alarm to: " + timeoutInMills + " ms");

        Alarm.setAlarm(RecordingService.this, timeoutInMills);
    }

    private void cancelTimeoutAlarm()
    {
        Log.i(TAG_V3, "Cancel timeout alarm");

        Alarm.cancelAlarm(RecordingService.this);
    }

    /**
     * Without restrictions only a 3-second minimum applies. With restrictions the checks run in
     * order and the first failure sends its reject reason: minimum duration, largest gap between
     * fix times, then at least two written fixes and a minimum straight-line distance between the
     * first and last.
     */
    private boolean isRecordingValid()
    {
        boolean retVal = false;

        if (sRecordingRestrictions == null)
        {
            Log.i(TAG_V3, "RecordingRestrictions is disabled");
            long recordTime = System.currentTimeMillis() - sStartingTime;
            if (recordTime < 3000)
            {
                Log.i(TAG_V3, "BUT recording time is still below default min -> " + 3000);
                retVal = false;
            }
            else
            {
                retVal = true;
            }
        }
        else
        {
            Log.i(TAG_V3, "Checking recording restrictions...");

            // Integer division truncates, so 9.9 s counts as 9 and fails a 10 s minimum.
            long recordingTime = (System.currentTimeMillis() - sStartingTime) / 1000;
            if (recordingTime < sRecordingRestrictions.minRecordingTimeInSeconds)
            {
                Log.i(TAG_V3, "Recording is not valid. The recording time '" + recordingTime + "' is less then the min time -> " + sRecordingRestrictions.minRecordingTimeInSeconds);

                sendRecordingRejectedEvent(REJECT_REASON_RECORD_DURATION_TOO_SHORT);
                retVal = false;
            }
            else
            {
                float gpsLocationTimeDiffInSeconds = (float) sMaxGPSLocationTimeDiff / 1000.0f;
                if (gpsLocationTimeDiffInSeconds > sRecordingRestrictions.maxTimeBetweenLocationsInSeconds)
                {
                    Log.i(TAG_V3, "Recording is not valid. The recording max time between two locations '" + gpsLocationTimeDiffInSeconds + "' is over then the max time -> " + sRecordingRestrictions.maxTimeBetweenLocationsInSeconds);

                    sendRecordingRejectedEvent(REJECT_REASON_LOCATION_TIME_DIFF);
                    retVal = false;
                }
                else
                {
                    if ((sRecStartGPSLocation != null) && (sRecLastGPSLocation != null))
                    {
                        // Only the first and last written fixes are compared, so a route that ends
                        // near where it began fails this check however long it was.
                        double distance = LocationUtils.distance(sRecStartGPSLocation.getLatitude(), sRecStartGPSLocation.getLongitude(), sRecLastGPSLocation.getLatitude(), sRecLastGPSLocation.getLongitude(), 'K');
                        distance *= 1000; //to meters
                        if (distance < sRecordingRestrictions.minStartEndDistanceInMeters)
                        {
                            Log.i(TAG_V3, "Recording is not valid. The distence between the start and end locations '" + distance + "' is less then the min distance -> " + sRecordingRestrictions.minStartEndDistanceInMeters);
                            sendRecordingRejectedEvent(REJECT_REASON_START_END_COORD_TOO_CLOSE);
                            retVal = false;
                        }
                        else
                        {
                            Log.i(TAG_V3, "Recording is valid.");
                            retVal = true;
                        }
                    }
                    else
                    {
                        Log.i(TAG_V3, "Recording is not valid. At list 2 GPS locations are required");
                        sendRecordingRejectedEvent(REJECT_REASON_LESS_COORD_COUNT);
                        retVal = false;
                    }
                }
            }
        }

        return retVal;
    }

    /**
     * Site and track ids are sent as null when none is selected.
     */
    private void sendRecordingRejectedEvent(String aReason)
    {
        String siteId = null;
        String trackId = null;

        if (sSite != null)
        {
            siteId = sSite.siteId;
        }

        if (sTrack != null)
        {
            trackId = sTrack.trackId;
        }

        AppAnalytics.getInstance().sendRecordingRejectedEvent(aReason, siteId, trackId);
    }

    /**
     * The error text is the exception's simple class name and message, for example "IOException ->
     * disk full".
     */
    private void sendRecordingFailureEvent(Throwable aThrowable)
    {
        String errorText = "unknown";
        if (aThrowable != null)
        {
            errorText = aThrowable.getClass().getSimpleName();
            errorText += " -> " + aThrowable.getMessage();
        }

        String siteId = null;
        String trackId = null;

        if (sSite != null)
        {
            siteId = sSite.siteId;
        }

        if (sTrack != null)
        {
            trackId = sTrack.trackId;
        }

        AppAnalytics.getInstance().sendRecordingFailureEvent(errorText, siteId, trackId);

    }

    public static SiteData getSelectedSite()
    {
        return sSite;
    }

    /**
     * Publishes the newly chosen site to AppData and the list screen.
     */
    public void onSiteSelected()
    {
        AppData.getInstance().setSelectedSite(sSite);

        MyRecordingsListActivity.onSiteSelected();
    }

    public static TrackData getSelectedTrack()
    {
        return sTrack;
    }

    /**
     * sTrack must already be set; polygons and restrictions are both loaded from it so they always
     * belong to the same track.
     */
    private void onTrackSelected()
    {
        Log.i(TAG_V3, "onTrackSelected: " + sTrack);

        initPolygons();

        sRecordingRestrictions = sTrack.recordingRestrictions;

        MyRecordingsListActivity.onTrackSelected();
    }

    /**
     * Start and stop polygons exist only when the track defines a non-empty area; the track
     * polygon is always built from trackRecordingArea.
     */
    private void initPolygons()
    {
        Log.i(TAG_V3, "initPolygons of track: " + sTrack);

        sPolygonStartRec = null;
        sPolygonTrack = null;
        sPolygonStopRec = null;

        if (!sTrack.startRecordingArea.isEmpty())
        {
            sPolygonStartRec = new Polygon(sTrack.startRecordingArea.points);
            Log.i(TAG_V3, "We have start recording area");
        }

        sPolygonTrack = new Polygon(sTrack.trackRecordingArea.points);

        if (!sTrack.stopRecordingArea.isEmpty())
        {
            sPolygonStopRec = new Polygon(sTrack.stopRecordingArea.points);
            Log.i(TAG_V3, "We have stop recording area");
        }
    }

    /**
     * Runs on the Timer thread once a second and reposts the ongoing notification with fresh
     * status text; it does nothing once the service is no longer busy.
     */
    private static class mainTask extends TimerTask
    {
        @Override
        public void run()
        {
            if (RecordingService.isBusy())
            {
                Notfications n = Notfications.getInstance();
                n.setRecordingNotification(RecordingService.getRecordingStatusTitle(), RecordingService.getRecordingStatusText(), false, RecordingService.isRecording(), true);
            }
        }
    }
}
