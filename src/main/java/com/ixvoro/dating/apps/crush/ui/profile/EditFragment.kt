/*
 * Edits one free-text profile field, chosen by an integer argument, and saves it. The argument is
 * one of three string resource ids, and it serves both as the top-bar title and as the switch that
 * picks the hint, layout and starting text of the single edit box in init. Pressing the top-bar
 * done action runs update. That method writes the text into the shared user data held by
 * userDataManager, sends the same field to the server through RestClient, and then closes the
 * screen without waiting for the reply.
 */
package com.ixvoro.dating.apps.crush.ui.profile

import android.os.Bundle
import android.view.Gravity
import android.widget.LinearLayout
import com.alibaba.fastjson.JSONObject
import com.ixvoro.dating.apps.crush.R
import com.ixvoro.dating.apps.crush.api.KCallback
import com.ixvoro.dating.apps.crush.app.AppHelper
import com.ixvoro.dating.apps.crush.base.KFragment
import com.vise.xsnow.http.mode.ApiResult
import com.velmenex.velmenexQ.api.RestClient
import kotlinx.android.synthetic.main.edit_fragment.*
import java.util.LinkedHashMap

class EditFragment : KFragment() {

    override fun getLayoutId(): Int = R.layout.edit_fragment

    override fun openEditMode(): Boolean = true

    /**
     * Defaults to about-me when there are no arguments or the key is absent from them.
     */
    private var mType = EDIT_TYPE_ABOUTME

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            mType = arguments!!.getInt(EDIT_TYPE, EDIT_TYPE_ABOUTME)
        }
    }

    companion object {
        private const val EDIT_TYPE = "eidt_type"

        /**
         * The values are string resource ids, so the type can be handed straight to setupTopbar as
         * the title.
         */
        const val EDIT_TYPE_ABOUTME = R.string.about_me
        const val EDIT_TYPE_SCHOOL = R.string.school
        const val EDIT_TYPE_WORK = R.string.work

        fun newInstance(type: Int): EditFragment {
            val fragment = EditFragment()
            val args = Bundle()
            args.putInt(EDIT_TYPE, type)
            fragment.arguments = args
            return fragment
        }
    }

    override fun init(savedInstanceState: Bundle?) {
        setupTopbar(titleRes = mType, rightTextRes = R.string.topbar_done) {
            update()
        }

        if (mType == EDIT_TYPE_ABOUTME) {
            edittext.setHint(R.string.aboutme_hit)
            // About-me is multi-line: the box fills its parent with text anchored top-left, while
            // school and work are set single-line below.
            edittext.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT
                    , LinearLayout.LayoutParams.MATCH_PARENT)
            edittext.gravity = Gravity.TOP or Gravity.LEFT
            edittext.setText(userDataManager.userData.about_me)
        } else if (mType == EDIT_TYPE_SCHOOL) {
            edittext.setHint(R.string.current_school)
            edittext.setSingleLine()
            edittext.setText(userDataManager.userData.education)
        } else if (mType == EDIT_TYPE_WORK) {
            edittext.setHint(R.string.current_work)
            edittext.setSingleLine()
            edittext.setText(userDataManager.userData.work)
        }
    }

    private fun update() {
        // Gets one entry, keyed by the server field name for the edited type.
        val data = LinkedHashMap<String, String>()
        val str = edittext.text.toString()
        // Only about-me is checked, so school and work may be saved empty.
        if (mType == EDIT_TYPE_ABOUTME) {
            if (!AppHelper.checkAboutme(str)) {
                toastMessage(R.string.about_me_is_required)
                return
            }

            userDataManager.userData.about_me = str
            data["about_me"] = str

        } else if (mType == EDIT_TYPE_SCHOOL) {
            userDataManager.userData.education = str
            data["education"] = str
        } else if (mType == EDIT_TYPE_WORK) {
            userDataManager.userData.work = str
            data["work"] = str
        }

        // The local user data is already set before this call; a successful reply makes
        // userDataManager run update, and onFail does nothing.
        RestClient.instance.userUpdate(data, object : KCallback<JSONObject>() {
            override fun onSuccess(data: ApiResult<JSONObject>?) {
                userDataManager.update()
            }

            override fun onFail(code: Int, message: String?) {
            }
        })

        // Runs right after the request is started, so the screen closes before any reply arrives.
        finish()
    }
}
