/*
 * Drives the running app to check the time totals the stub backend receives and the crash log.
 * Each session test opens a study or review session, stays 3.5 s, leaves through the home button
 * and confirmation, then polls the backend user record for its time fields. The crash-log test
 * throws from a new thread, checks the message reached misato_errlog.txt in the working directory,
 * then restores or deletes that file.
 */
package com.misato.srs;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.files.FileHandle;
import org.junit.jupiter.api.Test;
import stub.User;

import static com.misato.srs.ProgramDriver.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 56: time counted from login, sent with update/time when a session is left; the crash log. */
class TimeTrackingTest {

    /**
     * Clicks OK on the tip dialog if it is up and waits until the dialog stage is empty, so the
     * home icon tap that follows is not made while a dialog is still showing.
     */
    static void closeHint() throws Exception {
        if (shows("Did you know...")) click("OK");
        waitFor(() -> !Main.getDialogStage().getRoot().hasChildren(), 10);
    }

    private static void quitSession() throws Exception {
        closeHint();
        tapIcon(Main.HOME_BTN_PATH);
        click("Yes");
        waitForScreen(Dashboard.class);
    }

    @Test
    void studyTimeIsSentWhenTheStudySessionIsLeft() throws Exception {
        String email = SettingsTest.dashboard(1);
        User u = backend.user(email);
        waitForText("Study Now"); // the Dashboard's data may land a frame after the screen
        press(Keys.S);
        waitForScreen(StudyScreen.class);
        // Staying 3.5 s leaves margin over the threshold of 2 that the check below demands.
        Thread.sleep(3500);
        quitSession();
        // Polled rather than checked once; misatoTime must cover at least the study time, and
        // reviewTime stays 0 because no review was done.
        waitFor(() -> u.studyTime >= 2 && u.misatoTime >= u.studyTime && u.reviewTime == 0, 10);
    }

    @Test
    void reviewTimeIsSentWhenTheReviewSessionIsLeft() throws Exception {
        String email = SettingsTest.dashboard(1);
        User u = backend.user(email);
        User.Progress p = new User.Progress();
        p.level[0] = p.level[1] = 1;
        u.progress.put(24, p); // due since 1970
        // Signing out and back in makes the dashboard load again with the added progress entry,
        // which is what brings up "Review Now".
        signOut();
        run(() -> RestClient.loginUser(email, Main.generatePasswordHash(PASSWORD), false));
        waitForText("Review Now");
        press(Keys.R);
        waitForScreen(ReviewScreen.class);
        Thread.sleep(3500);
        quitSession();
        // Here only review time may grow; studyTime must stay 0.
        waitFor(() -> u.reviewTime >= 2 && u.studyTime == 0, 10);
    }

    @Test
    void uncaughtErrorIsAppendedToTheCrashLog() throws Exception {
        start();
        FileHandle log = new FileHandle(System.getProperty("user.dir") + "/misato_errlog.txt");
        // Any existing log text is kept so the file can be put back afterwards.
        String before = log.exists() ? log.readString() : null;
        Thread t = new Thread(() -> {
            throw new IllegalStateException("crash-log probe");
        });
        t.start();
        // The uncaught-exception handler runs on the dying thread, so join waits until it has
        // finished before the log is read.
        t.join();
        assertTrue(log.readString().contains("crash-log probe"));
        if (before == null) log.delete();
        else log.writeString(before, false);
    }
}
