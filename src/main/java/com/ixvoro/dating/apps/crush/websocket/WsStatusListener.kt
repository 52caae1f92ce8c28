package com.ixvoro.dating.apps.crush.websocket

import okhttp3.Response

/**
 * Chat socket events, called on the main thread by WsManager.
 */
abstract class WsStatusListener {
    open fun onOpen(response: Response?) {}

    open fun onMessage(text: String?) {}
}
