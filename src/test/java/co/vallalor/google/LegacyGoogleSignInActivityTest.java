/*
 * Tests LegacyGoogleSignInActivity as the game starts it through Companion.launch. The success
 * callback appends "success <token>" to results and the error callback appends "<code> <message>",
 * so each test checks the exact sequence of outcomes. start captures the intent that the game
 * activity fired and builds the activity from it. answer replies to the activity's next pending
 * for-result request. The tests cover client-id checks, results from the sign-in screen,
 * recreation, a cached account and the back button.
 */
package co.vallalor.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.Status;
import com.vallalor.braintest3.Start;

import kotlin.Unit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LegacyGoogleSignInActivityTest {

    /**
     * Shared by the callbacks of every launch in a test, so outcomes pile up. For example, the
     * three launches in the failure test give three entries.
     */
    private final List<String> results = new ArrayList<>();
    private Activity game;

    @Before
    public void startGame() throws Exception {
        game = Start.launch().get();
    }

    /** Launches as the game does and builds the activity that it starts. */
    private ActivityController<LegacyGoogleSignInActivity> start(String webClientId) {
        // The callbacks are Kotlin function types seen from Java, so each lambda must return
        // Unit.INSTANCE.
        LegacyGoogleSignInActivity.Companion.launch(game, webClientId,
                token -> { results.add("success " + token); return Unit.INSTANCE; },
                (code, message) -> { results.add(code + " " + message); return Unit.INSTANCE; });
        // Takes the intent that launch fired from the game. Robolectric does not build that
        // activity on its own, so setup creates, starts and resumes it here.
        Intent started = shadowOf(game).getNextStartedActivity();
        return Robolectric.buildActivity(LegacyGoogleSignInActivity.class, started).setup();
    }

    private LegacyGoogleSignInActivity launch(String webClientId) {
        return start(webClientId).get();
    }

    /** An account as the sign-in screen returns it; play-services-auth 20.7.0 builds it with zaa. */
    private static GoogleSignInAccount account(String idToken) {
        // Long.MAX_VALUE / 1000 is the largest count of seconds whose value in milliseconds still
        // fits in a long. The account therefore expires far in the future, unlike the 0 used in
        // the cached-account test.
        return account(idToken, Long.MAX_VALUE / 1000);
    }

    private static GoogleSignInAccount account(String idToken, long expirationSecs) {
        return GoogleSignInAccount.zaa("42", idToken, "player@gmail.com", "Player", "Player", "One",
                Uri.EMPTY, expirationSecs, "42", new HashSet<>());
    }

    private void answer(LegacyGoogleSignInActivity activity, int resultCode, Intent data) {
        // Consumes the activity's next for-result request. If the activity started none, request
        // is null and the next line throws.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, resultCode, data);
    }

    @Test
    public void aMissingOrBlankClientIdIsAnError() {
        // A client id made only of spaces counts as blank, and the activity finishes at once.
        assertTrue(launch("  ").isFinishing());
        Intent noId = new Intent(game, LegacyGoogleSignInActivity.class);
        // This activity is built from a bare intent, yet it still reports into results, so the
        // callbacks from the earlier launch call are reached without going through the intent.
        assertTrue(Robolectric.buildActivity(LegacyGoogleSignInActivity.class, noId).setup().get().isFinishing());
        assertEquals(List.of("-1 Web Client ID is required", "-1 Web Client ID is required"), results);
    }

    @Test
    public void theSignInScreensTokenIsReturned() {
        LegacyGoogleSignInActivity activity = launch("1234-web.apps.googleusercontent.com");
        ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
        // On a valid client id, the activity starts the Google sign-in screen for a result right
        // away.
        assertTrue(request.intent.getComponent().getClassName().endsWith("SignInHubActivity"));

        answer(activity, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account("id-token")));
        assertEquals(List.of("success id-token"), results);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aResultWithoutATokenOrAFailedOneIsAnError() {
        answer(launch("web"), Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account(null)));
        answer(launch("web"), Activity.RESULT_OK,
                new Intent().putExtra("googleSignInStatus", new Status(12501, "Sign-in cancelled")));
        answer(launch("web"), Activity.RESULT_CANCELED, null);
        // A missing token gives -1. A failed status gives its code, with a message of the code, a
        // colon and the status text. A cancel with no data gives 8 and an empty text after the
        // colon.
        assertEquals(List.of("-1 No ID token received", "12501 12501: Sign-in cancelled", "8 8: "), results);
    }

    @Test
    public void aRecreatedActivityKeepsItsOneSignInFlow() {
        ActivityController<LegacyGoogleSignInActivity> controller = start("web");
        // The request is captured before recreation so that its result can be delivered to the new
        // instance afterwards.
        ShadowActivity.IntentForResult request = shadowOf(controller.get()).getNextStartedActivityForResult();
        shadowOf(game).clearNextStartedActivities();
        LegacyGoogleSignInActivity recreated = controller.recreate().get();
        // The recreated instance starts no second sign-in screen.
        assertNull(shadowOf(recreated).getNextStartedActivityForResult());

        shadowOf(recreated).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account("id-token")));
        // The result meant for the first instance still reaches the callbacks exactly once.
        assertEquals(List.of("success id-token"), results);
    }

    @Test
    public void aCachedAccountWithATokenSucceedsAtOnceUnlessItHasExpired() {
        // What a finished sign-in leaves for getLastSignedInAccount (play-services-auth 20.7.0's names).
        zbn signedIn = zbn.zbc(game);
        signedIn.zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account("cached-token"));
        try {
            // A cached account that holds a token finishes the activity at once, without showing
            // the sign-in screen.
            assertTrue(launch("web").isFinishing());
            assertEquals(List.of("success cached-token"), results);

            signedIn.zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account("expired-token", 0));
            LegacyGoogleSignInActivity activity = launch("web");
            // An expired cached account is not used. The sign-in screen is started instead, and
            // results stay unchanged.
            assertFalse(activity.isFinishing());
            assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
            assertEquals(List.of("success cached-token"), results);
        } finally {
            signedIn.zbd();
        }
    }

    @Test
    public void backIsACancellation() {
        LegacyGoogleSignInActivity activity = launch("web");
        // Back reports -1 "User cancelled sign-in" and finishes the activity.
        activity.onBackPressed();
        assertEquals(List.of("-1 User cancelled sign-in"), results);
        assertTrue(activity.isFinishing());
    }
}
