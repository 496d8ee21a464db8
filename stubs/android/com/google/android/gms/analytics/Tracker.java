/*
 * Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics): instead of sending
 * them, it keeps the hits, each with the screen name and app version set at the time.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    public final List<Map<String, String>> sentHits = new ArrayList<>();
    private String screenName;
    private String appVersion;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&cd", screenName);
        hit.put("&av", appVersion);
        sentHits.add(hit);
    }
}
