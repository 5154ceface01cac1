package com.misato.srs.widget;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisTable;
import com.misato.srs.Dialogs;

import static com.misato.srs.Main.*;

/**
 * A UI element sitting on top of the screen.
 */
public abstract class TopMenu {

    public enum StatusIndicator {
        NONE, DOWNLOAD, SOUND
    }

    private VisTable table = new VisTable();
    private VisImageButton btnHome;
    private VisImageButton indicatorLeft;
    private VisImageButton indicatorRight;
    private VisImageButton.VisImageButtonStyle bsDownload;
    private VisImageButton.VisImageButtonStyle bsSound;
    private Actor dummyLeft;
    private Actor dummyRight;

    /**
     * Constructs a new top menu.
     *
     * @param exitButton   Whether an exit button is shown in the left part of the top menu
     */
    public TopMenu(boolean exitButton) {
        this(exitButton, " Dashboard ");
    }

    /**
     * Constructs a new top menu.
     *
     * @param exitButton        Whether an exit button is shown in the left part of the top menu
     * @param homeButtonTooltip What description to show when hovering over the home button
     */
    public TopMenu(boolean exitButton, String homeButtonTooltip) {
        table.align(Align.top);

        // Home Button //__________________________________________________________________________________
        Image imgHome = new Image(getAsset(HOME_BTN_PATH, Texture.class, true));
        Drawable home = imgHome.getDrawable();
        btnHome = new VisImageButton(home, homeButtonTooltip);
        btnHome.getStyle().up = uiSkin.newDrawable("white", TRANSPARENT);
        btnHome.getStyle().over = uiSkin.newDrawable("white", OBJECT_OVER);
        btnHome.getStyle().down = uiSkin.newDrawable("white", OBJECT_PRESSED);

        // Indicator buttons //__________________________________________________________________________________
        Image imgDownload = new Image(getAsset(DOWNLOADING_PATH, Texture.class, true));
        Drawable dDownload = imgDownload.getDrawable();
        // Copying the style of a throwaway button gives each indicator kind its own style object,
        // so the disabled fields set below touch only this style.
        bsDownload = new VisImageButton.VisImageButtonStyle(new VisImageButton(dDownload).getStyle());
        bsDownload.disabled = uiSkin.newDrawable("white", TRANSPARENT);
        // Indicators stay disabled, so this tinted image is what is actually drawn, over a
        // transparent background.
        bsDownload.imageDisabled = uiSkin.newDrawable(dDownload, OBJECT_PRESSED);

        Image imgSound = new Image(getAsset(PLAY_BTN_PATH, Texture.class, true));
        Drawable dSound = imgSound.getDrawable();
        bsSound = new VisImageButton.VisImageButtonStyle(new VisImageButton(dSound).getStyle());
        bsSound.disabled = uiSkin.newDrawable("white", TRANSPARENT);
        bsSound.imageDisabled = uiSkin.newDrawable(dSound, OBJECT_PRESSED);

        indicatorLeft = new VisImageButton(dSound);
        indicatorRight = new VisImageButton(dDownload);
        indicatorLeft.setStyle(bsSound);
        indicatorRight.setStyle(bsDownload);
        // Disabled so the indicators show the tinted disabled image and ignore clicks; they report
        // status and do nothing when pressed.
        indicatorLeft.setDisabled(true);
        indicatorRight.setDisabled(true);
        // Hidden until setIndicatorLeft or setIndicatorRight picks a kind; the cells keep their
        // size, so the home button does not shift.
        indicatorLeft.setVisible(false);
        indicatorRight.setVisible(false);

        // Exit Button //_______________________________________________________________________________
        Image imgSignOut = new Image(getAsset(SIGNOUT_BTN_PATH, Texture.class, true));
        Drawable signOut = imgSignOut.getDrawable();
        VisImageButton btnExit = new VisImageButton(signOut, " Exit ");
        btnExit.getStyle().up = uiSkin.newDrawable("white", TRANSPARENT);
        btnExit.getStyle().over = uiSkin.newDrawable("white", OBJECT_OVER);
        btnExit.getStyle().down = uiSkin.newDrawable("white", OBJECT_PRESSED);


        btnHome.setFocusBorderEnabled(false);
        btnExit.setFocusBorderEnabled(false);

        // Init Table ____________________________________________________________________________________
        VisTable tblMiddle = new VisTable(false);
        // Indicators are 1.5 units square against the 2-unit home button, so they fit inside the
        // 2-unit-high middle row.
        tblMiddle.add(indicatorLeft).size(1.5f * getPPUY()).expandX().fillX().align(Align.left);
        tblMiddle.add(btnHome).size(2 * getPPUY()).expandX().fillX().align(Align.center);
        tblMiddle.add(indicatorRight).size(1.5f * getPPUY()).expandX().fillX().align(Align.right);

        // Empty placeholders hold the side cells. swapLeft and swapRight find their cell by these
        // fields, which always name the actor now in that cell.
        dummyLeft = new Actor();
        dummyRight = new Actor();

        table.align(Align.top);
        // uniform() on both side cells keeps them equal in width, which keeps the middle table
        // centered whatever sits at either side.
        table.add(dummyLeft).expandX().uniform().padLeft(getPPUY());
        table.add(tblMiddle).height(2 * getPPUY()).expandX().fillX().align(Align.center);
        table.add(dummyRight).expandX().uniform().padRight(getPPUY()).row();

        // After this the left cell holds btnExit, which swapLeft replaces.
        if (exitButton) {
            table.getCell(dummyLeft)
                    .setActor(btnExit).size(2 * getPPUY()).expandX().uniform().align(Align.left);
            dummyLeft = btnExit;
        }

        // Listener ____________________________________________________________________________________
        btnHome.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                homeButton();
            }
        });
        btnExit.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                clickExitButton();
            }
        });

        // Sets the first background; it can be called again later to rebuild the background from
        // the current GRAY_DARK.
        invalidateColorScheme();
    }
    public void invalidateColorScheme() {
        table.setBackground(uiSkin.newDrawable("white", GRAY_DARK));

    }

    /** Asks for confirmation and exits the application. */
    public void clickExitButton() {
        // The application exits only if the user confirms. Declining or closing the dialog leaves
        // it running.
        Dialogs.showConfirmDialog(getCurrentStage(), "Exit Misato", "Are you sure you want to quit Misato?", new Dialogs.ConfirmAdapter() {
            @Override
            public void yes() {
                Gdx.app.exit();
            }
        });

    }

    /** @return the table containing the elements of the top menu */
    public VisTable getTable() {
        return table;
    }

    /** @return the {@link VisImageButton} with home image on it. */
    public VisImageButton getHomeButton() {
        return btnHome;
    }

    /**
     * Displays the given actor in the left part of the top bar.
     *
     * @param actor
     *         an actor to replace previous actor
     * @see #swapLeft(Actor, int, float)
     */
    public void swapLeft(Actor actor, int align) {
        // The default height of 2 units matches the home button and the middle row.
        swapLeft(actor, align, 2 * getPPUY());
    }

    /**
     * Displays the given actor in the left part of the top bar.
     *
     * @param actor
     *         an actor to replace previous actor
     * @param height
     *         the height of the actor
     * @see #swapLeft(Actor, int)
     */
    public void swapLeft(Actor actor, int align, float height) {
        // Only height and alignment are set, so size rules already on the cell, such as uniform,
        // stay in place.
        table.getCell(dummyLeft)
                .setActor(actor).height(height).align(align);
        dummyLeft = actor;
    }

    /**
     * Displays the given actor in the right part of the top bar.
     *
     * @param actor
     *         an actor to replace previous actor
     * @param align
     *         actor alignment, {@link Align#center}
     * @see #swapRight(Actor, int, float)
     */
    public void swapRight(Actor actor, int align) {
        // The default height of 2 units matches the home button and the middle row.
        swapRight(actor, align, 2 * getPPUY());
    }

    /**
     * Displays the given actor in the right part of the top bar.
     *
     * @param actor
     *         an actor to replace previous actor
     * @param height
     *         the height of the actor
     * @param align
     *         actor alignment, {@link Align#center}
     */
    public void swapRight(Actor actor, int align, float height) {
        table.getCell(dummyRight)
                .setActor(actor).height(height).align(align);
        dummyRight = actor;
    }

    /**
     * Sets the indicator of the left part of the top menu bar.
     *
     * @param indicator
     *         the type of message that will be displayed in the indicator
     */
    public void setIndicatorLeft(StatusIndicator indicator) {
        // NONE only hides the indicator and keeps the last style, so showing it again without a
        // kind is not possible. A null value throws NullPointerException in the switch.
        if (indicator == StatusIndicator.NONE) indicatorLeft.setVisible(false);
        else {
            switch (indicator) {
                case DOWNLOAD:
                    indicatorLeft.setStyle(bsDownload);
                    break;
                case SOUND:
                    indicatorLeft.setStyle(bsSound);
                    break;
            }
            indicatorLeft.setVisible(true);
        }
    }

    /**
     * Sets the indicator of the right part of the top menu bar.
     *
     * @param indicator
     *         the type of message that will be displayed in the indicator
     */
    public void setIndicatorRight(StatusIndicator indicator) {
        // NONE only hides the indicator and keeps the last style. A null value throws
        // NullPointerException in the switch.
        if (indicator == StatusIndicator.NONE) indicatorRight.setVisible(false);
        else {
            switch (indicator) {
                case DOWNLOAD:
                    indicatorRight.setStyle(bsDownload);
                    break;
                case SOUND:
                    indicatorRight.setStyle(bsSound);
                    break;
            }
            indicatorRight.setVisible(true);
        }

    }


    /** What to do when the home button is clicked. */
    public abstract void homeButton();

}
