/*
 * Keeps login state in the app preferences: a push token cached in memory and stored under
 * "Token", plus a logged-in flag and an expert flag. A single instance is created lazily by
 * GetInstance and reads the stored token only once. Later changes to the token reach the cached
 * field only through SetToken.
 */
package hu.zalroro.macrofarm.model;

import android.content.Context;

public class LoginManager {
    public static LoginManager instance;

    public final String IS_LOGGED = "Is_Logged";
    /**
     * The stored key is "Is_Facebook"; flags already saved on devices are read under this exact
     * string.
     */
    public final String IS_EXPERT = "Is_Facebook";
    public String token;

    public LoginManager(Context context){
        token = PreferenceManager.GetInstance(context).getString("Token");
    }

    /**
     * The context matters only on the first call; later calls return the existing instance
     * whatever context is passed.
     */
    public static  LoginManager GetInstance (Context context){
        if (instance == null){
            instance = new LoginManager(context);
        }
        return instance;
    }

    public void SetToken(String token, Context context){
        this.token = token;
        PreferenceManager.GetInstance(context).setString("Token",token);
    }

    public boolean isExpert(Context context){
        // A flag that was never saved reads as false.
        if (PreferenceManager.GetInstance(context).isContain(IS_EXPERT)) {
            return PreferenceManager.GetInstance(context).getBoolean(IS_EXPERT);
        }
        else {
            return false;
        }
    }

    public boolean IsLogged (Context context){
        if (PreferenceManager.GetInstance(context).isContain(IS_LOGGED)) {
            return PreferenceManager.GetInstance(context).getBoolean(IS_LOGGED);
        } else {
            return false;
        }
    }

    /**
     * Saves the expert flag and the logged-in flag together.
     */
    public void Log(Context context, boolean isLogged, boolean isExpert) {
        PreferenceManager.GetInstance(context).setBoolean(IS_EXPERT,isExpert);
        PreferenceManager.GetInstance(context).setBoolean(IS_LOGGED,isLogged);
    }
}
