/*
 * Tests the login screen: logging in by button and Enter, refused logins, routing new accounts to
 * the welcome screen, sign-up checks, password recovery, the info link and the eye button. Each
 * test starts signed out on the login form, and each ends through DashboardTest's quiet so no load
 * carries over. fill types into the visible fields in order, and results are checked both on
 * screen and in the stub backend's user records and recorded queries.
 */
package com.misato.srs;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.utils.Array;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.misato.srs.widget.TextField;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static com.misato.srs.DashboardTest.closeDialog;
import static com.misato.srs.DashboardTest.freshUser;
import static com.misato.srs.DashboardTest.settle;
import static com.misato.srs.ProgramDriver.*;
import static org.junit.jupiter.api.Assertions.*;

/** Jobs 4-7: the login screen (log in, sign up, password recovery, info link and eye button). */
class LoginTest {

    @AfterEach
    void quiet() throws Exception {
        // quiet is an instance method, so a throwaway DashboardTest is made just to call it.
        new DashboardTest().quiet();
    }

    @BeforeEach
    void onLoginScreen() throws Exception {
        signOut();
        // If sign-out leaves the sign-up form up, its link switches to the login form.
        if (shows("Already have an account?")) click("Already have an account?");
    }

    /** Selects all in each visible field of the screen or dialog in front, deletes it and types the text. */
    static void fill(String... texts) throws Exception {
        Array<TextField> fields = fields();
        for (int i = 0; i < texts.length; i++) {
            TextField field = fields.get(i);
            type(field, "");
            run(field::selectAll);
            // The empty type and selectAll come first, so this backspace clears the whole old text
            // before the new text is typed; texts are matched to fields by position.
            type(field, "\b" + texts[i]);
        }
    }

    @Test
    void logInWithButtonAndEnter() throws Exception {
        String email = freshUser();
        signOut();
        fill(email, PASSWORD);
        click("Log In");
        settle(Dashboard.class);
        assertEquals(email, onRender(Main::getUserEmail));

        signOut();
        fill(email.toUpperCase(), " " + PASSWORD + " ");   // the server matches e-mails case-blind; the client trims
        press(Input.Keys.ENTER);
        settle(Dashboard.class);
    }

    @Test
    void logInRefusesWrongInputAndRoutesNewAccountsToWelcome() throws Exception {
        String email = freshUser();
        signOut();
        // An empty password keeps Log In disabled, so no request is sent and no error appears.
        fill(email, "");
        click("Log In");                                    // disabled without a password: nothing is sent
        Thread.sleep(500);
        assertTrue(onRender(Main::getCurrentScreen) instanceof LoginScreen);
        assertFalse(shows("Incorrect"));

        fill(email, "wrong1");
        click("Log In");
        closeDialog("Incorrect email or password.", "OK");
        assertTrue(onRender(Main::getCurrentScreen) instanceof LoginScreen);

        // An account without a study mode goes to the welcome screen: with the welcome message
        // the first time, straight to the study modes once it has spent time in the program.
        String fresh = newEmail();
        // Creating the account directly signs it in and lands on the welcome screen.
        run(() -> RestClient.createUser(fresh, Main.generatePasswordHash(PASSWORD)));
        waitForScreen(WelcomeScreen.class);
        signOut();
        fill(fresh, PASSWORD);
        click("Log In");
        waitForScreen(WelcomeScreen.class);
        assertTrue(shows("Let's go!"));
        signOut();
        backend.user(fresh).misatoTime = 120;
        fill(fresh, PASSWORD);
        click("Log In");
        waitForScreen(WelcomeScreen.class);
        waitForText("Study Mode");
        assertFalse(shows("Let's go!"));
    }

    @Test
    void signUpCreatesAccountAndLogsIn() throws Exception {
        click("Create new account");
        String email = newEmail();
        fill(email, PASSWORD, PASSWORD);
        click("Sign Up");
        waitForScreen(WelcomeScreen.class);
        // The backend stores exactly the hash the client computes from the password.
        assertEquals(Main.generatePasswordHash(PASSWORD), backend.user(email).password);
        assertEquals(email, onRender(Main::getUserEmail));
        for (String endpoint : new String[]{"register", "login"})   // credentials go in the body, not the URL
            assertEquals("null", backend.queries.get("/api/v1/" + endpoint));
    }

    @Test
    void signUpChecksPasswordsAndServerAnswers() throws Exception {
        String taken = freshUser();
        signOut();
        click("Create new account");
        String email = newEmail();

        fill(email, PASSWORD, PASSWORD + "x");
        click("Sign Up");
        closeDialog("Passwords don't match.", "OK");
        // A mismatch clears both password fields but keeps the email.
        assertEquals("", fields().get(1).getText());
        assertEquals("", fields().get(2).getText());

        // Refused in turn: letters only, digits only, five characters and 33 characters; none of
        // them creates an account.
        for (String weak : new String[]{"abcdef", "123456", "abc12", "a1" + "x".repeat(31)}) {
            fill(email, weak, weak);
            click("Sign Up");
            closeDialog("6-32 characters\nAt least 1 letter\nAt least 1 number", "OK");
        }
        assertNull(backend.user(email));

        fill(taken, PASSWORD, PASSWORD);
        click("Sign Up");
        closeDialog("Sorry, this email is already taken.", "OK");

        fill("not-an-email", PASSWORD, PASSWORD);
        click("Sign Up");
        closeDialog("Not a valid email address.", "OK");
        assertTrue(onRender(Main::getCurrentScreen) instanceof LoginScreen);
    }

    @Test
    void forgotPasswordSendsMailOrRefusesUnknownEmail() throws Exception {
        String email = freshUser();
        signOut();
        click("Forgot password?");
        waitForText("Password Recovery");
        fill(email);
        click("Confirm");
        waitForText("Email sent!");
        // The confirmation names the address the mail went to.
        assertTrue(shows(email));
        click("OK");
        waitForScreen(LoginScreen.class);

        click("Forgot password?");
        waitForText("Password Recovery");
        // A fresh address with no account is refused.
        fill(newEmail());
        click("Confirm");
        closeDialog("Invalid email.", "OK");
        assertTrue(onRender(Main::getCurrentScreen) instanceof LoginScreen);
    }

    @Test
    void infoLinkExplainsEmailAndEyeButtonHidesForm() throws Exception {
        click("Create new account");
        click("(Why is this necessary?)");
        closeDialog("your email address doubles as your username", "OK");

        // The form has one image button; the first tap hides every field and the footer text, and
        // the second brings back the three sign-up fields.
        VisImageButton eye = onRender(() -> find(VisImageButton.class, b -> true));
        run(() -> tap(eye));
        assertEquals(0, fields().size);
        assertFalse(shows("Misato SRS v1.4.9"));
        run(() -> tap(eye));
        assertEquals(3, fields().size);
        assertTrue(shows("Sign Up"));
    }
}
