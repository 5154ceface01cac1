package com.misato.srs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.Net.HttpRequest;
import com.badlogic.gdx.Net.HttpResponse;
import com.badlogic.gdx.Net.HttpResponseListener;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.net.HttpStatus;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.Align;
import com.badlogic.gdx.utils.StreamUtils;
import com.badlogic.gdx.utils.Timer;
import com.kotcrab.vis.ui.widget.VisDialog;
import com.kotcrab.vis.ui.widget.VisLabel;
import com.kotcrab.vis.ui.widget.VisTable;
import com.kotcrab.vis.ui.widget.VisTextButton;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Handles the downloading of files via the HttpRequest from libgdx core

class DownloadManager {

	private VisDialog container;	// reference to the dialog
	private VisTextButton button;		// reference to the button
	private String url;						// the download URL
	private FileHandle saveLocation;	// the file to write the stream to
	private long read;							// bytes downloaded
	private long size;							// total bytes in file
	private boolean cancel = false;				// set if user wants to cancel download

	/**
	 * Creates a new DownloadManager
	 * @param url the download URL
	 * @param saveLocation the file to write the stream to
	 */
	DownloadManager(String url, FileHandle saveLocation) {
		this.url = url;
		this.saveLocation = saveLocation;
	}

	/**
	 * Called upon successful download
	 */
	void success() {}

	/**
	 * Called if download failed
	 */
	void failed() {}

	/**
	 * Triggers a download as long as the HttpRequest is successful (listeners
	 * may add additional code to be triggered upon failed request)
	 */
	void download() {
		download(false);
	}
	
	/**
	 * Triggers a download as long as the HttpRequest is successful (listeners
	 * may add additional code to be triggered upon failed request)
	 */
	void download(boolean hideDialog) {

		container = new VisDialog("Downloading File");
		VisTable tblProgress = new VisTable(false);
		button = new VisTextButton("Cancel Download");
		button.setFocusBorderEnabled(false);
		final VisLabel lDownloaded = new VisLabel("0", Main.labelStyleX1);
		final VisLabel lDownloadSize = new VisLabel("0", Main.labelStyleX1);

		// setup progress display
		tblProgress.align(Align.center);
		tblProgress.add(lDownloaded);
		tblProgress.add(" MB / ");
		tblProgress.add(lDownloadSize);
		tblProgress.add(" MB");

		// setup dialog
		float space = Main.getPPUY();
		container.padTop(Main.getPPUY() * 1.5f);
		container.setModal(true);
		container.setMovable(false);
		container.setFillParent(false);
		container.getContentTable().add(tblProgress).expandX().fillX().align(Align.center).padTop(space / 2).padBottom(space / 2).row();
		container.getButtonsTable().add(button).align(Align.center).padBottom(space / 2).padLeft(space / 2).padRight(space / 2).row();
		container.pack();

		if (!hideDialog)
			container.show(Main.getCurrentStage());

		// create and display request for url
		HttpRequest request = new HttpRequest(Net.HttpMethods.GET);
		request.setTimeOut(0);
		request.setUrl(url);
		Gdx.net.sendHttpRequest(request, new HttpResponseListener() {
			@Override
			public void handleHttpResponse(HttpResponse httpResponse) {
				if (httpResponse.getStatus().getStatusCode() != HttpStatus.SC_OK) {	// an error page is not saved as the file
					downloadFailed();
					return;
				}
				size = Long.parseLong(httpResponse.getHeader("Content-Length"));	// only works if server provides content-lenght as per http specs
				final InputStream is = httpResponse.getResultAsStream();
				OutputStream os = saveLocation.write(false);
				byte[] bytes = new byte[1024];
				read = 0;
				try {
					int count;
					while ((count = is.read(bytes, 0, bytes.length)) != -1 && !cancel) {
						os.write(bytes, 0, count);
						read += count;

						final int progress = (int) (((double)read / (double)size) * 100);
						Gdx.app.postRunnable(new Runnable() {
							@Override
							public void run() {
								if (progress == 100)
									button.setDisabled(true);
								lDownloaded.setText(convertBytesToMB(read, 2) + "");
								lDownloaded.pack();
								lDownloadSize.setText(convertBytesToMB(size, 2) + "");
								lDownloadSize.pack();
								container.pack();
							}
						});
					}

					os.close();

					if (cancel) {
						saveLocation.delete();
						downloadFailed();
					} else {
						Gdx.app.postRunnable(new Runnable() {
							@Override
							public void run() {
								container.fadeOut(0);
								success(); // Advanced onSuccess method implemented by listener
							}
						});
					}

				} catch (IOException e) {
					StreamUtils.closeQuietly(os);
					saveLocation.delete();	// no partial file is left
					downloadFailed(); // Advanced onFailure method implemented by listener
				} finally {
					StreamUtils.closeQuietly(is);
				}
			}

			@Override
			public void failed(Throwable t) {
				downloadFailed();		// Advanced onFailure method implemented by listener
			}

			@Override
			public void cancelled() {
				downloadFailed(); 		// Advanced onFailure method implemented by listener
			}
		});

		button.addListener(new ClickListener() {
			@Override 
			public void clicked(InputEvent event, float x, float y) {
				if (!button.isDisabled()) {
					button.setDisabled(true);
					cancel = true;
				}
			}
		});

	}

	/**
	 * Lets the user know that the download failed, calls the failed()
	 * method and closes the dialog after a delay.
	 */
	private void downloadFailed() {
		Gdx.app.postRunnable(new Runnable() {
			@Override
			public void run() {
				button.setText("Download failed");
				button.setDisabled(true);
				failed();
			}
		});
		Timer.schedule(new Timer.Task() {
			@Override
			public void run() {
				container.fadeOut(0);
			}
		}, 3, 3, 0);
	}

	/**
	 * Converts a byte count to megabytes, rounded to the given number of decimal places.
	 * @param sizeBytes the long to be converted
	 * @param decimalPlaces how many decimal places must be shown
	 * @return the converted long as a float
	 */
	private float convertBytesToMB(long sizeBytes, int decimalPlaces) {
		float number = sizeBytes / 1000F / 1000F;
		int pow = 10;
		for (int i = 1; i < decimalPlaces; i++)
			pow *= 10;
		float tmp = number * pow;
		return (float) (int) (tmp - (int) tmp >= 0.5f ? tmp + 1 : tmp) / pow;
	}

}
