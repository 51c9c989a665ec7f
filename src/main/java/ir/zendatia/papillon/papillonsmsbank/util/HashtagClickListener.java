package ir.zendatia.papillon.papillonsmsbank.util;

/**
 * Called by the spans of HashtagFormatter when a tag is tapped. The tag keeps its leading '#'.
 */
public interface HashtagClickListener {
    void clickedTag(String tag);
}
