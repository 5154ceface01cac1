// One word of the stand-in backend: a line of stubs/resources/stub/vocab.tsv, or a user's custom word.
package stub;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Vocab {
    public final int id;
    public String vocab, kana, meaning, altMeanings, altReadings, sentence, sentenceMeaning, examples, pos;
    public String vocabAudio, sentenceAudio;
    public int jlpt;
    public boolean wk, kanaOnly;

    public Vocab(int id) {
        this.id = id;
    }

    public boolean isCustom() {
        return id >= 10000;
    }

    /** Reads the tab-separated data file from the classpath; lines starting with # are comments. */
    static List<Vocab> load(String resource) throws IOException {
        List<Vocab> list = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                Vocab.class.getClassLoader().getResourceAsStream(resource), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (line.isBlank() || line.startsWith("#")) continue;
                String[] c = line.split("\t", -1);
                for (int i = 0; i < c.length; i++) if (c[i].isEmpty()) c[i] = null;
                Vocab v = new Vocab(Integer.parseInt(c[0]));
                v.vocab = c[1];
                v.kana = c[2];
                v.meaning = c[3];
                v.altMeanings = c[4];
                v.altReadings = c[5];
                v.sentence = c[6];
                v.sentenceMeaning = c[7];
                v.examples = c[8];
                v.pos = c[9];
                v.jlpt = Integer.parseInt(c[10]);
                v.wk = c[11].equals("1");
                v.kanaOnly = c[12].equals("1");
                v.vocabAudio = c[13];
                v.sentenceAudio = c[14];
                list.add(v);
            }
        }
        return list;
    }
}
