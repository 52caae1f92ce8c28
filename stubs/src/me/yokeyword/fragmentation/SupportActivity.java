// Stand-in for Fragmentation's SupportActivity: a stack of SupportFragments in one container, shown with add/hide transactions.
package me.yokeyword.fragmentation;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import me.yokeyword.fragmentation.anim.FragmentAnimator;

/**
 * Keeps its own list of stacked fragments and never uses the FragmentManager back stack, whereas
 * Fragmentation's activity adds each started fragment to the back stack and pops it from there.
 */
public class SupportActivity extends AppCompatActivity {
    private static final String KEY_CONTAINER = "fragmentation_container";
    private static final String KEY_STACK = "fragmentation_stack";

    /** Bottom to top. Kept here rather than read from the FragmentManager, so it is right while transactions are pending. */
    private final ArrayList<SupportFragment> mStack = new ArrayList<>();
    private ArrayList<String> mRestoredIds;
    private int mContainerId;
    private int mDefaultFragmentBackground;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            mContainerId = savedInstanceState.getInt(KEY_CONTAINER);
            mRestoredIds = savedInstanceState.getStringArrayList(KEY_STACK);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ArrayList<String> ids = new ArrayList<>();
        for (SupportFragment f : stack()) ids.add(f.mFragmentationId);
        outState.putInt(KEY_CONTAINER, mContainerId);
        outState.putStringArrayList(KEY_STACK, ids);
    }

    private List<SupportFragment> stack() {
        // After recreation the restored fragments are matched to the saved ids on first use.
        if (mRestoredIds != null) {
            for (String id : mRestoredIds) {
                SupportFragment f = find(getSupportFragmentManager(), id);
                if (f != null) mStack.add(f);
            }
            mRestoredIds = null;
        }
        return mStack;
    }

    private static SupportFragment find(FragmentManager fm, String id) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof SupportFragment && id.equals(((SupportFragment) f).mFragmentationId)) return (SupportFragment) f;
            SupportFragment child = f.isAdded() ? find(f.getChildFragmentManager(), id) : null;
            if (child != null) return child;
        }
        return null;
    }

    private SupportFragment top() {
        List<SupportFragment> s = stack();
        return s.isEmpty() ? null : s.get(s.size() - 1);
    }

    private FragmentTransaction transaction(int enter, int exit) {
        return getSupportFragmentManager().beginTransaction().setCustomAnimations(enter, exit);
    }

    public void setDefaultFragmentBackground(int backgroundRes) {
        mDefaultFragmentBackground = backgroundRes;
    }

    int getDefaultFragmentBackground() {
        return mDefaultFragmentBackground;
    }

    public void loadRootFragment(int containerId, ISupportFragment toFragment) {
        mContainerId = containerId;
        SupportFragment root = (SupportFragment) toFragment;
        stack().add(root);
        getSupportFragmentManager().beginTransaction()
                .add(containerId, root, root.getClass().getName()).commitAllowingStateLoss();
    }

    /** The topmost fragment of that class in the stack, or null. */
    public <T extends ISupportFragment> T findFragment(Class<T> fragmentClass) {
        List<SupportFragment> s = stack();
        for (int i = s.size() - 1; i >= 0; i--) {
            if (s.get(i).getClass() == fragmentClass) return fragmentClass.cast(s.get(i));
        }
        return null;
    }

    public void start(ISupportFragment toFragment) {
        SupportFragment top = top();
        SupportFragment to = (SupportFragment) toFragment;
        FragmentAnimator anim = to.onCreateFragmentAnimator();
        FragmentTransaction t = transaction(anim.getEnter(), anim.getExit()).add(mContainerId, to, to.getClass().getName());
        if (top != null) t.hide(top);
        stack().add(to);
        t.commitAllowingStateLoss();
    }

    /** When {@code toFragment} is popped, the result it set goes to the fragment now on top. */
    public void startForResult(ISupportFragment toFragment, int requestCode) {
        startForResult(top(), toFragment, requestCode);
    }

    void startForResult(SupportFragment from, ISupportFragment toFragment, int requestCode) {
        SupportFragment to = (SupportFragment) toFragment;
        Bundle args = to.getArguments();
        if (args == null) to.setArguments(args = new Bundle());
        args.putInt(SupportFragment.KEY_REQUEST, requestCode);
        if (from != null) args.putString(SupportFragment.KEY_FROM, from.mFragmentationId);
        start(toFragment);
    }

    /** Removes the top fragment, shows the one below and hands it the popped fragment's result. */
    public void pop() {
        List<SupportFragment> s = stack();
        if (s.size() < 2) return;
        SupportFragment popped = s.remove(s.size() - 1);
        SupportFragment below = s.get(s.size() - 1);
        FragmentAnimator anim = popped.onCreateFragmentAnimator();
        transaction(anim.getPopEnter(), anim.getPopExit()).remove(popped).show(below).commitAllowingStateLoss();
        deliverResult(popped);
    }

    private void deliverResult(SupportFragment popped) {
        Bundle args = popped.getArguments();
        String from = args == null ? null : args.getString(SupportFragment.KEY_FROM);
        SupportFragment receiver = from == null ? null : find(getSupportFragmentManager(), from);
        if (receiver == null) return;
        receiver.onFragmentResult(args.getInt(SupportFragment.KEY_REQUEST),
                args.getInt(SupportFragment.KEY_RESULT, ISupportFragment.RESULT_CANCELED), args.getBundle(SupportFragment.KEY_DATA));
    }

    /** Back goes to the top fragment first; if it does not consume it, the stack pops, and on the root the activity finishes. */
    @Override
    public void onBackPressed() {
        // Only the top fragment of the list is asked, never its child fragments, unlike
        // Fragmentation, which gives the back press to the active child fragment first.
        SupportFragment top = top();
        if (top != null && top.onBackPressedSupport()) return;
        if (stack().size() > 1) pop();
        else finish();
    }
}
