/*
 * A main-thread Handler drives one repeating task. onStartCommand cancels any pending run, reloads
 * the settings into fields, and then either stops the service or queues the task one interval
 * ahead. Each run checks the time window, may start the sender, and requeues itself, so one chain
 * stays pending at a time. onDestroy cancels that chain.
 */
package ch.joins.workaround.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import ch.joins.workaround.support.Preference;

import java.util.Calendar;

/**
 * While tracking is on, starts LocationSenderService every TrackingInterval minutes within the
 * GPSStartTime-GPSStopTime window ("H:M", as SettingsA writes them). Each start re-reads them.
 */
public class GPSLocationService extends Service {

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long intervalMs;
    private String startTime, stopTime;

    private final Runnable sendTask = new Runnable() {
        @Override
        public void run() {
            if (isWithinWindow()) {
                startService(new Intent(GPSLocationService.this, LocationSenderService.class));
            }
            mHandler.postDelayed(this, intervalMs);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without this, a second start would add a second chain, and the sender would start twice
        // per interval.
        mHandler.removeCallbacks(sendTask);

        Preference pref = Preference.getInstance(this);
        String interval = pref.getString("TrackingInterval");
        // Converts minutes to milliseconds: "2" gives 120000. An empty setting gives 0, which
        // stops the service just below.
        intervalMs = interval.length() > 0 ? Long.parseLong(interval) * 60 * 1000 : 0;
        startTime = pref.getString("GPSStartTime");
        stopTime = pref.getString("GPSStopTime");

        if (!pref.getBoolean("TrackingEnabled") || intervalMs <= 0) {
            stopSelf();
            return START_NOT_STICKY;
        }
        mHandler.postDelayed(sendTask, intervalMs);
        return START_STICKY;
    }

    /** An empty start or stop time leaves that side of the window open; 22:0-6:0 runs over midnight. */
    private boolean isWithinWindow() {
        Calendar now = Calendar.getInstance();
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int start = startTime.length() > 0 ? minuteOfDay(startTime) : 0;
        int stop = stopTime.length() > 0 ? minuteOfDay(stopTime) : 24 * 60;
        // For 22:0-6:0, start 1320 is greater than stop 360, so 23:30 (1410) passes the first
        // test, 5:00 (300) passes the second, and 12:00 (720) fails both; both bounds are
        // inclusive.
        return start <= stop ? minute >= start && minute <= stop : minute >= start || minute <= stop;
    }

    private static int minuteOfDay(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    @Override
    public void onDestroy() {
        mHandler.removeCallbacks(sendTask);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
