/*
 * Shows the splash screen, records under the "locationEnabled" preference whether location can be
 * used, and then runs WaitingAndSyncTask, which restores cached cookies, waits two seconds and
 * opens MainActivity. On Android O and later it first registers a high-importance notification
 * channel. When GPS is off, the flag is stored as false and the task starts at once. When GPS is
 * on and both location permissions are already granted, the flag is true and the task also starts
 * at once. Otherwise the task is started from onRequestPermissionsResult once the user answers the
 * permission request.
 */
package hu.zalroro.macrofarm.view.activity;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import hu.zalroro.corelibrary.http.HttpClient;
import hu.zalroro.corelibrary.tasks.AsyncTaskBase;
import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.Config;
import hu.zalroro.macrofarm.model.PreferenceManager;

public class SplashActivity extends AppCompatActivity {
    /**
     * Request code shared by the request in HaveLocationPermission and the switch in
     * onRequestPermissionsResult; being final with a constant initializer makes it a constant
     * variable, which a case label requires.
     */
    final int LOCATION_PERMISSION = 1;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // Notification channels exist only from API 26. Creating a channel whose ID already exists
        // on a later launch does not duplicate it; the system keeps the existing channel and only
        // updates its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String NOTIFICATION_CHANNEL_ID = "1";
            String channelName = "Macrofarm";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    channelName, NotificationManager.IMPORTANCE_HIGH);
            String description = "Riasztások";
            notificationChannel.setDescription(description);
            notificationChannel.setShowBadge(true);
            NotificationManager notificationManager =  getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Only the GPS provider is checked; when it is off, no permission is asked for and the
        // stored flag is false.
        LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean enabled = service
                .isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (enabled){

            // A false result means HaveLocationPermission has already sent the permission request
            // on API 23 and later, so the task is not started here but from the permission
            // callback.
            if (HaveLocationPermission()) {
                SharedPreferences.Editor editor = android.preference.PreferenceManager.getDefaultSharedPreferences(this).edit();
                editor.putBoolean("locationEnabled",true);
                editor.apply();
                WaitingAndSyncTask waitingAndSyncTask = new WaitingAndSyncTask(this);
                waitingAndSyncTask.execute();
            }

        }
        else {
            SharedPreferences.Editor editor = android.preference.PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putBoolean("locationEnabled",false);
            editor.apply();
            WaitingAndSyncTask waitingAndSyncTask = new WaitingAndSyncTask(this);
            waitingAndSyncTask.execute();
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],int[] grantResults) {
        SharedPreferences.Editor editor = android.preference.PreferenceManager.getDefaultSharedPreferences(this).edit();
        switch (requestCode) {
            case LOCATION_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    editor.putBoolean("locationEnabled",true);
                    editor.apply();
                    WaitingAndSyncTask waitingAndSyncTask = new WaitingAndSyncTask(this);
                    waitingAndSyncTask.execute();

                } else {
                    editor.putBoolean("locationEnabled",false);
                    editor.apply();
                    WaitingAndSyncTask waitingAndSyncTask = new WaitingAndSyncTask(this);
                    waitingAndSyncTask.execute();

                }
            }

        }
    }
    /**
     * Returns true only when both coarse and fine location are granted, also writing the flag in
     * that case. Below API 23 permissions are granted at install time, so no runtime request is
     * made there.
     */
    private boolean HaveLocationPermission() {
        int coarseLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        int fineLocationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        SharedPreferences.Editor editor = android.preference.PreferenceManager.getDefaultSharedPreferences(this).edit();

        if (coarseLocationPermission == PackageManager.PERMISSION_GRANTED && fineLocationPermission == PackageManager.PERMISSION_GRANTED  )
        {
            editor.putBoolean("locationEnabled",true);
            editor.apply();
            return true;
        }
        else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION);
            }

            return false;
        }
    }

    /**
     * Runs a cookie restore and a fixed delay through AsyncTaskBase, then replaces the splash with
     * MainActivity.
     */
    class WaitingAndSyncTask extends AsyncTaskBase<Void>{
        Activity mActivity;

        public WaitingAndSyncTask(Activity activity) {
            super(activity);
            this.mActivity = activity;
        }

        @Override
        public Void doInBackground() throws Throwable {
            // Restore the cached session cookies, if any, for the web service that set them
            if (PreferenceManager.GetInstance(SplashActivity.this).isContain("HeaderCache")) {
                // Logs at error level the number of cached cookie strings before they are handed
                // on.
                Log.e("Cookie", PreferenceManager.GetInstance(SplashActivity.this).GetStringList("HeaderCache").size() + " cached cookies restored");
                HttpClient.SetCookies(Config.WEBSERVICE_URL, PreferenceManager.GetInstance(SplashActivity.this).GetStringList("HeaderCache"));
            }
            // Keeps the splash visible for at least two seconds, on top of the time taken
            // restoring cookies.
            SystemClock.sleep(2000);

            return null;
        }


        @Override
        public void handleResult(Void aVoid) {
            try {
                // Any Throwable raised here is only printed, so the app still goes on to
                // MainActivity after a failed background step.
                throwExceptions();
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }

            Intent returnIntent = new Intent(mActivity, MainActivity.class);
            // MainActivity receives "fromSplash" set to true, which marks launches that came
            // through this screen.
            returnIntent.putExtra("fromSplash", true);
            mActivity.startActivity(returnIntent);
            // Finishing removes the splash from the back stack, so pressing back in MainActivity
            // does not return to it.
            mActivity.finish();
        }

    }
}
