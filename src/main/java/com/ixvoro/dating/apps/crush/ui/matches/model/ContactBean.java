/*
 * Holds one contact entry as public fields with no logic, nesting a single photo and a settings
 * object beside plain string and int profile data.
 */
package com.ixvoro.dating.apps.crush.ui.matches.model;

import com.ixvoro.dating.apps.crush.base.BaseBean;
import com.ixvoro.dating.apps.crush.manager.user.model.PhotoBean;
import com.ixvoro.dating.apps.crush.manager.user.model.SettingsBean;

public class ContactBean extends BaseBean {
    public String usr_id;
    public String username;
    public String birthday;
    public int gender;
    public int has_viewed;
    public int i_liked;
    public int liked_me;
    public PhotoBean photo;
    public String city;
    public String state;
    public String membership;
    public String country;
    /**
     * Coordinates stay strings, so callers must parse them before doing any numeric work with
     * them.
     */
    public String latitude;
    public String longitude;
    public String like_date;
    public String last_login;
    public String match_date;
    /**
     * match_gender is a string here, while gender and the like flags are ints.
     */
    public String match_gender;
    public SettingsBean settings;
    public String photo_verified_status;
    public String disliked_dt;
    public String partner_username;
    public String partner_birthday;
}
