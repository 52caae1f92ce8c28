package com.ixvoro.dating.apps.crush.app

object Constant {
    /**
     * Send state of a chat message; the id is stored in MessageBean.messagestatus.
     */
    enum class MessageStatus(val id: Int) {
        MessageStatusWillSend(0),
        MessageStatusSuccessSend(1),
        MessageStatusSendFailed(2),
        MessageStatusSendFailedNotResend(3)
    }

    /**
     * How the user signed in; the ordinal is stored in UserBean.accountType, so keep the order.
     */
    enum class AccountType {
        TYPE_FACEBOOK,
        TYPE_ACCOUNTKIT
    }
}
