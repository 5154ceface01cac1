package com.misato.srs;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.misato.srs.widget.TextField;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import stub.User;

import java.util.List;

import static com.misato.srs.PracticeTest.*;
import static com.misato.srs.ProgramDriver.*;
import static com.misato.srs.ProgramDriver.click;
import static com.misato.srs.ReviewScreen.isAnswerCorrect;
import static org.junit.jupiter.api.Assertions.*;

/** Job 29: the review screen — reviews, the lesson quiz, Endless practice, archive, answer checking. */
class ReviewTest {

    private String email;
    /** The user's synonyms for the words reviewNow learns, if set. */
    private String synonyms;

    @AfterEach
    void closeDialogs() throws Exception {
        if (backend != null) run(() -> Main.getDialogStage().clear());
    }

    private User.Progress progress(int id) {
        return backend.user(email).progress.get(id);
    }

    @SuppressWarnings("unchecked")
    private static <T> T get(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A field of the review screen, or of its current question ("current.isMeaning", "current.v.id"). */
    private static <T> T rs(String path) throws Exception {
        return onRender(() -> raw(path));
    }

    /** rs() on the render thread. */
    @SuppressWarnings("unchecked")
    private static <T> T raw(String path) {
        Object o = ReviewScreen.reviewScreen;
        for (String name : path.split("\\.")) o = get(o, name);
        return (T) o;
    }

    private static String label(String name) throws Exception {
        Label l = rs(name);
        return onRender(() -> l.getText().toString());
    }

    /** Waits for the next question (a new batch may pass through the loading screen) and hides the archive hint. */
    private static void waitForQuestion() throws Exception {
        settle(ReviewScreen.class);
        if (shows("Did you know")) click("Hide this hint");
        waitFor(() -> !Main.getDialogStage().getRoot().hasChildren(), 10);
        assertFalse((boolean) rs("answered"));
    }

    /** Types the answer for what the current question asks, submits it and returns the verdict shown. */
    private static String answer(String meaning, String reading) throws Exception {
        waitForQuestion();
        type(rs("tfAnswer"), rs("current.isMeaning") ? meaning : reading);
        run(() -> tap(raw("btnNext")));
        return label("lResult");
    }

    /** The first accepted meaning or the reading of the current question. */
    private static String answerRight() throws Exception {
        String meaning = rs("current.v.meaning");
        return answer(meaning.split(",")[0], rs("current.v.vocabKana"));
    }

    private static void next() throws Exception {
        run(() -> tap(raw("btnNext")));
    }

    private static void quitSession() throws Exception {
        tapIcon(Main.HOME_BTN_PATH);
        waitForText("Do you want to quit this review session?");
        click("Yes");
        settle(Dashboard.class);
    }

    /** The words are learned at this level in both directions and due now; Review Now starts them. */
    private void reviewNow(int level, int... ids) throws Exception {
        email = signUpToDashboard(3);
        learn(email, level, ids);
        synchronized (backend) {
            for (int id : ids) {
                progress(id).due[0] = progress(id).due[1] = 0;
                progress(id).synonyms = synonyms;
            }
        }
        relogin(email);
        click("Review Now");
        waitForQuestion();
    }

    @Test
    void reviewFromDashboardSendsTheNewLevels() throws Exception {
        reviewNow(2, 5); // 日本, にほん, "Japan"
        assertEquals("0/2", label("lCounter"));
        // the kana key (Tab) shows or hides the kana and types nothing into the answer
        boolean kanaShown = rs("kanaShown");
        TextField field = rs("tfAnswer");
        press(Keys.TAB);
        type(field, "\t"); // the character the same key press types
        assertNotEquals(kanaShown, (boolean) rs("kanaShown"));
        assertEquals("", onRender(field::getText));
        for (int i = 0; i < 2; i++) {
            boolean meaning = rs("current.isMeaning");
            // wrong meaning; the reading typed in romaji, its final n completed on submit
            assertEquals(meaning ? "Incorrect" : "Correct!", answer("China", "nihon"));
            if (meaning) {
                run(() -> tap(raw("btnInfo")));
                assertEquals("Japan", label("lVocabMeaning"));
                assertEquals("Hide Details", onRender(() -> ((VisTextButton) raw("btnInfo")).getText().toString()));
            } else {
                assertEquals("にほん", onRender(() -> ((TextField) raw("tfAnswer")).getText()));
            }
            press(Keys.ENTER);
        }
        settle(Dashboard.class);
        User.Progress p = progress(5);
        assertArrayEquals(new int[]{1, 3}, p.level);
        assertArrayEquals(new int[]{1, 1}, p.reviewed);
        assertArrayEquals(new int[]{0, 1}, p.correct);
    }

    @Test
    void removingASynonymLeavesTheOnesEndingWithIt() throws Exception {
        synonyms = "big blue;blue;";
        reviewNow(2, 5);
        answer("China", "nihon");
        run(() -> tap(raw("btnInfo")));
        run(() -> tap(raw("btnCustom")));
        com.misato.srs.widget.List list = rs("listSynonyms");
        run(() -> list.setSelectedIndex(1));
        run(() -> tap(raw("btnSynonymsRemove")));
        assertEquals("big blue;", rs("current.v.synonyms"));
    }

    @Test
    void lessonQuizAfterStudyMovesTheLessonsToLevel1() throws Exception {
        email = signUpToDashboard(1); // 10k: lessons without the WaniKani words
        List<Integer> lessons = List.copyOf(backend.user(email).queue.subList(0, 5));
        click("Study Now");
        waitForScreen(StudyScreen.class);
        if (shows("Did you know")) click("Hide this hint");
        VisTextButton studyNext = onRender(() -> get(StudyScreen.lessonScreen, "btnNext"));
        for (int n = 1; n <= 4; n++) {
            waitFor(() -> !studyNext.isDisabled(), 20);
            run(() -> tap(studyNext));
            int lesson = n + 1;
            waitFor(() -> ((Label) get(StudyScreen.lessonScreen, "lLessonsCounter")).getText().toString().equals(lesson + "/5"), 20);
        }
        click("Start Quiz");
        waitForQuestion();
        assertEquals("Incorrect", answer("nothing", "ぬ"));
        next();
        assertEquals("0/10", label("lCounter")); // the wrong one comes again
        for (int i = 0; i < 10; i++) {
            assertEquals("Correct!", answerRight());
            next();
        }
        settle(Dashboard.class);
        for (int id : lessons) assertArrayEquals(new int[]{1, 1}, progress(id).level, "word " + id);
        assertFalse(backend.user(email).queue.stream().anyMatch(lessons::contains));
    }

    @Test
    void endlessPracticeKeepsTheLevelsAndGoesOn() throws Exception {
        email = signUpToDashboard(3);
        learn(email, 2, 1);
        openPractice();
        press(Keys.E);
        waitForQuestion();
        assertEquals("Correct!", answerRight());
        next();
        assertEquals("Incorrect", answer("fire", "ひ"));
        next();
        waitFor(() -> "0/2".equals(((Label) raw("lCounter")).getText().toString()), 20);
        waitForQuestion(); // a new round of the same word
        assertArrayEquals(new int[]{2, 2}, progress(1).level);
        assertArrayEquals(new int[]{0, 0}, progress(1).reviewed);
        quitSession();
    }

    @Test
    void archiveDuringAReviewDropsTheWordAndUndoRestoresIt() throws Exception {
        reviewNow(1, 1, 2);
        assertEquals("0/4", label("lCounter"));
        int id = rs("current.v.id");
        tapIcon(Main.ARCHIVE_BTN_PATH);
        waitForText("Archive Word");
        click("Yes");
        waitForText("' archived.");
        assertTrue(backend.user(email).archived.contains(id));
        assertEquals("0/2", label("lCounter"));
        assertNotEquals(id, (int) rs("current.v.id"));
        com.badlogic.gdx.utils.Array<Object> queue = rs("queue");
        assertTrue(onRender(() -> { for (Object r : queue) if ((int) get(get(r, "v"), "id") == id) return false; return true; }));
        click("Undo");
        waitForText("' restored.");
        assertFalse(backend.user(email).archived.contains(id));
        quitSession();
    }

    @Test
    void hyperjumpSubmitsAsSoonAsTheInputMatches() throws Exception {
        reviewNow(3, 1); // 水, みず, "water"; the login took the setting from the server
        run(() -> ReviewScreen.setHyperjumpMode(true));
        try {
            for (int i = 0; i < 2; i++) {
                waitForQuestion();
                boolean meaning = rs("current.isMeaning");
                TextField field = rs("tfAnswer");
                type(field, meaning ? "wate" : "miz");
                Thread.sleep(200);
                assertFalse((boolean) rs("answered"), "a part of the answer is not submitted");
                type(field, meaning ? "r" : "u");
                waitFor(() -> raw("answered"), 5);
                assertEquals("Correct!", label("lResult"));
                next();
            }
            settle(Dashboard.class);
            assertArrayEquals(new int[]{4, 4}, progress(1).level);
        } finally {
            run(() -> ReviewScreen.setHyperjumpMode(false));
        }
    }

    @Test
    void meaningAnswers() {
        // case, punctuation, hyphens and spaces do not count; any of the comma-separated meanings
        assertTrue(isAnswerCorrect("  LARGE! ", true, "big, large", null, null));
        assertTrue(isAnswerCorrect("well known", true, "well-known"));
        // alternative meanings, the user's synonyms ("a;b;"), words in parentheses optional
        assertTrue(isAnswerCorrect("great", true, "big, large", "great", null));
        assertTrue(isAnswerCorrect("huge", true, "big, large", null, "enormous;huge;"));
        assertTrue(isAnswerCorrect("to take", true, "to drink", "to take (medicine)"));
        assertTrue(isAnswerCorrect("to take medicine", true, "to drink", "to take (medicine)"));
        assertTrue(isAnswerCorrect("eat", true, "(to) eat"));
        assertFalse(isAnswerCorrect("bi", true, "big, large"));
        assertFalse(isAnswerCorrect("big large", true, "big, large"));
        assertFalse(isAnswerCorrect("?!", true, "big", "", ";"));
    }

    @Test
    void readingAnswers() {
        // katakana and hiragana are the same reading; spaces do not count
        assertTrue(isAnswerCorrect("ミズ", false, "みず", null, null));
        assertTrue(isAnswerCorrect("ら ーめん", false, "ラーメン"));
        // alternative readings (also split at 、) and the user's readings
        assertTrue(isAnswerCorrect("にっぽん", false, "にほん", "にっぽん", null));
        assertTrue(isAnswerCorrect("あす", false, "あした", "みょうにち、あす", null));
        assertTrue(isAnswerCorrect("みょうにち", false, "あした", null, "あす;みょうにち;"));
        assertFalse(isAnswerCorrect("みす", false, "みず"));
        assertFalse(isAnswerCorrect("mizu", false, "みず"));
        assertFalse(isAnswerCorrect("", false, "みず", null, null));
    }
}
