/*
 * Base screen that starts the GPS location service, asks for fine-location permission and, based
 * on stored preferences, starts or stops the background LocationService. onCreate loads the
 * default shared preferences and requests permission. onResume reads the API key and the tracking
 * switch, calls setGPSData and, when tracking runs, registers a receiver that copies the latest
 * latitude, longitude and accuracy into fields. onPause removes that receiver only if onResume
 * registered it. The "service" entry in the default preferences records whether LocationService
 * was started, so setGPSData starts it once and stops it once; destroying the screen starts
 * LocationSenderService.
 */
package ch.joins.workaround.activities;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import ch.joins.workaround.AppController;
import ch.joins.workaround.R;
import ch.joins.workaround.service.GPSLocationService;
import ch.joins.workaround.service.LocationSenderService;
import ch.joins.workaround.support.ConnectionDetector;
import ch.joins.workaround.support.LocationService;
import ch.joins.workaround.support.Preference;
import ch.joins.workaround.support.Utils;

import java.util.Locale;
import java.util.Timer;

public class BaseActivity extends Activity {
    public static final String TAG = MainActivity.class.getSimpleName();
    public static final int REQUEST_PERMISSIONS = 100;
    public ConnectionDetector connectionDetector;
    /**
     * Static, so it is shared by all instances; it is set true on each creation here.
     */
    public static boolean isForeground = false;

    // permission for location services
    boolean boolean_permission;
    Geocoder geocoder;
    SharedPreferences mPref;
    /**
     * Editor used by setGPSData; each change is written with commit(), which stores it
     * synchronously.
     */
    SharedPreferences.Editor medit;
    boolean latLongMsg = false;
    /**
     * Guards onPause so unregisterReceiver runs only after registerReceiver; unregistering a
     * receiver that is not registered throws IllegalArgumentException.
     */
    boolean receiverRegistered = false;
    /**
     * Written only by broadcastReceiver, so the values stay 0.0 until the first broadcast arrives.
     */
    Double latitude = 0.0, longitude = 0.0, accuracy = 0.0;
    long timeInterval = 1518220800L;
    private Handler mHandler = new Handler();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        isForeground = true;
        Utils.setCurrentActivityContext(BaseActivity.this);

        // Runs on every creation, also for subclasses such as SettingsA, before any permission
        // check.
        startService(new Intent(this, GPSLocationService.class));

        if (connectionDetector == null) {
            connectionDetector = new ConnectionDetector(getApplicationContext());
        }

        geocoder = new Geocoder(this, Locale.getDefault());
        mPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        medit = mPref.edit();

        // If permission is already granted, boolean_permission is set at once; otherwise the
        // answer arrives later in onRequestPermissionsResult, so the first onResume can run
        // setGPSData with the flag still false.
        fn_permission();
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            Preference preference=Preference.getInstance(BaseActivity.this);
            // Records that at least one fix was received; onPause reads this "firstTime" entry.
            preference.putString("firstTime","yes");

            // The extras arrive as strings under the key "latutide" and the others below; a
            // missing or non-numeric value makes Double.valueOf throw inside onReceive.
            latitude = Double.valueOf(intent.getStringExtra("latutide"));
            longitude = Double.valueOf(intent.getStringExtra("longitude"));
            accuracy = Double.valueOf(intent.getStringExtra("accuracy"));
        }
    };

    @Override
    protected void onResume() {

        super.onResume();

        Preference pref = Preference.getInstance(this);
        String APIKey = pref.getString("APIKey");
        boolean isTrackingEnabled = pref.getBoolean("TrackingEnabled");

        // Three cases: key set and tracking on starts the service and then registers the receiver;
        // tracking off calls setGPSData only to stop the service; tracking on with an empty key
        // does nothing.
        if (APIKey.length() > 0 && isTrackingEnabled)
        {
            setGPSData();
            // Registered on each resume and removed in onPause, so fixes are received only while
            // the screen is visible.
            registerReceiver(broadcastReceiver, new IntentFilter(LocationService.str_receiver));
            receiverRegistered = true;
        }
        else if (!isTrackingEnabled)
        {
            setGPSData();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (receiverRegistered) {
            unregisterReceiver(broadcastReceiver);
            receiverRegistered = false;
        }

        Preference pref = Preference.getInstance(this);
        String APIKey = pref.getString("APIKey");
        boolean isTrackingEnabled = pref.getBoolean("TrackingEnabled");

        if (APIKey.length() > 0 && isTrackingEnabled)
        {
            String firstTime = pref.getString("firstTime");
            if (firstTime.length() > 0)
            {
                if (broadcastReceiver != null) {
                }
            }
        }
    }

    /* Permission Checking. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_PERMISSIONS:
                // Only index 0 is checked because fn_permission requests one permission; an empty
                // array, as for an interrupted request, counts as denial.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    boolean_permission = true;
                } else {
                    Toast.makeText(getApplicationContext(), "Please allow the permission", Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    private void fn_permission() {
        // The request is sent only when no rationale is expected; if the permission is already
        // granted, the flag is set directly.
        if ((ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            if ((ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION))) {
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_PERMISSIONS);
            }
        } else {
            boolean_permission = true;
        }
    }

    /**
     * Starts or stops LocationService according to TrackingEnabled, using the "service" preference
     * as a started flag so that repeated calls neither start nor stop it twice.
     */
    public void setGPSData() {

        Preference pref = Preference.getInstance(this);
        boolean isTrackingEnabled = pref.getBoolean("TrackingEnabled");

        if (!isTrackingEnabled)
        {
            String servicestring = mPref.getString("service", "");
            // matches takes a regex; this literal matches only the exact text "service".
            if (servicestring.matches("service")) {
                medit.putString("service", "").commit();

                Intent serviceIntent = new Intent(getApplicationContext(), LocationService.class);
                stopService(serviceIntent);
            }

            return;
        }

        // Without permission nothing starts; a later onResume tries again once permission has been
        // granted.
        if (boolean_permission)
        {
            String trackInterval = pref.getString("TrackingInterval");
            // Any earlier Timer kept on AppController is cancelled before a new one replaces it,
            // so at most one is referenced there.
            if (AppController.getInstance().timerInterval != null) {
                AppController.getInstance().timerInterval.cancel();
                AppController.getInstance().timerInterval = null;
            }

            // Empty text gives 0, and "30" gives 30; SettingsA stores only text that parsed as a
            // positive int.
            Integer timerInterval = trackInterval.length() > 0 ? Integer.valueOf(trackInterval) : 0;
            AppController.getInstance().timerInterval = new Timer();

            String service = mPref.getString("service", "");

            // Empty flag means not started yet: the flag is written first, then the service is
            // started.
            if (service.matches("")) {
                medit.putString("service", "service").commit();
                Intent i = new Intent(getApplicationContext(), LocationService.class);
                startService(i);

            }
        }
    }

    @Override
    protected void onDestroy() {
        // Runs before super.onDestroy on every destroy, including destruction caused by a
        // configuration change.
        Intent in = new Intent(this, LocationSenderService.class);
        startService(in);
        super.onDestroy();
    }
}
