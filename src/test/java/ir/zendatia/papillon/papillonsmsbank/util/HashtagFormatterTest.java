/*
 * Checks the two hashtag formatters on the same post text. HashtagFormatter wraps each tag in a
 * ClickableSpan that hands the tag to the listener. PlainHashtagFormatter only adds colour spans
 * and adds no click handling.
 */
package ir.zendatia.papillon.papillonsmsbank.util;

import static org.junit.Assert.assertEquals;

import android.text.SpannableStringBuilder;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HashtagFormatterTest {

    /**
     * Two tags, one with an underscore, so the expected span count of two only holds if the
     * underscore stays inside the tag.
     */
    private static final String TEXT = "تولدت مبارک #تولد و #دوستی_خوب";

    @Test
    public void eachTagOfAPostIsAClickableSpanThatNamesTheTag() {
        final List<String> clicked = new ArrayList<>();
        SpannableStringBuilder text = new HashtagFormatter().addClickablePart(TEXT, new HashtagClickListener() {
            @Override
            public void clickedTag(String tag) {
                clicked.add(tag);
            }
        }, 0, "#5677fc");

        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, spans.length);
        List<String> covered = new ArrayList<>();
        for (ClickableSpan span : spans) {
            covered.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString());
            // Clicking with no view must still reach clickedTag, because the listener alone
            // records the tag.
            span.onClick(null);
        }
        // Comparing the lists in the same order proves that each span reports exactly the text it
        // covers, including the leading '#'.
        assertEquals(covered, clicked);
        assertEquals(true, covered.contains("#تولد") && covered.contains("#دوستی_خوب"));
    }

    @Test
    public void inListsTheTagsAreOnlyColoured() {
        // The same text gives two colour spans and no clickable ones.
        SpannableStringBuilder text = new PlainHashtagFormatter().addClickablePart(TEXT);
        assertEquals(2, text.getSpans(0, text.length(), ForegroundColorSpan.class).length);
        assertEquals(0, text.getSpans(0, text.length(), ClickableSpan.class).length);
    }
}
