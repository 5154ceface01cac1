/*
 * UI-level tests for adding and editing custom vocabulary. They drive the running program through
 * ProgramDriver-style helpers (open, click, type, press, waitForText) and then check the user's
 * record in the stub backend. Each test starts from a freshly signed-up user on the dashboard.
 * openAdd and openEditor return the screen's text fields, and fillIn types into the first five of
 * them in order.
 */
package com.misato.srs;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.utils.Array;
import com.misato.srs.widget.TextField;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import stub.User;
import stub.Vocab;

import static com.misato.srs.BrowseTest.*;
import static com.misato.srs.PracticeTest.*;
import static com.misato.srs.PracticeTest.click;
import static com.misato.srs.ProgramDriver.*;
import static org.junit.jupiter.api.Assertions.*;

/** Jobs 41-42: adding and editing custom vocabulary. */
class AddVocabTest {

    /**
     * Address of the user signed up for the current test; every backend lookup below goes through
     * it.
     */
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
    void aNewWordIsAddedAndAnotherOneOffered() throws Exception { // job 41
        Array<TextField> f = openAdd();
        fillIn(f);
        // Appends a period to the sentence field. The next line checks that each character of the
        // resulting text, kana and punctuation alike, has a glyph in the field's font.
        type(f.get(3), ".");
        for (char c : f.get(3).getText().toCharArray()) assertNotNull(f.get(3).getStyle().font.getData().getGlyph(c), "glyph " + c);
        click("Add To Database");
        waitForText("Add another word?");
        // Only one word has been added, so the first entry of the user's custom map is that word.
        Vocab v = backend.user(email).custom.firstEntry().getValue();
        // The romaji typed by fillIn comes back as kana, so "neko" is stored as ねこ and the typed
        // period as 。. A new standard-mode word starts with level[0] equal to 1.
        assertEquals("ねこ|ねこ|cat|ねこがいます。|There is a cat|1",
                v.vocab + "|" + v.kana + "|" + v.meaning + "|" + v.sentence + "|" + v.sentenceMeaning + "|" + backend.user(email).progress.get(v.id).level[0]);
        click("Cancel");
        waitForScreen(Dashboard.class);
        assertEquals(1, Main.getCustomVocabAmount());
    }

    @Test
    void emptyOrLatinFieldsAreMarkedAndNothingIsSent() throws Exception { // job 41
        Array<TextField> f = openAdd();
        click("Add To Database");
        // After submitting empty fields, only index 5 (part of speech) counts as valid.
        for (int i = 0; i < 6; i++) assertEquals(i == 5, f.get(i).isInputValid(), "field " + i); // part of speech may stay empty
        fillIn(f);
        // Pasting Latin text into the word field makes it invalid, while the other filled fields
        // stay valid.
        run(() -> f.get(0).paste(" (cat)"));
        press(Keys.ENTER);
        assertFalse(f.get(0).isInputValid());
        for (int i = 1; i < 5; i++) assertTrue(f.get(i).isInputValid(), "field " + i);
        assertTrue(onRender(() -> Main.getCurrentScreen() instanceof AddVocabScreen)); // nothing sent
        press(Keys.ESCAPE);
        waitForText("Are you sure you want to discard your changes and return to the dashboard?");
        click("Yes");
        waitForScreen(Dashboard.class);
    }

    @Test
    void synonymsReadingsAndPracticeModeGoAlong() throws Exception { // job 41
        fillIn(openAdd());
        click("Custom Settings");
        // The settings panel animates open, so locating widgets before the pause would find them
        // mid-layout.
        Thread.sleep(500); // it unfolds
        // Reaches the second child of the Synonyms label's third ancestor, which opens the synonym
        // input.
        reach(() -> find(Label.class, l -> "Synonyms".equals(textOf(l))).getParent().getParent().getParent().getChildren().get(1));
        closeHint();
        // Stored as "kitty cat;", so surrounding spaces, case and the exclamation mark are
        // dropped.
        type(fields().first(), "  Kitty Cat! ");
        click("Confirm");
        // The second pass enters the same reading again, which triggers the duplicate-reading
        // message below.
        for (int i = 0; i < 2; i++) {
            click("+"); // readings
            closeHint();
            type(fields().first(), "nyanko");
            click("Confirm");
        }
        waitForText("Reading already exists.");
        click("OK");
        // A removed entry takes no other entry that ends with it along
        reach(() -> find(Label.class, l -> "Synonyms".equals(textOf(l))).getParent().getParent().getParent().getChildren().get(1));
        closeHint();
        // Adds "cat" and then removes it through its "-" button, so "kitty cat", which ends with
        // "cat", must survive the removal.
        type(fields().first(), "cat");
        click("Confirm");
        selectRow("cat");
        reach(() -> find(Label.class, l -> "Synonyms".equals(textOf(l))).getParent().getParent().getParent().getChildren().get(2)); // its "-"
        click("+");
        closeHint();
        // "ko" becomes こ, the last character of にゃんこ. Removing the こ row must leave にゃんこ in place.
        type(fields().first(), "ko");
        click("Confirm");
        selectRow("\u3053");
        click("-");
        click("Review Mode Settings");
        Thread.sleep(500);
        click("Practice Mode");
        click("Add To Database");
        waitForText("Add another word?");
        User.Progress p = backend.user(email).progress.values().iterator().next();
        // The synonyms and readings are each stored with a trailing semicolon, and choosing
        // Practice Mode shows up as level[1] equal to 9.
        assertEquals("kitty cat;|にゃんこ;|9", p.synonyms + "|" + p.readings + "|" + p.level[1]);
        click("Cancel");
    }

    @Test
    void aPrimeUserPutsTheNewWordIntoAList() throws Exception { // job 41
        prime(email);
        fillIn(openAdd());
        click("Practice List Settings");
        Thread.sleep(500);
        addList("Verbs");
        selectRow("Verbs (0)");
        click("\u2191"); // into "Lists containing this item"
        click("Add To Database");
        waitForText("Add another word?");
        int id = backend.user(email).custom.firstKey();
        // Polls for up to 30 until the user's only list holds the new word's id, instead of
        // asserting at once.
        waitFor(() -> onlyList(email).vocab.contains(id), 30);
        click("Cancel");
    }

    @Test
    void aFreeUserStopsAtTenWords() throws Exception { // job 41
        // Nine words are written straight to the backend, and the relogin lets the program see
        // them. The word added through the screen is then the tenth.
        for (int i = 0; i < 9; i++) addCustom(email, "語", "ご", "word", 1);
        relogin(email);
        fillIn(openAdd());
        click("Add To Database");
        // Reaching the limit returns to the dashboard without the "Add another word?" offer.
        waitForScreen(Dashboard.class); // no offer of another word
        assertEquals(10, backend.user(email).custom.size());
        settle(Dashboard.class);
        // With ten words already stored, A shows the limit message instead of the add screen.
        press(Keys.A);
        waitForText("Standard members can add up to 10 custom words & phrases.");
        click("No, thanks.");
        assertTrue(onRender(() -> Main.getCurrentScreen() instanceof Dashboard));
    }

    @Test
    void anEditedWordIsUpdated() throws Exception { // job 42
        int id = addCustom(email, "猫", "ねこ", "cat", 1);
        Array<TextField> f = openEditor("猫");
        // Typing appends to the existing "cat", giving "cats, kitty".
        type(f.get(2), "s, kitty");
        click("Update Vocabulary");
        waitForText("The vocabulary has been updated.");
        click("OK");
        waitForText("Browsing custom vocabulary...");
        assertEquals("cats, kitty", backend.user(email).custom.get(id).meaning);
        assertEquals(1, backend.user(email).progress.get(id).level[0]); // the level stays
    }

    @Test
    void leavingAnEditedWordAsksToDiscardTheChanges() throws Exception { // job 42
        int id = addCustom(email, "猫", "ねこ", "cat", 1);
        Array<TextField> f = openEditor("猫");
        // Nothing was edited, so Enter submits nothing; the final assertion confirms the meaning
        // is still "cat".
        press(Keys.ENTER); // nothing changed: nothing is sent
        type(f.get(2), "s");
        press(Keys.ESCAPE);
        waitForText("Discard changes?");
        // Cancel keeps the editor open; the second Escape followed by Yes is what discards the
        // change.
        click("Cancel");
        assertTrue(onRender(() -> Main.getCurrentScreen() instanceof AddVocabScreen));
        press(Keys.ESCAPE);
        click("Yes");
        waitForText("Browsing custom vocabulary...");
        assertEquals("cat", backend.user(email).custom.get(id).meaning);
    }

    @Test
    void aPracticeOnlyWordSwitchedToStandardModeIsUpdated() throws Exception { // job 42
        int id = addCustom(email, "猫", "ねこ", "cat", 9);
        openEditor("猫");
        click("Review Mode Settings");
        Thread.sleep(500);
        click("Standard Mode");
        click("Update Vocabulary");
        waitForText("The vocabulary has been updated.");
        click("OK");
        waitForText("Browsing custom vocabulary...");
        // After switching the word to standard mode, level[0] is 1, the same as for a freshly
        // added word.
        assertEquals(1, backend.user(email).progress.get(id).level[0]);
    }

    // Helpers //_______________________________________________________________________________________

    private static Array<TextField> openAdd() throws Exception {
        open(Keys.A, AddVocabScreen.class);
        return fields();
    }

    /** Browse → Custom Vocab → the word → Edit. */
    static Array<TextField> openEditor(String word) throws Exception {
        openBrowse();
        click("Custom Vocab");
        pick(word);
        click("Edit");
        waitForScreen(AddVocabScreen.class);
        // Settling and waiting for the editor title make sure the returned fields belong to the
        // editor and not to a screen still on its way in.
        settle(AddVocabScreen.class);
        waitForText("Edit Vocabulary");
        return fields();
    }

    /** Word, reading, meaning, sentence and its meaning, typed as a user does (kana fields turn romaji to kana). */
    private static void fillIn(Array<TextField> f) throws Exception {
        // Order matches field indices 0 to 4, so "nekogaimasu" lands in the sentence field and
        // becomes ねこがいます. Field 5 is left empty.
        String[] text = {"neko", "neko", "cat", "nekogaimasu", "There is a cat"};
        for (int i = 0; i < text.length; i++) type(f.get(i), text[i]);
    }
}
