package com.misato.srs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.kotcrab.vis.ui.widget.LinkLabel;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisTextField;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import stub.User;

import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.util.List;

import static com.misato.srs.ProgramDriver.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

/** Jobs 20-28: the lessons screen (StudyScreen) and its single-word view. */
class StudyTest {

    private String email;
    private List<Integer> lessons;

    private User user() {
        return backend.user(email);
    }

    /** A new 10k user (lessons without the WaniKani words) on the Dashboard, then Study Now; the archive hint is hidden. */
    private void startLessons() throws Exception {
        email = signUpToDashboard(1);
        lessons = List.copyOf(user().queue.subList(0, 5));
        waitForText("Study Now"); // the Dashboard has its counts
        studyNow();
    }

    private void studyNow() throws Exception {
        run(() -> RestClient.getProgression(true, false)); // as Study Now on the Dashboard does
        waitForScreen(StudyScreen.class);
        if (Hints.getHintArchive()) click("Hide this hint");
        waitForLesson(1, 5);
    }

    /** Logs the user in again through the program, so that Prime (set on the server) takes effect. */
    private void becomePrime() throws Exception {
        user().primeUntil = LocalDateTime.now().plusDays(30);
        run(LoginScreen::logOut);
        waitForScreen(LoginScreen.class);
        run(() -> RestClient.loginUser(email, Main.generatePasswordHash(PASSWORD), false));
        waitForScreen(Dashboard.class);
        assertTrue(Main.isPrime());
    }

    @AfterEach
    void closeDialogs() throws Exception {
        run(() -> Main.getDialogStage().clear());
    }

    // The screen's widgets (rebuilt for every session) //____________________________________________

    @SuppressWarnings("unchecked")
    private static <T> T widget(String name) {
        try {
            java.lang.reflect.Field f = StudyScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(StudyScreen.lessonScreen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The text of a label or button of the screen; call it on the render thread (as in waitFor). */
    private static String raw(String name) {
        Object w = widget(name);
        return w instanceof Label ? ((Label) w).getText().toString() : ((VisTextButton) w).getText().toString();
    }

    private static String text(String name) throws Exception {
        return onRender(() -> raw(name));
    }

    /** shows(), for use inside waitFor (which already runs on the render thread). */
    private static boolean has(String text) {
        return find(Actor.class, a -> textOf(a) != null && textOf(a).contains(text)) != null;
    }

    /** A line of the backend's data file: 1 word, 2 kana, 3 meaning, 8 examples, 13/14 audio. */
    private static String[] word(int id) throws Exception {
        try (var in = StudyTest.class.getClassLoader().getResourceAsStream("stub/vocab.tsv")) {
            for (String line : new String(in.readAllBytes(), UTF_8).split("\n"))
                if (line.startsWith(id + "\t")) return line.split("\t", -1);
        }
        throw new AssertionError("no word " + id);
    }

    private void waitForLesson(int n, int of) throws Exception {
        String meaning = word(lessons.get(n - 1))[3];
        waitFor(() -> raw("lLessonsCounter").equals(n + "/" + of) && raw("lVocabMeaning").equals(meaning), 20);
    }

    private static void tapWidget(String name) throws Exception {
        Actor a = widget(name);
        run(() -> tap(a));
    }

    /** Next/Back stay disabled until the fonts of the next lesson are loaded. */
    private static void waitForNext() throws Exception {
        VisTextButton next = widget("btnNext");
        waitFor(() -> !next.isDisabled(), 20);
    }

    private static void typeInto(VisTextField field, String text) throws Exception {
        run(() -> {
            field.getStage().setKeyboardFocus(field);
            field.setCursorPosition(field.getText().length());
            for (char c : text.toCharArray()) field.getStage().keyTyped(c);
        });
    }

    private static void closeDialog(String button) throws Exception {
        click(button);
        waitFor(() -> !Main.getDialogStage().getRoot().hasChildren(), 10);
    }

    private static String[] items(String list) throws Exception {
        com.misato.srs.widget.List l = widget(list);
        return onRender(() -> l.getItems().toArray(String.class));
    }

    /** The shown list (of the practice lists table) holding this row; run it on the render thread. */
    private static com.misato.srs.widget.List listWith(String row) {
        return find(com.misato.srs.widget.List.class, l -> l.getItems().contains(row, false));
    }

    /** Taps a "+" of the Notes tab and waits for its dialog (the first time through its hint). */
    private static void openAdd(String button) throws Exception {
        String title = button.contains("Synonym") ? "Add Synonym:" : "Add Reading:";
        tapWidget(button);
        waitFor(() -> has("Did you know...") || has(title), 10);
        if (shows("Did you know...")) click("OK");
        waitForText(title);
    }

    private static void add(String button, String text) throws Exception {
        openAdd(button);
        type(fields().get(0), text);
        closeDialog("Confirm");
    }

    /** The eye icon; the confirmation comes only with the first archive since the program started. */
    private static void archive() throws Exception {
        tapIcon(Main.ARCHIVE_BTN_PATH);
        waitFor(() -> has("Do you want to archive this word") || has("' archived."), 10);
        if (shows("Do you want to archive this word")) closeDialog("Yes");
    }

    // Jobs //_________________________________________________________________________________________

    /** Job 20: Next / Enter, Back / Esc, the n/N counter, and "Start Quiz" hands the lessons to the quiz. */
    @Test
    void stepsThroughLessonsIntoTheQuiz() throws Exception {
        startLessons();
        VisTextButton back = widget("btnPrevious");
        assertTrue(onRender(back::isDisabled));
        assertEquals(word(lessons.get(0))[1], text("lVocabKanji"));
        waitForNext();
        press(Keys.ENTER);
        waitForLesson(2, 5);
        press(Keys.ESCAPE);
        waitForLesson(1, 5);
        for (int n = 2; n <= 5; n++) {
            waitForNext();
            click("Next →");
            waitForLesson(n, 5);
        }
        assertEquals("Start Quiz", text("btnNext"));
        click("← Back");
        waitForLesson(4, 5);
        assertEquals("Next →", text("btnNext"));
        waitForNext();
        press(Keys.ENTER);
        waitForLesson(5, 5);
        click("Start Quiz");
        waitForScreen(ReviewScreen.class);
        assertTrue(user().queue.containsAll(lessons), "nothing is learned before the quiz is answered");
    }

    /** Job 21: tabs (clicks and arrow keys), Jisho/Tatoeba links, audio on click, kana placeholder. */
    @Test
    void tabsLinksAudioAndKanaToggle() throws Exception {
        startLessons();
        String[] w = word(lessons.get(0));
        click("Examples");
        VisTextField examples = widget("taExamples");
        waitFor(() -> examples.getStage() != null, 5);
        assertEquals(w[8].replace("<br>", "\n\n"), onRender(examples::getText));
        press(Keys.RIGHT);
        waitForText("Synonyms");
        press(Keys.RIGHT);
        waitForText("Report a problem");

        LinkLabel jisho = widget("llJisho"), tatoeba = widget("llTatoeba");
        String encoded = URLEncoder.encode(w[1], UTF_8);
        assertTrue(onRender(() -> jisho.getUrl().toString()).endsWith("jisho.org/search/" + encoded));
        assertTrue(onRender(() -> tatoeba.getUrl().toString()).endsWith("tatoeba.org/eng/sentences/search?query=" + encoded + "&from=jpn&to=und"));

        // A click on the word fetches its clip from /audio_files/ (into the local cache) and plays it
        waitFor(() -> FileManager.getTempFile(w[13]).exists() && !AudioHandler.isDownloadingExampleAudio(), 20);
        assertTrue(FileManager.getTempFile(w[13]).delete());
        tapWidget("lVocabKanji");
        waitFor(() -> FileManager.getTempFile(w[13]).exists(), 20);
        waitFor(AudioHandler::isSoundPlaying, 10);

        tapWidget("lVocabKana");
        assertEquals("*", text("lVocabKana"));
        tapWidget("lVocabKana");
        assertEquals(w[2], text("lVocabKana"));
    }

    /** Job 21: a word or sentence clip the server doesn't have (404) is not cached, and its download ends. */
    @Test
    void missingClipIsNotCached() throws Exception {
        signOut();
        for (boolean vocab : new boolean[]{true, false}) {
            String name = "missing-" + System.nanoTime() + ".mp3";
            run(() -> Main.playSound(vocab ? name : null, vocab ? null : name)); // as a click on the word or the sentence does
            waitFor(() -> !AudioHandler.isDownloadingExampleAudio(), 10);
            assertFalse(FileManager.getTempFile(name).exists());
        }
    }

    /** Job 22: a note, a synonym and a reading are kept with the lesson. */
    @Test
    void notesSynonymsAndReadings() throws Exception {
        startLessons();
        click("Notes");
        typeInto(widget("taNotes"), "Water flows   down\n\n\nthe hill.");
        add("btnSynonymsAdd", " Aqua-Pura! ");
        add("btnReadingsAdd", "mizu");
        assertArrayEquals(new String[]{"aquapura"}, items("listSynonyms"));
        assertArrayEquals(new String[]{"みず"}, items("listReadings"));

        waitForNext();
        press(Keys.ENTER);
        waitForLesson(2, 5);
        assertEquals(0, items("listSynonyms").length);
        press(Keys.ESCAPE);
        waitForLesson(1, 5);
        click("Notes");
        VisTextField notes = widget("taNotes");
        assertEquals("Water flows down\nthe hill.", onRender(notes::getText));
        assertArrayEquals(new String[]{"aquapura"}, items("listSynonyms"));

        com.misato.srs.widget.List synonyms = widget("listSynonyms");
        run(() -> synonyms.setSelectedIndex(0));
        tapWidget("btnSynonymsRemove");
        assertEquals(0, items("listSynonyms").length);

        // A removed entry takes no other entry that ends with it along
        add("btnSynonymsAdd", "big blue");
        add("btnSynonymsAdd", "blue");
        add("btnReadingsAdd", "zu");
        com.misato.srs.widget.List readings = widget("listReadings");
        run(() -> synonyms.setSelectedIndex(1));
        tapWidget("btnSynonymsRemove");
        run(() -> readings.setSelectedIndex(1));
        tapWidget("btnReadingsRemove");
        assertArrayEquals(new String[]{"big blue"}, items("listSynonyms"));
        assertArrayEquals(new String[]{"\u307f\u305a"}, items("listReadings"));
    }

    /** Job 20: a resize during the session (e.g. the window restored after minimising) keeps the lesson on screen. */
    @Test
    void aResizeKeepsTheLessonShown() throws Exception {
        startLessons();
        int edge = Main.getWindowedWidth() - 100;
        try {
            run(() -> Gdx.graphics.setWindowedMode(edge, edge));
            waitFor(() -> Gdx.graphics.getWidth() == edge, 10);
            waitForLesson(1, 5);
            Label meaning = widget("lVocabMeaning");
            assertNotNull(onRender(meaning::getStage));
        } finally {
            run(Main::exitFullscreenMode); // the program's window size again
        }
    }

    /** Job 23: the eye icon archives the lesson on the server; Undo restores it. */
    @Test
    void archiveAndUndo() throws Exception {
        startLessons();
        int id = lessons.get(0);
        archive();
        waitForText("' archived.");
        assertTrue(user().archived.contains(id));
        lessons = List.of(lessons.get(1), lessons.get(2), lessons.get(3), lessons.get(4));
        waitForLesson(1, 4);
        click("Undo");
        waitForText("' restored.");
        assertFalse(user().archived.contains(id));
    }

    /** Job 24: "+" shows the practice lists for Prime users; a new list takes the lesson's word. */
    @Test
    void practiceListsForPrimeUsers() throws Exception {
        startLessons();
        tapIcon(Main.PLUS_BTN_PATH);
        waitForText("Practice Lists are a Prime feature");
        closeDialog("OK");

        becomePrime();
        studyNow();
        tapIcon(Main.PLUS_BTN_PATH);
        waitForText("Lists containing this item");
        PracticeTest.addList("Lesson words");
        waitFor(() -> listWith("Lesson words (0)") != null, 10);
        com.misato.srs.widget.List available = onRender(() -> listWith("Lesson words (0)"));
        run(() -> available.setSelectedIndex(0));
        click("\u2191");
        waitFor(() -> listWith("Lesson words (1)") != null, 10);
        assertNotSame(available, onRender(() -> listWith("Lesson words (1)")), "moved to \"Lists containing this item\"");
        PracticeScreen.PracticeListsTable plt = widget("plt");
        User.PracticeList list = user().lists.values().iterator().next();
        assertEquals(List.of(lessons.get(0)), list.vocab);
        assertEquals(lessons.get(0), onRender(plt::getVocabID));
    }

    /** Job 25: a problem report needs a subject (and a text for "Other"), then goes to support. */
    @Test
    void reportAProblem() throws Exception {
        startLessons();
        click("Report a problem");
        waitForText("Is there something wrong with this item?");
        click("Send");
        waitForText("Please select the subject.");
        closeDialog("OK");
        @SuppressWarnings("unchecked")
        VisSelectBox<String> subject = onRender(() -> find(VisSelectBox.class, b -> true));
        run(() -> subject.setSelectedIndex(subject.getItems().size - 1));
        click("Send");
        waitForText("Please describe the issue.");
        closeDialog("OK");
        typeInto(widget("taMessage"), "The   sentence\n\n\nis cut.");
        click("Send");
        waitForText("Do you want to report this issue?");
        click("Send Report");
        waitForText("The issue has been reported, thank you.");
        closeDialog("OK");
        waitForText("Report a problem");
        assertEquals(0, onRender(subject::getSelectedIndex));
        VisTextButton meaning = widget("btnMeaning");
        assertTrue(onRender(meaning::isChecked));
    }

    /** Job 26: the key bindings icon opens the window; lesson keys wait until it is closed. */
    @Test
    void keyBindingsWindow() throws Exception {
        startLessons();
        tapIcon(Main.KEYBINDS_BTN_PATH);
        waitForText("Lessons & Reviews");
        assertTrue(onRender(() -> SettingsScreen.getKeyBindingsHandler().isWindowVisible()));
        VisTextButton examples = widget("btnExamples");
        press(Keys.RIGHT);
        assertFalse(onRender(examples::isChecked));
        click("Save Changes");
        waitFor(() -> !SettingsScreen.getKeyBindingsHandler().isWindowVisible(), 10);
        press(Keys.RIGHT);
        assertTrue(onRender(examples::isChecked));
    }

    /** Job 27: Home asks "Quit Session"; Cancel stays, Yes goes to the Dashboard with nothing learned. */
    @Test
    void homeQuitsTheSession() throws Exception {
        startLessons();
        tapIcon(Main.HOME_BTN_PATH);
        waitForText("Do you want to quit this study session?");
        closeDialog("Cancel");
        assertTrue(StudyScreen.isOnScreen());
        tapIcon(Main.HOME_BTN_PATH);
        waitForText("Quit Session");
        click("Yes");
        waitForScreen(Dashboard.class);
        assertEquals(lessons, user().queue.subList(0, 5));
    }

    /** Job 28: a learned word opened from Browse; Save Changes sends the edits, Go Back returns. */
    @Test
    void singleWordViewSavesChanges() throws Exception {
        email = signUpToDashboard(3);
        int id = 1;
        User.Progress p = new User.Progress();
        p.level[0] = p.level[1] = 1;
        p.notes = "old note";
        user().progress.put(id, p);
        press(Keys.B);
        waitForScreen(BrowseScreen.class);
        run(() -> RestClient.getSingleVocab(id)); // as the View button of "Learned Vocab"
        waitForScreen(StudyScreen.class);
        waitFor(() -> has("Did you know...") || has("Save Changes"), 10);
        if (shows("Did you know...")) closeDialog("Hide this hint");
        waitForText("Save Changes");
        assertEquals("", text("lLessonsCounter"));
        assertEquals(word(id)[3], text("lVocabMeaning"));
        click("Notes");
        VisTextField notes = widget("taNotes");
        assertEquals("old note", onRender(notes::getText));
        typeInto(notes, " and a new one");
        click("Save Changes");
        waitForText("The vocabulary has been updated.");
        closeDialog("OK");
        assertEquals("old note and a new one", p.notes);
        assertNull(p.synonyms);
        assertEquals(1, p.level[0]);
        p.notes = "changed on the server";
        click("Save Changes"); // nothing edited since the last save: nothing is sent
        Thread.sleep(500);
        assertFalse(shows("The vocabulary has been updated."));
        assertEquals("changed on the server", p.notes);
        click("Go Back");
        waitForScreen(BrowseScreen.class);
    }

    // Rules the jobs rest on //______________________________________________________________________

    /** Job 22 rules: synonyms are filtered and lower-cased, duplicates refused, at most 5. */
    @Test
    void synonymRules() throws Exception {
        startLessons();
        click("Notes");
        add("btnSynonymsAdd", "  Big   Blue!  ");
        add("btnSynonymsAdd", "!!!");
        assertArrayEquals(new String[]{"big blue"}, items("listSynonyms"));
        openAdd("btnSynonymsAdd");
        type(fields().get(0), "BIG blue");
        click("Confirm");
        waitForText("Synonym already exists.");
        closeDialog("OK");
        for (String s : new String[]{"two", "three", "four", "five"}) add("btnSynonymsAdd", s);
        assertEquals(5, items("listSynonyms").length);
        tapWidget("btnSynonymsAdd");
        waitForText("Sorry, only 5 Synonyms allowed.");
        closeDialog("OK");
    }

    /** Job 22 rules: readings are kana only, duplicates refused, at most 5. */
    @Test
    void readingRules() throws Exception {
        startLessons();
        click("Notes");
        for (String r : new String[]{"mizu", "a", "i", "u", "e"}) add("btnReadingsAdd", r);
        assertArrayEquals(new String[]{"みず", "あ", "い", "う", "え"}, items("listReadings"));
        tapWidget("btnReadingsAdd");
        waitForText("Sorry, only 5 Readings allowed.");
        closeDialog("OK");
        com.misato.srs.widget.List readings = widget("listReadings");
        run(() -> readings.setSelectedIndex(4));
        tapWidget("btnReadingsRemove");
        openAdd("btnReadingsAdd");
        type(fields().get(0), "mizu");
        click("Confirm");
        waitForText("Reading already exists.");
        closeDialog("OK");
        assertArrayEquals(new String[]{"みず", "あ", "い", "う"}, items("listReadings"));
    }

    /** Job 22 rule: notes are cut at 150 characters, 300 for Prime users. */
    @Test
    void notesLengthLimit() throws Exception {
        startLessons();
        click("Notes");
        typeInto(widget("taNotes"), "x".repeat(320));
        VisTextField notes = widget("taNotes");
        assertEquals(150, onRender(notes::getText).length());
        assertEquals("150/150", text("lCharCounter").trim());

        becomePrime();
        studyNow();
        click("Notes");
        VisTextField primeNotes = widget("taNotes");
        typeInto(primeNotes, "x".repeat(320));
        assertEquals(300, onRender(primeNotes::getText).length());
    }

    /** Job 23 rules: archiving the last lesson shows the one before; the second archive asks nothing. */
    @Test
    void archivingTheLastLessonAndAgainWithoutPrompt() throws Exception {
        startLessons();
        for (int n = 2; n <= 5; n++) {
            waitForNext();
            press(Keys.ENTER);
            waitForLesson(n, 5);
        }
        archive();
        waitForLesson(4, 4);
        tapIcon(Main.ARCHIVE_BTN_PATH);
        waitForLesson(3, 3);
        assertFalse(shows("Do you want to archive this word"));
        assertTrue(user().archived.containsAll(lessons.subList(3, 5)));
        assertEquals("Start Quiz", text("btnNext"));
    }
}
