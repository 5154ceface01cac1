/*
 * Runs the vocabulary study screen: it shows one item at a time with its kana, kanji, meaning,
 * example sentences and the user's notes, then hands the whole batch to ReviewScreen as a quiz.
 * setData or viewVocab fill lessonsList with Lesson objects, whose constructors queue per-item
 * fonts, and set lessonsCounter to -1. show() then rebuilds the widgets and calls nextLesson,
 * which lays out the screen again through rebuildTable and fills every widget from currentLesson.
 * render keeps Next disabled until the following item's fonts are loaded, and the Next handler
 * advances, builds the doubled quiz arrays, or, for one item viewed from browsing, sends edited
 * synonyms, readings and notes through RestClient. Every static method acts on the single instance
 * held in lessonScreen, and the handlers that leave the screen call disposeAssets first to release
 * the per-item fonts.
 */
package com.misato.srs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Cursor;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.ScalingViewport;
import com.kotcrab.vis.ui.util.ToastManager;
import com.kotcrab.vis.ui.widget.LinkLabel;
import com.kotcrab.vis.ui.widget.ScrollableTextArea;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.kotcrab.vis.ui.widget.toast.Toast;
import com.misato.srs.widget.KanaConverter;
import com.misato.srs.widget.List;
import com.misato.srs.widget.TopMenu;

import java.util.HashMap;

/**
 * A single instance serves every session. buildUI replaces all widget fields wholesale, so
 * listeners have to be attached again after each rebuild; buildUI does this through
 * setActorListeners, and rebuildTable does it through setStageListener.
 */
@SuppressWarnings("unchecked")
public class StudyScreen implements Screen {

    /**
     * Set by the constructor and read by every static method and by Lesson. The screen must
     * therefore be constructed before any of them is called.
     */
    static StudyScreen lessonScreen;

    /**
     * Replaced by regenerateStudyMode and read back through getStudyMode.
     */
    private StudyMode studyMode;
    private TopMenu topMenu;
    /**
     * Practice-list picker that the plus button shows in the tabbed pane. It is recreated with the
     * stage on each buildUI and receives the vocab id only when it is opened.
     */
    private PracticeScreen.PracticeListsTable plt;

    // Font sizes
    private final float kanjiFontSize;
    private final float kanaFontSize;
    private final float meaningFontSize;
    /**
     * Maximum note length. It stays 0 until resetCharLimitNotes sets it to 300 or 150, and both
     * the notes listener and nextLesson cut notes to this length.
     */
    private int charLimitNotes;

    // Rendering
    private ShapeRenderer renderer;
    /**
     * The viewport uses Scaling.none, so world size equals the window size passed in; resize keeps
     * the two equal.
     */
    private Stage stage;
    private VisTable table;
    private VisTable tblVocab;
    private VisTable tblTabs;
    private VisTable tblLinks;
    private VisTable tblButtons;
    private VisTable tblTabbedPane;
    private VisTable tblExamples;
    private VisTable tblCustom;
    private VisTable tblCustomSynonyms;
    private VisTable tblCustomReadings;
    private VisTable tblProblem;
    private VisScrollPane spMeaning;
    private VisScrollPane spExamples;
    private VisScrollPane spNotes;
    private ScrollableTextArea taExamples;
    private ScrollableTextArea taNotes;
    private ScrollableTextArea taMessage;
    private VisLabel lVocabKanji;
    private VisLabel lVocabKana;
    private VisLabel lVocabMeaning;
    private VisLabel lSentence;
    private VisLabel lSentenceMeaning;
    private VisLabel lPartOfSpeech;
    private VisLabel lJlptLevel;
    private VisLabel lLessonsCounter;
    private VisLabel lCharCounter;
    private LinkLabel llJisho;
    private LinkLabel llTatoeba;
    private LinkLabel llReportProblem;
    private VisImageButton btnArchiveVocab;
    private VisImageButton btnPlus;
    private VisImageButton btnKeybinds;
    private VisTextButton btnMeaning;
    private VisTextButton btnExamples;
    private VisTextButton btnCustom;
    private VisTextButton btnNext;
    private VisTextButton btnPrevious;
    private VisTextButton btnSynonymsAdd;
    private VisTextButton btnSynonymsRemove;
    private VisTextButton btnReadingsAdd;
    private VisTextButton btnReadingsRemove;
    private List listSynonyms;
    private List listReadings;
    private VisTextField.VisTextFieldStyle examplesStyle;
    private Label.LabelStyle styleKanji;
    private Label.LabelStyle styleKana;
    private Label.LabelStyle sentenceStyle;

    /**
     * These arrays mirror currentLesson.synonyms and readings split on ';'. The add and remove
     * handlers rebuild them after every change, and the add buttons use their length to cap
     * entries at five.
     */
    private String[] synonymsTemp;
    private String[] readingsTemp;

    // Misc
    private String placeholder = "*";
    /**
     * dailyLimit and dailyLimitLeft are only stored and returned here; setDailyLimitLeft turns any
     * value below 1 into 0.
     */
    private int dailyLimit = 20;
    private int dailyLimitLeft = 20;
    /**
     * Number of items in the session. viewVocab sets it to -1, so the last-item check in
     * nextLesson never matches in view mode.
     */
    private int noOfLessons;
    /**
     * Key in lessonsList of the item on screen. The value -1 means data was just loaded, and
     * show() must rebuild and advance to key 0.
     */
    private int lessonsCounter;
    private boolean allLessonsCleared = false;
    private boolean hideKana = false;
    private boolean hideSentenceMeaning = false;
    private boolean autoplayAudio = false;
    private boolean studySessionAutoContinue = false;
    private boolean studyFullscreen = false;
    /**
     * The Lesson at lessonsCounter. Note, synonym and reading edits are written straight into it.
     */
    private Lesson currentLesson;
    /**
     * In a session the keys run from 0 to count-1 without gaps, because navigation looks up
     * counter ± 1 and archiveVocab shifts entries down to close the hole. In view mode the only
     * keys are 0 and 1.
     */
    private HashMap<Integer, Lesson> lessonsList;
    /**
     * One task is reused for every keystroke. It is cancelled and rescheduled each time, so the
     * counter fades out only after typing pauses.
     */
    private Timer.Task charCounterTimer;
    /**
     * True when a single item is shown from browsing rather than in a study session. In that case
     * Back and Next become Go Back and Save Changes, and Home skips the quit prompt.
     */
    private boolean isViewingVocab = false;

    private Array<Integer> arrLoadedAssetIds; // Asset IDs of vocab items in the "to-be-learned" queue
    private boolean itemArchivedThisSession = false; // Determines whether to skip archive prompt once in a session

    /**
     * Order matters here: lessonScreen and renderer must exist before buildUI runs. The font sizes
     * must also be set before any Lesson is built, because Lesson reads kanjiFontSize to size its
     * font. With a PPUY of 20, kanji are 80 and kana and meaning are 40.
     */
    StudyScreen() {
        lessonScreen = this;
        arrLoadedAssetIds = new Array<>();

        renderer = new ShapeRenderer();
        renderer.setAutoShapeType(true);

        this.kanjiFontSize = 4 * Main.getPPUY();
        this.kanaFontSize = 2 * Main.getPPUY();
        this.meaningFontSize = 2 * Main.getPPUY();

        // Fades out the notes character counter
        this.charCounterTimer = new Timer.Task() {
            @Override
            public void run() {
                // Fades over a quarter second. fadeIn(0f) in the notes listener brings the counter
                // back instantly.
                lCharCounter.addAction(Actions.fadeOut(0.25f));
            }
        };

        // Scaling.none with the current window size keeps one world unit per pixel.
        stage = new Stage(new ScalingViewport(Scaling.none, Gdx.graphics.getWidth(), Gdx.graphics.getHeight()));
        // buildUI only creates widgets. The layout needs a current lesson, so rebuildTable builds
        // it later from nextLesson.
        buildUI();
    }

    @Override
    public void show() {
        // Input goes to this stage whenever the screen becomes active.
        Gdx.input.setInputProcessor(stage);
        Main.setCurrentStage(stage);
        // The counter is -1 only right after setData or viewVocab loaded new items, so returning
        // to a running session keeps its position.
        if (lessonsCounter == -1) {
            buildUI();
            // Deferred through postRunnable so it runs on the render thread after this call
            // returns. nextLesson then moves the counter from -1 to 0 and lays out the first item.
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    nextLesson();
                }
            });
        }
    }

    @Override
    public void render(float delta) {
        // Clears the frame to UI_BG_LIGHTER; the darker band below is drawn over it.
        Gdx.gl.glClearColor(Main.UI_BG_LIGHTER.r, Main.UI_BG_LIGHTER.g, Main.UI_BG_LIGHTER.b, Main.UI_BG_LIGHTER.a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // Darker backgrounds
        renderer.begin(ShapeRenderer.ShapeType.Filled);
        renderer.setColor(Main.STUDY_OVER);
        // tblTabs sits at y 0 until the table has been laid out, so the band is skipped on that
        // first frame. Otherwise the band spans the full width from the tab bar's bottom edge up
        // to the underside of the top menu. For example, with height 800, tab y 500 and a 60-high
        // menu, it covers 500 to 740, a height of 240.
        if (tblTabs.getY() != 0f)
            renderer.rect(0f, tblTabs.getY(), stage.getViewport().getWorldWidth(),
                    stage.getViewport().getWorldHeight() - tblTabs.getY() - topMenu.getTable().getHeight());
        renderer.end();

        // Indicators
        if (AudioHandler.isDownloadingExampleAudio()) {
            // Both indicators are set from AudioHandler's state on every frame, so they clear on
            // their own when downloads or playback stop.
            topMenu.setIndicatorRight(TopMenu.StatusIndicator.DOWNLOAD);
        } else {
            topMenu.setIndicatorRight(TopMenu.StatusIndicator.NONE);
        }
        if (AudioHandler.isSoundPlaying()) {
            topMenu.setIndicatorLeft(TopMenu.StatusIndicator.SOUND);
        } else {
            topMenu.setIndicatorLeft(TopMenu.StatusIndicator.NONE);
        }

        // Disable Next button until asset is fully loaded
        if (!Main.updateAssetManager(true) && lessonsList.containsKey(lessonsCounter + 1)) {
            // While the asset manager still has queued work, Next stays disabled until both fonts
            // of the following lesson are loaded. Otherwise (or on the last lesson) Next is enabled.
            if (Main.isAssetLoaded("kanjiLesson" + lessonsList.get(lessonsCounter + 1).id + ".ttf", true)
                    && Main.isAssetLoaded("examplesLesson" + lessonsList.get(lessonsCounter + 1).id + ".ttf", true)) {
                // In view mode key 1 exists and holds the same id, so Save Changes also waits for
                // that item's two fonts.
                btnNext.setDisabled(false);
            } else {
                btnNext.setDisabled(true);
            }
        } else {
            btnNext.setDisabled(false);
        }

        // act runs before draw so actions such as the counter fade advance before the frame is
        // rendered.
        stage.act(delta);
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // Only a real size change rebuilds the widgets; an equal size just updates the viewport
        // below.
        if (width != stage.getViewport().getWorldWidth() || height != stage.getViewport().getWorldHeight()) {
            stage.getViewport().setWorldSize(width, height);
            buildUI();
            // A lesson already on screen is laid out and shown again on the new widgets.
            if (lessonsCounter >= 0) {
                // Stepping back once lets nextLesson step forward to the same key. For example,
                // the counter goes from 2 to 1 and back to 2, and item 2 is drawn on the new
                // widgets.
                lessonsCounter--;
                nextLesson();
            }
        }
        // The true argument centres the camera, keeping the world origin at the bottom-left
        // corner.
        stage.getViewport().update(width, height, true);
    }

    @Override
    public void pause() { }

    @Override
    public void resume() { }

    @Override
    public void hide() {
        // Leaving the screen stops audio and sends the accumulated time counters to the server
        // through RestClient.
        Main.stopSound();
        RestClient.updateTime(Main.getMisatoTime(), Main.getStudyTime(), Main.getReviewTime());
    }

    @Override
    public void dispose() { }

    /**
     * Every widget field is replaced here, so references kept from an earlier build go stale. The
     * actor listeners are reattached at the end through setActorListeners, and the stage key
     * listener is reattached by rebuildTable.
     */
    private void buildUI() {
        // Widgets
        table = new VisTable();
        tblVocab = new VisTable(true);
        tblTabs = new VisTable();
        tblLinks = new VisTable(true);
        tblButtons = new VisTable(true);
        tblTabbedPane = new VisTable();
        tblExamples = new VisTable();
        tblCustom = new VisTable(true);
        tblCustomSynonyms = new VisTable(true);
        tblCustomReadings = new VisTable(true);
        tblProblem = new VisTable(false);

        listSynonyms = new List("Synonyms");
        listReadings = new List("Readings");

        lLessonsCounter = new VisLabel("", Main.labelStyleX1_w);
        // Reads charLimitNotes at build time; the notes listener rewrites this text on each
        // keystroke.
        lCharCounter = new VisLabel("0" + "/" + charLimitNotes, Main.labelStyleX1);

        llJisho = new LinkLabel("Jisho.org");
        llTatoeba = new LinkLabel("Tatoeba.org");
        llReportProblem = new LinkLabel("Report a problem", "", Main.linkLabelStyleX0p5);

        btnMeaning = new VisTextButton("Meaning", Main.btnStyleToggleWhite);
        btnExamples = new VisTextButton("Examples", Main.btnStyleToggleWhite);
        btnCustom = new VisTextButton("Notes", Main.btnStyleToggleWhite);
        btnSynonymsAdd = new VisTextButton("+", Main.btnStyleX1p25);
        btnSynonymsRemove = new VisTextButton("-", Main.btnStyleX1p25);
        btnReadingsAdd = new VisTextButton("+", Main.btnStyleX1p25);
        btnReadingsRemove = new VisTextButton("-", Main.btnStyleX1p25);

        // Each build makes its own style objects, copied from the shared ones, so nextLesson can
        // swap fonts per lesson without touching the skin's styles.
        examplesStyle = new VisTextField.VisTextFieldStyle(Main.taStyle);
        styleKanji = new Label.LabelStyle(new VisLabel().getStyle());
        styleKana = new Label.LabelStyle(new VisLabel().getStyle());
        sentenceStyle = new Label.LabelStyle(new VisLabel().getStyle());

        // Kana uses one shared font asset. The kanji and sentence fonts are per lesson and are
        // assigned in nextLesson.
        styleKana.font = Main.getAsset(Main.FONT_KANA_X2, BitmapFont.class, true);
        styleKanji.background = Main.uiSkin.newDrawable("white", Main.TRANSPARENT);
        styleKana.background = Main.uiSkin.newDrawable("white", Main.TRANSPARENT);
        tblTabs.setBackground(Main.uiSkin.newDrawable("white", Main.GRAY_DARK));

        styleKana.fontColor = Color.WHITE;
        styleKanji.fontColor = Color.WHITE;
        sentenceStyle.fontColor = Main.FONT;
        examplesStyle.fontColor = Main.FONT;

        taExamples = new ScrollableTextArea("", examplesStyle);
        taNotes = new ScrollableTextArea("", new VisTextField.VisTextFieldStyle(Main.taStyle));
        taNotes.getStyle().font = Main.getAsset(Main.FONT_KANA_X1, BitmapFont.class, true);

        lVocabKana = new VisLabel("X", styleKana);
        lVocabKanji = new VisLabel("X", styleKanji);
        lVocabMeaning = new VisLabel("X", Main.labelStyleX2plus);
        lSentence = new VisLabel("", sentenceStyle);
        lSentenceMeaning = new VisLabel("X", Main.labelStyleX1);
        lPartOfSpeech = new VisLabel("", Main.labelStyleX0p5);
        lJlptLevel = new VisLabel("", Main.labelStyleX0p5);

        btnNext = new VisTextButton("Next →", Main.btnStyleX1p25);
        btnPrevious = new VisTextButton("← Back", Main.btnStyleX1p25);

        // Transparent backgrounds for every state; the pressed and disabled looks come from tinted
        // copies of each icon.
        Drawable btnUp = Main.uiSkin.newDrawable("white", Main.TRANSPARENT);
        Drawable btnOver = Main.uiSkin.newDrawable("white", Main.TRANSPARENT);
        Drawable btnDown = Main.uiSkin.newDrawable("white", Main.TRANSPARENT);
        Drawable btnDisabled = Main.uiSkin.newDrawable("white", Main.TRANSPARENT);

        Image imgArchive = new Image(Main.getAsset(Main.ARCHIVE_BTN_PATH, Texture.class, true));
        Drawable archive = imgArchive.getDrawable();
        btnArchiveVocab = new VisImageButton(archive, "Archive");
        btnArchiveVocab.getStyle().up = btnUp;
        btnArchiveVocab.getStyle().over = btnOver;
        btnArchiveVocab.getStyle().down = btnDown;
        btnArchiveVocab.getStyle().disabled = btnDisabled;
        // imageDown tints the icon with OBJECT_PRESSED. imageDisabled tints it with the disabled
        // font colour read from a throwaway default text button.
        btnArchiveVocab.getStyle().imageDown = Main.uiSkin.newDrawable(archive, Main.OBJECT_PRESSED);
        btnArchiveVocab.getStyle().imageDisabled = Main.uiSkin.newDrawable(archive, new VisTextButton("").getStyle().disabledFontColor);

        Image imgPlus = new Image(Main.getAsset(Main.PLUS_BTN_PATH, Texture.class, true));
        Drawable plus = imgPlus.getDrawable();
        btnPlus = new VisImageButton(plus, "Add to List");
        btnPlus.getStyle().up = btnUp;
        btnPlus.getStyle().over = btnOver;
        btnPlus.getStyle().down = btnDown;
        btnPlus.getStyle().disabled = btnDisabled;
        btnPlus.getStyle().imageDown = Main.uiSkin.newDrawable(plus, Main.OBJECT_PRESSED);
        btnPlus.getStyle().imageDisabled = Main.uiSkin.newDrawable(plus, new VisTextButton("").getStyle().disabledFontColor);

        Image imgKeybinds = new Image(Main.getAsset(Main.KEYBINDS_BTN_PATH, Texture.class, true));
        Drawable keybinds = imgKeybinds.getDrawable();
        btnKeybinds = new VisImageButton(keybinds, " Key Bindings ");
        btnKeybinds.getStyle().up = btnUp;
        btnKeybinds.getStyle().over = btnOver;
        btnKeybinds.getStyle().down = btnDown;
        btnKeybinds.getStyle().disabled = btnDisabled;
        btnKeybinds.getStyle().imageDown = Main.uiSkin.newDrawable(keybinds, Main.OBJECT_PRESSED);
        btnKeybinds.getStyle().imageDisabled = Main.uiSkin.newDrawable(keybinds, new VisTextButton("").getStyle().disabledFontColor);

        // Set message texts, alignment and word wrap
        taExamples.setMessageText("No examples available.");
        taNotes.setMessageText("Click to add a note or mnemonic.");
        lCharCounter.setTouchable(Touchable.disabled);

        lVocabKanji.setAlignment(Align.center);
        lVocabKana.setAlignment(Align.center);
        lVocabMeaning.setAlignment(Align.center);
        lSentence.setAlignment(Align.center);
        lSentenceMeaning.setAlignment(Align.center);
        lPartOfSpeech.setAlignment(Align.center);
        lJlptLevel.setAlignment(Align.center);
        lLessonsCounter.setAlignment(Align.right);
        lCharCounter.setAlignment(Align.bottomRight);
        btnArchiveVocab.setFocusBorderEnabled(false);
        btnPlus.setFocusBorderEnabled(false);
        btnKeybinds.setFocusBorderEnabled(false);
        taExamples.setFocusBorderEnabled(false);
        btnNext.setFocusBorderEnabled(false);
        btnPrevious.setFocusBorderEnabled(false);
        btnMeaning.setFocusBorderEnabled(false);
        btnExamples.setFocusBorderEnabled(false);
        btnCustom.setFocusBorderEnabled(false);
        btnSynonymsAdd.setFocusBorderEnabled(false);
        btnSynonymsRemove.setFocusBorderEnabled(false);
        btnReadingsAdd.setFocusBorderEnabled(false);
        btnReadingsRemove.setFocusBorderEnabled(false);

        lVocabKanji.setWrap(false);
        lVocabKana.setWrap(false);
        lJlptLevel.setWrap(false);
        // The examples text is read-only, so the field is disabled for editing.
        taExamples.setDisabled(true);

        lVocabMeaning.setWrap(true);
        lSentence.setWrap(true);
        lSentenceMeaning.setWrap(true);
        lPartOfSpeech.setWrap(true);

        // Set default states
        btnNext.setDisabled(true);
        // Next starts disabled; render enables it once the fonts are ready.
        btnMeaning.setChecked(true);

        // Init renderer
        renderer.dispose();
        renderer = new ShapeRenderer();
        renderer.setAutoShapeType(true);

        // Build Examples and Notes TA
        taExamples.setWidth(stage.getViewport().getWorldWidth() * 0.95f);
        // The scroll pane is created once per build and is reused by every lesson shown until the
        // next build.
        spExamples = (VisScrollPane) taExamples.createCompatibleScrollPane();
        spExamples.setFlickScroll(true);
        spExamples.setFadeScrollBars(false);
        // Vertical scrolling only, so the text wraps to the width set above.
        spExamples.setScrollingDisabled(true, false);
        taNotes.setWidth(stage.getViewport().getWorldWidth() * 0.95f);
        taNotes.setAlignment(Align.center);
        spNotes = (VisScrollPane) taNotes.createCompatibleScrollPane();

        // Layout
        table.setFillParent(true);
        table.align(Align.top);

        // Top menu
        VisTable tblTopLeft = new VisTable(false);
        tblTopLeft.add(btnPlus).size(1.5f * Main.getPPUY()).padRight(Main.getPPUY());
        tblTopLeft.add(btnArchiveVocab).size(1.75f * Main.getPPUY());

        // Show keybindings button only on desktop
        if (Main.isDesktop()) {
            tblTopLeft.add(btnKeybinds).size(1.5f * Main.getPPUY()).padLeft(4 * Main.getPPUY());
        }

        VisTable tblTopRight = new VisTable(false);
        tblTopRight.add(lLessonsCounter);
        // Home asks for confirmation only during a study session; viewing a single item leaves at
        // once. Both paths release the lesson fonts before showing the dashboard.
        topMenu = new TopMenu(false) {
            @Override
            public void homeButton() {
                if (!isViewingVocab) {
                    Dialogs.showConfirmDialog(stage, "Quit Session", "Do you want to quit this study session?", new Dialogs.ConfirmAdapter() {
                        @Override
                        public void yes() {
                            // Focus and the on-screen keyboard are cleared first, so no text field
                            // keeps input after the screen changes.
                            stage.unfocusAll();
                            Gdx.input.setOnscreenKeyboardVisible(false);
                            disposeAssets();
                            Dashboard.showOnScreen();
                        }
                    });
                } else {
                    stage.unfocusAll();
                    Gdx.input.setOnscreenKeyboardVisible(false);
                    disposeAssets();
                    Dashboard.showOnScreen();
                }
            }
        };
        topMenu.swapLeft(tblTopLeft, Align.left);
        topMenu.swapRight(tblTopRight, Align.right);

        // Practice lists widget, excluding vocab ID (unknown at this moment)
        plt = new PracticeScreen.PracticeListsTable(stage, true, false);

        // Set listeners
        setActorListeners();
    }

    // Rebuilds the layout of the whole screen
    private void rebuildTable() {
        // Cell contents are cleared, but the child tables themselves are reused, so their
        // listeners stay attached. Only tblMeaning, spMeaning and the problem-report widgets are
        // created anew on each call.
        table.clearChildren();
        tblVocab.clearChildren();
        tblTabs.clearChildren();
        tblLinks.clearChildren();
        tblButtons.clearChildren();
        tblExamples.clearChildren();
        tblCustomSynonyms.clearChildren();
        tblCustomReadings.clearChildren();
        tblCustom.clearChildren();
        tblProblem.clearChildren();
        tblTabbedPane.clearChildren();

        // Populate the vocab table
        if (!KanaConverter.isKanaWord(currentLesson.vocabKanji)) {
            // The kana row exists only for items with kanji; for a kana-only word only the main
            // label is shown.
            tblVocab.add(lVocabKana).fillX().height(kanaFontSize).padBottom(0.5f * Main.getPPUY()).row();
        }
        tblVocab.add(lVocabKanji).fillX().height(kanjiFontSize).row();

        // Populate tables
        tblTabs.defaults().height(2 * Main.getPPUY());
        tblTabs.add(btnMeaning);
        tblTabs.add(btnExamples);
        tblTabs.add(btnCustom);

        // uniform on both link cells gives them equal widths, so the separator stays centred.
        tblLinks.add(llJisho).expandX().uniform().align(Align.right);
        tblLinks.add(new VisLabel("  |  ", Main.labelStyleX1));
        tblLinks.add(llTatoeba).expandX().uniform().align(Align.left).row();
        // colspan 3 spans both links and the separator between them.
        tblLinks.add(llReportProblem).padTop(0.5f * Main.getPPUY()).colspan(3).row();

        // Back and Next share equal widths.
        tblButtons.defaults().expandX().fillX().uniform();
        tblButtons.add(btnPrevious);
        tblButtons.add(btnNext);

        VisTable tblMeaning = new VisTable(false);
        // Meaning content fills 95% of the world width.
        tblMeaning.defaults().width(stage.getViewport().getWorldWidth() * 0.95f).fillX();
        tblMeaning.add(lVocabMeaning).padTop(Main.getPPUY()).padBottom(Main.getPPUY()).row();
        tblMeaning.add(lPartOfSpeech).padBottom(0.1f * Main.getPPUY()).row();
        tblMeaning.add(lJlptLevel).padBottom(1 * Main.getPPUY()).row();
        tblMeaning.addSeparator().padBottom(1 * Main.getPPUY()).row();
        tblMeaning.add(lSentence).padBottom(1 * Main.getPPUY()).row();
        // expandY pushes the link rows to the bottom of the tab when the content above is short.
        tblMeaning.add(lSentenceMeaning).expandY().align(Align.top).padBottom(0.5f * Main.getPPUY()).row();
        tblMeaning.add(tblLinks).row();

        // Horizontal scrolling is disabled so long meanings and sentences wrap instead.
        spMeaning = new VisScrollPane(tblMeaning);
        spMeaning.setScrollingDisabled(true, false);
        spMeaning.setFadeScrollBars(false);

        tblExamples.defaults().width(stage.getViewport().getWorldWidth() * 0.95f).expand().fill();
        tblExamples.add(spExamples).height(0f);

        tblCustomSynonyms.defaults().expandX().fillX();
        tblCustomSynonyms.add(listSynonyms).colspan(2).expand().fill().align(Align.top).row();
        tblCustomSynonyms.add(btnSynonymsAdd).uniform();
        tblCustomSynonyms.add(btnSynonymsRemove).uniform().row();

        tblCustomReadings.defaults().expandX().fillX();
        tblCustomReadings.add(listReadings).colspan(2).expand().fill().align(Align.top).row();
        tblCustomReadings.add(btnReadingsAdd).uniform();
        tblCustomReadings.add(btnReadingsRemove).uniform().row();

        // Stacking the counter over the notes pane places it at the bottom-right of the text. The
        // counter ignores touches, so clicks still reach the notes.
        Stack stack = new Stack(spNotes, lCharCounter);
        // The notes span both columns above the synonym and reading lists, which share the second
        // row at equal widths.
        tblCustom.add(stack).colspan(2).height(6.5f * Main.getPPUY()).expandX().fillX().row();
        tblCustom.add(tblCustomSynonyms).expand().fill().uniformX();
        tblCustom.add(tblCustomReadings).expand().fill().uniformX();

        // Problem report widget
        VisSelectBox<String> sbIssue = new VisSelectBox<>();
        // Index 0 is a prompt and the last entry is the 'Other' choice; the submit handler relies
        // on both positions.
        sbIssue.setItems(new String[]{" Select the issue...", " Wrong item info", " Wrong example sentences", " Missing audio", " Broken link", " Other (specify below)"});
        taMessage = new ScrollableTextArea("", new VisTextField.VisTextFieldStyle(Main.taStyle));
        taMessage.setMessageText("Optional information (max 300 characters)");
        VisTextButton tbSubmit = new VisTextButton("Send", Main.btnStyleX1);
        VisTextButton tbCancel = new VisTextButton("Cancel", Main.btnStyleX1);

        tbSubmit.setFocusBorderEnabled(false);
        tbCancel.setFocusBorderEnabled(false);

        // Cancel returns to the Meaning tab through the same path a user click takes.
        tbCancel.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                simulateClick(btnMeaning);
            }
        });

        tbSubmit.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {

                // No item selected
                if (sbIssue.getSelectedIndex() == 0) {
                    Dialogs.showErrorDialog(stage, "Please select the subject.");
                }
                // Selected 'Other' but without explanation
                else if (sbIssue.getSelectedIndex() == sbIssue.getItems().size - 1 && taMessage.getText().trim().equals("")) {
                    // 'Other' is the last item, so its check uses size - 1 rather than a fixed
                    // index. Blank or whitespace-only text counts as missing.
                    Dialogs.showErrorDialog(stage, "Please describe the issue.");
                }
                // Everything is ok, send report
                else {
                    Dialogs.showConfirmDialog(stage, "Confirmation", "Do you want to report this issue?", new String[]{"Send Report", "Edit"}, new Dialogs.ConfirmAdapter() {
                        @Override
                        public void yes() {
                            // The report body starts with the id, kanji and kana of the item on
                            // screen, such as '42 word (reading)' and a newline, followed by the
                            // trimmed message.
                            String s = currentLesson.id + " " + currentLesson.vocabKanji + " (" + currentLesson.vocabKana + ")\n";
                            RestClient.sendSupportRequest("N/A", sbIssue.getSelected(), s + taMessage.getText().trim(), true);
                            // The form is reset only after the report is confirmed and sent.
                            sbIssue.setSelectedIndex(0);
                            taMessage.clearText();
                        }
                    });
                }
            }
        });

        // The text is cleaned on every keystroke. Runs of spaces and of newlines collapse to one,
        // a leading newline is dropped, and the text is cut to 300 characters; for example, 'a
        // b' becomes 'a b'. Afterwards the cursor is put back at its old position.
        taMessage.setTextFieldListener(new VisTextField.TextFieldListener() {
            @Override
            public void keyTyped(VisTextField textField, char key) {
                int cursorPos = textField.getCursorPosition();
                String content = textField.getText().replaceAll(" +", " ").replaceAll("\n+", "\n");
                if (content.length() > 0 && content.charAt(0) == '\n') content = content.replaceFirst("\n", "");
                if (content.length() > 300) content = content.substring(0, 300);

                textField.setText(content);
                textField.setCursorPosition(cursorPos);
            }
        });

        VisLabel lProblem = new VisLabel("Is there something wrong with this item?", Main.labelStyleX1);
        lProblem.setAlignment(Align.center);
        lProblem.setWrap(true);

        // The label gets a fixed width so that wrapping takes effect.
        tblProblem.add(lProblem).colspan(2).width(stage.getViewport().getWorldWidth() * 0.95f).padBottom(Main.getPPUY() * 0.5f).row();
        tblProblem.add(sbIssue).colspan(2).expandX().fillX().padBottom(Main.getPPUY() * 0.5f).row();
        tblProblem.add(taMessage.createCompatibleScrollPane()).colspan(2).expand().fill().padBottom(Main.getPPUY() * 0.5f).row();
        tblProblem.add(tbCancel).expandX().fillX().uniformX().padRight(Main.getPPUY() * 0.25f);
        tblProblem.add(tbSubmit).expandX().fillX().uniformX().padLeft(Main.getPPUY() * 0.25f);

        // Show the meaning tab by default
        tblTabbedPane.add(spMeaning);

        // Build the table
        table.add(topMenu.getTable()).width(stage.getViewport().getWorldWidth()).row();
        // The vocab row height is the kana and kanji sizes plus 4.5 PPUY; with a PPUY of 20 that
        // is 40 + 80 + 90 = 210.
        table.add(tblVocab).width(stage.getViewport().getWorldWidth()).height(4.5f * Main.getPPUY() + kanaFontSize + kanjiFontSize).row();
        table.add(tblTabs).width(stage.getViewport().getWorldWidth() * 1.1f).row();
        table.add(tblTabbedPane).width(stage.getViewport().getWorldWidth() * 0.95f).fill().expand().padTop(Main.getPPUY()).row();
        table.add(tblButtons).width(stage.getViewport().getWorldWidth() * 0.95f).padTop(Main.getPPUY()).padBottom(Main.getPPUY());

        // Set the table and stage
        stage.clear();
        // stage.clear also removes the stage's own listeners. The key listener is therefore added
        // again after each clear, before the table goes back on.
        setStageListener();
        stage.addActor(table);
    }

    /**
     * With no tab checked, Button's own toggle checks Meaning, and the Meaning listener then
     * restores the meaning pane.
     */
    static void hideProblemReportTable() {
        // Just simulate a click on the Meaning button
        lessonScreen.simulateClick(lessonScreen.btnMeaning);
    }

    /**
     * Every entry to the screen goes through here, which also offers the archive hint on this
     * stage.
     */
    static void showOnScreen() {
        Main.setNewScreen(lessonScreen);
        Hints.showArchiveVocabHint(lessonScreen.stage);
    }

    /**
     * Identity comparison with the single instance.
     */
    static boolean isOnScreen() {
        return Main.getCurrentScreen() == lessonScreen;
    }

    /**
     * Builds a fresh immutable StudyMode; this must happen before getStudyMode is read.
     */
    static void regenerateStudyMode(int studyMode, boolean includeWK, boolean includeKanaOnly) {
        lessonScreen.studyMode = new StudyMode(studyMode, includeWK, includeKanaOnly);
    }

    static StudyMode getStudyMode() {
        return lessonScreen.studyMode;
    }

    static void setAllLessonsCleared(boolean isTrue) {
        lessonScreen.allLessonsCleared = isTrue;
    }

    static boolean getAllLessonsCleared() {
        return lessonScreen.allLessonsCleared;
    }

    static void setHideKana(boolean hideKana) {
        lessonScreen.hideKana = hideKana;
    }

    static boolean getHideKana() {
        return lessonScreen.hideKana;
    }

    static void setHideSentenceMeaning(boolean hideSentenceMeaning) {
        lessonScreen.hideSentenceMeaning = hideSentenceMeaning;
    }

    static boolean getHideSentenceMeaning() {
        return lessonScreen.hideSentenceMeaning;
    }

    static void setAutoplayAudio(boolean autoplayAudio) {
        lessonScreen.autoplayAudio = autoplayAudio;
    }

    static boolean getAutoplayAudio() {
        return lessonScreen.autoplayAudio;
    }

    static void setStudySessionAutoContinue(boolean autoContinue) {
        lessonScreen.studySessionAutoContinue = autoContinue;
    }

    static boolean getStudySessionAutoContinue() {
        return lessonScreen.studySessionAutoContinue;
    }

    static void setStudyFullscreen(boolean on) {
        lessonScreen.studyFullscreen = on;
    }

    static boolean getStudyFullscreen() {
        return lessonScreen.studyFullscreen;
    }

    static void setDailyLimit(int limit) {
        lessonScreen.dailyLimit = limit;
    }

    static int getDailyLimit() {
        return lessonScreen.dailyLimit;
    }

    static void setDailyLimitLeft(int limitLeft) {
        // Zero and negative values are both stored as 0.
        if (limitLeft < 1) limitLeft = 0;
        lessonScreen.dailyLimitLeft = limitLeft;
    }

    static int getDailyLimitLeft() {
        return lessonScreen.dailyLimitLeft;
    }

    static void setPlaceholder(String placeholder) {
        lessonScreen.placeholder = placeholder;
    }

    static String getPlaceholder() {
        return lessonScreen.placeholder;
    }

    static int getCharLimitNotes() {
        return lessonScreen.charLimitNotes;
    }

    static void resetCharLimitNotes() {
        // Chosen from Main.isPrime: 300 characters when it is true, otherwise 150. The new limit
        // applies from the next keystroke or lesson change.
        if (Main.isPrime()) lessonScreen.charLimitNotes = 300;
        else lessonScreen.charLimitNotes = 150;
    }

    // Study mode view for a single vocab item
    static void viewVocab(int id, String vocabKanji, String vocabKana, String meaning, String altMeanings, String altReadings, String sentence, String sentenceMeaning, String examples, String partOfSpeech,
                          String jlptLevel, String vocabAudio, String sentenceAudio, String synonyms, String readings, String notes) {
        // View mode relabels Back and Next and bypasses the session bookkeeping.
        lessonScreen.isViewingVocab = true;

        // Position 0 holds the editable copy, position 1 the original values
        lessonScreen.lessonsList = new HashMap<>();
        // Both copies start out equal, and Save Changes compares key 0 with key 1 to decide
        // whether to send an update. Each Lesson construction queues the same two font files.
        for (int i = 0; i <= 1; i++) {
            lessonScreen.lessonsList.put(i, new Lesson(id, vocabKanji, vocabKana, meaning, altMeanings, altReadings, sentence, sentenceMeaning, examples, partOfSpeech, jlptLevel, vocabAudio, sentenceAudio, synonyms, readings, notes));
            // Once per queued copy, so that leaving the view unloads the fonts
            lessonScreen.arrLoadedAssetIds.add(id);
        }

        // noOfLessons -1 keeps the Start Quiz label from appearing, and lessonsCounter -1 makes
        // show() lay out key 0.
        lessonScreen.noOfLessons = -1;
        lessonScreen.lessonsCounter = -1;

        // Finish loading assets
        Main.finishLoadingAsset("kanjiLesson" + id + ".ttf", true);
        Main.finishLoadingAsset("examplesLesson" + id + ".ttf", true);

        // Switch to the screen
        showOnScreen();
    }

    static void setData(int noOfLessons, int[] id, String[] vocabKanji, String[] vocabKana, String[] meaning, String[] altMeanings, String[] altReadings, String[] sentence, String[] sentenceMeaning, String[] examples,
                        String[] partOfSpeech, String[] jlptLevel, String[] vocabAudio, String[] sentenceAudio, String[] synonyms, String[] readings, String[] notes) {
        // The arrays are parallel and each must hold at least noOfLessons entries. id[0] is read
        // below, so at least one item is required.
        lessonScreen.isViewingVocab = false;

        lessonScreen.lessonsList = new HashMap<>();
        for (int x = 0; x < noOfLessons; x++) {
            lessonScreen.lessonsList.put(x, new Lesson(id[x], vocabKanji[x], vocabKana[x], meaning[x], altMeanings[x], altReadings[x], sentence[x], sentenceMeaning[x], examples[x], partOfSpeech[x], jlptLevel[x], vocabAudio[x], sentenceAudio[x], synonyms[x], readings[x], notes[x]));

            // Save loaded asset's ID so it can be disposed when the session is over
            lessonScreen.arrLoadedAssetIds.add(id[x]);
        }

        lessonScreen.noOfLessons = noOfLessons;
        // The value -1 makes show() rebuild and advance to key 0 once the screen switch runs.
        lessonScreen.lessonsCounter = -1;

        // Finish loading the first lesson's assets
        Main.finishLoadingAsset("kanjiLesson" + id[0] + ".ttf", true);
        Main.finishLoadingAsset("examplesLesson" + id[0] + ".ttf", true);

        // Enable fullscreen mode if option selected
        if (Main.isDesktop() && getStudyFullscreen()) Main.enterFullscreenMode();

        // Switch to the screen on OpenGL thread
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                showOnScreen();
            }
        });
    }

    // Archive vocab item from the Study Screen
    static void archiveVocab(String vocab, int vocabID) {
        // If viewing vocab item (not part of a study session), return to BrowseScreen instead
        if (lessonScreen.isViewingVocab) {
            // The browse screen is rebuilt with its saved interface, keyword, list and page.
            lessonScreen.disposeAssets();
            Main.setNewScreen(new BrowseScreen(BrowseScreen.getCurrentInterface(), BrowseScreen.getCurrentSearchKeyword(),
                    BrowseScreen.getCurrentlySelectedPracticeListID(), BrowseScreen.getCurrentPage()));
            return;
        }

        // Shift all following vocab items one position back over the removed one
        if (lessonScreen.lessonsList.containsKey(lessonScreen.lessonsCounter + 1)) {
            // Starting at the current key, each entry is overwritten by its successor, and the
            // now-duplicated last key is removed. For example, keys 0 to 3 at counter 1 become
            // keys 0 to 2, with the former item 2 now at key 1.
            int i = lessonScreen.lessonsCounter;
            while (lessonScreen.lessonsList.containsKey(i + 1)) {
                lessonScreen.lessonsList.put(i, lessonScreen.lessonsList.get(i + 1));
                i++;
            }
            lessonScreen.lessonsList.remove(i);
        } else {
            // If last element, just delete
            lessonScreen.lessonsList.remove(lessonScreen.lessonsCounter);
            // The counter is lowered here and again below, so the simulated Next click lands on
            // the new last item. For example, 3 items at counter 2 become 2 items, the counter
            // falls to 0, and Next moves it to 1.
            lessonScreen.lessonsCounter--;
        }

        lessonScreen.noOfLessons--;
        // After a shift the counter sits one below the key the next item moved into, so the
        // simulated Next shows that item. The Next handler advances only while the counter is
        // below noOfLessons - 1, which holds here.
        lessonScreen.lessonsCounter--;

        // If no more lessons left during a study session
        if (lessonScreen.noOfLessons == 0) {
            // Archiving the only remaining item ends the session.
            lessonScreen.disposeAssets();
            Dashboard.showOnScreen();
        } else {
            lessonScreen.simulateClick(lessonScreen.btnNext);
            lessonScreen.showItemArchivedToast(vocab, vocabID);
        }
    }

    // Restore an archived item
    static void restoreVocab(String vocab, int vocabID) {
        // Only the toast is shown; the lesson list is not touched here.
        lessonScreen.showItemRestoredToast(vocab, vocabID);
    }

    // Toast shown on successful archiving of a vocab item
    private void showItemArchivedToast(String vocab, int vocabID) {
        // The toast is 80% of the world width, inset 9% of the width from the left and 2 PPUY from
        // the bottom. At 1000 wide it spans 800 with 90 of padding.
        float windowsWidth = stage.getViewport().getWorldWidth() * 0.8f;
        int padX = (int) (stage.getViewport().getWorldWidth() * 0.09f);
        int padY = Main.getPPUY() * 2;

        Label.LabelStyle labelStyle = new Label.LabelStyle(new VisLabel().getStyle());

        VisLabel s1 = new VisLabel("Item ' ");
        VisLabel s3 = new VisLabel(" ' archived.");

        // The word label uses the item's examples font so its characters render. setStyle is
        // called again after the font is set, so the label measures itself with that font.
        VisLabel s2 = new VisLabel(vocab, labelStyle);
        final LinkLabel ll = new LinkLabel("Undo", "");
        labelStyle.font = Main.getAsset("examplesLesson" + vocabID + ".ttf", BitmapFont.class, true);

        s2.setStyle(labelStyle);

        // Toasters
        final ToastManager toastManager = new ToastManager(stage);
        toastManager.setAlignment(Align.bottomLeft);
        toastManager.setScreenPadding(padX, padY);

        VisTable toastContent = new VisTable(false);
        // An empty first row of fixed width sets the toast's width, and the three labels below
        // centre the word between the two fixed text pieces.
        toastContent.add().colspan(3).width(windowsWidth).row();
        toastContent.add(s1).expandX().align(Align.right).padTop(Main.getPPUY());
        toastContent.add(s2).padTop(Main.getPPUY());
        toastContent.add(s3).expandX().align(Align.left).padTop(Main.getPPUY()).row();
        toastContent.add(ll).colspan(3).padTop(Main.getPPUY() * 0.5f).padBottom(Main.getPPUY()).row();

        final Toast toast = new Toast(toastContent);

        // Undo removes this toast and calls RestClient.archiveVocab with the flag false for the
        // same word and id.
        ll.setListener(new LinkLabel.LinkLabelListener() {
            @Override
            public void clicked(String url) {
                toastManager.remove(toast);
                RestClient.archiveVocab(vocab, vocabID, false);    // Restore vocab item
            }
        });

        // Shown for 5 seconds, leaving time to reach Undo; the restore toast uses 2.
        toastManager.show(toast, 5f);
    }

    // Toast shown on successful restoring of a vocab item
    private void showItemRestoredToast(String vocab, int vocabID) {
        // Same layout as the archive toast but without a link; an empty fixed-width last row
        // provides the bottom padding instead.
        float windowsWidth = stage.getViewport().getWorldWidth() * 0.8f;
        int padX = (int) (stage.getViewport().getWorldWidth() * 0.09f);
        int padY = Main.getPPUY() * 2;

        Label.LabelStyle labelStyle = new Label.LabelStyle(new VisLabel().getStyle());

        VisLabel s1 = new VisLabel("Item ' ");
        VisLabel s3 = new VisLabel(" ' restored.");

        VisLabel s2 = new VisLabel(vocab, labelStyle);
        labelStyle.font = Main.getAsset("examplesLesson" + vocabID + ".ttf", BitmapFont.class, true);

        s2.setStyle(labelStyle);

        // Toasters
        final ToastManager toastManager = new ToastManager(stage);
        toastManager.setAlignment(Align.bottomLeft);
        toastManager.setScreenPadding(padX, padY);

        VisTable toastContent = new VisTable(false);
        toastContent.add().colspan(3).width(windowsWidth).row();
        toastContent.add(s1).expandX().align(Align.right).padTop(Main.getPPUY());
        toastContent.add(s2).padTop(Main.getPPUY());
        toastContent.add(s3).expandX().align(Align.left).padTop(Main.getPPUY()).row();
        toastContent.add().colspan(3).padBottom(Main.getPPUY()).width(windowsWidth).row();

        Toast toast = new Toast(toastContent);
        toastManager.show(toast, 2.0f);
    }

    /**
     * Emptying the id list afterwards means a second call disposes nothing.
     */
    private void disposeAssets() {
        // Finish loading any assets first (required to properly dispose assets)
        Main.finishLoadingAssets(true);

        // Dispose all loaded assets
        for (int i : arrLoadedAssetIds) {
            // Each id has a kanji font and an examples font, both named after the id.
            Main.disposeAsset("kanjiLesson" + i + ".ttf", true);
            Main.disposeAsset("examplesLesson" + i + ".ttf", true);
        }
        arrLoadedAssetIds.clear();
    }

    /**
     * Both directions share nextLesson(boolean), so every lesson change rebuilds the layout the
     * same way.
     */
    private void previousLesson() {
        nextLesson(true);
    }

    private void nextLesson() {
        nextLesson(false);
    }

    private void nextLesson(boolean previous) {
        // Callers check the bounds before stepping; for example, Next advances only while the
        // counter is below noOfLessons - 1, and Back only above 0.
        if (!previous) lessonsCounter++;
        else lessonsCounter--;
        currentLesson = lessonsList.get(lessonsCounter);

        // Rebuild the screen
        rebuildTable();

        // Set buttons
        if (lessonsCounter == noOfLessons - 1) {
            // On the last item Next reads Start Quiz, and its handler then builds the quiz instead
            // of advancing.
            btnNext.setText("Start Quiz");
        } else {
            btnNext.setText("Next →");
        }
        btnPrevious.setText("← Back");
        if (lessonsCounter == 0) {
            // Back is disabled on the first item.
            btnPrevious.setDisabled(true);
        } else {
            btnPrevious.setDisabled(false);
        }

        // Set/reset label styles
        styleKanji.font = Main.getAsset("kanjiLesson" + currentLesson.id + ".ttf", BitmapFont.class, true);
        // Sentence and examples share one font, loaded with the glyphs of both texts.
        sentenceStyle.font = Main.getAsset("examplesLesson" + currentLesson.id + ".ttf", BitmapFont.class, true);
        examplesStyle.font = Main.getAsset("examplesLesson" + currentLesson.id + ".ttf", BitmapFont.class, true);

        // Scale to fit screen
        VisLabel lDummy = new VisLabel(currentLesson.vocabKanji, styleKanji);
        // Shrinks the kanji font by 0.01 per step until a dummy label of the word fits the world
        // width. A word 1100 wide on a 1000-wide screen ends near scale 0.9. The scale is set on
        // the font asset itself, so it stays with that lesson's font.
        while (lDummy.getWidth() > stage.getViewport().getWorldWidth()) {
            styleKanji.font.getData().setScale(styleKanji.font.getScaleX() - 0.01f, styleKanji.font.getScaleY() - 0.01f);
            lDummy.pack();
        }

        // Set the LabelStyles
        lVocabKanji.setStyle(styleKanji);
        lSentence.setStyle(sentenceStyle);
        taExamples.setStyle(examplesStyle);

        // Change lesson text
        lLessonsCounter.setText((lessonsCounter + 1) + "/" + noOfLessons);

        // Update labels
        lVocabKanji.setText(currentLesson.vocabKanji);
        lVocabMeaning.setText(currentLesson.meaning);
        lSentence.setText(currentLesson.sentence);
        lPartOfSpeech.setText(currentLesson.partOfSpeech);
        lJlptLevel.setText(currentLesson.jlptLevel);
        taExamples.setText(currentLesson.examples);
        // RestClient builds both link targets from the kanji form.
        llJisho.setUrl(RestClient.createJishoLink(currentLesson.vocabKanji));
        llTatoeba.setUrl(RestClient.createTatoebaLink(currentLesson.vocabKanji));

        // Trim the notes to the character limit
        taNotes.setText(currentLesson.notes);
        if (taNotes.getText().length() > getCharLimitNotes()) {
            taNotes.setText(taNotes.getText().substring(0, getCharLimitNotes()));
        }

        // Build arrays for synonyms and readings
        if (currentLesson.synonyms != null) {
            // String.split drops trailing empty strings, so the stored form 'a;b;' gives the two
            // entries a and b.
            synonymsTemp = currentLesson.synonyms.split(";");
        } else {
            synonymsTemp = new String[0];
        }
        listSynonyms.setItems(synonymsTemp);
        // -1 clears the selection, which the remove buttons and the key handling read as nothing
        // selected.
        listSynonyms.setSelectedIndex(-1);

        if (currentLesson.readings != null) {
            readingsTemp = currentLesson.readings.split(";");
        } else {
            readingsTemp = new String[0];
        }
        listReadings.setItems(readingsTemp);
        listReadings.setSelectedIndex(-1);

        // Update kana and sentence translation only if hide options are disabled
        if (!hideKana) {
            lVocabKana.setText(currentLesson.vocabKana);
        } else {
            // The placeholder stands in for hidden text; clicking the label toggles the real text
            // back.
            lVocabKana.setText(placeholder);
        }
        if (!hideSentenceMeaning) {
            lSentenceMeaning.setText(currentLesson.sentenceMeaning);
        } else {
            lSentenceMeaning.setText(placeholder);
        }

        // Update the widths
        taExamples.setWidth(stage.getViewport().getWorldWidth() * 0.95f);
        spExamples.setActor(taExamples.createCompatibleScrollPane());

        // Reset tab buttons
        btnMeaning.setChecked(true);
        btnExamples.setChecked(false);
        btnCustom.setChecked(false);
        // fadeOut(0f) hides the character counter at once for the new item.
        lCharCounter.addAction(Actions.fadeOut(0f));

        // Reset tabbed pane
        tblTabbedPane.clearChildren();
        // Every lesson change returns to the Meaning tab.
        tblTabbedPane.add(spMeaning).expand().fill();

        // Scroll to top
        spMeaning.setScrollY(0f);
        // updateVisualScroll snaps the visible position to the top at once instead of animating
        // there.
        spMeaning.updateVisualScroll();

        // If on study mode, autoplay the new lesson
        if (!isViewingVocab) {
            // With autoplay off, playSound receives two nulls instead of the item's audio.
            if (autoplayAudio) {
                Main.playSound(currentLesson.vocabAudio, currentLesson.sentenceAudio);
            } else {
                Main.playSound(null, null);
            }
        } else {
            // View mode overrides the session labels: no counter is shown, Back becomes Go Back,
            // Next becomes Save Changes, and Back stays enabled even though the counter is 0.
            lLessonsCounter.setText("");
            btnPrevious.setText("Go Back");
            btnNext.setText("Save Changes");
            btnPrevious.setDisabled(false);
        }
    }

    // Add synonym dialog
    private void showAddSynonymDialog() {
        // 25 is passed as the dialog's length limit.
        Dialogs.showInputDialog(stage, "Add Synonym:", "", 25, new Dialogs.InputAdapter() {
            @Override
            public void finished(String input) {
                // Keeps only letters, digits, apostrophes, spaces and the characters from
                // Main.getDiacriticsChars, collapses spaces and lower-cases the result. For
                // example, '  Big   Cat! ' becomes 'big cat', and input that cleans to nothing is
                // ignored.
                input = input.trim().replaceAll("[^" + Main.getDiacriticsChars() + "A-Za-z0-9\\' ]", "").replaceAll(" +", " ").trim().toLowerCase();
                if (input.equals("")) {
                    return;
                }

                // Duplicates are compared after cleaning, so 'Cat' and 'cat' count as the same
                // entry.
                for (int x = 0; x < synonymsTemp.length; x++) {
                    if (synonymsTemp[x].equals(input)) {
                        Dialogs.showErrorDialog(stage, "Synonym already exists.");
                        return;
                    }
                }

                if (currentLesson.synonyms != null) {
                    // Each entry is stored with a trailing ';', the form that split and the remove
                    // handlers expect.
                    currentLesson.synonyms += input + ";";
                } else {
                    currentLesson.synonyms = input + ";";
                }

                // Update the array and the list
                synonymsTemp = currentLesson.synonyms.split(";");
                listSynonyms.setItems(synonymsTemp);
                listSynonyms.setSelectedIndex(-1);
            }
        });
    }

    // Add reading dialog
    private void showAddReadingDialog() {
        // 15 is passed as the length limit.
        Dialogs.showInputDialog(stage, "Add Reading:", "", 15, false, true, new Dialogs.InputAdapter() {
            @Override
            public void finished(String input) {
                // Strips every run of characters not in Main.getKanaChars, so Latin letters mixed
                // into a reading are dropped and only the kana remain.
                input = input.trim().replaceAll("[^" + Main.getKanaChars() + "]+", "").trim();
                if (input.equals("")) {
                    return;
                }

                for (int x = 0; x < readingsTemp.length; x++) {
                    if (readingsTemp[x].equals(input)) {
                        Dialogs.showErrorDialog(stage, "Reading already exists.");
                        return;
                    }
                }

                if (currentLesson.readings != null) {
                    currentLesson.readings += input + ";";
                } else {
                    currentLesson.readings = input + ";";
                }

                // Update the array and the list
                readingsTemp = currentLesson.readings.split(";");
                listReadings.setItems(readingsTemp);
                listReadings.setSelectedIndex(-1);
            }
        });
    }

    private void setStageListener() {
        // Handles keyUp for the whole stage, checking each key in turn: Enter, Escape, the arrows,
        // then the Notes-tab keys, then the audio and archive bindings.
        stage.addListener(new ClickListener() {
            @Override
            public boolean keyUp(InputEvent event, int keycode) {
                // Apply keybinds only while not typing notes or issues
                if (stage.getKeyboardFocus() != taNotes && stage.getKeyboardFocus() != taMessage) {
                    // Shortcuts are skipped while a text field has focus, so typed characters stay
                    // text.
                    SettingsScreen.KeyBindingsHandler handler = SettingsScreen.getKeyBindingsHandler();

                    // Ignore keybinds while the key bindings window is visible
                    if (!handler.isWindowVisible()) {
                        // Enter to go next
                        if (keycode == Input.Keys.ENTER) {
                            simulateClick(btnNext);
                        }

                        // Escape to go back
                        else if (keycode == Input.Keys.ESCAPE) {
                            simulateClick(btnPrevious);
                        }

                        // Left and right to swap tabs
                        else if (keycode == Input.Keys.RIGHT) {
                            // Right cycles Meaning to Examples to Notes and back to Meaning, and
                            // Left goes the other way. If no tab is checked, as while the report
                            // form or practice lists are showing, neither key changes the pane.
                            if (btnMeaning.isChecked()) simulateClick(btnExamples);
                            else if (btnExamples.isChecked()) simulateClick(btnCustom);
                            else if (btnCustom.isChecked()) simulateClick(btnMeaning);
                        } else if (keycode == Input.Keys.LEFT) {
                            if (btnMeaning.isChecked()) simulateClick(btnCustom);
                            else if (btnExamples.isChecked()) simulateClick(btnMeaning);
                            else if (btnCustom.isChecked()) simulateClick(btnExamples);
                        }

                        // Only if button Custom is checked
                        else if (!btnMeaning.isChecked() && !btnExamples.isChecked()) {
                            // The outer test also passes when no tab is checked. This check then
                            // fails, and the audio and archive keys are skipped as well.
                            if (btnCustom.isChecked()) {
                                switch (keycode) {
                                    case Input.Keys.TAB:
                                        // Tab moves the selection to the first synonym, then to
                                        // the first reading, then to neither, skipping any empty
                                        // list.
                                        if (listSynonyms.getSelectedIndex() == -1 && listSynonyms.getItems().size > 0) {
                                            listSynonyms.setSelectedIndex(0);
                                            listReadings.setSelectedIndex(-1);
                                        } else if (listReadings.getSelectedIndex() == -1 && listReadings.getItems().size > 0) {
                                            listReadings.setSelectedIndex(0);
                                            listSynonyms.setSelectedIndex(-1);
                                        } else {
                                            listSynonyms.setSelectedIndex(-1);
                                            listReadings.setSelectedIndex(-1);
                                        }
                                        break;
                                    // Number keys 1 to 4 press add synonym, remove synonym, add
                                    // reading and remove reading, on the top row or the numpad.
                                    case Input.Keys.NUM_1:
                                    case Input.Keys.NUMPAD_1:
                                        simulateClick(btnSynonymsAdd);
                                        break;
                                    case Input.Keys.NUM_2:
                                    case Input.Keys.NUMPAD_2:
                                        simulateClick(btnSynonymsRemove);
                                        break;
                                    case Input.Keys.NUM_3:
                                    case Input.Keys.NUMPAD_3:
                                        simulateClick(btnReadingsAdd);
                                        break;
                                    case Input.Keys.NUM_4:
                                    case Input.Keys.NUMPAD_4:
                                        simulateClick(btnReadingsRemove);
                                        break;
                                    case Input.Keys.UP:
                                        if (listSynonyms.getSelectedIndex() != -1) {
                                            int index = listSynonyms.getSelectedIndex();
                                            listReadings.setSelectedIndex(-1);
                                            // Up wraps from index 0 to the last item, so 0 goes to
                                            // 2 in a three-item list; Down wraps from the last
                                            // item back to 0.
                                            listSynonyms.setSelectedIndex(index - 1 == -1 ? listSynonyms.getItems().size - 1 : index - 1);
                                        } else if (listReadings.getSelectedIndex() != -1) {
                                            int index = listReadings.getSelectedIndex();
                                            listReadings.setSelectedIndex(index - 1 == -1 ? listReadings.getItems().size - 1 : index - 1);
                                        }
                                        break;
                                    case Input.Keys.DOWN:
                                        if (listSynonyms.getSelectedIndex() != -1) {
                                            int index = listSynonyms.getSelectedIndex();
                                            listReadings.setSelectedIndex(-1);
                                            listSynonyms.setSelectedIndex(index + 1 == listSynonyms.getItems().size ? 0 : index + 1);
                                        } else if (listReadings.getSelectedIndex() != -1) {
                                            int index = listReadings.getSelectedIndex();
                                            listReadings.setSelectedIndex(index + 1 == listReadings.getItems().size ? 0 : index + 1);
                                        }
                                        break;
                                }
                            }
                        }

                        // Only if buttons Meaning or Examples are checked
                        else if (keycode == handler.getBind(SettingsScreen.KeyBindings.VOCAB_AUDIO)) {
                            // Play both vocab and sentence audio if they both are bound to the same key
                            if (handler.getBind(SettingsScreen.KeyBindings.VOCAB_AUDIO) == handler.getBind(SettingsScreen.KeyBindings.SENTENCE_AUDIO)) {
                                Main.playSound(currentLesson.vocabAudio, currentLesson.sentenceAudio);
                            } else {
                                Main.playSound(currentLesson.vocabAudio, null);
                            }
                        } else if (keycode == handler.getBind(SettingsScreen.KeyBindings.SENTENCE_AUDIO)) {
                            Main.playSound(null, currentLesson.sentenceAudio);
                        } else if (keycode == handler.getBind(SettingsScreen.KeyBindings.ARCHIVE)) {
                            simulateClick(btnArchiveVocab);
                        }
                    }
                }

                // Clear notes that contain only whitespace
                else if (keycode == Input.Keys.ESCAPE && taNotes.getText().trim().equals("")) {
                    // Here a text field has focus; only Escape with blank notes acts, emptying the
                    // notes.
                    taNotes.setText("");
                }

                // The event is always reported as handled.
                return true;
            }
        });
    }

    private void setActorListeners() {
        // Same cleanup as the report field, but capped at charLimitNotes. The result is stored in
        // currentLesson.notes on every keystroke, so switching tabs or items keeps the edit.
        taNotes.setTextFieldListener(new VisTextField.TextFieldListener() {
            @Override
            public void keyTyped(VisTextField textField, char key) {
                int cursorPos = textField.getCursorPosition();
                String content = textField.getText().replaceAll(" +", " ").replaceAll("\n+", "\n");
                if (content.length() > 0 && content.charAt(0) == '\n') content = content.replaceFirst("\n", "");
                if (content.length() > charLimitNotes) content = content.substring(0, charLimitNotes);

                currentLesson.notes = content;
                textField.setText(content);
                textField.setCursorPosition(cursorPos);
                // The counter shows 'length/limit ', for example '42/150 '.
                lCharCounter.addAction(Actions.fadeIn(0f));
                lCharCounter.setText(content.length() + "/" + charLimitNotes + " ");

                // Cancel timer task if it is active, then fade the counter out later
                if (charCounterTimer.isScheduled()) {
                    charCounterTimer.cancel();
                }
                // A 2-second delay with a repeat count of 0 runs the task once, two seconds after
                // the last keystroke.
                Timer.schedule(charCounterTimer, 2f, 2f, 0);
            }
        });

        llReportProblem.setListener(new LinkLabel.LinkLabelListener() {
            @Override
            public void clicked(String url) {
                Gdx.graphics.setSystemCursor(Cursor.SystemCursor.Arrow);
                stage.unfocusAll();
                Gdx.input.setOnscreenKeyboardVisible(false);

                // When Main.getSupportRequestKS is true, reports are refused with a dialog.
                // Otherwise the report form replaces the tab content and all three tabs are
                // unchecked.
                if (Main.getSupportRequestKS()) {
                    Dialogs.showOKDialog(stage, "Sorry", "We are currently unable to receive support "
                            + "requests. Please check back later.");
                } else {
                    tblTabbedPane.clearChildren();
                    tblTabbedPane.add(tblProblem).expand().fill();
                    btnMeaning.setChecked(false);
                    btnExamples.setChecked(false);
                    btnCustom.setChecked(false);
                }
            }
        });

        lVocabKana.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Clicking the kana toggles hideKana, which later items keep because nextLesson
                // reads the same field.
                hideKana = !hideKana;
                if (!hideKana) {
                    lVocabKana.setText(currentLesson.vocabKana);
                } else {
                    lVocabKana.setText(placeholder);
                }
            }
        });

        lVocabKanji.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Tapping the kanji plays only the word audio, and tapping the sentence plays only
                // the sentence audio.
                Main.playSound(currentLesson.vocabAudio, null);
            }
        });

        lSentence.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Main.playSound(null, currentLesson.sentenceAudio);
            }
        });

        lSentenceMeaning.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                hideSentenceMeaning = !hideSentenceMeaning;
                if (!hideSentenceMeaning) {
                    lSentenceMeaning.setText(currentLesson.sentenceMeaning);
                } else {
                    lSentenceMeaning.setText(placeholder);
                }
            }
        });

        btnArchiveVocab.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Does nothing when a single item is viewed from the ARCHIVED browse interface.
                if (!isViewingVocab || BrowseScreen.getCurrentInterface() != BrowseScreen.BrowseInterface.ARCHIVED) {
                    // After the first confirmation, later archive clicks skip the dialog.
                    if (!itemArchivedThisSession) {
                        Dialogs.showConfirmDialog(stage, "Archive Word", "Do you want to archive this word and exclude it from your daily reviews?\n\nArchived vocab items can be restored through Dashboard > Browse > Archived Vocab.", new Dialogs.ConfirmAdapter() {
                            @Override
                            public void yes() {
                                // Set this flag so the prompt will not be shown again
                                itemArchivedThisSession = true;
                                RestClient.archiveVocab(currentLesson.vocabKanji, currentLesson.id, true);
                            }
                        });
                    }
                    // Else the prompt was already confirmed this session, send the request immediately
                    else {
                        RestClient.archiveVocab(currentLesson.vocabKanji, currentLesson.id, true);
                    }
                }
            }
        });

        btnPlus.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                stage.unfocusAll();
                Gdx.input.setOnscreenKeyboardVisible(false);
                // When Main.isPrime is false, a dialog is shown instead.
                if (Main.isPrime()) {
                    // Skipped when the practice-list panel already fills the pane, so repeated
                    // clicks do not reload it.
                    if (tblTabbedPane.getCells().get(0).getActor() != plt) {
                        plt.setVocab(currentLesson.id);
                        tblTabbedPane.clearChildren();
                        tblTabbedPane.add(plt).expand().fill();
                        btnMeaning.setChecked(false);
                        btnExamples.setChecked(false);
                        btnCustom.setChecked(false);
                        // plt receives the vocab id before it reloads its data.
                        plt.refreshData();
                    }
                } else {
                    Dialogs.showOKDialog(stage, "Uh-oh", "Practice Lists are a Prime feature. To learn more, click the 'Go Prime' button on the dashboard.");
                }
            }
        });

        btnKeybinds.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Listeners added to a disabled button still receive clicks, hence the explicit
                // check here and in the other button handlers.
                if (!btnKeybinds.isDisabled()) {
                    SettingsScreen.getKeyBindingsHandler().show(stage);
                }
            }
        });

        btnNext.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (!btnNext.isDisabled()) {

                    if (!isViewingVocab) {
                        // Advances while a later item exists; on the last item it starts the quiz.
                        if (lessonsCounter < noOfLessons - 1) {
                            nextLesson();
                        }

                        // Go to ReviewScreen
                        else {
                            // Dispose the loaded assets
                            disposeAssets();

                            // Build the quiz data: each item once for meaning, once for reading
                            String[] vocabKanji = new String[noOfLessons * 2];
                            String[] vocabKana = new String[noOfLessons * 2];
                            String[] meaning = new String[noOfLessons * 2];
                            String[] altMeaning = new String[noOfLessons * 2];
                            String[] altReading = new String[noOfLessons * 2];
                            String[] sentence = new String[noOfLessons * 2];
                            String[] sentenceMeaning = new String[noOfLessons * 2];
                            String[] partOfSpeech = new String[noOfLessons * 2];
                            String[] jlptLevel = new String[noOfLessons * 2];
                            String[] vocabAudio = new String[noOfLessons * 2];
                            String[] sentenceAudio = new String[noOfLessons * 2];
                            String[] synonyms = new String[noOfLessons * 2];
                            String[] readings = new String[noOfLessons * 2];
                            String[] notes = new String[noOfLessons * 2];
                            int[] id = new int[noOfLessons * 2];
                            int[] streakMeaning = new int[noOfLessons * 2];
                            int[] streakReading = new int[noOfLessons * 2];

                            // Indices below n copy item i with streakMeaning 0 and streakReading
                            // -1, and the rest copy item i - n with those values swapped. With n =
                            // 3, i = 4 copies item 1 for its reading.
                            for (int i = 0; i < noOfLessons * 2; i++) {
                                int j;
                                if (i < noOfLessons) {
                                    j = i;
                                    streakMeaning[i] = 0;
                                    streakReading[i] = -1;
                                } else {
                                    j = i - noOfLessons;
                                    streakMeaning[i] = -1;
                                    streakReading[i] = 0;
                                }
                                // Relies on the keys running from 0 without gaps, which
                                // archiveVocab maintains.
                                id[i] = lessonsList.get(j).id;
                                vocabKanji[i] = lessonsList.get(j).vocabKanji;
                                vocabKana[i] = lessonsList.get(j).vocabKana;
                                meaning[i] = lessonsList.get(j).meaning;
                                altMeaning[i] = lessonsList.get(j).altMeanings;
                                altReading[i] = lessonsList.get(j).altReadings;
                                sentence[i] = lessonsList.get(j).sentence;
                                sentenceMeaning[i] = lessonsList.get(j).sentenceMeaning;
                                partOfSpeech[i] = lessonsList.get(j).partOfSpeech;
                                jlptLevel[i] = lessonsList.get(j).jlptLevel;
                                vocabAudio[i] = lessonsList.get(j).vocabAudio;
                                sentenceAudio[i] = lessonsList.get(j).sentenceAudio;
                                synonyms[i] = lessonsList.get(j).synonyms;
                                readings[i] = lessonsList.get(j).readings;
                                notes[i] = lessonsList.get(j).notes;
                            }

                            // Set data and go!
                            ReviewScreen.setData(true, -1, id, streakMeaning, streakReading, vocabKanji, vocabKana, meaning, altMeaning, altReading, sentence, sentenceMeaning, partOfSpeech,
                                    jlptLevel, vocabAudio, sentenceAudio, synonyms, readings, notes);
                        }
                    }

                    // Send the changes to the server if anything was edited
                    else {
                        // Null and empty are treated alike for the comparison, so clearing a field
                        // that started as null does not count as a change.
                        String synonyms = (lessonsList.get(0).synonyms != null) ? lessonsList.get(0).synonyms : "";
                        String readings = (lessonsList.get(0).readings != null) ? lessonsList.get(0).readings : "";
                        String notes = (lessonsList.get(0).notes != null) ? lessonsList.get(0).notes : "";
                        String synonymsOriginal = (lessonsList.get(1).synonyms != null) ? lessonsList.get(1).synonyms : "";
                        String readingsOriginal = (lessonsList.get(1).readings != null) ? lessonsList.get(1).readings : "";
                        String notesOriginal = (lessonsList.get(1).notes != null) ? lessonsList.get(1).notes : "";

                        if (!synonyms.equals(synonymsOriginal) || !readings.equals(readingsOriginal) || !notes.equals(notesOriginal)) {
                            // Empty values are sent as null.
                            synonyms = synonyms.equals("") ? null : synonyms;
                            readings = readings.equals("") ? null : readings;
                            notes = notes.equals("") ? null : notes;

                            // Update lesson
                            lessonsList.get(1).synonyms = synonyms;
                            lessonsList.get(1).readings = readings;
                            lessonsList.get(1).notes = notes;
                            // The originals are updated first, so a second Save with no new edits
                            // sends nothing.
                            RestClient.updateVocab(null, lessonsList.get(0).id, -1, -1, synonyms, readings, notes, false);
                        }
                    }
                }
            }
        });

        btnPrevious.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (!btnPrevious.isDisabled()) {
                    if (!isViewingVocab) {
                        // Back steps only when an earlier item exists.
                        if (lessonsCounter > 0) {
                            previousLesson();
                        }
                    } else {
                        // In view mode Back returns to the browse screen, releasing the item's
                        // fonts first.
                        disposeAssets();
                        Main.setNewScreen(new BrowseScreen(BrowseScreen.getCurrentInterface(), BrowseScreen.getCurrentSearchKeyword(),
                                BrowseScreen.getCurrentlySelectedPracticeListID(), BrowseScreen.getCurrentPage()));
                    }
                }
            }
        });

        btnMeaning.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Button's own listener flips the checked state before this one runs. If all three
                // tabs are unchecked, the active tab was clicked again, so it is re-checked to
                // keep one tab selected. Otherwise the other tabs are unchecked and this tab's
                // content is shown.
                if (!btnMeaning.isChecked() && !btnExamples.isChecked() && !btnCustom.isChecked()) {
                    btnMeaning.setChecked(true);
                } else {
                    btnExamples.setChecked(false);
                    btnCustom.setChecked(false);

                    tblTabbedPane.clearChildren();
                    tblTabbedPane.add(spMeaning).expand().fill();
                }
            }
        });

        btnExamples.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Same radio-style logic as Meaning, showing the examples table.
                if (!btnMeaning.isChecked() && !btnExamples.isChecked() && !btnCustom.isChecked()) {
                    btnExamples.setChecked(true);
                } else {
                    btnMeaning.setChecked(false);
                    btnCustom.setChecked(false);

                    tblTabbedPane.clearChildren();
                    tblTabbedPane.add(tblExamples).expand().fill();
                }
            }
        });

        btnCustom.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Same radio-style logic, showing the notes, synonyms and readings table.
                if (!btnMeaning.isChecked() && !btnExamples.isChecked() && !btnCustom.isChecked()) {
                    btnCustom.setChecked(true);
                } else {
                    btnMeaning.setChecked(false);
                    btnExamples.setChecked(false);

                    tblTabbedPane.clearChildren();
                    tblTabbedPane.add(tblCustom).expand().fill();
                }
            }
        });

        btnSynonymsAdd.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // At most five synonyms are allowed. When Hints.getHintAddSynonym is true, the
                // hint is shown first and the dialog opens once it finishes.
                if (synonymsTemp.length < 5) {
                    if (Hints.getHintAddSynonym()) {
                        Hints.showAddSynonymHint(stage, new Dialogs.HintAdapter() {
                            @Override
                            public void finished() {
                                showAddSynonymDialog();
                            }
                        });
                    } else {
                        showAddSynonymDialog();
                    }
                } else {
                    Dialogs.showErrorDialog(stage, "Sorry, only 5 Synonyms allowed.");
                }
            }
        });

        btnSynonymsRemove.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Does nothing without a selection.
                if (listSynonyms.getSelectedIndex() > -1) {
                    // Removal deletes the text "entry;" from the stored string, matched from a
                    // separator so that "kitty cat;" stays whole when "cat" goes. An empty result
                    // becomes null, so null keeps meaning no entries.
                    currentLesson.synonyms = (";" + currentLesson.synonyms).replace(";" + listSynonyms.getSelected() + ";", ";").substring(1);

                    if (currentLesson.synonyms.equals("")) {
                        currentLesson.synonyms = null;
                    }

                    // Update the array and the list
                    if (currentLesson.synonyms != null) {
                        synonymsTemp = currentLesson.synonyms.split(";");
                    } else {
                        synonymsTemp = new String[0];
                    }
                    listSynonyms.setItems(synonymsTemp);
                    listSynonyms.setSelectedIndex(-1);
                }
            }
        });

        btnReadingsAdd.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Same limit of five and the same hint step as for synonyms.
                if (readingsTemp.length < 5) {
                    if (Hints.getHintAddReading()) {
                        Hints.showAddReadingHint(stage, new Dialogs.HintAdapter() {
                            @Override
                            public void finished() {
                                showAddReadingDialog();
                            }
                        });
                    } else {
                        showAddReadingDialog();
                    }
                } else {
                    Dialogs.showErrorDialog(stage, "Sorry, only 5 Readings allowed.");
                }
            }
        });

        btnReadingsRemove.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (listReadings.getSelectedIndex() > -1) {
                    // Same removal as for synonyms. For example, stored 'ab;abc;' with 'ab'
                    // selected becomes ';ab;abc;', then ';abc;', then 'abc;', so 'abc' survives.
                    currentLesson.readings = (";" + currentLesson.readings).replace(";" + listReadings.getSelected() + ";", ";").substring(1);
                    if (currentLesson.readings.equals("")) {
                        currentLesson.readings = null;
                    }

                    // Update the array and the list
                    if (currentLesson.readings != null) {
                        readingsTemp = currentLesson.readings.split(";");
                    } else {
                        readingsTemp = new String[0];
                    }
                    listReadings.setItems(readingsTemp);
                    listReadings.setSelectedIndex(-1);
                }
            }
        });
    }

    /**
     * Fires a touch-down and then a touch-up event at the same point on the actor, which
     * ClickListener treats as a tap. Keyboard shortcuts and buttons reuse each other's handlers
     * this way.
     */
    private void simulateClick(Actor actor) {
        InputEvent ie = new InputEvent();
        ie.setType(InputEvent.Type.touchDown);
        actor.fire(ie);
        ie.setType(InputEvent.Type.touchUp);
        actor.fire(ie);
    }

    /**
     * Immutable description of a study-mode code and two include flags. The constructor derives
     * the readable sStudyMode label once.
     */
    static class StudyMode {
        final int studyMode;
        final boolean includeWK;
        final boolean includeKanaOnly;

        final boolean is10k;
        final boolean isWK;
        final boolean isKanaOnly;

        final boolean isJlpt5;
        final boolean isJlpt4;
        final boolean isJlpt3;
        final boolean isJlpt2;
        final boolean isJlpt1;

        String sStudyMode;

        StudyMode(int studyMode, boolean includeWK, boolean includeKanaOnly) {
            this.studyMode = studyMode;
            this.includeWK = includeWK;
            this.includeKanaOnly = includeKanaOnly;

            // Study mode values that include each JLPT level
            int[] jlpt5Valid = new int[]{3, 9, 15, 21, 27, 33, 39, 45, 51, 57, 63, 69, 75, 81, 87, 93};
            int[] jlpt4Valid = new int[]{6, 9, 18, 21, 30, 33, 42, 45, 54, 57, 66, 69, 78, 81, 90, 93};
            int[] jlpt3Valid = new int[]{12, 15, 18, 21, 36, 39, 42, 45, 60, 63, 66, 69, 84, 87, 90, 93};
            int[] jlpt2Valid = new int[]{24, 27, 30, 33, 36, 39, 42, 45, 72, 75, 78, 81, 84, 87, 90, 93};
            int[] jlpt1Valid = new int[]{48, 51, 54, 57, 60, 63, 66, 69, 72, 75, 78, 81, 84, 87, 90, 93};

            // Set up boolean values

            is10k = (studyMode == 1);
            isWK = (studyMode == 2);
            isKanaOnly = (studyMode == 100);

            // These are membership tests only, so one code can set several level flags. Codes
            // other than 1, 2 and 100 fall to the last branch below even when no level flag is
            // set, which gives just 'JLPT ' and the include phrase.
            isJlpt5 = contains(jlpt5Valid, studyMode);
            isJlpt4 = contains(jlpt4Valid, studyMode);
            isJlpt3 = contains(jlpt3Valid, studyMode);
            isJlpt2 = contains(jlpt2Valid, studyMode);
            isJlpt1 = contains(jlpt1Valid, studyMode);

            // Set up string
            if (is10k) {
                sStudyMode = "10k ";
                if (includeWK && includeKanaOnly) {
                    sStudyMode += "(including WaniKani and kana-only vocabulary)";
                } else if (includeWK) {
                    sStudyMode += "(including WaniKani but excluding kana-only vocabulary)";
                } else if (includeKanaOnly) {
                    sStudyMode += "(including kana-only but excluding WaniKani vocabulary)";
                } else {
                    sStudyMode += "(excluding WaniKani and kana-only vocabulary)";
                }
            }

            else if (isWK) {
                sStudyMode = "WaniKani ";
                if (includeKanaOnly) {
                    sStudyMode += "(including kana-only vocabulary)";
                } else {
                    sStudyMode += "(excluding kana-only vocabulary)";
                }
            }

            else if (isKanaOnly) {
                sStudyMode = "Kana-Only";
            }

            else {
                // Levels are appended in order from N5 to N1. For example, code 9 appears only in
                // the N5 and N4 lists, giving 'JLPT N5 N4 ' followed by the include phrase.
                sStudyMode = "JLPT ";
                if (isJlpt5) sStudyMode += "N5 ";
                if (isJlpt4) sStudyMode += "N4 ";
                if (isJlpt3) sStudyMode += "N3 ";
                if (isJlpt2) sStudyMode += "N2 ";
                if (isJlpt1) sStudyMode += "N1 ";
                if (includeWK && includeKanaOnly) {
                    sStudyMode += "(including WaniKani and kana-only vocabulary)";
                } else if (includeWK) {
                    sStudyMode += "(including WaniKani but excluding kana-only vocabulary)";
                } else if (includeKanaOnly) {
                    sStudyMode += "(including kana-only but excluding WaniKani vocabulary)";
                } else {
                    sStudyMode += "(excluding WaniKani and kana-only vocabulary)";
                }
            }
        }

        /**
         * A linear scan; each list holds sixteen values.
         */
        private boolean contains(final int[] array, final int key) {
            for (final int value : array) if (value == key) return true;
            return false;
        }
    }

    // Each Lesson holds one vocab item of the session
    private static class Lesson {
        /**
         * Only synonyms, readings and notes can change, through the Notes tab; every other field
         * is final.
         */
        final int id;
        final String vocabKanji;
        final String vocabKana;
        final String meaning;
        final String altMeanings;
        final String altReadings;
        final String sentence;
        final String sentenceMeaning;
        final String examples;
        final String partOfSpeech;
        final String jlptLevel;
        final String vocabAudio;
        final String sentenceAudio;
        /**
         * Stored with a ';' after each entry, as in 'a;b;', or null when empty.
         */
        String synonyms;
        String readings;
        String notes;

        /**
         * Building a Lesson also queues its two font files, so lessonScreen must already exist.
         * The kanji font is generated at kanjiFontSize from the word's own characters. Loading
         * finishes later through finishLoadingAsset or the asset-manager updates in render.
         */
        Lesson(int id, String vocabKanji, String vocabKana, String meaning, String altMeanings, String altReadings, String sentence, String sentenceMeaning, String examples,
                      String partOfSpeech, String jlptLevel, String vocabAudio, String sentenceAudio, String synonyms, String readings, String notes) {
            this.id = id;
            this.vocabKanji = vocabKanji;
            this.vocabKana = vocabKana;
            this.meaning = meaning;
            this.altMeanings = altMeanings;
            this.altReadings = altReadings;
            this.sentence = sentence;
            this.sentenceMeaning = sentenceMeaning;
            this.examples = examples;
            this.partOfSpeech = partOfSpeech;
            this.jlptLevel = jlptLevel;
            this.vocabAudio = vocabAudio;
            this.sentenceAudio = sentenceAudio;
            this.synonyms = synonyms;
            this.readings = readings;
            this.notes = notes;

            // Queue the TTFs for loading
            Main.loadTTFtoAssetManager("kanjiLesson" + this.id + ".ttf", (int) lessonScreen.kanjiFontSize, this.vocabKanji, true, 1, 3);
            // The examples font is 1 PPUY in size and includes the glyphs of the sentence and
            // examples joined together.
            Main.loadTTFtoAssetManager("examplesLesson" + this.id + ".ttf", Main.getPPUY(), this.sentence + this.examples, true);
        }
    }
}
