package com.misato.srs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Screen;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Animation;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.utils.Scaling;
import com.badlogic.gdx.utils.Timer;
import com.badlogic.gdx.utils.viewport.ScalingViewport;

/**
 * A single-instance overlay. It draws the previous screen, a translucent black tint, and then a
 * centred animation on top.
 */
public class LoadingScreen implements Screen
{
	// This creates a static object of LoadingScreen for future use, which is no longer constructed during runtime. (The constructor is executed only a single time during runtime.)
	static LoadingScreen loadingScreen;
	
	// This is the screen where we came from before we started the loading screen.
	private static Screen parentScreen;
	/**
	 * Both the width and the height of the loading ring, for example 3 × 40 = 120 when getPPUY()
	 * returns 40.
	 */
	private final float textureSize;
	private Stage stage;
	private SpriteBatch batch;
	private ShapeRenderer renderer;
	private Animation<TextureRegion> animLoading;
	private Animation<TextureRegion> animFluff;
	private float deltaLoading;
	private float deltaFluff;
	/**
	 * These match the 84×84 frame size passed to pngToAnimation for animFluff.
	 */
	private final int animFluffWidth = 84;
	private final int animFluffHeight = 84;
	
	/**
	 * One task instance is reused for every showing. It is scheduled at most once at a time.
	 */
	private Timer.Task failsafe;
	
	// The constructor is only called once. showOnScreen() only changes the parent screen and starts the failsafe timer.
	LoadingScreen()
	{
		loadingScreen = this;
		
		textureSize = 3 * Main.getPPUY();
		
		stage = new Stage(new ScalingViewport(Scaling.none, Gdx.graphics.getWidth(), Gdx.graphics.getHeight()));
		batch = new SpriteBatch();
		renderer = new ShapeRenderer();
		renderer.setAutoShapeType(true);
		renderer.setColor(0f, 0f, 0f, 0.75f);
		
		// Frames are 128×128 at 0.03 s each for the ring, and 84×84 at 0.25 s each for the
		// alternate animation.
		animLoading = Main.pngToAnimation(Main.getAsset(Main.LOAD_PATH, Texture.class, true), 128, 128, 0.03f);
		animFluff = Main.pngToAnimation(Main.getAsset(Main.FLUFF_PATH, Texture.class, true), animFluffWidth, animFluffHeight, 0.25f);
		deltaLoading = 0f;
		
		// Creating the failsafe timer task.
		failsafe = new Timer.Task()
		{
			@Override
			public void run()
			{
				// We only want this to run a single time, subsequently canceling it.
				cancel();
				
				if (LoadingScreen.isOnScreen()) // This screen is still active after the failsafe timer has expired.
				{
					if (parentScreen != null) // If parentScreen is not null, the current screen was entered while another was active, so we return to that.
					{
						hideOnScreen();
					}
					else // Otherwise, the loading screen was presented immediately at startup, in which case we present an info message instead.
					{
						InfoScreen.showNoNetworkNotification();
					}
				}
			}
		};
	}
	
	@Override
	public void show ()
	{
		Gdx.input.setInputProcessor(stage);
		Main.setCurrentStage(stage);
	}
	
	@Override
	public void render (float delta)
	{
		// Rendering the parent screen. This way, the parent screen will still be in the background while a loading animation is shown.
		if (parentScreen != null) {
			// The parent is drawn first, so the tint and the animation end up on top of it.
			parentScreen.render(delta);
		}
		
		// This updates the stage every frame.
		stage.act(delta);
		stage.draw();
		
		// This makes it so that the renderer will render semi-transparent objects correctly.
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		
		// Giving the loading screen a black tint.
		renderer.begin(ShapeRenderer.ShapeType.Filled);
		// With blending enabled and alpha 0.75, this darkens the whole world area while the parent
		// stays faintly visible.
		renderer.rect(0, 0, stage.getViewport().getWorldWidth(), stage.getViewport().getWorldHeight());
		renderer.end();
		
		// Applying the stage's viewport before drawing the animation.
		stage.getViewport().apply();
		
		// Each animation keeps its own elapsed time, so switching between them resumes a loop
		// where it stopped.
		if (!Dashboard.isKonamiStreakOver9000()) {
			// Updating the time delta for the loading ring.
			deltaLoading += delta;
			
			batch.begin();
			
			batch.draw(
					// This draws the initially defined current frame of the loading animation.
					animLoading.getKeyFrame(deltaLoading, true),
					// These are the x and y coordinates of where the texture should be displayed.
					// We want the texture to be displayed in the center of the screen, so x and y are offset by half the screen width and height and additionally
					// by half the texture size so it doesn't start drawing from bottom left but center of the texture.
					(stage.getViewport().getWorldWidth() / 2) - (textureSize / 2), (stage.getViewport().getWorldHeight() / 2) - (textureSize / 2),
					textureSize, textureSize);
			
			batch.end();
		}
		else {
			deltaFluff += delta;
			batch.begin();
			
			// Drawn at twice its size, so half the drawn size is the frame size itself.
			batch.draw(
					animFluff.getKeyFrame(deltaFluff, true),
					(stage.getViewport().getWorldWidth() / 2) - animFluffWidth, (stage.getViewport().getWorldHeight() / 2) - animFluffHeight,
					animFluffWidth * 2, animFluffHeight * 2);
			
			batch.end();
		}
	}
	
	@Override
	public void resize (int width, int height)
	{
		// A new SpriteBatch or ShapeRenderer takes its projection from the current window size, so
		// both are recreated when the size changes. The tint colour has to be set again on the new
		// renderer.
		if (width != stage.getViewport().getWorldWidth() || height != stage.getViewport().getWorldHeight()) {
			stage.getViewport().setWorldSize(width, height);
			batch.dispose();
			renderer.dispose();
			batch = new SpriteBatch();
			renderer = new ShapeRenderer();
			renderer.setAutoShapeType(true);
			renderer.setColor(0f, 0f, 0f, 0.75f);
		}
		
		stage.getViewport().update(width, height, true);
	}
	
	@Override
	public void pause ()
	{
		
	}
	
	@Override
	public void resume ()
	{
		
	}
	
	@Override
	public void hide ()
	{
		
	}
	
	@Override
	public void dispose ()
	{
		
	}
	
	private static boolean isOnScreen()
	{
		// True only while the loading screen is the current screen.
		return Main.getCurrentScreen() == loadingScreen;
	}
	
	public static void showOnScreen()
	{
		// This guard keeps parentScreen from being overwritten with the loading screen itself when
		// the method is called twice.
		if (!isOnScreen()) {
			parentScreen = Main.getCurrentScreen();
			Main.setNewScreen(loadingScreen);

			// An already scheduled task is not restarted, so the 20 seconds count from the first
			// showing.
			if (!loadingScreen.failsafe.isScheduled()) {
				// In case something should go wrong, we don't want to be stuck on the loading screen indefinitely.
				// So the failsafe task runs after twenty seconds if loading still isn't complete.
				Timer.schedule(loadingScreen.failsafe, 20);
			}
		}
	}
	
	static void hideOnScreen()
	{
		Main.setNewScreen(parentScreen);
		// Cancelling prevents the failsafe from firing later on a screen that has nothing to do
		// with this load.
		if (loadingScreen.failsafe.isScheduled()) {
			loadingScreen.failsafe.cancel();
		}
	}
}
