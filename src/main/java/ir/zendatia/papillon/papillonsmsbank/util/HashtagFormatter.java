package ir.zendatia.papillon.papillonsmsbank.util;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Marks the #tags of a text as coloured, clickable spans. The TextView needs a
 * LinkMovementMethod for the clicks to arrive.
 */
public class HashtagFormatter {

    /**
     * A tag is '#' followed by everything up to the next whitespace or '#', the same rule
     * D_Sendsms uses when it collects the tags of a new post. A lone '#' is not a tag.
     */
    static final Pattern TAG_PATTERN = Pattern.compile("#[^\\s#]+");

    /**
     * @param text      the text to show; null gives an empty result
     * @param tagClick  receives the tapped tag, for example "#love"
     * @param tagStyle  a Typeface style for the tags (Typeface.NORMAL, BOLD, ITALIC or
     *                  BOLD_ITALIC); NORMAL leaves the text's own style
     * @param tagColor  the tags' colour as a hex string such as "#5677fc"
     */
    public SpannableStringBuilder addClickablePart(String text, final HashtagClickListener tagClick, int tagStyle, String tagColor) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text == null ? "" : text);
        if (text == null) {
            return builder;
        }

        final int color = Color.parseColor(tagColor);
        Matcher matcher = TAG_PATTERN.matcher(text);
        while (matcher.find()) {
            final String tag = matcher.group();
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    if (tagClick != null) {
                        tagClick.clickedTag(tag);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    ds.setColor(color);
                    ds.setUnderlineText(false);
                }
            }, matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            if (tagStyle != Typeface.NORMAL) {
                builder.setSpan(new StyleSpan(tagStyle), matcher.start(), matcher.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }
}
