/*
 * Each start is one-shot. It reads the settings and queues a POST through the shared AppController
 * queue only when tracking is on, a URL and an API key are set, fine location is granted, and the
 * GPS provider has a last fix. In every case it then stops itself and asks not to be restarted.
 */
package ch.joins.workaround.service;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

import ch.joins.workaround.AppController;
import ch.joins.workaround.support.Preference;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends the last GPS fix to TrackingURL once, then stops.
 */
public class LocationSenderService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Preference pref = Preference.getInstance(this);
        String url = pref.getString("TrackingURL");

        // Preference returns "" for unset keys, so these length checks catch missing and empty
        // values alike.
        if (pref.getBoolean("TrackingEnabled") && url.length() > 0 && pref.getString("APIKey").length() > 0
                && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // Only the cached last fix is used and no new fix is requested, so without any earlier
            // GPS fix nothing is sent.
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location != null) {
                send(url, pref, location);
            }
        }

        stopSelf();
        return START_NOT_STICKY;
    }

    private void send(String url, Preference pref, Location location) {
        // The reply is not read.
        StringRequest sr = new StringRequest(Request.Method.POST, url, null, null) {

            @Override
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the form-encoded body, so the key and
                // truck id are read from the preferences at that moment, not when send is called.
                Map<String, String> params = new HashMap<String, String>();

                params.put("apikey", pref.getString("APIKey"));
                params.put("truckid", pref.getString("TruckID"));
                params.put("latitude", String.valueOf(location.getLatitude()));
                params.put("longitude", String.valueOf(location.getLongitude()));
                params.put("accuracy", String.valueOf(location.getAccuracy()));

                return params;
            }
        };

        AppController.getInstance().addToRequestQueue(sr);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
