/*
 * Shows a bottom action sheet built in code: a list of text buttons, an optional title view and a
 * separate cancel button, placed over a full-window background, with styling read from the theme's
 * actionSheetStyle. The constructor reads the attributes and builds the empty frame. addItems then
 * fills the panel, so the title view and cancel text must be set before addItems. showMenu and
 * dismissMenu play slide and fade animations and share the mDismissed flag, which turns a call
 * into a no-op when the sheet is already in that state. Clicks come back through onClick, which
 * maps button ids to item positions for MenuItemClickListener.
 */
package com.quavimex.common.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.quavimex.common.R;

import java.util.Arrays;
import java.util.List;

public class ActionSheetDialog extends Dialog implements View.OnClickListener {

    /**
     * View ids that onClick uses to tell the background, title and cancel button apart; item
     * buttons take ids from CANCEL_BUTTON_ID + 1 upward, so they never collide with these.
     */
    private static final int BG_VIEW_ID = 10;
    private static final int TITLE_VIEW_ID = 11;
    private static final int CANCEL_BUTTON_ID = 100;

    /**
     * Both are 300 ms. dismissMenu waits ALPHA_DURATION before closing the window and onClick
     * waits TRANSLATE_DURATION before reporting a click, so neither fires before the out
     * animations have played.
     */
    private static final int TRANSLATE_DURATION = 300;
    private static final int ALPHA_DURATION = 300;
    private List<String> items;
    private MenuItemClickListener mListener;
    private View mView;
    private View mTitle;
    private String cancelTitle = "";
    private boolean isCancel = true;
    private boolean mCancelableOnTouchOutside;
    private Context mContext;
    private LinearLayout mPanel;
    private View mBg;
    private Attributes mAttrs;
    /**
     * Starts true so the first showMenu goes through; showMenu sets it false and dismissMenu sets
     * it back, so a repeated call to either returns at once.
     */
    private boolean mDismissed = true;

    public ActionSheetDialog(Context context) {
        super(context, R.style.ActionSheetDialogStyle);
        this.mContext = context;
        // initViews must run before the window setup below, since it reads the attributes and
        // builds mView, which showMenu later puts into the window.
        initViews();
        Window window = getWindow();
        window.setGravity(Gravity.BOTTOM);

        // A fully transparent window background and zero decor padding let the panel and
        // background view fill the window to its edges; gravity BOTTOM pins the window to the
        // bottom of the screen.
        ColorDrawable drawable = new ColorDrawable();
        drawable.setAlpha(0);
        window.setBackgroundDrawable(drawable);
        window.getDecorView().setPadding(0, 0, 0, 0);

        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    private Animation createAlphaInAnimation() {
        Animation animation = new AlphaAnimation(0f, 1f);
        animation.setDuration(ALPHA_DURATION);
        return animation;
    }

    /**
     * Fill-after keeps the background at zero alpha once the 300 ms run ends, so it does not jump
     * back to full alpha before the delayed dismiss closes the window.
     */
    private Animation createAlphaOutAnimation() {
        Animation animation = new AlphaAnimation(1f, 0f);
        animation.setDuration(ALPHA_DURATION);
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Slides the panel up from one full panel height below its place: Y goes from 1 to 0 of its
     * own height.
     */
    private Animation createTranslationInAnimation() {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1,
                Animation.RELATIVE_TO_SELF, 0);
        animation.setDuration(TRANSLATE_DURATION);
        return animation;
    }

    private Animation createTranslationOutAnimation() {
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 1);
        animation.setDuration(TRANSLATE_DURATION);
        // Like the alpha-out animation, fill-after holds the panel off-screen until the window is
        // gone.
        animation.setFillAfter(true);
        return animation;
    }

    /**
     * Adds to mPanel, in order, the optional title with a separator, the item buttons with 1 px
     * separators between them, and the cancel button, then styles the panel. With no items it
     * returns before adding anything, cancel button included.
     */
    private void createItems() {
        if (items == null || items.size() <= 0 ) {
            return;
        }

        // The title is disabled so it takes no clicks; onClick also excludes TITLE_VIEW_ID from
        // item callbacks.
        if (mTitle != null ) {
            ViewCompat.setBackground(mTitle,mAttrs.titleBackground);
            mTitle.setId(TITLE_VIEW_ID);
            mTitle.setEnabled(false);
            mTitle.setOnClickListener(this);
            LinearLayout.LayoutParams layoutParams = createButtonLayoutParams();
            mPanel.addView(mTitle,layoutParams);

            // A 1 px line under the title, in the theme's line color.
            View spilt = new View(mContext);
            spilt.setBackgroundColor(mAttrs.lineColor);
            LinearLayout.LayoutParams spiltLayoutParams = createButtonLayoutParams();
            spiltLayoutParams.height = 1;
            spiltLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            mPanel.addView(spilt,spiltLayoutParams);
        }

        int count = items.size();
        for (int i = 0; i < count; i++) {
            Button button = new Button(mContext);
            // From Lollipop on, clearing the state list animator drops the button's default press
            // elevation change, so the items lie flat in the panel.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
                button.setStateListAnimator(null);
            }
            button.setAllCaps(false);
            // Ids run 101, 102, ... so onClick can recover the index as id - 101; for example the
            // third item gets id 103 and reports position 2.
            button.setId(CANCEL_BUTTON_ID + i + 1);
            button.setOnClickListener(this);
            // Picks the rounded-corner drawable from the item's place in the list and whether a
            // title sits above it; see getOtherButtonBg.
            ViewCompat.setBackground(button,getOtherButtonBg(items.toArray(new String[items.size()]),i));
            button.setText(items.get(i));
            button.setTextColor(mAttrs.otherButtonTextColor);
            // The size is given in pixels because actionSheetTextSize is already converted from dp
            // or read with getDimension.
            button.setTextSize(TypedValue.COMPLEX_UNIT_PX, mAttrs.actionSheetTextSize);
            LinearLayout.LayoutParams layoutParams = createButtonLayoutParams();
            // Spacing goes only between items, never above the first; the default spacing is 0 dp.
            if (i > 0 ) {
                layoutParams.topMargin = mAttrs.otherButtonSpacing;
            }
            mPanel.addView(button,layoutParams);

            // A separator after every item but the last, so n items get n - 1 lines.
            if (i != count -1) {
                View spilt = new View(mContext);
                spilt.setBackgroundColor(mAttrs.lineColor);
                LinearLayout.LayoutParams spiltLayoutParams = createButtonLayoutParams();
                spiltLayoutParams.height = 1;
                spiltLayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                mPanel.addView(spilt,spiltLayoutParams);
            }
        }

        // The cancel button always comes last, with its own background and a top gap (10 dp by
        // default); its text is whatever cancelTitle held when this runs.
        Button cancelButton = new Button(mContext);
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,mAttrs.actionSheetTextSize);
        cancelButton.setAllCaps(false);
        cancelButton.setId(CANCEL_BUTTON_ID);
        ViewCompat.setBackground(cancelButton,mAttrs.cancelButtonBackground);
        cancelButton.setText(cancelTitle);
        cancelButton.setTextColor(mAttrs.cancelButtonTextColor);
        cancelButton.setOnClickListener(this);
        LinearLayout.LayoutParams layoutParams = createButtonLayoutParams();
        layoutParams.topMargin = mAttrs.cancelButtonMarginTop;
        mPanel.addView(cancelButton, layoutParams);

        ViewCompat.setBackground(mPanel,mAttrs.background);
        mPanel.setPadding(mAttrs.padding, mAttrs.padding, mAttrs.padding, mAttrs.padding);
    }

    /**
     * Builds the window content: a FrameLayout holding a full-size background view and, above it,
     * the vertical panel anchored at the bottom. The background is added first so the panel draws
     * on top and takes touches in its own area, leaving the rest to the background's click
     * handler.
     */
    private View createView() {
        FrameLayout frameLayout = new FrameLayout(mContext);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.BOTTOM;
        frameLayout.setLayoutParams(params);

        mBg = new View(mContext);
        mBg.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mBg.setId(BG_VIEW_ID);
        mBg.setOnClickListener(this);

        mPanel = new LinearLayout(mContext);
        FrameLayout.LayoutParams panelParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        panelParams.gravity = Gravity.BOTTOM;
        mPanel.setLayoutParams(panelParams);
        mPanel.setOrientation(LinearLayout.VERTICAL);

        frameLayout.addView(mBg);
        frameLayout.addView(mPanel);

        return frameLayout;
    }

    /**
     * Every title, separator and button starts out full width and content height; callers adjust
     * the height or margins on the returned params.
     */
    public LinearLayout.LayoutParams createButtonLayoutParams() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }


    /**
     * Starts from the defaults in Attributes and overrides each value the theme sets through the
     * actionSheetStyle attribute. Drawables replace a default only when present; colors and sizes
     * fall back to the current default through the getter's default argument. The TypedArray is
     * recycled once all values are read.
     */
    private Attributes readAttribute() {
        Attributes attrs = new Attributes(mContext);
        TypedArray array = mContext.getTheme().obtainStyledAttributes(null, R.styleable.ActionSheet,
                R.attr.actionSheetStyle, 0);
        Drawable background = array.getDrawable(R.styleable.ActionSheet_actionSheetBackground);
        if (background != null) {
            attrs.background = background;
        }

        Drawable cancelButtonBackground = array.getDrawable(R.styleable.ActionSheet_actionSheetCancelButtonBackground);
        if (cancelButtonBackground != null) {
            attrs.cancelButtonBackground = cancelButtonBackground;
        }

        Drawable otherButtonTopBackground = array.getDrawable(R.styleable.ActionSheet_actionSheetOtherButtonTopBackground);
        if (otherButtonTopBackground != null) {
            attrs.otherButtonTopBackground = otherButtonTopBackground;
        }

        Drawable otherButtonMiddleBackground = array.getDrawable(R.styleable.ActionSheet_actionSheetOtherButtonMiddleBackground);
        if (otherButtonMiddleBackground != null) {
            attrs.otherButtonMiddleBackground = otherButtonMiddleBackground;
        }

        Drawable otherButtonBottomBackground = array.getDrawable(R.styleable.ActionSheet_actionSheetOtherButtonBottomBackground);
        if (otherButtonBottomBackground != null) {
            attrs.otherButtonBottomBackground = otherButtonBottomBackground;
        }

        Drawable otherButtonSingleBackground = array.getDrawable(R.styleable.ActionSheet_actionSheetOtherButtonSingleBackground);
        if (otherButtonSingleBackground != null) {
            attrs.otherButtonSingleBackground = otherButtonSingleBackground;
        }

        Drawable titleBackground = array.getDrawable(R.styleable.ActionSheet_actionSheetTitleBackground);
        if (titleBackground != null) {
            attrs.titleBackground = titleBackground;
        }

        attrs.cancelButtonTextColor = array.getColor(R.styleable.ActionSheet_actionSheetCancelButtonTextColor, attrs.cancelButtonTextColor);

        attrs.otherButtonTextColor = array.getColor(R.styleable.ActionSheet_actionSheetOtherButtonTextColor, attrs.otherButtonTextColor);

        attrs.actionSheetTitleTextColor = array.getColor(R.styleable.ActionSheet_actionSheetTitleTextColor, attrs.actionSheetTitleTextColor);

        attrs.lineColor = array.getColor(R.styleable.ActionSheet_actionSheetLineColor, attrs.lineColor);

        attrs.padding = array.getDimensionPixelSize(R.styleable.ActionSheet_actionSheetPadding, attrs.padding);

        attrs.otherButtonSpacing = array.getDimensionPixelSize(R.styleable.ActionSheet_actionSheetOtherButtonSpacing, attrs.otherButtonSpacing);

        attrs.cancelButtonMarginTop = array.getDimensionPixelSize(R.styleable.ActionSheet_actionSheetCancelButtonMarginTop, attrs.cancelButtonMarginTop);

        attrs.actionSheetTextSize = array.getDimension(R.styleable.ActionSheet_actionSheetTextSize, attrs.actionSheetTextSize);

        array.recycle();
        return attrs;
    }

    /**
     * Null or empty input leaves the sheet unchanged. The panel is filled right away, so the title
     * view and cancel title must be set before this call; for example, setTitleView called after
     * addItems adds no title.
     */
    public ActionSheetDialog addItems(String... items) {
        if (items == null || items.length == 0) {
            return this;
        }
        this.items = Arrays.asList(items);
        createItems();
        return this;
    }

    /**
     * Starts both out animations; the window itself is closed later by the delayed dismiss() in
     * dismissMenu.
     */
    private void onDismiss() {
        mPanel.startAnimation(createTranslationOutAnimation());
        mBg.startAnimation(createAlphaOutAnimation());
    }

    /**
     * Animated close: plays the out animations, then calls dismiss() after ALPHA_DURATION.
     * mDismissed is set at once, so a second call during those 300 ms is ignored.
     */
    public void dismissMenu() {
        if (mDismissed) {
            return;
        }
        onDismiss();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        },ALPHA_DURATION);


        mDismissed = true;
    }


    /**
     * Hides the soft keyboard if the input method is active, then reads the theme attributes and
     * builds the view tree. The cast requires the context to be an Activity whenever the input
     * method is active.
     */
    public void initViews() {
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            View view = ((Activity) mContext).getCurrentFocus();
            if (view != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }

        mAttrs = readAttribute();
        mView = createView();
    }

    /**
     * Background taps do nothing unless setCancelableOnTouchMenuOutside(true) was called. Any
     * other click closes the sheet; for item buttons the listener gets the 0-based index (id -
     * 101) after TRANSLATE_DURATION, once the slide-out has played.
     */
    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        if (viewId == BG_VIEW_ID && !mCancelableOnTouchOutside) {
            return;
        }
        dismissMenu();
        if (mListener != null && viewId != BG_VIEW_ID && viewId != TITLE_VIEW_ID && viewId != CANCEL_BUTTON_ID) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListener.onItemClick(viewId - CANCEL_BUTTON_ID - 1);
                }
            },TRANSLATE_DURATION);
        }
        isCancel = false;
    }


    /**
     * The first press of Back (not key repeats) goes through the animated dismissMenu and is
     * consumed, so the dialog's own back handling does not close it without animation.
     */
    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            dismissMenu();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public ActionSheetDialog setCancelButtonTitle(int resId) {
        return setCancelButtonTitle(mContext.getString(resId));
    }

    /**
     * Takes effect only if called before addItems, which reads cancelTitle when it builds the
     * cancel button.
     */
    public ActionSheetDialog setCancelButtonTitle(String cancelTitle) {
        this.cancelTitle = cancelTitle;
        return this;
    }

    /**
     * Decides whether a tap on the background outside the panel closes the sheet; false by
     * default.
     */
    public ActionSheetDialog setCancelableOnTouchMenuOutside(boolean cancelable) {
        mCancelableOnTouchOutside = cancelable;
        return this;
    }

    public ActionSheetDialog setItemClickListener(MenuItemClickListener listener) {
        this.mListener = listener;
        return this;
    }

    /**
     * addItems places this view above the items, so it must be set first; its presence also
     * changes which item backgrounds are picked.
     */
    public ActionSheetDialog setTitleView(View title) {
        this.mTitle = title;
        return this;
    }

    /**
     * Shows the dialog, then puts mView into its window and starts the in animations. Does nothing
     * while the sheet is already shown.
     */
    public void showMenu() {
        if (!mDismissed) {
            return;
        }
        show();
        Window window = getWindow();
        window.setContentView(mView);
        // Replaces the fill-after out animations of an earlier dismissMenu.
        mPanel.startAnimation(createTranslationInAnimation());
        mBg.startAnimation(createAlphaInAnimation());

        mDismissed = false;
    }


    /**
     * Styling values with built-in defaults, which readAttribute overwrites from the theme.
     */
    private class Attributes {
        private Context mContext;
        private Drawable background;
        private Drawable cancelButtonBackground;
        private Drawable otherButtonTopBackground;
        private Drawable otherButtonMiddleBackground;
        private Drawable otherButtonBottomBackground;
        private Drawable otherButtonSingleBackground;
        private Drawable titleBackground;
        private int cancelButtonTextColor;
        private int otherButtonTextColor;
        private int actionSheetTitleTextColor;
        private int lineColor;
        private int padding;
        private int otherButtonSpacing;
        private int cancelButtonMarginTop;
        private float actionSheetTextSize;

        /**
         * Defaults: a transparent panel background, the single drawable shared by the cancel
         * button and a lone item, 10 dp panel padding and cancel top gap, no item spacing and 16
         * dp text.
         */
        public Attributes(Context context) {
            this.mContext = context;
            this.background = new ColorDrawable(Color.TRANSPARENT);
            this.cancelButtonBackground = ContextCompat.getDrawable(context, R.drawable.actionsheet_single_android);
            this.otherButtonTopBackground = ContextCompat.getDrawable(context, R.drawable.actionsheet_top_android);
            this.otherButtonMiddleBackground = ContextCompat.getDrawable(context, R.drawable.actionsheet_middle_android);
            this.otherButtonBottomBackground = ContextCompat.getDrawable(context, R.drawable.actionsheet_bottom_android);
            this.otherButtonSingleBackground = ContextCompat.getDrawable(context, R.drawable.actionsheet_single_android);
            this.titleBackground = ContextCompat.getDrawable(context, R.drawable.actionsheet_title_android);
            this.cancelButtonTextColor = Color.parseColor("#666666");
            this.otherButtonTextColor = Color.parseColor("#333333");
            this.actionSheetTitleTextColor = Color.parseColor("#999999");
            this.lineColor = ContextCompat.getColor(context, R.color.qmui_config_color_separator);
            this.padding = dp2px(10, this.mContext);
            this.otherButtonSpacing = dp2px(0, this.mContext);
            this.cancelButtonMarginTop = dp2px(10, this.mContext);
            this.actionSheetTextSize = dp2px(16, this.mContext);

        }
    }

    /**
     * position is the 0-based index of the clicked item in the array passed to addItems.
     */
    public interface MenuItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Converts dp to pixels with the display density and truncates the result; for example 10 dp
     * at density 1.5 gives 15 px, and 16 dp at 2.625 gives 42 px.
     */
    public static int dp2px(float dp, Context context){
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Chooses a background so the stack of items looks like one rounded group: a lone item gets
     * the single drawable; otherwise the first is top, the last bottom and the rest middle. A
     * title above takes the top role, so the first item becomes middle and a lone item becomes
     * bottom. For example, three items with no title give top, middle, bottom; with a title they
     * give middle, middle, bottom.
     */
    private Drawable getOtherButtonBg(String[] titles, int position) {
        if (titles.length == 1) {
            if (mTitle == null) {
                return mAttrs.otherButtonSingleBackground;
            } else {
                return mAttrs.otherButtonBottomBackground;
            }
        } else if (titles.length == 2) {
            if (position == 0) {
                if(mTitle == null) {
                    return mAttrs.otherButtonTopBackground;
                } else {
                    return mAttrs.otherButtonMiddleBackground;
                }
            } else {
                return mAttrs.otherButtonBottomBackground;
            }
        } else {
            if (position == 0) {
                if(mTitle == null){
                    return mAttrs.otherButtonTopBackground;
                } else {
                    return mAttrs.otherButtonMiddleBackground;
                }
            } else if (position == titles.length - 1) {
                return mAttrs.otherButtonBottomBackground;
            } else {
                return mAttrs.otherButtonMiddleBackground;
            }
        }
    }
}
