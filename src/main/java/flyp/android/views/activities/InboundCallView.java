/*
 * Fills in the incoming-call screen with the called number and the caller, each shown as a name
 * plus an internationally formatted number. Answer, decline and quick reply taps go to an
 * InboundCallViewListener. animate pulses the answer button for as long as the view shows it.
 */
package flyp.android.views.activities;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import flyp.android.R;
import flyp.android.util.text.MDNUtil;

/**
 * The ringing screen: which number is called, who calls, and answer, decline or quick reply.
 */
public class InboundCallView extends RelativeLayout implements View.OnClickListener {
    private TextView tPersonaName, tPersonaNumber, tContactName, tContactNumber;
    private Button bAccept, bDecline, bQuickReply;
    private InboundCallViewListener listener;
    private MDNUtil mdnUtil;

    public InboundCallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The number formatter is taken once here and used by init for both numbers.
        mdnUtil = MDNUtil.getInstance();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        tPersonaName = findViewById(R.id.ic_persona_name);
        tPersonaNumber = findViewById(R.id.ic_persona_number);
        tContactName = findViewById(R.id.ic_contact_name);
        tContactNumber = findViewById(R.id.ic_contact_number);
        bAccept = findViewById(R.id.ic_accept);
        bDecline = findViewById(R.id.ic_decline);
        bQuickReply = findViewById(R.id.ic_quick_reply);
        bAccept.setOnClickListener(this);
        bDecline.setOnClickListener(this);
        bQuickReply.setOnClickListener(this);
    }

    public void init(InboundCallViewListener listener, String personaName, String personaNumber,
                     String contactName, String contactNumber) {
        this.listener = listener;
        tPersonaName.setText(personaName);
        // Both numbers go through formatInternational with a null second argument; the names are
        // shown unchanged.
        tPersonaNumber.setText(mdnUtil.formatInternational(personaNumber, null));
        tContactName.setText(contactName);
        tContactNumber.setText(mdnUtil.formatInternational(contactNumber, null));
    }

    /**
     * Pulses the answer button while the call rings.
     */
    public void animate(Activity activity) {
        // Scales from 100% to 115% on both axes about the button's centre (pivot 0.5, 0.5 of its
        // own size), so the button grows evenly in place.
        ScaleAnimation pulse = new ScaleAnimation(1f, 1.15f, 1f, 1.15f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Each half of the pulse lasts 500 ms. With REVERSE and INFINITE repeats, the button grows
        // for 500 ms and shrinks for 500 ms, a 1 second cycle that runs until the animation is
        // cleared.
        pulse.setDuration(500);
        pulse.setRepeatMode(Animation.REVERSE);
        pulse.setRepeatCount(Animation.INFINITE);
        bAccept.startAnimation(pulse);
    }

    @Override
    public void onClick(View v) {
        // Anything other than accept or decline is treated as quick reply, as only these three
        // buttons send clicks here.
        if (v == bAccept) {
            listener.onAcceptPressed();
        } else if (v == bDecline) {
            listener.onDeclinePressed();
        } else {
            listener.onQuickReplyPressed();
        }
    }

    public interface InboundCallViewListener {
        void onQuickReplyPressed();

        void onDeclinePressed();

        void onAcceptPressed();
    }
}
