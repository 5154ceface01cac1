package com.misato.srs;

import org.junit.jupiter.api.Test;
import static com.misato.srs.ProgramDriver.*;

class ZzProbeHelperTest {
    @Test
    void probe() throws Exception {
        start();
        String email = signUpToDashboard(3);
        Thread.sleep(1500);
        System.out.println("PROBE dash: " + onRender(ProgramDriver::allTexts));
        press(com.badlogic.gdx.Input.Keys.NUM_4);
        waitForScreen(ProgressScreen.class);
        Thread.sleep(2000);
        System.out.println("PROBE progress: " + onRender(ProgramDriver::allTexts));
        press(com.badlogic.gdx.Input.Keys.ESCAPE);
        waitForScreen(Dashboard.class);
        press(com.badlogic.gdx.Input.Keys.NUM_6);
        waitForScreen(SettingsScreen.class);
        Thread.sleep(1000);
        System.out.println("PROBE settings: " + onRender(ProgramDriver::allTexts));
        System.out.println("PROBE user: " + backend.user(email).hints + " q=" + backend.user(email).queue);
    }
}
