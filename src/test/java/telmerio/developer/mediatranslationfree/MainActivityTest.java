/*
 * Checks that MainActivity launches HomeActivity and finishes itself. It also checks that
 * HomeActivity, set up from that very intent, shows its language spinner.
 */
package telmerio.developer.mediatranslationfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchOpensHomeAndFinishes() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Reuses the started intent so the home screen is built exactly as the launch requested
        // it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, started).setup().get();
        assertTrue(home.findViewById(R.id.spinner).isShown());
    }
}
