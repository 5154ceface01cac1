/*
 * Builds the practice menu screen as a scene2d stage. It holds an Endless button with a settings
 * window, a Custom Vocab button, and a Practice List button driven by an embedded
 * PracticeListsTable. The thirteen Endless checkboxes are saved in a Preferences store. They are
 * reloaded from it before each Endless start and each time the settings window opens, and both
 * loading and saving push the derived audio modes into ReviewScreen. Every session start goes
 * through RestClient.getReviews. PracticeListsTable keeps two list widgets of "name (count)"
 * strings alongside maps from name to id and count, and either sends each add or remove to
 * RestClient at once or moves items locally until pushChangesToDB.
 */
package com.misato.srs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.Drawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScalingViewport;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisImageButton;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisWindow;
import com.misato.srs.widget.TopMenu;

import java.util.HashMap;
import java.util.Map;

public class PracticeScreen implements Screen {
	/**
	 * Holds the most recently constructed instance. The list-practice listener reads its table
	 * through it, and show() compares it with the previous screen.
	 */
	private static PracticeScreen practiceScreen;
	private Stage stage;

	/**
	 * Embedded list picker, built without the containing-lists column and with the Add/Delete
	 * buttons shown.
	 */
	private PracticeListsTable plt;
	
	/**
	 * Preferences store for the Endless settings. Only the settings window's save button writes to
	 * it.
	 */
	private Preferences prefs;
	
	/**
	 * Endless settings checkboxes: four direction modes, then nine SRS levels. Every settings
	 * window opened reuses these same actors.
	 */
	private VisCheckBox cbJPtoEN, cbENtoJP, cbAudioToEN, cbAudioToJP, 
						cbRookie1, cbRookie2, cbRookie3, cbRookie4, 
						cbAmateur1, cbAmateur2, 
						cbExpert, cbMaster, cbSensei;
	
	/**
	 * Preference keys, one per checkbox, assigned once in the constructor.
	 */
	private final String prefsEntryJPtoEN, prefsEntryENtoJP,
						 prefsEntryAudioToEN, prefsEntryAudioToJP,
						 prefsEntryRookie1, prefsEntryRookie2, prefsEntryRookie3, prefsEntryRookie4,
						 prefsEntryAmateur1, prefsEntryAmateur2,
						 prefsEntryExpert, prefsEntryMaster, prefsEntrySensei;
	
	PracticeScreen(){
		// Assigned before anything else, so the static reference is set before any listener built
		// below can run.
		practiceScreen = this;

		prefs = Gdx.app.getPreferences("misato_prefs_practice");
		
		prefsEntryJPtoEN = "pr_jp_to_en";
		prefsEntryENtoJP = "pr_en_to_jp";
		prefsEntryAudioToEN = "pr_ad_to_en";
		prefsEntryAudioToJP = "pr_ad_to_jp";
		prefsEntryRookie1 = "pr_en_ro1";
		prefsEntryRookie2 = "pr_en_ro2";
		prefsEntryRookie3 = "pr_en_ro3";
		prefsEntryRookie4 = "pr_en_ro4";
		prefsEntryAmateur1 = "pr_en_am1";
		prefsEntryAmateur2 = "pr_en_am2";
		prefsEntryExpert = "pr_en_ex";
		prefsEntryMaster = "pr_en_ma";
		prefsEntrySensei = "pr_en_se";
		
		// Scaling.none keeps world units equal to pixels at the window size captured here.
		// resize() later updates the viewport to the new size.
		stage = new Stage(new ScalingViewport(Scaling.none, Gdx.graphics.getWidth(), Gdx.graphics.getHeight()));
		
		TopMenu topMenu = new TopMenu(false) {
			@Override public void homeButton() { Dashboard.showOnScreen(); }
		};

		plt = new PracticeListsTable(stage, false, false);
		plt.setListHeaderText("Your Practice Lists");
		
		final VisTextButton tbEndless = new VisTextButton("Endless", Main.btnStyleX1p25);
		VisTextButton tbCustom = new VisTextButton("Custom Vocab", Main.btnStyleX1p25);
		final VisTextButton tbStartListPractice = new VisTextButton("Practice List", Main.btnStyleX1p25);
		
		VisLabel lEndless = new VisLabel("Practice everything you've learned so far.\n" +
										 "Archived vocabulary is excluded.", Main.labelStyleX0p5);
		VisLabel lCustom = new VisLabel("Practice your 'Practice Mode' custom vocabulary.", Main.labelStyleX0p5);
		VisLabel lLeech = new VisLabel("Practice Lists help you review specific words as much as you need - " +
									   "like troublesome 'leeches'. You can add or remove words during a study " +
									   "or review session, or while viewing/editing a vocab item in the Browse interface.",
									   Main.labelStyleX0p5);
		
		float space = Main.getPPUY();
		// All three main buttons use this width so they line up in one column.
		float btnWidth = tbCustom.getWidth();
		float btnHeight = tbCustom.getHeight();
		float checkboxSize = Main.getPPUY();
		
//		Mode [FRONT> BACK]
		cbJPtoEN = new VisCheckBox(" Japanese \u2192 English", Main.cbStyleWhite);
		cbENtoJP = new VisCheckBox(" English \u2192 Japanese", Main.cbStyleWhite);
		cbAudioToJP = new VisCheckBox(" Audio \u2192 Reading", Main.cbStyleWhite);
		cbAudioToEN = new VisCheckBox(" Audio \u2192 Meaning", Main.cbStyleWhite);
		
//		SRS level
		cbRookie1 = new VisCheckBox(" Rookie 1", Main.cbStyleWhite);
		cbRookie2 = new VisCheckBox(" Rookie 2", Main.cbStyleWhite);
		cbRookie3 = new VisCheckBox(" Rookie 3", Main.cbStyleWhite);
		cbRookie4 = new VisCheckBox(" Rookie 4", Main.cbStyleWhite);
		cbAmateur1 = new VisCheckBox(" Amateur 1", Main.cbStyleWhite);
		cbAmateur2 = new VisCheckBox(" Amateur 2", Main.cbStyleWhite);
		cbExpert = new VisCheckBox(" Expert", Main.cbStyleWhite);
		cbMaster = new VisCheckBox(" Master", Main.cbStyleWhite);
		cbSensei = new VisCheckBox(" Sensei", Main.cbStyleWhite);
		
		cbJPtoEN.getImageStackCell().size(checkboxSize);
		cbENtoJP.getImageStackCell().size(checkboxSize);
		cbAudioToJP.getImageStackCell().size(checkboxSize);
		cbAudioToEN.getImageStackCell().size(checkboxSize);
		cbRookie1.getImageStackCell().size(checkboxSize);
		cbRookie2.getImageStackCell().size(checkboxSize);
		cbRookie3.getImageStackCell().size(checkboxSize);
		cbRookie4.getImageStackCell().size(checkboxSize);
		cbAmateur1.getImageStackCell().size(checkboxSize);
		cbAmateur2.getImageStackCell().size(checkboxSize);
		cbExpert.getImageStackCell().size(checkboxSize);
		cbMaster.getImageStackCell().size(checkboxSize);
		cbSensei.getImageStackCell().size(checkboxSize);
		
		// Loads the saved states, or the defaults, right away. This makes the checkboxes and
		// ReviewScreen's audio modes match the stored settings before any window opens.
		setEndlessSettingsCheckboxes();
		
		Image imgSettings = new Image(Main.getAsset(Main.SETTINGS_BTN_PATH, Texture.class, true));
		Drawable settings = imgSettings.getDrawable();
		VisImageButton btnSettings = new VisImageButton(settings);
		btnSettings.getImageCell().size(btnHeight * 0.9f);
		btnSettings.getStyle().up = Main.uiSkin.newDrawable("white", Main.OBJECT_BG);
		btnSettings.getStyle().over = Main.uiSkin.newDrawable("white", Main.OBJECT_OVER);
		btnSettings.getStyle().down = Main.uiSkin.newDrawable("white", Main.OBJECT_PRESSED);
		btnSettings.getStyle().imageUp = Main.uiSkin.newDrawable(settings, Main.FONT);
		btnSettings.getStyle().imageDown = Main.uiSkin.newDrawable(settings, Main.FONT);
		
		// Stays disabled until the list table reports a selection for a Prime user.
		tbStartListPractice.setDisabled(true);
		
		lEndless.setAlignment(Align.center);
		lCustom.setAlignment(Align.center);
		lLeech.setAlignment(Align.center);
		
		lEndless.setWrap(true);
		lCustom.setWrap(true);
		lLeech.setWrap(true);
		
		tbEndless.setFocusBorderEnabled(false);
		btnSettings.setFocusBorderEnabled(false);
		tbCustom.setFocusBorderEnabled(false);
		tbStartListPractice.setFocusBorderEnabled(false);
		
		cbJPtoEN.setFocusBorderEnabled(false);
		cbENtoJP.setFocusBorderEnabled(false);
		cbAudioToJP.setFocusBorderEnabled(false);
		cbAudioToEN.setFocusBorderEnabled(false);
		cbRookie1.setFocusBorderEnabled(false);
		cbRookie2.setFocusBorderEnabled(false);
		cbRookie3.setFocusBorderEnabled(false);
		cbRookie4.setFocusBorderEnabled(false);
		cbAmateur1.setFocusBorderEnabled(false);
		cbAmateur2.setFocusBorderEnabled(false);
		cbExpert.setFocusBorderEnabled(false);
		cbMaster.setFocusBorderEnabled(false);
		cbSensei.setFocusBorderEnabled(false);
		
		VisTable tblEndless = new VisTable(false);
		tblEndless.align(Align.right);
		// The empty leading cell has the settings button's size and padding on the other side.
		// With an equal block on each side, the Endless button sits centred like the buttons below
		// it.
		tblEndless.add().size(btnHeight).padRight(space / 2f);
		tblEndless.add(tbEndless).width(btnWidth).padRight(space / 2f);
		tblEndless.add(btnSettings).size(btnHeight).row();
		
		VisTable tblSelect = new VisTable(false);
		tblSelect.align(Align.top);
		tblSelect.add(new VisLabel("Standard Practice Modes", Main.labelStyleX1p25)).padBottom(space * 2f).row();
		tblSelect.add(tblEndless).padBottom(space / 2f).row();
		tblSelect.add(lEndless).expandX().fillX().padBottom(space * 2f).row();
		tblSelect.add(tbCustom).width(btnWidth).padBottom(space / 2f).row();
		tblSelect.add(lCustom).expandX().fillX().padBottom(space).row();
		tblSelect.addSeparator().padBottom(space);
		tblSelect.add(new VisLabel("Prime Practice Modes", Main.labelStyleX1p25)).padBottom(space * 2f).row();
		tblSelect.add(tbStartListPractice).width(btnWidth).padBottom(space / 2f).row();
		tblSelect.add(lLeech).expandX().fillX().padBottom(space).row();
		tblSelect.add(plt).expand().fill().row();
		
		VisTable tblMain = new VisTable(false);
		tblMain.setFillParent(true);
		tblMain.add(topMenu.getTable()).padBottom(Main.getPPUY()).width(stage.getViewport().getWorldWidth()).row();
		tblMain.add(tblSelect).width(stage.getViewport().getWorldWidth() * 0.95f).expandY().fillY().padBottom(Main.getPPUY());
		
		tbEndless.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y){
				int reviewModeID;
				
				// Only saved settings count: toggles left unsaved in the settings window are
				// dropped here, as they are when the window opens again.
				setEndlessSettingsCheckboxes();
				
				// 3: both directions, 2: English/audio to Japanese only, 1: to English only
				if ((cbJPtoEN.isChecked() || cbAudioToEN.isChecked()) 
				&& (cbENtoJP.isChecked() || cbAudioToJP.isChecked())) {
					// Example: Japanese→English plus Audio→Reading gives 3. Only Audio→Meaning
					// gives 1, and nothing checked also falls through to 1.
					reviewModeID = 3;
				}
				else if (cbENtoJP.isChecked() || cbAudioToJP.isChecked()) {
					reviewModeID = 2;
				}
				else{
					reviewModeID = 1;
				}
				
				// Nine flags in level order, from index 0 for Rookie 1 to index 8 for Sensei. The
				// same array goes to ReviewScreen and to the request.
				boolean[] includeSRSstages = new boolean[]{
						cbRookie1.isChecked(),
						cbRookie2.isChecked(),
						cbRookie3.isChecked(),
						cbRookie4.isChecked(),
						cbAmateur1.isChecked(),
						cbAmateur2.isChecked(),
						cbExpert.isChecked(),
						cbMaster.isChecked(),
						cbSensei.isChecked()
				};
				
				// The settings are stored on ReviewScreen before the review request is sent.
				ReviewScreen.setEndlessPracticeSettings(reviewModeID, includeSRSstages);
				RestClient.getReviews(reviewModeID, 0, includeSRSstages);
			}
		});
		
		btnSettings.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y){
				// A fresh window is built on every click.
				createEndlessSettingsWindow();
			}
		});
		
		tbCustom.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y){
				// Custom vocab uses the same single-argument call as list practice, passing 1 in
				// place of a selected list ID.
				RestClient.getReviews(1);
			}
		});
		
		tbStartListPractice.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y){
				// Clicks still reach an added listener while the button is disabled, so the state
				// is checked here.
				if (!tbStartListPractice.isDisabled()){
					RestClient.getReviews(practiceScreen.plt.getSelectedListID());
				}
			}
		});
		
		plt.addListener(new ChangeListener(){
			@Override
			public void changed(ChangeEvent event, Actor actor){
				if (Main.isPrime()){
					// For non-Prime users the button keeps the disabled state it started with. For
					// Prime users it follows whether a list is selected, where -1 means none.
					tbStartListPractice.setDisabled(plt.getSelectedListID() == -1);
				}
			}
		});
		
		stage.addListener(new ClickListener(){
			@Override
			public boolean keyUp(InputEvent event, int keycode){
				// Returning true marks every key release as handled, mapped or not. Back or Escape
				// returns to the dashboard; 1, E or numpad 1 starts Endless; 2, C or numpad 2
				// starts Custom.
				switch (keycode){
					case Input.Keys.BACK:
					case Input.Keys.ESCAPE:
						Dashboard.showOnScreen(); break;
					case Input.Keys.NUM_1:
					case Input.Keys.E:
					case Input.Keys.NUMPAD_1:
						simulateClick(tbEndless); break;
					case Input.Keys.NUM_2:
					case Input.Keys.C:
					case Input.Keys.NUMPAD_2:
						simulateClick(tbCustom); break;
				}
				return true;
			}
		});
		
		stage.addActor(tblMain);
	}

	@Override
	public void show() {
		// Input is routed to this stage, and the stage is registered as current, on every show.
		Gdx.input.setInputProcessor(stage);
		Main.setCurrentStage(stage);
		
		// Coming back from the loading screen or from this screen itself leaves the lists as they
		// are.
		if (Main.getPreviousScreen() != LoadingScreen.loadingScreen
		 && Main.getPreviousScreen() != practiceScreen){
			// refreshData runs here only when Hints.showPracticeHint returns false.
			if (!Hints.showPracticeHint(stage, plt)){
				plt.refreshData();
			}
		}
	}

	@Override
	public void render(float delta) {
		// Each frame clears to the UI background colour before the stage acts and draws.
		Gdx.gl.glClearColor(Main.UI_BG.r, Main.UI_BG.g, Main.UI_BG.b, Main.UI_BG.a);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		stage.act(delta);
		stage.draw();
	}
	
	@Override
	public void resize(int width, int height) {
		// Passing true recentres the camera, so the world origin stays at the viewport's
		// bottom-left corner.
		stage.getViewport().update(width, height, true);
	}
	
	@Override public void pause() {}
	@Override public void resume() {}
	@Override public void hide() {}
	@Override public void dispose() {}
	
	/**
	 * Builds a new modal window each call and places the shared checkboxes in its tables. Adding
	 * an actor to a new parent removes it from the old one, so an earlier window loses its
	 * checkboxes.
	 */
	private void createEndlessSettingsWindow(){
		VisWindow winEndlessSettings = new VisWindow("Endless Practice Settings", true);
		winEndlessSettings.padTop(Main.getPPUY() * 1.5f);
		winEndlessSettings.setCenterOnAdd(true);
		winEndlessSettings.setModal(true);
		winEndlessSettings.setMovable(true);
		winEndlessSettings.closeOnEscape();
		winEndlessSettings.addCloseButton();
		
		float space = Main.getPPUY();
		
		VisTextButton tbSave = new VisTextButton("Save Changes", Main.btnStyleX1);
		tbSave.setFocusBorderEnabled(false);
		
//		Endless Settings Window Listeners
		tbSave.addListener(new ClickListener(){
			@Override
			public void clicked(InputEvent event, float x, float y){
				// At least one direction is forced: if none is checked, both text directions are
				// turned on before saving.
				if (!cbJPtoEN.isChecked()
				 && !cbENtoJP.isChecked()
				 && !cbAudioToEN.isChecked()
				 && !cbAudioToJP.isChecked()){
					cbJPtoEN.setChecked(true);
					cbENtoJP.setChecked(true);
				}
				
				// Likewise, if no level is checked, Rookie 1 alone is turned on.
				if (!cbRookie1.isChecked()
				 && !cbRookie2.isChecked()
				 && !cbRookie3.isChecked()
				 && !cbRookie4.isChecked()
				 && !cbAmateur1.isChecked()
				 && !cbAmateur2.isChecked()
				 && !cbExpert.isChecked()
				 && !cbMaster.isChecked()
				 && !cbSensei.isChecked()){
					cbRookie1.setChecked(true);
				}
				
				prefs.putBoolean(prefsEntryJPtoEN, cbJPtoEN.isChecked());
				prefs.putBoolean(prefsEntryENtoJP, cbENtoJP.isChecked());
				prefs.putBoolean(prefsEntryAudioToEN, cbAudioToEN.isChecked());
				prefs.putBoolean(prefsEntryAudioToJP, cbAudioToJP.isChecked());
				prefs.putBoolean(prefsEntryRookie1, cbRookie1.isChecked());
				prefs.putBoolean(prefsEntryRookie2, cbRookie2.isChecked());
				prefs.putBoolean(prefsEntryRookie3, cbRookie3.isChecked());
				prefs.putBoolean(prefsEntryRookie4, cbRookie4.isChecked());
				prefs.putBoolean(prefsEntryAmateur1, cbAmateur1.isChecked());
				prefs.putBoolean(prefsEntryAmateur2, cbAmateur2.isChecked());
				prefs.putBoolean(prefsEntryExpert, cbExpert.isChecked());
				prefs.putBoolean(prefsEntryMaster, cbMaster.isChecked());
				prefs.putBoolean(prefsEntrySensei, cbSensei.isChecked());
				
				// libGDX Preferences hold puts in memory until flush writes them to storage.
				prefs.flush();
				
				// Recomputes ReviewScreen's audio modes from the states just saved.
				updateAudioPracticeModes();
				
				// Closing the window through its close button or Escape skips all of this, so any
				// toggles made are not saved.
				winEndlessSettings.remove();
			}
		});
		
		VisTable tblCheckboxesModes = new VisTable(false);
		tblCheckboxesModes.defaults().align(Align.left).padBottom(space / 2f);
		tblCheckboxesModes.add(cbJPtoEN).row();
		tblCheckboxesModes.add(cbENtoJP).row();
		tblCheckboxesModes.add(cbAudioToEN).row();
		tblCheckboxesModes.add(cbAudioToJP).row();
		
		VisTable tblCheckboxesLevels = new VisTable(false);
		tblCheckboxesLevels.defaults().align(Align.left).padBottom(space / 2f);
		tblCheckboxesLevels.add(cbRookie1);
		tblCheckboxesLevels.add(cbRookie2).row();
		tblCheckboxesLevels.add(cbRookie3);
		tblCheckboxesLevels.add(cbRookie4).row();
		tblCheckboxesLevels.add(cbAmateur1).padRight(space / 2f);
		tblCheckboxesLevels.add(cbAmateur2).row();
		tblCheckboxesLevels.add(cbExpert);
		tblCheckboxesLevels.add(cbMaster).row();
		// Sensei spans both columns on the last row.
		tblCheckboxesLevels.add(cbSensei).colspan(2).row();
		
		// Runs after the checkboxes are placed and resets them to the saved values. This discards
		// toggles left over from a window that was closed without saving.
		setEndlessSettingsCheckboxes();
		
		VisTable tblContent = new VisTable(false);
		tblContent.addSeparator().padTop(space / 2);
		tblContent.add("Mode").padTop(space / 2).padBottom(space / 2).row();
		tblContent.add(tblCheckboxesModes).row();
		tblContent.addSeparator();
		tblContent.add("SRS Level").padTop(space / 2).padBottom(space / 2).row();
		tblContent.add(tblCheckboxesLevels).row();
		tblContent.addSeparator();
		tblContent.add(tbSave).padTop(space / 2f).padBottom(space / 2f).align(Align.center);
		
		winEndlessSettings.add(tblContent).width(stage.getViewport().getWorldWidth() * 0.75f);
		winEndlessSettings.pack();
		
		stage.addActor(winEndlessSettings);
	}
	
	/**
	 * Copies the saved states into the checkboxes, using defaults for absent keys. The defaults
	 * are both text directions on, both audio directions off, and every SRS level on.
	 */
	private void setEndlessSettingsCheckboxes(){
		cbJPtoEN.setChecked(prefs.getBoolean(prefsEntryJPtoEN, true));
		cbENtoJP.setChecked(prefs.getBoolean(prefsEntryENtoJP, true));
		cbAudioToEN.setChecked(prefs.getBoolean(prefsEntryAudioToEN, false));
		cbAudioToJP.setChecked(prefs.getBoolean(prefsEntryAudioToJP, false));
		cbRookie1.setChecked(prefs.getBoolean(prefsEntryRookie1, true));
		cbRookie2.setChecked(prefs.getBoolean(prefsEntryRookie2, true));
		cbRookie3.setChecked(prefs.getBoolean(prefsEntryRookie3, true));
		cbRookie4.setChecked(prefs.getBoolean(prefsEntryRookie4, true));
		cbAmateur1.setChecked(prefs.getBoolean(prefsEntryAmateur1, true));
		cbAmateur2.setChecked(prefs.getBoolean(prefsEntryAmateur2, true));
		cbExpert.setChecked(prefs.getBoolean(prefsEntryExpert, true));
		cbMaster.setChecked(prefs.getBoolean(prefsEntryMaster, true));
		cbSensei.setChecked(prefs.getBoolean(prefsEntrySensei, true));
		
		// Keeps ReviewScreen's audio modes in step with the states just loaded.
		updateAudioPracticeModes();
	}
	
	/**
	 * Pairs each audio checkbox with its text partner to pick a ReviewScreen mode. Audio together
	 * with the matching text direction gives ALTERNATE, audio alone gives EXCLUSIVE, and unchecked
	 * gives OFF. Example: Audio→Meaning with Japanese→English gives ALTERNATE on the English side.
	 */
	private void updateAudioPracticeModes(){
		if (cbAudioToEN.isChecked()){
			if (cbJPtoEN.isChecked()){
				ReviewScreen.setAudioToENPracticeMode(ReviewScreen.AudioModes.ALTERNATE);
			}
			else{
				ReviewScreen.setAudioToENPracticeMode(ReviewScreen.AudioModes.EXCLUSIVE);
			}
		}
		else{
			ReviewScreen.setAudioToENPracticeMode(ReviewScreen.AudioModes.OFF);
		}
		
		// Same rule for the Japanese side, paired with English→Japanese.
		if (cbAudioToJP.isChecked()){
			if (cbENtoJP.isChecked()){
				ReviewScreen.setAudioToJPPracticeMode(ReviewScreen.AudioModes.ALTERNATE);
			}
			else{
				ReviewScreen.setAudioToJPPracticeMode(ReviewScreen.AudioModes.EXCLUSIVE);
			}
		}
		else{
			ReviewScreen.setAudioToJPPracticeMode(ReviewScreen.AudioModes.OFF);
		}
	}
	
	/**
	 * Fires touchDown and then touchUp at the actor, reusing one InputEvent, so its ClickListener
	 * runs as if the actor were pressed. Any RuntimeException thrown by the handlers is ignored.
	 */
	private void simulateClick(Actor actor){
		try {
			InputEvent ie = new InputEvent();
			ie.setType(InputEvent.Type.touchDown);
			actor.fire(ie);
			ie.setType(InputEvent.Type.touchUp);
			actor.fire(ie);
		}
		catch (RuntimeException e) {}
	}
	
//	Internal class =============================================================
	static class PracticeListsTable extends VisTable{
		private com.misato.srs.widget.List lists;
		/**
		 * Shown only when the table is built with hasVocab.
		 */
		private com.misato.srs.widget.List parentLists;
		
		/**
		 * Name-keyed lookups, with the count stripped, for the entries of lists and parentLists
		 * respectively. The selection getters read id and count from these maps.
		 */
		private HashMap<String, PracticeList> mapLists;
		private HashMap<String, PracticeList> mapParentLists;
		
		private VisTextButton tbAddList;
		private VisTextButton tbDeleteList;
		
		/**
		 * Stays -1 until setVocab is called.
		 */
		private int vocabID = -1;
		/**
		 * When true, each arrow click is sent to RestClient at once. When false, moves stay local
		 * until pushChangesToDB.
		 */
		private boolean isAutoDbUpdatesEnabled = true;
		
		/**
		 * hasVocab adds the containing-lists column and the arrow buttons above the available
		 * lists, and isReadOnly leaves out Add/Delete. Every button starts disabled. Only the
		 * Prime branches in the listeners and in setPracticeLists enable them.
		 */
		PracticeListsTable(Stage parentStage, boolean hasVocab, boolean isReadOnly){
			lists = new com.misato.srs.widget.List("Available Lists");
			parentLists = new com.misato.srs.widget.List("Lists containing this item");
			
			mapLists = new HashMap<String, PracticeList>();
			mapParentLists = new HashMap<String, PracticeList>();
			
			tbAddList = new VisTextButton("Add List", Main.btnStyleX1);
			tbDeleteList = new VisTextButton("Delete List", Main.btnStyleX1);
			VisTextButton tbAddVocabToList = new VisTextButton("\u2191", Main.btnStyleX1p25);
			VisTextButton tbRemoveVocabFromList = new VisTextButton("\u2193", Main.btnStyleX1p25);
			
			lists.setFadeScrollBars(false);
			parentLists.setFadeScrollBars(false);
			
			float space = Main.getPPUY();
			
			tbAddList.setDisabled(true);
			tbDeleteList.setDisabled(true);
			tbAddVocabToList.setDisabled(true);
			tbRemoveVocabFromList.setDisabled(true);
			
			lists.setAlignment(Align.center);
			parentLists.setAlignment(Align.center);
			
			tbAddList.setFocusBorderEnabled(false);
			tbDeleteList.setFocusBorderEnabled(false);
			tbAddVocabToList.setFocusBorderEnabled(false);
			tbRemoveVocabFromList.setFocusBorderEnabled(false);
			
			VisTable tblListButtons = new VisTable(false);
			tblListButtons.defaults().expandX().fillX().uniformX();
			tblListButtons.add(tbAddList).padRight(0.33f * Main.getPPUY());
			tblListButtons.add(tbDeleteList).row();
			
			VisTable tblButtons = new VisTable(false);
			tblButtons.add(tbAddVocabToList).size(1.5f * Main.getPPUY()).padRight(2 * Main.getPPUY());
			tblButtons.add(tbRemoveVocabFromList).size(1.5f * Main.getPPUY());
			
			if (hasVocab){
				// uniform makes both list columns share the same size.
				add(parentLists).expand().fill().uniform().padBottom(space).row();
				add(tblButtons).padBottom(space).row();
			}
			add(lists).expand().fill().uniform().row();
			if (!isReadOnly) add(tblListButtons).expandX().fillX().padTop(0.33f * Main.getPPUY()).row();
			
			lists.addListener(new ChangeListener(){
				@Override
				public void changed(ChangeEvent event, Actor actor){
					// Selecting in one column clears the other, so at most one column has a
					// selection and the getters know which to read.
					if (lists.getSelectedIndex() != -1) parentLists.setSelectedIndex(-1);
					if (Main.isPrime()){
						// Delete and the add arrow need a Prime user and a selected list that is
						// not locked.
						tbDeleteList.setDisabled(lists.getSelectedIndex() == -1 || isLockedList(getSelectedListID()));
						tbAddVocabToList.setDisabled(lists.getSelectedIndex() == -1 || isLockedList(getSelectedListID()));
					}
				}
			});
			
			parentLists.addListener(new ChangeListener(){
				@Override
				public void changed(ChangeEvent event, Actor actor){
					if (parentLists.getSelectedIndex() != -1) lists.setSelectedIndex(-1);
					if (Main.isPrime()){
						tbRemoveVocabFromList.setDisabled(parentLists.getSelectedIndex() == -1 || isLockedList(getSelectedListID()));
					}
				}
			});
			
			tbAddVocabToList.addListener(new ClickListener(){
				@Override
				public void clicked(InputEvent event, float x, float y){
					if (!tbAddVocabToList.isDisabled()){
						if (isAutoDbUpdatesEnabled){
							RestClient.addVocabToPracticeList(PracticeListsTable.this, getSelectedListID(), vocabID, false);
						}
						else{
							// Local move only; the server is updated later by pushChangesToDB.
							moveItemBetweenLists(false);
						}
					}
				}
			});
			
			tbRemoveVocabFromList.addListener(new ClickListener(){
				@Override
				public void clicked(InputEvent event, float x, float y){
					if (!tbRemoveVocabFromList.isDisabled()){
						if (isAutoDbUpdatesEnabled){
							// Removal uses the same RestClient call as adding, with the last
							// argument true.
							RestClient.addVocabToPracticeList(PracticeListsTable.this, getSelectedListID(), vocabID, true);
						}
						else{
							moveItemBetweenLists(true);
						}
					}
				}
			});
			
			tbAddList.addListener(new ClickListener(){
				@Override
				public void clicked(InputEvent event, float x, float y){
					if (!tbAddList.isDisabled()){
						Dialogs.showInputDialog(parentStage, "Add Practice List", "", 25, new Dialogs.InputAdapter(){
							@Override
							public void finished(String input){
								// The input is trimmed and an empty name is ignored. A name equal
								// to any available list's name, with its count stripped, is
								// refused with an error.
								input = input.trim();
								if (!input.equals("")){
									String[] listNamesAndCounts = lists.getItems().toArray(String.class);
									for (String listNameAndCount : listNamesAndCounts){
										// Example: "Hard verbs (12)" becomes "Hard verbs". Cutting
										// at the last space keeps names that contain spaces whole.
										String listName = listNameAndCount.substring(0, listNameAndCount.lastIndexOf(" "));
										if (input.equals(listName)){
											Dialogs.showErrorDialog(parentStage, "There is already a list with this name.");
											return;
										}
									}
									RestClient.addPracticeList(PracticeListsTable.this, input, false);
								}
							}
						});
					}
				}
			});
			
			tbDeleteList.addListener(new ClickListener(){
				@Override
				public void clicked(InputEvent event, float x, float y){
					if (!tbDeleteList.isDisabled()){
						Dialogs.showConfirmDialog(parentStage, "Delete Practice List", 
								"Are you sure you want to permanently delete \"" + getSelectedListName() + "\" ?",
								new Dialogs.ConfirmAdapter(){
							@Override
							public void yes(){
								// Deletion uses the same call as adding a list, with the selected
								// name and the last argument true.
								RestClient.addPracticeList(PracticeListsTable.this, getSelectedListName(), true);
							}
						});
					}
				}
			});
		}
		
		/**
		 * Clears both maps and both columns before requesting the lists, so old entries never mix
		 * with new ones. The table stays empty until data is set again.
		 */
		void refreshData(){
			mapLists.clear();
			mapParentLists.clear();
			
			lists.clearItems();
			parentLists.clearItems();
			
			RestClient.getPracticeLists(this);
		}
		
		/**
		 * Moves the selected entry between columns without a server call: false moves it from
		 * available to containing, true moves it back. Name, id and count are read first because
		 * the getters depend on the selection, which the move ends. The display string moves
		 * unchanged, count included.
		 */
		void moveItemBetweenLists(boolean removed){
			if (!removed){
				String selectedListNameAndCount = lists.getSelected();
				String selectedListName = getSelectedListName();
				int selectedListId = getSelectedListID();
				int selectedListCount = getSelectedListVocabCount();
				
				lists.getItems().removeValue(selectedListNameAndCount, false);
				parentLists.getItems().add(selectedListNameAndCount);
				
				mapLists.remove(selectedListName);
				mapParentLists.put(selectedListName, new PracticeList(selectedListId, selectedListCount, selectedListName));
			}
			else{
				String selectedListNameAndCount = parentLists.getSelected();
				String selectedListName = getSelectedListName();
				int selectedListId = getSelectedListID();
				int selectedListCount = getSelectedListVocabCount();
				
				parentLists.getItems().removeValue(selectedListNameAndCount, false);
				lists.getItems().add(selectedListNameAndCount);
				
				mapParentLists.remove(selectedListName);
				mapLists.put(selectedListName, new PracticeList(selectedListId, selectedListCount, selectedListName));
			}
			
			lists.setSelectedIndex(-1);
			parentLists.setSelectedIndex(-1);
			
			lists.layoutAll();
			parentLists.layoutAll();
		}
		
		/**
		 * Passing true switches the arrow buttons to local moves.
		 */
		void disableAutomaticDatabaseUpdates(boolean disable){
			isAutoDbUpdatesEnabled = !disable;
		}
		
		boolean isAutoDbUpdatesEnabled(){
			return isAutoDbUpdatesEnabled;
		}
		
		/**
		 * Sends the ids of every list in the containing column for vocabID in one call, and sends
		 * nothing when the column is empty. Each name must have an entry in mapParentLists, which
		 * setParentLists and moveItemBetweenLists fill.
		 */
		void pushChangesToDB(){
			String[] listItems = parentLists.getItems().toArray(String.class);
			if (listItems.length > 0){
				int[] listIDs = new int[listItems.length];
				for (int x = 0; x < listItems.length; x++){
					String listName = listItems[x].substring(0, listItems[x].lastIndexOf(" "));
					listIDs[x] = mapParentLists.get(listName).id;
				}
				
				RestClient.addVocabToPracticeList(this, listIDs, vocabID, false);
			}
		}
		
		/**
		 * Takes parallel arrays; the length of id governs, so count and name need at least as many
		 * elements. Example: id {4}, count {12}, name {"Verbs"} gives the item "Verbs (12)" mapped
		 * to id 4. All entries are replaced, the selection is cleared, and Add List is enabled for
		 * Prime users.
		 */
		void setPracticeLists(int[] id, int[] count, String[] name){
			mapLists.clear();
			
			String[] listItems = new String[id.length];
			for (int i = 0; i < id.length; i++){
				mapLists.put(name[i], new PracticeList(id[i], count[i], name[i]));
				listItems[i] = name[i] + " (" + count[i] + ")";
			}
			
			lists.setItems(listItems);
			lists.setSelectedIndex(-1);
			
			if (Main.isPrime()) tbAddList.setDisabled(false);
		}
		
		/**
		 * Builds the containing column. The stored counts are 0, while the displayed counts come
		 * from count. Available entries whose string matches a parent item exactly are removed, so
		 * that list shows in one column. This only works after setPracticeLists, because that call
		 * replaces the available items.
		 */
		void setParentLists(int[] id, int[] count, String[] name){
			mapParentLists.clear();
			
			String[] parentListItems = new String[id.length];
			for (int i = 0; i < id.length; i++){
				mapParentLists.put(name[i], new PracticeList(id[i], 0, name[i]));
				parentListItems[i] = name[i] + " (" + count[i] + ")";
			}
			
			Array<String> a =lists.getItems();
			for (String aName : parentListItems) if (a.removeValue(aName, false)) mapLists.remove(aName);
			
			parentLists.setItems(parentListItems);
			parentLists.setSelectedIndex(-1);
		}
		
		void setVocab(int vocabID){
			this.vocabID = vocabID;
		}
		
		void setListHeaderText(String text){
			lists.setHeaderText(text);
		}
		
		/**
		 * ID 10 is the only list treated as locked. Add, remove and delete stay disabled while it
		 * is selected.
		 */
		boolean isLockedList(int listID){
			int[] lockedLists = new int[]{10};
			
			for (int i : lockedLists){
				if (i == listID) return true;
			}
			
			return false;
		}
		
		int getVocabID(){
			return vocabID;
		}
		
		/**
		 * Returns the id from whichever column has the selection, checking the available column
		 * first, or -1 when neither does.
		 */
		int getSelectedListID(){
			if (lists.getSelectedIndex() != -1){
				return mapLists.get(getSelectedListName()).id;
			}
			else if (parentLists.getSelectedIndex() != -1){
				return mapParentLists.get(getSelectedListName()).id;
			}
			else return -1;
		}
		
		/**
		 * Returns -1 when nothing is selected. Entries made by setParentLists report 0.
		 */
		int getSelectedListVocabCount(){
			if (lists.getSelectedIndex() != -1){
				return mapLists.get(getSelectedListName()).vocabCount;
			}
			else if (parentLists.getSelectedIndex() != -1){
				return mapParentLists.get(getSelectedListName()).vocabCount;
			}
			else return -1;
		}
		
		/**
		 * Returns null when nothing is selected.
		 */
		String getSelectedListName(){
			if (lists.getSelectedIndex() != -1){
				String selectedListNameAndCount = lists.getSelected();
				return selectedListNameAndCount.substring(0, selectedListNameAndCount.lastIndexOf(" "));
			}
			else if (parentLists.getSelectedIndex() != -1){
				String selectedListNameAndCount = parentLists.getSelected();
				return selectedListNameAndCount.substring(0, selectedListNameAndCount.lastIndexOf(" "));
			}
			else return null;
		}
		
		/**
		 * Searches both maps in turn, available first, and returns null when no id matches.
		 */
		String getListName(int listID){
			for (Map.Entry<String, PracticeList> entry : mapLists.entrySet()){
				if (listID == entry.getValue().id){
					return entry.getKey();
				}
			}
			for (Map.Entry<String, PracticeList> entry : mapParentLists.entrySet()){
				if (listID == entry.getValue().id){
					return entry.getKey();
				}
			}
			return null;
		}
		
		/**
		 * Fixed values for one list. Being a non-static inner class, each instance also holds a
		 * reference to its table.
		 */
		class PracticeList{
			final int id;
			final int vocabCount;
			final String name;
			
			PracticeList(int id, int count, String name){
				this.id = id;
				this.vocabCount = count;
				this.name = name;
			}
		}
	}
}
