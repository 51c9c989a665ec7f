/*
 * Callback that passes the chosen entry as a string map to onChoose.
 */
package ir.zendatia.papillon.papillonsmsbank.util;

import java.util.HashMap;

public interface OnCountryCodeChosen {
    void onChoose(HashMap<String, String> map);
}
