/*
 * Builds and runs a support-request form screen with an email field, a subject drop-down and a
 * message area, using scene2d and VisUI widgets on one Stage. The constructor creates all widgets,
 * wires their listeners and lays them out; show() then routes input to that stage and focuses the
 * message area. Typing in the message area rewrites its text and briefly shows a character
 * counter. Submit checks the subject and the message length, then asks for confirmation before
 * passing the trimmed fields to RestClient. Back navigation goes to the screen given at
 * construction.
 */
package com.misato.srs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.ScalingViewport;
import com.kotcrab.vis.ui.FocusManager;
import com.kotcrab.vis.ui.widget.LinkLabel;
import com.kotcrab.vis.ui.widget.ScrollableTextArea;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.misato.srs.widget.TextField;
import com.misato.srs.widget.TopMenu;

public class ContactScreen implements Screen {

    private Stage stage;
    private VisTable tblMain;
    private ScrollableTextArea taMessage;

    /**
     * Hard cap applied while typing; text beyond 750 characters is cut off, so the counter can
     * never exceed "750/750".
     */
    private final int messageMaxCharLength = 750;
    /**
     * Checked only on submit, against the trimmed text, so leading and trailing whitespace does
     * not count toward the 100 characters.
     */
    private final int messageMinCharLength = 100;

    /**
     * Screen to return to from the top menu, the BACK key or the unavailable-service dialog.
     */
    private Screen parent;

    ContactScreen(Screen parent) {

        this.parent = parent;

        // Scaling.none with the current pixel size makes one world unit one pixel; resize() is
        // empty, so the layout keeps this construction-time size.
        stage = new Stage(new ScalingViewport(Scaling.none, Gdx.graphics.getWidth(), Gdx.graphics.getHeight()));
        tblMain = new VisTable(false);

        VisLabel
                lInfo = new VisLabel("Please browse the Knowledge Base before submitting a support request." +
                " Be specific and include as much details as possible." +
                " Have some screenshots to help clarify your problem?" +
                " Either post them online and include the link in your message or send an email.", Main.labelStyleX1),
                lEmail = new VisLabel("Email", Main.labelStyleX0p5),
                lSubject = new VisLabel("Subject", Main.labelStyleX0p5),
                lMessage = new VisLabel("Message", Main.labelStyleX0p5),
                lCharCounter = new VisLabel("", Main.labelStyleX1);

        LinkLabel llEmail =  new LinkLabel("Compose an Email", "mailto:support@contact.example");

        final TextField tfEmail = new TextField(Main.getUserEmail(), Main.tfStyleX1);
        taMessage = new ScrollableTextArea("", new VisTextField.VisTextFieldStyle(Main.taStyle));

        VisTextButton tbSubmit = new VisTextButton("Submit", Main.btnStyleX1p25);

        final VisSelectBox<String> sbSubject = new VisSelectBox<>();
        // Index 0 is a placeholder prompt; the submit handler rejects it. Each item keeps its
        // leading space, and that exact string is what gets sent as the subject.
        sbSubject.setItems(" Select a subject...", " Bug Report", " Technical Issue", " General Question",
                " Feature Request", " Feedback", " Other");

        taMessage.getStyle().font = Main.getAsset(Main.FONT_KANA_X1, BitmapFont.class, true);
        taMessage.setWidth(stage.getViewport().getWorldWidth() * 0.95f);
        lInfo.setWrap(true);

        // The counter sits on top of the message scroll pane in a Stack, so disabling touch lets
        // taps pass through to the text area beneath it.
        lCharCounter.setTouchable(Touchable.disabled);
        lCharCounter.setAlignment(Align.bottomRight);

        TopMenu topMenu = new TopMenu( false, " Go Back ") {
            @Override
            public void homeButton() {
                Main.setNewScreen(parent);
            }
        };

        // Fades the counter out over 0.25 s; it is rescheduled on every keystroke, so the counter
        // hides only after typing pauses.
        final Timer.Task charCounterTimer = new Timer.Task() {
            @Override
            public void run() {
                lCharCounter.addAction(Actions.fadeOut(0.25f));
            }
        };

        taMessage.setTextFieldListener(new VisTextField.TextFieldListener() {
            @Override
            public void keyTyped(VisTextField textField, char key) {

                    // Collapse repeated spaces and newlines, drop a leading newline and cap the length
                    int cursorPos = textField.getCursorPosition();
                    // The whole text is rewritten on each key; for example "a   b\n\n\nc" becomes
                    // "a b\nc". Pasting 760 characters leaves the first 750.
                    String content = textField.getText().replaceAll(" +", " ").replaceAll("\n+", "\n");
                    if (content.length() > 0 && content.charAt(0) == '\n')
                        content = content.replaceFirst("\n", "");
                    if (content.length() > messageMaxCharLength)
                        content = content.substring(0, messageMaxCharLength);
                    textField.setText(content);
                    // Restores the cursor index taken before the rewrite so the caret does not
                    // jump to the end after setText.
                    textField.setCursorPosition(cursorPos);

                    // A zero-length fade-in makes the counter fully visible at once, even when a
                    // fade-out is still running.
                    lCharCounter.addAction(Actions.fadeIn(0));
                    lCharCounter.setText(content.length() + "/" + messageMaxCharLength + " ");
                    if (charCounterTimer.isScheduled()) charCounterTimer.cancel();
                    // Delay 2 s and repeat count 0, so the task runs once, 2 s after the last
                    // keystroke; cancelling first restarts that window instead of stacking runs.
                    Timer.schedule(charCounterTimer, 2, 2, 0);

            }
        });

        tbSubmit.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y) {

                // Checks run in order (placeholder subject, blank message, too short), and each
                // shows one error and stops, so only the first problem found is reported. A
                // 99-character trimmed message fails the last check.
                if (sbSubject.getSelectedIndex() == 0) {
                    Dialogs.showErrorDialog(stage, "Please specify the subject.");
                    return;
                }

                if (taMessage.getText().trim().equals("")) {
                    Dialogs.showErrorDialog(stage, "The message field appears to be empty.");
                    return;
                }

                if (taMessage.getText().trim().length() < messageMinCharLength) {
                    Dialogs.showErrorDialog(Main.getCurrentStage(), "Message must be at least " + messageMinCharLength + " characters.");
                    return;
                }

                Dialogs.showConfirmDialog(stage, "Confirmation", "Do you want to submit your request?",
                        new String[] {"Submit", "Edit"}, new Dialogs.ConfirmAdapter() {
                            @Override
                            public void yes() {
                                // Runs only when the user picks "Submit" in the confirm dialog;
                                // "Edit" just closes it, keeping the form contents.
                                RestClient.sendSupportRequest(tfEmail.getText().trim(), sbSubject.getSelected(),
                                        taMessage.getText().trim(), false);
                            }
                        });

            }
        });

        // One vertical unit from Main, used as the spacing between form rows and half of it around
        // separators.
        float space = Main.getPPUY();

        VisScrollPane spMessage = (VisScrollPane) taMessage.createCompatibleScrollPane();
        Stack stack = new Stack(spMessage, lCharCounter);

        VisTable tblInfo = new VisTable(false);
        tblInfo.align(Align.topLeft);
        tblInfo.defaults().align(Align.left);
        tblInfo.add(lInfo).width(stage.getViewport().getWorldWidth() * 0.95f).expandX().padBottom(space/2).row();
        tblInfo.add(llEmail);

        VisTable tblContactForm = new VisTable(false);
        tblContactForm.align(Align.topLeft);
        tblContactForm.defaults().width(stage.getViewport().getWorldWidth() * 0.95f).align(Align.left).expandX();
        tblContactForm.add(lEmail).row();
        tblContactForm.add(tfEmail).padBottom(space).row();
        tblContactForm.add(lSubject).row();
        tblContactForm.add(sbSubject).padBottom(space).row();
        tblContactForm.add(lMessage).row();
        // Only this row expands and fills, so the message area takes whatever height the other
        // rows leave.
        tblContactForm.add(stack).expand().fill().row();

        tblMain.setFillParent(true);
        tblMain.align(Align.top);
        tblMain.add(topMenu.getTable()).padBottom(Main.getPPUY()).width(stage.getViewport().getWorldWidth()).row();
        // expandY/fillY here let the contact form take the spare height of the main table, which
        // lets the message stack grow.
        tblMain.add(tblContactForm).width(stage.getViewport().getWorldWidth() * 0.95f).expandY().fillY().row();
        tblMain.addSeparator().padTop(space/2).padBottom(space/2);
        tblMain.add(tblInfo).width(stage.getViewport().getWorldWidth() * 0.95f).fillY().row();
        tblMain.addSeparator().padTop(space/2).padBottom(space/2);
        tblMain.add(tbSubmit).width(stage.getViewport().getWorldWidth() * 0.95f).expandX().padBottom(space/2);

        stage.addListener(new ClickListener(){
            @Override
            public boolean keyUp(InputEvent event, int keycode) {
                // Returns true for every key release, so the stage reports all key-up events as
                // handled, not only BACK.
                if (keycode == Input.Keys.BACK) Main.setNewScreen(parent);
                return true;
            }
        });

        stage.addActor(tblMain);
    }

    @Override
    public void show() {
        // Input has to point at this stage before focusing, otherwise the message area would not
        // receive typed keys.
        Gdx.input.setInputProcessor(stage);
        Main.setCurrentStage(stage);

        // Both VisUI's FocusManager and the stage's keyboard focus are set so that the message
        // area is highlighted and also receives keys.
        FocusManager.switchFocus(stage, taMessage);
        stage.setKeyboardFocus(taMessage);
        taMessage.getOnscreenKeyboard().show(true);

        // When this flag is set, the form is still built and shown, but the OK dialog's only way
        // forward leads back to the parent screen.
        if (Main.getSupportRequestKS()) {
            Dialogs.showOKDialog(stage, "Sorry", "We are currently unable to receive support" +
                            " requests. Please check back later.",
                    new Dialogs.OKAdapter() {
                        @Override
                        public void ok() {
                            Main.setNewScreen(parent);
                        }
                    });
        }
    }

    @Override
    public void render(float delta) {
        // Clears to the UI background colour each frame before the stage acts and draws.
        Gdx.gl.glClearColor(Main.UI_BG.r, Main.UI_BG.g, Main.UI_BG.b, Main.UI_BG.a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        stage.act(delta);
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {

    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void hide() {
        // Drops keyboard and scroll focus and hides the on-screen keyboard so neither stays active
        // on the next screen.
        stage.unfocusAll();
        Gdx.input.setOnscreenKeyboardVisible(false);
    }

    @Override
    public void dispose() {
        // Releases the stage and its resources; the screen must not be shown again afterwards.
        stage.dispose();
    }
}
