/*
 * Runs an onboarding screen in libGDX: an optional welcome page, then a study mode picker whose
 * choice is sent through RestClient. The constructor and showOnScreen build both tables, and
 * showOnScreen decides which one goes on the stage first. The mode toggle buttons, kept mutually
 * exclusive by their click listeners, work together with the two checkboxes, and every change
 * calls setInfoBoxText. That method rebuilds the description and the estimated word count, and
 * enables or disables Confirm. Confirm encodes the selection with calculateStudyMode, and existing
 * accounts are first asked how far reviews should reach.
 */
package com.misato.srs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScalingViewport;
import com.kotcrab.vis.ui.widget.ScrollableTextArea;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;

public class WelcomeScreen implements Screen {

	/**
	 * Set in the constructor; showOnScreen dereferences it, so a WelcomeScreen must have been
	 * constructed before that static method is called.
	 */
	private static WelcomeScreen welcomeScreen;

	/* Approximate vocab counts per study mode and option. */
	private final int noWKnoKana = 4500, kanaOnly = 1200, wkOnly = 3800;
	/**
	 * Per-level counts are split into a base part plus kana-only and WaniKani-only parts;
	 * setInfoBoxText adds the base and then each part whose checkbox is checked.
	 */
	private final int jlpt5NoWKnoKana = 20, jlpt5KanaOnly = 110, jlpt5WKonly = 480;
	private final int jlpt4NoWKnoKana = 60, jlpt4KanaOnly = 80, jlpt4WKonly = 410;
	private final int jlpt3NoWKnoKana = 440, jlpt3KanaOnly = 160, jlpt3WKonly = 970;
	private final int jlpt2NoWKnoKana = 680, jlpt2KanaOnly = 180, jlpt2WKonly = 540;
	private final int jlpt1NoWKnoKana = 1150, jlpt1KanaOnly = 130, jlpt1WKonly = 720;

	private Stage stage;
	private VisTable tblWelcome, tblStudyMode;
	private ScrollableTextArea studyModeInfo;
	private VisScrollPane spStudyModeInfo;
	private VisTextButton btnWelcome, btnStudyMode, btn10kMode, btnWK, btnJLPT5, btnJLPT4, btnJLPT3, btnJLPT2, btnJLPT1, btnKanaOnly;
	private VisCheckBox cbIncludeWK, cbIncludeKanaOnly;
	/**
	 * Assigned by showOnScreen before the tables are rebuilt; it hides the notice in the info text
	 * and skips the review-preference dialog on Confirm. The constructor's first build sees the
	 * default false.
	 */
	private boolean isNewAccount;

	/**
	 * With Scaling.none, world units equal screen pixels at construction time, and every table
	 * width below is 95% of that world width.
	 */
	WelcomeScreen() {
		welcomeScreen = this;
		stage = new Stage(new ScalingViewport(Scaling.none, Gdx.graphics.getWidth(), Gdx.graphics.getHeight()));

		setupWelcomeTable();
		setupStudyModeTable();
	}

	/**
	 * Each call creates new widgets and replaces tblWelcome and btnWelcome, so any references held
	 * from an earlier call point at detached actors.
	 */
	private void setupWelcomeTable() {
		tblWelcome = new VisTable();

		final VisTable tbl = new VisTable();

		btnWelcome = new VisTextButton("Let's go!", Main.btnStyleX1p25);

		// Built from the default VisLabel style so that only this label gets the large kana font
		// and the shared style stays unchanged.
		final Label.LabelStyle lYoukosoStyle = new Label.LabelStyle(new VisLabel().getStyle());
		lYoukosoStyle.font = Main.getAsset(Main.FONT_KANA_X2, BitmapFont.class, true);
		lYoukosoStyle.fontColor = Main.FONT;

		final VisLabel lWelcome = new VisLabel("Welcome!", Main.labelStyleX1);
		final VisLabel lYoukoso = new VisLabel("ようこそ！", lYoukosoStyle);
		final VisLabel lWelcomeMessage = new VisLabel("Great to have you here!", Main.labelStyleX1);
		final VisLabel lInfoMessage = new VisLabel("Learning with Misato is super simple.", Main.labelStyleX1);
		final VisLabel l1 = new VisLabel("Step 1: Pick a Study Mode.", Main.labelStyleX1p25);
		final VisLabel l2 = new VisLabel("No worries - you can change it anytime.", Main.labelStyleX1);
		final VisLabel l3 = new VisLabel("Step 2: Start studying!", Main.labelStyleX1p25);
		final VisLabel l4 = new VisLabel("Learn up to 50 new words a day.", Main.labelStyleX1);
		final VisLabel l5 = new VisLabel("Step 3: Review!", Main.labelStyleX1p25);
		final VisLabel l6 = new VisLabel("Let our Spaced Repetition System (SRS) work its magic.", Main.labelStyleX1);

		lWelcome.setAlignment(Align.center);
		lYoukoso.setAlignment(Align.center);
		lWelcomeMessage.setAlignment(Align.center);
		lInfoMessage.setAlignment(Align.center);
		l1.setAlignment(Align.center);
		l2.setAlignment(Align.center);
		l3.setAlignment(Align.center);
		l4.setAlignment(Align.center);
		l5.setAlignment(Align.center);
		l6.setAlignment(Align.center);
		// Wrapping works because each cell gets a fixed width from the table defaults; without a
		// width, wrapped labels would have no line length to break at.
		lWelcomeMessage.setWrap(true);
		lInfoMessage.setWrap(true);
		l1.setWrap(true);
		l2.setWrap(true);
		l3.setWrap(true);
		l4.setWrap(true);
		l5.setWrap(true);
		l6.setWrap(true);

		btnWelcome.focusGained();

		tbl.setBackground(Main.uiSkin.newDrawable("white", Main.OBJECT_BG));

		btnWelcome.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Clearing the stage removes the welcome table before the study mode table is
				// added, so only one page is ever on the stage.
				stage.clear();
				stage.addActor(tblStudyMode);
				btnStudyMode.focusGained();
			}
		});

		// The inner table's cells get the same 95% width as the outer table, so the step labels
		// wrap at the same width as the rest of the page.
		tbl.defaults().width(stage.getViewport().getWorldWidth() * 0.95f);
		tbl.add(l1).padTop(1 * Main.getPPUY()).row();
		tbl.add(l2).padBottom(1 * Main.getPPUY()).row();
		tbl.addSeparator();
		tbl.add(l3).padTop(1 * Main.getPPUY()).row();
		tbl.add(l4).padBottom(1 * Main.getPPUY()).row();
		tbl.addSeparator();
		tbl.add(l5).padTop(1 * Main.getPPUY()).row();
		tbl.add(l6).padBottom(1 * Main.getPPUY()).row();

		tblWelcome.setFillParent(true);
		tblWelcome.align(Align.top);
		tblWelcome.defaults().width(stage.getViewport().getWorldWidth() * 0.95f);
		tblWelcome.add(lWelcome).padTop(0.5f * Main.getPPUY()).row();
		tblWelcome.add(lYoukoso).row();
		tblWelcome.add(lWelcomeMessage).padTop(1.5f * Main.getPPUY()).padBottom(1 * Main.getPPUY()).row();
		tblWelcome.addSeparator().width(stage.getViewport().getWorldWidth());
		tblWelcome.add(lInfoMessage).padTop(1 * Main.getPPUY()).padBottom(1 * Main.getPPUY()).row();
		tblWelcome.add(tbl).row();
		// expandY hands all leftover vertical space to this cell, which pushes the button to the
		// bottom of the screen.
		tblWelcome.add(btnWelcome).expandY().align(Align.bottom).padBottom(1 * Main.getPPUY());
	}

	/**
	 * Rebuilds every mode widget and its listeners. The listeners read the fields rather than
	 * locals, so after a rebuild they act on the new widgets. The method ends with setInfoBoxText
	 * so that the info box and Confirm match the default 10k selection.
	 */
	private void setupStudyModeTable() {
		tblStudyMode = new VisTable();
		studyModeInfo = new ScrollableTextArea("", Main.taStyle);

		final VisLabel lStudyMode = new VisLabel("Study Mode", Main.labelStyleX2);

		// These toggle buttons have no ButtonGroup, so a second click unchecks them; exclusivity
		// comes only from the listeners below.
		btn10kMode = new VisTextButton("10k (Recommended)", "toggle");

		btnJLPT5 = new VisTextButton("JLPT N5", "toggle");
		btnJLPT4 = new VisTextButton("JLPT N4", "toggle");
		btnJLPT3 = new VisTextButton("JLPT N3", "toggle");
		btnJLPT2 = new VisTextButton("JLPT N2", "toggle");
		btnJLPT1 = new VisTextButton("JLPT N1", "toggle");
		btnWK = new VisTextButton("WaniKani", "toggle");
		btnKanaOnly = new VisTextButton("Kana-Only", "toggle");
		btnStudyMode = new VisTextButton("Confirm", Main.btnStyleX1p25);

		cbIncludeWK = new VisCheckBox("WaniKani.com vocabulary");
		cbIncludeKanaOnly = new VisCheckBox("Kana-only vocabulary");

		float checkboxSize = Main.getPPUY();
		cbIncludeWK.getImageStackCell().size(checkboxSize);
		cbIncludeWK.getLabelCell().padLeft(checkboxSize * 0.5f);
		cbIncludeKanaOnly.getImageStackCell().size(checkboxSize);
		cbIncludeKanaOnly.getLabelCell().padLeft(checkboxSize * 0.5f);

		studyModeInfo.setMessageText("Select a Study Mode to continue...");
		studyModeInfo.setWidth(stage.getViewport().getWorldWidth() * 0.95f);

		lStudyMode.setAlignment(Align.center);

		btn10kMode.setFocusBorderEnabled(false);
		btnWK.setFocusBorderEnabled(false);
		btnJLPT5.setFocusBorderEnabled(false);
		btnJLPT4.setFocusBorderEnabled(false);
		btnJLPT3.setFocusBorderEnabled(false);
		btnJLPT2.setFocusBorderEnabled(false);
		btnJLPT1.setFocusBorderEnabled(false);
		cbIncludeWK.setFocusBorderEnabled(false);
		cbIncludeKanaOnly.setFocusBorderEnabled(false);
		btnKanaOnly.setFocusBorderEnabled(false);

		// Starting state: 10k mode with both extra vocabulary sets included, which is the same
		// state show() restores.
		btn10kMode.setChecked(true);
		cbIncludeWK.setChecked(true);
		cbIncludeKanaOnly.setChecked(true);
		studyModeInfo.setDisabled(true);

		btnStudyMode.focusGained();

		// The button's own toggle listener, added in its constructor, runs before this one, so
		// isChecked is the state after the click. If 10k was just unchecked, nothing is selected
		// and setInfoBoxText disables Confirm.
		btn10kMode.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (btn10kMode.isChecked()) {
					btnWK.setChecked(false);
					btnKanaOnly.setChecked(false);
					btnJLPT5.setChecked(false);
					btnJLPT4.setChecked(false);
					btnJLPT3.setChecked(false);
					btnJLPT2.setChecked(false);
					btnJLPT1.setChecked(false);
					cbIncludeWK.setChecked(true);
					cbIncludeKanaOnly.setChecked(true);
					cbIncludeWK.setDisabled(false);
					cbIncludeKanaOnly.setDisabled(false);
				}

				setInfoBoxText();
			}
		});

		// WaniKani mode already leaves out WaniKani vocabulary, so that checkbox is forced off and
		// locked, while the kana option stays free.
		btnWK.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (btnWK.isChecked()) {
					btn10kMode.setChecked(false);
					btnKanaOnly.setChecked(false);
					btnJLPT5.setChecked(false);
					btnJLPT4.setChecked(false);
					btnJLPT3.setChecked(false);
					btnJLPT2.setChecked(false);
					btnJLPT1.setChecked(false);
					cbIncludeWK.setChecked(false);
					cbIncludeWK.setDisabled(true);
					cbIncludeKanaOnly.setDisabled(false);
				}

				setInfoBoxText();
			}
		});

		// Kana-only mode fixes both options: WaniKani vocabulary off, kana vocabulary on, both
		// locked.
		btnKanaOnly.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (btnKanaOnly.isChecked()) {
					btn10kMode.setChecked(false);
					btnWK.setChecked(false);
					btnJLPT5.setChecked(false);
					btnJLPT4.setChecked(false);
					btnJLPT3.setChecked(false);
					btnJLPT2.setChecked(false);
					btnJLPT1.setChecked(false);
					cbIncludeWK.setChecked(false);
					cbIncludeKanaOnly.setChecked(true);
					cbIncludeWK.setDisabled(true);
					cbIncludeKanaOnly.setDisabled(true);
				}

				setInfoBoxText();
			}
		});

		// JLPT handlers uncheck only the three other modes, never other JLPT levels, so several
		// levels can be combined. Each level click also resets both checkboxes to checked.
		btnJLPT5.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (btnJLPT5.isChecked()) {
					btn10kMode.setChecked(false);
					btnWK.setChecked(false);
					btnKanaOnly.setChecked(false);
					cbIncludeWK.setChecked(true);
					cbIncludeKanaOnly.setChecked(true);
					cbIncludeWK.setDisabled(false);
					cbIncludeKanaOnly.setDisabled(false);
				}

				setInfoBoxText();
			}
		});

		btnJLPT4.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (btnJLPT4.isChecked()) {
					btn10kMode.setChecked(false);
					btnWK.setChecked(false);
					btnKanaOnly.setChecked(false);
					cbIncludeWK.setChecked(true);
					cbIncludeKanaOnly.setChecked(true);
					cbIncludeWK.setDisabled(false);
					cbIncludeKanaOnly.setDisabled(false);
				}

				setInfoBoxText();
			}
		});

		btnJLPT3.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (btnJLPT3.isChecked()) {
					btn10kMode.setChecked(false);
					btnWK.setChecked(false);
					btnKanaOnly.setChecked(false);
					cbIncludeWK.setChecked(true);
					cbIncludeKanaOnly.setChecked(true);
					cbIncludeWK.setDisabled(false);
					cbIncludeKanaOnly.setDisabled(false);
				}

				setInfoBoxText();
			}
		});

		btnJLPT2.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (btnJLPT2.isChecked()) {
					btn10kMode.setChecked(false);
					btnWK.setChecked(false);
					btnKanaOnly.setChecked(false);
					cbIncludeWK.setChecked(true);
					cbIncludeKanaOnly.setChecked(true);
					cbIncludeWK.setDisabled(false);
					cbIncludeKanaOnly.setDisabled(false);
				}

				setInfoBoxText();
			}
		});

		btnJLPT1.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (btnJLPT1.isChecked()) {
					btn10kMode.setChecked(false);
					btnWK.setChecked(false);
					btnKanaOnly.setChecked(false);
					cbIncludeWK.setChecked(true);
					cbIncludeKanaOnly.setChecked(true);
					cbIncludeWK.setDisabled(false);
					cbIncludeKanaOnly.setDisabled(false);
				}

				setInfoBoxText();
			}
		});

		// The isDisabled check is needed because a click listener still fires on a disabled
		// button. The values are captured first so that the dialog callbacks send the selection as
		// it was at the moment of the click.
		btnStudyMode.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (!btnStudyMode.isDisabled()) {
					final int studyMode = calculateStudyMode();
					final boolean includeWK = cbIncludeWK.isChecked();
					final boolean includeKanaOnly = cbIncludeKanaOnly.isChecked();
					if (!isNewAccount) {
						// "All" maps to yes() and sends true; "Study Mode Only" maps to cancel()
						// and sends false. New accounts skip the dialog and always send true.
						Dialogs.showConfirmDialog(stage, "Review Preferences", "You might've learned some words that aren't part of your current Study Mode. Do you still want to review those words regularly, or only review vocabulary from your selected Study Mode?",
								new String[]{"All", "Study Mode Only"}, new Dialogs.ConfirmAdapter() {
							@Override
							public void yes() {
								RestClient.updateStudyMode(studyMode, includeWK, includeKanaOnly, true);
							}

							@Override
							public void cancel() {
								RestClient.updateStudyMode(studyMode, includeWK, includeKanaOnly, false);
							}
						}, true);
					} else {
						RestClient.updateStudyMode(studyMode, includeWK, includeKanaOnly, true);
					}
				}
			}
		});

		// Checkbox changes, including programmatic setChecked calls from the mode handlers,
		// refresh the info text.
		cbIncludeWK.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				setInfoBoxText();
			}
		});

		cbIncludeKanaOnly.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				setInfoBoxText();
			}
		});

		final VisLabel lAdditionalOptions = new VisLabel("Optional", Main.labelStyleX1p25);
		lAdditionalOptions.setAlignment(Align.center);

		// The text area supplies its own scroll pane; flick scrolling lets touch users drag
		// through long descriptions.
		spStudyModeInfo = (VisScrollPane) studyModeInfo.createCompatibleScrollPane();
		spStudyModeInfo.setFlickScroll(true);

		tblStudyMode.setFillParent(true);
		tblStudyMode.align(Align.top);
		tblStudyMode.defaults().width(stage.getViewport().getWorldWidth() * 0.95f);
		tblStudyMode.add(lStudyMode).row();
		tblStudyMode.addSeparator().width(stage.getViewport().getWorldWidth());
		tblStudyMode.add(btn10kMode).row();
		tblStudyMode.addSeparator().width(stage.getViewport().getWorldWidth());
		tblStudyMode.add(btnJLPT5).row();
		tblStudyMode.add(btnJLPT4).row();
		tblStudyMode.add(btnJLPT3).row();
		tblStudyMode.add(btnJLPT2).row();
		tblStudyMode.add(btnJLPT1).row();
		tblStudyMode.addSeparator().width(stage.getViewport().getWorldWidth());
		tblStudyMode.add(btnWK).row();
		tblStudyMode.addSeparator().width(stage.getViewport().getWorldWidth());
		tblStudyMode.add(btnKanaOnly).row();
		tblStudyMode.addSeparator().width(stage.getViewport().getWorldWidth());
		tblStudyMode.add(lAdditionalOptions).padTop(Main.getPPUY()).padBottom(0.5f * Main.getPPUY()).row();
		tblStudyMode.add(cbIncludeWK).row();
		tblStudyMode.add(cbIncludeKanaOnly).padBottom(0.5f * Main.getPPUY()).row();
		tblStudyMode.addSeparator().width(stage.getViewport().getWorldWidth());
		// A zero preferred height combined with expand and fill makes the info pane take only the
		// space left over by the other rows, rather than growing with its text and pushing Confirm
		// off screen.
		tblStudyMode.add(spStudyModeInfo).height(0).expand().fill().padTop(Main.getPPUY()).padBottom(Main.getPPUY()).row();
		tblStudyMode.add(btnStudyMode).align(Align.bottom).padBottom(Main.getPPUY());

		setInfoBoxText();
	}

	/**
	 * Returns 1 for 10k, 2 for WaniKani and 100 for kana-only, checked in that priority. Otherwise
	 * it sums 3, 6, 12, 24 and 48 for N5 to N1. Each is 3 times a distinct power of two, so every
	 * level combination gets its own sum, from 3 to 93, never colliding with 1, 2 or 100. For
	 * example, N5 plus N3 gives 3 + 12 = 15, and no selection gives 0.
	 */
	private int calculateStudyMode() {
		int status = 0;

		if (btn10kMode.isChecked()) {
			status = 1;
		} else if (btnWK.isChecked()) {
			status = 2;
		} else if (btnKanaOnly.isChecked()) {
			status = 100;
		} else {
			if (btnJLPT5.isChecked()) {
				status += 3;
			}
			if (btnJLPT4.isChecked()) {
				status += 6;
			}
			if (btnJLPT3.isChecked()) {
				status += 12;
			}
			if (btnJLPT2.isChecked()) {
				status += 24;
			}
			if (btnJLPT1.isChecked()) {
				status += 48;
			}
		}

		return status;
	}

	/**
	 * Confirm is enabled up front and disabled only in the branch where no mode is selected.
	 */
	private void setInfoBoxText() {
		btnStudyMode.setDisabled(false);

		String infoText;
		int vocabCount = 0;
		// Example: 10k with both options gives 4500 + 3800 + 1200 = 9500; with WaniKani vocabulary
		// excluded it gives 5700.
		if (btn10kMode.isChecked()) {
			vocabCount = noWKnoKana;

			if (cbIncludeWK.isChecked()) {
				vocabCount += wkOnly;
			}
			if (cbIncludeKanaOnly.isChecked()) {
				vocabCount += kanaOnly;
			}

			infoText = "The 10k Study Mode contains about 10,000 of the most common Japanese words. Ideal for most learners.\n" +
					"Lessons follow JLPT level order: N5 first, N1 last.";
		} else if (btnWK.isChecked()) {
			// WaniKani mode never adds the WaniKani-only part, because its checkbox is locked off;
			// for instance, the base plus kana gives 5700.
			vocabCount = noWKnoKana;

			if (cbIncludeKanaOnly.isChecked()) {
				vocabCount += kanaOnly;
			}

			infoText = "WaniKani Mode skips any vocab already taught on WaniKani.com, so it's great for studying alongside WaniKani.\n" +
					"Lessons are arranged by WaniKani level, beginning with the earliest levels and moving upward.";
		} else if (btnKanaOnly.isChecked()) {
			vocabCount = kanaOnly;
			infoText = "No Kanji, just kana-only vocabulary.\n" +
					"Lessons follow JLPT level order: N5 first, N1 last.";
		} else if (btnJLPT5.isChecked() || btnJLPT4.isChecked() || btnJLPT3.isChecked() || btnJLPT2.isChecked() || btnJLPT1.isChecked()) {
			// Levels add up independently. For example, N5 with both options gives 20 + 480 + 110
			// = 610, and adding N4 with both options brings it to 610 + 60 + 410 + 80 = 1160.
			if (btnJLPT5.isChecked()) {
				vocabCount += jlpt5NoWKnoKana;
				if (cbIncludeWK.isChecked()) {
					vocabCount += jlpt5WKonly;
				}
				if (cbIncludeKanaOnly.isChecked()) {
					vocabCount += jlpt5KanaOnly;
				}
			}

			if (btnJLPT4.isChecked()) {
				vocabCount += jlpt4NoWKnoKana;
				if (cbIncludeWK.isChecked()) {
					vocabCount += jlpt4WKonly;
				}
				if (cbIncludeKanaOnly.isChecked()) {
					vocabCount += jlpt4KanaOnly;
				}
			}

			if (btnJLPT3.isChecked()) {
				vocabCount += jlpt3NoWKnoKana;
				if (cbIncludeWK.isChecked()) {
					vocabCount += jlpt3WKonly;
				}
				if (cbIncludeKanaOnly.isChecked()) {
					vocabCount += jlpt3KanaOnly;
				}
			}

			if (btnJLPT2.isChecked()) {
				vocabCount += jlpt2NoWKnoKana;
				if (cbIncludeWK.isChecked()) {
					vocabCount += jlpt2WKonly;
				}
				if (cbIncludeKanaOnly.isChecked()) {
					vocabCount += jlpt2KanaOnly;
				}
			}

			if (btnJLPT1.isChecked()) {
				vocabCount += jlpt1NoWKnoKana;
				if (cbIncludeWK.isChecked()) {
					vocabCount += jlpt1WKonly;
				}
				if (cbIncludeKanaOnly.isChecked()) {
					vocabCount += jlpt1KanaOnly;
				}
			}

			infoText = "If you want to prepare for the Japanese Language Proficiency Test, choose one or more of the JLPT modes.\n" +
					"Lessons appear in random order.";
		} else {
			infoText = "";
			btnStudyMode.setDisabled(true);
		}

		String vocabText, noticeText;
		// The default full 10k set gets no count line or notice, since the description already
		// states about 10,000 words.
		if (btn10kMode.isChecked() && cbIncludeWK.isChecked() && cbIncludeKanaOnly.isChecked()) {
			vocabText = "";
			noticeText = "";
		} else {
			vocabText = "\n\nYou'll learn ~" + vocabCount + " words.";
			// The notice appears only for existing accounts, whose earlier lessons can lower the
			// real number of new words.
			noticeText = (isNewAccount ? "" : "\n(Notice: If you've completed lessons in the past, the actual number of new words you learn may be lower than the value shown. Check the 'Progress' page on the dashboard for details.)");
		}

		// Clearing the text for an empty description lets the "Select a Study Mode" message text
		// show.
		if (!infoText.equals("")) {
			studyModeInfo.setText(infoText + vocabText + noticeText);
		} else {
			studyModeInfo.clearText();
		}

		// pack resizes the text area to fit the new text, which also changes its width, so the
		// width is restored afterward. The outer pane's content is then replaced with a fresh pane
		// around the resized area.
		studyModeInfo.pack();
		studyModeInfo.setWidth(stage.getViewport().getWorldWidth() * 0.95f);
		spStudyModeInfo.setActor(studyModeInfo.createCompatibleScrollPane());
	}

	@Override
	public void show() {
		// Routes input to this stage and resets every selection to the 10k defaults each time the
		// screen is shown, then refreshes the info box to match.
		Gdx.input.setInputProcessor(stage);
		Main.setCurrentStage(stage);

		btn10kMode.setChecked(true);
		btnWK.setChecked(false);
		btnKanaOnly.setChecked(false);
		btnJLPT5.setChecked(false);
		btnJLPT4.setChecked(false);
		btnJLPT3.setChecked(false);
		btnJLPT2.setChecked(false);
		btnJLPT1.setChecked(false);
		cbIncludeWK.setChecked(true);
		cbIncludeKanaOnly.setChecked(true);
		cbIncludeWK.setDisabled(false);
		cbIncludeKanaOnly.setDisabled(false);

		setInfoBoxText();
	}

	@Override
	public void render(float delta) {
		// Clears the frame to the UI background colour before the stage acts and draws.
		Gdx.gl.glClearColor(Main.UI_BG.r, Main.UI_BG.g, Main.UI_BG.b, Main.UI_BG.a);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);

		stage.act(delta);
		stage.draw();
	}

	@Override
	public void resize(int width, int height) {
		// The viewport is recentred on resize, but with Scaling.none the world size is not
		// stretched, so the layout keeps the widths computed at build time.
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

	/**
	 * The stage is cleared first, and isNewAccount is set before the tables are rebuilt, because
	 * setInfoBoxText reads it while building. A stored mode below 1, which no valid selection from
	 * calculateStudyMode produces, marks a new account. Passing true skips the welcome page and
	 * opens straight on the picker.
	 */
	public static void showOnScreen(boolean skipWelcomeMessage) {
		welcomeScreen.stage.clear();
		welcomeScreen.isNewAccount = StudyScreen.getStudyMode().studyMode < 1;
		if (!skipWelcomeMessage) {
			welcomeScreen.setupWelcomeTable();
			welcomeScreen.setupStudyModeTable();

			welcomeScreen.stage.addActor(welcomeScreen.tblWelcome);
			welcomeScreen.btnWelcome.focusGained();
		} else {
			welcomeScreen.setupStudyModeTable();

			welcomeScreen.stage.addActor(welcomeScreen.tblStudyMode);
			welcomeScreen.btnStudyMode.focusGained();
		}

		// Hands the prepared screen to Main only after its stage content and focus are set up.
		Main.setNewScreen(welcomeScreen);
	}

}
