/*
 * Shows a vocabulary browser: a menu of category and search buttons with a practice-list picker,
 * and a paged, selectable list for whichever view is open. setInterface stores the chosen view and
 * page, puts the matching TableTemplate (or the menu) under the top menu and starts a RestClient
 * request. The static set...List methods then reach the screen through the static browseScreen
 * field and fill the table with that page, or step back a page, or return to the menu when the
 * page is empty. Each TableTemplate keeps the selected row so its two action buttons and a
 * progression window act on that word. Keyboard shortcuts reuse the same click handlers by firing
 * synthetic touch events.
 */
package com.misato.srs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScalingViewport;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisProgressBar;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisWindow;
import com.misato.srs.widget.TopMenu;

import java.util.Arrays;

/**
 * The view state (currentInterface, currentPage, currentKeyword, currentlySelectedPracticeListID)
 * lives on the instance and is read both by the inner TableTemplate listeners and, through
 * browseScreen, by the static accessors and setters.
 */
public class BrowseScreen implements Screen {

    /**
     * Rows per page as assumed by the "Showing x - y" numbers in setVocabList: page 3 starts at
     * row (3-1)*10+1 = 21. Requests pass only the page number, so this must agree with how many
     * rows each fetched page holds.
     */
    private final int pageLimit = 10;
    /**
     * Asset name of the font used for kanji in the list rows; setVocabList releases and reloads it
     * on every page, and disposeAssets releases it when leaving.
     */
    private final String kanjiFontName = "browse.ttf";

    /**
     * SELECT is the menu with the category buttons and practice-list picker; every other value has
     * its own TableTemplate and its own request in setInterface.
     */
    enum BrowseInterface { SELECT, UNLOCKED, CUSTOM, ARCHIVED, SEARCH_MEANING, SEARCH_READING, PRACTICE }
    /**
     * Overwritten by each constructor, so it points at the newest screen; the static getters and
     * set...List methods reach the screen only through it.
     */
    private static BrowseScreen browseScreen;

    private TopMenu topMenu;
    /**
     * Practice-list picker on the menu; its selected ID enables tbPractice, and its list names and
     * locked state feed the PRACTICE view.
     */
    private PracticeScreen.PracticeListsTable plt;

    private Stage stage;
    private VisTable tblMain, tblSelect;
    /**
     * After construction activeContentTable is null exactly while currentInterface is SELECT,
     * because setContentTable sets it on every interface change; the keyboard handler relies on
     * that outside the menu.
     */
    private TableTemplate tblUnlockedVocab, tblCustomVocab, tblArchivedVocab, tblSearchMeaning, tblSearchReading, tblPractice, activeContentTable;

    private String currentKeyword;
    /**
     * currentPage is 1-based; the page arrows and the empty-page branch of the static setters
     * change it directly before requesting that page.
     */
    private int currentlySelectedPracticeListID, currentPage;
    /**
     * Static so the last known list name carries over into a newly built BrowseScreen.
     */
    private static String practiceListName;
    private BrowseInterface currentInterface;

    /**
     * The convenience constructors fill unused arguments with null or -1; a page of -1 is read as
     * page 1 by setInterface, and -1 as a list ID is the value plt reports when no list is
     * selected.
     */
    BrowseScreen() { this(BrowseInterface.SELECT, null, -1, -1); }
    BrowseScreen(BrowseInterface ui, int pageNo) { this(ui, null, -1, pageNo); }
    BrowseScreen(BrowseInterface ui, int selectedPracticeListID, int pageNo) { this(ui, null, selectedPracticeListID, pageNo); }
    BrowseScreen(BrowseInterface ui, String searchKeyword, int pageNo) { this(ui, searchKeyword, -1, pageNo); }
    /**
     * Order matters here: browseScreen and the view fields are set first, stage is created before
     * the TableTemplates because their constructors size themselves from its viewport, and
     * setInterface runs last, after tblMain is on the stage and every content table exists.
     */
    BrowseScreen(BrowseInterface ui, String searchKeyword, int selectedPracticeListID, int pageNo) {
        browseScreen = this;
        currentInterface = ui;
        currentKeyword = searchKeyword;
        currentlySelectedPracticeListID = selectedPracticeListID;
        currentPage = pageNo;

        // Scaling.none with the current screen size gives one world unit per pixel at
        // construction, which lets the progression-window placement mix screen heights with stage
        // sizes.
        stage = new Stage(new ScalingViewport(Scaling.none, Gdx.graphics.getWidth(), Gdx.graphics.getHeight()));
        // Routes the top menu's home button into the same home() used by Back and Escape.
        topMenu = new TopMenu(false) {
            @Override
            public void homeButton() {
                BrowseScreen.this.home();
            }
        };

        plt = new PracticeScreen.PracticeListsTable(stage, false, true);
        plt.setListHeaderText("Your Practice Lists");

        VisTextButton tbUnlockedVocab   = new VisTextButton("Learned Vocab", Main.btnStyleX1p25),
                tbCustomVocab           = new VisTextButton("Custom Vocab", Main.btnStyleX1p25),
                tbArchivedVocab         = new VisTextButton("Archived Vocab", Main.btnStyleX1p25),
                tbSearchByMeaning       = new VisTextButton("Search By Meaning", Main.btnStyleX1p25),
                tbSearchByReading       = new VisTextButton("Search By Reading", Main.btnStyleX1p25),
                tbPractice              = new VisTextButton("Browse List", Main.btnStyleX1p25);

        float space = Main.getPPUY();

        // Starts disabled; only the plt change listener below can enable it.
        tbPractice.setDisabled(true);
        tbUnlockedVocab.setFocusBorderEnabled(false);
        tbCustomVocab.setFocusBorderEnabled(false);
        tbArchivedVocab.setFocusBorderEnabled(false);
        tbSearchByMeaning.setFocusBorderEnabled(false);
        tbSearchByReading.setFocusBorderEnabled(false);
        tbPractice.setFocusBorderEnabled(false);

        // uniform() gives the category buttons one width, and the doubled bottom padding separates
        // the three category buttons from the two search buttons.
        VisTable tblSelectChild1 = new VisTable(false);
        tblSelectChild1.add(tbUnlockedVocab).uniform().fillX().padTop(space).padBottom(space).row();
        tblSelectChild1.add(tbCustomVocab).uniform().fillX().padBottom(space).row();
        tblSelectChild1.add(tbArchivedVocab).uniform().fillX().padBottom(space*2).row();
        tblSelectChild1.add(tbSearchByMeaning).uniform().fillX().padBottom(space).row();
        tblSelectChild1.add(tbSearchByReading).uniform().fillX().padBottom(space*2).row();

        tblSelect = new VisTable(false);
        tblSelect.add(tblSelectChild1).row();
        tblSelect.addSeparator().padBottom(space * 2);
        // The picker takes 95% of the world width and all remaining height, which pushes the
        // Browse List button to the bottom.
        tblSelect.add(plt).width(stage.getViewport().getWorldWidth() * .95f).expandY().fill().padBottom(Main.getPPUY()).row();
        tblSelect.add(tbPractice).width(tbSearchByMeaning.getWidth());

        // init content tables
        createUnlockedVocabTable();
        // Each content table is built once here and reused for every page and every later visit to
        // its view.
        createCustomVocabTable();
        createArchivedVocabTable();
        createSearchMeaningVocabTable();
        createSearchReadingVocabTable();
        createPracticeListVocabTable();

        // Root table; setContentTable clears and refills it on every view change.
        tblMain = new VisTable(false);
        tblMain.setFillParent(true);

        // Shortcuts act on key release, and keyUp returns true in every case so each key-up counts
        // as handled. The meaning of a key depends on the view: A opens archived vocab on the menu
        // but goes back a page inside a list.
        stage.addListener(new ClickListener() {
            @Override
            public boolean keyUp(InputEvent event, int keycode) {
                if(currentInterface == BrowseInterface.SELECT) {
                    switch (keycode) {
                        case Input.Keys.BACK:
                        case Input.Keys.ESCAPE:
                            home();
                            break;
                        case Input.Keys.NUM_1:
                        case Input.Keys.L:
                        case Input.Keys.NUMPAD_1:
                            simulateClick(tbUnlockedVocab);
                            break;
                        case Input.Keys.NUM_2:
                        case Input.Keys.C:
                        case Input.Keys.NUMPAD_2:
                            simulateClick(tbCustomVocab);
                            break;
                        case Input.Keys.NUM_3:
                        case Input.Keys.A:
                        case Input.Keys.NUMPAD_3:
                            simulateClick(tbArchivedVocab);
                            break;
                        case Input.Keys.NUM_4:
                        case Input.Keys.M:
                        case Input.Keys.NUMPAD_4:
                            simulateClick(tbSearchByMeaning);
                            break;
                        case Input.Keys.NUM_5:
                        case Input.Keys.R:
                        case Input.Keys.NUMPAD_5:
                            simulateClick(tbSearchByReading);
                            break;
                    }
                } else {
                    // Outside the menu activeContentTable is non-null, so its buttons can be
                    // driven here: 1/Q and 2/E press the left and right actions, W/S or the
                    // up/down pad move the row selection, A/D or the left/right pad turn pages;
                    // each button's own listener ignores the press while it is disabled.
                    switch (keycode) {
                        case Input.Keys.BACK:
                        case Input.Keys.ESCAPE:
                            // Back first closes an open progression window; only a press with no
                            // window on the stage leaves the list for the menu.
                            if(activeContentTable.win.hasParent()) {
                                activeContentTable.hideVocabProgressionWindow();
                            } else {
                                home();
                            }
                            break;
                        case Input.Keys.NUM_1:
                        case Input.Keys.Q:
                        case Input.Keys.NUMPAD_1:
                            simulateClick(activeContentTable.tbLeft);
                            break;
                        case Input.Keys.NUM_2:
                        case Input.Keys.E:
                        case Input.Keys.NUMPAD_2:
                            simulateClick(activeContentTable.tbRight);
                            break;
                        case Input.Keys.DPAD_UP:
                        case Input.Keys.W:
                            activeContentTable.navItemsUp();
                            break;
                        case Input.Keys.DPAD_DOWN:
                        case Input.Keys.S:
                            activeContentTable.navItemsDown();
                            break;
                        case Input.Keys.DPAD_LEFT:
                        case Input.Keys.A:
                            simulateClick(activeContentTable.tbPreviousPage);
                            break;
                        case Input.Keys.DPAD_RIGHT:
                        case Input.Keys.D:
                            simulateClick(activeContentTable.tbNextPage);
                            break;
                    }
                }
                return true;
            }
        });

        // Selecting a list enables tbPractice only when Main.isPrime() is true; otherwise the
        // button keeps the disabled state from construction.
        plt.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                if(Main.isPrime()) {
                    tbPractice.setDisabled(plt.getSelectedListID() == -1);
                }
            }
        });

        tbUnlockedVocab.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                setInterface(BrowseInterface.UNLOCKED, 1);
            }
        });

        tbCustomVocab.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                setInterface(BrowseInterface.CUSTOM, 1);
            }
        });

        tbArchivedVocab.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                setInterface(BrowseInterface.ARCHIVED, 1);
            }
        });

        tbSearchByMeaning.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Dialogs.showInputDialog(stage, "Meaning Keyword:", "", new Dialogs.InputAdapter() {
                    @Override
                    public void finished(String input) {
                        // Keeps only letters, spaces and Main's diacritic characters, collapses
                        // runs of spaces and lower-cases the result: "  Big   Cat! " becomes "big
                        // cat". If nothing is left the dialog closes and the menu stays as it is.
                        input = input.trim().replaceAll("[^" + Main.getDiacriticsChars() + "A-Za-z ]", "").replaceAll(" +", " ").trim().toLowerCase();
                        if (!input.equals("")) {
                            // The keyword must be stored before setInterface, which builds both
                            // the headline and the request from currentKeyword.
                            currentKeyword = input;
                            setInterface(BrowseInterface.SEARCH_MEANING, 1);
                        }
                    }
                });
            }
        });

        tbSearchByReading.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                Dialogs.showInputDialog(stage, "Reading Keyword:", "", -1, false, true, new Dialogs.InputAdapter() {
                    @Override
                    public void finished(String input) {
                        // Removes every run of characters outside Main's kana set, so input such
                        // as "abc" becomes empty and is ignored.
                        input = input.trim().replaceAll("[^" + Main.getKanaChars() + "]+", "").trim();
                        if (!input.equals("")) {
                            currentKeyword = input;
                            setInterface(BrowseInterface.SEARCH_READING, 1);
                        }
                    }
                });
            }
        });

        tbPractice.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // simulateClick fires events on disabled buttons too, so this check is what keeps
                // a disabled Browse List button from opening a list.
                if(!tbPractice.isDisabled()) {
                    // The ID is copied from plt at click time; later page requests and the Remove
                    // action use this stored value, not plt's current selection.
                    currentlySelectedPracticeListID = plt.getSelectedListID();
                    setInterface(BrowseInterface.PRACTICE, 1);
                }
            }
        });

        stage.addActor(tblMain);
        Main.setNewScreen(this);
        // Shows the view given to the constructor; for any list view this also sends the first
        // page request.
        setInterface(currentInterface, currentPage);
    }

    /**
     * Two-level exit: inside a list it hides the progression window of every table (any of them
     * may be on the stage) and returns to the menu at page 1; on the menu it releases the page
     * font and leaves for the dashboard.
     */
    private void home() {
        if(currentInterface == BrowseInterface.SELECT) {
            disposeAssets();
            Dashboard.showOnScreen();
        } else {
            tblUnlockedVocab.hideVocabProgressionWindow();
            tblCustomVocab.hideVocabProgressionWindow();
            tblArchivedVocab.hideVocabProgressionWindow();
            tblSearchMeaning.hideVocabProgressionWindow();
            tblSearchReading.hideVocabProgressionWindow();
            tblPractice.hideVocabProgressionWindow();
            setInterface(BrowseInterface.SELECT, -1);
        }
    }

    @Override
    public void show() {
        // Points input at this stage and tells Main which stage is current each time the screen
        // becomes visible.
        Gdx.input.setInputProcessor(stage);
        Main.setCurrentStage(stage);
    }

    @Override
    public void render(float delta) {
        Gdx.gl.glClearColor(Main.UI_BG.r, Main.UI_BG.g, Main.UI_BG.b, Main.UI_BG.a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        stage.act(delta);
        stage.draw();
    }

    @Override
    public void resize(int width, int height) { stage.getViewport().update(width, height, true); }

    @Override
    public void pause() {}

    @Override
    public void resume() {}

    @Override
    public void hide() {}

    /**
     * Releases the page font through disposeAssets, the same call home() makes when leaving from
     * the menu.
     */
    @Override
    public void dispose() { disposeAssets(); }

    /**
     * These two return null when no BrowseScreen has been built; the two after them read
     * browseScreen directly, so a screen must exist before they are called.
     */
    static BrowseInterface getCurrentInterface() { return (browseScreen != null) ? browseScreen.currentInterface : null; }
    static String getCurrentSearchKeyword() { return (browseScreen != null) ? browseScreen.currentKeyword : null; }
    static int getCurrentlySelectedPracticeListID() { return browseScreen.currentlySelectedPracticeListID; }
    static int getCurrentPage() { return browseScreen.currentPage; }

    /**
     * Receives one page for the learned view; every array is parallel and indexed by row. A
     * non-empty page goes to the table. An empty page 1 shows a notice and returns to the menu
     * once it is confirmed. An empty later page steps back: on page 3, currentPage becomes 2 and
     * page 2 is requested again, repeating until a page has rows or page 1 is reached.
     */
    static void setUnlockedVocabList(int amountTotal, int[] id, int[] meaningLevel, int[] meaningReviewed, int[] meaningCorrect, int[] readingLevel, int[] readingReviewed, int[] readingCorrect, String[] vocabKanji, String[] vocabKana, String[] meaning) {
        if(id.length > 0) {
            browseScreen.tblUnlockedVocab.setVocabList(amountTotal, id, meaningLevel, meaningReviewed, meaningCorrect, readingLevel, readingReviewed, readingCorrect, vocabKanji, vocabKana, meaning);
        } else {
            if(getCurrentPage() == 1) {
                Dialogs.showOKDialog(browseScreen.stage, "Nothing found", "You haven't learned any vocabulary yet.", new Dialogs.OKAdapter() {
                    @Override
                    public void ok() {
                        browseScreen.setInterface(BrowseInterface.SELECT, -1);
                    }
                });
            } else {
                browseScreen.currentPage--;
                browseScreen.setInterface(BrowseInterface.UNLOCKED, getCurrentPage());
            }
        }
    }

    /**
     * Same flow as setUnlockedVocabList, for the custom table and CUSTOM requests.
     */
    static void setCustomVocabList(int amountTotal, int[] id, int[] meaningLevel, int[] meaningReviewed, int[] meaningCorrect, int[] readingLevel, int[] readingReviewed, int[] readingCorrect, String[] vocabKanji, String[] vocabKana, String[] meaning) {
        if(id.length > 0) {
            browseScreen.tblCustomVocab.setVocabList(amountTotal, id, meaningLevel, meaningReviewed, meaningCorrect, readingLevel, readingReviewed, readingCorrect, vocabKanji, vocabKana, meaning);
        } else {
            if(getCurrentPage() == 1) {
                Dialogs.showOKDialog(browseScreen.stage, "Nothing found", "You don't have any custom vocabulary.", new Dialogs.OKAdapter() {
                    @Override
                    public void ok() {
                        browseScreen.setInterface(BrowseInterface.SELECT, -1);
                    }
                });
            } else {
                browseScreen.currentPage--;
                browseScreen.setInterface(BrowseInterface.CUSTOM, getCurrentPage());
            }
        }
    }

    /**
     * Same flow as setUnlockedVocabList, for the archived table and ARCHIVED requests.
     */
    static void setArchivedVocabList(int amountTotal, int[] id, int[] meaningLevel, int[] meaningReviewed, int[] meaningCorrect, int[] readingLevel, int[] readingReviewed, int[] readingCorrect, String[] vocabKanji, String[] vocabKana, String[] meaning) {
        if(id.length > 0) {
            browseScreen.tblArchivedVocab.setVocabList(amountTotal, id, meaningLevel, meaningReviewed, meaningCorrect, readingLevel, readingReviewed, readingCorrect, vocabKanji, vocabKana, meaning);
        } else {
            if(getCurrentPage() == 1) {
                Dialogs.showOKDialog(browseScreen.stage, "Nothing found", "You don't have any archived vocabulary.", new Dialogs.OKAdapter() {
                    @Override
                    public void ok() {
                        browseScreen.setInterface(BrowseInterface.SELECT, -1);
                    }
                });
            } else {
                browseScreen.currentPage--;
                browseScreen.setInterface(BrowseInterface.ARCHIVED, getCurrentPage());
            }
        }
    }

    /**
     * Same flow as setUnlockedVocabList for the meaning search; the empty-result notice quotes the
     * current keyword.
     */
    static void setSearchMeaningList(int amountTotal, int[] id, int[] meaningLevel, int[] meaningReviewed, int[] meaningCorrect, int[] readingLevel, int[] readingReviewed, int[] readingCorrect, String[] vocabKanji, String[] vocabKana, String[] meaning) {
        if(id.length > 0) {
            browseScreen.tblSearchMeaning.setVocabList(amountTotal, id, meaningLevel, meaningReviewed, meaningCorrect, readingLevel, readingReviewed, readingCorrect, vocabKanji, vocabKana, meaning);
        } else {
            if(getCurrentPage() == 1) {
                Dialogs.showOKDialog(browseScreen.stage, "Nothing found", "Couldn't find any vocabulary containing\n\"" + getCurrentSearchKeyword() + "\".", new Dialogs.OKAdapter() {
                    @Override
                    public void ok() {
                        browseScreen.setInterface(BrowseInterface.SELECT, -1);
                    }
                });
            } else {
                browseScreen.currentPage--;
                browseScreen.setInterface(BrowseInterface.SEARCH_MEANING, getCurrentPage());
            }
        }
    }

    /**
     * Same flow as setSearchMeaningList, for the reading search table.
     */
    static void setSearchReadingList(int amountTotal, int[] id, int[] meaningLevel, int[] meaningReviewed, int[] meaningCorrect, int[] readingLevel, int[] readingReviewed, int[] readingCorrect, String[] vocabKanji, String[] vocabKana, String[] meaning) {
        if(id.length > 0) {
            browseScreen.tblSearchReading.setVocabList(amountTotal, id, meaningLevel, meaningReviewed, meaningCorrect, readingLevel, readingReviewed, readingCorrect, vocabKanji, vocabKana, meaning);
        } else {
            if(getCurrentPage() == 1) {
                Dialogs.showOKDialog(browseScreen.stage, "Nothing found", "Couldn't find any vocabulary containing\n\"" + getCurrentSearchKeyword() + "\".", new Dialogs.OKAdapter() {
                    @Override
                    public void ok() {
                        browseScreen.setInterface(BrowseInterface.SELECT, -1);
                    }
                });
            } else {
                browseScreen.currentPage--;
                browseScreen.setInterface(BrowseInterface.SEARCH_READING, getCurrentPage());
            }
        }
    }

    /**
     * Same flow as setUnlockedVocabList for the selected practice list; stepping back keeps using
     * currentlySelectedPracticeListID.
     */
    static void setPracticeListVocabList(int amountTotal, int[] id, int[] meaningLevel, int[] meaningReviewed, int[] meaningCorrect, int[] readingLevel, int[] readingReviewed, int[] readingCorrect, String[] vocabKanji, String[] vocabKana, String[] meaning) {
        if(id.length > 0) {
            browseScreen.tblPractice.setVocabList(amountTotal, id, meaningLevel, meaningReviewed, meaningCorrect, readingLevel, readingReviewed, readingCorrect, vocabKanji, vocabKana, meaning);
        } else {
            if(getCurrentPage() == 1) {
                Dialogs.showOKDialog(browseScreen.stage, "Nothing found", "This Practice List contains no vocabulary.", new Dialogs.OKAdapter() {
                    @Override
                    public void ok() {
                        browseScreen.setInterface(BrowseInterface.SELECT, -1);
                    }
                });
            } else {
                browseScreen.currentPage--;
                browseScreen.setInterface(BrowseInterface.PRACTICE, getCurrentPage());
            }
        }
    }

    /**
     * Stores the view and page, sets the headline, swaps the content table in and sends the
     * request. The table keeps its previous rows until the matching static setter delivers the new
     * page.
     */
    private void setInterface(BrowseInterface uiId, int pageNo) {
        currentInterface = uiId;
        currentPage = (pageNo == -1) ? 1 : pageNo;
        switch (uiId) {
            case UNLOCKED:
                tblUnlockedVocab.setHeadlineText("Browsing learned vocabulary...");
                setContentTable(tblUnlockedVocab);
                RestClient.getUnlockedVocabList(currentPage);
                break;
            case CUSTOM:
                tblCustomVocab.setHeadlineText("Browsing custom vocabulary...");
                setContentTable(tblCustomVocab);
                RestClient.getCustomVocabList(currentPage);
                break;
            case ARCHIVED:
                tblArchivedVocab.setHeadlineText("Browsing archived vocabulary...");
                setContentTable(tblArchivedVocab);
                RestClient.getArchivedVocabList(currentPage);
                break;
            case SEARCH_MEANING:
                tblSearchMeaning.setHeadlineText("Browsing vocabulary containing '" + currentKeyword + "' ...");
                setContentTable(tblSearchMeaning);
                RestClient.getVocabList(currentKeyword, null, currentPage);
                break;
            case SEARCH_READING:
                tblSearchReading.setHeadlineText("Browsing vocabulary containing '" + currentKeyword + "' ...");
                setContentTable(tblSearchReading);
                RestClient.getVocabList(null, currentKeyword, currentPage);
                break;
            case PRACTICE:
                // A screen rebuilt after View or Remove has not loaded its lists: the last name is kept
                if (plt.getListName(currentlySelectedPracticeListID) != null) practiceListName = plt.getListName(currentlySelectedPracticeListID);
                tblPractice.setHeadlineText("Browsing vocabulary of list '" + practiceListName + "' ...");
                // The locked flag is set before the page request, so every setRightButtonDisabled
                // call made while showing this list already sees it.
                tblPractice.setRightButtonPermanentlyDisabled(plt.isLockedList(currentlySelectedPracticeListID));
                setContentTable(tblPractice);
                RestClient.getPracticeListVocabList(currentlySelectedPracticeListID, currentPage);
                break;
            // Only SELECT reaches this branch: the menu is shown, plt reloads its lists, and
            // LoadingScreen.showOnScreen is posted to run on the next frame instead of now.
            default:
                setContentTable(null);
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        LoadingScreen.showOnScreen();
                    }
                });
                plt.refreshData();
        }
    }

    /**
     * A null table means the menu. tblMain is rebuilt from scratch with the top menu above the
     * chosen table, both at full world width, and activeContentTable follows the choice.
     */
    private void setContentTable(TableTemplate table) {
        VisTable visTable;
        if(table == null) {
            visTable = tblSelect;
            activeContentTable = null;
        } else {
            visTable = table;
            activeContentTable = table;
        }

        tblMain.clear();
        tblMain.add(topMenu.getTable()).padBottom(Main.getPPUY()).width(stage.getViewport().getWorldWidth()).row();
        tblMain.add(visTable).width(stage.getViewport().getWorldWidth()).expandY().fillY().padBottom(Main.getPPUY());
    }

    /**
     * Each create method makes an anonymous TableTemplate whose leftButton and rightButton define
     * its two actions. Here View requests the selected word and Archive asks first; the ID is read
     * inside yes(), when the user confirms, not when the dialog opens.
     */
    private void createUnlockedVocabTable() {
        tblUnlockedVocab = new TableTemplate() {
            @Override
            void leftButton() {
                RestClient.getSingleVocab(tblUnlockedVocab.getSelectedVocabID());
            }

            @Override
            void rightButton() {
                Dialogs.showConfirmDialog(stage, "Archive Word", "Do you want to archive this word and exclude it from your daily reviews?", new Dialogs.ConfirmAdapter() {
                    @Override
                    public void yes() {
                        RestClient.archiveVocab("", tblUnlockedVocab.getSelectedVocabID(), true);
                    }
                });
            }
        };
        tblUnlockedVocab.setLeftButtonText("View");
        tblUnlockedVocab.setRightButtonText("Archive");
    }

    /**
     * Edit fetches the selected word the same way View does; Delete sends the request only after
     * confirmation.
     */
    private void createCustomVocabTable() {
        tblCustomVocab = new TableTemplate() {
            @Override
            void leftButton() {
                RestClient.getSingleVocab(tblCustomVocab.getSelectedVocabID());
            }

            @Override
            void rightButton() {
                Dialogs.showConfirmDialog(stage, "Delete Word", "Are you sure you want to permanently delete this vocab item?", new Dialogs.ConfirmAdapter() {
                    @Override
                    public void yes() {
                        RestClient.deleteCustomVocab(tblCustomVocab.getSelectedVocabID());
                    }
                });
            }
        };
        tblCustomVocab.setLeftButtonText("Edit");
        tblCustomVocab.setRightButtonText("Delete");
    }

    /**
     * Restore calls archiveVocab with false, the reverse of the learned table's Archive action.
     */
    private void createArchivedVocabTable() {
        tblArchivedVocab = new TableTemplate() {
            @Override
            void leftButton() {
                RestClient.getSingleVocab(tblArchivedVocab.getSelectedVocabID());
            }

            @Override
            void rightButton() {
                Dialogs.showConfirmDialog(stage, "Restore Word", "The selected word will be included in your daily reviews.\nRestore this vocab item?", new Dialogs.ConfirmAdapter() {
                    @Override
                    public void yes() {
                        RestClient.archiveVocab("", tblArchivedVocab.getSelectedVocabID(), false);
                    }
                });
            }
        };
        tblArchivedVocab.setLeftButtonText("View");
        tblArchivedVocab.setRightButtonText("Restore");
    }

    /**
     * Add to Lessons unlocks the selected word; the row listener turns it off for words with any
     * level of 1 or more in both search views, so only unlearned words can use it.
     */
    private void createSearchMeaningVocabTable() {
        tblSearchMeaning = new TableTemplate() {
            @Override
            void leftButton() {
                RestClient.getSingleVocab(tblSearchMeaning.getSelectedVocabID());
            }

            @Override
            void rightButton() {
                Dialogs.showConfirmDialog(stage, "Add to lessons", "Do you want to move this item to the front of your lessons queue?", new Dialogs.ConfirmAdapter() {
                    @Override
                    public void yes() {
                        RestClient.unlockSingleVocab(tblSearchMeaning.getSelectedVocabID());
                    }
                });
            }
        };
        tblSearchMeaning.setLeftButtonText("View");
        tblSearchMeaning.setRightButtonText("Add to Lessons");
    }

    /**
     * Same actions as the meaning-search table, for reading search results.
     */
    private void createSearchReadingVocabTable() {
        tblSearchReading = new TableTemplate() {
            @Override
            void leftButton() {
                RestClient.getSingleVocab(tblSearchReading.getSelectedVocabID());
            }

            @Override
            void rightButton() {
                Dialogs.showConfirmDialog(stage, "Add to Lessons", "Do you want to move this item to the front of your lessons queue?", new Dialogs.ConfirmAdapter() {
                    @Override
                    public void yes() {
                        RestClient.unlockSingleVocab(tblSearchReading.getSelectedVocabID());
                    }
                });
            }
        };
        tblSearchReading.setLeftButtonText("View");
        tblSearchReading.setRightButtonText("Add to Lessons");
    }

    /**
     * Remove sends the stored list ID with the selected word's ID. For a locked list setInterface
     * sets the permanent flag, so the row listener cannot enable this button.
     */
    private void createPracticeListVocabTable() {
        tblPractice = new TableTemplate() {
            @Override
            void leftButton() {
                RestClient.getSingleVocab(tblPractice.getSelectedVocabID());
            }

            @Override
            void rightButton() {
                Dialogs.showConfirmDialog(stage, "Remove from List", "Do you want to remove this word from this list?", new Dialogs.ConfirmAdapter() {
                    @Override
                    public void yes() {
                        RestClient.addVocabToPracticeList(null, currentlySelectedPracticeListID, tblPractice.getSelectedVocabID(), true);
                    }
                });
            }
        };
        tblPractice.setLeftButtonText("View/Edit");
        tblPractice.setRightButtonText("Remove");
    }

    /**
     * Requests the current page for the current view without touching the headline or the table;
     * the page arrows call it after changing currentPage. On the menu no case matches and nothing
     * is sent.
     */
    private void getData() {
        switch(currentInterface) {
            case UNLOCKED:
                RestClient.getUnlockedVocabList(currentPage);
                break;
            case CUSTOM:
                RestClient.getCustomVocabList(currentPage);
                break;
            case ARCHIVED:
                RestClient.getArchivedVocabList(currentPage);
                break;
            case SEARCH_MEANING:
                RestClient.getVocabList(currentKeyword, null, currentPage);
                break;
            case SEARCH_READING:
                RestClient.getVocabList(null, currentKeyword, currentPage);
                break;
            case PRACTICE:
                RestClient.getPracticeListVocabList(currentlySelectedPracticeListID, currentPage);
                break;
        }
    }

    /**
     * Hands the page font's asset name to Main.disposeAsset; called before each new page font is
     * built and when leaving the screen.
     */
    private void disposeAssets() {
        Main.disposeAsset(kanjiFontName, true);
    }

    /**
     * Fires touchDown then touchUp at the actor, the pair a ClickListener needs to report a click,
     * so shortcuts run the real button handlers. One InputEvent object is reused with its type
     * changed. A RuntimeException from a handler is caught and dropped, so the key press just
     * ends.
     */
    private void simulateClick(Actor actor) {
        try {
            InputEvent ie = new InputEvent();
            ie.setType(InputEvent.Type.touchDown);
            actor.fire(ie);
            ie.setType(InputEvent.Type.touchUp);
            actor.fire(ie);
        } catch(RuntimeException e) {
            return;
        }
    }

    /**
     * One paged list view: title, "Showing" line with page arrows, a scrollable column of
     * selectable rows and two action buttons, plus a floating progression window for the selected
     * row. Subclasses supply only leftButton and rightButton; the page number and view come from
     * the outer screen.
     */
    private abstract class TableTemplate extends VisTable {

        /**
         * vocabList and buttonsList are rebuilt per page and share row indexes with the arrays
         * given to setVocabList; selectedVocabIndex indexes both and is -1 while no row is
         * checked.
         */
        private AddVocabScreen.Vocabulary[] vocabList;
        private VisTextButton[] buttonsList;
        private VisTextButton tbLeft, tbRight, tbNextPage, tbPreviousPage;
        private VisLabel lHeader, lHeadline;
        private int selectedVocabIndex;
        /**
         * While a permanent flag is true, the matching setLeftButtonDisabled or
         * setRightButtonDisabled call leaves that button unchanged.
         */
        private boolean leftButtonPermanentlyDisabled = false, rightButtonPermanentlyDisabled = false;

        /**
         * One window per table, added to the stage on its first row selection; hasParent() tells
         * whether it is currently shown.
         */
        private VisWindow win;
        private VisProgressBar pbCombined, pbMeaning, pbReading;
        private VisLabel lLevelMeaning, lLevelReading, lCombined1, lCombined2, lMeaning1, lMeaning2, lReading1, lReading2;

        /**
         * All four buttons start disabled until a page loads and a row is chosen. The cell order
         * (title, top row, empty row-list cell, bottom buttons) must stay as it is, because
         * replaceContentTable swaps cell index 2.
         */
        private TableTemplate() {

            createVocabProgressionWindow();

            VisTable tblTop = new VisTable(true);
            VisTable tblBottom = new VisTable(true);
            lHeader = new VisLabel("", Main.labelStyleKanaX1);
            lHeadline = new VisLabel("", Main.labelStyleKanaX1);

            tbLeft          = new VisTextButton("", Main.btnStyleX1p25);
            tbRight         = new VisTextButton("", Main.btnStyleX1p25);
            tbNextPage      = new VisTextButton("→", Main.btnStyleX1);
            tbPreviousPage  = new VisTextButton("←", Main.btnStyleX1);

            setLeftButtonDisabled(true);
            setRightButtonDisabled(true);
            setNextButtonDisabled(true);
            setPreviousButtonDisabled(true);

            tbLeft.setFocusBorderEnabled(false);
            tbRight.setFocusBorderEnabled(false);
            tbNextPage.setFocusBorderEnabled(false);
            tbPreviousPage.setFocusBorderEnabled(false);

            lHeader.setWrap(true);

            tblTop.align(Align.left);
            tblTop.add(lHeadline);
            tblTop.add(tbPreviousPage).width(Main.getPPUY() * 3).fillX();
            tblTop.add(tbNextPage).width(Main.getPPUY() * 3).fillX();
            tblBottom.defaults().expandX().fillX().uniformX();
            tblBottom.add(tbLeft);
            tblBottom.add(tbRight);

            add(lHeader).width(stage.getViewport().getWorldWidth() * .95f).row();
            add(tblTop).width(stage.getViewport().getWorldWidth() * .95f).padBottom(Main.getPPUY()*.5f).row();
            // Placeholder for the row list; setVocabList puts a scroll pane into this cell.
            add().fill().expand().align(Align.top).padBottom(Main.getPPUY()).row();
            add(tblBottom).width(stage.getViewport().getWorldWidth() * .95f);

            // Turning a page closes the window at once, clears the selection and disables both
            // actions before requesting the new page, since old row indexes mean nothing on it.
            // setVocabList decides whether the arrows are enabled once the page arrives.
            tbNextPage.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if(!tbNextPage.isDisabled()) {
                        if(win.hasParent()) {
                            win.fadeOut(0);
                        }
                        currentPage++;
                        selectedVocabIndex = -1;
                        setLeftButtonDisabled(true);
                        setRightButtonDisabled(true);
                        getData();
                    }
                }
            });

            // Mirror of the next-page arrow; setVocabList disables this arrow on page 1, so it
            // cannot take currentPage below 1.
            tbPreviousPage.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if(!tbPreviousPage.isDisabled()) {
                        if(win.hasParent()) {
                            win.fadeOut(0);
                        }
                        currentPage--;
                        selectedVocabIndex = -1;
                        setLeftButtonDisabled(true);
                        setRightButtonDisabled(true);
                        getData();
                    }
                }
            });

            tbLeft.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Runs the action only while enabled, which keeps getSelectedVocabID from
                    // seeing -1 when a shortcut fires a click.
                    if(!tbLeft.isDisabled()) {
                        leftButton();
                    }
                }
            });

            tbRight.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    if(!tbRight.isDisabled()) {
                        rightButton();
                    }
                }
            });
        }

        /**
         * Builds the window's four panels: level names, then correct-out-of-total blocks for
         * combined, meaning and reading. Bars start with range 0 to 1 and step 1; the row listener
         * sets range and value for each selection.
         */
        private void createVocabProgressionWindow() {
            pbCombined = new VisProgressBar(0, 1, 1, false);
            pbMeaning = new VisProgressBar(0, 1, 1, false);
            pbReading = new VisProgressBar(0, 1, 1, false);
            lLevelMeaning = new VisLabel("", Main.labelStyleX1);
            lLevelReading = new VisLabel("", Main.labelStyleX1);
            lCombined1 = new VisLabel("", Main.labelStyleX1);
            lCombined2 = new VisLabel("", Main.labelStyleX1);
            lMeaning1 = new VisLabel("", Main.labelStyleX1);
            lMeaning2 = new VisLabel("", Main.labelStyleX1);
            lReading1 = new VisLabel("", Main.labelStyleX1);
            lReading2 = new VisLabel("", Main.labelStyleX1);

            lLevelMeaning.setAlignment(Align.right);
            lLevelReading.setAlignment(Align.right);

            final float space = Main.getPPUY();

            VisTable tblLevels = new VisTable(false);
            tblLevels.defaults().expandX().fillX().padRight(space/2);
            tblLevels.add(new VisLabel("Meaning SRS Lvl: ", Main.labelStyleX1)).align(Align.left).padLeft(space/2);
            tblLevels.add(lLevelMeaning).align(Align.right).row();
            tblLevels.add(new VisLabel("Reading SRS Lvl: ", Main.labelStyleX1)).align(Align.left).padLeft(space/2);
            tblLevels.add(lLevelReading).align(Align.right).row();

            VisTable tblCombined = new VisTable(false);
            tblCombined.defaults().padLeft(space/2).padRight(space/2);
            tblCombined.add(new VisLabel("Combined Answered Correct", Main.labelStyleX1)).colspan(3).row();
            tblCombined.add(pbCombined).colspan(3).height(Main.getPPUY()).expandX().fillX().row();
            tblCombined.add(lCombined1);
            tblCombined.add(new VisLabel("out of", Main.labelStyleX0p5));
            tblCombined.add(lCombined2).row();

            VisTable tblMeaning = new VisTable(false);
            tblMeaning.defaults().padLeft(space/2).padRight(space/2);
            tblMeaning.add(new VisLabel("Meaning Answered Correct", Main.labelStyleX1)).colspan(3).row();
            tblMeaning.add(pbMeaning).colspan(3).height(Main.getPPUY()).expandX().fillX().row();
            tblMeaning.add(lMeaning1);
            tblMeaning.add(new VisLabel("out of", Main.labelStyleX0p5));
            tblMeaning.add(lMeaning2).row();

            VisTable tblReading = new VisTable(false);
            tblReading.defaults().padLeft(space/2).padRight(space/2);
            tblReading.add(new VisLabel("Reading Answered Correct", Main.labelStyleX1)).colspan(3).row();
            tblReading.add(pbReading).colspan(3).height(Main.getPPUY()).expandX().fillX().row();
            tblReading.add(lReading1);
            tblReading.add(new VisLabel("out of", Main.labelStyleX0p5));
            tblReading.add(lReading2).row();

            win = new VisWindow("Vocab Progression", true);
            win.setMovable(true);

            tblLevels.setBackground(Main.uiSkin.newDrawable("white", Main.OBJECT_BG));
            tblCombined.setBackground(Main.uiSkin.newDrawable("white", Main.OBJECT_BG));
            tblMeaning.setBackground(Main.uiSkin.newDrawable("white", Main.OBJECT_BG));
            tblReading.setBackground(Main.uiSkin.newDrawable("white", Main.OBJECT_BG));

            win.padTop(space*1.5f);
            win.defaults().fillX().uniformX().padBottom(space/2).padLeft(space/2).padRight(space/2);
            win.add(tblLevels).padTop(space/2).row();
            win.add(tblCombined).row();
            win.add(tblMeaning).row();
            win.add(tblReading).row();
            win.pack();
        }

        /**
         * Removes an open window at once (fade time 0) and does nothing when it is not on the
         * stage.
         */
        private void hideVocabProgressionWindow() {
            if(win.hasParent()) {
                win.fadeOut(0);
            }
        }

        abstract void leftButton();
        abstract void rightButton();

        int getSelectedVocabID() {
            // selectedVocabIndex is an index into vocabList, not a vocabulary ID. While it is -1 this
            // throws, so leftButton and rightButton must only run while tbLeft and tbRight are
            // enabled. The row listener and the page buttons keep those two states in step.
            return vocabList[selectedVocabIndex].id;
        }

        /**
         * Deselects through a simulated click so the row listener also clears selectedVocabIndex and
         * hides the window.
         */
        void deselectActiveItem() {
            // Only the first checked button is clicked; the row listener keeps at most one
            // checked.
            for(VisTextButton tb : buttonsList) {
                if(tb.isChecked()) {
                    simulateClick(tb);
                    break;
                }
            }
        }

        /**
         * Moves the selection down one row and wraps to the first row when nothing or the last row
         * is selected. Before a page has loaded there are no rows and nothing happens. The static
         * setters only load non-empty pages, so index 0 exists.
         */
        void navItemsDown() {
            if(buttonsList == null) return;
            int selectedButtonID = -1;
            // Keeps the last checked index; with rows exclusive there is at most one. With 10
            // rows, row 4 moves to 5 and row 9 wraps to 0.
            for(int i = 0; i < buttonsList.length; i++) {
                if(buttonsList[i].isChecked()) {
                    selectedButtonID = i;
                }
            }
            if(selectedButtonID != -1 && selectedButtonID + 1 != buttonsList.length) {
                simulateClick(buttonsList[selectedButtonID + 1]);
            } else {
                simulateClick(buttonsList[0]);
            }
        }

        /**
         * Mirror of navItemsDown: moves one row up, and with nothing or the first row checked
         * wraps to the last row, so with 10 rows and nothing checked it selects row 9.
         */
        void navItemsUp() {
            if(buttonsList == null) return;
            int selectedButtonID = -1;
            for(int i = 0; i < buttonsList.length; i++) {
                if(buttonsList[i].isChecked()) {
                    selectedButtonID = i;
                }
            }
            if(selectedButtonID > 0) {
                simulateClick(buttonsList[selectedButtonID - 1]);
            } else {
                simulateClick(buttonsList[buttonsList.length - 1]);
            }
        }

        void setLeftButtonText(String text) {
            tbLeft.setText(text);
        }

        void setRightButtonText(String text) {
            tbRight.setText(text);
        }

        void setLeftButtonDisabled(boolean disabled) {
            if(!leftButtonPermanentlyDisabled)
                tbLeft.setDisabled(disabled);
        }

        void setRightButtonDisabled(boolean disabled) {
            if(!rightButtonPermanentlyDisabled)
                tbRight.setDisabled(disabled);
        }

        // use to make right button not selectable after setting a vocab list as 'locked'
        void setRightButtonPermanentlyDisabled(boolean disabled) {
            // Only stores the flag; tbRight's current state is not changed here, and while the
            // flag is true later setRightButtonDisabled calls leave it as it is.
            rightButtonPermanentlyDisabled = disabled;
        }

        void setNextButtonDisabled(boolean disabled) {
            tbNextPage.setDisabled(disabled);
        }

        void setPreviousButtonDisabled(boolean disabled) {
            tbPreviousPage.setDisabled(disabled);
        }

        /**
         * Writes the view title into lHeader, the wrapped top label; the "Showing" count line is
         * lHeadline, set by setVocabList.
         */
        void setHeadlineText(String text) {
            lHeader.setText(text);
        }

        /**
         * Swaps the actor in cell 2, the row-list cell from the constructor, and reapplies its
         * fill, expand, top alignment and padding.
         */
        void replaceContentTable(Actor actor) {
            this.getCells().get(2).setActor(actor).fill().expand().align(Align.top).padBottom(Main.getPPUY());
        }

        /**
         * Maps SRS levels 1 to 9 to names; 0, negatives and anything above 9 give "N/A", which is
         * what unlearned words show.
         */
        String SRSidToName(int id) {
            switch(id) {
                case 1: return "Rookie 1";
                case 2: return "Rookie 2";
                case 3: return "Rookie 3";
                case 4: return "Rookie 4";
                case 5: return "Amateur 1";
                case 6: return "Amateur 2";
                case 7: return "Expert";
                case 8: return "Master";
                case 9: return "Sensei";
            }
            return "N/A";
        }

        /**
         * Rebuilds the whole list for one page. The arrays must be parallel and at least id.length
         * long; the count and arrows come from currentPage and pageLimit, each row gets a new
         * button and listener, and the result replaces cell 2 inside a scroll pane.
         */
        void setVocabList(int amountTotal, int[] id, int[] meaningLevel, int[] meaningReviewed, int[] meaningCorrect, int[] readingLevel, int[] readingReviewed, int[] readingCorrect, String[] vocabKanji, String[] vocabKana, String[] meaning) {

            final float space = Main.getPPUY() * .5f;
            final int showFrom, showTo;

            // Page 3 with 7 rows and amountTotal 27: showFrom = 2*10+1 = 21 and showTo = 20+7 =
            // 27, giving "Showing 21 - 27 of 27".
            showFrom = ((browseScreen.currentPage -1) * browseScreen.pageLimit) + 1;
            showTo = (showFrom - 1) + id.length;
            lHeadline.setText("Showing " + showFrom + " - " + showTo + " of " + amountTotal);

            // Next turns off only when the last shown row equals the total: off in the example
            // above, on for page 2 of 27 (rows 11 - 20).
            setNextButtonDisabled(showTo == amountTotal);
            setPreviousButtonDisabled(browseScreen.currentPage == 1);
            vocabList = new AddVocabScreen.Vocabulary[id.length];
            // The rows below start unchecked, so a selection from an earlier list is dropped too.
            selectedVocabIndex = -1;
            setLeftButtonDisabled(true);
            setRightButtonDisabled(true);

            VisTable table = new VisTable(false);
            VisTable tbl = new VisTable(false);
            table.align(Align.top);
            tbl.align(Align.top);

            // Arrays.toString joins every kanji string of the page as "[a, b, c]", brackets,
            // commas and spaces included, and the kanji font is reloaded from this string on every
            // call.
            final String kanjiChars = Arrays.toString(vocabKanji);

            // The previous page's font is released before loading again under the same asset name,
            // and loading is finished here so styleKanji can fetch the font a few lines below.
            disposeAssets();
            Main.loadTTFtoAssetManager(kanjiFontName, Main.getPPUY(), kanjiChars, true);
            Main.finishLoadingAsset(kanjiFontName, true);

            // Both styles copy the default VisLabel style and change only font and colour.
            Label.LabelStyle styleKanji = new Label.LabelStyle(new VisLabel().getStyle());
            Label.LabelStyle styleKana = new Label.LabelStyle(new VisLabel().getStyle());
            styleKanji.font = Main.getAsset(kanjiFontName, BitmapFont.class, true);
            styleKana.font = Main.getAsset(Main.FONT_KANA_X1, BitmapFont.class, true);
            styleKanji.fontColor = Main.FONT;
            styleKana.fontColor = Main.FONT;

            buttonsList = new VisTextButton[id.length];
            // All rows share one copy of the toggle style with a plain "up" background; a checked
            // row is the selected one.
            VisTextButton.VisTextButtonStyle tbStyle = new VisTextButton.VisTextButtonStyle((VisTextButton.VisTextButtonStyle) new VisTextButton("","toggle").getStyle());
            tbStyle.up = Main.uiSkin.newDrawable("white", Main.OBJECT_BG);

            for(int i = 0; i < id.length; i++) {
                // A word counts as unlearned when both levels are below 1; its texts are wrapped
                // in [DISABLED]...[] colour markup.
                boolean isWordUnlearned = meaningLevel[i] < 1 && readingLevel[i] < 1;
                int charLimit = Main.isDesktop() ? 30 : 15;
                String sKanji, sKana, sMeaning;
                sKanji = isWordUnlearned ? "[DISABLED]" + vocabKanji[i] + "[]": vocabKanji[i];
                sKana = isWordUnlearned ? "[DISABLED]" + vocabKana[i] + "[]": vocabKana[i];
                // Meanings longer than charLimit are cut: on mobile (15) a 20-character meaning
                // keeps its first 15 characters plus "... ".
                sMeaning = meaning[i].length() > charLimit ? meaning[i].substring(0,charLimit)+"... " : meaning[i] + " ";
                sMeaning = isWordUnlearned ? "[DISABLED]" + sMeaning + "[]": sMeaning;
                final int finalI = i;

                // Only the ID and the three texts are stored; getSelectedVocabID reads the ID from
                // here.
                vocabList[i] = new AddVocabScreen.Vocabulary(id[i], vocabKanji[i], vocabKana[i], meaning[i],
                        null, null, null, null, null, null, -1);
                buttonsList[i] = new VisTextButton("", tbStyle);
                VisLabel lKanji = new VisLabel(" " + sKanji, styleKanji);
                VisLabel lKana = new VisLabel(" " + sKana, styleKana);
                VisLabel lMeaning = new VisLabel(sMeaning + " ", Main.labelStyleX1);
                lMeaning.setAlignment(Align.right);
                // The labels ignore touches so presses pass through the Stack to the button
                // beneath them.
                lKanji.setTouchable(Touchable.disabled);
                lKana.setTouchable(Touchable.disabled);
                lMeaning.setTouchable(Touchable.disabled);
                buttonsList[i].setFocusBorderEnabled(false);

                Stack stack;
                // When kanji and kana differ both are shown, kanji top-left and kana bottom-left;
                // when they are equal a single line is shown.
                if(!vocabKanji[i].equals(vocabKana[i])) {
                    lKanji.setAlignment(Align.topLeft);
                    lKana.setAlignment(Align.bottomLeft);
                    stack = new Stack(buttonsList[i], lKanji, lKana, lMeaning);
                } else {
                    lKanji.setAlignment(Align.left);
                    stack = new Stack(buttonsList[i], lKanji, lMeaning);
                }

                // The button's own toggle has run by the time clicked() fires, so isChecked()
                // gives the new state. Every other row is unchecked first, keeping at most one
                // checked; an unchecked result means the selected row was clicked again, which
                // clears the selection.
                buttonsList[i].addListener(new ClickListener() {
                    @Override
                    public void clicked(InputEvent event, float x, float y) {
                        for (int j = 0; j < buttonsList.length; j++) {
                            if (j != finalI) {
                                buttonsList[j].setChecked(false);
                            }
                        }
                        if (!buttonsList[finalI].isChecked()) {
                            buttonsList[finalI].setChecked(false);
                            selectedVocabIndex = -1;
                            setLeftButtonDisabled(true);
                            setRightButtonDisabled(true);
                            win.fadeOut();
                        } else {
                            buttonsList[finalI].setChecked(true);
                            selectedVocabIndex = finalI;
                            setLeftButtonDisabled(false);
                            setRightButtonDisabled(false);

                            // In both search views the right action is turned off again for
                            // learned words, where either level is 1 or more.
                            if((currentInterface == BrowseInterface.SEARCH_MEANING || currentInterface == BrowseInterface.SEARCH_READING)
                                    && !isWordUnlearned) {
                                setRightButtonDisabled(true);
                            }

                            // Each bar ranges from 0 to its reviewed count with the correct count
                            // as value: meaning 8 reviewed, 6 correct and reading 4 reviewed, 3
                            // correct give combined 0..12 at 9, shown as "9 out of 12".
                            pbCombined.setRange(0, meaningReviewed[finalI] + readingReviewed[finalI]);
                            pbMeaning.setRange(0, meaningReviewed[finalI]);
                            pbReading.setRange(0, readingReviewed[finalI]);
                            pbCombined.setValue(meaningCorrect[finalI] + readingCorrect[finalI]);
                            pbMeaning.setValue(meaningCorrect[finalI]);
                            pbReading.setValue(readingCorrect[finalI]);
                            lLevelMeaning.setText(SRSidToName(meaningLevel[finalI]));
                            lLevelMeaning.pack();
                            lLevelReading.setText(SRSidToName(readingLevel[finalI]));
                            lLevelReading.pack();
                            // The count labels read back from the bars, so they show the values
                            // after the bars clamp them to their range.
                            lCombined1.setText((int) pbCombined.getValue()); lCombined1.pack();
                            lCombined2.setText((int) pbCombined.getMaxValue()); lCombined2.pack();
                            lMeaning1.setText((int) pbMeaning.getValue()); lMeaning1.pack();
                            lMeaning2.setText((int) pbMeaning.getMaxValue()); lMeaning2.pack();
                            lReading1.setText((int) pbReading.getValue()); lReading1.pack();
                            lReading2.setText((int) pbReading.getMaxValue()); lReading2.pack();
                            win.pack();

                            // place window appropriately
                            float yi;
                            // localToScreenCoordinates gives the row's bottom-left corner in
                            // y-down pixels, so height minus coords.y is that corner's y in the
                            // stage's y-up space. The window goes under the row with a
                            // quarter-unit gap if it fits, else above it. Screen 800 high, row
                            // bottom at 300, window 250, unit 40: 300-250-10 = 40 > 0, so yi = 40.
                            Vector2 coords = new Vector2(0,0);
                            stack.localToScreenCoordinates(coords);
                            if(Gdx.graphics.getHeight() - coords.y - win.getHeight() - Main.getPPUY() / 4 > 0) {
                                yi = (Gdx.graphics.getHeight() - coords.y - win.getHeight() - Main.getPPUY() / 4);
                            } else {
                                yi = (Gdx.graphics.getHeight() - coords.y + stack.getHeight() + Main.getPPUY() / 4);
                            }

                            // Added to the stage on first use only; later selections just move it
                            // and fade it in again.
                            if(!win.hasParent()) {
                                stage.addActor(win);
                            }
                            // centerWindow fixes x; the setPosition call then overrides y with yi.
                            win.centerWindow(); // preferred x coordinate
                            win.setPosition(win.getX(), yi); // preferred y coordinate
                            win.fadeIn();
                        }
                    }
                });
                // Each row is 2.5 units high with a half-unit gap below it.
                table.add(stack).height(Main.getPPUY()*2.5f).expandX().fillX().padBottom(space).row();
            }

            // The column goes into a scroll pane so pages taller than the cell can scroll.
            tbl.add(table).width(stage.getViewport().getWorldWidth() * .95f);
            replaceContentTable(new VisScrollPane(tbl));
        }
    }
}
