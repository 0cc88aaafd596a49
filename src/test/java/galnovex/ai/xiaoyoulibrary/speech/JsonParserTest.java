/*
 * Checks how JsonParser reads recognizer JSON, in which ws holds word slots and each slot's cw
 * lists candidate words w with scores sc. The tests cover joining dictation words, choosing the
 * best-scored grammar word, joining local grammar words, reading translation fields and removing
 * punctuation. They also cover the printResult forms that build text from segments, appended or
 * replaced and keyed by sn.
 */
package galnovex.ai.xiaoyoulibrary.speech;

import static org.junit.Assert.assertEquals;

import com.iflytek.cloud.RecognizerResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class JsonParserTest {
    /**
     * Two slots: the first has candidates scored 40 and 60, the second a single word. Dictation
     * takes each slot's first candidate, grammar takes the top score, and local grammar joins
     * every candidate.
     */
    private static final String WORDS = "{\"sn\":2,\"ws\":[{\"cw\":[{\"w\":\"开灯\",\"sc\":40},{\"w\":\"关灯\",\"sc\":60}]},{\"cw\":[{\"w\":\"吧\",\"sc\":0}]}]}";
    private static final String NOMATCH = "{\"ws\":[{\"cw\":[{\"w\":\"nomatch:out-of-voca\",\"sc\":0}]}]}";

    @Test
    public void parsersReadWordsScoresAndTranslations() throws Exception {
        assertEquals("开灯吧", JsonParser.parseIatResult(WORDS));
        assertEquals("开灯吧", JsonParser.printResult(new RecognizerResult(WORDS)));
        JSONObject grammar = JsonParser.parseGrammarResult(WORDS);
        assertEquals("关灯", grammar.getString("result"));
        assertEquals(60, grammar.getInt("sc"));
        assertEquals("{\"code\":1,\"result\":\"开灯关灯吧\"}", JsonParser.parseLocalGrammarResult(WORDS).toString());
        assertEquals("hello", JsonParser.parseTransResult("{\"ret\":0,\"trans_result\":{\"dst\":\"hello\"}}", "dst"));
        // Commas, exclamation marks, spaces and the full-width comma are all removed.
        assertEquals("Helloworld你好，世界", JsonParser.removePunctuationMark("Hello, world! 你好，世界"));
        StringBuffer all = new StringBuffer("今");
        // This form appends the new text to the buffer and returns the whole buffer.
        assertEquals("今天", JsonParser.printResult(null, all, "天"));
    }

    @Test
    public void errorsGiveNoMatchAndRplReplacesItsRange() throws Exception {
        String none = "{\"code\":0,\"result\":\"没有匹配结果.\"}";
        // No-match words, text that is not JSON, and a slot without cw all give code 0 with the
        // fixed no-match result.
        assertEquals(none, JsonParser.parseGrammarResult(NOMATCH).toString());
        assertEquals(none, JsonParser.parseLocalGrammarResult(NOMATCH).toString());
        assertEquals(none, JsonParser.parseGrammarResult("not json").toString());
        assertEquals(none, JsonParser.parseLocalGrammarResult("{\"ws\":[{}]}").toString());
        assertEquals("", JsonParser.parseIatResult(""));
        // A slot without cw is skipped, and the other slots are still read.
        assertEquals("开灯", JsonParser.parseIatResult("{\"ws\":[{\"cw\":[{\"w\":\"开灯\"}]},{}]}"));
        // A nonzero ret returns errmsg instead of the requested field.
        assertEquals("bad", JsonParser.parseTransResult("{\"ret\":10700,\"errmsg\":\"bad\"}", "dst"));
        HashMap<String, String> buffer = new HashMap<>();
        JsonParser.printResult(null, buffer, "今", "", "apd", "1");
        JsonParser.printResult(null, buffer, "天", "", "apd", "2");
        // rpl with range [1,2] drops segments 1 and 2 and stores the new text under sn 3, so the
        // text appears once rather than doubled.
        assertEquals("今天", JsonParser.printResult(null, buffer, "今天", "[1,2]", "rpl", "3"));
        assertEquals("今天气", JsonParser.printResult(null, buffer, "气", "", "apd", "4"));
        HashMap<String, String> segments = new HashMap<>();
        String joined = "";
        // Twelve segments test ordering past sn 9. They must join in numeric order, a through l,
        // not in string order, where 10 would come before 2.
        for (int sn = 1; sn <= 12; sn++) {
            joined = JsonParser.printResult(null, segments, "" + (char) ('a' + sn - 1), "", "apd", "" + sn);
        }
        assertEquals("abcdefghijkl", joined);
    }
}
