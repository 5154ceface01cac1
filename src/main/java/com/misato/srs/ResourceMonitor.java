package com.misato.srs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.ScalingViewport;
import com.badlogic.gdx.utils.viewport.ScreenViewport;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;

/**
 * Screen class displays system information and resource usage (memory & processors).
 */
public class ResourceMonitor implements Screen{

    //bytes in megabyte
    private final long MB = 1024*1024;

    //singleton
    static ResourceMonitor resourceMonitor;

    /**
     * The screen under the overlay. showOnScreen sets it, and hideOnScreen returns to it.
     */
    private Screen parentScreen;

    //our stage to store our UI
    private Stage stage;
    //our viewport
    private ScreenViewport screenView;
    //allows us to draw shapes
    private ShapeRenderer renderer;

    //our dialog box
    private VisTable dialog;
    private VisLabel lrm;
    private VisLabel lStatNames;
    private VisLabel lStatValues;

    //system info
    private String operatingSystemName;
    private String operatingSystemVersion;
    private String operatingSystemArchitecture;
    private String javaVersion;
    private String javaVendor;
    private String javaVendorUrl;

    //timertask to set our clicklistener
    private Timer.Task timerTask;

    //timertask to refresh our resources
    private Timer.Task refreshTimer;

    //timertask to call the GC
    private Timer.Task garbageCollector;

    //clicklistener for our screen
    private ClickListener listener;

    //float to keep track of the time a touch event stays active
    private float t = 0;

    /**
     * Class constructor, initializes the Stage, ShapeRenderer, labels and timers.
     */
    ResourceMonitor(){

        //set our singleton
        resourceMonitor = this;

        //latch our stage with our display size
        stage = new Stage(new ScalingViewport(Scaling.none, Gdx.graphics.getWidth(), Gdx.graphics.getHeight()));

        //init our viewport
        screenView = new ScreenViewport();

        //init our shaperenderer
        renderer = new ShapeRenderer();

        //init dialog
        dialog = new VisTable();

        //init labels
        lrm = new VisLabel("RESOURCE MONITOR",Main.labelStyleX2);
        lStatNames = new VisLabel("N/A", Main.labelStyleX1);
        lStatValues = new VisLabel("N/A", Main.labelStyleX1);

        renderer.setAutoShapeType(true);
        // Near-opaque black, so the parent screen only shows through faintly behind the stats.
        renderer.setColor(0,0,0,0.95f);

        //timertask to set listeners
        timerTask = new Timer.Task() {
            @Override
            public void run() {
                // Runs once, one second after show. Keys released before then do not close the
                // monitor.
                stage.addListener(listener);
            }
        };

        //timertask to refresh content
        refreshTimer = new Timer.Task() {
            @Override
            public void run() {
                refresh();
            }
        };

        //timertask to call the garbage collector
        garbageCollector = new Timer.Task() {
            @Override
            public void run() {
                // Scheduled once in the constructor. It keeps running every 60 s for as long as
                // the app runs, whether or not the monitor is shown.
                System.gc();
            }
        };

        //resource monitor listeners
        listener = new ClickListener(){
            @Override
            public boolean keyUp(InputEvent event, int keycode) {
                if(keycode == Input.Keys.ESCAPE || keycode == Input.Keys.F12){
                    hideOnScreen();
                }
                // Returns false, so the key event is not marked as handled.
                return false;
            }
        };

        //add object to dialog
        dialog.setFillParent(true);
        dialog.align(Align.top);

        dialog.add(lrm).colspan(2).padBottom(2*Main.getPPUY()).row();
        // The names and the values are two multi-line labels side by side, so their rows only line
        // up while both texts have the same number of lines.
        dialog.add(lStatNames).expandX();
        dialog.add(lStatValues).expandX();

        stage.addActor(dialog);


        //call GC after 30 seconds, then every 60 seconds
        Timer.schedule(garbageCollector, 30, 60);
    }

    /**
     * Called when this screen becomes the current screen for a {@link Game}.
     */
    @Override
    public void show() {
        //set our stage as now our input
        Gdx.input.setInputProcessor(stage);

        Main.setCurrentStage(stage);

        //get system info
        operatingSystemName = System.getProperty("os.name");
        operatingSystemVersion = System.getProperty("os.version");
        operatingSystemArchitecture = System.getProperty("os.arch");

        javaVersion = System.getProperty("java.version");
        javaVendor = System.getProperty("java.vendor");
        javaVendorUrl = System.getProperty("java.vendor.url");

        //set timertask
        if(!timerTask.isScheduled()) Timer.schedule(timerTask,1,1,0);

        //set timertask
        if(!refreshTimer.isScheduled()) Timer.schedule(refreshTimer,1,1);

    }

    /**
     * Called when the screen should render itself.
     *
     * @param delta The time in seconds since the last render.
     */
    @Override
    public void render(float delta) {


        if(parentScreen != null){
            // The parent is drawn first, and the overlay goes on top without clearing the buffer.
            parentScreen.render(delta);
        }

        // Blending is needed for the 0.95 alpha of the overlay to let the parent show through.
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        //draw our overlay over everything else (we don't clear buffer)
        screenView.apply();
        renderer.setProjectionMatrix(screenView.getCamera().combined);
        renderer.begin(ShapeRenderer.ShapeType.Filled);
        renderer.rect(0,0,screenView.getWorldWidth(),screenView.getWorldHeight());
        renderer.end();


        //draw our stage
        stage.getViewport().apply();
        stage.act(delta);
        stage.draw();

        //allow user to close the resource monitor by holding down the screen for 1 second
            if (Gdx.input.isTouched()) {
                // Touch time builds up frame by frame and resets on release. A single press held
                // past one second closes the monitor.
                t += Gdx.graphics.getDeltaTime();
                if (t > 1) {
                    t = 0;
                    hideOnScreen();
                }
            } else t = 0;


    }

    /**
     * @param width
     * @param height
     * @see ApplicationListener#resize(int, int)
     */
    @Override
    public void resize(int width, int height) {
        // Passed on so the parent's layout matches the window while it is drawn underneath.
        if(parentScreen != null){
            parentScreen.resize(width,height);
        }
        stage.getViewport().update(width, height, true);
        screenView.update(width,height,true);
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
        // The listener comes off and refreshing stops here. The next show adds both again after
        // one second.
        stage.removeListener(listener);
        refreshTimer.cancel();
    }

    /**
     * Called when this screen should release all resources.
     */
    @Override
    public void dispose() {
        garbageCollector.cancel();
        stage.dispose();
        renderer.dispose();
    }

    /**
     * Main switch function to display on screen the Resource Monitor (overlay on other screens)
     */
    public static void showOnScreen(){
        // Captures whatever screen is current at the moment as the one to return to.
        resourceMonitor.parentScreen = Main.getCurrentScreen();
        Main.setNewScreen(resourceMonitor);
    }

    /**
     * Main switch function to hide the Resource Monitor
     */
    public static void hideOnScreen(){
        Main.setNewScreen(resourceMonitor.parentScreen);
    }

    /**
     * Refreshes the Resource Monitor stats by reassigning the text of its labels
     */
    private void refresh(){
        Runtime runtime = Runtime.getRuntime();

        // Integer division rounds each figure down to whole MB, and usedMemory is taken from the
        // rounded values. For example, 100.9 MB assigned and 0.5 MB free show 100, 0 and 100.
        long maxMemory = runtime.maxMemory()/MB;
        long totalMemory = runtime.totalMemory()/MB;
        long freeMemory = runtime.freeMemory()/MB;
        long usedMemory = totalMemory - freeMemory;
        int availableProcessors = runtime.availableProcessors();

        // Each of the 15 name lines pairs with the line at the same position in lStatValues, blank lines
        // included. Any change must keep both lists in the same order.
        lStatNames.setText(
                        "Max memory\n" +
                        "Assigned memory\n" +
                        "Free memory\n" +
                        "Memory in use\n" +
                        "Available processors\n" +
                        "\n" +
                        "Operating System\n" +
                        "OS Version\n" +
                        "OS Architecture\n" +
                        "\n" +
                        "Java Version\n" +
                        "Java Vendor\n" +
                        "Vendor URL\n" +
                        "\n" +
                        "FPS");
        // A system property that is not set prints as "null" here.
        lStatValues.setText(  maxMemory        + " MB\n" +
                        totalMemory      + " MB\n" +
                        freeMemory       + " MB\n" +
                        usedMemory       + " MB\n" +
                        availableProcessors + "\n" +
                        "\n" +
                        operatingSystemName + "\n" +
                        operatingSystemVersion + "\n" +
                        operatingSystemArchitecture + "\n" +
                        "\n" +
                        javaVersion + "\n" +
                        javaVendor + "\n" +
                        javaVendorUrl + "\n" +
                        "\n" +
                        Gdx.graphics.getFramesPerSecond());
        // Resizes the dialog to fit the new text of both labels.
        dialog.pack();
    }
}
