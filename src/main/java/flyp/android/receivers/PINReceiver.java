package flyp.android.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registered while a PIN is awaited: reads incoming text messages and hands on the first 4-digit
 * code found in one.
 */
public class PINReceiver extends BroadcastReceiver {
    private static final Pattern PIN = Pattern.compile("\\b(\\d{4})\\b");

    private final SMSReceiverListener listener;

    public PINReceiver(SMSReceiverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SmsMessage[] messages = Telephony.Sms.Intents.getMessagesFromIntent(intent);
        if (messages == null) {
            return;
        }
        // a long text comes in parts
        StringBuilder body = new StringBuilder();
        for (SmsMessage message : messages) {
            if (message != null && message.getMessageBody() != null) {
                body.append(message.getMessageBody());
            }
        }
        Matcher m = PIN.matcher(body);
        if (m.find()) {
            listener.SMSReceived(m.group(1));
        }
    }

    public interface SMSReceiverListener {
        void SMSReceived(String pin);
    }
}
