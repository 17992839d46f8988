package brarerix.dextuploadnj;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.springframework.mock.web.MockHttpServletRequest;

/**
 * Test helper: builds a multipart/form-data body as a browser posts it.
 */
public final class MultipartBody {
    private static final String BOUNDARY = "----DEXTUploadNJTestBoundary7MA4YWxk";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public MultipartBody field(String name, String value) {
        write(String.format("--%1$s\r\nContent-Disposition: form-data; name=\"%2$s\"\r\n\r\n%3$s\r\n", BOUNDARY, name, value).getBytes(UTF8));
        return this;
    }

    public MultipartBody file(String name, String filename, String contentType, byte[] data) {
        write(String.format("--%1$s\r\nContent-Disposition: form-data; name=\"%2$s\"; filename=\"%3$s\"\r\nContent-Type: %4$s\r\n\r\n",
                BOUNDARY, name, filename, contentType).getBytes(UTF8));
        write(data);
        write("\r\n".getBytes(UTF8));
        return this;
    }

    public byte[] toBytes() {
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(out.toByteArray(), 0, out.size());
        byte[] end = String.format("--%1$s--\r\n", BOUNDARY).getBytes(UTF8);
        all.write(end, 0, end.length);
        return all.toByteArray();
    }

    public String getContentType() {
        return "multipart/form-data; boundary=" + BOUNDARY;
    }

    public MockHttpServletRequest toRequest(String uri) {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", uri);
        request.setContentType(getContentType());
        request.setContent(toBytes());
        return request;
    }

    private void write(byte[] data) {
        try {
            out.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
