// Stand-in for Fragmentation's SupportFragment: a support fragment stacked by SupportActivity, with visibility hooks and results.
package me.yokeyword.fragmentation;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.util.UUID;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

public class SupportFragment extends Fragment implements ISupportFragment {
    static final String KEY_REQUEST = "fragmentation_request_code";
    static final String KEY_FROM = "fragmentation_result_to";
    static final String KEY_RESULT = "fragmentation_result_code";
    static final String KEY_DATA = "fragmentation_result_data";
    private static final String KEY_ID = "fragmentation_id";

    protected FragmentActivity _mActivity;
    /** Names this instance across recreation, so a pending result finds its receiver. */
    String mFragmentationId = UUID.randomUUID().toString();
    private final SupportFragmentDelegate mDelegate = new SupportFragmentDelegate(this);
    private boolean mResumed;
    private boolean mSupportVisible;

    public SupportFragmentDelegate getSupportDelegate() {
        return mDelegate;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        _mActivity = getActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getString(KEY_ID) != null) {
            mFragmentationId = savedInstanceState.getString(KEY_ID);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_ID, mFragmentationId);
    }

    // -------- visibility: resumed, not hidden, the selected pager page, inside a visible parent --------

    @Override
    public void onResume() {
        super.onResume();
        mResumed = true;
        updateSupportVisible();
    }

    @Override
    public void onPause() {
        super.onPause();
        mResumed = false;
        updateSupportVisible();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        updateSupportVisible();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        updateSupportVisible();
    }

    private void updateSupportVisible() {
        Fragment parent = getParentFragment();
        boolean parentVisible = parent == null || (parent instanceof SupportFragment
                ? ((SupportFragment) parent).mSupportVisible
                : parent.isResumed() && !parent.isHidden() && parent.getUserVisibleHint());
        boolean visible = mResumed && !isHidden() && getUserVisibleHint() && parentVisible;
        if (visible == mSupportVisible) return;
        mSupportVisible = visible;
        if (visible) onSupportVisible();
        else onSupportInvisible();
        if (isAdded()) {
            for (Fragment child : getChildFragmentManager().getFragments()) {
                if (child instanceof SupportFragment) ((SupportFragment) child).updateSupportVisible();
            }
        }
    }

    @Override
    public void onSupportVisible() {
    }

    @Override
    public void onSupportInvisible() {
    }

    // -------- stack --------

    /** The animation of this fragment's start and pop. */
    @Override
    public FragmentAnimator onCreateFragmentAnimator() {
        // A fixed fade in this stub, whereas Fragmentation's fragments default to a copy of the
        // animator their activity supplies.
        return new FragmentAnimator(android.R.anim.fade_in, android.R.anim.fade_out, android.R.anim.fade_in, android.R.anim.fade_out);
    }

    /** Back reaches this first while it is on top; true consumes it, false lets the activity pop. */
    @Override
    public boolean onBackPressedSupport() {
        return false;
    }

    public void pop() {
        if (_mActivity instanceof SupportActivity) ((SupportActivity) _mActivity).pop();
    }

    /** The result comes back to this fragment's onFragmentResult when {@code to} is popped. */
    public void startForResult(ISupportFragment to, int requestCode) {
        if (_mActivity instanceof SupportActivity) ((SupportActivity) _mActivity).startForResult(this, to, requestCode);
    }

    /** Kept in the arguments until this fragment, started for a result, is popped. */
    @Override
    public void setFragmentResult(int resultCode, Bundle bundle) {
        Bundle args = getArguments();
        if (args == null || !args.containsKey(KEY_REQUEST)) return;
        args.putInt(KEY_RESULT, resultCode);
        args.putBundle(KEY_DATA, bundle);
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Bundle data) {
    }

    // -------- soft input --------

    protected void hideSoftInput() {
        if (_mActivity == null) return;
        View focus = _mActivity.getCurrentFocus();
        if (focus == null) focus = getView();
        InputMethodManager imm = (InputMethodManager) _mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (focus != null && imm != null) imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
    }

    protected void showSoftInput(View view) {
        if (view == null || _mActivity == null) return;
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) _mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
