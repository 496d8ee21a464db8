/*
 * Stand-in for Firebase's RemoteMessage (com.google.firebase.messaging): the data, notification
 * and priority of one push message, as handed in.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;
    private final int priority;

    public RemoteMessage(Map<String, String> data, Notification notification, int priority) {
        this.data = data;
        this.notification = notification;
        this.priority = priority;
    }

    /**
     * Gives the map as passed, even null; Firebase's getData never returns null.
     */
    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public int getPriority() {
        return priority;
    }

    public static class Notification {
        private final String title;
        private final String body;
        private final String sound;

        public Notification(String title, String body, String sound) {
            this.title = title;
            this.body = body;
            this.sound = sound;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getSound() {
            return sound;
        }
    }
}
