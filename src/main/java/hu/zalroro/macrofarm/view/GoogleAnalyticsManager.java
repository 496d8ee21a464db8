/*
 * Wraps one Google Analytics Tracker and sends screen views, events, exceptions and social
 * interactions through it. getInstance lazily builds one shared manager, and its tracker is
 * created once from PROPERTY_ID. Most send methods first set the screen name on that tracker, and
 * that value stays attached to later hits until another call replaces it. The send methods are
 * synchronized, so the set-then-send pairs on one instance do not interleave between threads.
 */
package hu.zalroro.macrofarm.view;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsManager
{

	/**
	 * Read only once, in the constructor, so changing it on an existing manager does not retarget
	 * its tracker.
	 */
	public String PROPERTY_ID = "UA-000000000-0";
	private static final String TAG = "GoogleAnalyticsManager";
	private static GoogleAnalyticsManager instance = null;
	private Context context;
	private Tracker dataTracker;

    public GoogleAnalyticsManager(Context _context)
    {
		this.context = _context;
		this.dataTracker = GoogleAnalytics.getInstance(_context).newTracker(PROPERTY_ID);
    }

    /**
     * The context is used only on the first call; later calls return the first manager and ignore
     * the context passed in.
     */
    public static GoogleAnalyticsManager getInstance(Context _context)
	{
		if (instance == null)
		{
			System.out.println("MBGoogleAnalyticsManager new instance is created");
			instance = new GoogleAnalyticsManager(_context);
		} else
		{
			System.out.println("MBGoogleAnalyticsManager instance is already avaiable");
		}
		return instance;
    }

	public synchronized void sendGoogleAnalyticsSreenView(String googleTrackerName, String appVersionName) {
		dataTracker.setScreenName(googleTrackerName);
		// Like the screen name, the app version stays set on the tracker for every later hit of
		// any kind.
		dataTracker.setAppVersion(appVersionName);
		dataTracker.send(new HitBuilders.ScreenViewBuilder().build());
		System.out.println("Screen: " + googleTrackerName);
	}

	/**
	 * Send Google analytics hit events
	 *
	 * @param googleTrackerName
	 * @param category
	 * @param action
	 * @param label
	 */
	public synchronized void sendGoogleAnalyticsHitEvents(
			String googleTrackerName,
			String category,
			String action,
			String label) {
		dataTracker.setScreenName(googleTrackerName);
		dataTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
		System.out.println("Hit Label: " + label);
	}

	/**
	 * Send google analytics exceptions to web
	 *
	 * @param googleTrackerName
	 * @param className
	 * @param message
	 * @param fatal
	 */
	public synchronized void sendGoogleAnalyticsException(String googleTrackerName, String className, String message,
														  boolean fatal) {
		dataTracker.setScreenName(googleTrackerName);
		// The description joins the two parts with a colon, so className "A" and message "timeout"
		// give "A:timeout".
		dataTracker.send(new HitBuilders.ExceptionBuilder().setDescription(className + ":" + message).setFatal(fatal)
				.build());
	}

	/**
	 * Send google analytics social interaction with target
	 *
	 * @param googleTrackerName
	 * @param network
	 * @param action
	 * @param target
	 */
	public synchronized void sendGoogleAnalyticsSocialInteractionWithTarget(String googleTrackerName, String network,
																			String action, String target) {
		dataTracker.setScreenName(googleTrackerName);
		dataTracker.send(new HitBuilders.SocialBuilder().setNetwork(network).setAction(action).setTarget(target).build());
		System.out.println("Target: " + target);
	}

	/**
	 * Send google social interaction without target
	 *
	 * @param network
	 * @param action
	 */
	public synchronized void sendGoogleAnalyticsSocialInteraction(String network, String action) {
		// No screen name is set here, so the hit carries whatever name the last other send method
		// left on the tracker.
		dataTracker.send(new HitBuilders.SocialBuilder().setNetwork(network).setAction(action).build());

	}

}
