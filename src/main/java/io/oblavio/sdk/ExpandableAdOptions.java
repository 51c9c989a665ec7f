/*
 * Immutable options for an expandable ad: a child entrance type and a transformable flag that
 * defaults to true. They are built only through Builder. toString folds both values into one key;
 * for example, type 2 without transform gives "expandableAd_childEntrance2_transform0".
 */
package io.oblavio.sdk;

class ExpandableAdOptions {
    private int childEntranceType;
    /**
     * This default is always replaced by the builder's value, which has its own default of true.
     */
    private boolean transformable = true;

    private ExpandableAdOptions(Builder builder){
        childEntranceType = builder.childEntranceType;
        transformable = builder.transformable;
    }

    int getChildEntranceType(){
        return childEntranceType;
    }

    boolean isTransformable(){
        return transformable;
    }

    @Override
    public String toString() {
        return "expandableAd_childEntrance" + childEntranceType + "_transform" + (transformable ? "1" : "0");
    }

    public static class Builder {
        private int childEntranceType;
        private boolean transformable = true;

        public Builder childEntranceType(int type){
            childEntranceType = type;
            return this;
        }

        public Builder transformable(boolean transformable){
            this.transformable = transformable;
            return this;
        }

        public ExpandableAdOptions build(){
            return new ExpandableAdOptions(this);
        }
    }
}
