/*
 * Checks the activity's start-up state after Robolectric's setup(): a portrait lock, a visible
 * action bar that uses its logo, the CamView preview in the layout, and mostrarText writing into
 * txtContent.
 */
package es.raltavo.bcevents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.support.v7.app.ActionBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void opensInPortraitWithLogoPreviewAndText() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        ActionBar bar = activity.getSupportActionBar();
        assertTrue(bar.isShowing());
        // DISPLAY_USE_LOGO is one bit among the display options, so the mask tests only that bit,
        // whatever others are set.
        assertTrue((bar.getDisplayOptions() & ActionBar.DISPLAY_USE_LOGO) != 0);
        assertNotNull(activity.findViewById(R.id.CamView));
        activity.mostrarText("Hola");
        assertEquals("Hola", ((TextView) activity.findViewById(R.id.txtContent)).getText().toString());
    }
}
