/*
 * Keeps the views found in one AdapterView row, stored as that row's tag so a recycled row brings
 * its cache back with it. get inflates a new row when none is offered and otherwise reads the
 * holder from the row's tag.
 */
package com.quavimex.common.ui.baseadapter.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Holder kept as the tag of an AdapterView row, caching the views found in it.
 */
public class ViewHolder {
    private final SparseArray<View> mViews = new SparseArray<>();
    private final View mConvertView;

    private ViewHolder(View convertView) {
        mConvertView = convertView;
        // Storing the holder as the tag is what lets get recover it from a recycled convertView.
        convertView.setTag(this);
    }

    public static ViewHolder get(Context context, View convertView, ViewGroup parent, int layoutId) {
        if (convertView == null) {
            // attachToRoot is false: the AdapterView adds the row itself, but the parent still
            // supplies the layout params.
            return new ViewHolder(LayoutInflater.from(context).inflate(layoutId, parent, false));
        }
        // Assumes every convertView was created here; any other tag fails this cast.
        return (ViewHolder) convertView.getTag();
    }

    public View getConvertView() {
        return mConvertView;
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = mConvertView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return (T) view;
    }
}
