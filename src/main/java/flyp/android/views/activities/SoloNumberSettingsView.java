/*
 * Shows one number's header and a do-not-disturb switch, and turns taps on its eight action rows
 * into calls on a SoloNumberSettingsListener. The header holds an initials badge, the name, the
 * number in international format and the plan label. onFinishInflate looks up the views and
 * registers the rows. init stores the formatter and listener, then paints the colour and draws the
 * persona. refreshColor, drawPersona and drawDndStatus can be called again later to update the
 * screen in place, and enableDndStatusChange turns the DND row and switch on or off together.
 */
package flyp.android.views.activities;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import flyp.android.R;
import flyp.android.pojo.persona.Persona;
import flyp.android.pojo.purchase.SystemPlanItem;
import flyp.android.util.text.MDNUtil;
import flyp.android.util.text.TextUtil;

/**
 * One number's settings: its badge, name, number and plan on top, then a row per action.
 */
public class SoloNumberSettingsView extends LinearLayout implements View.OnClickListener {
    private TextView tBadge, tName, tNumber, tPlan, tColor;
    private LinearLayout header;
    private View dndRow;
    private Switch sDnd;
    private MDNUtil mdnUtil;
    private SoloNumberSettingsListener listener;

    public interface SoloNumberSettingsListener {
        void onChangeNamePressed();

        void onGreetingPressed();

        void onDNDPressed();

        void onSharePressed();

        void onRechargePressed();

        void onColorPressed();

        void onFaqPressed();

        void onReportPressed();
    }

    public SoloNumberSettingsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        header = findViewById(R.id.sns_header);
        tBadge = findViewById(R.id.sns_badge);
        tName = findViewById(R.id.sns_name);
        tNumber = findViewById(R.id.sns_number);
        tPlan = findViewById(R.id.sns_plan);
        tColor = findViewById(R.id.sns_color_swatch);
        dndRow = findViewById(R.id.sns_dnd);
        sDnd = findViewById(R.id.sns_dnd_switch);
        // The DND row is registered like the others, so a tap on it reports onDNDPressed; the
        // switch gets no click listener in this view and only mirrors the status.
        int[] rows = {R.id.sns_change_name, R.id.sns_greeting, R.id.sns_dnd, R.id.sns_share, R.id.sns_recharge,
                R.id.sns_color, R.id.sns_faq, R.id.sns_report};
        for (int id : rows) {
            findViewById(id).setOnClickListener(this);
        }
    }

    public void init(Persona persona, SystemPlanItem plan, int color, MDNUtil mdnUtil, SoloNumberSettingsListener listener) {
        // Stored before drawPersona runs, because drawPersona formats the number with it.
        this.mdnUtil = mdnUtil;
        this.listener = listener;
        refreshColor(color);
        drawPersona(persona, plan);
    }

    public void refreshColor(int color) {
        // The header background, the badge text and the colour swatch all take this one colour.
        header.setBackgroundColor(color);
        tBadge.setTextColor(color);
        tColor.setBackgroundColor(color);
    }

    public void drawPersona(Persona persona, SystemPlanItem plan) {
        tBadge.setText(TextUtil.getInitials(persona.getName()));
        tName.setText(persona.getName());
        tNumber.setText(mdnUtil.formatInternational(persona.getNumber(), persona.getCountryCode()));
        // A missing plan gives an empty label instead of leaving the previous text.
        tPlan.setText(plan != null ? plan.getLabel() : "");
        drawDndStatus(persona);
    }

    public void drawDndStatus(Persona persona) {
        // Checked means do-not-disturb: any status other than exactly "available", including null,
        // turns the switch on.
        sDnd.setChecked(!"available".equals(persona.getStatus()));
    }

    public void enableDndStatusChange(boolean enabled) {
        // Both the row, which carries the click listener, and the switch are changed, so neither
        // takes input while disabled.
        dndRow.setEnabled(enabled);
        sDnd.setEnabled(enabled);
    }

    @Override
    public void onClick(View v) {
        // Each case matches a row registered in onFinishInflate; an unlisted id makes no call.
        switch (v.getId()) {
            case R.id.sns_change_name:
                listener.onChangeNamePressed();
                break;
            case R.id.sns_greeting:
                listener.onGreetingPressed();
                break;
            case R.id.sns_dnd:
                listener.onDNDPressed();
                break;
            case R.id.sns_share:
                listener.onSharePressed();
                break;
            case R.id.sns_recharge:
                listener.onRechargePressed();
                break;
            case R.id.sns_color:
                listener.onColorPressed();
                break;
            case R.id.sns_faq:
                listener.onFaqPressed();
                break;
            case R.id.sns_report:
                listener.onReportPressed();
                break;
        }
    }
}
