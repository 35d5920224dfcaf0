/*
 * Runs as an Android foreground service that keeps the CPU awake with a partial wake lock and
 * records text annotations into a tab-separated log file on external storage. On creation it takes
 * the wake lock, registers a receiver that only this app can reach, fixes a session timestamp and
 * writes the file's header. Each "logAnnotation" broadcast becomes one line (epoch millis,
 * formatted local time, text) appended to that same file on a new worker thread. Start intents
 * post an ongoing notification and enter the foreground; stop intents rebroadcast the stop action
 * and end the service.
 */
package timo.home.annoLog.anno;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import timo.home.annoLog.AnnoLog;
import timo.home.annoLog.R;
import timo.home.annoLog.util.Constants;

public class AnnoService extends Service {

    private NotificationCompat.Builder initBuilder = null;

    private static final String TAG = "AnnoService";
    private PowerManager.WakeLock wl;
    long sensorTimeReference = 0l;
    long myTimeReference = 0l;
    /**
     * Set on the first start command so the notification builder is created once; later start
     * commands reuse it.
     */
    boolean logging = false;

    SimpleDateFormat sdf;
    TimeZone tz;
    IntentFilter intentFilter;
    /**
     * Session timestamp taken once in onCreate; every write from this instance goes to the file
     * named with it, so each new service instance starts a new file.
     */
    String date;
    /**
     * Reused by the receiver, which moves it to each annotation's time with setTime before
     * formatting.
     */
    Date dateClass;

    @Override
    public void onCreate(){
        super.onCreate();
        getWakeLock();

        if (serviceReceiver != null) {
            // Four actions are registered but onReceive acts only on "logAnnotation"; the rest are
            // ignored.
            intentFilter = new IntentFilter("Start");
            //Intent Filters, has to match the filters of other layers.
            intentFilter.addAction("logAnnotation");
            intentFilter.addAction("Stop");
            intentFilter.addAction("Cancel Previous");

            //Register broadcast receiver with Intents Filters
            ContextCompat.registerReceiver(this, serviceReceiver, intentFilter,
                    ContextCompat.RECEIVER_NOT_EXPORTED);
        }


        // The pattern has no colons or spaces, so its output can be used directly in a file name;
        // a creation at 9:05:07 gives a name ending "_090507.txt".
        sdf = new SimpleDateFormat("yyyy-MM-dd_HHmmss");
        tz = TimeZone.getDefault();
        // The zone ID is also written into the header, so readers know which zone the time strings
        // use.
        sdf.setTimeZone(tz);
        dateClass = new Date();

        date = sdf.format(dateClass);

        String header = "TStamp " + tz.getID() + "\t" + "TimeString" + '\t' + "Annotation";
        // An empty data string makes the writer create the file with just the header and append
        // nothing.
        writeStringData("", header, date,
                "AnnoLog", "Anno");

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // Tapping the notification's Exit action arrives here; the stop action is rebroadcast so
        // other components can react before the notification is removed.
        if(intent.getAction().equals("timo.home.annoLog.STOP_SERVICE")){
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("timo.home.annoLog.STOP_SERVICE");
            this.sendBroadcast(broadcastIntent);
            stopForeground(true);

            stopSelf();
        }
        
        if(intent.getAction().equals("timo.home.annoLog.START_SERVICE")){
            if (!logging) {
                createInitNotification();
                logging = true;
            }
            // Called on every start command; reusing id 114 updates the one notification instead
            // of adding another.
            startForeground(114, initBuilder.build());
        }
        // If the system kills the service, it is not recreated automatically.
        return START_NOT_STICKY;
    }

    private void createInitNotification() {
        createNotificationChannel();
        Intent notificationIntent = new Intent(this, AnnoLog.class);
        notificationIntent.setAction("AnnoLogNotification");  // A string containing the action name
        // The activity opens in a new task with any existing task cleared.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        Intent stopSelfIntent = new Intent(this, AnnoService.class);
        stopSelfIntent.setAction("timo.home.annoLog.STOP_SERVICE");
        // Request code 1 differs from the content intent's 0, so the two pending intents stay
        // distinct.
        PendingIntent pendingStopIntent = PendingIntent.getService(this, 1, stopSelfIntent, 0);

        Bitmap icon = BitmapFactory.decodeResource(getResources(),
                R.drawable.ic_launcher);

        // This channel ID is a literal string and must match the one registered in
        // createNotificationChannel exactly, or the notification has no channel on API 26 and
        // above.
        initBuilder = new NotificationCompat.Builder(this, "timo.home.annoLog.utils.Constants.CAPTURE_NOTIFICATION_CHANNEL_ID")
                .setContentTitle("Anno Logger")
                .setContentText("Ready")
                .setContentIntent(pendingIntent)
                .setTicker("Anno Logger")
                .setSmallIcon(R.drawable.ic_launcher)
                .setLargeIcon(Bitmap.createScaledBitmap(icon, 128, 128, false))
                .setColor(Constants.colours[5])
                .setOngoing(true)
                .addAction(new NotificationCompat.Action.Builder(R.drawable.ic_close, "Exit", pendingStopIntent).build()
                );
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getResources().getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("timo.home.annoLog.utils.Constants.CAPTURE_NOTIFICATION_CHANNEL_ID", name, importance);
            // Clearing the sound keeps the ongoing notification silent.
            channel.setSound(null, null);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    private void writeStringData(String dataString, String headerLine,
                                 String date, String logFolder, String dataType) {
        // File work runs off the main thread; each call starts its own thread.
        new Thread(new ResultStringWriter(dataString, headerLine, date, logFolder, dataType)).start();
    }

    public class ResultStringWriter implements Runnable {
        String dataString;
        String headerLine;
        String date;
        String logFolder;
        String dataType;

        public ResultStringWriter(String dataString, String headerLine,
                                  String date, String logFolder, String dataType) {
            this.dataString = dataString;
            this.headerLine = headerLine;
            this.date = date;
            this.logFolder = logFolder;
            this.dataType = dataType;
        }

        public void run() {
            File output;
            try {
                // With the arguments used here the file is dataLogger/AnnoLog/Anno_<session
                // date>.txt under external storage.
                File root = new File(Environment.getExternalStorageDirectory(), "dataLogger" + File.separator + logFolder);
                if (!root.exists()) {
                    root.mkdirs();
                }

                output = new File(root, dataType + "_" + date + ".txt");
            } catch (Exception e) {
                // If the path cannot be built, nothing is written for this call.
                return;
            }
            // A failed header write still lets the data line be appended
            try {
                // The header goes in only when the file is new, so later appends never repeat it.
                if (!output.exists()) {
                    output.createNewFile();
                    FileOutputStream out = new FileOutputStream(output);
                    OutputStreamWriter writer = new OutputStreamWriter(out);
                    writer.append(headerLine + "\n");
                    writer.close();
                    out.close();
                }
            } catch (Exception e) {
            }
            try {
                // Empty string marks a header-only call from onCreate.
                if (!dataString.equals("")) {
                    // Opened in append mode so earlier lines are kept.
                    FileOutputStream out = new FileOutputStream(output, true);
                    OutputStreamWriter writer = new OutputStreamWriter(out);
                    writer.append(dataString + "\n");

                    writer.close();
                    out.close();
                }

            } catch (Exception e) {
                Log.e(TAG, "Could not append to " + output, e);
            }
        }
    }

    /**
     * Gives clients bound in the same process direct access to this service instance.
     */
    public class LocalBinder extends Binder {
        AnnoService getService() {
            return AnnoService.this;
        }
    }

    @Override
    public void onDestroy() {
        // Releases the lock taken in onCreate; it is held for the whole life of the service.
        wl.release();
        this.unregisterReceiver(serviceReceiver);
        super.onDestroy();
    }

    private void getWakeLock() {
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // Acquired with no timeout, so the CPU keeps running with the screen off until onDestroy.
        wl.acquire();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private final IBinder mBinder = new LocalBinder();

    private BroadcastReceiver serviceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //Do different things depending on what action got broadcast by which service
            if (action.equals("logAnnotation")) {
                // A missing extra yields null, which String.format writes as the text "null".
                String anno = intent.getStringExtra("logAnnotation");
                long myTimeStamp = System.currentTimeMillis();
                // Used only if the file does not exist yet; it has two column names while each
                // line has three fields.
                String header = "TStamp " + tz.getID() + "\t" + "Annotation";

                dateClass.setTime(myTimeStamp);
                // Each line is the epoch millis, a tab, the time in the file-name pattern, a tab,
                // then the annotation text.
                String dataString = String.format("%d\t%s\t%s",
                        myTimeStamp, sdf.format(dateClass), anno);
                // Passing the session date rather than the current time keeps every annotation in
                // the file created at startup.
                writeStringData(dataString, header, date, "AnnoLog", "Anno");

            }
        }
    };
}
