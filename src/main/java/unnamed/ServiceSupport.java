package unnamed;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Policy admission, and the speed formatter of the ongoing notification (an instance holds the
 * unit and decimal-mark texts).
 */
public final class ServiceSupport {
    public final String kilo;
    public final String mega;
    public final String decimalMark;

    private ServiceSupport(String kilo, String mega, String decimalMark) {
        this.kilo = kilo;
        this.mega = mega;
        this.decimalMark = decimalMark;
    }

    /** Null when the policy bytes may be handed to the native core, otherwise the reason. */
    public static String policyError(byte[] policy) {
        if (policy == null) {
            return "invalid_argument_type";
        }
        if (policy.length > 33554432) {
            return "policy_too_large";
        }
        return null;
    }

    /** Blank or missing texts fall back to "kB/s", "MB/s" and ".". */
    public static ServiceSupport speedFormatter(String kilo, String mega, String decimalMark) {
        return new ServiceSupport(
                kilo == null || kilo.isBlank() ? "kB/s" : kilo,
                mega == null || mega.isBlank() ? "MB/s" : mega,
                decimalMark == null || decimalMark.isEmpty() ? "." : decimalMark);
    }

    /**
     * Bytes per second as kilo (below 1000 kB/s, whole numbers) or mega units with one decimal:
     * 1536 gives "2 kB/s", 2_500_000 gives "2.5 MB/s".
     */
    public String format(long bytesPerSecond) {
        long value = Math.max(0L, bytesPerSecond);
        if (value < 999_500L) {
            return BigDecimal.valueOf(value).divide(BigDecimal.valueOf(1000L), 0, RoundingMode.HALF_UP) + " " + kilo;
        }
        String text = BigDecimal.valueOf(value).divide(BigDecimal.valueOf(1_000_000L), 1, RoundingMode.HALF_UP).toPlainString();
        return text.replace(".", decimalMark) + " " + mega;
    }
}
