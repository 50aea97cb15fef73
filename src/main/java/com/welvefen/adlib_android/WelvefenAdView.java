package com.welvefen.adlib_android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Banner view that fetches ads on a worker thread and swaps them in on the UI thread with a fade
 * or a 3D rotation. It refreshes on a timer while its window is visible. width and height are
 * static, so every instance shares the last computed size.
 */
public final class WelvefenAdView extends RelativeLayout {
    public interface AdListener {
        /**
         * Sent when an ad is successfully received.
         */
        void onReceiveAd(WelvefenAdView adView);

        /**
         * Sent when a fresh ads request fails to receive an ad.
         */
        void onFailedToReceiveAd(WelvefenAdView adView);

        @Deprecated
        void onNewAd();
    }

    /**
     * Set true when a request starts. Every path of the request thread sets it back to false; when
     * an ad is posted, that happens on the UI thread.
     */
    protected boolean requestingFreshAd;

    private static int width; // width of the ads in pixels, capped at 320
    private AdBannerView ad; // track the ads as it rotates
    private boolean isOnScreen = false; // track active state
    /**
     * Stored in milliseconds while the setter takes seconds, e.g. 30 becomes 30000. 0 means no
     * refresh timer.
     */
    private int requestInterval; // time in milliseconds between each new ads
    private Timer timer; // timer for the fresh ads
    private boolean hideWhenNoAd; // whether to hide this ads view when no ad
    // could be received
    private int textColor; // color of the text in ads
    private int backgroundColor; // color of the background in ads
    private AdListener listener; // listener to notify of events
    private static int height = 48; // height of the ads in pixels
    /**
     * Binds to the looper of the thread that first initialises this class. The swap code posts
     * here expecting that to be the UI thread.
     */
    private static Handler uiThreadHandler = new Handler();

    // animation properties
    private static final float ANIMATION_Z_DEPTH_PERCENTAGE = -0.4f;
    /**
     * The fade-in uses a third of this: 700 / 3 = 233 ms with integer division.
     */
    private static final int ANIMATION_DURATION = 700; // milliseconds

    /**
     * XML constructor
     */
    public WelvefenAdView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public WelvefenAdView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        setFocusable(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setClickable(true);

        DisplayMetrics dm = new DisplayMetrics();
        dm = context.getApplicationContext().getResources().getDisplayMetrics();
        width = dm.widthPixels;

        int textColor = 0xFFFFFFFF;
        int backgroundColor = 0;
        String publisherId = null;
        int Market_ID = 1;

        // Publisher id and Market_ID come only from manifest meta-data in this constructor; the
        // XML attributes below do not set them.
        publisherId = getPID(context);
        AdClient.setPublisherId(publisherId);

        Market_ID = getMID(context);
        AdClient.setMediaId(Market_ID);
        // load all of the attributes
        if (attrs != null) {
            // Custom attributes are looked up in the app's own package namespace, so layouts must
            // declare that URI.
            String namespace = "http://schemas.android.com/apk/res/"
                    + context.getPackageName();

            // test mode
            boolean test = attrs.getAttributeBooleanValue(namespace, "testing",
                    false);
            // Test mode is only ever switched on here; a false attribute leaves any earlier
            // setting alone.
            if (test) {
                AdClient.setInTestMode(test);
            }

            // text/background colors
            textColor = attrs.getAttributeUnsignedIntValue(namespace,
                    "textColor", -1);
            // Defaults are -1 (0xFFFFFFFF, opaque white) for text and 0 for background. The
            // setters force full alpha, so 0 ends up as 0xFF000000.
            backgroundColor = attrs.getAttributeUnsignedIntValue(namespace,
                    "backgroundColor", 0);

            // fresh ads
            int freshAdsEvery = attrs.getAttributeIntValue(namespace,
                    "refreshInterval", 30);
            // The attribute is in seconds; the default 30 gives a 30000 ms timer period.
            setRequestInterval(freshAdsEvery);


        }

        // default the remaining properties
        setGoneWithoutAd(true);
        // Without attrs this stays 0xFFFFFFFF.
        setTextColor(textColor);
        setBackgroundColor(backgroundColor);

        // set ourselves accordingly
        if (width < 320) {

        } else {
            // Width is capped at 320 px, e.g. a 480 px screen gives 320 and a 240 px screen keeps
            // 240.
            width = 320;
        }
        // start the Welvefen ads
        AdClient.initialize(context);
        AdClient.startConnectionCheck();
        String pit = AdClient.getScreenSizeCode(context);
        AdClient.setPlacementId(pit);
        String androidId = AdClient.getAndroidId(context);
        AdClient.setUserId(androidId);
        String mbLabel = AdClient.getLanguageCode(context);
        AdClient.setMobileLabel(mbLabel);
        String packageName = context.getPackageName();
        AdClient.setAccessPointName(packageName);
        String modelName = Build.MODEL;
        int mbid = UserAgentConfig.getInstance(context).getValue(modelName);
        AdClient.setMobileId(mbid);
    }

    /**
     * Programmatic constructor: the given id, colors, interval and Market_ID are used instead of
     * manifest meta-data.
     */
    public WelvefenAdView(Context context,String Welvefen_PID, int bg_Color, int txt_Color,
                        boolean isTest, int ad_RefreshInterval, int adviewSize, int Market_ID) {
        super(context, null, 0);
        setFocusable(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setClickable(true);
        if (isTest) {
            AdClient.setInTestMode(isTest);
        }
        DisplayMetrics dm = new DisplayMetrics();
        dm = context.getApplicationContext().getResources().getDisplayMetrics();
        width = dm.widthPixels;

        String publisherId = null;

        publisherId = Welvefen_PID;
        AdClient.setPublisherId(publisherId);
        Log.d("Welvefen SDK", "Your Welvefen_PID is " + publisherId);
        AdClient.setMediaId(Market_ID);
        Log.d("Welvefen SDK", "The Market_ID is set to " + Market_ID);
        setTextColor(txt_Color);
        setBackgroundColor(bg_Color);
        setRequestInterval(ad_RefreshInterval);
        setGoneWithoutAd(true);

        // set ourselves accordingly
        if (width >= 320) {
            width = 320;
        }
        // start the Welvefen ads
        AdClient.initialize(context);
        AdClient.startConnectionCheck();
        String pit = AdClient.getScreenSizeCode(context);
        AdClient.setPlacementId(pit);
        String androidId = AdClient.getAndroidId(context);
        AdClient.setUserId(androidId);
        String mbLabel = AdClient.getLanguageCode(context);
        AdClient.setMobileLabel(mbLabel);
        String packageName = context.getPackageName();
        AdClient.setAccessPointName(packageName);
        String modelName = Build.MODEL;
        int mbid = UserAgentConfig.getInstance(context).getValue(modelName);
        AdClient.setMobileId(mbid);

    }

    /**
     * Returns 1 when the key is absent. It also returns 1 when the app has no meta-data bundle,
     * because the exception from the null metaData is caught and logged.
     */
    private static int getMID(Context context) {
        int Market_ID = 1;

        try
        {
            PackageManager pkgMgr = context.getPackageManager();
            ApplicationInfo appInfo = pkgMgr.getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);

            if (null != appInfo)
            {
                Market_ID = appInfo.metaData.getInt("Market_ID", 1);
                Log.d("Welvefen SDK", "The Market_ID is set to " + Market_ID);
            }
        }
        catch (Exception e)
        {

            Log.e("Welvefen SDK",
                    "Could not read Market_ID meta-data from AndroidManifest.xml.");
        }

        return Market_ID;
    }



    /**
     * Returns null when the key is absent or the app has no meta-data bundle; the exception is
     * caught and logged.
     */
    private static String getPID(Context context) {
        String publisherId = null;
        try
        {

            PackageManager pkgMgr = context.getPackageManager();
            ApplicationInfo appInfo = pkgMgr.getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);

            if (null != appInfo)
            {
                publisherId = appInfo.metaData.getString("Welvefen_PID");
                Log.d("Welvefen SDK", "Welvefen_PID reads from AndroidManifest.xml is " + publisherId);
            }
        }
        catch (Exception e)
        {

            Log.e("Welvefen SDK",
                    "Could not read Welvefen_PID meta-data from AndroidManifest.xml.");

        }
        return publisherId;
    }

    /**
     * Requests a fresh ads if appropriate. (Normally, the WelvefenAdView requests
     * new ads on its own.)
     */

    public void requestFreshAd(final int width1,final int height1) {
        // Uses super.getVisibility() because the overridden getVisibility reports GONE before the
        // first ad when hideWhenNoAd is set. Checking that would block the very first request.
        if (super.getVisibility() != VISIBLE) {
            Log.w("Welvefen SDK",
                    "You have set ads view invisible.  You must call ads view.setVisibility(View.VISIBLE).");
            return;
        }

        // One request at a time: a tick or call while a fetch is still running is dropped, so
        // overlapping fetches never add several banners.
        if (requestingFreshAd) {
            return;
        }
        requestingFreshAd = true;

        // request and load a fresh ads on a background thread
        new Thread() {

            @Override
            public void run()
            {
                try
                {
                    // load the image (as well as updating our click through url)
                    Context context = getContext();
                    // Runs on a worker thread so the fetch stays off the UI thread.
                    final FetchedAd newAd = AdClient.requestAd(context);

                    if (newAd != null)
                    {
                        // first check to see if this is the same ads
                        synchronized(this)
                        {
                            // An ad equal to the current one is dropped, so the view changes only
                            // when the content differs.
                            if ((ad != null) && newAd.equals(ad.getAd()))
                            {
                                requestingFreshAd = false;
                                return;
                            }
                        }

                        // check this before we make any visibility changes
                        final boolean firstAd = (ad == null) ? true : false;

                        // inflate the new ads view
                        final int visibility = WelvefenAdView.super.getVisibility();
                        final AdBannerView newAdContainer = new AdBannerView(
                                newAd, context,
                                false,
                                width1,height1
                        );
                        newAdContainer.setBackgroundColor(getBackgroundColor());
                        newAdContainer.setTextColor(getTextColor());
                        newAdContainer.setVisibility(visibility);
                        // Size comes from the caller; the timer passes the static width and
                        // height, at most 320 × 48.
                        LayoutParams params=new LayoutParams(width1, height1);
                        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        newAdContainer.setLayoutParams(params);

                        // Listener callbacks run on this worker thread, not the UI thread, and
                        // before the banner is added. Their exceptions are logged so the swap
                        // still happens.
                        if (listener != null)
                        {
                            try
                            {
                                listener.onNewAd();
                                listener.onReceiveAd(WelvefenAdView.this);
                            }
                            catch (Exception e)
                            {
                                Log.w("Welvefen SDK", e.toString());
                            }
                        }
                        // handle the tasks that need to be run on the UI thread
                        uiThreadHandler.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    // add the ads
                                    WelvefenAdView.this.addView(newAdContainer);
                                    // if the visibility is set to VISIBLE then tell the ads view
                                    // to start the gif
                                    if (visibility==VISIBLE){

                                        // First ad fades in and sets ad at once. Later ads rotate,
                                        // and ad is replaced only when the rotation ends in
                                        // AdSwapper.
                                        newAdContainer.startGIFShow();
                                    // swap out the ads view and begin fading in the new one
                                        if (firstAd) {
                                        // first ads is like any other
                                            applyFadeIn(newAdContainer);
                                            } else {
                                        // subsequent swaps should be animated
                                            applyRotation(newAdContainer);
                                            }

                                    }
                                    // if the visibility is not set to VISIBLE the don't call start gif on it
                                    else {
                                        // A non-visible banner becomes current without animation
                                        // or a GIF start.
                                        ad = newAdContainer;
                                    }

                                }
                                catch (Exception e)
                                {
                                    Log.e("Welvefen SDK", e.toString());
                                }
                                finally
                                {
                                    // Cleared whether or not the swap threw.
                                    requestingFreshAd = false;
                                }
                            }
                        });
                    }
                    else
                    {
                        // notify of failure
                        if (listener != null)
                        {
                            try
                            {
                                listener.onFailedToReceiveAd(WelvefenAdView.this);
                            }
                            catch (Exception e)
                            {
                                Log.w("Welvefen SDK", e.toString());
                            }
                        }

                        requestingFreshAd = false;
                    }

                }
                catch (Exception e)
                {
                    // Any failure while fetching or building clears the flag without a listener
                    // callback.
                    requestingFreshAd = false;
                }

            }

        }.start();
    }

    /**
     * Get the approximate amount of time between successive calls to
     * {@link #requestFreshAd(int, int)}.
     *
     * @return The rate in seconds. A rate of 0 indicates that the Banner will
     * not attempt to retrieve fresh ads.
     */
    public int getRequestInterval() {
        // Milliseconds to seconds, e.g. 30000 becomes 30.
        int requestIntervalSecs = requestInterval / 1000;
        return requestIntervalSecs;
    }

    /**
     * Set the approximate amount of time between successive calls to
     * requestFreshAd. Set to 0 to disable. If enabled, the interval must be
     * between 20 and 600 seconds.
     */
    public void setRequestInterval(int requestInterval) {
        // Zero or negative disables refresh. Values outside 20..600 are reported through
        // clientError and are still stored if that call returns.
        if (requestInterval <= 0) {
            requestInterval = 0;
        } else if (requestInterval < 20) {
            AdClient.clientError("Fresh ads Interval(" + requestInterval
                    + ") seconds must be >= 20");
        } else if (requestInterval > 600) {
            AdClient.clientError("Fresh ads Interval(" + requestInterval
                    + ") seconds must be <= 600");
        }

        // e.g. 45 seconds becomes 45000 ms.
        int requestIntervalMillisecs = requestInterval * 1000;
        this.requestInterval = requestIntervalMillisecs;
    }

    /**
     * Starts and stops the periodic requestFreshAd depending on the given
     * flag and the request interval.
     */
    private void manageRequestIntervalTimer(boolean enableTimer) {
        // Locks the view so timer creation and cancellation from visibility and detach callbacks
        // don't interleave.
        synchronized (WelvefenAdView.this) {
            // Only one timer exists at a time. The first fetch runs 2000 ms after creation, then
            // every requestInterval ms. A new interval applies only after the timer is cancelled
            // and recreated.
            if (enableTimer && (requestInterval > 0)) {
                if (timer == null) {
                    // create a timer to fetch fresh ads
                    timer = new Timer();
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run()
                        {
                            // Runs on the Timer's thread; each call starts a request thread unless
                            // one is still running.
                            requestFreshAd(width, height);
                        }
                    }, 2000, requestInterval);
                }
            } else if (enableTimer && requestInterval!=0) {
                if (super.getVisibility() == INVISIBLE&& timer != null) {
                    timer.cancel();
                    timer = null;
                }
            }
            else {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
            }
        }
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // An INVISIBLE window leaves the timer as it is; only GONE stops it and VISIBLE starts it.
        if (visibility == GONE) {
            manageRequestIntervalTimer(false);

        } else if (visibility == VISIBLE) {
            manageRequestIntervalTimer(true);

        }
    }

    /**
     * Set the color of the text in the ads. e.g. myAdView.setTextColor(0xFF000000)
     * for black text. The alpha is always forced to full.
     */
    public void setTextColor(int color) {
        // e.g. 0x00FF0000 is stored as 0xFFFF0000.
        this.textColor = color | 0xFF000000; // force alpha to full
        if (ad != null) {
            ad.setTextColor(color);
        }
        invalidate();
    }

    /**
     * Get the color of the text in the ads.
     *
     * @return The color of the text in the ads in the format
     * ARGB, where the most significant byte is the alpha value.
     */
    public int getTextColor() {
        return textColor;
    }

    /**
     * Set the color of the background in the ads. e.g. myAdView.setBackgroundColor(0xFF000000)
     * for black background. The alpha is always forced to full.
     */
    @Override
    public void setBackgroundColor(int color) {
        // super is not called, so the colour is only stored and passed to the current banner.
        // Stored value example: 0 becomes 0xFF000000.
        this.backgroundColor = color | 0xFF000000; // force alpha to full
        if (ad != null) {
            ad.setBackgroundColor(color);
        }
        invalidate();
    }

    /**
     * Get the color of the background in the ads.
     *
     * @return The color of the background in the ads in the format ARGB, where
     * the most significant byte is the alpha value.
     */
    public int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * If set to true, then the view will be GONE unless an ads has been
     * retrieved. If set to false, then the view will always be VISIBLE (though
     * it may render blank until the first ads is retrieved).
     */
    public void setGoneWithoutAd(boolean hideWhenNoAd) {
        this.hideWhenNoAd = hideWhenNoAd;
    }

    /**
     * Returns true if the ads view will be GONE unless and ads has been
     * retrieved or false if the ads view will always be VISIBLE (though it may
     * render blank until the first ads is retrieved).
     */
    public boolean isGoneWithoutAd() {
        return hideWhenNoAd;
    }

    /**
     * Applies the visibility to all child views and drops the current ads
     * when the view is no longer visible.
     */
    @Override
    public void setVisibility(int visibility) {
        // No-op when visibility is unchanged. On anything but VISIBLE the current banner is
        // stopped, removed and recycled. hasAd() then turns false, and with hideWhenNoAd
        // getVisibility reports GONE until a new ad arrives.
        int originalVisiblity = super.getVisibility();
        if(originalVisiblity != visibility) {
            synchronized(WelvefenAdView.this)
            {
                int children = getChildCount();
                for (int i=0;i<children;i++){
                    View child=getChildAt(i);
                    child.setVisibility(visibility);
                }
                super.setVisibility(visibility);
                if (visibility != VISIBLE && ad != null) {
                    ad.stopGIFShow();
                    removeView(ad);
                    ad.recycleAll();
                    ad = null;
                    invalidate();
                }
            }
        }
    }

    /**
     * Returns GONE if hideWhenNoAd is set and no ads has been retrieved,
     * otherwise the actual visibility.
     */
    @Override
    public int getVisibility() {
        // e.g. hideWhenNoAd true and no ad gives GONE even while super reports VISIBLE.
        return hideWhenNoAd && !hasAd() ? GONE : super
                .getVisibility();
    }

    /**
     * Set listener interested in receiving notifications from the adView. Can be
     * set to null to stop sending notifications.
     *
     * @see AdListener
     */
    public void setListener(AdListener listener) {
        synchronized(WelvefenAdView.this)
        {
            this.listener = listener;
        }
    }

    /**
     * @return Return whether an ads has been retrieved or not
     */
    public boolean hasAd() {
        return ad != null;
    }

    /**
     * Handle a measure request. Keeps the measured width and uses the fixed
     * ads height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // calculate the dimensions
        final int width1 = getMeasuredWidth();
        // Height is always 48 px, whatever heightMeasureSpec asked for.
        setMeasuredDimension(width1, height);
    }

    /**
     * Marks the view as on screen when it is added to the window.
     */
    @Override
    protected void onAttachedToWindow()
    {
        // isOnScreen gates the fade-in animation.
        isOnScreen = true;

        super.onAttachedToWindow();
    }

    /**
     * Automatically stops requesting Fresh ads when the view is detached from
     * the window.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        // stop requesting Fresh ads
        isOnScreen = false;
        // Stops future fetches only; a request thread already running still completes.
        manageRequestIntervalTimer(false);

        super.onDetachedFromWindow();
    }

    /**
     * Fades in the new ads.
     */
    private void applyFadeIn(AdBannerView newAd) {

        // Stops the previous banner's GIF before it stops being the current ad.
        if (ad!=null) {
            ad.stopGIFShow();
        }
        ad = newAd;
        // fade in the new view
        if (isOnScreen) // make sure we don't animate if the view isn't on screen
        {
            // apply a fade-in animation
            AlphaAnimation aa = new AlphaAnimation(0, 1);
            aa.setDuration(ANIMATION_DURATION / 3);
            aa.startNow();
            aa.setFillAfter(true);
            aa.setInterpolator(new AccelerateInterpolator());
            startAnimation(aa);
        }
    }

    /**
     * Removes the old ads and rotates in the new one.
     */
    private final class AdSwapper implements Runnable {
        private AdBannerView oldAd;
        private AdBannerView newAd;

        /**
         * Animates the new ads and removes the old one.
         *
         * @param newAd The ads that will replace the old one.
         */
        public AdSwapper(AdBannerView newAd) {
            this.newAd = newAd;
        }

        @Override
        public void run()
        {
            // grab the ads view
            oldAd = ad;
            if (oldAd != null)
            {
                oldAd.setVisibility(GONE);
                oldAd.stopGIFShow();

            }
            newAd.setVisibility(VISIBLE);

            // determine the center of the banner
            final float centerX = getWidth() / 2.0f;
            final float centerY = getHeight() / 2.0f;
            // e.g. a width of 320 gives a depth of -128.
            final float zDepth = getWidth() * ANIMATION_Z_DEPTH_PERCENTAGE;

            // create a rotation based on Z axis
            final Rotate3dAnimation rotation =
                    new Rotate3dAnimation(90, 0, centerX, centerY, zDepth, false);
            rotation.setDuration(ANIMATION_DURATION);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());
            rotation.setAnimationListener(new Animation.AnimationListener()
            {

                @Override
                public void onAnimationStart(Animation animation)
                {
                }

                @Override
                public void onAnimationRepeat(Animation animation)
                {
                }

                @Override
                public void onAnimationEnd(Animation animation)
                {
                    if (oldAd != null)
                    {
                        removeView(oldAd);
                        oldAd.recycleAll();
                        oldAd = null;
                    }

                    // keep the new ads
                    ad = newAd;
                }

            });

            startAnimation(rotation); // start the animation
        }

    }

    /**
     * Swaps out the ads and runs a fancy animation to switch them.
     *
     * @param newAd The new ads to swap in.
     */
    private void applyRotation(final AdBannerView newAd)
    {
        // Hidden until AdSwapper shows it after the old banner has rotated out.
        newAd.setVisibility(GONE);
        // determine the center of the banner
        final float centerX = getWidth() / 2.0f;
        final float centerY = getHeight() / 2.0f;
        final float zDepth = getWidth() * ANIMATION_Z_DEPTH_PERCENTAGE;

        // create the animation
        final Rotate3dAnimation rotationOut = new Rotate3dAnimation(0, -90, centerX, centerY, zDepth, true);
        rotationOut.setDuration(ANIMATION_DURATION);
        rotationOut.setFillAfter(true);
        rotationOut.setInterpolator(new AccelerateInterpolator());
        rotationOut.setAnimationListener(new Animation.AnimationListener()
        {

            @Override
            public void onAnimationStart(Animation animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Posted rather than run inline, so the swap starts after this end callback
                // returns.
                post(new AdSwapper(newAd));
            }

        });

        startAnimation(rotationOut);
    }
}
