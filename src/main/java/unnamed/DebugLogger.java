/*
 * Builds one timestamped text line per operation outcome and keeps the most recent lines in a
 * shared, bounded deque. Each line holds the UTC time, the operation, an arrow, the outcome name
 * in lower case and, when a refusal is present, its label in parentheses.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import kotlin.collections.ArrayDeque;

public final class DebugLogger {
    public static final ArrayDeque<String> recentLines = new ArrayDeque<>(0);

    public static void logLine(String operation, OperationOutcome outcome) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe, so no
        // formatter is shared between callers.
        SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.ROOT);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String time = dateFormat.format(new Date(System.currentTimeMillis()));
        StringBuilder sb = new StringBuilder();
        sb.append(time);
        sb.append(' ');
        sb.append(operation);
        sb.append(" -> ");
        // A constant named RUNTIME_FAILED is written as runtime_failed.
        String lowerCase = outcome.result.name().toLowerCase(Locale.ROOT);
        lowerCase.getClass();
        sb.append(lowerCase);
        ErrorDetail errorDetail = outcome.refusal;
        if (errorDetail != null) {
            sb.append(" (");
            sb.append(errorDetail.label);
            sb.append(')');
        }
        String line = sb.toString();
        ArrayDeque<String> deque = recentLines;
        // Readers of recentLines must lock the same deque to see a consistent list.
        synchronized (deque) {
            // Keep only the 20 most recent lines
            if (deque.size() == 20) {
                deque.removeFirst();
            }
            deque.addLast(line);
        }
    }
}
