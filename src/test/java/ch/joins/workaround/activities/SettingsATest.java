package ch.joins.workaround.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.text.InputType;

import ch.joins.workaround.R;
import ch.joins.workaround.service.GPSLocationService;
import ch.joins.workaround.support.Preference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsATest {

    private final Preference pref = Preference.getInstance(RuntimeEnvironment.getApplication());

    private SettingsA open() {
        return Robolectric.buildActivity(SettingsA.class).setup().get();
    }

    private void fillAndSave(SettingsA a, String interval) {
        a.etHomeURL.setText("http://127.0.0.1/home");
        a.etAPIKey.setText("key-1");
        a.etSignageURL.setText("http://127.0.0.1/sign");
        a.etQRURL.setText("http://127.0.0.1/qr");
        a.etTrackingURL.setText("http://127.0.0.1/track");
        a.etTrackingInterval.setText(interval);
        a.etTrackID.setText("truck-7");
        a.etStartTime.setText("6:0");
        a.etStopTime.setText("18:30");
        a.findViewById(R.id.btnSave).performClick();
    }

    @Test
    public void saveStoresSettingsRestartsTrackingAndFieldsShowThem() {
        SettingsA a = open();
        shadowOf(a).clearStartedServices();
        fillAndSave(a, "5");

        assertEquals("Settings saved successfully", ShadowToast.getTextOfLatestToast());
        assertEquals(GPSLocationService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        String[] keys = {"HomeURL", "APIKey", "SignageURL", "QRCodeURL", "TrackingURL", "TrackingInterval", "TruckID", "GPSStartTime", "GPSStopTime"};
        String[] values = {"http://127.0.0.1/home", "key-1", "http://127.0.0.1/sign", "http://127.0.0.1/qr",
                "http://127.0.0.1/track", "5", "truck-7", "6:0", "18:30"};
        for (int i = 0; i < keys.length; i++) {
            assertEquals(keys[i], values[i], pref.getString(keys[i]));
        }

        SettingsA again = open();
        assertEquals("http://127.0.0.1/track", again.etTrackingURL.getText().toString());
        assertEquals("5", again.etTrackingInterval.getText().toString());
        assertEquals("18:30", again.etStopTime.getText().toString());
        assertEquals(InputType.TYPE_CLASS_NUMBER, again.etTrackingInterval.getInputType() & InputType.TYPE_MASK_CLASS);
    }

    @Test
    public void intervalZeroIsRefusedAndNothingAfterItIsStored() {
        fillAndSave(open(), "0");

        assertEquals("Interval should be greater than zero.", ShadowToast.getTextOfLatestToast());
        assertEquals("", pref.getString("TrackingInterval"));
        assertEquals("", pref.getString("TruckID"));
        assertEquals("", pref.getString("GPSStopTime"));
    }

    @Test
    public void emptyIntervalKeepsTheStoredOne() {
        pref.putString("TrackingInterval", "15");
        SettingsA a = open();
        fillAndSave(a, "");

        assertEquals("15", pref.getString("TrackingInterval"));
        assertEquals("truck-7", pref.getString("TruckID"));
    }

    @Test
    public void gpsSwitchStoresAtOnceAndShowsStoredState() {
        SettingsA a = open();
        assertFalse(a.swicthGPS.isChecked());
        a.swicthGPS.setChecked(true);
        assertTrue(pref.getBoolean("TrackingEnabled"));
        assertTrue(open().swicthGPS.isChecked());

        a.swicthGPS.setChecked(false);
        assertFalse(pref.getBoolean("TrackingEnabled"));
    }

    @Test
    public void timeFieldOpensPickerAndBackArrowCloses() {
        SettingsA a = open();
        a.etStartTime.requestFocus();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 5);
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("9:5", a.etStartTime.getText().toString());

        a.findViewById(R.id.ivCustomLeft).performClick();
        assertTrue(a.isFinishing());
    }
}
