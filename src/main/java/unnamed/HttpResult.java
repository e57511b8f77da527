package unnamed;

/** The answer to MainActivity.download: status code, ETag header, and the body of a 200. */
public class HttpResult {
    public int code;
    public String etag;
    public byte[] body;
}
