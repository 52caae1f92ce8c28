package com.quavimex.common.ui.ratio;

/**
 * The side a ratio layout keeps; ids are the values of the fixed_attribute XML enum.
 */
public enum FixedAttribute {
    WIDTH(1), HEIGHT(2);

    private final int id;

    FixedAttribute(int id) {
        this.id = id;
    }

    /**
     * Unknown ids fall back to WIDTH, the default of the attribute-less constructor.
     */
    public static FixedAttribute fromId(int id) {
        for (FixedAttribute f : values()) {
            if (f.id == id) return f;
        }
        return WIDTH;
    }
}
