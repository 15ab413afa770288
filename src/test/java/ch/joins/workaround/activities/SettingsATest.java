/*
 * Drives SettingsA through its fields and buttons and checks what reaches the shared Preference
 * file: a full save, the interval checks that stop a save, the switch that writes at once, the
 * time picker and the back arrow. KEYS and fields share one order, so index i pairs a preference
 * key with its input box, and index 5 is the interval.
 */
package ch.joins.workaround.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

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

    private static final String[] KEYS = {"HomeURL", "APIKey", "SignageURL", "QRCodeURL", "TrackingURL",
            "TrackingInterval", "TruckID", "GPSStartTime", "GPSStopTime"};
    private final Preference pref = Preference.getInstance(RuntimeEnvironment.getApplication());

    private static SettingsA open() {
        return Robolectric.buildActivity(SettingsA.class).setup().get();
    }

    private static EditText[] fields(SettingsA a) {
        return new EditText[]{a.etHomeURL, a.etAPIKey, a.etSignageURL, a.etQRURL, a.etTrackingURL,
                a.etTrackingInterval, a.etTrackID, a.etStartTime, a.etStopTime};
    }

    /** Types "value0".."value8", the interval in place of "value5", and saves. */
    private static SettingsA save(String interval) {
        SettingsA a = open();
        for (int i = 0; i < KEYS.length; i++) {
            fields(a)[i].setText(i == 5 ? interval : "value" + i);
        }
        a.findViewById(R.id.btnSave).performClick();
        return a;
    }

    @Test
    public void saveStoresSettingsRestartsTrackingAndFieldsShowThem() {
        SettingsA a = save("5");
        assertEquals("Settings saved successfully", ShadowToast.getTextOfLatestToast());
        // The first recorded start is discarded; the start from the save is expected second.
        shadowOf(a).getNextStartedService();
        assertEquals(GPSLocationService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());

        // A second save with an empty interval still leaves "5" stored and shown for the interval,
        // while every other key keeps its typed value.
        save("");
        EditText[] shown = fields(open());
        for (int i = 0; i < KEYS.length; i++) {
            String expected = i == 5 ? "5" : "value" + i;
            assertEquals(KEYS[i], expected, pref.getString(KEYS[i]));
            assertEquals(KEYS[i], expected, shown[i].getText().toString());
        }
        // TYPE_MASK_CLASS drops the flags and keeps only the class, so the interval box must take
        // numbers.
        assertEquals(InputType.TYPE_CLASS_NUMBER, shown[5].getInputType() & InputType.TYPE_MASK_CLASS);
    }

    @Test
    public void intervalZeroIsRefusedAndNothingAfterItIsStored() {
        // Zero is refused, and TruckID, which comes after the interval, stays empty, so no later
        // key is written.
        save("0");
        assertEquals("Interval should be greater than zero.", ShadowToast.getTextOfLatestToast());
        assertEquals("", pref.getString("TrackingInterval"));
        assertEquals("", pref.getString("TruckID"));
        // 9999999999 exceeds the int range (2147483647) and must get the whole-number message.
        save("9999999999");
        assertEquals("Interval should be a whole number.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void switchStoresAtOncePickerWritesTimeBackArrowCloses() {
        SettingsA a = open();
        a.switchGPS.setChecked(true);
        assertTrue(pref.getBoolean("TrackingEnabled"));
        assertTrue(open().switchGPS.isChecked());
        a.switchGPS.setChecked(false);
        assertFalse(pref.getBoolean("TrackingEnabled"));

        // Focusing a time box opens a TimePickerDialog; 9:05 is written unpadded as "9:5", the
        // "H:M" form GPSLocationService parses.
        a.etStopTime.requestFocus();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 5);
        picker.onClick(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals("9:5", a.etStopTime.getText().toString());

        // Clicking ivCustomLeft must finish the activity.
        a.findViewById(R.id.ivCustomLeft).performClick();
        assertTrue(a.isFinishing());
    }
}
