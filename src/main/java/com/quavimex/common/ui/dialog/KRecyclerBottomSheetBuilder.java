/*
 * Fills the bottom sheet's content area with a KMaxHeightRecyletView and its bottom area with a
 * Cancel button that dismisses the sheet. The setters store the layout manager and adapter, and
 * each build() attaches them to its new list. Without a layout manager, a vertical
 * LinearLayoutManager is created for each build.
 */
package com.quavimex.common.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.quavimex.common.R;
import com.quavimex.common.ui.recycler.KMaxHeightRecyletView;
import com.qmuiteam.qmui.util.QMUIDisplayHelper;

public class KRecyclerBottomSheetBuilder<T extends KRecyclerBottomSheetBuilder> extends BaseKBottomSheetBuilder<T> {

    protected RecyclerView mRecyclerView;
    protected RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    public KRecyclerBottomSheetBuilder(Context context){
        super(context);
    }

    /**
     * Optional; the same instance is kept and reused by every later build.
     */
    public T setLayoutManager(RecyclerView.LayoutManager layoutManager) {
        mLayoutManager = layoutManager;
        return (T) this;
    }

    /**
     * Attached as given to the list created by each build.
     */
    public T setAdapter(RecyclerView.Adapter adapter) {
        mAdapter = adapter;
        return (T)this;
    }



    @Override
    public void onCreteContentView(KBottomSheet dialog, View contentView) {
        // A layout manager serves one list at a time, so an earlier build's list lets it go.
        if (mRecyclerView != null) {
            mRecyclerView.setLayoutManager(null);
        }
        // The list is added to the container before it gets its layout manager and adapter.
        mRecyclerView = createRecyclerView();
        mContentLayout.addView(mRecyclerView);
        if (mLayoutManager != null) {
            mRecyclerView.setLayoutManager(mLayoutManager);
        } else {
            mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        }
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onCreteBottomView(final KBottomSheet dialog, View contentView) {
        super.onCreteBottomView(dialog, contentView);
        View view = createCancelView();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sheet this button was built for, even after a later build().
                dialog.dismiss();
            }
        });
        mBottomLayout.addView(view);
    }


    /**
     * Overscroll glow is turned off; content-height params let the list size itself to its items
     * inside the content frame.
     */
    private RecyclerView createRecyclerView(){
        RecyclerView recyclerView = new KMaxHeightRecyletView(mContext);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        return recyclerView;
    }

    /**
     * The button is a fixed 50 dp tall with a 10 dp gap above, and text size 16 is in sp. On
     * Lollipop and later the state list animator is cleared, which drops the default press
     * elevation change.
     */
    private View createCancelView(){
        Button cancelButton = new Button(mContext);
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            cancelButton.setStateListAnimator(null);
        }
        cancelButton.setAllCaps(false);
        cancelButton.setText("Cancel");
        cancelButton.setTextSize(16);
        cancelButton.setTextColor(Color.parseColor("#666666"));
        cancelButton.setBackgroundResource(R.drawable.actionsheet_single_android);
        FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,QMUIDisplayHelper.dp2px(mContext, 50));
        btnParams.topMargin = QMUIDisplayHelper.dp2px(mContext,10);
        cancelButton.setLayoutParams(btnParams);
        return cancelButton;
    }

}
