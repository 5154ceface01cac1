/*
 * Tests the Progress screen's statistics, which come from the backend's progression details. One
 * test gives word 1 some review counts and the user some study and review time; the other uses a
 * fresh account. openProgress presses 4 on the Dashboard, then waits for a "Member since" line
 * with today's date, which a new account shows once its data has arrived.
 */
package com.misato.srs;

import com.badlogic.gdx.Input.Keys;
import org.junit.jupiter.api.Test;
import stub.User;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static com.misato.srs.ProgramDriver.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Job 43: the statistics of the Progress screen, from progression-details. */
class ProgressTest {

    private static void openProgress() throws Exception {
        press(Keys.NUM_4);
        waitForScreen(ProgressScreen.class);
        waitForText("Member since: " + new SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH).format(new Date()));
    }

    @Test
    void showsStatisticsFromProgressionDetails() throws Exception {
        String email = SettingsTest.dashboard(3);
        User u = backend.user(email);
        u.includeWK = true; // N5 then holds 13 learnable words (ids 1-11, 14, 15)
        User.Progress p = new User.Progress();
        p.level[0] = 1;
        p.reviewed[0] = 2;
        p.reviewed[1] = 1;
        p.correct[0] = 1;
        p.correct[1] = 1;
        u.progress.put(1, p);
        u.studyTime = 3725;
        u.reviewTime = 150;
        openProgress();
        assertTrue(shows("Study Mode Progress (7%)"));
        // Reviews add up to 2 + 1 = 3 and correct answers to 1 + 1 = 2, so 2/3 is about 66.7%,
        // which is shown as 66%.
        assertTrue(shows("You've got 66% of your reviews right!"));
        // 3725 seconds is 1 h 2 min 5 s, shown as 1h 2m; the 150 seconds of review time are 2.5
        // minutes, shown as 2min.
        assertTrue(shows("1h 2m"));
        assertTrue(shows("2min"));
        assertTrue(shows("Next daily reset: "));
        press(Keys.ESCAPE);
        waitForScreen(Dashboard.class);
    }

    @Test
    void freshAccountShowsFullScoreAndNoTime() throws Exception {
        SettingsTest.dashboard(3);
        openProgress();
        // An account with no reviews shows 100%, and its zero time shows as <1min.
        assertTrue(shows("You've got 100% of your reviews right!"));
        assertTrue(shows("<1min"));
        assertTrue(shows("0 Days"));
        press(Keys.ESCAPE);
        waitForScreen(Dashboard.class);
    }
}
