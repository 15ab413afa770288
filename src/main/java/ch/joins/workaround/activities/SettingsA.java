/*
 * Settings screen that fills its text fields from stored values, lets the user pick start and stop
 * times, and writes everything to Preference when Save is tapped. It extends BaseActivity, so its
 * onCreate also starts the GPS service and requests location permission before this layout
 * replaces the base one. The tracking switch writes TrackingEnabled on every toggle, apart from
 * Save, and BaseActivity reads it on the next resume. Views and listeners are set up first, and
 * stored values are applied afterwards.
 */
package ch.joins.workaround.activities;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TimePicker;
import android.widget.Toast;

import ch.joins.workaround.R;
import ch.joins.workaround.service.GPSLocationService;
import ch.joins.workaround.support.Preference;

import com.rengwuxian.materialedittext.MaterialEditText;

import java.util.Calendar;
import java.util.Locale;

public class SettingsA extends BaseActivity {

    MaterialEditText etHomeURL, etAPIKey, etSignageURL, etQRURL, etTrackingURL, etTrackingInterval, etTrackID, etStartTime, etStopTime;
    SwitchCompat switchGPS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces activity_base set by BaseActivity.onCreate; every view lookup below depends on
        // this layout.
        setContentView(R.layout.activity_settings);

        // Order matters: the views must be found before setDefaultETValues fills them.
        setInitialValues();
        setDefaultETValues();
    }

    private void setInitialValues() {
        etHomeURL = findViewById(R.id.etHomeURL);
        etAPIKey = findViewById(R.id.etAPIKey);
        etQRURL = findViewById(R.id.etQRCode);
        etSignageURL = findViewById(R.id.etSignage);
        etTrackingURL = findViewById(R.id.etTrackingURL);
        etTrackingInterval = findViewById(R.id.etTrackingInterval);
        etStartTime = findViewById(R.id.etGPSStartTime);
        etStopTime = findViewById(R.id.etGPSStopTime);
        etTrackID = findViewById(R.id.etTrackID);

        switchGPS = findViewById(R.id.switch_gps);

        ImageButton ivCustomLeft = findViewById(R.id.ivCustomLeft);
        ivCustomLeft.setOnClickListener(view -> onBackPressed());

        Button btnSave = findViewById(R.id.btnSave);
        btnSave.setVisibility(View.VISIBLE);

        // Each SetTime registers itself as the focus listener of its field, and that listener is
        // the only reference that keeps it.
        new SetTime(etStartTime, this);
        new SetTime(etStopTime, this);

        btnSave.setOnClickListener(view -> {

            hideKeyboard();

            Preference pre = Preference.getInstance(SettingsA.this);
            // Appending "" turns the Editable into its text; these five values are stored before
            // the interval is checked, empty ones included.
            pre.putString("HomeURL", etHomeURL.getText() + "");
            pre.putString("APIKey", etAPIKey.getText() + "");
            pre.putString("SignageURL", etSignageURL.getText() + "");
            pre.putString("QRCodeURL", etQRURL.getText() + "");
            pre.putString("TrackingURL", etTrackingURL.getText() + "");

            // An empty interval field leaves any earlier stored TrackingInterval unchanged.
            if (etTrackingInterval.getText().toString().length() > 0) {

                if (etTrackingInterval.getText().toString().length() > 0) {
                    // Text that is no int, zero and negative values abort the save after the
                    // earlier fields are already stored.
                    Integer interval;
                    try {
                        // For example, "15" passes, "abc" or "1.5" fails parsing, and "0" or "-3"
                        // fails the range check below.
                        interval = Integer.valueOf(etTrackingInterval.getText().toString());
                    } catch (NumberFormatException e) {
                        Toast.makeText(SettingsA.this, "Interval should be a whole number.", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (interval == 0 || interval < 0) {
                        Toast.makeText(SettingsA.this, "Interval should be greater than zero.", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                // Stores the raw text, such as "15", which BaseActivity.setGPSData later parses
                // with Integer.valueOf.
                pre.putString("TrackingInterval", etTrackingInterval.getText().toString());
            }

            // Written under the key "TruckID" from etTrackID and read back under the same key in
            // setDefaultETValues.
            pre.putString("TruckID", etTrackID.getText() + "");
            pre.putString("GPSStartTime", etStartTime.getText() + "");
            pre.putString("GPSStopTime", etStopTime.getText() + "");
            Toast.makeText(SettingsA.this, "Settings saved successfully", Toast.LENGTH_LONG).show();

            // If the service is already running, startService delivers a new start command to it
            // rather than creating a second instance.
            startService(new Intent(SettingsA.this, GPSLocationService.class));
        });

        // Takes effect at once, without pressing Save.
        switchGPS.setOnCheckedChangeListener((compoundButton, isChecked) -> {
            Preference pre = Preference.getInstance(SettingsA.this);
            if (isChecked) {
                pre.putBoolean("TrackingEnabled", true);
            } else {
                pre.putBoolean("TrackingEnabled", false);
            }
        });
    }

    /**
     * When nothing has focus, a new unattached View supplies the window token; the call is skipped
     * if the input method service is not available.
     */
    public void hideKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        if (view == null) {
            view = new View(this);
        }

        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Only non-empty stored values replace the texts from the layout.
     */
    private void setDefaultETValues() {

        Preference pre = Preference.getInstance(SettingsA.this);
        String str = pre.getString("HomeURL");
        if (str != null && str.length() != 0) {
            etHomeURL.setText(str);
        }
        str = pre.getString("APIKey");
        if (str != null && str.length() != 0) {
            etAPIKey.setText(str);
        }
        str = pre.getString("SignageURL");
        if (str != null && str.length() != 0) {
            etSignageURL.setText(str);
        }
        str = pre.getString("QRCodeURL");
        if (str != null && str.length() != 0) {
            etQRURL.setText(str);
        }
        str = pre.getString("TrackingURL");
        if (str != null && str.length() != 0) {
            etTrackingURL.setText(str);
        }
        str = pre.getString("TrackingInterval");
        if (str != null && str.length() != 0) {
            etTrackingInterval.setText(str);
        }
        str = pre.getString("TruckID");
        if (str != null && str.length() != 0) {
            etTrackID.setText(str);
        }
        str = pre.getString("GPSStartTime");
        if (str != null && str.length() != 0) {
            etStartTime.setText(str);
        }
        str = pre.getString("GPSStopTime");
        if (str != null && str.length() != 0) {
            etStopTime.setText(str);
        }

        // The switch is only ever turned on here; because its listener is already attached,
        // setChecked(true) fires it and stores true again.
        boolean isTrackingEnabled = pre.getBoolean("TrackingEnabled");
        if (isTrackingEnabled) {
            switchGPS.setChecked(true);
        }
    }

    /**
     * Opens a time picker when its field gains focus and writes the chosen time back into that
     * field as text.
     */
    class SetTime implements View.OnFocusChangeListener, TimePickerDialog.OnTimeSetListener {

        private EditText editText;
        private Calendar myCalendar;
        Context ctx;

        SetTime(EditText editText, Context context) {
            // Hides the keyboard each time a picker helper is built, which happens while the
            // screen is set up.
            hideKeyboard();
            this.ctx = context;
            this.editText = editText;
            this.editText.setOnFocusChangeListener(this);
            // Read once here, so the picker always opens at the time this object was built, not
            // the time of the tap.
            myCalendar = Calendar.getInstance();
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                int hour = myCalendar.get(Calendar.HOUR_OF_DAY);
                int minute = myCalendar.get(Calendar.MINUTE);
                // false selects the 12-hour picker, but onTimeSet still receives hours from 0 to
                // 23.
                TimePickerDialog oTimePickerDialog = new TimePickerDialog(ctx, this, hour, minute, false);
                oTimePickerDialog.show();
            }
        }

        @Override
        public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
            // No zero padding: 9:05 becomes "9:5" and 14:30 becomes "14:30".
            editText.setText(String.format(Locale.getDefault(), "%d:%d", hourOfDay, minute));
        }
    }
}
