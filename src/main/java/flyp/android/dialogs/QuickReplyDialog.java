package flyp.android.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TableRow;

import flyp.android.R;

/**
 * Shows four quick-reply checkboxes under a title row in the persona color. Tapping one reports
 * its number and closes the dialog.
 */
public class QuickReplyDialog extends DialogFragment
                                    implements
        View.OnClickListener
{

    private static final String TAG = "QuickReplyDialog";

    private int color;

    public interface QuickReplyListener {
        /**
         * Called when the user selects a quick reply
         * @param replyId the id of the selected quick reply
         */
        void onQuickReplySelected(int replyId);
    }

    private QuickReplyListener listener;

    /**
     * Build and return a new {@link QuickReplyDialog} dialog fragment instance
     * @param color the color of the chosen persona associated with this dialog
     * @param listener the {@link QuickReplyListener} instance that will listen for quick replies to be set
     * @return a new {@link QuickReplyDialog} dialog fragment instance of the dialog
     */
    public static QuickReplyDialog newInstance(int color,
                                               QuickReplyListener listener) {

        QuickReplyDialog frag = new QuickReplyDialog();
        // The color and listener are held only in fields. After recreation the color is 0 and the
        // listener is the host activity.
        frag.color = color;
        frag.listener = listener;
        return frag;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (listener == null) {
            listener = (QuickReplyListener) getActivity();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatDialog);
        View quickReplyView = getActivity().getLayoutInflater().inflate(R.layout.dialog_quick_reply, null);
        TableRow titleRow = quickReplyView.findViewById(R.id.quick_reply_title_row);
        titleRow.setBackgroundColor(color);

        CheckBox checkBox1 = quickReplyView.findViewById(R.id.quick_reply_checkBox1);
        CheckBox checkBox2 = quickReplyView.findViewById(R.id.quick_reply_checkBox2);
        CheckBox checkBox3 = quickReplyView.findViewById(R.id.quick_reply_checkBox3);
        CheckBox checkBox4 = quickReplyView.findViewById(R.id.quick_reply_checkBox4);
        // Tags 1 to 4 are the reply ids handed to the listener. onClick casts the tag back to
        // Integer, so every clicked view needs an Integer tag.
        checkBox1.setTag(1);
        checkBox2.setTag(2);
        checkBox3.setTag(3);
        checkBox4.setTag(4);
        checkBox1.setOnClickListener(this);
        checkBox2.setOnClickListener(this);
        checkBox3.setOnClickListener(this);
        checkBox4.setOnClickListener(this);

        builder.setCancelable(true);
        builder.setView(quickReplyView);

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        final AlertDialog alertDialog = builder.create();
        // The Cancel button is only available once the dialog is shown, so the persona color is
        // applied here.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(color);
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(null, Typeface.BOLD);
            }
        });

        return alertDialog;
    }

    @Override
    public void onClick(View view) {
        // The reply is reported before the dialog closes.
        listener.onQuickReplySelected((Integer)view.getTag());
        dismiss();
    }

    @Override
    public void onDestroyView() {
        // For a retained instance, the cleared dismiss message keeps the view teardown from
        // dismissing the dialog.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
