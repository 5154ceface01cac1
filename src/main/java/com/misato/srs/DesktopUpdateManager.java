/*
 * Downloads and launches a newer build of the program, all from the constructor. From the version
 * string it builds a platform-specific file name and download URL. It works out where the running
 * program sits from its code source path, then sends an asynchronous GET request. On a 200
 * response the body is streamed to a file next to the running program while progress is posted to
 * the UI thread. The old program's path is then written to a hidden file, the new file is launched
 * with an OS command, and the application exits; other status codes, I/O errors and cancellation
 * show a message instead.
 */
package com.misato.srs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.net.HttpStatus;
import com.badlogic.gdx.utils.StreamUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;

class DesktopUpdateManager {
    private final String downloadUrlWin;
    private final String downloadUrlMac;
    private final String downloadUrlUnix;

    private final String downloadUrl;

    private final String outputAppPath;

    private final String outputAppNameWin;
    private final String outputAppNameMac;
    private final String outputAppNameUnix;

    private final String outputAppName;


    private final String runningAppPath;
    private final String runningAppLocation;

    DesktopUpdateManager(String latestVersion) {
        this.outputAppName = "Misato SRS v" + latestVersion;
        this.outputAppNameWin = outputAppName + ".exe";
        this.outputAppNameMac = outputAppName + ".app";
        this.outputAppNameUnix = outputAppName + ".jar";

        this.downloadUrlWin = "https://updates.example/downloads/windows/" + outputAppNameWin;
        this.downloadUrlMac = "https://updates.example/downloads/mac/" + outputAppNameMac;
        this.downloadUrlUnix = "https://updates.example/downloads/linux/" + outputAppNameUnix;


        // The code source path is URL-encoded (a space appears as %20), so it is decoded before
        // being used as a file path; if decoding throws, decoded stays empty.
        final String encoded = Main.class.getProtectionDomain().getCodeSource().getLocation().getPath();
        String decoded = "";
        try {
            decoded = URLDecoder.decode(encoded, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }


        if (Main.isWindows()) {
            // On Windows the path carries a leading slash before the drive letter:
            // "/C:/apps/m.jar" becomes "C:/apps/m.jar", with location "C:/apps".
            this.runningAppPath = decoded.substring(1, decoded.length());
            this.runningAppLocation = decoded.substring(1, decoded.lastIndexOf("/"));



            this.downloadUrl = downloadUrlWin;
            this.outputAppPath = runningAppLocation + "/" + outputAppNameWin;


        } else if (Main.isMac()) {
            this.runningAppPath = decoded;

            String tmpRunningAppLocation = runningAppPath;

            // Each call drops one trailing segment: "/a/b/c/d/m.jar" becomes "/a/b/c/d", then
            // "/a/b/c", then "/a/b", and finally location "/a".
            tmpRunningAppLocation = tmpRunningAppLocation.substring(0, tmpRunningAppLocation.lastIndexOf("/"));
            tmpRunningAppLocation = tmpRunningAppLocation.substring(0, tmpRunningAppLocation.lastIndexOf("/"));
            tmpRunningAppLocation = tmpRunningAppLocation.substring(0, tmpRunningAppLocation.lastIndexOf("/"));

            this.runningAppLocation = tmpRunningAppLocation.substring(0, tmpRunningAppLocation.lastIndexOf("/"));

            this.downloadUrl = downloadUrlMac;
            // the new app is placed three levels above the running jar, one level below runningAppLocation
            this.outputAppPath = tmpRunningAppLocation + "/" + outputAppNameMac;

        } else {// Linux and Unix
            this.runningAppPath = decoded;
            this.runningAppLocation =runningAppPath.substring(0, runningAppPath.lastIndexOf("/"));

            this.downloadUrl = downloadUrlUnix;
            this.outputAppPath = runningAppLocation + "/" + outputAppNameUnix;
        }

        final Net.HttpRequest request = new Net.HttpRequest("GET");
        // A timeout of 0 means the request is not cut off by a timer, so a long download can
        // finish.
        request.setTimeOut(0);
        request.setUrl(downloadUrl);

        Gdx.net.sendHttpRequest(request, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse httpResponse) {
                if (httpResponse.getStatus().getStatusCode() != HttpStatus.SC_OK) { // an error page is neither saved nor launched
                    failed(null);
                    return;
                }
                // Content-Length is only used to compute the percentage, so its header must be
                // present.
                long length = Long.parseLong(httpResponse.getHeader("Content-Length"));
                InputStream is = httpResponse.getResultAsStream();
                OutputStream os;
                // write(false) replaces any file already at the target path instead of appending
                // to it.
                os = Gdx.files.absolute(outputAppPath).write(false);
                int count;
                byte[] bytes = new byte[1024];
                long total = 0;
                try {
                    while ((count = is.read(bytes, 0, bytes.length)) != -1) {
                        os.write(bytes, 0, count);
                        total += count;

                        // Worked example: 512 bytes received out of 2048 gives (512/2048)*100 =
                        // 25, shown as "25%".
                        int percentage = (int) (((double) total / (double) length) * 100);
                        final String progressString = percentage + "%";
                        // The listener runs off the render thread, so the UI update is queued for
                        // it. One message is posted for each chunk of up to 1024 bytes.
                        Gdx.app.postRunnable(new Runnable() {
                            @Override
                            public void run() {
                                InfoScreen.showOkMessage("Update in progress", "Misato is being updated...\nOnce finished, the application will restart automatically.\n\n" + progressString, true, true);
                            }
                        });
                    }

                    // The stream is closed before launching so every byte is on disk; the quiet
                    // close in finally then has nothing left to do.
                    os.close();
                    // The hidden file in the running program's folder holds the old program's
                    // path, overwritten each time.
                    Gdx.files.absolute(runningAppLocation + "/.misato_temp").writeString(runningAppPath, false, "UTF-8");


                    // launch the downloaded version
                    String[] command;
                    if (Main.isWindows()) {
                        command = new String[] { "cmd", "/c", outputAppPath };
                    } else if (Main.isMac()) {
                        command = new String[] { "open", outputAppPath };

                    } else {
                        command = new String[] { "java", "-jar", outputAppPath };
                    }

                    // start() does not wait for the new process, so exit() right after leaves the
                    // downloaded version running alone.
                    new ProcessBuilder(command).start();

                    Gdx.app.exit();
                } catch (IOException e) {
                    e.printStackTrace();
                    failed(e);
                } finally {
                    StreamUtils.closeQuietly(os);
                    StreamUtils.closeQuietly(is);
                }
            }

            @Override
            public void failed(Throwable t) {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        InfoScreen.showOkMessage("Update failed", "Too bad.\nMisato couldn't be updated.", true, true);
                    }
                });

            }

            @Override
            public void cancelled() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        InfoScreen.showOkMessage("Update cancelled", "Too bad.\nMisato couldn't be updated.", true, true);
                    }
                });
            }
        });
    }
}
