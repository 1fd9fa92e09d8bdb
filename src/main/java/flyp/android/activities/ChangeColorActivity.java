package flyp.android.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import flyp.android.R;

/**
 * Picks the colour of the number whose COLOR_INDEX it is given; the choice is kept in the
 * preference PERSONA_COLOR&lt;index&gt;, which AssetManager reads.
 */
public class ChangeColorActivity extends FlypActivity implements View.OnClickListener {
    private static final int[] COLORS = {R.color.flyp_blue, R.color.flyp_dark_purple, R.color.flyp_red,
            R.color.flyp_orange, R.color.flyp_dark_blue, R.color.flyp_green, R.color.flyp_all_green, R.color.flyp_yellow};

    private String colorIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_color);

        Bundle extras = getIntent().getExtras();
        colorIndex = extras != null ? extras.getString("COLOR_INDEX") : null;
        initToolbar(getString(R.string.change_color), assetManager.getPersonaColor(colorIndex), true);

        LinearLayout list = findViewById(R.id.cc_colors);
        int size = (int) (48 * getResources().getDisplayMetrics().density);
        for (int res : COLORS) {
            View swatch = new View(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, size);
            lp.bottomMargin = size / 4;
            swatch.setLayoutParams(lp);
            swatch.setBackgroundColor(getResources().getColor(res));
            swatch.setTag(getResources().getColor(res));
            swatch.setOnClickListener(this);
            list.addView(swatch);
        }
    }

    @Override
    public void onClick(View v) {
        prefs.putInt("PERSONA_COLOR" + colorIndex, (Integer) v.getTag());
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
