/*
 * Immutable value for one parsed tombstone; every field is final and set only by the constructor,
 * which takes the values in field order.
 */
package unnamed;

import java.util.List;

/** What the crash report keeps of a system tombstone: signal, abort message, causes and backtrace. */
public final class Tombstone {
    public final int signal;
    public final String signalName;
    public final int code;
    public final String codeName;
    /**
     * The fault address and sender uid are boxed and may be null, unlike the primitive signal,
     * code and thread and process ids.
     */
    public final Long faultAddress;
    public final Integer senderUid;
    public final String abortMessage;
    /**
     * Raw lists, so their element types are not fixed by this class.
     */
    public final List causes;
    public final String threadName;
    public final int threadId;
    public final int processId;
    public final List frames;

    public Tombstone(int signal, String signalName, int code, String codeName, Long faultAddress, Integer senderUid,
            String abortMessage, List causes, String threadName, int threadId, int processId, List frames) {
        this.signal = signal;
        this.signalName = signalName;
        this.code = code;
        this.codeName = codeName;
        this.faultAddress = faultAddress;
        this.senderUid = senderUid;
        this.abortMessage = abortMessage;
        this.causes = causes;
        this.threadName = threadName;
        this.threadId = threadId;
        this.processId = processId;
        this.frames = frames;
    }
}
