/*
 * Builds and runs the settings screen as a scene2d stage of VisUI widgets: account, study and
 * review tabs, a font manager page reached from the review tab, and a key-binding editor window.
 * One instance stores itself in a static field, and the static methods work on that instance, so
 * the constructor must run before any of them is called. Every checkbox and the audio-mode box
 * passes its new value to StudyScreen, ReviewScreen or Main as soon as it changes, and show()
 * loads those values back into the widgets. The placeholders, daily limit and timezone are applied
 * only in home(), which returns to the screen that opened settings. Account changes ask for the
 * password again and compare its hash with the stored one before any RestClient call.
 */
package com.misato.srs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.SpriteDrawable;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScalingViewport;
import com.kotcrab.vis.ui.widget.LinkLabel;
import com.kotcrab.vis.ui.widget.VisCheckBox;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisScrollPane;
import com.kotcrab.vis.ui.widget.VisSelectBox;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;
import com.kotcrab.vis.ui.widget.VisWindow;
import com.kotcrab.vis.ui.widget.spinner.IntSpinnerModel;
import com.kotcrab.vis.ui.widget.spinner.Spinner;
import com.misato.srs.widget.List;
import com.misato.srs.widget.TextField;
import com.misato.srs.widget.TopMenu;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Registered as the shared instance by its constructor; showOnScreen, refreshDailyLimitValue,
 * setTimezone, setInstallableFontsList and getKeyBindingsHandler all read or write that instance
 * rather than a passed one.
 */
public class SettingsScreen implements Screen {

    /**
     * Created once in the constructor and never rebuilt, so the bindings it holds survive every
     * buildUI call made by show().
     */
    private KeyBindingsHandler keyBindings;
    /**
     * The screen that home() returns to; showOnScreen records it only while it is null and home()
     * clears it, so reopening settings from inside settings keeps the first caller.
     */
    private Screen parentScreen;
    private Stage stage;
    /**
     * tblCurrentTab is the single slot that holds whichever of tblAccount, tblLessons, tblReviews
     * or tblFonts is on display; the tab listeners empty it and add the chosen one.
     */
    private VisTable table, tblTabs, tblCurrentTab,
            tblAccount, tblLessons, tblReviews, tblFonts, tblFontsContent, tblFontsInstalled, tblFontsGetMore;
    private VisLabel lVacationModeInfo, lCurrentStudyMode, lAudioReviewModeInfo, lFontName, lFontSize;
    private VisTextButton btnAccount, btnLessons,
            btnReviews, btnUpdateEmail, btnUpdatePw, btnLogOut, btnResetStudyMode,
            btnResetAccount, btnDeleteAccount, btnVacation, btnFontRandomization,
            btnFontsInstalled, btnFontsGetMore, btnRemoveFont, btnInstallFont, btnFontLeft, btnFontRight;
    /**
     * The two placeholder fields are read only in home(), where each is trimmed and cut to five
     * characters before it is stored.
     */
    private TextField tfEmail, tfNewPw, tfNewPwConfirm, tfStudyPlaceholder, tfReviewPlaceholder;
    private VisSelectBox<String> sbTimezone;
    private VisCheckBox cbStudyHideKana, cbStudyHideSentenceMeaning, cbStudyAutoplayAudio, cbStudyAutoContinue, cbStudyFullscreen,
            cbFontRandomization, cbReviewHideKana,
            cbReviewShowKanaAfterAnswer, cbReviewAutoplayAudio, cbReviewAutoplayAudioSentence, cbLightningMode, cbHyperjumpMode,
            cbReviewAutoExpand, cbReviewAutoContinue, cbAndroidNotifications, cbReviewFullscreen,
            cbReviewAudioStart, cbReviewAudioAfterAlways, cbReviewAudioAfterIncorrect;
    private VisSelectBox<String>  sbAudioMode;
    /**
     * Kept as a field because show(), home() and refreshDailyLimitValue read and write the spinner
     * through this model rather than through the Spinner widget.
     */
    private IntSpinnerModel spinnerModel;
    private List listFontsInstalled;
    /**
     * sVacationModeInfo is the fixed explanation and sVacationModeDate the replaceable tail; the
     * label always shows the two joined, and showOnScreen swaps the tail for the formatted end
     * date when one exists.
     */
    private String sVacationModeInfo, sVacationModeDate;
    /**
     * Fonts offered on the "Get more" page, set by setInstallableFontsList; null until then, which
     * the arrow and install listeners check before they use it.
     */
    private Font[] fonts;
    /**
     * Shows the preview texture of the current font; updateCurrentFont disposes the texture behind
     * its drawable before it loads another one.
     */
    private Image img;
    /**
     * timezone holds a UTC offset in whole hours, or DEFAULT_TIMEZONE_ID for no choice;
     * getMoreFontsIndex is the position in fonts shown on the "Get more" page.
     */
    private int timezone, getMoreFontsIndex;
    /**
     * Scroll pane around the preview image; updateCurrentFont swaps it with lPreview in the same
     * table cell, depending on whether a preview is ready.
     */
    private VisScrollPane spp;
    private VisLabel lPreview;
    /**
     * The shared instance used by every static method; it is assigned in the constructor, so those
     * methods fail with a NullPointerException if no SettingsScreen has been built yet.
     */
    private static SettingsScreen settingsScreen;
    /**
     * Sentinel for "default timezone"; it sits outside the -12..14 range produced by the select
     * box, so it cannot collide with a real offset.
     */
    static final int DEFAULT_TIMEZONE_ID = -127;

    /**
     * One constant per rebindable action; KeyBindingsHandler uses these values to track which
     * binding is waiting for a key press and to answer getBind.
     */
    enum KeyBindings {
        CONFIRM, IGNORE, INFO, FURIGANA, SKIP, VOCAB_AUDIO, SENTENCE_AUDIO, FONT, ARCHIVE
    }

	/**
	 * Creates the key-binding handler before the UI, because the handler builds its own window and
	 * needs none of this screen's widgets.
	 */
	SettingsScreen() {
        settingsScreen = this;
        keyBindings = new KeyBindingsHandler();
        // Scaling.none with the current window size makes one world unit equal one pixel, so every
        // width below based on getWorldWidth() is a pixel width taken when the screen is built.
        stage = new Stage(new ScalingViewport(Scaling.none, Gdx.graphics.getWidth(), Gdx.graphics.getHeight()));
        // buildUI runs here and again from show() whenever the screen is entered from anywhere
        // other than the loading screen or itself.
        buildUI();
    }

    /**
     * Creates every widget, nests them in tables, and then replaces the stage contents; each call
     * throws away the previous widgets, so values must be loaded again afterwards, as show() does.
     */
    private void buildUI() {

        // One unit of padding for the whole layout; most gaps below are whole or half multiples of
        // it.
        float space = Main.getPPUY();

        sVacationModeInfo = "If you are going to be away from Misato for a prolonged period of time, you can freeze the spaced repetition system until you deactivate the vacation mode.\n[CR]Note:[] This feature does not extend your Prime subscription.\nYour last vacation was deactivated on ";
        sVacationModeDate = "[CR]N/A[].";

        table = new VisTable();
        tblTabs = new VisTable();
        tblCurrentTab = new VisTable();
        tblAccount = new VisTable();
        tblLessons = new VisTable();
        tblReviews = new VisTable();
        tblFonts = new VisTable(false);
        tblFontsContent = new VisTable(false);
        tblFontsInstalled = new VisTable(false);
        tblFontsGetMore = new VisTable(false);
        // The label starts with the "N/A" date tail; showOnScreen replaces the tail once a last
        // vacation end date is known.
        lVacationModeInfo = new VisLabel(sVacationModeInfo + sVacationModeDate, Main.labelStyleX0p5);
        lCurrentStudyMode = new VisLabel("Current Mode: N/A", Main.labelStyleX0p5);
        lAudioReviewModeInfo = new VisLabel("", Main.labelStyleX0p5);
        lFontName = new VisLabel("N/A", Main.labelStyleX1);
        lFontSize = new VisLabel("0", Main.labelStyleX1);
        lPreview = new VisLabel("", Main.labelStyleX1p25);
        btnAccount = new VisTextButton("Account", Main.btnStyleToggleWhite);
        btnLessons = new VisTextButton("Lessons", Main.btnStyleToggleWhite);
        btnReviews = new VisTextButton("Reviews", Main.btnStyleToggleWhite);
        btnFontsInstalled = new VisTextButton("Installed", Main.btnStyleToggleWhite);
        btnFontsGetMore = new VisTextButton("Get more", Main.btnStyleToggleWhite);
        btnLogOut = new VisTextButton("Log out", Main.btnStyleX1);
        btnResetStudyMode = new VisTextButton("Switch Study Modes", Main.btnStyleX1);
        btnResetAccount = new VisTextButton("Reset Account", Main.btnStyleX1);
        btnDeleteAccount = new VisTextButton("Delete Account", Main.btnStyleX1);
        btnUpdateEmail = new VisTextButton("Update Email", Main.btnStyleX1);
        btnUpdatePw = new VisTextButton("Update Password", Main.btnStyleX1);
        // The text stays a placeholder until showOnScreen sets "Activate" or "Deactivate" from the
        // current vacation state.
        btnVacation = new VisTextButton("N/A", Main.btnStyleX1);
        btnFontRandomization = new VisTextButton("Manage Fonts", Main.btnStyleX1);
        btnRemoveFont = new VisTextButton("Remove Font", Main.btnStyleX1p25);
        // The text is left empty on purpose; updateCurrentFont sets "Download" or "Installed" for
        // each font it shows.
        btnInstallFont = new VisTextButton("", Main.btnStyleX1p25);
        btnFontLeft = new VisTextButton("←", Main.btnStyleX1p25);
        btnFontRight = new VisTextButton("→", Main.btnStyleX1p25);
        cbStudyHideKana = new VisCheckBox(" Hide Kana");
        cbStudyHideSentenceMeaning = new VisCheckBox(" Hide Context Sentence Translation");
        cbStudyAutoplayAudio = new VisCheckBox(" Autoplay Audio");
        cbStudyAutoContinue = new VisCheckBox(" Session Auto Continue");
        cbStudyFullscreen = new VisCheckBox(" Fullscreen Study");
        cbFontRandomization = new VisCheckBox(" Font Randomizer");
        cbReviewHideKana = new VisCheckBox(" Hide Kana");
        cbReviewShowKanaAfterAnswer = new VisCheckBox(" Reveal after answer");
        cbReviewAutoplayAudio = new VisCheckBox(" Autoplay Vocab Audio");
        cbReviewAutoplayAudioSentence = new VisCheckBox(" Autoplay Sentence Audio");
        cbReviewAudioStart = new VisCheckBox(" Play at start");
        cbReviewAudioAfterAlways = new VisCheckBox(" Play after answer");
        cbReviewAudioAfterIncorrect = new VisCheckBox(" Play after incorrect answer");
        cbLightningMode = new VisCheckBox(" Lightning Mode");
        cbHyperjumpMode = new VisCheckBox(" Hyperjump Mode");
        cbReviewAutoExpand = new VisCheckBox(" Auto-expand vocab details pane after wrong answer");
        cbReviewAutoContinue = new VisCheckBox(" Session Auto Continue");
        cbAndroidNotifications = new VisCheckBox(" Study Reminders (Android Only)");
        cbReviewFullscreen = new VisCheckBox(" Fullscreen Review");
        tfEmail = new TextField("", Main.tfStyleX1);
        tfNewPw = new TextField("", Main.tfStyleX1);
        tfNewPwConfirm = new TextField("", Main.tfStyleX1);
        tfStudyPlaceholder = new TextField("", Main.tfStyleX1);
        tfReviewPlaceholder = new TextField("", Main.tfStyleX1);
        listFontsInstalled = new List();
        img = new Image();
        spp = new VisScrollPane(img);
        sbTimezone = new VisSelectBox<String>();
        sbAudioMode = new VisSelectBox<String>();
        // The position in this list encodes the offset: index 0 means default, and index i means
        // UTC offset i - 13, so index 1 gives -12, index 13 gives 0 and index 27 gives +14;
        // home(), show() and refreshDailyLimitValue all depend on this order.
        sbTimezone.setItems(new String[]{"< Default Timezone >", "(UTC-12) International Date Line West", "(UTC-11) Coordinated Universal Time-11",
                "(UTC-10) Hawaii, Aleutian Islands", "(UTC-9) Alaska", "(UTC-8) Pacific Time (US & Canada)",
                "(UTC-7) Mountain Time (US & Canada)", "(UTC-6) Central Time (US & Canada), Mexico City",
                "(UTC-5) Eastern Time (US & Canada), Bogota, Lima", "(UTC-4) Atlantic Time (Canada), Caracas, Georgetown", "(UTC-3) Brasilia, Buenos Aires, Greenland",
                "(UTC-2) Coordinated Universal Time-02", "(UTC-1) Azores, Cabo Verde Islands", "(UTC+0) Dublin, London, Lisbon", "(UTC+1) Vienna, Berlin, Brussels, Madrid, Paris, Rome",
                "(UTC+2) Athens, South Africa", "(UTC+3) Baghdad, Istanbul, Moscow, St. Petersburg", "(UTC+4) Abu Dhabi, Baku, Tbilisi", "(UTC+5) Ekaterinburg, Islamabad, Karachi",
                "(UTC+6) Astana, Dhaka", "(UTC+7) Bangkok, Hanoi, Jakarta", "(UTC+8) Beijing, Singapore, Hong Kong", "(UTC+9) Tokyo, Seoul, Osaka, Sapporo",
                "(UTC+10) Eastern Australia, Guam", "(UTC+11) Magadan, Solomon Islands, New Caledonia", "(UTC+12) Aukland, Wellington, Fiji", "(UTC+13) Samoa", "(UTC+14) Kiritimati Island"});
        // Index order matters: 0, 1 and 2 are the values passed to ReviewScreen.setAudioReviewMode
        // and matched in updateAudioReviewModeInfo.
        sbAudioMode.setItems(new String[] { "Off", "Alternate", "Exclusive" });

        // Set max list entries
		sbTimezone.setMaxListCount(10);

        // Auto-expand checkbox label wrapping
        cbReviewAutoExpand.getLabelCell().width(stage.getViewport().getWorldWidth() * 0.95f);
        // The width and wrapping of this label are set only here, before the layout uses it.
        cbReviewAutoExpand.getLabel().setWrap(true);

        // Spinner
		String spinnerLabelText = "Daily Lessons Limit";
		// Starts at 10, allows 5 to 50 in steps of 5, matching the range given in lLessonsInfo1;
		// show() replaces the starting value with the stored daily limit.
		spinnerModel = new IntSpinnerModel(10, 5, 50, 5);
		Spinner spinner = new Spinner(spinnerLabelText, spinnerModel);
        spinner.getTextField().setStyle(Main.tfStyleX1);
		// The spinner's first cell holds its title label; its colour is changed through the
		// label's style object.
		VisLabel l = (VisLabel) spinner.getCells().get(0).getActor();
		l.getStyle().fontColor = Main.FONT;

        // Checkbox sizes
        float checkboxSize = Main.getPPUY();
        // Checkbox boxes are sized to one padding unit so they scale with the same unit as the
        // rest of the layout.
        cbStudyHideKana.getImageStackCell().size(checkboxSize);
        cbStudyHideSentenceMeaning.getImageStackCell().size(checkboxSize);
        cbStudyAutoplayAudio.getImageStackCell().size(checkboxSize);
        cbStudyAutoContinue.getImageStackCell().size(checkboxSize);
        cbStudyFullscreen.getImageStackCell().size(checkboxSize);
        cbFontRandomization.getImageStackCell().size(checkboxSize);
        cbReviewHideKana.getImageStackCell().size(checkboxSize);
        cbReviewShowKanaAfterAnswer.getImageStackCell().size(checkboxSize);
        cbReviewAutoplayAudio.getImageStackCell().size(checkboxSize);
        cbReviewAutoplayAudioSentence.getImageStackCell().size(checkboxSize);
        cbReviewAudioStart.getImageStackCell().size(checkboxSize);
        cbReviewAudioAfterAlways.getImageStackCell().size(checkboxSize);
        cbReviewAudioAfterIncorrect.getImageStackCell().size(checkboxSize);
        cbLightningMode.getImageStackCell().size(checkboxSize);
        cbHyperjumpMode.getImageStackCell().size(checkboxSize);
        cbReviewAutoExpand.getImageStackCell().size(checkboxSize);
        cbReviewAutoContinue.getImageStackCell().size(checkboxSize);
        cbAndroidNotifications.getImageStackCell().size(checkboxSize);
        cbReviewFullscreen.getImageStackCell().size(checkboxSize);

		// Alignment
		tfStudyPlaceholder.setAlignment(Align.center);
		tfReviewPlaceholder.setAlignment(Align.center);
        lPreview.setAlignment(Align.center);
        spinner.getTextField().setAlignment(Align.center);
        sbTimezone.setAlignment(Align.center);
        sbAudioMode.setAlignment(Align.center);

        // Disable focus border
        btnAccount.setFocusBorderEnabled(false);
        btnLessons.setFocusBorderEnabled(false);
        btnReviews.setFocusBorderEnabled(false);
        btnFontsInstalled.setFocusBorderEnabled(false);
        btnFontsGetMore.setFocusBorderEnabled(false);
        btnUpdateEmail.setFocusBorderEnabled(false);
        btnUpdatePw.setFocusBorderEnabled(false);
        btnLogOut.setFocusBorderEnabled(false);
        btnResetStudyMode.setFocusBorderEnabled(false);
        btnResetAccount.setFocusBorderEnabled(false);
        btnDeleteAccount.setFocusBorderEnabled(false);
        btnVacation.setFocusBorderEnabled(false);
        btnFontRandomization.setFocusBorderEnabled(false);
        btnRemoveFont.setFocusBorderEnabled(false);
        btnInstallFont.setFocusBorderEnabled(false);
        btnFontLeft.setFocusBorderEnabled(false);
        btnFontRight.setFocusBorderEnabled(false);
        cbStudyHideKana.setFocusBorderEnabled(false);
        cbStudyHideSentenceMeaning.setFocusBorderEnabled(false);
        cbStudyAutoplayAudio.setFocusBorderEnabled(false);
        cbStudyAutoContinue.setFocusBorderEnabled(false);
        cbStudyFullscreen.setFocusBorderEnabled(false);
        cbFontRandomization.setFocusBorderEnabled(false);
        cbReviewHideKana.setFocusBorderEnabled(false);
        cbReviewShowKanaAfterAnswer.setFocusBorderEnabled(false);
        cbReviewAutoplayAudio.setFocusBorderEnabled(false);
        cbReviewAutoplayAudioSentence.setFocusBorderEnabled(false);
        cbReviewAudioStart.setFocusBorderEnabled(false);
        cbReviewAudioAfterAlways.setFocusBorderEnabled(false);
        cbReviewAudioAfterIncorrect.setFocusBorderEnabled(false);
        cbLightningMode.setFocusBorderEnabled(false);
        cbHyperjumpMode.setFocusBorderEnabled(false);
        cbReviewAutoExpand.setFocusBorderEnabled(false);
        cbReviewAutoContinue.setFocusBorderEnabled(false);
        cbAndroidNotifications.setFocusBorderEnabled(false);
        cbReviewFullscreen.setFocusBorderEnabled(false);

        // Both new-password fields mask their input; the email field and the placeholders do not.
        tfNewPw.setPasswordMode(true);
        tfNewPwConfirm.setPasswordMode(true);
        lVacationModeInfo.setWrap(true);
        lCurrentStudyMode.setWrap(true);
        lAudioReviewModeInfo.setWrap(true);
        // The account tab starts selected, which matches showOnScreen, which also opens the
        // account tab.
        btnAccount.setChecked(true);
        // With Scaling.none the preview keeps its pixel size, so previews larger than the pane are
        // scrolled, not shrunk.
        img.setScaling(Scaling.none);

        // Backgrounds
        tblTabs.setBackground(Main.uiSkin.newDrawable("white", Main.GRAY_DARK));
        listFontsInstalled.setBackgroundColor(Main.TRANSPARENT);

        // Tab buttons are two padding units high; the bar is added at the bottom of the root
        // table.
        tblTabs.defaults().height(2 * Main.getPPUY());
        tblTabs.add(btnAccount);
        tblTabs.add(btnLessons);
        tblTabs.add(btnReviews);

        // Account buttons
        VisTable tblAccountButtons = new VisTable(false);
        // uniformX gives Reset and Delete the same width, and the Log out row spans both columns
        // above them.
        tblAccountButtons.defaults().fillX().uniformX().align(Align.center);
        tblAccountButtons.add(btnLogOut).colspan(2).padBottom(space).row();
        tblAccountButtons.add(btnResetAccount).padRight(space);
        tblAccountButtons.add(btnDeleteAccount);

        // Account tab
        VisTable tblAccountChild = new VisTable(false);
        // Content is anchored to the top left so short tabs do not float in the middle of the
        // scroll pane.
        tblAccountChild.align(Align.topLeft);
        tblAccountChild.defaults().align(Align.left);
        tblAccountChild.add(new VisLabel("Email", Main.labelStyleX1)).row();
        tblAccountChild.add(tfEmail).expandX().fillX().padBottom(space).row();
        tblAccountChild.add(btnUpdateEmail).row();
        tblAccountChild.addSeparator().padTop(space).padBottom(space * 0.5f);
        tblAccountChild.add(new VisLabel("New Password", Main.labelStyleX1)).row();
        tblAccountChild.add(tfNewPw).expandX().fillX().padBottom(space).row();
        tblAccountChild.add(new VisLabel("Confirm New Password", Main.labelStyleX1)).row();
        tblAccountChild.add(tfNewPwConfirm).expandX().fillX().padBottom(space).row();
        tblAccountChild.add(btnUpdatePw).row();
        tblAccountChild.addSeparator().padTop(space).padBottom(space * 0.5f);
        tblAccountChild.add(new VisLabel("Vacation Mode", Main.labelStyleX1)).row();
        // Wrapping labels get an explicit width of 95% of the world width; without it they would
        // collapse to a narrow column.
        tblAccountChild.add(lVacationModeInfo).width(stage.getViewport().getWorldWidth() * 0.95f).padTop(space * 0.5f).padBottom(space).row();
        tblAccountChild.add(btnVacation).row();
        tblAccountChild.addSeparator().padTop(space).padBottom(space);
        tblAccountChild.add(tblAccountButtons).expandX().fillX().row();

		//noinspection Duplicates
		VisScrollPane spAccount = new VisScrollPane(tblAccountChild);
		// Horizontal scrolling is off, so wide content is clipped instead of scrolled sideways;
		// only vertical scrolling remains.
		spAccount.setScrollingDisabled(true, false);
		spAccount.setFadeScrollBars(false);
		tblAccount.align(Align.topLeft);
		tblAccount.defaults().align(Align.left);
		tblAccount.add(new VisLabel("Account Settings", Main.labelStyleX2)).row();
		// The scroll pane gets the same 95% width as the wrapped labels inside it, so those labels
		// fit without a horizontal overflow.
		tblAccount.add(spAccount).width(stage.getViewport().getWorldWidth() * 0.95f).padBottom(space);

        // Lessons tab
		//noinspection Duplicates
		VisTable tblLessonsChild1 = new VisTable(false);
		tblLessonsChild1.add(new VisLabel("Placeholder", Main.labelStyleX1)).padRight(10);
		tblLessonsChild1.add(tfStudyPlaceholder);
		// Never added to the stage; it is only measured, so the spinner row can be 1.5 times the
		// width of its own title text.
		VisLabel dummy = new VisLabel(spinnerLabelText);
		VisLabel lLessonsInfo1 = new VisLabel("The maximum number of new words you can learn per day. Choose any value between 5 and 50.", Main.labelStyleX0p5);
		VisLabel lLessonsInfo2 = new VisLabel("Furigana or the English context sentence will be replaced by the text in the 'Placeholder' field. Leave it empty if you don't want anything shown.", Main.labelStyleX0p5);
		VisLabel lLessonsInfo5 = new VisLabel("Changing your Study Mode does not affect your daily lesson limit or overall progress. You can switch between modes anytime and as often as you like.", Main.labelStyleX0p5);

		lLessonsInfo1.setWrap(true);
		lLessonsInfo2.setWrap(true);
		lLessonsInfo5.setWrap(true);

		//noinspection Duplicates
		VisTable tblLessonsContainer = new VisTable(false);
		tblLessonsContainer.align(Align.topLeft);
		tblLessonsContainer.defaults().align(Align.left);
		// The spinner row is one padding unit high and 1.5 times the width of its title, measured
		// with the dummy label.
		tblLessonsContainer.add(spinner).width(dummy.getWidth() * 1.5f).height(space).padBottom(space * 0.5f).row();
        tblLessonsContainer.add(lLessonsInfo1).width(stage.getViewport().getWorldWidth() * 0.95f).padBottom(space * 0.5f).row();
        tblLessonsContainer.add(sbTimezone).width(stage.getViewport().getWorldWidth() * 0.95f).padBottom(space).row();
        tblLessonsContainer.addSeparator().padTop(space * 0.5f).padBottom(space * 0.5f);
        tblLessonsContainer.add(cbStudyFullscreen).row();
		tblLessonsContainer.addSeparator().padTop(space * 0.5f).padBottom(space * 0.5f);
		tblLessonsContainer.add(cbStudyAutoContinue).row();
		tblLessonsContainer.addSeparator().padTop(space * 0.5f).padBottom(space * 0.5f);
		tblLessonsContainer.add(cbStudyAutoplayAudio).row();
		tblLessonsContainer.addSeparator().padTop(space * 0.5f).padBottom(space * 0.5f);
		// Hide Kana and Hide Sentence Meaning share one section with the placeholder field,
		// because the placeholder text replaces what those options hide.
		tblLessonsContainer.add(cbStudyHideKana).padBottom(space * 0.5f).row();
        tblLessonsContainer.add(cbStudyHideSentenceMeaning).padBottom(space * 0.5f).row();
		tblLessonsContainer.add(tblLessonsChild1).row();
		// The explanation of the placeholder follows directly under the field it describes.
		tblLessonsContainer.add(lLessonsInfo2).width(stage.getViewport().getWorldWidth() * 0.95f).padTop(space * 0.5f).row();
		tblLessonsContainer.addSeparator().padTop(space * 0.5f).padBottom(space * 0.5f);
		tblLessonsContainer.add(new VisLabel("Study Mode", Main.labelStyleX1)).padBottom(space * 0.5f).row();
		tblLessonsContainer.add(lLessonsInfo5).width(stage.getViewport().getWorldWidth() * 0.95f).row();
		// lCurrentStudyMode is filled in by show() from StudyScreen's current mode.
		tblLessonsContainer.add(lCurrentStudyMode).width(stage.getViewport().getWorldWidth() * 0.95f).padBottom(space).row();
		tblLessonsContainer.add(btnResetStudyMode).padBottom(space).row();

		//noinspection Duplicates
		VisScrollPane spLessons = new VisScrollPane(tblLessonsContainer);
		spLessons.setScrollingDisabled(true, false);
		spLessons.setFadeScrollBars(false);
		tblLessons.align(Align.topLeft);
		tblLessons.defaults().align(Align.left);
        tblLessons.add(new VisLabel("Study Settings", Main.labelStyleX2)).padBottom(space * 0.5f).row();
		// The lessons page repeats the account tab's layout: a heading, then a scroll pane at 95%
		// width.
		tblLessons.add(spLessons).width(stage.getViewport().getWorldWidth() * 0.95f).padBottom(space);

        // Reviews tab
        //noinspection Duplicates
        VisTable tblReviewsChild1 = new VisTable();
        tblReviewsChild1.add(new VisLabel("Placeholder", Main.labelStyleX1)).padRight(10);
        tblReviewsChild1.add(tfReviewPlaceholder);
        VisLabel lReviewsInfo1 = new VisLabel("Furigana will be replaced by the text in the 'Placeholder' field. Leave it empty if you don't want anything shown.", Main.labelStyleX0p5);
        VisLabel lReviewsInfo3 = new VisLabel("Automatically move to the next review item after a correct answer.", Main.labelStyleX0p5);
        VisLabel lReviewsInfo4 = new VisLabel("Your input is checked as you type. If it matches the expected answer, it's submitted automatically.", Main.labelStyleX0p5);
        VisLabel lReviewsInfo5 = new VisLabel("You'll receive a phone notification whenever new reviews become available.", Main.labelStyleX0p5);

        lReviewsInfo1.setWrap(true);
        lReviewsInfo3.setWrap(true);
        lReviewsInfo4.setWrap(true);
        lReviewsInfo5.setWrap(true);

        //noinspection Duplicates
        VisTable tblReviewsContainer = new VisTable(false);
        tblReviewsContainer.align(Align.topLeft);
		tblReviewsContainer.defaults().align(Align.left);

        // The Manage Fonts button sits right under the font randomizer checkbox; showOnScreen and
        // the checkbox's click listener enable it only while randomizing is on.
        tblReviewsContainer.add(cbFontRandomization).padBottom(space * 0.5f).row();
		tblReviewsContainer.add(btnFontRandomization).row();
		tblReviewsContainer.addSeparator().padTop(space * 0.5f).padBottom(space * 0.5f);
		tblReviewsContainer.add(cbLightningMode).row();
		tblReviewsContainer.add(lReviewsInfo3).width(stage.getViewport().getWorldWidth() * 0.95f).padTop(space * 0.25f).row();
		tblReviewsContainer.addSeparator().padTop(space * 0.5f).padBottom(space * 0.5f);
		tblReviewsContainer.add(cbHyperjumpMode).row();
        tblReviewsContainer.add(lReviewsInfo4).width(stage.getViewport().getWorldWidth() * 0.95f).padTop(space * 0.25f).row();
        tblReviewsContainer.addSeparator().padTop(space * 0.5f).padBottom(space * 0.5f);
        tblReviewsContainer.add(cbReviewFullscreen).row();
        tblReviewsContainer.addSeparator().padTop(space * 0.5f).padBottom(space * 0.5f);
        tblReviewsContainer.add(cbReviewAutoExpand).row();
        tblReviewsContainer.addSeparator().padTop(space * 0.5f).padBottom(space * 0.5f);
        tblReviewsContainer.add(cbReviewAutoContinue).row();
        tblReviewsContainer.addSeparator().padTop(space * 0.5f).padBottom(space * 0.5f);
        tblReviewsContainer.add(cbReviewAutoplayAudio).row();
        tblReviewsContainer.add(cbReviewAutoplayAudioSentence).padBottom(space * 0.5f).row();
        // The three audio timing options are indented by one unit to show that they depend on the
        // autoplay checkbox, whose listener enables and disables them.
        tblReviewsContainer.add(cbReviewAudioStart).padLeft(space).padBottom(space * 0.5f).row();
        tblReviewsContainer.add(cbReviewAudioAfterAlways).padLeft(space).row();
        tblReviewsContainer.add(cbReviewAudioAfterIncorrect).padLeft(space).row();
        tblReviewsContainer.addSeparator().padTop(space * 0.5f).padBottom(space * 0.5f);
        tblReviewsContainer.add(cbReviewHideKana).padBottom(space * 0.5f).row();
        // Indented under Hide Kana because its listener enables this option only while Hide Kana
        // is checked.
        tblReviewsContainer.add(cbReviewShowKanaAfterAnswer).padLeft(space).padBottom(space).row();
        tblReviewsContainer.add(tblReviewsChild1).row();
        tblReviewsContainer.add(lReviewsInfo1).width(stage.getViewport().getWorldWidth() * 0.95f).padTop(space * 0.5f).row();
		tblReviewsContainer.addSeparator().padTop(space * 0.5f).padBottom(space * 0.5f);
		tblReviewsContainer.add(cbAndroidNotifications).row();
        tblReviewsContainer.add(lReviewsInfo5).width(stage.getViewport().getWorldWidth() * 0.95f).padTop(space * 0.25f).row();
        tblReviewsContainer.addSeparator().padTop(space * 0.5f).padBottom(space * 0.5f);
        tblReviewsContainer.add(new VisLabel("Audio Review Mode", Main.labelStyleX1)).padBottom(space * 0.5f).row();
        tblReviewsContainer.add(new VisLabel("Only applies to JP → EN.", Main.labelStyleX0p5)).row();
        // The text of this label follows the audio mode selection through
        // updateAudioReviewModeInfo.
        tblReviewsContainer.add(lAudioReviewModeInfo).width(stage.getViewport().getWorldWidth() * 0.95f).padBottom(space).row();
        tblReviewsContainer.add(sbAudioMode).row();

        //noinspection Duplicates
        VisScrollPane spReviews = new VisScrollPane(tblReviewsContainer);
        spReviews.setScrollingDisabled(true, false);
        spReviews.setFadeScrollBars(false);
        tblReviews.align(Align.topLeft);
        tblReviews.defaults().align(Align.left);
        tblReviews.add(new VisLabel("Review Settings", Main.labelStyleX2)).padBottom(space * 0.5f).row();
        tblReviews.add(spReviews).width(stage.getViewport().getWorldWidth() * 0.95f).padBottom(Main.getPPUY());

        // Fonts
        VisTable tblTabsFonts = new VisTable();
        VisTable tblFontGetMoreHeader = new VisTable(false);
        VisTable tblFontGetMoreFooter = new VisTable(false);
        tblTabsFonts.setBackground(Main.uiSkin.newDrawable("white", Main.GRAY_DARK));
        // uniformX with fillX splits the font tab bar into two equal halves.
        tblTabsFonts.defaults().height(space * 1.5f).uniformX().fillX();
        tblTabsFonts.add(btnFontsInstalled);
        tblTabsFonts.add(btnFontsGetMore);
        // The installed list takes all free space above the Remove button.
        tblFontsInstalled.add(listFontsInstalled).expand().fill().align(Align.top).padTop(space * 0.5f).padBottom(space * 0.5f).row();
        tblFontsInstalled.add(btnRemoveFont).padBottom(space * 0.5f).row();
        tblFontGetMoreHeader.add(lFontName);
        // The header reads as name, then size in MB in brackets; lFontName and lFontSize are
        // filled by updateCurrentFont.
        tblFontGetMoreHeader.add(" [");
        tblFontGetMoreHeader.add(lFontSize);
        tblFontGetMoreHeader.add(" MB]");
        tblFontGetMoreFooter.add(btnFontLeft).padRight(space);
        tblFontGetMoreFooter.add(btnInstallFont).padRight(space);
        tblFontGetMoreFooter.add(btnFontRight);
        tblFontsGetMore.defaults().expandX().fillX();
        tblFontsGetMore.add(tblFontGetMoreHeader).padTop(space * 0.5f).padBottom(space * 0.5f).row();
        tblFontsGetMore.add(tblFontGetMoreFooter).padBottom(space * 0.5f).row();
        // This cell holds either spp or lPreview; updateCurrentFont looks the cell up by whichever
        // actor is in it now.
        tblFontsGetMore.add(spp).expandY().fillY().row();
        tblFontsContent.setBackground(Main.uiSkin.newDrawable("white", Main.UI_BG_LIGHTER));
        // The Installed page is the default content; the Manage Fonts button resets to it each
        // time the font manager opens.
        tblFontsContent.add(tblFontsInstalled).expand().fill();
        tblFonts.align(Align.topLeft);
        tblFonts.defaults().align(Align.left);
        tblFonts.add(tblTabsFonts).width(stage.getViewport().getWorldWidth() * 0.95f).row();
        tblFonts.add(tblFontsContent).width(stage.getViewport().getWorldWidth() * 0.95f).expandY().fillY().padBottom(Main.getPPUY()).row();

		// Assemble
		TopMenu topMenu = new TopMenu(false) {
			@Override
			public void homeButton() {
				SettingsScreen.this.home();
			}
		};

		//noinspection Duplicates
		table.setFillParent(true);
		table.align(Align.top);
		table.add(topMenu.getTable()).width(stage.getViewport().getWorldWidth()).row();
		// The middle cell expands, so the tab bar is pushed to the bottom of the screen.
		table.add(tblCurrentTab).width(stage.getViewport().getWorldWidth() * 0.95f).fill().expand().padTop(Main.getPPUY()).row();
		table.add(tblTabs).width(stage.getViewport().getWorldWidth()).row();

		// Set everything up
		stage.clear();
		// Listeners are attached after the clear and before the root table is added; the stage key
		// listener added in setActorListeners would be lost if the clear came after it.
		setActorListeners();
		stage.addActor(table);
	}

    /**
     * Saves the values that are not written through and returns to the parent screen. Example: a
     * placeholder of "  abcdefg " is trimmed to "abcdefg" and cut to "abcde".
     */
    private void home() {
        String studyPlaceholder = tfStudyPlaceholder.getText().trim();
        String reviewPlaceholder = tfReviewPlaceholder.getText().trim();
        if (studyPlaceholder.length() > 5) studyPlaceholder = studyPlaceholder.substring(0, 5);
        if (reviewPlaceholder.length() > 5) reviewPlaceholder = reviewPlaceholder.substring(0, 5);
        StudyScreen.setPlaceholder(studyPlaceholder);
        ReviewScreen.setPlaceholder(reviewPlaceholder);
        // Resets the checkbox to ReviewScreen's stored value, so the checkbox shows that value
        // when the screen is opened again.
        cbFontRandomization.setChecked(ReviewScreen.getRandomizeFont());
        // parentScreen is cleared only after the switch, so the next showOnScreen records a new
        // caller.
        Main.setNewScreen(parentScreen);
        parentScreen = null;
        // The limit comes from the spinner model, which already keeps the value in its 5 to 50
        // range.
        int newDailyLimit = spinnerModel.getValue();
        int currentDailyLimit = StudyScreen.getDailyLimit();
        int newTimezone = sbTimezone.getSelectedIndex();
        // Turns the select box index into an offset: index 0 gives DEFAULT_TIMEZONE_ID, and index
        // 22 ("UTC+9") gives 22 - 13 = 9.
        newTimezone = (newTimezone == 0 ? DEFAULT_TIMEZONE_ID : newTimezone - 13);
        // The limit and timezone are sent only when one of them differs from the current values;
        // otherwise only updateSettings is called.
        if (newDailyLimit != currentDailyLimit || newTimezone != timezone) RestClient.updateStudyLimitAndTimezone(newDailyLimit, newTimezone);
        RestClient.updateSettings();
    }

    /**
     * Shows fonts[getMoreFontsIndex] on the "Get more" page: name, size, install button state and
     * preview image. The preview is loaded from a temp file or downloaded when that file is
     * missing. Requires fonts to be set and non-empty.
     */
    private void updateCurrentFont() {
        // The index is captured so a download that finishes after the user has moved to another
        // font does not overwrite the newer preview.
        final int curIndex = getMoreFontsIndex;
        lPreview.setText("Loading preview...");
        // The old preview texture is disposed before its drawable is dropped; a libGDX Texture
        // holds GPU memory that is freed only by dispose.
        if (img.getDrawable() != null) ((SpriteDrawable) img.getDrawable()).getSprite().getTexture().dispose();
        img.setDrawable(null);
        // While loading, the cell shows the "Loading preview..." label instead of the scroll pane.
        if (spp.hasParent()) {
            tblFontsGetMore.getCell(spp).setActor(lPreview);
        }
        lFontName.setText(fonts[getMoreFontsIndex].name);
        lFontName.pack();
        // getSizeInMB rounds to two decimals, so a size of 1234567 bytes shows as 1.23.
        lFontSize.setText(fonts[getMoreFontsIndex].getSizeInMB() + "");
        lFontSize.pack();
        // The preview file name is the font file name with its suffix swapped for .png, for
        // example "Foo.ttf" becomes "Foo.png"; this throws if the file name has no dot.
        final String fileNameImg = fonts[getMoreFontsIndex].getFilenameWithoutSuffix() + ".png";
        final FileHandle fh = FileManager.getTempFile(fileNameImg);

        // The font counts as installed when its file name is one of the list entries;
        // contains(..., false) compares with equals, not identity.
        if(listFontsInstalled.getItems().contains(fonts[getMoreFontsIndex].fileName, false)) {
            btnInstallFont.setText("Installed");
            btnInstallFont.setDisabled(true);
        } else {
            btnInstallFont.setText("Download");
            btnInstallFont.setDisabled(false);
        }

        // With no cached preview, the preview is fetched from the fonts host into the temp file;
        // both callbacks do nothing if the index has changed in the meantime.
        if (!fh.exists()) {
            new DownloadManager(RestClient.getFontsHost() + fileNameImg, fh) {
                @Override
                void success() {
                    if (curIndex == getMoreFontsIndex) {
                        img.setDrawable(new SpriteDrawable(new Sprite(new Texture(fh))));
                        // The scroll pane goes back into the cell only if the label is still
                        // there, since getCell(lPreview) finds the cell by its current actor.
                        if (!spp.hasParent()) {
                            tblFontsGetMore.getCell(lPreview).setActor(spp);
                        }
                        // The scroll position is set on a later frame, after layout has sized the
                        // pane; 0.5 centres the preview horizontally and 0 shows its top.
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                spp.setScrollPercentX(.5f);
                                spp.setScrollPercentY(0.0f);
                                spp.updateVisualScroll();
                            }
                        });
                    }
                }
                @Override
                void failed() {
                    if (curIndex == getMoreFontsIndex) {
                        // The label stays in the cell, so a failed download leaves a message
                        // instead of an empty pane.
                        lPreview.setText("No preview available.");
                    }
                }
            }.download(true);
        } else {
            // A cached preview is shown right away, with no download.
            img.setDrawable(new SpriteDrawable(new Sprite(new Texture(fh))));
            tblFontsGetMore.getCell(lPreview).setActor(spp);
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    spp.setScrollPercentX(.5f);
                    spp.setScrollPercentY(0.0f);
                    spp.updateVisualScroll();
                }
            });
        }
    }

	/**
	 * Makes this stage receive input, rebuilds the UI when entered from a screen other than the
	 * loading screen or itself, and loads every stored value into the widgets.
	 */
	@Override
	public void show() {
		Gdx.input.setInputProcessor(stage);
        Main.setCurrentStage(stage);

		// Refresh UI
		if (Main.getPreviousScreen() != LoadingScreen.loadingScreen && Main.getPreviousScreen() != settingsScreen) {
            buildUI();

            // Hint
            Hints.showSettingsHint(stage);
        }

        // Set values
        tfEmail.setText(Main.getUserEmail());
        tfStudyPlaceholder.setText(StudyScreen.getPlaceholder());
        tfReviewPlaceholder.setText(ReviewScreen.getPlaceholder());
        // The password fields are always emptied, so an earlier entry is never shown again.
        tfNewPw.clearText();
        tfNewPwConfirm.clearText();
        cbStudyHideKana.setChecked(StudyScreen.getHideKana());
        cbStudyHideSentenceMeaning.setChecked(StudyScreen.getHideSentenceMeaning());
        cbStudyAutoplayAudio.setChecked(StudyScreen.getAutoplayAudio());
        cbStudyAutoContinue.setChecked(StudyScreen.getStudySessionAutoContinue());
        cbStudyFullscreen.setChecked(StudyScreen.getStudyFullscreen());
        cbReviewHideKana.setChecked(ReviewScreen.getHideKana());
        cbReviewShowKanaAfterAnswer.setChecked(ReviewScreen.getShowKanaAfterAnswer());
        // Set by hand because a ChangeEvent fires only on a real change; on a fresh build the
        // checkbox starts unchecked, so setChecked(false) fires nothing and the dependent option
        // would stay enabled.
        cbReviewShowKanaAfterAnswer.setDisabled(!cbReviewHideKana.isChecked());
        cbReviewAutoplayAudio.setChecked(ReviewScreen.getAutoplayAudio());
        cbReviewAutoplayAudioSentence.setChecked(ReviewScreen.getAutoplayAudioSentence());
        cbReviewAudioStart.setChecked(ReviewScreen.getPlayAudioAtStart());
        cbReviewAudioAfterAlways.setChecked(ReviewScreen.getPlayAudioAtEnd());
        cbReviewAudioAfterIncorrect.setChecked(ReviewScreen.getPlayAudioOnWrongAnswer());
        // Only disables; fresh widgets start enabled, and the autoplay listener re-enables them if
        // the box becomes checked.
        if (!cbReviewAutoplayAudio.isChecked()) {
            cbReviewAutoplayAudioSentence.setDisabled(true);
            cbReviewAudioStart.setDisabled(true);
            cbReviewAudioAfterAlways.setDisabled(true);
            cbReviewAudioAfterIncorrect.setDisabled(true);
        }
        cbLightningMode.setChecked(ReviewScreen.getLightningMode());
        cbHyperjumpMode.setChecked(ReviewScreen.getHyperjumpMode());
        cbReviewAutoExpand.setChecked(ReviewScreen.getAutoExpandDetailsAfterWrongAnswer());
        cbReviewAutoContinue.setChecked(ReviewScreen.getReviewSessionAutoContinue());
        cbAndroidNotifications.setChecked(Main.getAndroidNotifications());
        cbReviewFullscreen.setChecked(ReviewScreen.getReviewFullscreen());
        lCurrentStudyMode.setText("[CR]Current Mode:[] " + StudyScreen.getStudyMode().sStudyMode);
        // Setting the selection fires the select box's change listener, but the info text is
        // refreshed here as well, which also covers the case of no change.
        sbAudioMode.setSelectedIndex(ReviewScreen.getAudioReviewMode());
        updateAudioReviewModeInfo();
        spinnerModel.setValue(StudyScreen.getDailyLimit());
        // The reverse of the mapping in home(): offset 9 selects index 22, and DEFAULT_TIMEZONE_ID
        // selects index 0.
        sbTimezone.setSelectedIndex(timezone == DEFAULT_TIMEZONE_ID ? 0 : timezone + 13);
    }

	@Override
	public void render(float delta) {
		Gdx.gl.glClearColor(Main.UI_BG.r, Main.UI_BG.g, Main.UI_BG.b, Main.UI_BG.a);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		stage.act(delta);
		stage.draw();
	}

	@Override
	public void resize(int width, int height) {
		// Passing true centres the camera; the world size is kept, so the pixel widths taken in
		// buildUI stay as they were.
		stage.getViewport().update(width, height, true);
	}

    @Override
	public void pause() {}

    @Override
	public void resume() {}

    @Override
	public void hide() {}

    @Override
	public void dispose() {}

    /**
     * Pushes the current daily limit and stored timezone into the widgets of the shared instance,
     * using the same index mapping as show().
     */
    static void refreshDailyLimitValue() {
		settingsScreen.spinnerModel.setValue(StudyScreen.getDailyLimit());
        settingsScreen.sbTimezone.setSelectedIndex(settingsScreen.timezone == DEFAULT_TIMEZONE_ID ? 0 : settingsScreen.timezone + 13);
	}

	/**
	 * Opens settings on the account tab from any screen. The caller is remembered as the return
	 * target, the vacation text and button are set from Main, and the font randomizer controls are
	 * synced with ReviewScreen.
	 */
	static void showOnScreen() {
	    // Only the first caller is kept, so a later call while settings is already open does not
	    // replace the screen to return to.
	    if (settingsScreen.parentScreen == null) {
            settingsScreen.parentScreen = Main.getCurrentScreen();
        }
		Main.setNewScreen(settingsScreen);
        // With no recorded vacation end the date tail keeps its "N/A" text; otherwise the date is
        // written as month name, two-digit day and four-digit year, in English.
        if(Main.getLastVacationEnded() != null) {
            settingsScreen.sVacationModeDate = "[CR]" + new SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH).format(Main.getLastVacationEnded().getTime()) + "[].";
            settingsScreen.lVacationModeInfo.setText(settingsScreen.sVacationModeInfo + settingsScreen.sVacationModeDate);
        }
        // The button text follows the current state; a click sends the opposite state through
        // RestClient.updateVacationMode.
        settingsScreen.btnVacation.setText(Main.isVacationModeActivated() ? "Deactivate Vacation Mode" : "Activate Vacation Mode");
        settingsScreen.cbFontRandomization.setChecked(ReviewScreen.getRandomizeFont());
        // Manage Fonts is usable only while font randomizing is on; the checkbox's click listener
        // keeps the two in step afterwards.
        settingsScreen.btnFontRandomization.setDisabled(!settingsScreen.cbFontRandomization.isChecked());

		// Show account tab
		settingsScreen.btnAccount.setChecked(true);
		settingsScreen.btnLessons.setChecked(false);
		settingsScreen.btnReviews.setChecked(false);
		settingsScreen.tblCurrentTab.clearChildren();
        settingsScreen.tblCurrentTab.add(settingsScreen.tblAccount).expand().fill();
    }

    /**
     * Gives other screens the handler held by the shared instance; it works only after the
     * constructor has run.
     */
    static KeyBindingsHandler getKeyBindingsHandler() {
        return settingsScreen.keyBindings;
    }

    /**
     * Stores an offset in hours or DEFAULT_TIMEZONE_ID; the select box reflects it on the next
     * show() or refreshDailyLimitValue.
     */
    static void setTimezone(int timezone) {
        settingsScreen.timezone = timezone;
    }

    /**
     * Replaces the list of fonts that can be installed and shows the first one, so the array must
     * hold at least one font.
     */
    static void setInstallableFontsList(Font[] fonts) {
        settingsScreen.fonts = fonts;
        settingsScreen.getMoreFontsIndex = 0;
        settingsScreen.updateCurrentFont();
    }

    /**
     * Describes the selected audio mode; an index outside 0 to 2, such as -1 with nothing
     * selected, leaves the previous text.
     */
    private void updateAudioReviewModeInfo() {
        switch (sbAudioMode.getSelectedIndex()) {
            case 0:
                lAudioReviewModeInfo.setText("[CR]Off:[] No audio reviews.");
                break;
            case 1:
                lAudioReviewModeInfo.setText("[CR]Alternate:[] Switch between regular and audio reviews randomly.");
                break;
            case 2:
                lAudioReviewModeInfo.setText("[CR]Exclusive:[] Audio reviews only.");
                break;
        }
    }

    /**
     * Loads the installed font files into the list, leaving no selection and the Remove button
     * disabled until the user picks an entry.
     */
    private void updateInstalledFontsList() {
        Array<String> arInstalledFonts = FileManager.getFontFiles();
        if (!arInstalledFonts.isEmpty()) {
            // With no font files, one line of text takes the place of the list; no file has that
            // name, so it cannot be installed-matched or, unless such a file exists, removed.
            listFontsInstalled.setItems(arInstalledFonts.toArray(String.class));
        } else {
            listFontsInstalled.setItems(new String[]{"No fonts installed. Click on 'Get more'."});
        }
        // Index -1 clears the selection, which is why Remove starts disabled.
        listFontsInstalled.setSelectedIndex(-1);
        btnRemoveFont.setDisabled(true);
    }

	/**
	 * Attaches every listener of the freshly built widgets; called from buildUI after the stage is
	 * cleared.
	 */
	private void setActorListeners() {
        // Escape and Back leave the screen through home(), or go from the font manager back to the
        // review tab.
        stage.addListener(new ClickListener() {
            @Override
            public boolean keyUp(InputEvent event, int keycode) {
                if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK) {
                    // tblFonts has a parent only while the font manager is in the tab slot.
                    if (tblFonts.hasParent()) {
                        simulateClick(btnReviews);
                    } else {
                        home();
                    }
                }
                // Returning true marks every key release as handled, not only Escape and Back.
                return true;
            }
        });
        listFontsInstalled.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // Remove is enabled only when a file exists for the selected entry.
                if (FileManager.getFontFile(listFontsInstalled.getSelected()).exists()) {
                    btnRemoveFont.setDisabled(false);
                } else {
                    btnRemoveFont.setDisabled(true);
                }
            }
        });
		// The tab buttons are toggle buttons that have flipped their own state by the time this
		// listener runs (Button adds its listener first). A click on the active tab unchecks it,
		// leaving none checked, so it is checked again; any other click unchecks the other tabs
		// and shows this tab.
		btnAccount.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// Example: with Account active, clicking it again unchecks it, all three are off,
				// and Account is checked again with no change of content.
				if (!btnAccount.isChecked() && !btnLessons.isChecked() && !btnReviews.isChecked()) btnAccount.setChecked(true);
				else {
					btnLessons.setChecked(false);
					btnReviews.setChecked(false);
					tblCurrentTab.clearChildren();
                    tblCurrentTab.add(tblAccount).expand().fill();
				}
			}
		});
		btnLessons.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				if (!btnAccount.isChecked() && !btnLessons.isChecked() && !btnReviews.isChecked()) btnLessons.setChecked(true);
				else {
					btnAccount.setChecked(false);
					btnReviews.setChecked(false);
					tblCurrentTab.clearChildren();
                    tblCurrentTab.add(tblLessons).expand().fill();
				}
			}
		});
		btnReviews.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
                if (!btnAccount.isChecked() && !btnLessons.isChecked() && !btnReviews.isChecked()) btnReviews.setChecked(true);
                else {
					btnAccount.setChecked(false);
					btnLessons.setChecked(false);
					tblCurrentTab.clearChildren();
                    tblCurrentTab.add(tblReviews).expand().fill();
				}
			}
		});
		// Only a changed, trimmed email starts the update, and only after the typed password's
		// hash matches the stored hash.
		btnUpdateEmail.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				final String newEmail = tfEmail.getText().trim();
				final String currentEmail = Main.getUserEmail();
				if (!currentEmail.equals(newEmail)) {
					Dialogs.showInputDialog(stage, "Update Email", "Password", -1, true, false, new Dialogs.InputAdapter() {
						@Override
						public void finished(String input) {
							// The typed password is hashed the same way as the stored one, so the
							// two are compared as hashes.
							input = Main.generatePasswordHash(input);
							if(input.equals(Main.getUserPassword())) {
								RestClient.updateEmail(currentEmail, newEmail);
							} else {
								Dialogs.showErrorDialog(stage, "Password incorrect.");
							}
						}
					});
				}
			}
		});
		// Checks in order: both fields filled, fields equal, LoginScreen's requirements met; only
		// then is the current password asked for, and the new one is sent as a hash.
		btnUpdatePw.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				String newPw = tfNewPw.getText();
				String newPwConfirm = tfNewPwConfirm.getText();
				// With either field empty nothing happens, and no message is shown.
				if (!newPw.equals("") && !newPwConfirm.equals("")) {
					if (newPw.equals(newPwConfirm)) {
						if (LoginScreen.passwordRequirementsFulfilled(newPw)) {
							Dialogs.showInputDialog(stage, "Update Password", "Current Password", -1, true, false, new Dialogs.InputAdapter() {
								@Override
								public void finished(String input) {
									input = Main.generatePasswordHash(input);
									if(input.equals(Main.getUserPassword())) {
										String newPwHash = Main.generatePasswordHash(newPw);
										RestClient.updatePassword(newPwHash);
									} else {
										Dialogs.showErrorDialog(stage, "Password incorrect.");
									}
								}
							});
						} else {
							// Both fields are cleared whenever a check fails, so the user types
							// both again.
							tfNewPw.clearText();
							tfNewPwConfirm.clearText();
							Dialogs.showOKDialog(stage, "Password requirements", "6-32 characters\nAt least 1 letter\nAt least 1 number");
						}
					} else {
						tfNewPw.clearText();
						tfNewPwConfirm.clearText();
                        Dialogs.showErrorDialog(stage, "Passwords do not match.");
					}
				}
			}
		});
		btnLogOut.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
				// LoginScreen handles logging out; this stage is passed so it can show dialogs
				// here.
				LoginScreen.logOut(stage);
			}
		});
		btnResetStudyMode.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
                // Asks once for confirmation; no password is needed to switch study mode.
                Dialogs.showConfirmDialog(stage, "Study Mode Selection", "Switch to another Study Mode right now?", new Dialogs.ConfirmAdapter() {
                    @Override
                    public void yes() {
                        RestClient.resetStudyMode();
                    }
                });
			}
		});
		btnResetAccount.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
                // Two steps: a confirm dialog, then a password prompt whose hash must match before
                // the reset is sent.
                Dialogs.showConfirmDialog(stage, "Careful", "All your progress will be wiped and you will have to start from scratch.\nAre you sure you want to reset your account?", new Dialogs.ConfirmAdapter() {
                    @Override
                    public void yes() {
                        Dialogs.showInputDialog(stage, "Reset Account", "Password", -1, true, false, new Dialogs.InputAdapter() {
                            @Override
                            public void finished(String input) {
                                input = Main.generatePasswordHash(input);
                                if(input.equals(Main.getUserPassword())) {
                                    RestClient.resetAccount();
                                } else {
                                    Dialogs.showErrorDialog(stage, "Password incorrect.");
                                }
                            }
                        });
                    }
                });
			}
		});
		btnDeleteAccount.addListener(new ClickListener() {
			@Override
			public void clicked(InputEvent event, float x, float y) {
                // Same two steps as Reset Account, ending in RestClient.deleteAccount.
                Dialogs.showConfirmDialog(stage, "Caution", "Deleted accounts cannot be recovered!\n\nIf you're experiencing technical issues, you can always get in touch with the support:\n[CR]support@vocab-trainer.example[]\n\nAre you sure you want to [CR]permanently[] delete your account?", new Dialogs.ConfirmAdapter() {
                    @Override
                    public void yes() {
                        Dialogs.showInputDialog(stage, "Delete Account", "Password", -1, true, false, new Dialogs.InputAdapter() {
                            @Override
                            public void finished(String input) {
                                input = Main.generatePasswordHash(input);
                                if(input.equals(Main.getUserPassword())) {
                                    RestClient.deleteAccount();
                                } else {
                                    Dialogs.showErrorDialog(stage, "Password incorrect.");
                                }
                            }
                        });
                    }
                });
			}
		});
        btnVacation.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Sends the opposite of the current state; the button text is updated only in
                // showOnScreen.
                RestClient.updateVacationMode(!Main.isVacationModeActivated());
            }
        });
        btnFontRandomization.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Disabling a button does not stop this listener from being called, so the
                // disabled state is checked here.
                if (!btnFontRandomization.isDisabled()) {
                    // All three tabs are unchecked while the font manager is shown; the Escape
                    // handler and the review tab's listener bring the review tab back.
                    btnAccount.setChecked(false);
                    btnLessons.setChecked(false);
                    btnReviews.setChecked(false);
                    // The font manager always opens on the Installed page with a freshly read
                    // list.
                    tblFontsContent.clearChildren();
                    tblFontsContent.add(tblFontsInstalled).expand().fill();
                    tblCurrentTab.clearChildren();
                    tblCurrentTab.add(tblFonts).expand().fill();
                    btnFontsInstalled.setChecked(true);
                    btnFontsGetMore.setChecked(false);
                    updateInstalledFontsList();
                }
            }
        });
        btnFontsInstalled.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Same toggle rule as the main tabs: a click on the active page re-checks it,
                // otherwise the page is swapped and the list is read again.
                if (!btnFontsInstalled.isChecked() && !btnFontsGetMore.isChecked()) btnFontsInstalled.setChecked(true);
                else {
                    btnFontsGetMore.setChecked(false);
                    tblFontsContent.clearChildren();
                    tblFontsContent.add(tblFontsInstalled).expand().fill();
                    updateInstalledFontsList();
                }
            }
        });
        btnFontsGetMore.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Opening "Get more" asks RestClient for the font list; setInstallableFontsList is
                // the entry point that fills the page.
                if (!btnFontsInstalled.isChecked() && !btnFontsGetMore.isChecked()) btnFontsGetMore.setChecked(true);
                else {
                    btnFontsInstalled.setChecked(false);
                    tblFontsContent.clearChildren();
                    tblFontsContent.add(tblFontsGetMore).expand().fill();
                    RestClient.getFonts();
                }
            }
        });
        btnRemoveFont.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Disabled until a list entry with an existing file is selected; the check is
                // repeated because disabled buttons still call their listeners.
                if (!btnRemoveFont.isDisabled()) {
                    Dialogs.showConfirmDialog(stage, "Remove Font", "Do you want to remove [CR]" + listFontsInstalled.getSelected() + "[] from your hard drive?", new Dialogs.ConfirmAdapter() {
                        @Override
                        public void yes() {
                            // The list is read again after deletion, which also clears the
                            // selection and disables Remove.
                            FileManager.deleteFontFile(listFontsInstalled.getSelected());
                            updateInstalledFontsList();
                        }
                    });
                }
            }
        });
        btnInstallFont.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Needs both an enabled button, meaning the font is not installed, and a loaded
                // font list.
                if (!btnInstallFont.isDisabled() && fonts != null) {
                    // The font file is written where FileManager keeps fonts, under the same name
                    // as on the server.
                    final FileHandle fh = FileManager.getFontFile(fonts[getMoreFontsIndex].fileName);
                    new DownloadManager(RestClient.getFontsHost() + fonts[getMoreFontsIndex].fileName, fh) {
                        @Override
                        void success() {
                            // Refreshing the list first lets updateCurrentFont find the new file
                            // name and switch the button to "Installed".
                            updateInstalledFontsList();
                            updateCurrentFont();
                        }
                    }.download();
                }
            }
        });
        btnFontLeft.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Wraps from the first font to the last. Nothing happens until
                // setInstallableFontsList has set fonts, which must not be empty. With a single
                // font, the index stays 0.
                if (fonts == null) return;
                if (getMoreFontsIndex == 0) {
                    getMoreFontsIndex = fonts.length - 1;
                } else {
                    getMoreFontsIndex--;
                }
                updateCurrentFont();
            }
        });
        // Mirror image of the left arrow: the last font wraps to the first.
        btnFontRight.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                if (fonts == null) return;
                // Example with 3 fonts: index 2 wraps to 0, and index 1 moves to 2.
                if (getMoreFontsIndex == fonts.length - 1) {
                    getMoreFontsIndex = 0;
                } else {
                    getMoreFontsIndex++;
                }
                updateCurrentFont();
            }
        });
		// The study checkboxes from here on each pass their checked state to the matching
		// StudyScreen setter on every change, including changes made by show().
		cbStudyHideKana.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				StudyScreen.setHideKana(cbStudyHideKana.isChecked());
			}
		});
        cbStudyHideSentenceMeaning.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                StudyScreen.setHideSentenceMeaning(cbStudyHideSentenceMeaning.isChecked());
            }
        });
		cbStudyAutoplayAudio.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				StudyScreen.setAutoplayAudio(cbStudyAutoplayAudio.isChecked());
			}
		});
		cbStudyAutoContinue.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				StudyScreen.setStudySessionAutoContinue(cbStudyAutoContinue.isChecked());
			}
		});
        cbStudyFullscreen.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                StudyScreen.setStudyFullscreen(cbStudyFullscreen.isChecked());
            }
        });
        // The review option checkboxes from here on pass their state to ReviewScreen or Main the
        // same way.
        cbFontRandomization.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				ReviewScreen.setRandomizeFont(cbFontRandomization.isChecked());
			}
		});
        // A click listener rather than a change listener, so only user clicks update the Manage
        // Fonts button here; showOnScreen sets it for changes made in code.
        cbFontRandomization.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                btnFontRandomization.setDisabled(!cbFontRandomization.isChecked());
            }
        });
        cbReviewHideKana.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				// Reveal-after-answer means something only while kana are hidden, so it is enabled
				// only then.
				cbReviewShowKanaAfterAnswer.setDisabled(!cbReviewHideKana.isChecked());
				ReviewScreen.setHideKana(cbReviewHideKana.isChecked());
			}
		});
        cbReviewShowKanaAfterAnswer.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                ReviewScreen.setShowKanaAfterAnswer(cbReviewShowKanaAfterAnswer.isChecked());
            }
        });
        cbReviewAutoplayAudio.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The sentence and timing options depend on autoplay and follow its state in both
                // directions.
                if (!cbReviewAutoplayAudio.isChecked()) {
                    cbReviewAutoplayAudioSentence.setDisabled(true);
                    cbReviewAudioStart.setDisabled(true);
                    cbReviewAudioAfterAlways.setDisabled(true);
                    cbReviewAudioAfterIncorrect.setDisabled(true);
                } else {
                    cbReviewAutoplayAudioSentence.setDisabled(false);
                    cbReviewAudioStart.setDisabled(false);
                    cbReviewAudioAfterAlways.setDisabled(false);
                    cbReviewAudioAfterIncorrect.setDisabled(false);
                }
                ReviewScreen.setAutoplayAudio(cbReviewAutoplayAudio.isChecked());
            }
        });
        cbReviewAutoplayAudioSentence.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                ReviewScreen.setAutoplayAudioSentence(cbReviewAutoplayAudioSentence.isChecked());
            }
        });
        cbReviewAudioStart.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                ReviewScreen.setPlayAudioAtStart(cbReviewAudioStart.isChecked());
            }
        });
        cbReviewAudioAfterAlways.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // "After answer" and "after incorrect answer" exclude each other: checking one
                // unchecks the other. The unchecked box's listener fires with false and does not
                // act further, so the two never bounce.
                if (cbReviewAudioAfterAlways.isChecked()) {
                    cbReviewAudioAfterIncorrect.setChecked(false);
                }
                ReviewScreen.setPlayAudioAtEnd(cbReviewAudioAfterAlways.isChecked());
            }
        });
        cbReviewAudioAfterIncorrect.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The mirror rule: checking this one clears "Play after answer".
                if (cbReviewAudioAfterIncorrect.isChecked()) {
                    cbReviewAudioAfterAlways.setChecked(false);
                }
                ReviewScreen.setPlayAudioOnWrongAnswer(cbReviewAudioAfterIncorrect.isChecked());
            }
        });
		cbLightningMode.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				ReviewScreen.setLightningMode(cbLightningMode.isChecked());
			}
		});
        cbHyperjumpMode.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                ReviewScreen.setHyperjumpMode(cbHyperjumpMode.isChecked());
            }
        });
		cbReviewAutoExpand.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
                ReviewScreen.setAutoExpandDetailsAfterWrongAnswer(cbReviewAutoExpand.isChecked());
			}
		});
		cbReviewAutoContinue.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				ReviewScreen.setReviewSessionAutoContinue(cbReviewAutoContinue.isChecked());
			}
		});
        cbAndroidNotifications.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                Main.setAndroidNotifications(cbAndroidNotifications.isChecked());
            }
		});
		cbReviewFullscreen.addListener(new ChangeListener() {
			@Override
			public void changed(ChangeEvent event, Actor actor) {
				ReviewScreen.setReviewFullscreen(cbReviewFullscreen.isChecked());
			}
		});
        sbAudioMode.addListener(new ChangeListener() {
            @Override
            public void changed(ChangeEvent event, Actor actor) {
                // The selected index is passed on unchanged, matching the order of the items set
                // in buildUI.
                ReviewScreen.setAudioReviewMode(sbAudioMode.getSelectedIndex());
                updateAudioReviewModeInfo();
            }
        });
	}

    /**
     * Sends a touchDown and then a touchUp event to the actor's listeners, used so Escape in the
     * font manager goes through the review tab's listeners.
     */
    private void simulateClick(Actor button) {
        InputEvent ie = new InputEvent();
        ie.setType(InputEvent.Type.touchDown);
        button.fire(ie);
        ie.setType(InputEvent.Type.touchUp);
        button.fire(ie);
    }

    /**
     * Describes one font offered for download: its name, the file name on the server and its size
     * in bytes.
     */
    static class Font {
        final String name, fileName;
        final long size;
        Font(String name, String fileName, long size) {
            this.name = name;
            this.fileName = fileName;
            this.size = size;
        }

        /**
         * Cuts at the last dot, so "a.b.ttf" gives "a.b"; a name with no dot makes substring
         * throw.
         */
        String getFilenameWithoutSuffix() {
            return fileName.substring(0, fileName.lastIndexOf("."));
        }

        /**
         * Turns bytes into megabytes (1000 * 1000 bytes) rounded half-up to two decimals.
         */
        float getSizeInMB() {
            float number = (float) size / 1000f / 1000f;
            // The loop raises pow to 10^scale, giving 100 for scale 2.
            int scale = 2, pow = 10;
            for (int i = 1; i < scale; i++) {
                pow *= 10;
            }
            float tmp = number * pow;
            // Adds 1 when the fraction is at least 0.5 and then truncates. Example: 1235000 bytes
            // gives 123.5, so 124, then 1.24.
            return (float) ((int) ((tmp - (int) tmp) >= 0.5f ? tmp + 1 : tmp)) / pow;
        }
    }

    /**
     * Holds the nine key bindings and the modal window used to change them. A binding is changed
     * by clicking its link label, which arms capture, and then pressing an allowed key. Enter or
     * Save sends the bindings through RestClient.
     */
    class KeyBindingsHandler {

        /**
         * Defaults used by setBindings and the Defaults button; -1 means the action has no key.
         */
        private final int defConfirm = Input.Keys.ENTER, defIgnore = Input.Keys.ESCAPE, defInfo = -1, defFurigana = Input.Keys.TAB,
                defSkip = -1, defVocabAudio = -1, defSentenceAudio = -1, defFont = Input.Keys.SPACE, defArchive = -1;

        private final float space = Main.getPPUY();
        private VisWindow winKeybinds;
        private VisTable tblContent, tblBindings, tblButtons;
        private VisScrollPane scroll;
        private LinkLabel llConfirm, llIgnore, llInfo, llFurigana, llSkip, llVocabAudio, llSentenceAudio, llFont, llArchive;
        private int confirm, ignore, info, furigana, skip, vocabAudio, sentenceAudio, font, archive;
        /**
         * True between a label click and the next allowed key or Escape; while true, the window's
         * key listener captures keys instead of saving or closing.
         */
        private boolean waitingForButton = false;
        /**
         * The action being rebound; null whenever no capture is in progress.
         */
        private KeyBindings whichKey;
        /**
         * Kept so the next setListeners can remove it from the window, which is reused across
         * rebuilds.
         */
        private ClickListener keyListener;

        /**
         * Either Control or Alt counts; Shift does not.
         */
        private boolean isModifierKeyPressed() {
            return Gdx.input.isKeyPressed(Input.Keys.CONTROL_LEFT) || Gdx.input.isKeyPressed(Input.Keys.CONTROL_RIGHT) || Gdx.input.isKeyPressed(Input.Keys.ALT_LEFT) || Gdx.input.isKeyPressed(Input.Keys.ALT_RIGHT);
        }

		/**
		 * Keys that can be captured as bindings: digits, numpad digits, letters and F1 to F12;
		 * anything else is ignored during capture.
		 */
		private boolean isAllowedKey(int keycode) {
			return (keycode >= Input.Keys.NUM_0 && keycode <= Input.Keys.NUM_9) || (keycode >= Input.Keys.NUMPAD_0 && keycode <= Input.Keys.NUMPAD_9) ||
					(keycode >= Input.Keys.A && keycode <= Input.Keys.Z) || (keycode >= Input.Keys.F1 && keycode <= Input.Keys.F12);
		}

        /**
         * Digit and letter keys count only while Control or Alt is held; all other keys count as
         * they are. Example: A alone gives false, Control+A gives true, F5 gives true.
         */
        boolean validateKey(int keycode) {
            if ((keycode >= Input.Keys.NUM_0 && keycode <= Input.Keys.NUM_9) || (keycode >= Input.Keys.NUMPAD_0 && keycode <= Input.Keys.NUMPAD_9) || (keycode >= Input.Keys.A && keycode <= Input.Keys.Z)) {
                return isModifierKeyPressed();
            }
            return true;
        }

		/**
		 * The window is created once, modal, centred when added and fixed in place; buildUI fills
		 * it and is run again on every show.
		 */
		KeyBindingsHandler() {
		    winKeybinds = new VisWindow("Key Bindings", true);
            winKeybinds.padTop(Main.getPPUY() * 1.5f);
            winKeybinds.setCenterOnAdd(true);
            winKeybinds.setModal(true);
            winKeybinds.setMovable(false);
            buildUI();
        }

        /**
         * Rebuilds the window contents: Save and Defaults buttons, one row per action with a link
         * label for its key, and the help text. The labels get their text from setBindingLabels
         * and their click handlers from setListeners.
         */
        void buildUI() {
            // A copy of the default LinkLabel style is made, so turning it white with a
            // pressed-colour underline changes no other link labels.
            LinkLabel.LinkLabelStyle llStyle = new LinkLabel.LinkLabelStyle((new LinkLabel("")).getStyle());
            llStyle.fontColor = Color.WHITE;
            llStyle.underline = Main.uiSkin.newDrawable("white", Main.OBJECT_PRESSED);

            tblContent = new VisTable(false);
            tblContent.align(Align.top);

            VisTextButton btnSave = new VisTextButton("Save Changes", Main.btnStyleX1p25);
            VisTextButton btnDefaults = new VisTextButton("Defaults", Main.btnStyleX1p25);
            btnSave.setFocusBorderEnabled(false);
            btnDefaults.setFocusBorderEnabled(false);
            btnSave.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // Save sends the bindings, cancels any pending capture and closes the window.
                    RestClient.updateKeyBindings();
                    waitingForButton = false;
                    whichKey = null;
                    winKeybinds.remove();
                }
            });
            btnDefaults.addListener(new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    // A pending capture is cancelled before the confirm dialog, so the next key
                    // press is not taken as a binding.
                    waitingForButton = false;
                    whichKey = null;
                    // The dialog goes to the current stage, since the window may be open over
                    // another screen's stage.
                    Dialogs.showConfirmDialog(Main.getCurrentStage(), "Reset Key Bindings", "Are you sure you want to reset all key bindings to their default value?", new Dialogs.ConfirmAdapter() {
                        @Override
                        public void yes() {
                            // Passing the defaults through setBindings also refreshes the labels;
                            // defaults of -1 stay unbound.
                            setBindings(defConfirm, defIgnore, defInfo, defFurigana, defSkip, defVocabAudio, defSentenceAudio, defFont, defArchive);
                        }
                    });

                }
            });
            tblButtons = new VisTable(false);
            tblButtons.defaults().uniformX().fillX();
            tblButtons.add(btnSave).padRight(space);
            tblButtons.add(btnDefaults);

            VisTable tblConfirm = new VisTable(false);
            llConfirm = new LinkLabel("", llStyle);
            // Confirm, Ignore, Furigana and Font labels cannot be touched, so those four bindings
            // cannot be changed from this window; the help text tells the user this.
            llConfirm.setTouchable(Touchable.disabled);
            tblConfirm.align(Align.left);
            tblConfirm.add("Press ");
            tblConfirm.add(llConfirm);
            tblConfirm.add(" .").row();

            VisTable tblIgnore = new VisTable(false);
            llIgnore = new LinkLabel("", llStyle);
            llIgnore.setTouchable(Touchable.disabled);
            tblIgnore.align(Align.left);
            tblIgnore.add("Press ");
            tblIgnore.add(llIgnore);
            tblIgnore.add(" after submitting your answer.").row();

            VisTable tblInfo = new VisTable(false);
            llInfo = new LinkLabel("", llStyle);
            tblInfo.align(Align.left);
            tblInfo.add("Press ");
            tblInfo.add(llInfo);
            tblInfo.add(" after submitting your answer.").row();

            VisTable tblFurigana = new VisTable(false);
            llFurigana = new LinkLabel("", llStyle);
            llFurigana.setTouchable(Touchable.disabled);
            tblFurigana.align(Align.left);
            tblFurigana.add("Press ");
            tblFurigana.add(llFurigana);
            tblFurigana.add(" or [TB]left-click[] on the Furigana.").row();

            VisTable tblSkip = new VisTable(false);
            llSkip = new LinkLabel("", llStyle);
            tblSkip.align(Align.left);
            tblSkip.add("Press ");
            tblSkip.add(llSkip);
            tblSkip.add(" .").row();

            VisTable tblVocabAudio = new VisTable(false);
            llVocabAudio = new LinkLabel("", llStyle);
            tblVocabAudio.align(Align.left);
            tblVocabAudio.add("Press ");
            tblVocabAudio.add(llVocabAudio);
            tblVocabAudio.add(" or [TB]left-click[] on the vocab.").row();

            VisTable tblSentenceAudio = new VisTable(false);
            llSentenceAudio = new LinkLabel("", llStyle);
            tblSentenceAudio.align(Align.left);
            tblSentenceAudio.add("Press ");
            tblSentenceAudio.add(llSentenceAudio);
            tblSentenceAudio.add(" or [TB]double-click[] on the vocab.").row();

            VisTable tblFont = new VisTable(false);
            llFont = new LinkLabel("", llStyle);
            llFont.setTouchable(Touchable.disabled);
            tblFont.align(Align.left);
            tblFont.defaults().align(Align.left);
            tblFont.add("Hold ");
            tblFont.add(llFont);
            tblFont.add(" or hover over the vocab").row();
            tblFont.add("and [TB]right-click & hold[].").colspan(3).row();

            VisTable tblArchive = new VisTable(false);
            llArchive = new LinkLabel("", llStyle);
            tblArchive.align(Align.left);
            tblArchive.add("Press ");
            tblArchive.add(llArchive);
            tblArchive.add(" .").row();

            // Describes the Control/Alt rule enforced by validateKey for digit and letter
            // bindings.
            VisLabel lInformation = new VisLabel("Reviews: If an action is bound to 0-9 or A-Z, press [TB]Control[]/[TB]Alt[] + [TB]<Bound Key>[] " +
                    "to make it work.\nClick on the [TB]blue text[] to reassign a keybind. If it's not clickable, the corresponding bind cannot be changed.", Main.labelStyleX1);
            lInformation.setWrap(true);

            tblBindings = new VisTable(false);
            tblBindings.setBackground(Main.uiSkin.newDrawable("white", Main.UI_BG));
            tblBindings.align(Align.top);
            // Every row fills the width with half a unit of side padding.
            tblBindings.defaults().expandX().fillX().padLeft(space / 2).padRight(space / 2);
            tblBindings.add(lInformation).padTop(space / 2).padBottom(space / 2).row();
            tblBindings.addSeparator();
            tblBindings.add(new VisLabel("Reviews", Main.labelStyleX1p25)).padTop(space).padBottom(space).row();
            tblBindings.add("[CR]Confirm answer / next item[]").padTop(space / 2).row();
            tblBindings.add(tblConfirm).padBottom(space / 2).row();
            tblBindings.add("[CR]Ignore answer[]").padTop(space / 2).row();
            tblBindings.add(tblIgnore).padBottom(space / 2).row();
            tblBindings.add("[CR]Toggle Furigana[]").padTop(space / 2).row();
            tblBindings.add(tblFurigana).padBottom(space / 2).row();
            tblBindings.add("[CR]Toggle font[]").padTop(space / 2).row();
            tblBindings.add(tblFont).padBottom(space / 2).row();
            tblBindings.add("[CR]Skip item[]").padTop(space / 2).row();
            tblBindings.add(tblSkip).padBottom(space / 2).row();
            tblBindings.add("[CR]Expand/collapse vocab details pane[]").padTop(space / 2).row();
            tblBindings.add(tblInfo).padBottom(space / 2).row();
            tblBindings.addSeparator();
            tblBindings.add(new VisLabel("Lessons & Reviews", Main.labelStyleX1p25)).padTop(space).padBottom(space).row();
            tblBindings.add("[CR]Play vocab audio[]").padTop(space / 2).row();
            tblBindings.add(tblVocabAudio).padBottom(space / 2).row();
            tblBindings.add("[CR]Play sentence audio[]").padTop(space / 2).row();
            tblBindings.add(tblSentenceAudio).padBottom(space / 2).row();
            tblBindings.add("[CR]Archive item[] (Lessons & Reviews)").padTop(space / 2).row();
            tblBindings.add(tblArchive).padBottom(space / 2).row();
            setListeners();
        }

        /**
         * Rebuilds the contents, sizes the window to 95% of the parent's width and 90% of its
         * height, and adds it to the given stage.
         */
        void show(Stage parent) {
		    // buildUI comes first, so labels and listeners are new each time the window opens.
		    buildUI();
            float windowWidth = parent.getViewport().getWorldWidth() * .95f;
            float windowHeight = parent.getViewport().getWorldHeight() * .9f;
            setBindingLabels();
            VisTable tblScroll = new VisTable(false);
            // The bindings table is 95% of the window width inside the scroll pane.
            tblScroll.add(tblBindings).width(windowWidth * .95f);
            scroll = new VisScrollPane(tblScroll);
            scroll.setFadeScrollBars(false);
            tblContent.clearChildren();
            tblContent.add(scroll).expandX().fillX().padTop(space / 2).padBottom(space / 2).row();
            tblContent.addSeparator();
            tblContent.add(tblButtons).padTop(space / 2).padBottom(space / 2).align(Align.center);

            winKeybinds.clearChildren();
            winKeybinds.add(tblContent).width(windowWidth).height(windowHeight);
            winKeybinds.pack();

            // Adding the window to the parent is what makes isWindowVisible true until Save, Enter
            // or Escape removes it.
            parent.addActor(winKeybinds);
		}

		/**
		 * Takes the bindings received from outside and uses the default for any -1. Example:
		 * setBindings(-1, ...) sets confirm to ENTER, while info stays -1 because its default is
		 * -1.
		 */
		void setBindings(int confirm, int ignore, int info, int furigana, int skip, int vocabAudio, int sentenceAudio, int font, int archive) {
            this.confirm = confirm != -1 ? confirm : defConfirm;
            this.ignore = ignore != -1 ? ignore : defIgnore;
            this.info = info != -1 ? info : defInfo;
            this.furigana = furigana != -1 ? furigana : defFurigana;
            this.skip = skip != -1 ? skip : defSkip;
            this.vocabAudio = vocabAudio != -1 ? vocabAudio : defVocabAudio;
            this.sentenceAudio = sentenceAudio != -1 ? sentenceAudio : defSentenceAudio;
            this.font = font != -1 ? font : defFont;
            this.archive = archive != -1 ? archive : defArchive;
            setBindingLabels();
        }

        /**
         * Visible means attached to a stage; winKeybinds.remove() detaches it.
         */
        boolean isWindowVisible() {
            return winKeybinds.hasParent();
        }

        /**
         * Returns the keycode bound to an action, with -1 meaning unbound.
         */
        int getBind(KeyBindings which) {
            switch (which) {
                case CONFIRM:
                    return confirm;
                case IGNORE:
                    return ignore;
                case INFO:
                    return info;
                case FURIGANA:
                    return furigana;
                case SKIP:
                    return skip;
                case VOCAB_AUDIO:
                    return vocabAudio;
                case SENTENCE_AUDIO:
                    return sentenceAudio;
                case FONT:
                    return font;
                case ARCHIVE:
                    return archive;
            }
            return -1;
        }

        /**
         * Uses libGDX's key name, such as "Enter" for ENTER, and a fixed text for -1.
         */
        private String keycodeToString(int keycode) {
            return keycode != -1 ? Input.Keys.toString(keycode) : "<Not Bound>";
        }

        /**
         * Rewrites all nine labels from the fields, which also removes any "<PRESS KEY>" prompt
         * left by a cancelled capture.
         */
        private void setBindingLabels() {
            llConfirm.setText("[TB]" + keycodeToString(confirm) + "[]");
            llIgnore.setText("[TB]" + keycodeToString(ignore) + "[]");
            llInfo.setText("[TB]" + keycodeToString(info) + "[]");
            llFurigana.setText("[TB]" + keycodeToString(furigana) + "[]");
            llSkip.setText("[TB]" + keycodeToString(skip) + "[]");
            llVocabAudio.setText("[TB]" + keycodeToString(vocabAudio) + "[]");
            llSentenceAudio.setText("[TB]" + keycodeToString(sentenceAudio) + "[]");
            llFont.setText("[TB]" + keycodeToString(font) + "[]");
            llArchive.setText("[TB]" + keycodeToString(archive) + "[]");
        }

        /**
         * Adds the window's key listener and one click handler per link label, together forming
         * the capture state machine driven by waitingForButton and whichKey.
         */
        private void setListeners() {
		    String pres = "[CR]<PRESS KEY>[]";
            // The window outlives each rebuild, so the key listener of the last one is replaced.
            if (keyListener != null) winKeybinds.removeListener(keyListener);
            winKeybinds.addListener(keyListener = new ClickListener() {
                @Override
                public boolean keyUp(InputEvent event, int keycode) {
                    // During capture an allowed key is stored for whichKey, Escape cancels, and
                    // any other key, Enter included, is ignored while capture continues.
                    if (waitingForButton) {
                        // Only digits, letters, numpad digits and F-keys pass; the Control/Alt
                        // rule is left to validateKey when the binding is used.
                        if (isAllowedKey(keycode)) {
                            waitingForButton = false;
                            switch (whichKey) {
                                case CONFIRM:
                                    confirm = keycode;
                                    break;
                                case IGNORE:
                                    ignore = keycode;
                                    break;
								case INFO:
									info = keycode;
                                    break;
                                case FURIGANA:
                                    furigana = keycode;
                                    break;
                                case SKIP:
                                    skip = keycode;
                                    break;
                                case VOCAB_AUDIO:
                                    vocabAudio = keycode;
                                    break;
                                case SENTENCE_AUDIO:
                                    sentenceAudio = keycode;
                                    break;
                                case FONT:
                                    font = keycode;
                                    break;
                                case ARCHIVE:
                                    archive = keycode;
                                    break;
                            }
                            whichKey = null;
                            setBindingLabels();
                        } else if (keycode == Input.Keys.ESCAPE) {
                            waitingForButton = false;
                            whichKey = null;
                            setBindingLabels();
                        }
                    } else if (keycode == Input.Keys.ENTER) {
                        RestClient.updateKeyBindings();
                        winKeybinds.remove();
                    } else if (keycode == Input.Keys.ESCAPE) {
                        winKeybinds.remove();
                    }
                    return true;
                }
            });
            // Each label handler works the same way: a click first restores any other label still
            // showing the prompt, then arms capture for this action. A second click on the same
            // label disarms it.
            llConfirm.setListener(new LinkLabel.LinkLabelListener() {
                @Override
                public void clicked(String url) {
                    // Restoring all labels first means only one label ever shows "<PRESS KEY>".
                    if (waitingForButton) {
                        setBindingLabels();
                    }
                    // whichKey still names this action only when its capture is pending, so the
                    // else branch is the cancel-by-second-click case.
                    if (whichKey != KeyBindings.CONFIRM) {
                        whichKey = KeyBindings.CONFIRM;
                        llConfirm.setText(pres);
                        waitingForButton = true;
                    } else {
                        // The label was already restored by the setBindingLabels call above, since
                        // capture was pending.
                        waitingForButton = false;
                        whichKey = null;
                    }
                }
            });
            llIgnore.setListener(new LinkLabel.LinkLabelListener() {
                @Override
                public void clicked(String url) {
                    if (waitingForButton) {
                        setBindingLabels();
                    }
                    if (whichKey != KeyBindings.IGNORE) {
                        whichKey = KeyBindings.IGNORE;
                        llIgnore.setText(pres);
                        waitingForButton = true;
					} else {
						waitingForButton = false;
						whichKey = null;
					}
				}
			});
            llInfo.setListener(new LinkLabel.LinkLabelListener() {
                @Override
                public void clicked(String url) {
                    if (waitingForButton) {
						setBindingLabels();
					}
                    if (whichKey != KeyBindings.INFO) {
                        whichKey = KeyBindings.INFO;
                        llInfo.setText(pres);
                        waitingForButton = true;
					} else {
						waitingForButton = false;
						whichKey = null;
					}
				}
			});
            llFurigana.setListener(new LinkLabel.LinkLabelListener() {
                @Override
                public void clicked(String url) {
                    if (waitingForButton) {
                        setBindingLabels();
                    }
                    if (whichKey != KeyBindings.FURIGANA) {
                        whichKey = KeyBindings.FURIGANA;
                        llFurigana.setText(pres);
                        waitingForButton = true;
                    } else {
                        waitingForButton = false;
                        whichKey = null;
                    }
                }
            });
            llSkip.setListener(new LinkLabel.LinkLabelListener() {
                @Override
                public void clicked(String url) {
                    if (waitingForButton) {
                        setBindingLabels();
                    }
                    if (whichKey != KeyBindings.SKIP) {
                        whichKey = KeyBindings.SKIP;
                        llSkip.setText(pres);
                        waitingForButton = true;
                    } else {
                        waitingForButton = false;
                        whichKey = null;
                    }
                }
            });
            llVocabAudio.setListener(new LinkLabel.LinkLabelListener() {
                @Override
                public void clicked(String url) {
                    if (waitingForButton) {
                        setBindingLabels();
                    }
                    if (whichKey != KeyBindings.VOCAB_AUDIO) {
                        whichKey = KeyBindings.VOCAB_AUDIO;
                        llVocabAudio.setText(pres);
                        waitingForButton = true;
                    } else {
                        waitingForButton = false;
                        whichKey = null;
                    }
                }
            });
            llSentenceAudio.setListener(new LinkLabel.LinkLabelListener() {
                @Override
                public void clicked(String url) {
                    if (waitingForButton) {
                        setBindingLabels();
                    }
                    if (whichKey != KeyBindings.SENTENCE_AUDIO) {
                        whichKey = KeyBindings.SENTENCE_AUDIO;
                        llSentenceAudio.setText(pres);
                        waitingForButton = true;
                    } else {
                        waitingForButton = false;
                        whichKey = null;
                    }
                }
            });
            llFont.setListener(new LinkLabel.LinkLabelListener() {
                @Override
                public void clicked(String url) {
                    if (waitingForButton) {
                        setBindingLabels();
                    }
                    if (whichKey != KeyBindings.FONT) {
                        whichKey = KeyBindings.FONT;
                        llFont.setText(pres);
                        waitingForButton = true;
                    } else {
                        waitingForButton = false;
                        whichKey = null;
                    }
                }
            });
            // The archive binding follows the same label handler pattern as the others.
            llArchive.setListener(new LinkLabel.LinkLabelListener() {
                @Override
                public void clicked(String url) {
                    if (waitingForButton) {
                        setBindingLabels();
                    }
                    if (whichKey != KeyBindings.ARCHIVE) {
                        whichKey = KeyBindings.ARCHIVE;
                        llArchive.setText(pres);
                        waitingForButton = true;
                    } else {
                        waitingForButton = false;
                        whichKey = null;
                    }
                }
            });
        }
    }
}
