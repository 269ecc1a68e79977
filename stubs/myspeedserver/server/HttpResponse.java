// Stands in for the host server's HTTP response: code, type and body for the host to write.
package myspeedserver.server;

public class HttpResponse
{
    final int m_code;
    final String m_type;
    final byte[] m_body;
    public int bytesWritten;

    public HttpResponse()
    {
        this(200);
    }

    public HttpResponse(int code)
    {
        this(code, "text/plain", new byte[0]);
    }

    public HttpResponse(int code, String type, String body)
    {
        this(code, type, body.getBytes());
    }

    public HttpResponse(int code, String type, byte[] body)
    {
        m_code = code;
        m_type = type;
        m_body = body;
    }
}
