/*
 * A native stack frame: a kind label, an optional resolved symbol and an absolute address. format
 * renders one line of a trace, while equals and hashCode compare all three fields and accept a
 * null symbol.
 */
package unnamed;

public final class NativeFrame {
    public final long absoluteAddress;
    public final String kind;
    public final NativeSymbol location;

    public NativeFrame(String kind, NativeSymbol location, long absoluteAddress) {
        this.kind = kind;
        this.location = location;
        this.absoluteAddress = absoluteAddress;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof NativeFrame)) {
            return false;
        }
        NativeFrame nativeFrame = (NativeFrame) obj;
        // bothNullOrEqual lets two frames without a symbol compare equal.
        return this.kind.equals(nativeFrame.kind) && SharedHelpers.bothNullOrEqual(this.location, nativeFrame.location) && this.absoluteAddress == nativeFrame.absoluteAddress;
    }

    public final String format(int index) {
        StringBuilder sb = new StringBuilder("#");
        // The index is padded to width 2 with StringUtils.padStart, so frame 3 prints as "# 3".
        sb.append(StringUtils.padStart(String.valueOf(index), 2));
        sb.append(' ');
        sb.append(this.kind);
        sb.append(' ');
        NativeSymbol nativeSymbol = this.location;
        if (nativeSymbol == null) {
            // Without a symbol, the frame's absolute address is printed in hex and followed by "
            // <unknown>".
            String hex = Long.toHexString(this.absoluteAddress);
            sb.append(StringUtils.padStart(hex, 16));
            sb.append("  <unknown>");
        } else {
            String buildId = nativeSymbol.buildId;
            // With a symbol, the symbol's own address is printed instead of absoluteAddress.
            String hex = Long.toHexString(nativeSymbol.address);
            sb.append(StringUtils.padStart(hex, 16));
            sb.append("  ");
            sb.append(nativeSymbol.name);
            // The BuildId suffix is added only for a non-empty id, so buildId must not be null.
            if (buildId.length() > 0) {
                sb.append(" (BuildId: ");
                sb.append(buildId);
                sb.append(')');
            }
        }
        return sb.toString();
    }

    @Override
    public final int hashCode() {
        // The result is ((kind hash * 31 + symbol hash) * 31) + address hash, with 0 used for a
        // null symbol.
        int hash = this.kind.hashCode() * 31;
        NativeSymbol nativeSymbol = this.location;
        return Long.hashCode(this.absoluteAddress) + ((hash + (nativeSymbol == null ? 0 : nativeSymbol.hashCode())) * 31);
    }

    @Override
    public final String toString() {
        return "NativeFrame(kind=" + this.kind + ", location=" + this.location + ", absolute=" + this.absoluteAddress + ")";
    }
}
