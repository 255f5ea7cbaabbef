package unnamed;

/** A command's failure, replied as a channel error. */
public final class CommandError implements CommandResult {
    public final String code;
    public final String message;
    public final Object details;

    public CommandError(String code, String message, Object details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }
}
