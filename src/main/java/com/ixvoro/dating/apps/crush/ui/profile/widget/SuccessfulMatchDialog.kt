/*
 * Shows a match dialog in which the user's own avatar and the matched user's avatar start half a
 * screen width off to the left and right, then slide to the center under one Rebound spring. The
 * constructor inflates the layout, binds the views, places both avatars at their offsets and
 * builds the spring at that same offset. Call setUserProfile next to fill in the name and images
 * and, after 300 ms, start the slide. One button dismisses the dialog and opens a chat with the
 * matched user; the other only dismisses it.
 */
package com.ixvoro.dating.apps.crush.ui.profile.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import com.ixvoro.dating.apps.crush.R
import com.ixvoro.dating.apps.crush.activities.MainActivity
import com.ixvoro.dating.apps.crush.manager.user.UserDataManager
import com.ixvoro.dating.apps.crush.manager.user.model.UserBean
import com.ixvoro.dating.apps.crush.ui.chat.ChatFragment
import com.ixvoro.dating.apps.crush.ui.profile.model.UserProfileBean
import com.facebook.drawee.view.SimpleDraweeView
import com.facebook.rebound.SimpleSpringListener
import com.facebook.rebound.Spring
import com.facebook.rebound.SpringConfig
import com.facebook.rebound.SpringSystem
import com.quavimex.common.ext.getTimestamp
import com.quavimex.common.ext.setImageUriAndDefImage
import com.quavimex.common.ext.setOnKFastClickListener
import com.qmuiteam.qmui.util.QMUIDisplayHelper
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton

import java.util.Date

/*
    Dialog shown on a mutual match: both avatars slide in from the screen edges
    driven by a spring, and the user can open a chat or keep swiping.
 */
class SuccessfulMatchDialog(context: Context) : QMUIDialog(context, R.style.MatchedDialog) {
    var mUserProfileBean: UserProfileBean? = null
    private lateinit var nameTextView: TextView
    /**
     * Half the screen width, computed in initView; it is the starting translation of each avatar
     * and the spring's starting value.
     */
    private var mAnimtorWidth: Float = 0F
    private val mContentView: View
    private lateinit var mSpring: Spring
    private lateinit var mSendMessage: QMUIRoundButton
    private lateinit var mCancel: QMUIRoundButton
    private lateinit var mMyAvatar: SimpleDraweeView
    private lateinit var mUserAvatar: SimpleDraweeView

    fun setUserProfile(user: UserProfileBean) {
        mUserProfileBean = user
        nameTextView.text =
            context.getString(R.string.who_liked_you_too, mUserProfileBean!!.username)
        val userData: UserBean = UserDataManager.getInstance().userData
        // The own avatar uses the icon field of the first public photo and the matched user's
        // avatar uses the photo field; an empty or missing list gives an empty URI, with
        // default_avatar passed as the fallback image.
        var photo = if (userData.public_photos?.isNotEmpty() == true) {
            userData.public_photos!![0].icon
        } else ""
        mMyAvatar.setImageUriAndDefImage(photo, R.drawable.default_avatar, 100)
        photo =
            if (mUserProfileBean?.public_photos?.isNotEmpty() == true) {
                mUserProfileBean?.public_photos!![0].photo
            } else ""
        mUserAvatar.setImageUriAndDefImage(photo, R.drawable.default_avatar, 100)

        // Start the slide-in animation once the avatars have been set
        mUserAvatar.postDelayed({
            // Moving the target from the start offset to 0 makes the listener drive both
            // translations toward the center; on a 1080 px wide screen the avatars go from -540
            // and +540 to 0.
            mSpring.endValue = 0.0
        }, 300)
    }

    private fun initView() {
        nameTextView = findViewById(R.id.tv_who_like_you)
        mMyAvatar = findViewById(R.id.sdv_user_avatar)
        mUserAvatar = findViewById(R.id.sdv_avatar)
        mSendMessage = findViewById(R.id.btn_sendmessage)
        mCancel = findViewById(R.id.btn_keep_swiping)
        mSendMessage.setOnKFastClickListener {
            dismiss()
            mUserProfileBean?.apply {
                val user = mUserProfileBean
                val photo =
                    if (user?.public_photos?.isNotEmpty() == true) {
                        user.public_photos!![0].photo
                    } else ""
                (mSendMessage.context as MainActivity).start(
                    ChatFragment.newInstance(
                        user?.usr_id!!,
                        user.username!!,
                        user.birthday!!,
                        photo,
                        Date().getTimestamp("yyyy-MM-dd HH:mm:ss")
                    )
                )
            }
        }
        mCancel.setOnKFastClickListener {
            dismiss()
        }
        mAnimtorWidth = QMUIDisplayHelper.getScreenWidth(context).toFloat() / 2
        mMyAvatar.translationX = -mAnimtorWidth
        mUserAvatar.translationX = mAnimtorWidth
    }

    private fun initSpring() {

        val config = SpringConfig.fromBouncinessAndSpeed(15.0, 10.0)
        mSpring = SpringSystem.create().createSpring().setSpringConfig(config)

        // Starting at the offset already applied in initView keeps the first update from jumping
        // the avatars, so initSpring must run after initView.
        mSpring.currentValue = mAnimtorWidth.toDouble()
        mSpring.addListener(object : SimpleSpringListener() {
            override fun onSpringUpdate(spring: Spring?) {
                val value = spring!!.currentValue.toFloat()
                mMyAvatar.translationX = -value
                mUserAvatar.translationX = value
            }
        })
    }

    init {
        mContentView =
            LayoutInflater.from(context).inflate(R.layout.successful_match_dialog, null)
        // Back presses and outside touches are ignored, so only the two buttons close the dialog.
        setCanceledOnTouchOutside(false)
        setCancelable(false)

        // The content view must be set before initView, because findViewById looks views up in it.
        setContentView(mContentView)
        initView()
        initSpring()
    }

}
