package unnamed;

/** The answer a VPN command gives its channel: a LogResult carries the success value, a CommandError the error. */
public interface CommandResult {
}
