/*
 * Checks the welcome screen's study-mode picker end to end. newAccount signs up an account that
 * has no study mode, which lands on WelcomeScreen. box, info and confirmDisabled read widget state
 * through onRender. Each test clicks buttons by label, checks the info text or button state,
 * confirms, and then reads studyMode and the include flags from the stub backend's user record.
 * Cleanup after each test reuses DashboardTest's quiet.
 */
package com.misato.srs;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.kotcrab.vis.ui.widget.ScrollableTextArea;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import stub.User;

import static com.misato.srs.DashboardTest.closeDialog;
import static com.misato.srs.DashboardTest.freshUser;
import static com.misato.srs.DashboardTest.settle;
import static com.misato.srs.ProgramDriver.*;
import static org.junit.jupiter.api.Assertions.*;

/** Job 8: choosing a study mode on the welcome screen. */
class WelcomeTest {

    @AfterEach
    void quiet() throws Exception {
        // A new DashboardTest instance is made only to call its instance method quiet.
        new DashboardTest().quiet();
    }

    /** Signs a new account up; without a study mode it lands on the welcome screen. */
    private static String newAccount() throws Exception {
        signOut();
        String email = newEmail();
        run(() -> RestClient.createUser(email, Main.generatePasswordHash(PASSWORD)));
        waitForScreen(WelcomeScreen.class);
        return email;
    }

    private static VisCheckBox box(String text) throws Exception {
        // Matches a check box by its exact label and reads it through onRender.
        return onRender(() -> find(VisCheckBox.class, b -> text.equals(b.getText().toString())));
    }

    /** The text of the info box under the modes. */
    private static String info() throws Exception {
        // The predicate accepts any ScrollableTextArea, so this takes whatever find returns for
        // that type.
        return onRender(() -> find(ScrollableTextArea.class, t -> true).getText());
    }

    private static boolean confirmDisabled() throws Exception {
        // Looks up the Confirm button by its label and reports whether it is disabled.
        return onRender(() -> find(Button.class, b -> "Confirm".equals(textOf(b))).isDisabled());
    }

    @Test
    void pickJlptLevelsAndReachDashboard() throws Exception {
        String email = newAccount();
        click("Let's go!");
        click("JLPT N5");
        click("JLPT N3");
        click("Kana-only vocabulary");                         // untick one include box
        // The expected total is 1910, the sum of the four counts written here, for N5 and N3 with
        // the kana-only box unticked.
        assertTrue(info().endsWith("You'll learn ~" + (20 + 480 + 440 + 970) + " words."));
        click("Confirm");
        waitForScreen(Dashboard.class);
        User user = backend.user(email);
        // Since N5 alone stores 3 (see the last test), choosing N5 and N3 together is expected to
        // store 15.
        assertEquals(3 + 12, user.studyMode);
        assertTrue(user.includeWK);
        assertFalse(user.includeKanaOnly);
        assertFalse(user.queue.isEmpty());                     // lessons-unlock built the queue
    }

    @Test
    void modeButtonsExcludeEachOtherAndLockTheirOptions() throws Exception {
        String email = newAccount();
        click("Let's go!");
        click("Kana-Only");
        // Kana-Only locks both include boxes: the WaniKani one is forced off and the kana-only one
        // is forced on.
        assertTrue(box("WaniKani.com vocabulary").isDisabled() && !box("WaniKani.com vocabulary").isChecked());
        assertTrue(box("Kana-only vocabulary").isDisabled() && box("Kana-only vocabulary").isChecked());
        click("Kana-Only");                                    // nothing picked: Confirm does nothing
        // Clicking Kana-Only a second time deselects it, leaving no mode picked, so Confirm is
        // disabled and the screen must stay WelcomeScreen after the half-second wait.
        assertTrue(confirmDisabled());
        click("Confirm");
        Thread.sleep(500);
        assertTrue(onRender(Main::getCurrentScreen) instanceof WelcomeScreen);

        click("JLPT N1");
        click("WaniKani");                                     // clears JLPT, drops WaniKani words
        // The JLPT N1 button must be unchecked once WaniKani is chosen.
        assertFalse(onRender(() -> find(Button.class, b -> "JLPT N1".equals(textOf(b))).isChecked()));
        assertTrue(box("WaniKani.com vocabulary").isDisabled() && !box("WaniKani.com vocabulary").isChecked());
        // 4500 + 1200 = 5700 words expected for the WaniKani mode.
        assertTrue(info().endsWith("You'll learn ~" + (4500 + 1200) + " words."));
        click("Confirm");
        waitForScreen(Dashboard.class);
        // The WaniKani mode is stored as 2, and includeWK is off because that mode locks the box.
        assertEquals(2, backend.user(email).studyMode);
        assertFalse(backend.user(email).includeWK);
    }

    @Test
    void switchingModeAsksWhichReviewsToKeep() throws Exception {
        String email = freshUser();
        press(Keys.NUM_6);                                     // Settings → "Switch Study Modes" → Yes
        settle(SettingsScreen.class);
        if (shows("Did you know...")) closeDialog("Did you know...", "OK");
        // The study mode is reset through RestClient directly, which sends the app back to
        // WelcomeScreen.
        run(RestClient::resetStudyMode);
        waitForScreen(WelcomeScreen.class);
        // For this account the intro button is not shown, so the mode buttons are clicked right
        // away.
        assertFalse(shows("Let's go!"));
        click("JLPT N5");
        // The notice about lessons completed in the past appears in the info box when the mode is
        // picked on this path.
        assertTrue(info().contains("Notice: If you've completed lessons in the past"));
        click("Confirm");
        waitForText("Review Preferences");
        // Choosing "Study Mode Only" in the review-preferences dialog is expected to store
        // reviewEverything as false.
        click("Study Mode Only");
        waitForScreen(Dashboard.class);
        assertEquals(3, backend.user(email).studyMode);
        assertFalse(backend.user(email).reviewEverything);
    }
}
