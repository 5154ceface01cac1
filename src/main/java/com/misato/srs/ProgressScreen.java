package com.misato.srs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.viewport.ScalingViewport;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisProgressBar;
import com.kotcrab.vis.ui.widget.VisTable;
import com.misato.srs.widget.TopMenu;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Screen class displays the study streak, lessons & reviews progress and time investment of the user.
 */
public class ProgressScreen implements Screen{

    //singleton
    private static ProgressScreen progScreen;

    private TopMenu topMenu;

    //our stage to store our UI
    private Stage stage;
    //batch for sprites
    private SpriteBatch batch;

    //tables with custom background
    private VisTable tblStreak;
    private VisTable tblLessonsReviews;
    private VisTable tblLessonsReviewsSpacer;
    private VisTable tblTime;

    //"Time until reset" label
    private VisLabel lTimeUntilReset;

    //labels for study streak
    private VisLabel lStreakCurrentValue;
    private VisLabel lStreakBestValue;

    //labels for lessons and reviews
    private VisLabel lItemsLearnedPercentage;
    private VisLabel lItemsLearnedValue;
    private VisLabel lItemsToLearnValue;
    private VisLabel lCorrectPercentage;
    private VisLabel lItemsReviewedValue;
    private VisLabel lItemsAnsweredCorrectlyValue;

    //labels for time investment
    private VisLabel lStudyTime;
    private VisLabel lReviewTime;
    private VisLabel lAccountCreated;

    //progress bars
    private VisProgressBar pbItemsLearned;
    private VisProgressBar pbReviewCorrectPercentage;

    //user info
    private String accountCreated;
    private final float progressBarAnimationDuration;
    private int studyStreakCurrent;
    private int studyStreakBest;
    private int itemsReviewed;
    private int itemsAnsweredCorrectly;
    private int itemsLearned;
    private int itemsToLearn;
    private int secUntilDailyReset;
    private int misatoTime;
    private int studyTime;
    private int reviewTime;

    //konami streak over 9000
    private Animation<TextureRegion> animGreen;
    /**
     * One size is used both to cut the sprite sheet into frames and to draw each frame, so the
     * frames are drawn unscaled.
     */
    private final int animGreenWidth = 150;
    private final int animGreenHeight = 150;
    private float deltaGreen;

    /**
     * Class constructor, initializes the Stage, SpriteBatch, animations, etc.
     */
    ProgressScreen(){
        //set our singleton
        progScreen = this;
        // Final, so both bars always animate for one second whenever setData runs. resetData turns
        // the animation off by passing 0 directly instead.
        progressBarAnimationDuration = 1f;

        //latch our stage with our display size
        stage = new Stage(new ScalingViewport(Scaling.none, Gdx.graphics.getWidth(), Gdx.graphics.getHeight()));

        //init our batch
        batch = new SpriteBatch();

        //init our animation
        animGreen = Main.pngToAnimation(Main.getAsset(Main.GREEN_PATH,Texture.class,true),animGreenWidth,animGreenHeight,0.1f);
    }

    /**
     * Called when this screen becomes the current screen for a {@link Game}.
     */
    @Override
    public void show() {
        //set our stage as now our input
        Gdx.input.setInputProcessor(stage);

        // Main.setCurrentStage(stage) runs on every show, after the input processor is switched to
        // this stage.
        Main.setCurrentStage(stage);

        // A new set of tables and labels is built on every show. setData writes to these fields,
        // so it only reaches the visible widgets if it runs after this call.
        buildUI();

        //refresh the data if the previous screen wasn't the loading screen
        if(Main.getPreviousScreen() != LoadingScreen.loadingScreen){
            // Coming from the loading screen, no request is made here. From any other screen, the
            // data is fetched again through RestClient.
            refreshData();
        }
    }

    /**
     * Called when the screen should render itself.
     *
     * @param delta The time in seconds since the last render.
     */
    @Override
    public void render(float delta) {
        //clear our internal buffer
        Gdx.gl.glClearColor(Main.UI_BG.r, Main.UI_BG.g, Main.UI_BG.b, Main.UI_BG.a);
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
        //draw our stage
        stage.act(delta);
        stage.draw();

        //draw the animation while the konami streak is over 9000
        if(Dashboard.isKonamiStreakOver9000()){
            // Time only builds up while the condition holds and is never reset, so the loop pauses
            // and later resumes from the same frame.
            deltaGreen+=delta;
            batch.begin();
            // Drawn after the stage so it sits on top of the UI. It is anchored at the left edge,
            // at the bottom of the time table in stage coordinates.
            batch.draw(animGreen.getKeyFrame(deltaGreen,true),0,getStageLocation(tblTime).y,animGreenWidth,animGreenHeight);
            batch.end();
        }
    }

    /**
     * @param width
     * @param height
     * @see ApplicationListener#resize(int, int)
     */
    @Override
    public void resize(int width, int height) {
        // Passing true recenters the camera so the unscaled stage stays aligned with the window
        // after a resize.
        stage.getViewport().update(width, height, true);
    }

    /**
     * @see ApplicationListener#pause()
     */
    @Override
    public void pause() {
    }

    /**
     * @see ApplicationListener#resume()
     */
    @Override
    public void resume() {


    }

    /**
     * Called when this screen is no longer the current screen for a {@link Game}.
     */
    @Override
    public void hide() {
        //reset our data
        resetData();
    }

    /**
     * Called when this screen should release all resources.
     */
    @Override
    public void dispose() {
        stage.dispose();
        batch.dispose();
    }

    /**
     * Main switch function to display on screen the Progress screen
     */
    static void showOnScreen(){
        // The constructor must have run first, because progScreen is only set there.
        Main.setNewScreen(progScreen);
    }

    //setters for late-loaded data
    static void setAccountCreated(String value){ progScreen.accountCreated = value; }

    /**
     * Like every setter here, this writes straight to the singleton and only takes effect on
     * screen once setData is called.
     */
    static void setStudyStreakCurrent(int value){ progScreen.studyStreakCurrent = value; }
    static void setStudyStreakBest(int value){ progScreen.studyStreakBest = value; }

    static void setItemsReviewed(int value){ progScreen.itemsReviewed = value; }
    static void setItemsAnsweredCorrectly(int value){ progScreen.itemsAnsweredCorrectly = value; }

    static void setItemsLearned(int value){ progScreen.itemsLearned = value; }
    static void setItemsToLearn(int value){ progScreen.itemsToLearn = value; }
    static void setTimeUntilDailyReset(int value){ progScreen.secUntilDailyReset = value; }
    static void setMisatoTime(int value){ progScreen.misatoTime = value; }

    static void setStudyTime(int value){ progScreen.studyTime = value; }
    static void setReviewTime(int value){ progScreen.reviewTime = value; }

    /**
     * After acquiring our data, we set our labels accordingly (this representing our UI)
     */
    static void setData(){

        //fetch percentage of lessons done (0% while there is nothing to learn)
        int itemsLearnedPercentage = progScreen.itemsToLearn == 0 ? 0 : (progScreen.itemsLearned * 100) / progScreen.itemsToLearn;

        //fetch percentage of reviews right
        int reviewCorrectPercentage;
        // Integer division truncates both percentages. For example, 7 learned of 9 gives 77%, and
        // 2 correct of 3 gives 66%.
        if(progScreen.itemsReviewed == 0) {
            // With no reviews the screen shows 100% and a full bar instead of dividing by zero.
            reviewCorrectPercentage = 100;
        }else{
            reviewCorrectPercentage = (progScreen.itemsAnsweredCorrectly * 100) / progScreen.itemsReviewed;
        }

        String currentDayWord;
        // Only exactly 1 takes the singular, so a streak of 0 reads "0 Days".
        if(progScreen.studyStreakCurrent == 1) currentDayWord = " Day"; else currentDayWord = " Days";

        String bestDayWord;
        if(progScreen.studyStreakBest == 1) bestDayWord = " Day"; else bestDayWord = " Days";

        //label - streak current
        progScreen.lStreakCurrentValue.setText(progScreen.studyStreakCurrent + currentDayWord);
        // pack() resizes the label to its new text; every setText below is followed by one.
        progScreen.lStreakCurrentValue.pack();

        //label - streak best
        progScreen.lStreakBestValue.setText(progScreen.studyStreakBest + bestDayWord);
        progScreen.lStreakBestValue.pack();

        //label - percentage of items learned
        progScreen.lItemsLearnedPercentage.setText("Study Mode Progress (" + itemsLearnedPercentage + "%)");
        progScreen.lItemsLearnedPercentage.pack();

        //set progress bar value
        progScreen.pbItemsLearned.setAnimateDuration(progScreen.progressBarAnimationDuration);
        // The range must come before setValue, since a progress bar clamps its value to the
        // current range. resetData leaves the range at 0..1, so setting the value first would cap
        // it at 1.
        progScreen.pbItemsLearned.setRange(0,progScreen.itemsToLearn);
        progScreen.pbItemsLearned.setValue(progScreen.itemsLearned);

        //update text
        progScreen.lItemsLearnedValue.setText(progScreen.itemsLearned + "");
        progScreen.lItemsLearnedValue.pack();
        progScreen.lItemsToLearnValue.setText(progScreen.itemsToLearn + "");
        progScreen.lItemsToLearnValue.pack();
        progScreen.lItemsReviewedValue.setText(progScreen.itemsReviewed + "");
        progScreen.lItemsReviewedValue.pack();
        progScreen.lItemsAnsweredCorrectlyValue.setText(progScreen.itemsAnsweredCorrectly + "");
        progScreen.lItemsAnsweredCorrectlyValue.pack();


        //update review correct percentage label content
        progScreen.lCorrectPercentage.setText("You've got " + reviewCorrectPercentage + "% of your reviews right!");
        progScreen.lCorrectPercentage.pack();

        //update progress bar
        progScreen.pbReviewCorrectPercentage.setAnimateDuration(progScreen.progressBarAnimationDuration);
        // This bar keeps the fixed 0..100 range from buildUI, so the percentage is used as the
        // value directly.
        progScreen.pbReviewCorrectPercentage.setValue(reviewCorrectPercentage);

        //parse date
        SimpleDateFormat dateFormatIn = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH);
        // Locale.ENGLISH keeps the month name in English whatever the device locale is. Only the
        // date part is shown, with a full month name, a two-digit day and a four-digit year.
        SimpleDateFormat dateFormatOut = new SimpleDateFormat("MMMM dd, yyyy", Locale.ENGLISH);
        // Stays empty when parsing fails, so the label then reads "Member since: ". The variable
        // is reused below for the time strings.
        String sTemp = "";
        try{
            sTemp = dateFormatOut.format(dateFormatIn.parse(progScreen.accountCreated));
        }catch (ParseException e){
            //leave the date empty if it can't be parsed
        }

        //update account info
        progScreen.lAccountCreated.setText("Member since: " + sTemp);
        progScreen.lAccountCreated.pack();

        //update time investment labels
        int hours = progScreen.studyTime / 3600; //3600 seconds to 1 hour
        int minutes = (progScreen.studyTime % 3600)/60; //60 seconds to 1 minute
        // Hours come with minutes, a value under an hour shows minutes only, and under a minute
        // shows "<1min". Leftover seconds are dropped. For example, 3725 s gives "1h 2m", 150 s
        // gives "2min" and 45 s gives "<1min".
        if(hours > 0)sTemp = hours + "h " + minutes + "m"; else if (minutes > 0) sTemp = minutes + "min"; else sTemp = "<1min";
        progScreen.lStudyTime.setText(sTemp);
        progScreen.lStudyTime.pack();

        // Same formatting rule as study time.
        hours = progScreen.reviewTime / 3600; //3600 seconds to 1 hour
        minutes = (progScreen.reviewTime % 3600)/60; //60 seconds to 1 minute
        if(hours > 0)sTemp = hours + "h " + minutes + "m"; else if (minutes > 0) sTemp = minutes + "min"; else sTemp = "<1min";
        progScreen.lReviewTime.setText(sTemp);
        progScreen.lReviewTime.pack();

        // Same formatting rule, with a prefix added for the reset countdown.
        hours = progScreen.secUntilDailyReset / 3600; //3600 seconds to 1 hour
        minutes = (progScreen.secUntilDailyReset % 3600)/60; //60 seconds to 1 minute
        if(hours > 0)sTemp = hours + "h " + minutes + "m"; else if (minutes > 0) sTemp = minutes + "min"; else sTemp = "<1min";
        progScreen.lTimeUntilReset.setText("Next daily reset: " + sTemp);
        progScreen.lTimeUntilReset.pack();
    }

    /**
     *  Builds the stage UI
     */
    private void buildUI(){
        //init our tables
        VisTable tblMain = new VisTable(false);
        tblStreak = new VisTable(false);
        tblLessonsReviews = new VisTable(false);
        tblLessonsReviewsSpacer = new VisTable(false);
        // tblTime is kept as a field because render reads its stage position every frame.
        tblTime = new VisTable(false);

        //init our labels
        VisLabel lStreakCurrent = new VisLabel("Current Streak",Main.labelStyleX1);
        VisLabel lStreakBest = new VisLabel("Best Streak",Main.labelStyleX1);

        lTimeUntilReset = new VisLabel("N/A", Main.labelStyleX1);
        lStreakCurrentValue = new VisLabel("N/A",Main.labelStyleX2);
        lStreakBestValue = new VisLabel("N/A",Main.labelStyleX2);

        lItemsLearnedPercentage = new VisLabel("N/A",Main.labelStyleX1);
        lItemsLearnedValue = new VisLabel("0", Main.labelStyleX2);
        lItemsToLearnValue = new VisLabel("0", Main.labelStyleX2);
        lCorrectPercentage = new VisLabel("N/A", Main.labelStyleX1);
        lItemsReviewedValue = new VisLabel("0", Main.labelStyleX2);
        lItemsAnsweredCorrectlyValue = new VisLabel("0", Main.labelStyleX2);

        lStudyTime = new VisLabel("0", Main.labelStyleX2);
        lReviewTime = new VisLabel("0", Main.labelStyleX2);
        lAccountCreated = new VisLabel("N/A", Main.labelStyleX1);

        //init our progress bars
        pbItemsLearned = new VisProgressBar(0,1,1f,false);
        // This range stays fixed at 0..100 to match the percentage value. The items bar's range is
        // replaced in setData.
        pbReviewCorrectPercentage = new VisProgressBar(0,100,1f,false);

        //set alignments
        lStreakCurrentValue.setAlignment(Align.center);
        lStreakBestValue.setAlignment(Align.center);
        lStudyTime.setAlignment(Align.center);
        lReviewTime.setAlignment(Align.center);

        //set our time for progress bar animation
        pbItemsLearned.setAnimateDuration(progressBarAnimationDuration);
        pbReviewCorrectPercentage.setAnimateDuration(progressBarAnimationDuration);

        //set table background
        tblStreak.setBackground(Main.uiSkin.newDrawable("white", Main.OBJECT_BG));
        tblLessonsReviews.setBackground(Main.uiSkin.newDrawable("white", Main.OBJECT_BG));
        tblLessonsReviewsSpacer.setBackground(Main.uiSkin.newDrawable("white", Main.UI_BG));
        tblTime.setBackground(Main.uiSkin.newDrawable("white", Main.OBJECT_BG));

        //add widgets to table - streak
        tblStreak.add(lTimeUntilReset).colspan(2).padTop(Main.getPPUY()*0.5f).padBottom(Main.getPPUY()*0.5f).row();
        tblStreak.add(lStreakCurrentValue).expandX().fillX();
        tblStreak.add(lStreakBestValue).expandX().fillX().row();
        tblStreak.add(lStreakCurrent);
        tblStreak.add(lStreakBest).row();
        // This empty padded cell only adds space under the last row; the other tables end the same
        // way.
        tblStreak.add().padBottom(Main.getPPUY()*0.5f);

        //add widgets to table - lessons & reviews
        tblLessonsReviews.add(lItemsLearnedPercentage).colspan(3).padTop(Main.getPPUY()*0.5f).padBottom(Main.getPPUY()*1).row();
        tblLessonsReviews.add(pbItemsLearned).colspan(3).width(stage.getViewport().getWorldWidth()*0.9f).expandX().fillX().row();
        tblLessonsReviews.add(lItemsLearnedValue);
        tblLessonsReviews.add(new VisLabel("out of", Main.labelStyleX1));
        tblLessonsReviews.add(lItemsToLearnValue).row();
        tblLessonsReviews.add(new VisLabel("Words Learned", Main.labelStyleX0p5)).align(Align.center);
        // The empty middle cell keeps the captions under the first and third columns, below the
        // numbers instead of under "out of".
        tblLessonsReviews.add();
        tblLessonsReviews.add(new VisLabel("Total Words", Main.labelStyleX0p5)).align(Align.center).row();

        // A thin table in the screen background color acts as a divider between the lessons part
        // and the reviews part.
        tblLessonsReviews.add(tblLessonsReviewsSpacer).colspan(3).height(Main.getPPUY()*0.5f).expandX().fillX().padTop(Main.getPPUY()*0.5f).padBottom(Main.getPPUY()*0.5f).row();

        tblLessonsReviews.add(lCorrectPercentage).colspan(3).padBottom(Main.getPPUY()*1).row();
        tblLessonsReviews.add(pbReviewCorrectPercentage).colspan(3).width(stage.getViewport().getWorldWidth()*0.9f).expandX().fillX().row();
        tblLessonsReviews.add(lItemsAnsweredCorrectlyValue);
        tblLessonsReviews.add(new VisLabel("out of", Main.labelStyleX1));
        tblLessonsReviews.add(lItemsReviewedValue).row();
        tblLessonsReviews.add(new VisLabel("Answered Correctly", Main.labelStyleX0p5)).align(Align.center);
        tblLessonsReviews.add();
        tblLessonsReviews.add(new VisLabel("Total Reviews", Main.labelStyleX0p5)).align(Align.center).row();
        tblLessonsReviews.add().padBottom(Main.getPPUY()*0.5f);

        //add widgets to table - time investment
        tblTime.add(lAccountCreated).colspan(2).padTop(Main.getPPUY()*0.5f).padBottom(Main.getPPUY()*0.5f).row();
        tblTime.add(lStudyTime).expandX().fillX();
        tblTime.add(lReviewTime).expandX().fillX().row();
        tblTime.add(new VisLabel("Study Time",Main.labelStyleX1));
        tblTime.add(new VisLabel("Review Time", Main.labelStyleX1)).row();
        tblTime.add().padBottom(Main.getPPUY()*0.5f);

        //add widgets to main table

        topMenu = new TopMenu(false){

            @Override
            public void homeButton(){
                Dashboard.showOnScreen();
            }
        };

        tblMain.setFillParent(true);
        tblMain.align(Align.top);
        // Each section defaults to 95% of the world width. The top menu overrides this to the full
        // width.
        tblMain.defaults().width(stage.getViewport().getWorldWidth()* 0.95f);

        tblMain.add(topMenu.getTable()).width(stage.getViewport().getWorldWidth()).row();
        tblMain.add(new VisLabel("Study Streak",Main.labelStyleX1)).padTop(Main.getPPUY()).row();
        tblMain.add(tblStreak).row();
        tblMain.add(new VisLabel("Lessons & Reviews",Main.labelStyleX1)).padTop(Main.getPPUY()).row();
        tblMain.add(tblLessonsReviews).row();
        tblMain.add(new VisLabel("Time Investment", Main.labelStyleX1)).padTop(Main.getPPUY()).row();
        tblMain.add(tblTime).row();

        //add our tables to the stage
        stage.clear();
        setActorListeners();
        stage.addActor(tblMain);
    }

    /**
     * Resets the displayed data before showing new data
     */
    private void resetData(){
        //reset data
        lTimeUntilReset.setText("Next daily reset: N/A");
        lTimeUntilReset.pack();
        lStreakCurrentValue.setText("N/A");
        lStreakCurrentValue.pack();
        lStreakBestValue.setText("N/A");
        lStreakBestValue.pack();

        lItemsLearnedPercentage.setText("Study Mode Progress (0%)");       lItemsLearnedPercentage.pack();
        lItemsLearnedValue.setText("0");        lItemsLearnedValue.pack();
        lItemsToLearnValue.setText("0");        lItemsToLearnValue.pack();
        lItemsReviewedValue.setText("0");       lItemsReviewedValue.pack();
        lItemsAnsweredCorrectlyValue.setText("0"); lItemsAnsweredCorrectlyValue.pack();

        // An animation duration of 0 makes the bars drop to zero at once instead of animating
        // down. The range goes back to the 0..1 set in buildUI.
        pbItemsLearned.setAnimateDuration(0);   pbItemsLearned.setRange(0,1);   pbItemsLearned.setValue(0);
        lCorrectPercentage.setText("You've got 0% of your reviews right!"); lCorrectPercentage.pack();
        //update progress bar
        pbReviewCorrectPercentage.setAnimateDuration(0);    pbReviewCorrectPercentage.setValue(0);
        //update account info
        lAccountCreated.setText(" ");   lAccountCreated.pack();

        lStudyTime.setText("N/A");      lStudyTime.pack();
        lReviewTime.setText("N/A");     lReviewTime.pack();
    }

    /**
     * Call our RestClient to refresh the displayed data
     */
    private void refreshData(){
        RestClient.getProgressionDetails();
    }

    /**
     * Returns the stage location of a scene2D actor
     * @param actor Actor we want stage location of
     * @return Vector2 corresponding to the stage coordinates for the given actor
     */
    private Vector2 getStageLocation(Actor actor){
        // Returns the actor's bottom-left corner in stage coordinates. A new vector is created on
        // each call.
        return actor.localToStageCoordinates(new Vector2(0,0));
    }

    /**
     * Sets the actor listeners for this screen
     */
    private void setActorListeners(){
        //go back to the dashboard on escape or back
        stage.addListener(new ClickListener(){
            @Override
            public boolean keyUp(InputEvent event, int keycode) {

                if(keycode == Input.Keys.ESCAPE || keycode == Input.Keys.BACK){
                    Dashboard.showOnScreen();
                }

                // Returns true for every key released, not only Escape or Back.
                return true; //we handled the event
            }
        });
    }
}
