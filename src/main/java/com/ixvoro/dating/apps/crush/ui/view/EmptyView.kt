/*
 * A white, full-screen status view with three states: a spinning wheel while loading, a network
 * error that the whole view retries on tap, and an empty message with an action button that can
 * shrink into a spinner. Each state method makes the view visible and sets which of the title,
 * wheel, message and action children show, so the last call decides what appears. Loading shows
 * from construction, since init ends in showLoadding. Both progress drawables are created on first
 * use and reused after that.
 */
package com.ixvoro.dating.apps.crush.ui.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.support.v4.content.ContextCompat
import android.support.v4.view.ViewCompat
import android.support.v4.widget.CircularProgressDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.ixvoro.dating.apps.crush.R
import com.quavimex.common.util.AndroidUtils
import com.qmuiteam.qmui.util.QMUIDisplayHelper

class EmptyView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {
	private var mContentView: View? = null
	private lateinit var mWheel: ImageView
	private lateinit var mTitle: TextView
	private lateinit var mMessage: TextView
	private lateinit var mAction: LinearLayout
	private lateinit var mIvAction: ImageView
	private lateinit var mTvAction: TextView
	
	private var mProgress: CircularProgressDrawable? = null
	private var mAcationLoading: CircularProgressDrawable? = null
	
	init {
		init(context)
	}
	
	fun init(context: Context) {
	  orientation = LinearLayout.VERTICAL
	  setBackgroundResource(R.color.white)
	  gravity = Gravity.CENTER
	  
	  val params = LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
	  // The layout is inflated into this view, so mContentView refers to this view and the params
	  // apply to it.
	  mContentView = LinearLayout.inflate(context, R.layout.empty_common_view, this)
	  mContentView!!.layoutParams = params
	  mTitle = findViewById(R.id.emptytitle)
	  mMessage = findViewById(R.id.emptymessage)
	  mWheel = findViewById(R.id.iv_progress)

		mAction = findViewById(R.id.action)
		mIvAction = findViewById(R.id.iv_action)
		mTvAction = findViewById(R.id.tv_action)

		showLoadding()
	}

	fun showLoadding() {
		visibility = View.VISIBLE
		// Only the network error retries on a tap.
		setOnClickListener(null)
		isClickable = false

		mTitle.visibility = View.GONE
		mWheel.visibility = View.VISIBLE
		mMessage.visibility = View.GONE
		mAction.visibility = View.GONE

		// The wheel drawable is built only once and reused on later loading calls.
		if (mProgress == null) {
			mProgress = CircularProgressDrawable(context)
			mProgress!!.setColorSchemeColors(ContextCompat.getColor(context, R.color.colorPrimary), Color.parseColor("#FF6E85"))
			mProgress!!.setStrokeCap(Paint.Cap.ROUND)
			mProgress!!.setStrokeWidth(QMUIDisplayHelper.dp2px(context, 3).toFloat())
			mWheel.setImageDrawable(mProgress)
		}
		// Stopping before starting restarts the spin when the drawable is already running.
		mProgress!!.stop()
		mProgress!!.start()
	}

	fun networkError(fuc : () -> Unit) {
		visibility = View.VISIBLE

		mProgress?.stop()
		mTitle.visibility = View.GONE
		mWheel.visibility = View.GONE
		mMessage.setText(R.string.network_error)
		mMessage.visibility = View.VISIBLE
		mAction.visibility = View.GONE
		ObjectAnimator.ofFloat(mMessage, ALPHA, 0f, 1f).setDuration(500).start()
		// The listener is on the whole view, so a tap anywhere calls fuc if
		// AndroidUtils.checkFastClick allows it. showLoadding and setEmptyMessage remove this
		// listener again.
		setOnClickListener {
			if(AndroidUtils.checkFastClick()){
				fuc()
			}
		}
	}


	fun setEmptyMessage(message : String, actionMessage : String, fuc : () -> Unit) {
		visibility = View.VISIBLE
		// Only the network error retries on a tap.
		setOnClickListener(null)
		isClickable = false

		mTitle.visibility = View.GONE
		mWheel.visibility = View.GONE

		mProgress?.stop()

		// The message fades in only when it was hidden. If it is already showing, for example on a
		// second setEmptyMessage call, only its text changes.
		if(mMessage.visibility == View.GONE){
			mMessage.alpha = 0f
			mMessage.visibility = View.VISIBLE
			ViewCompat.animate(mMessage).setDuration(500).alpha(1f).start()
		}
		mMessage.text = message

		// This undoes showActionLoading. It restores the WRAP_CONTENT width that the shrink
		// overwrote, shows the label at full alpha again, and stops and hides the spinner.
		mAction.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
		mAction.requestLayout()
		mAction.visibility = VISIBLE
		mAction.setOnClickListener {
			if(AndroidUtils.checkFastClick()){
				fuc()
			}
		}
		mTvAction.text = actionMessage
		mTvAction.alpha = 1f
		mAcationLoading?.stop()
		mTvAction.visibility = View.VISIBLE
		mIvAction.visibility = View.GONE
	}


	fun setEmptyMessage(messageId : Int, actionMessageId : Int, fuc : () -> Unit) {

		val message = resources.getString(messageId)
		val actionMessage = resources.getString(actionMessageId)

		setEmptyMessage(message, actionMessage, fuc)
	}


	fun setHideMessage(fuc : () -> Unit) {

		setEmptyMessage("Unhide your profile to meet couples & singles", "Unhide", fuc)

		// The title is shown after setEmptyMessage because that call sets it to GONE.
		mTitle.visibility = View.VISIBLE
	}


	fun showActionLoading(fuc : () -> Unit){

		//动画1：回缩
		val shrinkAnimator = ValueAnimator.ofInt(mAction.width, mAction.height)

		// The width animates from its current value down to the button's height. For example, 300
		// px wide by 48 px high ends as a 48 px square after 300 ms, while the label fades out in
		// 100 ms.
		shrinkAnimator.duration = 300

		mTvAction.animate().alpha(0f).setDuration(100).start()

		//changing the width interactively
		shrinkAnimator.addUpdateListener {

			val layoutParams = mAction.layoutParams
			// animatedValue holds an Int from ofInt, read here as a pixel width.
			layoutParams.width = it.animatedValue.toString().toInt()
			mAction.requestLayout()
		}
		//set Listener to know when ValueAnimator finish
		shrinkAnimator.addListener(object : AnimatorListenerAdapter() {

			// The spinner replaces the label and fuc runs only when the shrink ends, about 300 ms
			// after the call.
			override fun onAnimationEnd(animation: Animator?) {
				super.onAnimationEnd(animation)
				//3 setup view
				mTvAction.visibility = View.GONE
				mIvAction.visibility = View.VISIBLE

				if(mAcationLoading == null){
					//4 set a loadding
					mAcationLoading = CircularProgressDrawable(context)
					mAcationLoading!!.setColorSchemeColors(ContextCompat.getColor(context, R.color.white))
					mAcationLoading!!.setStrokeCap(Paint.Cap.ROUND)
					mAcationLoading!!.setStrokeWidth(QMUIDisplayHelper.dp2px(context, 3).toFloat())
					mIvAction.setImageDrawable(mAcationLoading)
				}
				mAcationLoading!!.stop()
				mAcationLoading!!.start()

				//5 callback
				fuc()
			}
		})

		//1 start ValueAnimator, shrinking the width down to the height
		shrinkAnimator.start()
	}


	/**
	 * Returns true only when the message text equals the string for resId and the message view is
	 * visible. This means that exact message is on screen.
	 */
	fun locationPermissionDenied(resId : Int) : Boolean{
		if(mMessage.text.toString() == context.getString(resId)){
			if (mMessage.visibility == View.VISIBLE){
				return true
			}
		}
		return false
	}
	
}
