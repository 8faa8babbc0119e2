/*
 * Checks that GoogleSignInLauncher sends either a Google ID token or a single failure message to a
 * named Unity object, reading what was sent from the "Unity" log that the UnityPlayer stub's
 * UnitySendMessage writes. Before each test, the app is started through Start.launch and the
 * framework credential service is removed, so androidx.credentials turns to a provider declared in
 * the app's manifest. Some tests keep the app's own provider, which answers from the accounts in
 * AccountManager. Others call useTestProvider, which swaps TestProvider in so the test decides
 * each answer and can inspect the options the launcher asked for, in order.
 */
package co.vallalor.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.CancellationSignal;
import android.os.Looper;
import android.util.Base64;

import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.PasswordCredential;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.NoCredentialException;

import com.google.android.libraries.identity.googleid.GetGoogleIdOption;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import com.vallalor.braintest3.Start;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Function;

@RunWith(RobolectricTestRunner.class)
public class GoogleSignInLauncherTest {

    /**
     * Passed to the launcher as the server client id; the tests expect it back both in the token's
     * aud claim and in each option the launcher builds.
     */
    private static final String CLIENT_ID = "1234-web.apps.googleusercontent.com";

    /** Answers in place of the sign-in service, as each test tells it. */
    public static class TestProvider implements CredentialProvider {
        /**
         * Static because androidx.credentials creates the provider itself, from the class name in
         * the service meta-data and a Context-only constructor, so a test can reach it only
         * through static fields.
         */
        static Function<CredentialOption, Object> answer;
        /**
         * Keeps the options in the order they were asked, across launches; startGame clears it so
         * counts start at zero in each test.
         */
        static final List<CredentialOption> asked = new ArrayList<>();

        public TestProvider(Context context) {
        }

        /**
         * The library checks this before it uses a provider it has loaded, so returning false
         * would leave the request without an answer from here.
         */
        @Override public boolean isAvailableOnDevice() {
            return true;
        }

        @Override public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal signal,
                Executor executor, CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
            // Only the first option is recorded; the launcher sends one option per request, as the
            // two entries checked at the end of the button-flow test show.
            CredentialOption option = request.getCredentialOptions().get(0);
            asked.add(option);
            // The answer is computed at once and delivered on the given executor. An exception
            // goes to onError and anything else is cast to a response, so an answer of another
            // type would throw ClassCastException inside the executor.
            Object result = answer.apply(option);
            executor.execute(() -> {
                if (result instanceof GetCredentialException) callback.onError((GetCredentialException) result);
                else callback.onResult((GetCredentialResponse) result);
            });
        }

        @Override public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal signal,
                Executor executor, CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        }

        @Override public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal signal,
                Executor executor, CredentialManagerCallback<Void, ClearCredentialException> callback) {
        }
    }

    private Activity activity;

    @Before
    public void startGame() throws Exception {
        activity = Start.launch().get();
        Start.removeCredentialService(activity);
        TestProvider.asked.clear();
    }

    /**
     * Assumes the first service in the app's package info is the credential provider declaration.
     * Its provider key is pointed at TestProvider and the service is registered again, so the
     * library's next lookup loads TestProvider.
     */
    private void useTestProvider(Function<CredentialOption, Object> answer) throws Exception {
        TestProvider.answer = answer;
        ServiceInfo service = activity.getPackageManager().getPackageInfo(activity.getPackageName(),
                PackageManager.GET_SERVICES | PackageManager.GET_META_DATA).services[0];
        service.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", TestProvider.class.getName());
        shadowOf(activity.getPackageManager()).addOrUpdateService(service);
    }

    /**
     * Idling the main looper runs the callbacks that the launcher posts. Every "Unity" log line of
     * the test is returned, including those from earlier calls, which is why a test that signs in
     * twice clears ShadowLog in between.
     */
    private List<String> signIn(String unityObject) {
        GoogleSignInLauncher.launch(activity, CLIENT_ID, unityObject);
        shadowOf(Looper.getMainLooper()).idle();
        List<String> sent = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) sent.add(item.msg);
        return sent;
    }

    private static GetCredentialResponse googleIdToken(String token) {
        return new GetCredentialResponse(new GoogleIdTokenCredential.Builder().setId("a@b.c").setIdToken(token).build());
    }

    @Test
    public void theTokenOfTheDeviceAccountReachesTheNamedUnityObject() throws Exception {
        // No test provider is set here, so the app's own provider answers from this account.
        shadowOf(AccountManager.get(activity)).addAccount(new Account("player@gmail.com", "com.google"));

        List<String> sent = signIn("LoginBridge");

        assertEquals(1, sent.size());
        String prefix = "LoginBridge.OnGoogleSignInSuccess(";
        assertTrue(sent.get(0), sent.get(0).startsWith(prefix));
        // The token is the text between the prefix and the closing parenthesis.
        String token = sent.get(0).substring(prefix.length(), sent.get(0).length() - 1);
        // split takes a regex, so the dot is escaped. Index 1 is the JWT payload, which is
        // base64url-encoded JSON.
        JSONObject claims = new JSONObject(new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE)));
        assertEquals(CLIENT_ID, claims.getString("aud"));
        assertEquals("player@gmail.com", claims.getString("email"));
        assertTrue(claims.getString("nonce").matches("[0-9a-f]{64}"));
    }

    @Test
    public void whenTheAccountListFailsTheButtonFlowIsAskedAndItsTokenSent() throws Exception {
        // The first request, for a GetGoogleIdOption, fails with NoCredentialException; every
        // other option gets a token. This forces the launcher onto the button flow.
        useTestProvider(option -> option instanceof GetGoogleIdOption
                ? new NoCredentialException("none") : googleIdToken("button-token"));

        assertEquals(List.of("UnityGoogleSignInBridge.OnGoogleSignInSuccess(button-token)"),
                signIn("UnityGoogleSignInBridge"));

        GetGoogleIdOption first = (GetGoogleIdOption) TestProvider.asked.get(0);
        assertFalse(first.getFilterByAuthorizedAccounts());
        assertFalse(first.getAutoSelectEnabled());
        assertEquals(CLIENT_ID, first.getServerClientId());
        assertTrue(first.getNonce().matches("[0-9a-f]{64}"));
        GetSignInWithGoogleOption second = (GetSignInWithGoogleOption) TestProvider.asked.get(1);
        assertEquals(CLIENT_ID, second.getServerClientId());
        // Exactly two requests: one that failed, then the button flow that succeeded, with no
        // further retry.
        assertEquals(2, TestProvider.asked.size());
    }

    @Test
    public void whenBothRequestsFailUnityGetsOneFailureWithTheErrorsMessage() throws Exception {
        // With no account on the device and no test provider, both requests fail. Unity gets one
        // failure carrying the provider's exception message.
        assertEquals(List.of("Bridge.OnGoogleSignInFailed(No Google account on this device)"), signIn("Bridge"));

        ShadowLog.clear();
        useTestProvider(option -> new NoCredentialException());
        // An exception with no message falls back to the text "Sign-in failed".
        assertEquals(List.of("Bridge.OnGoogleSignInFailed(Sign-in failed)"), signIn("Bridge"));
    }

    @Test
    public void aCredentialOfAnotherTypeIsAFailure() throws Exception {
        useTestProvider(option -> new GetCredentialResponse(new PasswordCredential("player", "secret")));

        assertEquals(List.of("Bridge.OnGoogleSignInFailed(Unexpected or unrecognized credential type)"),
                signIn("Bridge"));
        // A response holding a credential of another type fails at once, and the button flow is
        // never asked.
        assertEquals(1, TestProvider.asked.size());
    }
}
