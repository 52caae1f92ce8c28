package com.ixvoro.dating.apps.crush.manager.user.model;

import com.ixvoro.dating.apps.crush.base.BaseBean;

/**
 * One stored photo: full image, thumbnail, caption and server id.
 */
public class PhotoBean extends BaseBean {
    private String photo_id;
    private String photo;
    private String icon;
    private String desc;

    public String getPhoto_id() {
        return photo_id;
    }

    public void setPhoto_id(String photo_id) {
        this.photo_id = photo_id;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }
}
