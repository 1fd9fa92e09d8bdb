/*
 * Holds a plan read from JSON, together with fields inherited from SystemPlanItem, and carries it
 * between screens as a Parcelable. writeToParcel packs twelve strings (label and dial among them)
 * into one array and eight booleans into another. CREATOR unpacks both by position, so the order
 * in the two methods must match exactly. flagBitmap is not written, so a plan rebuilt from a
 * parcel has none until it is set again.
 */
package flyp.android.pojo.purchase;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A plan on offer, read from JSON. amount is the price as a decimal string and duration the days
 * it lasts; minutes and sms are allowances as strings ("0" for none) unless unlimited.
 */
public class SystemPlan extends SystemPlanItem implements Parcelable {
    private String systemPlanId, flagUrl, logoUrl, tosUrl, shortDescription, description, minutes, sms,
            amount, duration;
    private boolean available, unlimitedMinutes, unlimitedSms;
    /**
     * Gson skips transient fields, so the JSON never fills this either.
     */
    private transient Bitmap flagBitmap; // local only, not parcelled

    public String getSystemPlanId() {
        return systemPlanId;
    }
    public String getFlagUrl() {
        return flagUrl;
    }
    public String getLogoUrl() {
        return logoUrl;
    }
    public String getTosUrl() {
        return tosUrl;
    }
    public String getShortDescription() {
        return shortDescription;
    }
    public String getDescription() {
        return description;
    }
    public String getMinutes() {
        return minutes;
    }
    public String getSms() {
        return sms;
    }
    public String getAmount() {
        return amount;
    }
    public String getDuration() {
        return duration;
    }
    public boolean isAvailable() {
        return available;
    }
    public boolean isUnlimitedMinutes() {
        return unlimitedMinutes;
    }
    public boolean isUnlimitedSms() {
        return unlimitedSms;
    }
    public Bitmap getFlagBitmap() {
        return flagBitmap;
    }
    public void setFlagBitmap(Bitmap flagBitmap) {
        this.flagBitmap = flagBitmap;
    }

    @Override
    public int describeContents() {
        // Zero declares that no file descriptors are among the parcelled contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The array index is the only key: duration sits at 11. A new field must be appended here
        // and read at the same new index in CREATOR.
        out.writeStringArray(new String[]{label, dial, systemPlanId, flagUrl, logoUrl, tosUrl,
                shortDescription, description, minutes, sms, amount, duration});
        // Written after the strings; createFromParcel must read the two arrays in this same order.
        out.writeBooleanArray(new boolean[]{voiceEnabled, smsEnabled, mmsEnabled, kycRequired,
                numberSelection, available, unlimitedMinutes, unlimitedSms});
    }

    public static final Creator<SystemPlan> CREATOR = new Creator<SystemPlan>() {
        @Override
        public SystemPlan createFromParcel(Parcel in) {
            // Fields are assigned directly because most have no setters, so SystemPlan needs a
            // reachable no-argument constructor.
            SystemPlan p = new SystemPlan();
            // Null strings written into the array come back as null entries.
            String[] s = in.createStringArray();
            p.label = s[0];
            p.dial = s[1];
            p.systemPlanId = s[2];
            p.flagUrl = s[3];
            p.logoUrl = s[4];
            p.tosUrl = s[5];
            p.shortDescription = s[6];
            p.description = s[7];
            p.minutes = s[8];
            p.sms = s[9];
            p.amount = s[10];
            p.duration = s[11];
            // Same order as written: b[5] is available, b[6] unlimitedMinutes, b[7] unlimitedSms.
            boolean[] b = in.createBooleanArray();
            p.voiceEnabled = b[0];
            p.smsEnabled = b[1];
            p.mmsEnabled = b[2];
            p.kycRequired = b[3];
            p.numberSelection = b[4];
            p.available = b[5];
            p.unlimitedMinutes = b[6];
            p.unlimitedSms = b[7];
            return p;
        }

        @Override
        public SystemPlan[] newArray(int size) {
            // Lets the platform allocate arrays when several plans are unparcelled together.
            return new SystemPlan[size];
        }
    };
}
