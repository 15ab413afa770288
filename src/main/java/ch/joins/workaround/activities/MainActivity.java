package ch.joins.workaround.activities;

import android.content.Intent;
import android.os.Bundle;

import ch.joins.workaround.R;

/**
 * The launcher: the base screen, with a button that opens the settings.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Opens SettingsA on top of this screen, which stays on the back stack.
        findViewById(R.id.btnSettings).setOnClickListener(view ->
                startActivity(new Intent(MainActivity.this, SettingsA.class)));
    }
}
