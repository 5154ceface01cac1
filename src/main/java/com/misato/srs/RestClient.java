/*
 * Connects the app to its web backend and to a few outside sites, and passes the parsed JSON
 * replies to the static screen classes. Most operations create an anonymous HttpRequestHandler,
 * fill an Object[][] of name/value pairs, adjust it with its setters and call init. init
 * form-encodes the pairs, POSTs them under the API path and sends the reply to success, error,
 * failed or cancelled on the main loop. A few startup and lookup steps instead send plain GETs
 * with their own listeners: the update check, the system notification, the knowledge base, the
 * font list and the connectivity probe. Two pieces of static state tie the calls together: the
 * authorization token that a successful login writes, and a lost-connection flag that makes init
 * drop requests until the connectivity probe gets any reply.
 */
package com.misato.srs;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.utils.CharArray;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.io.UnsupportedEncodingException;
import java.net.NoRouteToHostException;
import java.net.URLEncoder;
import java.net.UnknownHostException;

/**
 * Every member is static, so the class works as one process-wide client. The endpoint strings,
 * credentials and connection flag below are shared by every caller, and both the network callback
 * threads and the main loop read and write them.
 */
@SuppressWarnings("all")
public class RestClient {
    private static final String WEBSITE = System.getProperty("misato.website", "flashcards.example");
    private static final String DOMAIN = WEBSITE + "/api/v1";
    /**
     * Directory the audio files are served from. getAudioHost puts the scheme in front and keeps
     * the trailing slash, so callers can append a file name directly.
     */
    private static final String audioDir = WEBSITE + "/audio_files/";
    /**
     * Font directory. getFontsHost exposes it with a scheme, and getFonts appends metadata to it
     * to fetch the list of installable fonts.
     */
    private static final String fontsDir = WEBSITE + "/font_files/";
    /**
     * These three endpoints sit outside the API prefix and are read with plain GETs rather than
     * through HttpRequestHandler. They therefore carry no token and are not blocked by the
     * lost-connection flag.
     */
    private static final String systemNotificationURL = WEBSITE + "/system-notification";
    /**
     * Version document read by checkUpdates; the reply must contain the keys version, changelog
     * and forced_update.
     */
    private static final String versionInfoURL = WEBSITE + "/version";
    /**
     * Read by getKnowledgeBase, which hands the whole parsed JSON body to a new HelpScreen.
     */
    private static final String knowledgeBaseURL = WEBSITE + "/knowledge-base";
    /**
     * Both contact addresses are built from the configured host, so they follow the misato.website
     * property. SUPPORT_EMAIL is embedded in several user-facing messages further down.
     */
    static final String SUPPORT_EMAIL = "support@" + WEBSITE;
    static final String CONTACT_EMAIL = "hello@" + WEBSITE;

    /**
     * Written only by a successful loginUser and then combined into authorizationToken. Both stay
     * null until a login succeeds.
     */
    private static String userApiKey;
    private static String deviceToken;
    /**
     * Concatenation of userApiKey and deviceToken. init sends it as the Authorization header when
     * a call requires it, and the payment and donation URLs append it as a query value. It is null
     * until a login succeeds.
     */
    private static String authorizationToken;

    /**
     * Set to true when a POST fails with an unknown host or no route, or when
     * checkNetworkConnection's probe fails. Only a probe that receives an HTTP response sets it
     * back to false. While it is true, init returns at once: the request is never sent and none of
     * its callbacks run.
     */
    private static boolean isNetworkConnectionLost = false;

    /**
     * Label of the link button passed to the system notification dialog; the link target comes
     * from getWebsite().
     */
    private final static String linkText = "Go to Flashcards.example";

    static String getWebsite() {
        return getProtocol() + WEBSITE;
    }

    /**
     * Base URL for audio files, ending in a slash so that a file name can be appended.
     */
    static String getAudioHost() {
        return getProtocol() + audioDir;
    }

    /**
     * Base URL of the font directory, ending in a slash; built the same way as getAudioHost.
     */
    static String getFontsHost() {
        return getProtocol() + fontsDir;
    }

    /**
     * Builds an external search link for a word. The word passes through encodeURL so that
     * non-ASCII text and spaces stay intact in the path. If encoding fails the word part is empty,
     * and the link points at the bare search path.
     */
    static String createJishoLink(String word) {
        String jishoUrl = "jisho.org/search/";
        return getProtocol() + jishoUrl + encodeURL(word);
    }

    /**
     * Builds a sentence-search link from the scheme, the search path, the encoded word as the
     * query value and fixed language options. The options begin with & because the query string
     * was already opened with ?query=.
     */
    static String createTatoebaLink(String word) {
        String tatoebaUrl = "tatoeba.org/eng/sentences/search?query=";
        String tatoebaSearchOptions = "&from=jpn&to=und"; // Japanese sentences only
        return getProtocol() + tatoebaUrl + encodeURL(word) + tatoebaSearchOptions;
    }

    /**
     * Encodes a string as UTF-8 form data: a space becomes + and reserved characters such as &, =
     * or @ become %-escapes. UTF-8 is a charset every Java runtime must support, so the checked
     * UnsupportedEncodingException does not occur in practice. If it were thrown, the trace is
     * printed and the empty string is returned.
     */
    static String encodeURL(String specialChars) {
        String s = "";
        try {
            s = URLEncoder.encode(specialChars, "utf-8");

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * First startup step. It fetches the published version document and compares it with the local
     * version number. It then either shows an update notice or continues with
     * checkSystemNotification. The loading screen goes up before the request is sent, and the
     * branches that end the chain take it down.
     */
    static void checkUpdates() {
        Net.HttpRequest httpGet = new Net.HttpRequest(Net.HttpMethods.GET);
        httpGet.setUrl(getProtocol() + versionInfoURL);

        LoadingScreen.showOnScreen();
        // call GET request
        Gdx.net.sendHttpRequest(httpGet, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse httpResponse) {
                // A 404 means the version document was not found. It is shown to the user as the
                // no-network notification, on the main loop.
                if (httpResponse.getStatus().getStatusCode() == 404) {
                    Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                        @Override
                        public void run() {
                            InfoScreen.showNoNetworkNotification();
                        }
                    });
                } else {
                    // Any status other than 404 is parsed as JSON. If the version, changelog or
                    // forced_update key is missing, the JsonValue getters throw inside this
                    // listener, so no notice is posted.
                    String sHttpResponse = httpResponse.getResultAsString();
                    JsonReader jsonReader = new JsonReader();
                    JsonValue jsonValue = jsonReader.parse(sHttpResponse);
                    final String version = jsonValue.getString("version");
                    final String changelog = jsonValue.getString("changelog");
                    final boolean isForcedUpdate = jsonValue.getBoolean("forced_update");

                    // compared part by part, so "1.5" is newer than "1.4.9"
                    String[] latestParts = version.split("\\."), localParts = "1.4.9".split("\\.");
                    // The parts are compared one by one until the first pair that differs, and a
                    // missing part counts as 0. Worked examples: latest 1.5 against local 1.4.9
                    // compares 1=1, then 5>4, so the loop stops with latest 5 and local 4. Latest
                    // 1.4 compares 1=1 and 4=4, then 0 against 9. Equal strings run to the end
                    // with equal values. A part that is not a number makes Integer.parseInt throw
                    // NumberFormatException here.
                    int latestVersionNumber = 0, localVersionNumber = 0;
                    // The condition checks equality before every step. When the loop ends, the two
                    // variables hold the first parts that differ, or the last parts if all were
                    // equal.
                    for (int i = 0; latestVersionNumber == localVersionNumber && i < Math.max(latestParts.length, localParts.length); i++) {
                        latestVersionNumber = i < latestParts.length ? Integer.parseInt(latestParts[i]) : 0;
                        localVersionNumber = i < localParts.length ? Integer.parseInt(localParts[i]) : 0;
                    }

                    // Only a strictly higher remote part counts as outdated. A local number equal
                    // to or ahead of the server's passes, as in the 1.4 example, where local 9
                    // beats remote 0.
                    if (localVersionNumber >= latestVersionNumber) { // up to date
                        // The startup chain continues straight from this network callback.
                        // checkSystemNotification shows the loading screen again and sends the
                        // next GET.
                        checkSystemNotification();
                    } else { // outdated
                        Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                            @Override
                            public void run() {
                                LoadingScreen.hideOnScreen();
                                // Passes version, changelog and the forced flag to InfoScreen.
                                // This path stops the chain and never reaches
                                // checkSystemNotification.
                                InfoScreen.showUpdateNotification(version, changelog, isForcedUpdate);
                            }
                        });
                    }
                }
            }

            @Override
            public void failed(Throwable t) {
                // A transport failure and a cancellation end the same way: the loading screen is
                // hidden and the no-network notice is shown.
                Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                    @Override
                    public void run() {
                        LoadingScreen.hideOnScreen();
                        InfoScreen.showNoNetworkNotification();
                    }
                });
            }

            @Override
            public void cancelled() {
                Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                    @Override
                    public void run() {
                        LoadingScreen.hideOnScreen();
                        InfoScreen.showNoNetworkNotification();
                    }
                });
            }
        });
    }

    /**
     * Second startup step, called from checkUpdates once the app is current. It reads the
     * system-notification document and stores three switch flags in Main and LoginScreen. Then it
     * either shows the active notification or launches the app.
     */
    static void checkSystemNotification() {
        Net.HttpRequest httpGet = new Net.HttpRequest(Net.HttpMethods.GET);
        httpGet.setUrl(getProtocol() + systemNotificationURL);

        LoadingScreen.showOnScreen();
        // call GET request
        Gdx.net.sendHttpRequest(httpGet, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse httpResponse) {
                // A 404 is shown as the no-network notice, exactly as in checkUpdates.
                if (httpResponse.getStatus().getStatusCode() == 404) {
                    Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                        @Override
                        public void run() {
                            InfoScreen.showNoNetworkNotification();
                        }
                    });
                } else {
                    String sHttpResponse = httpResponse.getResultAsString();
                    JsonReader jsonReader = new JsonReader();
                    JsonValue jsonValue = jsonReader.parse(sHttpResponse);
                    // The three flags aks, accks and srks are stored before the active check. They
                    // therefore take effect whether or not a notification follows.
                    final boolean isAKS = jsonValue.getBoolean("aks");
                    final boolean isAccountKS = jsonValue.getBoolean("accks");
                    final boolean isSupportRequestKS = jsonValue.getBoolean("srks");

                    Main.setAKS(isAKS);
                    LoginScreen.setAccountKS(isAccountKS);
                    Main.setSupportRequestKS(isSupportRequestKS);

                    // Only an active notification stops the launch. The title, message,
                    // kill_switch value and the site link are then passed on together.
                    if (jsonValue.getBoolean("active")) {
                        final String title = jsonValue.getString("title");
                        final String message = jsonValue.getString("message");
                        final boolean isKillSwitch = jsonValue.getBoolean("kill_switch");

                        Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                            @Override
                            public void run() {
                                LoadingScreen.hideOnScreen();
                                // linkText and getWebsite() give the dialog a button that points
                                // at the site.
                                InfoScreen.showSystemNotification(title, message, linkText, getWebsite(), isKillSwitch);
                            }
                        });
                    } else {
                        Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                            @Override
                            public void run() {
                                LoadingScreen.hideOnScreen();
                                // Without an active notification, startup ends here: the loading
                                // screen is hidden and Main.launchApp runs on the main loop.
                                Main.launchApp(false);
                            }
                        });
                    }
                }
            }

            @Override
            public void failed(Throwable t) {
                Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                    @Override
                    public void run() {
                        LoadingScreen.hideOnScreen();
                        InfoScreen.showNoNetworkNotification();
                    }
                });
            }

            @Override
            public void cancelled() {
                Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                    @Override
                    public void run() {
                        LoadingScreen.hideOnScreen();
                        InfoScreen.showNoNetworkNotification();
                    }
                });
            }
        });
    }

    /**
     * Posts a support message without the Authorization header. Besides the contact email typed in
     * the form, it sends the signed-in user's stored email. isItemIssueReport only changes the
     * success text and what the OK button opens: for an issue report it closes the study screen's
     * problem-report table, otherwise it opens the dashboard.
     */
    static void sendSupportRequest(String email, String subject, String text, boolean isItemIssueReport) {
        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // success already runs on the main loop, but this handler posts again and
                        // builds the success text inside the runnable.
                        String s = isItemIssueReport ? "The issue has been reported, thank you." : "Your request has been sent.";

                        Dialogs.showOKDialog(Main.getCurrentStage(), "Success", s, new Dialogs.OKAdapter() {
                            @Override
                            public void ok() {
                                // OK leads to different places for the two kinds of request.
                                if (isItemIssueReport) {
                                    StudyScreen.hideProblemReportTable();
                                } else {
                                    Dashboard.showOnScreen();
                                }
                            }
                        });
                    }
                });
            }

            @Override
            void error(String errorCode) {
                // This override replaces the base dialog with its reference number. Every
                // non-empty code, known or not, gets the same generic retry text.
                if (!errorCode.equals("")) { // "" (HTTP 500) has its own dialog
                    Dialogs.showErrorDialog(Main.getCurrentStage(), "Oops, something went wrong.\nPlease try again in a few seconds.");
                }
            }

            @Override
            void failed() {
                // getFailedThrowable returns the Throwable that init's failed listener stored
                // before this method was called.
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Couldn't send message.", new Exception(getFailedThrowable()));
            }

            @Override
            void cancelled() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Couldn't send message - cancelled.");
            }
        };

        // Four pairs, sent in this order as user=..&email=..&subject=..&message=... A field that
        // is null or empty reaches the server as the text null.
        Object[][] params = {{"user", Main.getUserEmail()}, {"email", email}, {"subject", subject}, {"message", text}};
        // false means no Authorization header is sent.
        http.init("support-request", params, false);
    }

    /**
     * Loads the help articles with a plain GET and opens a HelpScreen built from the parsed JSON.
     * The same error text is used for a 404, a failure and a cancellation, and each of them hides
     * the loading screen first.
     */
    static void getKnowledgeBase() {
        Net.HttpRequest httpGet = new Net.HttpRequest(Net.HttpMethods.GET);
        httpGet.setUrl(getProtocol() + knowledgeBaseURL);
        final String errorMessage = "Couldn't load Knowledge Base. Try again in a few moments.";

        LoadingScreen.showOnScreen();
        // call GET request
        Gdx.net.sendHttpRequest(httpGet, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse httpResponse) {
                // A 404 becomes the error dialog on the main loop. Every other status is parsed as
                // JSON.
                if (httpResponse.getStatus().getStatusCode() == 404) {
                    Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                        @Override
                        public void run() {
                            LoadingScreen.hideOnScreen();
                            Dialogs.showErrorDialog(Main.getCurrentStage(), errorMessage);
                        }
                    });
                } else {
                    String sHttpResponse = httpResponse.getResultAsString();
                    JsonReader jsonReader = new JsonReader();
                    // Declared final so the runnable below can capture it.
                    final JsonValue jsonValue = jsonReader.parse(sHttpResponse);

                    Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                        @Override
                        public void run() {
                            // On success, the reply object goes unchanged to the HelpScreen
                            // constructor.
                            Main.setNewScreen(new HelpScreen(jsonValue));
                        }
                    });
                }
            }

            @Override
            public void failed(Throwable t) {
                Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                    @Override
                    public void run() {
                        LoadingScreen.hideOnScreen();
                        // Only the failure path attaches the cause to the dialog, wrapped in an
                        // Exception.
                        Dialogs.showErrorDialog(Main.getCurrentStage(), errorMessage, new Exception(t));
                    }
                });
            }

            @Override
            public void cancelled() {
                Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                    @Override
                    public void run() {
                        LoadingScreen.hideOnScreen();
                        Dialogs.showErrorDialog(Main.getCurrentStage(), errorMessage);
                    }
                });
            }
        });
    }

    /**
     * Asks the server, without a token, whether the stored session for this email is still valid.
     * A success leads to quick sign-in. Any error code, transport failure or cancellation falls
     * back to the login screen.
     */
    static void checkSessionExpired(String email) {
        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {
                LoginScreen.quickSignIn();
            }

            @Override
            void error(String errorCode) {
                // On HTTP 500, init calls error with the empty code. The login screen then opens,
                // and init shows the server-error dialog right after it.
                LoginScreen.showOnScreen();
            }

            @Override
            void failed() {
                LoginScreen.showOnScreen();

                System.out.println("SESSION CHECK FAILED: " + getFailedThrowable().toString());
            }

            @Override
            void cancelled() {
                LoginScreen.showOnScreen();

                System.out.println("SESSION CHECK CANCELLED!");
            }
        };

        Object[][] params = {{"email", email}};
        http.init("session", params, false);
    }

    /**
     * Registers an account, then logs in at once with the same email and hash. A new user
     * therefore takes the same path as a returning one.
     */
    static void createUser(final String email, final String passwordHash) {
        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {
                loginUser(email, passwordHash, false);
            }

            @Override
            void error(String errorCode) {
                // Known codes get their own texts. The empty code comes from init's 500 branch and
                // is skipped because init shows its own dialog afterwards. Any other code gets the
                // generic retry text.
                switch (errorCode) {
                    case "user_already_exists":
                        Dialogs.showErrorDialog(Main.getCurrentStage(), "Sorry, this email is already taken.");
                        break;
                    case "invalid_email":
                        Dialogs.showErrorDialog(Main.getCurrentStage(), "Not a valid email address.");
                        break;
                    case "": // HTTP 500 has its own dialog
                        break;
                    default:
                        Dialogs.showErrorDialog(Main.getCurrentStage(), "Oops, something went wrong.\nPlease try again in a few seconds.");
                }
            }

            @Override
            void failed() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Registration failed.", new Exception(getFailedThrowable()));
            }

            @Override
            void cancelled() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Registration cancelled.");
            }
        };

        // The password arrives already hashed. The hash is what is sent here, and loginUser later
        // stores it through Main.setData.
        Object[][] params = {{"email", email}, {"password", passwordHash}};
        http.init("register", params, false);
    }

    /**
     * Logs in. On success it spreads the whole account snapshot over the static screen classes,
     * builds the authorization token and picks the first screen. isQuickSignIn marks an automatic
     * sign-in with stored credentials, and it only changes how an incorrect_credentials reply is
     * handled.
     */
    static void loginUser(final String email, final String passwordHash, final boolean isQuickSignIn) {
        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {
                // success runs on the main loop after init has parsed the reply into jsonValue.
                // Every lookup below except timezone uses a getter without a default. A missing
                // object or key therefore throws, and the rest of the setup, including storing the
                // credentials, is skipped.
                userApiKey = jsonValue.get("user_data").getString("api_key");
                deviceToken = jsonValue.get("user_data").getString("device_token");
                final String accountCreated = jsonValue.get("user_data").getString("created");
                final String lastVacationEnded = jsonValue.get("user_data").getString("vacation_end");
                final String isPrimeUntil = jsonValue.get("user_data").getString("prime_until");
                final int userStudyMode = jsonValue.get("user_data").getInt("study_mode");
                final int studyStreakCurrent = jsonValue.get("user_data").getInt("study_streak_current");
                final int studyStreakBest = jsonValue.get("user_data").getInt("study_streak_best");
                final boolean studyModeIncludeWK = jsonValue.get("user_data").getBoolean("study_mode_include_wk");
                final boolean studyModeIncludeKanaOnly = jsonValue.get("user_data").getBoolean("study_mode_include_kana_only");
                // vacation_on and is_prime arrive as integers, and only the value 1 counts as
                // true. 0, 2 and -1 all mean off.
                final boolean isVacationModeActivated = jsonValue.get("user_data").getInt("vacation_on") == 1;
                final boolean isPrimeMember = jsonValue.get("user_data").getInt("is_prime") == 1;

                // USER SETTINGS DATA
                final boolean studyHideKana = jsonValue.get("user_settings").getBoolean("study_hide_kana");
                final boolean studyHideSentence = jsonValue.get("user_settings").getBoolean("study_hide_sentence");
                final boolean studyAutoplayAudio = jsonValue.get("user_settings").getBoolean("study_autoplay_audio");
                final boolean studyAutoContinue = jsonValue.get("user_settings").getBoolean("study_auto_continue");
                final boolean studyFullscreen = jsonValue.get("user_settings").getBoolean("study_fullscreen");

                final boolean reviewRandFont = jsonValue.get("user_settings").getBoolean("review_rand_font");
                final boolean reviewHideKana = jsonValue.get("user_settings").getBoolean("review_hide_kana");
                final boolean reviewRevealKana = jsonValue.get("user_settings").getBoolean("review_reveal_kana");
                final boolean reviewAutoplayAudio = jsonValue.get("user_settings").getBoolean("review_autoplay_audio");
                final boolean reviewAutoplayAudioSentence = jsonValue.get("user_settings").getBoolean("review_autoplay_audio_sentence");
                final boolean reviewAudioAtStart = jsonValue.get("user_settings").getBoolean("review_audio_at_start");
                final boolean reviewAudioAtEnd = jsonValue.get("user_settings").getBoolean("review_audio_at_end");
                final boolean reviewAudioOnWrongAnswer = jsonValue.get("user_settings").getBoolean("review_audio_on_wrong_answer");
                final boolean reviewLightningMode = jsonValue.get("user_settings").getBoolean("review_lightning_mode");
                final boolean reviewHyperjumpMode = jsonValue.get("user_settings").getBoolean("review_hyperjump_mode");
                final boolean reviewAutoContinue = jsonValue.get("user_settings").getBoolean("review_auto_continue");
                final boolean reviewAutoExpand = jsonValue.get("user_settings").getBoolean("review_auto_expand");
                final boolean reviewFullscreen = jsonValue.get("user_settings").getBoolean("review_fullscreen");

                final boolean androidNotifications = jsonValue.get("user_settings").getBoolean("android_notifications");

                // The only lookup with a fallback: when timezone is absent,
                // SettingsScreen.DEFAULT_TIMEZONE_ID is used.
                final int timezone = jsonValue.get("user_settings").getInt("timezone", SettingsScreen.DEFAULT_TIMEZONE_ID);

                final int studyLimit = jsonValue.get("user_settings").getInt("study_limit");
                final int studyLimitLeft = jsonValue.get("user_settings").getInt("study_limit_left");
                final int reviewMode = jsonValue.get("user_settings").getInt("review_mode");
                final int audioReviewMode = jsonValue.get("user_settings").getInt("review_audio_mode");
                final String studyPlaceholder = jsonValue.get("user_settings").getString("study_placeholder");
                final String reviewPlaceholder = jsonValue.get("user_settings").getString("review_placeholder");

                // KEY BINDINGS DATA
                final int kbConfirm = jsonValue.get("user_keybindings").getInt("confirm");
                // The key is spelled igno, and updateKeyBindings sends the same spelling back.
                final int kbIgnore = jsonValue.get("user_keybindings").getInt("igno");
                final int kbInfo = jsonValue.get("user_keybindings").getInt("info");
                final int kbFurigana = jsonValue.get("user_keybindings").getInt("furigana");
                final int kbSkip = jsonValue.get("user_keybindings").getInt("skip");
                final int kbVocabAudio = jsonValue.get("user_keybindings").getInt("vocab_audio");
                final int kbSentenceAudio = jsonValue.get("user_keybindings").getInt("sentence_audio");
                final int kbFont = jsonValue.get("user_keybindings").getInt("font");
                final int kbArchive = jsonValue.get("user_keybindings").getInt("archive");

                // HINTS DATA
                final boolean showHints = jsonValue.get("user_hints").getBoolean("show_hints");
                final boolean settings = jsonValue.get("user_hints").getBoolean("settings");
                final boolean addSynonym = jsonValue.get("user_hints").getBoolean("add_synonym");
                final boolean addReading = jsonValue.get("user_hints").getBoolean("add_reading");
                final boolean archive = jsonValue.get("user_hints").getBoolean("archive");
                final boolean navigate = jsonValue.get("user_hints").getBoolean("navigate_mobile");
                final boolean practice = jsonValue.get("user_hints").getBoolean("practice");

                // ADDITIONAL DATA
                final int misatoTime = jsonValue.get("times").getInt("misato_time");
                final int customVocabAmount = jsonValue.get("custom").getInt("amount_total");

                // PRIME DATA
                final int subPrice = jsonValue.get("prime_details").getInt("subscription_price");
                final int subPriceDiscounted = jsonValue.get("prime_details").getInt("subscription_discounted");
                final int subInterval = jsonValue.get("prime_details").getInt("subscription_interval");
                final int lifetimePrice = jsonValue.get("prime_details").getInt("lifetime_price");
                final int lifetimePriceDiscounted = jsonValue.get("prime_details").getInt("lifetime_discounted");
                final String message = jsonValue.get("prime_details").getString("message");
                final String discountExpires = jsonValue.get("prime_details").getString("expires");

                // The token is the plain concatenation of the two values: key abc and device 123
                // give abc123. It has to be set here, before the dashboard shown below can trigger
                // authorized calls.
                authorizationToken = userApiKey + deviceToken;

                // The study mode is rebuilt first, so the screens fed and opened afterwards see
                // the new mode.
                StudyScreen.regenerateStudyMode(userStudyMode, studyModeIncludeWK, studyModeIncludeKanaOnly);
                Main.setIsVacationModeActivated(isVacationModeActivated, lastVacationEnded);
                Main.setIsPrime(isPrimeMember, isPrimeUntil);
                Main.setCustomVocabAmount(customVocabAmount);
                ProgressScreen.setAccountCreated(accountCreated);
                ProgressScreen.setStudyStreakCurrent(studyStreakCurrent);
                ProgressScreen.setStudyStreakBest(studyStreakBest);
                Main.setAndroidNotifications(androidNotifications);
                SettingsScreen.setTimezone(timezone);

                StudyScreen.resetCharLimitNotes();
                StudyScreen.setHideKana(studyHideKana);
                StudyScreen.setHideSentenceMeaning(studyHideSentence);
                StudyScreen.setAutoplayAudio(studyAutoplayAudio);
                StudyScreen.setStudySessionAutoContinue(studyAutoContinue);
                StudyScreen.setStudyFullscreen(studyFullscreen);

                ReviewScreen.setReviewMode(reviewMode);
                ReviewScreen.setAudioReviewMode(audioReviewMode);
                ReviewScreen.setRandomizeFont(reviewRandFont);
                ReviewScreen.setHideKana(reviewHideKana);
                ReviewScreen.setShowKanaAfterAnswer(reviewRevealKana);
                ReviewScreen.setAutoplayAudio(reviewAutoplayAudio);
                ReviewScreen.setAutoplayAudioSentence(reviewAutoplayAudioSentence);
                ReviewScreen.setPlayAudioAtStart(reviewAudioAtStart);
                ReviewScreen.setPlayAudioAtEnd(reviewAudioAtEnd);
                ReviewScreen.setPlayAudioOnWrongAnswer(reviewAudioOnWrongAnswer);
                ReviewScreen.setLightningMode(reviewLightningMode);
                ReviewScreen.setHyperjumpMode(reviewHyperjumpMode);
                ReviewScreen.setReviewSessionAutoContinue(reviewAutoContinue);
                ReviewScreen.setAutoExpandDetailsAfterWrongAnswer(reviewAutoExpand);
                ReviewScreen.setReviewFullscreen(reviewFullscreen);

                StudyScreen.setDailyLimit(studyLimit);
                StudyScreen.setDailyLimitLeft(studyLimitLeft);
                StudyScreen.setPlaceholder(studyPlaceholder);
                ReviewScreen.setPlaceholder(reviewPlaceholder);

                Hints.setShowHints(showHints);
                Hints.setHintSettings(settings);
                Hints.setHintAddSynonym(addSynonym);
                Hints.setHintAddReading(addReading);
                Hints.setHintArchive(archive);
                Hints.setHintNavigate(navigate);
                Hints.setHintPractice(practice);

                // The nine bindings are passed in a fixed order: confirm, ignore, info, furigana,
                // skip, vocab audio, sentence audio, font, archive. This order must match
                // setBindings' parameters.
                SettingsScreen.getKeyBindingsHandler().setBindings(kbConfirm, kbIgnore, kbInfo, kbFurigana, kbSkip, kbVocabAudio, kbSentenceAudio, kbFont, kbArchive);

                PrimeScreen.updatePrices(message, subPrice, subPriceDiscounted, subInterval, lifetimePrice, lifetimePriceDiscounted, discountExpires);

                // Main.setData is reached only if every lookup above succeeded. The credentials
                // are stored as received, with the password still hashed.
                Main.setData(email, passwordHash);
                Main.startTimer();

                // Choosing the first screen: a non-zero study mode opens the dashboard and flags
                // it for refresh. Study mode 0 with misato_time 0 opens the welcome screen with
                // false; study mode 0 with any other time opens it with true.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        if (userStudyMode != 0) {
                            Dashboard.showOnScreen();
                            Dashboard.setIsReadyToRefresh(true);
                        } else if (misatoTime == 0) {
                            WelcomeScreen.showOnScreen(false);
                        } else {
                            WelcomeScreen.showOnScreen(true);
                        }
                    }
                });
            }

            @Override
            void error(String errorCode) {
                // On a manual login, wrong credentials only produce a dialog. On a quick sign-in
                // they clear the stored pair instead.
                if (errorCode.equals("incorrect_credentials")) {
                    if (!isQuickSignIn) {
                        Dialogs.showErrorDialog(Main.getCurrentStage(), "Incorrect email or password.");
                    } else {
                        // The stored email and password are overwritten with empty strings before
                        // the login form opens.
                        Main.setData("", "");
                        LoginScreen.showOnScreen();
                    }
                } else if (!errorCode.equals("")) { // "" (HTTP 500) has its own dialog
                    Dialogs.showErrorDialog(Main.getCurrentStage(), "Oops, something went wrong.\nPlease try again in a few seconds.");
                }
            }

            @Override
            void failed() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Login failed.", new Exception(getFailedThrowable()));
            }

            @Override
            void cancelled() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Login cancelled.");
            }
        };

        Object[][] params = {{"email", email}, {"password", passwordHash}};
        // false means no Authorization header. Login itself needs no token, because its reply
        // supplies one.
        http.init("login", params, false);
    }

    /**
     * Asks the server to send a password recovery mail. The success text quotes the entered
     * address and the support address, which is wrapped in the [CR] and [] tokens the dialog text
     * uses.
     */
    static void resetUserPassword(final String email) {
        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // Shown from a runnable posted during success, which itself runs on the
                        // main loop.
                        InfoScreen.showOkMessage("Email sent!", "We've just sent a password recovery email to\n\"" + email + "\".\n\nIf you can't find it, take a look in your spam folder. Whitelisting [CR]" + RestClient.SUPPORT_EMAIL + "[] can also help!");
                    }
                });
            }

            @Override
            void error(String errorCode) {
                // no_such_email gets its own text. The empty code from a 500 is skipped, and any
                // other code gets the generic one.
                if (errorCode.equals("no_such_email")) {
                    Dialogs.showErrorDialog(Main.getCurrentStage(), "Invalid email.");
                } else if (!errorCode.equals("")) { // "" (HTTP 500) has its own dialog
                    Dialogs.showErrorDialog(Main.getCurrentStage(), "Oops, something went wrong.\nPlease try again in a few seconds.");
                }
            }

            @Override
            void failed() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Password recovery failed.", new Exception(getFailedThrowable()));
            }

            @Override
            void cancelled() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Password recovery cancelled.");
            }
        };

        Object[][] params = {{"email", email}};
        http.init("forgot-password", params, false);
    }

    /**
     * Saves a new study mode. Only after the server accepts it does it rebuild the local mode and
     * call unlockNewLessons, which ends on the dashboard. Error replies use the base dialog with
     * reference 1.
     */
    static void updateStudyMode(final int studyMode, final boolean includeWK, final boolean includeKanaOnly, final boolean reviewEverything) {
        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {
                StudyScreen.regenerateStudyMode(studyMode, includeWK, includeKanaOnly);
                unlockNewLessons();
            }

            @Override
            void failed() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Study Mode update failed.", new Exception(getFailedThrowable()));
            }

            @Override
            void cancelled() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Study Mode update cancelled.");
            }
        };

        // Booleans are sent as true or false text, for example
        // status=2&include_wk=true&include_kana_only=false&review_everything=false.
        Object[][] params = {{"status", studyMode}, {"include_wk", includeWK}, {"include_kana_only", includeKanaOnly}, {"review_everything", reviewEverything}};
        http.setErrorCodeReference(1);
        http.init("update/study-mode", params, true);
    }

    /**
     * Reads the mode that regenerateStudyMode has just built, so it must run after that call. It
     * sends one flag per source set and shows the dashboard on success.
     */
    private static void unlockNewLessons() {
        final StudyScreen.StudyMode studyMode = StudyScreen.getStudyMode();

        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {
                Dashboard.showOnScreen();
                Dashboard.setIsReadyToRefresh(true);
            }

            @Override
            void failed() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Unlocking lessons failed.", new Exception(getFailedThrowable()));
            }

            @Override
            void cancelled() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Unlocking lessons cancelled.");
            }
        };

        // The ten pairs map one to one onto the StudyMode fields. The server keys 10k, wk,
        // kana_only and jlpt5 to jlpt1 are used as they stand.
        Object[][] params = {{"10k", studyMode.is10k}, {"wk", studyMode.isWK}, {"kana_only", studyMode.isKanaOnly},
                {"jlpt5", studyMode.isJlpt5}, {"jlpt4", studyMode.isJlpt4}, {"jlpt3", studyMode.isJlpt3}, {"jlpt2", studyMode.isJlpt2}, {"jlpt1", studyMode.isJlpt1},
                {"include_wk", studyMode.includeWK}, {"include_kana_only", studyMode.includeKanaOnly}};
        http.setErrorCodeReference(2);
        http.init("lessons-unlock", params, true);
    }

    /**
     * Fetches the next batch of lessons and passes them to StudyScreen.setData. keepLoadingScreen
     * stops init from hiding the loading screen when a good reply arrives. On a 500, on an error
     * reply, and in failed and cancelled, the loading screen is still hidden.
     */
    static void getLessons() {
        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {
                // Index 0 is assumed to exist, and indices 1 to 5 are probed. get(x) past the end
                // returns null, getInt on null throws NullPointerException, and the loop breaks.
                // With three lessons, the probes at 1 and 2 succeed and the one at 3 fails, which
                // gives 3. At most 6 are counted, however many arrive.
                int noOfLessonsDummy = 1;
                for (int x = 1; x <= 5; x++) { // counts the received lessons; the first one is assumed present
                    try {
                        jsonValue.get("lessons").get(x).getInt("id");
                        noOfLessonsDummy++;
                    } catch (NullPointerException ex) {
                        break;
                    }
                }

                final int noOfLessons = noOfLessonsDummy;
                // Parallel arrays: index x in every array holds the same lesson, in the order the
                // server listed them.
                final int[] id = new int[noOfLessons];
                final String[] vocabKanji = new String[noOfLessons];
                final String[] vocabKana = new String[noOfLessons];
                final String[] meaning = new String[noOfLessons];
                final String[] alternativeMeanings = new String[noOfLessons];
                final String[] alternativeReadings = new String[noOfLessons];
                final String[] sentence = new String[noOfLessons];
                final String[] sentenceMeaning = new String[noOfLessons];
                final String[] examples = new String[noOfLessons];
                final String[] partOfSpeech = new String[noOfLessons];
                final String[] vocabAudio = new String[noOfLessons];
                final String[] sentenceAudio = new String[noOfLessons];
                final String[] synonyms = new String[noOfLessons];
                final String[] readings = new String[noOfLessons];
                final String[] notes = new String[noOfLessons];
                final String[] jlptLevel = new String[noOfLessons];

                for (int x = 0; x < noOfLessons; x++) {
                    String pos = jsonValue.get("lessons").get(x).getString("pos");
                    int jlpt = jsonValue.get("lessons").get(x).getInt("jlpt_level");

                    id[x] = jsonValue.get("lessons").get(x).getInt("id");
                    vocabKanji[x] = jsonValue.get("lessons").get(x).getString("vocab");
                    vocabKana[x] = jsonValue.get("lessons").get(x).getString("vocab_kana");
                    meaning[x] = jsonValue.get("lessons").get(x).getString("meaning");
                    alternativeMeanings[x] = jsonValue.get("lessons").get(x).getString("alt_meanings");
                    alternativeReadings[x] = jsonValue.get("lessons").get(x).getString("alt_readings");
                    sentence[x] = jsonValue.get("lessons").get(x).getString("sentence");
                    sentenceMeaning[x] = jsonValue.get("lessons").get(x).getString("sentence_meaning");
                    examples[x] = jsonValue.get("lessons").get(x).getString("examples");
                    vocabAudio[x] = jsonValue.get("lessons").get(x).getString("vocab_audio");
                    sentenceAudio[x] = jsonValue.get("lessons").get(x).getString("sentence_audio");
                    synonyms[x] = jsonValue.get("lessons").get(x).getString("synonyms");
                    readings[x] = jsonValue.get("lessons").get(x).getString("readings");
                    notes[x] = jsonValue.get("lessons").get(x).getString("notes");

                    // Only examples get the <br>-to-blank-line conversion. The other text fields
                    // pass unchanged, and a null stays null.
                    examples[x] = examples[x] != null ? examples[x].replace("<br>", "\n\n") : examples[x]; // html line breaks

                    if (pos != null) { // null if not set
                        partOfSpeech[x] = pos;
                    } else {
                        partOfSpeech[x] = "";
                    }

                    // Levels 1 to 5 become labels such as JLPT N3. A level of 0, a negative level
                    // or anything above 5 gives an empty label.
                    if (jlpt > 0 && jlpt <= 5) { // if is a JLPT-level vocab
                        jlptLevel[x] = "JLPT N" + jlpt;
                    } else {
                        jlptLevel[x] = "";
                    }
                }

                // success already runs on the main loop, so this post only queues the handover
                // once more; it does not change threads.
                Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                    @Override
                    public void run() {
                        StudyScreen.setData(noOfLessons, id, vocabKanji, vocabKana, meaning, alternativeMeanings, alternativeReadings, sentence, sentenceMeaning, examples, partOfSpeech, jlptLevel, vocabAudio, sentenceAudio, synonyms, readings, notes);
                    }
                });
            }

            @Override
            void failed() {
                // A failure or cancellation returns the user to the dashboard before the error
                // dialog appears.
                Dashboard.showOnScreen();
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Starting study session failed.", new Exception(getFailedThrowable()));
            }

            @Override
            void cancelled() {
                Dashboard.showOnScreen();
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Starting study session cancelled.");
            }
        };

        // Error replies show the base dialog with reference 9.
        http.setErrorCodeReference(9);
        http.setKeepLoadingScreen(true);
        http.init("lessons-get", null, true);
    }

    /**
     * getProgression calls this with -1. The practice id is passed on unchanged.
     */
    static void getReviews(int practiceID) {
        getReviews(-1, practiceID, new boolean[]{true, true, true, true, true, true, true, true, true}); // regular review mode, fetch 'em all
    }

    /**
     * Fetches due items filtered by review mode, practice list and the nine SRS stage flags,
     * merges the meaning and reading items into one set of arrays and passes them to
     * ReviewScreen.setData. srs must have at least nine entries, read by index 0 to 8.
     */
    static void getReviews(final int reviewModeID, final int practiceID, boolean[] srs) {
        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {
                final int noOfReviewsMeaning = jsonValue.getInt("no_reviews_meaning");
                final int noOfReviewsReading = jsonValue.getInt("no_reviews_reading");
                // The two counts set the array size and mark where the meaning items end and the
                // reading items begin.
                final int noOfReviews = noOfReviewsMeaning + noOfReviewsReading;

                // With no items there is no screen change, so the loading screen that
                // keepLoadingScreen kept is hidden here. The dialog is shown directly because
                // success already runs on the main loop.
                if (noOfReviews < 1) {
                    LoadingScreen.hideOnScreen();
                    Dialogs.showOKDialog(Main.getCurrentStage(), "No Vocabulary Available", "There's nothing to practice.");
                    return;
                }

                final int[] id = new int[noOfReviews];
                final int[] streakMeaning = new int[noOfReviews];
                final int[] streakReading = new int[noOfReviews];
                final String[] vocabKanji = new String[noOfReviews];
                final String[] vocabKana = new String[noOfReviews];
                final String[] meaning = new String[noOfReviews];
                final String[] alternativeMeanings = new String[noOfReviews];
                final String[] alternativeReadings = new String[noOfReviews];
                final String[] sentence = new String[noOfReviews];
                final String[] sentenceMeaning = new String[noOfReviews];
                final String[] partOfSpeech = new String[noOfReviews];
                final String[] vocabAudio = new String[noOfReviews];
                final String[] sentenceAudio = new String[noOfReviews];
                final String[] synonyms = new String[noOfReviews];
                final String[] readings = new String[noOfReviews];
                final String[] notes = new String[noOfReviews];
                final String[] jlptLevel = new String[noOfReviews];

                for (int x = 0; x < noOfReviews; x++) {
                    String s;
                    int y;

                    // Meaning items fill the front of the arrays and reading items the rest. With
                    // 2 meaning and 3 reading items, x 0 and 1 read reviews_meaning[0] and [1],
                    // and x 2 to 4 read reviews_reading[0] to [2]. The streak of the other kind is
                    // set to -1.
                    if (x < noOfReviewsMeaning) {
                        s = "reviews_meaning";
                        y = x;
                        streakMeaning[x] = jsonValue.get(s).get(y).getInt("streak_meaning");
                        streakReading[x] = -1; // not required
                    } else {
                        s = "reviews_reading";
                        y = x - noOfReviewsMeaning;
                        streakMeaning[x] = -1; // not required
                        streakReading[x] = jsonValue.get(s).get(y).getInt("streak_reading");
                    }

                    String pos = jsonValue.get(s).get(y).getString("pos");
                    int jlpt = jsonValue.get(s).get(y).getInt("jlpt_level");

                    id[x] = jsonValue.get(s).get(y).getInt("id");
                    vocabKanji[x] = jsonValue.get(s).get(y).getString("vocab");
                    vocabKana[x] = jsonValue.get(s).get(y).getString("vocab_kana");
                    meaning[x] = jsonValue.get(s).get(y).getString("meaning");
                    alternativeMeanings[x] = jsonValue.get(s).get(y).getString("alt_meanings");
                    alternativeReadings[x] = jsonValue.get(s).get(y).getString("alt_readings");
                    sentence[x] = jsonValue.get(s).get(y).getString("sentence");
                    sentenceMeaning[x] = jsonValue.get(s).get(y).getString("sentence_meaning");
                    vocabAudio[x] = jsonValue.get(s).get(y).getString("vocab_audio");
                    sentenceAudio[x] = jsonValue.get(s).get(y).getString("sentence_audio");
                    synonyms[x] = jsonValue.get(s).get(y).getString("synonyms");
                    readings[x] = jsonValue.get(s).get(y).getString("readings");
                    notes[x] = jsonValue.get(s).get(y).getString("notes");

                    if (pos != null) { // null if not set
                        partOfSpeech[x] = pos;
                    } else {
                        partOfSpeech[x] = "";
                    }

                    if (jlpt > 0 && jlpt <= 5) { // if is a JLPT-level vocab
                        jlptLevel[x] = "JLPT N" + jlpt;
                    } else {
                        jlptLevel[x] = "";
                    }
                }

                Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                    @Override
                    public void run() {
                        // The first argument is false on this path, and practiceID is passed on as
                        // received.
                        ReviewScreen.setData(false, practiceID, id, streakMeaning, streakReading, vocabKanji, vocabKana, meaning, alternativeMeanings, alternativeReadings, sentence, sentenceMeaning, partOfSpeech, jlptLevel, vocabAudio, sentenceAudio, synonyms, readings, notes);
                    }
                });
            }

            @Override
            void failed() {
                Dashboard.showOnScreen();
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Starting review session failed.", new Exception(getFailedThrowable()));
            }

            @Override
            void cancelled() {
                Dashboard.showOnScreen();
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Starting review session cancelled.");
            }
        };

        // Flags are mapped in order: rookie1 to rookie4 take srs[0] to srs[3], amateur1 and
        // amateur2 take srs[4] and srs[5], and expert, master and sensei take srs[6] to srs[8].
        Object[][] params = {{"mode_id", reviewModeID}, {"practice_id", practiceID},
                {"rookie1", srs[0]}, {"rookie2", srs[1]}, {"rookie3", srs[2]}, {"rookie4", srs[3]},
                {"amateur1", srs[4]}, {"amateur2", srs[5]},
                {"expert", srs[6]}, {"master", srs[7]}, {"sensei", srs[8]}};

        http.setErrorCodeReference(10);
        http.setKeepLoadingScreen(true);
        http.init("reviews-get", params, true);
    }

    /**
     * Sends one item's result or edits. With a non-null parent it runs in the background: no
     * loading screen, no error dialog, and on success the item leaves ReviewScreen's in-sync set.
     * Without a parent it shows a dialog on success, on failure and on cancellation.
     */
    static void updateVocab(final ReviewScreen parent, final int vocabID, final int streakMeaning, final int streakReading, final String synonyms, final String readings, final String notes, boolean isLessonsMode) {
        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {
                if (parent != null) {
                    // With a parent, success only clears the item's syncing mark and gives no
                    // visible feedback.
                    ReviewScreen.removeFromItemsBeingSynced(vocabID);
                } else {
                    Dialogs.showOKDialog(Main.getCurrentStage(), "Done!", "The vocabulary has been updated.");
                }
            }

            @Override
            void failed() {
                // With a parent, a transport failure or cancellation sends the same update again
                // through a new handler, and again after each further failure. A host-lookup or
                // routing failure never reaches this method. While the connection is flagged lost,
                // init drops the repeated request.
                if (parent != null) {
                    updateVocab(parent, vocabID, streakMeaning, streakReading, synonyms, readings, notes, isLessonsMode);
                } else {
                    Dialogs.showErrorDialog(Main.getCurrentStage(), "Syncing vocab failed.", new Exception(getFailedThrowable()));
                }
            }

            @Override
            void cancelled() {
                if (parent != null) {
                    updateVocab(parent, vocabID, streakMeaning, streakReading, synonyms, readings, notes, isLessonsMode);
                } else {
                    Dialogs.showErrorDialog(Main.getCurrentStage(), "Syncing vocab cancelled.");
                }
            }
        };

        // Seven pairs. Synonyms, readings or notes that are null or empty are sent as the text
        // null.
        Object[][] params = {{"vocab_id", vocabID}, {"streak_meaning", streakMeaning}, {"streak_reading", streakReading}, {"synonyms", synonyms}, {"readings", readings}, {"notes", notes}, {"lesson_mode", isLessonsMode}};
        http.setErrorCodeReference(3);
        // init drops the error replies of background requests without showing anything.
        http.setIsBackgroundProcess(parent != null);
        http.init("reviews-update", params, true);
    }

    /**
     * Adds a custom vocab item when vocabID is -1 and updates an existing one for any other id,
     * then moves the UI on. For a new item the server returns vocab_id, which is also added to the
     * given practice list when parent is set.
     */
    static void addCustomVocab(final PracticeScreen.PracticeListsTable parent, final int vocabID, final String vocab, final String kana, final String meaning, final String sentence, final String sentenceMeaning, final String partOfSpeech, final String synonyms, final String readings, final String notes, int streak) {
        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {
                Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                    @Override
                    public void run() {
                        Gdx.input.setOnscreenKeyboardVisible(false);

                        boolean wasEditing = vocabID != -1;

                        if (!wasEditing) { // AKA "is a newly added"
                            int newlyAddedVocabID = jsonValue.getInt("vocab_id");

                            // A non-positive id or a missing parent skips the practice-list step.
                            // Otherwise setVocab followed by pushChangesToDB saves the item
                            // through the parent.
                            if (newlyAddedVocabID > 0 && parent != null) { // add to current Practice List
                                parent.setVocab(newlyAddedVocabID);
                                parent.pushChangesToDB();
                            }

                            // The local counter goes up without asking the server. The next login
                            // reads the server's value from custom.amount_total.
                            Main.setCustomVocabAmount(Main.getCustomVocabAmount() + 1);

                            // Free users are sent to the dashboard once the count reaches 10. With
                            // 9 items before the add, the counter becomes 10 and the add-another
                            // prompt is skipped. Prime users always get the prompt.
                            if (!Main.isPrime() && Main.getCustomVocabAmount() >= 10) { // limit of 10 custom vocab for free ver.
                                Dashboard.showOnScreen();
                            } else {
                                Dialogs.showConfirmDialog(Main.getCurrentStage(), "Done!", "Your custom vocab has been added. To edit or delete it, go to Browse \u2192 Custom Vocab.\nAdd another word?", new Dialogs.ConfirmAdapter() {
                                    @Override
                                    public void yes() {
                                        Main.setNewScreen(new AddVocabScreen());
                                    }

                                    @Override
                                    public void cancel() {
                                        Dashboard.showOnScreen();
                                    }
                                });
                            }
                        } else { // AKA "is updating (already added vocab)"
                            // After an edit, the custom-vocab browser reopens on the page that was
                            // open.
                            Dialogs.showOKDialog(Main.getCurrentStage(), "Done!", "The vocabulary has been updated.", new Dialogs.OKAdapter() {
                                @Override
                                public void ok() {
                                    Main.setNewScreen(new BrowseScreen(BrowseScreen.BrowseInterface.CUSTOM, BrowseScreen.getCurrentPage()));
                                }
                            });
                        }
                    }
                });
            }

            @Override
            void failed() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Couldn't add custom vocab.", new Exception(getFailedThrowable()));
            }

            @Override
            void cancelled() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Adding custom vocab cancelled.");
            }
        };

        Object[][] params = {
                {"id", vocabID}, {"vocab", vocab}, {"kana", kana}, {"meaning", meaning},
                {"sentence", sentence}, {"sentence_meaning", sentenceMeaning}, {"pos", partOfSpeech},
                {"synonyms", synonyms}, {"readings", readings}, {"notes", notes}, {"streak", streak}
        };
        http.setErrorCodeReference(4);
        http.init("custom-add", params, true);
    }

    /**
     * Reports accumulated time counters in the background. On success, the sent amounts are
     * subtracted from Main's counters instead of being zeroed, so time gathered while the request
     * was in flight is kept. Example: 120 is sent, the counter grows to 125 meanwhile, and 5
     * remains. On failure nothing is subtracted.
     */
    static void updateTime(final int misatoTime, final int studyTime, final int reviewTime) {
        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {
                Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                    @Override
                    public void run() {
                        // The subtraction runs on the main loop, where the counters are presumably
                        // increased too.
                        Main.setMisatoTime(Main.getMisatoTime() - misatoTime); // subt. what was just sent
                        Main.setStudyTime(Main.getStudyTime() - studyTime); // subt. what was just sent
                        Main.setReviewTime(Main.getReviewTime() - reviewTime); // subt. what was just sent
                    }
                });
            }

            @Override
            void failed() {}

            @Override
            void cancelled() {}
        };

        Object[][] params = {{"misato_time", misatoTime}, {"study_time", studyTime}, {"review_time", reviewTime}};

        // Being in the background also means error replies are dropped silently, and failed and
        // cancelled are empty.
        http.setIsBackgroundProcess(true); // the user is not informed about this request
        http.init("update/time", params, true);
    }

    /**
     * Changes the account email. On success the new address is stored with the current password,
     * so later quick sign-ins use it.
     */
    static void updateEmail(final String currentEmail, final String newEmail) {
        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {
                // The store happens on the main loop before the settings screen and dialog are
                // posted.
                Main.setData(newEmail, Main.getUserPassword());
                Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                    @Override
                    public void run() {
                        SettingsScreen.showOnScreen();
                        Dialogs.showOKDialog(Main.getCurrentStage(), "Success", "Your email address has been updated.");
                    }
                });
            }

            @Override
            void error(String errorCode) {
                // Same code handling as createUser, with a shorter text for a taken address.
                switch (errorCode) {
                    case "user_already_exists":
                        Dialogs.showErrorDialog(Main.getCurrentStage(), "Sorry, email already taken.");
                        break;
                    case "invalid_email":
                        Dialogs.showErrorDialog(Main.getCurrentStage(), "Not a valid email address.");
                        break;
                    case "": // HTTP 500 has its own dialog
                        break;
                    default:
                        Dialogs.showErrorDialog(Main.getCurrentStage(), "Oops, something went wrong.\nPlease try again in a few seconds.");
                }
            }

            @Override
            void failed() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Email update failed.", new Exception(getFailedThrowable()));
            }

            @Override
            void cancelled() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Email update cancelled.");
            }
        };

        Object[][] params = {{"old", currentEmail}, {"new", newEmail}};
        http.init("update/email", params, true);
    }

    /**
     * Saves a new password. Only after the server accepts it is the value stored with
     * Main.setData, exactly as given.
     */
    static void updatePassword(final String newPassword) {
        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {
                // The current email is read back and kept unchanged.
                Main.setData(Main.getUserEmail(), newPassword);
                Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                    @Override
                    public void run() {
                        Dialogs.showOKDialog(Main.getCurrentStage(), "Success", "Your password has been updated.");
                    }
                });
            }

            @Override
            void failed() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Password update failed.", new Exception(getFailedThrowable()));
            }

            @Override
            void cancelled() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Password update cancelled.");
            }
        };

        Object[][] params = {{"new", newPassword}};
        http.setErrorCodeReference(11);
        http.init("update/password", params, true);
    }

    /**
     * Takes a snapshot of every synced setting when called, before the request even exists.
     * Changes made while it is in flight are not included and need another call. It runs in the
     * background, and failures are only printed.
     */
    static void updateSettings() {
        final boolean studyHideKana = StudyScreen.getHideKana();
        final boolean studyHideSentence = StudyScreen.getHideSentenceMeaning();
        final boolean studyAutoplayAudio = StudyScreen.getAutoplayAudio();
        final boolean studyAutoContinue = StudyScreen.getStudySessionAutoContinue();
        final boolean studyFullscreen = StudyScreen.getStudyFullscreen();

        final boolean reviewRandFont = ReviewScreen.getRandomizeFont();
        final boolean reviewHideKana = ReviewScreen.getHideKana();
        final boolean reviewRevealKana = ReviewScreen.getShowKanaAfterAnswer();
        final boolean reviewAutoplayAudio = ReviewScreen.getAutoplayAudio();
        final boolean reviewAutoplayAudioSentence = ReviewScreen.getAutoplayAudioSentence();
        final boolean reviewAudioAtStart = ReviewScreen.getPlayAudioAtStart();
        final boolean reviewAudioAtEnd = ReviewScreen.getPlayAudioAtEnd();
        final boolean reviewAudioOnWrongAnswer = ReviewScreen.getPlayAudioOnWrongAnswer();
        final boolean reviewLightningMode = ReviewScreen.getLightningMode();
        final boolean reviewHyperjumpMode = ReviewScreen.getHyperjumpMode();
        final boolean reviewAutoContinue = ReviewScreen.getReviewSessionAutoContinue();
        final boolean reviewAutoExpand = ReviewScreen.getAutoExpandDetailsAfterWrongAnswer();
        final boolean reviewFullscreen = ReviewScreen.getReviewFullscreen();

        final boolean androidNotifications = Main.getAndroidNotifications();

        final int audioReviewMode = ReviewScreen.getAudioReviewMode();
        final String studyPlaceholder = StudyScreen.getPlaceholder();
        final String reviewPlaceholder = ReviewScreen.getPlaceholder();

        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {}

            @Override
            void failed() {
                System.out.println("UPDATING SETTINGS FAILED");
            }

            @Override
            void cancelled() {
                System.out.println("UPDATING SETTINGS CANCELLED");
            }
        };

        // The keys match those loginUser reads from user_settings, except review_mode, timezone,
        // study_limit and study_limit_left, which updateReviewMode and updateStudyLimitAndTimezone
        // send.
        Object[][] params = {
                {"study_hide_kana", studyHideKana}, {"study_hide_sentence", studyHideSentence}, {"study_autoplay_audio", studyAutoplayAudio}, {"study_auto_continue", studyAutoContinue}, {"study_fullscreen", studyFullscreen},
                {"review_audio_mode", audioReviewMode}, {"review_hide_kana", reviewHideKana}, {"review_reveal_kana", reviewRevealKana}, {"review_autoplay_audio", reviewAutoplayAudio}, {"review_autoplay_audio_sentence", reviewAutoplayAudioSentence},
                {"review_audio_at_start", reviewAudioAtStart}, {"review_audio_at_end", reviewAudioAtEnd}, {"review_audio_on_wrong_answer", reviewAudioOnWrongAnswer}, {"review_rand_font", reviewRandFont}, {"review_lightning_mode", reviewLightningMode},
                {"review_hyperjump_mode", reviewHyperjumpMode}, {"review_auto_continue", reviewAutoContinue}, {"review_auto_expand", reviewAutoExpand}, {"review_fullscreen", reviewFullscreen}, {"study_placeholder", studyPlaceholder},
                {"review_placeholder", reviewPlaceholder}, {"android_notifications", androidNotifications}
        };
        // Background: no loading screen, and error replies are silent.
        http.setIsBackgroundProcess(true);
        http.init("update/settings", params, true);
    }

    /**
     * Reads the nine current bindings and sends them in the background. All three outcomes are
     * ignored, so a failed save produces no message.
     */
    static void updateKeyBindings() {
        final int confirmBind = SettingsScreen.getKeyBindingsHandler().getBind(SettingsScreen.KeyBindings.CONFIRM);
        final int ignoreBind = SettingsScreen.getKeyBindingsHandler().getBind(SettingsScreen.KeyBindings.IGNORE);
        final int infoBind = SettingsScreen.getKeyBindingsHandler().getBind(SettingsScreen.KeyBindings.INFO);
        final int furiganaBind = SettingsScreen.getKeyBindingsHandler().getBind(SettingsScreen.KeyBindings.FURIGANA);
        final int skipBind = SettingsScreen.getKeyBindingsHandler().getBind(SettingsScreen.KeyBindings.SKIP);
        final int vocabAudioBind = SettingsScreen.getKeyBindingsHandler().getBind(SettingsScreen.KeyBindings.VOCAB_AUDIO);
        final int sentenceAudioBind = SettingsScreen.getKeyBindingsHandler().getBind(SettingsScreen.KeyBindings.SENTENCE_AUDIO);
        final int fontBind = SettingsScreen.getKeyBindingsHandler().getBind(SettingsScreen.KeyBindings.FONT);
        final int archiveBind = SettingsScreen.getKeyBindingsHandler().getBind(SettingsScreen.KeyBindings.ARCHIVE);

        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {}

            @Override
            void failed() {}

            @Override
            void cancelled() {}
        };

        // The key igno matches the one loginUser reads.
        Object[][] params = {
                {"confirm", confirmBind}, {"igno", ignoreBind}, {"info", infoBind}, {"furigana", furiganaBind}, {"skip", skipBind},
                {"vocab_audio", vocabAudioBind}, {"sentence_audio", sentenceAudioBind}, {"font", fontBind}, {"archive", archiveBind}
        };
        http.setIsBackgroundProcess(true);
        http.init("update/keybindings", params, true);
    }

    /**
     * Sends the seven hint flags in the background, using the same keys loginUser reads from
     * user_hints. All outcomes are ignored.
     */
    static void updateHints() {
        final boolean showHints = Hints.getShowHints();
        final boolean settings = Hints.getHintSettings();
        final boolean addSynonym = Hints.getHintAddSynonym();
        final boolean addReading = Hints.getHintAddReading();
        final boolean archive = Hints.getHintArchive();
        final boolean navigate = Hints.getHintNavigate();
        final boolean practice = Hints.getHintPractice();

        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {}

            @Override
            void failed() {}

            @Override
            void cancelled() {}
        };

        Object[][] params = {{"show_hints", showHints}, {"settings", settings}, {"add_synonym", addSynonym}, {"add_reading", addReading}, {"archive", archive}, {"navigate_mobile", navigate}, {"practice", practice}};
        http.setIsBackgroundProcess(true);
        http.init("update/hints", params, true);
    }

    static void updateStudyLimitAndTimezone(final int newLimit, final int timezone) {
        // The default timezone id is sent as null, which init turns into the text null; for
        // example, the default gives timezone=null while 9 gives timezone=9.
        final String newTimezone = timezone == SettingsScreen.DEFAULT_TIMEZONE_ID ? null : String.valueOf(timezone);

        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {
                // Both values are applied locally only after the server accepted them. Empty
                // failed and cancelled handlers leave the old values in place.
                StudyScreen.setDailyLimit(newLimit);
                SettingsScreen.setTimezone(timezone);

                Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                    @Override
                    public void run() {
                        // The settings label is refreshed on a later pass of the main loop, after
                        // both setters have run.
                        SettingsScreen.refreshDailyLimitValue();
                    }
                });
            }

            @Override
            void failed() {}

            @Override
            void cancelled() {}
        };

        Object[][] params = {{"new", newLimit}, {"timezone", newTimezone}};
        http.setErrorCodeReference(5);
        http.init("update/study-limit", params, true);
    }

    /**
     * Stores the new review mode locally only once the server has accepted it, so getProgression
     * keeps using the old counters until then.
     */
    static void updateReviewMode(final int id) {
        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {
                ReviewScreen.setReviewMode(id);
            }

            @Override
            void failed() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Review Mode update failed.", new Exception(getFailedThrowable()));
            }

            @Override
            void cancelled() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Review Mode update cancelled.");
            }
        };

        Object[][] params = {{"id", id}};
        http.setErrorCodeReference(6);
        http.init("update/review-mode", params, true);
    }

    /**
     * Refreshes the dashboard counters and, when either flag is set, goes on to start a session.
     * Each counter comes in a meaning and a reading variant. ReviewScreen's review mode picks
     * which one is shown: 1 for meaning, 2 for reading, anything else for both summed.
     */
    static void getProgression(final boolean startStudySession, final boolean startReviewSession) {
        HttpRequestHandler http = new HttpRequestHandler() {

            @Override
            void success() {
                String nextReviewDueSecondsMeaning, nextReviewDueSecondsReading, nextReviewDueSeconds;
                int studyLimitLeft, lessons;
                int reviewsMeaning, reviewsReading, reviews;
                int lvl1Meaning, lvl1Reading, lvl1;
                int lvl2Meaning, lvl2Reading, lvl2;
                int lvl3Meaning, lvl3Reading, lvl3;
                int lvl4Meaning, lvl4Reading, lvl4;
                int lvl5Meaning, lvl5Reading, lvl5;

                // The due times are strings of seconds and may be null. Only the branch for both
                // modes parses them.
                nextReviewDueSecondsMeaning = jsonValue.get("next_due").getString("due_meaning");
                nextReviewDueSecondsReading = jsonValue.get("next_due").getString("due_reading");
                studyLimitLeft = jsonValue.getInt("study_limit_left");
                lessons = jsonValue.get("progression_data").getInt("lessons");
                reviewsMeaning = jsonValue.get("progression_data").getInt("reviews_meaning");
                reviewsReading = jsonValue.get("progression_data").getInt("reviews_reading");
                lvl1Meaning = jsonValue.get("progression_data").getInt("apprentice_meaning");
                lvl1Reading = jsonValue.get("progression_data").getInt("apprentice_reading");
                lvl2Meaning = jsonValue.get("progression_data").getInt("amateur_meaning");
                lvl2Reading = jsonValue.get("progression_data").getInt("amateur_reading");
                lvl3Meaning = jsonValue.get("progression_data").getInt("expert_meaning");
                lvl3Reading = jsonValue.get("progression_data").getInt("expert_reading");
                lvl4Meaning = jsonValue.get("progression_data").getInt("master_meaning");
                lvl4Reading = jsonValue.get("progression_data").getInt("master_reading");
                lvl5Meaning = jsonValue.get("progression_data").getInt("sensei_meaning");
                lvl5Reading = jsonValue.get("progression_data").getInt("sensei_reading");

                // SPECIFIC CORRECTIONS:
                if (lessons > studyLimitLeft && lessons != 0) {
                    StudyScreen.setAllLessonsCleared(false);
                } else {
                    studyLimitLeft = lessons; // if study limit is > available lessons, fix that
                    StudyScreen.setAllLessonsCleared(true);
                }

                switch (ReviewScreen.getReviewMode()) { // determine current Review Mode counters to use
                    case 1: // meaning
                        nextReviewDueSeconds = nextReviewDueSecondsMeaning;
                        reviews = reviewsMeaning;

                        lvl1 = lvl1Meaning;
                        lvl2 = lvl2Meaning;
                        lvl3 = lvl3Meaning;
                        lvl4 = lvl4Meaning;
                        lvl5 = lvl5Meaning;
                        break;
                    case 2: // reading
                        nextReviewDueSeconds = nextReviewDueSecondsReading;
                        reviews = reviewsReading;

                        lvl1 = lvl1Reading;
                        lvl2 = lvl2Reading;
                        lvl3 = lvl3Reading;
                        lvl4 = lvl4Reading;
                        lvl5 = lvl5Reading;
                        break;
                    default: // "BOTH"
                        // When both times are present, the smaller number of seconds wins: meaning
                        // 3600 and reading 120 give 120. When either one is null, the meaning
                        // value is used, and that value may itself be null.
                        if (nextReviewDueSecondsMeaning != null && nextReviewDueSecondsReading != null) {
                            if (Long.parseLong(nextReviewDueSecondsMeaning) <= Long.parseLong(nextReviewDueSecondsReading)) {
                                nextReviewDueSeconds = nextReviewDueSecondsMeaning;
                            } else {
                                nextReviewDueSeconds = nextReviewDueSecondsReading;
                            }
                        } else {
                            nextReviewDueSeconds = nextReviewDueSecondsMeaning;
                        }
                        // Both modes add the two counters together: 4 meaning and 6 reading items
                        // due give 10.
                        reviews = reviewsMeaning + reviewsReading;

                        lvl1 = lvl1Meaning + lvl1Reading;
                        lvl2 = lvl2Meaning + lvl2Reading;
                        lvl3 = lvl3Meaning + lvl3Reading;
                        lvl4 = lvl4Meaning + lvl4Reading;
                        lvl5 = lvl5Meaning + lvl5Reading;
                }

                StudyScreen.setDailyLimitLeft(studyLimitLeft);
                // success runs on the main loop, so the dashboard is updated directly, with the
                // adjusted limit.
                Dashboard.setData(nextReviewDueSeconds, reviews, lvl1, lvl2, lvl3, lvl4, lvl5);

                // The study flag takes precedence: if both flags are set and lessons remain,
                // lessons start. Otherwise reviews start only if some are due. If neither can
                // start, the loading screen that was kept is hidden.
                if (startStudySession || startReviewSession) { // a session is being started
                    final int finalStudyLimitLeft = studyLimitLeft;
                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            // Recomputes the due count for the current mode when the runnable
                            // runs, using the same mode rule as above.
                            int reviews;
                            switch (ReviewScreen.getReviewMode()) { // determine current Review Mode counters to use
                                case 1: // meaning
                                    reviews = reviewsMeaning;
                                    break;
                                case 2: // reading
                                    reviews = reviewsReading;
                                    break;
                                default: // both
                                    reviews = reviewsMeaning + reviewsReading;
                                    break;
                            }

                            if (startStudySession && finalStudyLimitLeft > 0) { // 'Start Studying' button was pressed, getLessons()
                                getLessons();
                            } else if (startReviewSession && reviews > 0) { // 'Start Reviewing' button was pressed, getReviews()
                                getReviews(-1); // regular review mode (not Practice Session!)
                            } else {
                                LoadingScreen.hideOnScreen();
                            }
                        }
                    });
                }
            }

            @Override
            void failed() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Refreshing data failed.", new Exception(getFailedThrowable()));
            }

            @Override
            void cancelled() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Refreshing data cancelled.");
            }
        };

        // Keeps the loading screen up through to getLessons or getReviews, which keep it in turn.
        // A plain refresh lets init hide it as soon as the reply arrives.
        if (startStudySession || startReviewSession) {
            http.setKeepLoadingScreen(true); // loading screen is still in place
        }
        http.setErrorCodeReference(7);
        http.init("progression", null, true);
    }

    /**
     * Loads the statistics for the progress screen from two objects, progression_details and
     * times. Error replies use reference 8.
     */
    static void getProgressionDetails() {
        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {
                int itemsReviewed, itemsCorrectlyAnswered, itemsLearned, itemsLearnable;
                int secUntilReset;
                int misatoTime, studyTime, reviewTime;

                itemsReviewed = jsonValue.get("progression_details").getInt("reviewed");
                itemsCorrectlyAnswered = jsonValue.get("progression_details").getInt("correct");
                itemsLearned = jsonValue.get("progression_details").getInt("learned");
                itemsLearnable = jsonValue.get("progression_details").getInt("learnable");
                secUntilReset = jsonValue.get("times").getInt("sec_until_reset");
                misatoTime = jsonValue.get("times").getInt("misato_time");
                studyTime = jsonValue.get("times").getInt("study_time");
                reviewTime = jsonValue.get("times").getInt("review_time");

                ProgressScreen.setItemsReviewed(itemsReviewed);
                ProgressScreen.setItemsAnsweredCorrectly(itemsCorrectlyAnswered);
                ProgressScreen.setItemsLearned(itemsLearned);
                ProgressScreen.setItemsToLearn(itemsLearnable);
                ProgressScreen.setTimeUntilDailyReset(secUntilReset);
                ProgressScreen.setMisatoTime(misatoTime);
                ProgressScreen.setStudyTime(studyTime);
                ProgressScreen.setReviewTime(reviewTime);

                ProgressScreen.setData(); // the setters above must run first
            }

            @Override
            void failed() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Fetching data failed.", new Exception(getFailedThrowable()));
            }

            @Override
            void cancelled() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Fetching data cancelled.");
            }
        };

        http.setErrorCodeReference(8);
        http.init("progression-details", null, true);
    }

    /**
     * Resets the account on the server and logs out. Because success already runs on the main
     * loop, the logout is called directly.
     */
    static void resetAccount() {
        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {
                LoginScreen.logOut();
            }

            @Override
            void failed() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Account reset failed.", new Exception(getFailedThrowable()));
            }

            @Override
            void cancelled() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Account reset cancelled.");
            }
        };

        http.setErrorCodeReference(12);
        http.init("reset-account", null, true);
    }

    /**
     * Deletes the account and logs out. Unlike resetAccount, the logout is posted once more to the
     * main loop.
     */
    static void deleteAccount() {
        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        LoginScreen.logOut();
                    }
                });
            }

            @Override
            void failed() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Account deletion failed.", new Exception(getFailedThrowable()));
            }

            @Override
            void cancelled() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Account deletion cancelled.");
            }
        };

        http.setErrorCodeReference(13);
        http.init("delete-account", null, true);
    }

    /**
     * Clears the study mode on the server and then opens the welcome screen with true.
     */
    static void resetStudyMode() {
        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        WelcomeScreen.showOnScreen(true);
                    }
                });
            }

            @Override
            void failed() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Switching Study Mode failed.", new Exception(getFailedThrowable()));
            }

            @Override
            void cancelled() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Switching Study Mode cancelled.");
            }
        };

        http.setErrorCodeReference(14);
        http.init("reset-mode", null, true);
    }

    /**
     * Moves one item in the unlock queue, then rebuilds the browse screen with the same interface,
     * search keyword and page so the list reflects the new state.
     */
    static void unlockSingleVocab(int vocabID) {
        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {
                Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                    @Override
                    public void run() {
                        Main.setNewScreen(new BrowseScreen(
                                BrowseScreen.getCurrentInterface(),
                                BrowseScreen.getCurrentSearchKeyword(),
                                BrowseScreen.getCurrentPage()));
                    }
                });
            }

            @Override
            void failed() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Adjusting vocab position in queue failed.", new Exception(getFailedThrowable()));
            }

            @Override
            void cancelled() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Adjusting vocab position in queue cancelled.");
            }
        };

        Object[][] params = {{"vocab_id", vocabID}};
        http.setErrorCodeReference(29);
        http.init("unlock-single", params, true);
    }

    /**
     * Archives an item when archive is true and restores it otherwise, then updates whichever
     * screen is current. The lesson screen and the review screen handle the change in place; any
     * other screen is replaced by a fresh BrowseScreen. Screens are compared by identity with the
     * static StudyScreen.lessonScreen and ReviewScreen.reviewScreen.
     */
    static void archiveVocab(final String vocab, final int vocabID, final boolean archive) {
        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {
                Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                    @Override
                    public void run() {
                        if (archive) {
                            // Main.getCurrentScreen() is read when the runnable runs, so a screen
                            // change made while the request was pending decides the branch.
                            if (Main.getCurrentScreen() == StudyScreen.lessonScreen) {
                                StudyScreen.archiveVocab(vocab, vocabID);

                            } else if (Main.getCurrentScreen() == ReviewScreen.reviewScreen) {
                                ReviewScreen.archiveVocab(vocab, vocabID);

                            } else {
                                Main.setNewScreen(new BrowseScreen( // go back to the same screen after archiving
                                        BrowseScreen.getCurrentInterface(),
                                        BrowseScreen.getCurrentSearchKeyword(),
                                        BrowseScreen.getCurrentPage()));
                            }
                        } else {
                            if (Main.getCurrentScreen() == StudyScreen.lessonScreen) {
                                StudyScreen.restoreVocab(vocab, vocabID);

                            } else if (Main.getCurrentScreen() == ReviewScreen.reviewScreen) {
                                // The review screen's restore takes only the vocab text; the study
                                // screen's restore also takes the id.
                                ReviewScreen.restoreVocab(vocab);

                            } else {
                                // After a restore from anywhere else, the archived list opens at
                                // the current page number.
                                Main.setNewScreen(new BrowseScreen( // go to Browse Screen after unarchiving
                                        BrowseScreen.BrowseInterface.ARCHIVED,
                                        BrowseScreen.getCurrentPage()));
                            }
                        }
                    }
                });
            }

            @Override
            void failed() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Archiving vocab failed.", new Exception(getFailedThrowable()));
            }

            @Override
            void cancelled() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Archiving vocab cancelled.");
            }
        };

        Object[][] params = {{"vocab_id", vocabID}, {"archive", archive}};
        http.setErrorCodeReference(15);
        http.init("archive", params, true);
    }

    /**
     * Loads one page of unlocked items. amount_total is the overall count used for paging, while
     * the array size is what this page holds; for example, 57 in total with 20 on this page.
     */
    static void getUnlockedVocabList(int page) {
        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {
                final int amountTotal = jsonValue.get("unlocked_data").getInt("amount_total");
                // The array's size decides every array length below; an empty page gives
                // zero-length arrays.
                final int noOfLessons = jsonValue.get("unlocked_vocab").size;
                final int[] id = new int[noOfLessons];
                final int[] meaningLevel = new int[noOfLessons];
                final int[] meaningReviewed = new int[noOfLessons];
                final int[] meaningCorrect = new int[noOfLessons];
                final int[] readingLevel = new int[noOfLessons];
                final int[] readingReviewed = new int[noOfLessons];
                final int[] readingCorrect = new int[noOfLessons];
                final String[] vocabKanji = new String[noOfLessons];
                final String[] vocabKana = new String[noOfLessons];
                final String[] meaning = new String[noOfLessons];

                // Ten parallel arrays with one slot per item, in the order the server sent them.
                for (int x = 0; x < noOfLessons; x++) {
                    id[x] = jsonValue.get("unlocked_vocab").get(x).getInt("id");
                    meaningLevel[x] = jsonValue.get("unlocked_vocab").get(x).getInt("streak_meaning");
                    meaningReviewed[x] = jsonValue.get("unlocked_vocab").get(x).getInt("reviewed_meaning");
                    meaningCorrect[x] = jsonValue.get("unlocked_vocab").get(x).getInt("correct_meaning");
                    readingLevel[x] = jsonValue.get("unlocked_vocab").get(x).getInt("streak_reading");
                    readingReviewed[x] = jsonValue.get("unlocked_vocab").get(x).getInt("reviewed_reading");
                    readingCorrect[x] = jsonValue.get("unlocked_vocab").get(x).getInt("correct_reading");
                    vocabKanji[x] = jsonValue.get("unlocked_vocab").get(x).getString("vocab");
                    vocabKana[x] = jsonValue.get("unlocked_vocab").get(x).getString("vocab_kana");
                    meaning[x] = jsonValue.get("unlocked_vocab").get(x).getString("meaning");
                }

                Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                    @Override
                    public void run() {
                        BrowseScreen.setUnlockedVocabList(amountTotal, id, meaningLevel, meaningReviewed, meaningCorrect, readingLevel, readingReviewed, readingCorrect, vocabKanji, vocabKana, meaning);
                    }
                });
            }

            @Override
            void failed() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Fetching unlocked vocab list failed.", new Exception(getFailedThrowable()));
            }

            @Override
            void cancelled() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Fetching unlocked vocab list cancelled.");
            }
        };

        Object[][] params = {{"page", page}};
        http.setErrorCodeReference(26);
        http.init("unlocked-get", params, true);
    }

    /**
     * Parses like getUnlockedVocabList but reads custom_data and custom_vocab and passes the
     * result to setCustomVocabList. Error replies use reference 16.
     */
    static void getCustomVocabList(int page) {
        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {
                final int amountTotal = jsonValue.get("custom_data").getInt("amount_total");
                final int noOfLessons = jsonValue.get("custom_vocab").size;
                final int[] id = new int[noOfLessons];
                final int[] meaningLevel = new int[noOfLessons];
                final int[] meaningReviewed = new int[noOfLessons];
                final int[] meaningCorrect = new int[noOfLessons];
                final int[] readingLevel = new int[noOfLessons];
                final int[] readingReviewed = new int[noOfLessons];
                final int[] readingCorrect = new int[noOfLessons];
                final String[] vocabKanji = new String[noOfLessons];
                final String[] vocabKana = new String[noOfLessons];
                final String[] meaning = new String[noOfLessons];

                for (int x = 0; x < noOfLessons; x++) {
                    id[x] = jsonValue.get("custom_vocab").get(x).getInt("id");
                    meaningLevel[x] = jsonValue.get("custom_vocab").get(x).getInt("streak_meaning");
                    meaningReviewed[x] = jsonValue.get("custom_vocab").get(x).getInt("reviewed_meaning");
                    meaningCorrect[x] = jsonValue.get("custom_vocab").get(x).getInt("correct_meaning");
                    readingLevel[x] = jsonValue.get("custom_vocab").get(x).getInt("streak_reading");
                    readingReviewed[x] = jsonValue.get("custom_vocab").get(x).getInt("reviewed_reading");
                    readingCorrect[x] = jsonValue.get("custom_vocab").get(x).getInt("correct_reading");
                    vocabKanji[x] = jsonValue.get("custom_vocab").get(x).getString("vocab");
                    vocabKana[x] = jsonValue.get("custom_vocab").get(x).getString("vocab_kana");
                    meaning[x] = jsonValue.get("custom_vocab").get(x).getString("meaning");
                }

                Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                    @Override
                    public void run() {
                        BrowseScreen.setCustomVocabList(amountTotal, id, meaningLevel, meaningReviewed, meaningCorrect, readingLevel, readingReviewed, readingCorrect, vocabKanji, vocabKana, meaning);
                    }
                });
            }

            @Override
            void failed() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Fetching custom vocab list failed.", new Exception(getFailedThrowable()));
            }

            @Override
            void cancelled() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Fetching custom vocab list cancelled.");
            }
        };

        Object[][] params = {{"page", page}};
        http.setErrorCodeReference(16);
        http.init("custom-get", params, true);
    }

    /**
     * Parses like the other list loaders, reading archived_data and archived_vocab. Error replies
     * use reference 17.
     */
    static void getArchivedVocabList(int page) {
        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {
                final int amountTotal = jsonValue.get("archived_data").getInt("amount_total");
                final int noOfLessons = jsonValue.get("archived_vocab").size;
                final int[] id = new int[noOfLessons];
                final int[] meaningLevel = new int[noOfLessons];
                final int[] meaningReviewed = new int[noOfLessons];
                final int[] meaningCorrect = new int[noOfLessons];
                final int[] readingLevel = new int[noOfLessons];
                final int[] readingReviewed = new int[noOfLessons];
                final int[] readingCorrect = new int[noOfLessons];
                final String[] vocabKanji = new String[noOfLessons];
                final String[] vocabKana = new String[noOfLessons];
                final String[] meaning = new String[noOfLessons];

                for (int x = 0; x < noOfLessons; x++) {
                    id[x] = jsonValue.get("archived_vocab").get(x).getInt("id");
                    meaningLevel[x] = jsonValue.get("archived_vocab").get(x).getInt("streak_meaning");
                    meaningReviewed[x] = jsonValue.get("archived_vocab").get(x).getInt("reviewed_meaning");
                    meaningCorrect[x] = jsonValue.get("archived_vocab").get(x).getInt("correct_meaning");
                    readingLevel[x] = jsonValue.get("archived_vocab").get(x).getInt("streak_reading");
                    readingReviewed[x] = jsonValue.get("archived_vocab").get(x).getInt("reviewed_reading");
                    readingCorrect[x] = jsonValue.get("archived_vocab").get(x).getInt("correct_reading");
                    vocabKanji[x] = jsonValue.get("archived_vocab").get(x).getString("vocab");
                    vocabKana[x] = jsonValue.get("archived_vocab").get(x).getString("vocab_kana");
                    meaning[x] = jsonValue.get("archived_vocab").get(x).getString("meaning");
                }

                Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                    @Override
                    public void run() {
                        BrowseScreen.setArchivedVocabList(amountTotal, id, meaningLevel, meaningReviewed, meaningCorrect, readingLevel, readingReviewed, readingCorrect, vocabKanji, vocabKana, meaning);
                    }
                });
            }

            @Override
            void failed() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Fetching archived vocab list failed.", new Exception(getFailedThrowable()));
            }

            @Override
            void cancelled() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Fetching archived vocab list cancelled.");
            }
        };

        Object[][] params = {{"page", page}};
        http.setErrorCodeReference(17);
        http.init("archived-get", params, true);
    }

    /**
     * Parses like the other list loaders for one practice list selected by listID, and pages the
     * result.
     */
    static void getPracticeListVocabList(int listID, int page) {
        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {
                int amountTotal = jsonValue.get("practice_data").getInt("amount_total");
                int noOfLessons = jsonValue.get("practice_vocab").size;
                int[] id = new int[noOfLessons];
                int[] meaningLevel = new int[noOfLessons];
                int[] meaningReviewed = new int[noOfLessons];
                int[] meaningCorrect = new int[noOfLessons];
                int[] readingLevel = new int[noOfLessons];
                int[] readingReviewed = new int[noOfLessons];
                int[] readingCorrect = new int[noOfLessons];
                String[] vocabKanji = new String[noOfLessons];
                String[] vocabKana = new String[noOfLessons];
                String[] meaning = new String[noOfLessons];

                for (int x = 0; x < noOfLessons; x++) {
                    id[x] = jsonValue.get("practice_vocab").get(x).getInt("id");
                    meaningLevel[x] = jsonValue.get("practice_vocab").get(x).getInt("streak_meaning");
                    meaningReviewed[x] = jsonValue.get("practice_vocab").get(x).getInt("reviewed_meaning");
                    meaningCorrect[x] = jsonValue.get("practice_vocab").get(x).getInt("correct_meaning");
                    readingLevel[x] = jsonValue.get("practice_vocab").get(x).getInt("streak_reading");
                    readingReviewed[x] = jsonValue.get("practice_vocab").get(x).getInt("reviewed_reading");
                    readingCorrect[x] = jsonValue.get("practice_vocab").get(x).getInt("correct_reading");
                    vocabKanji[x] = jsonValue.get("practice_vocab").get(x).getString("vocab");
                    vocabKana[x] = jsonValue.get("practice_vocab").get(x).getString("vocab_kana");
                    meaning[x] = jsonValue.get("practice_vocab").get(x).getString("meaning");
                }

                // Called directly, without a post, because success already runs on the main loop.
                BrowseScreen.setPracticeListVocabList(amountTotal, id, meaningLevel, meaningReviewed, meaningCorrect, readingLevel, readingReviewed, readingCorrect, vocabKanji, vocabKana, meaning);
            }

            @Override
            void failed() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Fetching Practice List vocab list failed.", new Exception(getFailedThrowable()));
            }

            @Override
            void cancelled() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Fetching Practice List vocab list cancelled.");
            }
        };

        Object[][] params = {{"list_id", listID}, {"page", page}};
        http.setErrorCodeReference(25);
        http.init("practice-get", params, true);
    }

    /**
     * Searches by meaning or by reading and pages the result. The keyword that is not used is sent
     * as the text null. Error replies use reference 20.
     */
    static void getVocabList(final String keywordMeaning, final String keywordReading, int page) {
        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {
                final int amountTotal = jsonValue.get("vocab_data").getInt("amount_total");
                final int noOfLessons = jsonValue.get("vocab").size;
                final int[] id = new int[noOfLessons];
                final int[] meaningLevel = new int[noOfLessons];
                final int[] meaningReviewed = new int[noOfLessons];
                final int[] meaningCorrect = new int[noOfLessons];
                final int[] readingLevel = new int[noOfLessons];
                final int[] readingReviewed = new int[noOfLessons];
                final int[] readingCorrect = new int[noOfLessons];
                final String[] vocabKanji = new String[noOfLessons];
                final String[] vocabKana = new String[noOfLessons];
                final String[] meaning = new String[noOfLessons];

                for (int x = 0; x < noOfLessons; x++) {
                    id[x] = jsonValue.get("vocab").get(x).getInt("id");
                    meaningLevel[x] = jsonValue.get("vocab").get(x).getInt("streak_meaning");
                    meaningReviewed[x] = jsonValue.get("vocab").get(x).getInt("reviewed_meaning");
                    meaningCorrect[x] = jsonValue.get("vocab").get(x).getInt("correct_meaning");
                    readingLevel[x] = jsonValue.get("vocab").get(x).getInt("streak_reading");
                    readingReviewed[x] = jsonValue.get("vocab").get(x).getInt("reviewed_reading");
                    readingCorrect[x] = jsonValue.get("vocab").get(x).getInt("correct_reading");
                    vocabKanji[x] = jsonValue.get("vocab").get(x).getString("vocab");
                    vocabKana[x] = jsonValue.get("vocab").get(x).getString("vocab_kana");
                    meaning[x] = jsonValue.get("vocab").get(x).getString("meaning");
                }

                Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                    @Override
                    public void run() {
                        // A non-null meaning keyword selects the meaning list even if a reading
                        // keyword is also set. When both are null, the reply is parsed but never
                        // shown.
                        if (keywordMeaning != null) {
                            BrowseScreen.setSearchMeaningList(amountTotal, id, meaningLevel, meaningReviewed, meaningCorrect, readingLevel, readingReviewed, readingCorrect, vocabKanji, vocabKana, meaning);
                        } else if (keywordReading != null) {
                            BrowseScreen.setSearchReadingList(amountTotal, id, meaningLevel, meaningReviewed, meaningCorrect, readingLevel, readingReviewed, readingCorrect, vocabKanji, vocabKana, meaning);
                        }
                    }
                });
            }

            @Override
            void failed() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Fetching vocab list failed.", new Exception(getFailedThrowable()));
            }

            @Override
            void cancelled() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Fetching vocab list cancelled.");
            }
        };

        Object[][] params = {{"keyword_meaning", keywordMeaning}, {"keyword_reading", keywordReading}, {"page", page}};
        http.setErrorCodeReference(20);
        http.init("vocab-list", params, true);
    }

    /**
     * Loads one item and then either shows it or opens it for editing. Error replies use reference
     * 18.
     */
    static void getSingleVocab(final int id) { // default vocab (id < 10000) is viewed, custom vocab is edited
        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {
                String vocabKanji = jsonValue.get("vocab").getString("vocab");
                String vocabKana = jsonValue.get("vocab").getString("vocab_kana");
                String meaning = jsonValue.get("vocab").getString("meaning");
                String altMeanings = jsonValue.get("vocab").getString("alt_meanings");
                String altReadings = jsonValue.get("vocab").getString("alt_readings");
                String sentence = jsonValue.get("vocab").getString("sentence");
                String sentenceMeaning = jsonValue.get("vocab").getString("sentence_meaning");
                String examples = jsonValue.get("vocab").getString("examples");
                String pos = jsonValue.get("vocab").getString("pos");
                String vocabAudio = jsonValue.get("vocab").getString("vocab_audio");
                String sentenceAudio = jsonValue.get("vocab").getString("sentence_audio");
                String synonyms = jsonValue.get("vocab").getString("synonyms");
                String readings = jsonValue.get("vocab").getString("readings");
                String notes = jsonValue.get("vocab").getString("notes");
                String jlptLevel;
                int jlpt = jsonValue.get("vocab").getInt("jlpt_level");
                int streakMeaning = jsonValue.get("vocab").getInt("streak_meaning");
                int streakReading = jsonValue.get("vocab").getInt("streak_reading");
                // The average of the two streaks with integer division: meaning 5 and reading 4
                // give 4. Only the edit form for custom items uses it.
                int streak = (streakMeaning + streakReading) / 2;

                examples = examples != null ? examples.replace("<br>", "\n\n") : examples; // html line breaks

                // Any positive level gets a label, so 3 gives JLPT N3; 0 or a negative level gives
                // none.
                if (jlpt > 0) {
                    jlptLevel = "JLPT N" + jlpt;
                } else {
                    jlptLevel = "";
                }

                // examples was reassigned above, so the runnable cannot capture it; this final
                // copy can be captured.
                final String finalExamples = examples;
                Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                    @Override
                    public void run() {
                        // The other locals are assigned only once, so the runnable captures them
                        // as they are.
                        if (id < 10000) { // only default vocab => go to StudyScreen.viewVocab()
                            StudyScreen.viewVocab(id, vocabKanji, vocabKana, meaning, altMeanings, altReadings, sentence, sentenceMeaning, finalExamples, pos, jlptLevel, vocabAudio, sentenceAudio, synonyms, readings, notes);
                        } else { // custom vocab
                            Main.setNewScreen(new AddVocabScreen(
                                    new AddVocabScreen.Vocabulary(id, vocabKanji, vocabKana, meaning, sentence, sentenceMeaning, pos, synonyms, readings, notes, streak) // no example sentences for custom vocab
                            ));
                        }
                    }
                });
            }

            @Override
            void failed() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Fetching vocab data failed.", new Exception(getFailedThrowable()));
            }

            @Override
            void cancelled() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Fetching vocab data cancelled.");
            }
        };

        Object[][] params = {{"id", id}};
        http.setErrorCodeReference(18);
        http.init("vocab-get", params, true);
    }

    /**
     * Creates a practice list, or deletes the list named by name when delete is true, then reloads
     * the lists into parent. parent must not be null, because getPracticeLists reads it while
     * building its request.
     */
    static void addPracticeList(final PracticeScreen.PracticeListsTable parent, final String name, final boolean delete) {
        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {
                getPracticeLists(parent);
            }

            @Override
            void failed() {
                String s = delete ? "Deleting " : "Adding ";
                Dialogs.showErrorDialog(Main.getCurrentStage(), s + "Practice List failed.", new Exception(getFailedThrowable()));
            }

            @Override
            void cancelled() {
                String s = delete ? "Deleting " : "Adding ";
                Dialogs.showErrorDialog(Main.getCurrentStage(), s + "Practice List cancelled.");
            }
        };

        Object[][] params = {{"name", name}, {"delete", delete}};
        http.setErrorCodeReference(23);
        http.init("practice-create", params, true);
    }

    /**
     * Wraps a single list id in an array for the overload that handles several lists.
     */
    static void addVocabToPracticeList(final PracticeScreen.PracticeListsTable parent, int listID, int vocabID, boolean remove) {
        addVocabToPracticeList(parent, new int[]{listID}, vocabID, remove);
    }

    /**
     * Adds the item to every listed practice list in one request, or removes it from each when
     * remove is true. Error replies use reference 24.
     */
    static void addVocabToPracticeList(final PracticeScreen.PracticeListsTable parent, int[] listID, int vocabID, boolean remove) {
        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {
                // With a parent, its data is reloaded only when that parent saves changes
                // automatically. Without a parent, the browse screen reopens on the selected list
                // and page.
                if (parent != null) {
                    if (parent.isAutoDbUpdatesEnabled()) {
                        parent.refreshData();
                    }
                } else {
                    Main.setNewScreen(new BrowseScreen(BrowseScreen.BrowseInterface.PRACTICE, BrowseScreen.getCurrentlySelectedPracticeListID(), BrowseScreen.getCurrentPage()));
                }
            }

            @Override
            void failed() {
                String s = remove ? "Removing vocab from " : "Adding vocab to ";
                Dialogs.showErrorDialog(Main.getCurrentStage(), s + "Practice List failed.", new Exception(getFailedThrowable()));
            }

            @Override
            void cancelled() {
                String s = remove ? "Removing vocab from " : "Adding vocab to ";
                Dialogs.showErrorDialog(Main.getCurrentStage(), s + "Practice List cancelled.");
            }
        };

        // The ids are joined with a trailing separator before URL encoding: {4, 7} becomes 4;7;
        // and an empty array becomes the text null.
        StringBuilder s = new StringBuilder();
        for (int aListID : listID) {
            s.append(aListID).append(";");
        }
        Object[][] params = {{"list_id", s.toString()}, {"vocab_id", vocabID}, {"remove", remove}};

        // A parent that defers its database updates makes the request silent: no loading screen
        // and no error dialogs.
        if (parent != null) {
            if (!parent.isAutoDbUpdatesEnabled()) {
                http.setIsBackgroundProcess(true);
            }
        }

        http.setErrorCodeReference(24);
        http.init("practice-add", params, true);
    }

    /**
     * Loads all practice lists for parent. When parent is tied to an item (vocab id not -1) and
     * the reply contains parent_lists, it also loads the lists that hold that item. parent is
     * dereferenced before the request is sent, so null is not accepted.
     */
    static void getPracticeLists(final PracticeScreen.PracticeListsTable parent) {
        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {
                int noOfLists = jsonValue.get("practice_lists").size;
                int[] id = new int[noOfLists];
                int[] count = new int[noOfLists];
                String[] name = new String[noOfLists];

                for (int x = 0; x < noOfLists; x++) {
                    id[x] = jsonValue.get("practice_lists").get(x).getInt("id");
                    count[x] = jsonValue.get("practice_lists").get(x).getInt("count");
                    name[x] = jsonValue.get("practice_lists").get(x).getString("name");
                }

                // The full list is passed on before the containing lists are worked out, so parent
                // holds it either way.
                parent.setPracticeLists(id, count, name);

                if (parent.getVocabID() != -1 && jsonValue.has("parent_lists")) { // if a vocab_id is specified && json contains "parent_lists" array
                    int noOfParentLists = jsonValue.get("parent_lists").size;
                    int[] parentID = new int[noOfParentLists];
                    int[] parentCount = new int[noOfParentLists];
                    String[] parentName = new String[noOfParentLists];

                    for (int x = 0; x < noOfParentLists; x++) {
                        parentID[x] = jsonValue.get("parent_lists").get(x).getInt("id");
                        parentName[x] = jsonValue.get("parent_lists").get(x).getString("name");

                        // The count for each containing list is taken from the full list by
                        // matching names. A name without a match keeps count 0, and when names
                        // repeat the last match wins.
                        for (int y = 0; y < noOfLists; y++) {
                            if (name[y].equals(parentName[x])) {
                                parentCount[x] = count[y]; // setting Practice Lists that contain this vocab
                            }
                        }
                    }

                    parent.setParentLists(parentID, parentCount, parentName); // all lists that contain vocab from json
                }
            }

            @Override
            void failed() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Getting Practice Lists failed.", new Exception(getFailedThrowable()));
            }

            @Override
            void cancelled() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Getting Practice Lists cancelled.");
            }
        };

        // The parent's vocab id, -1 when it has none, is always sent.
        Object[][] params = {{"vocab_id", parent.getVocabID()}};
        http.setErrorCodeReference(22);
        http.init("practice-list", params, true);
    }

    /**
     * Deletes a custom item, lowers the local custom count by one and reopens the custom browser
     * on the same page.
     */
    static void deleteCustomVocab(int id) {
        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {
                Main.setCustomVocabAmount(Main.getCustomVocabAmount() - 1);
                Main.setNewScreen(new BrowseScreen(BrowseScreen.BrowseInterface.CUSTOM, BrowseScreen.getCurrentPage()));
            }

            @Override
            void failed() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Deleting custom vocab failed.", new Exception(getFailedThrowable()));
            }

            @Override
            void cancelled() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Deleting custom vocab cancelled.");
            }
        };

        Object[][] params = {{"id", id}};
        http.setErrorCodeReference(19);
        http.init("custom-delete", params, true);
    }

    /**
     * Fetches the list of installable fonts with a plain GET from the font directory and gives
     * SettingsScreen one Font per entry, with name, file name and size. It bypasses init, so the
     * lost-connection flag does not block it and its failures do not set the flag.
     */
    static void getFonts() {
        Net.HttpRequest httpGet = new Net.HttpRequest(Net.HttpMethods.GET);
        httpGet.setUrl(getProtocol() + fontsDir + "metadata");

        LoadingScreen.showOnScreen();
        // call GET request
        Gdx.net.sendHttpRequest(httpGet, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse httpResponse) {
                // Every status, a 404 or 500 included, is parsed as JSON. A body without a fonts
                // array makes get("fonts") return null, so .size throws.
                String sHttpResponse = httpResponse.getResultAsString();
                JsonReader jsonReader = new JsonReader();
                JsonValue jsonValue = jsonReader.parse(sHttpResponse);

                int amount = jsonValue.get("fonts").size;
                final String[] name = new String[amount];
                String[] fileName = new String[amount];
                long[] size = new long[amount];
                final SettingsScreen.Font[] fonts = new SettingsScreen.Font[amount];

                for (int x = 0; x < amount; x++) {
                    name[x] = jsonValue.get("fonts").get(x).getString("name");
                    fileName[x] = jsonValue.get("fonts").get(x).getString("filename");
                    size[x] = jsonValue.get("fonts").get(x).getLong("size");

                    // Each Font is built from the same index in the three arrays.
                    fonts[x] = new SettingsScreen.Font(name[x], fileName[x], size[x]);
                }

                Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                    @Override
                    public void run() {
                        LoadingScreen.hideOnScreen();

                        SettingsScreen.setInstallableFontsList(fonts);
                    }
                });
            }

            @Override
            public void failed(final Throwable t) {
                Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                    @Override
                    public void run() {
                        LoadingScreen.hideOnScreen();

                        // Host-lookup and routing failures get the no-network notice; any other
                        // failure shows the exception.
                        if (t instanceof UnknownHostException || t instanceof NoRouteToHostException) {
                            InfoScreen.showNoNetworkNotification();
                        } else {
                            Dialogs.showErrorDialog(Main.getCurrentStage(), "Could not fetch font list.", new Exception(t));
                        }
                    }
                });
            }

            @Override
            public void cancelled() {
                Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                    @Override
                    public void run() {
                        LoadingScreen.hideOnScreen();

                        Dialogs.showErrorDialog(Main.getCurrentStage(), "Fetching font list cancelled.");
                    }
                });
            }
        });
    }

    /**
     * Opens the payment start page in the system browser, with the authorization token and the
     * lifetime flag in the query, for example ...&lifetime=true.
     */
    static void openTransactionPage(boolean lifetime) {
        // Gdx.net.openURI reports whether the URI could be opened. Only then does the info screen
        // appear, whose button calls checkPrimeStatus.
        boolean opened = Gdx.net.openURI(getProtocol() + DOMAIN + "/prime-init?token=" + authorizationToken + "&lifetime=" + lifetime);

        if (opened) {
            InfoScreen.showInfoMessage("Almost done", "A new browser window has opened and you are being redirected to PayPal. Please follow the instructions on PayPal's payment page.\n\nAfter the transaction is completed, click the button below to verify your Prime status.\n\n[CR]Notice[]\nIf your account is not upgraded within a few minutes, please contact support: [CR]" + RestClient.SUPPORT_EMAIL + "[]."
                    , "Verify Prime Status", new ClickListener() {
                @Override
                public void clicked(InputEvent event, float x, float y) {
                    checkPrimeStatus();
                }
            });
        } else {
            // When no browser could be opened, only a contact hint is shown.
            Dialogs.showOKDialog(Main.getCurrentStage(), "Something went wrong...", "Please contact [CR]" + RestClient.SUPPORT_EMAIL + "[] if this error persists.");
        }
    }

    /**
     * Same pattern for a donation page, without a follow-up status check.
     */
    static void openCustomDonationPage() {
        boolean opened = Gdx.net.openURI(getProtocol() + DOMAIN + "/donate?token=" + authorizationToken);

        if (opened) {
            Dialogs.showOKDialog(Main.getCurrentStage(), "Almost done", "A new browser window has opened and you are being redirected to PayPal. Please follow the instructions on PayPal's payment page.");
        } else {
            Dialogs.showOKDialog(Main.getCurrentStage(), "Something went wrong...", "Please contact [CR]" + RestClient.SUPPORT_EMAIL + "[] if this error persists.");
        }
    }

    /**
     * Asks the server for the current Prime state and stores it in Main. When the account is Prime
     * it returns to the dashboard; otherwise it shows a confirm dialog whose Yes button leads
     * there.
     */
    private static void checkPrimeStatus() {
        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {
                boolean isPrimeMember = jsonValue.get("prime_status").getInt("is_prime") == 1;
                String isPrimeUntil = jsonValue.get("prime_status").getString("prime_until");

                Main.setIsPrime(isPrimeMember, isPrimeUntil);

                if (!isPrimeMember) { // upgrade not applied (yet)
                    // The buttons are Yes and Try again, and the adapter here handles only yes.
                    Dialogs.showConfirmDialog(Main.getCurrentStage(), "Uh-oh...", "You're not a Prime member yet.\nGo back to the dashboard anyway?", new String[]{"Yes", "Try again"}, new Dialogs.ConfirmAdapter() {
                        @Override
                        public void yes() {
                            Dashboard.showOnScreen();
                        }
                    });
                } else {
                    Dashboard.showOnScreen();
                }
            }

            @Override
            void failed() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Verifying Prime status failed.", new Exception(getFailedThrowable()));
            }

            @Override
            void cancelled() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Verifying Prime status cancelled.");
            }
        };

        http.setErrorCodeReference(21);
        http.init("prime-check", null, true);
    }

    /**
     * Loads the prices and opens a PrimeScreen after updatePrices, so the screen is built with the
     * new values.
     */
    static void getPrimeDetails() {
        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {
                int subPrice = jsonValue.get("prime_details").getInt("subscription_price");
                int subPriceDiscounted = jsonValue.get("prime_details").getInt("subscription_discounted");
                int subInterval = jsonValue.get("prime_details").getInt("subscription_interval");
                int lifetimePrice = jsonValue.get("prime_details").getInt("lifetime_price");
                int lifetimePriceDiscounted = jsonValue.get("prime_details").getInt("lifetime_discounted");
                String message = jsonValue.get("prime_details").getString("message");
                String discountExpires = jsonValue.get("prime_details").getString("expires");

                PrimeScreen.updatePrices(message, subPrice, subPriceDiscounted, subInterval, lifetimePrice, lifetimePriceDiscounted, discountExpires);
                // Called directly from success, which runs on the main loop.
                Main.setNewScreen(new PrimeScreen());
            }

            @Override
            void failed() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Fetching Prime details failed.", new Exception(getFailedThrowable()));
            }

            @Override
            void cancelled() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Fetching Prime details cancelled.");
            }
        };

        http.setErrorCodeReference(27);
        // false: no Authorization header. Error replies use reference 27.
        http.init("prime-get", null, false);
    }

    /**
     * Turns vacation mode on or off. The local state is set from the server's reply rather than
     * from setIsActivated, and the dialog text follows that reply.
     */
    static void updateVacationMode(final boolean setIsActivated) {
        HttpRequestHandler http = new HttpRequestHandler() {
            @Override
            void success() {
                String lastVacationModeEnded = jsonValue.get("vacation_mode").getString("vacation_end");
                boolean isVacationModeActivated = jsonValue.get("vacation_mode").getInt("vacation_on") == 1;
                // vacation_on counts as active only when it is 1. The end date is passed along
                // with it.
                Main.setIsVacationModeActivated(isVacationModeActivated, lastVacationModeEnded);
                String s = isVacationModeActivated ? "activated.\nEnjoy your time off!" : "deactivated.\nAll your Reviews have been pushed out by the duration of your vacation and will appear on schedule.\nWelcome back!";

                Dialogs.showOKDialog(Main.getCurrentStage(), "Success", "Vacation Mode is now " + s, new Dialogs.OKAdapter() {
                    @Override
                    public void ok() {
                        Dashboard.showOnScreen();
                        Dashboard.setIsReadyToRefresh(true);
                    }
                });
            }

            @Override
            void failed() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Updating Vacation Mode failed.", new Exception(getFailedThrowable()));
            }

            @Override
            void cancelled() {
                Dialogs.showErrorDialog(Main.getCurrentStage(), "Updating Vacation Mode cancelled.");
            }
        };

        http.setErrorCodeReference(28);
        Object[][] params = {{"activated", setIsActivated}};
        http.init("update/vacation-mode", params, true);
    }

    private static String getProtocol() {
        return System.getProperty("misato.protocol", "https") + "://";
    }

    /**
     * Probe used after a lost connection. Any HTTP response, whatever its status, clears
     * isNetworkConnectionLost. A failure or cancellation sets the flag again and shows a dialog
     * whose OK runs the probe again, so the cycle repeats until a reply arrives.
     */
    private static void checkNetworkConnection() {
        Net.HttpRequest httpGet = new Net.HttpRequest(Net.HttpMethods.GET);
        // Aims at a fixed external host, independent of the app's own server, so the probe tests
        // the connection rather than the backend.
        httpGet.setUrl("https://" + "example.com");

        // call GET request
        Gdx.net.sendHttpRequest(httpGet, new Net.HttpResponseListener() {
            @Override
            public void handleHttpResponse(Net.HttpResponse httpResponse) {
                // Written straight from the network callback without a post, whereas the failure
                // path writes the flag on the main loop.
                isNetworkConnectionLost = false;
            }

            @Override
            public void failed(final Throwable t) {
                // Both the flag and the dialog are handled on the main loop.
                Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                    @Override
                    public void run() {
                        // Any failed check (a timeout too) keeps the connection lost and asks again
                        isNetworkConnectionLost = true;

                        Dialogs.showOKDialog(Main.getCurrentStage(), "No Network Connection", "Make sure you're connected to the internet, then click 'OK'.", new Dialogs.OKAdapter() {
                            @Override
                            public void ok() {
                                checkNetworkConnection(); // try auto-connecting again
                            }
                        });
                    }
                });
            }

            @Override
            public void cancelled() {
                // A cancellation is handled as a failure. null is accepted because failed never
                // reads its argument.
                failed(null);
            }
        });
    }

    /**
     * Base for every POST call. A subclass supplies success, failed and cancelled, and may
     * override error; the caller sets the flags and then calls init once. init sends the request,
     * keeps the parsed reply in jsonValue and any Throwable in failedThrowable, and calls the
     * callbacks on the main loop. Each instance serves one request.
     */
    private static abstract class HttpRequestHandler {
        /**
         * Set on the network thread just before success or error is posted, and read by subclasses
         * inside success. It stays null in failed and cancelled.
         */
        JsonValue jsonValue;
        /**
         * Set by the failure listener only; a cancellation leaves it null.
         */
        private Throwable failedThrowable;
        /**
         * The number shown by the default error dialog; it stays -1 when the caller never sets
         * one.
         */
        private int errorCodeReference = -1;
        /**
         * Set it before init. It decides whether the loading screen is shown and hidden, and
         * whether error replies and 500s reach the user.
         */
        private boolean isBackgroundProcess = false;
        /**
         * Read only when a reply arrives, so it can be changed up to that point.
         */
        private boolean keepLoadingScreen = false;

        HttpRequestHandler() {}

        /**
         * Sends one POST. url is the endpoint name under the API path, and params may be null for
         * an empty body. isAuthorizationRequired adds the token header.
         */
        void init(String url, Object[][] params, final boolean isAuthorizationRequired) {
            // While the connection is flagged lost, nothing is sent and no callback runs. A caller
            // waiting on success therefore never hears back, and the loading screen is not shown.
            if (isNetworkConnectionLost) return; // click OK to try again

            // Foreground requests show the loading screen before encoding.
            if (!isBackgroundProcess) {
                LoadingScreen.showOnScreen();
            }

            // paramsParsed starts empty, so a null params array sends an empty form body.
            String connector, encoded, paramsParsed = "";

            if (params != null) {
                try {
                    for (int i = 0; i < params.length; i++) {

                        // Only the first pair has no & in front of it.
                        if (i == 0) {
                            connector = ""; // first parameter - nothing before it
                        } else {
                            connector = "&"; // nth parameter - lead with &
                        }

                        encoded = "";

                        if (params[i][1] != null) {
                            encoded = URLEncoder.encode(params[i][1].toString(), "UTF-8");
                        }

                        if (encoded.equals("")) {
                            encoded = null; // sent as the literal "null"
                        }

                        paramsParsed += connector + params[i][0].toString() + "=" + encoded;
                    }
                } catch (UnsupportedEncodingException e) {
                    // This branch abandons the request after hiding a foreground loading screen.
                    if (!isBackgroundProcess) {
                        LoadingScreen.hideOnScreen();
                    }
                    Dialogs.showErrorDialog(Main.getCurrentStage(), "Something went wrong :(", e);

                    return;
                }
            }

            // The parameters go in a form body, so no credential shows in the URL
            Net.HttpRequest httpPost = new Net.HttpRequest(Net.HttpMethods.POST);
            // url must not start with a slash, because DOMAIN and the slash are added here.
            httpPost.setUrl(getProtocol() + DOMAIN + "/" + url);
            httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
            // The form-encoded string becomes the request body, matching the Content-Type set
            // above.
            httpPost.setContent(paramsParsed);

            if (isAuthorizationRequired) {
                // authorizationToken comes from the last successful loginUser.
                httpPost.setHeader("Authorization", authorizationToken);
            }

            // call POST request
            Gdx.net.sendHttpRequest(httpPost, new Net.HttpResponseListener() {
                @Override
                public void handleHttpResponse(Net.HttpResponse httpResponse) {
                    // Runs first for every reply, so a plain foreground request's loading screen
                    // disappears whatever the outcome. Kept and background screens are left to the
                    // branches below.
                    Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                        @Override
                        public void run() {
                            if (!isBackgroundProcess && !keepLoadingScreen) {
                                LoadingScreen.hideOnScreen();
                            }
                        }
                    });

                    // The body is read on the network thread before any branch runs.
                    String sHttpResponse = httpResponse.getResultAsString();

                    // A 500 reply is not parsed. For a foreground request, error receives the
                    // empty code and the generic server-error dialog follows; a background request
                    // drops the reply silently.
                    if (httpResponse.getStatus().getStatusCode() == 500) { // internal server error
                        Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                            @Override
                            public void run() {
                                if (!isBackgroundProcess) {
                                    if (keepLoadingScreen) {
                                        LoadingScreen.hideOnScreen();
                                    }
                                    error(""); // empty code shows no error dialog of its own
                                    Dialogs.showErrorDialog(Main.getCurrentStage(), "Internal Server Error.\nPlease try again in a few moments.");
                                }
                            }
                        });
                    } else {
                        // Every status other than 500 is parsed. A body that is not JSON, or that
                        // lacks error, makes the parser or getBoolean throw here, and no callback
                        // runs.
                        JsonReader jsonReader = new JsonReader();
                        jsonValue = jsonReader.parse(sHttpResponse);

                        if (!jsonValue.getBoolean("error")) { // response is not flagged as an error
                            Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                                @Override
                                public void run() {
                                    success();
                                }
                            });
                        } else {
                            // error_code is read with a getter that has no default, so it must be
                            // present whenever error is true.
                            String errorCode = jsonValue.getString("error_code");

                            // access_denied overrides everything, background requests included:
                            // the only way out of the dialog is to exit the app.
                            if (errorCode.equals("access_denied")) {
                                Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                                    @Override
                                    public void run() {
                                        Dialogs.showOKDialog(Main.getCurrentStage(), "Authorization failed", "Misato will exit.", new Dialogs.OKAdapter() {
                                            @Override
                                            public void ok() {
                                                Gdx.app.exit();
                                            }
                                        });
                                    }
                                });
                            } else {
                                // Other codes reach error only for foreground requests. A kept
                                // loading screen is hidden first so the dialog can be seen.
                                Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                                    @Override
                                    public void run() {
                                        if (!isBackgroundProcess) {
                                            if (keepLoadingScreen) {
                                                LoadingScreen.hideOnScreen();
                                            }
                                            error(errorCode);
                                        }
                                    }
                                });
                            }
                        }
                    }
                }

                @Override
                public void failed(final Throwable t) {
                    // Stored before the post, so getFailedThrowable already holds it when the
                    // subclass's failed runs on the main loop.
                    failedThrowable = t;

                    Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                        @Override
                        public void run() {
                            if (!isBackgroundProcess) {
                                LoadingScreen.hideOnScreen();
                            }

                            // Host-lookup and routing failures flag the connection as lost and
                            // open the reconnect dialog instead of calling failed. Handlers that
                            // resend from failed, such as updateVocab, therefore do not resend in
                            // this case.
                            if (t instanceof UnknownHostException || t instanceof NoRouteToHostException) {
                                isNetworkConnectionLost = true;

                                Dialogs.showOKDialog(Main.getCurrentStage(), "Network Connection Lost", "Make sure you're connected to the internet, then click 'OK'.", new Dialogs.OKAdapter() {
                                    @Override
                                    public void ok() {
                                        checkNetworkConnection(); // try auto-connecting again
                                    }
                                });
                            } else { // CRITICAL Error
                                HttpRequestHandler.this.failed(); // background requests too: a review result retries
                            }
                        }
                    });
                }

                @Override
                public void cancelled() {
                    Gdx.app.postRunnable(new Runnable() { // post to main LOOP, not outside LOOP!
                        @Override
                        public void run() {
                            if (!isBackgroundProcess) {
                                LoadingScreen.hideOnScreen();
                            }
                            // A cancellation always reaches the subclass, whether or not the
                            // request runs in the background.
                            HttpRequestHandler.this.cancelled();
                        }
                    });
                }
            });
        }

        /**
         * Runs on the main loop with jsonValue holding a reply whose error flag is false.
         */
        abstract void success();

        /**
         * Default for error replies: a generic dialog showing this request's reference number, for
         * example 7 for getProgression. The empty code from the 500 branch shows nothing, because
         * init shows its own dialog.
         */
        void error(String errorCode) {
            if (!errorCode.equals("")) { // if "", fail silently

                Dialogs.showErrorDialog(Main.getCurrentStage(),
                        "An error occurred.\nPlease try again in a few seconds.\n\nError code reference: " + errorCodeReference);
            }
        }

        /**
         * Runs on the main loop for transport failures other than host lookup or routing,
         * background requests included. getFailedThrowable holds the cause.
         */
        abstract void failed();

        /**
         * Runs on the main loop for every cancellation.
         */
        abstract void cancelled();

        /**
         * Every reference number passed in this class is used by only one call site, so a number a
         * user reports identifies the request.
         */
        void setErrorCodeReference(int id) {
            errorCodeReference = id;
        }

        /**
         * Call this before init, because init reads the flag immediately to decide about the
         * loading screen; the reply listener reads it again later.
         */
        void setIsBackgroundProcess(boolean isBackgroundProcess) {
            this.isBackgroundProcess = isBackgroundProcess;
        }

        /**
         * Keeps the loading screen after a good reply so that a following step can take it over.
         * init still hides it on failures, cancellations, 500s and error replies for foreground
         * requests.
         */
        void setKeepLoadingScreen(boolean keep) {
            keepLoadingScreen = keep;
        }

        /**
         * Null until a transport failure happens. Subclasses wrap it in an Exception for the error
         * dialog.
         */
        Throwable getFailedThrowable() {
            return failedThrowable;
        }
    }
}
