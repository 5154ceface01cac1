/*
 * Drives the running program through its settings screen and key bindings window the way a user
 * would, using ProgramDriver's key presses, clicks and typing, and checks the outcome against the
 * stub backend's record of the account. Most tests sign up a new user, wait on the Dashboard
 * through dashboard(), then open settings. The email field links each test to its backend User,
 * which user() looks up again on every call. Scene access from the test goes through run or
 * onRender lambdas, and waitFor polls until a condition holds.
 */
package com.misato.srs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.spinner.Spinner;
import com.misato.srs.widget.TextField;
import org.junit.jupiter.api.Test;
import stub.User;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static com.misato.srs.ProgramDriver.*;
import static org.junit.jupiter.api.Assertions.*;

/** Jobs 44-49: the settings screen, the key bindings window, fonts and hints. */
class SettingsTest {

    /**
     * Email of the account signed up for the current test; set by openSettings, captureSkipKey or
     * hidingTheSettingsHintKeepsItHidden and read by user().
     */
    private String email;

    private User user() {
        // Looks the user up again on each call, so assertions see the backend's latest state;
        // after the account is deleted this returns null.
        return backend.user(email);
    }

    private void openSettings(int studyMode) throws Exception {
        email = dashboard(studyMode);
        enterSettings();
    }

    /**
     * ProgramDriver.signUpToDashboard, then time for a second Dashboard refresh still in flight:
     * its late loading-screen exit would pull the next screen back to the Dashboard.
     */
    static String dashboard(int studyMode) throws Exception {
        String email = signUpToDashboard(studyMode);
        Thread.sleep(500);
        waitForScreen(Dashboard.class);
        return email;
    }

    private static void enterSettings() throws Exception {
        // On the Dashboard, key 6 opens the settings screen.
        press(Keys.NUM_6);
        waitForScreen(SettingsScreen.class);
        // The tip dialog is optional because it stops appearing once hidden, as
        // hidingTheSettingsHintKeepsItHidden shows.
        if (shows("Did you know...")) click("OK");
        // Waits for the dialog stage to empty, so later clicks reach the screen and not a dialog
        // that is still closing.
        waitFor(() -> !Main.getDialogStage().getRoot().hasChildren(), 10);
    }

    /**
     * The field is an index into fields(): on the account tab, 0 is email, 1 the new password and
     * 2 its confirmation. The field is cleared first so it ends up holding exactly the given text.
     */
    private static void retype(int field, String text) throws Exception {
        TextField f = fields().get(field);
        run(() -> f.setText(""));
        type(f, text);
    }

    private static void newPassword(String password, String confirmation) throws Exception {
        retype(1, password);
        retype(2, confirmation);
        click("Update Password");
    }

    /** Answers the password prompt that guards an account action. */
    private static void enterPassword(String password) throws Exception {
        waitForText("Password");
        // In the password prompt, the password box is field 0.
        retype(0, password);
        click("Confirm");
    }

    @Test
    void updateEmailAfterPasswordPromptThenLogOut() throws Exception {
        openSettings(3);
        // The bad address is caught only after the password prompt has been answered.
        retype(0, "no-address");
        click("Update Email");
        enterPassword(PASSWORD);
        waitForText("Not a valid email address.");
        click("OK");
        String newEmail = newEmail();
        retype(0, newEmail);
        click("Update Email");
        enterPassword(PASSWORD);
        waitForText("Your email address has been updated.");
        click("OK");
        // Main keeps the new email for the session, and the backend holds the account under it.
        assertEquals(newEmail, Main.getUserEmail());
        assertNotNull(backend.user(newEmail));
        click("Log out");
        waitForText("Are you sure you want to log out?");
        click("Yes");
        waitForScreen(LoginScreen.class);
        // Logging out leaves Main's stored email empty.
        assertEquals("", Main.getUserEmail());
    }

    @Test
    void updatePasswordChecksRulesAndCurrentPassword() throws Exception {
        openSettings(3);
        // A confirmation that does not match is refused before any password prompt, and the
        // new-password field is then cleared.
        newPassword("abc123x", "abc123y");
        waitForText("Passwords do not match.");
        click("OK");
        TextField pw = fields().get(1);
        assertEquals("", onRender(pw::getText));
        // Seven letters with no digit break the number rule.
        newPassword("abcdefg", "abcdefg");
        waitForText("At least 1 number");
        click("OK");
        newPassword("xyz789", "xyz789");
        enterPassword("wrong1");
        waitForText("Password incorrect.");
        click("OK");
        // A wrong current password leaves the stored hash unchanged.
        assertEquals(Main.generatePasswordHash(PASSWORD), user().password);
        newPassword("xyz789", "xyz789");
        enterPassword(PASSWORD);
        waitForText("Your password has been updated.");
        click("OK");
        assertEquals(Main.generatePasswordHash("xyz789"), user().password);
        // Main's cached password is the same hash the backend now holds.
        assertEquals(user().password, Main.getUserPassword());
    }

    @Test
    void vacationModeOnAndOff() throws Exception {
        openSettings(3);
        click("Activate Vacation Mode");
        waitForText("Vacation Mode is now activated.");
        click("OK");
        waitForScreen(Dashboard.class);
        assertTrue(user().vacationOn);
        enterSettings();
        click("Deactivate Vacation Mode");
        waitForText("Vacation Mode is now deactivated.");
        click("OK");
        waitForScreen(Dashboard.class);
        assertFalse(user().vacationOn);
        enterSettings();
        // The pattern gives the full English month name, a two-digit day and a four-digit year for
        // today.
        assertTrue(shows(new SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH).format(new Date())));
        press(Keys.ESCAPE);
        waitForScreen(Dashboard.class);
    }

    @Test
    void resetAccountAfterConfirmAndPassword() throws Exception {
        openSettings(3);
        click("Reset Account");
        waitForText("Are you sure you want to reset your account?");
        click("Yes");
        enterPassword("wrong1");
        waitForText("Password incorrect.");
        click("OK");
        // A wrong password leaves studyMode at 3, so no reset was done.
        assertEquals(3, user().studyMode);
        click("Reset Account");
        click("Yes");
        enterPassword(PASSWORD);
        waitForScreen(LoginScreen.class);
        // A reset sets studyMode to 0 and returns to the login screen.
        assertEquals(0, user().studyMode);
    }

    @Test
    void deleteAccountAfterConfirmAndPassword() throws Exception {
        openSettings(3);
        click("Delete Account");
        waitForText("permanently");
        click("Yes");
        enterPassword(PASSWORD);
        waitForScreen(LoginScreen.class);
        // The backend no longer knows the email.
        assertNull(user());
    }

    /** Opens the key bindings window in a lesson and clicks the Skip binding to reassign it. */
    private void captureSkipKey() throws Exception {
        // Study mode 1 gives the new user lessons, so "Study Now" appears.
        email = dashboard(1);
        waitForText("Study Now");
        press(Keys.S);
        waitForScreen(StudyScreen.class);
        if (shows("Did you know...")) click("OK");
        tapIcon(Main.KEYBINDS_BTN_PATH);
        waitForText("Save Changes");
        run(() -> {
            // Finds the label whose text is "Skip item" in colour markup. It takes the actor that
            // follows it in its parent by z-index, the binding row, and taps that row's child at
            // index 1, which puts the binding into capture.
            Label skip = find(Label.class, l -> "[CR]Skip item[]".equals(textOf(l)));
            tap(((Group) skip.getParent().getChildren().get(skip.getZIndex() + 1)).getChild(1));
        });
        waitForText("<PRESS KEY>");
    }

    @Test
    void keyBindingsWindowSavesAndResetsToDefaults() throws Exception {
        captureSkipKey();
        press(Keys.K);
        click("Save Changes");
        // The backend stores the new key code under "skip".
        waitFor(() -> Integer.valueOf(Keys.K).equals(user().keybindings.get("skip")), 10);
        tapIcon(Main.KEYBINDS_BTN_PATH);
        click("Defaults");
        click("Yes");
        click("Save Changes");
        // After Defaults, "skip" is stored as -1 instead of a key code.
        waitFor(() -> Integer.valueOf(-1).equals(user().keybindings.get("skip")), 10);
    }

    @Test
    void escapeCancelsAKeyCaptureAndOnlyThenClosesTheWindow() throws Exception {
        captureSkipKey();
        // The first Escape only cancels the capture; the second closes the window.
        press(Keys.ESCAPE);
        assertFalse(shows("<PRESS KEY>"));
        assertTrue(shows("Save Changes"));
        press(Keys.ESCAPE);
        assertFalse(shows("Save Changes"));
    }

    @Test
    void lessonsTabSavesLimitTimezoneOptionsAndPlaceholderOnLeaving() throws Exception {
        openSettings(3);
        click("Lessons");
        // the spinner's down arrow: 15 -> 10
        run(() -> tap(find(VisImageButton.class, b -> b.isDescendantOf(find(Spinner.class, s -> true)))));
        // The test expects timezone index 22 to reach the backend as 9.
        run(() -> find(VisSelectBox.class, s -> true).setSelectedIndex(22));
        click("Hide Kana");
        // Per the assertion below, "  abcdefg " is saved as "abcde": spaces are dropped and the
        // text is cut to five characters.
        retype(0, "  abcdefg ");
        // Settings are sent on leaving the screen, so the check polls only after the Dashboard is
        // back.
        press(Keys.ESCAPE);
        waitForScreen(Dashboard.class);
        waitFor(() -> user().studyLimit == 10 && Integer.valueOf(9).equals(user().timezone)
                && "abcde".equals(user().settings.get("study_placeholder")) && Boolean.TRUE.equals(user().settings.get("study_hide_kana")), 10);
    }

    @Test
    void switchStudyModesLeadsToWelcomeScreen() throws Exception {
        openSettings(3);
        click("Lessons");
        click("Switch Study Modes");
        click("Yes");
        waitForScreen(WelcomeScreen.class);
        // Switching modes resets studyMode to 0 and shows the welcome screen.
        assertEquals(0, user().studyMode);
    }

    @Test
    void reviewsTabOptionsAndAudioModeAreSent() throws Exception {
        openSettings(3);
        click("Reviews");
        click("Lightning Mode");
        click("Play after incorrect answer");
        // Audio mode index 2 is the one that shows the "Exclusive:" text, and it is saved as 2.
        run(() -> find(VisSelectBox.class, s -> true).setSelectedIndex(2));
        waitForText("Exclusive:");
        press(Keys.ESCAPE);
        waitForScreen(Dashboard.class);
        waitFor(() -> Boolean.TRUE.equals(user().settings.get("review_lightning_mode")) && Integer.valueOf(2).equals(user().settings.get("review_audio_mode")), 10);
        // checking "Play after incorrect answer" unchecks "Play after answer"
        assertEquals(true, user().settings.get("review_audio_on_wrong_answer"));
        assertEquals(false, user().settings.get("review_audio_at_end"));
    }

    @Test
    void manageFontsDownloadsAndRemovesAFont() throws Exception {
        // The program is started before the font file is looked up and deleted, so Manage Fonts
        // opens with no fonts installed.
        start();
        FileHandle font = FileManager.getFontFile("VL-Gothic-Regular.ttf");
        font.delete();
        openSettings(3);
        click("Reviews");
        click("Font Randomizer");
        click("Manage Fonts");
        assertTrue(onRender(SettingsTest::installedFonts).startsWith("[No fonts installed."));
        Net net = Gdx.net;   // offline: the font list fails, and the arrows then do nothing
        // A dynamic proxy passes every Net call to the real one except sendHttpRequest. That call
        // reports an IOException straight to its listener (args[1]) and returns null, so fetching
        // the font list fails at once.
        Gdx.net = (Net) Proxy.newProxyInstance(Net.class.getClassLoader(), new Class<?>[]{Net.class}, (proxy, method, args) -> {
            if (!method.getName().equals("sendHttpRequest")) return method.invoke(net, args);
            ((Net.HttpResponseListener) args[1]).failed(new IOException("offline"));
            return null;
        });
        try {
            click("Get more");
            DashboardTest.closeDialog("Could not fetch font list.", "OK");
        } finally {
            // The real Net is restored in finally, so the later steps and other tests use the
            // network again.
            Gdx.net = net;
        }
        click("→");
        click("←");
        click("Installed");
        // With the network back, Get more loads the font list.
        click("Get more");
        waitForText("VL Gothic");
        // Downloads start only after no actor text contains "preview" any more.
        waitFor(() -> find(Actor.class, a -> textOf(a) != null && textOf(a).contains("preview")) == null, 10);
        click("Download");
        // Allows up to 30 for the download: the file must exist and a disabled "Installed" button
        // must be shown.
        waitFor(() -> font.exists() && find(TextButton.class, b -> "Installed".equals(textOf(b)) && b.isDisabled()) != null, 30);
        // The enabled "Installed" button is tapped to open the installed list.
        run(() -> tap(find(TextButton.class, b -> "Installed".equals(textOf(b)) && !b.isDisabled())));
        assertEquals("[VL-Gothic-Regular.ttf]", onRender(SettingsTest::installedFonts));
        run(() -> { // taps the first row of the list
            Actor list = find(com.badlogic.gdx.scenes.scene2d.ui.List.class, l -> true);
            // The point lies 5 units in from the list's left edge and top edge, since y grows
            // upward from the bottom. It is converted from list coordinates to stage and then
            // screen coordinates because Stage.touchDown takes screen coordinates.
            Vector2 p = list.getStage().stageToScreenCoordinates(list.localToStageCoordinates(new Vector2(5, list.getHeight() - 5)));
            list.getStage().touchDown((int) p.x, (int) p.y, 0, 0);
            list.getStage().touchUp((int) p.x, (int) p.y, 0, 0);
        });
        click("Remove Font");
        click("Yes");
        // installedFonts is called directly here because waitFor already runs on the render
        // thread.
        waitFor(() -> installedFonts().startsWith("[No fonts installed."), 10);
        assertFalse(font.exists());
    }

    private static String installedFonts() {
        // Uses the first project List widget found; toString gives the items in brackets, such as
        // "[VL-Gothic-Regular.ttf]".
        return find(com.misato.srs.widget.List.class, l -> true).getItems().toString();
    }

    @Test
    void hidingTheSettingsHintKeepsItHidden() throws Exception {
        email = dashboard(3);
        press(Keys.NUM_6);
        // On this first visit the hint is waited for directly, not the screen.
        waitForText("click the Misato button");
        click("Hide this hint");
        // Hiding the hint stores false under "settings" in the user's hints.
        waitFor(() -> Boolean.FALSE.equals(user().hints.get("settings")), 10);
        press(Keys.ESCAPE);
        waitForScreen(Dashboard.class);
        press(Keys.NUM_6);
        waitForScreen(SettingsScreen.class);
        // A later visit opens settings without the hint.
        assertFalse(shows("Did you know..."));
    }
}
