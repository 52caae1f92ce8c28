/*
 * Carries one user's full profile as public fields, including photo lists, prompt topics and
 * settings; being Serializable, it can go through Java serialization only if the nested beans are
 * serializable too.
 */
package com.ixvoro.dating.apps.crush.ui.profile.model;

import com.ixvoro.dating.apps.crush.manager.user.model.PhotoBean;
import com.ixvoro.dating.apps.crush.manager.user.model.SettingsBean;
import com.ixvoro.dating.apps.crush.ui.answer.TopicBean;

import java.io.Serializable;
import java.util.List;

//用户资料
public class UserProfileBean implements Serializable {

    public String usr_id;
    public String username;
    public String birthday;
    public int gender;
    public int match_gender;
    public int i_liked;
    public int liked_me;
    public int blocked_by_me;
    public int active;
    public List<PhotoBean> public_photos;
    public String city;
    public String state;
    public String country;
    public String latitude;
    public String longitude;
    public String about_me;
    public String work;
    public String education;
    public String last_login;
    public String create_dt;
    /**
     * membership and photo_verified_status are ints here, unlike the string fields of the same
     * names in ContactBean.
     */
    public int membership;
    public int photo_verified_status;
    public List<TopicBean> prompt_topic;
    public SettingsBean settings;
}
