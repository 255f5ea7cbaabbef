package unnamed;

/** One line of the process journal: a process start with the app version that ran in it. */
public final class VersionInfo {
    public final int pid;
    public final long startedAt;
    public final String appVersion;
    public final String appBuild;

    public VersionInfo(int pid, long startedAt, String appVersion, String appBuild) {
        this.pid = pid;
        this.startedAt = startedAt;
        this.appVersion = appVersion;
        this.appBuild = appBuild;
    }
}
