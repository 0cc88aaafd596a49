/*
 * Static helpers that turn recognizer JSON into text. Each parser expects an object with a "ws"
 * array of words, each holding a "cw" array of candidates whose "w" is the text and, for grammar
 * results, whose "sc" is a score. The variants are dictation (the first candidate of each word),
 * cloud grammar (the best-scoring candidate), local grammar (all candidates joined), a translation
 * field reader, joining of dynamic-correction segments by their sn, and punctuation stripping.
 * Parse failures in the parse methods are caught and printed, giving "" or an object with code 0.
 */
package galnovex.ai.xiaoyoulibrary.speech;

import android.text.TextUtils;

import com.iflytek.cloud.RecognizerResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonParser {

    /**
     * Joins the first candidate of each word, so {"ws":[{"cw":[{"w":"a"}]},{"cw":[{"w":"b"}]}]}
     * gives "ab". If a word is malformed partway through, the text gathered before it is still
     * returned.
     */
    public static String parseIatResult(String json) {
        if (TextUtils.isEmpty(json)) return "";
        StringBuffer ret = new StringBuffer();
        try {
            JSONTokener tokener = new JSONTokener(json);
            JSONObject joResult = new JSONObject(tokener);

            JSONArray words = joResult.getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                // 转写结果词，默认使用第一个结果
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                JSONObject obj = items.getJSONObject(0);
                ret.append(obj.getString("w"));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret.toString();
    }

    public static JSONObject parseGrammarResult(String json) {
        // Returns code 1 with the best candidate's text in "result" and its score in "sc", or code
        // 0 with a fixed message.
        JSONObject result = new JSONObject();
        try {
            JSONTokener tokener = new JSONTokener(json);
            JSONObject joResult = new JSONObject(tokener);

            JSONArray words = joResult.getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                for(int j = 0; j < items.length(); j++)
                {
                    JSONObject obj = items.getJSONObject(j);
                    // Any candidate containing "nomatch" ends parsing at once with code 0, even
                    // after other candidates have matched.
                    if(obj.getString("w").contains("nomatch"))
                    {
                        result.put("code", 0);
                        result.put("result", "没有匹配结果.");
                        return result;
                    }
                    result.put("code", 1);
                    // The best score so far is read back from result itself, so the maximum
                    // carries across words as well as across candidates. For candidates scored 30
                    // "x" and 60 "y", the result is "y" with sc 60. On a tie the earlier candidate
                    // stays, and if no score exceeds 0 the object has code 1 but no "result".
                    int sc = result.optInt("sc", 0);
                    int nsc = obj.getInt("sc");
                    if(nsc > sc)
                    {
                        result.put("result", obj.getString("w"));
                        result.put("sc", nsc);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                result.put("code", 0);
                result.put("result", "没有匹配结果.");
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Unlike parseGrammarResult, this joins every candidate of every word. For words [x] and [y,
     * z] the result is "xyz" with code 1.
     */
    public static JSONObject parseLocalGrammarResult(String json) {
        StringBuffer ret = new StringBuffer();
        JSONObject result = new JSONObject();
        try {
            JSONTokener tokener = new JSONTokener(json);
            JSONObject joResult = new JSONObject(tokener);

            JSONArray words = joResult.getJSONArray("ws");
            for (int i = 0; i < words.length(); i++) {
                JSONArray items = words.getJSONObject(i).getJSONArray("cw");
                for(int j = 0; j < items.length(); j++)
                {
                    JSONObject obj = items.getJSONObject(j);
                    if(obj.getString("w").contains("nomatch"))
                    {
                        result.put("code", 0);
                        result.put("result", "没有匹配结果.");
                        return result;
                    }
                    ret.append(obj.getString("w"));
                }
            }
            // Code 1 is written only after every word has been read, so a failure partway through
            // leaves the catch block's code 0.
            result.put("code", 1);
            result.put("result", ret.toString());
        } catch (Exception e) {
            e.printStackTrace();
            try {
                result.put("code", 0);
                result.put("result", "没有匹配结果.");
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }
        return result;
    }

    public static String parseTransResult(String json,String key){
        String ret = "";
        StringBuffer tmp = new StringBuffer();
        try {
            JSONTokener tokener = new JSONTokener(json);
            JSONObject joResult = new JSONObject(tokener);
            // A "ret" other than "0" returns the service's errmsg text in place of a translation,
            // in the same String. A missing trans_result throws inside the try, and "" is
            // returned.
            String errorCode = joResult.optString("ret");
            if(!errorCode.equals("0")){
                return joResult.optString("errmsg");
            }
            JSONObject transResult = joResult.optJSONObject("trans_result");
            ret = transResult.optString(key);
            tmp.append(ret);
        }catch (Exception e){
            e.printStackTrace();
        }
        return tmp.toString();
    }

    /**
     *  处理动态修正（rpl）类型的听写结果。
     * @param results
     * @param buffer 按 sn 保存的分段结果
     * @param text 本次结果文本
     * @param range 需替换的 sn 范围，如 [1,3]
     * @param flag 结果类型
     * @param sn 本次结果的 sn
     * @return
     */
    public static String printResult(RecognizerResult results, HashMap<String, String> buffer, String text, String range, String flag, String sn) {
        // Every key in buffer must be an integer string, because both the range and the sort below
        // parse them. For example, with buffer {1:"a",2:"b",3:"c"}, flag "rpl", range "[2,3]", sn
        // "4" and text "bc!", segments 2 and 3 are removed and the call returns "abc!". The
        // caller's map keeps that state for the next call.
        if(flag.equals("rpl")) {
            String[] strings = range.replace("[", "").replace("]", "").split(",");
            int start = Integer.parseInt(strings[0]);
            int end = Integer.parseInt(strings[1]);

            for (int i = start; i <= end; i++) {
                buffer.remove("" + i);
            }
        }
        buffer.put(sn, text);
        StringBuffer resultBuffer = new StringBuffer();
        // The segments are joined in sn order; the map's own order is not that.
        List<String> keys = new ArrayList<String>(buffer.keySet());
        Collections.sort(keys, (a, b) -> Integer.compare(Integer.parseInt(a), Integer.parseInt(b)));
        for (String key : keys){
            resultBuffer.append(buffer.get(key));
        }
        return resultBuffer.toString();
    }

    /**
     *  离线听写   云端听写 getResultString 格式不全，
     * @param results
     * @param buffer
     * @return
     */
    public static String printResult(RecognizerResult results, StringBuffer buffer, String text) {
        // A buffer created here is not visible to the caller; only the returned string carries the
        // text.
        if (buffer==null) {
            buffer = new StringBuffer();
        }

        buffer.append(text);
        return buffer.toString();
    }

    public static String printResult(RecognizerResult results) {
        // The map is created anew on each call, so it holds this result's text alone under its sn.
        Map<String,String> mIatResults = new HashMap<String,String>();
        String text = JsonParser.parseIatResult(results.getResultString());

        String sn = null;
        // 读取json结果中的sn字段
        try {
            JSONObject resultJson = new JSONObject(results.getResultString());
            sn = resultJson.optString("sn");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        mIatResults.put(sn, text);


        StringBuffer resultBuffer = new StringBuffer();
        for (String key : mIatResults.keySet()) {
            resultBuffer.append(mIatResults.get(key));
        }

        return resultBuffer.toString();
    }

    /**
     * 去除标点和空白字符
     * @param str
     * @return str
     */
    public static String removePunctuationMark(String str) {
        // Without UNICODE_CHARACTER_CLASS, \p{Punct} matches ASCII punctuation only, so "a, b!"
        // becomes "ab" while full-width marks such as "，" stay.
        String regex = "[\\p{Punct}\\p{Space}]+";
        String output = str.replaceAll(regex, "");
        return output;

    }
}
