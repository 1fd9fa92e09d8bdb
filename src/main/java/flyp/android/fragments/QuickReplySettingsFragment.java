/*
 * Edits one quick-reply greeting for a given slot. The view is filled from the greeting's action
 * and text, and the save menu item writes the edited values back into that same Greeting object
 * before handing it and the slot to the listener. The home item is delegated to the listener, and
 * any other item goes to the superclass.
 */
package flyp.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import flyp.android.R;
import flyp.android.pojo.greeting.Greeting;
import flyp.android.views.fragments.QuickReplySettingsView;

public class QuickReplySettingsFragment extends FlypFragment {
    private static final String TAG = "QuickReplySettingsFragment";
    private QuickReplySettingsView view;
    private int slot;
    private Greeting greeting;
    private QuickReplySettingsListener listener;

    public static QuickReplySettingsFragment newInstance(Greeting greeting, int slot, QuickReplySettingsListener listener) {
        QuickReplySettingsFragment fragment = new QuickReplySettingsFragment();
        fragment.greeting = greeting;
        fragment.slot = slot;
        fragment.listener = listener;

        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Retaining the instance keeps the greeting, slot and listener set in newInstance across
        // configuration changes. The options-menu flag is required for onCreateOptionsMenu to be
        // called.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        view = (QuickReplySettingsView) inflater.inflate(R.layout.fragment_quickreply_settings, container, false);
        view.init(
                getActivity().getWindow(),
                greeting.getAction(),
                greeting.getText()
        );

        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.qr_actions, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if(id == R.id.save){
            log.d(TAG, "save selected");
            view.closeKeyboard(getActivity());
            greeting.setText(view.getMessage());
            // Saving always marks the greeting as user-made and empties its path, whatever they
            // held before.
            greeting.setType("user");
            greeting.setPath("");
            greeting.setAction(view.getAction());

            // The listener receives the caller's own Greeting object, now modified in place.
            listener.onSavePressed(slot, greeting);
            return true;
        }else if(id == android.R.id.home){
            listener.onHomePressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public interface QuickReplySettingsListener {
        void onSavePressed(int slot, Greeting greeting);

        void onHomePressed();
    }
}
