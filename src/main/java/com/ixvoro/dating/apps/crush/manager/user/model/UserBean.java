package com.ixvoro.dating.apps.crush.manager.user.model;

import com.alibaba.fastjson.annotation.JSONField;
import com.ixvoro.dating.apps.crush.base.BaseBean;
import com.ixvoro.dating.apps.crush.ui.answer.TopicBean;

import java.util.List;

/**
 * The signed-in user's account and profile, stored by UserDataManager.
 */
public class UserBean extends BaseBean {
    private int usr_id;
    private String session_id;
    private String username;
    private int gender;
    private String birthday;
    private int active;
    private String create_dt;
    private String country;
    private String state;
    private String city;
    private String latitude;
    private String longitude;
    private int photo_verified_status;
    private int membership;
    private String last_login;
    private int match_gender;
    private int match_min_age;
    private int match_max_age;
    private int max_distance;
    private String work;
    private String education;
    private String my_question;
    private String about_me;
    private List<TopicBean> prompt_topic;
    private SettingsBean settings;
    private BadgeCountBean badge_count;
    private List<PhotoBean> private_photos;
    private List<PhotoBean> public_photos;
    private String email;
    private String phone;
    private int accountType;

    /**
     * Signed in once a login reply handed over a session.
     */
    @JSONField(serialize = false)
    public boolean isLogin() {
        return session_id != null && !session_id.isEmpty();
    }

    public int getUsr_id() {
        return usr_id;
    }

    public void setUsr_id(int usr_id) {
        this.usr_id = usr_id;
    }

    public String getSession_id() {
        return session_id;
    }

    public void setSession_id(String session_id) {
        this.session_id = session_id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public String getCreate_dt() {
        return create_dt;
    }

    public void setCreate_dt(String create_dt) {
        this.create_dt = create_dt;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public int getPhoto_verified_status() {
        return photo_verified_status;
    }

    public void setPhoto_verified_status(int photo_verified_status) {
        this.photo_verified_status = photo_verified_status;
    }

    public int getMembership() {
        return membership;
    }

    public void setMembership(int membership) {
        this.membership = membership;
    }

    public String getLast_login() {
        return last_login;
    }

    public void setLast_login(String last_login) {
        this.last_login = last_login;
    }

    public int getMatch_gender() {
        return match_gender;
    }

    public void setMatch_gender(int match_gender) {
        this.match_gender = match_gender;
    }

    public int getMatch_min_age() {
        return match_min_age;
    }

    public void setMatch_min_age(int match_min_age) {
        this.match_min_age = match_min_age;
    }

    public int getMatch_max_age() {
        return match_max_age;
    }

    public void setMatch_max_age(int match_max_age) {
        this.match_max_age = match_max_age;
    }

    public int getMax_distance() {
        return max_distance;
    }

    public void setMax_distance(int max_distance) {
        this.max_distance = max_distance;
    }

    public String getWork() {
        return work;
    }

    public void setWork(String work) {
        this.work = work;
    }

    public String getEducation() {
        return education;
    }

    public void setEducation(String education) {
        this.education = education;
    }

    public String getMy_question() {
        return my_question;
    }

    public void setMy_question(String my_question) {
        this.my_question = my_question;
    }

    public String getAbout_me() {
        return about_me;
    }

    public void setAbout_me(String about_me) {
        this.about_me = about_me;
    }

    public List<TopicBean> getPrompt_topic() {
        return prompt_topic;
    }

    public void setPrompt_topic(List<TopicBean> prompt_topic) {
        this.prompt_topic = prompt_topic;
    }

    public SettingsBean getSettings() {
        return settings;
    }

    public void setSettings(SettingsBean settings) {
        this.settings = settings;
    }

    public BadgeCountBean getBadge_count() {
        return badge_count;
    }

    public void setBadge_count(BadgeCountBean badge_count) {
        this.badge_count = badge_count;
    }

    public List<PhotoBean> getPrivate_photos() {
        return private_photos;
    }

    public void setPrivate_photos(List<PhotoBean> private_photos) {
        this.private_photos = private_photos;
    }

    public List<PhotoBean> getPublic_photos() {
        return public_photos;
    }

    public void setPublic_photos(List<PhotoBean> public_photos) {
        this.public_photos = public_photos;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public int getAccountType() {
        return accountType;
    }

    public void setAccountType(int accountType) {
        this.accountType = accountType;
    }
}
