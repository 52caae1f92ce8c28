/*
 * Runs a Facebook login with read permissions and, on success, fetches the user's profile from the
 * Graph "me" endpoint. Each outcome is reported through IFacebookLoginResult. The current token
 * and profile are cleared first so an earlier session is not reused. The FacebookCallback only
 * fires once the caller passes the activity result into the same CallbackManager. After a
 * successful login, onStartFBLogin fires as soon as the Graph request is queued, and onSuccess or
 * onFailure follows when the request completes.
 */
package com.ixvoro.dating.apps.crush.ui.login

import android.os.Bundle
import android.support.v4.app.Fragment
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.GraphResponse
import com.facebook.HttpMethod
import com.facebook.Profile
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

object FacebookHelper {

    fun logInWithReadPermissions(fragment: Fragment, callbackManager: CallbackManager, requestCallback: IFacebookLoginResult) {
        AccessToken.setCurrentAccessToken(null)
        Profile.setCurrentProfile(null)
        val loginManager = LoginManager.getInstance()
        // These permissions cover the email and birthday fields requested from the Graph API
        // below.
        val permissions = arrayListOf("email", "public_profile", "user_birthday")


        loginManager.logInWithReadPermissions(fragment, permissions)
        loginManager.registerCallback(callbackManager, object : FacebookCallback<LoginResult> {
            override fun onSuccess(loginResult: LoginResult?) {
                val accessToken = AccessToken.getCurrentAccessToken()
                // A missing or empty token only clears the profile and calls nothing on
                // requestCallback, so the caller receives neither success nor failure.
                if (null == accessToken || accessToken.getToken().isNullOrEmpty()) {
                    Profile.setCurrentProfile(null)
                } else {
                    // 用户已经登陆了
                    val graphCallback = object : GraphRequest.Callback {

                        override fun onCompleted(response: GraphResponse) {
                            // A Graph error goes to onFailure with its exception. Otherwise the
                            // raw JSON object of the response is passed to onSuccess.
                            if(null != response.getError()) {
                                requestCallback.onFailure(response.getError().exception)
                            } else {
                                requestCallback.onSuccess(response.jsonObject)

                            }
                        }
                    }

                    getGraphMeRequestWithCache(accessToken.token, graphCallback).executeAsync()
                    // This runs right after the asynchronous request starts; its result arrives
                    // later in onCompleted.
                    requestCallback.onStartFBLogin()
                }
            }

            override fun onCancel() {
                requestCallback.onCancel()
            }

            override fun onError(error: FacebookException?) {
                requestCallback.onFailure(error)
            }
        })

    }

    internal fun getGraphMeRequestWithCache(accessToken: String, requestCallback: GraphRequest.Callback): GraphRequest {
        val parameters = Bundle()
        // The picture is requested twice: once by default, and once at 960x960 under the alias
        // picture_large, so the JSON carries both keys.
        parameters.putString("fields", "id,first_name,picture,email,birthday,gender,verified,picture.width(960).height(960).as(picture_large)")
        parameters.putString("access_token", accessToken)


        // No AccessToken object is passed here; the token string travels as the access_token
        // parameter instead.
        return GraphRequest(null, "me", parameters, HttpMethod.GET, requestCallback)
    }

}
