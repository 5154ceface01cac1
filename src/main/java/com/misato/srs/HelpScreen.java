/*
 * Builds the help landing screen: an about block with links, then one button per knowledge-base
 * group, all inside a vertical scroll pane under a top menu. Clicking a group builds a Part screen
 * listing that group's questions as toggle buttons, each expanding a collapsible answer. The
 * parent and the open Part pass control back and forth through Main.setNewScreen, and the parent
 * holds the latest Part in a shared field so it can dispose it when it is replaced or when the
 * parent itself is disposed. Back or Escape returns from a Part to this screen, and from this
 * screen to the dashboard.
 */
package com.misato.srs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Cursor;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScalingViewport;
import com.kotcrab.vis.ui.widget.LinkLabel;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.CollapsibleWidget;
import com.misato.srs.widget.TopMenu;

public class HelpScreen implements Screen {

    /**
     * Anonymous listeners below need the enclosing screen, where a bare this would refer to the
     * listener object.
     */
    private HelpScreen helpScreen = this;

    /**
     * The viewport has no scaling and uses the window size at construction, so every width below
     * is a fixed fraction of that size.
     */
    private Stage stage = new Stage(new ScalingViewport(Scaling.none, Gdx.graphics.getWidth(), Gdx.graphics.getHeight()));
    private VisTable tblMain = new VisTable(false);
    /**
     * The most recently opened group screen, or null before the first group button is clicked.
     */
    private Part part;

    /**
     * kb must hold an "updated" string and, at child index 1, the list of groups passed to
     * createButtons.
     */
    HelpScreen(JsonValue kb) {
        TopMenu topMenu = new TopMenu(false) {
            public void homeButton() {
                Dashboard.showOnScreen();
            }
        };

        // One vertical pixels-per-unit step, used as the base for padding; for example 0.5f *
        // space is half a step.
        float space = Main.getPPUY();

        VisLabel lAboutVersion = new VisLabel("Misato SRS v1.4.9 (Nov. 20 2025)", Main.labelStyleX1);
        VisLabel lLastUpdated = new VisLabel("KB last updated: " + kb.getString("updated"), Main.labelStyleX0p5);

        LinkLabel llWebsite = new LinkLabel("Visit the Website", RestClient.getWebsite());

        LinkLabel llSupport = new LinkLabel("Support Misato", "");
        LinkLabel llContact = new LinkLabel("Contact the Developer", "");

        // Setting a listener makes the link run this navigation. The cursor is then reset to the
        // arrow so the hover cursor from the link does not stay once the screen changes.
        llSupport.setListener(new LinkLabel.LinkLabelListener() {
            public void clicked(String url) {
                PrimeScreen.init();
                Gdx.graphics.setSystemCursor(Cursor.SystemCursor.Arrow);
            }
        });

        llContact.setListener(new LinkLabel.LinkLabelListener() {
            public void clicked(String url) {
                Main.setNewScreen(new ContactScreen(helpScreen));
                Gdx.graphics.setSystemCursor(Cursor.SystemCursor.Arrow);
            }
        });

        VisTable tblAboutChild1 = new VisTable(false);
        tblAboutChild1.add(lAboutVersion).expandX().padBottom(0.5f * space).row();
        tblAboutChild1.add(llSupport).expandX().row();
        tblAboutChild1.add(llWebsite).expandX().padBottom(0.5f * space).row();
        tblAboutChild1.add(llContact).expandX().row();

        VisTable tblGroups = new VisTable(false);

        // Child 1 of kb is the group list; each of its children becomes one button.
        tblGroups.add(createButtons(kb.get(1))).row();
        // expandY with bottom alignment pushes the update date to the bottom of the space left
        // below the buttons.
        tblGroups.add(lLastUpdated).expandY().align(Align.bottom);

        VisTable tblLandingPage = new VisTable(false);
        tblLandingPage.align(Align.top);

        // Content uses 95% of the world width, leaving a margin, while the separator below spans
        // the full width.
        tblLandingPage.add(tblAboutChild1).width(stage.getViewport().getWorldWidth() * 0.95f).row();
        tblLandingPage.addSeparator().width(stage.getViewport().getWorldWidth()).padTop(0.5f * space).padBottom(0.5f * space);

        tblLandingPage.add(new VisLabel("Knowledge Base", Main.labelStyleX2)).padBottom(space).row();
        tblLandingPage.add(tblGroups).width(stage.getViewport().getWorldWidth() * 0.95f).expandY().fillY().padBottom(0.5f * space).row();

        VisScrollPane spAbout = new VisScrollPane(tblLandingPage);
        // Horizontal scrolling is disabled, so the pane only scrolls vertically through the about
        // block and the group list.
        spAbout.setScrollingDisabled(true, false);
        spAbout.setFadeScrollBars(false);

        tblMain.setFillParent(true);
        tblMain.align(Align.top);
        tblMain.add(topMenu.getTable()).padBottom(Main.getPPUY()).width(stage.getViewport().getWorldWidth()).row();
        tblMain.add(spAbout).width(stage.getViewport().getWorldWidth()).expandY().fillY().row();

        // Both the Android Back key and desktop Escape go to the dashboard. Returning true marks
        // every key release as handled, not only these two.
        stage.addListener(new ClickListener() {
            public boolean keyUp(InputEvent event, int keycode) {
                if ((keycode == Input.Keys.BACK) || (keycode == Input.Keys.ESCAPE)) {
                    Dashboard.showOnScreen();
                }
                return true;
            }
        });

        stage.addActor(tblMain);
    }

    /**
     * Returns a one-column table with a full-width button for each child of kb, labelled with the
     * child's name. An empty kb gives an empty table.
     */
    private VisTable createButtons(JsonValue kb) {
        VisTable table = new VisTable(false);

        for (int i = 0; i < kb.size; i++) {
            final JsonValue group = kb.get(i);
            VisTextButton tb = new VisTextButton(group.name, Main.btnStyleX1);

            tb.addListener(new ClickListener() {
                public void clicked(InputEvent event, float x, float y) {
                    // A new Part is built on each click, so its content always reflects this
                    // group; the one it replaces is disposed.
                    if (part != null) part.dispose();
                    // The assignment stores the new Part in the shared field before it is shown,
                    // so a later click or dispose can find it.
                    Main.setNewScreen(part = new Part(helpScreen, group));
                }
            });

            table.add(tb).expandX().fillX().padBottom(Main.getPPUY() * 0.5f).row();
        }

        return table;
    }

    /**
     * Input is routed to this stage each time the screen is shown again, for example when a Part
     * returns to it.
     */
    public void show() {
        Gdx.input.setInputProcessor(stage);
        Main.setCurrentStage(stage);
    }

    public void render(float delta) {
        Gdx.gl.glClearColor(Main.UI_BG.r, Main.UI_BG.g, Main.UI_BG.b, Main.UI_BG.a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        stage.act(delta);
        stage.draw();
    }

    /**
     * Layout is not rebuilt on resize; sizes stay as computed from the window at construction.
     */
    public void resize(int width, int height) { }
    public void pause() { }
    public void resume() { }
    public void hide() { }
    /**
     * Disposes the open Part first, since only this field refers to it.
     */
    public void dispose() {
        if (part != null) part.dispose();
        stage.dispose();
    }

    /**
     * Shows the questions and answers of one group on its own stage. Its home button and its
     * Back/Escape handler both return to the parent screen.
     */
    private class Part implements Screen {

        Stage stage = new Stage(new ScalingViewport(Scaling.none, Gdx.graphics.getWidth(), Gdx.graphics.getHeight()));
        VisTable tblMain = new VisTable(false);

        /**
         * kb is one group. Each child's name is a question and its string value is the answer
         * text, with an optional [CONTACT] marker.
         */
        Part(final HelpScreen parent, JsonValue kb) {
            TopMenu topMenu = new TopMenu(false, " Knowledge Base Overview ") {
                public void homeButton() {
                    Main.setNewScreen(parent);
                }
            };

            // The copy constructor gives a separate style object built from the skin's "toggle"
            // style, so the drawable and colour changes below apply only to these question
            // buttons.
            VisTextButton.VisTextButtonStyle tbStyle = new VisTextButton.VisTextButtonStyle((VisTextButton.VisTextButtonStyle) new VisTextButton("", "toggle").getStyle());
                tbStyle.up = Main.uiSkin.newDrawable("white", Main.OBJECT_BG);
                tbStyle.over = Main.uiSkin.newDrawable("white", Main.OBJECT_OVER);
                tbStyle.down = Main.uiSkin.newDrawable("white", Main.OBJECT_PRESSED);
                tbStyle.disabled = tbStyle.up;
                tbStyle.fontColor = Main.FONT;

            VisTable tblContent = new VisTable(false);
            tblContent.align(Align.top);
            tblContent.add(new VisLabel("Q&A - " + kb.name, Main.labelStyleX1)).padTop(Main.getPPUY()).row();

            for (int i = 0; i < kb.size; i++) {
                VisTable tblAnswer = new VisTable(false);
                tblAnswer.setBackground(Main.uiSkin.newDrawable("white", Main.OBJECT_OVER));
                // The marker is removed from the shown text, but the original string is checked
                // again below to decide whether to add a contact link.
                VisLabel lAnswer = new VisLabel(kb.getString(i).replace("[CONTACT]", ""), Main.labelStyleX1);
                lAnswer.setWrap(true);

                // Each row is 90% wide with 2.5% padding on each side, 0.95 of the world width in
                // total, matching the width of the collapsible widget that holds it.
                tblAnswer.defaults().width(stage.getViewport().getWorldWidth() * 0.9f).padLeft(
                        stage.getViewport().getWorldWidth() * 0.025f).padRight(stage.getViewport().getWorldWidth() * 0.025f).row();
                tblAnswer.add().padTop(Main.getPPUY() * 0.5f).row();

                // An answer that was only the marker, such as "[CONTACT]", leaves an empty label,
                // which is skipped so only the contact link appears.
                if (!lAnswer.getText().toString().trim().equals("")) {
                    tblAnswer.add(lAnswer).row();
                }

                if (kb.getString(i).contains("[CONTACT]")) {
                    LinkLabel llContact = new LinkLabel("Contact the Developer", "");

                    llContact.setListener(new LinkLabel.LinkLabelListener() {
                        public void clicked(String url) {
                            Main.setNewScreen(new ContactScreen(helpScreen));
                            Gdx.graphics.setSystemCursor(Cursor.SystemCursor.Arrow);
                        }
                    });

                    tblAnswer.add(llContact).align(Align.left).row();
                }

                tblAnswer.add().padBottom(Main.getPPUY() * 0.5f);

                final CollapsibleWidget widget = new CollapsibleWidget(tblAnswer);
                // Answers start collapsed, and the false argument skips the collapse animation on
                // first layout.
                widget.setCollapsed(true, false);

                // Clicking the question toggles its collapsed answer
                final VisTextButton tbQuestion = new VisTextButton(kb.get(i).name, tbStyle);
                tbQuestion.setFocusBorderEnabled(false);
                tbQuestion.setChecked(false);
                // The fixed label width lets long questions wrap inside the button instead of
                // widening it.
                tbQuestion.getLabelCell().width(stage.getViewport().getWorldWidth() * 0.9f);
                tbQuestion.getLabel().setWrap(true);
                tbQuestion.getLabel().setAlignment(Align.left);
                tbQuestion.invalidate();

                // Each click toggles the button's checked state and fires a change event, which
                // flips the answer's collapsed state, so repeated clicks open and close it.
                tbQuestion.addListener(new ChangeListener() {
                    public void changed (ChangeEvent event, Actor actor) {
                        widget.setCollapsed(!widget.isCollapsed());
                    }
                });

                // An empty spacer cell adds one step of gap above each question.
                tblContent.add().padTop(Main.getPPUY()).row();
                tblContent.add(tbQuestion).width(stage.getViewport().getWorldWidth() * 0.95f).expandX().fillX().row();
                tblContent.add(widget).width(stage.getViewport().getWorldWidth() * 0.95f).expandX().fillX().row();
            }

            VisScrollPane spAbout = new VisScrollPane(tblContent);
            spAbout.setScrollingDisabled(true, false);
            spAbout.setFadeScrollBars(false);

            tblMain.setFillParent(true);
            tblMain.align(Align.top);
            tblMain.add(topMenu.getTable()).width(stage.getViewport().getWorldWidth()).row();
            tblMain.add(spAbout).width(stage.getViewport().getWorldWidth()).expandY().fillY().row();

            // Back or Escape leaves the parent's part field as is; the parent disposes this Part
            // on the next group click or when it is itself disposed.
            stage.addListener(new ClickListener() {
                public boolean keyUp(InputEvent event, int keycode) {
                    if ((keycode == Input.Keys.BACK) || (keycode == Input.Keys.ESCAPE)) {
                        Main.setNewScreen(parent);
                    }
                    return true;
                }
            });

            stage.addActor(tblMain);
        }

        public void show() {
            Gdx.input.setInputProcessor(stage);
            Main.setCurrentStage(stage);
        }

        public void render(float delta) {
            Gdx.gl.glClearColor(Main.UI_BG.r, Main.UI_BG.g, Main.UI_BG.b, Main.UI_BG.a);
            Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

            stage.act(delta);
            stage.draw();
        }

        public void resize(int width, int height) { }
        public void pause() { }
        public void resume() { }
        public void hide() { }
        /**
         * Only this screen's own stage is released; parent is left alone.
         */
        public void dispose() { stage.dispose(); }
    }
}
