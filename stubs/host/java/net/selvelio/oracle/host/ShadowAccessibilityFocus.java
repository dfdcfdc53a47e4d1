/*
 * Robolectric stand-in for the accessibility framework's focus search. On a device,
 * AccessibilityNodeInfo.findFocus asks the window over the accessibility connection, which
 * Robolectric does not have; here it searches the node tree a run built (addChild) for the node
 * that has input focus.
 */
package net.selvelio.oracle.host;

import android.view.accessibility.AccessibilityNodeInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;

@Implements(AccessibilityNodeInfo.class)
public class ShadowAccessibilityFocus extends ShadowAccessibilityNodeInfo {
    @RealObject private AccessibilityNodeInfo real;

    @Implementation
    protected AccessibilityNodeInfo findFocus(int focus) {
        if (focus == AccessibilityNodeInfo.FOCUS_INPUT && real.isFocused()) return real;
        for (int index = 0; index < real.getChildCount(); index++) {
            AccessibilityNodeInfo found = real.getChild(index).findFocus(focus);
            if (found != null) return found;
        }
        return null;
    }
}
