/*
 * Stand-in for io.flutter.plugin.editing.TextInputPlugin (the Flutter embedding's text input, not
 * served), with the members the tree reads: the current input target (its type 3 is a platform view
 * on a virtual display) and whether the input connection is locked.
 */
package io.flutter.plugin.editing;

public class TextInputPlugin {
    public static final class InputTarget {
        public int type;
    }

    public final InputTarget inputTarget = new InputTarget();
    public boolean isInputConnectionLocked;
}
