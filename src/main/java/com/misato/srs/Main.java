/*
 * Sets up and holds the program-wide state of a libGDX game. create() derives one layout unit from
 * the window height, queues the textures and FreeType fonts and blocks until they load, reads the
 * VisUI skin with those fonts, fills the theme colours and shared styles, then makes the dialog
 * stage, the audio handler and the screens. Screens reach all of this through static members, so
 * create() must finish before any screen code runs. Each frame draws the current screen and then
 * the dialog stage over it. The rest keeps the user's credentials, subscription and vacation state
 * and a per-second time counter, and forwards sound calls to the audio handler.
 */
package com.misato.srs;

import com.badlogic.gdx.Application;
import com.badlogic.gdx.Game;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.assets.loaders.resolvers.InternalFileHandleResolver;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Colors;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGeneratorLoader;
import com.badlogic.gdx.graphics.g2d.freetype.FreetypeFontLoader;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Skin;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Json;
import com.badlogic.gdx.utils.JsonValue;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.kotcrab.vis.ui.VisUI;
import com.kotcrab.vis.ui.widget.LinkLabel;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisTextField;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * The application: builds the shared skin, colours, styles and fonts, owns the asset manager, the
 * dialog stage and the singleton screens, and keeps the signed-in user's state.
 */
public class Main extends Game {

    // Base font with Latin, kana and kanji glyphs; every FreeType font is generated from it.
    private static final String BASE_TTF = "fonts/VL-Gothic-Regular.ttf";

    // Textures
    public static final String HOME_BTN_PATH = "images/home.png";
    public static final String DOWNLOADING_PATH = "images/downloading.png";
    public static final String PLAY_BTN_PATH = "images/play.png";
    public static final String SIGNOUT_BTN_PATH = "images/signout.png";
    static final String ADD_BTN_PATH = "images/add.png";
    static final String BROWSE_BTN_PATH = "images/browse.png";
    static final String PRACTICE_BTN_PATH = "images/practice.png";
    static final String PROGRESS_BTN_PATH = "images/progress.png";
    static final String PRO_BTN_PATH = "images/pro.png";
    static final String SETTINGS_BTN_PATH = "images/settings.png";
    static final String HELP_BTN_PATH = "images/help.png";
    static final String THEME_BTN_PATH = "images/theme.png";
    static final String ARCHIVE_BTN_PATH = "images/archive.png";
    static final String PLUS_BTN_PATH = "images/plus.png";
    static final String KEYBINDS_BTN_PATH = "images/keybinds.png";
    // Animation sheets
    static final String LOAD_PATH = "images/anim_load.png";
    static final String FLUFF_PATH = "images/anim_fluff.png";
    static final String YELLOW_PATH = "images/anim_yellow.png";
    static final String STAR_BTN_PATH = "images/anim_star.png";
    static final String ORANGE_PATH = "images/anim_orange.png";
    static final String GREEN_PATH = "images/anim_green.png";

    /**
     * Every path here is queued in create() and loaded before any screen exists; a texture read
     * with getAsset that is missing from this list makes the asset manager throw.
     */
    private static final String[] TEXTURES = {HOME_BTN_PATH, DOWNLOADING_PATH, PLAY_BTN_PATH, SIGNOUT_BTN_PATH,
            ADD_BTN_PATH, BROWSE_BTN_PATH, PRACTICE_BTN_PATH, PROGRESS_BTN_PATH, PRO_BTN_PATH, SETTINGS_BTN_PATH,
            HELP_BTN_PATH, THEME_BTN_PATH, ARCHIVE_BTN_PATH, PLUS_BTN_PATH, KEYBINDS_BTN_PATH, LOAD_PATH, FLUFF_PATH,
            YELLOW_PATH, STAR_BTN_PATH, ORANGE_PATH, GREEN_PATH};

    // Font asset names
    private static final String FONT_X0P5 = "fontX0p5.ttf";
    static final String fontX1 = "fontX1.ttf";
    private static final String FONT_X1P25 = "fontX1p25.ttf";
    private static final String FONT_X2 = "fontX2.ttf";
    private static final String FONT_X2PLUS = "fontX2plus.ttf";
    public static final String FONT_KANA_X1 = "fontKanaX1.ttf";
    static final String FONT_KANA_X2 = "fontKanaX2.ttf";

    /**
     * Two inclusive runs built by buildRange plus six marks; fontKanaX1 and fontKanaX2 get these
     * glyphs, and showAddDialog keeps only these characters in a typed reading.
     */
    private static final String KANA_CHARS = buildRange('\u3041', '\u3096') + buildRange('\u30a1', '\u30fa') + "ー・ゝゞヽヾ";
    private static final String DIACRITICS_CHARS = "àáâäãåæçèéêëìíîïñòóôöõøœùúûüýÿßÀÁÂÄÃÅÆÇÈÉÊËÌÍÎÏÑÒÓÔÖÕØŒÙÚÛÜÝ";
    // Symbols and punctuation the texts use beside the default characters; every font holds them.
    private static final String SYMBOLS = "→←⇄—–’‘“”…♡•×・、。「」（）！？";

    /**
     * Set in create() from VisUI's skin once it has been read with the FreeType fonts; initStyles
     * copies its default styles.
     */
    public static Skin uiSkin;

    // Colours; setTheme changes them in place, so styles holding them follow.
    public static final Color UI_BG = new Color(), UI_BG_LIGHTER = new Color(), OBJECT_BG = new Color(),
            OBJECT_OVER = new Color(), OBJECT_PRESSED = new Color(), FONT = new Color(), GRAY_DARK = new Color(),
            GREEN_LIGHTEST = new Color(), GREEN_LIGHT = new Color(), GREEN_DARK = new Color(), GREEN_DARKEST = new Color(),
            STUDY = new Color(), STUDY_OVER = new Color(), REVIEW = new Color(), REVIEW_OVER = new Color(),
            FUNCTION = new Color(), FUNCTION_OVER = new Color();
    /**
     * Unlike the theme colours above, setTheme never changes this one; ReviewScreen uses it for
     * the invisible button backgrounds.
     */
    public static final Color TRANSPARENT = new Color(0, 0, 0, 0);

    // Styles
    public static Label.LabelStyle labelStyleX0p5, labelStyleX0p5_w, labelStyleX1, labelStyleX1_w, labelStyleX1p25,
            labelStyleX2, labelStyleX2_w, labelStyleX2plus, labelStyleKanaX1, labelStyleKanaX1_w;
    /**
     * Filled by initStyles after the fonts are loaded; null before create() runs.
     */
    static VisTextButton.VisTextButtonStyle btnStyleX1, btnStyleX1p25, btnStyleToggleWhite;
    static VisTextField.VisTextFieldStyle tfStyleX1, taStyle;
    static VisCheckBox.VisCheckBoxStyle cbStyleWhite;
    static LinkLabel.LinkLabelStyle linkLabelStyleX0p5;

    /**
     * Integer division of the window height at start-up, never recomputed on resize, so fonts keep
     * the size they were generated at. For a window 800 px high it is 20.
     */
    private static int ppuY;
    /**
     * One edge handed in by the launcher; the windowed mode is always a square of this size.
     */
    private static int windowedSize;
    private static boolean darkTheme;
    private static boolean macHdpiCompatMode;
    private static DesktopSoundStateChecker desktopSoundStateChecker;

    /**
     * Set first in create(); the static screen helpers call through it.
     */
    private static Main main;
    private static AssetManager assetManager;
    private static AudioHandler audioHandler;
    private static Stage dialogStage;
    private static Stage currentStage;
    /**
     * Set by setNewScreen to the screen that was showing before the last switch.
     */
    private static Screen previousScreen;

    // User state
    private static String userEmail = "", userPassword = "";
    private static boolean isPrime, isVacationModeActivated, supportRequestKS, androidNotifications;
    private static Calendar isPrimeUntil, lastVacationEnded;
    private static int customVocabAmount;
    private static int misatoTime, studyTime, reviewTime;
    /**
     * The running counter task, or null before the first startTimer.
     */
    private static Timer.Task timeCounter;

    // Handed in by the desktop launcher //____________________________________________________________

    public void setDesktopWindowedSizeLogical(int edge) {
        windowedSize = edge;
    }

    public void setDesktopSoundStateChecker(DesktopSoundStateChecker checker) {
        desktopSoundStateChecker = checker;
    }

    static DesktopSoundStateChecker getDesktopSoundStateChecker() {
        return desktopSoundStateChecker;
    }

    /**
     * Width and height both return the one stored edge.
     */
    static int getWindowedWidth() {
        return windowedSize;
    }

    static int getWindowedHeight() {
        return windowedSize;
    }

    // Lifecycle //__________________________________________________________________________________

    @Override
    public void create() {
        // Stored before anything else, so static helpers that need the game instance work while
        // create() is still running.
        main = this;
        // Static initialisers (Dialogs, TextField) read the unit, so it is set before anything else.
        // The dashboard stacks about 40 units, so one unit is a fortieth of the window height.
        ppuY = Gdx.graphics.getHeight() / 40;

        // The theme and the compatibility flag come from the stored preferences before any colour
        // or style exists.
        FileManager.CredentialPrefs prefs = FileManager.readCredentialPreferences();
        darkTheme = prefs.useDarkTheme;
        macHdpiCompatMode = prefs.macHdpiCompatMode;

        // One resolver serves both FreeType loaders. The generator loader is registered because
        // FreetypeFontLoader loads the .ttf through a generator first, and the ".ttf" suffix sends
        // BitmapFont requests with that extension to the FreeType loader.
        InternalFileHandleResolver resolver = new InternalFileHandleResolver();
        assetManager = new AssetManager(resolver);
        assetManager.setLoader(FreeTypeFontGenerator.class, new FreeTypeFontGeneratorLoader(resolver));
        assetManager.setLoader(BitmapFont.class, ".ttf", new FreetypeFontLoader(resolver));
        for (String texture : TEXTURES) {
            assetManager.load(texture, Texture.class);
        }
        // With ppuY 20 these sizes are 10, 20, 25, 40 and 50 px, then 20 and 40 px for the two
        // kana fonts; only the big kana font gets the extra three kanji.
        loadTTFtoAssetManager(FONT_X0P5, ppuY / 2, DIACRITICS_CHARS, true);
        loadTTFtoAssetManager(fontX1, ppuY, DIACRITICS_CHARS, true);
        loadTTFtoAssetManager(FONT_X1P25, (int) (ppuY * 1.25f), DIACRITICS_CHARS, true);
        loadTTFtoAssetManager(FONT_X2, ppuY * 2, DIACRITICS_CHARS, true);
        loadTTFtoAssetManager(FONT_X2PLUS, (int) (ppuY * 2.5f), DIACRITICS_CHARS, true);
        loadTTFtoAssetManager(FONT_KANA_X1, ppuY, DIACRITICS_CHARS + KANA_CHARS, true);
        loadTTFtoAssetManager(FONT_KANA_X2, ppuY * 2, DIACRITICS_CHARS + KANA_CHARS + "日本語", true);
        // Blocks until every queued texture and font is loaded; the skin serializer and initStyles
        // below read fonts with getAsset, which throws for an asset that is not yet loaded.
        assetManager.finishLoading();

        // VisUI's own bitmap fonts hold no kana or arrows: its skin is read with the FreeType fonts instead.
        VisUI.load(new Skin(VisUI.SkinScale.X1.getSkinFile()) {
            @Override
            protected Json getJsonLoader(FileHandle skinFile) {
                Json json = super.getJsonLoader(skinFile);
                json.setSerializer(BitmapFont.class, new Json.ReadOnlySerializer<BitmapFont>() {
                    @Override
                    public BitmapFont read(Json json, JsonValue jsonData, Class type) {
                        // Skin fonts whose file name starts with "default" become the one-unit
                        // kana font, every other skin font the half-unit one.
                        return getAsset(jsonData.getString("file").startsWith("default") ? FONT_KANA_X1 : FONT_X0P5, BitmapFont.class, true);
                    }
                });
                return json;
            }
        });
        uiSkin = VisUI.getSkin();

        // Fills the shared colours from the stored theme; the styles built next keep references to
        // these Color objects.
        setTheme(darkTheme);
        initStyles();

        // One world unit per pixel; resize() keeps its viewport matched to the window so dialogs
        // cover every screen.
        dialogStage = new Stage(new ScreenViewport());
        audioHandler = new AudioHandler();

        // Each screen is made once here. ReviewScreen's constructor stores itself in a static
        // field and builds its widgets from the fonts, styles, skin and textures set up above, so
        // this block has to come after initStyles.
        new LoadingScreen();
        new InfoScreen();
        new LoginScreen();
        new Dashboard();
        new StudyScreen();
        new SettingsScreen();
        new ProgressScreen();
        new WelcomeScreen();
        new ResourceMonitor();
        new ReviewScreen();

        RestClient.checkUpdates();
    }

    @Override
    public void render() {
        // F12 opens the resource monitor from any screen except the monitor itself.
        if (Gdx.input.isKeyJustPressed(Input.Keys.F12) && getScreen() != ResourceMonitor.resourceMonitor) {
            ResourceMonitor.showOnScreen();
        }
        // The screen renders first and the dialog stage after it, so dialogs always sit on top of
        // the current screen.
        super.render();
        dialogStage.act(Gdx.graphics.getDeltaTime());
        dialogStage.draw();
    }

    @Override
    public void resize(int width, int height) {
        super.resize(width, height);
        // The true flag re-centres the camera, keeping the world origin at the window's
        // bottom-left corner.
        dialogStage.getViewport().update(width, height, true);
    }

    /**
     * Starts the program after the update and notice checks. A kill switch closes it; otherwise
     * stored credentials sign in again, and without them the login screen shows.
     */
    static void launchApp(boolean isKillSwitch) {
        // The kill switch exits the program before any credential is read.
        if (isKillSwitch) {
            Gdx.app.exit();
            return;
        }
        FileManager.CredentialPrefs prefs = FileManager.readCredentialPreferences();
        // Valid stored credentials are copied into memory before the session check, which receives
        // the e-mail; otherwise the user must sign in.
        if (prefs.isUserCredentialsValid()) {
            userEmail = prefs.userName;
            userPassword = prefs.userPassword;
            RestClient.checkSessionExpired(userEmail);
        } else {
            LoginScreen.showOnScreen();
        }
    }

    // Screens and stages //_________________________________________________________________________

    static void setNewScreen(Screen screen) {
        // Taken before setScreen because getScreen returns the new screen afterwards; setScreen
        // hides the old screen and shows the new one, so ReviewScreen.hide sends the tracked times
        // at this point.
        previousScreen = main.getScreen();
        main.setScreen(screen);
    }

    static Screen getCurrentScreen() {
        return main.getScreen();
    }

    static Screen getPreviousScreen() {
        return previousScreen;
    }

    public static Stage getCurrentStage() {
        return currentStage;
    }

    static void setCurrentStage(Stage stage) {
        currentStage = stage;
    }

    static Stage getDialogStage() {
        return dialogStage;
    }

    /**
     * The window size in pixels, which matches the world size of the one-pixel-per-unit stages.
     */
    static float getWorldWidth() {
        return Gdx.graphics.getWidth();
    }

    static float getWorldHeight() {
        return Gdx.graphics.getHeight();
    }

    static void enterFullscreenMode() {
        // Fullscreen at the monitor's current display mode.
        Gdx.graphics.setFullscreenMode(Gdx.graphics.getDisplayMode());
    }

    static void exitFullscreenMode() {
        // Back to a square window of the launcher's edge.
        Gdx.graphics.setWindowedMode(windowedSize, windowedSize);
    }

    /**
     * Layout unit; ReviewScreen sizes fonts and padding in multiples of it, e.g. kanji at 4 units.
     */
    public static int getPPUY() {
        return ppuY;
    }

    // Platform //___________________________________________________________________________________

    static boolean isDesktop() {
        return Gdx.app.getType() == Application.ApplicationType.Desktop;
    }

    static boolean isAndroid() {
        return Gdx.app.getType() == Application.ApplicationType.Android;
    }

    /**
     * True for Android and for iOS.
     */
    static boolean isMobile() {
        return isAndroid() || Gdx.app.getType() == Application.ApplicationType.iOS;
    }

    static boolean isWindows() {
        // Decided by the prefix of the JVM's os.name property.
        return System.getProperty("os.name").startsWith("Windows");
    }

    static boolean isMac() {
        return System.getProperty("os.name").startsWith("Mac");
    }

    static boolean getMacHdpiCompatMode() {
        return macHdpiCompatMode;
    }

    // Notifications exist on Android only; the desktop program has no handler.
    static NotificationHandler getNotificationHandler() {
        return null;
    }

    // Theme, colours and styles //___________________________________________________________________

    static boolean getTheme() {
        return darkTheme;
    }

    /**
     * Colours change in place, so styles and drawables holding them pick up the new theme without
     * being rebuilt. Only the background, object, font, gray and function colours differ between
     * themes; the greens, study and review colours are the same in both.
     */
    static void setTheme(boolean dark) {
        darkTheme = dark;
        UI_BG.set(dark ? 0x1e2026ff : 0xf0f0f0ff);
        UI_BG_LIGHTER.set(dark ? 0x2a2d35ff : 0xfafafaff);
        OBJECT_BG.set(dark ? 0x353945ff : 0xdcdde1ff);
        OBJECT_OVER.set(dark ? 0x454a58ff : 0xc8cad0ff);
        OBJECT_PRESSED.set(dark ? 0x8a90a0ff : 0x8a90a0ff);
        FONT.set(dark ? 0xe8e8e8ff : 0x202228ff);
        GRAY_DARK.set(dark ? 0x15161aff : 0x3a3d45ff);
        GREEN_LIGHTEST.set(0xa5d6a7ff);
        GREEN_LIGHT.set(0x66bb6aff);
        GREEN_DARK.set(0x388e3cff);
        GREEN_DARKEST.set(0x1b5e20ff);
        STUDY.set(0xd0506aff);
        STUDY_OVER.set(0xe0708aff);
        REVIEW.set(0x3a7bd5ff);
        REVIEW_OVER.set(0x5a9be5ff);
        FUNCTION.set(dark ? 0x4a5060ff : 0x9aa0b0ff);
        FUNCTION_OVER.set(dark ? 0x5a6070ff : 0xaab0c0ff);
        // Named colours for font markup: with markupEnabled, text such as "[CR]word[]" draws in
        // this colour. Each call replaces the entries with new Color objects.
        Colors.put("CR", new Color(0xe57373ff));
        Colors.put("TB", new Color(0x64b5f6ff));
        Colors.put("DISABLED", new Color(0x808080ff));
    }

    /**
     * Needs the loaded fonts. Label styles pair each size with the theme FONT colour, the "_w"
     * ones with white for text on dark bands. Button, text field, check box and link styles copy
     * VisUI's defaults through copy constructors and then swap the font, so the skin's own styles
     * stay unchanged.
     */
    private static void initStyles() {
        labelStyleX0p5 = new Label.LabelStyle(getAsset(FONT_X0P5, BitmapFont.class, true), FONT);
        labelStyleX0p5_w = new Label.LabelStyle(getAsset(FONT_X0P5, BitmapFont.class, true), Color.WHITE);
        labelStyleX1 = new Label.LabelStyle(getAsset(fontX1, BitmapFont.class, true), FONT);
        labelStyleX1_w = new Label.LabelStyle(getAsset(fontX1, BitmapFont.class, true), Color.WHITE);
        labelStyleX1p25 = new Label.LabelStyle(getAsset(FONT_X1P25, BitmapFont.class, true), FONT);
        labelStyleX2 = new Label.LabelStyle(getAsset(FONT_X2, BitmapFont.class, true), FONT);
        labelStyleX2_w = new Label.LabelStyle(getAsset(FONT_X2, BitmapFont.class, true), Color.WHITE);
        labelStyleX2plus = new Label.LabelStyle(getAsset(FONT_X2PLUS, BitmapFont.class, true), FONT);
        labelStyleKanaX1 = new Label.LabelStyle(getAsset(FONT_KANA_X1, BitmapFont.class, true), FONT);
        labelStyleKanaX1_w = new Label.LabelStyle(getAsset(FONT_KANA_X1, BitmapFont.class, true), Color.WHITE);

        btnStyleX1 = new VisTextButton.VisTextButtonStyle(uiSkin.get(VisTextButton.VisTextButtonStyle.class));
        btnStyleX1.font = getAsset(fontX1, BitmapFont.class, true);
        btnStyleX1p25 = new VisTextButton.VisTextButtonStyle(btnStyleX1);
        btnStyleX1p25.font = getAsset(FONT_X1P25, BitmapFont.class, true);
        btnStyleToggleWhite = new VisTextButton.VisTextButtonStyle(uiSkin.get("toggle", VisTextButton.VisTextButtonStyle.class));
        btnStyleToggleWhite.font = btnStyleX1.font;
        btnStyleToggleWhite.fontColor = Color.WHITE;

        tfStyleX1 = new VisTextField.VisTextFieldStyle(uiSkin.get(VisTextField.VisTextFieldStyle.class));
        tfStyleX1.font = getAsset(FONT_KANA_X1, BitmapFont.class, true);
        tfStyleX1.fontColor = FONT;
        tfStyleX1.disabledFontColor = FONT;
        // A separate copy of the text field style, so notes and message areas can change their
        // font without touching tfStyleX1.
        taStyle = new VisTextField.VisTextFieldStyle(tfStyleX1);

        cbStyleWhite = new VisCheckBox.VisCheckBoxStyle(uiSkin.get(VisCheckBox.VisCheckBoxStyle.class));
        cbStyleWhite.font = btnStyleX1.font;
        cbStyleWhite.fontColor = Color.WHITE;

        linkLabelStyleX0p5 = new LinkLabel.LinkLabelStyle(uiSkin.get(LinkLabel.LinkLabelStyle.class));
        linkLabelStyleX0p5.font = labelStyleX0p5.font;
    }

    /**
     * Cuts the sheet into a grid and adds the rows top to bottom, each left to right. A 256×128
     * sheet with 64×64 frames gives 2 rows of 4, eight frames; pixels left over at an edge that do
     * not fill a whole frame are dropped.
     */
    static Animation<TextureRegion> pngToAnimation(Texture sheet, int frameWidth, int frameHeight, float frameDuration) {
        TextureRegion[][] grid = TextureRegion.split(sheet, frameWidth, frameHeight);
        Array<TextureRegion> frames = new Array<>();
        for (TextureRegion[] row : grid) {
            frames.addAll(row);
        }
        return new Animation<>(frameDuration, frames);
    }

    // Assets //_____________________________________________________________________________________
    // The trailing flag names the main asset manager, the only one on desktop.

    public static <T> T getAsset(String fileName, Class<T> type, boolean mainManager) {
        // Throws when the asset is not loaded yet, so callers finish loading it first, as
        // ReviewScreen.nextItem does with finishLoadingAsset.
        return assetManager.get(fileName, type);
    }

    /**
     * Blocks until this one asset is loaded, loading whatever it depends on.
     */
    public static void finishLoadingAsset(String fileName, boolean mainManager) {
        assetManager.finishLoadingAsset(fileName);
    }

    static void finishLoadingAssets(boolean mainManager) {
        // Blocks until every queued asset is loaded; ReviewScreen calls it before unloading so no
        // queued font is still pending.
        assetManager.finishLoading();
    }

    static boolean isAssetLoaded(String fileName, boolean mainManager) {
        return assetManager.isLoaded(fileName);
    }

    // True once every queued asset is loaded; each call loads a little more.
    static boolean updateAssetManager(boolean mainManager) {
        return assetManager.update();
    }

    public static void disposeAsset(String fileName, boolean mainManager) {
        // Only a name the manager still knows is unloaded, so releasing an id twice, or one never
        // queued, is skipped instead of failing.
        if (assetManager.contains(fileName)) {
            assetManager.unload(fileName);
        }
    }

    /** Queues a font of the base TTF under the given name, holding just the given characters. */
    public static void loadTTFtoAssetManager(String fileName, int size, String chars, boolean markupEnabled) {
        // The same font with no extra glyph spacing.
        loadTTFtoAssetManager(fileName, size, chars, markupEnabled, 0, 0);
    }

    static void loadTTFtoAssetManager(String fileName, int size, String chars, final boolean markupEnabled, int spaceX, int spaceY) {
        FreetypeFontLoader.FreeTypeFontLoaderParameter parameter = new FreetypeFontLoader.FreeTypeFontLoaderParameter();
        parameter.fontFileName = BASE_TTF;
        // Clamped to 1 px: a window under 80 px high gives ppuY 1 and ppuY / 2 = 0.
        parameter.fontParameters.size = Math.max(1, size);
        // Only these glyphs are generated: the FreeType defaults, SYMBOLS and the given text; a
        // null text adds nothing. A character outside this set has no glyph in the font.
        parameter.fontParameters.characters = FreeTypeFontGenerator.DEFAULT_CHARS + SYMBOLS + (chars == null ? "" : chars);
        parameter.fontParameters.spaceX = spaceX;
        parameter.fontParameters.spaceY = spaceY;
        // Markup is switched on after the font has loaded, in the loader's callback, so colour
        // tags such as "[CR]" work in that font.
        parameter.loadedCallback = (manager, name, type) -> manager.get(name, BitmapFont.class).getData().markupEnabled = markupEnabled;
        // Only queued here; the font loads during updateAssetManager or a finishLoading call.
        assetManager.load(fileName, BitmapFont.class, parameter);
    }

    public static String getKanaChars() {
        return KANA_CHARS;
    }

    static String getDiacriticsChars() {
        return DIACRITICS_CHARS;
    }

    /**
     * Both ends are included: buildRange('a', 'c') gives "abc", and first greater than last gives
     * an empty string.
     */
    private static String buildRange(char first, char last) {
        StringBuilder sb = new StringBuilder();
        for (char c = first; c <= last; c++) {
            sb.append(c);
        }
        return sb.toString();
    }

    // User and session state //_____________________________________________________________________

    /** Keeps the credentials and writes them to the preferences; empty strings sign out. */
    static void setData(String email, String passwordHash) {
        // The fields are set before the preferences are written.
        userEmail = email;
        userPassword = passwordHash;
        FileManager.writeCredentialPreferences();
    }

    static String getUserEmail() {
        return userEmail;
    }

    static String getUserPassword() {
        return userPassword;
    }

    static String generatePasswordHash(String password) {
        try {
            // SHA-256 of the UTF-8 bytes, each byte written as two lowercase hex digits, 64
            // characters in all; byte 10 becomes "0a" and byte -1 becomes "ff".
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this is turned into an unchecked
            // exception instead of being declared.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads "yyyy-MM-dd HH:mm:ss" in the default time zone; a null or unparsable timestamp gives
     * null instead of an exception.
     */
    static Calendar timestampToCalendar(String timestamp) {
        if (timestamp == null) {
            return null;
        }
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).parse(timestamp));
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * The end time is null when absent or unreadable, and the Dashboard switches its layout at
     * once.
     */
    static void setIsPrime(boolean prime, String until) {
        isPrime = prime;
        isPrimeUntil = timestampToCalendar(until);
        Dashboard.setPrimeLayout(prime);
    }

    static boolean isPrime() {
        return isPrime;
    }

    static Calendar getIsPrimeUntil() {
        return isPrimeUntil;
    }

    static void setIsVacationModeActivated(boolean activated, String lastVacationEnd) {
        isVacationModeActivated = activated;
        lastVacationEnded = timestampToCalendar(lastVacationEnd);
    }

    static boolean isVacationModeActivated() {
        return isVacationModeActivated;
    }

    static Calendar getLastVacationEnded() {
        return lastVacationEnded;
    }

    static int getCustomVocabAmount() {
        return customVocabAmount;
    }

    static void setCustomVocabAmount(int amount) {
        customVocabAmount = amount;
    }

    /** Counts seconds in the program, and in study and review sessions, until they are sent. */
    static void startTimer() {
        // Any running counter is cancelled first, so a restart never leaves two tasks counting.
        stopTimer();
        // First run after one second, then once per second.
        timeCounter = Timer.schedule(new Timer.Task() {
            @Override
            public void run() {
                misatoTime++;
                // Study and review time count only while the current screen is that screen's
                // single instance; misatoTime counts on every screen.
                if (getCurrentScreen() == StudyScreen.lessonScreen) {
                    studyTime++;
                } else if (getCurrentScreen() == ReviewScreen.reviewScreen) {
                    reviewTime++;
                }
            }
        }, 1, 1);
    }

    static void stopTimer() {
        // Null until the first startTimer.
        if (timeCounter != null) {
            timeCounter.cancel();
        }
    }

    static int getMisatoTime() {
        return misatoTime;
    }

    static void setMisatoTime(int seconds) {
        misatoTime = seconds;
    }

    static int getStudyTime() {
        return studyTime;
    }

    static void setStudyTime(int seconds) {
        studyTime = seconds;
    }

    static int getReviewTime() {
        return reviewTime;
    }

    static void setReviewTime(int seconds) {
        reviewTime = seconds;
    }

    static boolean getSupportRequestKS() {
        return supportRequestKS;
    }

    static void setSupportRequestKS(boolean enabled) {
        supportRequestKS = enabled;
    }

    static boolean getAndroidNotifications() {
        return androidNotifications;
    }

    static void setAndroidNotifications(boolean enabled) {
        androidNotifications = enabled;
    }

    // Sound //______________________________________________________________________________________

    static void setAKS(boolean enabled) {
        // The sound calls below forward to the audio handler made in create(), so they need
        // create() to have run.
        audioHandler.setAKS(enabled);
    }

    static void playSound(String vocabFileName, String sentenceFileName) {
        audioHandler.playExampleAudio(vocabFileName, sentenceFileName);
    }

    static void stopSound() {
        audioHandler.stopSound();
    }

    static void stopMusic() {
        audioHandler.stopMusic();
    }

    static void playTheThing() {
        audioHandler.playTheThing();
    }
}
