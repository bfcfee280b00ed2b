/*
 * Application class that runs app-wide setup and analytics. onCreate initialises PPSDKManager,
 * logging any failure without stopping, and then stores itself in the static instance. The static
 * trackScreen and trackEvent reach this object through context.getApplicationContext(), so they
 * work only when this class is the app's Application; otherwise the cast throws. Trackers are
 * created on first use and cached per TrackerType under the synchronized getTracker, so every hit
 * for one type goes through a single Tracker.
 */
package jp.co.welsalor.tapps.common;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import jp.co.welsalor.Tsite.R;
import jp.co.evvetro.ppsdk.core.PPSDKManager;

public class GAManager extends Application {

	/**
	 * Null until onCreate has finished.
	 */
	public static GAManager instance;
	public static GAManager getInstance()
	{
		return instance;
	}
	HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();

	@Override
	public  void onCreate()
	{
		super.onCreate();

		// Initialize PPSDKManager:
		try {
			PPSDKManager.init(this);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		instance = this;
	}

	private  enum TrackerType{
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER;
	}

	/**
	 * Every type is created from the googleTrackingId resource. Each new tracker has advertising
	 * ID collection enabled and a session timeout parsed from ga_sessionTimeout with
	 * Long.parseLong, which throws NumberFormatException if that string is not a whole number.
	 */
	private synchronized Tracker getTracker(TrackerType trackerId) {

		if(!trackers.containsKey(trackerId))
		{
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker tracker;
			if(trackerId == TrackerType.APP_TRACKER)
				tracker = analytics.newTracker(getResourceString(R.string.googleTrackingId));
			else if(trackerId ==  TrackerType.GLOBAL_TRACKER)
				tracker = analytics.newTracker(getResourceString(R.string.googleTrackingId));
			else
				tracker = analytics.newTracker(getResourceString(R.string.googleTrackingId));

			tracker.enableAdvertisingIdCollection(true);
            tracker.setSessionTimeout(Long.parseLong(getResourceString(R.string.ga_sessionTimeout)));

			trackers.put(trackerId, tracker);
		}
		return trackers.get(trackerId);
	}

	private String getResourceString(int resourceId)
	{
		return getResources().getString(resourceId);
	}


	public static void trackScreen(Context context, String screenName)
	{
		Tracker targetTracker = ((GAManager)context.getApplicationContext()).getTracker(TrackerType.APP_TRACKER);

		targetTracker.setScreenName(screenName);
		targetTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	public static void trackEvent(Context context, String category, String action, String label)
	{
		// An empty label is sent as "-". The label must not be null, because length() is called on
		// it.
		if(label.length() == 0) label = "-";
		Tracker targetTracker = ((GAManager)context.getApplicationContext()).getTracker(TrackerType.APP_TRACKER);
		// Every event is sent with value 0.
		targetTracker.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).setValue(0).build());
	}


}
