/*
 * Starts the desktop build by sizing a square, non-resizable window from the current display mode.
 * It then installs a process-wide handler that logs uncaught throwables and appends them to a
 * file, and hands the configured Main instance to the LWJGL3 backend. The computed window side is
 * also passed to Main, so the window and Main use the same logical size.
 */
package com.misato.srs.desktop;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Graphics;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.glutils.HdpiMode;
import com.badlogic.gdx.utils.TimeUtils;
import com.misato.srs.Main;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

public class DesktopLauncher {

    private static final String WINDOW_TITLE = "Misato SRS";

    public static void main(String[] arg) {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        Graphics.DisplayMode desktopMode = Lwjgl3ApplicationConfiguration.getDisplayMode();
        int desktopWidth = desktopMode.width;
        int desktopHeight = desktopMode.height;
        int appWindowSize;
        // The side is three quarters of the shorter screen edge, divided by 4 before multiplying.
        // For example, 1920x1080 gives (1080/4)*3 = 810 and 1280x1024 gives (1024/4)*3 = 768.
        if(desktopHeight < desktopWidth) {
            appWindowSize = (desktopHeight / 4) * 3;
        }
        else {
            appWindowSize = (desktopWidth / 4) * 3;
        }
        config.setTitle(WINDOW_TITLE);
        config.setWindowedMode(appWindowSize,appWindowSize);
        // Pixels mode makes the backend report sizes and input coordinates in raw pixels rather
        // than logical units.
        config.setHdpiMode(HdpiMode.Pixels);
        config.setResizable(false);
        config.setWindowIcon("icons/16.png","icons/32.png","icons/64.png","icons/128.png","icons/256.png");
        // Every uncaught throwable is logged and its stack trace appended, with a date header, to
        // misato_errlog.txt in the working directory.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable)-> {
            Gdx.app.error("Uncaught error","An error occurred:",throwable);
            FileHandle fh = new FileHandle(System.getProperty("user.dir") + "/misato_errlog.txt");
            StringWriter errors = new StringWriter();
            throwable.printStackTrace(new PrintWriter(errors));
            // Each entry starts with a dashed header line holding the current date, so repeated
            // crashes stay separated in the appended log.
            String stack = "---" + new Date(TimeUtils.millis()) + "---" + "\n" + errors + "\n";
            fh.writeString(stack,true);
        });
        Main main = new Main();
        main.setDesktopWindowedSizeLogical(appWindowSize);
        main.setDesktopSoundStateChecker(new ALStateChecker());
        // This constructor runs the application loop and returns only when the window closes, so
        // everything Main needs must be set before this line.
        new Lwjgl3Application(main,config);
    }
}
