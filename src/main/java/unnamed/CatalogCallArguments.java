/*
 * Immutable value holding the validated arguments of a catalog call, built by
 * DiagnosticsSupport.parseCallArguments from an untyped map. The five byte-array fields are the
 * arrays taken from that map, not copies. When DiagnosticsSupport.wipeSecrets zero-fills the map's
 * arrays, it clears them here as well. Equality, hashing and printing all work on array contents
 * rather than array identity.
 */
package unnamed;

import java.util.Arrays;

public final class CatalogCallArguments {
    public final int baseId;
    public final byte[] token;
    public final byte[] deviceId;
    public final byte[] userAgent;
    public final byte[] transportContract;
    public final byte[] userCountry;
    /**
     * Held as a long; the parser only lets through values from 1 to 35000.
     */
    public final boolean russianUi;
    public final long timeoutMillis;

    public CatalogCallArguments(int baseId, byte[] token, byte[] deviceId, byte[] userAgent,
                                 byte[] transportContract, byte[] userCountry,
                                 boolean russianUi, long timeoutMillis) {
        this.baseId = baseId;
        this.token = token;
        this.deviceId = deviceId;
        this.userAgent = userAgent;
        this.transportContract = transportContract;
        this.userCountry = userCountry;
        this.russianUi = russianUi;
        this.timeoutMillis = timeoutMillis;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof CatalogCallArguments)) return false;
        CatalogCallArguments that = (CatalogCallArguments) other;
        // Arrays.equals compares contents, so two instances built from separate but byte-identical
        // arrays are equal, which a plain == on the arrays would not give.
        return this.baseId == that.baseId &&
               Arrays.equals(this.token, that.token) &&
               Arrays.equals(this.deviceId, that.deviceId) &&
               Arrays.equals(this.userAgent, that.userAgent) &&
               Arrays.equals(this.transportContract, that.transportContract) &&
               Arrays.equals(this.userCountry, that.userCountry) &&
               this.russianUi == that.russianUi &&
               this.timeoutMillis == that.timeoutMillis;
    }

    @Override
    public final int hashCode() {
        // The usual 31-multiplier chain over exactly the fields equals checks, using
        // Arrays.hashCode so that equal contents give equal hashes and the equals/hashCode
        // contract holds.
        int result = (31 * Integer.hashCode(this.baseId)) + Arrays.hashCode(this.token);
        result = (31 * result) + Arrays.hashCode(this.deviceId);
        result = (31 * result) + Arrays.hashCode(this.userAgent);
        result = (31 * result) + Arrays.hashCode(this.transportContract);
        result = (31 * result) + Arrays.hashCode(this.userCountry);
        result = (31 * result) + Boolean.hashCode(this.russianUi);
        result = (31 * result) + Long.hashCode(this.timeoutMillis);
        return result;
    }

    @Override
    public final String toString() {
        // Arrays.toString prints each array as a bracketed decimal list, so bytes 1 and -2 become
        // "[1, -2]" and the output holds the raw contents of every byte field.
        String tokenHex = Arrays.toString(this.token);
        String deviceIdHex = Arrays.toString(this.deviceId);
        String userAgentHex = Arrays.toString(this.userAgent);
        String transportHex = Arrays.toString(this.transportContract);
        String userCountryHex = Arrays.toString(this.userCountry);
        
        StringBuilder sb = new StringBuilder("AndroidControlCatalogCallArguments(baseId=");
        sb.append(this.baseId);
        sb.append(", token=");
        sb.append(tokenHex);
        sb.append(", deviceId=");
        sb.append(deviceIdHex);
        sb.append(", userAgent=");
        sb.append(userAgentHex);
        sb.append(", transportContract=");
        sb.append(transportHex);
        sb.append(", userCountry=");
        sb.append(userCountryHex);
        sb.append(", russianUi=");
        sb.append(this.russianUi);
        sb.append(", timeoutMillis=");
        sb.append(this.timeoutMillis);
        sb.append(")");
        return sb.toString();
    }
}
