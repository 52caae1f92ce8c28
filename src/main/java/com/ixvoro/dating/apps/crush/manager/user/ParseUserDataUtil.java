/*
 * Merges a server JSON user record into the single in-memory user held by UserDataManager and,
 * when asked, saves it. parseUserData takes the shared UserBean from getUserData and overwrites
 * only the fields whose keys appear in the JSON. It fills the nested settings, badge counts and
 * photo lists into existing objects, or into new ones when none exist. Birthday text goes through
 * checkBirthday, which parses yyyy-MM-dd and asks checkAge for a whole-year age.
 * getJsonStringNullToEmpty turns absent or null text values into empty strings, so those fields
 * are never set to null.
 */
package com.ixvoro.dating.apps.crush.manager.user;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.ixvoro.dating.apps.crush.manager.user.model.BadgeCountBean;
import com.ixvoro.dating.apps.crush.manager.user.model.PhotoBean;
import com.ixvoro.dating.apps.crush.manager.user.model.SettingsBean;
import com.ixvoro.dating.apps.crush.manager.user.model.UserBean;
import com.ixvoro.dating.apps.crush.ui.answer.TopicBean;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ParseUserDataUtil {
    /**
     * Returns true only for a yyyy-MM-dd string whose age from checkAge is 18 to 80 inclusive.
     * Empty or null input gives false, and so does any parse exception, which is printed and
     * swallowed.
     */
    public static boolean checkBirthday(String birthday) {
        if (TextUtils.isEmpty(birthday)) {
            return false;
        }
        boolean ret = false;
        // A new formatter is made on every call because SimpleDateFormat keeps mutable state
        // between parses.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date birthDate = simpleDateFormat.parse(birthday);
            int birthage = checkAge(birthDate);
            if (birthage >= 18 && birthage <= 80) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Counts full years from birthDay to now. It starts from the year difference and takes one off
     * if this year's birthday has not come yet. Example: born on the 20th of the current month and
     * checked on the 10th, the months are equal and 10 < 20, so the difference drops by one. Born
     * in any later month, it drops by one whatever the day. A birthDay in the future gives a
     * negative age.
     */
    public static int checkAge(Date birthDay) {
        int age = 0;
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        int yearNow = cal.get(Calendar.YEAR);
        int monthNow = cal.get(Calendar.MONTH);
        int dayOfMonthNow = cal.get(Calendar.DAY_OF_MONTH);
        // The same Calendar is reused, so the current-date fields must be read out before this
        // call overwrites its time.
        cal.setTime(birthDay);
        int yearBirth = cal.get(Calendar.YEAR);
        int monthBirth = cal.get(Calendar.MONTH);
        int dayOfMonthBirth = cal.get(Calendar.DAY_OF_MONTH);
        age = yearNow - yearBirth;
        if (monthNow <= monthBirth) {
            if (monthNow == monthBirth) {
                if (dayOfMonthNow < dayOfMonthBirth) age--;

            } else {
                age--;
            }
        }
        return age;
    }

    /**
     * Reads key as text and returns an empty string when the key is absent or its value is null;
     * object itself must not be null.
     */
    public static String getJsonStringNullToEmpty(JSONObject object, String key) {
        String tmp = object.getString(key);
        if (tmp == null) {
            tmp = "";
        }
        return tmp;
    }

    /**
     * Merges jsonObject into the shared UserBean from UserDataManager. A field changes only when
     * its key is present, so partial payloads keep earlier values. With isUpdate true the merged
     * bean is then encrypted and saved through update(); with false the change stays in memory
     * only. A null jsonObject returns before anything is touched.
     */
    public static void parseUserData(JSONObject jsonObject, boolean isUpdate) {
        UserDataManager userDataManager = UserDataManager.getInstance();
        if (jsonObject == null) {
            return;
        }
        UserBean userBean = userDataManager.getUserData();
        if (jsonObject.containsKey("birthday")) {
            userBean.setBirthday(getJsonStringNullToEmpty(jsonObject, "birthday"));
        }
        // This runs even when birthday is absent from the JSON, so a previously stored birthday
        // that fails the 18 to 80 check is also cleared to empty.
        if (!checkBirthday(userBean.getBirthday())) {
            userBean.setBirthday("");
        }
        // Integer fields are read with getIntValue, which turns a present but null value into 0.
        if (jsonObject.containsKey("usr_id")) {
            userBean.setUsr_id(jsonObject.getIntValue("usr_id"));
        }
        if (jsonObject.containsKey("username")) {
            userBean.setUsername(getJsonStringNullToEmpty(jsonObject, "username"));
        }
        if (jsonObject.containsKey("gender")) {
            userBean.setGender(jsonObject.getIntValue("gender"));
        }
        if (jsonObject.containsKey("active")) {
            userBean.setActive(jsonObject.getIntValue("active"));
        }
        if (jsonObject.containsKey("create_dt")) {
            userBean.setCreate_dt(getJsonStringNullToEmpty(jsonObject, "create_dt"));
        }
        if (jsonObject.containsKey("country")) {
            userBean.setCountry(getJsonStringNullToEmpty(jsonObject, "country"));
        }
        if (jsonObject.containsKey("state")) {
            userBean.setState(getJsonStringNullToEmpty(jsonObject, "state"));
        }
        if (jsonObject.containsKey("city")) {
            userBean.setCity(getJsonStringNullToEmpty(jsonObject, "city"));
        }
        if (jsonObject.containsKey("latitude")) {
            userBean.setLatitude(getJsonStringNullToEmpty(jsonObject, "latitude"));
        }
        if (jsonObject.containsKey("longitude")) {
            userBean.setLongitude(getJsonStringNullToEmpty(jsonObject, "longitude"));
        }
        if (jsonObject.containsKey("photo_verified_status")) {
            userBean.setPhoto_verified_status(jsonObject.getIntValue("photo_verified_status"));
        }
        if (jsonObject.containsKey("last_login")) {
            userBean.setLast_login(getJsonStringNullToEmpty(jsonObject, "last_login"));
        }
        if (jsonObject.containsKey("membership")) {
            userBean.setMembership(jsonObject.getIntValue("membership"));
        }
        if (jsonObject.containsKey("match_gender")) {
            userBean.setMatch_gender(jsonObject.getIntValue("match_gender"));
        }
        if (jsonObject.containsKey("match_min_age")) {
            userBean.setMatch_min_age(jsonObject.getIntValue("match_min_age"));
        }
        if (jsonObject.containsKey("match_max_age")) {
            userBean.setMatch_max_age(jsonObject.getIntValue("match_max_age"));
        }
        if (jsonObject.containsKey("max_distance")) {
            userBean.setMax_distance(jsonObject.getIntValue("max_distance"));
        }
        // work, education and my_question use plain getString, so a null value in the JSON is
        // stored as null rather than as an empty string.
        if (jsonObject.containsKey("work")) {
            userBean.setWork(jsonObject.getString("work"));
        }
        if (jsonObject.containsKey("education")) {
            userBean.setEducation(jsonObject.getString("education"));
        }
        if (jsonObject.containsKey("my_question")) {
            userBean.setMy_question(jsonObject.getString("my_question"));
        }
        if (jsonObject.containsKey("about_me")) {
            userBean.setAbout_me(getJsonStringNullToEmpty(jsonObject, "about_me"));
        }
        if (jsonObject.containsKey("session_id")) {
            userBean.setSession_id(getJsonStringNullToEmpty(jsonObject, "session_id"));
        }
        if (jsonObject.containsKey("prompt_topic")) {
            // The topic list is replaced as a whole from the array text, not merged with existing
            // entries.
            userBean.setPrompt_topic(JSON.parseArray(jsonObject.getString("prompt_topic"), TopicBean.class));
        }
        // An existing settings object is updated in place, so keys absent from the nested JSON
        // keep their earlier values; a zeroed one is created only when none exists.
        SettingsBean settings = userBean.getSettings();
        if (settings == null) {
            settings = new SettingsBean();
        }
        if (jsonObject.containsKey("settings")) {
            JSONObject jsetting = jsonObject.getJSONObject("settings");
            if (jsetting.containsKey("viewed_me_notification")) {
                settings.setViewed_me_notification(jsetting.getIntValue("viewed_me_notification"));
            }
            if (jsetting.containsKey("message_notification")) {
                settings.setMessage_notification(jsetting.getIntValue("message_notification"));
            }
            if (jsetting.containsKey("liked_me_notification")) {
                settings.setLiked_me_notification(jsetting.getIntValue("liked_me_notification"));
            }
            if (jsetting.containsKey("show_distance")) {
                settings.setShow_distance(jsetting.getIntValue("show_distance"));
            }
            if (jsetting.containsKey("email_notification")) {
                settings.setEmail_notification(jsetting.getIntValue("email_notification"));
            }
            if (jsetting.containsKey("match_notification")) {
                settings.setMatch_notification(jsetting.getIntValue("match_notification"));
            }
            if (jsetting.containsKey("show_online_status")) {
                settings.setShow_online_status(jsetting.getIntValue("show_online_status"));
            }
            if (jsetting.containsKey("hide_except_like")) {
                settings.setHide_except_like(jsetting.getIntValue("hide_except_like"));
            }
            if (jsetting.containsKey("hide_from_all")) {
                settings.setHide_from_all(jsetting.getIntValue("hide_from_all"));
            }

        }
        // Settings are set back on every call, so afterwards the user always has non-null settings
        // even when the JSON carried none.
        userBean.setSettings(settings);
        BadgeCountBean badegCount = userBean.getBadge_count();
        if (badegCount == null) {
            badegCount = new BadgeCountBean();
        }
        if (jsonObject.containsKey("badge_count")) {
            JSONObject jbadge = jsonObject.getJSONObject("badge_count");
            if (jbadge.containsKey("new_viewed_me_cnt")) {
                badegCount.setNew_viewed_me_cnt(jbadge.getIntValue("new_viewed_me_cnt"));
            }
            if (jbadge.containsKey("new_matched_cnt")) {
                badegCount.setNew_matched_cnt(jbadge.getIntValue("new_matched_cnt"));
            }
            if (jbadge.containsKey("new_liked_me_cnt")) {
                badegCount.setNew_liked_me_cnt(jbadge.getIntValue("new_liked_me_cnt"));
            }


        }
        // The same rule as for settings applies: the badge count object is never left null.
        userBean.setBadge_count(badegCount);

        // Photo lists are replaced as a whole, not merged. If the key is missing or the array
        // parses to null, the earlier list, or a new empty one, is kept.
        List<PhotoBean> private_photos = userBean.getPrivate_photos();
        if (private_photos == null) {
            private_photos = new ArrayList<>();
        }
        if (jsonObject.containsKey("private_photos")) {
            List<PhotoBean> photoBeans = JSON.parseArray(jsonObject.getString("private_photos"), PhotoBean.class);
            if (photoBeans != null) {
                private_photos = photoBeans;
            }
        }
        userBean.setPrivate_photos(private_photos);
        List<PhotoBean> public_photos = userBean.getPublic_photos();
        if (public_photos == null) {
            public_photos = new ArrayList<>();
        }
        if (jsonObject.containsKey("public_photos")) {
            List<PhotoBean> photoBeans = JSON.parseArray(jsonObject.getString("public_photos"), PhotoBean.class);
            if (photoBeans != null) {
                public_photos = photoBeans;
            }
        }
        userBean.setPublic_photos(public_photos);
        if (isUpdate) {
            userDataManager.update();
        }
    }
}
