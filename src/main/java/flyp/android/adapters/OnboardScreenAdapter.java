/*
 * Supplies the onboarding pages to a pager by managing framework fragments itself. instantiateItem
 * reuses the fragment tagged for a position or creates one, collecting new fragments in a single
 * transaction. finishUpdate commits that transaction and runs it at once, so the fragment views
 * exist before isViewFromObject compares them. destroyItem removes nothing, and setPrimaryItem
 * records the page shown so getPosition can report it.
 */
package flyp.android.adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import flyp.android.fragments.OnboardFragment;

/**
 * The onboarding pages, framework fragments added to the pager by tag and kept while it lives.
 */
public class OnboardScreenAdapter extends PagerAdapter {
    private static final int PAGES = 3;

    private final FragmentManager fm;
    private final boolean isIpUS;
    /**
     * Opened by the first add during an update, then committed and set back to null in
     * finishUpdate, so it is null between updates.
     */
    private FragmentTransaction transaction;
    private int position;

    public OnboardScreenAdapter(FragmentManager fm, boolean isIpUS) {
        this.fm = fm;
        this.isIpUS = isIpUS;
    }

    /** The page shown now, from 0. */
    public int getPosition() {
        return position;
    }

    @Override
    public int getCount() {
        return PAGES;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int pos) {
        // One tag per position lets a fragment already held by the manager be found again instead
        // of being added twice.
        String tag = "onboard:" + pos;
        Fragment page = fm.findFragmentByTag(tag);
        if (page == null) {
            OnboardFragment fragment = OnboardFragment.newInstance(isIpUS);
            fragment.setPosition(pos);
            if (transaction == null) {
                // Reused across all pages instantiated in the same update, so they are committed
                // together.
                transaction = fm.beginTransaction();
            }
            transaction.add(container.getId(), fragment, tag);
            page = fragment;
        }
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int pos, Object object) {
        // Pages stay added: there are only three.
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int pos, Object object) {
        position = pos;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            // Allowing state loss keeps the commit from throwing if the activity's state has
            // already been saved; executing pending transactions right away attaches the page
            // views now.
            transaction.commitAllowingStateLoss();
            transaction = null;
            fm.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page matches the pager's child view when that child is the fragment's own view.
        return ((Fragment) object).getView() == view;
    }
}
