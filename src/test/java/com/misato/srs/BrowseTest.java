/*
 * Drives the browse screen through its real UI for a user who signUpToDashboard creates before
 * every test, and checks both the text on screen and the user's record in the stub backend. Tests
 * seed that record directly (learned items, custom words, the archived set, practice lists) before
 * opening the screen. They find a word's row by its label, tap it, then click an action button and
 * confirm its dialog. Each test leaves through settleAny so a screen switch still pending cannot
 * land in the next test.
 */
package com.misato.srs;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.ui.Button;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.misato.srs.PracticeTest.*;
import static com.misato.srs.PracticeTest.click;
import static com.misato.srs.ProgramDriver.*;
import static org.junit.jupiter.api.Assertions.*;

/** Jobs 35-40: browsing learned, custom, archived and found vocabulary and practice lists. */
class BrowseTest {

    /**
     * Email of the account made for the current test; tests use it to reach that user's record
     * through backend.user.
     */
    private String email;

    @BeforeEach
    void signIn() throws Exception {
        // Runs before every test, so each test gets its own account and no backend state carries
        // over from the one before.
        email = signUpToDashboard(3);
    }

    @AfterEach
    void letTheProgramSettle() throws Exception {
        // Runs after failed tests as well, so a late screen change from this test cannot switch
        // screens under the next one.
        settleAny();
    }

    @Test
    void learnedVocabIsPagedByTenAndAWordCanBeArchived() throws Exception { // job 35
        // Twelve learned items are one more page than ten, so the view opens on "1 - 10 of 12" and
        // the arrow moves to "11 - 12 of 12".
        learn(email, 1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12);
        openBrowse();
        click("Learned Vocab");
        waitForText("Showing 1 - 10 of 12");
        click("\u2192");
        waitForText("Showing 11 - 12 of 12");
        pick("友達"); // id 11
        click("Archive");
        click("Yes");
        // An archived item leaves the learned list, so the total drops from 12 to 11 and page two
        // now holds only item 11.
        waitForText("Showing 11 - 11 of 11");
        assertTrue(backend.user(email).archived.contains(11));
    }

    @Test
    void anEmptyFirstPageSaysNothingFoundAndAnEmptyLaterPageStepsBack() throws Exception { // jobs 35, 36
        openBrowse();
        click("Learned Vocab");
        waitForText("You haven't learned any vocabulary yet.");
        click("OK");
        waitForText("Search By Meaning"); // back to the choice
        // Eleven custom words, one more than a page; each name differs by the code point added to
        // the base character, so all eleven are distinct.
        for (int i = 0; i < 11; i++) addCustom(email, "語" + (char) ('\u3042' + i), "ご", "word", 1);
        click("Custom Vocab");
        waitForText("Showing 1 - 10 of 11");
        // The D key pages forward like the arrow button used in the test above.
        press(Keys.D); // next page
        waitForText("Showing 11 - 11 of 11");
        pick("語" + (char) ('\u3042' + 10));
        click("Delete");
        click("Yes");
        // Deleting the only word on page two leaves that page empty, so the view steps back to
        // page one, which now reads "1 - 10 of 10".
        waitForText("Showing 1 - 10 of 10"); // page 2 came back empty
    }

    @Test
    void aCustomWordIsDeleted() throws Exception { // job 36
        int id = addCustom(email, "猫", "ねこ", "cat", 1);
        relogin(email); // the program counts the custom words at login
        openBrowse();
        click("Custom Vocab");
        pick("猫");
        click("Delete");
        click("Yes");
        waitForText("You don't have any custom vocabulary.");
        click("OK");
        assertFalse(backend.user(email).custom.containsKey(id));
        // The program's own custom-word count must follow the deletion down to zero, not only the
        // backend record.
        assertEquals(0, Main.getCustomVocabAmount());
    }

    @Test
    void anArchivedWordIsRestored() throws Exception { // job 37
        learn(email, 1, 1);
        // The item is marked archived in the backend before the screen loads, so the archived view
        // has one row to restore.
        backend.user(email).archived.add(1);
        openBrowse();
        // The A key opens the archived view straight from the choice screen, without a button
        // click.
        press(Keys.A);
        waitForText("Browsing archived vocabulary...");
        pick("水");
        click("Restore");
        click("Yes");
        waitForText("You don't have any archived vocabulary.");
        click("OK");
        assertFalse(backend.user(email).archived.contains(1));
    }

    @Test
    void aWordFoundByMeaningGoesToTheFrontOfTheLessons() throws Exception { // job 38
        openBrowse();
        click("Search By Meaning");
        // Leading and trailing spaces, a capital letter and punctuation; the heading below shows
        // the query trimmed, lower-cased and stripped of the "!!".
        type(fields().first(), "  Influence!! ");
        click("Confirm");
        waitForText("Browsing vocabulary containing 'influence' ...");
        pick("影響");
        // Captured before adding, so the wait below can tell a freshly built results screen from
        // this old one.
        Screen results = onRender(Main::getCurrentScreen);
        click("Add to Lessons");
        click("Yes");
        waitFor(() -> Main.getCurrentScreen() != results && Main.getCurrentScreen() instanceof BrowseScreen, 30); // the results again
        waitForText("Showing 1 - 1 of 1");
        // The added word must now be first in the user's lesson queue; 28 is the id the test
        // expects for the picked word.
        assertEquals(28, backend.user(email).queue.get(0));
    }

    @Test
    void searchByReadingOffersOnlyUnlearnedWordsAndSaysWhenNothingIsFound() throws Exception { // job 38
        learn(email, 1, 2); // 山
        openBrowse();
        click("Search By Reading");
        // Latin letters are typed; the heading below shows the program's converted search term
        // rather than these letters.
        type(fields().first(), "yama");
        click("Confirm");
        waitForText("Browsing vocabulary containing '\u3084\u307e' ...");
        pick("山");
        // The word is already learned, so it cannot be added to lessons, while View stays
        // available.
        assertTrue(onRender(() -> button("Add to Lessons").isDisabled()));
        assertFalse(onRender(() -> button("View").isDisabled()));
        press(Keys.ESCAPE); // closes the progression window
        // Waiting until no actor carries the window title makes sure the first Escape has been
        // handled before the second one is sent.
        waitFor(() -> find(Actor.class, a -> "Vocab Progression".equals(textOf(a))) == null, 30);
        press(Keys.ESCAPE); // back to the choice
        click("Search By Reading");
        type(fields().first(), "nu");
        click("Confirm");
        // A term with no matches gives a dialog quoting it; its OK leads back to the choice
        // screen.
        waitForText("Couldn't find any vocabulary containing\n\"\u306c\".");
        click("OK");
        waitForText("Search By Meaning");
    }

    @Test
    void primeUserBrowsesAPracticeList() throws Exception { // job 39
        prime(email);
        openPractice();
        addList("Verbs");
        waitForRow("Verbs (0)");
        // The list's contents change in the backend, so browse shows the new count "Verbs (1)"
        // without going back through the practice screen.
        onlyList(email).vocab.add(7); // 食べる
        press(Keys.ESCAPE);
        openBrowse();
        selectRow("Verbs (1)");
        click("Browse List");
        waitForText("Showing 1 - 1 of 1");
        pick("食べる");
        click("View/Edit");
        waitForScreen(StudyScreen.class);
        closeHint();
        click("Go Back"); // a new browse screen, back at the list
        waitForScreen(BrowseScreen.class);
        waitForText("Showing 1 - 1 of 1");
        assertTrue(shows("Browsing vocabulary of list 'Verbs' ..."));
    }

    @Test
    void aViewEnteredAgainStartsWithNoRowSelected() throws Exception { // job 35
        learn(email, 1, 1, 2);
        openBrowse();
        click("Learned Vocab");
        pick("\u6c34");
        press(Keys.ESCAPE); // closes the progression window
        waitFor(() -> find(Actor.class, a -> "Vocab Progression".equals(textOf(a))) == null, 30);
        press(Keys.ESCAPE); // back to the choice
        click("Learned Vocab");
        // Re-entering the view clears the earlier selection, so both row buttons start disabled.
        waitFor(() -> button("View").isDisabled() && button("Archive").isDisabled(), 10);
    }

    @Test
    void navigationKeysWithNoRowsLoadedDoNothing() throws Exception { // job 39
        prime(email);
        openPractice();
        addList("Verbs");
        waitForRow("Verbs (0)");
        press(Keys.ESCAPE);
        openBrowse();
        selectRow("Verbs (0)");
        backend.user(email).lists.clear(); // deleted meanwhile, e.g. on another device
        click("Browse List");
        // Browsing a list the backend no longer has fails with this error; after OK the view has
        // no rows loaded.
        waitForText("Error code reference: 25");
        click("OK");
        // S and W move the selection; with no rows they must not throw or change the heading
        // checked below.
        press(Keys.S);
        press(Keys.W);
        assertTrue(shows("Browsing vocabulary of list 'Verbs' ..."));
    }

    @Test
    void aRowShowsItsProgressionAndViewOpensTheWord() throws Exception { // job 40
        learn(email, 5, 1);
        openBrowse();
        click("Learned Vocab");
        pick("水");
        waitForText("Vocab Progression");
        // The progression window shows the level name of the learned item.
        assertTrue(shows("Amateur 1"));
        click("View");
        waitForScreen(StudyScreen.class);
        closeHint();
        waitForText("Save Changes");
        click("Go Back");
        waitForScreen(BrowseScreen.class);
        waitForText("Browsing learned vocabulary...");
    }

    // Helpers //_______________________________________________________________________________________

    static void openBrowse() throws Exception {
        // The B key opens browse from the dashboard; the first choice button's caption shows the
        // choice screen is up.
        open(Keys.B, BrowseScreen.class);
        waitForText("Search By Meaning");
    }

    /** Taps the row showing the word. */
    static void pick(String word) throws Exception {
        // Rows appear only after the browse load arrives, so the helper waits until the label
        // exists before tapping.
        waitFor(() -> row(word) != null, 30);
        run(() -> tap(row(word)));
    }

    private static Actor row(String word) {
        // Rows are Stacks whose Label holds the word; the match uses contains, so the first label
        // found that includes the word wins, and its parent Stack is the tappable row.
        Label label = find(Label.class, l -> l.getParent() instanceof Stack && l.getText().toString().contains(word));
        return label == null ? null : label.getParent();
    }

    private static Button button(String text) {
        // Matches the button's whole text exactly; returns null when no such button is shown.
        return find(Button.class, b -> text.equals(textOf(b)));
    }
}
