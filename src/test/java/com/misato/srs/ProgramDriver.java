package com.misato.srs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.badlogic.gdx.graphics.Texture;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.badlogic.gdx.utils.Array;
import com.misato.srs.desktop.DesktopLauncher;
import com.misato.srs.widget.TextField;
import stub.Backend;

import java.net.ServerSocket;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * Test helper: starts the backend replacement and the real program (DesktopLauncher on the LWJGL3
 * backend) once per test run, and drives it on the render thread as a user would.
 */
final class ProgramDriver {

    static Backend backend;
    private static int userCounter;

    private ProgramDriver() {
    }

    /** Starts the backend and the program once, and waits for the login screen. */
    static synchronized void start() throws Exception {
        if (backend != null) {
            return;
        }
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        backend = Backend.start(port);
        System.setProperty("misato.website", "localhost:" + port);
        System.setProperty("misato.protocol", "http");
        Thread program = new Thread(() -> DesktopLauncher.main(new String[0]), "program");
        program.setDaemon(true);
        program.start();
        waitFor(() -> Main.getCurrentScreen() instanceof LoginScreen, 60);
    }

    /** Runs the call on the render thread and returns its result. */
    static <T> T onRender(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        Gdx.app.postRunnable(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    static void run(Runnable runnable) throws Exception {
        onRender(() -> {
            runnable.run();
            return null;
        });
    }

    /** Waits until the condition, checked on the render thread, holds. */
    static void waitFor(Supplier<Boolean> condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (Gdx.app != null && Boolean.TRUE.equals(onRenderQuiet(condition))) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out waiting; screen: " + (Gdx.app == null ? null : onRender(Main::getCurrentScreen))
                + "; texts: " + (Gdx.app == null ? "" : onRender(ProgramDriver::allTexts)));
    }

    private static Boolean onRenderQuiet(Supplier<Boolean> condition) {
        try {
            return onRender(condition::get);
        } catch (Exception e) {
            return false;
        }
    }

    /** Waits until the current screen is of the given class (the screens are singletons). */
    static void waitForScreen(Class<? extends Screen> screen) throws Exception {
        waitFor(() -> screen.isInstance(Main.getCurrentScreen()), 30);
    }

    static void waitForText(String text) throws Exception {
        waitFor(() -> find(Actor.class, a -> text.equals(textOf(a)) || (textOf(a) != null && textOf(a).contains(text))) != null, 30);
    }

    // Finding actors //______________________________________________________________________________

    static String textOf(Actor actor) {
        if (actor instanceof Label) return ((Label) actor).getText().toString();
        if (actor instanceof TextButton) return ((TextButton) actor).getText().toString();
        return null;
    }

    /** Finds a visible actor of the type, dialogs first, then the current screen's stage. */
    static <T extends Actor> T find(Class<T> type, Predicate<T> match) {
        for (Stage stage : new Stage[]{Main.getDialogStage(), Main.getCurrentStage()}) {
            if (stage == null) continue;
            Array<Actor> found = new Array<>();
            collect(stage.getRoot(), found);
            for (int i = found.size - 1; i >= 0; i--) {
                Actor actor = found.get(i);
                if (type.isInstance(actor) && match.test(type.cast(actor))) return type.cast(actor);
            }
        }
        return null;
    }

    private static void collect(Group group, Array<Actor> found) {
        for (Actor actor : group.getChildren()) {
            if (!actor.isVisible()) continue;
            found.add(actor);
            if (actor instanceof Group) collect((Group) actor, found);
        }
    }

    static String allTexts() {
        StringBuilder sb = new StringBuilder();
        for (Stage stage : new Stage[]{Main.getDialogStage(), Main.getCurrentStage()}) {
            if (stage == null) continue;
            Array<Actor> found = new Array<>();
            collect(stage.getRoot(), found);
            for (Actor actor : found) {
                if (actor instanceof Label && textOf(actor).length() > 0) sb.append('|').append(textOf(actor));
            }
        }
        return sb.toString();
    }

    static boolean shows(String text) throws Exception {
        return onRender(() -> find(Actor.class, a -> textOf(a) != null && textOf(a).contains(text)) != null);
    }

    // Acting as the user //__________________________________________________________________________

    /** Clicks the button (or label) whose text is the given one, through its stage's input. */
    static void click(String text) throws Exception {
        Predicate<Actor> button = a -> a.isTouchable() && textOf(a) != null && text.equals(textOf(a).trim());
        waitFor(() -> find(Actor.class, button) != null, 30);
        run(() -> tap(find(Actor.class, button)));
    }

    /** Taps the image button that shows the given texture. */
    static void tapIcon(String texture) throws Exception {
        run(() -> tap(find(VisImageButton.class, b -> b.getStyle().imageUp instanceof TextureRegionDrawable
                && ((TextureRegionDrawable) b.getStyle().imageUp).getRegion().getTexture() == Main.getAsset(texture, Texture.class, true))));
    }

    static void tap(Actor actor) {
        Stage stage = actor.getStage();
        Vector2 point = actor.localToStageCoordinates(new Vector2(actor.getWidth() / 2, actor.getHeight() / 2));
        stage.stageToScreenCoordinates(point);
        stage.touchDown((int) point.x, (int) point.y, 0, Input.Buttons.LEFT);
        stage.touchUp((int) point.x, (int) point.y, 0, Input.Buttons.LEFT);
    }

    /** Types into a text field: focuses it and sends each character as a key typed. */
    static void type(TextField field, String text) throws Exception {
        run(() -> {
            Stage stage = field.getStage();
            stage.setKeyboardFocus(field);
            for (char c : text.toCharArray()) {
                stage.keyTyped(c);
            }
        });
    }

    /** Presses and releases a key on whatever takes the input. */
    static void press(int keycode) throws Exception {
        run(() -> {
            Gdx.input.getInputProcessor().keyDown(keycode);
            Gdx.input.getInputProcessor().keyUp(keycode);
        });
    }

    /** The visible text fields of the current screen or dialog, in stage order. */
    static Array<TextField> fields() throws Exception {
        return onRender(() -> {
            Array<TextField> fields = new Array<>();
            for (Stage stage : new Stage[]{Main.getCurrentStage()}) {
                Array<Actor> found = new Array<>();
                collect(stage.getRoot(), found);
                for (Actor actor : found) if (actor instanceof TextField) fields.add((TextField) actor);
            }
            return fields;
        });
    }

    // Accounts //____________________________________________________________________________________

    static String newEmail() {
        return "user" + System.nanoTime() + "-" + (++userCounter) + "@mail.example";
    }

    static final String PASSWORD = "abc123";

    /** Closes any open dialog and signs out, leaving the login screen. */
    static void signOut() throws Exception {
        start();
        // A request still in flight would bring its screen back after the sign-out.
        Thread.sleep(500);
        waitFor(() -> !(Main.getCurrentScreen() instanceof LoadingScreen), 30);
        run(() -> {
            Main.getDialogStage().clear();
            if (!(Main.getCurrentScreen() instanceof LoginScreen)) LoginScreen.logOut();
        });
        waitFor(() -> Main.getCurrentScreen() instanceof LoginScreen && Gdx.input.getInputProcessor() == Main.getCurrentStage(), 30);
    }

    /**
     * Signs a new user up as the login and welcome screens do (register, automatic login, study
     * mode) and waits for the Dashboard. Returns the user's e-mail.
     */
    static String signUpToDashboard(int studyMode) throws Exception {
        signOut();
        String email = newEmail();
        run(() -> RestClient.createUser(email, Main.generatePasswordHash(PASSWORD)));
        waitForScreen(WelcomeScreen.class);
        run(() -> RestClient.updateStudyMode(studyMode, false, false, true));
        // The Dashboard may load twice; it is settled once it stays up and takes the input.
        for (int steady = 0; steady < 3; steady++) {
            Thread.sleep(400);
            waitFor(() -> Main.getCurrentScreen() instanceof Dashboard && Gdx.input.getInputProcessor() == Main.getCurrentStage(), 30);
        }
        return email;
    }
}
