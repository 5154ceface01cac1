/*
 * Presents one full-screen message screen for plain notices, system notifications, a network-retry
 * prompt and update offers, all driven through static methods on the single instance the
 * constructor records. Each static entry point rewrites the shared widgets' text and visibility
 * and the confirm button's click listener, saves the current screen as the return target, then
 * switches Main to this screen. A click on the confirm button first runs clearListeners, which
 * restores the default "OK" button that returns to the saved screen, and then performs that
 * listener's own action. An InfoScreen must be constructed before any static method runs, since
 * each one dereferences the stored instance.
 */
package com.misato.srs;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScalingViewport;
import com.kotcrab.vis.ui.widget.LinkLabel;
import com.kotcrab.vis.ui.widget.ScrollableTextArea;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisTextField;

class InfoScreen implements Screen {
    private Stage stage;

    private VisLabel title;
    private VisLabel message;
    private VisScrollPane spChangelog;
    private ScrollableTextArea taChangelog;
    private LinkLabel webLink;
    private VisTextButton btnConfirm;
    private VisTextButton btnConfirm2;

    private final String downloadLink = "https://app-site.example/download";
    /**
     * Opened by updateNowListener on Android just before the app exits; downloadLink plays the
     * same role on desktop.
     */
    private final String googlePlayLink = "https://play.google.com/store/apps/details?id=com.misato.srs";
    private ClickListener standardListener;
    private ClickListener systemNotificationListener;
    private ClickListener updateNowListener;
    private ClickListener updateLaterListener;
    private ClickListener retryListener;
    /**
     * Listener supplied by a caller of showInfoMessage; while non-null, the next static show call
     * runs clearListeners first so this listener is detached.
     */
    private ClickListener infoListener;

    /**
     * The most recently constructed instance, which every static method edits and hands to
     * Main.setNewScreen.
     */
    private static InfoScreen infoScreen;
    /**
     * Screen that standardListener returns to; each show call overwrites it with Main's current
     * screen.
     */
    private Screen parentScreen;
    private String latestVersion;

    /**
     * Saved by showSystemNotification and passed to Main.launchApp when that notification is
     * confirmed.
     */
    private boolean isKillSwitch;

    InfoScreen() {
        infoScreen = this;
        // With Scaling.none the world size equals the window size at construction, so one world
        // unit is one pixel; for a 1080-pixel-wide window the 95% widths below come to 1026.
        stage = new Stage(new ScalingViewport(Scaling.none, Gdx.graphics.getWidth(), Gdx.graphics.getHeight()));

        VisTable table = new VisTable();
        // The style is built from Main.taStyle as its own object, and invalidateUI rebuilds it the
        // same way.
        taChangelog = new ScrollableTextArea("N/A", new VisTextField.VisTextFieldStyle(Main.taStyle));
        title = new VisLabel("", Main.labelStyleX2);
        message = new VisLabel("", Main.labelStyleX1);
        webLink = new LinkLabel("", "");
        btnConfirm = new VisTextButton("OK", Main.btnStyleX1p25);
        btnConfirm2 = new VisTextButton("", Main.btnStyleX1p25);

        // Width is set before createCompatibleScrollPane so the pane is built around a text area
        // already laid out at 95% of the world width.
        taChangelog.setWidth(stage.getViewport().getWorldWidth() * 0.95f);

        spChangelog = (VisScrollPane) taChangelog.createCompatibleScrollPane();
        spChangelog.setFadeScrollBars(false);
        spChangelog.setFlickScroll(true);

        title.setAlignment(Align.center);
        message.setAlignment(Align.center);
        webLink.setAlignment(Align.center);
        message.setWrap(true);
        // Only a non-forced update notification makes this second button visible; clearListeners
        // hides it again.
        btnConfirm2.setVisible(false);
        // Disabled so the changelog can be scrolled but not edited.
        taChangelog.setDisabled(true);

        createListeners();
        // The default action: return to parentScreen.
        btnConfirm.addListener(standardListener);

        // Add actors to table
        table.setFillParent(true);
        table.align(Align.top);
        table.add(title).width(stage.getViewport().getWorldWidth() * 0.95f).row();                          // Row 1
        table.addSeparator().width(stage.getViewport().getWorldWidth());                                                      // Row 2
        table.add(message).width(stage.getViewport().getWorldWidth() * 0.95f).padTop(Main.getPPUY()).row(); // Row 3
        table.add(webLink).padTop(Main.getPPUY()).row();                                                    // Row 4
        // A preferred height of 0 combined with expand and fill makes the changelog take whatever
        // vertical space the other rows leave, so long changelogs scroll instead of pushing the
        // buttons off screen.
        table.add(spChangelog).width(stage.getViewport().getWorldWidth() * 0.95f).expand().fill().height(0).padBottom(3 * Main.getPPUY()).row();   // Row 5
        table.add(btnConfirm2).width(stage.getViewport().getWorldWidth() * 0.95f).align(Align.bottom).padBottom(Main.getPPUY()).row() ;                    // Row 6
        table.add(btnConfirm).width(stage.getViewport().getWorldWidth() * 0.95f).align(Align.bottom).padBottom(Main.getPPUY()).row() ;                     // Row 7
        stage.addActor(table);
    }

    /**
     * Reapplies the current values of Main's style fields to every widget, so each message is
     * drawn with whatever styles Main holds at that moment; the link label receives a fresh
     * default LinkLabel style.
     */
    private void invalidateUI() {
        // Invalidate all styles
        taChangelog.setStyle(new VisTextField.VisTextFieldStyle(Main.taStyle));
        title.setStyle(Main.labelStyleX2);
        message.setStyle(Main.labelStyleX1);
        webLink.setStyle(new LinkLabel("", "").getStyle());
        btnConfirm.setStyle(Main.btnStyleX1p25);
        btnConfirm2.setStyle(Main.btnStyleX1p25);
    }

    @Override
    public void show() {
        // Input must be routed to this stage, or the buttons receive no clicks while the screen is
        // shown.
        Gdx.input.setInputProcessor(stage);
        Main.setCurrentStage(stage);
        btnConfirm.focusGained();
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(Main.UI_BG.r, Main.UI_BG.g, Main.UI_BG.b, Main.UI_BG.a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        stage.act(delta);
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // The true flag recenters the camera, keeping the top-aligned table anchored to the new
        // window size.
        stage.getViewport().update(width, height, true);
    }

    @Override
    public void pause() {

    }

    @Override
    public void resume() {

    }

    @Override
    public void hide() {

    }

    @Override
    public void dispose() {

    }

    // Helper functions
    private void createListeners() {
        standardListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Resetting comes first so that, on any later visit, the button again shows "OK"
                // and carries only standardListener.
                clearListeners();
                Main.setNewScreen(parentScreen);
            }
        };

        systemNotificationListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                clearListeners();
                Main.launchApp(isKillSwitch);
            }
        };

        updateNowListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                clearListeners();
                // On application types other than Android and Desktop nothing is opened, and the
                // click only resets the button to the standard "OK" state while this screen stays
                // shown.
                if (Gdx.app.getType() == Application.ApplicationType.Android) {
                    Gdx.net.openURI(googlePlayLink);
                    Gdx.app.exit();
                } else if (Gdx.app.getType() == Application.ApplicationType.Desktop) {
                    Gdx.net.openURI(downloadLink);
                    Gdx.app.exit();
                }
            }
        };

        updateLaterListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                clearListeners();
                RestClient.checkSystemNotification(); // Continue to check for system notifications
            }
        };

        retryListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                clearListeners();
                RestClient.checkUpdates();
            }
        };
    }

    /**
     * Detaches every action listener from both buttons, then puts back exactly one
     * standardListener with "OK" text and hides btnConfirm2. Because the standard listener is
     * removed before it is re-added, it is never attached twice.
     */
    private void clearListeners() {
        // Remove all listeners
        btnConfirm.removeListener(standardListener);
        btnConfirm.removeListener(systemNotificationListener);
        btnConfirm.removeListener(updateNowListener);
        btnConfirm.removeListener(updateLaterListener);
        btnConfirm.removeListener(retryListener);
        if (infoListener != null) btnConfirm.removeListener(infoListener);
        infoListener = null;

        // Restore default listener and button text
        btnConfirm.addListener(standardListener);
        btnConfirm.setText("OK");

        // Clear and hide this button
        btnConfirm2.removeListener(standardListener);
        btnConfirm2.removeListener(systemNotificationListener);
        btnConfirm2.removeListener(updateNowListener);
        btnConfirm2.removeListener(updateLaterListener);
        btnConfirm2.setVisible(false);
    }

    /**
     * The caller's listener replaces the standard action; like the other listeners it should
     * expect clearListeners to run on the next show call, not on its own click.
     */
    static void showInfoMessage(String title, String message, String buttonText, ClickListener listener) {
        if (infoScreen.infoListener != null) infoScreen.clearListeners();
        Screen curScreen = Main.getCurrentScreen();
        // Either branch leaves parentScreen equal to the current screen.
        if (curScreen != infoScreen.parentScreen) { infoScreen.parentScreen = curScreen; } // Remember the screen to return to
        infoScreen.invalidateUI();

        // Set new content
        infoScreen.title.setText(title);
        infoScreen.message.setText(message);
        infoScreen.btnConfirm.setText(buttonText);
        // The given listener takes the standard one's place alone; the next message's reset
        // removes it again.
        infoScreen.btnConfirm.removeListener(infoScreen.standardListener);
        infoScreen.infoListener = listener;
        infoScreen.btnConfirm.addListener(listener);

        // Set the rest of the components
        infoScreen.webLink.setVisible(false);
        infoScreen.taChangelog.setVisible(false);

        Main.setNewScreen(infoScreen);
    }

    static void showOkMessage(String title, String message) {
        // Shows no link and leaves the changelog area visible, which is what
        // showUpdateNotification relies on.
        showOkMessage(title, message, null, null, false, false);
    }

    static void showOkMessage(String title, String message, boolean taDisabled, boolean buttonDisabled) {
        showOkMessage(title, message, null, null, taDisabled, buttonDisabled);
    }

    static void showOkMessage(String title, String message, String linkText, String linkURL) {
        // A link-bearing message hides the changelog area and keeps the confirm button visible.
        showOkMessage(title, message, linkText, linkURL, true, false);
    }

    /**
     * The link is shown only when both linkText and linkURL are non-null; if either is null the
     * link row is hidden.
     */
    static void showOkMessage(String title, String message, String linkText, String linkURL, boolean taDisabled, boolean buttonDisabled) {
        if (infoScreen.infoListener != null) infoScreen.clearListeners();
        Screen curScreen = Main.getCurrentScreen();
        if (curScreen != infoScreen.parentScreen) { infoScreen.parentScreen = curScreen; } // Remember the screen to return to
        infoScreen.invalidateUI();

        // Set new content
        infoScreen.title.setText(title);
        infoScreen.message.setText(message);
        if (linkText != null && linkURL != null) { // We have text and a URL to display
            infoScreen.webLink.setText(linkText);
            infoScreen.webLink.setUrl(linkURL);
            infoScreen.webLink.setVisible(true);
        } else {
            infoScreen.webLink.setVisible(false);
        }

        if (taDisabled) {
            infoScreen.taChangelog.setVisible(false);
        } else {
            infoScreen.taChangelog.setVisible(true);
        }
        // clearListeners never touches btnConfirm's visibility, so it is set on every call here to
        // keep an earlier hidden button from carrying over.
        if (buttonDisabled) {
            infoScreen.btnConfirm.setVisible(false);
        } else {
            infoScreen.btnConfirm.setVisible(true);
        }

        Main.setNewScreen(infoScreen);
    }

    static void showSystemNotification(String title, String message, String linkText, String linkURL, boolean isKillSwitch) {
        infoScreen.isKillSwitch = isKillSwitch;
        if (infoScreen.infoListener != null) infoScreen.clearListeners();
        // Listeners are swapped before showOkMessage because that method only resets a listener
        // left by showInfoMessage; the flag is later handed to Main.launchApp on confirm.
        infoScreen.btnConfirm.removeListener(infoScreen.standardListener);
        infoScreen.btnConfirm.addListener(infoScreen.systemNotificationListener);

        showOkMessage(title, message, linkText, linkURL);
    }

    static void showNoNetworkNotification() {
        if (infoScreen.infoListener != null) infoScreen.clearListeners();
        infoScreen.btnConfirm.removeListener(infoScreen.standardListener);
        // Confirming runs RestClient.checkUpdates again through retryListener.
        infoScreen.btnConfirm.addListener(infoScreen.retryListener);
        infoScreen.btnConfirm.setText("Retry");

        String title = "Oops";
        String message = "Looks like we couldn't connect to the server. This might be because:\n\n" +
            "1. You're not connected to the internet. Give your network a quick check and try again. " +
            "If you're using a VPN, try disabling it.\n\n" +
            "2. Our servers are having a moment. Sorry about that! " +
            "Please try again in a few minutes.\n\n" +
            "If this keeps happening for a while, feel free to email us at\n[CR]support@app-site.example[].";

        // Passing null link arguments to the four-argument overload hides both the link and the
        // changelog area.
        showOkMessage(title, message, null, null);
    }

    static void showUpdateNotification(String latestVersion, String changelog, boolean isForcedUpdate) {
        infoScreen.latestVersion = latestVersion;
        if (infoScreen.infoListener != null) infoScreen.clearListeners();
        infoScreen.btnConfirm.removeListener(infoScreen.standardListener);
        infoScreen.btnConfirm.addListener(infoScreen.updateNowListener);
        infoScreen.btnConfirm.setText("UPDATE NOW");
        String title = "Update Available";
        String message = "A new version of Misato is available!\n\n" +
                "Latest version: " + latestVersion + "\n" +
                "Your version: " + "1.4.9";
        String appendMessage;
        // A forced update offers only the "UPDATE NOW" button; a non-forced one also shows "Maybe
        // later", which continues to the system-notification check.
        if (isForcedUpdate) {
            appendMessage = "\n\nThis update is required to continue using Misato.";
        } else {
            infoScreen.btnConfirm2.setText("Maybe later");
            infoScreen.btnConfirm2.addListener(infoScreen.updateLaterListener);
            infoScreen.btnConfirm2.setVisible(true);
            appendMessage = "\n\nWe recommend updating to the latest version soon.";
        }
        message += appendMessage;
        infoScreen.taChangelog.setText(changelog);
        // The width is reset before a compatible scroll pane is created around the text area, and
        // that pane then becomes spChangelog's content.
        infoScreen.taChangelog.setWidth(infoScreen.stage.getViewport().getWorldWidth() * 0.95f);
        infoScreen.spChangelog.setActor(infoScreen.taChangelog.createCompatibleScrollPane());

        // The two-argument overload keeps the changelog visible and the confirm button shown; the
        // listeners set above stay attached because infoListener was cleared earlier in this
        // method.
        showOkMessage(title, message);
    }
}
