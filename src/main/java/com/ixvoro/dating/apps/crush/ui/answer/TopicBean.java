/*
 * Plain data record for one topic: its id, the topic text and a reply.
 */
package com.ixvoro.dating.apps.crush.ui.answer;

import com.ixvoro.dating.apps.crush.base.BaseBean;

/**
 * 话题bean
 */

public class TopicBean extends BaseBean {
    public int id;
    public String topic;
    public String reply;
}
