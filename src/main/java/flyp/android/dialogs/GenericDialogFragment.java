/*
 * Builds a titled alert dialog whose texts come from the fragment arguments and whose buttons
 * report back through one callback. newInstance stores the title, body and button labels in a
 * Bundle and keeps the listener in a field. onCreateDialog later reads the Bundle, inflates
 * GenericDialogView for the body, and adds each button only when its label is non-null. The
 * positive button calls positivePressed(true) and the negative one positivePressed(false), each
 * after dismissing.
 */
package flyp.android.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import flyp.android.R;
import flyp.android.views.dialogs.GenericDialogView;

public class GenericDialogFragment extends DialogFragment {

    /**
     * Bundle keys shared by newInstance and onCreateDialog; changing one side alone loses that
     * value.
     */
    private static final String TITLE = "title";
    private static final String TEXT_ONE = "textOne";
    private static final String POSITIVE_TEXT = "positive";
    private static final String NEGATIVE_TEXT = "negative";

    /**
     * Held only in a field, not in the arguments, so it is null once the system recreates the
     * fragment; the buttons then only dismiss.
     */
    private GenericDialogListener listener;

    /**
     * One callback serves both buttons: doAction is true for the positive button and false for the
     * negative one.
     */
    public interface GenericDialogListener {
        void positivePressed(boolean doAction);
    }

    /**
     * Build and return a new {@link GenericDialogFragment} instance of the dialog.
     * @param title the title of the dialog
     * @param textOne the first text body of the dialog
     * @param positiveButton the text of the positive button
     * @param negativeButton the text of the negative button
     * @param listener the {@link GenericDialogListener} instance for the dialog to talk to
     * @return the new {@link GenericDialogFragment} instance of the dialog
     */
    public static GenericDialogFragment newInstance(String title, String textOne,
                                               String positiveButton, String negativeButton,
                                               GenericDialogListener listener) {
        GenericDialogFragment frag = new GenericDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(TEXT_ONE, textOne);
        args.putString(POSITIVE_TEXT, positiveButton);
        args.putString(NEGATIVE_TEXT, negativeButton);
        // Arguments are saved with the fragment state, so the texts survive recreation, unlike the
        // listener set next.
        frag.setArguments(args);
        frag.listener = listener;
        return frag;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatDialog);
        final GenericDialogView genericDialogView = (GenericDialogView) getActivity().getLayoutInflater().inflate(R.layout.dialog_generic_with_title, null);
        genericDialogView.setContent(getArguments().getString(TEXT_ONE));
        builder.setView(genericDialogView);
        String positiveText = getArguments().getString(POSITIVE_TEXT);
        String negativeText = getArguments().getString(NEGATIVE_TEXT);
        builder.setTitle(getArguments().getString(TITLE));
        // A null label leaves the button out, so passing null for negativeButton gives a
        // single-button dialog.
        if(positiveText != null) {
            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    if(GenericDialogFragment.this.listener != null){
                        GenericDialogFragment.this.listener.positivePressed(true);
                    }
                }
            });
        }

        if(negativeText != null) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    if(GenericDialogFragment.this.listener != null){
                        GenericDialogFragment.this.listener.positivePressed(false);
                    }
                }
            });
        }

        final AlertDialog alertDialog = builder.create();
        // Button color and bold type are applied on show, because AlertDialog creates its buttons
        // only when the dialog is shown.
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.holo_blue_dark));
                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTypeface(null, Typeface.BOLD);
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.holo_blue_dark));
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTypeface(null, Typeface.BOLD);
            }
        });
        alertDialog.setIcon(R.drawable.ic_launcher);
        return alertDialog;
    }

    @Override
    public void onDestroyView() {
        // For a retained fragment, clearing the dismiss message stops the dialog torn down with
        // the view from reporting a dismissal to the fragment, which would otherwise remove it on
        // a configuration change.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

}
