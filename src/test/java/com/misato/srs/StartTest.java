package com.misato.srs;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stub.Backend;

import static com.misato.srs.DashboardTest.closeDialog;
import static com.misato.srs.DashboardTest.freshUser;
import static com.misato.srs.ProgramDriver.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Jobs 1-3: the start chain Main.create runs (RestClient.checkUpdates → /version →
 * /system-notification → Main.launchApp), re-run on the one program instance. The backend is
 * restarted on the same port with the README's options to reach the update and notice paths.
 */
class StartTest {

    private int port;
    private boolean restarted;

    @BeforeEach
    void signedOut() throws Exception {
        signOut();
        port = backend.port();
    }

    @AfterEach
    void plainBackend() throws Exception {
        new DashboardTest().quiet();
        if (restarted) restartBackend();
    }

    /** Restarts the backend on its port with the README's options (none: plain again). */
    private void restartBackend(String... options) throws Exception {
        backend.stop();
        backend = Backend.start(port, options);
        restarted = options.length > 0;
    }

    /** What Main.create does last. */
    private static void startChain() throws Exception {
        run(RestClient::checkUpdates);
    }

    @Test
    void startSignsInAgainFromStoredCredentials() throws Exception {
        String email = freshUser();
        run(LoginScreen::showOnScreen);              // leave the Dashboard; the credentials stay stored
        startChain();
        waitForScreen(Dashboard.class);
        assertEquals(email, onRender(Main::getUserEmail));
    }

    @Test
    void startWithStaleCredentialsClearsThemAndShowsLogin() throws Exception {
        String email = freshUser();
        backend.user(email).password = Main.generatePasswordHash("changed1");   // changed elsewhere
        run(LoginScreen::showOnScreen);
        startChain();
        waitFor(() -> Main.getCurrentScreen() instanceof LoginScreen && !FileManager.readCredentialPreferences().isUserCredentialsValid(), 30);
        assertFalse(shows("Incorrect"));

        restartBackend();                             // a new server knows no session: login screen
        run(() -> Main.setData(email, Main.generatePasswordHash(PASSWORD)));
        startChain();
        waitForScreen(LoginScreen.class);
        Thread.sleep(500);
        assertTrue(onRender(Main::getCurrentScreen) instanceof LoginScreen);
    }

    @Test
    void newerVersionOffersUpdateAndLaterUnlessForced() throws Exception {
        restartBackend("--version", "1.5.0");
        startChain();
        waitForText("Update Available");
        assertTrue(shows("Latest version: 1.5.0"));
        assertTrue(shows("UPDATE NOW"));
        click("Maybe later");
        waitForScreen(LoginScreen.class);

        restartBackend("--version", "1.5.0", "--forced-update");
        startChain();
        waitForText("This update is required to continue using Misato.");
        assertTrue(shows("UPDATE NOW"));
        assertFalse(shows("Maybe later"));

        // Leave through the non-forced notice, which resets the info screen's buttons.
        restartBackend("--version", "1.5.0");
        startChain();
        click("Maybe later");
        waitForScreen(LoginScreen.class);
    }

    @Test
    void systemNoticeShowsMessageAndLinkThenStarts() throws Exception {
        restartBackend("--notice", "Heads up|We move servers tonight.");
        startChain();
        waitForText("Heads up");
        assertTrue(shows("We move servers tonight."));
        assertTrue(shows("Go to Flashcards.example"));
        click("OK");
        waitForScreen(LoginScreen.class);
    }

    @Test
    void accountSwitchFromNoticeDisablesSignUp() throws Exception {
        restartBackend("--accks");
        run(RestClient::checkSystemNotification);
        waitForScreen(LoginScreen.class);
        click("Create new account");
        closeDialog("Account creation is currently disabled.", "OK");
        assertFalse(shows("Sign Up"));

        restartBackend();
        run(RestClient::checkSystemNotification);
        waitForScreen(LoginScreen.class);
        click("Create new account");
        waitForText("Sign Up");
        click("Already have an account?");
    }

    @Test
    void unreachableServerShowsOopsAndRetryStarts() throws Exception {
        restarted = true;                             // restarted after the test even if it fails
        backend.stop();
        startChain();
        waitForText("Looks like we couldn't connect to the server.");
        assertTrue(shows("Oops"));
        restartBackend();
        click("Retry");
        waitForScreen(LoginScreen.class);
    }
}
