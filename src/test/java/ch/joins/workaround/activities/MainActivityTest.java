/*
 * Checks that the app's launcher entry resolves to MainActivity, and that one setup of it starts
 * GPSLocationService as its first service and requests only fine location. It also checks that the
 * settings button opens SettingsA.
 */
package ch.joins.workaround.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;

import ch.joins.workaround.R;
import ch.joins.workaround.service.GPSLocationService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherStartsTrackingAsksPermissionAndOpensSettings() {
        // setPackage limits the lookup to this app, so launcher activities of other packages
        // cannot match.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("ch.joins.workaround");
        String launcher = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(launch, 0).activityInfo.name;
        assertEquals(MainActivity.class.getName(), launcher);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        assertEquals(GPSLocationService.class.getName(), shadow.getNextStartedService().getComponent().getClassName());
        // Holds the array of the latest request, so that request must contain exactly this one
        // permission.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                shadow.getLastRequestedPermission().requestedPermissions);

        activity.findViewById(R.id.btnSettings).performClick();
        assertEquals(SettingsA.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }
}
