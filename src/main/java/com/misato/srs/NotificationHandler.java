/*
 * Declares operations to show, schedule and cancel a notification, and to check whether sound is
 * playing.
 */
package com.misato.srs;

public interface NotificationHandler {
    void showNotification();

    void scheduleNotification(long delay);

    void cancelScheduledNotification();

    boolean isSoundPlaying();
}
