/*
 * Full-screen chat placeholder: construction inflates the layout and fills the parent, and
 * setUserProfile later loads a photo into the inflated content.
 */
package com.ixvoro.dating.apps.crush.ui.view

import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import com.ixvoro.dating.apps.crush.R
import com.facebook.drawee.view.SimpleDraweeView
import com.quavimex.common.ext.setImageUriAndDefImage

class ChatEmptyView(context: Context) : LinearLayout(context) {
	
	private var mContentView: View? = null
	
	init{
		init(context)
	}
	
	fun init(context : Context){
		
		orientation = VERTICAL
		gravity = Gravity.CENTER
		
		// With a non-null root, View.inflate attaches the layout to this view and returns the
		// root, so mContentView is this view itself.
		mContentView = View.inflate(context, R.layout.layout_emptyview_chat, this)
		layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
	}
	
	
	fun setUserProfile(userName : String,  userPhoto : String){
		mContentView?.apply {
			layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

			findViewById<SimpleDraweeView>(R.id.chat_first_head_photo).setImageUriAndDefImage(userPhoto, R.color.color_eeeeee)
		}
	}
}
