/*
 * Supplies the three tabs of a FragmentStatePagerAdapter. getItem builds a new HomeFragment,
 * CategoryFragment or ProfileFragment for indices 0 to 2, and getPageTitle returns the matching
 * string resource through the held activity. The page count comes from a shared static field, not
 * from the switch.
 */
package unnamed;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.pelrizo.group.animetv.R;

public class MainPagerAdapter extends FragmentStatePagerAdapter {

    private Activity activity;
    private Fragment currentFragment;
    /**
     * Static and writable, so a change applies to every instance, while getItem and getPageTitle
     * only have cases for 0, 1 and 2.
     */
    public static int pageCount = 3;

    /**
     * ViewPager Adapter Constructor
     */
    public MainPagerAdapter(FragmentManager fragmentManager, Activity activity) {
        super(fragmentManager);
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int index) {
        // An index outside 0 to 2 matches no case and returns whatever currentFragment last held,
        // which is null before any matching call.
        switch (index) {
            case 0:
                currentFragment = new HomeFragment();
                break;
            case 1:
                currentFragment = new CategoryFragment();
                break;
            case 2:
                currentFragment = new ProfileFragment();
                break;
        }
        return currentFragment;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        switch (position) {
            case 0:
                return activity.getResources().getString(R.string.title_home);
            case 1:
                return activity.getResources().getString(R.string.title_category);
            case 2:
                return activity.getResources().getString(R.string.title_user);
        }
        // Positions without a case fall back to the base PagerAdapter title, which is null.
        return super.getPageTitle(position);
    }
}
