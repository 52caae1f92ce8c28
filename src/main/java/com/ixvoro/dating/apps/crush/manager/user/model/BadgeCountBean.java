/*
 * Holds three unread counters, for viewed-me, matched and liked-me events, which parseUserData
 * fills from the badge_count object. Each starts at 0 and keeps its old value when its key is
 * absent.
 */
package com.ixvoro.dating.apps.crush.manager.user.model;

import com.ixvoro.dating.apps.crush.base.BaseBean;

public class BadgeCountBean extends BaseBean {
    private int new_viewed_me_cnt;
    private int new_matched_cnt;
    private int new_liked_me_cnt;

    public int getNew_viewed_me_cnt() {
        return new_viewed_me_cnt;
    }

    public void setNew_viewed_me_cnt(int new_viewed_me_cnt) {
        this.new_viewed_me_cnt = new_viewed_me_cnt;
    }

    public int getNew_matched_cnt() {
        return new_matched_cnt;
    }

    public void setNew_matched_cnt(int new_matched_cnt) {
        this.new_matched_cnt = new_matched_cnt;
    }

    public int getNew_liked_me_cnt() {
        return new_liked_me_cnt;
    }

    public void setNew_liked_me_cnt(int new_liked_me_cnt) {
        this.new_liked_me_cnt = new_liked_me_cnt;
    }
}
