/*
 * Immutable value pairing a socket authority key with a file descriptor number, equal only when
 * both fields match.
 */
package unnamed;

public final class SocketBindRequest {
    public final AndroidRustSocketAuthorityKey authorityKey;
    public final int socketFd;

    public SocketBindRequest(AndroidRustSocketAuthorityKey authorityKey, int socketFd) {
        this.authorityKey = authorityKey;
        this.socketFd = socketFd;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof SocketBindRequest)) return false;
        SocketBindRequest request = (SocketBindRequest) other;
        if (!this.authorityKey.equals(request.authorityKey)) return false;
        if (this.socketFd != request.socketFd) return false;
        return true;
    }

    @Override
    public final int hashCode() { int hash = this.authorityKey.hashCode() * 0x1f; return Integer.valueOf(this.socketFd).hashCode() + hash; }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder = builder.append("AndroidRustSocketBindRequest(");
        builder = builder.append("authorityKey=").append(this.authorityKey);
        builder = builder.append(", ");
        builder = builder.append("socketFd=").append(this.socketFd);
        builder = builder.append(")");
        return builder.toString();
    }

}
