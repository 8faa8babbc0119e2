/*
 * Registered at process start by the Init provider, a callbacks instance acts only on
 * UnityPlayerActivity instances. On start it marks the activity's content frame, gives it a wood
 * background when that drawable exists, and sizes the frame's first child (the game view) to a 3:4
 * portrait box whenever the frame is wider than that. It refits on size changes and inset
 * dispatch. orientationFor stores the game's requested orientation per activity and allows free
 * rotation on large displays; askAgain re-requests that stored value on resume and after each
 * resize.
 */
package com.vallalor.braintest3.largescreen;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayerActivity;

import java.util.Map;
import java.util.WeakHashMap;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public final class LargeScreenPillarbox implements Application.ActivityLifecycleCallbacks {

    /**
     * Compared against the display's short side in dp, so a 600 dp short side already counts as
     * large.
     */
    private static final int LARGE_SCREEN_DP = 600;

    /**
     * Width divided by height is 0.75; a container wider than this ratio gets side bars.
     */
    private static final float WIDEST_PORTRAIT = 3f / 4f;

    /**
     * View tag key on the content frame, which marks it as installed so repeated starts add no
     * second set of listeners.
     */
    private static final int TAG_KEY = 2136777184;

    private static boolean isGame(Activity a) {
        return a instanceof UnityPlayerActivity;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (!isGame(activity)) return;
        activity.setRequestedOrientation(activity.getRequestedOrientation());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (!isGame(activity)) return;
        // Runs on every start, but install leaves an already tagged frame alone.
        install(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!isGame(activity)) return;
        // Has no effect until orientationFor has stored a value for this activity.
        askAgain(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Weak keys let finished activities drop out of the map without any removal in
     * onActivityDestroyed.
     */
    private static final Map<Activity, Integer> unityOrientation = new WeakHashMap<>();

    // Remembers the orientation the game asked for; large displays may rotate freely.
    public static int orientationFor(Activity activity, int unityO) {
        unityOrientation.put(activity, unityO);
        // Example: a short side of 800 dp returns FULL_USER, and 411 dp returns unityO unchanged.
        // Either way, unityO is what askAgain re-requests later.
        return isLargeDisplay(activity) ? ActivityInfo.SCREEN_ORIENTATION_FULL_USER : unityO;
    }

    private static void askAgain(Activity activity) {
        Integer unityO = unityOrientation.get(activity);
        if (unityO != null) activity.setRequestedOrientation(unityO);
    }

    private static boolean isLargeDisplay(Activity activity) {
        return displayShortSideDp(activity) >= LARGE_SCREEN_DP;
    }

    /**
     * On API 30 and up this uses maximum window metrics, and before that the real display size, so
     * the current window size does not lower the result. Example: 1600 px at density 2.0 gives 800
     * dp.
     */
    private static float displayShortSideDp(Activity activity) {
        final float density = activity.getResources().getDisplayMetrics().density;
        final int shortSidePx;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Rect bounds = activity.getWindowManager()
                    .getMaximumWindowMetrics().getBounds();
            shortSidePx = Math.min(bounds.width(), bounds.height());
        } else {
            @SuppressWarnings("deprecation")
            Display d = activity.getWindowManager().getDefaultDisplay();
            Point p = new Point();
            d.getRealSize(p);
            shortSidePx = Math.min(p.x, p.y);
        }
        return shortSidePx / density;
    }

    private static void install(Activity activity) {
        final ViewGroup content = activity.findViewById(android.R.id.content);
        // Leaves the frame untagged when it has no child yet, so a later start can still install.
        if (content == null || content.getChildCount() == 0) return;
        if (content.getTag(TAG_KEY) != null) return;
        // Captured once, so every later fit resizes this same child.
        final View game = content.getChildAt(0);
        content.setTag(TAG_KEY, Boolean.TRUE);

        Drawable wood = WoodDrawable.create(activity.getResources(), activity.getPackageName());
        if (wood != null) content.setBackground(wood);

        content.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only width or height changes trigger a refit, not pure moves. Posting applies
                // the new layout params after the current layout pass instead of inside it.
                if ((right - left) != (oldRight - oldLeft)
                        || (bottom - top) != (oldBottom - oldTop)) {
                    content.post(new Runnable() {
                        @Override public void run() {
                            fit(content, game);
                            askAgain(activity);
                        }
                    });
                }
            }
        });

        content.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
                // Insets can change the clearance without resizing the frame, so fit reruns here
                // too. Returning the view's own result keeps normal inset handling.
                content.post(new Runnable() { @Override public void run() { fit(content, game); } });
                return v.onApplyWindowInsets(insets);
            }
        });

        // Does nothing while the frame is still unmeasured; the listeners then fit it once it has
        // a size.
        fit(content, game);
    }

    // Pillarboxes the game view to a portrait aspect when the container is wider than that.
    private static void fit(ViewGroup c, View game) {
        final int w = c.getWidth(), h = c.getHeight();
        if (w <= 0 || h <= 0) return;

        int width = MATCH_PARENT, height = MATCH_PARENT, gravity = Gravity.CENTER;
        // Pillarboxing starts once width exceeds three quarters of height. Example: a 2000×1200
        // container with a 48 px clearance gets a game view 864×1152, centred at the top;
        // otherwise MATCH_PARENT fills both axes.
        if (w > h * WIDEST_PORTRAIT) {
            height = h - bannerClearance(c);
            width = Math.round(height * WIDEST_PORTRAIT);
            gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        }

        ViewGroup.LayoutParams p = game.getLayoutParams();
        // Params that are not FrameLayout params are replaced by fresh ones, whose values are
        // overwritten below.
        FrameLayout.LayoutParams flp =
                (p instanceof FrameLayout.LayoutParams) ? (FrameLayout.LayoutParams) p
                        : new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        // Skips setLayoutParams when nothing changed, so no new layout is requested needlessly.
        if (flp.width != width || flp.height != height || flp.gravity != gravity) {
            flp.width = width;
            flp.height = height;
            flp.gravity = gravity;
            game.setLayoutParams(flp);
        }
    }

    /**
     * Returns the larger of the bottom navigation bar inset and the largest cutout safe inset on
     * any side, or 0 before insets exist. Example: a 48 px bar and an 80 px top cutout give 80.
     */
    private static int bannerClearance(View v) {
        WindowInsets ins = v.getRootWindowInsets();
        if (ins == null) return 0;
        int bar = 0;
        // Below API 35 the bar term stays 0, and only the cutout counts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            bar = ins.getInsets(WindowInsets.Type.navigationBars()).bottom;
        }
        int cut = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && ins.getDisplayCutout() != null) {
            DisplayCutout dc = ins.getDisplayCutout();
            cut = Math.max(Math.max(dc.getSafeInsetTop(), dc.getSafeInsetBottom()),
                    Math.max(dc.getSafeInsetLeft(), dc.getSafeInsetRight()));
        }
        return Math.max(bar, cut);
    }

    // Background filling the side bars with a mirrored, height-scaled wood texture.
    private static final class WoodDrawable extends Drawable {
        private final Bitmap bitmap;
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Matrix matrix = new Matrix();

        private WoodDrawable(Bitmap b) {
            bitmap = b;
            // Mirroring repeats the texture sideways without seams, and clamping handles the
            // vertical axis, which is scaled to fit exactly.
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.MIRROR,
                    Shader.TileMode.CLAMP));
        }

        static Drawable create(Resources res, String pkg) {
            // Looked up by name at runtime; an id of 0 means the drawable is absent, and install
            // then keeps the frame's existing background.
            int id = res.getIdentifier("bt3_side_wood", "drawable", pkg);
            if (id == 0) return null;
            Bitmap b = BitmapFactory.decodeResource(res, id);
            return (b == null) ? null : new WoodDrawable(b);
        }

        @Override protected void onBoundsChange(Rect r) {
            // Scales the bitmap's height to the bounds height, and moves the tile origin to the
            // horizontal centre so the mirrored pattern is symmetric about the middle. Example: a
            // 256 px bitmap in 1200 px bounds gives a scale of about 4.69.
            float s = (float) r.height() / bitmap.getHeight();
            matrix.setScale(s, s);
            matrix.postTranslate(r.centerX(), r.top);
            paint.getShader().setLocalMatrix(matrix);
        }
        @Override public void draw(Canvas c) { c.drawRect(getBounds(), paint); }
        @Override public void setAlpha(int a) { paint.setAlpha(a); }
        @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }
        /**
         * Reported opaque whatever alpha has been set.
         */
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    /**
     * Content provider used only for onCreate, which the platform calls at process start before
     * Application.onCreate. Its data methods return null or 0.
     */
    public static final class Init extends ContentProvider {
        @Override public boolean onCreate() {
            Context ctx = getContext();
            // Registers only when the application context really is an Application; otherwise
            // nothing is installed.
            if (ctx != null && ctx.getApplicationContext() instanceof Application) {
                ((Application) ctx.getApplicationContext())
                        .registerActivityLifecycleCallbacks(new LargeScreenPillarbox());
            }
            return true;
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }
}
