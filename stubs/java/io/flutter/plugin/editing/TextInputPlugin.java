/*
 * Stand-in for io.flutter.plugin.editing.TextInputPlugin (the Flutter embedding's text input, not
 * served), with the members the tree reads under their R8 names: e the current input target (a
 * its type; 3 is a platform view on a virtual display) and p whether input must restart.
 */
package io.flutter.plugin.editing;

public class TextInputPlugin {
    public static final class InputTarget {
        public int a;
    }

    public final InputTarget e = new InputTarget();
    public boolean p;
}
