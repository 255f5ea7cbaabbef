package unnamed;

/** A notice from the backend as NoticeManager shows it; action and url may be null. */
public final class Notice {
    public final String id;
    public final String title;
    public final String body;
    public final String action;
    public final String url;

    public Notice(String id, String title, String body, String action, String url) {
        this.id = id;
        this.title = title;
        this.body = body;
        this.action = action;
        this.url = url;
    }
}
