/*
 * Callbacks for a story's extra actions: a pause or resume signal, plus the outcome of report and
 * delete, each with a message that may be null.
 */
package ir.zendatia.papillon.papillonsmsbank.story.view;

import android.support.annotation.Nullable;

public interface StoryMoreListener {
    void onPauseOrResume(boolean pause);
    void onReport(@Nullable String message);
    void onFailedToReport(@Nullable String errorMessage);
    void onDelete(@Nullable String message);
    void onFailedToDelete(@Nullable String errorMessage);
}
