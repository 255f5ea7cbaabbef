/*
 * Validation and sanitizing helpers for diagnostics and untyped argument maps. parseCallArguments
 * turns a map into CatalogCallArguments only when every key has the expected type and range, and
 * returns null otherwise. wipeSecrets later zero-fills the byte arrays stored under the sensitive
 * keys. The remaining helpers map exit-reason codes to names and reduce arbitrary text to short
 * printable ASCII for logs.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class DiagnosticsSupport {
    /**
     * Entries use logcat's tag:priority filter form; the final "*:S" silences every tag not
     * listed.
     */
    public static final String[] logTagLevels = {
        "NexoroVpn:V", "NexoroCore:V", "NexoroMain:V", "NexoroRestore:V", 
        "NexoroTile:V", "NexoroTileAction:V", "NexoroWidget:V", 
        "NexoroPasskey:V", "flutter:V", "AndroidRuntime:E", "libc:F", "*:S"
    };

    /**
     * Names exactly the five byte-array keys that parseCallArguments reads.
     */
    public static final List sensitiveKeys = ListUtils.listOf(
        new String[]{"token", "deviceId", "userAgent", "transportContract", "userCountry"}
    );

    public static final void wipeSecrets(Object map) {
        Map mapVal = (map instanceof Map) ? (Map)map : null;
        if (mapVal == null) return;
        
        Iterator iterator = sensitiveKeys.iterator();
        while (iterator.hasNext()) {
            String key = (String)iterator.next();
            Object valObj = mapVal.get(key);
            byte[] valBytes = (valObj instanceof byte[]) ? (byte[])valObj : null;
            
            if (valBytes != null) {
                // Zero-fills in place. CatalogCallArguments keeps these same arrays, so any
                // instance built from this map is cleared too; call this only after the arguments
                // have been used. Non-map input and missing or non-array values are ignored.
                Arrays.fill(valBytes, (byte)0);
            }
        }
    }

    public static final CatalogCallArguments parseCallArguments(Object map) {
        Map mapVal = (map instanceof Map) ? (Map)map : null;
        if (mapVal == null) return null;
        
        Object baseIdObj = mapVal.get("baseId");
        // Only an Integer is accepted here; a Long baseId makes the whole parse return null.
        Integer baseId = (baseIdObj instanceof Integer) ? (Integer)baseIdObj : null;
        if (baseId == null) return null;
        int baseIdVal = baseId.intValue();
        // Accepted range is 0 to 6 inclusive.
        if (baseIdVal < 0 || baseIdVal >= 7) return null;
        
        Object timeoutObj = mapVal.get("timeoutMillis");
        long timeoutVal;
        if (timeoutObj instanceof Integer) {
            timeoutVal = ((Number)timeoutObj).intValue();
        } else if (timeoutObj instanceof Long) {
            timeoutVal = ((Number)timeoutObj).longValue();
        } else {
            return null;
        }
        // Timeout must be 1 to 35000 inclusive: an Integer 5000 widens to 5000L and passes, while
        // 0 or 35001 returns null.
        if (timeoutVal < 1 || timeoutVal >= 35001) return null;
        
        Object tokenObj = mapVal.get("token");
        byte[] token = (tokenObj instanceof byte[]) ? (byte[])tokenObj : null;
        if (token == null) return null;
        
        Object deviceIdObj = mapVal.get("deviceId");
        byte[] deviceId = (deviceIdObj instanceof byte[]) ? (byte[])deviceIdObj : null;
        if (deviceId == null) return null;
        
        Object userAgentObj = mapVal.get("userAgent");
        byte[] userAgent = (userAgentObj instanceof byte[]) ? (byte[])userAgentObj : null;
        if (userAgent == null) return null;
        
        Object transportObj = mapVal.get("transportContract");
        byte[] transport = (transportObj instanceof byte[]) ? (byte[])transportObj : null;
        if (transport == null) return null;
        
        Object countryObj = mapVal.get("userCountry");
        byte[] country = (countryObj instanceof byte[]) ? (byte[])countryObj : null;
        if (country == null) return null;
        
        Object russianObj = mapVal.get("russianUi");
        Boolean russian = (russianObj instanceof Boolean) ? (Boolean)russianObj : null;
        if (russian == null) return null;
        
        // The arrays are handed over by reference, not copied.
        return new CatalogCallArguments(baseIdVal, token, deviceId, userAgent, transport, country, russian.booleanValue(), timeoutVal);
    }

    public static final Long toPositiveLong(Object value) {
        if (value instanceof Integer) {
            long longVal = ((Number)value).intValue();
            // Zero and negative values both give null, so Integer 0 gives null and Long 5 gives
            // 5L.
            return (longVal > 0) ? Long.valueOf(longVal) : null;
        }
        if (value instanceof Long) {
            long longVal = ((Number)value).longValue();
            return (longVal > 0) ? Long.valueOf(longVal) : null;
        }
        return null;
    }

    public static final String exitReasonName(int reason) {
        switch (reason) {
            case 0: return "unknown";
            case 1: return "exit-self";
            case 2: return "signaled";
            case 3: return "low-memory";
            case 4: return "java-crash";
            case 5: return "native-crash";
            case 6: return "anr";
            case 7: return "initialization-failure";
            case 8: return "permission-change";
            case 9: return "excessive-resource-usage";
            case 10: return "user-requested";
            case 11: return "user-stopped";
            case 12: return "dependency-died";
            case 13: return "other";
            case 14: return "freezer";
            case 15: return "package-state-change";
            case 16: return "package-updated";
            // Codes 0 to 16 have fixed names; any other code, such as 17 or -1, goes to
            // ResultUtils.format with a "reason-" prefix.
            default: return ResultUtils.format("reason-", reason);
        }
    }

    public static final Long parseRequestId(Object map) {
        Map mapVal = (map instanceof Map) ? (Map)map : null;
        // A non-map input or a missing key yields null, and so does a requestId of 0 or below.
        Object valueObj = (mapVal != null) ? mapVal.get("requestId") : null;
        
        long longVal;
        if (valueObj instanceof Long) {
            longVal = ((Number)valueObj).longValue();
        } else if (valueObj instanceof Integer) {
            longVal = ((Number)valueObj).intValue();
        } else {
            return null;
        }
        
        Long longObj = Long.valueOf(longVal);
        return (longObj.longValue() > 0) ? longObj : null;
    }

    public static final String sanitizeForLog(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return "";
        String str = new String(bytes, kotlin.text.Charsets.UTF_8);
        // The bytes are decoded as UTF-8 and shortened by StringUtils.truncate before scanning, so
        // the character filter only sees the kept prefix.
        String truncated = StringUtils.truncate(str, 128);
        
        ArrayList list = new ArrayList(truncated.length());
        for (int i = 0; i < truncated.length(); i++) {
            char c = truncated.charAt(i);
            // Anything outside printable ASCII 32 to 126 becomes '?', for example a tab (9) or 'é'
            // (233).
            if (32 > c || c >= 127) c = '?';
            list.add(Character.valueOf(c));
        }
        
        return ListUtils.joinToString(list, "", null, null, null, 62);
    }

    public static final String summarizeLines(String str, int maxLines, int maxChars) {
        if (StringUtils.isBlank(str)) return "";
        
        StringBuilder sb = new StringBuilder();
        Iterator lines = kotlin.text.StringsKt.lineSequence(str).iterator();
        
        int lineCount = 0;
        while (lines.hasNext()) {
            String line = (String)lines.next();
            
            ArrayList charList = new ArrayList(line.length());
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                // Control and non-ASCII characters become spaces rather than '?'. Trim then
                // removes any at the line ends, and lines left empty are skipped without being
                // counted.
                if (32 > c || c >= 127) c = ' ';
                charList.add(Character.valueOf(c));
            }
            
            String joinedLine = ListUtils.joinToString(charList, "", null, null, null, 62);
            CharSequence trimmed = StringUtils.trim(joinedLine);
            String cleanLine = trimmed.toString();
            
            if (cleanLine.length() == 0) continue;
            // The +1 reserves room for the newline separator, even before the first line. With
            // maxLines 2 and lines "a", "b", "c", the output is "a\nb …". The marker appears only
            // when a further non-empty line is refused.
            if (lineCount >= maxLines || sb.length() + 1 + cleanLine.length() > maxChars) {
                sb.append(" …");
                break;
            }
            if (lineCount > 0) sb.append('\n');
            sb.append(cleanLine);
            lineCount++;
        }
        
        return sb.toString();
    }
}
