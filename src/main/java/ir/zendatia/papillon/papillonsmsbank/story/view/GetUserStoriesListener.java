/*
 * Receives the result of GetUserStories: the stories with their session id, or a failure message
 * that may be null.
 */
package ir.zendatia.papillon.papillonsmsbank.story.view;

import java.util.ArrayList;
import java.util.HashMap;

public interface GetUserStoriesListener {

    void onStoriesFetched(String sessionId, ArrayList<HashMap<String, String>> stories);

    void onFailed(String errorMessage);
}
