/*
 * Keeps one framework Fragment per pager position, adding and removing pages in one transaction
 * per update and keeping each removed page's saved state so it returns restored.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * Stand-in for the support-v13 library's FragmentStatePagerAdapter, which no registry serves.
 * Written from its caller (FragmentDashboard): pages are framework Fragments made by getItem, added
 * to the pager's container id when the pager asks for them and removed when it lets them go. A
 * removed page's saved state is kept so it comes back as it was.
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {

    private final FragmentManager fragmentManager;
    private final ArrayList<Fragment> pages = new ArrayList<Fragment>();
    private final ArrayList<Fragment.SavedState> states = new ArrayList<Fragment.SavedState>();
    private FragmentTransaction transaction;
    private Fragment primary;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        fragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    private FragmentTransaction transaction() {
        if (transaction == null) {
            transaction = fragmentManager.beginTransaction();
        }
        return transaction;
    }

    private static <T> T get(ArrayList<T> list, int i) {
        return i < list.size() ? list.get(i) : null;
    }

    private static <T> void set(ArrayList<T> list, int i, T value) {
        while (list.size() <= i) {
            list.add(null);
        }
        list.set(i, value);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment page = get(pages, position);
        if (page != null) {
            return page;
        }
        page = getItem(position);
        Fragment.SavedState state = get(states, position);
        if (state != null) {
            page.setInitialSavedState(state);
        }
        page.setMenuVisibility(false);
        page.setUserVisibleHint(false);
        set(pages, position, page);
        transaction().add(container.getId(), page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment page = (Fragment) object;
        set(states, position, page.isAdded() ? fragmentManager.saveFragmentInstanceState(page) : null);
        set(pages, position, null);
        transaction().remove(page);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment page = (Fragment) object;
        if (page == primary) {
            return;
        }
        if (primary != null) {
            primary.setMenuVisibility(false);
            primary.setUserVisibleHint(false);
        }
        if (page != null) {
            page.setMenuVisibility(true);
            page.setUserVisibleHint(true);
        }
        primary = page;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (transaction != null) {
            transaction.commitAllowingStateLoss();
            transaction = null;
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        // This stub always returns a Bundle, even when no states are saved and no page is added,
        // whereas the support library's adapter returns null when there is nothing to save.
        Bundle state = new Bundle();
        state.putParcelableArray("states", states.toArray(new Fragment.SavedState[states.size()]));
        for (int i = 0; i < pages.size(); i++) {
            Fragment page = pages.get(i);
            if (page != null && page.isAdded()) {
                fragmentManager.putFragment(state, "f" + i, page);
            }
        }
        return state;
    }

    @Override
    public void restoreState(Parcelable parcelable, ClassLoader loader) {
        if (parcelable == null) {
            return;
        }
        Bundle state = (Bundle) parcelable;
        state.setClassLoader(loader);
        pages.clear();
        states.clear();
        Parcelable[] saved = state.getParcelableArray("states");
        if (saved != null) {
            for (Parcelable s : saved) {
                states.add((Fragment.SavedState) s);
            }
        }
        for (String key : state.keySet()) {
            if (key.startsWith("f")) {
                Fragment page = fragmentManager.getFragment(state, key);
                if (page != null) {
                    page.setMenuVisibility(false);
                    set(pages, Integer.parseInt(key.substring(1)), page);
                }
            }
        }
    }
}
