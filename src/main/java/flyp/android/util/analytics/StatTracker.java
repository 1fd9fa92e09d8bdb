/*
 * Sends the app's user-action events to Firebase Analytics. Each public on… method fixes one event
 * name and forwards to track. track builds a Bundle with the screen tag, an optional extra key and
 * value, the user id when set, and the current subscription count. The user id and subscription
 * count are static fields, so every event reflects the latest values set from anywhere in the app.
 * getInstance hands out the one instance created when the class loads.
 */
package flyp.android.util.analytics;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import flyp.android.FlypApp;

/**
 * Records the user's actions as analytics events: each event names the screen it came from and
 * carries the user id and the number of subscriptions. All instances share one state.
 */
public class StatTracker {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final StatTracker instance = new StatTracker();
    /**
     * Null until setUserId is called. Events sent before that simply lack user_id.
     */
    private static String userId;
    /**
     * Starts at 0 and goes out with every event, so events before setSubQuantity report 0.
     */
    private static int subQuantity;

    public static StatTracker getInstance() {
        return instance;
    }

    /**
     * Passing null drops user_id from all later events.
     */
    public void setUserId(String id) {
        userId = id;
    }

    /**
     * Returns the stored count as last set, for any caller.
     */
    public int getSubQuantity() {
        return subQuantity;
    }

    /**
     * Takes effect for every event tracked after this call, from any screen.
     */
    public void setSubQuantity(int quantity) {
        subQuantity = quantity;
    }

    /**
     * The methods down to onVoicemailPlay send only the screen tag, the user id and the
     * subscription count: they pass no extra key.
     */
    public void onAboutApp(String tag) { track("about_app", tag, null, null); }
    public void onAddMMS(String tag) { track("add_mms", tag, null, null); }
    public void onAppLaunch(String tag) { track("app_launch", tag, null, null); }
    public void onAreaCodeSelect(String tag) { track("area_code_select", tag, null, null); }
    public void onCancelPurchase(String tag) { track("cancel_purchase", tag, null, null); }
    public void onConfirmPurchase(String tag) { track("confirm_purchase", tag, null, null); }
    public void onContactDelete(String tag) { track("contact_delete", tag, null, null); }
    public void onContactDetailEdit(String tag) { track("contact_detail_edit", tag, null, null); }
    public void onContactDetailView(String tag) { track("contact_detail_view", tag, null, null); }
    public void onContactImport(String tag) { track("contact_import", tag, null, null); }
    public void onContactPhoneAdd(String tag) { track("contact_phone_add", tag, null, null); }
    public void onContactsImportAll(String tag) { track("contacts_import_all", tag, null, null); }
    public void onConversationView(String tag) { track("conversation_view", tag, null, null); }
    public void onGetYourNumber(String tag) { track("get_your_number", tag, null, null); }
    public void onInboundCallMissed(String tag) { track("inbound_call_missed", tag, null, null); }
    public void onInboundCallReceived(String tag) { track("inbound_call_received", tag, null, null); }
    public void onInboundCallVoicemail(String tag) { track("inbound_call_voicemail", tag, null, null); }
    public void onMakePurchase(String tag) { track("make_purchase", tag, null, null); }
    public void onMdnSubmit(String tag) { track("mdn_submit", tag, null, null); }
    public void onPersonaDetail(String tag) { track("persona_detail", tag, null, null); }
    public void onPickerAddNumber(String tag) { track("picker_add_number", tag, null, null); }
    public void onPickerAllNumbers(String tag) { track("picker_all_numbers", tag, null, null); }
    public void onPickerShareNumber(String tag) { track("picker_share_number", tag, null, null); }
    public void onPickerViewNumber(String tag) { track("picker_view_number", tag, null, null); }
    public void onRateApp(String tag) { track("rate_app", tag, null, null); }
    public void onRecordGreeting(String tag) { track("record_greeting", tag, null, null); }
    public void onReportProblem(String tag) { track("report_problem", tag, null, null); }
    public void onSaveGreeting(String tag) { track("save_greeting", tag, null, null); }
    public void onSelectSubMonth(String tag) { track("select_sub_month", tag, null, null); }
    public void onSelectSubYear(String tag) { track("select_sub_year", tag, null, null); }
    public void onShareApp(String tag) { track("share_app", tag, null, null); }
    public void onShareNumber(String tag) { track("share_number", tag, null, null); }
    public void onSubscribeBanner(String tag) { track("subscribe_banner", tag, null, null); }
    public void onTextReceive(String tag) { track("text_receive", tag, null, null); }
    public void onTextSend(String tag) { track("text_send", tag, null, null); }
    /**
     * The error and timeout events carry no detail of their own. The input attempt with its method
     * is tracked by onVerificationCodeInput.
     */
    public void onVerificationCodeInputError(String tag) { track("verification_code_input_error", tag, null, null); }
    public void onVerificationCodeTimeout(String tag) { track("verification_code_timeout", tag, null, null); }
    public void onViewContacts(String tag) { track("view_contacts", tag, null, null); }
    public void onViewConversations(String tag) { track("view_conversations", tag, null, null); }
    public void onViewFaq(String tag) { track("view_faq", tag, null, null); }
    public void onViewGreeting(String tag) { track("view_greeting", tag, null, null); }
    public void onViewPicker(String tag) { track("view_picker", tag, null, null); }
    public void onViewSettingsScreen(String tag) { track("view_settings_screen", tag, null, null); }
    public void onViewTos(String tag) { track("view_tos", tag, null, null); }
    public void onVoicemailPlay(String tag) { track("voicemail_play", tag, null, null); }
    /**
     * From here on each event adds one named parameter. String.valueOf turns a null argument into
     * the text "null", so the key is always present.
     */
    public void onChoosePlan(String tag, String planId) { track("choose_plan", tag, "plan_id", String.valueOf(planId)); }
    public void onDndDisable(String tag, String source) { track("dnd_disable", tag, "source", String.valueOf(source)); }
    public void onDndEnable(String tag, String source) { track("dnd_enable", tag, "source", String.valueOf(source)); }
    /**
     * An int page is sent as text: page 2 becomes "2".
     */
    public void onGetStarted(String tag, int page) { track("get_started", tag, "page", String.valueOf(page)); }
    public void onMarketingScreen(String tag, int page) { track("marketing_screen", tag, "page", String.valueOf(page)); }
    /**
     * The selected number is sent as given, so its format is whatever the caller passed.
     */
    public void onNumberSelected(String tag, String number) { track("number_selected", tag, "number", String.valueOf(number)); }
    public void onOutboundCall(String tag, String source) { track("outbound_call", tag, "source", String.valueOf(source)); }
    public void onVerificationCodeInput(String tag, String method) { track("verification_code_input", tag, "method", String.valueOf(method)); }

    /**
     * event is the Firebase event name. tag becomes the "screen" parameter, and key and value are
     * an optional extra pair.
     */
    private void track(String event, String tag, String key, String value) {
        Bundle params = new Bundle();
        params.putString("screen", tag);
        // The extra pair is added only when a key is given. The tag-only methods pass null here.
        if (key != null) params.putString(key, value);
        if (userId != null) params.putString("user_id", userId);
        // Sent as an int parameter even when 0.
        params.putInt("sub_quantity", subQuantity);
        // The application context comes from FlypApp, so events can be tracked from code that has
        // no Context of its own.
        FirebaseAnalytics.getInstance(FlypApp.getAppContext()).logEvent(event, params);
    }
}
