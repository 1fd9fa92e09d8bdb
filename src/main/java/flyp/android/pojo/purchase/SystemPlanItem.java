package flyp.android.pojo.purchase;

/**
 * What a persona's plan allows, as kept by PlanDAO. numberSelection is true when the plan lets
 * the user pick the number.
 */
public class SystemPlanItem {
    protected String label, dial;
    protected boolean voiceEnabled, smsEnabled, mmsEnabled, kycRequired, numberSelection;

    public String getLabel() {
        return label;
    }
    public String getDial() {
        return dial;
    }
    public boolean isVoiceEnabled() {
        return voiceEnabled;
    }
    public boolean isSmsEnabled() {
        return smsEnabled;
    }
    public boolean isMmsEnabled() {
        return mmsEnabled;
    }
    public boolean isKycRequired() {
        return kycRequired;
    }
    public boolean isNumberSelection() {
        return numberSelection;
    }
    public boolean getNumberSelection() {
        return numberSelection;
    }
}
