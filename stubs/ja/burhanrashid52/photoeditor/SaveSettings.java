/*
 * Stand-in for ja.burhanrashid52.photoeditor (the modified PhotoEditor edition this app was
 * written against), which no registry serves.
 */
package ja.burhanrashid52.photoeditor;

/**
 * Options for PhotoEditor.saveAsFile.
 */
public class SaveSettings {

    private final boolean clearViewsEnabled;
    private final boolean transparencyEnabled;

    private SaveSettings(Builder builder) {
        this.clearViewsEnabled = builder.clearViewsEnabled;
        this.transparencyEnabled = builder.transparencyEnabled;
    }

    /**
     * Whether the added items and the drawing are cleared after a successful save.
     */
    boolean isClearViewsEnabled() {
        return clearViewsEnabled;
    }

    /**
     * Whether the editor's background is left out, so the areas outside the picture stay
     * transparent (formats without alpha, such as JPEG, turn them black).
     */
    boolean isTransparencyEnabled() {
        return transparencyEnabled;
    }

    public static class Builder {
        private boolean clearViewsEnabled = true;
        private boolean transparencyEnabled = true;

        public Builder setClearViewsEnabled(boolean clearViewsEnabled) {
            this.clearViewsEnabled = clearViewsEnabled;
            return this;
        }

        public Builder setTransparencyEnabled(boolean transparencyEnabled) {
            this.transparencyEnabled = transparencyEnabled;
            return this;
        }

        public SaveSettings build() {
            return new SaveSettings(this);
        }
    }
}
