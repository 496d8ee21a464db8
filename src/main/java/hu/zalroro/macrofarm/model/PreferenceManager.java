/*
 * Single-instance wrapper around the private SharedPreferences file "MacroPreferences", with typed
 * getters and setters. Every setter commits at once, so the value is written when the call
 * returns. Every getter returns a fixed default for a missing key: 0, false, an empty string, an
 * empty array or an empty list. Int arrays are stored as one comma-joined string, and string and
 * long lists as string sets, so lists lose their order and duplicates.
 */
package hu.zalroro.macrofarm.model;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PreferenceManager {
    static final String PREFERENCES_NAME = "MacroPreferences";
    private static PreferenceManager mInstance = null;
    SharedPreferences mSharedPreferences;

    /**
     * Only the first caller's context opens the file; later calls ignore their argument and return
     * the same instance.
     */
    public static PreferenceManager GetInstance(Context memberContext) {
        if (mInstance == null) {
            mInstance = new PreferenceManager(memberContext);
        }
        return mInstance;
    }

    private PreferenceManager(Context memberContext) {
        this.mSharedPreferences = memberContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public boolean isContain(String key) {
        return mSharedPreferences.contains(key);
    }

    public int getInt(String key) {
        int num = 0;
        num = mSharedPreferences.getInt(key, num);
        return num;
    }

    public void setString(String key, String value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();

        editor.putString(key, value);
        // commit writes synchronously and blocks the calling thread until the write finishes; its
        // boolean result is not checked.
        editor.commit();
    }

    public String getString(String key) {
        String dataFromPreferences = "";
        dataFromPreferences = mSharedPreferences.getString(key, "");
        return dataFromPreferences;
    }

    public void setBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public boolean getBoolean(String key) {
        boolean dataFromPreferences = false;
        dataFromPreferences = mSharedPreferences.getBoolean(key, dataFromPreferences);
        return dataFromPreferences;
    }

    public void setInt(String key, int value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void setLong(String key, long value) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putLong(key, value);
        editor.commit();
    }

    public long getLong(String key) {
        long dataFromPreferences = 0;
        dataFromPreferences = mSharedPreferences.getLong(key, dataFromPreferences);
        return dataFromPreferences;
    }

    public void setIntArray(String key, int[] array) {
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        StringBuilder sb = new StringBuilder();

        // Commas go only between values, so {3, 14, 7} is stored as "3,14,7" and an empty array as
        // an empty string.
        for (int i = 0; i < array.length; i++) {
            if (i == array.length - 1) {
                sb.append(array[i]);
            } else {
                sb.append(array[i]);
                sb.append(",");
            }
        }
        String joinedIntegers = sb.toString();

        editor.putString(key, joinedIntegers);
        editor.commit();
    }

    public int[] getIntArray(String key) {
        String result = "";
        result = mSharedPreferences.getString(key, result);
        // Needed because splitting an empty string yields one empty element, which
        // Integer.parseInt would reject; stored-empty and missing both give a zero-length array.
        if (result.isEmpty())
            return new int[0];
        String[] list = result.split(",");
        int [] numbers = new int[list.length];

        for (int i=0;i<list.length;i++)
            numbers[i] = Integer.parseInt(list[i]);

        return numbers;
    }

    public void SetStringList(List<String> myList,String id)
    {
        // The HashSet drops duplicates and order, so [b, a, b] may come back from GetStringList as
        // [a, b].
        Set<String> set = new HashSet<String>(myList);
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putStringSet(id, set);
        editor.commit();
    }

    public List<String> GetStringList(String id)
    {
        Set<String> set = mSharedPreferences.getStringSet(id,new HashSet<String>());
        // The returned list is a new ArrayList, so changing it does not touch the stored set.
        List<String> myList = new ArrayList<String>(set);
        return myList;
    }

    public void SetLongList(List<Long> myList,String id)
    {
        Set<String> set = new HashSet<>();
        for (int i = 0; i < myList.size(); i++) {
            // Each value is stored as its decimal text, for example 42 as "42", and GetLongList
            // parses it back with Long.valueOf.
            set.add(myList.get(i).toString());
        }
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putStringSet(id, set);
        editor.commit();
    }

    public List<Long> GetLongList(String id)
    {
        Set<String> set = mSharedPreferences.getStringSet(id,new HashSet<String>());
        List<Long> myList = new ArrayList<Long>();
        if(set !=null) {
            for (String str : set) {
                myList.add(Long.valueOf(str));
            }
        }
        return myList;
    }

}
