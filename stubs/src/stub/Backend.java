// Stand-in for the flashcards.example backend, for running and testing the program locally.
// Answers the client's REST calls (/api/v1/...), /version, /system-notification, /knowledge-base,
// /audio_files/ and /font_files/ on the loopback interface only, from its own in-memory state.
// Billing, e-mail and support mail are stand-ins: nothing is paid or sent, mails are printed.
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Accounts, sessions, progress and custom words live only in this process's memory, so each start
 * begins with no accounts and a stop loses them all, unlike a hosted service that keeps accounts
 * across restarts. Every request is handled under one lock on this object, so calls run one at a
 * time. Every listed audio file name returns the same clip.
 */
public class Backend {
    static final int PAGE = 10, BATCH = 10, LESSONS = 5, FREE_CUSTOM_VOCAB = 10;
    static final long HOUR = 3600, DAY = 24 * HOUR;
    /** Time until the next review after reaching level 1..9. */
    static final long[] INTERVALS = {4 * HOUR, 8 * HOUR, DAY, 2 * DAY, 7 * DAY, 14 * DAY, 30 * DAY, 120 * DAY, 3650 * DAY};
    static final String[] STAGES = {"rookie1", "rookie2", "rookie3", "rookie4", "amateur1", "amateur2", "expert", "master", "sensei"};
    static final String[] BUCKETS = {"apprentice", "amateur", "expert", "master", "sensei"};
    static final Set<String> NO_AUTH = Set.of("support-request", "session", "register", "login", "forgot-password", "prime-get");
    static final String FONT_FILE = "VL-Gothic-Regular.ttf", FONT_PREVIEW = "VL-Gothic-Regular.png";
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static final Map<String, Object> KNOWLEDGE_BASE = map("updated", "2025-11-20", "groups", map(
            "Getting Started", map(
                    "What are lessons?", "Lessons introduce new words from your Study Mode: meaning, reading, an example sentence and audio. After a few lessons a short quiz follows and the words move to Rookie 1.",
                    "How does the daily limit work?", "You can take up to your daily limit of new lessons per day (5 to 50, set in Settings). The day starts at midnight in the timezone you chose."),
            "Reviews", map(
                    "When are my reviews due?", "A right answer moves a word up one level: Rookie 1-4, Amateur 1-2, Expert, Master and Sensei. The next review comes after 4 hours, 8 hours, 24 hours, 48 hours, 7 days, 14 days, 30 days, 120 days and, at Sensei, 10 years.",
                    "What is Endless practice?", "Endless practice quizzes words you have learned, picked by SRS stage. Your answers don't change their levels or your statistics."),
            "Account", map(
                    "I forgot my password.", "Use 'Forgot password?' on the login screen and we will send you a recovery e-mail.",
                    "Something doesn't work.", "Sorry about that! Please tell us what happened and we will look into it. [CONTACT]")));
    static final String PAYMENT_PAGE = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>Misato Prime</title></head>"
            + "<body><h1>Misato Prime</h1><p>This is a local stand-in server: no payment can be made here, and nothing has been charged.</p></body></html>";

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final List<Vocab> words;
    private final Map<Integer, Vocab> wordsById = new HashMap<>();
    private final Set<String> audioNames = new HashSet<>(List.of("btfly.mp3", "brvht.mp3", "bgstdrmr.mp3", "fr.mp3"));
    private final byte[] clip, font, preview;
    /** By lower-case e-mail. */
    private final Map<String, User> users = new LinkedHashMap<>();
    /** By Authorization header (api_key + device_token). */
    private final Map<String, User> sessions = new HashMap<>();
    private int nextCustomId = 10000, nextListId = 2;
    /** The URL query of the last request to each path ("null" for none), for tests. */
    public final Map<String, String> queries = new ConcurrentHashMap<>();

    private String version = "1.4.9", noticeTitle, noticeMessage;
    private boolean forcedUpdate, killSwitch, aks, accks, srks, sale;

    /** An error answer: {"error":true,"error_code":code}. */
    static class Fail extends RuntimeException {
        Fail(String code) {
            super(code, null, false, false);
        }
    }

    record Reply(int status, String type, byte[] body) {
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        List<String> options = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port")) port = Integer.parseInt(args[++i]);
            else options.add(args[i]);
        }
        start(port, options.toArray(new String[0]));
    }

    /**
     * Starts a server on 127.0.0.1 (port 0 = any free port, see port()). Options: --version X.Y.Z,
     * --forced-update, --notice "title|message", --kill-switch, --aks, --accks, --srks, --sale.
     */
    public static Backend start(int port, String... options) throws IOException {
        Backend backend = new Backend(port, options);
        backend.server.start();
        System.out.println("Backend listening on http://localhost:" + backend.port());
        return backend;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The account with this e-mail, or null. Test code may change its public fields. */
    public synchronized User user(String email) {
        return users.get(email == null ? "" : email.trim().toLowerCase());
    }

    private Backend(int port, String... options) throws IOException {
        for (int i = 0; i < options.length; i++) {
            switch (options[i]) {
                case "--version" -> version = options[++i];
                case "--forced-update" -> forcedUpdate = true;
                case "--notice" -> {
                    String[] notice = options[++i].split("\\|", 2);
                    noticeTitle = notice[0];
                    noticeMessage = notice.length > 1 ? notice[1] : "";
                }
                case "--kill-switch" -> killSwitch = true;
                case "--aks" -> aks = true;
                case "--accks" -> accks = true;
                case "--srks" -> srks = true;
                case "--sale" -> sale = true;
                default -> throw new IllegalArgumentException("Unknown option: " + options[i]);
            }
        }
        words = Vocab.load("stub/vocab.tsv");
        for (Vocab v : words) {
            wordsById.put(v.id, v);
            if (v.vocabAudio != null) audioNames.add(v.vocabAudio);
            if (v.sentenceAudio != null) audioNames.add(v.sentenceAudio);
        }
        clip = resource("stub/clip.mp3");
        font = resource("fonts/" + FONT_FILE);
        preview = preview(font);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(pool);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            String path = exchange.getRequestURI().getPath();
            queries.put(path, String.valueOf(exchange.getRequestURI().getRawQuery()));
            Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
            q.putAll(query(new String(exchange.getRequestBody().readAllBytes(), UTF_8))); // the client's POST form body
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            synchronized (this) {
                reply = route(path, q, auth);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", ("Internal error: " + e).getBytes(UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type());
        exchange.sendResponseHeaders(reply.status(), reply.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private Reply route(String path, Map<String, String> q, String auth) {
        if (path.startsWith("/api/v1/")) {
            String endpoint = path.substring("/api/v1/".length());
            if (endpoint.equals("prime-init") || endpoint.equals("donate")) {
                return new Reply(200, "text/html; charset=utf-8", PAYMENT_PAGE.getBytes(UTF_8));
            }
            Map<String, Object> answer = map("error", false);
            try {
                User u = sessions.get(auth);
                if (u == null && !NO_AUTH.contains(endpoint)) throw new Fail("access_denied");
                answer.putAll(api(endpoint, q, u));
            } catch (Fail f) {
                answer = map("error", true, "error_code", f.getMessage());
            }
            return json(answer);
        }
        switch (path) {
            case "/version":
                return json(map("version", version, "changelog", "Version " + version + "\n- Smoother review sessions\n- Fixes in the lesson queue", "forced_update", forcedUpdate));
            case "/system-notification":
                boolean active = noticeTitle != null || killSwitch;
                Map<String, Object> n = map("aks", aks, "accks", accks, "srks", srks, "active", active);
                if (active) {
                    n.put("title", noticeTitle != null ? noticeTitle : "Maintenance");
                    n.put("message", noticeMessage != null ? noticeMessage : "The service is down for maintenance. Please try again later.");
                    n.put("kill_switch", killSwitch);
                }
                return json(n);
            case "/knowledge-base":
                return json(KNOWLEDGE_BASE);
            case "/font_files/metadata":
                return json(map("fonts", List.of(map("name", "VL Gothic", "filename", FONT_FILE, "size", font.length))));
            case "/font_files/" + FONT_FILE:
                return new Reply(200, "font/ttf", font);
            case "/font_files/" + FONT_PREVIEW:
                return new Reply(200, "image/png", preview);
        }
        if (path.startsWith("/audio_files/") && audioNames.contains(path.substring("/audio_files/".length()))) {
            return new Reply(200, "audio/mpeg", clip);
        }
        return new Reply(404, "text/plain", "Not found".getBytes(UTF_8));
    }

    // ---- /api/v1 ----

    private Map<String, Object> api(String endpoint, Map<String, String> q, User u) {
        long now = System.currentTimeMillis() / 1000;
        switch (endpoint) {
            case "register": {
                if (accks) throw new Fail("account_creation_disabled");
                String email = q.get("email");
                checkNewEmail(email);
                users.put(email.trim().toLowerCase(), new User(email.trim(), q.get("password"), token(16)));
                return map();
            }
            case "login":
                return login(q);
            case "session": {
                User s = user(q.get("email"));
                if (s == null || !sessions.containsValue(s)) throw new Fail("session_expired");
                return map();
            }
            case "forgot-password": {
                User s = user(q.get("email"));
                if (s == null) throw new Fail("no_such_email");
                System.out.println("[mail to " + s.email + "] Password recovery: a link to choose a new password would be sent here.");
                return map();
            }
            case "support-request":
                if (srks) throw new Fail("support_requests_disabled");
                System.out.println("[support request] from " + q.get("user") + " <" + q.get("email") + ">, subject: "
                        + q.get("subject") + "\n" + q.get("message"));
                return map();
            case "prime-get":
                return map("prime_details", primeDetails());
            case "prime-check":
                return map("prime_status", map("is_prime", u.isPrime() ? 1 : 0, "prime_until", u.primeUntil.format(TIME)));
            case "update/email": {
                String email = q.get("new");
                checkNewEmail(email);
                users.remove(u.email.toLowerCase());
                u.email = email.trim();
                users.put(u.email.toLowerCase(), u);
                return map();
            }
            case "update/password":
                u.password = q.get("new");
                return map();
            case "reset-account":
                u.reset();
                return map();
            case "delete-account":
                users.remove(u.email.toLowerCase());
                sessions.values().removeIf(s -> s == u);
                return map();
            case "reset-mode":
                u.studyMode = 0;
                return map();
            case "update/study-mode":
                u.studyMode = i(q, "status");
                u.includeWK = b(q, "include_wk");
                u.includeKanaOnly = b(q, "include_kana_only");
                u.reviewEverything = b(q, "review_everything");
                return map();
            case "lessons-unlock":
                return unlockLessons(u, q);
            case "lessons-get": {
                List<Vocab> lessons = lessonQueue(u);
                lessons = lessons.subList(0, Math.min(lessons.size(), Math.min(LESSONS, limitLeft(u))));
                if (lessons.isEmpty()) throw new Fail("no_lessons");
                return map("lessons", rows(u, lessons));
            }
            case "reviews-get":
                return reviews(u, q, now);
            case "reviews-update":
                return updateVocab(u, q, now);
            case "progression":
                return progression(u, now);
            case "progression-details":
                return progressionDetails(u);
            case "update/time":
                u.misatoTime += i(q, "misato_time");
                u.studyTime += i(q, "study_time");
                u.reviewTime += i(q, "review_time");
                return map();
            case "update/settings":
                store(u.settings, User.SETTINGS, q);
                return map();
            case "update/keybindings":
                store(u.keybindings, User.KEYBINDINGS, q);
                return map();
            case "update/hints":
                store(u.hints, User.HINTS, q);
                return map();
            case "update/study-limit":
                u.studyLimit = Math.max(5, Math.min(50, i(q, "new")));
                u.timezone = q.get("timezone") == null ? null : Integer.valueOf(q.get("timezone"));
                return map();
            case "update/review-mode":
                u.reviewMode = i(q, "id");
                return map();
            case "update/vacation-mode":
                if (b(q, "activated") && !u.vacationOn) {
                    u.vacationOn = true;
                    u.vacationStart = now;
                } else if (!b(q, "activated") && u.vacationOn) {
                    for (User.Progress p : u.progress.values()) {
                        for (int d = 0; d < 2; d++) if (p.level[d] > 0) p.due[d] += now - u.vacationStart;
                    }
                    u.vacationOn = false;
                    u.vacationEnd = LocalDateTime.now().withNano(0);
                }
                return map("vacation_mode", map("vacation_on", u.vacationOn ? 1 : 0, "vacation_end", format(u.vacationEnd)));
            case "unlocked-get":
                return page(u, "unlocked", filter(words, v -> u.learned(v.id) && !u.archived.contains(v.id)), q);
            case "custom-get":
                return page(u, "custom", new ArrayList<>(u.custom.values()), q);
            case "archived-get":
                return page(u, "archived", vocabs(u, u.archived), q);
            case "vocab-list": {
                String meaning = q.get("keyword_meaning"), reading = q.get("keyword_reading");
                return page(u, "vocab", filter(words, v ->
                        meaning != null && (contains(v.meaning, meaning) || contains(v.altMeanings, meaning))
                                || reading != null && (contains(v.kana, reading) || contains(v.altReadings, reading) || contains(v.vocab, reading))), q);
            }
            case "practice-get":
                return page(u, "practice", vocabs(u, list(u, i(q, "list_id")).vocab), q);
            case "vocab-get":
                return map("vocab", row(u, vocab(u, i(q, "id"))));
            case "custom-add":
                return addCustomVocab(u, q, now);
            case "custom-delete": {
                int id = i(q, "id");
                if (u.custom.remove(id) == null) throw new Fail("no_such_vocab");
                u.progress.remove(id);
                u.archived.remove(id);
                for (User.PracticeList l : u.lists.values()) l.vocab.remove((Integer) id);
                return map();
            }
            case "archive": {
                int id = vocab(u, i(q, "vocab_id")).id;
                if (b(q, "archive")) u.archived.add(id);
                else u.archived.remove(id);
                return map();
            }
            case "unlock-single": {
                Vocab v = vocab(u, i(q, "vocab_id"));
                if (v.isCustom() || u.learned(v.id)) throw new Fail("already_unlocked");
                u.queue.remove((Integer) v.id);
                u.queue.add(0, v.id);
                return map();
            }
            case "practice-list": {
                int id = i(q, "vocab_id");
                List<Object> lists = new ArrayList<>(), parents = new ArrayList<>();
                for (User.PracticeList l : u.lists.values()) {
                    lists.add(map("id", l.id, "count", l.vocab.size(), "name", l.name));
                    if (l.vocab.contains(id)) parents.add(map("id", l.id, "name", l.name));
                }
                Map<String, Object> answer = map("practice_lists", lists);
                if (id != -1) answer.put("parent_lists", parents);
                return answer;
            }
            case "practice-create": {
                String name = q.get("name");
                User.PracticeList found = null;
                for (User.PracticeList l : u.lists.values()) if (l.name.equals(name)) found = l;
                if (b(q, "delete")) {
                    if (found == null) throw new Fail("no_such_list");
                    u.lists.remove(found.id);
                } else {
                    if (name == null) throw new Fail("invalid_name");
                    if (found != null) throw new Fail("list_exists");
                    int id = nextListId++;
                    if (id == 10) id = nextListId++; // the client treats list 10 as locked
                    u.lists.put(id, new User.PracticeList(id, name));
                }
                return map();
            }
            case "practice-add": {
                Integer id = vocab(u, i(q, "vocab_id")).id;
                for (String listId : String.valueOf(q.get("list_id")).split(";")) {
                    if (listId.isBlank() || listId.equals("null")) continue;
                    User.PracticeList l = list(u, Integer.parseInt(listId.trim()));
                    if (b(q, "remove")) l.vocab.remove(id);
                    else if (!l.vocab.contains(id)) l.vocab.add(id);
                }
                return map();
            }
            default:
                throw new Fail("unknown_endpoint");
        }
    }

    private Map<String, Object> login(Map<String, String> q) {
        User u = user(q.get("email"));
        if (u == null || !u.password.equals(q.get("password"))) throw new Fail("incorrect_credentials");
        String deviceToken = token(8);
        sessions.put(u.apiKey + deviceToken, u);
        Map<String, Object> settings = new LinkedHashMap<>(u.settings);
        settings.put("timezone", u.timezone);
        settings.put("study_limit", u.studyLimit);
        settings.put("study_limit_left", limitLeft(u));
        settings.put("review_mode", u.reviewMode);
        return map("user_data", map("api_key", u.apiKey, "device_token", deviceToken, "created", format(u.created),
                        "vacation_end", format(u.vacationEnd), "prime_until", format(u.primeUntil), "study_mode", u.studyMode,
                        "study_streak_current", currentStreak(u), "study_streak_best", u.streakBest,
                        "study_mode_include_wk", u.includeWK, "study_mode_include_kana_only", u.includeKanaOnly,
                        "vacation_on", u.vacationOn ? 1 : 0, "is_prime", u.isPrime() ? 1 : 0),
                "user_settings", settings, "user_keybindings", u.keybindings, "user_hints", u.hints,
                "times", map("misato_time", u.misatoTime), "custom", map("amount_total", u.custom.size()),
                "prime_details", primeDetails());
    }

    /** Rebuilds the lesson queue from the study mode the flags describe, in data order (N5 first). */
    private Map<String, Object> unlockLessons(User u, Map<String, String> q) {
        int mode = b(q, "10k") ? 1 : b(q, "wk") ? 2 : b(q, "kana_only") ? 100 : 0;
        int[] jlptCodes = {48, 24, 12, 6, 3};
        for (int n = 1; n <= 5; n++) if (b(q, "jlpt" + n)) mode += jlptCodes[n - 1];
        u.studyMode = mode;
        u.includeWK = b(q, "include_wk");
        u.includeKanaOnly = b(q, "include_kana_only");
        u.queue.clear();
        for (Vocab v : words) {
            if (inStudyMode(u, v) && !u.learned(v.id) && !u.archived.contains(v.id)) u.queue.add(v.id);
        }
        return map();
    }

    /**
     * mode_id 1 meaning, 2 reading, 3 both (-1: the user's review mode). practice_id -1 due reviews,
     * 0 Endless (by the SRS stage flags), 1 practice-only custom vocab, else a practice list.
     */
    private Map<String, Object> reviews(User u, Map<String, String> q, long now) {
        int practice = i(q, "practice_id"), mode = i(q, "mode_id");
        if (mode == -1) mode = u.reviewMode;
        List<Vocab> candidates = practice > 1 ? vocabs(u, list(u, practice).vocab) : allVocab(u);
        Collections.shuffle(candidates);
        List<List<Object>> out = List.of(new ArrayList<>(), new ArrayList<>());
        for (Vocab v : candidates) {
            if (u.archived.contains(v.id)) continue;
            User.Progress p = u.progress.getOrDefault(v.id, new User.Progress());
            for (int d = 0; d < 2; d++) {
                if ((mode & (d + 1)) == 0) continue;
                int level = p.level[d];
                boolean take = switch (practice) {
                    case -1 -> level > 0 && p.due[d] <= now && inRegularReviews(u, v);
                    case 0 -> level > 0 && b(q, STAGES[level - 1]);
                    case 1 -> v.isCustom() && level == 9;
                    default -> true;
                };
                if (take && (practice > 0 || out.get(d).size() < BATCH)) out.get(d).add(row(u, v));
            }
        }
        return map("no_reviews_meaning", out.get(0).size(), "no_reviews_reading", out.get(1).size(),
                "reviews_meaning", out.get(0), "reviews_reading", out.get(1));
    }

    /** New levels (-1 = unchanged), notes etc. overwritten; lesson_mode moves a lesson item to level 1. */
    private Map<String, Object> updateVocab(User u, Map<String, String> q, long now) {
        int id = vocab(u, i(q, "vocab_id")).id;
        User.Progress p = u.progress(id);
        p.synonyms = q.get("synonyms");
        p.readings = q.get("readings");
        p.notes = q.get("notes");
        if (b(q, "lesson_mode")) {
            if (u.queue.remove((Integer) id) || !u.learned(id)) countLesson(u);
            for (int d = 0; d < 2; d++) if (p.level[d] == 0) setLevel(p, d, 1, now);
            studied(u);
        } else {
            int[] levels = {i(q, "streak_meaning"), i(q, "streak_reading")};
            for (int d = 0; d < 2; d++) {
                if (levels[d] == -1) continue;
                int level = Math.max(1, Math.min(9, levels[d]));
                p.reviewed[d]++;
                if (level > p.level[d] || level == 9 && p.level[d] == 9) p.correct[d]++;
                setLevel(p, d, level, now);
                studied(u);
            }
        }
        return map();
    }

    private Map<String, Object> progression(User u, long now) {
        int[] due = new int[2];
        Long[] next = new Long[2];
        int[][] buckets = new int[2][5];
        for (Vocab v : allVocab(u)) {
            User.Progress p = u.progress.get(v.id);
            if (p == null || u.archived.contains(v.id)) continue;
            for (int d = 0; d < 2; d++) {
                int level = p.level[d];
                if (level == 0) continue;
                buckets[d][level <= 4 ? 0 : level <= 6 ? 1 : level - 5]++;
                if (!inRegularReviews(u, v)) continue;
                if (p.due[d] <= now) due[d]++;
                else if (next[d] == null || p.due[d] - now < next[d]) next[d] = p.due[d] - now;
            }
        }
        Map<String, Object> data = map("lessons", lessonQueue(u).size(), "reviews_meaning", due[0], "reviews_reading", due[1]);
        for (int s = 0; s < 5; s++) {
            data.put(BUCKETS[s] + "_meaning", buckets[0][s]);
            data.put(BUCKETS[s] + "_reading", buckets[1][s]);
        }
        return map("next_due", map("due_meaning", next[0], "due_reading", next[1]),
                "study_limit_left", limitLeft(u), "progression_data", data);
    }

    private Map<String, Object> progressionDetails(User u) {
        int reviewed = 0, correct = 0, learned = 0, learnable = 0;
        for (User.Progress p : u.progress.values()) {
            reviewed += p.reviewed[0] + p.reviewed[1];
            correct += p.correct[0] + p.correct[1];
        }
        for (Vocab v : words) {
            if (!inStudyMode(u, v)) continue;
            learnable++;
            if (u.learned(v.id)) learned++;
        }
        ZonedDateTime t = ZonedDateTime.now(zone(u));
        long untilReset = Duration.between(t, t.toLocalDate().plusDays(1).atStartOfDay(zone(u))).getSeconds();
        return map("progression_details", map("reviewed", reviewed, "correct", correct, "learned", learned, "learnable", Math.max(1, learnable)),
                "times", map("sec_until_reset", untilReset, "misato_time", u.misatoTime, "study_time", u.studyTime, "review_time", u.reviewTime));
    }

    /** id -1 adds a word (free users keep at most 10); streak 1..9 sets both levels (9 = practice only), -1 keeps them. */
    private Map<String, Object> addCustomVocab(User u, Map<String, String> q, long now) {
        int id = i(q, "id"), streak = i(q, "streak");
        Vocab v;
        if (id == -1) {
            if (!u.isPrime() && u.custom.size() >= FREE_CUSTOM_VOCAB) throw new Fail("custom_vocab_limit");
            v = new Vocab(nextCustomId++);
            u.custom.put(v.id, v);
            if (streak == -1) streak = 1;
        } else if ((v = u.custom.get(id)) == null) {
            throw new Fail("no_such_vocab");
        }
        v.vocab = q.get("vocab");
        v.kana = q.get("kana");
        v.meaning = q.get("meaning");
        v.sentence = q.get("sentence");
        v.sentenceMeaning = q.get("sentence_meaning");
        v.pos = q.get("pos");
        User.Progress p = u.progress(v.id);
        p.synonyms = q.get("synonyms");
        p.readings = q.get("readings");
        p.notes = q.get("notes");
        if (streak != -1) {
            for (int d = 0; d < 2; d++) setLevel(p, d, Math.max(1, Math.min(9, streak)), now);
        }
        return id == -1 ? map("vocab_id", v.id) : map();
    }

    private Map<String, Object> primeDetails() {
        return map("subscription_price", 499, "subscription_discounted", sale ? 399 : 499, "subscription_interval", 12,
                "lifetime_price", 4999, "lifetime_discounted", sale ? 3999 : 4999,
                "message", sale ? "Prime is 20% off for a short time!" : "",
                "expires", format(LocalDateTime.now().withNano(0).plusDays(sale ? 14 : 0)));
    }

    // ---- SRS and account helpers ----

    private static void setLevel(User.Progress p, int direction, int level, long now) {
        p.level[direction] = level;
        p.due[direction] = now + INTERVALS[level - 1];
    }

    /** Whether a default word belongs to the user's study mode (codes: 1 10k, 2 WaniKani, 100 kana-only, else JLPT sums). */
    private static boolean inStudyMode(User u, Vocab v) {
        int mode = u.studyMode;
        if (v.isCustom() || mode == 0) return false;
        if (mode == 100) return v.kanaOnly;
        if (v.kanaOnly && !u.includeKanaOnly) return false;
        if (mode == 2) return !v.wk; // WaniKani mode skips the words WaniKani already teaches
        if (v.wk && !u.includeWK) return false;
        if (mode == 1) return true;
        return mode % 3 == 0 && v.jlpt >= 1 && v.jlpt <= 5 && ((mode / 3) >> (5 - v.jlpt) & 1) == 1;
    }

    /** Custom words always; default words outside the study mode only if the user chose to review everything. */
    private static boolean inRegularReviews(User u, Vocab v) {
        return u.reviewEverything || v.isCustom() || inStudyMode(u, v);
    }

    private List<Vocab> lessonQueue(User u) {
        List<Vocab> lessons = new ArrayList<>();
        for (int id : u.queue) if (!u.archived.contains(id) && !u.learned(id)) lessons.add(wordsById.get(id));
        return lessons;
    }

    private static ZoneId zone(User u) {
        return u.timezone == null ? ZoneId.systemDefault() : ZoneOffset.ofHours(u.timezone);
    }

    private static int limitLeft(User u) {
        return LocalDate.now(zone(u)).equals(u.lessonDay) ? Math.max(0, u.studyLimit - u.lessonsToday) : u.studyLimit;
    }

    private static void countLesson(User u) {
        LocalDate today = LocalDate.now(zone(u));
        if (!today.equals(u.lessonDay)) {
            u.lessonDay = today;
            u.lessonsToday = 0;
        }
        u.lessonsToday++;
    }

    /** Keeps the study streak: days in a row with lessons or reviews. */
    private static void studied(User u) {
        LocalDate today = LocalDate.now(zone(u));
        if (today.equals(u.streakDay)) return;
        u.streak = today.minusDays(1).equals(u.streakDay) ? u.streak + 1 : 1;
        u.streakDay = today;
        u.streakBest = Math.max(u.streakBest, u.streak);
    }

    private static int currentStreak(User u) {
        LocalDate today = LocalDate.now(zone(u));
        return today.equals(u.streakDay) || today.minusDays(1).equals(u.streakDay) ? u.streak : 0;
    }

    private void checkNewEmail(String email) {
        if (email == null || !email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Fail("invalid_email");
        if (user(email) != null) throw new Fail("user_already_exists");
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02x", x));
        return sb.toString();
    }

    // ---- vocabulary lists ----

    private List<Vocab> allVocab(User u) {
        List<Vocab> all = new ArrayList<>(words);
        all.addAll(u.custom.values());
        return all;
    }

    private Vocab find(User u, int id) {
        return id >= 10000 ? u.custom.get(id) : wordsById.get(id);
    }

    private Vocab vocab(User u, int id) {
        Vocab v = find(u, id);
        if (v == null) throw new Fail("no_such_vocab");
        return v;
    }

    private List<Vocab> vocabs(User u, Collection<Integer> ids) {
        List<Vocab> list = new ArrayList<>();
        for (int id : ids) if (find(u, id) != null) list.add(find(u, id));
        return list;
    }

    private static List<Vocab> filter(List<Vocab> list, Predicate<Vocab> keep) {
        List<Vocab> out = new ArrayList<>();
        for (Vocab v : list) if (keep.test(v)) out.add(v);
        return out;
    }

    private static boolean contains(String text, String keyword) {
        return text != null && text.toLowerCase().contains(keyword.toLowerCase());
    }

    private static User.PracticeList list(User u, int id) {
        User.PracticeList l = u.lists.get(id);
        if (l == null) throw new Fail("no_such_list");
        return l;
    }

    /** 10 a page, pages from 1: {NAME_data:{amount_total}, NAME_vocab:[rows]} ("vocab" for the search). */
    private Map<String, Object> page(User u, String name, List<Vocab> all, Map<String, String> q) {
        int from = Math.min(all.size(), Math.max(0, (i(q, "page") - 1) * PAGE));
        List<Vocab> shown = all.subList(from, Math.min(all.size(), from + PAGE));
        return map(name + "_data", map("amount_total", all.size()), name.equals("vocab") ? "vocab" : name + "_vocab", rows(u, shown));
    }

    private List<Object> rows(User u, List<Vocab> list) {
        List<Object> rows = new ArrayList<>();
        for (Vocab v : list) rows.add(row(u, v));
        return rows;
    }

    /** Every key any vocab answer needs (lessons, reviews, browse rows, vocab-get). */
    private Map<String, Object> row(User u, Vocab v) {
        User.Progress p = u.progress.getOrDefault(v.id, new User.Progress());
        return map("id", v.id, "vocab", v.vocab, "vocab_kana", v.kana, "meaning", v.meaning,
                "alt_meanings", v.altMeanings, "alt_readings", v.altReadings, "sentence", v.sentence,
                "sentence_meaning", v.sentenceMeaning, "examples", v.examples, "pos", v.pos, "jlpt_level", v.jlpt,
                "vocab_audio", v.vocabAudio, "sentence_audio", v.sentenceAudio,
                "synonyms", p.synonyms, "readings", p.readings, "notes", p.notes,
                "streak_meaning", p.level[0], "reviewed_meaning", p.reviewed[0], "correct_meaning", p.correct[0],
                "streak_reading", p.level[1], "reviewed_reading", p.reviewed[1], "correct_reading", p.correct[1]);
    }

    // ---- small utilities ----

    /** Stores the given parameters, parsed as the type of their default value ("null" = null). */
    private static void store(Map<String, Object> target, Map<String, Object> defaults, Map<String, String> q) {
        defaults.forEach((key, value) -> {
            if (!q.containsKey(key)) return;
            String s = q.get(key);
            target.put(key, value instanceof Boolean ? (Object) "true".equals(s) : value instanceof Integer ? (Object) Integer.valueOf(s) : s);
        });
    }

    /** Query or form parameters, URL-decoded; the client sends empty values as the text "null", kept here as null. */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null || raw.isEmpty()) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8);
            q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8), value.isEmpty() || value.equals("null") ? null : value);
        }
        return q;
    }

    private static int i(Map<String, String> q, String key) {
        String s = q.get(key);
        return s == null ? -1 : Integer.parseInt(s.trim());
    }

    private static boolean b(Map<String, String> q, String key) {
        return "true".equals(q.get(key));
    }

    private static String format(LocalDateTime time) {
        return time == null ? null : time.format(TIME);
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }

    private static Reply json(Object value) {
        StringBuilder sb = new StringBuilder();
        writeJson(sb, value);
        return new Reply(200, "application/json; charset=utf-8", sb.toString().getBytes(UTF_8));
    }

    /** Maps, collections, numbers, booleans, null and strings (non-ASCII as \\u escapes). */
    private static void writeJson(StringBuilder sb, Object o) {
        if (o instanceof Map<?, ?> m) {
            sb.append('{');
            int n = 0;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (n++ > 0) sb.append(',');
                writeJson(sb, e.getKey());
                sb.append(':');
                writeJson(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof Collection<?> c) {
            sb.append('[');
            int n = 0;
            for (Object x : c) {
                if (n++ > 0) sb.append(',');
                writeJson(sb, x);
            }
            sb.append(']');
        } else if (o == null || o instanceof Number || o instanceof Boolean) {
            sb.append(o);
        } else {
            sb.append('"');
            for (char c : o.toString().toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c == '\n') sb.append("\\n");
                else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = Backend.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) throw new IOException("Missing resource on the classpath: " + name);
            return in.readAllBytes();
        }
    }

    /** The preview image of the downloadable font: a line of sample text drawn with it. */
    private static byte[] preview(byte[] ttf) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage image = new BufferedImage(640, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        try {
            g.setFont(Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(ttf)).deriveFont(44f));
        } catch (FontFormatException e) {
            throw new IOException(e);
        }
        g.setColor(Color.BLACK);
        g.drawString("VL Gothic あいう 日本語", 20, 76);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
