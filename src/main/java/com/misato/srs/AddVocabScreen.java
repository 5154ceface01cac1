/*
 * Builds a libGDX screen with a VisUI form that creates a new custom vocabulary item, or edits an
 * existing one when a Vocabulary is passed in. The constructor picks the mode from whether that
 * argument is null, builds the widget tree through createStep1Table and wires the keyboard
 * shortcuts; show then hands input to the stage. Synonyms, readings and notes live in fields
 * shared by the dialogs and listeners. Synonyms and readings are kept as semicolon-terminated
 * strings, mirrored into the Temp arrays and list widgets. The add button checks the form through
 * isInputValid and sends it to RestClient.addCustomVocab, while home compares against the starting
 * state through isUnchanged before leaving. Two fonts are loaded while the form is built and are
 * released by disposeAssets on each path by which home leaves the screen.
 */
package com.misato.srs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.EventListener;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.scenes.scene2d.ui.SelectBox;
import com.badlogic.gdx.scenes.scene2d.ui.Stack;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.ScalingViewport;
import com.kotcrab.vis.ui.widget.ScrollableTextArea;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisTextField;
import com.misato.srs.PracticeScreen.PracticeListsTable;
import com.kotcrab.vis.ui.widget.CollapsibleWidget;
import com.misato.srs.widget.List;
import com.misato.srs.widget.TextField;
import com.misato.srs.widget.TopMenu;

public class AddVocabScreen implements Screen {
	/**
	 * Asset names for the two fonts that createStep1Table generates and disposeAssets releases;
	 * the same names are used for the load, the lookup and the release.
	 */
	private final String kanjiFontName = "addVocabKanji.ttf";
	private final String sentenceFontName = "addVocabSentence.ttf";
	private Stage stage;
	private VisTable tblStep1;
	private TextField tfKanji, tfKana, tfMeaning, tfSentence, tfSentenceMeaning, tfPos;
	private VisTextButton tbAdd;
	/**
	 * Practice lists table. In add mode it is handed to RestClient.addCustomVocab on save; in edit
	 * mode null is passed there instead and the table is bound to the item id.
	 */
	private PracticeListsTable plt;
	private Vocabulary vocab;
	/**
	 * Null means there are no entries. Otherwise each entry is followed by a semicolon, e.g.
	 * "cat;kitty;", which the add dialogs append to and the remove buttons cut from.
	 */
	private String synonyms;
	private String readings;
	/**
	 * Set only by the notes text listener and, in edit mode, from the item, so in add mode it
	 * stays null until a key is typed in the notes area.
	 */
	private String notes;
	private List listSynonyms, listReadings;
	/**
	 * Split copies of synonyms and readings. They feed the list widgets, the five-entry limits and
	 * the duplicate checks, and are rebuilt after every change to the strings.
	 */
	private String[] synonymsTemp, readingsTemp;
	/**
	 * Fixed at construction; it chooses the headline, the button text, the layout of the mode
	 * settings and the save path.
	 */
	private boolean isEditing;
	static final int STANDARD_MEMBER_LIMIT = 10;

	/**
	 * Opens the screen in add mode, with no existing item.
	 */
	AddVocabScreen () {
		this (null);
	}

	AddVocabScreen (Vocabulary vocab) {
		super ();
		isEditing = vocab != null;
		this.vocab = vocab;
		// Scaling.none sized to the current window makes one world unit one pixel. Since resize
		// does nothing, the layout keeps the size captured here.
		stage = new Stage (new ScalingViewport (Scaling.none, Gdx.graphics.getWidth (), Gdx.graphics.getHeight ()));
		final TopMenu topMenu = new TopMenu (false) {
			@Override
			public void homeButton () {
				home ();
			}
		};
		plt = new PracticeListsTable (stage, true, false);
		// Only an existing item has an id to bind the lists table to.
		if (vocab != null) plt.setVocab (vocab.id);
		// In add mode the table must not write to the database while no item exists yet.
		if (!isEditing) plt.disableAutomaticDatabaseUpdates (true);
		// Must run before the key listener below can fire, since Enter forwards to tbAdd, which is
		// created in this call.
		createStep1Table ();
		VisTable tblMain = new VisTable (false);
		tblMain.setFillParent (true);
		tblMain.align (Align.top);
		tblMain.add (topMenu.getTable ()).padBottom (Main.getPPUY ()).width (stage.getViewport ().getWorldWidth ()).row ();
		tblMain.add (tblStep1).width (stage.getViewport ().getWorldWidth ()).expandY ().fillY ().padBottom (Main.getPPUY ()).row ();
		// Every key-up is consumed here because the handler always returns true. Back and Escape
		// go through home, so unsaved edits still prompt. Enter runs tbAdd's click listeners
		// through fakeClick, exactly as pressing the button would.
		stage.addListener (new ClickListener () {
			@Override
			public boolean keyUp (InputEvent event, int keycode) {
				if (keycode == Keys.BACK || keycode == Keys.ESCAPE) {
					home ();
				}
				else if (keycode == Keys.ENTER) {
					fakeClick (tbAdd);
				}
				return true;
			}
		});
		stage.addActor (tblMain);
	}

	@Override
	public void show () {
		Gdx.input.setInputProcessor (stage);
		Main.setCurrentStage (stage);
		// Puts the cursor in the first field each time the screen is shown.
		tfKanji.requestFocus ();
		// The practice lists are reloaded every time the screen is shown, except when it is
		// entered straight from LoadingScreen.loadingScreen.
		if (Main.getPreviousScreen () != LoadingScreen.loadingScreen) {
			plt.refreshData ();
		}
	}

	@Override
	public void render (float delta) {
		Gdx.gl.glClearColor (Main.UI_BG.r, Main.UI_BG.g, Main.UI_BG.b, Main.UI_BG.a);
		Gdx.gl.glClear (GL20.GL_COLOR_BUFFER_BIT);
		// act runs before draw so that actions, such as the character counter fade, advance before
		// the frame is drawn.
		stage.act (delta);
		stage.draw ();
	}

	@Override
	public void resize (int width, int height) {}

	@Override
	public void pause () {}

	@Override
	public void resume () {}

	@Override
	public void hide () {}

	@Override
	public void dispose () {}

	/**
	 * Focus is cleared and the on-screen keyboard hidden first, so neither carries over into the
	 * dialog or the next screen. Add mode returns to the dashboard. Edit mode rebuilds
	 * BrowseScreen from its static current interface, keyword, list id and page, so browsing
	 * resumes where it was left. With changes present, leaving waits for a yes in the confirm
	 * dialog; otherwise the screen stays open with its fonts still loaded.
	 */
	private void home () {
		stage.unfocusAll ();
		Gdx.input.setOnscreenKeyboardVisible (false);
		if (!isEditing) {
			if (!isUnchanged ()) {
				Dialogs.showConfirmDialog (stage, "Discard changes?", "Are you sure you want to discard your changes and return to the dashboard?", new Dialogs.ConfirmAdapter () {
					@Override
					public void yes () {
						disposeAssets ();
						Dashboard.showOnScreen ();
					}
				});
			}
			else {
				disposeAssets ();
				Dashboard.showOnScreen ();
			}
		}
		else {
			if (!isUnchanged ()) {
				Dialogs.showConfirmDialog (stage, "Discard changes?", "Are you sure you want to discard changes and return to your vocabulary list?",
					new Dialogs.ConfirmAdapter () {
						@Override
						public void yes () {
							disposeAssets ();
							Main.setNewScreen (new BrowseScreen (BrowseScreen.getCurrentInterface (), BrowseScreen.getCurrentSearchKeyword (),
								BrowseScreen.getCurrentlySelectedPracticeListID (), BrowseScreen.getCurrentPage ()));
						}
					});
			}
			else {
				disposeAssets ();
				Main.setNewScreen (new BrowseScreen (BrowseScreen.getCurrentInterface (), BrowseScreen.getCurrentSearchKeyword (),
					BrowseScreen.getCurrentlySelectedPracticeListID (), BrowseScreen.getCurrentPage ()));
			}
		}
	}

	/**
	 * Entry point for add mode.
	 */
	public static void showOnScreen () {
		Main.setNewScreen (new AddVocabScreen ());
	}

	/**
	 * Also called before the fonts are loaded in createStep1Table, so these names are released
	 * before they are loaded again for a new instance.
	 */
	private void disposeAssets () {
		Main.disposeAsset (kanjiFontName, true);
		Main.disposeAsset (sentenceFontName, true);
	}

	/**
	 * Builds every widget of the form, fills it from vocab in edit mode, lays out the collapsible
	 * sections inside a scroll pane, and attaches all listeners. The layout ends in tblStep1,
	 * which the constructor places under the top menu.
	 */
	private void createStep1Table () {
		String sPracticeOnly = "This vocab item can only be reviewed by starting a custom practice session.";
		String sShowOnlyInReviews = "This vocab item will appear in your reviews together with all the standard vocabulary.";
		Stack stack;
		// Each field gets its own copy of the default style, so changing the font or colour of one
		// field leaves the others and the shared default alone.
		VisTextField.VisTextFieldStyle tfKanjiStyle = new VisTextField.VisTextFieldStyle (new TextField ().getStyle ());
		VisTextField.VisTextFieldStyle tfKanaStyle = new VisTextField.VisTextFieldStyle (new TextField ().getStyle ());
		VisTextField.VisTextFieldStyle tfMeaningStyle = new VisTextField.VisTextFieldStyle (new TextField ().getStyle ());
		VisTextField.VisTextFieldStyle tfSentenceStyle = new VisTextField.VisTextFieldStyle (new TextField ().getStyle ());
		VisTextField.VisTextFieldStyle tfSentenceMeaningStyle = new VisTextField.VisTextFieldStyle (new TextField ().getStyle ());
		VisTextField.VisTextFieldStyle tfPosStyle = new VisTextField.VisTextFieldStyle (new TextField ().getStyle ());
		tfKanjiStyle.fontColor = Main.FONT;
		tfKanaStyle.fontColor = Main.FONT;
		tfMeaningStyle.fontColor = Main.FONT;
		tfSentenceStyle.fontColor = Main.FONT;
		tfSentenceMeaningStyle.fontColor = Main.FONT;
		tfPosStyle.fontColor = Main.FONT;
		VisLabel lCharCounter, lLevel, lReviewMode, lHeadline;
		VisTextButton tbKanji, tbKana, tbMeaning, tbSentence, tbSentenceMeaning, tbPos;
		VisTextButton tbSynonymsAdd, tbSynonymsRemove, tbReadingsAdd, tbReadingsRemove;
		VisTextButton tbStandardMode, tbPracticeMode;
		VisSelectBox<String> sbLevel;
		VisScrollPane spNotes;
		VisTable tblCustomSynonyms, tblCustomReadings, tblPracticeLists, tblCustom, tblReviewSettings;
		CollapsibleWidget cwCustomSettings, cwReviewSettings, cwLists;
		VisTextButton tbCollapseCustomSettings, tbCollapseReviewSettings, tbCollapseLists;
		VisTextButton.VisTextButtonStyle tbStyle;
		VisTable tblStep1Child, tblStep1Child2;
		ScrollableTextArea taNotes;
		Timer.Task charCounterTimer;
		// A copied style lets the background drawables set below change this box without touching
		// the skin's shared select box style.
		sbLevel = new VisSelectBox<String> (new SelectBox.SelectBoxStyle (new VisSelectBox ().getStyle ()));
		// The selected index plus one becomes the level value sent when adding. For example
		// "Rookie 1" at index 0 gives 1, and "Sensei" at index 8 gives 9, the value practice mode
		// forces.
		sbLevel.setItems (new String[] {"Rookie 1", "Rookie 2", "Rookie 3", "Rookie 4", "Amateur 1", "Amateur 2", "Expert", "Master", "Sensei"});
		lLevel = new VisLabel ("", Main.labelStyleX0p5);
		lReviewMode = new VisLabel (sShowOnlyInReviews, Main.labelStyleX0p5);
		lHeadline = new VisLabel ("Add Vocabulary", Main.labelStyleX2);
		tfKanji = new TextField ("", tfKanjiStyle);
		tfKana = new TextField ("", tfKanaStyle);
		tfMeaning = new TextField ("", tfMeaningStyle);
		tfSentence = new TextField ("", tfSentenceStyle);
		tfSentenceMeaning = new TextField ("", tfSentenceMeaningStyle);
		tfPos = new TextField ("", tfPosStyle);
		tbKanji = new VisTextButton ("Paste", Main.btnStyleX1);
		tbKana = new VisTextButton ("Paste", Main.btnStyleX1);
		tbMeaning = new VisTextButton ("Paste", Main.btnStyleX1);
		tbSentence = new VisTextButton ("Paste", Main.btnStyleX1);
		tbSentenceMeaning = new VisTextButton ("Paste", Main.btnStyleX1);
		tbPos = new VisTextButton ("Paste", Main.btnStyleX1);
		tbAdd = new VisTextButton ("Add To Database", Main.btnStyleX1p25);
		tbSynonymsAdd = new VisTextButton ("+", Main.btnStyleX1p25);
		tbSynonymsRemove = new VisTextButton ("-", Main.btnStyleX1p25);
		tbReadingsAdd = new VisTextButton ("+", Main.btnStyleX1p25);
		tbReadingsRemove = new VisTextButton ("-", Main.btnStyleX1p25);
		tbStandardMode = new VisTextButton ("Standard Mode", "toggle");
		tbPracticeMode = new VisTextButton ("Practice Mode", "toggle");
		listSynonyms = new List ("Synonyms");
		listReadings = new List ("Readings");
		synonymsTemp = new String[] {};
		readingsTemp = new String[] {};
		// Releases any copies of these fonts under the same names before they are generated again.
		disposeAssets ();
		// Each font is generated at one PPUY in size, for the kana characters plus the placeholder
		// kanji, so the default texts can be drawn. Loading is finished before getAsset reads the
		// fonts below.
		Main.loadTTFtoAssetManager (kanjiFontName, Main.getPPUY (), Main.getKanaChars () + "例えば", false);
		Main.loadTTFtoAssetManager (sentenceFontName, Main.getPPUY (), Main.getKanaChars () + "例", false);
		Main.finishLoadingAsset (kanjiFontName, true);
		Main.finishLoadingAsset (sentenceFontName, true);
		sbLevel.getStyle ().background = Main.uiSkin.newDrawable ("white", Main.OBJECT_BG);
		sbLevel.getStyle ().backgroundOver = Main.uiSkin.newDrawable ("white", Main.OBJECT_OVER);
		sbLevel.getStyle ().backgroundOpen = Main.uiSkin.newDrawable ("white", Main.OBJECT_OVER);
		sbLevel.getStyle ().listStyle.background = Main.uiSkin.newDrawable ("white", Main.OBJECT_BG);
		tfKanjiStyle.font = Main.getAsset (kanjiFontName, BitmapFont.class, true);
		tfKanaStyle.font = Main.getAsset (Main.FONT_KANA_X1, BitmapFont.class, true);
		tfSentenceStyle.font = Main.getAsset (sentenceFontName, BitmapFont.class, true);
		tfKanji.setRenewFontOnPaste (true, kanjiFontName);
		tfSentence.setRenewFontOnPaste (true, sentenceFontName);
		tfKanji.setKanaMode (true);
		tfKana.setKanaMode (true);
		tfSentence.setKanaMode (true);
		tfMeaning.setForbiddenCharacters (new char[] {';', '.'});
		tbStandardMode.setChecked (true);
		lReviewMode.setWrap (true);
		lLevel.setWrap (true);
		// Starts as "0/" followed by the notes limit, and the instant fade hides it until the
		// notes area is typed in.
		lCharCounter = new VisLabel ("0/" + StudyScreen.getCharLimitNotes (), Main.labelStyleX1);
		lCharCounter.setAlignment (Align.bottomRight);
		lReviewMode.setAlignment (Align.center);
		lLevel.setAlignment (Align.center);
		sbLevel.setAlignment (Align.center);
		lCharCounter.setTouchable (Touchable.disabled);
		tbKanji.setFocusBorderEnabled (false);
		tbKana.setFocusBorderEnabled (false);
		tbMeaning.setFocusBorderEnabled (false);
		tbSentence.setFocusBorderEnabled (false);
		tbSentenceMeaning.setFocusBorderEnabled (false);
		tbPos.setFocusBorderEnabled (false);
		tbSynonymsAdd.setFocusBorderEnabled (false);
		tbSynonymsRemove.setFocusBorderEnabled (false);
		tbReadingsAdd.setFocusBorderEnabled (false);
		tbReadingsRemove.setFocusBorderEnabled (false);
		tbStandardMode.setFocusBorderEnabled (false);
		tbPracticeMode.setFocusBorderEnabled (false);
		lCharCounter.addAction (Actions.fadeOut (0f));
		// Kanji and kana allow 25 characters, meaning and part of speech allow 100, and the two
		// sentence fields allow 200.
		tfKanji.setCharacterLimit (25);
		tfKana.setCharacterLimit (25);
		tfMeaning.setCharacterLimit (100);
		tfSentence.setCharacterLimit (200);
		tfSentenceMeaning.setCharacterLimit (200);
		tfPos.setCharacterLimit (100);
		tfKanji.setDefaultText ("例えば");
		tfKana.setDefaultText ("たとえば");
		tfMeaning.setDefaultText ("for example, comma separated");
		tfSentence.setDefaultText ("例えば、これはペンパイナッポーアッポーペンです。");
		tfSentenceMeaning.setDefaultText ("For example, this is a pen-pineapple-apple-pen.");
		tfPos.setDefaultText ("Adverb");
		taNotes = new ScrollableTextArea ("", new VisTextField.VisTextFieldStyle (Main.taStyle));
		taNotes.setMessageText ("Click to add a note or mnemonic.");
		taNotes.getStyle ().font = Main.getAsset (Main.FONT_KANA_X1, BitmapFont.class, true);
		taNotes.setWidth (stage.getViewport ().getWorldWidth () * 0.95f);
		taNotes.setAlignment (Align.center);
		taNotes.setFocusTraversal (false);
		// The notes area sits in its own compatible scroll pane, which is stacked under the
		// counter label further down.
		spNotes = (VisScrollPane) taNotes.createCompatibleScrollPane ();
		// In edit mode every field starts from the stored values, and the default texts are set to
		// those same values. For example, synonyms "cat;kitty;" split into ["cat", "kitty"]
		// because String.split drops the trailing empty piece. Selection is cleared so that
		// removal needs an explicit pick.
		if (isEditing) {
			tfKanji.paste (vocab.kanji);
			tfKana.paste (vocab.kana);
			tfMeaning.paste (vocab.meaning);
			tfSentence.paste (vocab.sentence);
			tfSentenceMeaning.paste (vocab.sentenceMeaning);
			tfPos.paste (vocab.pos);
			taNotes.setText (vocab.notes);
			lHeadline.setText ("Edit Vocabulary");
			tbAdd.setText ("Update Vocabulary");
			synonyms = vocab.synonyms;
			readings = vocab.readings;
			notes = vocab.notes;
			tfKanji.setDefaultText (vocab.kanji);
			tfKana.setDefaultText (vocab.kana);
			tfMeaning.setDefaultText (vocab.meaning);
			tfSentence.setDefaultText (vocab.sentence);
			tfSentenceMeaning.setDefaultText (vocab.sentenceMeaning);
			tfPos.setDefaultText (vocab.pos);
			if (synonyms != null)
				synonymsTemp = synonyms.split (";");
			else
				synonymsTemp = new String[] {};
			listSynonyms.setItems (synonymsTemp);
			listSynonyms.setSelectedIndex (-1);
			if (readings != null)
				readingsTemp = readings.split (";");
			else
				readingsTemp = new String[] {};
			listReadings.setItems (readingsTemp);
			listReadings.setSelectedIndex (-1);
		}
		float space = Main.getPPUY ();
		tblCustomSynonyms = new VisTable (true);
		tblCustomSynonyms.defaults ().expandX ().fillX ();
		tblCustomSynonyms.add (listSynonyms).colspan (2).height (8 * Main.getPPUY ()).expand ().fill ().align (Align.top).row ();
		tblCustomSynonyms.add (tbSynonymsAdd).uniform ();
		tblCustomSynonyms.add (tbSynonymsRemove).uniform ().row ();
		tblCustomReadings = new VisTable (true);
		tblCustomReadings.defaults ().expandX ().fillX ();
		tblCustomReadings.add (listReadings).colspan (2).expand ().fill ().align (Align.top).row ();
		tblCustomReadings.add (tbReadingsAdd).uniform ();
		tblCustomReadings.add (tbReadingsRemove).uniform ().row ();
		stack = new Stack (spNotes, lCharCounter);
		tblCustom = new VisTable (true);
		tblCustom.setFillParent (true);
		tblCustom.add (stack).colspan (2).height (6.5f * Main.getPPUY ()).expandX ().fillX ().padTop (space).row ();
		tblCustom.add (tblCustomSynonyms).expand ().fill ().uniformX ();
		tblCustom.add (tblCustomReadings).expand ().fill ().uniformX ();
		tblReviewSettings = new VisTable (false);
		tblReviewSettings.setFillParent (true);
		tblReviewSettings.padTop (space);
		// The level picker and its interval label appear only in add mode; in edit mode the level
		// sent is derived from the mode toggles in the add listener.
		if (!isEditing) {
			tblReviewSettings.add (sbLevel).colspan (2).padBottom (space / 2f).row ();
			tblReviewSettings.add (lLevel).colspan (2).expandX ().fillX ().padBottom (space * 2f).row ();
		}
		tblReviewSettings.add (tbStandardMode).align (Align.right).uniformX ().padBottom (space / 2f);
		tblReviewSettings.add (tbPracticeMode).align (Align.left).uniformX ().padBottom (space / 2f).row ();
		tblReviewSettings.add (lReviewMode).colspan (2).expandX ().fillX ();
		tblPracticeLists = new VisTable (false);
		tblPracticeLists.setFillParent (true);
		tblPracticeLists.add (plt).height (20 * space).expand ().fill ().padTop (space);
		cwCustomSettings = new CollapsibleWidget (tblCustom);
		cwReviewSettings = new CollapsibleWidget (tblReviewSettings);
		cwLists = new CollapsibleWidget (tblPracticeLists);
		// All three sections start collapsed, without animation.
		cwCustomSettings.setCollapsed (true, false);
		cwReviewSettings.setCollapsed (true, false);
		cwLists.setCollapsed (true, false);
		// The three section headers share one toggle-based style. The disabled look reuses the up
		// drawable, so a disabled header looks like an enabled one.
		tbStyle = new VisTextButton.VisTextButtonStyle ((VisTextButton.VisTextButtonStyle) new VisTextButton ("", "toggle").getStyle ());
		tbStyle.up = Main.uiSkin.newDrawable ("white", Main.OBJECT_BG);
		tbStyle.over = Main.uiSkin.newDrawable ("white", Main.OBJECT_OVER);
		tbStyle.down = Main.uiSkin.newDrawable ("white", Main.OBJECT_PRESSED);
		tbStyle.disabled = tbStyle.up;
		tbCollapseCustomSettings = new VisTextButton ("Custom Settings", tbStyle);
		tbCollapseReviewSettings = new VisTextButton ("Review Mode Settings", tbStyle);
		tbCollapseLists = new VisTextButton ("Practice List Settings", tbStyle);
		tbCollapseCustomSettings.setFocusBorderEnabled (false);
		tbCollapseReviewSettings.setFocusBorderEnabled (false);
		tbCollapseLists.setFocusBorderEnabled (false);
		tbCollapseCustomSettings.setChecked (false);
		tbCollapseReviewSettings.setChecked (false);
		tbCollapseLists.setChecked (false);
		// For non-prime users the lists section is relabelled and disabled. Its listener checks
		// the disabled state again, so the section cannot be expanded while disabled.
		if (!Main.isPrime ()) {
			tbCollapseLists.setText ("Practice List Settings (Prime Only)");
			tbCollapseLists.setDisabled (true);
		}
		tbCollapseCustomSettings.addListener (new ChangeListener () {
			@Override
			public void changed (ChangeEvent event, Actor actor) {
				cwCustomSettings.setCollapsed (!cwCustomSettings.isCollapsed ());
			}
		});
		tbCollapseReviewSettings.addListener (new ChangeListener () {
			@Override
			public void changed (ChangeEvent event, Actor actor) {
				cwReviewSettings.setCollapsed (!cwReviewSettings.isCollapsed ());
			}
		});
		tbCollapseLists.addListener (new ChangeListener () {
			@Override
			public void changed (ChangeEvent event, Actor actor) {
				if (!tbCollapseLists.isDisabled ()) {
					cwLists.setCollapsed (!cwLists.isCollapsed ());
				}
			}
		});
		// Each input takes two rows: a caption spanning the row, then the field with its Paste
		// button to the right. The collapsible sections follow, separated by dividers, with the
		// save button last.
		tblStep1Child = new VisTable (false);
		tblStep1Child.align (Align.top);
		tblStep1Child.add (lHeadline).expandX ().fillX ().align (Align.left).padBottom (space).row ();
		tblStep1Child.add (new VisLabel ("Vocabulary", Main.labelStyleX1)).expandX ().fillX ().align (Align.left).row ();
		tblStep1Child.add (tfKanji).padRight (space / 2f).padBottom (space).expandX ().fillX ();
		tblStep1Child.add (tbKanji).padBottom (space).row ();
		tblStep1Child.add (new VisLabel ("Reading", Main.labelStyleX1)).expandX ().fillX ().align (Align.left).row ();
		tblStep1Child.add (tfKana).padRight (space / 2f).padBottom (space).expandX ().fillX ();
		tblStep1Child.add (tbKana).padBottom (space).row ();
		tblStep1Child.add (new VisLabel ("Translation(s)", Main.labelStyleX1)).expandX ().fillX ().align (Align.left).row ();
		tblStep1Child.add (tfMeaning).padRight (space / 2f).padBottom (space).expandX ().fillX ();
		tblStep1Child.add (tbMeaning).padBottom (space).row ();
		tblStep1Child.add (new VisLabel ("Example sentence", Main.labelStyleX1)).expandX ().fillX ().align (Align.left).row ();
		tblStep1Child.add (tfSentence).padRight (space / 2f).padBottom (space).expandX ().fillX ();
		tblStep1Child.add (tbSentence).padBottom (space).row ();
		tblStep1Child.add (new VisLabel ("Sentence translation", Main.labelStyleX1)).expandX ().fillX ().align (Align.left).row ();
		tblStep1Child.add (tfSentenceMeaning).padRight (space / 2f).padBottom (space).expandX ().fillX ();
		tblStep1Child.add (tbSentenceMeaning).padBottom (space).row ();
		tblStep1Child.add (new VisLabel ("Part of Speech", Main.labelStyleX1)).expandX ().fillX ().align (Align.left).row ();
		tblStep1Child.add (tfPos).padRight (space / 2f).padBottom (space / 2f).expandX ().fillX ();
		tblStep1Child.add (tbPos).padBottom (space / 2f).row ();
		tblStep1Child.addSeparator ().colspan (2).padBottom (space / 2f);
		tblStep1Child.add (tbCollapseCustomSettings).colspan (2).expandX ().fillX ().row ();
		tblStep1Child.add (cwCustomSettings).colspan (2).expand ().fill ().padBottom (space / 2f).row ();
		tblStep1Child.addSeparator ().colspan (2).padBottom (space / 2f);
		tblStep1Child.add (tbCollapseReviewSettings).colspan (2).expandX ().fillX ().row ();
		tblStep1Child.add (cwReviewSettings).colspan (2).expand ().fill ().padBottom (space / 2f).row ();
		tblStep1Child.addSeparator ().colspan (2).padBottom (space / 2f);
		tblStep1Child.add (tbCollapseLists).colspan (2).expandX ().fillX ().row ();
		tblStep1Child.add (cwLists).colspan (2).expand ().fill ().padBottom (space / 2f).row ();
		tblStep1Child.addSeparator ().colspan (2).padBottom (space / 2f);
		tblStep1Child.add (tbAdd).colspan (2).expand ().fillX ().align (Align.bottom);
		tblStep1Child2 = new VisTable (false);
		tblStep1Child2.align (Align.top);
		tblStep1Child2.add (tblStep1Child).width (stage.getViewport ().getWorldWidth () * 0.95f);
		// Final so that the save listener can scroll back to the top, where the fields marked
		// invalid are, when it does not save.
		final VisScrollPane sp = new VisScrollPane (tblStep1Child2);
		tblStep1 = new VisTable (false);
		tblStep1.align (Align.top);
		tblStep1.add (sp).width (stage.getViewport ().getWorldWidth ());
		// Fades the counter out; the notes listener reschedules it after every key.
		charCounterTimer = new Timer.Task () {
			@Override
			public void run () {
				lCharCounter.addAction (Actions.fadeOut (0.25f));
			}
		};
		// Each Paste button inserts into its own field and then focuses it, so typing continues
		// from there.
		tbKanji.addListener (new ClickListener () {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				tfKanji.paste ();
				tfKanji.requestFocus ();
			}
		});
		tbKana.addListener (new ClickListener () {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				tfKana.paste ();
				tfKana.requestFocus ();
			}
		});
		tbMeaning.addListener (new ClickListener () {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				tfMeaning.paste ();
				tfMeaning.requestFocus ();
			}
		});
		tbSentence.addListener (new ClickListener () {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				tfSentence.paste ();
				tfSentence.requestFocus ();
			}
		});
		tbSentenceMeaning.addListener (new ClickListener () {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				tfSentenceMeaning.paste ();
				tfSentenceMeaning.requestFocus ();
			}
		});
		tbPos.addListener (new ClickListener () {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				tfPos.paste ();
				tfPos.requestFocus ();
			}
		});
		// The level box is re-enabled and reset to index 0 only when coming back from practice
		// mode. Clicking standard mode again keeps a level that was already picked. Enabling
		// happens before the selection change, so the interval label can show a real interval
		// again.
		tbStandardMode.addListener (new ClickListener () {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				lReviewMode.setText (sShowOnlyInReviews);
				tbStandardMode.setChecked (true);
				tbPracticeMode.setChecked (false);
				if (sbLevel.isDisabled ()) {
					sbLevel.setDisabled (false);
					sbLevel.setSelectedIndex (0);
				}
			}
		});
		// Sets both toggles by hand, because fakeClick does not flip a button's checked state. The
		// box is disabled before the last level is selected, so if that selection notifies the
		// level listener, it reports "Custom".
		tbPracticeMode.addListener (new ClickListener () {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				lReviewMode.setText (sPracticeOnly);
				tbStandardMode.setChecked (false);
				tbPracticeMode.setChecked (true);
				sbLevel.setDisabled (true);
				sbLevel.setSelectedIndex (sbLevel.getItems ().size - 1);
			}
		});
		// A streak of 9 marks a practice-only item
		if (isEditing && vocab.streak == 9) fakeClick (tbPracticeMode);
		tbAdd.addListener (new ClickListener () {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				// In edit mode streak starts at -1 and changes only when the mode toggle differs
				// from the stored one. Leaving practice mode sends 1, and entering it from any
				// lower value sends 9. A mode switch alone counts as a change, even with all text
				// unchanged. If nothing changed, or the input is invalid, the view scrolls to the
				// top without saving.
				int streak = sbLevel.getSelectedIndex () + 1;
				if (!isEditing) {
					if (isInputValid ()) {
						RestClient.addCustomVocab (plt, -1, tfKanji.getText (), tfKana.getText (), tfMeaning.getText (), tfSentence.getText (), tfSentenceMeaning
							.getText (), tfPos.getText (), synonyms, readings, notes, streak);
					}
					else {
						sp.setScrollY (0f);
					}
				}
				else {
					boolean wasChanged = !isUnchanged ();
					streak = -1;
					if (tbStandardMode.isChecked () && vocab.streak == 9) {
						streak = 1;
						wasChanged = true;
					}
					else if (tbPracticeMode.isChecked () && vocab.streak < 9) {
						streak = 9;
						wasChanged = true;
					}
					if (isInputValid () && wasChanged) {
						RestClient.addCustomVocab (null, vocab.id, tfKanji.getText (), tfKana.getText (), tfMeaning.getText (), tfSentence.getText (), tfSentenceMeaning
							.getText (), tfPos.getText (), synonyms, readings, notes, streak);
					}
					else {
						sp.setScrollY (0f);
					}
				}
			}
		});
		// Runs after every key. Runs of spaces and runs of newlines are squeezed to one, one
		// leading newline is dropped, the text is cut to the notes limit, and the cursor is put
		// back where it was. For example "a   b" becomes "a b", and the counter shows "3/"
		// followed by the limit. Cancelling before rescheduling restarts the two-second fade delay
		// on each key; the repeat count of 0 makes the task run once.
		taNotes.setTextFieldListener (new VisTextField.TextFieldListener () {
			@Override
			public void keyTyped (VisTextField textField, char key) {
				int cursorPos = textField.getCursorPosition ();
				String content = textField.getText ().replaceAll (" +", " ").replaceAll ("\n+", "\n");
				if (content.length () > 0 && content.charAt (0) == '\n') content = content.replaceFirst ("\n", "");
				if (content.length () > StudyScreen.getCharLimitNotes ()) {
					content = content.substring (0, StudyScreen.getCharLimitNotes ());
				}
				notes = content;
				textField.setText (content);
				textField.setCursorPosition (cursorPos);
				lCharCounter.addAction (Actions.fadeIn (0f));
				lCharCounter.setText (content.length () + "/" + StudyScreen.getCharLimitNotes ());
				if (charCounterTimer.isScheduled ()) {
					charCounterTimer.cancel ();
				}
				Timer.schedule (charCounterTimer, 2, 2, 0);
			}
		});
		// The limit of five is counted on synonymsTemp, which always mirrors the synonyms string.
		// When a hint is due, the input dialog opens only after the hint finishes.
		tbSynonymsAdd.addListener (new ClickListener () {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				if (synonymsTemp.length < 5) {
					if (Hints.getHintAddSynonym ()) {
						Hints.showAddSynonymHint (stage, new Dialogs.HintAdapter () {
							@Override
							public void finished () {
								showAddSynonymDialog ();
							}
						});
					}
					else {
						showAddSynonymDialog ();
					}
				}
				else {
					Dialogs.showErrorDialog (stage, "Sorry, only 5 Synonyms allowed.");
				}
			}
		});
		tbSynonymsRemove.addListener (new ClickListener () {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				// A row has to be selected, and every list change clears the selection, so the
				// user has to pick the row again after each edit.
				if (listSynonyms.getSelectedIndex () > -1) {
					// Entries are stored as "a;b;" with a trailing separator. Removing "a" from
					// "a;b;" leaves "b;". The match starts at a separator, so removing "cat" leaves
					// "kitty cat;" whole. An empty result becomes null so the rest of the class
					// treats it as "no synonyms".
					synonyms = (";" + synonyms).replace (";" + listSynonyms.getSelected () + ";", ";").substring (1);
					if (synonyms.equals ("")) synonyms = null;
					// The array and list are rebuilt from the edited string, so the display, the
					// limit and the duplicate check follow it.
					if (synonyms != null)
						synonymsTemp = synonyms.split (";");
					else
						synonymsTemp = new String[] {};
					listSynonyms.setItems (synonymsTemp);
					listSynonyms.setSelectedIndex (-1);
				}
			}
		});
		// Same flow as synonyms, with its own hint flag and a limit of five counted on
		// readingsTemp.
		tbReadingsAdd.addListener (new ClickListener () {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				if (readingsTemp.length < 5) {
					if (Hints.getHintAddReading ()) {
						Hints.showAddReadingHint (stage, new Dialogs.HintAdapter () {
							@Override
							public void finished () {
								showAddReadingDialog ();
							}
						});
					}
					else {
						showAddReadingDialog ();
					}
				}
				else {
					Dialogs.showErrorDialog (stage, "Sorry, only 5 Readings allowed.");
				}
			}
		});
		tbReadingsRemove.addListener (new ClickListener () {
			@Override
			public void clicked (InputEvent event, float x, float y) {
				if (listReadings.getSelectedIndex () > -1) {
					// Removal uses the same prefix-and-replace scheme as synonyms, on the readings
					// string.
					readings = (";" + readings).replace (";" + listReadings.getSelected () + ";", ";").substring (1);
					if (readings.equals ("")) readings = null;
					if (readings != null)
						readingsTemp = readings.split (";");
					else
						readingsTemp = new String[] {};
					listReadings.setItems (readingsTemp);
					listReadings.setSelectedIndex (-1);
				}
			}
		});
		// Turns the selected level index into the interval text under the picker. Index 0 gives "4
		// hours" and index 8 gives "10 years"; any other index, such as -1 for no selection, gives
		// "N/A". While the box is disabled in practice mode, the text is "Custom".
		sbLevel.addListener (new ChangeListener () {
			@Override
			public void changed (ChangeEvent event, Actor actor) {
				String s;
				if (!sbLevel.isDisabled ()) {
					switch (sbLevel.getSelectedIndex ()) {
						case 0:
							s = "4 hours";
							break;
						case 1:
							s = "8 hours";
							break;
						case 2:
							s = "24 hours";
							break;
						case 3:
							s = "48 hours";
							break;
						case 4:
							s = "7 days";
							break;
						case 5:
							s = "14 days";
							break;
						case 6:
							s = "30 days";
							break;
						case 7:
							s = "120 days";
							break;
						case 8:
							s = "10 years";
							break;
						default:
							s = "N/A";
							break;
					}
				}
				else {
					s = "Custom";
				}
				lLevel.setText ("Next review: " + s);
			}
		});
		// Fires once by hand so that the label shows the interval for the initial selection before
		// the user changes anything.
		sbLevel.fire (new ChangeListener.ChangeEvent ());
	}

	/**
	 * Calls clicked directly on every ClickListener of the actor, with a null event and zero
	 * coordinates. The listeners it targets here ignore the event. The call skips touch handling,
	 * so it works on a disabled button and does not toggle a checked state.
	 */
	private void fakeClick (Actor actor) {
		Array<EventListener> listeners = actor.getListeners ();
		for (int i = 0; i < listeners.size; i++) {
			if (listeners.get (i) instanceof ClickListener) {
				((ClickListener) listeners.get (i)).clicked (null, 0, 0);
			}
		}
	}

	/**
	 * Add mode counts as unchanged only when all six fields are empty and synonyms, readings and
	 * notes are still null. In edit mode the six texts are compared with equals. The three strings
	 * are compared with ==, so they count as unchanged only while they still hold the objects
	 * taken from vocab; any add, remove or typed note replaces the object.
	 */
	private boolean isUnchanged () {
		if (!isEditing) {
			return (tfKanji.getText ().equals ("") && tfKana.getText ().equals ("") && tfMeaning.getText ().equals ("") && tfSentence.getText ().equals ("")
				&& tfSentenceMeaning.getText ().equals ("") && tfPos.getText ().equals ("") && synonyms == null && readings == null && notes == null);
		}
		else {
			return (tfKanji.getText ().equals (vocab.kanji) && tfKana.getText ().equals (vocab.kana) && tfMeaning.getText ().equals (vocab.meaning)
				&& tfSentence.getText ().equals (vocab.sentence) && tfSentenceMeaning.getText ().equals (vocab.sentenceMeaning)
				&& tfPos.getText ().equals (vocab.pos) && synonyms == vocab.synonyms && readings == vocab.readings && notes == vocab.notes);
		}
	}

	/**
	 * Each field is marked as well as checked, so every invalid field is flagged at once rather
	 * than only the first. The pattern checks for kanji, kana and sentence replace their empty
	 * checks: the text must consist of one or more characters outside the diacritics, ASCII
	 * letters, space, apostrophe, parentheses, hyphen and period. For example "たべる" passes, while
	 * "tabe" and "" fail. Part of speech is never checked, so it may stay empty.
	 */
	private boolean isInputValid () {
		tfKanji.setInputValid (!tfKanji.getText ().equals (""));
		tfKana.setInputValid (!tfKana.getText ().equals (""));
		tfMeaning.setInputValid (!tfMeaning.getText ().equals (""));
		tfSentence.setInputValid (!tfSentence.getText ().equals (""));
		tfSentenceMeaning.setInputValid (!tfSentenceMeaning.getText ().equals (""));
		tfKanji.setInputValid (tfKanji.getText ().matches ("[^" + Main.getDiacriticsChars () + "a-zA-Z '\\(\\-\\)\\.]+"));
		tfKana.setInputValid (tfKana.getText ().matches ("[^" + Main.getDiacriticsChars () + "a-zA-Z '\\(\\-\\)\\.]+"));
		tfSentence.setInputValid (tfSentence.getText ().matches ("[^" + Main.getDiacriticsChars () + "a-zA-Z '\\(\\-\\)\\.]+"));
		// Drops a single trailing comma, e.g. "cat,dog," becomes "cat,dog". A meaning that was
		// only the comma is marked invalid again.
		if (tfMeaning.getText ().endsWith (",")) {
			tfMeaning.setText (tfMeaning.getText ().substring (0, tfMeaning.getText ().length () - 1));
			tfMeaning.setInputValid (!tfMeaning.getText ().equals (""));
		}
		if (!tfKanji.isInputValid () || !tfKana.isInputValid () || !tfMeaning.isInputValid () || !tfSentence.isInputValid ()
			|| !tfSentenceMeaning.isInputValid ()) {
			return false;
		}
		return true;
	}

	/**
	 * Input is capped at 25 characters. It keeps only diacritics, ASCII letters, apostrophes and
	 * spaces, squeezes repeated spaces and lowercases the result. For example "  Big  Cat! "
	 * becomes "big cat". Empty results are ignored. Duplicates are compared after this cleanup,
	 * and a new entry is appended with its semicolon.
	 */
	private void showAddSynonymDialog () {
		Dialogs.showInputDialog (stage, "Add Synonym:", "", 25, new Dialogs.InputAdapter () {
			@Override
			public void finished (String input) {
				input = input.trim ().replaceAll ("[^" + Main.getDiacriticsChars () + "A-Za-z\\' ]", "").replaceAll (" +", " ").trim ().toLowerCase ();
				if (input.equals ("")) return;
				for (String s : synonymsTemp) {
					if (s.equals (input)) {
						Dialogs.showErrorDialog (stage, "Synonym already exists.");
						return;
					}
				}
				if (synonyms != null) {
					synonyms = synonyms + input + ";";
				}
				else {
					synonyms = input + ";";
				}
				synonymsTemp = synonyms.split (";");
				listSynonyms.setItems (synonymsTemp);
				listSynonyms.setSelectedIndex (-1);
			}
		});
	}

	/**
	 * Input is capped at 15 characters. Every run of characters not in Main.getKanaChars is
	 * removed, then the text is trimmed. An empty or duplicate result is not added; otherwise the
	 * reading is appended with its semicolon, like a synonym.
	 */
	private void showAddReadingDialog () {
		Dialogs.showInputDialog (stage, "Add Reading:", "", 15, false, true, new Dialogs.InputAdapter () {
			@Override
			public void finished (String input) {
				input = input.trim ().replaceAll ("[^" + Main.getKanaChars () + "]+", "").trim ();
				if (input.equals ("")) return;
				for (String s : readingsTemp) {
					if (s.equals (input)) {
						Dialogs.showErrorDialog (stage, "Reading already exists.");
						return;
					}
				}
				if (readings != null) {
					readings = readings + input + ";";
				}
				else {
					readings = input + ";";
				}
				readingsTemp = readings.split (";");
				listReadings.setItems (readingsTemp);
				listReadings.setSelectedIndex (-1);
			}
		});
	}

	/**
	 * Holds one stored item for edit mode. The id binds the practice lists table and names the
	 * item to update, and the streak selects the starting mode toggle. Synonyms, readings and
	 * notes may be null, which the screen treats as empty.
	 */
	static class Vocabulary {
		final int id;
		final int streak;
		final String kanji;
		final String kana;
		final String meaning;
		final String sentence;
		final String sentenceMeaning;
		final String pos;
		final String synonyms;
		final String readings;
		final String notes;

		Vocabulary (int id, String kanji, String kana, String meaning, String sentence, String sentenceMeaning, String partOfSpeech, String synonyms, String readings, String notes, int streak) {
			this.id = id;
			this.kanji = kanji;
			this.kana = kana;
			this.meaning = meaning;
			this.sentence = sentence;
			this.sentenceMeaning = sentenceMeaning;
			// A null part of speech becomes an empty string, so the field text and the equals
			// comparison in isUnchanged always get a string.
			this.pos = (partOfSpeech != null) ? partOfSpeech : "";
			this.synonyms = synonyms;
			this.readings = readings;
			this.notes = notes;
			this.streak = streak;
		}
	}
}
