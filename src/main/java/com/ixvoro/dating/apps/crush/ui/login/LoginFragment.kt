/*
 * Drives the sign-in screen. After a delay it either sends an already logged-in user to
 * MainActivity or fades in Facebook and phone sign-in options with tappable terms and privacy
 * links. Facebook outcomes arrive through the IFacebookLoginResult callbacks, and phone outcomes
 * arrive through onActivityResult after AccountKitActivity returns; each is turned into a
 * parameter map and posted to the matching RestClient endpoint. A successful reply fills and saves
 * the user data, then refreshUserProfile runs and enters MainActivity whether or not the refresh
 * succeeds. The timer disposable and callbackManager are shared state that onDestroyView releases.
 */
package com.ixvoro.dating.apps.crush.ui.login

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.support.constraint.Group
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.ixvoro.dating.apps.crush.R
import com.ixvoro.dating.apps.crush.activities.MainActivity
import com.ixvoro.dating.apps.crush.activities.WebActivity
import com.ixvoro.dating.apps.crush.api.ErrorCode
import com.ixvoro.dating.apps.crush.api.KCallback
import com.ixvoro.dating.apps.crush.app.Constant
import com.ixvoro.dating.apps.crush.base.KFragment
import com.ixvoro.dating.apps.crush.manager.user.ParseUserDataUtil
import com.ixvoro.dating.apps.crush.manager.user.model.UserBean
import com.facebook.AccessToken
import com.facebook.CallbackManager
import com.facebook.FacebookException
import com.facebook.accountkit.Account
import com.facebook.accountkit.AccountKit
import com.facebook.accountkit.AccountKitCallback
import com.facebook.accountkit.AccountKitError
import com.facebook.accountkit.AccountKitLoginResult
import com.facebook.accountkit.ui.AccountKitActivity
import com.facebook.accountkit.ui.AccountKitConfiguration
import com.facebook.accountkit.ui.LoginType
import com.facebook.login.LoginManager
import com.quavimex.common.ext.ClickSpannableModel
import com.quavimex.common.ext.setClickSpannableString
import com.quavimex.common.util.AndroidUtils
import com.qmuiteam.qmui.span.QMUITouchableSpan
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton
import com.qmuiteam.qmui.widget.textview.QMUISpanTouchFixTextView
import com.vise.log.ViseLog
import com.vise.xsnow.http.mode.ApiResult
import com.velmenex.velmenexQ.api.RestClient
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.concurrent.TimeUnit
import org.json.JSONObject

class LoginFragment : KFragment(), IFacebookLoginResult {

    override fun getLayoutId(): Int {

        return R.layout.login_fragment
    }

    /**
     * The subscription is kept in disposable so onDestroyView can cancel it if the view is
     * destroyed before the 1500 ms timer fires on the main thread.
     */
    override fun init(savedInstanceState: Bundle?) {
        // Show the login options only after a short delay
        disposable = Single.timer(1500, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe { _ -> timeOverLogic() }
        // The group starts hidden so nothing shows before timeOverLogic decides between auto-login
        // and the sign-in options; showAnim makes it visible again.
        val groupLogin = view!!.findViewById<Group>(R.id.login_group)
        groupLogin.visibility = View.GONE
    }

    /**
     * Runs once, when the timer fires. A stored login skips the buttons entirely; otherwise the
     * listeners are attached only here, so no login can start before the options are shown.
     */
    private fun timeOverLogic() {

        if (getUserDataManager().isLogin()) {
            loginSucceed()
            return
        }

        showAnim()

        initClickSpannableString()

        view!!.findViewById<Button>(R.id.btn_login_fb).setOnClickListener {
            // AndroidUtils.checkFastClick acts as a gate against repeated taps: the login starts
            // only when it returns true.
            if (AndroidUtils.checkFastClick()) {
                facebookLogin()
            }
        }

        view!!.findViewById<QMUIRoundButton>(R.id.btn_login_phone).setOnClickListener {
            if (AndroidUtils.checkFastClick()) {
                phoneLogin()
            }
        }

    }

    /**
     * All four views fade from alpha 0 to 1 together; the Facebook button takes 800 ms and the
     * others 700 ms, so it finishes last.
     */
    private fun showAnim() {
        val groupLogin = view!!.findViewById<Group>(R.id.login_group)
        groupLogin.visibility = View.VISIBLE
        val anim1: ObjectAnimator = ObjectAnimator.ofFloat(view!!.findViewById<QMUISpanTouchFixTextView>(R.id.tv_login_terms), View.ALPHA, 0f, 1f).setDuration(700)
        val anim2 = ObjectAnimator.ofFloat(view!!.findViewById<Button>(R.id.btn_login_fb), View.ALPHA, 0f, 1f).setDuration(800)
        val anim3 = ObjectAnimator.ofFloat(view!!.findViewById<QMUIRoundButton>(R.id.btn_login_phone), View.ALPHA, 0f, 1f).setDuration(700)
        val anim4 = ObjectAnimator.ofFloat(view!!.findViewById<TextView>(R.id.tv_login_tips), View.ALPHA, 0f, 1f).setDuration(700)

        val animSet = AnimatorSet()
        animSet.playTogether(anim1, anim2, anim3, anim4)
        animSet.start()
    }

    /**
     * setMovementMethodDefault lets the text view pass touches to the spans. Each span draws
     * white, uses white_alpha while pressed, is underlined and opens its page in WebActivity. The
     * span texts "Terms" and "Privacy Policy" are paired with their spans in
     * setClickSpannableString.
     */
    private fun initClickSpannableString() {
        view!!.findViewById<QMUISpanTouchFixTextView>(R.id.tv_login_terms).setMovementMethodDefault()
        val color = ContextCompat.getColor(mActivity, R.color.white)
        val colorPressed = ContextCompat.getColor(mActivity, R.color.white_alpha)

        val termsSpan = object : QMUITouchableSpan(color, colorPressed, 0, 0) {
            override fun onSpanClick(widget: View?) {
                WebActivity.startWeb(mActivity, "https:/www.appsite.example/terms.html")
            }
        }.apply { setIsNeedUnderline(true) }


        val privacySpan = object : QMUITouchableSpan(color, colorPressed, 0, 0) {
            override fun onSpanClick(widget: View?) {
                WebActivity.startWeb(mActivity, "https:/www.appsite.example/privacy.html")
            }
        }.apply { setIsNeedUnderline(true) }



        val termsModel = ClickSpannableModel("Terms", termsSpan)
        val privacyModel = ClickSpannableModel("Privacy Policy", privacySpan)
        view!!.findViewById<QMUISpanTouchFixTextView>(R.id.tv_login_terms).setClickSpannableString(termsModel, privacyModel)
    }

    /**
     * Created lazily on the first Facebook tap and reused after that. It stays null if the user
     * never taps Facebook, which is why onActivityResult and onDestroyView check it first.
     */
    private var callbackManager: CallbackManager? = null

    /**
     * Passes this fragment both as host and as the IFacebookLoginResult listener, so the outcome
     * returns through onStartFBLogin, onSuccess, onFailure or onCancel.
     */
    internal fun facebookLogin() {
        if (callbackManager == null)
            callbackManager = CallbackManager.Factory.create()
        FacebookHelper.logInWithReadPermissions(this, callbackManager!!, this)
    }

    /**
     * Asks AccountKitActivity for phone sign-in with a token response; the result comes back to
     * onActivityResult under KIT_REQUEST_CODE.
     */
    internal fun phoneLogin() {
        val intent = Intent(mActivity, AccountKitActivity::class.java)
        val configurationBuilder = AccountKitConfiguration.AccountKitConfigurationBuilder(
                LoginType.PHONE, AccountKitActivity.ResponseType.TOKEN)
        intent.putExtra(AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION, configurationBuilder.build())
        startActivityForResult(intent, KIT_REQUEST_CODE)
    }

    override fun onStartFBLogin() {
        showLoadingDialog()
    }

    /**
     * Maps the Facebook profile JSON to the server's registration fields. The isAdded check drops
     * results that arrive after the fragment is detached, when toasts and requests would have no
     * host.
     */
    override fun onSuccess(userInfo: JSONObject) {

        if (!isAdded) {
            return
        }

        ViseLog.d(userInfo)

        val name = userInfo.optString("first_name")
        val gender = userInfo.optString("gender")
        val birthday = userInfo.optString("birthday")
        val verified = userInfo.optString("verified")
        val email = userInfo.optString("email")
        // Gender is "1" only for the exact string "male"; any other value, including an empty or
        // missing one, becomes "2".
        var sex = "2"
        if ("male" == gender) {
            sex = "1"
        }
        // A missing birthday stops the login with a permissions message instead of sending the
        // request.
        if (birthday.isEmpty()) {
            toastMessage(R.string.facebook_permissions_description)
            return
        }
        // Facebook gives MM/DD/YYYY, the server wants YYYY-MM-DD
        val birthdays = birthday.split("/")
        // Example: "07/14/1990" splits into ["07", "14", "1990"] and becomes "1990-07-14".
        val birthday2 = birthdays[2] + "-" + birthdays[0] + "-" + birthdays[1]
        val photoUrl = ""

        val accessToken = AccessToken.getCurrentAccessToken()

        val paramMap: MutableMap<String, String> = mutableMapOf()
        paramMap["username"] = name
        paramMap["email"] = email
        paramMap["gender"] = sex
        paramMap["birthday"] = birthday2
        paramMap["photo_url"] = photoUrl
        // With no current Facebook token an empty string is sent, since the map holds only
        // non-null values.
        paramMap["access_token"] = accessToken?.token ?: ""
        paramMap["email_verified"] = verified
        paramMap["activate_account"] = "0"
        requestFBlogin(paramMap)
    }

    /**
     * A null error only closes the dialog; a non-null one also shows the message for
     * ErrorCode_100.
     */
    override fun onFailure(error: FacebookException?) {
        error?.printStackTrace()
        if (error != null) {
            toastMessage(ErrorCode.parseErrorCodeToString(ErrorCode.ErrorCode_100))
        }
        dismissLoadingDialog()
    }

    override fun onCancel() {
        dismissLoadingDialog()
    }

    /**
     * The request is registered through addAutoCancelStacks. onComplete closes the loading dialog
     * that onStartFBLogin opened.
     */
    private fun requestFBlogin(paramMap: MutableMap<String, String>) {
        addAutoCancelStacks(RestClient.getInstance().fbLogin(paramMap, object : KCallback<com.alibaba.fastjson.JSONObject>() {
            override fun onComplete() {
                super.onComplete()
                dismissLoadingDialog()
            }
            override fun onSuccess(data: ApiResult<com.alibaba.fastjson.JSONObject>?) {

                val result = data!!.data
                val userData: UserBean
                // A reply containing last_login is treated as an existing account and parsed whole
                // by ParseUserDataUtil. Otherwise only session_id and usr_id come from the server,
                // and name, gender and birthday are read back from the map that was sent.
                if (result.containsKey("last_login")) {
                    ParseUserDataUtil.parseUserData(result, false)
                    userData = getUserDataManager().getUserData()

                } else {
                    val username = paramMap["username"]
                    // onSuccess set gender to "1" or "2", so toInt gets a number to parse.
                    val gender = paramMap["gender"]!!.toInt()
                    val birthday = paramMap["birthday"]
                    userData = getUserDataManager().getUserData()
                    userData.username = username
                    userData.gender = gender
                    userData.session_id = result.getString("session_id")
                    userData.usr_id = (result.getIntValue("usr_id"))
                    userData.birthday = birthday
                }
                // Email and account type are set in both branches, and update saves the data
                // before the profile refresh.
                userData.email = paramMap["email"]
                userData.accountType = Constant.AccountType.TYPE_FACEBOOK.ordinal
                getUserDataManager().update()
                refreshUserProfile()
            }

            override fun onFail(code: Int, message: String?) {
                toastMessage(message)
            }
        }))
    }

    /**
     * Follows the same flow as requestFBlogin. A new account keeps only the phone number from the
     * request, plus session_id and usr_id from the reply.
     */
    private fun requestAccountKit(paramMap: MutableMap<String, String>) {
        addAutoCancelStacks(RestClient.getInstance().accountKitReg(paramMap, object : KCallback<com.alibaba.fastjson.JSONObject>() {
            override fun onComplete() {
                super.onComplete()
                dismissLoadingDialog()
            }
            override fun onSuccess(data: ApiResult<com.alibaba.fastjson.JSONObject>?) {
                val result = data!!.data
                val userData: UserBean
                if (result.containsKey("last_login")) {
                    ParseUserDataUtil.parseUserData(result, false)
                    userData = getUserDataManager().getUserData()
                } else {
                    userData = getUserDataManager().getUserData()
                    userData.phone = paramMap["phone"]
                    userData.session_id = result.getString("session_id")
                    userData.usr_id = (result.getIntValue("usr_id"))
                }
                userData.accountType = Constant.AccountType.TYPE_ACCOUNTKIT.ordinal
                getUserDataManager().update()
                refreshUserProfile()
            }

            override fun onFail(code: Int, message: String?) {
                toastMessage(message)
            }
        }))
    }

    /**
     * Each non-null result is first offered to callbackManager, if it exists, so Facebook can pick
     * out its own request. Only KIT_REQUEST_CODE is then read as an AccountKit result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (data == null)
            return
        if (callbackManager != null)
            callbackManager!!.onActivityResult(requestCode, resultCode, data)
        if (requestCode == KIT_REQUEST_CODE) {
            val loginResult = data.getParcelableExtra<AccountKitLoginResult>(AccountKitLoginResult.RESULT_KEY)
            // The error is checked before cancellation, so a result carrying both shows the error
            // message.
            if (loginResult.error != null) {
                val error = loginResult.error
                val errorType = error!!.errorType
                toastMessage(errorType.message)
            } else if (loginResult.wasCancelled()) {
                toastMessage("Login Cancelled")
            } else {
                // This dialog is closed either by onError or by requestAccountKit's onComplete
                // once the server call ends.
                showLoadingDialog()
                AccountKit.getCurrentAccount(object : AccountKitCallback<Account> {
                    override fun onSuccess(account: Account?) {
                        if (account != null) {
                            val id = account.id
                            val phonenumber = account.phoneNumber

                            val paramMap: MutableMap<String, String> = mutableMapOf()
                            val token = AccountKit.getCurrentAccessToken()?.token
                            // A missing AccountKit token is sent as an empty string.
                            paramMap["token"] = if (token == null) "" else token
                            paramMap["accountkit_id"] = id
                            paramMap["phone"] = phonenumber.rawPhoneNumber
                            requestAccountKit(paramMap)
                        }
                    }

                    override fun onError(accountKitError: AccountKitError?) {
                        dismissLoadingDialog()
                        toastMessage(accountKitError?.userFacingMessage)
                    }
                })


            }
        }
    }

    /**
     * Both success and failure reach loginSucceed, so a failed refresh still enters MainActivity
     * with the data saved from the login reply. Only a successful refresh overwrites that data
     * with the parsed result.
     */
    private fun refreshUserProfile() {
        addAutoCancelStacks(RestClient.getInstance().refresh(object : KCallback<com.alibaba.fastjson.JSONObject>() {
            override fun onSuccess(data: ApiResult<com.alibaba.fastjson.JSONObject>?) {
                ParseUserDataUtil.parseUserData(data!!.data, true)
                loginSucceed()
            }

            override fun onFail(code: Int, message: String?) {
                loginSucceed()
            }
        }))
    }

    /**
     * Unregisters the Facebook callback and cancels a pending timer before the view goes, so
     * timeOverLogic cannot run against a destroyed view.
     */
    override fun onDestroyView() {
        if (callbackManager != null) {
            LoginManager.getInstance().unregisterCallback(callbackManager!!)
        }
        if (disposable != null) {
            disposable!!.dispose()
        }
        super.onDestroyView()
    }

    /**
     * Finishes the host activity after starting MainActivity, so pressing back does not return to
     * the login screen.
     */
    private fun loginSucceed() {
        startActivity(Intent(mActivity, MainActivity::class.java))
        mActivity.finish()
    }

    private var disposable: Disposable? = null

    companion object {

        /**
         * onActivityResult matches this code to tell AccountKit results apart from others.
         */
        private const val KIT_REQUEST_CODE = 666

        fun newInstance(): LoginFragment {
            return LoginFragment()
        }
    }

}
