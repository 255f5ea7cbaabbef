/*
 * An immutable error state of kind "error" that holds a failure stage and up to four optional text
 * details: message, native code, refusal and exception. Equality and hashing cover the stage and
 * all four details but not kind, which is the same constant for every instance. The short
 * constructor uses a bit mask to null out chosen details and leaves refusal and exception null.
 */
package unnamed;

public final class RendererError implements VpnState {
    public final FailureStage stage;
    public final String message;
    public final String nativeCode;
    public final String refusal;
    public final String exception;
    public final String kind;

    public RendererError(FailureStage stage, String message, String nativeCode, int mask) {
        // Bit 2 drops message and bit 4 drops nativeCode; other bits are ignored. For example,
        // mask 6 gives an error with only the stage set, and mask 0 keeps both strings.
        this(stage, (mask & 2) != 0 ? null : message, (mask & 4) != 0 ? null : nativeCode, (String) null, (String) null);
    }

    @Override
    public final String getKind() {
        return this.kind;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RendererError)) {
            return false;
        }
        RendererError rendererError = (RendererError) obj;
        // Stage is compared by identity and each detail with a null-tolerant equality, so two
        // errors whose message is null in both still match.
        return this.stage == rendererError.stage && SharedHelpers.bothNullOrEqual(this.message, rendererError.message) && SharedHelpers.bothNullOrEqual(this.nativeCode, rendererError.nativeCode) && SharedHelpers.bothNullOrEqual(this.refusal, rendererError.refusal) && SharedHelpers.bothNullOrEqual(this.exception, rendererError.exception);
    }

    @Override
    public final int hashCode() {
        // A 31-multiplier fold over stage, message, nativeCode, refusal and exception, where a
        // null detail adds 0. It calls stage.hashCode, so stage must be non-null here.
        int hashCode = this.stage.hashCode() * 31;
        String message = this.message;
        int withMessage = (hashCode + (message == null ? 0 : message.hashCode())) * 31;
        String nativeCode = this.nativeCode;
        int withNativeCode = (withMessage + (nativeCode == null ? 0 : nativeCode.hashCode())) * 31;
        String refusal = this.refusal;
        int withRefusal = (withNativeCode + (refusal == null ? 0 : refusal.hashCode())) * 31;
        String exception = this.exception;
        return withRefusal + (exception != null ? exception.hashCode() : 0);
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("Error(stage=");
        sb.append(this.stage);
        sb.append(", message=");
        sb.append(this.message);
        sb.append(", nativeCode=");
        // The remaining values and their labels pass through the ResultUtils helpers in field
        // order, ending with the closing parenthesis.
        ResultUtils.appendPair(sb, this.nativeCode, ", refusal=", this.refusal, ", exception=");
        return ResultUtils.appendLast(sb, this.exception, ")");
    }

    public RendererError(FailureStage stage, String message, String nativeCode, String refusal, String exception) {
        this.stage = stage;
        this.message = message;
        this.nativeCode = nativeCode;
        this.refusal = refusal;
        this.exception = exception;
        this.kind = "error";
    }
}
