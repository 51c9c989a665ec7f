/*
 * Stand-in for the Adad ad SDK (newer package name), which no registry serves.
 * Initialising it connects to nothing and shows no ads.
 */
package ir.adad.client;

import android.content.Context;

public class Adad {

    public static void initialize(Context context) {
    }
}
