/*
 * Turns server JSON into Realm records of chat messages and chat sessions for the logged-in user.
 * It keeps each session's unread count and last-message fields in step with the stored messages.
 * Most writers go through one lazily opened shared Realm from getRealm, while the query helpers
 * and updateChatSessionList work on a Realm the caller passes in. parserMessageList stores a batch
 * of incoming messages before updating each sender's session, so refreshLastMessage sees the new
 * rows, and senders with no stored session go back to the caller through
 * onParserMessageListListener.
 */
package com.ixvoro.dating.apps.crush.ui.chat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixvoro.dating.apps.crush.app.Constant;
import com.ixvoro.dating.apps.crush.manager.user.model.PhotoBean;
import com.ixvoro.dating.apps.crush.realm.model.ChatSessionModel;
import com.ixvoro.dating.apps.crush.realm.model.MessageBean;
import com.ixvoro.dating.apps.crush.ui.profile.model.UserProfileBean;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatHelper {

    /**
     * Opened on the first getRealm call, and nothing in this class closes it. A Realm instance may
     * only be used on the thread that opened it, so every getRealm caller must run on that thread.
     */
    private static Realm mRealm;

    /**
     * Synchronized so that two first calls racing past the null check cannot each open an
     * instance.
     */
    public static synchronized Realm getRealm() {
        if (mRealm == null) {
            mRealm = Realm.getDefaultInstance();
        }
        return mRealm;
    }

    /**
     * Parses a JSON array of received messages for the logged-in user userid, stores them, and
     * then updates the matching sessions. Each message is flagged as incoming, with isComMeg set
     * to true.
     */
    public static void parserMessageList(final int userid, String messageList, onParserMessageListListener listener) {
        JSONArray array = JSON.parseArray(messageList);
        int size = array.size();
        // Counts the batch per sender prof_id. For example, three messages from "a" and one from
        // "b" give {a=3, b=1}, which later become unread increments.
        final Map<String, Integer> unreadMsgCountTotal = new HashMap<>();
        final List<MessageBean> messageBeen = new ArrayList<>();
        final List<String> messageIds = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            JSONObject object = array.getJSONObject(i);
            MessageBean bean = parserMessageBean(true, userid, object);
            messageIds.add(bean.message_id);
            messageBeen.add(bean);
            String key = bean.prof_id;
            if (unreadMsgCountTotal.containsKey(key)) {
                unreadMsgCountTotal.put(key, unreadMsgCountTotal.get(key) + 1);
            } else {
                unreadMsgCountTotal.put(key, 1);
            }
        }

        // One transaction writes the whole batch before any session work below, so
        // refreshLastMessage can find the newest of these messages.
        getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.insertOrUpdate(messageBeen);
            }
        });

        // Holds only the senders whose session was missing, since addChatSessionUnreadCount had
        // nowhere to add their counts. With the example above and no session for "b", this holds
        // {b=1}.
        Map<String, Integer> unreadMsgCount = new HashMap<>();
        for (Map.Entry<String, Integer> entry : unreadMsgCountTotal.entrySet()) {
            String key = entry.getKey();
            int value = entry.getValue();
            // The last message is refreshed before the unread increment, and each of the two runs
            // in its own transaction on the shared Realm.
            refreshLastMessage(userid, key);
            boolean isSuccess = addChatSessionUnreadCount(userid, key, entry.getValue());
            if (!isSuccess) {
                unreadMsgCount.put(key, value);
            }
        }
        // The sender map is delivered before the message ids; a null listener skips both
        // callbacks.
        if (listener != null) {
            listener.onParserProfidList(unreadMsgCount);
            listener.onParserMessageList(messageIds);
        }
    }

    /**
     * Copies the newest stored message between the logged-in user hauserid and profid into that
     * pair's session. With no session, or no messages, it changes nothing.
     */
    public static void refreshLastMessage(final int hauserid, final String profid) {
        getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                ChatSessionModel model = realm.where(ChatSessionModel.class)
                        .equalTo("has_usrid", hauserid)
                        .equalTo("usr_id", profid)
                        .findFirst();
                if (model == null) {
                    return;
                }
                RealmResults<MessageBean> realmResults = realm.where(MessageBean.class)
                        .equalTo("has_usrid", hauserid)
                        .equalTo("prof_id", profid)
                        .sort("ts", Sort.DESCENDING)
                        .findAll();
                if (realmResults == null || realmResults.isEmpty()) {
                    return;
                }
                MessageBean bean = realmResults.first();
                // ts is kept as text on the message, so it must hold a decimal number, or
                // Long.valueOf throws out of executeTransaction.
                model.lastmessage_ts = Long.valueOf(bean.ts);
                model.lastmessage_id = bean.message_id;
                model.lastmessage = bean.message;
            }
        });
    }

    /**
     * Builds an unmanaged message from one JSON object. Keys that are absent leave their field at
     * its default, and the status is always set to sent successfully, whatever the JSON holds.
     */
    public static MessageBean parserMessageBean(boolean isComMeg, int userid, JSONObject object) {
        final MessageBean bean = new MessageBean();
        bean.isComMeg = isComMeg;
        bean.messagestatus = Constant.MessageStatus.MessageStatusSuccessSend.getId();
        bean.has_usrid = userid;

        if (object.containsKey("type")) {
            bean.type = object.getIntValue("type");
        }
        if (object.containsKey("message_id")) {
            bean.message_id = object.getString("message_id");
        }
        if (object.containsKey("message")) {
            bean.message = object.getString("message");
        }
        if (object.containsKey("prof_id")) {
            bean.prof_id = object.getString("prof_id");
        }
        if (object.containsKey("command")) {
            bean.command = object.getString("command");
        }
        if (object.containsKey("ts")) {
            bean.ts = object.getString("ts");
        }
        if (object.containsKey("version")) {
            bean.version = object.getIntValue("version");
        }
        return bean;
    }

    /**
     * Replaces every stored session of userid with the sessions in the chatSession JSON array and
     * returns them re-queried, newest last message first. If the parse result is null, it returns
     * null and touches nothing.
     */
    public static RealmResults<ChatSessionModel> updateChatSessionList(final Realm realm, int userid, String chatSession) {
        JSONArray array = JSON.parseArray(chatSession);
        if (array == null) {
            return null;
        }
        int size = array.size();

        final RealmResults<ChatSessionModel> realmResults = getAllChatSessionByCurrentLoginUser(realm, userid);

        int resultSize = realmResults.size();

        final List<ChatSessionModel> chatSessionModels = new ArrayList<>();

        // Existing sessions are keyed by usr_id so each server entry finds its local counterpart
        // in one lookup; if two stored sessions share a usr_id, the later one wins.
        Map<String, ChatSessionModel> realmObj = new HashMap<>();

        for (int i = 0; i < resultSize; i++) {
            ChatSessionModel model = realmResults.get(i);
            realmObj.put(model.usr_id, model);
        }

        for (int j = 0; j < size; j++) {
            JSONObject object = array.getJSONObject(j);
            ChatSessionModel model = parserChatSession(userid, object);
            String uid = model.usr_id;
            // Local-only fields survive the refresh. With a stored session "a" holding unread 2
            // and a server list of "a" and "c", "a" keeps unread 2 and its last message, while "c"
            // gets nothing carried over.
            if (realmObj.containsKey(uid)) {
                ChatSessionModel oldModel = realmObj.get(uid);
                model.unread = oldModel.unread;
                model.lastmessage_ts = oldModel.lastmessage_ts;
                model.lastmessage = oldModel.lastmessage;
                model.lastmessage_id = oldModel.lastmessage_id;
            }
            chatSessionModels.add(model);
        }

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Deleting before inserting, inside one transaction, drops any session the server
                // no longer lists. In the example, every stored session other than "a" and "c" is
                // gone afterwards.
                realmResults.deleteAllFromRealm();
                realm.insertOrUpdate(chatSessionModels);
            }
        });

        return getAllChatSessionByCurrentLoginUser(realm, userid);
    }

    /**
     * Removes both the session and every stored message between the logged-in user hauserid and
     * the other user userid. Both deletions happen in one transaction, so one is never committed
     * without the other.
     */
    public static void deleteMatchedUser(Realm realm, final String userid, final int hauserid) {
        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                ChatSessionModel chatSessionModel = getChatSessionModel(realm, userid, hauserid);
                if (chatSessionModel != null) {
                    chatSessionModel.deleteFromRealm();
                }
                RealmResults<MessageBean> messageBeans = realm.where(MessageBean.class)
                        .equalTo("has_usrid", hauserid)
                        .equalTo("prof_id", userid)
                        .findAll();
                messageBeans.deleteAllFromRealm();
            }
        });
    }


    /**
     * Sorted newest last message first, which is the order updateChatSessionList returns.
     */
    public static RealmResults<ChatSessionModel> getAllChatSessionByCurrentLoginUser(Realm realm, int userId) {
        return realm.where(ChatSessionModel.class).equalTo("has_usrid", userId).sort("lastmessage_ts", Sort.DESCENDING).findAll();
    }

    public static ChatSessionModel getChatSessionModel(Realm realm, String uid, int userId) {
        return realm.where(ChatSessionModel.class).equalTo("has_usrid", userId).equalTo("usr_id", uid).findFirst();
    }

    /**
     * Adds count to the unread total of the session between hauid and profid, and reports whether
     * that session exists so callers can handle senders without one. For example, unread 2 plus
     * count 3 stores 5.
     */
    public static boolean addChatSessionUnreadCount(final int hauid, final String profid, final int count) {
        // A one-element array because the anonymous transaction cannot assign a local variable.
        // executeTransaction runs the block before it returns, so the value is already set when it
        // is read below.
        final boolean[] isExist = {false};
        getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                ChatSessionModel sessionModel = realm.where(ChatSessionModel.class)
                        .equalTo("has_usrid", hauid)
                        .equalTo("usr_id", profid)
                        .findFirst();
                if (sessionModel != null) {
                    sessionModel.unread = sessionModel.unread + count;
                    isExist[0] = true;
                }
            }
        });
        return isExist[0];
    }

    public interface onParserMessageListListener {
        void onParserMessageList(List<String> messageIds);

        void onParserProfidList(Map<String, Integer> unreadMsgCount);
    }

    public static void saveUserChatSession(UserProfileBean bean, int userId) {
        saveUserChatSession(bean, userId, 0);
    }

    /**
     * Builds a session for userId from a full profile and writes it with the given unread count; a
     * null bean does nothing.
     */
    public static void saveUserChatSession(UserProfileBean bean, int userId, int unread) {
        if (bean == null) {
            return;
        }

        final ChatSessionModel model = new ChatSessionModel();

        model.has_usrid = userId;
        model.usr_id = bean.usr_id;
        model.last_login = bean.last_login;
        model.i_liked = bean.i_liked;
        // A session saved from a profile is always marked as viewed with "1".
        model.has_viewed = "1";

        List<PhotoBean> photos = bean.public_photos;
        // Uses the first public photo's icon, or an empty string when the list is empty;
        // public_photos itself must not be null.
        model.photo = photos.size() > 0 ? photos.get(0).getIcon() : "";
        model.state = bean.state;
        model.match_gender = bean.match_gender;
        model.city = bean.city;
        model.latitude = bean.latitude;
        model.membership = bean.membership;
        model.birthday = bean.birthday;
        model.gender = bean.gender;
        model.country = bean.country;
        model.longitude = bean.longitude;
        model.photo_verified_status = bean.photo_verified_status;
        model.liked_me = bean.liked_me;
        model.username = bean.username;
        // settings is stored as JSON text, like the string parserChatSession keeps from the
        // server.
        model.settings = JSON.toJSONString(bean.settings);
        model.unread = unread;

        getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                realm.insertOrUpdate(model);
            }
        });
        // The new model carries no last-message fields, so they are filled afterwards from the
        // stored messages in a second transaction.
        refreshLastMessage(userId, bean.usr_id);
    }

    /**
     * All messages between the logged-in user and uid, oldest first.
     */
    public static RealmResults<MessageBean> getMessageBean(Realm realm, String uid, int userid) {
        return realm.where(MessageBean.class).equalTo("has_usrid", userid).equalTo("prof_id", uid).sort("ts", Sort.ASCENDING).findAll();
    }

    /**
     * The user's messages still waiting to be sent, oldest first.
     */
    public static RealmResults<MessageBean> getSendingMessageBean(Realm realm, int userid) {
        return realm.where(MessageBean.class)
                .equalTo("has_usrid", userid)
                .equalTo("messagestatus", Constant.MessageStatus.MessageStatusWillSend.getId())
                .sort("ts", Sort.ASCENDING)
                .findAll();
    }

    /**
     * Marks every message the user still has waiting to be sent as failed, in one transaction on
     * the shared Realm.
     */
    public static void changeSendingMessageToFail(int hasuserid) {
        getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<MessageBean> results = getSendingMessageBean(realm, hasuserid);
                if (results == null || results.isEmpty()) {
                    return;
                }
                int size = results.size();
                // From the end: each message marked failed leaves the live results at once.
                for (int i = size - 1; i >= 0; i--) {
                    MessageBean messageBean = results.get(i);
                    messageBean.messagestatus = Constant.MessageStatus.MessageStatusSendFailed.getId();
                }
            }
        });
    }

    /**
     * Looks the message up by message_id alone, across all users; an unknown id changes nothing.
     */
    public static void setMessageStatus(final String mid, final int status) {
        getRealm().executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                MessageBean messageBean = realm.where(MessageBean.class)
                        .equalTo("message_id", mid)
                        .findFirst();
                if (messageBean == null) return;
                messageBean.messagestatus = status;
            }
        });
    }

    /**
     * Builds an unmanaged session for userid from one JSON object; absent keys leave their fields
     * at their defaults.
     */
    public static ChatSessionModel parserChatSession(int userid, JSONObject object) {
        ChatSessionModel model =  new ChatSessionModel();
        model.has_usrid = userid;
        if (object.containsKey("usr_id")) {
              model.usr_id = object.getString("usr_id");
        }
        if (object.containsKey("username")) {
            model.username = object.getString("username");
        }
        if (object.containsKey("settings")) {
            model.settings = object.getString("settings");
        }
        if (object.containsKey("liked_me")) {
            model.liked_me = object.getIntValue("liked_me");
        }
        if (object.containsKey("photo_verified_status")) {
            model.photo_verified_status = object.getIntValue("photo_verified_status");
        }
        if (object.containsKey("longitude")) {
            model.longitude = object.getString("longitude");
        }
        if (object.containsKey("country")) {
            model.country = object.getString("country");
        }
        if (object.containsKey("gender")) {
            model.gender = object.getIntValue("gender");
        }
        if (object.containsKey("birthday")) {
            model.birthday = object.getString("birthday");
        }
        if (object.containsKey("membership")) {
            model.membership = object.getIntValue("membership");
        }
        if (object.containsKey("latitude")) {
            model.latitude = object.getString("latitude");
        }
        if (object.containsKey("city")) {
            model.city = object.getString("city");
        }
        if (object.containsKey("state")) {
            model.state = object.getString("state");
        }
        if (object.containsKey("photo")) {
            // photo arrives as the JSON text of an object, and only its icon is kept: a photo
            // value of {"icon":"p.jpg"} stores "p.jpg". Text that parses to null, or that lacks
            // icon, leaves photo unset.
            JSONObject photoObj = JSON.parseObject(object.getString("photo"));
            if (photoObj != null && photoObj.containsKey("icon")) {
                model.photo = photoObj.getString("icon");
            }
        }
        if (object.containsKey("has_viewed")) {
            model.has_viewed = object.getString("has_viewed");
        }
        if (object.containsKey("i_liked")) {
            model.i_liked = object.getIntValue("i_liked");
        }
        if (object.containsKey("last_login")) {
            model.last_login = object.getString("last_login");
        }
        if (object.containsKey("match_date")) {
            model.match_date = object.getString("match_date");
        }
        return model;
    }
}
