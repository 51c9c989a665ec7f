package ir.zendatia.papillon.papillonsmsbank.util;

/**
 * Called by the spans of TST when a tag is tapped. The tag keeps its leading '#'.
 */
public interface TagClick {
    void clickedTag(String tag);
}
