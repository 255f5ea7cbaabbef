/*
 * Function object whose kind byte picks one of many conversions applied to a single untyped
 * argument, so one class can serve wherever the callback type is expected. The conversions include
 * taking a throwable's cause, formatting stack frames, printing a byte as two hex digits,
 * narrowing to a subtype, resolving canonical paths and formatting preference entries. They also
 * pair up as text formats: kind 15 writes the space-separated lines that kind 16 reads back, and
 * kind 23 writes the '|'-separated lines that the default branch reads back. An argument of the
 * wrong type for the kind fails with a ClassCastException.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

import st.nexoro.vpn.NativeCrashCapture;

public final class ValueMapper implements RouteHook {
    /**
     * Picks the conversion in invoke; any value outside 0 to 23 reaches the default parser.
     */
    public final byte kind;

    public ValueMapper(byte kind) {
        this.kind = kind;
    }

    @Override
    public final Object invoke(Object value) {
        switch (this.kind) {
            case 0:
                return ((Throwable) value).getCause();
            case 1:
                // Formats a frame as the cleaned simple class name, '#' and the cleaned method
                // name, passed through StringUtils.take with 120, then ':' and the line number.
                StackTraceElement element = (StackTraceElement) value;
                String className = element.getClassName();
                String simpleName = NameFormat.clean(StringUtils.substringAfterLast(className, '.', className));
                String methodName = element.getMethodName();
                // drops the angle brackets of names like <init>
                StringBuilder builder = new StringBuilder();
                for (int i = 0; i < methodName.length(); i++) {
                    char ch = methodName.charAt(i);
                    if (ch != '<' && ch != '>') {
                        builder.append(ch);
                    }
                }
                String cleanMethod = NameFormat.clean(builder.toString());
                String frame = StringUtils.take(simpleName + "#" + cleanMethod, 120);
                return frame + ":" + element.getLineNumber();
            case 2:
                Byte b2 = (Byte) value;
                // %02x on a Byte prints it unsigned with two digits, so 10 gives 0a and -1 gives
                // ff; kinds 5, 6, 9 and 12 do the same.
                return String.format("%02x", Arrays.copyOf(new Object[]{b2}, 1));
            case 3:
                Element candidateElement = (Element) value;
                // Returns null for other element types, so the result can serve as a filter.
                return candidateElement instanceof CompositeElement ? (CompositeElement) candidateElement : null;
            case 4:
                return ((Throwable) value).getCause();
            case 5:
                Byte b5 = (Byte) value;
                return String.format("%02x", Arrays.copyOf(new Object[]{b5}, 1));
            case 6:
                Byte b6 = (Byte) value;
                return String.format("%02x", Arrays.copyOf(new Object[]{b6}, 1));
            case 7:
                return Unit.INSTANCE;
            case 8:
                File file = (File) value;
                String path;
                try {
                    path = file.getCanonicalFile().getAbsolutePath();
                } catch (IOException e) {
                    // getCanonicalFile can throw IOException, which is rethrown unchanged without
                    // a checked declaration.
                    throw sneakyThrow(e);
                }
                return new CanonicalPath(path);
            case 9:
                Byte b9 = (Byte) value;
                return String.format("%02x", Arrays.copyOf(new Object[]{b9}, 1));
            case 10:
                Map.Entry entry = (Map.Entry) value;
                Object entryValue = entry.getValue();
                // Byte arrays are joined element by element with ', ' instead of printed by
                // identity; this is the line form that PreferenceMap.toString uses.
                String text = entryValue instanceof byte[] ? ByteArrays.joinToString((byte[]) entryValue, ", ", null, 56)
                        : String.valueOf(entry.getValue());
                return "  " + ((NameKey) entry.getKey()).value + " = " + text;
            case 11:
                Map.Entry countEntry = (Map.Entry) value;
                Object key = countEntry.getKey();
                String formatted = NativeCrashCapture.formatLong(((Number) countEntry.getValue()).longValue());
                return key + " " + formatted;
            case 12:
                Byte b12 = (Byte) value;
                return String.format("%02x", Arrays.copyOf(new Object[]{b12}, 1));
            case 13:
                return ((VpnState) value).getKind();
            case 14:
                return kotlin.collections.EmptyList.INSTANCE;
            case 15:
                VersionInfo journalEntry = (VersionInfo) value;
                // Builds one journal line of four space-separated fields ending in a newline.
                return journalEntry.pid + " " + journalEntry.startedAt + " " + journalEntry.appVersion + " " + journalEntry.appBuild + "\n";
            case 16:
                String line = (String) value;
                List columns = StringUtils.split(StringUtils.trim(line).toString(), new char[]{' '}, 0);
                // Needs exactly four columns, with an int first and a long second, or the result
                // is null; for example, '12 5000 1.2 45' gives id 12 and time 5000, with the last
                // two passed through StringUtils.take with 40 and 12.
                if (columns.size() == 4) {
                    Integer id = NumberParsing.toIntOrNull((String) columns.get(0));
                    if (id != null) {
                        int idValue = id.intValue();
                        Long time = NumberParsing.parseLongOrNull((String) columns.get(1));
                        if (time != null) {
                            return new VersionInfo(idValue, time.longValue(), StringUtils.take((String) columns.get(2), 40), StringUtils.take((String) columns.get(3), 12));
                        }
                    }
                }
                return null;
            case 17:
                // nextInt(2147418112) yields 0 to 2147418111, so adding 65536 gives 65536 to
                // 2147483647 with no overflow.
                return kotlin.random.Random.Default.nextInt(2147418112) + 65536;
            case 18:
                return value == null;
            case 19:
                return value;
            case 20:
                return StringUtils.trimEnd((String) value).toString();
            case 21:
                // True when the string begins with main in double quotes.
                return Boolean.valueOf(((String) value).startsWith("\"main\""));
            case 22:
                return Boolean.valueOf(((String) value).length() > 0);
            case 23:
                DailyBucket usageRecord = (DailyBucket) value;
                // Seven fields in the order that the default branch reads them, with the routes
                // joined by commas.
                String[] parts = {String.valueOf(usageRecord.day), String.valueOf(usageRecord.protectedMsTotal), String.valueOf(usageRecord.txTotal), String.valueOf(usageRecord.receivedBytesTotal), ListUtils.joinToString(usageRecord.routes, ",", null, null, null, 62), String.valueOf(usageRecord.blockedUdpTotal), String.valueOf(usageRecord.blockedIpv6Total)};
                return ListUtils.joinToString(CollectionHelpers.listOf(parts), "|", null, null, null, 62);
            default:
                String raw = (String) value;
                List fields = StringUtils.split(raw, new char[]{'|'}, 0);
                // Accepts five or seven fields; each of the first four must parse as a
                // non-negative long, or the line is rejected.
                if (fields.size() != 5 && fields.size() != 7) {
                    return null;
                }
                Long day = NumberParsing.parseLongOrNull((String) fields.get(0));
                if (day == null || day.longValue() < 0) {
                    day = null;
                }
                if (day == null) {
                    return null;
                }
                long dayValue = day.longValue();
                Long protectedMs = NumberParsing.parseLongOrNull((String) fields.get(1));
                if (protectedMs == null || protectedMs.longValue() < 0) {
                    protectedMs = null;
                }
                if (protectedMs == null) {
                    return null;
                }
                long protectedMsValue = protectedMs.longValue();
                Long sent = NumberParsing.parseLongOrNull((String) fields.get(2));
                if (sent == null || sent.longValue() < 0) {
                    sent = null;
                }
                if (sent == null) {
                    return null;
                }
                long sentValue = sent.longValue();
                Long received = NumberParsing.parseLongOrNull((String) fields.get(3));
                if (received == null || received.longValue() < 0) {
                    received = null;
                }
                if (received == null) {
                    return null;
                }
                long receivedValue = received.longValue();
                // keeps only well-formed entries of the comma separated list
                ArrayList routes = new ArrayList();
                for (String part : (Iterable<String>) StringUtils.split((CharSequence) fields.get(4), new char[]{','}, 0)) {
                    String trimmed = StringUtils.trim(part).toString();
                    if (!DailyUsageTracker.NAME_PATTERN.matches(trimmed)) {
                        trimmed = null;
                    }
                    if (trimmed != null) {
                        routes.add(trimmed);
                    }
                }
                // Route names that fail NAME_PATTERN are dropped instead of rejecting the line;
                // duplicates are removed and at most 12 are kept, so a,b,a yields a,b when both
                // names match.
                List keptRoutes = ListUtils.take(12, ListUtils.distinct(routes));
                // Fields 5 and 6 come from ListParse.longAt, and a null from either one rejects
                // the whole line.
                Long blockedUdp = ListParse.longAt(5, fields);
                if (blockedUdp == null) {
                    return null;
                }
                long blockedUdpValue = blockedUdp.longValue();
                Long blockedIpv6 = ListParse.longAt(6, fields);
                if (blockedIpv6 != null) {
                    return new DailyBucket(dayValue, protectedMsValue, sentValue, receivedValue, keptRoutes, blockedUdpValue, blockedIpv6.longValue());
                }
                return null;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast does nothing and the original exception is thrown; the method
        // never returns, and its RuntimeException type only lets callers write throw.
        throw (T) thrown;
    }
}
