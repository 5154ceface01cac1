/*
 * Runs the entry screen where a user enters an email and password to log in, create an account or
 * ask for a password reset, drawn as a scene2d stage over a background texture stretched across
 * the world. The constructor creates the widgets, stores the instance in a static field and wires
 * the listeners; buildTable later arranges the same fields and buttons into a login or sign-up
 * layout according to isSignUpMode. The static methods showOnScreen, logOut, setAccountKS and
 * quickSignIn reach the instance through that static field, so the constructor must have run
 * before any of them is called. A shared change listener enables the submit button only while the
 * required fields are non-empty, and Enter presses the enabled button by firing a synthetic click.
 * Submitted passwords are trimmed and hashed, and the loading screen is shown before RestClient
 * sends the request.
 */
package com.misato.srs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Cursor;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScalingViewport;
import com.kotcrab.vis.ui.widget.LinkLabel;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.misato.srs.widget.TextField;

/** This class represents the entry screen where the user logs in or signs up.
 *
 */
public class LoginScreen implements Screen {
    /**
     * Holds the single instance set by the constructor; the static methods dereference it, so
     * calling them before construction throws a NullPointerException.
     */
    private static LoginScreen loginScreen;

    private Stage stage;
    private SpriteBatch batch;

    private VisTable tblMain;
    private VisTable table;
    private VisLabel lVersion;
    private VisLabel lEmail;
    private VisLabel lPassword;
    private VisLabel lPasswordConfirm;

    private LinkLabel lSignUp;
    private LinkLabel lLogin;
    private LinkLabel lForgotPassword;

    /**
     * These widgets are static, so a second construction would replace them for every reference,
     * including the listeners of the first instance.
     */
    private static TextField userName;
    private static TextField userPassword;
    private static TextField passwordConfirm;
    private static VisTextButton btnLogin;
    private static VisTextButton btnSignUp;

    private Texture bgimg;

    private VisImageButton btnFlash;
    private VisImageButton.VisImageButtonStyle bsFlashFull;
    private VisImageButton.VisImageButtonStyle bsFlashEmpty;

    /**
     * Selects both the layout that buildTable builds and which button the Enter key and the change
     * listener act on.
     */
    private boolean isSignUpMode = false;
    private boolean isInterfaceVisible = true;
    /**
     * When true, the sign-up link shows an error instead of switching modes; it starts false until
     * setAccountKS changes it.
     */
    private boolean accountKS;

    /** Constructor for this screen. */
    LoginScreen() {
        // Registered first so the static methods can reach this screen as soon as construction
        // finishes.
        loginScreen = this;

        batch = new SpriteBatch();

        //build the elements
        lVersion = new VisLabel("Misato SRS v1.4.9 (Nov. 20 2025)", Main.labelStyleX0p5_w);
        lEmail = new VisLabel("Email ", Main.labelStyleX0p5_w);
        lPassword = new VisLabel("Password", Main.labelStyleX0p5_w);
        lPasswordConfirm = new VisLabel("Confirm Password", Main.labelStyleX0p5_w);

        //the background changes to square when the world is not taller than wide
        if(Main.getWorldWidth() < Main.getWorldHeight())
            bgimg = new Texture(Gdx.files.internal("images/login_rect.PNG"));
        else
            bgimg = new Texture(Gdx.files.internal("images/login_square.png"));

        // Copies the default VisTextField style, so the colour changes below apply only to these
        // three fields and not to the shared default.
        VisTextField.VisTextFieldStyle tfStyle = new VisTextField.VisTextFieldStyle(new VisTextField().getStyle());
        tfStyle.background = Main.uiSkin.newDrawable("white", new Color(0, 0, 0, 0.75f));
        tfStyle.backgroundOver = Main.uiSkin.newDrawable("white", new Color(0, 0, 0, 0.75f));
        tfStyle.fontColor = Color.WHITE;

        // With Scaling.none and the window size in pixels, one world unit equals one pixel, and
        // the widths computed from getWorldWidth below use the window size at construction time.
        stage = new Stage(new ScalingViewport(Scaling.none, Gdx.graphics.getWidth(), Gdx.graphics.getHeight()));

        tblMain = new VisTable(false);
        table = new VisTable(false);
        userName = new TextField("", tfStyle);
        userPassword = new TextField("", tfStyle);
        passwordConfirm = new TextField("", tfStyle);
        btnLogin = new VisTextButton("Log In");
        btnSignUp = new VisTextButton("Sign Up");
        lSignUp = new LinkLabel("Create new account", "");
        lLogin = new LinkLabel("Already have an account?", "");
        lForgotPassword = new LinkLabel("Forgot password?");

        // The form background is 85% opaque black, slightly darker than the 75% fields placed on
        // it.
        table.setBackground(Main.uiSkin.newDrawable("white", new Color(0, 0, 0, 0.85f)));

        //prep the default style for transparent buttons
        Drawable btnUp = Main.uiSkin.newDrawable("white", Main.TRANSPARENT);
        Drawable btnOver = Main.uiSkin.newDrawable("white", Main.TRANSPARENT);
        Drawable btnDown = Main.uiSkin.newDrawable("white", Main.TRANSPARENT);
        Drawable btnDisabled = Main.uiSkin.newDrawable("white", Main.TRANSPARENT);

        //prep the styles for the flash button
        Image imgFlashFull = new Image(Main.getAsset(Main.ARCHIVE_BTN_PATH, Texture.class, true));
        Drawable dFlashFull = imgFlashFull.getDrawable();
        // Starts from the default style of a button that uses this drawable, then swaps in
        // transparent backgrounds so only the icon is visible.
        bsFlashFull = new VisImageButton.VisImageButtonStyle(new VisImageButton(dFlashFull).getStyle());
        bsFlashFull.up = btnUp;
        bsFlashFull.over = btnOver;
        bsFlashFull.down = btnDown;
        bsFlashFull.disabled = btnDisabled;
        bsFlashFull.imageUp = Main.uiSkin.newDrawable(dFlashFull);
        bsFlashFull.imageDown = Main.uiSkin.newDrawable(dFlashFull, Main.OBJECT_PRESSED);
        bsFlashFull.imageDisabled = Main.uiSkin.newDrawable(dFlashFull,
                (new VisTextButton("")).getStyle().disabledFontColor);

        // The empty style loads the same texture; its resting image is drawn at 25% alpha, so the
        // icon looks faded while the interface is hidden.
        Image imgFlashEmpty = new Image(Main.getAsset(Main.ARCHIVE_BTN_PATH, Texture.class, true));
        Drawable dFlashEmpty = imgFlashEmpty.getDrawable();
        bsFlashEmpty = new VisImageButton.VisImageButtonStyle(new VisImageButton(dFlashEmpty).getStyle());
        bsFlashEmpty.up = btnUp;
        bsFlashEmpty.over = btnOver;
        bsFlashEmpty.down = btnDown;
        bsFlashEmpty.disabled = btnDisabled;
        bsFlashEmpty.imageUp = Main.uiSkin.newDrawable(dFlashEmpty, new Color(1, 1, 1, 0.25f));
        bsFlashEmpty.imageDown = Main.uiSkin.newDrawable(dFlashEmpty, Main.OBJECT_PRESSED);
        bsFlashEmpty.imageDisabled = Main.uiSkin.newDrawable(dFlashEmpty,
                (new VisTextButton("")).getStyle().disabledFontColor);

        // The button is built with the empty drawable but switched at once to the full style,
        // matching isInterfaceVisible starting as true.
        btnFlash = new VisImageButton(dFlashEmpty);
        btnFlash.setStyle(bsFlashFull);

        //adjust the elements
        lVersion.setAlignment(Align.bottomLeft);
        lEmail.setAlignment(Align.left);
        userName.setAlignment(Align.center);
        userPassword.setAlignment(Align.center);
        passwordConfirm.setAlignment(Align.center);
        btnLogin.setFocusBorderEnabled(false);
        btnSignUp.setFocusBorderEnabled(false);
        btnFlash.setFocusBorderEnabled(false);
        // Both buttons start disabled; the change listener enables one once its required fields
        // hold non-blank text.
        btnLogin.setDisabled(true);
        btnSignUp.setDisabled(true);
        userPassword.setPasswordMode(true);
        passwordConfirm.setPasswordMode(true);
        // The button is a square of PPUY units placed 10 units from the bottom-right corner; with
        // a world width of 1080 and PPUY of 80, x = 1080 - 80 - 10 = 990.
        btnFlash.setSize(Main.getPPUY(), Main.getPPUY());
        lVersion.setPosition(10, 10);
        btnFlash.setPosition(stage.getViewport().getWorldWidth() - btnFlash.getWidth() - 10, 10);

        //set the main table to fill the stage
        tblMain.setFillParent(true);

        //set up all the needed listeners
        setActorListeners();

        //put the tables together and get everything on stage
        tblMain.add(table).width(stage.getViewport().getWorldWidth() - 2 * Main.getPPUY())
                .pad(Main.getPPUY()).padTop(Main.getPPUY() * 2).padBottom(Main.getPPUY() * 1.5f).row();
        // Actors are drawn in the order added, so the flash button, added last, sits on top of the
        // full-size main table. The form above is as wide as the world minus one PPUY of padding
        // on each side, e.g. 1080 - 2 * 80 = 920.
        stage.addActor(lVersion);
        stage.addActor(tblMain);
        stage.addActor(btnFlash);
    }

    /**
     * Runs each time the screen becomes current, so input is routed here again and the email field
     * regains focus.
     */
    public void show() {
        //set the stage as the input processor, set the current stage
        Gdx.input.setInputProcessor(stage);
        Main.setCurrentStage(stage);
        focusEmailField();
    }

    public void render(float delta) {
        //clear the screen
        Gdx.gl.glClearColor(Main.UI_BG.r, Main.UI_BG.g, Main.UI_BG.b, Main.UI_BG.a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        //draw the background
        batch.begin();
        batch.draw(bgimg, 0, 0, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
        batch.end();

        //update and draw the UI
        stage.act(delta);
        stage.draw();
    }

    /**
     * Passing true re-centres the camera; with Scaling.none the world keeps the size it had at
     * construction.
     */
    public void resize(int width, int height) {
        //update the viewport
        stage.getViewport().update(width, height, true);
    }

    public void pause() {}
    public void resume() {}

    /** Actions to perform when leaving the screen. */
    public void hide() {
        // Drops keyboard focus and hides the on-screen keyboard so neither carries over to the
        // next screen.
        stage.unfocusAll();
        Gdx.input.setOnscreenKeyboardVisible(false);
    }

    public void dispose() {}

    /** Make the login screen the active screen visible to the user. */
    public static void showOnScreen() {
        // Coming back from the loading screen keeps the current layout and mode; from any other
        // screen the mode is reset to login and the table rebuilt. The constructor does not call
        // buildTable, so the form has content only after this branch or a mode link has run it.
        if(Main.getCurrentScreen() != LoadingScreen.loadingScreen) {
            loginScreen.isSignUpMode = false;
            loginScreen.buildTable();
        }
        Main.setNewScreen(loginScreen);
    }

    /** Sets whether the creation of an account is disabled.
     * @param enabled whether account creation is disabled
     */
    static void setAccountKS(boolean enabled) {
        // Despite the parameter name, true blocks account creation through the sign-up link.
        loginScreen.accountKS = enabled;
    }

    /** Based on the currently stored information, log in the user. */
    static void quickSignIn() {
        // Unlike checkSignIn, this sends the values stored in Main as they are, without hashing or
        // showing the loading screen, and passes true instead of false.
        RestClient.loginUser(Main.getUserEmail(), Main.getUserPassword(), true);
    }

    /** Logs the user out on this device. */
    static void logOut() {
        //stop the timer
        Main.stopTimer();

        //clear the stored user data
        Main.setData("", "");

        //show the login screen for the user
        LoginScreen.showOnScreen();
    }

    /** Logs the user out on this device.
     * @param parentStage stage to draw dialog on
     */
    static void logOut(Stage parentStage) {
        // Only asks for confirmation; the no-argument logOut runs solely when the user answers
        // yes.
        Dialogs.showConfirmDialog(parentStage, "Log Out", "Are you sure you want to log out?", new Dialogs.ConfirmAdapter() {
            @Override
            public void yes() {
                logOut();
            }
        });
    }

    /** Rebuilds the table according to the mode the screen is in. */
    private void buildTable() {
        //build the email link and add a listener
        String sEmailReqInfo = isSignUpMode ? " (Why is this necessary?)" : "";
        LinkLabel llEmailReqInfo = new LinkLabel(sEmailReqInfo, "", Main.linkLabelStyleX0p5);
        llEmailReqInfo.setListener(new LinkLabel.LinkLabelListener() {
            @Override
            public void clicked(String url) {
                Dialogs.showOKDialog(stage, "", "We store all your data securely in the cloud and your email address " +
                        "doubles as your username.\nIf you ever forget your password, we'll send a link to your email " +
                        "so you can quickly create a new one.");
                Gdx.graphics.setSystemCursor(Cursor.SystemCursor.Arrow);
            }
        });

        // On mobile the form sits at the top of the screen; elsewhere it sits at the bottom.
        if(Main.isMobile()) tblMain.align(Align.top);
        else tblMain.align(Align.bottom);

        //clean up unused fields and build the table
        passwordConfirm.clearText();

        // The table is a two-column grid: the first row holds the email label and the info link,
        // and every later cell spans both columns.
        table.clearChildren();
        table.add(lEmail).padTop(Main.getPPUY() * 0.5f).padLeft(Main.getPPUY()).align(Align.left);
        table.add(llEmailReqInfo).expandX().padTop(Main.getPPUY() * 0.5f).padRight(Main.getPPUY()).align(Align.left);
        table.row().padLeft(Main.getPPUY()).padRight(Main.getPPUY());
        table.add(userName).colspan(2).fillX().padBottom(Main.getPPUY() * 0.5f);
        table.row().padLeft(Main.getPPUY()).padRight(Main.getPPUY());
        table.add(lPassword).colspan(2).fillX();
        table.row().padLeft(Main.getPPUY()).padRight(Main.getPPUY());
        table.add(userPassword).colspan(2).fillX().padBottom(Main.getPPUY()).row();

        if(isSignUpMode) {
            table.row().padLeft(Main.getPPUY()).padRight(Main.getPPUY());
            table.add(lPasswordConfirm).colspan(2).fillX();
            table.row().padLeft(Main.getPPUY()).padRight(Main.getPPUY());
            table.add(passwordConfirm).colspan(2).fillX().padBottom(Main.getPPUY()).row();
            // The submit button is 45% of the world width, e.g. 0.45 * 1080 = 486 units.
            table.add(btnSignUp).colspan(2).width(stage.getViewport().getWorldWidth() * 0.45f).row();
            table.addSeparator().colspan(2).fillX().padTop(Main.getPPUY() * 0.75f).padBottom(Main.getPPUY() * 0.5f).row();
            table.add(lLogin).colspan(2).padBottom(Main.getPPUY() * 0.5f).row();
        } else { //login options
            table.add(btnLogin).colspan(2).width(stage.getViewport().getWorldWidth() * 0.45f).row();
            table.addSeparator().colspan(2).fillX().padTop(Main.getPPUY() * 0.75f).padBottom(Main.getPPUY() * 0.5f).row();
            table.add(lSignUp).colspan(2).padBottom(Main.getPPUY() * 0.5f).row();
        }
        table.add(lForgotPassword).colspan(2).padBottom(Main.getPPUY() * 0.5f);

        // Refocusing fires a change event, which re-evaluates which button is enabled for the
        // layout just built.
        focusEmailField();
    }

    /** Checks the details for the user login. */
    private void checkSignIn() {
        String userNameContent = userName.getText().trim();
        // Leading and trailing spaces are trimmed before hashing, so "pass1 " and "pass1" give the
        // same hash.
        String userPasswordContentHash = Main.generatePasswordHash(userPassword.getText().trim());
        LoadingScreen.showOnScreen();
        RestClient.loginUser(userNameContent, userPasswordContentHash, false);
    }

    /** Checks the details for the user sign up. */
    private void checkSignUp() {
        String userNameContent = userName.getText().trim();
        String userPasswordContent = userPassword.getText().trim();
        String pwConfirmContent = passwordConfirm.getText().trim();
        // The hash is computed before validation but used only if both checks below pass.
        String userPasswordContentHash = Main.generatePasswordHash(userPasswordContent);

        // Both sides are compared after trimming; on a mismatch both password fields are emptied
        // while the email stays.
        if(userPasswordContent.equals(pwConfirmContent)) {
            if(passwordRequirementsFulfilled(userPasswordContent)) {
                //if all raw checks have been passed, create the new user
                Gdx.input.setOnscreenKeyboardVisible(false);
                stage.unfocusAll();

                LoadingScreen.showOnScreen();
                RestClient.createUser(userNameContent, userPasswordContentHash);
            } else {
                Dialogs.showOKDialog(stage, "Password requirements", "6-32 characters\nAt least 1 letter\nAt least 1 number");
            }
        } else {
            userPassword.clearText();
            passwordConfirm.clearText();
            Dialogs.showErrorDialog(stage, "Passwords don't match.");
        }
    }

    /** Checks whether a password passes the standards requirements.
     * @param pw password
     * @return whether the password is strong enough
     */
    static boolean passwordRequirementsFulfilled(String pw) {
        // The rules are 6 to 32 UTF-16 chars inclusive, at least one digit and at least one
        // letter, with Unicode letters and digits counting; "abc123" passes, "abcdef" fails for
        // lacking a digit, and "a1" fails on length. A null argument throws.
        boolean pwLengthValid = false;
        boolean pwContainsNumber = false;
        boolean pwContainsLetter = false;

        if(pw.length() >= 6 && pw.length() <= 32) pwLengthValid = true;

        // The loop checks every character without stopping early; only the two flags matter.
        for(int z = 0; z < pw.length(); z++) {
            if(Character.isDigit(pw.charAt(z))) pwContainsNumber = true;
            if(Character.isLetter(pw.charAt(z))) pwContainsLetter = true;
        }

        return pwLengthValid && pwContainsNumber && pwContainsLetter;
    }

    /** Checks the details to reset the user's password. */
    private void checkResetPassword() {
        // Blank or all-space input sends nothing; the check trims the text, but the untrimmed
        // input is what is sent.
        Dialogs.showInputDialog(stage, "Password Recovery", "Email:", -1, new Dialogs.InputAdapter() {
            @Override
            public void finished(String input) {
                if(!input.trim().equals("")) RestClient.resetUserPassword(input);
            }
        });
    }

    /** Sets the email field as the one focused. */
    private void focusEmailField() {
        // Selecting the whole text lets typing replace the previous email, and the fired
        // ChangeEvent makes the shared listener recompute the button states.
        userName.focusField();
        userName.getOnscreenKeyboard().show(true);
        userName.setSelection(0, userName.getText().length());
        userName.fire(new ChangeListener.ChangeEvent());
    }

    /** Simulates a click event on an actor.
     * @param actor actor to simulate the click on
     */
    private void simulateClick(Actor actor) {
        // One event object is reused, with only its type changed, so the actor's listeners see a
        // press followed by a release.
        InputEvent ie = new InputEvent();
        ie.setType(InputEvent.Type.touchDown);
        actor.fire(ie);
        ie.setType(InputEvent.Type.touchUp);
        actor.fire(ie);
    }

    /** Set all the actor listeners necessary for the screen. */
    private void setActorListeners() {
        // Only keyUp is overridden; Enter presses the button for the current mode if it is
        // enabled, and every key release is reported as handled.
        stage.addListener(new ClickListener() {
            @Override
            public boolean keyUp(InputEvent event, int keycode) {
                if(keycode == Input.Keys.ENTER) {
                    if(!isSignUpMode && !btnLogin.isDisabled()) simulateClick(btnLogin);
                    else if(isSignUpMode && !btnSignUp.isDisabled()) simulateClick(btnSignUp);
                }
                return true;
            }
        });

        // One listener serves all three fields; login needs email and password, sign-up also needs
        // the confirmation. A password of only spaces trims to "" and keeps the button disabled.
        ChangeListener listener = new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                String userNameContent = userName.getText().trim();
                String userPasswordContent = userPassword.getText().trim();
                String pwConfirmContent = passwordConfirm.getText().trim();
                if(isSignUpMode) {
                    if(userNameContent.equals("") || userPasswordContent.equals("") || pwConfirmContent.equals(""))
                        btnSignUp.setDisabled(true);
                    else
                        btnSignUp.setDisabled(false);
                } else {
                    if(userNameContent.equals("") || userPasswordContent.equals(""))
                        btnLogin.setDisabled(true);
                    else
                        btnLogin.setDisabled(false);
                }
            }
        };

        userName.addListener(listener);
        userPassword.addListener(listener);
        passwordConfirm.addListener(listener);

        // The disabled check inside clicked also covers the synthetic clicks fired by
        // simulateClick.
        btnLogin.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if(!btnLogin.isDisabled()) checkSignIn();
            }
        });

        btnSignUp.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if(!btnSignUp.isDisabled()) checkSignUp();
            }
        });

        lSignUp.setListener(new LinkLabel.LinkLabelListener() {
            @Override
            public void clicked(String url) {
                //only switch to sign up mode while account creation is allowed
                if(!accountKS) {
                    isSignUpMode = true;
                    buildTable();
                } else
                    Dialogs.showErrorDialog(stage, "Account creation is currently disabled.");
            }
        });

        lLogin.setListener(new LinkLabel.LinkLabelListener() {
            @Override
            public void clicked(String url) {
                // Returning to login mode rebuilds the table, which also clears the confirmation
                // field.
                isSignUpMode = false;
                buildTable();
            }
        });

        lForgotPassword.setListener(new LinkLabel.LinkLabelListener() {
            @Override
            public void clicked(String url) {
                checkResetPassword();
            }
        });

        btnFlash.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Hiding affects only the form and the version label; the background and this
                // button stay visible, the fields keep their text, and showing again refocuses the
                // email field.
                isInterfaceVisible = !isInterfaceVisible;
                if(isInterfaceVisible) {
                    btnFlash.setStyle(bsFlashFull);
                    table.setVisible(true);
                    lVersion.setVisible(true);
                    focusEmailField();
                }
                else {
                    btnFlash.setStyle(bsFlashEmpty);
                    table.setVisible(false);
                    lVersion.setVisible(false);
                }
            }
        });

    }
}
