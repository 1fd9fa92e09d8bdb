/*
 * Maps persona identifiers, message kinds, ringtone file names and trial state to Android colors,
 * drawables and raw resource ids. One lazily created instance holds the app Resources, the
 * preference store and the logger, all fetched once in the constructor. Persona colors come from a
 * per-persona preference under "PERSONA_COLOR" plus the persona string, with -1 meaning none is
 * stored. Without one, they fall back to fixed palettes chosen by parsing the persona as an
 * integer. Bubble drawables are tinted in place with color filters and alpha before they are
 * returned.
 */
package flyp.android.util.image;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import flyp.android.FlypApp;
import flyp.android.R;
import flyp.android.enums.CommType;
import flyp.android.logging.Log;
import flyp.android.pojo.Duo;
import flyp.android.storage.PreferenceManager;

public class AssetManager
{
    private static final String TAG = "AssetManager";

    /**
     * Set on the first getInstance call and reused after that.
     */
    public static AssetManager instance;
    private Resources resources;
    private PreferenceManager prefs;
    private Log log;


    /**
     * The first call runs the constructor, which reads the app context's resources, so FlypApp
     * must already have its context by then.
     */
    public static AssetManager getInstance() {
        if (instance == null)
        {
            instance = new AssetManager();
        }
        return instance;
    }


    private AssetManager()
    {
        resources = FlypApp.getAppContext().getResources();
        prefs     = PreferenceManager.getInstance();
        log       = Log.getInstance();
    }


    /**
     * Get the appropriate color for the given persona
     */
    public int getPersonaColor(String persona) {
        // Null or empty personas skip the preference lookup and get the catch-all green.
        if (persona == null ||
                persona.length() == 0) {
            return resources.getColor(R.color.flyp_all_green);
        }

        // check if custom color set for this persona
        int color = prefs.getInt("PERSONA_COLOR" + persona, -1);
        if (color != -1) {
            return color;
        }

        else {
            // return default color if no custom one is set
            try {
                // Personas "1" to "6" each have their own color; any other number, such as "7",
                // gets the catch-all green.
                switch (Integer.parseInt(persona)) {
                    case 1:
                        return resources.getColor(R.color.flyp_blue);
                    case 2:
                        return resources.getColor(R.color.flyp_dark_purple);
                    case 3:
                        return resources.getColor(R.color.flyp_red);
                    case 4:
                        return resources.getColor(R.color.flyp_orange);
                    case 5:
                        return resources.getColor(R.color.flyp_dark_blue);
                    case 6:
                        return resources.getColor(R.color.flyp_green);
                    default:
                        return resources.getColor(R.color.flyp_all_green);
                }
            }
            catch (Throwable t) {
                log.d(TAG, "caught: " + t);
                return resources.getColor(R.color.flyp_all_green);
            }
        }
    }


    /**
     * Returns null for a null persona, otherwise a bubble tinted with the persona's custom color
     * or its bubble default.
     */
    public Drawable getTextBubbleDrawable(String persona, CommType commType) {
        if (persona == null) {
            log.d(TAG, "getTextBubble called with NULL PERSONA!");
            return null;
        }

        // white bubble to act as canvas for bubble coloring
        Drawable textBubble = resources.getDrawable(R.drawable.white_rect_left);

        if (commType.equals(CommType.OUTBOUND_TEXT) ||
                commType.equals(CommType.OUTBOUND_MMS)) {
            textBubble = resources.getDrawable(R.drawable.white_rect_right);
        }

        // check if custom color set for this persona
        int color = prefs.getInt("PERSONA_COLOR" + persona, -1);
        if (color == -1) {
            // Unlike getPersonaColor, this fallback has no catch, so a non-numeric persona throws
            // out of this method.
            color = getTextBubbleDefaultColor(persona);
        }

        // color the bubble drawable
        textBubble.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));

        // make background more transparent for received texts to differentiate from sent
        if (commType == CommType.INBOUND_TEXT ||
                commType == CommType.INBOUND_MMS) {
            // Alpha runs from 0 to 255, so 100 is about 39% opaque.
            textBubble.setAlpha(100);
        }

        return textBubble;
    }


    /**
     * Replaces any earlier filter on the given drawable with a LIGHTEN tint and returns the same
     * instance. Passing false for alpha drops it to 100 of 255.
     */
    public Drawable getSecondaryColorDrawable(Drawable drawable, int color, boolean alpha) {
        log.d(TAG, "color: " + color);

        drawable.clearColorFilter();
        drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.LIGHTEN));

        if (!alpha) drawable.setAlpha(100);

        return drawable;
    }


    /**
     * Only personas 1 to 4 have their own bubble shade; any other number gets violet.
     */
    private int getTextBubbleDefaultColor(String persona) {
        switch (Integer.parseInt(persona)) {
            case 4:
                return resources.getColor(R.color.text_bubble_orange);
            case 2:
                return resources.getColor(R.color.text_bubble_purple);
            case 1:
                return resources.getColor(R.color.text_bubble_blue);
            case 3:
                return resources.getColor(R.color.text_bubble_red);
            default:
                return resources.getColor(R.color.text_bubble_violet);
        }
    }


    /**
     * Returns color resource ids, not resolved colors, as (row background, button and digit
     * color); callers pass each through Resources.getColor. For example, expired gives
     * blue/yellow, 7 days gives dark blue, 3 or 4 gives orange, 1 or 2 gives red, and 0 or less
     * falls through to blue/yellow.
     */
    Duo<Integer, Integer> getBannerColors(boolean expired, int daysUntilExp) {
        if (expired) {
            return new Duo<Integer, Integer>(R.color.flyp_blue, R.color.flyp_yellow);
        }

        else if (daysUntilExp >= 5) {
            return new Duo<Integer, Integer>(R.color.flyp_dark_blue, R.color.flyp_dark_blue_dark);
        }

        else if (daysUntilExp < 5 && daysUntilExp > 2) {
            return new Duo<Integer, Integer>(R.color.flyp_orange, R.color.flyp_orange_dark);
        }

        else if (daysUntilExp <= 2 && daysUntilExp > 0) {
            return new Duo<Integer, Integer>(R.color.flyp_red, R.color.flyp_red_dark);
        }

        return new Duo<Integer, Integer>(R.color.flyp_blue, R.color.flyp_yellow);
    }


    public int getFeedImageResource(String commType) {
        switch (commType) {
            case "outbound call":
                // phone icon for outbound calls
                return R.drawable.ic_phone_ob;
            case "inbound call missed":
            case "inbound call received":
                // phone icon for inbound calls
                return R.drawable.ic_phone_ib;
            case "voicemail":
                // voicemail icon for voicemails
                return R.drawable.ic_voicemail;
            default:
                // text icon for everything else
                return R.drawable.ic_text;
        }
    }


    /**
     * Audio kinds show the play icon while playing, text kinds map to the left bubble, and kinds
     * not listed here return -1.
     */
    public int getFeedImageResource(CommType commType, boolean isPlaying) {
        switch (commType) {
            case INBOUND_CALL_MISSED:
            case INBOUND_CALL_RECIEVED:
                // phone icon for inbound calls
                return R.drawable.ic_phone_ib;
            case OUTBOUND_CALL:
                // phone icon for outbound calls
                return R.drawable.ic_phone_ob;
            case VOICEMAIL:
            case INBOUND_MMS_AUDIO:
            case OUTBOUND_MMS_AUDIO:
                // voicemail icon for voicemails
                if (isPlaying) {
                    return getPlayResource();
                }
                return R.drawable.ic_voicemail;
            case INBOUND_TEXT:
            case OUTBOUND_TEXT:
            case INBOUND_MMS:
            case OUTBOUND_MMS:
                return R.drawable.white_rect_left;
        }

        // image resource not recognized
        return -1;
    }


    /**
     * Only the five listed file names map to their own raw sound; null or any other name gets the
     * phone-call default.
     */
    public int getRingtoneId(String selectedRingtone) {
        if (selectedRingtone != null) {
            switch (selectedRingtone) {
                case "ringtone1.wav":
                    return R.raw.ringtone1;
                case "ringtone2.wav":
                    return R.raw.ringtone2;
                case "ringtone3.wav":
                    return R.raw.ringtone3;
                case "ringtone4.wav":
                    return R.raw.ringtone4;
                case "ringtone5.wav":
                    return R.raw.ringtone5;
            }
        }
        // default ringtone
        return R.raw.phonecall;
    }


    public int getPlayResource() {
        return R.drawable.ic_audio_play;
    }

}
