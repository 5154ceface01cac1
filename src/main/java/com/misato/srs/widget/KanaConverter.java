/*
 * Classifies characters and strings as hiragana or katakana by Unicode range, maps katakana to
 * hiragana one char at a time, and turns typed romaji into kana. The TextField overload reads the
 * field's text and cursor, runs the String overload, writes the text back and moves the cursor by
 * the change in length. The String overload first looks only at the last two characters for a
 * doubled consonant or a closing n. It then runs a fixed, ordered chain of String.replace calls:
 * punctuation, then lowercase romaji to hiragana, then uppercase romaji to katakana. The class
 * holds no fields, so its methods can be called in any order.
 */
package com.misato.srs.widget;

public class KanaConverter {

	// Check if character is hiragana
	public static boolean isHiragana(char c) {
		// Inclusive bounds on the char value; Latin letters, kanji and the long vowel mark ー
		// (U+30FC) all fall outside and return false.
		return c >= '\u3041' && c <= '\u309e';
	}

	// Check if character is katakana
	public static boolean isKatakana(char c) {
		// True when the char falls in either of the two katakana ranges checked below; hiragana
		// returns false.
		return isHalfWidthKatakana(c) || isFullWidthKatakana(c);
	}

	// Check if a String is a kana word (either hiragana or katakana)
	public static boolean isKanaWord(String word) {
		// The whole word must be in one script. らーめん mixes hiragana with the katakana ー, so each
		// per-char check fails somewhere and the result is false. An empty string returns true,
		// since both loops run zero times.
		return isHiraganaWord(word) || isKatakanaWord(word);
	}

	// Check if character is half-width katakana
	private static boolean isHalfWidthKatakana(char c) {
		// Inclusive range starting at half-width ｦ; the half-width voiced marks just above it
		// (U+FF9E, U+FF9F) are excluded.
		return c >= '\uff66' && c <= '\uff9d';
	}

	// Check if character is full-width (or conventional) katakana
	private static boolean isFullWidthKatakana(char c) {
		// Inclusive range that also takes in ・, ー and the iteration marks ヽ and ヾ at its top end,
		// so a word written with ー still counts as katakana.
		return c >= '\u30a1' && c <= '\u30fe';
	}

	// Check if a String contains only hiragana
	private static boolean isHiraganaWord(String word) {
		// A null word throws NullPointerException at word.length(); an empty one skips the loop
		// and returns true.
		for (int i = 0; i < word.length(); i++) {
			// Stops at the first char outside the hiragana range.
			if (!isHiragana(word.charAt(i)))
				return false;
		}
		return true;
	}

	// Check if a String contains only katakana
	private static boolean isKatakanaWord(String word) {
		// Same scan as the hiragana one, but each char may come from either katakana range, so a
		// word mixing half-width and full-width katakana still returns true.
		for (int i = 0; i < word.length(); i++) {
			if (!isKatakana(word.charAt(i)))
				return false;
		}
		return true;
	}

	// Convert character to hiragana if it is katakana
	public static char toHiragana(char c) {
		// ヷ to ヺ, ・ and ー have no hiragana 0x60 below them and come back unchanged
		if (isFullWidthKatakana(c) && (c < '\u30f7' || c > '\u30fc')) {
			// Full-width katakana sit in the same order as hiragana, one block higher, so one
			// subtraction maps them: カ U+30AB minus 0x60 is か U+304B, and ヴ U+30F4 becomes ゔ
			// U+3094.
			return (char) (c - 0x60); // 0x60 = '\u30a1' - '\u3041'
		}
		// The offset from ｦ indexes the lookup string, whose 56 chars cover U+FF66 to U+FF9D: ｱ
		// U+FF71 gives index 11, which is あ. The voiced marks ﾞ and ﾟ lie outside the range and
		// fall through unchanged, so ｶﾞ becomes か followed by an unchanged ﾞ.
		if (isHalfWidthKatakana(c)) {
			// Half-width katakana run in their own order, ｦ first, and the long vowel mark stays one
			return "をぁぃぅぇぉゃゅょっーあいうえおかきくけこさしすせそたちつてとなにぬねのはひふへほまみむめもやゆよらりるれろわん".charAt(c - '\uff66');
		}
		// Hiragana, punctuation and any other char come back as they were.
		return c;
	}

	// Convert romaji in the text field to kana.
	// Need to update text field passed on as parameter.
	public static void replaceWithKana(TextField textField) {

		// Get text and cursor position from TextField
		String content = textField.getText();
		// Read before the text changes, since the new position is computed from it.
		int cursorPos = textField.getCursorPosition();
		int curLength = content.length();

		// Replace and get new length
		content = replaceWithKana(content);
		int newLength = content.length();

		// Update text and adjust cursor pos based on change in length
		textField.setText(content);
		// The whole length change is applied to the old cursor. Typing ka with the cursor at 2
		// yields か, length 1, and the cursor moves to 2 + (1 - 2) = 1, right after the kana. A
		// three-letter sequence like kya gives きゃ, so the cursor moves back by one.
		textField.setCursorPosition(cursorPos + (newLength - curLength));
	}

	// Replace string with kana and return without changing cursor position
	public static String replaceWithKana(String source) {

		// Characters after n that keep it from turning into ん
		final String nonYuIEAO = "aiueoyn\u2019'";

		//Check for double consonants (for tsu)
		String result = source;
		// Strings of zero or one char skip the look-back steps and go straight to the replacement
		// chain.
		if (result.length()>1) {
			// Only the last two chars are examined, so these two steps act on the most recent pair
			// typed; an earlier pair is only changed if an earlier call already changed it.
			char lastChar = result.charAt(result.length()-1);
			char secondLastChar = result.charAt(result.length()-2);
			// Checking letters and non n
			if (lastChar == secondLastChar && Character.isLetter(lastChar) && (lastChar!='n') && (lastChar!='N') ) {
				// Any doubled letter except n or N triggers this. The first of the pair becomes
				// the small tsu and the second stays for the chain to join with the next vowel.
				// Typing k, k, a gives kk, then っk, then っka, which the chain turns into っか.
				char[] temp = result.toCharArray();
				// Equal chars always share case. Letters with no case, such as kana, pass neither
				// test, so temp is copied back unchanged.
				if (Character.isLowerCase(lastChar) && Character.isLowerCase(secondLastChar)) {
					temp[temp.length-2] = 'っ';
				} else if (Character.isUpperCase(lastChar) && Character.isUpperCase(secondLastChar)) {
					temp[temp.length-2] = 'ッ';
				}
				result = String.valueOf(temp);
			}
			
			// Modify n to ん only if it is not followed by a vowel, y, n or an apostrophe
			if (secondLastChar == 'n') {
				// secondLastChar still holds the char read before the tsu step, which skipped n
				// and N, so the two steps never act on the same pair. Example: kan then k gives
				// kank; k is not in the list, so the n becomes ん and the chain turns ka into か,
				// leaving かんk. A following vowel, y, n or apostrophe keeps the n as a letter for
				// na, nya, nn or n'.
				if (nonYuIEAO.indexOf(lastChar) == -1) {
					char[] temp = result.toCharArray();
					temp[temp.length-2] = 'ん';
					result = String.valueOf(temp);
				}
			} else if (secondLastChar == 'N') {
				// Uppercase mirror of the rule above, producing katakana ン; the list is spelled
				// out here because indexOf on the lowercase constant would not match uppercase
				// letters.
				if ("AIUEOYN\u2019'".indexOf(lastChar) == -1) {
					char[] temp = result.toCharArray();
					temp[temp.length-2] = 'ン';
					result = String.valueOf(temp);
				}
			}
		}
		//Convert punctuation
		result = result.replace("-", "ー");
		result = result.replace(".", "。");
		result = result.replace(",", "、");
		result = result.replace("!", "！");

		//Check vowel combinations
		result = result.replace("ltsu", "っ");
		result = result.replace("xtsu", "っ");
		result = result.replace("whu", "う");
		result = result.replace("xyi", "ぃ");
		result = result.replace("xye", "ぇ");
		// wha, whi, whe and who contain h plus a vowel and must run before the ha to ho rules, as
		// whu must before hu.
		result = result.replace("wha", "うぁ");
		result = result.replace("whi", "うぃ");
		result = result.replace("whe", "うぇ");
		result = result.replace("who", "うぉ");
		result = result.replace("vya", "ゔゃ");
		result = result.replace("vyi", "ゔぃ");
		result = result.replace("vyu", "ゔゅ");
		result = result.replace("vye", "ゔぇ");
		result = result.replace("vyo", "ゔょ");
		result = result.replace("lka", "ゕ");
		result = result.replace("lke", "ゖ");
		result = result.replace("xka", "ゕ");
		result = result.replace("xke", "ゖ");

		//Check ky-
		result = result.replace("kya", "きゃ");
		result = result.replace("kyi", "きぃ");
		result = result.replace("kyu", "きゅ");
		result = result.replace("kye", "きぇ");
		result = result.replace("kyo", "きょ");
		result = result.replace("qya", "くゃ");
		result = result.replace("qyu", "くゅ");
		result = result.replace("qyo", "くょ");
		result = result.replace("qwa", "くぁ");
		result = result.replace("qwi", "くぃ");
		result = result.replace("qwu", "くぅ");
		result = result.replace("qwe", "くぇ");
		result = result.replace("qwo", "くぉ");
		result = result.replace("qyi", "くぃ");
		result = result.replace("qye", "くぇ");
		// kwa contains wa, so it has to precede the wa rule near the end.
		result = result.replace("kwa", "くぁ");
		
		//Check gy-
		result = result.replace("gya", "ぎゃ");
		result = result.replace("gyi", "ぎぃ");
		result = result.replace("gyu", "ぎゅ");
		result = result.replace("gye", "ぎぇ");
		result = result.replace("gyo", "ぎょ");
		result = result.replace("gwa", "ぐぁ");
		result = result.replace("gwi", "ぐぃ");
		result = result.replace("gwu", "ぐぅ");
		result = result.replace("gwe", "ぐぇ");
		result = result.replace("gwo", "ぐぉ");

		//Check s-
		result = result.replace("sya", "しゃ");
		result = result.replace("syi", "しぃ");
		result = result.replace("syu", "しゅ");
		result = result.replace("sye", "しぇ");
		result = result.replace("syo", "しょ");
		// sha, shu, she and sho contain ha, hu, he and ho, which are replaced much later; running
		// them here keeps the s. shi is handled a little further down but still before hi.
		result = result.replace("sha", "しゃ");
		result = result.replace("shu", "しゅ");
		result = result.replace("she", "しぇ");
		result = result.replace("sho", "しょ");
		result = result.replace("swa", "すぁ");
		result = result.replace("swi", "すぃ");
		result = result.replace("swu", "すぅ");
		result = result.replace("swe", "すぇ");
		result = result.replace("swo", "すぉ");

		//Check z-/j-
		result = result.replace("zya", "じゃ");
		result = result.replace("zyi", "じぃ");
		result = result.replace("zyu", "じゅ");
		result = result.replace("zye", "じぇ");
		result = result.replace("zyo", "じょ");
		result = result.replace("jya", "じゃ");
		result = result.replace("jyi", "じぃ");
		result = result.replace("jyu", "じゅ");
		result = result.replace("jye", "じぇ");
		result = result.replace("jyo", "じょ");

		//Check ch-/ts-
		result = result.replace("chi", "ち");
		result = result.replace("tsu", "つ");
		result = result.replace("ltu", "っ");
		result = result.replace("xtu", "っ");
		result = result.replace("tya", "ちゃ");
		result = result.replace("tyi", "ちぃ");
		result = result.replace("tyu", "ちゅ");
		result = result.replace("tye", "ちぇ");
		result = result.replace("tyo", "ちょ");
		result = result.replace("cha", "ちゃ");
		result = result.replace("chu", "ちゅ");
		result = result.replace("che", "ちぇ");
		result = result.replace("cho", "ちょ");
		result = result.replace("cya", "ちゃ");
		result = result.replace("cyi", "ちぃ");
		result = result.replace("cyu", "ちゅ");
		result = result.replace("cye", "ちぇ");
		result = result.replace("cyo", "ちょ");
		// ts- takes precedence over t- for tsa/tsi/tse/tso
		result = result.replace("tsa", "つぁ");
		result = result.replace("tsi", "つぃ");
		result = result.replace("tse", "つぇ");
		result = result.replace("tso", "つぉ");
		// th- also takes precedence over t-
		result = result.replace("tha", "てゃ");
		result = result.replace("thi", "てぃ");
		result = result.replace("thu", "てゅ");
		result = result.replace("the", "てぇ");
		result = result.replace("tho", "てょ");
		// tw- takes precedence over t-
		result = result.replace("twa", "とぁ");
		result = result.replace("twi", "とぃ");
		result = result.replace("twu", "とぅ");
		result = result.replace("twe", "とぇ");
		result = result.replace("two", "とぉ");

		//Check sh-
		result = result.replace("shi", "し");

		//Check dy-
		result = result.replace("dya", "ぢゃ");
		result = result.replace("dyi", "ぢぃ");
		result = result.replace("dyu", "ぢゅ");
		result = result.replace("dye", "ぢぇ");
		result = result.replace("dyo", "ぢょ");
		// dh- takes precedence over d-
		result = result.replace("dha", "でゃ");
		result = result.replace("dhi", "でぃ");
		result = result.replace("dhu", "でゅ");
		result = result.replace("dhe", "でぇ");
		result = result.replace("dho", "でょ");
		// dw- 
		result = result.replace("dwa", "どぁ");
		result = result.replace("dwi", "どぃ");
		result = result.replace("dwu", "どぅ");
		result = result.replace("dwe", "どぇ");
		result = result.replace("dwo", "どぉ");

		//Check ny-/hy-
		result = result.replace("nya", "にゃ");
		result = result.replace("nyi", "にぃ");
		result = result.replace("nyu", "にゅ");
		result = result.replace("nye", "にぇ");
		result = result.replace("nyo", "にょ");
		result = result.replace("hya", "ひゃ");
		result = result.replace("hyi", "ひぃ");
		result = result.replace("hyu", "ひゅ");
		result = result.replace("hye", "ひぇ");
		result = result.replace("hyo", "ひょ");
		result = result.replace("fya", "ふゃ");
		result = result.replace("fyu", "ふゅ");
		result = result.replace("fyo", "ふょ");
		// fwa and the rest contain w rules and so precede them; fyi and fye give the same kana as
		// fwi and fwe.
		result = result.replace("fwa", "ふぁ");
		result = result.replace("fwi", "ふぃ");
		result = result.replace("fwu", "ふぅ");
		result = result.replace("fwe", "ふぇ");
		result = result.replace("fwo", "ふぉ");
		result = result.replace("fyi", "ふぃ");
		result = result.replace("fye", "ふぇ");

		//Check by-/py-/my-
		result = result.replace("bya", "びゃ");
		result = result.replace("byi", "びぃ");
		result = result.replace("byu", "びゅ");
		result = result.replace("bye", "びぇ");
		result = result.replace("byo", "びょ");
		result = result.replace("pya", "ぴゃ");
		result = result.replace("pyi", "ぴぃ");
		result = result.replace("pyu", "ぴゅ");
		result = result.replace("pye", "ぴぇ");
		result = result.replace("pyo", "ぴょ");
		result = result.replace("mya", "みゃ");
		result = result.replace("myi", "みぃ");
		result = result.replace("myu", "みゅ");
		result = result.replace("mye", "みぇ");
		result = result.replace("myo", "みょ");

		//Check small ya/yu/yo
		result = result.replace("xya", "ゃ");
		result = result.replace("xyu", "ゅ");
		result = result.replace("xyo", "ょ");
		//Check ry-/ly-
		result = result.replace("rya", "りゃ");
		result = result.replace("ryi", "りぃ");
		result = result.replace("ryu", "りゅ");
		result = result.replace("rye", "りぇ");
		result = result.replace("ryo", "りょ");
		// l spellings give the same kana as r ones: lya and rya both become りゃ.
		result = result.replace("lya", "りゃ");
		result = result.replace("lyi", "りぃ");
		result = result.replace("lyu", "りゅ");
		result = result.replace("lye", "りぇ");
		result = result.replace("lyo", "りょ");
		//Check small wa
		result = result.replace("lwa", "ゎ");
		result = result.replace("xwa", "ゎ");

		//Check small vowels and two-letter combinations
		result = result.replace("yi", "い");
		result = result.replace("wu", "う");
		result = result.replace("xa", "ぁ");
		result = result.replace("xi", "ぃ");
		result = result.replace("xu", "ぅ");
		result = result.replace("xe", "ぇ");
		result = result.replace("xo", "ぉ");
		// ye becomes two kana, いぇ, and must run before the lone e rule at the end.
		result = result.replace("ye", "いぇ");
		result = result.replace("wi", "うぃ");
		result = result.replace("we", "うぇ");
		result = result.replace("va", "ゔぁ");
		result = result.replace("vi", "ゔぃ");
		result = result.replace("vu", "ゔ");
		result = result.replace("ve", "ゔぇ");
		result = result.replace("vo", "ゔぉ");

		//Check single kana
		result = result.replace("ka", "か");
		result = result.replace("ki", "き");
		result = result.replace("ku", "く");
		result = result.replace("ke", "け");
		result = result.replace("ko", "こ");
		// q spellings give ku with a small vowel, the same output as the qw- trigrams above.
		result = result.replace("qa", "くぁ");
		result = result.replace("qi", "くぃ");
		result = result.replace("qe", "くぇ");
		result = result.replace("qo", "くぉ");
		result = result.replace("ga", "が");
		result = result.replace("gi", "ぎ");
		result = result.replace("gu", "ぐ");
		result = result.replace("ge", "げ");
		result = result.replace("go", "ご");
		result = result.replace("sa", "さ");
		result = result.replace("si", "し");
		result = result.replace("su", "す");
		result = result.replace("se", "せ");
		result = result.replace("so", "そ");
		result = result.replace("za", "ざ");
		result = result.replace("zi", "じ");
		result = result.replace("zu", "ず");
		result = result.replace("ze", "ぜ");
		result = result.replace("zo", "ぞ");
		// ja to jo yield two kana each, the same as jya to jyo, which already ran.
		result = result.replace("ji", "じ");
		result = result.replace("ja", "じゃ");
		result = result.replace("ju", "じゅ");
		result = result.replace("je", "じぇ");
		result = result.replace("jo", "じょ");
		result = result.replace("ta", "た");
		result = result.replace("ti", "ち");
		result = result.replace("tu", "つ");
		result = result.replace("te", "て");
		result = result.replace("to", "と");
		result = result.replace("da", "だ");
		result = result.replace("di", "ぢ");
		result = result.replace("du", "づ");
		result = result.replace("de", "で");
		result = result.replace("do", "ど");
		result = result.replace("na", "な");
		result = result.replace("ni", "に");
		result = result.replace("nu", "ぬ");
		result = result.replace("ne", "ね");
		result = result.replace("no", "の");
		result = result.replace("ha", "は");
		result = result.replace("hi", "ひ");
		result = result.replace("hu", "ふ");
		result = result.replace("he", "へ");
		result = result.replace("ho", "ほ");
		// fu and hu both give ふ; fa to fo give ふ plus a small vowel.
		result = result.replace("fu", "ふ");
		result = result.replace("fa", "ふぁ");
		result = result.replace("fi", "ふぃ");
		result = result.replace("fe", "ふぇ");
		result = result.replace("fo", "ふぉ");
		result = result.replace("ba", "ば");
		result = result.replace("bi", "び");
		result = result.replace("bu", "ぶ");
		result = result.replace("be", "べ");
		result = result.replace("bo", "ぼ");
		result = result.replace("pa", "ぱ");
		result = result.replace("pi", "ぴ");
		result = result.replace("pu", "ぷ");
		result = result.replace("pe", "ぺ");
		result = result.replace("po", "ぽ");
		result = result.replace("ma", "ま");
		result = result.replace("mi", "み");
		result = result.replace("mu", "む");
		result = result.replace("me", "め");
		result = result.replace("mo", "も");
		// ya, yu and yo come after every y-trigram, which already took any ya inside kya, nya and
		// the like.
		result = result.replace("ya", "や");
		result = result.replace("yu", "ゆ");
		result = result.replace("yo", "よ");
		result = result.replace("ra", "ら");
		result = result.replace("ri", "り");
		result = result.replace("ru", "る");
		result = result.replace("re", "れ");
		result = result.replace("ro", "ろ");
		result = result.replace("la", "ら");
		result = result.replace("li", "り");
		result = result.replace("lu", "る");
		result = result.replace("le", "れ");
		result = result.replace("lo", "ろ");
		result = result.replace("wa", "わ");
		result = result.replace("wo", "を");
		// nn gives one ん. Typing n, n leaves nn untouched by the look-back step, since n is in the
		// keep list, and this rule then produces ん; a following a then gives んあ.
		result = result.replace("nn", "ん");
		result = result.replace("xn", "ん");
		// An apostrophe or right single quote closes an n, so n'a gives んあ rather than な.
		result = result.replace("n'", "ん");
		result = result.replace("n’", "ん");
		// Lone vowels run last, after every rule that needs a vowel, so any vowel still left
		// becomes its own kana.
		result = result.replace("a", "あ");
		result = result.replace("i", "い");
		result = result.replace("u", "う");
		result = result.replace("e", "え");
		result = result.replace("o", "お");

		//Same thing but in katakana

		//Check vowel combinations
		result = result.replace("LTSU", "ッ");
		result = result.replace("XTSU", "ッ");
		result = result.replace("WHU", "ウ");
		result = result.replace("XYI", "ィ");
		result = result.replace("XYE", "ェ");
		result = result.replace("WHA", "ウァ");
		result = result.replace("WHI", "ウィ");
		result = result.replace("WHE", "ウェ");
		result = result.replace("WHO", "ウォ");
		result = result.replace("VYA", "ヴャ");
		result = result.replace("VYI", "ヴィ");
		result = result.replace("VYU", "ヴュ");
		result = result.replace("VYE", "ヴェ");
		result = result.replace("VYO", "ヴョ");
		result = result.replace("LKA", "ヵ");
		result = result.replace("LKE", "ヶ");
		result = result.replace("XKA", "ヵ");
		result = result.replace("XKE", "ヶ");

		//Check ky-
		result = result.replace("KYA", "キャ");
		result = result.replace("KYI", "キィ");
		result = result.replace("KYU", "キュ");
		result = result.replace("KYE", "キェ");
		result = result.replace("KYO", "キョ");
		result = result.replace("QYA", "クャ");
		result = result.replace("QYU", "クュ");
		result = result.replace("QYO", "クョ");
		result = result.replace("QWA", "クァ");
		result = result.replace("QWI", "クィ");
		result = result.replace("QWU", "クゥ");
		result = result.replace("QWE", "クェ");
		result = result.replace("QWO", "クォ");
		result = result.replace("QYI", "クィ");
		result = result.replace("QYE", "クェ");
		result = result.replace("KWA", "クァ");
		
		//Check gy-
		result = result.replace("GYA", "ギャ");
		result = result.replace("GYI", "ギィ");
		result = result.replace("GYU", "ギュ");
		result = result.replace("GYE", "ギェ");
		result = result.replace("GYO", "ギョ");
		result = result.replace("GWA", "グァ");
		result = result.replace("GWI", "グィ");
		result = result.replace("GWU", "グゥ");
		result = result.replace("GWE", "グェ");
		result = result.replace("GWO", "グォ");

		//Check s-
		result = result.replace("SYA", "シャ");
		result = result.replace("SYI", "シィ");
		result = result.replace("SYU", "シュ");
		result = result.replace("SYE", "シェ");
		result = result.replace("SYO", "ショ");
		// SHA to SHO hold HA to HO, so they run before the H rules.
		result = result.replace("SHA", "シャ");
		result = result.replace("SHU", "シュ");
		result = result.replace("SHE", "シェ");
		result = result.replace("SHO", "ショ");
		result = result.replace("SWA", "スァ");
		result = result.replace("SWI", "スィ");
		result = result.replace("SWU", "スゥ");
		result = result.replace("SWE", "スェ");
		result = result.replace("SWO", "スォ");

		//Check z-/j-
		result = result.replace("ZYA", "ジャ");
		result = result.replace("ZYI", "ジィ");
		result = result.replace("ZYU", "ジュ");
		result = result.replace("ZYE", "ジェ");
		result = result.replace("ZYO", "ジョ");
		result = result.replace("JYA", "ジャ");
		result = result.replace("JYI", "ジィ");
		result = result.replace("JYU", "ジュ");
		result = result.replace("JYE", "ジェ");
		result = result.replace("JYO", "ジョ");

		//Check ch-/ts-
		result = result.replace("CHI", "チ");
		// TSU runs before SU, and CHI before HI, as in the hiragana chain.
		result = result.replace("TSU", "ツ");
		result = result.replace("LTU", "ッ");
		result = result.replace("XTU", "ッ");
		result = result.replace("TYA", "チャ");
		result = result.replace("TYI", "チィ");
		result = result.replace("TYU", "チュ");
		result = result.replace("TYE", "チェ");
		result = result.replace("TYO", "チョ");
		result = result.replace("CHA", "チャ");
		result = result.replace("CHU", "チュ");
		result = result.replace("CHE", "チェ");
		result = result.replace("CHO", "チョ");
		result = result.replace("CYA", "チャ");
		result = result.replace("CYI", "チィ");
		result = result.replace("CYU", "チュ");
		result = result.replace("CYE", "チェ");
		result = result.replace("CYO", "チョ");
		// ts- takes precedence over t- for tsa/tsi/tse/tso
		result = result.replace("TSA", "ツァ");
		result = result.replace("TSI", "ツィ");
		result = result.replace("TSE", "ツェ");
		result = result.replace("TSO", "ツォ");
		// th- also takes precedence over t-
		result = result.replace("THA", "テャ");
		result = result.replace("THI", "ティ");
		result = result.replace("THU", "テュ");
		result = result.replace("THE", "テェ");
		result = result.replace("THO", "テョ");
		// tw- takes precedence over t-
		result = result.replace("TWA", "トァ");
		result = result.replace("TWI", "トィ");
		result = result.replace("TWU", "トゥ");
		result = result.replace("TWE", "トェ");
		result = result.replace("TWO", "トォ");

		//Check sh-
		result = result.replace("SHI", "シ");

		//Check dy-
		result = result.replace("DYA", "ヂャ");
		result = result.replace("DYI", "ヂィ");
		result = result.replace("DYU", "ヂュ");
		result = result.replace("DYE", "ヂェ");
		result = result.replace("DYO", "ヂョ");
		// dh- takes precedence over d-
		result = result.replace("DHA", "デャ");
		result = result.replace("DHI", "ディ");
		result = result.replace("DHU", "デュ");
		result = result.replace("DHE", "デェ");
		result = result.replace("DHO", "デョ");
		// dw- 
		result = result.replace("DWA", "ドァ");
		result = result.replace("DWI", "ドィ");
		result = result.replace("DWU", "ドゥ");
		result = result.replace("DWE", "ドェ");
		result = result.replace("DWO", "ドォ");

		//Check ny-/hy-
		result = result.replace("NYA", "ニャ");
		result = result.replace("NYI", "ニィ");
		result = result.replace("NYU", "ニュ");
		result = result.replace("NYE", "ニェ");
		result = result.replace("NYO", "ニョ");
		result = result.replace("HYA", "ヒャ");
		result = result.replace("HYI", "ヒィ");
		result = result.replace("HYU", "ヒュ");
		result = result.replace("HYE", "ヒェ");
		result = result.replace("HYO", "ヒョ");
		result = result.replace("FYA", "フャ");
		result = result.replace("FYU", "フュ");
		result = result.replace("FYO", "フョ");
		result = result.replace("FWA", "ファ");
		result = result.replace("FWI", "フィ");
		result = result.replace("FWU", "フゥ");
		result = result.replace("FWE", "フェ");
		result = result.replace("FWO", "フォ");
		result = result.replace("FYI", "フィ");
		result = result.replace("FYE", "フェ");

		//Check by-/py-/my-
		result = result.replace("BYA", "ビャ");
		result = result.replace("BYI", "ビィ");
		result = result.replace("BYU", "ビュ");
		result = result.replace("BYE", "ビェ");
		result = result.replace("BYO", "ビョ");
		result = result.replace("PYA", "ピャ");
		result = result.replace("PYI", "ピィ");
		result = result.replace("PYU", "ピュ");
		result = result.replace("PYE", "ピェ");
		result = result.replace("PYO", "ピョ");
		result = result.replace("MYA", "ミャ");
		result = result.replace("MYI", "ミィ");
		result = result.replace("MYU", "ミュ");
		result = result.replace("MYE", "ミェ");
		result = result.replace("MYO", "ミョ");

		//Check small ya/yu/yo
		result = result.replace("XYA", "ャ");
		result = result.replace("XYU", "ュ");
		result = result.replace("XYO", "ョ");
		//Check ry-/ly-
		result = result.replace("RYA", "リャ");
		result = result.replace("RYI", "リィ");
		result = result.replace("RYU", "リュ");
		result = result.replace("RYE", "リェ");
		result = result.replace("RYO", "リョ");
		result = result.replace("LYA", "リャ");
		result = result.replace("LYI", "リィ");
		result = result.replace("LYU", "リュ");
		result = result.replace("LYE", "リェ");
		result = result.replace("LYO", "リョ");
		//Check small wa
		result = result.replace("LWA", "ヮ");
		result = result.replace("XWA", "ヮ");

		//Check small vowels and two-letter combinations
		result = result.replace("YI", "イ");
		result = result.replace("WU", "ウ");
		result = result.replace("XA", "ァ");
		result = result.replace("XI", "ィ");
		result = result.replace("XU", "ゥ");
		result = result.replace("XE", "ェ");
		result = result.replace("XO", "ォ");
		result = result.replace("YE", "イェ");
		result = result.replace("WI", "ウィ");
		result = result.replace("WE", "ウェ");
		result = result.replace("VA", "ヴァ");
		result = result.replace("VI", "ヴィ");
		result = result.replace("VU", "ヴ");
		result = result.replace("VE", "ヴェ");
		result = result.replace("VO", "ヴォ");

		//Check single kana
		result = result.replace("KA", "カ");
		result = result.replace("KI", "キ");
		result = result.replace("KU", "ク");
		result = result.replace("KE", "ケ");
		result = result.replace("KO", "コ");
		result = result.replace("QA", "クァ");
		result = result.replace("QI", "クィ");
		result = result.replace("QE", "クェ");
		result = result.replace("QO", "クォ");
		result = result.replace("GA", "ガ");
		result = result.replace("GI", "ギ");
		result = result.replace("GU", "グ");
		result = result.replace("GE", "ゲ");
		result = result.replace("GO", "ゴ");
		result = result.replace("SA", "サ");
		result = result.replace("SI", "シ");
		result = result.replace("SU", "ス");
		result = result.replace("SE", "セ");
		result = result.replace("SO", "ソ");
		result = result.replace("ZA", "ザ");
		result = result.replace("ZI", "ジ");
		result = result.replace("ZU", "ズ");
		result = result.replace("ZE", "ゼ");
		result = result.replace("ZO", "ゾ");
		result = result.replace("JI", "ジ");
		result = result.replace("JA", "ジャ");
		result = result.replace("JU", "ジュ");
		result = result.replace("JE", "ジェ");
		result = result.replace("JO", "ジョ");
		result = result.replace("TA", "タ");
		result = result.replace("TI", "チ");
		result = result.replace("TU", "ツ");
		result = result.replace("TE", "テ");
		result = result.replace("TO", "ト");
		result = result.replace("DA", "ダ");
		result = result.replace("DI", "ヂ");
		result = result.replace("DU", "ヅ");
		result = result.replace("DE", "デ");
		result = result.replace("DO", "ド");
		result = result.replace("NA", "ナ");
		result = result.replace("NI", "ニ");
		result = result.replace("NU", "ヌ");
		result = result.replace("NE", "ネ");
		result = result.replace("NO", "ノ");
		result = result.replace("HA", "ハ");
		result = result.replace("HI", "ヒ");
		result = result.replace("HU", "フ");
		result = result.replace("HE", "ヘ");
		result = result.replace("HO", "ホ");
		result = result.replace("FU", "フ");
		result = result.replace("FA", "ファ");
		result = result.replace("FI", "フィ");
		result = result.replace("FE", "フェ");
		result = result.replace("FO", "フォ");
		result = result.replace("BA", "バ");
		result = result.replace("BI", "ビ");
		result = result.replace("BU", "ブ");
		result = result.replace("BE", "ベ");
		result = result.replace("BO", "ボ");
		result = result.replace("PA", "パ");
		result = result.replace("PI", "ピ");
		result = result.replace("PU", "プ");
		result = result.replace("PE", "ペ");
		result = result.replace("PO", "ポ");
		result = result.replace("MA", "マ");
		result = result.replace("MI", "ミ");
		result = result.replace("MU", "ム");
		result = result.replace("ME", "メ");
		result = result.replace("MO", "モ");
		result = result.replace("YA", "ヤ");
		result = result.replace("YU", "ユ");
		result = result.replace("YO", "ヨ");
		result = result.replace("RA", "ラ");
		result = result.replace("RI", "リ");
		result = result.replace("RU", "ル");
		result = result.replace("RE", "レ");
		result = result.replace("RO", "ロ");
		result = result.replace("LA", "ラ");
		result = result.replace("LI", "リ");
		result = result.replace("LU", "ル");
		result = result.replace("LE", "レ");
		result = result.replace("LO", "ロ");
		result = result.replace("WA", "ワ");
		result = result.replace("WO", "ヲ");
		// NN gives one ン, the uppercase counterpart of the nn rule.
		result = result.replace("NN", "ン");
		result = result.replace("XN", "ン");
		// N' and N’ close an N the same way n' and n’ do.
		result = result.replace("N'", "ン");
		result = result.replace("N’", "ン");
		// Uppercase lone vowels go last, mirroring the hiragana chain.
		result = result.replace("A", "ア");
		result = result.replace("I", "イ");
		result = result.replace("U", "ウ");
		result = result.replace("E", "エ");
		result = result.replace("O", "オ");

		// Letters no rule matched stay as typed: a lone k or a trailing n, as in kan becoming かn,
		// remains Latin so a later call, with one more char, can complete it.
		return result;
	}
}
