/*
 * Shows an alert with one e-mail field and, on OK, hands the trimmed text to the listener passed
 * to newInstance. newInstance writes the current address and the listener straight into fields,
 * not into fragment arguments, so the dialog must be built through it. onCreateDialog reads both
 * fields.
 */
package flyp.android.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import flyp.android.R;
import flyp.android.util.text.TextUtil;

/**
 * Asks for the e-mail address, prefilled with the current one. An invalid address changes nothing.
 */
public class ChangeEmailDialog extends DialogFragment {
    private String currentEmail;
    private ChangeEmailListener listener;

    public interface ChangeEmailListener {
        void emailChanged(String newEmail);
    }

    /**
     * The factory is where currentEmail and listener get their values; a bare constructor leaves
     * both null.
     */
    public static ChangeEmailDialog newInstance(String currentEmail, ChangeEmailListener listener) {
        ChangeEmailDialog frag = new ChangeEmailDialog();
        frag.currentEmail = currentEmail;
        frag.listener = listener;
        return frag;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
        final EditText field = view.findViewById(R.id.dialog_edit_text);
        // The text class combined with the e-mail variation asks for an e-mail keyboard.
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        field.setText(currentEmail);
        return new AlertDialog.Builder(getActivity(), R.style.AppCompatDialog)
                .setTitle(R.string.change_email)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String email = field.getText().toString().trim();
                        // An address failing TextUtil.isValidEmail, or a null listener, closes the
                        // dialog with no callback. Cancel has a null listener, so it only
                        // dismisses.
                        if (TextUtil.isValidEmail(email) && listener != null) listener.emailChanged(email);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
