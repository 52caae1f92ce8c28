// Stand-in for QMUI's QMUISpanTouchFixTextView: only touches on its touchable spans are taken; the rest go to the parent.
package com.qmuiteam.qmui.widget.textview;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import com.qmuiteam.qmui.span.QMUITouchableSpan;

public class QMUISpanTouchFixTextView extends TextView {
    public QMUISpanTouchFixTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMovementMethodDefault() {
        setMovementMethod(new SpanTouchMovementMethod());
        // Not clickable itself: the view consumes a touch only when it lands on a span.
        setClickable(false);
        setLongClickable(false);
        setFocusable(false);
    }

    private static class SpanTouchMovementMethod extends LinkMovementMethod {
        private QMUITouchableSpan mPressed;

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            QMUITouchableSpan span = spanAt(widget, buffer, event);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    press(widget, span);
                    return span != null;
                case MotionEvent.ACTION_MOVE:
                    if (span != mPressed) press(widget, null);
                    return true;
                case MotionEvent.ACTION_UP:
                    QMUITouchableSpan clicked = mPressed;
                    press(widget, null);
                    if (clicked != null && clicked == span) clicked.onClick(widget);
                    return true;
                default:
                    press(widget, null);
                    return false;
            }
        }

        private void press(TextView widget, QMUITouchableSpan span) {
            if (mPressed != null) mPressed.setPressed(false);
            mPressed = span;
            if (span != null) span.setPressed(true);
            widget.invalidate();
        }

        private static QMUITouchableSpan spanAt(TextView widget, Spannable buffer, MotionEvent event) {
            Layout layout = widget.getLayout();
            if (layout == null) return null;
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            int line = layout.getLineForVertical(y);
            if (x < layout.getLineLeft(line) || x > layout.getLineRight(line)) return null;
            int offset = layout.getOffsetForHorizontal(line, x);
            QMUITouchableSpan[] spans = buffer.getSpans(offset, offset, QMUITouchableSpan.class);
            return spans.length > 0 ? spans[0] : null;
        }
    }
}
