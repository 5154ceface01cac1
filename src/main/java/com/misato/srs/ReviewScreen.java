package com.misato.srs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Cursor;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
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
import com.misato.srs.widget.TextField;
import com.misato.srs.widget.TopMenu;

import java.util.HashMap;

public class ReviewScreen implements Screen {

    /**
     * Set by the constructor. Every static method works on the most recently constructed instance.
     */
    static ReviewScreen reviewScreen;

    /**
     * How often a question is asked by its audio instead of its written prompt: never, at random,
     * or always.
     */
    enum AudioModes { OFF, ALTERNATE, EXCLUSIVE }

    private TopMenu topMenu;
    private PracticeScreen.PracticeListsTable plt;

    // Font sizes
    private final float kanjiFontSize;
    private final float kanaFontSize;

    // Rendering
    private ShapeRenderer renderer;
    private Stage stage;
    private VisTable table;
    private VisTable tblVocab;
    private VisTable tblType;
    private VisTable tblButtons;
    private VisTable tblTabs;
    private VisTable tblTabbedPane;
    private VisTable tblCustom;
    private VisTable tblProblem;
    private VisScrollPane spMeaning;
    private Actor paneContent;
    private ScrollableTextArea taNotes;
    private ScrollableTextArea taMessage;
    private TextField tfAnswer;
    private VisLabel lVocabKanji;
    private VisLabel lVocabKana;
    private VisLabel lPrompt;
    private VisLabel lType;
    private VisLabel lResult;
    private VisLabel lVocabMeaning;
    private VisLabel lSentence;
    private VisLabel lSentenceMeaning;
    private VisLabel lPartOfSpeech;
    private VisLabel lJlptLevel;
    private VisLabel lCounter;
    private VisLabel lCharCounter;
    private LinkLabel llJisho;
    private LinkLabel llTatoeba;
    private LinkLabel llReportProblem;
    private VisImageButton btnAudio;
    private VisImageButton btnArchiveVocab;
    private VisImageButton btnPlus;
    private VisImageButton btnKeybinds;
    private VisTextButton btnMeaning;
    private VisTextButton btnCustom;
    private VisTextButton btnNext;
    private VisTextButton btnInfo;
    private VisTextButton btnSynonymsAdd;
    private VisTextButton btnSynonymsRemove;
    private VisTextButton btnReadingsAdd;
    private VisTextButton btnReadingsRemove;
    private List listSynonyms;
    private List listReadings;
    private Label.LabelStyle styleKanji;
    private Label.LabelStyle styleKana;
    private Label.LabelStyle sentenceStyle;
    private ClickListener kanjiListener;
    private Timer.Task charCounterTimer;

    private String[] synonymsTemp;
    private String[] readingsTemp;

    // Settings, set at login and by SettingsScreen, Dashboard and PracticeScreen
    private int reviewMode = 1; // 1 JP → EN (meaning), 2 EN → JP (reading), 3 both
    private int audioReviewMode = 0; // Index of AudioModes, JP → EN only
    private String placeholder = "*";
    private boolean randomizeFont = false;
    private boolean hideKana = false;
    private boolean showKanaAfterAnswer = false;
    private boolean autoplayAudio = false;
    private boolean autoplayAudioSentence = false;
    private boolean playAudioAtStart = false;
    private boolean playAudioAtEnd = false;
    private boolean playAudioOnWrongAnswer = false;
    private boolean lightningMode = false;
    private boolean hyperjumpMode = false;
    private boolean reviewSessionAutoContinue = false;
    private boolean autoExpandDetailsAfterWrongAnswer = false;
    private boolean reviewFullscreen = false;
    private AudioModes audioToENPracticeMode = AudioModes.OFF;
    private AudioModes audioToJPPracticeMode = AudioModes.OFF;
    private int endlessReviewModeID = 3;
    private boolean[] endlessSRSstages;

    // Session
    private boolean isLessonsMode;
    private int practiceID; // -1 SRS reviews, 0 Endless, 1 custom vocab, other: a practice list
    private Array<Review> queue = new Array<>();
    private Review current;
    private int noOfReviews;
    private int reviewsDone;
    private boolean newData = false; // Set by setData: show() rebuilds the UI and asks the first item
    private boolean sessionOver = false;
    private boolean waitingForSync = false;
    private boolean answered;
    private boolean answerCorrect;
    private String answerText = "";
    private boolean kanaShown;
    private boolean detailsExpanded;
    private boolean showDefaultFont = false;
    private BitmapFont randomFont;
    private int lastArchivedID;

    private Array<Integer> itemsBeingSynced = new Array<>(); // IDs of sent results not yet confirmed
    private Array<Integer> arrLoadedAssetIds = new Array<>(); // IDs whose fonts are loaded
    private boolean itemArchivedThisSession = false; // Determines whether to skip archive prompt once in a session

    ReviewScreen() {
        reviewScreen = this;

        renderer = new ShapeRenderer();
        renderer.setAutoShapeType(true);

        // Sizes are in units of Main.getPPUY(), as on StudyScreen: kanji 4 units, kana 2.
        this.kanjiFontSize = 4 * Main.getPPUY();
        this.kanaFontSize = 2 * Main.getPPUY();

        // Fades out the notes character counter
        this.charCounterTimer = new Timer.Task() {
            @Override
            public void run() {
                lCharCounter.addAction(Actions.fadeOut(0.25f));
            }
        };

        // One world unit per pixel; resize() keeps the world equal to the window.
        stage = new Stage(new ScalingViewport(Scaling.none, Gdx.graphics.getWidth(), Gdx.graphics.getHeight()));
        buildUI();
    }

    @Override
    public void show() {
        Gdx.input.setInputProcessor(stage);
        Main.setCurrentStage(stage);
        // Fresh data from setData starts the batch. Coming back (from the loading screen) to a
        // finished session means nothing followed it, so the session is left.
        if (newData) {
            newData = false;
            buildUI();
            nextItem();
        } else if (sessionOver) {
            leaveSession(false);
        }
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(Main.UI_BG_LIGHTER.r, Main.UI_BG_LIGHTER.g, Main.UI_BG_LIGHTER.b, Main.UI_BG_LIGHTER.a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

        // The band behind the prompt turns green or red once the item is answered
        renderer.setProjectionMatrix(stage.getCamera().combined);
        renderer.begin(ShapeRenderer.ShapeType.Filled);
        renderer.setColor(!answered ? Main.REVIEW_OVER : answerCorrect ? Main.GREEN_DARK : Color.FIREBRICK);
        if (tblType.getY() != 0f)
            renderer.rect(0f, tblType.getY(), stage.getViewport().getWorldWidth(),
                    stage.getViewport().getWorldHeight() - tblType.getY() - topMenu.getTable().getHeight());
        renderer.end();

        // Indicators
        topMenu.setIndicatorRight(AudioHandler.isDownloadingExampleAudio() ? TopMenu.StatusIndicator.DOWNLOAD : TopMenu.StatusIndicator.NONE);
        topMenu.setIndicatorLeft(AudioHandler.isSoundPlaying() ? TopMenu.StatusIndicator.SOUND : TopMenu.StatusIndicator.NONE);

        // Fonts of the following items load in the background
        Main.updateAssetManager(true);

        if (current != null && !sessionOver) {
            // Hyperjump: a matching input is submitted as soon as it is typed
            if (hyperjumpMode && !answered && isCurrentAnswerCorrect(tfAnswer.getText())) {
                submit();
            }

            // Holding the FONT key, or the right button over the vocab, shows the default font
            int fontKey = SettingsScreen.getKeyBindingsHandler().getBind(SettingsScreen.KeyBindings.FONT);
            boolean defaultFont = randomFont != null && ((Gdx.input.isKeyPressed(fontKey) && SettingsScreen.getKeyBindingsHandler().validateKey(fontKey)
                    && stage.getKeyboardFocus() != taNotes && stage.getKeyboardFocus() != taMessage)
                    || (kanjiListener.isOver() && Gdx.input.isButtonPressed(Input.Buttons.RIGHT)));
            if (defaultFont != showDefaultFont) {
                showDefaultFont = defaultFont;
                updateKanjiFont();
            }
        }

        stage.act(delta);
        stage.draw();
    }

    @Override
    public void resize(int width, int height) {
        // Widths are taken from the world size when the UI is built, so a new size needs a full
        // rebuild. The typed answer is kept.
        if (width != stage.getViewport().getWorldWidth() || height != stage.getViewport().getWorldHeight()) {
            stage.getViewport().setWorldSize(width, height);
            String typed = tfAnswer.getText();
            buildUI();
            if (current != null && !sessionOver) {
                refresh();
                if (!answered) tfAnswer.setText(typed);
            }
        }
        stage.getViewport().update(width, height, true);
    }

    @Override
    public void pause() { }

    @Override
    public void resume() { }

    /**
     * Sound stops and the tracked times are sent every time the screen is left.
     */
    @Override
    public void hide() {
        Main.stopSound();
        RestClient.updateTime(Main.getMisatoTime(), Main.getStudyTime(), Main.getReviewTime());
    }

    @Override
    public void dispose() { }

    /**
     * Creates every widget anew, lays out the parts that do not change between items and attaches
     * the listeners. refresh() lays out the rest for the current item.
     */
    private void buildUI() {
        float width = stage.getViewport().getWorldWidth();

        // Widgets
        table = new VisTable();
        tblVocab = new VisTable(true);
        tblType = new VisTable();
        tblButtons = new VisTable(true);
        tblTabs = new VisTable();
        tblTabbedPane = new VisTable();
        tblCustom = new VisTable(true);
        tblProblem = new VisTable(false);
        VisTable tblLinks = new VisTable(true);
        VisTable tblCustomSynonyms = new VisTable(true);
        VisTable tblCustomReadings = new VisTable(true);

        listSynonyms = new List("Synonyms");
        listReadings = new List("Readings");

        lCounter = new VisLabel("", Main.labelStyleX1_w);
        lCharCounter = new VisLabel("0/" + StudyScreen.getCharLimitNotes(), Main.labelStyleX1);
        lType = new VisLabel("", Main.labelStyleX1_w);
        lResult = new VisLabel("", Main.labelStyleX1p25);

        llJisho = new LinkLabel("Jisho.org");
        llTatoeba = new LinkLabel("Tatoeba.org");
        llReportProblem = new LinkLabel("Report a problem", "", Main.linkLabelStyleX0p5);

        btnMeaning = new VisTextButton("Meaning", Main.btnStyleToggleWhite);
        btnCustom = new VisTextButton("Notes", Main.btnStyleToggleWhite);
        btnSynonymsAdd = new VisTextButton("+", Main.btnStyleX1p25);
        btnSynonymsRemove = new VisTextButton("-", Main.btnStyleX1p25);
        btnReadingsAdd = new VisTextButton("+", Main.btnStyleX1p25);
        btnReadingsRemove = new VisTextButton("-", Main.btnStyleX1p25);
        btnNext = new VisTextButton("Submit", Main.btnStyleX1p25);
        btnInfo = new VisTextButton("Show Details", Main.btnStyleX1p25);

        styleKanji = new Label.LabelStyle(new VisLabel().getStyle());
        styleKana = new Label.LabelStyle(new VisLabel().getStyle());
        sentenceStyle = new Label.LabelStyle(new VisLabel().getStyle());
        Label.LabelStyle stylePrompt = new Label.LabelStyle(Main.labelStyleX2plus);

        styleKana.font = Main.getAsset(Main.FONT_KANA_X2, BitmapFont.class, true);
        styleKana.fontColor = Color.WHITE;
        styleKanji.fontColor = Color.WHITE;
        stylePrompt.fontColor = Color.WHITE;
        sentenceStyle.fontColor = Main.FONT;
        tblType.setBackground(Main.uiSkin.newDrawable("white", Main.GRAY_DARK));
        tblTabs.setBackground(Main.uiSkin.newDrawable("white", Main.GRAY_DARK));

        // The answer field uses the kana font, so typed kana show up; reading questions convert
        // romaji to kana as it is typed.
        tfAnswer = new TextField("", new VisTextField.VisTextFieldStyle(Main.tfStyleX1));
        taNotes = new ScrollableTextArea("", new VisTextField.VisTextFieldStyle(Main.taStyle));
        taNotes.getStyle().font = Main.getAsset(Main.FONT_KANA_X1, BitmapFont.class, true);

        lVocabKana = new VisLabel("", styleKana);
        lVocabKanji = new VisLabel("", styleKanji);
        lPrompt = new VisLabel("", stylePrompt);
        lVocabMeaning = new VisLabel("", Main.labelStyleX2plus);
        lSentence = new VisLabel("", sentenceStyle);
        lSentenceMeaning = new VisLabel("", Main.labelStyleX1);
        lPartOfSpeech = new VisLabel("", Main.labelStyleX0p5);
        lJlptLevel = new VisLabel("", Main.labelStyleX0p5);

        btnAudio = createImageButton(Main.PLAY_BTN_PATH, " Play Audio ");
        btnArchiveVocab = createImageButton(Main.ARCHIVE_BTN_PATH, "Archive");
        btnPlus = createImageButton(Main.PLUS_BTN_PATH, "Add to List");
        btnKeybinds = createImageButton(Main.KEYBINDS_BTN_PATH, " Key Bindings ");

        // Set message texts, alignment and word wrap
        taNotes.setMessageText("Click to add a note or mnemonic.");
        lCharCounter.setTouchable(Touchable.disabled);
        tfAnswer.setAlignment(Align.center);
        tfAnswer.setFocusTraversal(false);
        tfAnswer.setForbiddenCharacters(new char[]{'\t'}); // Tab is the kana key

        lVocabKanji.setAlignment(Align.center);
        lVocabKana.setAlignment(Align.center);
        lPrompt.setAlignment(Align.center);
        lType.setAlignment(Align.center);
        lResult.setAlignment(Align.center);
        lVocabMeaning.setAlignment(Align.center);
        lSentence.setAlignment(Align.center);
        lSentenceMeaning.setAlignment(Align.center);
        lPartOfSpeech.setAlignment(Align.center);
        lJlptLevel.setAlignment(Align.center);
        lCounter.setAlignment(Align.right);
        lCharCounter.setAlignment(Align.bottomRight);
        for (VisTextButton b : new VisTextButton[]{btnNext, btnInfo, btnMeaning, btnCustom, btnSynonymsAdd, btnSynonymsRemove, btnReadingsAdd, btnReadingsRemove}) {
            b.setFocusBorderEnabled(false);
        }

        lVocabKanji.setWrap(false);
        lVocabKana.setWrap(false);
        lJlptLevel.setWrap(false);
        lPrompt.setWrap(true);
        lVocabMeaning.setWrap(true);
        lSentence.setWrap(true);
        lSentenceMeaning.setWrap(true);
        lPartOfSpeech.setWrap(true);

        // Notes TA
        taNotes.setWidth(width * 0.95f);
        taNotes.setAlignment(Align.center);
        VisScrollPane spNotes = (VisScrollPane) taNotes.createCompatibleScrollPane();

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
        tblTopRight.add(lCounter);
        topMenu = new TopMenu(false) {
            @Override
            public void homeButton() {
                Dialogs.showConfirmDialog(stage, "Quit Session", "Do you want to quit this review session?", new Dialogs.ConfirmAdapter() {
                    @Override
                    public void yes() {
                        // An answered item still counts
                        if (answered && !sessionOver) commit();
                        leaveSession(true);
                    }
                });
            }
        };
        topMenu.swapLeft(tblTopLeft, Align.left);
        topMenu.swapRight(tblTopRight, Align.right);

        // Practice lists widget, excluding vocab ID (unknown at this moment)
        plt = new PracticeScreen.PracticeListsTable(stage, true, false);

        // Fixed parts of the layout
        tblType.add(lType).height(2 * Main.getPPUY());

        tblTabs.defaults().height(2 * Main.getPPUY());
        tblTabs.add(btnMeaning);
        tblTabs.add(btnCustom);

        tblLinks.add(llJisho).expandX().uniform().align(Align.right);
        tblLinks.add(new VisLabel("  |  ", Main.labelStyleX1));
        tblLinks.add(llTatoeba).expandX().uniform().align(Align.left).row();
        tblLinks.add(llReportProblem).padTop(0.5f * Main.getPPUY()).colspan(3).row();

        tblButtons.defaults().expandX().fillX().uniform();
        tblButtons.add(btnInfo);
        tblButtons.add(btnNext);

        VisTable tblMeaning = new VisTable(false);
        tblMeaning.defaults().width(width * 0.95f).fillX();
        tblMeaning.add(lVocabMeaning).padTop(Main.getPPUY()).padBottom(Main.getPPUY()).row();
        tblMeaning.add(lPartOfSpeech).padBottom(0.1f * Main.getPPUY()).row();
        tblMeaning.add(lJlptLevel).padBottom(1 * Main.getPPUY()).row();
        tblMeaning.addSeparator().padBottom(1 * Main.getPPUY()).row();
        tblMeaning.add(lSentence).padBottom(1 * Main.getPPUY()).row();
        tblMeaning.add(lSentenceMeaning).expandY().align(Align.top).padBottom(0.5f * Main.getPPUY()).row();
        tblMeaning.add(tblLinks).row();

        spMeaning = new VisScrollPane(tblMeaning);
        spMeaning.setScrollingDisabled(true, false);
        spMeaning.setFadeScrollBars(false);
        paneContent = spMeaning;

        tblCustomSynonyms.defaults().expandX().fillX();
        tblCustomSynonyms.add(listSynonyms).colspan(2).expand().fill().align(Align.top).row();
        tblCustomSynonyms.add(btnSynonymsAdd).uniform();
        tblCustomSynonyms.add(btnSynonymsRemove).uniform().row();

        tblCustomReadings.defaults().expandX().fillX();
        tblCustomReadings.add(listReadings).colspan(2).expand().fill().align(Align.top).row();
        tblCustomReadings.add(btnReadingsAdd).uniform();
        tblCustomReadings.add(btnReadingsRemove).uniform().row();

        Stack stack = new Stack(spNotes, lCharCounter);
        tblCustom.add(stack).colspan(2).height(6.5f * Main.getPPUY()).expandX().fillX().row();
        tblCustom.add(tblCustomSynonyms).expand().fill().uniformX();
        tblCustom.add(tblCustomReadings).expand().fill().uniformX();

        buildProblemTable(width);

        // Set the stage and listeners
        stage.clear();
        setStageListener();
        setActorListeners();
        stage.addActor(table);
    }

    private VisImageButton createImageButton(String texturePath, String tooltip) {
        Drawable image = new Image(Main.getAsset(texturePath, Texture.class, true)).getDrawable();
        VisImageButton button = new VisImageButton(image, tooltip);
        button.getStyle().up = Main.uiSkin.newDrawable("white", Main.TRANSPARENT);
        button.getStyle().over = Main.uiSkin.newDrawable("white", Main.TRANSPARENT);
        button.getStyle().down = Main.uiSkin.newDrawable("white", Main.TRANSPARENT);
        button.getStyle().disabled = Main.uiSkin.newDrawable("white", Main.TRANSPARENT);
        button.getStyle().imageDown = Main.uiSkin.newDrawable(image, Main.OBJECT_PRESSED);
        button.getStyle().imageDisabled = Main.uiSkin.newDrawable(image, new VisTextButton("").getStyle().disabledFontColor);
        button.setFocusBorderEnabled(false);
        return button;
    }

    // Problem report widget
    private void buildProblemTable(float width) {
        VisSelectBox<String> sbIssue = new VisSelectBox<>();
        sbIssue.setItems(new String[]{" Select the issue...", " Wrong item info", " Wrong example sentences", " Missing audio", " Broken link", " Other (specify below)"});
        taMessage = new ScrollableTextArea("", new VisTextField.VisTextFieldStyle(Main.taStyle));
        taMessage.setMessageText("Optional information (max 300 characters)");
        VisTextButton tbSubmit = new VisTextButton("Send", Main.btnStyleX1);
        VisTextButton tbCancel = new VisTextButton("Cancel", Main.btnStyleX1);

        tbSubmit.setFocusBorderEnabled(false);
        tbCancel.setFocusBorderEnabled(false);

        tbCancel.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                setPane(spMeaning);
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
                    Dialogs.showErrorDialog(stage, "Please describe the issue.");
                }
                // Everything is ok, send report
                else {
                    Dialogs.showConfirmDialog(stage, "Confirmation", "Do you want to report this issue?", new String[]{"Send Report", "Edit"}, new Dialogs.ConfirmAdapter() {
                        @Override
                        public void yes() {
                            // The report starts with a line holding the item's id, kanji and kana.
                            Vocab v = current.v;
                            String s = v.id + " " + v.vocabKanji + " (" + v.vocabKana + ")\n";
                            RestClient.sendSupportRequest("N/A", sbIssue.getSelected(), s + taMessage.getText().trim(), true);
                            sbIssue.setSelectedIndex(0);
                            taMessage.clearText();
                            setPane(spMeaning);
                        }
                    });
                }
            }
        });

        taMessage.setTextFieldListener(new VisTextField.TextFieldListener() {
            @Override
            public void keyTyped(VisTextField textField, char key) {
                int cursorPos = textField.getCursorPosition();
                // Same filtering as the notes field, with a fixed 300-character cap.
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

        tblProblem.add(lProblem).colspan(2).width(width * 0.95f).padBottom(Main.getPPUY() * 0.5f).row();
        tblProblem.add(sbIssue).colspan(2).expandX().fillX().padBottom(Main.getPPUY() * 0.5f).row();
        tblProblem.add(taMessage.createCompatibleScrollPane()).colspan(2).expand().fill().padBottom(Main.getPPUY() * 0.5f).row();
        tblProblem.add(tbCancel).expandX().fillX().uniformX().padRight(Main.getPPUY() * 0.25f);
        tblProblem.add(tbSubmit).expandX().fillX().uniformX().padLeft(Main.getPPUY() * 0.25f);
    }

    /**
     * Lays out the screen for the current item and its state: the prompt (the word, its audio or
     * its meaning), the answer field, and the details pane when expanded.
     */
    private void refresh() {
        Vocab v = current.v;
        float width = stage.getViewport().getWorldWidth();
        table.clearChildren();
        tblVocab.clearChildren();

        // Prompt: the Japanese word for meaning questions and after answering, the audio button
        // for audio questions, the meaning for reading questions
        if (answered || (current.isMeaning && !current.isAudio)) {
            if (!KanaConverter.isKanaWord(v.vocabKanji)) {
                tblVocab.add(lVocabKana).fillX().height(kanaFontSize).padBottom(0.5f * Main.getPPUY()).row();
            }
            tblVocab.add(lVocabKanji).fillX().height(kanjiFontSize).row();
            lVocabKanji.setText(v.vocabKanji);
            updateKana();
            updateKanjiFont();
        } else if (current.isAudio) {
            tblVocab.add(btnAudio).size(kanjiFontSize);
        } else {
            lPrompt.setText(v.meaning);
            tblVocab.add(lPrompt).width(width * 0.95f);
        }

        lType.setText((current.isAudio ? "Audio \u2192 " + (current.isMeaning ? "Meaning" : "Reading")
                : current.isMeaning ? "Japanese \u2192 English" : "English \u2192 Japanese"));
        lResult.setText(!answered ? "" : answerCorrect ? "Correct!" : "Incorrect");

        tfAnswer.setKanaMode(!current.isMeaning);
        tfAnswer.setMessageText(current.isMeaning ? "Type the meaning" : "Type the reading");
        tfAnswer.setDisabled(answered);
        if (answered) tfAnswer.setText(answerText);

        btnNext.setText(answered ? "Next \u2192" : "Submit");
        btnInfo.setText(detailsExpanded ? "Hide Details" : "Show Details");
        btnInfo.setDisabled(!answered);
        btnPlus.setDisabled(!answered);
        updateCounter();

        table.add(topMenu.getTable()).width(width).row();
        // Leaves room for the kana and kanji rows plus 4.5 units of padding.
        table.add(tblVocab).width(width).height(4.5f * Main.getPPUY() + kanaFontSize + kanjiFontSize).row();
        table.add(tblType).width(width).row();
        table.add(tfAnswer).width(width * 0.95f).padTop(Main.getPPUY()).row();
        table.add(lResult).padTop(0.5f * Main.getPPUY()).row();
        table.add(tblButtons).width(width * 0.95f).padTop(0.5f * Main.getPPUY()).padBottom(Main.getPPUY()).row();

        if (detailsExpanded) {
            lVocabMeaning.setText(v.meaning);
            lPartOfSpeech.setText(v.partOfSpeech);
            lJlptLevel.setText(v.jlptLevel);
            sentenceStyle.font = Main.getAsset("sentenceReview" + v.id + ".ttf", BitmapFont.class, true);
            lSentence.setStyle(sentenceStyle);
            lSentence.setText(v.sentence);
            lSentenceMeaning.setText(v.sentenceMeaning);
            llJisho.setUrl(RestClient.createJishoLink(v.vocabKanji));
            llTatoeba.setUrl(RestClient.createTatoebaLink(v.vocabKanji));

            // Longer stored notes are cut to the limit
            taNotes.setText(v.notes);
            if (taNotes.getText().length() > StudyScreen.getCharLimitNotes()) {
                taNotes.setText(taNotes.getText().substring(0, StudyScreen.getCharLimitNotes()));
            }
            lCharCounter.addAction(Actions.fadeOut(0f));
            updateLists();

            table.add(tblTabs).width(width * 1.1f).row();
            table.add(tblTabbedPane).width(width * 0.95f).expand().fill().padTop(Main.getPPUY()).padBottom(Main.getPPUY());
            setPane(paneContent);
            spMeaning.setScrollY(0f);
            spMeaning.updateVisualScroll();
        } else {
            table.add().expand();
        }

        if (!answered) tfAnswer.focusField();
        else stage.unfocusAll();
    }

    // Shows a tab (or the problem report, or the practice lists) in the details pane
    private void setPane(Actor actor) {
        paneContent = actor;
        tblTabbedPane.clearChildren();
        tblTabbedPane.add(actor).expand().fill();
        btnMeaning.setChecked(actor == spMeaning);
        btnCustom.setChecked(actor == tblCustom);
    }

    private void updateCounter() {
        lCounter.setText(reviewsDone + "/" + noOfReviews);
    }

    // Furigana, or the placeholder while hidden. A reading question's answer is always shown.
    private void updateKana() {
        lVocabKana.setText(kanaShown || (answered && !current.isMeaning) ? current.v.vocabKana : placeholder);
    }

    // The random font unless the default one is asked for, scaled down to fit the screen
    private void updateKanjiFont() {
        styleKanji.font = randomFont != null && !showDefaultFont ? randomFont
                : Main.getAsset("kanjiReview" + current.v.id + ".ttf", BitmapFont.class, true);
        VisLabel lDummy = new VisLabel(current.v.vocabKanji, styleKanji);
        while (lDummy.getPrefWidth() > stage.getViewport().getWorldWidth()) {
            styleKanji.font.getData().setScale(styleKanji.font.getScaleX() - 0.01f, styleKanji.font.getScaleY() - 0.01f);
            lDummy.invalidate();
        }
        lVocabKanji.setStyle(styleKanji);
    }

    // Build arrays and lists for synonyms and readings ("a;b;", null means none)
    private void updateLists() {
        synonymsTemp = current.v.synonyms != null ? current.v.synonyms.split(";") : new String[0];
        listSynonyms.setItems(synonymsTemp);
        listSynonyms.setSelectedIndex(-1);
        readingsTemp = current.v.readings != null ? current.v.readings.split(";") : new String[0];
        listReadings.setItems(readingsTemp);
        listReadings.setSelectedIndex(-1);
    }

    // Vocab and, if chosen, sentence audio of the current item
    private void playAutoplayAudio() {
        Main.playSound(current.v.vocabAudio, autoplayAudioSentence ? current.v.sentenceAudio : null);
    }

    /**
     * Asks the next queued item, or ends the session when none is left.
     */
    private void nextItem() {
        if (queue.size == 0) {
            finishSession();
            return;
        }
        current = queue.removeIndex(0);
        answered = false;
        answerText = "";
        detailsExpanded = false;
        kanaShown = !hideKana;
        showDefaultFont = false;
        paneContent = spMeaning;
        Main.finishLoadingAsset("kanjiReview" + current.v.id + ".ttf", true);
        Main.finishLoadingAsset("sentenceReview" + current.v.id + ".ttf", true);

        // A random installed font for the written Japanese prompt
        if (randomFont != null) {
            randomFont.dispose();
            randomFont = null;
        }
        if (randomizeFont && current.isMeaning && !current.isAudio) {
            Array<String> fonts = FileManager.getFontFiles();
            if (fonts.size > 0) {
                FreeTypeFontGenerator generator = new FreeTypeFontGenerator(FileManager.getFontFile(fonts.random()));
                FreeTypeFontGenerator.FreeTypeFontParameter parameter = new FreeTypeFontGenerator.FreeTypeFontParameter();
                parameter.size = (int) kanjiFontSize;
                parameter.characters = current.v.vocabKanji;
                randomFont = generator.generateFont(parameter);
                generator.dispose();
            }
        }

        tfAnswer.setText("");
        refresh();

        // An audio question plays the word; a written Japanese prompt may autoplay it
        if (current.isAudio) {
            Main.playSound(current.v.vocabAudio, null);
        } else if (current.isMeaning && autoplayAudio && playAudioAtStart) {
            playAutoplayAudio();
        }
    }

    private boolean isCurrentAnswerCorrect(String answer) {
        Vocab v = current.v;
        return current.isMeaning ? isAnswerCorrect(answer, true, v.meaning, v.altMeanings, v.synonyms)
                : isAnswerCorrect(answer, false, v.vocabKana, v.altReadings, v.readings);
    }

    private void submit() {
        String answer = tfAnswer.getText().trim();
        if (answer.equals("")) return;
        // A final n is only turned into ん by the next typed letter
        if (!current.isMeaning && answer.endsWith("n")) answer = answer.substring(0, answer.length() - 1) + "ん";

        answerText = answer;
        answered = true;
        answerCorrect = isCurrentAnswerCorrect(answer);
        if (hideKana && showKanaAfterAnswer) kanaShown = true;
        if (!answerCorrect && autoExpandDetailsAfterWrongAnswer) detailsExpanded = true;
        refresh();

        if (autoplayAudio && (playAudioAtEnd || (playAudioOnWrongAnswer && !answerCorrect))) {
            playAutoplayAudio();
        }
        // Lightning mode moves on after a correct answer
        if (lightningMode && answerCorrect) {
            commit();
            nextItem();
        }
    }

    /**
     * Sends the answered item's result. A correct answer raises the level by one (max Sensei, 9),
     * a wrong one lowers it by one (min Rookie 1); the other direction is sent as -1. In a lesson
     * quiz a wrong answer puts the item back at the end of the queue instead. Practice sessions
     * keep the levels and send only edited synonyms, readings or notes.
     */
    private void commit() {
        Vocab v = current.v;
        if (isLessonsMode && !answerCorrect) {
            queue.add(current);
            return;
        }
        reviewsDone++;
        if (practiceID == -1) {
            int level = answerCorrect ? Math.min(current.streak + 1, 9) : Math.max(current.streak - 1, 1);
            sync(v, current.isMeaning ? level : -1, current.isMeaning ? -1 : level);
        } else if (v.edited) {
            sync(v, -1, -1);
        }
    }

    // The request overwrites synonyms, readings and notes, so the current values always go along
    private void sync(Vocab v, int streakMeaning, int streakReading) {
        v.edited = false;
        itemsBeingSynced.add(v.id);
        RestClient.updateVocab(this, v.id, streakMeaning, streakReading, v.synonyms, v.readings, v.notes, isLessonsMode);
    }

    // The current answer doesn't count: the item is asked again
    private void ignoreAnswer() {
        queue.insert(0, current);
        nextItem();
    }

    // The current item moves to the end of the queue unanswered
    private void skip() {
        queue.add(current);
        nextItem();
    }

    /**
     * The queue is empty: the session ends once every sent result is confirmed.
     */
    private void finishSession() {
        sessionOver = true;
        if (itemsBeingSynced.size > 0) {
            waitingForSync = true;
            LoadingScreen.showOnScreen();
        } else {
            endSession();
        }
    }

    /**
     * Reviews and lesson quizzes continue with the next batch when their auto-continue option is
     * set, Endless practice always does. If nothing follows, show() returns here and leaves.
     */
    private void endSession() {
        waitingForSync = false;
        if (isLessonsMode && StudyScreen.getStudySessionAutoContinue()) {
            RestClient.getProgression(true, false);
        } else if (!isLessonsMode && practiceID == -1 && reviewSessionAutoContinue) {
            RestClient.getProgression(false, true);
        } else if (practiceID == 0) {
            RestClient.getReviews(endlessReviewModeID, 0, endlessSRSstages);
        } else {
            leaveSession(false);
        }
    }

    // Back to the Dashboard, or to the practice screen after a practice session
    private void leaveSession(boolean toDashboard) {
        sessionOver = true;
        waitingForSync = false;
        stage.unfocusAll();
        Gdx.input.setOnscreenKeyboardVisible(false);
        disposeAssets();
        if (toDashboard || isLessonsMode || practiceID == -1) {
            Dashboard.showOnScreen();
        } else {
            if (Main.isDesktop() && Gdx.graphics.isFullscreen()) Main.exitFullscreenMode();
            Main.setNewScreen(new PracticeScreen());
        }
    }

    // The stage is cleared first, so nothing is drawn with a released font
    private void disposeAssets() {
        // Finish loading any assets first (required to properly dispose assets)
        Main.finishLoadingAssets(true);
        stage.clear();
        if (randomFont != null) {
            randomFont.dispose();
            randomFont = null;
        }
        for (int i : arrLoadedAssetIds) {
            Main.disposeAsset("kanjiReview" + i + ".ttf", true);
            Main.disposeAsset("sentenceReview" + i + ".ttf", true);
        }
        arrLoadedAssetIds.clear();
    }

    /**
     * The answer check. The answer is right when, normalised, it equals one of the accepted
     * answers. Each accepted string may hold several answers separated by ',', ';' or '、' (meanings
     * are comma separated, the user's synonyms and readings are stored as "a;b;"); null strings are
     * skipped. Meanings compare without case, punctuation and extra spaces, with or without the
     * words in parentheses ("(to) eat" accepts "eat" and "to eat"). Readings compare in hiragana
     * without spaces, so katakana and hiragana answers are the same.
     */
    static boolean isAnswerCorrect(String answer, boolean isMeaning, String... accepted) {
        String normalized = normalizeAnswer(answer, isMeaning);
        if (normalized.equals("")) return false;
        for (String answers : accepted) {
            if (answers == null) continue;
            for (String s : answers.split("[,;\u3001]")) {
                if (normalized.equals(normalizeAnswer(s, isMeaning))
                        || (isMeaning && normalized.equals(normalizeAnswer(s.replaceAll("\\(.*?\\)", ""), true)))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String normalizeAnswer(String s, boolean isMeaning) {
        if (isMeaning) {
            return s.toLowerCase().replace('\u2019', '\'').replace('-', ' ').replaceAll("[^\\p{L}\\p{N}' ]", "").replaceAll(" +", " ").trim();
        }
        StringBuilder sb = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (!Character.isWhitespace(c)) sb.append(KanaConverter.toHiragana(c));
        }
        return sb.toString();
    }

    static void showOnScreen() {
        Main.setNewScreen(reviewScreen);
        Hints.showArchiveVocabHint(reviewScreen.stage);
    }

    /**
     * Starts a batch. Entries with a streak of -1 in one direction ask the other one; the same id
     * may come twice (meaning and reading) and shares one editable copy. The batch is shuffled.
     */
    static void setData(boolean isLessonsMode, int practiceID, int[] id, int[] streakMeaning, int[] streakReading, String[] vocabKanji, String[] vocabKana, String[] meaning,
                        String[] altMeanings, String[] altReadings, String[] sentence, String[] sentenceMeaning, String[] partOfSpeech, String[] jlptLevel, String[] vocabAudio,
                        String[] sentenceAudio, String[] synonyms, String[] readings, String[] notes) {
        ReviewScreen rs = reviewScreen;
        // Release the previous batch
        rs.disposeAssets();

        rs.isLessonsMode = isLessonsMode;
        rs.practiceID = practiceID;
        rs.queue.clear();
        rs.itemsBeingSynced.clear();
        rs.current = null;
        rs.answered = false;

        HashMap<Integer, Vocab> vocabs = new HashMap<>();
        for (int x = 0; x < id.length; x++) {
            boolean isMeaning = streakMeaning[x] != -1;
            // SRS reviews ask only the directions of the review mode
            if (!isLessonsMode && practiceID == -1 && rs.reviewMode != 3 && isMeaning != (rs.reviewMode == 1)) continue;

            Vocab v = vocabs.get(id[x]);
            if (v == null) {
                v = new Vocab(id[x], vocabKanji[x], vocabKana[x], meaning[x], altMeanings[x], altReadings[x], sentence[x], sentenceMeaning[x], partOfSpeech[x], jlptLevel[x],
                        vocabAudio[x], sentenceAudio[x], synonyms[x], readings[x], notes[x]);
                vocabs.put(id[x], v);
                rs.arrLoadedAssetIds.add(id[x]);
                // Queue the TTFs: the word at kanji size, the sentence (and the word, for toasts) at one unit
                Main.loadTTFtoAssetManager("kanjiReview" + v.id + ".ttf", (int) rs.kanjiFontSize, v.vocabKanji, true, 1, 3);
                Main.loadTTFtoAssetManager("sentenceReview" + v.id + ".ttf", Main.getPPUY(), v.sentence + v.vocabKanji, true);
            }

            // Endless practice has its own audio modes per direction; otherwise only JP → EN can be audio
            AudioModes audioMode = practiceID == 0 ? (isMeaning ? rs.audioToENPracticeMode : rs.audioToJPPracticeMode)
                    : isMeaning ? AudioModes.values()[rs.audioReviewMode] : AudioModes.OFF;
            boolean isAudio = v.vocabAudio != null && !v.vocabAudio.equals("")
                    && (audioMode == AudioModes.EXCLUSIVE || (audioMode == AudioModes.ALTERNATE && MathUtils.randomBoolean()));
            rs.queue.add(new Review(v, isMeaning, isMeaning ? streakMeaning[x] : streakReading[x], isAudio));
        }
        rs.queue.shuffle();

        rs.noOfReviews = rs.queue.size;
        rs.reviewsDone = 0;
        rs.sessionOver = false;
        rs.waitingForSync = false;
        rs.itemArchivedThisSession = false;
        rs.newData = true;

        // Enable fullscreen mode if option selected
        if (Main.isDesktop() && rs.reviewFullscreen && !Gdx.graphics.isFullscreen()) Main.enterFullscreenMode();

        // Switch to the screen on OpenGL thread
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                showOnScreen();
            }
        });
    }

    static void setEndlessPracticeSettings(int reviewModeID, boolean[] includeSRSstages) {
        reviewScreen.endlessReviewModeID = reviewModeID;
        reviewScreen.endlessSRSstages = includeSRSstages;
    }

    static void setAudioToENPracticeMode(AudioModes mode) { reviewScreen.audioToENPracticeMode = mode; }

    static void setAudioToJPPracticeMode(AudioModes mode) { reviewScreen.audioToJPPracticeMode = mode; }

    /**
     * Called when a sent result is confirmed. One id may be in flight twice; one entry goes.
     */
    static void removeFromItemsBeingSynced(int vocabID) {
        reviewScreen.itemsBeingSynced.removeValue(vocabID, false);
        if (reviewScreen.waitingForSync && reviewScreen.itemsBeingSynced.size == 0) {
            reviewScreen.endSession();
        }
    }

    // Archive vocab item from the Review Screen: every queued entry of it is dropped
    static void archiveVocab(String vocab, int vocabID) {
        ReviewScreen rs = reviewScreen;
        rs.lastArchivedID = vocabID;
        for (int i = rs.queue.size - 1; i >= 0; i--) {
            if (rs.queue.get(i).v.id == vocabID) {
                rs.queue.removeIndex(i);
                rs.noOfReviews--;
            }
        }
        if (rs.current.v.id == vocabID) {
            rs.noOfReviews--;
            // If no more items are left, the session ends
            if (rs.queue.size == 0) {
                rs.finishSession();
                return;
            }
            rs.nextItem();
        } else {
            rs.updateCounter();
        }
        rs.showToast(vocab, vocabID, true);
    }

    // Restore an archived item
    static void restoreVocab(String vocab) {
        reviewScreen.showToast(vocab, reviewScreen.lastArchivedID, false);
    }

    // Toast shown on archiving (with Undo) or restoring a vocab item
    private void showToast(String vocab, int vocabID, boolean archived) {
        float windowsWidth = stage.getViewport().getWorldWidth() * 0.8f;
        int padX = (int) (stage.getViewport().getWorldWidth() * 0.09f);
        int padY = Main.getPPUY() * 2;

        Label.LabelStyle labelStyle = new Label.LabelStyle(new VisLabel().getStyle());
        labelStyle.font = Main.getAsset("sentenceReview" + vocabID + ".ttf", BitmapFont.class, true);

        VisLabel s1 = new VisLabel("Item ' ");
        VisLabel s2 = new VisLabel(vocab, labelStyle);
        VisLabel s3 = new VisLabel(archived ? " ' archived." : " ' restored.");
        LinkLabel ll = new LinkLabel("Undo", "");

        // Toasters
        final ToastManager toastManager = new ToastManager(stage);
        toastManager.setAlignment(Align.bottomLeft);
        toastManager.setScreenPadding(padX, padY);

        VisTable toastContent = new VisTable(false);
        toastContent.add().colspan(3).width(windowsWidth).row();
        toastContent.add(s1).expandX().align(Align.right).padTop(Main.getPPUY());
        toastContent.add(s2).padTop(Main.getPPUY());
        toastContent.add(s3).expandX().align(Align.left).padTop(Main.getPPUY()).row();
        if (archived) {
            toastContent.add(ll).colspan(3).padTop(Main.getPPUY() * 0.5f).padBottom(Main.getPPUY()).row();
        } else {
            toastContent.add().colspan(3).padBottom(Main.getPPUY()).width(windowsWidth).row();
        }

        final Toast toast = new Toast(toastContent);

        ll.setListener(new LinkLabel.LinkLabelListener() {
            @Override
            public void clicked(String url) {
                toastManager.remove(toast);
                RestClient.archiveVocab(vocab, vocabID, false);    // Restore vocab item
            }
        });

        toastManager.show(toast, archived ? 5f : 2f);
    }

    /**
     * The listener sits on the stage root, so keys are seen whatever has focus. Review keys are
     * skipped while notes or an issue are typed and while the key bindings window is open; bound
     * digits and letters count only with Ctrl/Alt (validateKey).
     */
    private void setStageListener() {
        stage.addListener(new ClickListener() {
            @Override
            public boolean keyUp(InputEvent event, int keycode) {
                SettingsScreen.KeyBindingsHandler handler = SettingsScreen.getKeyBindingsHandler();
                if (sessionOver || current == null || handler.isWindowVisible()) return true;

                if (stage.getKeyboardFocus() == taNotes || stage.getKeyboardFocus() == taMessage) {
                    // Clear notes that contain only whitespace
                    if (keycode == Input.Keys.ESCAPE && taNotes.getText().trim().equals("")) taNotes.setText("");
                    return true;
                }
                if (!handler.validateKey(keycode)) return true;

                // The word's audio would give a reading question away before it is answered
                boolean vocabShown = answered || current.isMeaning || current.isAudio;
                if (keycode == handler.getBind(SettingsScreen.KeyBindings.CONFIRM)) {
                    simulateClick(btnNext);
                } else if (keycode == handler.getBind(SettingsScreen.KeyBindings.IGNORE)) {
                    if (answered) ignoreAnswer();
                } else if (keycode == handler.getBind(SettingsScreen.KeyBindings.INFO)) {
                    simulateClick(btnInfo);
                } else if (keycode == handler.getBind(SettingsScreen.KeyBindings.FURIGANA)) {
                    kanaShown = !kanaShown;
                    updateKana();
                } else if (keycode == handler.getBind(SettingsScreen.KeyBindings.SKIP)) {
                    if (!answered) skip();
                } else if (keycode == handler.getBind(SettingsScreen.KeyBindings.VOCAB_AUDIO)) {
                    // Play both vocab and sentence audio if they both are bound to the same key
                    boolean both = answered && handler.getBind(SettingsScreen.KeyBindings.VOCAB_AUDIO) == handler.getBind(SettingsScreen.KeyBindings.SENTENCE_AUDIO);
                    if (vocabShown) Main.playSound(current.v.vocabAudio, both ? current.v.sentenceAudio : null);
                } else if (keycode == handler.getBind(SettingsScreen.KeyBindings.SENTENCE_AUDIO)) {
                    if (answered) Main.playSound(null, current.v.sentenceAudio);
                } else if (keycode == handler.getBind(SettingsScreen.KeyBindings.ARCHIVE)) {
                    simulateClick(btnArchiveVocab);
                }
                // Left and right to swap tabs
                else if (detailsExpanded && (keycode == Input.Keys.LEFT || keycode == Input.Keys.RIGHT)) {
                    setPane(paneContent == spMeaning ? tblCustom : spMeaning);
                }

                // The key event is always reported as handled.
                return true;
            }
        });
    }

    private void setActorListeners() {
        taNotes.setTextFieldListener(new VisTextField.TextFieldListener() {
            @Override
            public void keyTyped(VisTextField textField, char key) {
                int charLimitNotes = StudyScreen.getCharLimitNotes();
                int cursorPos = textField.getCursorPosition();
                // Same filtering and limit as the notes on StudyScreen
                String content = textField.getText().replaceAll(" +", " ").replaceAll("\n+", "\n");
                if (content.length() > 0 && content.charAt(0) == '\n') content = content.replaceFirst("\n", "");
                if (content.length() > charLimitNotes) content = content.substring(0, charLimitNotes);

                current.v.notes = content;
                current.v.edited = true;
                textField.setText(content);
                textField.setCursorPosition(cursorPos);
                // The counter is shown at once and faded out later by charCounterTimer.
                lCharCounter.addAction(Actions.fadeIn(0f));
                lCharCounter.setText(content.length() + "/" + charLimitNotes + " ");

                if (charCounterTimer.isScheduled()) {
                    charCounterTimer.cancel();
                }
                Timer.schedule(charCounterTimer, 2f, 2f, 0);
            }
        });

        llReportProblem.setListener(new LinkLabel.LinkLabelListener() {
            @Override
            public void clicked(String url) {
                Gdx.graphics.setSystemCursor(Cursor.SystemCursor.Arrow);
                stage.unfocusAll();
                Gdx.input.setOnscreenKeyboardVisible(false);

                if (Main.getSupportRequestKS()) {
                    Dialogs.showOKDialog(stage, "Sorry", "We are currently unable to receive support "
                            + "requests. Please check back later.");
                } else {
                    setPane(tblProblem);
                }
            }
        });

        lVocabKana.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                kanaShown = !kanaShown;
                updateKana();
            }
        });

        // Click plays the vocab audio, a double click (once answered) the sentence audio
        kanjiListener = new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (getTapCount() == 2 && answered) Main.playSound(null, current.v.sentenceAudio);
                else Main.playSound(current.v.vocabAudio, null);
            }
        };
        lVocabKanji.addListener(kanjiListener);

        btnAudio.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Main.playSound(current.v.vocabAudio, null);
            }
        });

        lSentence.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Main.playSound(null, current.v.sentenceAudio);
            }
        });

        btnArchiveVocab.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (!itemArchivedThisSession) {
                    Dialogs.showConfirmDialog(stage, "Archive Word", "Do you want to archive this word and exclude it from your daily reviews?\n\nArchived vocab items can be restored through Dashboard > Browse > Archived Vocab.", new Dialogs.ConfirmAdapter() {
                        @Override
                        public void yes() {
                            // Set this flag so the prompt will not be shown again
                            itemArchivedThisSession = true;
                            RestClient.archiveVocab(current.v.vocabKanji, current.v.id, true);
                        }
                    });
                }
                // Else the prompt was already confirmed this session, send the request immediately
                else {
                    RestClient.archiveVocab(current.v.vocabKanji, current.v.id, true);
                }
            }
        });

        btnPlus.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (btnPlus.isDisabled()) return;
                stage.unfocusAll();
                Gdx.input.setOnscreenKeyboardVisible(false);
                if (Main.isPrime()) {
                    // The lists are opened in the details pane only when not already shown
                    if (!detailsExpanded || paneContent != plt) {
                        plt.setVocab(current.v.id);
                        paneContent = plt;
                        detailsExpanded = true;
                        refresh();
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
                SettingsScreen.getKeyBindingsHandler().show(stage);
            }
        });

        // Submit before answering, next item after
        btnNext.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (sessionOver) return;
                if (!answered) {
                    submit();
                } else {
                    commit();
                    nextItem();
                }
            }
        });

        btnInfo.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (!btnInfo.isDisabled()) {
                    detailsExpanded = !detailsExpanded;
                    refresh();
                }
            }
        });

        btnMeaning.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                setPane(spMeaning);
            }
        });

        btnCustom.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                setPane(tblCustom);
            }
        });

        btnSynonymsAdd.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // At most five entries
                if (synonymsTemp.length >= 5) {
                    Dialogs.showErrorDialog(stage, "Sorry, only 5 Synonyms allowed.");
                } else if (Hints.getHintAddSynonym()) {
                    Hints.showAddSynonymHint(stage, new Dialogs.HintAdapter() {
                        @Override
                        public void finished() {
                            showAddDialog(true);
                        }
                    });
                } else {
                    showAddDialog(true);
                }
            }
        });

        btnReadingsAdd.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (readingsTemp.length >= 5) {
                    Dialogs.showErrorDialog(stage, "Sorry, only 5 Readings allowed.");
                } else if (Hints.getHintAddReading()) {
                    Hints.showAddReadingHint(stage, new Dialogs.HintAdapter() {
                        @Override
                        public void finished() {
                            showAddDialog(false);
                        }
                    });
                } else {
                    showAddDialog(false);
                }
            }
        });

        btnSynonymsRemove.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (listSynonyms.getSelectedIndex() > -1) {
                    // Removal deletes the text "entry;", matched from a separator so that "kitty cat;" stays
                    // whole when "cat" goes; an empty result becomes null (no entries)
                    String s = (";" + current.v.synonyms).replace(";" + listSynonyms.getSelected() + ";", ";").substring(1);
                    current.v.synonyms = s.equals("") ? null : s;
                    current.v.edited = true;
                    updateLists();
                }
            }
        });

        btnReadingsRemove.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (listReadings.getSelectedIndex() > -1) {
                    String s = (";" + current.v.readings).replace(";" + listReadings.getSelected() + ";", ";").substring(1);
                    current.v.readings = s.equals("") ? null : s;
                    current.v.edited = true;
                    updateLists();
                }
            }
        });
    }

    // Add synonym or reading dialog, with StudyScreen's filtering and duplicate messages
    private void showAddDialog(final boolean isSynonym) {
        Dialogs.InputAdapter adapter = new Dialogs.InputAdapter() {
            @Override
            public void finished(String input) {
                // Synonyms keep letters, digits, apostrophes and spaces (lowercased); readings keep kana
                input = isSynonym ? input.trim().replaceAll("[^" + Main.getDiacriticsChars() + "A-Za-z0-9\\' ]", "").replaceAll(" +", " ").trim().toLowerCase()
                        : input.trim().replaceAll("[^" + Main.getKanaChars() + "]+", "").trim();
                if (input.equals("")) {
                    return;
                }
                for (String s : isSynonym ? synonymsTemp : readingsTemp) {
                    if (s.equals(input)) {
                        Dialogs.showErrorDialog(stage, isSynonym ? "Synonym already exists." : "Reading already exists.");
                        return;
                    }
                }

                Vocab v = current.v;
                if (isSynonym) v.synonyms = (v.synonyms != null ? v.synonyms : "") + input + ";";
                else v.readings = (v.readings != null ? v.readings : "") + input + ";";
                v.edited = true;
                updateLists();
            }
        };
        if (isSynonym) Dialogs.showInputDialog(stage, "Add Synonym:", "", 25, adapter);
        else Dialogs.showInputDialog(stage, "Add Reading:", "", 15, false, true, adapter);
    }

    /**
     * Fires touchDown then touchUp on the actor with the same event, so its click listeners treat
     * it as a tap.
     */
    private void simulateClick(Actor actor) {
        InputEvent ie = new InputEvent();
        ie.setType(InputEvent.Type.touchDown);
        actor.fire(ie);
        ie.setType(InputEvent.Type.touchUp);
        actor.fire(ie);
    }

    // Settings
    static int getReviewMode() { return reviewScreen.reviewMode; }
    static void setReviewMode(int reviewMode) { reviewScreen.reviewMode = reviewMode; }

    static int getAudioReviewMode() { return reviewScreen.audioReviewMode; }
    static void setAudioReviewMode(int audioReviewMode) { reviewScreen.audioReviewMode = audioReviewMode; }

    static String getPlaceholder() { return reviewScreen.placeholder; }
    static void setPlaceholder(String placeholder) { reviewScreen.placeholder = placeholder; }

    static boolean getRandomizeFont() { return reviewScreen.randomizeFont; }
    static void setRandomizeFont(boolean on) { reviewScreen.randomizeFont = on; }

    static boolean getHideKana() { return reviewScreen.hideKana; }
    static void setHideKana(boolean on) { reviewScreen.hideKana = on; }

    static boolean getShowKanaAfterAnswer() { return reviewScreen.showKanaAfterAnswer; }
    static void setShowKanaAfterAnswer(boolean on) { reviewScreen.showKanaAfterAnswer = on; }

    static boolean getAutoplayAudio() { return reviewScreen.autoplayAudio; }
    static void setAutoplayAudio(boolean on) { reviewScreen.autoplayAudio = on; }

    static boolean getAutoplayAudioSentence() { return reviewScreen.autoplayAudioSentence; }
    static void setAutoplayAudioSentence(boolean on) { reviewScreen.autoplayAudioSentence = on; }

    static boolean getPlayAudioAtStart() { return reviewScreen.playAudioAtStart; }
    static void setPlayAudioAtStart(boolean on) { reviewScreen.playAudioAtStart = on; }

    static boolean getPlayAudioAtEnd() { return reviewScreen.playAudioAtEnd; }
    static void setPlayAudioAtEnd(boolean on) { reviewScreen.playAudioAtEnd = on; }

    static boolean getPlayAudioOnWrongAnswer() { return reviewScreen.playAudioOnWrongAnswer; }
    static void setPlayAudioOnWrongAnswer(boolean on) { reviewScreen.playAudioOnWrongAnswer = on; }

    static boolean getLightningMode() { return reviewScreen.lightningMode; }
    static void setLightningMode(boolean on) { reviewScreen.lightningMode = on; }

    static boolean getHyperjumpMode() { return reviewScreen.hyperjumpMode; }
    static void setHyperjumpMode(boolean on) { reviewScreen.hyperjumpMode = on; }

    static boolean getReviewSessionAutoContinue() { return reviewScreen.reviewSessionAutoContinue; }
    static void setReviewSessionAutoContinue(boolean on) { reviewScreen.reviewSessionAutoContinue = on; }

    static boolean getAutoExpandDetailsAfterWrongAnswer() { return reviewScreen.autoExpandDetailsAfterWrongAnswer; }
    static void setAutoExpandDetailsAfterWrongAnswer(boolean on) { reviewScreen.autoExpandDetailsAfterWrongAnswer = on; }

    static boolean getReviewFullscreen() { return reviewScreen.reviewFullscreen; }
    static void setReviewFullscreen(boolean on) { reviewScreen.reviewFullscreen = on; }

    // One vocab item of the batch; its meaning and reading questions share it
    private static class Vocab {
        final int id;
        final String vocabKanji, vocabKana, meaning, altMeanings, altReadings, sentence, sentenceMeaning, partOfSpeech, jlptLevel, vocabAudio, sentenceAudio;
        /**
         * Only synonyms, readings and notes are editable. Null means none.
         */
        String synonyms, readings, notes;
        boolean edited = false;

        Vocab(int id, String vocabKanji, String vocabKana, String meaning, String altMeanings, String altReadings, String sentence, String sentenceMeaning,
              String partOfSpeech, String jlptLevel, String vocabAudio, String sentenceAudio, String synonyms, String readings, String notes) {
            this.id = id;
            this.vocabKanji = vocabKanji;
            this.vocabKana = vocabKana;
            this.meaning = meaning;
            this.altMeanings = altMeanings;
            this.altReadings = altReadings;
            this.sentence = sentence;
            this.sentenceMeaning = sentenceMeaning;
            this.partOfSpeech = partOfSpeech;
            this.jlptLevel = jlptLevel;
            this.vocabAudio = vocabAudio;
            this.sentenceAudio = sentenceAudio;
            this.synonyms = synonyms;
            this.readings = readings;
            this.notes = notes;
        }
    }

    // One question: the meaning (JP → EN) or the reading (EN → JP) of a vocab item
    private static class Review {
        final Vocab v;
        final boolean isMeaning;
        final int streak; // Level of the asked direction (0 = new lesson item)
        final boolean isAudio; // Asked by its audio instead of the written prompt

        Review(Vocab v, boolean isMeaning, int streak, boolean isAudio) {
            this.v = v;
            this.isMeaning = isMeaning;
            this.streak = streak;
            this.isAudio = isAudio;
        }
    }
}
