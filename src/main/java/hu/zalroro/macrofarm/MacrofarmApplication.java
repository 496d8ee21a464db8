package hu.zalroro.macrofarm;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.support.multidex.MultiDex;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import hu.zalroro.macrofarm.model.http.HttpPersistence;

/**
 * Holds process-wide statics (analytics, application context, HttpPersistence), which are set in
 * onCreate. Static getters return null before onCreate runs.
 */
public class MacrofarmApplication extends Application {

    private Tracker mTracker;

    public static GoogleAnalytics sAnalytics;
    private static Tracker sTracker;
    private static Context mContext;
    private static HttpPersistence mHttpPersistence;

    @Override
    public void onCreate() {
        super.onCreate();

        sAnalytics = GoogleAnalytics.getInstance(this);

        mContext= getApplicationContext();
        mHttpPersistence = new HttpPersistence(mContext);

        String state = Environment.getExternalStorageState();
        boolean externalStorageAvailable = false;
        boolean externalStorageWriteable = false;

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            externalStorageAvailable = externalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            externalStorageAvailable = true;
            externalStorageWriteable = false;
        } else {
            // Something else is wrong. It may be one of many other states, but all we need
            //  to know is we can neither read nor write
            externalStorageAvailable = externalStorageWriteable = false;
        }

        // Persistence keeps its default location only when external storage is mounted read-write.
        // If storage is read-only or unavailable, it moves to the internal files directory.
        if(!externalStorageAvailable || !externalStorageWriteable)
        {
            mHttpPersistence.setPersistanceLocation(mContext.getFilesDir().getPath());
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed here, before onCreate, so classes in secondary dex files can be
        // loaded during startup.
        MultiDex.install(this);
    }

    //TODO: AndroidManifestbe belerakni az activityket ugyanugy vagy meg csak 1 path?
    synchronized public Tracker getDefaultTracker() {
        // The tracker is created lazily once and then reused. The synchronized method keeps
        // concurrent first calls from creating two trackers.
        if (sTracker == null) {
            sTracker = sAnalytics.newTracker(R.xml.global_tracker);
        }
        return sTracker;
    }

    public static Context getContext(){return mContext;}
    public static HttpPersistence getHttpPersistence(){return mHttpPersistence;}
}
