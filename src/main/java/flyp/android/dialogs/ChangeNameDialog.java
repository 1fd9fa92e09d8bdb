/*
 * Shows an alert with one name field and, on OK, hands the trimmed name to the listener passed to
 * newInstance. Like the e-mail dialog, newInstance stores the current name and the listener in
 * fields rather than in fragment arguments, and onCreateDialog reads them from there.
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

/**
 * Asks for a number's new name, prefilled with the current one. An empty name changes nothing.
 */
public class ChangeNameDialog extends DialogFragment {
    private String currentName;
    private ChangeNameListener listener;

    public interface ChangeNameListener {
        void nameChanged(String newName);
    }

    /**
     * The only place currentName and listener are set; the plain constructor leaves them null.
     */
    public static ChangeNameDialog newInstance(String currentName, ChangeNameListener listener) {
        ChangeNameDialog frag = new ChangeNameDialog();
        frag.currentName = currentName;
        frag.listener = listener;
        return frag;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_edit_text, null);
        final EditText field = view.findViewById(R.id.dialog_edit_text);
        // The person-name variation with cap-words asks the keyboard to capitalise each word's
        // first letter.
        field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        field.setText(currentName);
        return new AlertDialog.Builder(getActivity(), R.style.AppCompatDialog)
                .setTitle(R.string.change_name)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Whitespace-only input such as "   " trims to "" and is dropped by the
                        // length check.
                        String name = field.getText().toString().trim();
                        // A null listener also skips the callback. Cancel passes a null click
                        // listener and only dismisses.
                        if (name.length() > 0 && listener != null) listener.nameChanged(name);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
