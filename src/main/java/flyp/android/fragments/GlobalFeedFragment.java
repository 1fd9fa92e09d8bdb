/*
 * Shows the list of conversations across personas, backed by the shared GlobalFeed singleton. A
 * resync flag on that singleton decides when to fetch. onCreate, refresh and a failed fetch set
 * the flag. fetchGlobalFeed clears it, loads conversations through CommRepository, and redraws on
 * the main thread. Notifications, deletes and RefreshManager all lead into that same fetch path.
 * The hosting activity must implement FeedFragmentListener; it is told when the feed has loaded
 * and which conversation was tapped.
 */
package flyp.android.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import flyp.android.R;
import flyp.android.activities.FlypActivity;
import flyp.android.adapters.GlobalFeedAdapter;
import flyp.android.models.GlobalFeed;
import flyp.android.pojo.persona.Persona;
import flyp.android.receivers.NotificationReceiver;
import flyp.android.receivers.notifications.AbstractNotification;
import flyp.android.receivers.notifications.NotificationType;
import flyp.android.repository.CommRepository;
import flyp.android.util.dialog.AlertDialogUtil;
import flyp.android.util.feature.DNDBannerUtil;
import flyp.android.util.image.AssetManager;
import flyp.android.util.image.BannerUtil;
import flyp.android.util.view.RefreshManager;
import flyp.android.util.view.interfaces.Refreshable;
import flyp.android.views.fragments.GlobalFeedView;
import flyp.android.volley.backend.Call;
import flyp.android.volley.backend.VolleyBackend;
import flyp.android.volley.routines.comm.DeleteConversationRoutine;
import flyp.android.volley.routines.comm.LoadGlobalFeedRoutine;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

public class GlobalFeedFragment extends FlypFragment implements Refreshable, GlobalFeedView.GlobalFeedViewListener,
        NotificationReceiver.NotificationListener, GlobalFeedAdapter.GlobalFeedListener,
        LoadGlobalFeedRoutine.LoadFeedListener, DeleteConversationRoutine.DeleteConversationListener {
    private static String TAG = "GlobalFeedFragment";
    private GlobalFeedAdapter adapter;
    private DNDBannerUtil dndBannerUtil;
    private GlobalFeedView view;
    private FeedFragmentListener listener;
    private CommRepository commRepository;
    private CompositeDisposable disposable;
    /**
     * Singleton, so the resync flag and the cached items outlive this fragment.
     */
    private GlobalFeed globalFeed = GlobalFeed.getInstance();

    @Override
    public void onCreate(final Bundle savedInstanceBundle) {
        super.onCreate(savedInstanceBundle);

        log.d(TAG, "onCreate");
        commRepository = new CommRepository();
        disposable = new CompositeDisposable();
        dndBannerUtil = DNDBannerUtil.getInstance(getActivity());
        // Throws ClassCastException if the hosting activity does not implement
        // FeedFragmentListener.
        listener = (FeedFragmentListener) getActivity();
        NotificationReceiver.addListener(TAG, this);
        RefreshManager.getInstance().addListener(TAG, this);
        // Set so the first onResume fetches instead of drawing only the cache.
        globalFeed.toggleResync(true);
    }

    @Override
    public void refresh() {
        log.d(TAG, "onRefresh");
        // Waits 50 ms, then sets the flag before fetching; without the flag, fetchGlobalFeed would
        // do nothing.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                globalFeed.toggleResync(true);
                fetchGlobalFeed();
            }
        }, 50);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        log.d(TAG, "<onCreateView> called");
        view = (GlobalFeedView) inflater.inflate(R.layout.fragment_global_feed, container, false);
        view.setGlobalFeedViewListener(this);
        dndBannerUtil.init(view, TAG);

        // The upgrade banner is drawn only when the view is created, not on each resume.
        final Persona trialPersona = personaDAO.getTrialPersona();
        final BannerUtil bannerUtil = BannerUtil.getInstance(getActivity());
        bannerUtil.drawUpgradeBanner(view, trialPersona, AssetManager.getInstance());
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        log.d(TAG, "Feed Fragment resuming");

        statTracker.onViewConversations(TAG);
        view.setGlobalFeedViewListener(this);
        // If no fetch starts, the cached feed is drawn and the activity is told at once. When a
        // fetch does start, both happen when it completes.
        if (!fetchGlobalFeed()) {
            drawModel();

            log.d(TAG, "calling activity onFeedFragmentLoaded()");
            listener.onFeedFragmentLoaded();
        }
    }

    @Override
    public void onDestroy() {
        // A fetch still in flight no longer calls back into this fragment.
        disposable.dispose();
        super.onDestroy();
    }

    /**
     * Returns true only when a fetch was started. The flag is cleared first, so a second call made
     * before the fetch finishes does not start another.
     */
    public boolean fetchGlobalFeed() {
        if (globalFeed.isResyncNeeded()) {
            log.d(TAG, "fetchingGlobalFeed");
            globalFeed.toggleResync(false);

            // Redraws the list from the current cache, unless the pull-to-refresh spinner is
            // showing or nothing has been drawn yet.
            if (view != null && !view.isRefreshing() && adapter != null) {
                adapter.notifyDataSetChanged();
            }

            disposable.add(commRepository.getPersonaConversations()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Action() {
                        @Override
                        public void run() throws Exception {
                            drawModel();
                            listener.onFeedFragmentLoaded();
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable t) {
                            // A failed fetch draws the cached feed and is tried again on the next
                            // fetch.
                            globalFeed.toggleResync(true);
                            drawModel();
                        }
                    }));
            return true;
        } else {
            return false;
        }
    }

    /**
     * Draws the currently cached global feed
     */

    public void drawModel() {
        try {
            log.d(TAG, "drawModel - size: " + globalFeed.size());
            // The adapter is made on the first draw; later draws refill the same adapter.
            if (adapter == null) {
                adapter = new GlobalFeedAdapter(ctx, globalFeed, AssetManager.getInstance(), this);
            } else {
                adapter.replaceAll(globalFeed);
            }
            view.init(adapter);
            adapter.notifyDataSetChanged();
        } catch (Throwable t) {
            log.e(TAG, t);
        }

        // In a separate try so the spinner stops even when drawing failed.
        try {
            if (view != null) {
                view.setRefreshing(false);
            }
        } catch (Throwable t) {
            log.e(TAG, t);
        }
    }

    @Override
    public void onNotificationReceived(final AbstractNotification notification) {
        log.d(TAG, "notification received");
        // Any type other than MESSAGE asks for a fetch, which only starts if the resync flag is
        // already set.
        if (notification.type != NotificationType.MESSAGE) {
            fetchGlobalFeed();
        }
    }

    /**
     * GlobalFeedListener
     */

    @Override
    public void onConversationSelected(final String id) {
        listener.onConversationSelected(id);
    }

    @Override
    public void onDeleteConversationPressed(final String convId, final String personaId) {
        final DeleteConversationRoutine routine = new DeleteConversationRoutine(VolleyBackend.getInstance(), personaId,
                convId, commContactDAO, commGlobalDAO, this);
        routine.run();
    }

    @Override
    public void onConversationDeleted(final int result) {
        // The result code is ignored; the feed is refetched either way.
        refresh();
    }

    /**
     * LoadFeedListener
     */

    @Override
    public void onGlobalFeedLoaded() {
        drawModel();
    }

    @Override
    public void connectionError(Call call, String errorMsg) {
        // errorMsg is appended straight after the fixed text.
        AlertDialogUtil.getInstance().showAlert(((FlypActivity) getActivity()), getString(R.string.server_error),
                getString(R.string.unable_global_feed) + errorMsg, false);
    }

    /**
     * Refreshable
     */

    @Override
    public void onRefreshView() {
        log.d(TAG, "onRefreshView called");
        // Only refreshes while shown; a hidden fragment fetches on its next onResume if the flag
        // is set.
        if (isVisible()) {
            refresh();
        }
    }

    public interface FeedFragmentListener {
        public void onFeedFragmentLoaded();

        public void onConversationSelected(String contactId);
    }
}
