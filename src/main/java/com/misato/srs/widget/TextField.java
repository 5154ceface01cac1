/*
 * A VisUI text field that shows a gray placeholder while empty and can enforce a character limit,
 * drop forbidden characters, convert input to kana and open a copy/paste popup on a long press.
 * The stock input listener is swapped for KeyDownListener, which handles shortcuts and cursor
 * moves. A ClickListener added after it inspects each character already inserted and removes it
 * again when a rule is broken, and a FocusListener restores the placeholder when focus leaves. The
 * placeholder is kept as real text, so getText hides it while typed is false, and setText, typed
 * and the style's font color must change together.
 */
package com.misato.srs.widget;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.FocusListener;
import com.badlogic.gdx.scenes.scene2d.utils.UIUtils;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Timer;
import com.kotcrab.vis.ui.FocusManager;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.MenuItem;
import com.kotcrab.vis.ui.widget.PopupMenu;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.misato.srs.Main;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextField extends VisTextField {

    public static final float offset = Main.getPPUY() / 2;
    private String defaultText = "";
    private String renewFontStyleName;
    private boolean hasDefaultText = false;
    private boolean isCopyPasteMenuEnabled = true;
    private boolean isKanaMode = false;
    private Color fontColor;
    private Color defaultTextFontColor;
    private boolean typed = false;
    private int textAlign = Align.left;
    private char[] forbiddenChars = null;
    private boolean renewFontOnPaste = false;
    private int charLimit = -1;
    private char prevTypedChar = ' ';

    // Replaces the default input listener's key handling for clipboard shortcuts and cursor movement
    public class KeyDownListener extends TextFieldClickListener {

        public KeyDownListener() {
            super();
        }

        @Override
        public boolean keyDown (InputEvent event, int keycode) {
            // The key is handled only when the field is enabled, on a stage, holds keyboard focus
            // and has its focus border enabled; otherwise false lets the event go to other
            // listeners.
            if (isDisabled()) return false;

            Stage stage = getStage();
            if (stage == null) return false;

            if (stage.getKeyboardFocus() != TextField.this) return false;
            if (!isFocusBorderEnabled()) return false;

            boolean repeat = false;
            boolean ctrl = UIUtils.ctrl();
            // Ctrl turns cursor moves into jumps, except in password mode where jumping is turned
            // off.
            boolean jump = ctrl && !isPasswordMode();

            if (ctrl) {
                // Ctrl+V does not return here, so control falls through to the non-shift branch,
                // where V matches no key and only the cursor clamp runs.
                if ((keycode == Input.Keys.V) && !isReadOnly()) paste();

                if ((keycode == Input.Keys.C) || (keycode == Input.Keys.INSERT)) {
                    copy();
                    return true;
                }
                if ((keycode == Input.Keys.X) && !isReadOnly()) {
                    cut();
                    return true;
                }
                if (keycode == Input.Keys.A) {
                    selectAll();
                    return true;
                }
                if ((keycode == Input.Keys.Z)
                    && !isReadOnly()) {
                }
            }
            // With Shift held, Insert pastes, Forward Delete cuts, and arrows, Home and End extend
            // the selection.
            if (UIUtils.shift()) {
                if ((keycode == Input.Keys.INSERT)
                    && !isReadOnly()) paste();
                if ((keycode == Input.Keys.FORWARD_DEL)
                    && !isReadOnly()) cut();

                // The cursor position before the move becomes the selection anchor if no selection
                // exists yet.
                int temp = cursor;
                if (keycode == Input.Keys.LEFT) {
                    moveCursor(false, jump);
                    repeat = true;
                } else if (keycode == Input.Keys.RIGHT) {
                    moveCursor(true, jump);
                    repeat = true;
                } else if (keycode == Input.Keys.HOME)
                    goHome(jump);
                else if (keycode == Input.Keys.END) {
                    goEnd(jump);
                } else
                    {
                        // Any other key with Shift only clamps the cursor and returns, so no
                        // selection is started for it.
                        TextField.this.cursor = MathUtils.clamp(TextField.this.cursor, 0, TextField.this.text.length());
                        if (repeat) scheduleKeyRepeatTask(keycode);
                        return true;
                    }
                // An existing selection keeps its anchor, so repeated Shift+arrow presses keep
                // growing the same selection.
                if (!hasSelection) {
                    selectionStart = temp;
                    hasSelection = true;
                }
            } else {
                if (keycode == Input.Keys.LEFT){
                    moveCursor(false, jump);
                    clearSelection();
                    repeat = true;
                }
                if (keycode == Input.Keys.RIGHT) {
                    moveCursor(true, jump);
                    clearSelection();
                    repeat = true;
                }
                if (keycode == Input.Keys.HOME) {
                    goHome(jump);
                    clearSelection();
                }
                if (keycode == Input.Keys.END) {
                    goEnd(jump);
                    clearSelection();
                }
            }
            // The clamp keeps the cursor within 0..text length after any move.
            cursor = MathUtils.clamp(cursor, 0, text.length());
            // Only Left and Right set repeat, so holding Home or End does not repeat.
            if (repeat) {
                scheduleKeyRepeatTask(keycode);
            }
            return true;
        }


    }

    public TextField() {
        // Each shorter constructor delegates here with the skin's default style or a named style.
        this("", VisUI.getSkin().get(VisTextFieldStyle.class));
    }

    public TextField(String text) {
        this(text, VisUI.getSkin().get(VisTextFieldStyle.class));
    }

    public TextField(String text, String styleName) {
        this(text, VisUI.getSkin().get(styleName, VisTextFieldStyle.class));
    }

    public TextField(String text, VisTextFieldStyle style) {
        super(text, style);
        // Without this, the stock listener and KeyDownListener would both act on the same key.
        removeListener(getDefaultInputListener());
        addListener(new KeyDownListener());
        // fontColor is the color for real text and is put back whenever the placeholder is
        // replaced; Main.FONT is the fallback when no style is given.
        if(style == null) {
            fontColor = Main.FONT;
        }
        else {
            fontColor = style.fontColor;
        }
        defaultTextFontColor = Color.GRAY;
        // The long-press timer opens the copy/paste popup.
        Timer.Task pasteTimer = new Timer.Task () {
            @Override
            public void run() {
                showMenu();
            }
        };
        addListener(new ClickListener() {

            @Override
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                if(pasteTimer.isScheduled()) {
                    pasteTimer.cancel();
                }
                if(isCopyPasteMenuEnabled) {
                    // The task is scheduled once with a 1 s delay and no repeats; touchUp cancels
                    // it, so only a press held at least one second opens the menu.
                    Timer.schedule(pasteTimer, 1f, 0f, 0);
                }
                if(hasDefaultText) {
                    // While the placeholder is shown, a touch moves the cursor to the placeholder
                    // position rather than to the touched letter.
                    if(getText().equals("")) setDefaultTextCursorPosition();
                }
                return true;
            }

            @Override
            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                if(hasDefaultText) {
                    if (getText().equals("")) setDefaultTextCursorPosition();
                }
            }

            @Override
            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                if(pasteTimer.isScheduled()) {
                    pasteTimer.cancel();
                }
            }

            @Override
            public boolean keyTyped (InputEvent event, char character) {
                // A bracket typed right after another bracket is removed, so typing "[" then "]"
                // keeps only "[". prevTypedChar is not updated on this path, so further brackets
                // are removed as well.
                if((character == '[' || character == ']') &&
                    (prevTypedChar == '[' || prevTypedChar == ']')) {
                    removeLastInputChar();
                    return true;
                }
                // KeyDownListener was added before this listener, so the character is already in the text
                // here. With a limit of 5, the text briefly reaches 6 and is cut back to 5. A shown
                // default text does not count, as the character replaces it below.
                if(charLimit != -1) {
                    if(getText().length() > charLimit && (typed || !hasDefaultText)) {
                        removeLastInputChar();
                        return true;
                    }
                }
                // A typed character found in forbiddenChars is removed again from before the
                // cursor.
                if(forbiddenChars != null) {
                    for(int c = 0; c < forbiddenChars.length; c++) {
                        if(forbiddenChars[c] == character) {
                            removeLastInputChar();
                            return true;
                        }
                    }
                }
                // While the placeholder is shown, the raw text is the placeholder plus the new
                // character.
                if(hasDefaultText) {
                    if(!typed) {
                        // A letter, digit or space replaces that whole text with just the
                        // character, restores the real color and marks the field as typed.
                        if(Character.isLetterOrDigit(character) || Character.isSpaceChar(character)) {
                            style.fontColor = fontColor;
                            setText(character + "");
                            setCursorAtTextEnd();
                            typed = true;
                        }
                        else {
                            // Any other character, such as punctuation or a control key, is
                            // discarded by restoring the bare placeholder.
                            setText(defaultText);
                            setDefaultTextCursorPosition();
                        }
                    }
                }
                // While actions are running on the field, typed characters are undone.
                if(hasActions()) {
                    removeLastInputChar();
                }
                else if(isKanaMode && !getText().equals("")) {
                    KanaConverter.replaceWithKana(TextField.this);
                }
                // Only accepted characters become prevTypedChar for the bracket check.
                prevTypedChar = character;
                return true;
            }

            @Override
            public boolean keyDown(InputEvent event, int keycode) {
                if(hasDefaultText) {
                    if (!typed) {
                        // Arrow keys cannot move the cursor away from the placeholder position
                        // while nothing has been typed.
                        if (keycode == Input.Keys.LEFT || keycode == Input.Keys.UP ||
                            keycode == Input.Keys.RIGHT || keycode == Input.Keys.DOWN) {
                            setDefaultTextCursorPosition();
                        }
                    }
                }
                return true;
            }

            @Override
            public boolean keyUp(InputEvent event, int keycode) {
                // After any key release that leaves the field empty, for example deleting the last
                // character, the placeholder and its gray color return.
                if(isEmpty()) {
                    if(hasDefaultText) {
                        style.fontColor = defaultTextFontColor;
                        setText(defaultText);
                        setDefaultTextCursorPosition();
                        typed = false;
                    }
                }
                return true;
            }
        });
        addListener(new FocusListener() {

            @Override
            public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
                if(hasDefaultText) {
                    if (focused) {
                        if (getText().equals("")) {
                            setDefaultTextCursorPosition();
                        }
                    } else {
                        // On focus loss, text made only of whitespace counts as empty and is
                        // replaced by the placeholder.
                        if (getText().trim().isEmpty()) {
                            style.fontColor = defaultTextFontColor;
                            setText(defaultText);
                            typed = false;
                        }
                    }
                }
            }
        });
    }

    @Override
    public String getText() {
        // While the placeholder is shown and nothing has been typed, callers receive "". Text that
        // only happens to equal the placeholder is returned when typed is true.
        String t = super.getText();
        if(hasDefaultText && t.equals(defaultText) && !typed) {
            t = "";
        }
        return t;
    }

    @Override
    public void clearText() {
        // After the parent clears the text, the placeholder is reinstalled and typed is reset.
        super.clearText();
        if(hasDefaultText) {
            getStyle().fontColor = defaultTextFontColor;
            setText(defaultText);
            setDefaultTextCursorPosition();
            typed = false;
        }
    }

    @Override
    protected int letterUnderCursor(float x) {
        // Hit-testing shifts the touch x left by offset, half of Main.getPPUY(), before finding
        // the letter.
        return super.letterUnderCursor(x - offset);
    }

    @Override
    public void setAlignment(int alignment) {
        super.setAlignment(alignment);
        // The alignment is also kept locally because setDefaultTextCursorPosition chooses the
        // cursor position from it.
        textAlign = alignment;
    }

    @Override
    public void cut () {
        // The cut span starts at the smaller of cursor and anchor. For "abcdef" with anchor 4 and
        // cursor 1, the start is 1 and the length is 3, giving "a" + "ef" = "aef" with the cursor
        // at 1.
        if(getSelection().length() > 0 && !isPasswordMode() && !getText().equals("")) {
            copy();
            String currentContent = getText();
            int cursorPos = getCursorPosition();
            int indexOfSelectionStart = getSelectionStart();
            int indexOfSelectionBegin;
            if(cursorPos > selectionStart) {
                indexOfSelectionBegin = indexOfSelectionStart;
            }
            else {
                indexOfSelectionBegin = cursorPos;
            }
            String beforePaste = currentContent.substring(0,indexOfSelectionBegin);
            String afterPaste = currentContent.substring(indexOfSelectionBegin + getSelection().length());
            setText(beforePaste + afterPaste);
            setCursorPosition(indexOfSelectionBegin);
        }
    }

    public void setCopyPasteMenu(boolean enabled) {
        isCopyPasteMenuEnabled = enabled;
    }

    public void setKanaMode(boolean enabled) {
        isKanaMode = enabled;
    }

    /**
     * A limit of -1 turns the check off; typing and pasting both enforce any other value.
     */
    public void setCharacterLimit(int size) {
        charLimit = size;
    }

    public void setForbiddenCharacters(char[] chars) {
        // The array is kept by reference, and null turns the check off.
        forbiddenChars = chars;
    }

    public void setDefaultText(String text) {
        // A blank value removes the placeholder, clearing the raw text and restoring the real
        // color if the placeholder was being shown.
        if(text.trim().equals("")) {
            if(hasDefaultText && getText().equals("")) {
                getStyle().fontColor = fontColor;
                setText("");
            }
            defaultText = "";
            hasDefaultText = false;
        }
        else {
            // The emptiness check runs before the new placeholder is stored, so an old placeholder
            // counts as empty and is swapped for the new one.
            boolean shown = getText().equals("");
            defaultText = text;
            hasDefaultText = true;
            if(shown) {
                    getStyle().fontColor = defaultTextFontColor;
                    setText(defaultText);
            }
        }
    }

    public void requestFocus() {
        // The field must already be on a stage. Both the VisUI focus manager and the stage's
        // keyboard focus are moved here before the onscreen keyboard is shown.
        FocusManager.switchFocus(getStage(),this);
        getStage().setKeyboardFocus(this);
        getOnscreenKeyboard().show(true);
    }

    public void setRenewFontOnPaste(boolean enabled, String styleName) {
        // When enabled, every paste rebuilds the named font asset so it holds glyphs for the
        // pasted text.
        renewFontOnPaste = enabled;
        renewFontStyleName = styleName;
    }

    private void setDefaultTextCursorPosition() {
        // Left alignment puts the cursor at 0, right at the end, and center at half the
        // placeholder length, for example 3 for "Search". Other alignments leave the cursor
        // unchanged.
        if(textAlign == Align.left) {
            setCursorPosition(0);
        }
        else if(textAlign == Align.right) {
            setCursorAtTextEnd();
        }
        else if(textAlign == Align.center) {
            setCursorPosition(defaultText.length() / 2);
        }
    }

    private void removeLastInputChar() {
        // The character just before the cursor is removed, not necessarily the last one: "abc"
        // with the cursor at 2 becomes "ac" with the cursor at 1. While the placeholder shows,
        // getText is "", so nothing is removed.
        String content = getText();
        if(content.length() >= 1) {
            int cursorPos = getCursorPosition();
            setText(content.substring(0, cursorPos - 1) + content.substring(cursorPos));
            setCursorPosition(cursorPos - 1);
        }
    }

    private void showMenu() {
        // The onscreen keyboard is hidden so it does not cover the popup.
        Gdx.input.setOnscreenKeyboardVisible(false);
        PopupMenu menu = new PopupMenu();
        MenuItem selectAll = new MenuItem("Select all", new ChangeListener() {
            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                selectAll();
                // Select all reopens the menu, which then offers Copy because a selection now
                // exists.
                showMenu();
            }
        });
        MenuItem copy = new MenuItem("Copy", new ChangeListener() {
            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                copy();
            }
        });
        MenuItem paste = new MenuItem("Paste", new ChangeListener() {
            @Override
            public void changed(ChangeListener.ChangeEvent event, Actor actor) {
                paste();
            }
        });
        // With a selection, the menu shows Copy and Paste, plus Select all unless the whole text
        // is already selected. Without a selection, it shows Paste, plus Select all when the text
        // is not empty.
        if(getSelection().length() != 0) {
            if(!getSelection().equals(getText())) {
                menu.addItem(selectAll);
                menu.addSeparator();
            }
                menu.addItem(copy);
                menu.addSeparator();
                menu.addItem(paste);
        }
        else {
            if(getText().length() != 0) {
                menu.addItem(selectAll);
                menu.addSeparator();
            }
            menu.addItem(paste);
        }
        menu.showMenu(getStage(),this);
    }

    @Override
    public void copy () {
        Gdx.app.getClipboard().setContents(getSelection());
    }

    public void paste() {
        // A null content makes paste read the system clipboard.
        paste(null);
    }

    public void paste(String content) {
        // The cursor and the visible text are read before the default text is cleared below, so a
        // shown placeholder counts as "" with the cursor at 0.
        int cursorPos = getText().isEmpty() ? 0 : getCursorPosition();
        String currentContent = getText();
        String clipboardContent = content == null ? Gdx.app.getClipboard().getContents() : content;
        // An empty clipboard result, returned as null, leaves the field unchanged.
        if(clipboardContent == null) return;
        // The font is disposed, reloaded synchronously with glyphs for the clipboard text, the
        // current text, the placeholder and the kana set in kana mode, and then put into the
        // style. This order makes the pasted characters drawable on the next frame.
        if(renewFontOnPaste) {
            String kana = "";
            if(isKanaMode) kana = Main.getKanaChars();
            Main.disposeAsset(renewFontStyleName,true);
            Main.loadTTFtoAssetManager(renewFontStyleName,Main.getPPUY(),clipboardContent + getText() +
                defaultText + kana,false);
            Main.finishLoadingAsset(renewFontStyleName,true);
            getStyle().font = Main.getAsset(renewFontStyleName,BitmapFont.class,true);
        }
        // The placeholder is cleared before inserting, so the paste does not land inside it.
        if(hasDefaultText && !typed) {
            getStyle().fontColor = fontColor;
            setText("");
            typed = true;
        }
        if(getSelection().length() == 0) {
            // Without a selection, the clipboard text is inserted at the cursor. For "abef" with
            // the cursor at 2, pasting "cd" gives "abcdef" with the cursor at 4.
            String beforePaste = currentContent.substring(0, cursorPos);
            String afterPaste = currentContent.substring(cursorPos);
            setText(beforePaste + clipboardContent + afterPaste);
            setCursorPosition(cursorPos + clipboardContent.length());
        }
        else {
            int indexOfSelectionStart = getSelectionStart();
            int indexOfSelectionBegin;
            if (cursorPos > selectionStart) {
                indexOfSelectionBegin = indexOfSelectionStart;
            }
            else {
                indexOfSelectionBegin = cursorPos;
            }
            String beforePaste = currentContent.substring(0, indexOfSelectionBegin);
            String afterPaste = currentContent.substring(indexOfSelectionBegin);
            // With a selection, its first occurrence from the selection start is replaced. Both
            // strings are quoted so regex characters in them are taken literally.
            afterPaste = afterPaste.replaceFirst(Pattern.quote(getSelection()),Matcher.quoteReplacement(clipboardContent));
            setText(beforePaste + afterPaste);
            setCursorPosition(indexOfSelectionBegin + clipboardContent.length());
        }
        if(forbiddenChars != null) {
            String cont = getText();
            for(int c = 0; c < forbiddenChars.length; c++) {
                // Forbidden characters are stripped from the whole resulting text, not only from
                // the pasted part.
                cont = cont.replace(forbiddenChars[c] + "","");
            }
            setText(cont);
        }
        if(charLimit != -1) {
            if(getText().length() > charLimit) {
                // Overflow is cut at the limit; with a limit of 5, "abcdefg" becomes "abcde" and
                // the cursor moves to the end.
                setText(getText().substring(0,charLimit));
                setCursorAtTextEnd();
            }
        }
        if(isEmpty()) {
            // A paste that leaves nothing goes through clearText so the placeholder returns.
            clearText();
        }
        // A single ChangeEvent is fired after all the text edits, so ChangeListeners hear about
        // the paste once.
        fire(new ChangeListener.ChangeEvent());

    }
}
