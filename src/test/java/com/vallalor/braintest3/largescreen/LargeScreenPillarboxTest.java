/*
 * Checks the large-screen rule. On a display whose shorter side is at least 600 dp, the game view
 * is pillarboxed: full content height, a width of three quarters of that height, centered
 * horizontally, with the wood drawable behind it. The activity also requests free user rotation,
 * whatever orientation the game asks for. A display below 600 dp keeps the game's request. The
 * tests also cover rotating to portrait, which lets the game view fill the container again, and
 * resuming under another configuration, which applies the game's last request anew.
 */
package com.vallalor.braintest3.largescreen;

import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
import static android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.vallalor.braintest3.GameActivity;
import com.vallalor.braintest3.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class LargeScreenPillarboxTest {

    private static final String TABLET = "w1280dp-h800dp-land-mdpi";
    private static final String PHONE = "w360dp-h640dp-port-mdpi";

    /**
     * For example, a content area of 1280 by 800 pixels gives a game view 600 wide at left 340 and
     * top 0.
     */
    private static void assertPillarboxed(ViewGroup content) {
        View game = content.getChildAt(0);
        assertTrue(content.getBackground().getClass().getName().endsWith("$WoodDrawable"));
        assertEquals(content.getHeight(), game.getHeight());
        assertEquals(Math.round(game.getHeight() * 3f / 4f), game.getWidth());
        // Integer division: when the leftover width is odd, the extra pixel falls on the right.
        assertEquals((content.getWidth() - game.getWidth()) / 2, game.getLeft());
        assertEquals(0, game.getTop());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void theAppPillarboxesTheGameOnAWideScreen() throws Exception {
        Activity activity = Start.launch().get();
        assertTrue(activity instanceof GameActivity);
        assertPillarboxed(activity.findViewById(android.R.id.content));
        // Even before the game asks for anything, a wide screen gets FULL_USER.
        assertEquals(SCREEN_ORIENTATION_FULL_USER, activity.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = TABLET)
    public void theGameViewFillsTheContainerAgainAfterRotationToPortrait() throws Exception {
        ActivityController<? extends Activity> controller = Start.launch();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        assertPillarboxed(content);

        RuntimeEnvironment.setQualifiers("w800dp-h1280dp-port");
        // content was fetched before the change, so these checks read the views of the activity
        // that received the change.
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        shadowOf(Looper.getMainLooper()).idle();
        View game = content.getChildAt(0);
        // 800 dp is 800 pixels, since density stays at one pixel per dp.
        assertEquals(800, content.getWidth());
        assertEquals(content.getWidth(), game.getWidth());
        assertEquals(content.getHeight(), game.getHeight());
    }

    /**
     * Returns what the activity actually requested after the game asked for orientation, as
     * GameActivity passes each request through LargeScreenPillarbox.orientationFor.
     */
    private static int requestedAfterGameAsks(int orientation) throws Exception {
        Activity activity = Start.launch().get();
        activity.setRequestedOrientation(orientation);
        return activity.getRequestedOrientation();
    }

    @Test
    @Config(qualifiers = "w800dp-h600dp-land-mdpi")
    public void aDisplayWithAShortSideOf600dpRotatesFreely() throws Exception {
        assertEquals(SCREEN_ORIENTATION_FULL_USER, requestedAfterGameAsks(SCREEN_ORIENTATION_PORTRAIT));
    }

    @Test
    @Config(qualifiers = "w599dp-h900dp-port-mdpi")
    public void aSmallerDisplayKeepsTheGamesRequest() throws Exception {
        assertEquals(SCREEN_ORIENTATION_PORTRAIT, requestedAfterGameAsks(SCREEN_ORIENTATION_PORTRAIT));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void resumeAsksTheGamesRequestAgain() throws Exception {
        ActivityController<? extends Activity> controller = Start.launch();
        controller.get().setRequestedOrientation(SCREEN_ORIENTATION_LANDSCAPE);
        // On the tablet, the game's landscape request is replaced by free rotation.
        assertEquals(SCREEN_ORIENTATION_FULL_USER, controller.get().getRequestedOrientation());

        controller.pause().stop();
        RuntimeEnvironment.setQualifiers(PHONE);
        controller.restart().start().resume();
        // After restarting on a phone-sized configuration, the resumed activity applies the game's
        // stored landscape request again instead of keeping FULL_USER.
        assertEquals(SCREEN_ORIENTATION_LANDSCAPE, controller.get().getRequestedOrientation());
    }
}
