package unnamed;

/** The signal part of a tombstone; faultAddress and senderUid are null when not reported. */
public final class SignalInfo {
    public final int number;
    public final String name;
    public final int code;
    public final String codeName;
    public final Long faultAddress;
    public final Integer senderUid;

    public SignalInfo(int number, String name, int code, String codeName, Long faultAddress, Integer senderUid) {
        this.number = number;
        this.name = name;
        this.code = code;
        this.codeName = codeName;
        this.faultAddress = faultAddress;
        this.senderUid = senderUid;
    }
}
