// A user account of the stand-in backend, kept in memory: login data, settings and SRS progress.
// Tests reach it through Backend.user(email) and may change its public fields (e.g. primeUntil).
package stub;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class User {
    /** Settings sent by update/settings and returned at login, with their defaults (the type is the one parsed). */
    static final Map<String, Object> SETTINGS = defaults(
            "study_hide_kana", false, "study_hide_sentence", false, "study_autoplay_audio", true,
            "study_auto_continue", false, "study_fullscreen", false, "review_rand_font", false,
            "review_hide_kana", false, "review_reveal_kana", true, "review_autoplay_audio", true,
            "review_autoplay_audio_sentence", false, "review_audio_at_start", false, "review_audio_at_end", true,
            "review_audio_on_wrong_answer", false, "review_lightning_mode", false, "review_hyperjump_mode", false,
            "review_auto_continue", false, "review_auto_expand", false, "review_fullscreen", false,
            "android_notifications", false, "review_audio_mode", 0, "study_placeholder", "*", "review_placeholder", "*");
    static final Map<String, Object> KEYBINDINGS = defaults(
            "confirm", -1, "igno", -1, "info", -1, "furigana", -1, "skip", -1,
            "vocab_audio", -1, "sentence_audio", -1, "font", -1, "archive", -1);
    static final Map<String, Object> HINTS = defaults(
            "show_hints", true, "settings", true, "add_synonym", true, "add_reading", true,
            "archive", true, "navigate_mobile", true, "practice", true);

    public String email, password;
    public final String apiKey;
    public final LocalDateTime created = LocalDateTime.now().withNano(0);
    /** Prime while this lies in the future; only test code sets it. */
    public LocalDateTime primeUntil = LocalDateTime.of(2000, 1, 1, 0, 0);

    public int studyMode;
    public boolean includeWK, includeKanaOnly, reviewEverything = true;
    public int studyLimit = 15, reviewMode = 3;
    /** Hours from UTC, or null for the server's own zone. */
    public Integer timezone;
    public final Map<String, Object> settings = new LinkedHashMap<>(SETTINGS);
    public final Map<String, Object> keybindings = new LinkedHashMap<>(KEYBINDINGS);
    public final Map<String, Object> hints = new LinkedHashMap<>(HINTS);

    public boolean vacationOn;
    public long vacationStart;
    public LocalDateTime vacationEnd;

    public int misatoTime, studyTime, reviewTime;
    public LocalDate lessonDay, streakDay;
    public int lessonsToday, streak, streakBest;

    /** Per vocab id (default and custom). */
    public final Map<Integer, Progress> progress = new HashMap<>();
    /** Vocab ids waiting as lessons, in order. */
    public final List<Integer> queue = new ArrayList<>();
    public final TreeSet<Integer> archived = new TreeSet<>();
    public final TreeMap<Integer, Vocab> custom = new TreeMap<>();
    public final Map<Integer, PracticeList> lists = new LinkedHashMap<>();

    /** SRS state of one item: index 0 = meaning, 1 = reading. Level 0 = not learned, 1..9 Rookie 1 .. Sensei. */
    public static class Progress {
        public final int[] level = new int[2], reviewed = new int[2], correct = new int[2];
        /** Epoch seconds. */
        public final long[] due = new long[2];
        public String synonyms, readings, notes;
    }

    public static class PracticeList {
        public final int id;
        public final String name;
        public final List<Integer> vocab = new ArrayList<>();

        PracticeList(int id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    User(String email, String password, String apiKey) {
        this.email = email;
        this.password = password;
        this.apiKey = apiKey;
    }

    public boolean isPrime() {
        return primeUntil.isAfter(LocalDateTime.now());
    }

    Progress progress(int id) {
        return progress.computeIfAbsent(id, k -> new Progress());
    }

    boolean learned(int id) {
        Progress p = progress.get(id);
        return p != null && (p.level[0] > 0 || p.level[1] > 0);
    }

    /** reset-account: everything learned goes, the login and the settings stay. */
    void reset() {
        progress.clear();
        queue.clear();
        archived.clear();
        custom.clear();
        lists.clear();
        studyMode = 0;
        reviewEverything = true;
        vacationOn = false;
        vacationEnd = null;
        misatoTime = studyTime = reviewTime = 0;
        lessonDay = streakDay = null;
        lessonsToday = streak = streakBest = 0;
    }

    private static Map<String, Object> defaults(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }
}
