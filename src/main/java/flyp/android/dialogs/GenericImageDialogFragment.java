/*
 * Shows a platform AlertDialog with a body text, a bitmap and up to two buttons, reporting the
 * pressed button through one callback. newInstance puts the texts in the fragment arguments and
 * the bitmap and listener in fields. onCreateDialog inflates GenericImageDialogView with the body
 * text and the bitmap, then adds each button only when its label is non-null. Positive presses
 * report true and negative presses false, each after dismissing the dialog.
 */
package flyp.android.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import flyp.android.R;
import flyp.android.views.dialogs.GenericImageDialogView;

public class GenericImageDialogFragment extends DialogFragment {

    private static final String TAG = "GenericImageDialogFragment";

    /**
     * Bundle keys written by newInstance and read back in onCreateDialog; both sides must use the
     * same constant.
     */
    private static final String TITLE = "title";
    private static final String TEXT_ONE = "textOne";
    private static final String POSITIVE_TEXT = "positive";
    private static final String NEGATIVE_TEXT = "negative";

    private GenericImageDialogListener listener;
    private Bitmap bitmap;

    /**
     * doAction is true from the positive button and false from the negative one.
     */
    public interface GenericImageDialogListener {
        void positivePressed(boolean doAction);
    }

    public static GenericImageDialogFragment newInstance(String title, String textOne,
                                                    String positiveButton, String negativeButton,
                                                    Bitmap bitmap,
                                                    GenericImageDialogListener listener) {
        GenericImageDialogFragment frag = new GenericImageDialogFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(TEXT_ONE, textOne);
        args.putString(POSITIVE_TEXT, positiveButton);
        args.putString(NEGATIVE_TEXT, negativeButton);
        frag.setArguments(args);
        // The bitmap and listener are kept only in fields, so both are null after the system
        // recreates the fragment; its buttons then only dismiss.
        frag.bitmap = bitmap;
        frag.listener = listener;
        return frag;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Uses the platform android.app.AlertDialog builder with the activity's default dialog
        // theme, not a style resource.
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final GenericImageDialogView genericImageDialogView = (GenericImageDialogView) getActivity().getLayoutInflater().inflate(R.layout.dialog_generic_image, null);
        genericImageDialogView.setContent(getArguments().getString(TEXT_ONE), bitmap);
        builder.setView(genericImageDialogView);
        String positiveText = getArguments().getString(POSITIVE_TEXT);
        String negativeText = getArguments().getString(NEGATIVE_TEXT);
        // Each button is added only when its label is non-null; with both labels null the dialog
        // has no buttons and closes only by cancelling.
        if(positiveText != null) {
            builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    if (GenericImageDialogFragment.this.listener != null) {
                        GenericImageDialogFragment.this.listener.positivePressed(true);
                    }
                }
            });
        }

        if(negativeText != null) {
            builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    if (GenericImageDialogFragment.this.listener != null) {
                        GenericImageDialogFragment.this.listener.positivePressed(false);
                    }
                }
            });
        }
        // Returned without restyling the buttons, so they keep the theme's colors.
        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // For a retained fragment, clearing the dismiss message keeps the dialog torn down with
        // the view from reporting a dismissal, which would otherwise remove the fragment on a
        // configuration change.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
