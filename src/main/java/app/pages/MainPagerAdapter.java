/*
 * Serves the main pager's pages straight from MainActivity.fragmentMap, so a position shows
 * whatever fragment the map holds under that key and the count is the map's size.
 */
package app.pages;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.melveren.jrttouchtest.ui.activitys.MainActivity;

/**
 * The five pages of MainActivity.fragmentMap, page n under key n.
 */
public final class MainPagerAdapter extends FragmentPagerAdapter {

    public MainPagerAdapter(FragmentManager fragmentManager) {
        // Only the page on screen is resumed; the others are kept started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    @Override
    public Fragment getItem(int position) {
        return MainActivity.fragmentMap.get(position);
    }

    @Override
    public int getCount() {
        return MainActivity.fragmentMap.size();
    }
}
