/*
 * Immutable value pairing a DiagnosticStatus with an optional Integer candidate; the no-argument
 * form gives UNAVAILABLE with no candidate.
 */
package unnamed;

public final class AndroidNativeCoreDiagnosticEvent {
    public final DiagnosticStatus diagnostic;
    public final Integer candidate;

    public AndroidNativeCoreDiagnosticEvent() {
        diagnostic = DiagnosticStatus.UNAVAILABLE;
        candidate = null;
    }

    public AndroidNativeCoreDiagnosticEvent(DiagnosticStatus diagnostic, Integer candidate) {
        this.diagnostic = diagnostic;
        this.candidate = candidate;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AndroidNativeCoreDiagnosticEvent)) {
            return false;
        }
        AndroidNativeCoreDiagnosticEvent other = (AndroidNativeCoreDiagnosticEvent) o;
        // Statuses are compared by reference and candidates through bothNullOrEqual, so two events
        // with the same status and both candidates null are equal.
        if (diagnostic != other.diagnostic) {
            return false;
        }
        return SharedHelpers.bothNullOrEqual(candidate, other.candidate);
    }

    @Override
    public final int hashCode() {
        // The status must be non-null here; a null candidate adds 0, so the hash is then the
        // status hash times 31.
        int result = diagnostic.hashCode() * 31;
        return result + (candidate == null ? 0 : candidate.hashCode());
    }

    @Override
    public final String toString() {
        return "AndroidNativeCoreDiagnosticEvent(diagnostic=" + diagnostic + ", candidate=" + candidate + ")";
    }
}
