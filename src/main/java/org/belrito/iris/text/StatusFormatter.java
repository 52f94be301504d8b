package org.belrito.iris.text;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats the text of chat messages, moods and notifications: typed emoticons become emoji.
 */
public class StatusFormatter {
    private static final Map<String, String> EMOTICONS = new LinkedHashMap<String, String>();
    private static Pattern pattern;

    /**
     * Builds the emoticon table once, at app start; format builds it itself if needed.
     */
    public static synchronized void initialize() {
        if (pattern != null) {
            return;
        }
        EMOTICONS.put(":-)", "\uD83D\uDE42");
        EMOTICONS.put(":)", "\uD83D\uDE42");
        EMOTICONS.put(":-(", "\uD83D\uDE41");
        EMOTICONS.put(":(", "\uD83D\uDE41");
        EMOTICONS.put(";-)", "\uD83D\uDE09");
        EMOTICONS.put(";)", "\uD83D\uDE09");
        EMOTICONS.put(":-D", "\uD83D\uDE00");
        EMOTICONS.put(":D", "\uD83D\uDE00");
        EMOTICONS.put(":-P", "\uD83D\uDE1B");
        EMOTICONS.put(":P", "\uD83D\uDE1B");
        EMOTICONS.put("<3", "\u2764\uFE0F");
        StringBuilder sb = new StringBuilder();
        for (String emoticon : EMOTICONS.keySet()) {
            if (sb.length() > 0) {
                sb.append('|');
            }
            sb.append(Pattern.quote(emoticon));
        }
        // An emoticon counts only as a word of its own, so "http://a:Dx" stays as typed.
        pattern = Pattern.compile("(?<=^|\\s)(" + sb + ")(?=$|\\s)");
    }

    /**
     * Returns null for null; text without emoticons comes back unchanged.
     */
    public static String format(String text) {
        if (text == null || text.length() == 0) {
            return text;
        }
        initialize();
        Matcher matcher = pattern.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement(EMOTICONS.get(matcher.group(1))));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
