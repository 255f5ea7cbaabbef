/*
 * Accessibility hook that sets a node's class name to the string given at construction.
 */
package unnamed;

import android.view.accessibility.AccessibilityNodeInfo;

public final class SetClassNameAction extends FilePickerState {
    public final String className;

    public SetClassNameAction(String className) {
        super((byte) 16);
        this.className = className;
    }

    @Override
    public final void onInitializeNodeInfo(AccessibilityNodeInfo node, AccessibleNode builder) {
        // The builder argument is ignored; only the node's class name changes.
        node.setClassName(this.className);
    }
}
