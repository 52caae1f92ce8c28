/*
 * Realm object holding one row of the chat list per user. It stores profile details, location,
 * match data, the last message preview, like and block flags, and the unread count. Because usr_id
 * is the primary key, there is at most one stored row per usr_id.
 */
package com.ixvoro.dating.apps.crush.realm.model;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

public class ChatSessionModel extends RealmObject {

    @PrimaryKey
    public String usr_id ;

    public String username ;
    public String city ;
    public String state ;
    public String country ;
    public String photo ;
    public String birthday ;
    public String last_login ;
    public String lastmessage ;
    /**
     * Stored as a long, unlike the other time fields, which are strings.
     */
    public long lastmessage_ts ;
    public String lastmessage_id ;
    public String latitude ;
    public String longitude ;
    public String match_date ;
    public String settings ;
    public String has_viewed ;
    public int photo_verified_status ;
    public int match_gender ;
    public int has_usrid ;
    public int gender ;
    public int membership ;
    public int i_liked ;
    public int liked_me ;
    public int blocked_by_me ;
    public int unread ;
}
