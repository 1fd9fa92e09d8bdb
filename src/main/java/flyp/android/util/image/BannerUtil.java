/*
 * Fills in or hides the upgrade/trial banner inside a layout that has already been inflated. It
 * takes the persona's expiry state from AssetManager.getBannerColors as a pair of color resource
 * ids. The first id colors the rows and the second colors the button and the calendar digit. The
 * context supplied to getInstance doubles as the click target and must implement
 * BannerClickListener. For trials, the day count is drawn onto a calendar image with BitmapUtil.
 */
package flyp.android.util.image;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import flyp.android.R;
import flyp.android.logging.Log;
import flyp.android.pojo.Duo;
import flyp.android.pojo.persona.Persona;

public class BannerUtil
{
    private static final String TAG = "BannerUtil";

    /**
     * A single shared instance whose context is overwritten on every getInstance call.
     */
    private static BannerUtil instance;
    private Context ctx;
    private Log log;


    public static BannerUtil getInstance(Context ctx) {
        if (instance == null) {
            // instantiate if needed
            instance = new BannerUtil();
        }
        // The most recent caller's context wins, so views and listeners are bound to whoever asked
        // last.
        instance.ctx = ctx;

        return instance;
    }


    private BannerUtil() {
        log = Log.getInstance();
    }


    public void disableUpgradeBanner(View layout) {
        LinearLayout bannerPlaceholder = layout.findViewById(R.id.upgrade_banner);
        bannerPlaceholder.setVisibility(View.GONE);
    }


    /**
     * Returns true only after styling the banner for a non-null persona. It returns false when the
     * row or text view is missing, or when there is no persona and the rows are hidden.
     */
    public boolean drawUpgradeBanner(View layout, Persona persona, AssetManager assetManager) {
        TableRow upgradeRow = layout.findViewById(R.id.upgradeRow);
        TextView upgradeText = layout.findViewById(R.id.upgradeText);
        ImageView calendar = layout.findViewById(R.id.calendarButton);
        Button upgradeButton = layout.findViewById(R.id.subscribeButton);
        TableRow upgradeBottomRow = layout.findViewById(R.id.upgradeBottomRow);

        // This cast runs before any null checks, so a context that does not implement
        // BannerClickListener throws ClassCastException even when the banner ends up hidden.
        final BannerClickListener listener = (BannerClickListener) ctx;
        Resources resources = ctx.getResources();

        if (upgradeRow != null &&
                upgradeText != null) {
            if (persona != null) {
                // The day count string is parsed here outside the try below, so a non-numeric
                // value throws out of this method.
                Duo<Integer, Integer> bannerColorDuo = assetManager.getBannerColors(
                        persona.isExpired(),
                        Integer.parseInt(persona.getDaysUntilExpiration(true, true)));


                // display expired banner
                if (persona.isExpired()) {
                    upgradeText.setText(resources.getString(R.string.stop_missing_text));
                    upgradeButton.setTextColor(Color.BLACK);
                    calendar.setImageDrawable(resources.getDrawable(R.drawable.ic_launcher));
                }

                else {
                    // display trial banner
                    try {
                        String daysRemaining = persona.getDaysUntilExpiration(true, true);

                        // display plural days remaining
                        String bannerText;
                        // Any count except "1" gets the plural text and a calendar showing the
                        // digits, e.g. "3" reads trial text + " 3 " + days text with the number
                        // drawn in the orange-dark color.
                        if(!daysRemaining.equals("1")) {
                            bannerText = resources.getString(R.string.trial_text) + " "
                                    + daysRemaining
                                    + " "
                                    + resources.getString(R.string.days_text);
                           Drawable d = BitmapUtil.writeTextOnDrawableForBanner(ctx,
                                    R.drawable.calendar,
                                    daysRemaining,
                                    resources.getColor(bannerColorDuo.val2));
                            calendar.setImageDrawable(d);
                        }

                        // display singular day remaining
                        else {
                            bannerText = resources.getString(R.string.trial_ends_today);
                            calendar.setImageDrawable(resources.getDrawable(R.drawable.trial_last_day));
                        }

                        upgradeText.setText(bannerText);
                    }
                    catch (Throwable t) {
                        log.e(TAG, "caught: " + t, t);
                    }
                }

                // Expired and trial banners both get their colors from the same id pair.
                upgradeRow.setBackgroundColor(resources.getColor(bannerColorDuo.val1));
                upgradeButton.setBackgroundColor(resources.getColor(bannerColorDuo.val2));

                if (upgradeBottomRow != null) {
                    // set bottom banner if one exists
                    upgradeBottomRow.setBackgroundColor(resources.getColor(bannerColorDuo.val1));
                }

                // The row and the button both forward to the same context callback.
                upgradeRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onBannerClick();
                    }
                });

                upgradeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onBannerClick();
                    }
                });

                return true;
            }

            else {
                // hide banner if persona is null
                upgradeRow.setVisibility(View.GONE);

                if (upgradeBottomRow != null) {
                    // hide bottom banner if one exists
                    upgradeBottomRow.setVisibility(View.GONE);
                }
            }
        }

        return false;
    }

    public interface BannerClickListener {
        void onBannerClick();
    }

}
