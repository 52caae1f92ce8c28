/*
 * Collects a reason for leaving and then either deletes or deactivates the account, depending on a
 * boolean passed in the fragment arguments. The reason comes either from a fixed list shown in a
 * RecyclerView or from a free-text field. Both inputs share the selectreason state, and the action
 * button turns on once either input yields a usable reason. Tapping the button goes through
 * deactivateAccount, which picks a confirmation dialog from the stored hide_from_all setting. That
 * dialog then calls delete, disable or hide, and each of these shows a loading dialog around a
 * RestClient request that is handed to addAutoCancelStacks.
 */
package com.alnenia.swingers.app.threefun.business.setting.account

import android.app.Activity
import android.os.Bundle
import android.support.annotation.UiThread
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.alibaba.fastjson.JSONObject
import com.ixvoro.dating.apps.crush.R
import com.ixvoro.dating.apps.crush.activities.LoginActivity
import com.ixvoro.dating.apps.crush.api.KCallback
import com.ixvoro.dating.apps.crush.app.AppHelper
import com.ixvoro.dating.apps.crush.app.showDialog
import com.ixvoro.dating.apps.crush.base.KFragment
import com.ixvoro.dating.apps.crush.events.HideMatchEvent
import com.quavimex.common.event.BusManager
import com.quavimex.common.ui.adapter.CommonAdapter
import com.quavimex.common.ui.adapter.base.ViewHolder
import com.quavimex.common.ui.adapter.listener.SimpleOnItemClickListener
import com.qmuiteam.qmui.widget.dialog.QMUIDialog
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction
import com.qmuiteam.qmui.widget.roundwidget.QMUIRoundButton
import com.vise.xsnow.http.mode.ApiResult
import com.velmenex.velmenexQ.api.RestClient

/**
 * Create it through newInstance so the mode flag reaches onCreate; a bare constructor leaves the
 * fragment in deactivate mode.
 */
class DeleteFragment : KFragment() {

    companion object {
        /**
         * Bundle key under which newInstance stores the mode flag and from which onCreate reads it
         * back.
         */
        const val KEY = "delete_account"

        fun newInstance(delete: Boolean): DeleteFragment {
            val fragment = DeleteFragment()
            val args = Bundle()
            args.putBoolean(KEY, delete)
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * When true, the fragment shows delete wording and sends the delete request; when false, it
     * shows deactivate wording and sends the disable request.
     */
    private var delete = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments or a missing key both fall back to false, which is deactivate mode.
        delete = arguments?.getBoolean(KEY, false) ?: false
    }

    override fun openEditMode(): Boolean {
        return true
    }

    override fun getLayoutId(): Int {
        return R.layout.delete_fragment
    }

    /**
     * The list row the user picked, or null when no row is picked or the free-text field has taken
     * focus; the adapter compares rows to it by map equality to place the tick.
     */
    var selectreason: Map<String, Any>? = null
    override fun init(savedInstanceState: Bundle?) {
        // Only delete mode rewrites the tips text and the button label; deactivate mode keeps
        // whatever the layout provides.
        if (delete) {
            setupTopbar(null, null, R.string.delete_account,null, null)
            requireView().findViewById<TextView>(R.id.tips).text = "Before deleting, please tell us why you're leaving"
            requireView().findViewById<QMUIRoundButton>(R.id.btn_deactivate).setText(R.string.delete_account)
        } else {
            setupTopbar(null, null, R.string.deactivate_account,null, null)
        }

        // Each entry holds display text under value and a numeric code under key. A picked row's
        // code is sent as type, while free text is sent with type 0.
        val datas = arrayListOf<Map<String, Any>>(
                mapOf(Pair("value", "I met someone on Crush"), Pair("key", 1)),
                mapOf(Pair("value", "I met someone somewhere else"), Pair("key", 2)),
                mapOf(Pair("value", "Not enough people"), Pair("key", 3)),
                mapOf(Pair("value", "I'm not getting any matches"), Pair("key", 4)),
                mapOf(Pair("value", "Too many messages"), Pair("key", 5)),
                mapOf(Pair("value", "Harassing messages"), Pair("key", 6)),
                mapOf(Pair("value", "App crashes too often"), Pair("key", 7)),
                mapOf(Pair("value", "Personal Privacy"), Pair("key", 8)),
                mapOf(Pair("value", "Matches are too far away"), Pair("key", 9)),
                mapOf(Pair("value", "Too difficult to use"), Pair("key", 10)),
                mapOf(Pair("value", "Fake profile/ photos"), Pair("key", 11))

        )
        val adapter = object : CommonAdapter<Map<String, Any>>(mActivity, R.layout.recycler_item_deactivate_reason, datas) {
            override fun convert(holder: ViewHolder, data: Map<String, Any>, position: Int) {
                // The divider shows only on the row at position 0, and the tick shows on the row
                // equal to selectreason.
                holder.setVisible(R.id.cell_line, position == 0)
                holder.setText(R.id.tv_cell_title, data["value"].toString())
                holder.setVisible(R.id.iv_select, selectreason == data)
            }
        }

        adapter.onItemClickListener = object : SimpleOnItemClickListener() {
            override fun onItemClick(view: View, holder: ViewHolder, position: Int) {
                val item = datas.get(position)
                // Tapping the row that is already selected changes nothing. A new row replaces the
                // selection, redraws every row so only one tick remains, and enables the button.
                if (item != selectreason) {
                    selectreason = item
                    adapter.notifyDataSetChanged()
                    requireView().findViewById<QMUIRoundButton>(R.id.btn_deactivate).isEnabled = true
                }
                // Moving focus to the list takes it away from the free-text field, so the next tap
                // on the field counts as a new focus gain and clears the selection.
                requireView().findViewById<RecyclerView>(R.id.recycler).requestFocus()
            }
        }
        // Focusing the free-text field clears the selected reason
        requireView().findViewById<EditText>(R.id.et_other).onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    selectreason = null
                    adapter.notifyDataSetChanged()
                    val et = requireView().findViewById<EditText>(R.id.et_other)
                    val edit = et.text.toString().trim()
                    // After the selection is cleared, the button state depends only on the trimmed
                    // text already typed, as judged by AppHelper.checkRseason.
                    requireView().findViewById<QMUIRoundButton>(R.id.btn_deactivate).isEnabled = AppHelper.checkRseason(edit)
                }
            }

        }
        requireView().findViewById<EditText>(R.id.et_other).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // This check runs on every edit, uses the untrimmed text, and treats a null
                // sequence as an empty string.
                requireView().findViewById<QMUIRoundButton>(R.id.btn_deactivate)?.isEnabled = AppHelper.checkRseason(s?.toString() ?: "")
            }

        })
        requireView().findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        // The button starts disabled until a row is picked or the typed text passes the check.
        requireView().findViewById<QMUIRoundButton>(R.id.btn_deactivate).isEnabled = false
        requireView().findViewById<QMUIRoundButton>(R.id.btn_deactivate).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                val et = requireView().findViewById<EditText>(R.id.et_other)
                val edit = et.text.toString().trim()
                // A picked row takes priority over any typed text. Its Int key round-trips through
                // toString().toInt(), so key 8 becomes type 8. Blank free text sends nothing.
                if (selectreason != null) {
                    deactivateAccount(selectreason!!.get("value").toString(),selectreason!!.get("key").toString().toInt())
                } else {
                    if (edit.isNotEmpty()) {
                        deactivateAccount(edit,0)
                    }
                }
            }

        })
    }

    // An already hidden profile gets the dialog without the hide option
    private fun deactivateAccount(reason: String,type: Int) {
        // A hide_from_all value of 1 counts as already hidden; any other value, such as 0, gets
        // the dialog that also offers hiding.
        val userdata = userDataManager.userData
        val setting = userdata.settings
        if (setting.hide_from_all == 1) {
            showDeactivateDialog(reason,type)
        } else {
            showHideDeactivateDialog(reason,type)
        }
    }

    /**
     * Offers Cancel, Continue and a third action. Continue calls delete or disable according to
     * the mode, while the third action calls hide and drops the collected reason.
     */
    @UiThread
    private fun showHideDeactivateDialog(reason: String,type: Int) {
        val dialog = QMUIDialog.MessageDialogBuilder(mActivity)
                .setTitle(if (delete) R.string.delete_account_title else R.string.deactivate_account_title)
                .setMessage(if (delete) R.string.delete_account_description else R.string.deactivate_account_description)
                .addAction("Cancel", null)
                .addAction("Continue", object : QMUIDialogAction.ActionListener {
                    override fun onClick(dialog: QMUIDialog?, index: Int) {
                        if (delete){
                             delete(reason,type)
                        } else {
                            disable(reason,type)
                        }
                    }

                })
                .addAction(if (delete) R.string.pause_account else R.string.hide_profile, object : QMUIDialogAction.ActionListener {
                    override fun onClick(dialog: QMUIDialog?, index: Int) {
                        hide()
                    }

                })
        showDialog(dialog)
    }

    /**
     * Same flow as showHideDeactivateDialog, but with the hidden-profile wording and without the
     * hide action.
     */
    @UiThread
    private fun showDeactivateDialog(reason: String,type: Int) {
        val dialog = QMUIDialog.MessageDialogBuilder(mActivity)
                .setTitle(if (delete) R.string.delete_account_title_with_hidden_profile else R.string.deactivate_account_title_with_hidden_profile)
                .setMessage(if (delete) R.string.delete_account_description_with_hidden_profile else R.string.deactivate_account_description_with_hidden_profile)
                .addAction("Cancel", null)
                .addAction("Continue", object : QMUIDialogAction.ActionListener {
                    override fun onClick(dialog: QMUIDialog?, index: Int) {
                        if (delete){
                            delete(reason,type)
                        } else {
                            disable(reason,type)
                        }
                    }

                })
        showDialog(dialog)
    }

    /**
     * Sets hide_from_all to 1 on the server instead of leaving. Only after success does it post a
     * HideMatchEvent, save the local setting, return RESULT_OK to the caller and close the
     * fragment.
     */
    private fun hide() {
        val param = mutableMapOf(Pair("hide_from_all", "1"))
        showLoadingDialog()
        addAutoCancelStacks(RestClient.getInstance().changeSettings(param, object : KCallback<JSONObject>() {
            override fun onComplete() {
                super.onComplete()
                dismissLoadingDialog()
            }

            override fun onSuccess(data: ApiResult<JSONObject>?) {
                BusManager.getBus().post(HideMatchEvent(true))
                val userdata = userDataManager.userData
                val setting = userdata.settings
                setting.hide_from_all = 1
                userDataManager.update()
                setFragmentResult(Activity.RESULT_OK, Bundle.EMPTY)
                finish()
            }

            override fun onFail(code: Int, message: String?) {
                // On failure the server message is shown and the screen stays open, so the user
                // can try again.
                toastMessage(message)
            }

        }))
    }

    /**
     * Sends the reason text and type code. On success the local user data is logged out first, and
     * then LoginActivity.logoutAccount is called with the host activity.
     */
    private fun delete(reason: String,type: Int) {
        showLoadingDialog()
        addAutoCancelStacks(RestClient.getInstance().delete(reason, type,object :KCallback<String>(){
            override fun onComplete() {
                super.onComplete()
                dismissLoadingDialog()
            }

            override fun onSuccess(data: ApiResult<String>?) {
                userDataManager.logout()
                LoginActivity.logoutAccount(mActivity)
            }

            override fun onFail(code: Int, message: String?) {
                toastMessage(message)
            }

        }))
    }

    /**
     * Works like delete but calls the disable endpoint; a successful call likewise logs the user
     * out.
     */
    private fun disable(reason: String,type: Int) {
        showLoadingDialog()
        addAutoCancelStacks(RestClient.getInstance().disable(reason, type,object :KCallback<String>(){
            override fun onComplete() {
                super.onComplete()
                dismissLoadingDialog()
            }

            override fun onSuccess(data: ApiResult<String>?) {
                userDataManager.logout()
                LoginActivity.logoutAccount(mActivity)
            }

            override fun onFail(code: Int, message: String?) {
                toastMessage(message)
            }

        }))
    }
}
