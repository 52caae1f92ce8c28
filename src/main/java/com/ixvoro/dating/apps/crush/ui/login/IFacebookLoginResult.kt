/*
 * These are the callbacks FacebookHelper uses to report login cancellation, failure, the start of
 * the profile fetch and the profile JSON.
 */
package com.ixvoro.dating.apps.crush.ui.login

import com.facebook.FacebookException
import org.json.JSONObject

interface IFacebookLoginResult {
    fun onFailure(error: FacebookException?)

    fun onSuccess(userInfo: JSONObject)

    fun onCancel()

    fun onStartFBLogin()
}
