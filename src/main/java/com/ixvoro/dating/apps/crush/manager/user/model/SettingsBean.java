/*
 * Holds the user's nine integer preferences for notifications, distance and online display, and
 * profile hiding. parseUserData updates only the fields whose keys appear in the settings JSON.
 * The bean is saved as part of the user JSON that UserDataManager encrypts.
 */
package com.ixvoro.dating.apps.crush.manager.user.model;

import com.ixvoro.dating.apps.crush.base.BaseBean;

public class SettingsBean extends BaseBean {

    /**
     * fastjson maps these fields through the getter and setter names, so renaming an accessor
     * changes the JSON key, and stored profiles would no longer fill that field. Nothing here
     * limits the values to 0 or 1; each holds whatever integer the server sent.
     */
    private int viewed_me_notification;
    private int hide_except_like;
    private int message_notification;
    private int liked_me_notification;
    private int show_distance;
    private int email_notification;
    private int show_online_status;
    private int match_notification;
    private int hide_from_all;

    public int getViewed_me_notification() {
        return viewed_me_notification;
    }

    public void setViewed_me_notification(int viewed_me_notification) {
        this.viewed_me_notification = viewed_me_notification;
    }

    public int getHide_except_like() {
        return hide_except_like;
    }

    public void setHide_except_like(int hide_except_like) {
        this.hide_except_like = hide_except_like;
    }

    public int getMessage_notification() {
        return message_notification;
    }

    public void setMessage_notification(int message_notification) {
        this.message_notification = message_notification;
    }

    public int getLiked_me_notification() {
        return liked_me_notification;
    }

    public void setLiked_me_notification(int liked_me_notification) {
        this.liked_me_notification = liked_me_notification;
    }

    public int getShow_distance() {
        return show_distance;
    }

    public void setShow_distance(int show_distance) {
        this.show_distance = show_distance;
    }

    public int getEmail_notification() {
        return email_notification;
    }

    public void setEmail_notification(int email_notification) {
        this.email_notification = email_notification;
    }

    public int getShow_online_status() {
        return show_online_status;
    }

    public void setShow_online_status(int show_online_status) {
        this.show_online_status = show_online_status;
    }

    public int getMatch_notification() {
        return match_notification;
    }

    public void setMatch_notification(int match_notification) {
        this.match_notification = match_notification;
    }

    public int getHide_from_all() {
        return hide_from_all;
    }

    public void setHide_from_all(int hide_from_all) {
        this.hide_from_all = hide_from_all;
    }
}
