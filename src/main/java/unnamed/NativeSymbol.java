package unnamed;

import java.util.Objects;

/**
 * Where a native frame points: the module label (library, or "apk!entry"), the address relative
 * to that module, its build id ("" when unknown) and whether the module is inside an installed
 * app.
 */
public final class NativeSymbol {
    public final String name;
    public final long address;
    public final String buildId;
    public final boolean inApp;

    public NativeSymbol(String name, long address, String buildId, boolean inApp) {
        this.name = name;
        this.address = address;
        this.buildId = buildId;
        this.inApp = inApp;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof NativeSymbol)) return false;
        NativeSymbol other = (NativeSymbol) obj;
        return name.equals(other.name) && address == other.address && buildId.equals(other.buildId) && inApp == other.inApp;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, address, buildId, inApp);
    }

    @Override
    public String toString() {
        return "NativeSymbol(name=" + name + ", address=" + address + ", buildId=" + buildId + ", inApp=" + inApp + ")";
    }
}
