/*
 * Pairs highlighted text with the touchable span applied to it.
 */
package com.quavimex.common.ext

import com.qmuiteam.qmui.span.QMUITouchableSpan

data class ClickSpannableModel(
        val highlight: String,
        var touchableSpan: QMUITouchableSpan
)
