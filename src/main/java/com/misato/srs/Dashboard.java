/*
 * Builds and runs the main dashboard screen of a libGDX app. It is a Scene2D stage holding a top
 * menu, Study and Review buttons beside counter panels, a review-direction select box and a 3×2
 * grid of navigation buttons, drawn over filled progress rectangles that a ShapeRenderer paints
 * each frame. Progress data comes in through the static setData, which fills the counters and
 * level labels and starts a 10-second refresh cooldown; refreshProgressionData clears that flag
 * and calls RestClient.getProgression, and show or the home button call it again once the cooldown
 * is over. Labels and icon images are free actors that updateActorPositions moves every frame so
 * they sit over the table's buttons. The static methods all work through the one instance stored
 * by the constructor, so a Dashboard must be built before any of them is called.
 */
package com.misato.srs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Cursor;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.ScalingViewport;
import com.kotcrab.vis.ui.util.ToastManager;
import com.kotcrab.vis.ui.widget.LinkLabel;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.toast.Toast;
import com.misato.srs.widget.TopMenu;

public class Dashboard implements Screen {
    /**
     * Set by the constructor. Every static method dereferences it, so calling any of them before
     * construction throws a NullPointerException, and building a second Dashboard silently
     * redirects them all to the new one.
     */
    private static Dashboard dashboard;

    //Models
    private TopMenu topMenu;
    private Stage stage;
    /**
     * Filled rectangles are drawn with this before the stage, so they lie underneath it; the batch
     * below draws the animations after the stage, on top of it.
     */
    private ShapeRenderer renderer;
    private SpriteBatch batch;
    private VisImageButton btnHelp, btnTheme;
    /**
     * btnStudyDisabled and btnReviewDisabled are never enabled; they act as square counter panels,
     * and the Lessons/Reviews labels are laid over them each frame.
     */
    private VisTextButton btnStudy, btnStudyDisabled, btnReview, btnReviewDisabled, btnProgression, btnSettings,
                          btnBrowse, btnAdd, btnPro, btnPractice, btnStar;
    /**
     * Kept as fields, not locals, because setPrimeLayout swaps btnPro between these two styles
     * after construction.
     */
    private VisTextButton.VisTextButtonStyle btnStyle, btnProStyle;
    private VisLabel lLessons, lReviews, lLessonsValue, lReviewsValue, lProgress, lSettings, lBrowse, lAdd, lPro,
                     lPractice, lLevel1, lLevel2, lLevel3, lLevel4, lLevel5, lProgress1, lProgress2, lProgress3,
                     lProgress4, lProgress5;
    /**
     * The item index plus one is the review mode id used by ReviewScreen and RestClient, so the
     * item order in the constructor fixes the ids 1, 2 and 3.
     */
    private VisSelectBox<String> sbReviewMode;

    //Data
    private String nextReviewDue;
    /**
     * Copies of the last values passed to setData; lessonsAvailable comes from StudyScreen rather
     * than from setData's arguments.
     */
    private int lessonsAvailable, reviewsAvailable, lvl1Value, lvl2Value, lvl3Value, lvl4Value, lvl5Value;
    /**
     * Seconds until the next review, or -1 once setData sees reviews waiting; other classes read
     * and write it through the static accessors.
     */
    private long nextReviewDueSeconds;

    //State
    private float rectWidth, rectHeight, leftX, rightX, bottomY, centerY, topY;
    /**
     * isReadyToRefresh is the 10-second cooldown gate, skipNextRefresh lets one show() pass
     * without refreshing after a side trip, and appJustLaunched makes the Prime sale toast appear
     * at most once per instance.
     */
    private boolean isReadyToRefresh = false, skipNextRefresh = false, appJustLaunched = true;

    //Miniature Images
    private Image img, img2, img3, img4, img5, img6;

    /**
     * -1 means no sequence in progress, 0 to 10 count correct steps, and 9001 marks the finished,
     * active state that isKonamiStreakOver9000 checks.
     */
    private int konamiStreak = -1;

    //BEGIN ANIMESSS
    private Animation<TextureRegion> animYellow, animStar;
    /**
     * Besides building the animations, the yellow pair is the exact draw size in render; the
     * star's draw size is recomputed there from PPUY instead.
     */
    private final int animYellowWidth = 400, animYellowHeight = 90, animStarWidth = 500, animStarHeight = 500;
    private float deltaYellow, deltaStar; //the actual render time, required to play the animations
    /**
     * Turned on by the timer two seconds after the sequence completes; render draws the star
     * animation only while it is true.
     */
    private boolean specialButtonEnabled = false;
    //END ANIMESSS

    //BEGIN DASHBOARD BASE

    public Dashboard() {
        //Initialize screen
        dashboard = this;

        //init animations
        animYellow = Main.pngToAnimation(Main.getAsset(Main.YELLOW_PATH, Texture.class, true), animYellowWidth, animYellowHeight, 0.4f);
        // Both animations loop in render by feeding their accumulated time into getKeyFrame; the
        // last argument sets the frame time, 0.4 s for yellow and 0.2 s for the star.
        animStar = Main.pngToAnimation(Main.getAsset(Main.STAR_BTN_PATH, Texture.class, true), animStarWidth, animStarHeight, 0.2f);

        // Scaling.none with the current window size makes one world unit equal one screen pixel,
        // so every size below is in pixels derived from the world width and PPUY.
        stage = new Stage(new ScalingViewport(Scaling.none, Gdx.graphics.getWidth(), Gdx.graphics.getHeight()));
        renderer = new ShapeRenderer();
        batch = new SpriteBatch();

        //Create models
        VisTable table = new VisTable();
        VisTable tblContent = new VisTable(true);
        // These icons are not table cells; they are added straight to the stage and positioned
        // each frame over the grid buttons, untouchable so that taps fall through to the buttons
        // beneath.
        img = new Image(Main.getAsset(Main.PROGRESS_BTN_PATH, Texture.class, true));
        img2 = new Image(Main.getAsset(Main.SETTINGS_BTN_PATH, Texture.class, true));
        img3 = new Image(Main.getAsset(Main.BROWSE_BTN_PATH, Texture.class, true));
        img4 = new Image(Main.getAsset(Main.ADD_BTN_PATH, Texture.class, true));
        img5 = new Image(Main.getAsset(Main.PRO_BTN_PATH, Texture.class, true));
        img6 = new Image(Main.getAsset(Main.PRACTICE_BTN_PATH, Texture.class, true));
        // The labels are also added straight to the stage rather than into the button tables, so
        // the buttons keep empty text and the labels are placed by hand in updateActorPositions.
        lLessons = new VisLabel("Lessons", Main.labelStyleX1_w);
        lReviews = new VisLabel("Reviews", Main.labelStyleX1_w);
        lLessonsValue = new VisLabel("0", Main.labelStyleX2_w);
        lReviewsValue = new VisLabel("0", Main.labelStyleX2_w);
        lProgress = new VisLabel("Progress", Main.labelStyleX0p5_w);
        lSettings = new VisLabel("Settings", Main.labelStyleX0p5_w);
        lBrowse = new VisLabel("Browse", Main.labelStyleX0p5_w);
        lAdd = new VisLabel("Add Vocab", Main.labelStyleX0p5_w);
        lPro = new VisLabel("Go Prime", Main.labelStyleX0p5_w);
        lPractice = new VisLabel("Practice", Main.labelStyleX0p5_w);
        lLevel1 = new VisLabel("Rookie", Main.labelStyleX0p5_w);
        lLevel2 = new VisLabel("Amateur", Main.labelStyleX0p5_w);
        lLevel3 = new VisLabel("Expert", Main.labelStyleX0p5_w);
        lLevel4 = new VisLabel("Master", Main.labelStyleX0p5_w);
        lLevel5 = new VisLabel("Sensei", Main.labelStyleX0p5_w);
        lProgress1 = new VisLabel("0", Main.labelStyleX2_w);
        lProgress2 = new VisLabel("0", Main.labelStyleX2_w);
        lProgress3 = new VisLabel("0", Main.labelStyleX2_w);
        lProgress4 = new VisLabel("0", Main.labelStyleX2_w);
        lProgress5 = new VisLabel("0", Main.labelStyleX2_w);
        // The style is copied from a throwaway default box, so the background and colour
        // assignments further down go to this box's own style object rather than to the default
        // skin style.
        sbReviewMode = new VisSelectBox<>(new SelectBox.SelectBoxStyle(new VisSelectBox().getStyle()));
        // The order matters: show selects index mode-1, and the change listener turns the index
        // back into mode id index+1.
        sbReviewMode.setItems("JP → EN", "EN → JP", "JP ⇄ EN");

        //Set text alignment
        renderer.setAutoShapeType(true);
        lLessons.setAlignment(Align.center);
        lReviews.setAlignment(Align.center);
        lLessonsValue.setAlignment(Align.center);
        lReviewsValue.setAlignment(Align.center);
        lProgress.setAlignment(Align.center);
        lSettings.setAlignment(Align.center);
        lBrowse.setAlignment(Align.center);
        lAdd.setAlignment(Align.center);
        lPro.setAlignment(Align.center);
        lPractice.setAlignment(Align.center);
        sbReviewMode.setAlignment(Align.center);

        //Keep labels from intercepting touches
        lLessons.setTouchable(Touchable.disabled);
        lLessonsValue.setTouchable(Touchable.disabled);
        lProgress.setTouchable(Touchable.disabled);
        lSettings.setTouchable(Touchable.disabled);
        lBrowse.setTouchable(Touchable.disabled);
        lAdd.setTouchable(Touchable.disabled);
        lPro.setTouchable(Touchable.disabled);
        lPractice.setTouchable(Touchable.disabled);

        //Disable mini image buttons
        img.setTouchable(Touchable.disabled);
        img2.setTouchable(Touchable.disabled);
        img3.setTouchable(Touchable.disabled);
        img4.setTouchable(Touchable.disabled);
        img5.setTouchable(Touchable.disabled);
        img6.setTouchable(Touchable.disabled);

        //Button styles. Fall back to vis skin
        VisTextButton.VisTextButtonStyle btnStudyStyle = new VisTextButton.VisTextButtonStyle((VisTextButton.VisTextButtonStyle)new VisTextButton("").getStyle());
        // Each button style is copied from a new default VisTextButton, so the colour changes
        // below stay local to these buttons and leave the shared skin style untouched.
        VisTextButton.VisTextButtonStyle btnReviewStyle = new VisTextButton.VisTextButtonStyle((VisTextButton.VisTextButtonStyle)new VisTextButton("").getStyle());
        VisTextButton.VisTextButtonStyle btnStarStyle = new VisTextButton.VisTextButtonStyle((VisTextButton.VisTextButtonStyle)new VisTextButton("").getStyle());
        btnProStyle = new VisTextButton.VisTextButtonStyle((VisTextButton.VisTextButtonStyle)new VisTextButton("").getStyle());
        btnStyle = new VisTextButton.VisTextButtonStyle((VisTextButton.VisTextButtonStyle)new VisTextButton("").getStyle());
        // Only the shared grid style gets the larger font; the Study, Review, Prime and star
        // styles keep the default font.
        btnStyle.font = Main.getAsset(Main.fontX1, BitmapFont.class, true);

        //Set normal styles
        btnStudyStyle.up = Main.uiSkin.newDrawable("white", Main.STUDY);
        // newDrawable tints the skin's "white" region with the colour, so every button face here
        // is a flat coloured rectangle.
        btnReviewStyle.up = Main.uiSkin.newDrawable("white", Main.REVIEW);
        btnProStyle.up = Main.uiSkin.newDrawable("white", Color.FIREBRICK);
        btnStyle.up = Main.uiSkin.newDrawable("white", Main.FUNCTION);

        //Hover styles
        btnStudyStyle.over = Main.uiSkin.newDrawable("white", Main.STUDY_OVER);
        btnReviewStyle.over = Main.uiSkin.newDrawable("white", Main.REVIEW_OVER);
        btnProStyle.over = Main.uiSkin.newDrawable("white", Main.FUNCTION_OVER);
        btnStyle.over = Main.uiSkin.newDrawable("white", Main.FUNCTION_OVER);

        //Disabled styles
        btnStudyStyle.disabled = Main.uiSkin.newDrawable("white", Main.STUDY_OVER);
        btnReviewStyle.disabled = Main.uiSkin.newDrawable("white", Main.REVIEW_OVER);
        // Study and Review show their status text, such as the next review time, while disabled,
        // so the disabled font colour is kept white to stay readable.
        btnStudyStyle.disabledFontColor = Color.WHITE;
        btnReviewStyle.disabledFontColor = Color.WHITE;

        //Special button styles
        btnStarStyle.up = Main.uiSkin.newDrawable("white", Main.TRANSPARENT);
        // The star button's up and disabled faces are transparent, so only the animation drawn in
        // render shows until it is hovered or pressed.
        btnStarStyle.over = Main.uiSkin.newDrawable("white", Main.OBJECT_OVER);
        btnStarStyle.down = Main.uiSkin.newDrawable("white", Main.OBJECT_PRESSED);
        btnStarStyle.disabled = Main.uiSkin.newDrawable("white", Main.TRANSPARENT);

        // The help icon texture becomes the image drawable of an image button; the string argument
        // is its tooltip text.
        Image imgHelp = new Image(Main.getAsset(Main.HELP_BTN_PATH, Texture.class, true));
        Drawable help = imgHelp.getDrawable();
        btnHelp = new VisImageButton(help, " Knowledge Base ");
        // The image button's background is transparent at rest and only gets a tinted face on
        // hover or press.
        btnHelp.getStyle().up = Main.uiSkin.newDrawable("white", Main.TRANSPARENT);
        btnHelp.getStyle().over = Main.uiSkin.newDrawable("white", Main.OBJECT_OVER);
        btnHelp.getStyle().down = Main.uiSkin.newDrawable("white", Main.OBJECT_PRESSED);
        Image imgTheme = new Image(Main.getAsset(Main.THEME_BTN_PATH, Texture.class, true));
        Drawable theme = imgTheme.getDrawable();
        btnTheme = new VisImageButton(theme, " Change Theme ");
        btnTheme.getStyle().up = Main.uiSkin.newDrawable("white", Main.TRANSPARENT);
        btnTheme.getStyle().over = Main.uiSkin.newDrawable("white", Main.OBJECT_OVER);
        btnTheme.getStyle().down = Main.uiSkin.newDrawable("white", Main.OBJECT_PRESSED);

        //Assign select box styles
        sbReviewMode.getStyle().background = Main.uiSkin.newDrawable("white", Main.REVIEW);
        sbReviewMode.getStyle().backgroundOver = Main.uiSkin.newDrawable("white", Main.REVIEW_OVER);
        sbReviewMode.getStyle().backgroundOpen = Main.uiSkin.newDrawable("white", Main.REVIEW_OVER);
        sbReviewMode.getStyle().listStyle.background = Main.uiSkin.newDrawable("white", Main.REVIEW);
        sbReviewMode.getStyle().fontColor = Color.WHITE;
        sbReviewMode.getStyle().listStyle.fontColorUnselected =  Color.WHITE;
        sbReviewMode.getStyle().listStyle.fontColorSelected =  Color.WHITE;

        //Create buttons like a boss
        btnStudy = new VisTextButton("", btnStudyStyle);
        // The counter panels reuse the Study and Review styles so each counter matches the colour
        // of the button next to it.
        btnStudyDisabled = new VisTextButton("", btnStudyStyle);
        btnReview = new VisTextButton("", btnReviewStyle);
        btnReviewDisabled = new VisTextButton("", btnReviewStyle);
        btnProgression = new VisTextButton("", btnStyle);
        btnSettings = new VisTextButton("", btnStyle);
        btnBrowse = new VisTextButton("", btnStyle);
        btnAdd = new VisTextButton("", btnStyle);
        btnPro = new VisTextButton("", btnProStyle);
        btnPractice = new VisTextButton("", btnStyle);
        btnStar = new VisTextButton("", btnStarStyle);

        //Disable focus borders
        btnStudy.setFocusBorderEnabled(false);
        btnStudyDisabled.setFocusBorderEnabled(false);
        btnReview.setFocusBorderEnabled(false);
        btnReviewDisabled.setFocusBorderEnabled(false);
        btnProgression.setFocusBorderEnabled(false);
        btnSettings.setFocusBorderEnabled(false);
        btnBrowse.setFocusBorderEnabled(false);
        btnAdd.setFocusBorderEnabled(false);
        btnPro.setFocusBorderEnabled(false);
        btnPractice.setFocusBorderEnabled(false);
        btnStar.setFocusBorderEnabled(false);
        btnHelp.setFocusBorderEnabled(false);
        btnTheme.setFocusBorderEnabled(false);

        //Study / Review start disabled; the counter buttons stay disabled
        btnStudy.setDisabled(true);
        // Study and Review stay disabled until setData decides from the counts whether they can be
        // used.
        btnReview.setDisabled(true);
        btnStudyDisabled.setDisabled(true);
        btnReviewDisabled.setDisabled(true);

        //Hide special button until the Konami code is entered
        btnStar.setVisible(false);

        //Progress rectangle dimensions
        rectWidth = (stage.getViewport().getWorldWidth() * 0.95f) / 2.0f;
        // Worked example: a 1000-pixel world width gives rectWidth 475, leftX 25 and rightX 500,
        // so the two columns cover 25 to 975 with equal margins; with PPUY p, the rows start at p,
        // 5.5p and 10p.
        rectHeight = 4.5f * Main.getPPUY();
        leftX = stage.getViewport().getWorldWidth() * 0.025f;
        rightX = leftX + rectWidth;
        bottomY = Main.getPPUY();
        // The three rows are stacked with no gap: bottomY holds the full-width gold bar, centerY
        // the middle pair and topY the upper pair.
        centerY = bottomY + rectHeight;
        topY = bottomY + rectHeight * 2;

        //Align components
        VisTable tblContentChild1 = new VisTable(true);
        // A 2×3 grid of 4p squares: the top row holds Add, Browse and Practice, the bottom row
        // Progress, Prime and Settings, and updateActorPositions relies on this row split for its
        // image rows.
        tblContentChild1.add(btnAdd).width(4 * Main.getPPUY()).height(4 * Main.getPPUY());
        tblContentChild1.add(btnBrowse).width(4 * Main.getPPUY()).height(4 * Main.getPPUY());
        tblContentChild1.add(btnPractice).width(4 * Main.getPPUY()).height(4 * Main.getPPUY()).row();
        tblContentChild1.add(btnProgression).width(4 * Main.getPPUY()).height(4 * Main.getPPUY());
        tblContentChild1.add(btnPro).width(4 * Main.getPPUY()).height(4 * Main.getPPUY());
        tblContentChild1.add(btnSettings).width(4 * Main.getPPUY()).height(4 * Main.getPPUY()).row();

        // Wrapping the grid in another table lets it sit centred in the colspan-2 cell below
        // instead of stretching across both columns.
        VisTable tblContentChild3 = new VisTable(true);
        tblContentChild3.add(tblContentChild1);

        //Assign buttons
        tblContent.add(btnStudyDisabled).size(5 * Main.getPPUY()).align(Align.right);
        // Each row pairs a 5p square counter panel, right-aligned in column one, with an action
        // button as wide as one progress rectangle in column two.
        tblContent.add(btnStudy).width(stage.getViewport().getWorldWidth() * 0.95f / 2.0f).height(5 * Main.getPPUY()).align(Align.left).row();
        tblContent.add(btnReviewDisabled).size(5 * Main.getPPUY()).align(Align.right);
        tblContent.add(btnReview).width(stage.getViewport().getWorldWidth() * 0.95f / 2.0f).height(5 * Main.getPPUY()).align(Align.left).row();

        // An empty 5p cell keeps the select box in the second column, under the Study and Review
        // buttons.
        tblContent.add().width(5 * Main.getPPUY()).height(1.5f * Main.getPPUY()).padBottom(Main.getPPUY());
        tblContent.add(sbReviewMode).width(stage.getViewport().getWorldWidth() * 0.95f / 2.0f).height(1.5f * Main.getPPUY()).padBottom(Main.getPPUY()).row();
        tblContent.add(tblContentChild3).colspan(2).row();

        VisTable tblTopLeft = new VisTable(false);
        tblTopLeft.add(btnTheme).size(2 * Main.getPPUY()).padRight(Main.getPPUY() * 0.5f);
        tblTopLeft.add(btnHelp).size(2 * Main.getPPUY());

        // The home button does three jobs: it finishes the hidden sequence at step 10, refreshes
        // when the cooldown has passed, and otherwise, after a burst of taps, warns about the
        // cooldown and starts the sequence counter at 0.
        topMenu = new TopMenu(true, " Refresh Dashboard "){
            @Override
            public void homeButton(){
                // Only reached after the ten grid-button steps. The streak jumps to 9001, which
                // turns on the yellow animation in render at once, and the star button follows
                // later.
                if(konamiStreak == 10){
                    konamiStreak = 9001;
                    System.out.println("START");
                    Main.playTheThing();
                    // Delay 2 s, interval 2 s and repeat count 0 make the task run once, two
                    // seconds after the music starts.
                    Timer.schedule(new Timer.Task(){
                        @Override
                        public void run(){
                            specialButtonEnabled = true;
                            btnStar.setVisible(true);
                        }
                    }, 2, 2, 0);
                } else {
                    // Every other home press resets the streak first, which also ends an active
                    // 9001 state and stops its music.
                    resetKonamiStreak();
                    if (isReadyToRefresh) {
                        refreshProgressionData(false, false);
                    } else{
                        // Five or more taps counted by the click listener during the cooldown show
                        // the dialog; the streak is set to 0 here because the reset above has
                        // already taken it to -1.
                        if(getHomeButton().getClickListener().getTapCount() >= 5){
                            if(!isKonamiStreakOver9000()){
                                System.out.println("OK");
                                konamiStreak = 0;
                            }
                            Dialogs.showOKDialog(stage, "Easy, there!", "You can refresh your dashboard once every 10 seconds.");
                        }
                    }
                }
            }
        };
        topMenu.swapRight(tblTopLeft, Align.right);

        table.setFillParent(true);
        table.align(Align.top);
        // Every top-level cell defaults to the full world width, so the menu bar and the content
        // table span the screen.
        table.defaults().width(stage.getViewport().getWorldWidth());
        table.add(topMenu.getTable()).padBottom(Main.getPPUY()).row();
        table.add(tblContent);

        //Set button listener configuration
        setActorListeners();

        //Finalize
        stage.addActor(table);
        // Stage children are drawn and hit-tested in the order they are added. These free actors
        // go after the table so they draw over its buttons, which is why they are made
        // untouchable, and btnStar goes last so it is on top.
        stage.addActor(lProgress1);
        stage.addActor(lLevel1);
        stage.addActor(lProgress2);
        stage.addActor(lLevel2);
        stage.addActor(lProgress3);
        stage.addActor(lLevel3);
        stage.addActor(lProgress4);
        stage.addActor(lLevel4);
        stage.addActor(lProgress5);
        stage.addActor(lLevel5);
        stage.addActor(lLessons);
        stage.addActor(lLessonsValue);
        stage.addActor(lReviews);
        stage.addActor(lReviewsValue);
        stage.addActor(lProgress);
        stage.addActor(lSettings);
        stage.addActor(lBrowse);
        stage.addActor(lAdd);
        stage.addActor(lPro);
        stage.addActor(lPractice);
        stage.addActor(img);
        stage.addActor(img2);
        stage.addActor(img3);
        stage.addActor(img4);
        stage.addActor(img5);
        stage.addActor(img6);
        stage.addActor(btnStar);
    }

    //Screen specific methods
    @Override
    public void show(){
        // The stage takes input again on every show, because other screens install their own
        // processors.
        Gdx.input.setInputProcessor(stage);
        Main.setCurrentStage(stage);

        //Input mode
        Gdx.graphics.setSystemCursor(Cursor.SystemCursor.Arrow);
        stage.unfocusAll();
        Gdx.input.setOnscreenKeyboardVisible(false);
        // Mode ids start at 1 and indexes at 0; setting the index can fire the change listener,
        // which then sees the same mode and returns without calling the server.
        sbReviewMode.setSelectedIndex(ReviewScreen.getReviewMode() - 1);

        // skipNextRefresh is consumed only when a refresh would otherwise run; after a side trip
        // made during the cooldown the flag stays set until a later show.
        if(isReadyToRefresh) {
            if (!skipNextRefresh) {
                refreshProgressionData(false, false);
            } else {
                skipNextRefresh = false;
            }
        }

        invalidateColorScheme();
    }

    //Shapes + animations
    @Override
    public void render(float delta){
        // The clear colour follows the current theme's background, so a theme change shows on the
        // next frame.
        Gdx.gl.glClearColor(Main.UI_BG.r, Main.UI_BG.g, Main.UI_BG.b, Main.UI_BG.a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        //Rendering
        renderer.begin(ShapeRenderer.ShapeType.Filled);

        // A lighter panel behind the buttons, drawn from just above the progress grid up to just
        // below the top menu.
        renderer.setColor(Main.UI_BG_LIGHTER);
        // With PPUY p: bottomY p plus topY 10p plus rectHeight 4.5p minus 0.5p gives 15p, half a
        // unit above the grid's top edge at 14.5p.
        float f = bottomY + topY + rectHeight - 0.5f * Main.getPPUY();
        renderer.rect(leftX, f, rectWidth * 2.0f, stage.getViewport().getWorldHeight() - f - (topMenu.getTable().getHeight() + 0.5f * Main.getPPUY()));

        // The four level rectangles darken from the upper left to the lower right; the fifth level
        // gets the gold bar spanning both columns.
        renderer.setColor(Main.GREEN_LIGHTEST);
        renderer.rect(leftX, topY, rectWidth, rectHeight);
        renderer.setColor(Main.GREEN_LIGHT);
        renderer.rect(rightX, topY, rectWidth, rectHeight);
        renderer.setColor(Main.GREEN_DARK);
        renderer.rect(leftX, centerY, rectWidth, rectHeight);
        renderer.setColor(Main.GREEN_DARKEST);
        renderer.rect(rightX, centerY, rectWidth, rectHeight);
        renderer.setColor(Color.GOLDENROD);
        renderer.rect(leftX, bottomY, rectWidth * 2.0f, rectHeight);

        // The shape pass must end before the stage draws, because ShapeRenderer and the stage
        // batch cannot be active at the same time.
        renderer.end();

        // Positions are updated before act and draw so that labels and icons follow the table's
        // layout in the same frame.
        updateActorPositions();
        stage.act(delta);
        stage.draw();

        // While the sequence is active, a looping yellow strip is drawn just above the Review
        // button.
        if(isKonamiStreakOver9000()){
            //do fancy animiu stuff
            deltaYellow += delta;
            batch.begin();
            // The strip is centred on the button: its x is the button's centre minus 200, half of
            // the 400-pixel width by integer division, and its bottom edge sits on the button's
            // top.
            batch.draw(animYellow.getKeyFrame(deltaYellow, true), getStageLocation(btnReview).x + btnReview.getWidth() / 2.0f - (animYellowWidth / 2), getStageLocation(btnReview).y + btnReview.getHeight(), animYellowWidth, animYellowHeight);
            batch.end();
        }

        if(specialButtonEnabled) {
            if (btnStar.isVisible()) {
                // This size matches btnStar's bounds in updateActorPositions, so the animation
                // lines up exactly with the invisible-faced button.
                float size = 2.5f * Main.getPPUY();
                deltaStar += delta;
                batch.begin();
                batch.draw(animStar.getKeyFrame(deltaStar, true), getStageLocation(btnStar).x + btnStar.getWidth() / 2.0f - (size / 2.0f), getStageLocation(btnStar).y + btnStar.getHeight() / 2.0f - (size / 2.0f), size, size);
                batch.end();
            }
        }
    }

    //Responsiveness adjustment
    @Override
    public void resize(int width, int height){
        // The width and height arguments are not used; the world is resized to Main's windowed
        // size and the camera recentred, so world units stay one-to-one with pixels.
        stage.getViewport().setWorldSize(Main.getWindowedWidth(), Main.getWindowedHeight());
        stage.getViewport().update(Main.getWindowedWidth(), Main.getWindowedHeight(), true);
    }

    //Unused methods
    @Override public void pause(){}     @Override public void resume(){}
    @Override public void hide(){}      @Override public void dispose(){}

    //END DASHBOARD BASE


    //BEGIN KONAMIIIIIIIIIIII

    static void resetKonamiStreak(){
        // Puts the screen back into the idle state: the streak goes to -1, the star is hidden and
        // the music stops. Grid buttons call it on any out-of-sequence click unless the sequence
        // is already active.
        dashboard.konamiStreak = -1;
        dashboard.specialButtonEnabled = false;
        dashboard.btnStar.setVisible(false);
        Main.stopMusic();
    }

    static boolean isKonamiStreakOver9000(){
        // True only after the home button has set 9001, since the step counter itself never goes
        // above 10.
        return dashboard.konamiStreak > 9000;
    }

    //END KONAMIIIIIIIIIIII

    //BEGIN DATA HANDLING

    public static void showOnScreen(){
        // On desktop, fullscreen left on by another screen is turned off before the dashboard
        // returns.
        if(Main.isDesktop() && Gdx.graphics.isFullscreen()){
            Main.exitFullscreenMode();
        }

        Main.setNewScreen(dashboard);
    }

    //Switches the Prime button between member and non-member layouts
    static void setPrimeLayout(boolean isPrime){
        // Members get the normal grid style and the "Prime" label; others keep the firebrick style
        // and the "Go Prime" prompt.
        if(isPrime){
            dashboard.btnPro.setStyle(dashboard.btnStyle);
            dashboard.lPro.setText("Prime");
        } else{
            dashboard.btnPro.setStyle(dashboard.btnProStyle);
            dashboard.lPro.setText("Go Prime");
        }
    }

    static void setIsReadyToRefresh(boolean value){
        // Setting true refreshes at once, so this skips the rest of the cooldown; setting false
        // only closes the gate.
        dashboard.isReadyToRefresh = value;

        if (value) {
            dashboard.refreshProgressionData(false, false);
        }
    }

    static void setData(String nextReviewDueSeconds, int reviews, int lvl1, int lvl2, int lvl3, int lvl4, int lvl5){
        // A null string gives "N/A". Otherwise, for example, "5400" gives 1 h and 30 min, shown as
        // "1h 30m"; "600" gives "10min"; and "45" gives "<1 min". A non-numeric string makes
        // Long.parseLong throw before any field changes.
        if(nextReviewDueSeconds != null) {
            long seconds = Long.parseLong(nextReviewDueSeconds);
            long hours = seconds / 3600;
            // Minutes are the remainder after whole hours, so 3900 seconds is shown as 1h 5m, not
            // 1h 65m.
            long minutes = (seconds % 3600) / 60;

            dashboard.nextReviewDueSeconds = seconds;
            if (hours > 0) {
                dashboard.nextReviewDue = hours + "h " + minutes + "m";
            } else if (minutes > 0) {
                dashboard.nextReviewDue = minutes + "min";
            } else {
                dashboard.nextReviewDue = "<1 min";
            }
        } else{
            dashboard.nextReviewDue = "N/A";
        }

        // The lessons count is taken from StudyScreen's remaining daily limit, not from the
        // arguments.
        dashboard.lessonsAvailable = StudyScreen.getDailyLimitLeft();
        dashboard.reviewsAvailable = reviews;
        dashboard.lvl1Value = lvl1;
        dashboard.lvl2Value = lvl2;
        dashboard.lvl3Value = lvl3;
        dashboard.lvl4Value = lvl4;
        dashboard.lvl5Value = lvl5;

        // pack resizes each label to its new text, and updateActorPositions centres labels by
        // their width, so skipping it would push longer numbers off-centre.
        dashboard.lLessonsValue.setText("" + dashboard.lessonsAvailable);
        dashboard.lLessonsValue.pack();
        dashboard.lReviewsValue.setText("" + dashboard.reviewsAvailable);
        dashboard.lReviewsValue.pack();
        dashboard.lProgress1.setText("" + dashboard.lvl1Value);
        dashboard.lProgress1.pack();
        dashboard.lProgress2.setText("" + dashboard.lvl2Value);
        dashboard.lProgress2.pack();
        dashboard.lProgress3.setText("" + dashboard.lvl3Value);
        dashboard.lProgress3.pack();
        dashboard.lProgress4.setText("" + dashboard.lvl4Value);
        dashboard.lProgress4.pack();
        dashboard.lProgress5.setText("" + dashboard.lvl5Value);
        dashboard.lProgress5.pack();

        // Vacation mode overrides the counts just set: both counters show 0 and both buttons are
        // locked, whatever data arrived.
        if(Main.isVacationModeActivated()){
            dashboard.lLessonsValue.setText("0");
            dashboard.lLessonsValue.pack();
            dashboard.lReviewsValue.setText("0");
            dashboard.lReviewsValue.pack();
            dashboard.btnStudy.setDisabled(true);
            dashboard.btnStudy.setText("Vacation Mode\nis active.");
            dashboard.btnReview.setDisabled(true);
            dashboard.btnReview.setText("Assignments\nare locked.");
        } else{
            if (dashboard.lessonsAvailable == 0) {
                dashboard.btnStudy.setDisabled(true);
                // Zero lessons shows "Done for today!" while lessons remain overall, and "All
                // done!" once StudyScreen reports every lesson cleared.
                if(!StudyScreen.getAllLessonsCleared()) {
                    dashboard.btnStudy.setText("Done for today!");
                }
                else{
                    dashboard.btnStudy.setText("All done!");
                }
            } else {
                dashboard.btnStudy.setDisabled(false);
                dashboard.btnStudy.setText("Study Now");
            }

            if (dashboard.reviewsAvailable == 0) {
                dashboard.btnReview.setDisabled(true);
                // With nothing to review, the disabled button shows the formatted wait built
                // above, or "N/A" when no time was given.
                dashboard.btnReview.setText("Next Review\n" + dashboard.nextReviewDue);
            } else {
                // -1 records that reviews are available now, so there is no countdown for other
                // code to use.
                dashboard.nextReviewDueSeconds = -1;
                dashboard.btnReview.setDisabled(false);
                dashboard.btnReview.setText("Review Now");
            }
        }


        // The sale toast appears once, one second after the first setData for a non-Prime user
        // while a sale is on, and appJustLaunched prevents a repeat.
        if(dashboard.appJustLaunched && !Main.isPrime() && PrimeScreen.isOnSale()){
            dashboard.appJustLaunched = false;
            Timer.schedule(new Timer.Task(){
                @Override
                public void run(){
                    dashboard.showPrimeToast();
                }
            }, 1, 1, 0);
        }

        // Each setData starts a 10-second cooldown; refreshes made before then by the home button
        // or show are refused or skipped.
        Timer.schedule(new Timer.Task(){
            @Override
            public void run(){
                dashboard.isReadyToRefresh = true;
            }
        }, 10, 1, 0);
    }

    static int getReviewsAvailable(){
        return dashboard.reviewsAvailable;
    }

    static void setReviewsAvailable(int reviewsLeft){
        // Any count below 1, including negatives such as -3, is stored as 0.
        if(reviewsLeft < 1){
            reviewsLeft = 0;
        }
        dashboard.reviewsAvailable = reviewsLeft;
    }

    static long getNextReviewDueSeconds(){
        return dashboard.nextReviewDueSeconds;
    }

    static void setNextReviewDueSeconds(long value){
        dashboard.nextReviewDueSeconds = value;
    }

    //END DATA HANDLING

    //BEGIN HELPER

    //Changes the style of the components, based on the selected theme
    private void invalidateColorScheme(){
        topMenu.invalidateColorScheme();
    }

    private void refreshProgressionData(boolean startStudySession, boolean startReviewSession){
        // Closing the gate first means a second home press or show cannot start another request
        // until the next setData reopens it 10 seconds later.
        dashboard.isReadyToRefresh = false;
        // A plain refresh blanks every counter to 0 while the request runs; a refresh that starts
        // a study or review session leaves the numbers alone.
        if(!startStudySession && !startReviewSession) {
            dashboard.lLessonsValue.setText("0");
            dashboard.lLessonsValue.pack();
            dashboard.lReviewsValue.setText("0");
            dashboard.lReviewsValue.pack();
            dashboard.lProgress1.setText("0");
            dashboard.lProgress1.pack();
            dashboard.lProgress2.setText("0");
            dashboard.lProgress2.pack();
            dashboard.lProgress3.setText("0");
            dashboard.lProgress3.pack();
            dashboard.lProgress4.setText("0");
            dashboard.lProgress4.pack();
            dashboard.lProgress5.setText("0");
            dashboard.lProgress5.pack();
        }
        RestClient.getProgression(startStudySession, startReviewSession);
    }

    private void showPrimeToast(){
        // With a 1000-pixel world the content is 800 wide and the toast sits 90 pixels from the
        // left edge and 2·PPUY from the bottom.
        final float windowsWidth = stage.getViewport().getWorldWidth() * 0.8f;
        int padX = (int)(stage.getViewport().getWorldWidth() * 0.09f), padY = Main.getPPUY() * 2;
        VisLabel s = new VisLabel(PrimeScreen.getSaleMessage());
        VisLabel s2 = new VisLabel("Prime is on sale.");
        LinkLabel ll = new LinkLabel("Check Prices", "");
        // A new manager is made on each call, so each toast is positioned on this stage
        // independently of any earlier one.
        final ToastManager toastManager = new ToastManager(stage);

        toastManager.setAlignment(Align.bottomLeft);
        toastManager.setScreenPadding(padX, padY);

        VisTable toastContent = new VisTable(false);
        // The empty first row only forces the toast's width; the text rows below take their width
        // from it.
        toastContent.add().width(windowsWidth).row();
        toastContent.add(s).row();
        toastContent.add(s2).row();
        toastContent.add(ll).row();

        final Toast primeToast = new Toast(toastContent);

        ll.setListener(new LinkLabel.LinkLabelListener(){
            @Override
            public void clicked(String url){
                // Following the link closes the toast and marks the next show() to skip its
                // refresh before opening the Prime screen.
                toastManager.remove(primeToast);
                skipNextRefresh = true;
                PrimeScreen.init();
            }
        });

        // The toast closes itself after 5 seconds if the link is not used.
        toastManager.show(primeToast, 5f);
    }

    //END HELPER


    //BEGIN MISC


    private Vector2 getStageLocation(Actor actor){
        // Returns the actor's bottom-left corner in stage coordinates, which the free labels and
        // images need because the buttons sit inside nested tables.
        return actor.localToStageCoordinates(new Vector2(0, 0));
    }

    //Keeps labels and images aligned with their buttons
    private void updateActorPositions(){
        //update label offsets
        float x = getStageLocation(btnStudyDisabled).x, y = getStageLocation(btnStudyDisabled).y,
              x2 = getStageLocation(btnReviewDisabled).x, y2 = getStageLocation(btnReviewDisabled).y,
              x3 = getStageLocation(btnProgression).x, y3 = getStageLocation(btnProgression).y + lProgress.getHeight() / 4.0f,
              x4 = getStageLocation(btnSettings).x, y4 = getStageLocation(btnSettings).y + lSettings.getHeight() / 4.0f,
              x5 = getStageLocation(btnBrowse).x, y5 = getStageLocation(btnBrowse).y + lBrowse.getHeight() / 4.0f,
              x6 = getStageLocation(btnAdd).x, y6 = getStageLocation(btnAdd).y + lAdd.getHeight() / 4.0f,
              x7 = getStageLocation(btnPro).x, y7 = getStageLocation(btnPro).y + lPro.getHeight() / 4.0f,
              x8 = getStageLocation(btnPractice).x, y8 = getStageLocation(btnPractice).y + lPractice.getHeight() / 4.0f;

        // Each grid label is centred horizontally on its button and raised a quarter of its own
        // height above the button's bottom edge.
        lProgress.setPosition(x3 + btnProgression.getWidth() / 2.0f - lProgress.getWidth() / 2.0f, y3);
        lSettings.setPosition(x4 + btnSettings.getWidth() / 2.0f - lSettings.getWidth() / 2.0f, y4);
        lBrowse.setPosition(x5 + btnBrowse.getWidth() / 2.0f - lBrowse.getWidth() / 2.0f, y5);
        lAdd.setPosition(x6 + btnAdd.getWidth() / 2.0f - lAdd.getWidth() / 2.0f, y6);
        lPro.setPosition(x7 + btnPro.getWidth() / 2.0f - lPro.getWidth() / 2.0f, y7);
        lPractice.setPosition(x8 + btnPractice.getWidth() / 2.0f - lPractice.getWidth() / 2.0f, y8);

        // "Lessons" sits on the panel's bottom edge, and the count is centred in the panel but
        // pushed up by half that label's height so the two do not overlap.
        lLessons.setPosition(x + btnStudyDisabled.getWidth() / 2.0f - lLessons.getWidth() / 2.0f, y);
        lLessonsValue.setPosition(x + btnStudyDisabled.getWidth() / 2.0f - lLessonsValue.getWidth() / 2.0f, y + btnStudyDisabled.getHeight() / 2.0f - lLessonsValue.getHeight() / 2.0f + lLessons.getHeight() / 2.0f);
        lReviews.setPosition(x2 + btnReviewDisabled.getWidth() / 2.0f - lReviews.getWidth() / 2.0f, y2);
        lReviewsValue.setPosition(x2 + btnReviewDisabled.getWidth() / 2.0f - lReviewsValue.getWidth() / 2.0f, y2 + btnReviewDisabled.getHeight() / 2.0f - lReviewsValue.getHeight() / 2.0f + lReviews.getHeight() / 2.0f);

        // The count and the level name below it are centred as a pair: the count's y is the
        // rectangle's centre minus half the difference of their heights, and the name hangs just
        // under it.
        lProgress1.setPosition(leftX + rectWidth / 2.0f - lProgress1.getWidth() / 2.0f, topY + rectHeight / 2.0f - (lProgress1.getHeight() - lLevel1.getHeight()) / 2.0f);
        lLevel1.setPosition(leftX + rectWidth / 2.0f - lLevel1.getWidth() / 2.0f, lProgress1.getY() - lLevel1.getHeight());
        lProgress2.setPosition(rightX + rectWidth / 2.0f - lProgress2.getWidth() / 2.0f, topY + rectHeight / 2.0f - (lProgress2.getHeight() - lLevel2.getHeight()) / 2.0f);
        lLevel2.setPosition(rightX + rectWidth / 2.0f - lLevel2.getWidth() / 2.0f, lProgress2.getY() - lLevel2.getHeight());
        lProgress3.setPosition(leftX + rectWidth / 2.0f - lProgress3.getWidth() / 2.0f, centerY + rectHeight / 2.0f - (lProgress3.getHeight() - lLevel3.getHeight()) / 2.0f);
        lLevel3.setPosition(leftX + rectWidth / 2.0f - lLevel3.getWidth() / 2.0f, lProgress3.getY() - lLevel3.getHeight());
        lProgress4.setPosition(rightX + rectWidth / 2.0f - lProgress4.getWidth() / 2.0f, centerY + rectHeight / 2.0f - (lProgress4.getHeight() - lLevel4.getHeight()) / 2.0f);
        lLevel4.setPosition(rightX + rectWidth / 2.0f - lLevel4.getWidth() / 2.0f, lProgress4.getY() - lLevel4.getHeight());
        // Level 5 is centred at leftX + rectWidth, the middle of the full-width gold bar, rather
        // than in a single column.
        lProgress5.setPosition(leftX + rectWidth - lProgress5.getWidth() / 2.0f, bottomY + rectHeight / 2.0f - (lProgress5.getHeight() - lLevel5.getHeight()) / 2.0f);
        lLevel5.setPosition(leftX + rectWidth - lLevel5.getWidth() / 2.0f, lProgress5.getY() - lLevel5.getHeight());

        //place img textures atop the labels
        float size = 2.5f * Main.getPPUY();
        // Each icon is centred on its button, and its bottom edge is placed on the top of that
        // row's label, so the icon sits above the text.
        float
                progressImgX = getStageLocation(btnProgression).x + btnProgression.getWidth() / 2.0f - size / 2.0f,
                settingsImgX = getStageLocation(btnSettings).x + btnSettings.getWidth() / 2.0f - size / 2.0f,
                browseImgX = getStageLocation(btnBrowse).x + btnBrowse.getWidth() / 2.0f - size / 2.0f,
                addImgX = getStageLocation(btnAdd).x + btnAdd.getWidth() / 2.0f - size / 2.0f,
                proImgX = getStageLocation(btnPro).x + btnPro.getWidth() / 2.0f - size / 2.0f,
                practiceImgX = getStageLocation(btnPractice).x + btnPractice.getWidth() / 2.0f - size / 2.0f,
                topRowImgY = getStageLocation(lAdd).y + lAdd.getHeight(),
                bottomRowImgY = getStageLocation(lProgress).y + lProgress.getHeight();

        //Set small image locations
        img.setBounds(progressImgX, bottomRowImgY, size, size);
        // The bottom row (Progress, Settings, Prime) uses the Progress label's top and the top row
        // (Browse, Add, Practice) the Add label's top, matching the grid layout in the
        // constructor.
        img2.setBounds(settingsImgX, bottomRowImgY, size, size);
        img3.setBounds(browseImgX, topRowImgY, size, size);
        img4.setBounds(addImgX, topRowImgY, size, size);
        img5.setBounds(proImgX, bottomRowImgY, size, size);
        img6.setBounds(practiceImgX, topRowImgY, size, size);

        //Konami star button, centered on the bottom left corner
        btnStar.setBounds(0 - size / 2.0f, 0 - size / 2.0f, size, size);
    }

    //END MISC


    private void setActorListeners(){
        // One stage-wide listener maps key releases to button actions; it returns true for every
        // key, mapped or not.
        stage.addListener(new ClickListener(){
            @Override
            public boolean keyUp(InputEvent event, int keycode){
                switch(keycode){
                    // shortcut key to [Home] button
                    case Input.Keys.BACK:
                    case Input.Keys.ESCAPE:
                        // Back and Escape both go to the top menu's exit action.
                        topMenu.clickExitButton();
                        break;
                    // Add Vocab
                    case Input.Keys.NUM_1:
                    case Input.Keys.A:
                    case Input.Keys.V:
                    case Input.Keys.NUMPAD_1:
                        // simulateClick fires the event on the button itself, so the button's own
                        // listeners run, including the sequence-step and disabled checks.
                        simulateClick(btnAdd);
                        break;
                    // Browse
                    case Input.Keys.NUM_2:
                    case Input.Keys.B:
                    case Input.Keys.NUMPAD_2:
                        simulateClick(btnBrowse);
                        break;
                    // Practice
                    case Input.Keys.NUM_3:
                    case Input.Keys.P:
                    case Input.Keys.NUMPAD_3:
                        simulateClick(btnPractice);
                        break;
                    // Progress
                    case Input.Keys.NUM_4:
                    case Input.Keys.NUMPAD_4:
                        simulateClick(btnProgression);
                        break;
                    // Prime
                    case Input.Keys.NUM_5:
                    case Input.Keys.NUMPAD_5:
                        simulateClick(btnPro);
                        break;
                    // Settings
                    case Input.Keys.NUM_6:
                    case Input.Keys.NUMPAD_6:
                        simulateClick(btnSettings);
                        break;
                    // H
                    case Input.Keys.H:
                        simulateClick(btnHelp);
                        break;
                    // L, S
                    case Input.Keys.L:
                    case Input.Keys.S:
                        simulateClick(btnStudy);
                        break;
                    // R
                    case Input.Keys.R:
                        simulateClick(btnReview);
                        break;
                    // T
                    case Input.Keys.T:
                        simulateClick(btnTheme);
                    break;
                }
                return true;
            }
        });
        // The next show() skips its refresh after the user returns from the knowledge base.
        btnHelp.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y){
                skipNextRefresh = true;
                RestClient.getKnowledgeBase();
            }
        });
        btnTheme.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y){
                // Flips the stored theme, recolours the top menu, and writes the preferences so
                // the choice persists.
                Main.setTheme(!Main.getTheme());

                invalidateColorScheme();

                FileManager.writeCredentialPreferences();
            }
        });

        //Setup listeners
        btnStudy.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y){
                // The guard stops a click on a disabled button, or a simulated one from the S, L
                // or R key, from starting a session.
                if(!btnStudy.isDisabled()) {
                    // The refresh asks for a study session to start, so the counters are not
                    // blanked while the request runs.
                    refreshProgressionData(true, false);
                }
            }
        });
        btnReview.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y){
                if(!btnReview.isDisabled()) {
                    refreshProgressionData(false, true);
                }
            }
        });
        btnProgression.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y){
                // Steps 4 and 6 of the sequence are Progress presses. Any other press resets an
                // unfinished sequence and opens the progress screen, but does not reset an already
                // active one.
                if(konamiStreak == 4 || konamiStreak == 6){
                    konamiStreak++;
                    System.out.println("LEFT");
                } else{
                    if(!isKonamiStreakOver9000()) {
                        resetKonamiStreak();
                    }
                    ProgressScreen.showOnScreen();
                }
            }
        });
        btnSettings.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y){
                // Steps 5 and 7 are Settings presses, alternating with Progress.
                if(konamiStreak == 5 || konamiStreak == 7){
                    konamiStreak++;
                    System.out.println("RIGHT");
                } else{
                    if(!isKonamiStreakOver9000()) {
                        resetKonamiStreak();
                    }
                    SettingsScreen.showOnScreen();
                }
            }
        });
        btnBrowse.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y){
                // Steps 0 and 1 are Browse presses, and a streak of -1 matches none of them, so a
                // sequence can begin only after the home button has set the streak to 0.
                if(konamiStreak == 0 || konamiStreak == 1){
                    konamiStreak++;
                    System.out.println("UP");
                } else{
                    if(!isKonamiStreakOver9000()) {
                        resetKonamiStreak();
                    }
                    Main.setNewScreen(new BrowseScreen());
                }
            }
        });
        btnAdd.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y){
                // Step 9, the last grid step, is Add; after it only the home button finishes the
                // sequence.
                if(konamiStreak == 9){
                    konamiStreak++;
                    System.out.println("A");
                } else{
                    if(!isKonamiStreakOver9000()) {
                        resetKonamiStreak();
                    }
                    // Adding is free below 10 custom entries: with 9 the screen opens, with 10 the
                    // dialog offers Prime instead.
                    if(Main.isPrime() || Main.getCustomVocabAmount() < 10) {
                        Main.setNewScreen(new AddVocabScreen());
                    } else{
                        Dialogs.showConfirmDialog(stage, "Uh-oh", "Standard members can add up to 10 custom words & phrases. If you want to add more than that, " +
                            "please consider getting a Prime membership. It's a great way to support Misato's development!\nWould you like to read more?", new String[] { "Sure!", "No, thanks." }, new Dialogs.ConfirmAdapter() {
                            @Override
                            public void yes(){
                                // Choosing yes marks the next show() to skip its refresh before
                                // opening the Prime screen, as the Prime button does.
                                skipNextRefresh = true;
                                PrimeScreen.init();
                            }
                        });
                    }
                }
            }
        });
        btnPro.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y){
                // Steps 2 and 3 are Prime presses, following the two Browse presses.
                if(konamiStreak == 2 || konamiStreak == 3){
                    konamiStreak++;
                    System.out.println("DOWN");
                } else{
                    if(!isKonamiStreakOver9000()) {
                        resetKonamiStreak();
                    }
                    skipNextRefresh = true;
                    PrimeScreen.init();
                }
            }
        });
        btnPractice.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y){
                // Step 8 is Practice.
                if(konamiStreak == 8){
                    konamiStreak++;
                    System.out.println("B");
                } else{
                    if(!isKonamiStreakOver9000()) {
                        resetKonamiStreak();
                    }
                    Main.setNewScreen(new PracticeScreen());
                }
            }
        });
        btnStar.addListener(new ClickListener(){
            @Override
            public void clicked(InputEvent event, float x, float y){
                // The changed text stays until setData or a plain refresh rewrites lProgress5.
                if(specialButtonEnabled){
                    lProgress5.setText("IT'S OVER 9000");
                    lProgress5.pack();
                }
            }
        });
        sbReviewMode.addListener(new ChangeListener(){
            @Override
          public void changed(ChangeEvent event, Actor actor){
                // Converts the list index back into the 1-based mode id.
                int newReviewModeId = sbReviewMode.getSelectedIndex() + 1;

                // Selecting the mode already in use does nothing; this also covers the change that
                // show fires when it syncs the box.
                if(newReviewModeId == ReviewScreen.getReviewMode()){
                    return;
                }

                // Reopening the gate makes the next show() or home press reload the dashboard with
                // the new mode.
                isReadyToRefresh = true;

                //Update server-side + client-side settings
                RestClient.updateReviewMode(newReviewModeId);
            }
        });
    }

    private void simulateClick(Actor actor){
        try{
            InputEvent ie = new InputEvent();
            ie.setType(InputEvent.Type.touchDown);
            // A touchDown followed by a touchUp on the same event object imitates a tap; any
            // RuntimeException raised by the actor's listeners is caught and ignored.
            actor.fire(ie);
            ie.setType(InputEvent.Type.touchUp);
            actor.fire(ie);
        }catch(RuntimeException e){}
    }
}
