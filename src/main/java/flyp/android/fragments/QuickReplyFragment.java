/*
 * Shows a persona's quick-reply slots in that persona's colour and passes a tapped slot to the
 * listener given to newInstance, unless the persona is on the free service. The persona, greetings
 * and listener are plain fields rather than arguments, and setRetainInstance keeps this instance
 * across configuration changes so they stay set.
 */
package flyp.android.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flyp.android.R;
import flyp.android.activities.FlypActivity;
import flyp.android.pojo.greeting.Greeting;
import flyp.android.pojo.persona.Persona;
import flyp.android.util.dialog.AlertDialogUtil;
import flyp.android.util.image.AssetManager;
import flyp.android.views.fragments.QuickReplyView;

import java.util.List;

public class QuickReplyFragment extends FlypFragment implements QuickReplyView.QuickReplyViewListener {
    private static final String TAG = "QuickReplyFragment";
    private QuickReplyView view;
    private AssetManager assetManager;
    private Persona persona;
    private QuickReplyFragmentListener listener;

    private List<Greeting> greetings;

    /**
     * onCreateView reads the persona's colour and name, and onViewSelected calls the listener, so
     * each of these values is used later.
     */
    public static QuickReplyFragment newInstance(Persona persona, List<Greeting> greetings, QuickReplyFragmentListener listener) {
        QuickReplyFragment fragment = new QuickReplyFragment();
        fragment.persona = persona;
        fragment.greetings = greetings;
        fragment.listener = listener;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setRetainInstance(true);

        assetManager = AssetManager.getInstance();

        view = (QuickReplyView) inflater.inflate(
                R.layout.fragment_quickreply,
                container,
                false
        );
        view.init(
                getActivity().getWindow(),
                assetManager.getPersonaColor(persona.getColorIndex()),
                persona.getName(),
                greetings,
                this
        );

        return view;
    }

    @Override
    public void onViewSelected(int slot) {
        // A free persona gets the premium-feature alert instead, and the slot is not passed on.
        if(checkFree()){
            return;
        }

        listener.slotSelected(slot);
    }

    /**
     * Returns true, after showing the alert, only when the service string equals "free". Any other
     * value lets the selection through.
     */
    private boolean checkFree(){
        if(persona.getService().equals("free")){
            AlertDialogUtil.getInstance()
                    .showAlert((FlypActivity)getActivity(),
                            getString(R.string.premium_feature),
                            getString(R.string.you_must_purchase_a_premium_flyp),
                            false
                    );

            return true;
        }else{
            return false;
        }
    }

    public interface QuickReplyFragmentListener {
        void slotSelected(int slot);
    }
}
