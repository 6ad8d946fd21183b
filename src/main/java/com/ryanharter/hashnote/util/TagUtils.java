package com.ryanharter.hashnote.util;

import com.ryanharter.hashnote.model.Hashtag;
import com.ryanharter.hashnote.model.Mention;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class TagUtils {
    private TagUtils() {}

    /**
     * Each match adds groups 2 and 3 of the pattern joined together; other groups are dropped.
     * Null content gives an empty list.
     */
    public static List<String> getHashtags(String content) {
        List<String> tags = new ArrayList<>();
        if (content != null) {
            final Matcher m = Hashtag.VALID_PATTERN.matcher(content);
            while (m.find())
                tags.add(m.group(2) + m.group(3));
        }

        return tags;
    }

    /**
     * Same extraction as getHashtags, but with Mention.VALID_PATTERN.
     */
    public static List<String> getMentions(String content) {
        List<String> tags = new ArrayList<>();
        if (content != null) {
            final Matcher m = Mention.VALID_PATTERN.matcher(content);
            while (m.find())
                tags.add(m.group(2) + m.group(3));
        }

        return tags;
    }
}
