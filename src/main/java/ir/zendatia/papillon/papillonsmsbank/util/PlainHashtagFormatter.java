package ir.zendatia.papillon.papillonsmsbank.util;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import java.util.regex.Matcher;

/**
 * The list version of HashtagFormatter: the #tags are coloured the same way but are not clickable, so a tap
 * on a tag acts like a tap on the rest of the post.
 */
public class PlainHashtagFormatter {

    private static final int TAG_COLOR = Color.parseColor("#5677fc");

    /**
     * Returns the text with its tags coloured; null gives an empty result.
     */
    public SpannableStringBuilder addClickablePart(String text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
        if (text == null) {
            return builder;
        }

        Matcher matcher = HashtagFormatter.TAG_PATTERN.matcher(text);
        while (matcher.find()) {
            builder.setSpan(new ForegroundColorSpan(TAG_COLOR), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return builder;
    }
}
