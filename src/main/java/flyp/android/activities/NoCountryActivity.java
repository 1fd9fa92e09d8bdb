package flyp.android.activities;

import android.os.Bundle;
import android.view.View;

import flyp.android.R;

/**
 * Shown from number entry when no supported country can be chosen: numbers can't be had there.
 */
public class NoCountryActivity extends FlypActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_country);
    }

    public void onOkPressed(View v) {
        finish();
    }
}
