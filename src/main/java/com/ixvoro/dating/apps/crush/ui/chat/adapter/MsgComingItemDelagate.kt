/*
 * Renders a received message row, claiming only items whose isComMeg is true. It shows or hides
 * the time header depending on whether getTimeString returns text, then sets the message body.
 * Subclasses supply getTimeString; ChatAdapter forwards it to its getTime.
 */
package com.ixvoro.dating.apps.crush.ui.chat.adapter

import com.ixvoro.dating.apps.crush.R
import com.ixvoro.dating.apps.crush.realm.model.MessageBean
import com.quavimex.common.ui.adapter.base.ItemViewDelegate
import com.quavimex.common.ui.adapter.base.ViewHolder

abstract class MsgComingItemDelagate : ItemViewDelegate<MessageBean>{

    override fun getItemViewLayoutId(): Int {
        return R.layout.recycler_item_chat_recv_message
    }

    override fun isForViewType(item: MessageBean, position: Int): Boolean {
        return item.isComMeg
    }

    override fun convert(holder: ViewHolder, chatMessage: MessageBean, position: Int) {
        val timeStr = getTimeString(position)
        // A null header hides the view, so messages within the grouping window do not repeat the
        // time.
        if (null != timeStr) {
            holder.setVisible(R.id.tv_chattime,true)
            holder.setText(R.id.tv_chattime, timeStr)
        } else {
            holder.setVisible(R.id.tv_chattime,false)
        }
        holder.setText(R.id.tv_chatcontent, chatMessage.message)
    }
     abstract fun getTimeString(position: Int) : String?
}
