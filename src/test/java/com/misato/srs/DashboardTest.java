/*
 * Tests the dashboard by seeding a user record in the stub backend (SRS levels and due times,
 * lesson queue, daily limit, vacation, Prime, custom words), then logging in again so the
 * dashboard loads from that state. Counts are read from the label drawn just above each tile
 * caption. Refreshes are rate-limited and loads can arrive late, so settle, quiet and
 * freshCooldown wait on the screen and the clock before the next step. A few tests reach private
 * members by reflection: the dashboard's launch flag, to get the sale toast, and the input's key
 * callback, to send real F12 presses.
 */
package com.misato.srs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTextButton;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import stub.Backend;
import stub.User;
import stub.Vocab;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.function.Predicate;

import static com.misato.srs.ProgramDriver.*;
import static org.junit.jupiter.api.Assertions.*;

/** Jobs 9-19: the Dashboard. Helpers here are shared by the Start, Login and Welcome tests. */
class DashboardTest {

    /**
     * Seconds, since learn stores due times as epoch seconds.
     */
    private static final long HOUR = 3600, DAY = 24 * HOUR;

    static void closeDialog(String text, String button) throws Exception {
        waitForText(text);
        click(button);
        // Waits until the dialog stage is empty, so the next click cannot land on a dialog that is
        // still closing.
        waitFor(() -> !Main.getDialogStage().getRoot().hasChildren(), 10);
    }

    /** Waits until the screen is current and stays so (no request still on its way). */
    static void settle(Class<? extends Screen> screen) throws Exception {
        // The screen must be current at once and again about 0.4 and 0.8 seconds later; a late
        // load that switches screens makes one of the later waits fail.
        for (int i = 0; i < 3; i++) {
            if (i > 0) Thread.sleep(400);
            waitForScreen(screen);
        }
    }

    /** After each test: no request on its way (its end would switch screens under the next test). */
    @AfterEach
    void quiet() throws Exception {
        // Three rounds, each waiting until the loading screen is gone and then pausing 300 ms, so
        // a load that begins just after one round is still caught.
        for (int i = 0; i < 3; i++) {
            waitFor(() -> Main.getCurrentScreen() != LoadingScreen.loadingScreen, 30);
            Thread.sleep(300);
        }
    }

    /** A new user on the loaded Dashboard (signUpToDashboard may return with a load on its way). */
    static String freshUser() throws Exception {
        String email = signUpToDashboard(1);
        settle(Dashboard.class);
        return email;
    }

    private static void logInAgain(String email) throws Exception {
        signOut();
        // Logs in directly through RestClient on the render thread, with the password hashed the
        // way the client does, so the dashboard reloads from the edited backend record without
        // going through the form.
        run(() -> RestClient.loginUser(email, Main.generatePasswordHash(PASSWORD), false));
        settle(Dashboard.class);
    }

    /** Sets an item's SRS levels and due times (seconds from now) in the backend. */
    private static void learn(User u, int id, int meaning, long meaningDue, int reading, long readingDue) {
        // Epoch seconds; a negative offset makes a direction already due, e.g. -60 means due a
        // minute ago.
        long now = System.currentTimeMillis() / 1000;
        User.Progress p = new User.Progress();
        // Index 0 holds the meaning direction and index 1 the reading direction, for both the
        // level and the due time.
        p.level[0] = meaning;
        p.level[1] = reading;
        p.due[0] = now + meaningDue;
        p.due[1] = now + readingDue;
        // Replaces any progress the item already had.
        u.progress.put(id, p);
    }

    /** Touches the actor at the given fractions of its width and height. */
    private static void touch(Actor a, float fx, float fy) {
        // The fractional point is converted local to stage to screen, because Stage.touchDown
        // takes screen coordinates; 0.5, 0.5 is the actor's centre.
        Vector2 p = a.getStage().stageToScreenCoordinates(a.localToStageCoordinates(new Vector2(a.getWidth() * fx, a.getHeight() * fy)));
        // Pointer 0 and button 0, a single left-button press followed by its release.
        a.getStage().touchDown((int) p.x, (int) p.y, 0, 0);
        a.getStage().touchUp((int) p.x, (int) p.y, 0, 0);
    }

    /** The tile buttons carry no text: their captions lie on top, so the click goes through. */
    private static void clickCaption(String caption) throws Exception {
        run(() -> tap(find(Label.class, l -> caption.equals(l.getText().toString()))));
    }

    /** Opens the review direction box and clicks the item in its drop-down list. */
    private static void choose(String item) throws Exception {
        // The dashboard has a single select box, so the first one found is the review direction
        // box.
        run(() -> tap(find(VisSelectBox.class, b -> true)));
        // The drop-down List exists only once the box has opened.
        waitFor(() -> find(List.class, l -> true) != null, 5);
        run(() -> {
            @SuppressWarnings("unchecked") List<String> list = find(List.class, l -> true);
            // Items run down from the top while stage y grows upward, so item i's centre sits at 1
            // - itemHeight·(i + 0.5)/height; e.g. height 60, item height 20 and index 1 give 1 -
            // 30/60 = 0.5.
            touch(list, 0.5f, 1 - list.getItemHeight() * (list.getItems().indexOf(item, false) + 0.5f) / list.getHeight());
        });
    }

    /** The number on the tile just above the caption (Lessons, Reviews, Rookie .. Sensei). */
    private static String count(String caption) {
        Label c = find(Label.class, l -> caption.equals(l.getText().toString())), best = null;
        for (Actor a : Main.getCurrentStage().getRoot().getChildren()) {
            // Among the root's direct children, keeps labels whose horizontal centre lies within 2
            // units of the caption's and which sit above it, taking the lowest of them, which is
            // the number nearest the caption.
            if (a instanceof Label && Math.abs(a.getX() + a.getWidth() / 2 - c.getX() - c.getWidth() / 2) < 2
                    && a.getY() > c.getY() && (best == null || a.getY() < best.getY())) best = (Label) a;
        }
        return best.getText().toString();
    }

    private static void assertCounts(String... captionsAndValues) throws Exception {
        for (int i = 0; i < captionsAndValues.length; i += 2) {
            String caption = captionsAndValues[i];
            // Read on the render thread; the caption is the failure message, so a wrong count
            // names its tile.
            assertEquals(captionsAndValues[i + 1], onRender(() -> count(caption)), caption);
        }
    }

    private static void waitForCount(String caption, String value) throws Exception {
        // Also requires the dashboard to be current, since count reads whatever stage is current.
        waitFor(() -> Main.getCurrentScreen() instanceof Dashboard && value.equals(count(caption)), 20);
    }

    /**
     * Each load schedules its own end of cooldown, so an earlier load can end a later one's early:
     * waits out the sign-up's loads, then refreshes once. Returns when that load arrived.
     */
    private static long freshCooldown() throws Exception {
        // 10.5 seconds, the same span homeRefreshesOnlyAfterTheCooldown waits after a load before
        // it refreshes again.
        Thread.sleep(10_500);
        tapIcon(Main.HOME_BTN_PATH);
        settle(Dashboard.class);
        // Taken after settle, so it marks when the refreshed dashboard was in place.
        return System.currentTimeMillis();
    }

    private static void leaveSession() throws Exception {
        // A hint dialog may open with the session; it is closed first so the home icon's quit
        // prompt can be confirmed.
        Thread.sleep(500);
        if (shows("Did you know...")) closeDialog("Did you know...", "OK");
        tapIcon(Main.HOME_BTN_PATH);
        closeDialog("Quit Session", "Yes");
        settle(Dashboard.class);
    }

    @Test
    void countsShowLessonsReviewsAndLevels() throws Exception {
        String email = freshUser();
        User u = backend.user(email);
        // The first four queue items get progress below, so they are left out of the expected
        // lesson count, which is also capped by the daily studyLimit.
        int lessons = u.queue.size() - 4;
        // The levels 2, 2, 6, 5, 7, 8, 9 and 9 give the asserted bands Rookie 2, Amateur 2, Expert
        // 1, Master 1 and Sensei 2, counting each direction apart; only the -60 direction is due,
        // so Reviews is 1.
        learn(u, u.queue.get(0), 2, -60, 2, 2 * HOUR);
        learn(u, u.queue.get(1), 6, 3 * DAY, 5, 3 * DAY);
        learn(u, u.queue.get(2), 7, DAY, 8, DAY);
        learn(u, u.queue.get(3), 9, 300 * DAY, 9, 300 * DAY);
        logInAgain(email);
        assertCounts("Lessons", "" + Math.min(u.studyLimit, lessons), "Reviews", "1",
                "Rookie", "2", "Amateur", "2", "Expert", "1", "Master", "1", "Sensei", "2");
        assertTrue(shows("Study Now") && shows("Review Now"));
    }

    @Test
    void countsFollowDailyLimitNextDueAndVacation() throws Exception {
        String email = freshUser();
        User u = backend.user(email);
        int first = u.queue.get(0);
        // Due in 1h 30m 30s; the extra 30 seconds keep the display at "1h 30m" rather than
        // dropping to 29 minutes before it renders.
        learn(u, first, 1, HOUR + 30 * 60 + 30, 1, 2 * HOUR);
        u.lessonDay = LocalDate.now();
        // Today's lessons are used up, so Study Now is disabled and Lessons reads 0.
        u.lessonsToday = u.studyLimit;
        logInAgain(email);
        assertTrue(shows("Done for today!") && shows("Next Review\n1h 30m"));
        assertCounts("Lessons", "0");
        press(Keys.S);                                           // disabled buttons ignore their keys
        press(Keys.R);
        Thread.sleep(500);
        assertTrue(onRender(Main::getCurrentScreen) instanceof Dashboard);

        u.lessonsToday = 0;
        // An empty queue with nothing due makes the dashboard say "All done!".
        u.queue.clear();
        logInAgain(email);
        assertTrue(shows("All done!"));

        u.vacationOn = true;
        // Both directions are due, yet under vacation Reviews reads 0 while the levels still count
        // toward Rookie.
        learn(u, first, 1, -60, 1, -60);
        logInAgain(email);
        assertTrue(shows("Vacation Mode\nis active.") && shows("Assignments\nare locked."));
        assertCounts("Reviews", "0", "Rookie", "2");
    }

    @Test
    void homeRefreshesOnlyAfterTheCooldown() throws Exception {
        User u = backend.user(freshUser());
        learn(u, u.queue.get(0), 1, -60, 1, HOUR);
        long loaded = freshCooldown();
        assertCounts("Reviews", "1");
        learn(u, u.queue.get(1), 1, -60, 1, HOUR);
        // Five taps inside the cooldown bring up the warning, and the second item's new due review
        // must not appear yet.
        for (int i = 0; i < 5; i++) tapIcon(Main.HOME_BTN_PATH);
        closeDialog("Easy, there!", "OK");
        assertCounts("Reviews", "1");
        // Sleeps until 10.5 s after the last load, so the next tap is past the cooldown and loads
        // the second review.
        Thread.sleep(Math.max(0, loaded + 10_500 - System.currentTimeMillis()));
        tapIcon(Main.HOME_BTN_PATH);
        waitForCount("Reviews", "2");
    }

    @Test
    void studyNowOpensLessons() throws Exception {
        freshUser();
        click("Study Now");
        settle(StudyScreen.class);
        leaveSession();
    }

    @Test
    void reviewKeyOpensDueReviews() throws Exception {
        String email = freshUser();
        User u = backend.user(email);
        // Both directions are due, so the R key has reviews to open.
        learn(u, u.queue.get(0), 1, -60, 1, -60);
        logInAgain(email);
        press(Keys.R);
        settle(ReviewScreen.class);
        leaveSession();
    }

    @Test
    void reviewDirectionBoxSwitchesCountsAndIsSaved() throws Exception {
        String email = freshUser();
        User u = backend.user(email);
        learn(u, u.queue.get(0), 1, -60, 1, HOUR);
        learn(u, u.queue.get(1), 5, DAY, 1, -60);
        // Reviews 3 counts item 0 meaning, item 1 reading and item 2 meaning. EN → JP counts only
        // reading, giving 1 with Rookie from levels 1, 1 (level 0 is not counted); JP → EN counts
        // meaning, giving 2 with levels 1, 5, 1 as Rookie 2 and Amateur 1.
        learn(u, u.queue.get(2), 1, -60, 0, 0);
        logInAgain(email);
        assertCounts("Reviews", "3");

        choose("EN → JP");
        waitForCount("Reviews", "1");
        settle(Dashboard.class);
        assertEquals(2, u.reviewMode);
        // The chosen mode is stored both in the backend record and in ReviewScreen's static mode.
        assertEquals(2, (int) onRender(ReviewScreen::getReviewMode));
        assertCounts("Rookie", "2");
        assertEquals("EN → JP", onRender(() -> find(VisSelectBox.class, b -> true).getSelected()));

        choose("JP → EN");
        waitForCount("Reviews", "2");
        settle(Dashboard.class);
        assertEquals(1, u.reviewMode);
        assertCounts("Rookie", "2", "Amateur", "1");
    }

    @Test
    void themeSwitchesByKeyAndIconAndIsStored() throws Exception {
        freshUser();
        boolean dark = onRender(Main::getTheme);
        // The red channel of the UI background stands in for the whole theme colour; T must change
        // it and the stored dark_theme preference, and the icon must flip both back.
        float background = onRender(() -> Main.UI_BG.r);
        press(Keys.T);
        assertEquals(!dark, onRender(Main::getTheme));
        assertNotEquals(background, onRender(() -> Main.UI_BG.r));
        assertEquals(!dark, onRender(() -> Gdx.app.getPreferences("misato_prefs").getBoolean("dark_theme")));
        tapIcon(Main.THEME_BTN_PATH);
        assertEquals(background, onRender(() -> Main.UI_BG.r));
        assertEquals(dark, onRender(() -> Gdx.app.getPreferences("misato_prefs").getBoolean("dark_theme")));
    }

    @Test
    void functionButtonsAndKeysOpenTheirScreens() throws Exception {
        freshUser();
        // Each pair holds a tile caption or a key code and the screen it must open; captions go
        // through clickCaption, since the tiles carry no text.
        Object[][] ways = {{"Add Vocab", AddVocabScreen.class}, {Keys.V, AddVocabScreen.class},
                {"Browse", BrowseScreen.class}, {Keys.NUM_2, BrowseScreen.class},
                {"Practice", PracticeScreen.class}, {Keys.P, PracticeScreen.class},
                {"Progress", ProgressScreen.class}, {Keys.NUM_4, ProgressScreen.class},
                {"Go Prime", PrimeScreen.class}, {Keys.NUM_5, PrimeScreen.class},
                {"Settings", SettingsScreen.class}, {Keys.NUM_6, SettingsScreen.class}, {Keys.H, HelpScreen.class}};
        for (Object[] way : ways) {
            if (way[0] instanceof String) clickCaption((String) way[0]);
            else press((Integer) way[0]);
            @SuppressWarnings("unchecked") Class<? extends Screen> screen = (Class<? extends Screen>) way[1];
            settle(screen);
            // A hint dialog may open on a first visit, so the screen is settled again after
            // closing it.
            if (shows("Did you know...")) closeDialog("Did you know...", "OK");
            settle(screen);
            if (screen == HelpScreen.class) assertTrue(shows("Knowledge Base") && shows("Getting Started"));
            // Returns to the dashboard directly rather than through the UI, so every pair starts
            // from the same screen.
            run(Dashboard::showOnScreen);
            settle(Dashboard.class);
        }
    }

    @Test
    void freeUserWithTenCustomWordsGetsPrimePrompt() throws Exception {
        String email = freshUser();
        User u = backend.user(email);
        // Ten custom words on a free account make both the A key and the Add Vocab tile show the
        // Prime prompt; declining stays put, accepting opens the Prime screen.
        for (int i = 0; i < 10; i++) u.custom.put(20000 + i, new Vocab(20000 + i));
        logInAgain(email);
        press(Keys.A);
        closeDialog("Uh-oh", "No, thanks.");
        clickCaption("Add Vocab");
        closeDialog("Uh-oh", "Sure!");
        settle(PrimeScreen.class);

        // With Prime active the dashboard shows a Prime label and the A key opens Add Vocab
        // without a prompt.
        u.primeUntil = LocalDateTime.now().plusDays(30);
        logInAgain(email);
        assertNotNull(onRender(() -> find(Label.class, l -> "Prime".equals(l.getText().toString()))));
        press(Keys.A);
        settle(AddVocabScreen.class);
    }

    @Test
    void exitAsksForConfirmation() throws Exception {
        freshUser();
        press(Keys.ESCAPE);
        // Escape and the sign-out icon each ask first; cancelling both must leave the dashboard
        // up.
        closeDialog("Are you sure you want to quit Misato?", "Cancel");
        tapIcon(Main.SIGNOUT_BTN_PATH);
        closeDialog("Exit Misato", "Cancel");
        assertTrue(onRender(Main::getCurrentScreen) instanceof Dashboard);
    }

    @Test
    void saleToastShowsOncePerLaunchAndLeadsToPrices() throws Exception {
        start();
        int port = backend.port();
        backend.stop();
        // Restarts the stub backend on the same port with "--sale"; the finally block restarts it
        // plainly even when an assertion fails.
        backend = Backend.start(port, "--sale");
        try {
            Field justLaunched = Dashboard.class.getDeclaredField("appJustLaunched"), dashboard = Dashboard.class.getDeclaredField("dashboard");
            justLaunched.setAccessible(true);
            dashboard.setAccessible(true);
            // The dashboard instance sits in a static field, so get(null) fetches it before its
            // private launch flag is set.
            justLaunched.set(dashboard.get(null), true);          // as after a fresh launch
            String email = signUpToDashboard(1);
            waitForText("Prime is on sale.");
            assertTrue(shows("Prime is 20% off for a short time!"));
            click("Check Prices");
            settle(PrimeScreen.class);

            logInAgain(email);
            // The pause gives the toast time to appear if it were going to, so its absence means
            // it shows once per launch.
            Thread.sleep(1500);
            assertFalse(shows("Prime is on sale."));
        } finally {
            backend.stop();
            backend = Backend.start(port);
        }
    }

    @Test
    void konamiSequenceStartsMusicAndStar() throws Exception {
        freshUser();
        String[] music = {"btfly.mp3", "brvht.mp3", "bgstdrmr.mp3", "fr.mp3"};
        // The music files are deleted first, so their reappearance below proves the sequence wrote
        // them.
        for (String name : music) FileManager.getTempFile(name).delete();
        freshCooldown();
        for (int i = 0; i < 5; i++) tapIcon(Main.HOME_BTN_PATH);  // hammered during the cooldown: arms it
        closeDialog("Easy, there!", "OK");
        for (String caption : new String[]{"Browse", "Browse", "Go Prime", "Go Prime", "Progress", "Settings",
                "Progress", "Settings", "Practice", "Add Vocab"}) {
            clickCaption(caption);
        }
        assertTrue(onRender(Main::getCurrentScreen) instanceof Dashboard);
        tapIcon(Main.HOME_BTN_PATH);
        assertTrue(onRender(Dashboard::isKonamiStreakOver9000));
        for (String name : music) waitFor(() -> FileManager.getTempFile(name).exists(), 10);
        // The star is placed partly past the window's corner at negative coordinates; touching at
        // 0.75 of its size hits the part inside.
        Predicate<VisTextButton> star = b -> b.getX() < 0 && b.getY() < 0;    // on the corner
        waitFor(() -> find(VisTextButton.class, star) != null, 10);
        run(() -> touch(find(VisTextButton.class, star), 0.75f, 0.75f));   // its quarter inside the window
        assertTrue(shows("IT'S OVER 9000"));

        tapIcon(Main.HOME_BTN_PATH);                               // ends it
        assertFalse(onRender(Dashboard::isKonamiStreakOver9000));
        assertNull(onRender(() -> find(VisTextButton.class, star)));
    }

    /** F12 as a real key press: through the window's key callback, which Main polls. */
    @Test
    void f12OpensResourceMonitorThatEscOrF12Closes() throws Exception {
        freshUser();
        // The input object's private keyCallback is called reflectively with the GLFW key callback
        // arguments: window handle 0, key, scancode 0, action and modifiers 0.
        Method key = Gdx.input.getClass().getDeclaredMethod("keyCallback", long.class, int.class, int.class, int.class, int.class);
        key.setAccessible(true);
        // The first round closes the monitor with Escape, the second with F12.
        for (boolean escape : new boolean[]{true, false}) {
            for (int action : new int[]{GLFW.GLFW_PRESS, GLFW.GLFW_RELEASE}) {
                onRender(() -> key.invoke(Gdx.input, 0L, GLFW.GLFW_KEY_F12, 0, action, 0));
            }
            settle(ResourceMonitor.class);
            waitForText("Available processors");
            assertTrue(shows("RESOURCE MONITOR") && shows(System.getProperty("os.name")) && shows("FPS"));
            Thread.sleep(600);                                     // keys count after a second
            if (escape) press(Keys.ESCAPE);
            else for (int action : new int[]{GLFW.GLFW_PRESS, GLFW.GLFW_RELEASE}) {
                onRender(() -> key.invoke(Gdx.input, 0L, GLFW.GLFW_KEY_F12, 0, action, 0));
            }
            settle(Dashboard.class);
            // Closing the monitor must not leave an exit dialog on the dashboard.
            assertFalse(shows("Exit Misato"));
        }
    }
}
