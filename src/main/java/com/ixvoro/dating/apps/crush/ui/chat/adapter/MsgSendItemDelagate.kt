/*
 * Renders an outgoing message row, claiming items whose isComMeg is false, with the same time
 * header handling as incoming rows. It also shows status icons driven by messagestatus. Failed
 * messages show a retry icon that resends through MainActivity. A will-send status shows a sending
 * indicator, and a successful send shows neither icon.
 */
package com.ixvoro.dating.apps.crush.ui.chat.adapter

import android.view.View
import com.ixvoro.dating.apps.crush.R
import com.ixvoro.dating.apps.crush.activities.MainActivity
import com.ixvoro.dating.apps.crush.app.Constant.MessageStatus
import com.ixvoro.dating.apps.crush.realm.model.MessageBean
import com.ixvoro.dating.apps.crush.ui.chat.ChatHelper
import com.quavimex.common.ui.adapter.base.ItemViewDelegate
import com.quavimex.common.ui.adapter.base.ViewHolder

/**
 * 发送消息providr
 */
abstract class MsgSendItemDelagate : ItemViewDelegate<MessageBean> {


    override fun getItemViewLayoutId(): Int {
        return R.layout.recycler_item_chat_send_message
    }

    override fun isForViewType(item: MessageBean, position: Int): Boolean {

        return !item.isComMeg
    }

    override fun convert(holder: ViewHolder, chatMessage: MessageBean, position: Int) {
        val timeStr = getTimeString(position)
        if (null != timeStr) {
            holder.setVisible(R.id.tv_chattime,true)
            holder.setText(R.id.tv_chattime, timeStr)
        } else {
            holder.setVisible(R.id.tv_chattime,false)
        }
        holder.setText(R.id.tv_chatcontent, chatMessage.message)
        // Both icons are reset before the status checks because holders are reused. A status that
        // matches no branch leaves both hidden.
        holder.setVisible(R.id.iv_sending, false)
        holder.setVisible(R.id.iv_fail, false)
        val messageStatus = chatMessage.messagestatus
        // Both failure states show the retry icon. Only MessageStatusSendFailed is moved back to
        // will-send before resending; the NotResend variant is handed to sendMessage with its
        // status unchanged.
        if (messageStatus == MessageStatus.MessageStatusSendFailed.id || messageStatus == MessageStatus.MessageStatusSendFailedNotResend.id) {  // 消息重发
            holder.setVisible(R.id.iv_fail, true)
            // The listener uses the messageStatus captured at bind time, not the status at click
            // time. The cast requires the row's context to be a MainActivity.
            holder.getView<View>(R.id.iv_fail).setOnClickListener(View.OnClickListener {
                if (messageStatus == MessageStatus.MessageStatusSendFailed.id) {
                    val realm = ChatHelper.getRealm()
                    // The status change runs inside executeTransaction because Realm only allows
                    // writes to managed objects within a write transaction.
                    realm.executeTransaction({
                        chatMessage.messagestatus = MessageStatus.MessageStatusWillSend.id
                    })
                }
                (it.context as MainActivity).sendMessage(chatMessage,false)
            })
            holder.setVisible(R.id.iv_sending, false)
        } else if (messageStatus == MessageStatus.MessageStatusSuccessSend.id) {
            holder.setVisible(R.id.iv_fail, false)
            holder.setVisible(R.id.iv_sending, false)
        }else if (messageStatus == MessageStatus.MessageStatusWillSend.id) {
            holder.setVisible(R.id.iv_fail, false)
            holder.setVisible(R.id.iv_sending, true)
        }
    }

     /**
      * Returns the header text for this adapter position, or null to hide it.
      */
     abstract fun getTimeString(position: Int) : String?

    private fun sendFailMessage(messageBean: MessageBean) {
    }

}
