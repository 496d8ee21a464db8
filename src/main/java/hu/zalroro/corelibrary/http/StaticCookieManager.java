/*
 * Keeps one shared CookieManager, created on the first call to getInstance. It can save the
 * PHPSESSID cookie as Gson JSON in the default shared preferences, put it back into the cookie
 * store later, or clear both.
 */
package hu.zalroro.corelibrary.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.net.CookieManager;
import java.net.HttpCookie;
import java.util.Iterator;

public class StaticCookieManager extends CookieManager {

    private static final String PREF_SESSION_COOKIE = "session_cookie";
    private static StaticCookieManager instance;

    public static StaticCookieManager getInstance() {
        if(instance == null) {
            instance = new StaticCookieManager();
        }
        return instance;
    }

    public void addSessionId(HttpCookie sessionCookie) {
        // A null URI adds the cookie to the store without tying it to any URI.
        getCookieStore().add(null, sessionCookie);
    }

    public void saveSessionCookie(Context context) {
        HttpCookie sessionCookie = null;
        for(HttpCookie cookie : getCookieStore().getCookies()) {
            // Only an exact, case-sensitive name match counts, and the first one found wins; if
            // none matches, the saved preference stays as it was.
            if(cookie.getName().equals("PHPSESSID")) {
                sessionCookie = cookie;
                break;
            }
        }
        if(sessionCookie != null) {
            String sessionCookieJson = new Gson().toJson(sessionCookie);

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREF_SESSION_COOKIE, sessionCookieJson);
            editor.apply();
        }
    }

    public void RestoreSessionId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The empty default stands for nothing saved, so the restore step below is skipped.
        String sessionCookieJson = prefs.getString(PREF_SESSION_COOKIE, "");

        HttpCookie sessionCookie;
        if(!sessionCookieJson.isEmpty()) {
            sessionCookie = new Gson().fromJson(sessionCookieJson, HttpCookie.class);
            addSessionId(sessionCookie);
        }
    }

    public void removeSessionId(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(PREF_SESSION_COOKIE);
        editor.apply();

        // This clears every cookie in the store, not only the session cookie.
        getCookieStore().removeAll();
    }

}
