/*
 * Turns retained VPN log text into a bounded plain-text error summary. readTail reads a character
 * stream but keeps only its last 16288 characters, trimming any partial leading line and reporting
 * how much was dropped. summarizeRetainedErrors matches each line against logPattern, checks the
 * payload against a grammar chosen by its source name and against known enum names, and merges
 * valid records into groups keyed by generation, build, process start and payload. It then renders
 * the groups in GroupOrdering order with UTC times, counts and totals, under caps on group count
 * and output length. Both methods are static and share no mutable state.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.SequencesKt;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * Holds only static members, so it is never instantiated for its behavior.
 */
public abstract class RetainedVpnErrorSummary {
    // Keeps only the last 16288 characters; once anything was dropped, the partial first line goes too.
    public static String readTail(BufferedReader reader) throws IOException {
        StringBuilder builder = new StringBuilder();
        // Reads in 2048-character chunks; the buffer can briefly hold up to 16288 + 2048
        // characters before it is trimmed back.
        char[] chunk = new char[2048];
        long discarded = 0L;
        while (true) {
            int read = reader.read(chunk);
            if (read < 0) {
                break;
            }
            builder.append(chunk, 0, read);
            // Trims after every chunk so memory stays bounded however long the stream is; the
            // running total of removed characters feeds the omission marker.
            if (builder.length() > 16288) {
                int removed = builder.length() - 16288;
                builder.delete(0, removed);
                discarded += (long) removed;
            }
        }
        // If nothing was dropped, the text is returned whole, including any unterminated first
        // line.
        if (discarded == 0L) {
            return builder.toString();
        }
        // Example: a 20000-character stream leaves discarded = 3712; if the kept text's first
        // newline is at index 40, 41 more characters go and the marker reports 3753 omitted.
        int firstCompleteLine = builder.indexOf("\n");
        if (firstCompleteLine < 0) {
            // With no newline left in the tail, the whole tail is treated as a partial line and
            // only the marker line is returned.
            firstCompleteLine = builder.length();
        } else {
            firstCompleteLine++;
        }
        builder.delete(0, firstCompleteLine);
        return "[logcat tail: " + (discarded + firstCompleteLine) + " earlier characters omitted]\n" + builder;
    }

    /**
     * A record line needs numeric at and generation fields of up to 19 digits, then optionally
     * build (up to 10 digits) and processStart, then a single space and a non-empty payload in
     * group 5; e.g. "at=1000 generation=3 build=7 journal code=EVENTS_DROPPED count=2".
     */
    public static final Regex logPattern = new Regex(
        "^at=(\\d{1,19}) generation=(\\d{1,19})" +
            "(?: build=(\\d{1,10}))?" +
            "(?: processStart=(\\d{1,19}))? " +
            "(.+)$");

    // Groups valid records by generation, build, process start and detail; malformed lines count as invalid.
    public static final String summarizeRetainedErrors(long supplementalNowMillis, String logcatText) {
        // Text longer than 262144 characters is rejected as a failed requirement rather than
        // summarized.
        if (logcatText.length() > 262144) {
            ThrowHelper.throwIllegalArgument("Failed requirement.");
            return null;
        }
        Map<GroupKey, ErrorGroup> groups = new LinkedHashMap<>();
        int records = 0;
        int invalid = 0;
        // Lines removed by the ValueMapper filter are counted neither as records nor as invalid;
        // every other line ends up in exactly one of the two counters.
        Iterator lines = SequencesKt.filter(StringsKt.lineSequence(logcatText), (Function1) new ValueMapper((byte) 22)).iterator();
        while (lines.hasNext()) {
            String line = (String) lines.next();
            CodecPayload metadata = null;
            // Lines longer than 256 characters are never matched, so they leave metadata null and
            // are counted invalid below.
            if (line.length() <= 256) {
                Matcher lineMatcher = logPattern.toPattern().matcher(line);
                if (lineMatcher.matches()) {
                    metadata = new CodecPayload(lineMatcher, line);
                }
            }
            String atText;
            Long at = null;
            if (metadata != null && (atText = (String) ((SnapshotList) metadata.groupValues()).get(1)) != null) {
                // A digit string that fails to parse leaves at null, which makes the line invalid
                // at the final check.
                at = NumberParsing.parseLongOrNull(atText);
            }
            String generationText;
            Long generation = null;
            if (metadata != null && (generationText = (String) ((SnapshotList) metadata.groupValues()).get(2)) != null) {
                generation = NumberParsing.parseLongOrNull(generationText);
            }
            String buildText = metadata != null ? (String) ((SnapshotList) metadata.groupValues()).get(3) : null;
            // An absent optional group is turned into an empty string so that the final check can
            // tell "absent" (allowed) from "present but unparsable" (invalid).
            if (buildText == null) {
                buildText = "";
            }
            String processStartText = metadata != null ? (String) ((SnapshotList) metadata.groupValues()).get(4) : null;
            if (processStartText == null) {
                processStartText = "";
            }
            // On empty text these parses yield null, which is stored in the key as an unknown
            // build or process start.
            Integer build = NumberParsing.parseIntOrNull(buildText);
            Long processStart = NumberParsing.parseLongOrNull(processStartText);
            CacheKey detail = null;
            if (metadata != null) {
                String payload = (String) ((SnapshotList) metadata.groupValues()).get(5);
                if (payload != null) {
                    // Splits the payload at its first space into a source name and a body; a
                    // payload with no space leaves parts null, so detail stays null and the line
                    // is invalid.
                    List<String> parts = StringUtils.split(payload, new char[]{' '}, 2);
                    if (parts.size() != 2) {
                        parts = null;
                    }
                    if (parts != null) {
                        String source = (String) parts.get(0);
                        String body = (String) parts.get(1);
                        if (SharedHelpers.bothNullOrEqual(source, "vpn-state")) {
                            // The stage must be lowercase with underscores, the reason lowercase
                            // alphanumeric with dashes or underscores, and the native code
                            // uppercase with underscores, each optional part introduced by one
                            // space.
                            Pattern stateGrammar = Pattern.compile("^stage=([a-z_]+)(?: reason=([a-z0-9_-]+))?(?: nativeCode=([A-Z_]+))?$");
                            Matcher matcher = stateGrammar.matcher(body);
                            CodecPayload stateMatch;
                            if (!matcher.matches()) {
                                stateMatch = null;
                            } else {
                                stateMatch = new CodecPayload(matcher, body);
                            }
                            if (stateMatch != null) {
                                // The stage text must equal the wire name of some FailureStage,
                                // not its enum name; an unknown stage leaves detail null.
                                Iterator<?> stages = FailureStage.entries.iterator();
                                Object stage = null;
                                while (true) {
                                    if (!stages.hasNext()) {
                                        break;
                                    }
                                    Object next = stages.next();
                                    if (((FailureStage) next).wireName.equals(((SnapshotList) stateMatch.groupValues()).get(1))) {
                                        stage = next;
                                        break;
                                    }
                                }
                                if (stage != null) {
                                    String reason = (String) ((SnapshotList) stateMatch.groupValues()).get(2);
                                    // An unmatched optional group comes back as an empty string,
                                    // which is mapped to null before building the error.
                                    String reasonOrNull = reason.length() == 0 ? null : reason;
                                    String nativeCode = (String) ((SnapshotList) stateMatch.groupValues()).get(3);
                                    String nativeCodeOrNull = nativeCode.length() == 0 ? null : nativeCode;
                                    RendererError detailValue = new RendererError((FailureStage) stage, reasonOrNull, nativeCodeOrNull, 24);
                                    // The record is accepted only if the constructed RendererError
                                    // reports back exactly the reason and native code that were
                                    // parsed; any mismatch leaves the line invalid.
                                    if (SharedHelpers.bothNullOrEqual(detailValue.message, reasonOrNull) && SharedHelpers.bothNullOrEqual(detailValue.nativeCode, nativeCodeOrNull)) {
                                        // Detail keeps the whole payload, source included, so
                                        // records with the same source and body merge; TRUE marks
                                        // the group as an error rather than a route entry.
                                        detail = new CacheKey(payload, Boolean.TRUE);
                                    }
                                }
                            }
                        } else if (SharedHelpers.bothNullOrEqual(source, "journal")) {
                            String count = StringUtils.removePrefix(body, "code=EVENTS_DROPPED count=");
                            // The count must parse and be non-negative: "count=5" is accepted,
                            // while "count=-1" or "count=x" makes the line invalid.
                            if (body.startsWith("code=EVENTS_DROPPED count=")) {
                                Number dropped = NumberParsing.parseLongOrNull(count);
                                if (dropped != null && dropped.longValue() >= 0L) {
                                    detail = new CacheKey(payload, Boolean.TRUE);
                                }
                            }
                        } else if (CharUtils.startsWith(body, "code=")) {
                            String code = StringUtils.removePrefix(body, "code=");
                            // true when the code is one of the known values for its source
                            boolean critical = false;
                            // Dispatches on the source's hash code, and each case confirms the
                            // exact name with equals, so a different name sharing a hash still
                            // falls through with critical false.
                            switch (source.hashCode()) {
                                case -2117470919:
                                    if (source.equals("rust-start")) {
                                        // A start record needs a known ErrorCode name. The
                                        // optional reason must be absent or match a known
                                        // StartFailureReason wire name.
                                        Matcher startMatcher = Pattern.compile("^([A-Z_]+)(?: reason=([a-z-]{1,32}))?$").matcher(code);
                                        CodecPayload startMatch;
                                        if (!startMatcher.matches()) {
                                            startMatch = null;
                                        } else {
                                            startMatch = new CodecPayload(startMatcher, code);
                                        }
                                        if (startMatch != null) {
                                            boolean knownCode = false;
                                            Iterator<?> codes = ErrorCode.entries.iterator();
                                            while (codes.hasNext()) {
                                                // Here the code is compared to ErrorCode enum names,
                                                // while the optional reason below is compared to
                                                // StartFailureReason wire names.
                                                if (SharedHelpers.bothNullOrEqual(((ErrorCode) codes.next()).name(), ((SnapshotList) startMatch.groupValues()).get(1))) {
                                                    knownCode = true;
                                                    break;
                                                }
                                            }
                                            if (knownCode) {
                                                String startReason = (String) ((SnapshotList) startMatch.groupValues()).get(2);
                                                // An absent reason group arrives as an empty string,
                                                // which counts as a valid start record.
                                                if (startReason.length() == 0) {
                                                    critical = true;
                                                } else {
                                                    Iterator<?> reasons = StartFailureReason.entries.iterator();
                                                    while (reasons.hasNext()) {
                                                        if (((StartFailureReason) reasons.next()).wireName.equals(startReason)) {
                                                            critical = true;
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case -2118524128:
                                    if (source.equals("rust-route")) {
                                        // The candidate number is limited to 1 to 5 digits by the
                                        // grammar but is not otherwise checked; only the status
                                        // name must be a DiagnosticStatus constant.
                                        Matcher routeMatcher = Pattern.compile("^([A-Z_]+)(?: candidate=(\\d{1,5}))?$").matcher(code);
                                        CodecPayload routeMatch;
                                        if (!routeMatcher.matches()) {
                                            routeMatch = null;
                                        } else {
                                            routeMatch = new CodecPayload(routeMatcher, code);
                                        }
                                        if (routeMatch != null) {
                                            Iterator<?> routes = DiagnosticStatus.entries.iterator();
                                            while (routes.hasNext()) {
                                                if (SharedHelpers.bothNullOrEqual(((DiagnosticStatus) routes.next()).name(), ((SnapshotList) routeMatch.groupValues()).get(1))) {
                                                    critical = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case -1897184643:
                                    if (source.equals("startup")) {
                                        // UNEXPECTED_EXCEPTION is accepted for startup even when
                                        // it is not a StartFailureReason name.
                                        if (code.equals("UNEXPECTED_EXCEPTION")) {
                                            critical = true;
                                        } else {
                                            Iterator<?> startupCodes = StartFailureReason.entries.iterator();
                                            while (startupCodes.hasNext()) {
                                                // The startup code is compared with
                                                // StartFailureReason enum names, unlike the
                                                // rust-start reason, which is matched by wire name.
                                                if (SharedHelpers.bothNullOrEqual(((StartFailureReason) startupCodes.next()).name(), code)) {
                                                    critical = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    break;
                                case -1545868187:
                                    if (source.equals("rust-health")) {
                                        // The whole code must equal an ErrorCode name; nothing may
                                        // follow it.
                                        Iterator<?> healthCodes = ErrorCode.entries.iterator();
                                        while (healthCodes.hasNext()) {
                                            if (SharedHelpers.bothNullOrEqual(((ErrorCode) healthCodes.next()).name(), code)) {
                                                critical = true;
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                case -319042241:
                                    if (source.equals("vpn-coroutine")) {
                                        // Only the literal UNEXPECTED_FAILURE is accepted for this
                                        // source.
                                        critical = SharedHelpers.bothNullOrEqual(code, "UNEXPECTED_FAILURE");
                                        break;
                                    }
                                    critical = false;
                                    break;
                                case 208789579:
                                    if (source.equals("rust-stop")) {
                                        // The code must equal a CleanupShortfall enum name.
                                        Iterator<?> stopCodes = CleanupShortfall.entries.iterator();
                                        while (stopCodes.hasNext()) {
                                            if (SharedHelpers.bothNullOrEqual(((CleanupShortfall) stopCodes.next()).name(), code)) {
                                                critical = true;
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                case 658895313:
                                    if (source.equals("vpn-lifecycle")) {
                                        Iterator<?> lifecycleCodes = CleanupReason.entries.iterator();
                                        while (lifecycleCodes.hasNext()) {
                                            // Lifecycle codes are matched against CleanupReason
                                            // wire names, not enum names.
                                            if (((CleanupReason) lifecycleCodes.next()).wireName.equals(code)) {
                                                critical = true;
                                                break;
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    critical = false;
                                    break;
                            }
                            if (critical) {
                                // route records are kept but not flagged as errors
                                detail = new CacheKey(payload, Boolean.valueOf(!source.equals("rust-route")));
                            }
                        }
                    }
                }
            }
            // A line is invalid if it lacks a timestamp, generation or accepted payload, carries a
            // build that does not parse or is not positive (build=0 fails), or carries a
            // processStart that does not parse.
            if (at == null || generation == null || detail == null
                || (buildText.length() > 0 && (build == null || build.intValue() <= 0))
                || (processStartText.length() > 0 && processStart == null)) {
                invalid++;
                continue;
            }
            // The records counter doubles as a 1-based sequence number for accepted lines, stored
            // as lastRecord so the newest group can be found by arrival order.
            records++;
            long atMillis = at.longValue();
            // The timestamp is left out of the key, so repeats of the same payload in the same
            // generation, build and process start merge into one group.
            GroupKey key = new GroupKey(
                generation.longValue(),
                build,
                processStart,
                (String) detail.first);
            ErrorGroup group = groups.get(key);
            if (group == null) {
                // A new group starts with this record's time as both its first and last sight.
                groups.put(
                    key,
                    new ErrorGroup(
                        key,
                        (Boolean) detail.second,
                        atMillis,
                        atMillis,
                        records));
            } else {
                group.count++;
                // The flag is sticky: once a later record in the group carries an earlier time
                // (5000 then 4000), it stays true even if later times rise again.
                group.clockRegressed |= atMillis < group.lastSeenMillis;
                // lastSeen follows arrival order rather than the maximum time, so after a
                // regression it can be earlier than a value seen before.
                group.lastSeenMillis = atMillis;
                group.lastRecord = records;
            }
        }
        // Formats instants as ISO-style UTC text with millisecond precision; Locale.ROOT keeps
        // digits and separators independent of the device locale.
        DateFormat timeFormat = new SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            Locale.ROOT);
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Collection<ErrorGroup> groupValues = groups.values();
        List<ErrorGroup> sorted = ListUtils.sortedWith(
            groupValues,
            new GroupOrdering((byte) 6));
        StringBuilder retained = new StringBuilder("--- retained VPN errors: critical first, newest first, UTC ---\n");
        // The counts cover all groups, including any later cut from the listing by the 32-group or
        // length limits.
        retained.append("records=" + records + " groups=" + groups.size() + " invalid=" + invalid + " diskCapKiB=256\n");
        // the group that received the latest record
        Iterator<ErrorGroup> groupIterator = groups.values().iterator();
        ErrorGroup newest = null;
        // Picks the group whose last record arrived latest, by sequence number rather than
        // timestamp, so a regressed clock cannot change which group counts as newest.
        if (groupIterator.hasNext()) {
            newest = groupIterator.next();
            while (groupIterator.hasNext()) {
                ErrorGroup candidate = groupIterator.next();
                if (newest.lastRecord < candidate.lastRecord) {
                    newest = candidate;
                }
            }
        }
        Long newestMillis = newest != null ? Long.valueOf(newest.lastSeenMillis) : null;
        if (newestMillis != null) {
            long newestValue = newestMillis.longValue();
            // Age is whole seconds by integer division: now 125500 and newest 5000 give
            // ageSeconds=120; a now earlier than the newest time prints clock-ahead instead of a
            // negative age.
            retained.append("newest=" + timeFormat.format(new Date(newestValue)) + " ageSeconds=" + (supplementalNowMillis >= newestMillis.longValue() ? Long.valueOf((supplementalNowMillis - newestMillis.longValue()) / 1000L) : "clock-ahead") + "\n");
        }
        if (sorted.isEmpty()) {
            // The header, counts and footer are still written when there are no groups.
            retained.append("(no retained VPN errors)\n");
        }
        int emitted = 0;
        for (Object element : sorted) {
            ErrorGroup group = (ErrorGroup) element;
            // Lists at most 32 groups; the rest are reported in the omission line.
            if (emitted == 32) {
                break;
            }
            GroupKey key = group.key;
            long atMillis = group.lastSeenMillis;
            String timestamp = timeFormat.format(new Date(atMillis));
            String kind = group.critical ? "ERROR" : "ROUTE";
            String detailValue = key.detail;
            int count = group.count;
            String firstSeen = timeFormat.format(new Date(group.firstSeenMillis));
            long generation = key.generation;
            String regression = group.clockRegressed ? " clockRegressed=true" : "";
            // A group without a build prints build=unknown instead of null.
            Object build = key.build;
            if (build == null) {
                build = "unknown";
            }
            String processStartText;
            if (key.processStart != null) {
                long processStartValue = key.processStart.longValue();
                processStartText = timeFormat.format(new Date(processStartValue));
                if (processStartText == null) {
                    processStartText = "unknown";
                }
            } else {
                processStartText = "unknown";
            }
            String bounded = timestamp + " " + kind + " " + detailValue + " count=" + count + " first=" + firstSeen + " generation=" + generation + regression + " build=" + build + " processStart=" + processStartText + "\n";
            // Stops at the first line that would push the output past 8032 characters, so shorter
            // lines for later groups are not tried either.
            if (retained.length() + bounded.length() > 8032) {
                break;
            }
            retained.append(bounded);
            emitted++;
        }
        // The omission count covers groups dropped by either the 32-group cap or the length cap;
        // the footer is appended after this check and may take the output past 8032 characters.
        if (emitted < sorted.size()) {
            retained.append("[" + (sorted.size() - emitted) + " older groups omitted from summary; retained on disk]\n");
        }
        retained.append("--- end retained VPN summary ---\n");
        return retained.toString();
    }
}
