package unnamed;

/** After the physical network changed (kind 7): records the switch in the service's recent changes. */
public final class HookAction implements AuthorityHook {
    public final byte kind;

    public HookAction(byte kind) {
        this.kind = kind;
    }

    @Override
    public void accept(Object network) {
        DebugLogger.logLine("physical network " + network, new OperationOutcome(ErrorCode.APPLIED, null));
    }
}
