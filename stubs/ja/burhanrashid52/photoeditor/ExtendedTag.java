/*
 * Stand-in for ja.burhanrashid52.photoeditor (the modified PhotoEditor edition this app was
 * written against), which no registry serves.
 */
package ja.burhanrashid52.photoeditor;

/**
 * Immutable tag that PhotoEditor sets on every item it adds. For text items data is the text type
 * as an integer string, and object holds the extra JSON the item was added with (for example a
 * place), or null.
 */
public class ExtendedTag {

    private final ViewType viewType;
    private final String data;
    private final Object object;
    private final int textSize;
    private final int textColor;
    private final boolean backgroundMode;
    private final String itemId;

    private ExtendedTag(Builder builder) {
        this.viewType = builder.viewType;
        this.data = builder.data;
        this.object = builder.object;
        this.textSize = builder.textSize;
        this.textColor = builder.textColor;
        this.backgroundMode = builder.backgroundMode;
        this.itemId = builder.itemId;
    }

    public ViewType getViewType() {
        return viewType;
    }

    public String getData() {
        return data;
    }

    public Object getObject() {
        return object;
    }

    public int getTextSize() {
        return textSize;
    }

    public int getTextColor() {
        return textColor;
    }

    public boolean getIsBackgroundMode() {
        return backgroundMode;
    }

    public String getItemId() {
        return itemId;
    }

    public static class Builder {
        private ViewType viewType;
        private String data;
        private Object object;
        private int textSize;
        private int textColor;
        private boolean backgroundMode;
        private String itemId;

        public Builder viewType(ViewType viewType) {
            this.viewType = viewType;
            return this;
        }

        public Builder data(String data) {
            this.data = data;
            return this;
        }

        public Builder object(Object object) {
            this.object = object;
            return this;
        }

        public Builder textSize(int textSize) {
            this.textSize = textSize;
            return this;
        }

        public Builder textColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder backgroundMode(boolean backgroundMode) {
            this.backgroundMode = backgroundMode;
            return this;
        }

        public Builder itemId(String itemId) {
            this.itemId = itemId;
            return this;
        }

        public ExtendedTag build() {
            return new ExtendedTag(this);
        }
    }
}
