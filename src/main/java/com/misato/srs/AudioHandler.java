/*
 * Plays audio for a vocabulary word and its example sentence. Each clip comes from the temp cache
 * or is fetched over HTTP into a temp file, then is loaded as a Sound through an AssetManager. A
 * polling timer starts playback once every needed clip is loaded. Download callbacks pass their
 * work to the render thread with postRunnable, so filesBeingDownloaded and the asset manager are
 * touched there. The current vocab and sentence names let answers for an earlier request skip
 * loading, and stopSound cancels the pending timer and clears the static flags that
 * isDownloadingExampleAudio reports. Separately, playTheThing downloads four Music tracks and
 * plays them in turn.
 */
package com.misato.srs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.net.HttpStatus;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.Timer;

class AudioHandler {
	/**
	 * Names of the clips most recently requested; download callbacks compare their own captured
	 * names against these to tell whether their answer is still wanted.
	 */
	private String currentVocab, currentSentence;
	/**
	 * When set, playExampleAudio returns at once without stopping or starting anything.
	 */
	private boolean aks;
	private Music music;
	private Sound sound;
	/**
	 * Caches loaded Sound clips by file name, with paths resolved through
	 * FileManager.AudioFileHandleResolver.
	 */
	private AssetManager assetManager = new AssetManager(new FileManager.AudioFileHandleResolver());
	/**
	 * Holds whichever timer task is pending, either the load poll or a delayed play, so stopSound
	 * can cancel it; each scheduling step replaces it.
	 */
	private Timer.Task queueTimer;
	/**
	 * Clip names with a request in flight; a file that exists on disk but is still listed here is
	 * not treated as cached.
	 */
	private Array<String> filesBeingDownloaded = new Array<>();
	/**
	 * Static, so isDownloadingExampleAudio works without an instance; set while a clip is awaited,
	 * cleared when it loads or by stopSound.
	 */
	private static boolean isDownloadingVocabAudio, isDownloadingSentenceAudio;

	static boolean isDownloadingExampleAudio () {
		return isDownloadingVocabAudio || isDownloadingSentenceAudio;
	}

	/**
	 * Desktop asks the platform checker about sounds 1 and 2, and Android asks the notification
	 * handler; any other platform reports false.
	 */
	static boolean isSoundPlaying () {
		if (Main.isDesktop())
			return Main.getDesktopSoundStateChecker().isPlaying(1) || Main.getDesktopSoundStateChecker().isPlaying(2);
		if (Main.isAndroid())
			return Main.getNotificationHandler().isSoundPlaying();
		return false;
	}

	/**
	 * A track that is still playing is disposed before the next one is created; the listener
	 * decides what follows when the new track ends.
	 */
	private void playMusic (FileHandle file, Music.OnCompletionListener onCompletionListener) {
		if (music != null && music.isPlaying())
			music.dispose();
		music = Gdx.audio.newMusic(file);
		music.setOnCompletionListener(onCompletionListener);
		music.play();
	}

	/**
	 * Starts four downloads at once, but only the first plays on success. Each track's completion
	 * plays the next one only if its file already exists, so a download still in progress ends the
	 * chain early. After the first track, the chain ends with Dashboard.resetKonamiStreak, either
	 * after the fourth track or at the first missing file.
	 */
	void playTheThing () {
		final String btflyName = "btfly.mp3";
		final String brvhtName = "brvht.mp3";
		final String bgstdrmrName = "bgstdrmr.mp3";
		final String frName = "fr.mp3";

		final FileHandle btflyHandle = FileManager.getTempFile(btflyName);
		final FileHandle brvhtHandle = FileManager.getTempFile(brvhtName);
		final FileHandle bgstdrmrHandle = FileManager.getTempFile(bgstdrmrName);
		final FileHandle frHandle = FileManager.getTempFile(frName);

		new DownloadManager(RestClient.getAudioHost() + btflyName, btflyHandle) {
			@Override
			void success() {
				playMusic(btflyHandle, new Music.OnCompletionListener() {
					@Override
					public void onCompletion (Music music) {
						music.dispose();
						if (brvhtHandle.exists())
							playMusic(brvhtHandle, new Music.OnCompletionListener() {
								@Override
								public void onCompletion (Music music) {
									music.dispose();
									if (bgstdrmrHandle.exists())
										playMusic(bgstdrmrHandle, new Music.OnCompletionListener() {
											@Override
											public void onCompletion (Music music) {
												music.dispose();
												if (frHandle.exists())
													playMusic(frHandle, new Music.OnCompletionListener() {
														@Override
														public void onCompletion (Music music) {
															music.dispose();
															Dashboard.resetKonamiStreak();
														}
													});
												else
													Dashboard.resetKonamiStreak();
											}
										});
									else
										Dashboard.resetKonamiStreak();
								}
							});
						else
							Dashboard.resetKonamiStreak();
					}
				});
			}
		}.download(true);
		new DownloadManager(RestClient.getAudioHost() + brvhtName, brvhtHandle).download(true);
		new DownloadManager(RestClient.getAudioHost() + bgstdrmrName, bgstdrmrHandle).download(true);
		new DownloadManager(RestClient.getAudioHost() + frName, frHandle).download(true);
	}

	/**
	 * A null name skips that clip, and with both null only stopSound runs. Each requested clip is
	 * taken from the cache, joined to a download already in flight, or fetched. A 0.1 s poll then
	 * waits for the clips to load.
	 */
	void playExampleAudio (final String vocabFileName, final String sentenceFileName) {
		if (aks)
			return;
		stopSound();

		final boolean playVocabAudio = vocabFileName != null;
		final boolean playSentenceAudio = sentenceFileName != null;

		// Overwriting these makes callbacks from an earlier request skip loading, because their
		// captured names no longer match, unless the same name is requested again.
		currentVocab = vocabFileName;
		currentSentence = sentenceFileName;

		final String finalCurrentVocab = currentVocab;
		final String finalCurrentSentence = currentSentence;

		if (playVocabAudio || playSentenceAudio) {
			if (playVocabAudio) {
				FileHandle fhVocabAudio = FileManager.getTempFile(currentVocab);
				if (fhVocabAudio.exists() && !filesBeingDownloaded.contains(currentVocab, false)) { // Check local cache.
					if (!assetManager.contains(currentVocab, Sound.class))
						assetManager.load(currentVocab, Sound.class);
					// Blocks until the clip is loaded, so the poll finds it ready on its first
					// run.
					assetManager.finishLoadingAsset(currentVocab);
				}
				else if (filesBeingDownloaded.contains(currentVocab, false)) {
					isDownloadingVocabAudio = true;
				}
				else {
					isDownloadingVocabAudio = true;
					final Net.HttpRequest httpGet = new Net.HttpRequest(Net.HttpMethods.GET);
					httpGet.setUrl(RestClient.getAudioHost() + vocabFileName);
					// Listed before sending, so an answer that comes at once still finds and removes it.
					filesBeingDownloaded.add(finalCurrentVocab);
					Gdx.net.sendHttpRequest(httpGet, new Net.HttpResponseListener() {
						@Override
						public void handleHttpResponse (Net.HttpResponse httpResponse) {
							// An error answer (not found, say) is not saved as the clip.
							if (httpResponse.getStatus().getStatusCode() != HttpStatus.SC_OK) {
								failed(null);
								return;
							}
							// Written on the network thread before the render-thread step is
							// posted, so loading there finds the whole file.
							FileManager.saveAudioFile(httpResponse.getResultAsStream(), vocabFileName);
							// The list and the asset manager are used on the render thread only.
							Gdx.app.postRunnable(new Runnable() {
								@Override
								public void run () {
									filesBeingDownloaded.removeValue(finalCurrentVocab, false);
									// If another clip was requested meanwhile, the file stays on
									// disk for later cache hits but is not loaded now.
									if (finalCurrentVocab.equals(currentVocab)) {
										assetManager.load(currentVocab, Sound.class);
										assetManager.finishLoadingAsset(currentVocab);
										isDownloadingVocabAudio = false;
									}
								}
							});
						}

						// A part written before the failure is removed, and the poll waiting for
						// this clip is stopped.
						@Override
						public void failed (Throwable t) {
							Gdx.app.postRunnable(new Runnable() {
								@Override
								public void run () {
									FileManager.getTempFile(finalCurrentVocab).delete();
									filesBeingDownloaded.removeValue(finalCurrentVocab, false);
									if (finalCurrentVocab.equals(currentVocab))
										stopSound();
								}
							});
						}

						@Override
						public void cancelled () {
							// A cancelled request is cleaned up the same way as a failed one.
							failed(null);
						}
					});
				}
			}
			// Same three cases as the vocab clip, tracked with the sentence flag and names.
			if (playSentenceAudio) {
				FileHandle fhSentenceAudio = FileManager.getTempFile(currentSentence);
				if (fhSentenceAudio.exists() && !filesBeingDownloaded.contains(currentSentence, false)) { // Check local cache.
					if (!assetManager.contains(currentSentence, Sound.class))
						assetManager.load(currentSentence, Sound.class);
					assetManager.finishLoadingAsset(currentSentence);
				}
				else if (filesBeingDownloaded.contains(currentSentence, false)) {
					isDownloadingSentenceAudio = true;
				}
				else {
					isDownloadingSentenceAudio = true;
					final Net.HttpRequest httpGet = new Net.HttpRequest(Net.HttpMethods.GET);
					httpGet.setUrl(RestClient.getAudioHost() + sentenceFileName);
					// Listed before sending, so an answer that comes at once still finds and removes it.
					filesBeingDownloaded.add(finalCurrentSentence);
					Gdx.net.sendHttpRequest(httpGet, new Net.HttpResponseListener() {
						@Override
						public void handleHttpResponse (Net.HttpResponse httpResponse) {
							// An error answer (not found, say) is not saved as the clip.
							if (httpResponse.getStatus().getStatusCode() != HttpStatus.SC_OK) {
								failed(null);
								return;
							}
							FileManager.saveAudioFile(httpResponse.getResultAsStream(), sentenceFileName);
							// The list and the asset manager are used on the render thread only.
							Gdx.app.postRunnable(new Runnable() {
								@Override
								public void run () {
									filesBeingDownloaded.removeValue(finalCurrentSentence, false);
									if (finalCurrentSentence.equals(currentSentence)) {
										assetManager.load(currentSentence, Sound.class);
										assetManager.finishLoadingAsset(currentSentence);
										isDownloadingSentenceAudio = false;
									}
								}
							});
						}

						// A part written before the failure is removed, and the poll waiting for
						// this clip is stopped.
						@Override
						public void failed (Throwable t) {
							Gdx.app.postRunnable(new Runnable() {
								@Override
								public void run () {
									FileManager.getTempFile(finalCurrentSentence).delete();
									filesBeingDownloaded.removeValue(finalCurrentSentence, false);
									if (finalCurrentSentence.equals(currentSentence))
										stopSound();
								}
							});
						}

						@Override
						public void cancelled () {
							failed(null);
						}
					});
				}
			}

			queueTimer = new Timer.Task() {
				@Override
				public void run () {
					// Wait for sounds to load up.
					if ((!playVocabAudio || assetManager.isLoaded(finalCurrentVocab, Sound.class)) && (!playSentenceAudio || assetManager.isLoaded(finalCurrentSentence, Sound.class))) {
						// Stops the 0.1 s repeat so the clips start only once.
						cancel();
						// On Android, even a single clip waits 0.2 s before playing. With both
						// clips, the sentence follows the vocab by another 1.25 s, so it starts
						// 1.45 s after the poll succeeds.
						if (Main.isAndroid()) {
							if (playVocabAudio && playSentenceAudio) {
								queueTimer = new Timer.Task() {
									@Override
									public void run () {
										playSound(finalCurrentVocab);
										queueTimer = new Timer.Task() {
											@Override
											public void run () {
												playSound(finalCurrentSentence);
											}
										};
										// A repeat count of 0 runs the task once, so the interval
										// argument has no effect here.
										Timer.schedule(queueTimer, 1.25f, 1.25f, 0);
									}
								};
								Timer.schedule(queueTimer, 0.2f, 0.2f, 0);
							}
							else if (playVocabAudio) {
								queueTimer = new Timer.Task() {
									@Override
									public void run () {
										playSound(finalCurrentVocab);
									}
								};
								Timer.schedule(queueTimer, 0.2f, 0.2f, 0);
							}
							else {
								queueTimer = new Timer.Task() {
									@Override
									public void run () {
										playSound(finalCurrentSentence);
									}
								};
								Timer.schedule(queueTimer, 0.2f, 0.2f, 0);
							}
						}
						else { // Play back-to-back.
							// Here the vocab plays at once and the sentence follows 1.25 s later.
							if (playVocabAudio && playSentenceAudio) {
								playSound(finalCurrentVocab);
								queueTimer = new Timer.Task() {
									@Override
									public void run () {
										playSound(finalCurrentSentence);
									}
								};
								Timer.schedule(queueTimer, 1.25f, 1.25f, 0);
							}
							else if (playVocabAudio) {
								playSound(finalCurrentVocab);
							}
							else
								playSound(finalCurrentSentence);
						}
					}
				}
			};
			// No repeat count, so this poll fires every 0.1 s until a run finds the clips loaded
			// and cancels it, or stopSound does.
			Timer.schedule(queueTimer, 0.1f, 0.1f);
		}
	}

	/**
	 * Stops the previous clip so only one plays at a time; plays at full volume, normal pitch and
	 * centred pan.
	 */
	private void playSound (String fileName) {
		if (sound != null)
			sound.stop();
		// AssetManager.get throws if the clip is not loaded; callers reach this only after the
		// poll has seen it loaded.
		sound = assetManager.get(fileName, Sound.class);
		sound.play(1.0f, 1.0f, 0.0f);
	}

	void stopMusic () {
		if (music != null && music.isPlaying())
			music.dispose();
	}

	/**
	 * Clears both download flags while downloads keep running; their callbacks still save the
	 * files and, if the names match, load them.
	 */
	void stopSound () {
		if (queueTimer != null)
			queueTimer.cancel();
		isDownloadingVocabAudio = false;
		isDownloadingSentenceAudio = false;
		if (sound != null)
			sound.stop();
	}

	void setAKS (boolean enabled) {
		aks = enabled;
	}

	boolean isAKS () {
		return aks;
	}
}
