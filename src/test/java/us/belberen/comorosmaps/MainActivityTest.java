/*
 * Runs MainActivity and a map screen under Robolectric. The cases cover the launcher list and its
 * taps, Up navigation from a map, the single delayed ad load from the base class, and the list
 * after teardown.
 */
package us.belberen.comorosmaps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsTheThreeMapsAndATapOpensTheChosenOne() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        RecyclerView maps = activity.findViewById(R.id.maps);
        assertEquals(3, maps.getChildCount());
        // Row 2 is the third entry of mapTitles, the Map34891 title.
        assertEquals(activity.getString(R.string.Map34891_activity_title), ((TextView) maps.getChildAt(2)).getText());

        maps.getChildAt(1).performClick();
        // InterstitialHelper reports NOT_LOADED, so requestShow starts the map at once and the
        // intent can be read here.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Map34889.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void upFromAMapLeadsToTheStartScreenWhoseOwnParentIsNotReachable() {
        Map34888 map = Robolectric.setupActivity(Map34888.class);
        assertTrue(map.isParentReachable());
        // A map is not a detail screen, so Up starts the first class of its parent list with
        // CLEAR_TOP and then finishes.
        map.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent started = shadowOf(map).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Masks the flags so that any other flags on the intent don't matter.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
        assertTrue(map.isFinishing());

        assertFalse(Robolectric.setupActivity(MainActivity.class).isParentReachable());
    }

    /** A map that counts its delayed ad loads. */
    public static class CountingMap extends Map34888 {
        int adLoads;

        @Override
        public void onDelayedAdLoad() {
            super.onDelayedAdLoad();
            adLoads++;
        }
    }

    @Test
    public void theBaseLoadsTheAdOnceAfterTheFirstLayoutAndTheSlotStaysEmpty() {
        CountingMap map = Robolectric.setupActivity(CountingMap.class);
        // Idling the main looper runs the runnable the base posted in onCreate, which calls
        // onDelayedAdLoad once.
        shadowOf(map.getMainLooper()).idle();
        assertEquals(1, map.adLoads);
        // AdBannerHelper.displayBanner adds nothing to a layout, so the banner slot has no
        // children.
        assertEquals(0, ((ViewGroup) map.findViewById(R.id.contentAdLayout)).getChildCount());
    }

    @Test
    public void theListDropsItsAdapterWhenTheStartScreenIsDestroyed() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The list is taken before pause, stop and destroy, so the same view can be checked
        // afterwards.
        RecyclerView maps = controller.get().findViewById(R.id.maps);
        controller.pause().stop().destroy();
        assertNull(maps.getAdapter());
    }
}
