package com.ixvoro.dating.apps.crush.ui.chat.model;

import com.ixvoro.dating.apps.crush.base.BaseBean;
import com.ixvoro.dating.apps.crush.manager.user.UserDataManager;

/**
 * The asking or the answering user of a match question.
 */
public class AnswerUserBean extends BaseBean {
    private int usr_id;
    private String username;

    public int getUsr_id() {
        return usr_id;
    }

    public void setUsr_id(int usr_id) {
        this.usr_id = usr_id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * True when this user is the signed-in user.
     */
    public boolean isMine() {
        return usr_id == UserDataManager.getInstance().getUserData().getUsr_id();
    }
}
