package com.misato.srs.widget;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** Job 53: romaji typed into a kana-mode field turns into kana, one key at a time. */
class KanaConverterTest {

    // The kana-mode TextField converts its whole text after every typed character.
    private static String typeKeys(String keys) {
        String text = "";
        for (char c : keys.toCharArray()) {
            text = KanaConverter.replaceWithKana(text + c);
        }
        return text;
    }

    @Test
    void lowercaseBecomesHiraganaAndUppercaseKatakana() {
        assertEquals("すし", typeKeys("sushi"));
        assertEquals("カタカナ", typeKeys("KATAKANA"));
    }

    @Test
    void doubledConsonantBecomesSmallTsu() {
        assertEquals("きって", typeKeys("kitte"));
        assertEquals("ロッテ", typeKeys("ROTTE"));
    }

    @Test
    void nBecomesNBeforeAConsonantOrWhenDoubled() {
        assertEquals("かんじ", typeKeys("kanji"));
        assertEquals("ほん", typeKeys("honn"));
        assertEquals("こんにちは", typeKeys("konnnichiha"));
        assertEquals("きんようび", typeKeys("kin'youbi"));
    }

    @Test
    void katakanaLongVowelAndMiddleDotStayInHiragana() {
        // a reading answer typed in hiragana is compared with the katakana word turned to hiragana
        StringBuilder word = new StringBuilder();
        for (char c : "コーヒー・パン".toCharArray()) word.append(KanaConverter.toHiragana(c));
        assertEquals("こーひー・ぱん", word.toString());
    }
}
