/*
 * Exercises the custom TextField and the Dialogs helpers in the running app. addVocabField opens
 * the add-vocab screen from the dashboard and hands back one of its fields. ctrl fakes a held Ctrl
 * key by swapping Gdx.input for a proxy, and longPress holds a touch to open the field's menu. Two
 * tests check clipboard paths, one swapping Gdx.app so its clipboard is empty. The dialog tests
 * drive keys and buttons and check that the dashboard stage gets input back. The last test checks
 * that the loading screen returns to the Dashboard on its own.
 */
package com.misato.srs;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Clipboard;
import com.misato.srs.widget.TextField;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;

import static com.misato.srs.ProgramDriver.*;
import static org.junit.jupiter.api.Assertions.*;

/** Jobs 54 and 55: TextField input rules, clipboard and menu; dialogs; the loading screen failsafe. */
class WidgetTest {

    /** Add-vocab form fields: 2 meaning (no ';' '.', at most 100), 5 part of speech. */
    private static TextField addVocabField(int index) throws Exception {
        SettingsTest.dashboard(3);
        press(Keys.NUM_1);
        waitForScreen(AddVocabScreen.class);
        // Indexes into the list returned by fields() on the add-vocab screen; the doc comment
        // above names which indexes the tests use.
        return fields().get(index);
    }

    private static String text(TextField f) throws Exception {
        return onRender(f::getText);
    }

    /** Presses the key on the focused field while Ctrl is held. */
    private static void ctrl(TextField f, int key) throws Exception {
        run(() -> {
            Input input = Gdx.input;
            // The proxy answers isKeyPressed(CONTROL_LEFT) with true and sends every other call on
            // to the real Input, so only the Ctrl state is faked.
            Gdx.input = (Input) Proxy.newProxyInstance(Input.class.getClassLoader(), new Class<?>[]{Input.class}, (p, m, a) ->
                    m.getName().equals("isKeyPressed") && (int) a[0] == Keys.CONTROL_LEFT ? Boolean.TRUE : m.invoke(input, a));
            try {
                // Focus is set first so that the stage sends the key events to this field.
                f.getStage().setKeyboardFocus(f);
                f.getStage().keyDown(key);
                f.getStage().keyUp(key);
            } finally {
                // Restored in finally so later steps see the real Input even if handling the key
                // throws.
                Gdx.input = input;
            }
        });
    }

    private static void longPress(Actor a) throws Exception {
        // Takes a point 5 px in from the left edge at half the height and maps it from local to
        // stage to screen coordinates, because Stage.touchDown expects screen coordinates.
        Vector2 p = onRender(() -> a.getStage().stageToScreenCoordinates(a.localToStageCoordinates(new Vector2(5, a.getHeight() / 2))));
        run(() -> a.getStage().touchDown((int) p.x, (int) p.y, 0, 0));
        // The touch is held for 1.3 s before release so that it registers as a long press.
        Thread.sleep(1300);
        run(() -> a.getStage().touchUp((int) p.x, (int) p.y, 0, 0));
    }

    @Test
    void typingKeepsTheLimitAndDropsForbiddenCharacters() throws Exception {
        TextField meaning = addVocabField(2);
        type(meaning, "a;b.c");
        assertEquals("abc", text(meaning));
        type(meaning, "x".repeat(120));
        // 120 characters are typed, but only 100 are kept.
        assertEquals(100, text(meaning).length());
    }

    @Test
    void ctrlShortcutsSelectCopyCutAndPaste() throws Exception {
        TextField meaning = addVocabField(2);
        TextField pos = fields().get(5);
        type(meaning, "hello");
        ctrl(meaning, Keys.A);
        ctrl(meaning, Keys.C);
        assertEquals("hello", onRender(() -> Gdx.app.getClipboard().getContents()));
        ctrl(meaning, Keys.X);
        // Cut empties the field after Ctrl+A selected all of it.
        assertEquals("", text(meaning));
        ctrl(pos, Keys.V);
        // The text cut from the meaning field is pasted into the part-of-speech field.
        assertEquals("hello", text(pos));
        // pasted text loses the field's forbidden characters
        run(() -> Gdx.app.getClipboard().setContents("x;y.z"));
        ctrl(meaning, Keys.V);
        assertEquals("xyz", text(meaning));
    }

    @Test
    void pasteGoesIntoAShownPlaceholderAndAnEmptyClipboardPastesNothing() throws Exception {
        TextField meaning = addVocabField(2);
        TextField pos = fields().get(5);
        run(() -> Gdx.app.getClipboard().setContents("noun"));
        type(pos, "");
        press(Keys.END); // the cursor goes to the end of the placeholder "Adverb"
        ctrl(pos, Keys.V);
        // The result holds only the pasted word, with no placeholder text around it.
        assertEquals("noun", text(pos));
        type(meaning, "cat");
        // an empty system clipboard: GLFW gives null
        Application app = Gdx.app;
        // The stub reports no contents and returns null, as an empty system clipboard does.
        Clipboard empty = new Clipboard() {
            public boolean hasContents() { return false; }
            public String getContents() { return null; }
            public void setContents(String content) { }
        };
        // Gdx.app is swapped for a proxy that returns the empty clipboard and forwards every other
        // call to the real Application.
        run(() -> Gdx.app = (Application) Proxy.newProxyInstance(Application.class.getClassLoader(), new Class<?>[]{Application.class},
                (p, m, a) -> m.getName().equals("getClipboard") ? empty : m.invoke(app, a)));
        try {
            ctrl(meaning, Keys.V);
        } finally {
            // Restored in finally so that later tests use the real Application.
            run(() -> Gdx.app = app);
        }
        // Pasting from the empty clipboard leaves "cat" unchanged.
        assertEquals("cat", text(meaning));
    }

    @Test
    void aClearedFieldAtItsLimitTakesNewText() throws Exception {
        // editing a word: the stored 25-kana reading is also the placeholder of the 25-character field
        String email = SettingsTest.dashboard(3);
        PracticeTest.addCustom(email, "猫", "ね".repeat(25), "cat", 1);
        TextField kana = AddVocabTest.openEditor("猫").get(1);
        // 25 backspaces clear the stored reading; the extra BACKSPACE press comes after the field
        // is already empty.
        type(kana, "\b".repeat(25));
        press(Keys.BACKSPACE);
        type(kana, "a");
        // The typed "a" becomes あ, so this editor field converts romaji to kana.
        assertEquals("あ", text(kana));
    }

    @Test
    void longPressMenuSelectsAllCopiesAndPastes() throws Exception {
        TextField meaning = addVocabField(2);
        TextField pos = fields().get(5);
        type(meaning, "menu");
        longPress(meaning);
        click("Select all");
        click("Copy");
        longPress(pos);
        click("Paste");
        // Select all and Copy on one field's menu, then Paste on another field's menu, moves
        // "menu" across.
        assertEquals("menu", text(pos));
    }

    @Test
    void errorDialogDetailsShowCopyAndHideTheTrace() throws Exception {
        SettingsTest.dashboard(3);
        Stage dashboard = onRender(Main::getCurrentStage);
        // Opens the error dialog over the current dashboard stage, with an exception whose message
        // can be searched for afterwards.
        run(() -> Dialogs.showErrorDialog(dashboard, "Broken.", new Exception("probe-trace")));
        click("Details");
        waitForText("java.lang.Exception: probe-trace");
        click("Copy");
        waitForText("Copied");
        assertTrue(onRender(() -> Gdx.app.getClipboard().getContents()).contains("probe-trace"));
        click("Hide Details");
        // After Hide Details, the "Copied" label must be gone.
        waitFor(() -> find(Actor.class, a -> "Copied".equals(textOf(a))) == null, 5);
        click("OK");
        // After OK, both the current stage and the input processor must be the dashboard stage
        // again.
        waitFor(() -> Main.getCurrentStage() == dashboard && Gdx.input.getInputProcessor() == dashboard, 5);
    }

    @Test
    void dialogKeysConfirmCancelAndLimitInput() throws Exception {
        SettingsTest.dashboard(3);
        Stage dashboard = onRender(Main::getCurrentStage);
        StringBuilder log = new StringBuilder();
        Dialogs.InputAdapter input = new Dialogs.InputAdapter() {
            // Each callback adds a word to the log, so the final string records both which
            // callbacks ran and their order.
            public void finished(String s) { log.append(s).append(' '); }
            public void cancel() { log.append("input-cancel "); }
        };
        Dialogs.ConfirmAdapter confirm = new Dialogs.ConfirmAdapter() {
            public void yes() { log.append("yes "); }
            public void cancel() { log.append("no "); }
        };
        run(() -> Dialogs.showInputDialog(dashboard, "Name", "Name", 5, input));
        type(fields().get(0), "abcdefg");
        // The dialog's limit is 5, so "abcdefg" arrives as "abcde".
        press(Keys.ENTER);
        run(() -> Dialogs.showInputDialog(dashboard, "Name", "Name", 5, input));
        press(Keys.ESCAPE);
        run(() -> Dialogs.showConfirmDialog(dashboard, "Sure", "Sure?", confirm));
        // Y answers yes and C answers cancel, logged as "yes" and "no".
        press(Keys.Y);
        run(() -> Dialogs.showConfirmDialog(dashboard, "Sure", "Sure?", confirm));
        press(Keys.C);
        run(() -> Dialogs.showOKDialog(dashboard, "Note", "A note."));
        // O closes the OK dialog; it has no callback, so the log gains nothing.
        press(Keys.O);
        assertEquals("abcde input-cancel yes no ", log.toString());
        waitFor(() -> !Main.getDialogStage().getRoot().hasChildren() && Gdx.input.getInputProcessor() == dashboard, 5);
    }

    @Test
    void loadingScreenGivesUpAfterTwentySeconds() throws Exception {
        SettingsTest.dashboard(3);
        run(LoadingScreen::showOnScreen);
        // The loading screen is checked to be showing right after showOnScreen.
        assertSame(LoadingScreen.loadingScreen, onRender(Main::getCurrentScreen));
        // Nothing else is done, so the Dashboard must come back by itself within the 25-unit wait.
        waitFor(() -> Main.getCurrentScreen() instanceof Dashboard, 25);
    }
}
