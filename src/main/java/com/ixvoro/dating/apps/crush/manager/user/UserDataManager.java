/*
 * Keeps one process-wide UserBean and persists it as DES-encrypted JSON in a private
 * SharedPreferences file. The instance is created on the first getInstance call and loads any
 * stored record at once. update() writes the current bean back, and logout() clears both memory
 * and storage. getUserData() hands out the live object, which callers such as the parser modify
 * directly.
 */
package com.ixvoro.dating.apps.crush.manager.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.alibaba.fastjson.JSON;
import com.ixvoro.dating.apps.crush.manager.user.model.UserBean;
import com.quavimex.common.ui.BaseApp;
import com.quavimex.common.util.DesUtil;

public class UserDataManager {
    private final static String SPKEY_USER_DATA = "USER_DATA";
    private final static String USERPROFILE = "USERPROFILE";
    private final static String USERDESKEY = "YOUR_DES_KEY";
    private SharedPreferences preferences;
    private UserBean userBean;
    private static UserDataManager mInstance;

    /**
     * Created lazily on the first call; the constructor reads storage, so that first call does
     * disk and decryption work.
     */
    public static UserDataManager getInstance() {
        if (mInstance == null) {
            mInstance = new UserDataManager();
        }
        return mInstance;
    }

    private UserDataManager() {
        init(BaseApp.getInstance());
    }

    public void init(Context context) {
        this.preferences = context.getSharedPreferences(USERPROFILE, Context.MODE_PRIVATE);
        loadFromPref();
    }

    public void update() {
        if (userBean != null) {
            try {
                String userdata = JSON.toJSONString(userBean);
                if (userdata.isEmpty()) return;
                String data = DesUtil.encrypt(userdata, USERDESKEY);
                // apply() writes in the background, so the stored copy may lag briefly behind this
                // call.
                preferences.edit().putString(SPKEY_USER_DATA, data).apply();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    private void loadFromPref() {
        String userdata = preferences.getString(SPKEY_USER_DATA, "");
        if (!userdata.isEmpty()) {
            try {
                // If decryption or parsing fails, the exception is printed and userBean stays
                // null, which callers see as logged out.
                userdata = DesUtil.decrypt(userdata, USERDESKEY);
                userBean = JSON.parseObject(userdata, UserBean.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void logout() {
        userBean = null;
        // commit() writes synchronously, so the record is gone from storage before this returns.
        preferences.edit().remove(SPKEY_USER_DATA).commit();
    }

    public boolean isLogin() {
        return userBean != null && userBean.isLogin();
    }

    /**
     * Never returns null: a missing bean is replaced by an empty one, which is not stored until
     * update() runs.
     */
    public UserBean getUserData() {
        if (userBean == null) {
            userBean = new UserBean();
        }
        return userBean;
    }

    public boolean isVip() {
        UserBean user = getUserData();
        return user.isLogin() && user.getMembership() != 0;
    }
}
