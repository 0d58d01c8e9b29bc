package cz.pelsatra.android.domain;

/**
 * The terms text: a head line and an HTML body.
 */
public class License {

    private final String head;
    private final String body;

    public License(String head, String body) {
        this.head = head;
        this.body = body;
    }

    public String getHead() {
        return head;
    }

    public String getBody() {
        return body;
    }
}
