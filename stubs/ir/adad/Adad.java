/*
 * Stand-in for the Adad ad SDK (older package name), which no registry serves.
 * It shows no ads, so there is nothing for the switch to turn off.
 */
package ir.adad;

public class Adad {

    public static void setDisabled(boolean isDisabled) {
    }
}
