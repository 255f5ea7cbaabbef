/*
 * Immutable holder for one backtrace frame: the constructor copies its five arguments into final
 * fields without checks, so null strings are kept as they are.
 */
package unnamed;

/** One backtrace frame of a tombstone. */
public final class StackFrame {
    public final long pc;
    public final String module;
    public final String function;
    public final long functionOffset;
    public final String buildId;

    public StackFrame(long pc, String module, String function, long functionOffset, String buildId) {
        this.pc = pc;
        this.module = module;
        this.function = function;
        this.functionOffset = functionOffset;
        this.buildId = buildId;
    }
}
