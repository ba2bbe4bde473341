package com.velvilor.wallet

import android.view.View
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Accessibility delegate for views that show secret text: the node keeps its bounds and class
 * but carries no text or description, and no event is populated with the view's text.
 */
object SecretA11y : View.AccessibilityDelegate() {
    override fun onInitializeAccessibilityNodeInfo(host: View, info: AccessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(host, info)
        info.text = null
        info.contentDescription = null
        info.hintText = null
    }

    override fun onPopulateAccessibilityEvent(host: View, event: AccessibilityEvent) {}

    // true = population handled; nothing is added, so the event carries no text.
    override fun dispatchPopulateAccessibilityEvent(host: View, event: AccessibilityEvent): Boolean = true
}
