package unnamed;

/** Added as a suppressed exception to show the context an exception was thrown in; it has no stack. */
public final class ContextDiagnostic extends RuntimeException {
    public ContextDiagnostic(kotlin.coroutines.CoroutineContext context) {
        super(String.valueOf(context));
    }

    @Override
    public synchronized Throwable fillInStackTrace() {
        setStackTrace(new StackTraceElement[0]);
        return this;
    }
}
