/*
 * Runs the app's server calls as background tasks and applies their results to the main activity
 * and its fragments. It also holds a few helpers that decide on which days a sprayed plant counts
 * as protected. Each nested task calls one WebserviceManager method in doInBackground, then in
 * handleResult calls throwExceptions and either reports the error (toast, progress bar off,
 * sometimes a forced logout) or writes the result into MainActivity fields, fragment fields or
 * static lists such as MyLandFragment.LAND_LIST. Many handlers start the next task, so work runs
 * in chains such as ads, then login, then profile; lands, then sprayings; or observation types
 * through to harms, and the progress bar usually stays on until the last task of a chain. Every
 * constructor stores its activity in the static mainActivity field that the handlers read, and the
 * date helpers share one static yyyy-MM-dd formatter.
 */
package hu.zalroro.macrofarm.model;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import hu.zalroro.corelibrary.tasks.AsyncTaskBase;
import hu.zalroro.macrofarm.R;
import hu.zalroro.macrofarm.model.data.ActualPhenologyData;
import hu.zalroro.macrofarm.model.data.AdCount;
import hu.zalroro.macrofarm.model.data.AdData;
import hu.zalroro.macrofarm.model.data.AreasData;
import hu.zalroro.macrofarm.model.data.CommentsData;
import hu.zalroro.macrofarm.model.data.Content;
import hu.zalroro.macrofarm.model.data.FeedbackData;
import hu.zalroro.macrofarm.model.data.ForumTopicData;
import hu.zalroro.macrofarm.model.data.GpsFromEovData;
import hu.zalroro.macrofarm.model.data.HarmTypesList;
import hu.zalroro.macrofarm.model.data.HarmsWS;
import hu.zalroro.macrofarm.model.data.IdentifiersData;
import hu.zalroro.macrofarm.model.data.LandData;
import hu.zalroro.macrofarm.model.data.LandHarmsData;
import hu.zalroro.macrofarm.model.data.LandPlantsData;
import hu.zalroro.macrofarm.model.data.MainTopicData;
import hu.zalroro.macrofarm.model.data.ObservationsData;
import hu.zalroro.macrofarm.model.data.ObservationsListData;
import hu.zalroro.macrofarm.model.data.PestDevStateData;
import hu.zalroro.macrofarm.model.data.PhenologyData;
import hu.zalroro.macrofarm.model.data.PlantData;
import hu.zalroro.macrofarm.model.data.ProfilData;
import hu.zalroro.macrofarm.model.data.SearchData;
import hu.zalroro.macrofarm.model.data.SpecData;
import hu.zalroro.macrofarm.model.data.SprayingWS;
import hu.zalroro.macrofarm.model.data.Warnings;
import hu.zalroro.macrofarm.model.data.WeatherMapsData;
import hu.zalroro.macrofarm.model.data.WeekWeatherData;
import hu.zalroro.macrofarm.view.CustomMap;
import hu.zalroro.macrofarm.view.activity.MainActivity;
import hu.zalroro.macrofarm.view.adapters.TopicListAdapter;
import hu.zalroro.macrofarm.view.fragment.AddObservationsFragment;
import hu.zalroro.macrofarm.view.fragment.CalendarFragment;
import hu.zalroro.macrofarm.view.fragment.CommentsFragment;
import hu.zalroro.macrofarm.view.fragment.ExpertObservationsFragment;
import hu.zalroro.macrofarm.view.fragment.ForumFragment;
import hu.zalroro.macrofarm.view.fragment.MyLandEditFragment;
import hu.zalroro.macrofarm.view.fragment.MyLandFragment;
import hu.zalroro.macrofarm.view.fragment.NationalWeatherFragment;
import hu.zalroro.macrofarm.view.fragment.PlantProtectionFragment;
import hu.zalroro.macrofarm.view.fragment.ProfilFragment;
import hu.zalroro.macrofarm.view.fragment.RegisterFragment;
import hu.zalroro.macrofarm.view.fragment.SprayingHistoryFragment;
import hu.zalroro.macrofarm.view.fragment.TopicsFragment;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Used only as a container: every field, helper and nested task class here is static, so nothing
 * is instantiated and all state lives in the static fields below or in the objects the tasks
 * update.
 */
public class MacroTasks
{
    /**
     * Shared by all tasks: each constructor overwrites it and each handleResult reads it, so a
     * handler works with the activity passed to whichever task was constructed most recently, not
     * necessarily its own.
     */
    static MainActivity mainActivity;
    /**
     * Single formatter for the yyyy-MM-dd day strings. daybetween and isProtected use it to parse,
     * and GetSprayingTask uses it to format the day keys it checks, so all of them must agree on
     * this pattern. It uses the device's default locale.
     */
    static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    // Number of days between two "yyyy-MM-dd" dates, the end day counted up to its last moment
    public static int daybetween(String startDate, String endDate) {
        // Both calendars start at the current moment. If a string fails to parse, its calendar
        // keeps that moment. A failing start also skips the end parse, because both parses share
        // the try block, so both stay at now and the result is 0.
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        try
        {
            start.setTime(sdf.parse(startDate));
            end.setTime(sdf.parse(endDate));
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }
        if (start == null)
            start = Calendar.getInstance();
        if (end == null)
            end.set(Calendar.DATE, 5);
        // The end is pushed to the end of its day and the start to midnight before subtracting,
        // and integer division by a day's length drops the remainder. The same date gives just
        // under 24 hours, so 0; consecutive dates give 1. Callers add 1 to count the days a period
        // covers.
        return (int) ((trim(end, true).getTime().getTime() - trim(start, false).getTime().getTime()) / DateUtils.DAY_IN_MILLIS);
    }

    /**
     * Whole hours from earlier to later, both in milliseconds, truncated toward zero: 90 minutes
     * gives 1, and a later value below earlier gives a negative count. The Longs are unboxed, so a
     * null argument throws NullPointerException.
     */
    public static int hourbetween(Long later, Long earlier) {
        return (int) ((later - earlier) / DateUtils.HOUR_IN_MILLIS);
    }

    // Resets the time of day to the start, or with endOfDay to the end of the day
    public static Calendar trim(Calendar calendar, boolean endOfDay) {
        // Works on the Calendar it is given and returns that same instance. daybetween therefore
        // changes its own calendars, and a caller that needs the original time must pass a copy.
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR, 0);
        if (endOfDay)
        {
            calendar.set(Calendar.MILLISECOND, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.HOUR, 23);
        }
        return calendar;
    }

    // Returns 0 (protected) when the given day lies inside the protection period and not after the harm's end date,
    // otherwise the original icon index
    public static Integer isProtected(String protectionStart, String protectionEnd, String harmStart, String harmEnd, String day, int iconIndex) {
        // All four dates start as null so an unreadable value can be detected after parsing. The
        // first four parses share one try block, so the first failure leaves every later date in
        // that block null.
        Date endDate = null;
        Date startDate = null;
        Date harmEndDate = null;
        Date currentDate = null;
        try
        {
            currentDate = sdf.parse(day);
            sdf.parse(harmStart);
            harmEndDate = sdf.parse(harmEnd);
            endDate = sdf.parse(protectionEnd);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // Read on its own, so a missing start skips no other date and takes the fallback below
        try
        {
            startDate = sdf.parse(protectionStart);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        // A protection period with no readable end is treated as lasting until the current moment.
        if (endDate == null)
            endDate = Calendar.getInstance().getTime();
        // A protection period with no readable start falls back to the fixed date in the literal
        // below, parsed with the same formatter.
        if (startDate == null)
        {
            try
            {
                startDate = sdf.parse("2018-08-31");
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }
        }
        // The day counts as protected when it is not after the harm's end and lies inside the
        // protection window, both ends inclusive. Example: with a window from day 10 to day 20 and
        // a harm ending on day 15, day 12 returns 0. Day 17 returns iconIndex because it is after
        // the harm's end, and day 8 returns iconIndex because the window has not yet begun.
        if (currentDate.getTime() <= harmEndDate.getTime() && startDate.getTime() <= currentDate.getTime()
                && currentDate.getTime() <= endDate.getTime())
            return 0;
        return iconIndex;
    }

    // True when the plant already shows the harm: as one of its harms on the land, or as an
    // inactive one protected over the same days
    static boolean isListed(LandData land, PlantData plant, int harmId, String protectionStart, String protectionEnd) {
        // A land harm matches only when both its plant id and its harm id match. Harms on the same
        // land for other plants do not count.
        for (LandHarmsData harm : land.HarmData)
            if (harm.PlantId == plant.Plantid && harm.Harmid == harmId)
                return true;
        // Dates are compared as strings with TextUtils.equals, which treats two nulls as equal.
        // GetSprayingTask can reach the same sprayed harm once for every land harm of the plant,
        // and this check keeps it from being added again. The plant's inactiveButProtectedHarms
        // must already be a list; GetSprayingTask sets it before calling.
        for (LandHarmsData harm : plant.inactiveButProtectedHarms)
            if (harm.Harmid == harmId && TextUtils.equals(harm.protectionStartDate, protectionStart)
                    && TextUtils.equals(harm.protectionEndDate, protectionEnd))
                return true;
        return false;
    }

    /**
     * Signs in with the given credentials. On success it saves them, switches the menu to its
     * signed-in labels and icons, and loads the profile through GetProfilTask. dialog and fragment
     * may be null; GetAds passes both as null for its silent re-login at startup.
     */
    public static class LoginTask extends AsyncTaskBase<Boolean> {

        Fragment fragment;
        String email, password;
        Dialog dialog;
        public LoginTask(MainActivity activity, String email, String password, Dialog dialog, Fragment fragment) {
            super(activity);
            mainActivity = activity;
            this.dialog = dialog;
            this.email = email;
            this.fragment = fragment;
            this.password = password;
        }
        @Override
        public Boolean doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().Login(
                    email,
                    password,
                    mainActivity);
        }
        @Override
        public void handleResult(Boolean ret) {
            try
            {
                // Any failure of the background call surfaces here. Both catch branches return, so
                // the code after this try block runs only when throwExceptions finished normally.
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                // Service errors carry a string resource id, which is resolved for the toast.
                // Other throwables only get their stack traces printed and a fixed toast.
                mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                mainActivity.ProgressBar(false);
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.toastUp("Hiba");
                mainActivity.ProgressBar(false);
                return;
            }
            // ret is a Boolean, so the null check avoids unboxing an absent result. A false or
            // null result only hides the progress bar; no message is shown.
            if (ret != null && ret)
            {
                if(dialog != null)
                    dialog.cancel();
                // The credentials go under the keys em and pw, the same keys GetAds reads from
                // mSharedPreferences to sign in again. apply commits them without waiting.
                mainActivity.mEditor.putString("em", email);
                mainActivity.mEditor.putString("pw", password);
                mainActivity.mEditor.apply();
                // Once signed in, the login button and its icon stand for the profile and the
                // register button for logging out. GetAds sets both back to the signed-out texts
                // when no one is logged in.
                mainActivity.logInBtn.setText("Profilom");
                mainActivity.loginImg.setImageResource(R.drawable.profil_ikon);
                mainActivity.registerImg.setImageResource(R.drawable.mf_ikon_kijelentkezes);
                mainActivity.registerBtn.setText("Kijelentkezés");

                // The progress bar is left on and GetProfilTask hides it. A non-null fragment must
                // be a ProfilFragment, which gets the new profile. With null, GetProfilTask
                // configures the main menu instead.
                if(fragment != null)
                    new GetProfilTask(mainActivity, fragment).execute();
                else
                    new GetProfilTask(mainActivity, null).execute();
            }
            else
                mainActivity.ProgressBar(false);
        }
    }

    /**
     * Asks the service to send a new password to the given address. Both kinds of failure show the
     * same fixed toast and hide the progress bar.
     */
    public static class ForgotPwTask extends AsyncTaskBase<Boolean> {

        String email;
        Dialog dialog;
        public ForgotPwTask(MainActivity activity, String em, Dialog dialog) {
            super(activity);
            mainActivity = activity;
            email = em;
            this.dialog = dialog;
        }
        @Override
        public Boolean doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().ForgotPw(email, mainActivity);
        }
        @Override
        public void handleResult(Boolean ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                mainActivity.toastUp("Hibás e-mail cím");
                mainActivity.ProgressBar(false);
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                mainActivity.toastUp("Hibás e-mail cím");
                return;
            }
            // The dialog is closed only after a true result, so it must be non-null whenever the
            // service can return true. A false result leaves the dialog open and shows nothing.
            if (ret != null && ret)
            {
                dialog.cancel();
                mainActivity.toastUp("Az új jelszavát elküldtük az e-mail címére");
            }
        }
    }

    /**
     * Loads the signed-in user's profile. It either refreshes the profile screen or, after a plain
     * login, shows or hides the expert features according to the user type.
     */
    public static class GetProfilTask extends AsyncTaskBase<ProfilData> {
        Fragment fragment;


        public GetProfilTask(MainActivity activity, Fragment fragment) {
            super(activity);
            this.fragment = fragment;
            mainActivity = activity;
        }
        @Override
        public ProfilData doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().GetProfil();
        }
        @Override
        public void handleResult(ProfilData ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                // A User_cant_login error clears the local login state, returns to the land list
                // and opens the login dialog. Other service errors only hide the progress bar,
                // with no toast.
                if (e.GetExceptionCode() == MacrofarmExceptions.ExceptionCode.User_cant_login)
                {
                    LoginManager.GetInstance(mainActivity).Log(mainActivity,false, false);
                    mainActivity.changeFragment(new MyLandFragment(), null,mainActivity.getString(R.string.my_land_fragment));
                    mainActivity.showLoginDialog();
                }
                mainActivity.ProgressBar(false);
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                return;
            }
            // The profile is cached on the activity before any view is updated, so other screens
            // can read profilData in both branches below.
            mainActivity.profilData = ret;
            mainActivity.ProgressBar(false);
            // A non-null fragment comes from the profile screen through SetProfilTask and
            // LoginTask, and is cast to ProfilFragment. A null fragment means a fresh login, which
            // sets up the main menu instead.
            if(fragment != null)
                ((ProfilFragment) fragment).SetData(ret);
            else
            {
                // user_type_id 2 hides the expert observations button and reports false to
                // successfulLogin. Any other type shows the button and reports true.
                if(ret.user_type_id != 2)
                {
                    mainActivity.expertObservationsBtn.setVisibility(View.VISIBLE);
                    mainActivity.successfulLogin(true);
                }
                else
                {
                    mainActivity.expertObservationsBtn.setVisibility(View.GONE);
                    mainActivity.successfulLogin(false);
                }
            }
        }
    }

    /**
     * Loads the ads and hands them to the activity, then restores the session. A stored login is
     * replayed through LoginTask; otherwise the menu is reset to its signed-out state and the land
     * list is shown.
     */
    public static class GetAds extends AsyncTaskBase<List<AdData>> {


        public GetAds(MainActivity activity) {
            super(activity);
            mainActivity = activity;
        }
        @Override
        public List<AdData> doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().GetAdDatas();
        }
        @Override
        public void handleResult(List<AdData> ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                mainActivity.ProgressBar(false);
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                return;
            }
            // This task is the last step of the startup chain GetUserSubtypesTask, AdCountTask,
            // GetAds. The ads are set before any login, so the login path and the signed-out path
            // both start with them in place.
            mainActivity.setAds(ret);

            if (LoginManager.GetInstance(mainActivity).IsLogged(mainActivity))
            {
                // Replays the saved em and pw values with no dialog and no fragment; an absent key
                // reads as an empty string. The resulting GetProfilTask finishes the menu setup.
                new MacroTasks.LoginTask(mainActivity, mainActivity.mSharedPreferences.getString("em", ""), mainActivity.mSharedPreferences.getString("pw", ""), null, null).execute();
            }
            else
            {
                // The signed-out branch restores the login and registration labels and icons,
                // hides the expert button and opens the land list screen.
                mainActivity.logInBtn.setText("Bejelentkezés");
                mainActivity.loginImg.setImageResource(R.drawable.mf_ikon_bejelentkez);
                mainActivity.registerImg.setImageResource(R.drawable.mf_ikon_regisztacio);
                mainActivity.registerBtn.setText("Regisztráció");
                mainActivity.expertObservationsBtn.setVisibility(View.GONE);
                mainActivity.changeFragment(new MyLandFragment(), null, mainActivity.getString(R.string.my_land_fragment));
            }
        }
    }

    /**
     * Sends the collected ad counts to the service, then reloads the ads.
     */
    public static class AdCountTask extends AsyncTaskBase<Boolean> {
        List<AdCount> counts;

        public AdCountTask(MainActivity activity, List<AdCount> counts) {
            super(activity);
            mainActivity = activity;
            this.counts = counts;
        }
        @Override
        public Boolean doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().AddAdvertCount(counts);
        }
        @Override
        public void handleResult(Boolean ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                mainActivity.ProgressBar(false);
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                return;
            }
            // GetAds starts whatever the Boolean says; only an exception stops the chain here.
            new GetAds(mainActivity).execute();
        }
    }

    /**
     * Logs out on the service, then resets the app to a fresh MainActivity.
     */
    public static class LogoutTask extends AsyncTaskBase<Boolean> {

        public LogoutTask(MainActivity activity) {
            super(activity);
            mainActivity = activity;
            // The progress bar is shown as soon as the task is built, before execute is called.
            mainActivity.ProgressBar(true);
        }
        @Override
        public Boolean doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().Logout();
        }
        @Override
        public void handleResult(Boolean ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                mainActivity.ProgressBar(false);
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                return;
            }
            // On success the cached land list is emptied and the local login flag cleared.
            // MainActivity is then started again without animation, so the next screen starts
            // signed out.
            if (ret)
            {
                // LAND_LIST is static and read directly by other screens, so replacing it drops
                // the previous user's lands before the restart.
                MyLandFragment.LAND_LIST = new ArrayList<>();
                LoginManager.GetInstance(GetContext()).Log(GetContext(),false, false);
                Intent intent = new Intent(mainActivity, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                mainActivity.startActivity(intent);
            }
            mainActivity.ProgressBar(false);
        }
    }

    /**
     * Registers a new account with the given e-mail, password, expert identifier, name and user
     * subtype.
     */
    public static class RegistrationTask extends AsyncTaskBase<Boolean> {

        Fragment fragment;
        String email, password, name;
        int expert_identifier, usersubtype;
        public RegistrationTask(MainActivity activity, Fragment fragment, String email, String password, int expert_identifier, String name, int usersubtype) {
            super(activity);
            this.name = name;
            this.expert_identifier = expert_identifier;
            this.email = email;
            this.fragment = fragment;
            mainActivity = activity;
            this.usersubtype = usersubtype;
            this.password = password;
            mainActivity.ProgressBar(true);
        }
        @Override
        public Boolean doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().Registration(
                    email,
                    password,
                    expert_identifier,
                    name,
                    usersubtype);
        }
        @Override
        public void handleResult(Boolean ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                mainActivity.ProgressBar(false);
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                return;
            }
            mainActivity.ProgressBar(false);
            // After a successful registration the user lands on the land list with the login
            // dialog open and a confirmation toast. A false result only hides the progress bar.
            if (ret != null && ret)
            {
                mainActivity.changeFragment(new MyLandFragment(), null, mainActivity.getString(R.string.my_land_fragment));
                mainActivity.showLoginDialog();
                mainActivity.toastUp("Sikeres regisztráció, az aktiváló kódot elküldtük az e-mail címére");
            }
        }
    }

    /**
     * Fetches the content used by the registration screen and passes it to the calling fragment,
     * which must be a RegisterFragment.
     */
    public static class GetContentTask extends AsyncTaskBase<Content> {
        Fragment fragment;

        public GetContentTask(MainActivity activity, Fragment fragment) {
            super(activity);
            this.fragment = fragment;
            mainActivity = activity;
            mainActivity.ProgressBar(true);
        }
        @Override
        public Content doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().GetContent();
        }
        @Override
        public void handleResult(Content ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                // A User_cant_login error clears the login state and opens the login dialog; any
                // other service error gets its text as a toast.
                if (e.GetExceptionCode() == MacrofarmExceptions.ExceptionCode.User_cant_login)
                {
                    LoginManager.GetInstance(mainActivity).Log(mainActivity,false, false);
                    mainActivity.changeFragment(new MyLandFragment(), null,mainActivity.getString(R.string.my_land_fragment));
                    mainActivity.showLoginDialog();
                }
                else
                {
                    mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                    mainActivity.ProgressBar(false);
                }
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                return;
            }
            ((RegisterFragment) fragment).setData(ret);
            if(mainActivity != null)
                mainActivity.ProgressBar(false);
        }
    }

    /**
     * Loads the user subtypes offered at registration and builds the spinner labels for them, then
     * continues the startup chain.
     */
    public static class GetUserSubtypesTask extends AsyncTaskBase<List<HarmTypesList>> {


        public GetUserSubtypesTask(MainActivity activity) {
            super(activity);
            mainActivity = activity;
        }
        @Override
        public List<HarmTypesList> doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().GetUserSubTypes();
        }
        @Override
        public void handleResult(List<HarmTypesList> ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                mainActivity.ProgressBar(false);
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                return;
            }
            // The service list becomes userSubTypeList, and the names list below mirrors it.
            mainActivity.userSubTypeList = new ArrayList<>();
            mainActivity.userSubTypeList = ret;
            mainActivity.usertypeName = new ArrayList<>();
            // Index 0 of usertypeName is a fixed prompt, so spinner position i corresponds to
            // userSubTypeList.get(i - 1). With three subtypes the names list has four entries, and
            // position 2 picks subtype 1.
            mainActivity.usertypeName.add("Kérem válasszon");
            for (int i = 0; i < mainActivity.userSubTypeList.size(); i++)
                mainActivity.usertypeName.add(mainActivity.userSubTypeList.get(i).name);

            // Continues startup: the activity's ad counts are sent next, and AdCountTask then
            // starts GetAds, which restores the login.
            new MacroTasks.AdCountTask(mainActivity, mainActivity.ads).execute();

        }
    }

    /**
     * Loads weather maps for the national weather screen. fragment must be a
     * NationalWeatherFragment.
     */
    public static class GetWeatherMapsTask extends AsyncTaskBase<WeatherMapsData> {
        Fragment fragment;

        public GetWeatherMapsTask(MainActivity activity, Fragment fragment) {
            super(activity);
            this.fragment = fragment;
            mainActivity = activity;
            mainActivity.ProgressBar(true);
        }
        @Override
        public WeatherMapsData doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().GetWeatherMapss();
        }
        @Override
        public void handleResult(WeatherMapsData ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                mainActivity.ProgressBar(false);
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                return;
            }
            ((NationalWeatherFragment) fragment).SetData(ret);
            mainActivity.ProgressBar(false);
        }
    }

    /**
     * First half of loading the land screens. It fetches the user's lands, then GetSprayingTask
     * fetches the sprayings and combines both before filling the fragment named by tag. The
     * progress bar shown here stays on until GetSprayingTask finishes.
     */
    public static class GetLandsTask extends AsyncTaskBase<List<LandData>> {

        Fragment fragment;
        String tag;
        public GetLandsTask(MainActivity activity, Fragment fragment, String tag) {
            super(activity);
            this.fragment = fragment;
            this.tag = tag;
            mainActivity = activity;
            mainActivity.ProgressBar(true);
        }
        @Override
        public List<LandData> doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().GetLands();
        }
        @Override
        public void handleResult(List<LandData> ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                mainActivity.ProgressBar(false);
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                return;
            }
            // The lands are passed on unchanged. All sorting, unit scaling, warning texts and
            // protection marks are computed in GetSprayingTask once the sprayings are known.
            new GetSprayingTask(mainActivity, tag, fragment, ret).execute();
        }
    }

    /**
     * Merges the lands from GetLandsTask with the spraying records. It sorts the lands and derives
     * warnings, rain flags and icons for each TudayWeather and WeekWeatherRecords entry. It
     * attaches protection periods to each plant's harms, folds the week records into days and
     * picks each day's highest pest and disease levels. Everything is written into the objects of
     * MyLandFragment.LAND_LIST.
     */
    public static class GetSprayingTask extends AsyncTaskBase<List<SprayingWS>> {

        Fragment fragment;
        String tag;
        List<LandData> landData;

        public GetSprayingTask(MainActivity activity, String tag, Fragment fragment, List<LandData> landData) {
            super(activity);
            mainActivity = activity;
            this.landData = landData;
            this.fragment = fragment;
            // No progress call here: the bar shown by GetLandsTask is still on.
            this.tag = tag;

        }
        @Override
        public List<SprayingWS> doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().GetSpraying();
        }
        @Override
        public void handleResult(List<SprayingWS> list) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                if (e.GetExceptionCode() == MacrofarmExceptions.ExceptionCode.User_cant_login)
                {
                    LoginManager.GetInstance(mainActivity).Log(mainActivity,false, false);
                    mainActivity.changeFragment(new MyLandFragment(), null,mainActivity.getString(R.string.my_land_fragment));
                    mainActivity.showLoginDialog();
                }
                else
                {
                    mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                    mainActivity.ProgressBar(false);
                }
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                return;
            }
            // One IdentifiersData instance computes all icons and popup messages for every land in
            // this pass.
            final IdentifiersData idata = new IdentifiersData();
            MyLandFragment.LAND_LIST = new ArrayList<>();
            // LAND_LIST now refers to the very list received from GetLandsTask. The sort below
            // reorders it in place and every later step changes its objects directly, so
            // MyLandFragment sees the results without any copy.
            MyLandFragment.LAND_LIST = landData;
            // Lands are ordered by farm name, ignoring case.
            Collections.sort(MyLandFragment.LAND_LIST, new Comparator<LandData>() {
                public int compare(LandData v1, LandData v2)
                {
                    return v1.Farmname.compareToIgnoreCase(v2.Farmname);
                }
            });
            Calendar calendar = Calendar.getInstance();
            String[] days = new String[]{"SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY"};
            // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, hence the -1. On a
            // Wednesday it is 4, which picks WEDNESDAY at index 3.
            String currDate = days[calendar.get(Calendar.DAY_OF_WEEK)-1];
            // Declared outside the land loop, so once a today-record sets it, the flag carries
            // over to later records and lands until a non-today record uses it up.
            boolean couldWarn = false;
            for (int j = 0; j<  MyLandFragment.LAND_LIST.size(); j++)
            {
                // First pass over TudayWeather. It resets each record's warning, adds the land's
                // warnings, rescales wind and soil moisture, and sets the rain flags last4 and
                // next12.
                for (int k = 0; k < MyLandFragment.LAND_LIST.get(j).TudayWeather.size(); k++)
                {
                    Calendar cal = Calendar.getInstance();
                    // ValTime is in seconds and Date expects milliseconds; the long literal makes
                    // the multiplication run in long arithmetic.
                    Date date = new Date(MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).ValTime * 1000L);
                    cal.setTime(date);
                    // Every record gets a new Warnings at level 0 with the default description.
                    // That description remains unless warning text is added below.
                    MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).warning = new Warnings();
                    MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).warning.level = 0;
                    MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).warning.description = "nincs riasztás";
                    if (MyLandFragment.LAND_LIST.get(j).warnings != null)
                    {
                        SpannableStringBuilder str = new SpannableStringBuilder();
                        for (int l = 0; l < MyLandFragment.LAND_LIST.get(j).warnings.size(); l++)
                        {
                            // Records falling on today's weekday take the warnings with day 0.
                            // Other records take the warnings with day 1 in the else branch.
                            if (currDate.equals(days[cal.get(Calendar.DAY_OF_WEEK)-1]))
                            {
                                if (MyLandFragment.LAND_LIST.get(j).warnings.get(l).day == 0)
                                {
                                    // Each warning is appended as a bold "(name): " prefix
                                    // followed by its description in normal style and a newline.
                                    SpannableString ss1 = new SpannableString("(" + MyLandFragment.LAND_LIST.get(j).warnings.get(l).name + "): ");
                                    SpannableString ss2 = new SpannableString(MyLandFragment.LAND_LIST.get(j).warnings.get(l).description + "\n");
                                    ss1.setSpan(new StyleSpan(Typeface.BOLD), 0, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    ss2.setSpan(new StyleSpan(Typeface.NORMAL), 0, ss2.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    str.append(ss1);
                                    str.append(ss2);

                                    // The record's level becomes the highest level among the
                                    // warnings added to it: levels 1, 3 and 2 in that order leave
                                    // 3.
                                    if (MyLandFragment.LAND_LIST.get(j).warnings.get(l).level > MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).warning.level)
                                        MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).warning.level = MyLandFragment.LAND_LIST.get(j).warnings.get(l).level;
                                    couldWarn = true;
                                }
                            }
                            else
                            {
                                // When a today-record matched a day-0 warning, the first warning
                                // iteration on a later non-today record copies the previous
                                // record's level and description, clears the flag and skips that
                                // warning. Later warnings in the same loop are still checked for
                                // day 1.
                                if (couldWarn)
                                {
                                    MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).warning.level = MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k-1).warning.level;
                                    MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).warning.description = MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k-1).warning.description;
                                    couldWarn = false;
                                    continue;
                                }

                                if (MyLandFragment.LAND_LIST.get(j).warnings.get(l).day == 1)
                                {
                                    SpannableString ss1 = new SpannableString("(" + MyLandFragment.LAND_LIST.get(j).warnings.get(l).name + "): ");
                                    SpannableString ss2 = new SpannableString(MyLandFragment.LAND_LIST.get(j).warnings.get(l).description + "\n");
                                    ss1.setSpan(new StyleSpan(Typeface.BOLD), 0, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    ss2.setSpan(new StyleSpan(Typeface.NORMAL), 0, ss2.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    str.append(ss1);
                                    str.append(ss2);

                                    if (MyLandFragment.LAND_LIST.get(j).warnings.get(l).level > MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).warning.level)
                                        MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).warning.level = MyLandFragment.LAND_LIST.get(j).warnings.get(l).level;
                                }
                            }
                        }
                        // toString gives the plain text of the built string. The default
                        // description is replaced only when at least one warning was appended, and
                        // this also replaces a description copied from the previous record.
                        if(str.toString().length()>0)
                            MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).warning.description = str.toString();
                    }

                    // Wind speeds are multiplied by 3.6 in place, so 5 becomes 18. The objects are
                    // changed directly, so running this pass twice on the same list would scale
                    // them again.
                    MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).WSpeed6h = MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).WSpeed6h * 3.6;
                    MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).WSpeed10 = MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).WSpeed10 * 3.6;
                    // SMI1 is turned into a value from 0 to 100: 0.45 becomes 45, 1.2 becomes 120
                    // and then 20, and any negative result becomes 0.
                    MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).SMI1 = MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).SMI1*100;
                    if (MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).SMI1 > 100)
                        MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).SMI1 = MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).SMI1 - 100;
                    if (MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).SMI1 < 0)
                        MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).SMI1 = 0;

                    // last4 is set when this record or any of the three before it has Prec above
                    // 0. The first records check only what exists, so k = 2 looks at records 2, 1
                    // and 0.
                    if (k > 3)
                    {
                        if (MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).Prec > 0 || MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k-1).Prec > 0 || MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k-2).Prec > 0 || MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k-3).Prec > 0)
                            MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).last4 = true;
                    }
                    else
                    {
                        if (k == 0 && MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).Prec > 0)
                            MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).last4 = true;
                        if (k == 1 && (MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).Prec > 0 || MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k-1).Prec > 0))
                            MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).last4 = true;
                        if (k == 2 && (MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).Prec > 0 || MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k-1).Prec > 0 || MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k-2).Prec > 0))
                            MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).last4 = true;
                        if (k == 3 && (MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).Prec > 0 || MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k-1).Prec > 0 || MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k-2).Prec > 0 || MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k-3).Prec > 0))
                            MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).last4 = true;
                    }

                    // next12 looks at the records after k, up to but not including k + 12, capped
                    // at the list end. With 24 records and k = 20 it checks records 21 to 23, and
                    // the last record never gets the flag.
                    int number = 12;
                    int lastnumber = k + number;
                    if (lastnumber >= MyLandFragment.LAND_LIST.get(j).TudayWeather.size())
                        lastnumber = MyLandFragment.LAND_LIST.get(j).TudayWeather.size();
                    for (int i = k + 1; i < lastnumber ; i++)
                    {
                        if (MyLandFragment.LAND_LIST.get(j).TudayWeather.get(i).Prec > 0)
                            MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).next12 = true;
                    }
                }

                // Second pass, run only after every record has been rescaled and flagged. The icon
                // helpers therefore see rescaled moisture and wind and the final rain flags of
                // each record.
                for (int k = 0; k< MyLandFragment.LAND_LIST.get(j).TudayWeather.size(); k++)
                {
                    MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).groundWorkingWarning = idata.getGroundWorkIcon(MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).STL1, MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).SMI1);
                    MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).sprayingWarning = idata.getSprayingIcon(MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k), true);
                    // The popup texts are derived from the icon values just computed, so these
                    // lines must stay after the two icon assignments.
                    MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).sprayingMessage = idata.getPopupMessage(MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).sprayingWarning, false, "Permetezésre");
                    MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).groundWorkmessage = idata.getPopupMessage(MyLandFragment.LAND_LIST.get(j).TudayWeather.get(k).groundWorkingWarning, false, "Talajmunkára");
                }

                // Same treatment for WeekWeatherRecords, except that the warnings follow the
                // record index. Records 0 to 3 take day-0 warnings, records 4 to 7 take day-1
                // warnings, and from record 8 on none are added, matching the grouping of four
                // records per day below.
                for (int k = 0; k< MyLandFragment.LAND_LIST.get(j).WeekWeatherRecords.size(); k++)
                {
                    MyLandFragment.LAND_LIST.get(j).WeekWeatherRecords.get(k).warning = new Warnings();
                    MyLandFragment.LAND_LIST.get(j).WeekWeatherRecords.get(k).warning.level = 0;
                    MyLandFragment.LAND_LIST.get(j).WeekWeatherRecords.get(k).warning.description = "nincs riasztás";
                    if (MyLandFragment.LAND_LIST.get(j).warnings != null)
                    {
                        SpannableStringBuilder str = new SpannableStringBuilder();
                        for (int l = 0; l < MyLandFragment.LAND_LIST.get(j).warnings.size(); l++)
                        {
                            // Example: record 5 falls in the second group of four, so only
                            // warnings with day 1 are appended to it and can raise its level.
                            if (k < 4)
                            {
                                if (MyLandFragment.LAND_LIST.get(j).warnings.get(l).day == 0)
                                {
                                    SpannableString ss1 = new SpannableString("(" + MyLandFragment.LAND_LIST.get(j).warnings.get(l).name + "): ");
                                    SpannableString ss2 = new SpannableString(MyLandFragment.LAND_LIST.get(j).warnings.get(l).description + "\n");
                                    ss1.setSpan(new StyleSpan(Typeface.BOLD), 0, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    ss2.setSpan(new StyleSpan(Typeface.NORMAL), 0, ss2.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    str.append(ss1);
                                    str.append(ss2);

                                    if (MyLandFragment.LAND_LIST.get(j).warnings.get(l).level > MyLandFragment.LAND_LIST.get(j).WeekWeatherRecords.get(k).warning.level)
                                        MyLandFragment.LAND_LIST.get(j).WeekWeatherRecords.get(k).warning.level = MyLandFragment.LAND_LIST.get(j).warnings.get(l).level;
                                }
                            }
                            else
                            {
                                if (k < 8)
                                {
                                    if (MyLandFragment.LAND_LIST.get(j).warnings.get(l).day == 1)
                                    {
                                        SpannableString ss1 = new SpannableString("(" + MyLandFragment.LAND_LIST.get(j).warnings.get(l).name + "): ");
                                        SpannableString ss2 = new SpannableString(MyLandFragment.LAND_LIST.get(j).warnings.get(l).description + "\n");
                                        ss1.setSpan(new StyleSpan(Typeface.BOLD), 0, ss1.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        ss2.setSpan(new StyleSpan(Typeface.NORMAL), 0, ss2.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        str.append(ss1);
                                        str.append(ss2);

                                        if (MyLandFragment.LAND_LIST.get(j).warnings.get(l).level > MyLandFragment.LAND_LIST.get(j).WeekWeatherRecords.get(k).warning.level)
                                            MyLandFragment.LAND_LIST.get(j).WeekWeatherRecords.get(k).warning.level = MyLandFragment.LAND_LIST.get(j).warnings.get(l).level;
                                    }
                                }
                            }

                        }
                        if(str.toString().length()>0)
                            MyLandFragment.LAND_LIST.get(j).WeekWeatherRecords.get(k).warning.description = str.toString();
                    }

                    // Scaled and clamped exactly like the TudayWeather values above, again in
                    // place.
                    MyLandFragment.LAND_LIST.get(j).WeekWeatherRecords.get(k).WSpeed6h = MyLandFragment.LAND_LIST.get(j).WeekWeatherRecords.get(k).WSpeed6h * 3.6;
                    MyLandFragment.LAND_LIST.get(j).WeekWeatherRecords.get(k).WSpeed10 = MyLandFragment.LAND_LIST.get(j).WeekWeatherRecords.get(k).WSpeed10 * 3.6;
                    MyLandFragment.LAND_LIST.get(j).WeekWeatherRecords.get(k).SMI1 = MyLandFragment.LAND_LIST.get(j).WeekWeatherRecords.get(k).SMI1*100;
                    if (MyLandFragment.LAND_LIST.get(j).WeekWeatherRecords.get(k).SMI1 > 100)
                        MyLandFragment.LAND_LIST.get(j).WeekWeatherRecords.get(k).SMI1 = MyLandFragment.LAND_LIST.get(j).WeekWeatherRecords.get(k).SMI1 - 100;
                    if (MyLandFragment.LAND_LIST.get(j).WeekWeatherRecords.get(k).SMI1 < 0)
                        MyLandFragment.LAND_LIST.get(j).WeekWeatherRecords.get(k).SMI1 = 0;

                    // Here last4 reflects only the record's own Prec6h. next12 below checks the
                    // next one or two records with bounds tests, so the last records never read
                    // past the end.
                    if (MyLandFragment.LAND_LIST.get(j).WeekWeatherRecords.get(k).Prec6h > 0)
                        MyLandFragment.LAND_LIST.get(j).WeekWeatherRecords.get(k).last4 = true;

                    if (k + 2 < MyLandFragment.LAND_LIST.get(j).WeekWeatherRecords.size())
                    {
                        if (MyLandFragment.LAND_LIST.get(j).WeekWeatherRecords.get(k+2).Prec6h > 0)
                            MyLandFragment.LAND_LIST.get(j).WeekWeatherRecords.get(k).next12 = true;
                    }
                    if (k + 1 < MyLandFragment.LAND_LIST.get(j).WeekWeatherRecords.size())
                    {
                        if (MyLandFragment.LAND_LIST.get(j).WeekWeatherRecords.get(k+1).Prec6h > 0)
                            MyLandFragment.LAND_LIST.get(j).WeekWeatherRecords.get(k).next12 = true;
                    }
                }

                // Each plant's harms and inactiveButProtectedHarms are rebuilt from scratch, so
                // entries from an earlier load cannot remain.
                for (int i = 0; i < MyLandFragment.LAND_LIST.get(j).PlantsData.size(); i++)
                {
                    MyLandFragment.LAND_LIST.get(j).PlantsData.get(i).inactiveButProtectedHarms = new ArrayList<>();
                    MyLandFragment.LAND_LIST.get(j).PlantsData.get(i).harms = new ArrayList<>();
                    for (int k = 0; k < MyLandFragment.LAND_LIST.get(j).HarmData.size(); k++)
                    {
                        // Blank harm dates are replaced with fixed strings so isProtected always
                        // has something to parse. Only blank values change, so repeating this step
                        // for every plant alters nothing further.
                        if (MyLandFragment.LAND_LIST.get(j).HarmData.get(k).End_date.equals(""))
                            MyLandFragment.LAND_LIST.get(j).HarmData.get(k).End_date = "9999-12-31";
                        if (MyLandFragment.LAND_LIST.get(j).HarmData.get(k).Start_date.equals(""))
                            MyLandFragment.LAND_LIST.get(j).HarmData.get(k).Start_date = "2018-01-02";

                        // Only land harms belonging to this plant are examined. Each spraying of
                        // the same species on the same land either protects that harm or, for
                        // harms the land does not list, becomes an inactive but protected entry.
                        if (MyLandFragment.LAND_LIST.get(j).PlantsData.get(i).Plantid == MyLandFragment.LAND_LIST.get(j).HarmData.get(k).PlantId)
                        {
                            for (int l = 0; l < list.size(); l++)
                            {
                                for (int p = 0; p < list.get(l).harms.size(); p++)
                                {
                                    // Same harm, species and land: the spraying's period is copied
                                    // onto the land harm and its daily icons are checked again.
                                    if (list.get(l).harms.get(p).id == MyLandFragment.LAND_LIST.get(j).HarmData.get(k).Harmid && list.get(l).species_id == MyLandFragment.LAND_LIST.get(j).PlantsData.get(i).Plantid && list.get(l).land_id == MyLandFragment.LAND_LIST.get(j).Landid)
                                    {
                                        MyLandFragment.LAND_LIST.get(j).HarmData.get(k).protectionEndDate = list.get(l).end_date;
                                        MyLandFragment.LAND_LIST.get(j).HarmData.get(k).protectionStartDate = list.get(l).start_date;
                                        // harmIconIndex is read as one entry per day starting
                                        // today, so entry m is checked against today plus m days.
                                        // For a window from today to today + 2, entries 0, 1 and 2
                                        // become 0 unless they fall after the harm's end. Several
                                        // matching sprayings each walk the list again, and an
                                        // entry already at 0 stays 0.
                                        Calendar calendar2 = Calendar.getInstance(new Locale("hu"));
                                        for (int m = 0; m < MyLandFragment.LAND_LIST.get(j).HarmData.get(k).harmIconIndex.size(); m++)
                                        {

                                            MyLandFragment.LAND_LIST.get(j).HarmData.get(k).harmIconIndex.set(m,  isProtected(MyLandFragment.LAND_LIST.get(j).HarmData.get(k).protectionStartDate, MyLandFragment.LAND_LIST.get(j).HarmData.get(k).protectionEndDate, MyLandFragment.LAND_LIST.get(j).HarmData.get(k).Start_date, MyLandFragment.LAND_LIST.get(j).HarmData.get(k).End_date, sdf.format(calendar2.getTime()), MyLandFragment.LAND_LIST.get(j).HarmData.get(k).harmIconIndex.get(m)));
                                            calendar2.add(Calendar.DATE, 1);
                                        }
                                    }
                                    else if (list.get(l).species_id == MyLandFragment.LAND_LIST.get(j).PlantsData.get(i).Plantid && list.get(l).land_id == MyLandFragment.LAND_LIST.get(j).Landid
                                            && !isListed(MyLandFragment.LAND_LIST.get(j), MyLandFragment.LAND_LIST.get(j).PlantsData.get(i), list.get(l).harms.get(p).id, list.get(l).start_date, list.get(l).end_date))
                                    {
                                        // Reached for a sprayed harm that this land does not list
                                        // for the plant and that is not yet recorded with the same
                                        // dates. This branch can be hit once per land harm of the
                                        // plant, and isListed keeps the entry from being added
                                        // repeatedly.
                                        LandHarmsData landHarm = new LandHarmsData();
                                        landHarm.protectionStartDate = list.get(l).start_date;
                                        landHarm.protectionEndDate = list.get(l).end_date;
                                        landHarm.HarmName = list.get(l).species_name;
                                        landHarm.landId = list.get(l).land_id;
                                        landHarm.PlantId = list.get(l).species_id;
                                        // The harm's own name replaces the species name assigned
                                        // three lines above, so HarmName ends as the harm name.
                                        landHarm.HarmName = list.get(l).harms.get(p).name;
                                        landHarm.Harmid = list.get(l).harms.get(p).id;
                                        landHarm.Harmtype = list.get(l).harms.get(p).harm_type_id;
                                        landHarm.harmIconIndex = new ArrayList<>();
                                        // One 0 per day of the protection period, each meaning
                                        // protected. daybetween gives 2 for a three-day period, so
                                        // three entries are added.
                                        for (int q = 0; q < daybetween(landHarm.protectionStartDate, landHarm.protectionEndDate) + 1; q++)
                                            landHarm.harmIconIndex.add(0);
                                        MyLandFragment.LAND_LIST.get(j).PlantsData.get(i).inactiveButProtectedHarms.add(landHarm);
                                    }
                                }
                            }
                            // Every land harm of the plant is added to its harms list whether or
                            // not any spraying matched it, stamped with this land's id.
                            MyLandFragment.LAND_LIST.get(j).HarmData.get(k).landId = MyLandFragment.LAND_LIST.get(j).Landid;
                            MyLandFragment.LAND_LIST.get(j).PlantsData.get(i).harms.add(MyLandFragment.LAND_LIST.get(j).HarmData.get(k));
                        }

                    }
                    // A land with no harms never enters the branch above. Here every harm of every
                    // spraying of this plant on this land becomes an inactive protected entry,
                    // without the isListed check.
                    if (MyLandFragment.LAND_LIST.get(j).HarmData != null && MyLandFragment.LAND_LIST.get(j).HarmData.size() == 0)
                    {
                        MyLandFragment.LAND_LIST.get(j).PlantsData.get(i).inactiveButProtectedHarms = new ArrayList<>();
                        {
                            for (int l = 0; l < list.size(); l++)
                            {
                                // Only the sprayings of this plant on this land
                                if (list.get(l).species_id != MyLandFragment.LAND_LIST.get(j).PlantsData.get(i).Plantid || list.get(l).land_id != MyLandFragment.LAND_LIST.get(j).Landid)
                                    continue;
                                for (int p = 0; p < list.get(l).harms.size(); p++)
                                {
                                    LandHarmsData landHarm = new LandHarmsData();
                                    landHarm.protectionStartDate = list.get(l).start_date;
                                    landHarm.protectionEndDate = list.get(l).end_date;
                                    landHarm.HarmName = list.get(l).species_name;
                                    landHarm.landId = list.get(l).land_id;
                                    landHarm.PlantId = list.get(l).species_id;
                                    landHarm.HarmName = list.get(l).harms.get(p).name;
                                    landHarm.Harmid = list.get(l).harms.get(p).id;
                                    landHarm.Harmtype = list.get(l).harms.get(p).harm_type_id;
                                    landHarm.harmIconIndex = new ArrayList<>();
                                    for (int q = 0; q < daybetween(landHarm.protectionStartDate, landHarm.protectionEndDate) + 1; q++)
                                        landHarm.harmIconIndex.add(0);
                                    MyLandFragment.LAND_LIST.get(j).PlantsData.get(i).inactiveButProtectedHarms.add(landHarm);
                                }
                            }
                        }
                    }
                }

                // mWeekWeather is rebuilt from WeekWeatherRecords on every load.
                MyLandFragment.LAND_LIST.get(j).mWeekWeather = new ArrayList<>();
                Map<Integer, List<WeekWeatherData>> weatherMap = new HashMap<>();
                List<WeekWeatherData> dayByDayList = new ArrayList<>();
                int counter = 0;
                // Group the 6-hour records into days of four records each
                for (int k = 0; k < MyLandFragment.LAND_LIST.get(j).WeekWeatherRecords.size();)
                {
                    dayByDayList.add(MyLandFragment.LAND_LIST.get(j).WeekWeatherRecords.get(k));
                    k++;
                    // A group is stored only when it reaches four records, so a trailing partial
                    // day is dropped: 30 records give 7 days and the last 2 records are not used.
                    // Keys run 0, 1, 2 and so on without gaps, which the get(p) loop below depends
                    // on.
                    if ((k)%4 == 0)
                    {
                        weatherMap.put(counter, dayByDayList);
                        dayByDayList = new ArrayList<>();
                        counter++;
                    }
                }
                // One accumulator per day. The fields that add up with += rely on it being a new
                // object, which is why a new one is created after each add.
                WeekWeatherData weatherData = new WeekWeatherData();
                for (int p = 0; p < weatherMap.size(); p++)
                {
                    // The warning, the order_id, and the starting values for the Tmin6h and STL1
                    // minimums come from the day's first record. ValTime is also always the first
                    // record's.
                    weatherData.warning = weatherMap.get(p).get(0).warning;
                    weatherData.Tmin6h = weatherMap.get(p).get(0).Tmin6h;
                    weatherData.STL1 = weatherMap.get(p).get(0).STL1;
                    weatherData.order_id = weatherMap.get(p).get(0).order_id;
                    for (int l = 0; l < weatherMap.get(p).size(); l++)
                    {
                        weatherData.ValTime = weatherMap.get(p).get(0).ValTime;
                        // RHU2 and SMI1 are summed here and divided by the group size after the
                        // loop. For example, humidity values 60, 70, 80 and 90 average to 75.
                        weatherData.RHU2 += weatherMap.get(p).get(l).RHU2;
                        if (weatherMap.get(p).get(l).STL1 < weatherData.STL1)
                            weatherData.STL1 = weatherMap.get(p).get(l).STL1;
                        weatherData.SMI1 += weatherMap.get(p).get(l).SMI1;

                        // last4 and next12 are overwritten on each iteration, so the day ends up
                        // with the values of its last record.
                        weatherData.last4 = weatherMap.get(p).get(l).last4;
                        weatherData.next12 = weatherMap.get(p).get(l).next12;

                        // Tmax6h keeps the largest value seen, starting from whatever a new
                        // WeekWeatherData holds.
                        if (weatherData.Tmax6h < weatherMap.get(p).get(l).Tmax6h)
                            weatherData.Tmax6h = weatherMap.get(p).get(l).Tmax6h;

                        if (weatherData.Tmin6h > weatherMap.get(p).get(l).Tmin6h)
                            weatherData.Tmin6h = weatherMap.get(p).get(l).Tmin6h;

                        weatherData.Prec6h += weatherMap.get(p).get(l).Prec6h;

                        if (weatherMap.get(p).get(l).PrecProb > weatherData.PrecProb)
                            weatherData.PrecProb = weatherMap.get(p).get(l).PrecProb;

                        // The day's weather symbol comes from the record with the highest
                        // order_id; because the test is >=, a later record wins a tie.
                        if (weatherMap.get(p).get(l).order_id >= weatherData.order_id)
                        {
                            weatherData.weather6h = weatherMap.get(p).get(l).weather6h;
                            weatherData.order_id = weatherMap.get(p).get(l).order_id;
                        }

                        // Wind speeds were already scaled in the pass above, so the day keeps the
                        // largest scaled value.
                        if (weatherMap.get(p).get(l).WSpeed6h > weatherData.WSpeed6h)
                            weatherData.WSpeed6h = weatherMap.get(p).get(l).WSpeed6h;
                    }
                    weatherData.RHU2 = weatherData.RHU2/weatherMap.get(p).size();
                    weatherData.SMI1 = weatherData.SMI1/weatherMap.get(p).size();
                    // The daily ground-work icon uses the day's lowest STL1 and average SMI1. The
                    // spraying icon is computed from all records of the day together.
                    weatherData.groundWorkingWarning = idata.getGroundWorkIcon(weatherData.STL1, weatherData.SMI1);
                    weatherData.sprayingWarning = idata.getDailySprayingIcon(weatherMap.get(p));
                    weatherData.groundWorkmessage = idata.getPopupMessage(weatherData.groundWorkingWarning, false, "Talajmunkára");
                    weatherData.sprayingMessage = idata.getPopupMessage(weatherData.sprayingWarning, false, "Permetezésre");
                    MyLandFragment.LAND_LIST.get(j).mWeekWeather.add(weatherData);
                    weatherData = new WeekWeatherData();
                }

                // Pest pass. For each day p, the highest harmIconIndex value among all type-2
                // harms of every plant on the land sets that day's pest message and icon. Every
                // harm in a plant's harms list needs at least as many icon entries as there are
                // days, or get(p) fails.
                for (int p = 0; p < MyLandFragment.LAND_LIST.get(j).mWeekWeather.size(); p++)
                {
                    int warnWeight = 0;
                    for (int k = 0; k < MyLandFragment.LAND_LIST.get(j).PlantsData.size(); k++)
                    {
                        // pestHarms is cleared and refilled on every day's pass, so after the loop
                        // it holds each type-2 harm of the plant once.
                        MyLandFragment.LAND_LIST.get(j).PlantsData.get(k).pestHarms = new ArrayList<>();
                        for (int m = 0; m < MyLandFragment.LAND_LIST.get(j).PlantsData.get(k).harms.size(); m++)
                        {
                            if (MyLandFragment.LAND_LIST.get(j).PlantsData.get(k).harms.get(m).Harmtype == 2)
                            {
                                //kártevő riasztás
                                int currentWarningLevel = MyLandFragment.LAND_LIST.get(j).PlantsData.get(k).harms.get(m).harmIconIndex.get(p);
                                // warnWeight starts at 0 and the test is <=, so even a level-0
                                // harm sets the message, and ties go to the later harm. Levels 2
                                // then 0 give 2; a day with only level-0 harms gets the protected
                                // icon.
                                if (warnWeight <= currentWarningLevel)
                                {
                                    warnWeight = currentWarningLevel;
                                    MyLandFragment.LAND_LIST.get(j).mWeekWeather.get(p).bugMessage = idata.getPopupMessage(currentWarningLevel, true, "kártevő");
                                    MyLandFragment.LAND_LIST.get(j).mWeekWeather.get(p).bugWarning = idata.getHarmIcon(true, currentWarningLevel);
                                    // Level 0 is the value isProtected and the inactive entries
                                    // use for protected days, so it shows the protected icon
                                    // instead of a regular harm icon.
                                    if (currentWarningLevel == 0)
                                        MyLandFragment.LAND_LIST.get(j).mWeekWeather.get(p).bugWarning = R.drawable.mf_ikon_protected;
                                }
                                MyLandFragment.LAND_LIST.get(j).PlantsData.get(k).pestHarms.add(MyLandFragment.LAND_LIST.get(j).PlantsData.get(k).harms.get(m));
                            }
                        }
                    }
                }

                // Same selection for type-1 harms, filling morbicMessage, morbicWarning and
                // morbicHarms for each day.
                for (int p = 0; p < MyLandFragment.LAND_LIST.get(j).mWeekWeather.size(); p++)
                {
                    int warnWeight = 0;
                    for (int k = 0; k < MyLandFragment.LAND_LIST.get(j).PlantsData.size(); k++)
                    {
                        MyLandFragment.LAND_LIST.get(j).PlantsData.get(k).morbicHarms = new ArrayList<>();
                        for (int m = 0; m < MyLandFragment.LAND_LIST.get(j).PlantsData.get(k).harms.size(); m++)
                        {
                            if (MyLandFragment.LAND_LIST.get(j).PlantsData.get(k).harms.get(m).Harmtype == 1)
                            {
                                //kórokozó riasztás
                                int currentWarningLevel = MyLandFragment.LAND_LIST.get(j).PlantsData.get(k).harms.get(m).harmIconIndex.get(p);
                                if (warnWeight <= currentWarningLevel)
                                {
                                    warnWeight = currentWarningLevel;
                                    MyLandFragment.LAND_LIST.get(j).mWeekWeather.get(p).morbicMessage = idata.getPopupMessage(currentWarningLevel, true, "kórokozó");
                                    MyLandFragment.LAND_LIST.get(j).mWeekWeather.get(p).morbicWarning = idata.getHarmIcon(false, currentWarningLevel);
                                    if (currentWarningLevel == 0)
                                        MyLandFragment.LAND_LIST.get(j).mWeekWeather.get(p).morbicWarning = R.drawable.mf_ikon_protected;
                                }
                                MyLandFragment.LAND_LIST.get(j).PlantsData.get(k).morbicHarms.add(MyLandFragment.LAND_LIST.get(j).PlantsData.get(k).harms.get(m));
                            }
                        }
                    }
                }

            }
            // tag picks which screen receives the result, and fragment must be of the matching
            // class. The land list reads LAND_LIST itself, while the calendar and the spraying
            // history take the raw spraying list. tag must not be null.
            if (tag.equals(mainActivity.getString(R.string.my_land_fragment)))
                ((MyLandFragment) fragment).setData();
            if (tag.equals(mainActivity.getString(R.string.calendar_fragment)))
                ((CalendarFragment) fragment).setSprayingData(list);
            if (tag.equals(mainActivity.getString(R.string.spraying_history_fragment)))
                ((SprayingHistoryFragment) fragment).setData(list);

            // Ends the progress shown since GetLandsTask started.
            mainActivity.ProgressBar(false);
        }
    }

    /**
     * Converts EOV X and Y coordinates to a GPS position through the service and shows it in the
     * given map container and info text.
     */
    public static class GetGpsTask extends AsyncTaskBase<GpsFromEovData> {

        Fragment fragment;
        long eovX, eovY;
        LinearLayout mapContainer;
        String tag;
        TextView mapInfo;

        public GetGpsTask(MainActivity activity, Fragment fragment, String tag, long x, long y, LinearLayout container, TextView mapinfo) {
            super(activity);
            this.fragment = fragment;
            mainActivity = activity;
            eovX = x;
            eovY = y;
            this.tag = tag;
            mapInfo = mapinfo;
            mapContainer = container;
            mainActivity.ProgressBar(true);
        }

        @Override
        public GpsFromEovData doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().GetGps(eovX, eovY);
        }

        @Override
        public void handleResult(GpsFromEovData ret) {
            try {
                throwExceptions();
            } catch (MacrofarmExceptions e) {

                // Every service error is reported as an invalid EOV coordinate, whatever its code.
                mainActivity.toastUp("Hibás EOV koordináta!");
                mainActivity.ProgressBar(false);
                return;
            } catch (Throwable trw) {
                trw.printStackTrace();
                if (trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                return;
            }
            // CustomMap.SetGpsData draws the converted position into the container and text view
            // given to the constructor.
            CustomMap.SetGpsData(mainActivity, mapContainer, mapInfo, ret);
            mainActivity.ProgressBar(false);
        }
    }

    /**
     * Stores the pest development states for the expert observations screens. When called for that
     * screen, it continues the load with GetFeedbackTypesTask.
     */
    public static class GetPestDevStatesTask extends AsyncTaskBase<List<PestDevStateData>> {

        Fragment fragment;
        String tag;
        View v;

        public GetPestDevStatesTask(MainActivity activity, Fragment fragment, String tag, View v) {
            super(activity);
            this.v = v;
            this.tag = tag;
            this.fragment = fragment;
            mainActivity = activity;
        }
        @Override
        public List<PestDevStateData> doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().GetPestDevStates();
        }
        @Override
        public void handleResult(List<PestDevStateData> list) {
            try
            {
                throwExceptions();
            }
            catch (MacrofarmExceptions e)
            {
                mainActivity.ProgressBar(false);
                mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                mainActivity.ProgressBar(false);
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                return;
            }

            // The list is kept in a static field, so every ExpertObservationsFragment instance
            // reads the same states.
            ExpertObservationsFragment.PESTDEVSTATELIST = new ArrayList<>();
            ExpertObservationsFragment.PESTDEVSTATELIST = list;

            // Only the expert observations tag continues the chain; with another tag the task ends
            // here.
            if (mainActivity.getString(R.string.fragment_expert_observations).equals(tag)) {
                new GetFeedbackTypesTask(mainActivity, fragment).execute();
            }
        }
    }

    /**
     * First step of loading the expert observations screen. The order is types, pest development
     * states, feedback types, feedbacks, observations and harms. The progress bar shown here is
     * hidden by GetHarmsTask at the end.
     */
    public static class GetObservationTypesTask extends AsyncTaskBase<List<HarmTypesList>> {

        Fragment fragment;
        String tag;
        View v;

        public GetObservationTypesTask(MainActivity activity, Fragment fragment, String tag, View v) {
            super(activity);
            this.v = v;
            this.tag = tag;
            this.fragment = fragment;
            mainActivity = activity;
            mainActivity.ProgressBar(true);
        }
        @Override
        public List<HarmTypesList> doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().GetObsTypes();
        }
        @Override
        public void handleResult(List<HarmTypesList> list) {
            try
            {
                throwExceptions();
            }
            catch (MacrofarmExceptions e)
            {
                mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                mainActivity.ProgressBar(false);
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                return;
            }
            ExpertObservationsFragment.OBSERVATION_TYPES = new ArrayList<>();
            ExpertObservationsFragment.OBSERVATION_TYPES = list;

            // Always passes the expert observations tag, so GetPestDevStatesTask carries the chain
            // on to the feedback types.
            new GetPestDevStatesTask(mainActivity, fragment, mainActivity.getString(R.string.fragment_expert_observations), v).execute();
        }
    }

    /**
     * Loads the user's feedback entries, resolves their type names and builds the rows of the
     * feedback page, then continues with the observations.
     */
    public static class GetFeedbackTask extends AsyncTaskBase<List<FeedbackData>> {
        Fragment fragment;


        public GetFeedbackTask(MainActivity activity, Fragment fragment) {
            super(activity);
            this.fragment = fragment;
            mainActivity = activity;
        }
        @Override
        public List<FeedbackData> doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().GetFeedback();
        }
        @Override
        public void handleResult(List<FeedbackData> ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                if (e.GetExceptionCode() == MacrofarmExceptions.ExceptionCode.User_cant_login)
                {
                    LoginManager.GetInstance(mainActivity).Log(mainActivity,false, false);
                    mainActivity.changeFragment(new MyLandFragment(), null,mainActivity.getString(R.string.my_land_fragment));
                    mainActivity.showLoginDialog();
                }
                else
                {
                    mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                    mainActivity.ProgressBar(false);
                }
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                return;
            }
            ExpertObservationsFragment.FEEDBACKS_LIST = new ArrayList<>();
            ExpertObservationsFragment.FEEDBACKS_LIST = ret;
            ((ExpertObservationsFragment) fragment).feedbackListData = new ArrayList<>();
            for (int i = 0; i < ExpertObservationsFragment.FEEDBACKS_LIST.size(); i++)
            {
                ObservationsListData observationsListData = new ObservationsListData();
                // feedback_type_id is used as a 1-based index into FEEDBACK_TYPES_LIST, which
                // GetFeedbackTypesTask must already have filled. Id 3 reads entry 2, so the ids
                // have to follow the order of that list.
                ExpertObservationsFragment.FEEDBACKS_LIST.get(i).feedback_type = ExpertObservationsFragment.FEEDBACK_TYPES_LIST.get(ExpertObservationsFragment.FEEDBACKS_LIST.get(i).feedback_type_id - 1).name;
                observationsListData.date = ExpertObservationsFragment.FEEDBACKS_LIST.get(i).feedback_date;
                observationsListData.id = ExpertObservationsFragment.FEEDBACKS_LIST.get(i).id;
                observationsListData.spectypeName = ExpertObservationsFragment.FEEDBACKS_LIST.get(i).feedback_type;
                observationsListData.harmName = ExpertObservationsFragment.FEEDBACKS_LIST.get(i).harm_name;
                observationsListData.modifiable = ExpertObservationsFragment.FEEDBACKS_LIST.get(i).modifiable;
                observationsListData.typeId = ExpertObservationsFragment.FEEDBACKS_LIST.get(i).feedback_type_id;
                ((ExpertObservationsFragment) fragment).feedbackListData.add(observationsListData);
            }
            ((ExpertObservationsFragment) fragment).mFilteredList = ((ExpertObservationsFragment) fragment).feedbackListData;
            // GetObservationsTask then points mFilteredList at the observation rows, so after the
            // chain the filtered list starts with observations.
            new GetObservationsTask(mainActivity, fragment).execute();
        }
    }

    /**
     * Loads the observations and builds the rows of the observations page from them, then starts
     * GetHarmsTask.
     */
    public static class GetObservationsTask extends AsyncTaskBase<List<ObservationsData>> {
        Fragment fragment;


        public GetObservationsTask(MainActivity activity, Fragment fragment) {
            super(activity);
            this.fragment = fragment;
            mainActivity = activity;
            mainActivity.ProgressBar(true);
        }
        @Override
        public List<ObservationsData> doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().GetObservationsList();
        }
        @Override
        public void handleResult(List<ObservationsData> ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                if (e.GetExceptionCode() == MacrofarmExceptions.ExceptionCode.User_cant_login)
                {
                    LoginManager.GetInstance(mainActivity).Log(mainActivity,false, false);
                    mainActivity.changeFragment(new MyLandFragment(), null,mainActivity.getString(R.string.my_land_fragment));
                    mainActivity.showLoginDialog();
                }
                else
                {
                    mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                    mainActivity.ProgressBar(false);
                }
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                return;
            }
            ExpertObservationsFragment.OBSERVATIONS_LIST = new ArrayList<>();
            ExpertObservationsFragment.OBSERVATIONS_LIST = ret;
            ((ExpertObservationsFragment) fragment).listData = new ArrayList<>();
            // Each observation becomes one ObservationsListData row with its date, species,
            // spectype, harm, id and modifiable flag.
            for (int i = 0; i < ret.size(); i++)
            {
                ObservationsListData observationsListData = new ObservationsListData();
                observationsListData.date = ret.get(i).observation_date;
                observationsListData.speciesName = ret.get(i).species_name;
                observationsListData.spectypeName = ret.get(i).spectype_name;
                observationsListData.harmName = ret.get(i).harm_name;
                observationsListData.modifiable = ret.get(i).modifiable;
                observationsListData.id = ret.get(i).id;
                ((ExpertObservationsFragment) fragment).listData.add(observationsListData);
            }
            ((ExpertObservationsFragment) fragment).mFilteredList = ((ExpertObservationsFragment) fragment).listData;

            // Harms are loaded last; GetHarmsTask wires up the page buttons and shows the
            // requested page.
            new GetHarmsTask(mainActivity, fragment).execute();
        }
    }

    /**
     * Sends an edited feedback. The service call takes the harm id first and the record Id last.
     */
    public static class UpdateFeedbackTask extends AsyncTaskBase<Boolean> {

        int Id, feedback_type_id, harm_id;
        String feedback_date, first_appearance_date, gps_latitude, gps_longitude;

        public UpdateFeedbackTask(MainActivity activity, int Id, int feedback_type_id, int harm_id, String feedback_date, String first_appearance_date, String gps_latitude, String gps_longitude) {
            super(activity);
            mainActivity = activity;
            this.Id = Id;
            this.feedback_type_id = feedback_type_id;
            this.feedback_date = feedback_date;
            this.harm_id = harm_id;
            this.first_appearance_date = first_appearance_date;
            this.gps_latitude = gps_latitude;
            this.gps_longitude = gps_longitude;
            mainActivity.ProgressBar(true);
        }
        @Override
        public Boolean doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().UpdateFeed(harm_id, feedback_type_id, feedback_date,gps_latitude,gps_longitude, first_appearance_date, Id);
        }
        @Override
        public void handleResult(Boolean ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                mainActivity.ProgressBar(false);
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                return;
            }

            mainActivity.ProgressBar(false);
            if (ret)
            {
                Bundle mBundle = new Bundle();
                // Page 2 is the feedback page, because GetHarmsTask wires mFeedbacks to
                // switchPage(2). The user therefore returns to the list that was just edited.
                mBundle.putInt("page", 2);

                mainActivity.changeFragment(new ExpertObservationsFragment(), mBundle, mainActivity.getString(R.string.fragment_expert_observations));
            }
        }
    }

    /**
     * Sends a new feedback; on success the expert observations screen opens on its feedback page.
     */
    public static class AddFeedbackTask extends AsyncTaskBase<Boolean> {

        int Id, feedback_type_id, harm_id;
        String feedback_date, first_appearance_date, gps_latitude, gps_longitude;

        public AddFeedbackTask(MainActivity activity, int harm_id, int feedback_type_id, String feedback_date, String gps_latitude, String gps_longitude, String first_appearance_date) {
            super(activity);
            this.feedback_type_id = feedback_type_id;
            this.feedback_date = feedback_date;
            this.harm_id = harm_id;
            this.first_appearance_date = first_appearance_date;
            this.gps_latitude = gps_latitude;
            this.gps_longitude = gps_longitude;
            mainActivity = activity;
            mainActivity.ProgressBar(true);
        }
        @Override
        public Boolean doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().AddFeed(harm_id, feedback_type_id, feedback_date,gps_latitude,gps_longitude, first_appearance_date);
        }
        @Override
        public void handleResult(Boolean ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                mainActivity.ProgressBar(false);
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                return;
            }
            mainActivity.ProgressBar(false);
            if (ret)
            {
                Bundle mBundle = new Bundle();
                mBundle.putInt("page", 2);
                mainActivity.changeFragment(new ExpertObservationsFragment(), mBundle, mainActivity.getString(R.string.fragment_expert_observations));
            }
        }
    }

    /**
     * Sends a new observation with its phenology, harm, severity, trap count, development state
     * and position.
     */
    public static class AddObservationTask extends AsyncTaskBase<Boolean> {

        Fragment fragment;
        int species_id, spec_fenology_id, harm_id, severity, pest_development_state_id, observation_type_id, is_vke, trap_count;
        String observation_date, phenology_start_date, first_app_date, gps_latitude, gps_longitude;

        public AddObservationTask(MainActivity activity, Fragment fragment, int species_id, int spec_fenology_id, int harm_id, String observation_date, String phenology_start_date, String first_app_date, int severity, int observation_type_id, int trap_count, int pest_development_state_id, String gps_latitude, String gps_longitude, int is_vke) {
            super(activity);
            this.species_id = species_id;
            this.fragment = fragment;
            mainActivity = activity;
            this.spec_fenology_id = spec_fenology_id;
            this.harm_id = harm_id;
            this.observation_date = observation_date;
            this.phenology_start_date = phenology_start_date;
            this.first_app_date = first_app_date;
            this.severity = severity;
            this.observation_type_id = observation_type_id;
            this.trap_count = trap_count;
            this.pest_development_state_id = pest_development_state_id;
            this.gps_latitude = gps_latitude;
            this.gps_longitude = gps_longitude;
            this.is_vke = is_vke;
            mainActivity.ProgressBar(true);
        }
        @Override
        public Boolean doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().AddObs(species_id, spec_fenology_id, harm_id, observation_date, phenology_start_date, first_app_date, severity, observation_type_id, trap_count, pest_development_state_id, gps_latitude, gps_longitude, is_vke);
        }
        @Override
        public void handleResult(Boolean ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                mainActivity.ProgressBar(false);
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                return;
            }
            mainActivity.ProgressBar(false);
            if (ret)
            {
                Bundle mBundle = new Bundle();
                // Page 1 is the observations page, matching the mObservations button in
                // GetHarmsTask.
                mBundle.putInt("page", 1);
                mainActivity.changeFragment(new ExpertObservationsFragment(), mBundle, mainActivity.getString(R.string.fragment_expert_observations));
            }
        }
    }

    /**
     * Deletes the user's profile on the service, then resets the app to a signed-out MainActivity.
     */
    public static class DeleteProfilTask extends AsyncTaskBase<Boolean> {

        public DeleteProfilTask(MainActivity activity) {
            super(activity);
            mainActivity = activity;
            mainActivity.ProgressBar(true);
        }
        @Override
        public Boolean doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().DeleteProfil();
        }
        @Override
        public void handleResult(Boolean ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                if (e.GetExceptionCode() == MacrofarmExceptions.ExceptionCode.User_cant_login)
                {
                    LoginManager.GetInstance(mainActivity).Log(mainActivity,false, false);
                    mainActivity.changeFragment(new MyLandFragment(), null,mainActivity.getString(R.string.my_land_fragment));
                    mainActivity.showLoginDialog();
                    return;
                }
                else
                {
                    mainActivity.ProgressBar(false);
                    mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                    return;
                }
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                return;
            }
            // The Boolean result is not consulted: any call that ended without an exception clears
            // the local login state, restarts MainActivity and confirms with a toast.
            mainActivity.ProgressBar(false);

            LoginManager.GetInstance(mainActivity).Log(mainActivity,false, false);
            Intent intent = new Intent(mainActivity, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            mainActivity.startActivity(intent);
            mainActivity.toastUp("A profil törlésre került");
        }
    }

    /**
     * Saves profile changes, including password, e-mail, name and notification settings, then
     * signs in again with the new credentials.
     */
    public static class SetProfilTask extends AsyncTaskBase<Boolean> {

        Fragment fragment;
        String oldPassword, newPassword, email, name;
        int warning, forecast, pushWarning, pushForecast;

        public SetProfilTask(MainActivity activity, Fragment fragment, String oldPassword, String newPassword, String email, int warning, int forecast, String name, int pushWarning, int pushForecast) {
            super(activity);
            this.name = name;
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
            this.email = email;
            this.forecast = forecast;
            this.warning = warning;
            this.pushWarning = pushWarning;
            this.pushForecast = pushForecast;
            this.fragment = fragment;
            mainActivity = activity;
            mainActivity.ProgressBar(true);
        }
        @Override
        public Boolean doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().SetProfil(oldPassword, newPassword, email, warning, forecast, name, pushForecast, pushWarning);
        }
        @Override
        public void handleResult(Boolean ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                mainActivity.ProgressBar(false);
                mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                return;
            }

            if (ret != null && ret)
            {
                // The new e-mail and password replace the stored ones first, so the next automatic
                // login uses them. LoginTask then signs in with this fragment, and its
                // GetProfilTask refreshes the profile screen and hides the progress bar.
                mainActivity.mEditor.putString("em", email);
                mainActivity.mEditor.putString("pw", newPassword);
                mainActivity.mEditor.apply();
                new LoginTask(mainActivity, email, newPassword, null, fragment).execute();
                mainActivity.toastUp("Sikeres módosítás");
            }
            else
                mainActivity.ProgressBar(false);
        }
    }

    /**
     * Last step of the expert observations chain: it stores the harm list, wires the two page
     * buttons and shows the page the fragment asked for.
     */
    public static class GetHarmsTask extends AsyncTaskBase<HarmsWS> {
        Fragment fragment;

        public GetHarmsTask(MainActivity activity, Fragment fragment) {
            super(activity);
            this.fragment = fragment;
            mainActivity = activity;
        }
        @Override
        public HarmsWS doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().GetHarmsList();
        }
        @Override
        public void handleResult(HarmsWS ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                if (e.GetExceptionCode() == MacrofarmExceptions.ExceptionCode.User_cant_login)
                {
                    LoginManager.GetInstance(mainActivity).Log(mainActivity,false, false);
                    mainActivity.changeFragment(new MyLandFragment(), null,mainActivity.getString(R.string.my_land_fragment));
                    mainActivity.showLoginDialog();
                }
                else
                {
                    mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                    mainActivity.ProgressBar(false);
                }
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                return;
            }
            // HARMS_LIST is static, so the observation and feedback forms share it.
            ExpertObservationsFragment.HARMS_LIST = ret;

            ((ExpertObservationsFragment) fragment).mObservations.setOnClickListener(new View.OnClickListener()
            {
                // Button to page mapping: observations is page 1 and feedbacks page 2. These are
                // the same numbers the add, update and delete tasks put into their page bundles.
                @Override
                public void onClick(View v)
                {
                    ((ExpertObservationsFragment) fragment).switchPage(1);

                }
            });
            ((ExpertObservationsFragment) fragment).mFeedbacks.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ((ExpertObservationsFragment) fragment).switchPage(2);
                }
            });
            ((ExpertObservationsFragment) fragment).switchPage(((ExpertObservationsFragment) fragment).page);

            // Hides the progress bar shown at the start of the chain by GetObservationTypesTask.
            mainActivity.ProgressBar(false);
        }
    }

    /**
     * Loads the feedback types, then continues with the feedbacks themselves.
     */
    public static class GetFeedbackTypesTask extends AsyncTaskBase<List<HarmTypesList>> {
        Fragment fragment;


        public GetFeedbackTypesTask(MainActivity activity, Fragment fragment) {
            super(activity);
            this.fragment = fragment;
            mainActivity = activity;
            mainActivity.ProgressBar(true);
        }
        @Override
        public List<HarmTypesList> doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().GetFeedTypes();
        }
        @Override
        public void handleResult(List<HarmTypesList> ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                if (e.GetExceptionCode() == MacrofarmExceptions.ExceptionCode.User_cant_login)
                {
                    LoginManager.GetInstance(mainActivity).Log(mainActivity,false, false);
                    mainActivity.changeFragment(new MyLandFragment(), null,mainActivity.getString(R.string.my_land_fragment));
                    mainActivity.showLoginDialog();
                }
                else
                {
                    mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                    mainActivity.ProgressBar(false);
                }
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                return;
            }
            ExpertObservationsFragment.FEEDBACK_TYPES_LIST = new ArrayList<>();
            ExpertObservationsFragment.FEEDBACK_TYPES_LIST = ret;
            // The types must be stored before GetFeedbackTask runs, because it resolves each
            // feedback's type name by index into this list.
            new GetFeedbackTask(mainActivity, fragment).execute();
        }
    }

    /**
     * Attaches current phenology entries to the plants of a PlantProtectionFragment and installs
     * its plant and land filter spinners.
     */
    public static class GetActPhenologyTask extends AsyncTaskBase<List<ActualPhenologyData>> {
        Fragment fragment;

        public GetActPhenologyTask(MainActivity activity, PlantProtectionFragment fragment) {
            super(activity);
            this.fragment = fragment;
            mainActivity = activity;
            mainActivity.ProgressBar(true);
        }
        @Override
        public List<ActualPhenologyData> doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().GetPhenologyForLandPlants();
        }
        @Override
        public void handleResult(List<ActualPhenologyData> ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                mainActivity.ProgressBar(false);
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                return;
            }
            // Each plant's fenology list is rebuilt from the entries whose species_id equals its
            // Plantid. contains, which uses ActualPhenologyData.equals, keeps an entry from being
            // added twice.
            for (int i = 0; i < ((PlantProtectionFragment) fragment).plants.size(); i++)
            {
                ((PlantProtectionFragment) fragment).plants.get(i).fenology = new ArrayList<>();

                for (int j = 0; j < ret.size(); j++)
                {
                    if (((PlantProtectionFragment) fragment).plants.get(i).Plantid == ret.get(j).species_id)
                    {
                        if (!((PlantProtectionFragment) fragment).plants.get(i).fenology.contains(ret.get(j)))
                            ((PlantProtectionFragment) fragment).plants.get(i).fenology.add(ret.get(j));
                    }
                }
            }
            ((PlantProtectionFragment) fragment).setData(((PlantProtectionFragment) fragment).plants);

            ((PlantProtectionFragment) fragment).mMyPlantSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                // Plant position 0 means no plant filter: all plants are shown, then narrowed by
                // the land spinner if a land is chosen. Any other position filters by plant name
                // alone. For example, plant at 0 and land at 2 keeps the plants whose lands
                // contain mLandSpinnerList.get(2).
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
                {
                    if (pos == 0)
                    {
                        ((PlantProtectionFragment) fragment).setData(((PlantProtectionFragment) fragment).plants);
                        if (((PlantProtectionFragment) fragment).mMyLandSpinner.getSelectedItemPosition() != 0)
                        {
                            List filtered = new ArrayList<>();
                            for (int i = 0; i < ((PlantProtectionFragment) fragment).plants.size(); i++)
                            {
                                if (((PlantProtectionFragment) fragment).plants.get(i).lands.contains(((PlantProtectionFragment) fragment).mLandSpinnerList.get(((PlantProtectionFragment) fragment).mMyLandSpinner.getSelectedItemPosition())))
                                    filtered.add(((PlantProtectionFragment) fragment).plants.get(i));
                            }
                            ((PlantProtectionFragment) fragment).setData(filtered);
                        }
                    }
                    else
                    {
                        List filtered = new ArrayList<>();
                        for (int i = 0; i < ((PlantProtectionFragment) fragment).plants.size(); i++)
                        {
                            if (((PlantProtectionFragment) fragment).plants.get(i).Plantname.equals(((PlantProtectionFragment) fragment).mPlantSpinnerList.get(pos)))
                                filtered.add(((PlantProtectionFragment) fragment).plants.get(i));
                        }
                        ((PlantProtectionFragment) fragment).setData(filtered);
                    }
                }

                public void onNothingSelected(AdapterView<?> parent)
                {

                }
            });
            ((PlantProtectionFragment) fragment).mMyLandSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
            {
                // Mirror of the plant listener. Land position 0 shows all plants and reapplies a
                // chosen plant name; any other position filters by the plants' lands alone.
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
                {
                    if (pos == 0)
                    {
                        ((PlantProtectionFragment) fragment).setData(((PlantProtectionFragment) fragment).plants);

                        if (((PlantProtectionFragment) fragment).mMyPlantSpinner.getSelectedItemPosition() != 0)
                        {
                            List filtered = new ArrayList<>();
                            for (int i = 0; i < ((PlantProtectionFragment) fragment).plants.size(); i++)
                            {
                                if (((PlantProtectionFragment) fragment).mPlantSpinnerList.get(((PlantProtectionFragment) fragment).mMyPlantSpinner.getSelectedItemPosition()).equals(((PlantProtectionFragment) fragment).plants.get(i).Plantname))
                                    filtered.add(((PlantProtectionFragment) fragment).plants.get(i));
                            }
                            ((PlantProtectionFragment) fragment).setData(filtered);
                        }
                    }
                    else
                    {
                        List filtered = new ArrayList<>();
                        for (int i = 0; i < ((PlantProtectionFragment) fragment).plants.size(); i++)
                        {
                            if (((PlantProtectionFragment) fragment).plants.get(i).lands.contains(((PlantProtectionFragment) fragment).mLandSpinnerList.get(pos)))
                                filtered.add(((PlantProtectionFragment) fragment).plants.get(i));
                        }
                        ((PlantProtectionFragment) fragment).setData(filtered);
                    }
                }

                public void onNothingSelected(AdapterView<?> parent)
                {

                }
            });

            mainActivity.ProgressBar(false);
        }
    }

    /**
     * Loads the phenology stages for the given Id into the add-observation form and selects the
     * stage whose id equals Selected.
     */
    public static class GetPhenologyesTask extends AsyncTaskBase<List<PhenologyData>> {

        Fragment fragment;
        int Id, Selected;

        public GetPhenologyesTask(MainActivity activity, Fragment fragment, int Id, int Selected) {
            super(activity);
            this.Id = Id;
            this.fragment = fragment;
            mainActivity = activity;
            this.Selected = Selected;
            mainActivity.ProgressBar(true);
        }
        @Override
        public List<PhenologyData> doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().getPhenologyData(Id);
        }
        @Override
        public void handleResult(List<PhenologyData> ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                mainActivity.ProgressBar(false);
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                return;
            }
            // Spinner entries follow the order of ret, so spinner position k and
            // phenologyDataList.get(k) describe the same stage.
            List<String> tempList = new ArrayList<>();
            ((AddObservationsFragment) fragment).phenologyDataList = ret;
            for (int j = 0; j < ret.size(); j++)
            {
                tempList.add(ret.get(j).name);
            }
            ((AddObservationsFragment) fragment).mFenologySpinner.setAdapter(new ArrayAdapter<>(mainActivity, R.layout.item_base_spinner, tempList));
            // Selects the entry whose id equals Selected. If none matches, the spinner keeps its
            // default position; if several match, the last one wins.
            for (int k = 0; k < ret.size(); k++)
            {
                if (ret.get(k).id == Selected)
                    ((AddObservationsFragment) fragment).mFenologySpinner.setSelection(k);
            }

            mainActivity.ProgressBar(false);
        }
    }

    /**
     * Loads the forum's main topics into the ForumFragment, passing the given view on to SetData.
     */
    public static class GetForumMainTopicsTask extends AsyncTaskBase<List<MainTopicData>> {
        Fragment fragment;
        View view;

        public GetForumMainTopicsTask(MainActivity activity, Fragment fragment, View view) {
            super(activity);
            this.view = view;
            this.fragment = fragment;
            mainActivity = activity;
            mainActivity.ProgressBar(true);
        }
        @Override
        public List<MainTopicData> doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().GetMainTopic();
        }
        @Override
        public void handleResult(List<MainTopicData> ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                if (e.GetExceptionCode() == MacrofarmExceptions.ExceptionCode.User_cant_login)
                {
                    LoginManager.GetInstance(mainActivity).Log(mainActivity,false, false);
                    mainActivity.changeFragment(new MyLandFragment(), null,mainActivity.getString(R.string.my_land_fragment));
                    mainActivity.showLoginDialog();
                }
                else
                {
                    mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                    mainActivity.ProgressBar(false);
                }
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                return;
            }
            ((ForumFragment) fragment).mMainTopicData = new ArrayList<>();
            ((ForumFragment) fragment).mMainTopicData = ret;
            // SetData receives 3 as its second argument for experts and 2 for other users.
            if (LoginManager.GetInstance(mainActivity).isExpert(mainActivity))
                ((ForumFragment) fragment).SetData(((ForumFragment) fragment).mMainTopicData, 3, view);
            else
                ((ForumFragment) fragment).SetData(((ForumFragment) fragment).mMainTopicData, 2, view);

            mainActivity.ProgressBar(false);
        }
    }

    /**
     * Loads one topic's comments for the forum screen and, when there are any, opens
     * CommentsFragment on them.
     */
    public static class ForumGetCommentsTask extends AsyncTaskBase<List<CommentsData>> {

        Fragment fragment;
        int Id, commentId;
        String forum_main_topic_name, forum_topic_name;

        public ForumGetCommentsTask(MainActivity activity, Fragment fragment, int Id, int commentId, String forum_main_topic_name, String forum_topic_name) {
            super(activity);
            this.Id = Id;
            this.commentId = commentId;
            this.fragment = fragment;
            mainActivity = activity;
            this.forum_main_topic_name = forum_main_topic_name;
            this.forum_topic_name = forum_topic_name;
            mainActivity.ProgressBar(true);
        }
        @Override
        public List<CommentsData> doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().GetComments(Id);
        }
        @Override
        public void handleResult(List<CommentsData> ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                mainActivity.ProgressBar(false);
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                return;
            }
            // A null or empty list opens nothing and shows no message; the progress bar is still
            // hidden below.
            if (ret != null && ret.size() > 0)
            {
                ((ForumFragment) fragment).mComments = new ArrayList<>();
                ((ForumFragment) fragment).mComments = ret;
                // CommentsFragment.lastTargetId is set only when commentId is among the loaded
                // comments; otherwise it keeps its previous value.
                for (int i = 0; i < ((ForumFragment) fragment).mComments.size(); i++)
                {
                    if (((ForumFragment) fragment).mComments.get(i).id == commentId)
                    {
                        CommentsFragment.lastTargetId = commentId;
                        break;
                    }
                }

                // The bundle carries the topic Id and the main topic and topic names. forumname is
                // the fixed FORUM label here, whereas GetCommentsTask copies it from the calling
                // fragment's arguments.
                Bundle bundle = new Bundle();
                bundle.putInt("id", Id);
                bundle.putString("forumname", "FORUM");
                bundle.putString("maintopicname", forum_main_topic_name);
                bundle.putString("topicname", forum_topic_name);
                mainActivity.ProgressBar(false);
                mainActivity.changeFragment(new CommentsFragment(), bundle, mainActivity.getString(R.string.fragment_comments));
            }
            mainActivity.ProgressBar(false);
        }
    }

    /**
     * Loads the topics of main topic Id into the TopicsFragment list.
     */
    public static class GetTopicsDataTask extends AsyncTaskBase<List<ForumTopicData>> {

        Fragment fragment;
        int Id;

        public GetTopicsDataTask(MainActivity activity, int Id, Fragment fragment) {
            super(activity);
            this.Id = Id;
            this.fragment = fragment;
            mainActivity = activity;
            mainActivity.ProgressBar(true);
        }
        @Override
        public List<ForumTopicData> doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().GetForumTopic(Id);
        }
        @Override
        public void handleResult(List<ForumTopicData> ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                if (e.GetExceptionCode() == MacrofarmExceptions.ExceptionCode.User_cant_login)
                {
                    LoginManager.GetInstance(mainActivity).Log(mainActivity,false, false);
                    mainActivity.changeFragment(new MyLandFragment(), null,mainActivity.getString(R.string.my_land_fragment));
                    mainActivity.showLoginDialog();
                }
                mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                mainActivity.ProgressBar(false);
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                return;
            }
            // A non-empty result gets a new TopicListAdapter built with the fragment's topicname
            // and forumname; an empty result only shows a toast.
            if (ret != null && ret.size() > 0)
            {
                ((TopicsFragment) fragment).mainTopicListAdapter = new TopicListAdapter(mainActivity, fragment, ret, ((TopicsFragment) fragment).topicname, ((TopicsFragment) fragment).forumname);
                ((TopicsFragment) fragment).topicList.setAdapter(((TopicsFragment) fragment).mainTopicListAdapter);
            } else
                mainActivity.toastUp("Ehhez a témához még nem érkezett hozzászólás!");
            mainActivity.ProgressBar(false);
        }
    }

    /**
     * Creates a new main topic, then reloads the main topics.
     */
    public static class AddMainTopicTask extends AsyncTaskBase<Boolean> {
        Fragment fragment;
        View view;
        String name;

        public AddMainTopicTask(MainActivity activity, Fragment fragment, String name, View view) {
            super(activity);
            this.name = name;
            this.view = view;
            this.fragment = fragment;
            mainActivity = activity;
        }
        @Override
        public Boolean doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().AddMainTopic(name);
        }
        @Override
        public void handleResult(Boolean ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                mainActivity.ProgressBar(false);
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                return;
            }
            // After a successful add, the main topics are reloaded into the same fragment and view
            // so the new entry appears; GetForumMainTopicsTask shows and hides the progress bar.
            new GetForumMainTopicsTask(mainActivity, fragment, view).execute();
        }
    }

    /**
     * Creates a topic with its first message under main topic Id, then reloads that topic list.
     */
    public static class AddTopicTask extends AsyncTaskBase<Boolean> {

        Fragment fragment;
        String message, name;
        int Id, featured;

        public AddTopicTask(MainActivity activity, int Id, Fragment fragment, String name, String message, int featured) {
            super(activity);
            this.Id = Id;
            this.name = name;
            this.featured = featured;
            this.message = message;
            this.fragment = fragment;
            mainActivity = activity;
        }
        @Override
        public Boolean doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().AddTopic(Id, name, message, featured);
        }
        @Override
        public void handleResult(Boolean ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                mainActivity.ProgressBar(false);
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                return;
            }
            // Reloads the topics of the same main topic Id, so the new topic appears in the list.
            new GetTopicsDataTask(mainActivity, Id, fragment).execute();
        }
    }

    /**
     * Deletes a feedback and reopens the expert observations screen on the feedback page.
     */
    public static class DeleteFeedbackTask extends AsyncTaskBase<Boolean> {

        int Id;

        public DeleteFeedbackTask(MainActivity activity, int Id) {
            super(activity);
            this.Id = Id;
            mainActivity = activity;
        }
        @Override
        public Boolean doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().DeleteFeed(Id);
        }
        @Override
        public void handleResult(Boolean ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                if (e.GetExceptionCode() == MacrofarmExceptions.ExceptionCode.User_cant_login)
                {
                    LoginManager.GetInstance(mainActivity).Log(mainActivity,false, false);
                    mainActivity.changeFragment(new MyLandFragment(), null,mainActivity.getString(R.string.my_land_fragment));
                    mainActivity.showLoginDialog();
                }
                else
                {
                    mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                    mainActivity.ProgressBar(false);
                }
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                mainActivity.ProgressBar(false);
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                return;
            }

            Bundle mBundle = new Bundle();
            mBundle.putInt("page", 2);
            // The last back-stack entry gets the page-2 bundle as well, so navigating back to it
            // also lands on the feedback page.
            mainActivity.strictBackStack.backStack.getLast().bundle = mBundle;
            mainActivity.changeFragment(new ExpertObservationsFragment(), mBundle, mainActivity.getString(R.string.fragment_expert_observations));
        }
    }

    /**
     * Deletes an observation and reopens the expert observations screen on the observations page.
     */
    public static class DeleteObservationTask extends AsyncTaskBase<Boolean> {

        int Id;

        public DeleteObservationTask(MainActivity activity, int Id) {
            super(activity);
            this.Id = Id;
            mainActivity = activity;
        }
        @Override
        public Boolean doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().DeleteObs(Id);
        }
        @Override
        public void handleResult(Boolean ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                if (e.GetExceptionCode() == MacrofarmExceptions.ExceptionCode.User_cant_login)
                {
                    LoginManager.GetInstance(mainActivity).Log(mainActivity,false, false);
                    mainActivity.changeFragment(new MyLandFragment(), null,mainActivity.getString(R.string.my_land_fragment));
                    mainActivity.showLoginDialog();
                }
                else
                {
                    mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                    mainActivity.ProgressBar(false);
                }
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                mainActivity.ProgressBar(false);
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                return;
            }

            Bundle mBundle = new Bundle();
            // Page 1, the observations page, is used both for the new screen and for the last
            // back-stack entry.
            mBundle.putInt("page", 1);
            mainActivity.strictBackStack.backStack.getLast().bundle = mBundle;
            mainActivity.changeFragment(new ExpertObservationsFragment(), mBundle, mainActivity.getString(R.string.fragment_expert_observations));
        }
    }

    /**
     * Sends an edited observation; the record Id comes first in the service call, followed by the
     * same fields as AddObservationTask.
     */
    public static class UpdateObservationTask extends AsyncTaskBase<Boolean> {

        Fragment fragment;
        int Id, species_id, spec_fenology_id, harm_id, severity, pest_development_state_id, observation_type_id, is_vke, trap_count;
        String observation_date, phenology_start_date, first_app_date, gps_latitude, gps_longitude;

        public UpdateObservationTask(MainActivity activity, Fragment fragment, int Id, int species_id, int spec_fenology_id, int harm_id, String observation_date, String phenology_start_date, String first_app_date, int severity, int observation_type_id, int trap_count, int pest_development_state_id, String gps_latitude, String gps_longitude, int is_vke) {
            super(activity);
            this.Id = Id;
            this.species_id = species_id;
            this.spec_fenology_id = spec_fenology_id;
            this.harm_id = harm_id;
            this.observation_date = observation_date;
            this.phenology_start_date = phenology_start_date;
            this.first_app_date = first_app_date;
            this.severity = severity;
            this.observation_type_id = observation_type_id;
            this.trap_count = trap_count;
            this.pest_development_state_id = pest_development_state_id;
            this.gps_latitude = gps_latitude;
            this.gps_longitude = gps_longitude;
            this.is_vke = is_vke;
            this.fragment = fragment;
            mainActivity = activity;
            mainActivity.ProgressBar(true);
        }
        @Override
        public Boolean doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().UpdateObs(Id, species_id, spec_fenology_id, harm_id, observation_date, phenology_start_date, first_app_date, severity, observation_type_id, trap_count, pest_development_state_id, gps_latitude, gps_longitude, is_vke);
        }
        @Override
        public void handleResult(Boolean ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                mainActivity.ProgressBar(false);
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                return;
            }
            mainActivity.ProgressBar(false);
            if (ret)
            {
                Bundle mBundle = new Bundle();
                mBundle.putInt("page", 1);
                // Page 1 returns the user to the observations page after an edit.
                mainActivity.changeFragment(new ExpertObservationsFragment(), mBundle, mainActivity.getString(R.string.fragment_expert_observations));
            }
        }
    }

    /**
     * Works like ForumGetCommentsTask but is started from a TopicsFragment: the comments are
     * stored on that fragment and the forum name is read from its arguments.
     */
    public static class GetCommentsTask extends AsyncTaskBase<List<CommentsData>> {

        Fragment fragment;
        int Id, commentId;
        String forum_main_topic_name, forum_topic_name;

        public GetCommentsTask(MainActivity activity, Fragment fragment, int Id, int commentId, String forum_main_topic_name, String forum_topic_name) {
            super(activity);
            this.Id = Id;
            this.fragment = fragment;
            mainActivity = activity;
            this.commentId = commentId;
            this.forum_main_topic_name = forum_main_topic_name;
            this.forum_topic_name = forum_topic_name;
            mainActivity.ProgressBar(true);
        }
        @Override
        public List<CommentsData> doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().GetComments(Id);
        }
        @Override
        public void handleResult(List<CommentsData> ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                mainActivity.ProgressBar(false);
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                return;
            }
            if (ret != null && ret.size() > 0)
            {
                ((TopicsFragment) fragment).comments = new ArrayList<>();
                ((TopicsFragment) fragment).comments = ret;
                for (int i = 0; i < ((TopicsFragment) fragment).comments.size(); i++)
                {
                    if (((TopicsFragment) fragment).comments.get(i).id == commentId)
                    {
                        CommentsFragment.lastTargetId = commentId;
                        break;
                    }
                }

                Bundle bundle = new Bundle();
                bundle.putInt("id", Id);
                // The fragment must have been created with arguments holding forumname;
                // Fragment.getArguments returns null when none were set.
                bundle.putString("forumname", fragment.getArguments().getString("forumname"));
                bundle.putString("maintopicname", forum_main_topic_name);
                bundle.putString("topicname", forum_topic_name);
                mainActivity.ProgressBar(false);
                mainActivity.changeFragment(new CommentsFragment(), bundle, mainActivity.getString(R.string.fragment_comments));
            }
            mainActivity.ProgressBar(false);
        }
    }

    /**
     * Posts a comment, optionally as a reply to repliedId, then redraws the topic's comments.
     */
    public static class AddCommentsTask extends AsyncTaskBase<Boolean> {

        Fragment fragment;
        int Id, repliedId;
        String message;

        public AddCommentsTask(MainActivity activity, Fragment fragment, int Id, String message, int repliedId) {
            super(activity);
            this.Id = Id;
            this.fragment = fragment;
            mainActivity = activity;
            this.message = message;
            this.repliedId = repliedId;
        }
        @Override
        public Boolean doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().AddPost(Id, message, repliedId);
        }
        @Override
        public void handleResult(Boolean ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                mainActivity.ProgressBar(false);
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                return;
            }
            ((CommentsFragment) fragment).lastPageId = 0;
            ((CommentsFragment) fragment).lastTargetId = 0;
            ((CommentsFragment) fragment).lastTarget = null;
            // Resetting lastPageId, lastTargetId and lastTarget above makes the refreshed list
            // start without the page and target left from the earlier load. RefreshCommentsTask
            // then loads the comments of the fragment's id.
            new RefreshCommentsTask(mainActivity, fragment, ((CommentsFragment) fragment).id).execute();
        }
    }

    /**
     * Reloads a topic's comments and redraws them in the CommentsFragment.
     */
    public static class RefreshCommentsTask extends AsyncTaskBase<List<CommentsData>> {

        Fragment fragment;
        int Id;

        public RefreshCommentsTask(MainActivity activity, Fragment fragment, int Id) {
            super(activity);
            this.Id = Id;
            this.fragment = fragment;
            mainActivity = activity;
            mainActivity.ProgressBar(true);
        }
        @Override
        public List<CommentsData> doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().GetComments(Id);
        }
        @Override
        public void handleResult(List<CommentsData> ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                mainActivity.ProgressBar(false);
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                return;
            }
            if (ret != null && ret.size() > 0)
            {
                // Redraws only while onFragment is true. Existing comment views are removed first,
                // so CreateComments does not append a second copy.
                if (((CommentsFragment) fragment).onFragment)
                {
                    if (((CommentsFragment) fragment).commentsList != null && ((CommentsFragment) fragment).commentsList.getChildCount() > 0)
                        ((CommentsFragment) fragment).commentsList.removeAllViews();
                    ((CommentsFragment) fragment).CreateComments(ret);
                }
            }
            else
                mainActivity.toastUp("Ehhez a témához még nem érkezett hozzászólás!");
            mainActivity.ProgressBar(false);
        }
    }

    /**
     * Changes the text of one comment, then redraws the list.
     */
    public static class UpdateCommentTask extends AsyncTaskBase<Boolean> {

        Fragment fragment;
        int commentID;
        String newMessage;

        public UpdateCommentTask(MainActivity activity, Fragment fragment, int commentID, String newMessage) {
            super(activity);
            this.newMessage = newMessage;
            this.commentID = commentID;
            this.fragment = fragment;
            mainActivity = activity;
        }
        @Override
        public Boolean doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().UpdatePost(commentID, newMessage);
        }
        @Override
        public void handleResult(Boolean ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                mainActivity.ProgressBar(false);
                mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                mainActivity.ProgressBar(false);
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                return;
            }
            ((CommentsFragment) fragment).lastPageId = 0;
            ((CommentsFragment) fragment).lastTargetId = 0;
            ((CommentsFragment) fragment).lastTarget = null;
            // Same reset of the remembered page and target as after adding a comment, followed by
            // a full reload.
            new RefreshCommentsTask(mainActivity, fragment, ((CommentsFragment) fragment).id).execute();
        }
    }

    /**
     * Deletes one comment, then redraws the list.
     */
    public static class DeleteCommentTask extends AsyncTaskBase<Boolean> {

        Fragment fragment;
        int commentID;

        public DeleteCommentTask(MainActivity activity, Fragment fragment, int commentID) {
            super(activity);
            this.commentID = commentID;
            this.fragment = fragment;
            mainActivity = activity;
        }
        @Override
        public Boolean doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().DeletePost(commentID);
        }
        @Override
        public void handleResult(Boolean ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                mainActivity.ProgressBar(false);
                mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                mainActivity.ProgressBar(false);
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                return;
            }
            ((CommentsFragment) fragment).lastPageId = 0;
            ((CommentsFragment) fragment).lastTargetId = 0;
            ((CommentsFragment) fragment).lastTarget = null;
            // Reloads from the service instead of removing the view locally, so the displayed list
            // matches what the service now holds.
            new RefreshCommentsTask(mainActivity, fragment, ((CommentsFragment) fragment).id).execute();
        }
    }

    /**
     * Runs a forum-wide search and shows the part of the results picked by the ForumFragment's
     * search spinner.
     */
    public static class ForumSearchTask extends AsyncTaskBase<SearchData> {

        Fragment fragment;
        String text; int isexp;

        public ForumSearchTask(MainActivity activity, Fragment fragment, String text, int isexp) {
            super(activity);
            this.fragment = fragment;
            mainActivity = activity;
            this.isexp = isexp;
            this.text = text;
            mainActivity.ProgressBar(true);
        }
        @Override
        public SearchData doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().GetSearchResults(text, isexp);
        }
        @Override
        public void handleResult(SearchData ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                mainActivity.ProgressBar(false);
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                return;
            }
            // mSearchSpinner position selects which part of SearchData is shown: 0 main topics, 1
            // topics, anything else posts. An empty part hides the comment list, shows the topic
            // list again and shows a toast.
            if (((ForumFragment) fragment).mSearchSpinner.getSelectedItemPosition() == 0)
            {
                if (ret.MTopic.size() == 0)
                {
                    ((ForumFragment) fragment).mCommentList.setVisibility(View.GONE);
                    ((ForumFragment) fragment).mTopicList.setVisibility(View.VISIBLE);
                    mainActivity.toastUp("A főtémák között nincs találat");
                }
                else
                    ((ForumFragment) fragment).CreateComments(ret.MTopic);
            }
            else if (((ForumFragment) fragment).mSearchSpinner.getSelectedItemPosition() == 1)
            {
                if (ret.Topic.size() == 0)
                {
                    ((ForumFragment) fragment).mCommentList.setVisibility(View.GONE);
                    ((ForumFragment) fragment).mTopicList.setVisibility(View.VISIBLE);
                    mainActivity.toastUp("A altémák között nincs találat");
                }
                else
                    ((ForumFragment) fragment).CreateComments(ret.Topic);
            }
            else
            {
                if (ret.posts.size() == 0)
                {
                    ((ForumFragment) fragment).mCommentList.setVisibility(View.GONE);
                    ((ForumFragment) fragment).mTopicList.setVisibility(View.VISIBLE);
                    mainActivity.toastUp("A hozzászólások között nincs találat");
                }
                else
                    ((ForumFragment) fragment).CreateComments(ret.posts);
            }
            mainActivity.ProgressBar(false);
        }
    }

    /**
     * Runs a search from a TopicsFragment and shows only the hits that belong to that fragment's
     * main topic.
     */
    public static class SearchTask extends AsyncTaskBase<SearchData> {

        Fragment fragment;
        String text; int isexp;

        public SearchTask(MainActivity activity, Fragment fragment, String text, int isexp) {
            super(activity);
            this.isexp = isexp;
            this.text = text;
            this.fragment = fragment;
            mainActivity = activity;
            mainActivity.ProgressBar(true);
        }
        @Override
        public SearchData doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().GetSearchResults(text, isexp);
        }
        @Override
        public void handleResult(SearchData ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                mainActivity.ProgressBar(false);
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                return;
            }
            // Position 0 shows topics and any other position posts. Hits are kept only when
            // forum_main_topic_id equals the fragment's id: 5 hits with 2 in this main topic show
            // those 2.
            if (((TopicsFragment) fragment).searchSpinner.getSelectedItemPosition() == 0)
            {
                if (ret.Topic.size() == 0)
                {
                    ((TopicsFragment) fragment).commentsList.setVisibility(View.GONE);
                    ((TopicsFragment) fragment).topicList.setVisibility(View.VISIBLE);
                    mainActivity.toastUp("A témák között nincs találat");
                }
                else
                {
                    List filtered = new ArrayList<>();
                    for (int i = 0; i < ret.Topic.size(); i++)
                    {
                        if (ret.Topic.get(i).forum_main_topic_id == ((TopicsFragment) fragment).id)
                            filtered.add(ret.Topic.get(i));
                    }
                    // A filtered result with no entries only shows a toast and leaves both lists
                    // as they are.
                    if (filtered.size() == 0)
                        mainActivity.toastUp("A témák között nincs találat");
                    else
                        ((TopicsFragment) fragment).CreateComments(filtered);
                }
            }
            else
            {
                if (ret.posts.size() == 0)
                {
                    ((TopicsFragment) fragment).commentsList.setVisibility(View.GONE);
                    ((TopicsFragment) fragment).topicList.setVisibility(View.VISIBLE);
                    mainActivity.toastUp("A hozzászólások között nincs találat");
                }
                else
                {
                    List filtered = new ArrayList<>();
                    for (int i = 0; i < ret.posts.size(); i++)
                    {
                        if (ret.posts.get(i).forum_main_topic_id == ((TopicsFragment) fragment).id)
                            filtered.add(ret.posts.get(i));
                    }
                    if (filtered.size() == 0)
                        mainActivity.toastUp("A hozzászólások között nincs találat");
                    else
                        ((TopicsFragment) fragment).CreateComments(filtered);
                }
            }
            mainActivity.ProgressBar(false);
        }
    }

    /**
     * Loads the species list for either the land editor or the add-observation form, chosen by
     * tag.
     */
    public static class GetSpecsTask extends AsyncTaskBase<List<SpecData>> {

        Fragment fragment;
        View view;
        String tag;
        Bundle savedInstanceState;
        public GetSpecsTask(MainActivity activity, Fragment fragment, String tag, View v, Bundle savedInstanceState) {
            super(activity);
            this.view = v;
            this.fragment = fragment;
            mainActivity = activity;
            this.tag = tag;
            this.savedInstanceState = savedInstanceState;
            mainActivity.ProgressBar(true);
        }

        @Override
        public List<SpecData> doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().GetSpecDatas();
        }

        @Override
        public void handleResult(List<SpecData> ret) {
            try
            {
                throwExceptions();
            }
            catch (MacrofarmExceptions e)
            {
                if (e.GetExceptionCode() == MacrofarmExceptions.ExceptionCode.User_cant_login)
                {
                    LoginManager.GetInstance(mainActivity).Log(mainActivity,false, false);
                    mainActivity.changeFragment(new MyLandFragment(), null,mainActivity.getString(R.string.my_land_fragment));
                    mainActivity.showLoginDialog();
                    mainActivity.ProgressBar(false);
                }
                else
                {
                    mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                    mainActivity.ProgressBar(false);
                }
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                return;
            }
            // In the land editor the specs are stored and GetAreasTask continues the load with the
            // progress bar still on. In the add-observation form they fill the spinners.
            if (mainActivity.getString(R.string.my_land_edit_fragment).equals(tag))
            {
                ((MyLandEditFragment) fragment).mSpecData = ret;
                new GetAreasTask(mainActivity, fragment).execute();
            }
            if (mainActivity.getString(R.string.add_observation_fragment).equals(tag))
            {
                ((AddObservationsFragment) fragment).setSpinners(ret);
            }
        }
    }

    /**
     * Loads the areas for the land editor, builds the area spinner, then fills the form from an
     * existing land or prepares a new one.
     */
    public static class GetAreasTask extends AsyncTaskBase<List<AreasData>> {
        Fragment fragment;

        public GetAreasTask(MainActivity activity, Fragment fragment) {
            super(activity);
            this.fragment = fragment;
            mainActivity = activity;
        }

        @Override
        public List<AreasData> doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().GetAreasDatas();
        }

        @Override
        public void handleResult(List<AreasData> ret) throws IOException {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                mainActivity.ProgressBar(false);
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                return;
            }
            ((MyLandEditFragment) fragment).mSubAreasData = new ArrayList<>();
            ((MyLandEditFragment) fragment).mSubAreasData = ret;
            ((MyLandEditFragment) fragment).mSubAreasList = new ArrayList<>();
            // Sorted by name, ignoring case, before the display list is built, so spinner position
            // i and mSubAreasData.get(i) refer to the same area.
            Collections.sort(((MyLandEditFragment) fragment).mSubAreasData, new Comparator<AreasData>()
            {
                public int compare(AreasData v1, AreasData v2)
                {
                    return v1.name.compareToIgnoreCase(v2.name);
                }
            });
            for (int i = 0; i < ((MyLandEditFragment) fragment).mSubAreasData.size(); i++)
            {
                String name = ((MyLandEditFragment) fragment).mSubAreasData.get(i).name;
                // Eight area names are shown under different display names. The AreasData entries
                // keep their names, so only the spinner text differs.
                if (name.equals("Őriszentpéteri"))
                    ((MyLandEditFragment) fragment).mSubAreasList.add("Körmendi");
                else if (name.equals("Abaúj–Hegyközi"))
                    ((MyLandEditFragment) fragment).mSubAreasList.add("Gönci");
                else if (name.equals("Kiskunfélegyházai"))
                    ((MyLandEditFragment) fragment).mSubAreasList.add("Kiskunfélegyházi");
                else if (name.equals("Oroshházai"))
                    ((MyLandEditFragment) fragment).mSubAreasList.add("Orosházi");
                else if (name.equals("Budaörsi"))
                    ((MyLandEditFragment) fragment).mSubAreasList.add("Budakeszi");
                else if (name.equals("Zalakarosi"))
                    ((MyLandEditFragment) fragment).mSubAreasList.add("Nagykanizsai");
                else if (name.equals("Kadarkúti"))
                    ((MyLandEditFragment) fragment).mSubAreasList.add("Kaposvári");
                else if (name.equals("Sásdi"))
                    ((MyLandEditFragment) fragment).mSubAreasList.add("Hegyháti");
                else
                    ((MyLandEditFragment) fragment).mSubAreasList.add(name);
            }
            ((MyLandEditFragment) fragment).mSubAreaSpinner.setAdapter(new ArrayAdapter<String>(mainActivity, R.layout.item_base_spinner, ((MyLandEditFragment) fragment).mSubAreasList));

            ((MyLandEditFragment) fragment).handleGooglePlayServices();

            // An existing land (non-zero mId) is looked up in LAND_LIST by Landid. The last match
            // wins, and with no match mLand keeps whatever it held before setDatas.
            if(((MyLandEditFragment) fragment).mId != 0 && MyLandFragment.LAND_LIST != null)
            {
                for(int i = 0; i < MyLandFragment.LAND_LIST.size(); i++)
                {
                    if(MyLandFragment.LAND_LIST.get(i).Landid == ((MyLandEditFragment) fragment).mId)
                        ((MyLandEditFragment) fragment).mLand = MyLandFragment.LAND_LIST.get(i);
                }
                ((MyLandEditFragment) fragment).setDatas(((MyLandEditFragment) fragment).mLand);
            }
            else
            {
                ((MyLandEditFragment) fragment).mLand = new LandData();
                ((MyLandEditFragment) fragment).mLand.PlantsData = new ArrayList<>();
                ((MyLandEditFragment) fragment).mLand.TudayWeather = new ArrayList<>();
                ((MyLandEditFragment) fragment).mLand.WeekWeatherRecords = new ArrayList<>();
                ((MyLandEditFragment) fragment).mLand.HarmData = new ArrayList<>();
                // A new land's coordinate fields are filled from the device location when
                // locationEnabled is set and the value is non-zero, otherwise from fixed default
                // coordinates. mGps_X holds the longitude and mGps_Y the latitude.
                if(mainActivity.mSharedPreferences.getBoolean("locationEnabled", false))
                {
                    if (mainActivity.mMyLongitude != 0.0)
                        ((MyLandEditFragment) fragment).mGps_X.setText(String.valueOf(mainActivity.mMyLongitude));
                    else
                        ((MyLandEditFragment) fragment).mGps_X.setText(String.valueOf(19.5020613));
                    if (mainActivity.mMyLatitude != 0.0)
                        ((MyLandEditFragment) fragment).mGps_Y.setText(String.valueOf(mainActivity.mMyLatitude));
                    else
                        ((MyLandEditFragment) fragment).mGps_Y.setText(String.valueOf(47.179538));
                    // setUp declares IOException; a failure here is only printed and the method
                    // goes on to hide the progress bar.
                    try
                    {
                        ((MyLandEditFragment) fragment).setUp(new LatLng(mainActivity.mMyLatitude, mainActivity.mMyLongitude), true);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                else
                {
                    ((MyLandEditFragment) fragment).mGps_X.setText(String.valueOf(19.5020613));
                    ((MyLandEditFragment) fragment).mGps_Y.setText(String.valueOf(47.179538));
                    try
                    {
                        ((MyLandEditFragment) fragment).setUp(new LatLng(47.179538, 19.5020613), true);
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            mainActivity.ProgressBar(false);
        }
    }

    /**
     * Saves a new land with its position, name, size, area and plants; success opens the land
     * list.
     */
    public static class AddLandTask extends AsyncTaskBase<Boolean> {

        Fragment fragment;
        double lat, lon;
        String name;
        int areaid, Size;
        List<LandPlantsData> plants;

        public AddLandTask(MainActivity activity, Fragment fragment, double lat, double lon, String name, int Size, int areaid, List<LandPlantsData> plants) {
            super(activity);
            this.lat = lat;
            this.lon = lon;
            this.fragment = fragment;
            mainActivity = activity;
            this.name = name;
            this.plants = plants;
            this.areaid = areaid;
            this.Size = Size;
        }

        @Override
        public Boolean doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().AddLand(lat, lon, name, Size, areaid, plants);
        }

        @Override
        public void handleResult(Boolean ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                mainActivity.ProgressBar(false);
                // The error toast comes first. A User_cant_login code also clears the login state,
                // opens the land list and shows the login dialog.
                if(e.GetExceptionCode() == MacrofarmExceptions.ExceptionCode.User_cant_login)
                {
                    LoginManager.GetInstance(mainActivity).Log(mainActivity,false, false);
                    mainActivity.changeFragment(new MyLandFragment(), null,mainActivity.getString(R.string.my_land_fragment));
                    mainActivity.showLoginDialog();
                }
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                return;
            }
            // On success the land list screen is opened again.
            mainActivity.changeFragment(new MyLandFragment(), null, mainActivity.getString(R.string.my_land_fragment));
        }
    }

    /**
     * Saves changes to the land with the given id, with the same fields as AddLandTask; success
     * opens the land list.
     */
    public static class UpdateLandTask extends AsyncTaskBase<Boolean> {

        Fragment fragment;
        double lat, lon;
        String name;
        int areaid, id, Size;
        List<LandPlantsData> plants;

        public UpdateLandTask(MainActivity activity, Fragment fragment, double lat, double lon, String name, int Size, int areaid, List<LandPlantsData> plants, int id) {
            super(activity);
            this.lat = lat;
            this.lon = lon;
            this.name = name;
            this.fragment = fragment;
            mainActivity = activity;
            this.id = id;
            this.plants = plants;
            this.areaid = areaid;
            this.Size = Size;
        }

        @Override
        public Boolean doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().UpdateLand(lat, lon, name, Size, areaid, plants, id);
        }

        @Override
        public void handleResult(Boolean ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                mainActivity.ProgressBar(false);
                if (e.GetExceptionCode() == MacrofarmExceptions.ExceptionCode.User_cant_login)
                {
                    LoginManager.GetInstance(mainActivity).Log(mainActivity,false, false);
                    mainActivity.changeFragment(new MyLandFragment(), null,mainActivity.getString(R.string.my_land_fragment));
                    mainActivity.showLoginDialog();
                }
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                return;
            }
            mainActivity.changeFragment(new MyLandFragment(), null, mainActivity.getString(R.string.my_land_fragment));
        }
    }

    /**
     * Removes the plant with plantid, sent together with areaid; success only hides the progress
     * bar.
     */
    public static class DeletePlantTask extends AsyncTaskBase<Boolean> {

        int plantid, areaid;
        public DeletePlantTask(MainActivity activity, int areaid, int plantid) {
            super(activity);
            mainActivity = activity;
            this.plantid = plantid;
            this.areaid = areaid;
            mainActivity.ProgressBar(true);
        }

        @Override
        public Boolean doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().DeletePlantForFieldWS(areaid, plantid);
        }

        @Override
        public void handleResult(Boolean ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                mainActivity.ProgressBar(false);
                // On User_cant_login this task clears the login state and shows the land list but,
                // unlike most other tasks, does not open the login dialog.
                if (e.GetExceptionCode() == MacrofarmExceptions.ExceptionCode.User_cant_login)
                {
                    LoginManager.GetInstance(mainActivity).Log(mainActivity,false, false);
                    mainActivity.changeFragment(new MyLandFragment(), null,mainActivity.getString(R.string.my_land_fragment));
                }
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.ProgressBar(false);
                return;
            }
            mainActivity.ProgressBar(false);
        }
    }

    /**
     * Deletes the land with the given id and then starts MainActivity again.
     */
    public static class DeleteLandTask extends AsyncTaskBase<Boolean> {

        int id;

        public DeleteLandTask(MainActivity activity, int id)
        {
            super(activity);
            mainActivity = activity;
            this.id = id;
            mainActivity.ProgressBar(true);
        }

        @Override
        public Boolean doInBackground() throws Throwable {
            return WebserviceManager.GetInstance().DeleteLandWS(id);
        }

        @Override
        public void handleResult(Boolean ret) {
            try
            {
                throwExceptions();
            }
            catch(MacrofarmExceptions e)
            {
                if (e.GetExceptionCode() == MacrofarmExceptions.ExceptionCode.User_cant_login)
                {
                    LoginManager.GetInstance(mainActivity).Log(mainActivity,false, false);
                    mainActivity.changeFragment(new MyLandFragment(), null,mainActivity.getString(R.string.my_land_fragment));
                    mainActivity.showLoginDialog();
                    mainActivity.ProgressBar(false);
                }
                else
                {
                    mainActivity.toastUp(mainActivity.getString(e.GetExceptionTextId()));
                    mainActivity.ProgressBar(false);
                }
                return;
            }
            catch (Throwable trw)
            {
                trw.printStackTrace();
                mainActivity.ProgressBar(false);
                if(trw.getCause() != null)
                    trw.getCause().printStackTrace();
                mainActivity.toastUp("Hiba");
                return;
            }
            // A true result restarts MainActivity without animation, so the screens start over
            // after the deletion.
            if (ret)
            {
                Intent intent = new Intent(mainActivity, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                mainActivity.startActivity(intent);
            }
        }
    }
}
