/*
 * Shows one ad banner at a time in a single static PopupWindow placed over a caller's parent view,
 * and refreshes it on a timer. Either show overload dismisses any earlier popup and stores
 * position, size and text color in static fields. It then configures AdClient, starts one ad
 * request and sets up the refresh timer. requestFreshAd fetches on a worker thread and builds and
 * shows the popup through a Handler on the thread that created it. close dismisses the popup at
 * once and again after 8 seconds, so show must run before the timer, close or the getters have
 * anything to work on.
 */
package com.welvefen.adlib_android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public final class ImpressionAdView extends PopupWindow {
	/**
	 * Created lazily by the first requestFreshAd call, on that caller's thread, so that call must
	 * come from a thread with a Looper; every later popup build is posted here.
	 */
	static Handler uiThreadHandler;
	static RelativeLayout frame;
	static ImageButton button;
	static BitmapDrawable closebmp = null;
	static ImpressionAdView adView;
	private static int y_location = 0;
	private static int x_location = 0;
	private static int height = 48;
	private static int width;
	private static Context context;
	private static int freshInterval;
	private static Timer freshTimer;
	/**
	 * Bound to the thread that initializes the class, and used only by close for the delayed
	 * dismiss.
	 */
	private static Handler handler = new Handler();
	private static View parentView;
	private static int textColor;

	/**
	 * Takes the publisher id and market id directly, where the other overload reads them from
	 * manifest meta-data. The popup must exist before setFreshAdInterval, because the timer code
	 * locks on adView.
	 */
	public static void show(Context context, String Welvefen_PID, View parent,
			int x_location, int y_location, int ht, int textColor,
			boolean isTesting, int freshintval, int Market_ID) {

		if (parent == null) {
			AdClient
					.clientError("The parent view that you add is null,please check whether the parent view is initialized or is a real view.");
		}
		DisplayMetrics dm = new DisplayMetrics();
		dm = context.getApplicationContext().getResources()
				.getDisplayMetrics();
		width = dm.widthPixels;

		// Width is the display width capped at 320 pixels: a 480-pixel screen gives 320, while a
		// 240-pixel screen keeps 240.
		if (width >= 320)
			width = 320;

		// A popup still shown from an earlier call is dismissed before it is replaced.
		if (adView != null)
			adView.dismiss();
		// freshAdAtTime synchronizes on this object, so it must be assigned before any timer
		// change.
		adView = new ImpressionAdView(context);
		adView.setAnimationStyle(android.R.style.Animation_Dialog);

		setContext(context);
		setX_location(x_location);
		setY_location(y_location);
		setWh(width);
		setHt(ht);
		AdClient.initialize(context);

		AdClient.setPublisherId(Welvefen_PID);
		Log.d("Welvefen SDK", "Your Welvefen_PID is " + Welvefen_PID);
		AdClient.setInTestMode(isTesting);

		AdClient.setMediaId(Market_ID);
		Log.d("Welvefen SDK", "The Market_ID is set to " + Market_ID);
		setTextColor(textColor);
		setParentView(parent);
		requestFreshAd(context);
		setFreshAdInterval(freshintval);

		try {
			// The close-button image is read from assets once and cached in a static field for
			// later calls. An IOException leaves it null, and the button then has no background
			// image.
			if (closebmp == null)
				try (InputStream in = getContext().getAssets().open("btn.png")) {
					closebmp = new BitmapDrawable(BitmapFactory.decodeStream(in));
				}
		} catch (IOException e) {
		}

		// Device details are passed to AdClient: screen size code as placement id, Android id as
		// user id, language code, package name, and a number looked up from the device model.
		String PID = AdClient.getScreenSizeCode(context);
		AdClient.setPlacementId(PID);

		String andid = AdClient.getAndroidId(context);
		AdClient.setUserId(andid);

		String lang = AdClient.getLanguageCode(context);
		AdClient.setMobileLabel(lang);

		String pckname = context.getPackageName();
		AdClient.setAccessPointName(pckname);

		UserAgentConfig config = UserAgentConfig.getInstance(context);
		int s = config.getValue(android.os.Build.MODEL);
		AdClient.setMobileId(s);

	}

	/**
	 * Same flow as the other overload, but the publisher id and market id come from the
	 * application's manifest meta-data through getPID and getMID.
	 */
	public static void show(Context context, View parent, int x_location,
			int y_location, int ht, int textColor, boolean isTesting,
			int freshintval) {

		if (parent == null) {
			AdClient
					.clientError("The parent view that you add is null,please check whether the parent view is initialized or is a real view.");
		}
		DisplayMetrics dm = new DisplayMetrics();
		dm = context.getApplicationContext().getResources()
				.getDisplayMetrics();
		width = dm.widthPixels;

		if (width >= 320)
			width = 320;

		// A popup still shown from an earlier call is dismissed before it is replaced.
		if (adView != null)
			adView.dismiss();
		adView = new ImpressionAdView(context);
		adView.setAnimationStyle(android.R.style.Animation_Dialog);

		setContext(context);
		setX_location(x_location);
		setY_location(y_location);
		setWh(width);
		setHt(ht);
		AdClient.initialize(context);

		// This is null when the manifest has no Welvefen_PID meta-data or it cannot be read.
		String Welvefen_PID = getPID(context);
		AdClient.setPublisherId(Welvefen_PID);
		// Falls back to 1 when the Market_ID meta-data is missing or cannot be read.
		int Market_ID = getMID(context);
		AdClient.setMediaId(Market_ID);
		AdClient.setInTestMode(isTesting);

		setTextColor(textColor);
		setParentView(parent);
		requestFreshAd(context);
		setFreshAdInterval(freshintval);

		try {
			if (closebmp == null)
				try (InputStream in = getContext().getAssets().open("btn.png")) {
					closebmp = new BitmapDrawable(BitmapFactory.decodeStream(in));
				}
		} catch (IOException e) {
		}

		String PID = AdClient.getScreenSizeCode(context);
		AdClient.setPlacementId(PID);

		String andid = AdClient.getAndroidId(context);
		AdClient.setUserId(andid);

		String lang = AdClient.getLanguageCode(context);
		AdClient.setMobileLabel(lang);

		String pckname = context.getPackageName();
		AdClient.setAccessPointName(pckname);

		UserAgentConfig config = UserAgentConfig.getInstance(context);
		int s = config.getValue(android.os.Build.MODEL);
		AdClient.setMobileId(s);
	}

	/**
	 * Reads the integer meta-data "Market_ID" and defaults to 1. The broad catch also covers a
	 * null metaData bundle, which Android returns when the manifest declares no meta-data.
	 */
	private static int getMID(Context context) {
		int MID = 1;
		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = packageManager
					.getApplicationInfo(context.getPackageName(),
							android.content.pm.PackageManager.GET_META_DATA);
			if (applicationInfo != null) {
				MID = applicationInfo.metaData.getInt("Market_ID", 1);
				Log.d("Welvefen SDK", "The Market_ID is set to " + MID);
			}
		} catch (Exception e) {
			Log.e("Welvefen SDK",
					"Could not read Market_ID meta-data from AndroidManifest.xml.");
		}
		return MID;
	}

	/**
	 * Reads the string meta-data "Welvefen_PID". It returns null when the key is absent or any
	 * exception occurs, and only logs the failure.
	 */
	private static String getPID(Context context) {
		String PID = null;
		try {
			PackageManager packageManager = context.getPackageManager();
			ApplicationInfo applicationInfo = packageManager
					.getApplicationInfo(context.getPackageName(),
							android.content.pm.PackageManager.GET_META_DATA);
			if (applicationInfo != null) {
				PID = applicationInfo.metaData.getString("Welvefen_PID");
				Log.d("Welvefen SDK", "Welvefen_PID reads from AndroidManifest.xml is "
								+ PID);
			}
		} catch (Exception e) {
			Log.e("Welvefen SDK","Could not read Welvefen_PID meta-data from AndroidManifest.xml.");
		}
		return PID;
	}

	/**
	 * A value of zero or less turns refreshing off. Values outside 20 to 600 seconds are reported
	 * through AdClient.clientError but are not clamped here, so 10 still gives a 10000 ms period.
	 */
	private static void setFreshAdInterval(int secs) {

		if (secs <= 0) {
			secs = 0;
		} else {
			final int mins = 20;
			final int maxs = 600;
			if (secs < mins) {
				AdClient.clientError("AdView.setRequestInterval(" + secs
						+ ") seconds must be >= " + mins);
			} else if (secs > maxs) {
				AdClient.clientError("AdView.setRequestInterval(" + secs
						+ ") seconds must be <= " + maxs);
			}
		}

		// Seconds become the timer period in milliseconds, so 30 gives 30000. A running timer is
		// cancelled first, so a new interval takes effect.
		freshAdAtTime(false);
		freshInterval = secs * 1000;
		if (freshInterval == 0) {
			freshAdAtTime(false);
		} else {
			freshAdAtTime(true);
		}

	}

	/**
	 * Keeps at most one timer. Passing true while a timer exists leaves it running, and passing
	 * false cancels and clears it. The lock on adView throws if show has not yet created the
	 * popup.
	 */
	private static void freshAdAtTime(boolean fresh) {
		synchronized (adView) {
			// The first run comes 2000 ms after scheduling, and later runs every freshInterval ms.
			if (fresh && freshInterval > 0) {
				if (freshTimer == null) {

					freshTimer = new Timer();
					freshTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							// A new ad is requested only while the parent view is on screen and no
							// ad popup is currently showing.
							if (getParentView().isShown()
									&& !adView.isShowing())
								requestFreshAd(getContext());
						}
					}, 2000, freshInterval);
				}
			} else if (!fresh || freshInterval == 0) {
				if (freshTimer != null) {
					freshTimer.cancel();
					freshTimer = null;
				}
			}
		}
	}

	/**
	 * The network request and the banner construction run on a new worker thread. All popup and
	 * layout changes are posted to uiThreadHandler, so they run on that handler's thread. A null
	 * ad from AdClient.requestAd leaves the current state untouched.
	 */
	private static void requestFreshAd(final Context context) {
		if (uiThreadHandler == null)
			uiThreadHandler = new Handler();

		new Thread() {

			@Override
			public void run() {
				try {
					final FetchedAd newAd = AdClient
							.requestAd(getContext());

					if (newAd != null) {
						synchronized (this) {
							// Display the selected ad.
							AdClient.isGif = true;
							final AdBannerView newAdContainer = new AdBannerView(
									newAd, getContext(), true, getWh(), getHt());

							newAdContainer.setTextColor(getTextColor());

							newAdContainer.setVisibility(View.VISIBLE);
							uiThreadHandler.post(new Runnable() {
								@Override
								public void run() {
									// close removes the previous banner, but it also queues a
									// dismiss 8000 ms later. That dismiss hits this same popup
									// object after it is reshown below, so each ad disappears
									// after about 8 seconds, and the timer can then fetch the next
									// one.
									close();

									newAdContainer.startGIFShow();
									RelativeLayout.LayoutParams cFrame = new RelativeLayout.LayoutParams(
											RelativeLayout.LayoutParams.FILL_PARENT,
											RelativeLayout.LayoutParams.WRAP_CONTENT);

									newAdContainer.setLayoutParams(cFrame);

									frame = new RelativeLayout(getContext());
									frame.addView(newAdContainer);

									RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
											RelativeLayout.LayoutParams.WRAP_CONTENT,
											RelativeLayout.LayoutParams.WRAP_CONTENT);

									button = new ImageButton(getContext());
									// The close button is pinned to the right edge of the frame,
									// over the banner, which fills the frame's width.
									buttonParams
											.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
									button.setId(2);

									button.setLayoutParams(buttonParams);

									try {

										button.setBackgroundDrawable(closebmp);
									} catch (Exception e) {

									}

									button.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											close();
										}
									});

									frame.addView(button, buttonParams);

									try {
										// The popup is placed at the stored x/y in the parent's
										// window with no gravity, then resized to the stored width
										// and height. Failures, such as a parent that is not
										// attached to a window, are only logged.
										adView.setContentView(frame);

										adView.showAtLocation(
												getParentView(),
												Gravity.NO_GRAVITY,
												getX_location(),
												getY_location());

										adView.update(getX_location(),
												getY_location(), getWh(),
												getHt());
									} catch (Exception e) {
										Log.e("Welvefen SDK",
												"Can not display an impressionAdView,please check params.");
									}
								}
							});
						}
					}
				} catch (final Exception e) {
					Log.e("Welvefen SDK",
							"Unhandled exception requesting a fresh ad.", e);
				}
			}
		}.start();
	}

	/**
	 * Starts the refresh timer when focus is gained and cancels it when focus is lost, using the
	 * interval that is already stored.
	 */
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		freshAdAtTime(hasWindowFocus);
	}

	static View getParentView() {
		return parentView;
	}

	private static void setParentView(View parentView) {
		ImpressionAdView.parentView = parentView;
	}

	private static void setContext(Context context) {
		ImpressionAdView.context = context;
	}

	private static void setTextColor(int textC) {
		// Forces the alpha byte to opaque, so a caller's 0x336699 becomes 0xFF336699.
		textColor = 0xFF000000 | textC;
	}

	static Context getContext() {
		return context;
	}

	protected static int getTextColor() {
		return textColor;
	}

	/**
	 * The delayed dismiss is queued whenever a popup object exists, even one that is not showing.
	 * If the immediate dismiss throws, adView is cleared, and the next show creates a fresh popup.
	 */
	public static void close() {

		if (adView != null) {
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					try {
						if (adView != null) {
							adView.dismiss();
						}
					} catch (Exception e) {

					}
				}
			}, 8000);

			if (adView.isShowing()) {
				try {
					adView.dismiss();

					if (frame != null) {
						frame.removeAllViews();
						frame = null;
						AdClient.isGif = false;
					}
				} catch (Exception e) {
					adView = null;
				}
			}
		}
	}

	static int getX_location() {
		return x_location;
	}

	private static void setX_location(int x_location) {
		ImpressionAdView.x_location = x_location;
	}

	static int getY_location() {
		return y_location;
	}

	private static void setY_location(int y_location) {
		ImpressionAdView.y_location = y_location;
	}

	static int getHt() {
		return height;
	}

	private static void setHt(int ht) {
		height = ht;
	}

	static int getWh() {
		return width;
	}

	private static void setWh(int wh) {
		width = wh;
	}

	/**
	 * Instances are created only inside show, through the Context constructor.
	 */
	private ImpressionAdView() {
	}

	private ImpressionAdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private ImpressionAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private ImpressionAdView(Context context) {
		super(context);
	}

	private ImpressionAdView(int width, int height) {
		super(width, height);
	}

	private ImpressionAdView(View contentView, int width, int height,
			boolean focusable) {
		super(contentView, width, height, focusable);
	}

	private ImpressionAdView(View contentView, int width, int height) {
		super(contentView, width, height);
	}

	private ImpressionAdView(View contentView) {
		super(contentView);
	}

}
