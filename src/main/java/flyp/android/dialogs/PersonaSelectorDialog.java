/*
 * Lists the given personas as tappable items and reports the tapped one to the listener. Each
 * label is built from the persona's name and internationally formatted number. Item positions
 * equal list indexes, so the tapped index picks the persona from the same list.
 */
package flyp.android.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import flyp.android.R;
import flyp.android.pojo.persona.Persona;
import flyp.android.util.text.MDNUtil;

import java.util.List;

/**
 * Asks which number an action is for, when "All Numbers" is chosen.
 */
public class PersonaSelectorDialog extends DialogFragment {

    private List<Persona> personas;
    private PersonaSelectorListener listener;

    public interface PersonaSelectorListener {
        void onPersonaSelected(Persona persona);
    }

    /**
     * Personas and listener are kept in fields, so the dialog must be made through this factory.
     */
    public static PersonaSelectorDialog newInstance(List<Persona> personas, PersonaSelectorListener listener) {
        PersonaSelectorDialog dialog = new PersonaSelectorDialog();
        // Like GenericDialogFragment, these live in fields, not in the arguments.
        dialog.personas = personas;
        dialog.listener = listener;
        return dialog;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatDialog)
                .setTitle(R.string.choose_a_number);
        // One label per persona in list order. The list must not change while the dialog is open,
        // because the tap indexes it by position.
        String[] labels = new String[personas.size()];
        for (int i = 0; i < labels.length; i++) {
            Persona p = personas.get(i);
            // Name and number are joined by two spaces. The number is formatted with the persona's
            // own country code.
            labels[i] = p.getName() + "  " + MDNUtil.getInstance().formatInternational(p.getNumber(), p.getCountryCode());
        }
        builder.setItems(labels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener is required: it is called here without a null check.
                listener.onPersonaSelected(personas.get(which));
            }
        });
        return builder.create();
    }
}
