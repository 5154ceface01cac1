/*
 * Tests the Prime screen, opened from the Dashboard with the 5 key: the prices it shows, the
 * payment page each purchase button opens, and what "Verify Prime Status" does with the backend's
 * Prime date. clickOpening puts a proxy in place of Gdx.net while one button is clicked, so the
 * page address can be checked without a browser opening. The first test also checks that a later
 * message's OK only goes back, without verifying the Prime status again.
 */
package com.misato.srs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Net;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import static com.misato.srs.ProgramDriver.*;
import static org.junit.jupiter.api.Assertions.*;

/** Job 52: prices from prime-get, the payment page and "Verify Prime Status". */
class PrimeTest {

    /** Clicks the button and returns the pages the program asked the browser to open meanwhile. */
    private static List<String> clickOpening(String button) throws Exception {
        List<String> opened = new ArrayList<>();
        Net net = Gdx.net;
        // Every Net call except openURI is passed on to the real Net; openURI only records the
        // address and reports success.
        Gdx.net = (Net) Proxy.newProxyInstance(Net.class.getClassLoader(), new Class<?>[]{Net.class}, (proxy, method, args) -> {
            if (!method.getName().equals("openURI")) return method.invoke(net, args);
            opened.add((String) args[0]);
            return true;
        });
        try {
            click(button);
            waitForText("Verify Prime Status");
        } finally {
            // Restored in finally, so a failed click cannot leave the recording proxy in place for
            // later tests.
            Gdx.net = net;
        }
        return opened;
    }

    private static String openPrime() throws Exception {
        String email = SettingsTest.dashboard(3);
        press(Keys.NUM_5);
        waitForScreen(PrimeScreen.class);
        return email;
    }

    @Test
    void pricesAndSubscriptionPageThenNotPrimeYet() throws Exception {
        String email = openPrime();
        assertTrue(shows("Lifetime\n$49.99"));
        List<String> opened = clickOpening("Subscribe\n$4.99/mth");
        assertEquals(1, opened.size());
        // The token-bearing prime-init address must end with lifetime=false for the monthly plan;
        // the lifetime button is checked for lifetime=true.
        assertTrue(opened.get(0).contains("/api/v1/prime-init?token=") && opened.get(0).endsWith("&lifetime=false"), opened.get(0));
        click("Verify Prime Status");
        waitForText("You're not a Prime member yet.");
        click("Yes");
        waitForScreen(Dashboard.class);
        assertFalse(Main.isPrime());
        // a later message's OK goes back, without verifying the Prime status again
        signOut();
        // After the sign-out, the password-recovery dialog's OK must lead back to the login screen
        // and not to a Prime check.
        click("Forgot password?");
        waitForText("Password Recovery");
        LoginTest.fill(email);
        click("Confirm");
        waitForText("Email sent!");
        click("OK");
        waitForScreen(LoginScreen.class);
    }

    @Test
    void verifiedLifetimePrimeShowsMembership() throws Exception {
        String email = openPrime();
        assertTrue(clickOpening("Lifetime\n$49.99").get(0).endsWith("&lifetime=true"));
        // The backend's Prime date is set after the page is opened, so only the verification step
        // can bring the change into the program.
        backend.user(email).primeUntil = LocalDateTime.of(2200, 1, 1, 0, 0);
        click("Verify Prime Status");
        waitForScreen(Dashboard.class);
        assertTrue(Main.isPrime());
        press(Keys.NUM_5);
        waitForText("Never — lifetime membership.");
        assertTrue(shows("coffee"));
        press(Keys.ESCAPE);
        waitForScreen(Dashboard.class);
    }
}
