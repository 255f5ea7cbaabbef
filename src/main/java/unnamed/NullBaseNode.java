/*
 * Abstract node that always passes null to NodeBase and shares one empty picker state.
 */
package unnamed;

public abstract class NullBaseNode extends NodeBase {
    public static final FilePickerState EMPTY = new FilePickerState((byte) 19);

    protected NullBaseNode() {
        super(null);
    }
}
