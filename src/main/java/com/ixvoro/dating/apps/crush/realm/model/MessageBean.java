/*
 * Realm object for one chat message, keyed by message_id. The second constructor builds an
 * outgoing message with version 2 and the "will send" status. toJsonString serializes a subset of
 * the fields for sending.
 */
package com.ixvoro.dating.apps.crush.realm.model;

import com.alibaba.fastjson.JSON;
import com.ixvoro.dating.apps.crush.app.Constant;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.HashMap;
import java.util.Map;

public class MessageBean extends RealmObject {
    @PrimaryKey
    public   String message_id;
    public int version;//消息版本
    public String command;//消息指令
    public int has_usrid;//判断我是不是接收者
    public String prof_id ;
    public int type;//消息类型
    public String ts ;
    public String message ;//消息主体
    public boolean isComMeg;//是否是收到的消息
    public int messagestatus;//消息状态

    /**
     * Realm needs a public no-argument constructor to create managed instances.
     */
    public MessageBean() {

    }

    /**
     * Sets only the routing and content fields. isComMeg stays false, and the status and version
     * are fixed below.
     */
    public MessageBean(String command, String prof_id, String message,
                       int type, String ts, String message_id, int has_usrid)
    {
        this.command = command;
        this.prof_id = prof_id;
        this.message = message;
        this.type = type;
        this.ts = ts;
        this.message_id = message_id;
        this.has_usrid = has_usrid;
        this.messagestatus = Constant.MessageStatus.MessageStatusWillSend.getId();
        this.version = 2;
    }


    /**
     * Only message_id, command, prof_id, message, type, ts and version go into the JSON.
     * has_usrid, isComMeg and messagestatus stay local.
     */
    public String toJsonString() {
        Map<String, Object> parames = new HashMap<>();
        parames.put("message_id", message_id);
        parames.put("command", command);
        parames.put("prof_id", prof_id);
        parames.put("message",message);
        parames.put("type", type);
        parames.put("ts", ts);
        parames.put("version", version);
        return JSON.toJSONString(parames);
    }

}
