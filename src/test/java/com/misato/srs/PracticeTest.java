package com.misato.srs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Buttons;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.List;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stub.User;
import stub.Vocab;

import java.time.LocalDateTime;
import java.util.function.Predicate;
import java.util.function.Supplier;

import static com.misato.srs.ProgramDriver.*;
import static org.junit.jupiter.api.Assertions.*;

/** Jobs 30-34: the practice screen. Its static helpers serve BrowseTest and AddVocabTest too. */
class PracticeTest {

    private String email;

    @BeforeEach
    void signIn() throws Exception {
        email = signUpToDashboard(3);
    }

    @AfterEach
    void letTheProgramSettle() throws Exception {
        settleAny();
    }

    @Test
    void endlessWithNothingLearnedSaysSo() throws Exception { // job 30
        openPractice();
        click("Endless");
        waitForText("There's nothing to practice.");
        assertTrue(onRender(() -> Main.getCurrentScreen() instanceof PracticeScreen));
        click("OK");
    }

    @Test
    void endlessKeyStartsASessionOfTheLearnedWords() throws Exception { // job 30
        learn(email, 1, 1);
        openPractice();
        press(Keys.E);
        waitForScreen(ReviewScreen.class);
        closeHint();
        waitForText("0/2"); // meaning and reading of the one word
    }

    @Test
    void endlessSettingsAreSavedAndUsed() throws Exception { // job 31
        learn(email, 1, 1);
        learn(email, 5, 2); // 山 at Amateur 1
        openPractice();
        try {
            openEndlessSettings();
            click("English \u2192 Japanese");
            click("Rookie 1");
            click("Save Changes");
            assertFalse(onRender(() -> prefs().getBoolean("pr_en_to_jp", true)));
            assertFalse(onRender(() -> prefs().getBoolean("pr_en_ro1", true)));
            click("Endless");
            waitForScreen(ReviewScreen.class);
            closeHint();
            waitForText("0/1"); // 山, Japanese → English only
            assertTrue(shows("Japanese \u2192 English"));
            assertTrue(shows("山"));
        } finally {
            run(PracticeTest::clearPrefs); // a new PracticeScreen reads the defaults again
        }
    }

    @Test
    void endlessSettingsClosedWithoutSavingAreNotUsed() throws Exception { // job 31
        learn(email, 1, 1);
        learn(email, 5, 2);
        openPractice();
        openEndlessSettings();
        click("English \u2192 Japanese");
        click("Rookie 1");
        run(() -> tap(find(Label.class, l -> "Endless Practice Settings".equals(textOf(l))).getParent().getChildren().peek())); // its close button
        waitFor(() -> find(Label.class, l -> "Endless Practice Settings".equals(textOf(l))) == null, 10);
        click("Endless");
        waitForScreen(ReviewScreen.class);
        closeHint();
        waitForText("0/4"); // both words in both directions, as saved
    }

    @Test
    void savingWithNothingCheckedFallsBackToBothTextDirectionsAndRookie1() throws Exception { // job 31
        openPractice();
        String[] boxes = {"Japanese \u2192 English", "English \u2192 Japanese", "Rookie 1", "Rookie 2", "Rookie 3", "Rookie 4",
                "Amateur 1", "Amateur 2", "Expert", "Master", "Sensei"};
        try {
            openEndlessSettings();
            for (String box : boxes) click(box); // all on at first: now all off
            click("Save Changes");
            press(Keys.ESCAPE);
            waitForScreen(Dashboard.class);
            openPractice();
            openEndlessSettings();
            for (int i = 0; i < boxes.length; i++) assertEquals(i < 3, checked(boxes[i]), boxes[i]);
            assertFalse(checked("Audio \u2192 Meaning"));
            press(Keys.ESCAPE); // leaves unsaved
        } finally {
            run(PracticeTest::clearPrefs);
        }
    }

    @Test
    void customPracticeAsksThePracticeOnlyCustomWords() throws Exception { // job 32
        addCustom(email, "猫", "ねこ", "cat", 9);
        addCustom(email, "犬", "いぬ", "dog", 1); // reviewed with the standard words, not practised here
        openPractice();
        press(Keys.C);
        waitForScreen(ReviewScreen.class);
        closeHint();
        waitForText("0/2");
    }

    @Test
    void primeUserPractisesAList() throws Exception { // job 33
        prime(email);
        openPractice();
        addList("Verbs");
        waitForRow("Verbs (0)");
        onlyList(email).vocab.add(7);
        selectRow("Verbs (0)");
        click("Practice List");
        waitForScreen(ReviewScreen.class);
        closeHint();
        waitForText("0/2");
    }

    @Test
    void primeUserAddsAndDeletesAListButNoSecondOfTheSameName() throws Exception { // job 34
        prime(email);
        openPractice();
        addList("  Kanji N5 ");
        waitForRow("Kanji N5 (0)");
        addList("Kanji N5");
        waitForText("There is already a list with this name.");
        click("OK");
        assertEquals("Kanji N5", onlyList(email).name);
        selectRow("Kanji N5 (0)");
        click("Delete List");
        waitForText("Are you sure you want to permanently delete \"Kanji N5\"");
        click("Yes");
        waitFor(() -> backend.user(email).lists.isEmpty(), 30);
        waitFor(() -> find(List.class, l -> l.getItems().size == 0) != null, 30);
    }

    @Test
    void aFreeUserCanNeitherAddNorPractiseNorDeleteLists() throws Exception { // jobs 33, 34
        prime(email);
        openPractice();
        addList("Verbs");
        waitForRow("Verbs (0)");
        press(Keys.ESCAPE);
        backend.user(email).primeUntil = LocalDateTime.now().minusDays(1); // Prime ran out
        relogin(email);
        openPractice();
        selectRow("Verbs (0)");
        for (String b : new String[]{"Add List", "Delete List", "Practice List"}) {
            assertTrue(onRender(() -> find(Button.class, x -> b.equals(textOf(x))).isDisabled()), b);
        }
        click("Practice List");
        assertTrue(onRender(() -> Main.getCurrentScreen() instanceof PracticeScreen));
    }

    // Helpers, also used by BrowseTest and AddVocabTest //___________________________________________

    /** As ProgramDriver.click, but safe for the text-less actors met on the way. */
    static void click(String text) throws Exception {
        Predicate<Actor> match = a -> a.isTouchable() && textOf(a) != null && text.equals(textOf(a).trim());
        waitFor(() -> find(Actor.class, match) != null, 30);
        reach(() -> find(Actor.class, match));
    }

    /** Scrolls the actor into view as a user would, then taps it. */
    static void reach(Supplier<Actor> actor) throws Exception {
        run(() -> {
            Actor a = actor.get();
            for (Actor p = a.getParent(); p != null; p = p.getParent()) {
                if (p instanceof ScrollPane) {
                    Vector2 v = a.localToActorCoordinates(((ScrollPane) p).getActor(), new Vector2());
                    ((ScrollPane) p).scrollTo(v.x, v.y, a.getWidth(), a.getHeight());
                    ((ScrollPane) p).updateVisualScroll();
                }
            }
        });
        run(() -> tap(actor.get())); // a frame later, drawn at its new place
    }

    static Preferences prefs() {
        return Gdx.app.getPreferences("misato_prefs_practice");
    }

    private static void clearPrefs() {
        prefs().clear();
        prefs().flush();
    }

    /** Gives the words this level in both directions in the backend, as finished lessons and reviews would. */
    static void learn(String email, int level, int... ids) {
        User u = backend.user(email);
        synchronized (backend) {
            for (int id : ids) {
                User.Progress p = new User.Progress();
                p.level[0] = p.level[1] = level;
                p.due[0] = p.due[1] = System.currentTimeMillis() / 1000 + 86400;
                u.progress.put(id, p);
                u.queue.remove((Integer) id);
            }
        }
    }

    /** Puts a custom word in the backend at this level (9 = practice only); returns its id. */
    static int addCustom(String email, String word, String kana, String meaning, int level) {
        User u = backend.user(email);
        Vocab v = new Vocab(50000 + u.custom.size());
        v.vocab = word;
        v.kana = kana;
        v.meaning = meaning;
        v.sentence = word + "です。";
        v.sentenceMeaning = "It is a " + meaning + ".";
        synchronized (backend) {
            u.custom.put(v.id, v);
        }
        learn(email, level, v.id);
        return v.id;
    }

    static User.PracticeList onlyList(String email) {
        assertEquals(1, backend.user(email).lists.size());
        return backend.user(email).lists.values().iterator().next();
    }

    /** Signs out and logs in again as the login screen does, so the program takes up the backend's state. */
    static void relogin(String email) throws Exception {
        settleAny();
        signOut();
        run(() -> RestClient.loginUser(email, Main.generatePasswordHash(PASSWORD), false));
        waitForScreen(Dashboard.class);
    }

    static void prime(String email) throws Exception {
        backend.user(email).primeUntil = LocalDateTime.now().plusYears(1);
        relogin(email);
        assertTrue(Main.isPrime());
    }

    /** Waits until the screen is up and takes the input (no loading screen in front of it). */
    static void settle(Class<? extends Screen> screen) throws Exception {
        waitFor(() -> screen.isInstance(Main.getCurrentScreen()) && Gdx.input.getInputProcessor() == Main.getCurrentStage(), 30);
    }

    /** Waits until no request is in flight (its answer would switch screens under the next test). */
    static void settleAny() throws Exception {
        Thread.sleep(500);
        waitFor(() -> !(Main.getCurrentScreen() instanceof LoadingScreen) && Gdx.input.getInputProcessor() == Main.getCurrentStage(), 30);
    }

    /** Presses the Dashboard key and waits for the screen; a hint shown on arrival is closed with OK. */
    static void open(int key, Class<? extends Screen> screen) throws Exception {
        settle(Dashboard.class);
        press(key);
        waitForScreen(screen);
        closeHint();
        settle(screen);
    }

    static void openPractice() throws Exception {
        open(Keys.P, PracticeScreen.class);
    }

    static void closeHint() throws Exception {
        Thread.sleep(300);
        if (shows("Did you know")) click("OK");
    }

    private static void openEndlessSettings() throws Exception { // the image button beside "Endless"
        run(() -> tap(find(TextButton.class, b -> "Endless".equals(textOf(b))).getParent().getChildren().peek()));
        waitForText("Endless Practice Settings");
    }

    private static boolean checked(String box) throws Exception {
        return onRender(() -> find(Button.class, b -> textOf(b) != null && box.equals(textOf(b).trim())).isChecked());
    }

    /** Add List is enabled once the program has the user's lists: a tap before that does nothing. */
    static void addList(String name) throws Exception {
        waitFor(() -> find(Button.class, b -> "Add List".equals(textOf(b)) && !b.isDisabled()) != null, 30);
        click("Add List");
        waitForText("Add Practice List");
        type(fields().first(), name);
        click("Confirm");
    }

    static void waitForRow(String item) throws Exception {
        waitFor(() -> find(List.class, l -> l.getItems().contains(item, false)) != null, 30);
    }

    /** Taps the row of a list widget (e.g. a practice list) at its place on the screen. */
    @SuppressWarnings("unchecked")
    static void selectRow(String item) throws Exception {
        waitForRow(item);
        run(() -> {
            List<String> l = find(List.class, x -> x.getItems().contains(item, false));
            Stage stage = l.getStage();
            Vector2 p = l.localToStageCoordinates(new Vector2(l.getWidth() / 2,
                    l.getHeight() - l.getItemHeight() * (l.getItems().indexOf(item, false) + 0.5f)));
            stage.stageToScreenCoordinates(p);
            stage.touchDown((int) p.x, (int) p.y, 0, Buttons.LEFT);
            stage.touchUp((int) p.x, (int) p.y, 0, Buttons.LEFT);
        });
        assertEquals(item, onRender(() -> find(List.class, x -> x.getItems().contains(item, false)).getSelected()));
    }
}
