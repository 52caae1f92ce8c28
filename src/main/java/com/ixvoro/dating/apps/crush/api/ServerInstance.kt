/*
 * Lazily created singleton holding the REST base URL and a websocket URL template with a %s
 * placeholder.
 */
package com.ixvoro.dating.apps.crush.api

class ServerInstance private constructor() {
    var apiUrl: String = ""
    var imUrl: String = ""

    /**
     * DEBUG is read only here, once, so it must be set before instance is first accessed; later
     * changes do not switch the URLs.
     */
    init {
        if (DEBUG) {
            apiUrl = "http://api.devserver.example"
            imUrl = "http://api.devserver.example/ws/%s"
        } else {
            apiUrl = "https:/www.appserver.example"
            imUrl = "wss://www.appserver.example/ws/%s"
        }
    }

    companion object {
        var DEBUG: Boolean = false
        val instance: ServerInstance by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            ServerInstance()
        }
    }
}
