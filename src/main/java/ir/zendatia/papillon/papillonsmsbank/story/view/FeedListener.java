/*
 * Callbacks that deliver fetched feed users or the current user, or report that either fetch
 * failed.
 */
package ir.zendatia.papillon.papillonsmsbank.story.view;

import java.util.ArrayList;
import java.util.HashMap;

public interface FeedListener {
    void onUsersUpdated(ArrayList<HashMap<String, String>> users);

    void onMeUpdated(HashMap<String, String> me);

    void onUsersFailed();

    void onMeFailed();
}
