/*
 * onCreate subscribes to GPS updates no more often than about once a second, with no distance
 * limit. Each fix becomes a broadcast of string extras, and onDestroy unsubscribes, so no fix is
 * broadcast after the service ends. The three provider callbacks do nothing.
 */
package ch.joins.workaround.support;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Takes GPS fixes while it runs and broadcasts each one to {@link #str_receiver}, where the
 * screens (BaseActivity) read them.
 */
public class LocationService extends Service implements LocationListener {

    /**
     * The action of every broadcast; a receiver gets fixes only if it registers for this exact
     * string.
     */
    public static String str_receiver = "ch.joins.workaround.receiver";

    LocationManager locationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // The values travel as strings, so readers must parse them back into numbers.
        Intent intent = new Intent(str_receiver);
        // The key "latutide" is the one BaseActivity reads.
        intent.putExtra("latutide", String.valueOf(location.getLatitude()));
        intent.putExtra("longitude", String.valueOf(location.getLongitude()));
        intent.putExtra("accuracy", String.valueOf(location.getAccuracy()));
        sendBroadcast(intent);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
