/*
 * Describes one profile row: title, shown value, background, optional icon resource and key.
 */
package com.ixvoro.dating.apps.crush.ui.profile.model;

public class ProfileCellModel {
    public String title;
    public String value;
    public int background;

    public int resId;
    public String key;

    /**
     * resId stays 0 here, and value and key start null until set directly.
     */
    public ProfileCellModel(String title, int background) {
        this.title = title;
        this.background = background;
    }

    public ProfileCellModel(int resId, String title, int background) {
        this.resId = resId;
        this.title = title;
        this.background = background;
    }
}
