/*
 * Starts the home screen against the stub server and checks that it is built completely. That
 * means the image loader is ready, the toolbar and drawer with its header and two menu items
 * exist, the friends action is in the toolbar menu, and three pages with their indicator titles
 * are present. A permission result with empty arrays is also delivered without failing the test.
 */
package com.talvetix.android.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.talvetix.android.im.activity.MainActivity;
import com.talvetix.android.im.view.magicindicator.MagicIndicator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest extends AppTestSupport {

    @Test
    public void homeShowsToolbarDrawerAndThreeTabs() {
        // setup runs the activity through create, start and resume, so its layout and menus exist.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // Runs work the activity posted during startup before the checks.
        ShadowLooper.idleMainLooper();

        assertTrue(ImageLoader.getInstance().isInited());
        assertNotNull(activity.findViewById(R.id.toolbar));
        assertTrue(activity.findViewById(R.id.toolbar) instanceof Toolbar);
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        // The drawer header is the no-user variant, identified by its login button.
        assertEquals(1, nav.getHeaderCount());
        assertNotNull(nav.getHeaderView(0).findViewById(R.id.id_text_btn_no_user));
        assertNotNull(nav.getMenu().findItem(R.id.nav_info));
        assertNotNull(nav.getMenu().findItem(R.id.nav_settings));

        ViewPager pager = (ViewPager) activity.findViewById(R.id.id_kg_view_pager);
        // The pager's adapter reports three pages, matching the three indicator titles below.
        assertEquals(3, pager.getAdapter().getCount());
        MagicIndicator indicator = (MagicIndicator) activity.findViewById(R.id.id_kg_magic_indicator);
        // The title views are found by position: the indicator's first child holds a container
        // whose first child is the row of titles. If that nesting changes, these casts fail.
        ViewGroup titles = (ViewGroup) ((ViewGroup) ((ViewGroup) indicator.getChildAt(0)).getChildAt(0));
        assertEquals("单机", ((TextView) titles.getChildAt(0)).getText().toString());
        assertEquals("对战", ((TextView) titles.getChildAt(1)).getText().toString());
        assertEquals("约玩", ((TextView) titles.getChildAt(2)).getText().toString());
        // The friends item is present once the toolbar's options menu has been built.
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_friends));

        // An interrupted permission request delivers no results.
        activity.onRequestPermissionsResult(0, new String[0], new int[0]);
    }
}
