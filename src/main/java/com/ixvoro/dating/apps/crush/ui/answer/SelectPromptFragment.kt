/*
 * Shows a list of prompt strings loaded through ReadDataUtil from "MyAnswer.json". Tapping one
 * returns it as a fragment result and then closes. The returned bundle holds the chosen text under
 * "VALUE", and the row position that was passed in at creation is echoed back unchanged.
 */
package com.ixvoro.dating.apps.crush.ui.answer

import android.app.Activity
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.view.View
import com.ixvoro.dating.apps.crush.R
import com.ixvoro.dating.apps.crush.app.ReadDataUtil
import com.ixvoro.dating.apps.crush.base.KFragment
import com.quavimex.common.ui.adapter.CommonAdapter
import com.quavimex.common.ui.adapter.base.ViewHolder
import com.quavimex.common.ui.adapter.listener.SimpleOnItemClickListener
import kotlinx.android.synthetic.main.select_prompt_fragment.*

class SelectPromptFragment : KFragment() {
    // This default is overwritten in onCreate whenever arguments are present, and newInstance
    // always sets them.
    private var mPosition = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            mPosition = it.getInt(SELECT_POSITION, 0)
        }
    }

    override fun getLayoutId(): Int = R.layout.select_prompt_fragment

    override fun init(savedInstanceState: Bundle?) {
        setupTopbar(null, null, R.string.select_a_prompt)
        recycler.layoutManager = LinearLayoutManager(mActivity)
        val data = ReadDataUtil.getInstance().getStringList(mActivity, "MyAnswer.json")
        val adapter = object : CommonAdapter<String>(mActivity, R.layout.recycler_item_perfect_bs_select, data) {
            override fun convert(viewHolder: ViewHolder, item: String, position: Int) {
                // The divider is hidden on the first row only.
                viewHolder.setVisible(R.id.cell_line, position != 0)
                viewHolder.setVisible(R.id.iv_select, false)
                viewHolder.setText(R.id.tv_cell_title, item)
            }
        }
        adapter.setOnItemClickListener(object : SimpleOnItemClickListener() {
            override fun onItemClick(view: View, holder: ViewHolder, position: Int) {
                val bundle = Bundle()
                bundle.putString("VALUE", data[position])
                // This echoes the caller's row index, not the index of the tapped prompt. That
                // lets MyAnswerFragment know which of its rows to update.
                bundle.putInt(SelectPromptFragment.SELECT_POSITION, mPosition)
                setFragmentResult(Activity.RESULT_OK, bundle)
                finish()
            }
        })
        recycler.adapter = adapter
    }

    companion object {
        const val SELECT_POSITION = "SelectPosition"

        fun newInstance(position: Int): SelectPromptFragment {
            val fragment = SelectPromptFragment()
            val bundle = Bundle()
            bundle.putInt(SELECT_POSITION, position)
            fragment.arguments = bundle
            return fragment
        }
    }
}
