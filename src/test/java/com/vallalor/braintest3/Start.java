/*
 * Helpers and a runnable test that start the app on Robolectric the way a device would. Other
 * tests use launch and removeCredentialService from here. launch first creates the large-screen
 * content provider that Robolectric leaves out. It then builds whichever activity the package's
 * launch intent names, and idles the main looper. The start test prints the content size, the game
 * view's bounds and layout params, the background and the requested orientation. If a web client
 * id is given, it then runs Google sign-in and prints each message sent to Unity.
 */
package com.vallalor.braintest3;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import co.vallalor.google.GoogleSignInLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadow.api.Shadow;

/**
 * Starts the app on Robolectric, doing the host's part and no more:
 * mvn test -Dtest=Start [-Dqualifiers=…] [-DwebClientId=… [-Daccount=…]]
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** Android creates the manifest's providers when the app starts; Robolectric does not. */
    private static void installProvider(String authority) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Gives null for an authority that no provider declares, and the next line then throws
        // NullPointerException.
        ProviderInfo info = app.getPackageManager().resolveContentProvider(authority, 0);
        // Loads the class named in the declaration; asSubclass throws if it is not a
        // ContentProvider. create(info) attaches the declared info, including its authority.
        Robolectric.buildContentProvider(Class.forName(info.name).asSubclass(android.content.ContentProvider.class))
                .create(info);
    }

    /** Starts the launcher activity, as the device's home screen does. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        installProvider("com.vallalor.braintest3.largescreen");
        // The class is taken from the manifest's launch intent rather than named here, so these
        // tests follow whatever activity the manifest declares.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        // Runs work posted to the main thread during setup, so callers can measure views right
        // after this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    /** Robolectric's framework credential service never answers: the device has none here. */
    public static void removeCredentialService(Activity activity) {
        ShadowContextImpl context = Shadow.extract(activity.getBaseContext());
        // Afterwards this context returns no credential service, so androidx.credentials turns to
        // the providers in the app's manifest.
        context.removeSystemService(Context.CREDENTIAL_SERVICE);
    }

    @Test
    public void start() throws Exception {
        // By default, a 1280 by 800 dp landscape screen at mdpi, where one dp is one pixel.
        RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers", "w1280dp-h800dp-land-mdpi"));
        Activity activity = launch().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        View game = content.getChildAt(0);
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) game.getLayoutParams();
        System.out.println("container " + content.getWidth() + "x" + content.getHeight()
                + ", game view " + game.getWidth() + "x" + game.getHeight() + " at " + game.getLeft() + "," + game.getTop()
                + " (layout params " + p.width + "x" + p.height + ", gravity 0x" + Integer.toHexString(p.gravity) + ")");
        System.out.println("content background " + content.getBackground());
        System.out.println("requested orientation " + activity.getRequestedOrientation());

        String webClientId = System.getProperty("webClientId");
        // Without a web client id, the run ends after the layout report.
        if (webClientId == null) return;
        removeCredentialService(activity);
        String account = System.getProperty("account");
        // The account is optional. Without one, the app's own provider finds no Google account and
        // Unity receives a failure.
        if (account != null) {
            shadowOf(AccountManager.get(activity)).addAccount(new Account(account, "com.google"));
        }
        GoogleSignInLauncher.launch(activity, webClientId, "UnityGoogleSignInBridge");
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("UnitySendMessage " + item.msg);
        }
    }
}
