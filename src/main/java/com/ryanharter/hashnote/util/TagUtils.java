package com.ryanharter.hashnote.util;

import com.ryanharter.hashnote.model.Hashtag;
import com.ryanharter.hashnote.model.Mention;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class TagUtils {
    private TagUtils() {}

    /**
     * Each match adds the hash signs and the name joined together; the preceding character is
     * dropped.
     * Null content gives an empty list.
     */
    public static List<String> getHashtags(String content) {
        List<String> tags = new ArrayList<>();
        if (content != null) {
            final Matcher m = Hashtag.VALID_PATTERN.matcher(content);
            while (m.find())
                tags.add(m.group(Hashtag.VALID_HASHTAG_GROUP_HASH) + m.group(Hashtag.VALID_HASHTAG_GROUP_TAG));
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
                tags.add(m.group(Mention.VALID_MENTION_GROUP_AT) + m.group(Mention.VALID_MENTION_GROUP_MENTION));
        }

        return tags;
    }
}
