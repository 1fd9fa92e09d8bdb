package flyp.android.pojo.persona;

import flyp.android.pojo.contact.Contact;
import flyp.android.pojo.greeting.Greeting;
import flyp.android.util.text.DateTimeUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * One of the user's numbers, read from JSON. colorIndex is a number "1".."6" as a string; status is
 * "available" or "donotdisturb"; a subscriptionId of null or "trial" means a trial.
 */
public class Persona {
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private String id, name, number, countryCode, colorIndex, planId, status, subscriptionId,
            expiration, createdAt, sku, service;
    // sent with full fetches only; stored in their own tables, not with the persona
    private List<Greeting> greetings;
    private List<Contact> contacts;

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getNumber() {
        return number;
    }
    public String getCountryCode() {
        return countryCode;
    }
    public String getColorIndex() {
        return colorIndex;
    }
    public String getPlanId() {
        return planId;
    }
    public String getStatus() {
        return status;
    }
    public void setStatus(String status) {
        this.status = status;
    }
    public String getSubscriptionId() {
        return subscriptionId;
    }
    public String getExpiration() {
        return expiration;
    }
    public String getCreatedAt() {
        return createdAt;
    }
    public String getSku() {
        return sku;
    }
    public String getService() {
        return service;
    }

    public List<Greeting> getGreetings() {
        return greetings;
    }
    public List<Contact> getContacts() {
        return contacts;
    }
    public boolean isTrial() {
        return subscriptionId == null || subscriptionId.equals("trial");
    }
    /**
     * False when there is no expiration date.
     */
    public boolean isExpired() {
        Date exp = DateTimeUtil.getInstance().parse(expiration);
        return exp != null && exp.getTime() <= System.currentTimeMillis();
    }
    /**
     * An expired number stays inactive until it is recharged.
     */
    public boolean isInactive() {
        return isExpired();
    }
    /**
     * Whole days left, negative once expired, "0" without an expiration date. fromStartOfDay counts
     * from midnight rather than now, so an expiration later today gives "1" when rounding up.
     */
    public String getDaysUntilExpiration(boolean roundUp, boolean fromStartOfDay) {
        Date exp = DateTimeUtil.getInstance().parse(expiration);
        if (exp == null) {
            return "0";
        }
        Calendar from = Calendar.getInstance();
        if (fromStartOfDay) {
            from.set(Calendar.HOUR_OF_DAY, 0);
            from.set(Calendar.MINUTE, 0);
            from.set(Calendar.SECOND, 0);
            from.set(Calendar.MILLISECOND, 0);
        }
        double days = (exp.getTime() - from.getTimeInMillis()) / (double) DAY_MILLIS;
        return String.valueOf((long) (roundUp ? Math.ceil(days) : Math.floor(days)));
    }
}
