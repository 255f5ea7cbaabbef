package unnamed;

/** The API client a NativeFrameResolver of the connection form reports for. */
public interface ClientHandle {
}
