/*
 * Runs the example webapp end to end in an embedded Jetty on a free local port and talks to it
 * over real HTTP. start() redirects java.io.tmpdir to a JUnit temp folder before the server
 * starts, so the folder the webapp uploads into can be found and read back by the test. The single
 * test uploads a PNG and checks its thumbnail, then sends a large file as a preparing action
 * followed by two attaching chunks. It finishes with a suffix-range download of that file and a
 * streamed download of the photo.
 */
package brarerix.dextuploadnj.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import brarerix.dextuploadnj.AuthenticationHelper;
import brarerix.dextuploadnj.MultipartBody;
import brarerix.dextuploadnj.media.ImageTool;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.util.StreamUtils;

/**
 * Starts the example webapp (its own web.xml and XML context) in an embedded Jetty.
 */
public class ExampleWebAppTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static Server server;
    private static String base;
    private static File uploadFolder;

    @BeforeClass
    public static void start() throws Exception {
        // Must be set before server.start(), because the upload folder checked below is expected
        // to sit under this directory.
        System.setProperty("java.io.tmpdir", folder.getRoot().getAbsolutePath());
        uploadFolder = new File(folder.getRoot(), "dextuploadnj-example/upload");
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("localhost");
        // Port 0 lets the OS pick a free port; the real port can only be read after start.
        connector.setPort(0);
        server.addConnector(connector);
        WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
        // Lets classes on the test classpath take precedence over the webapp's own.
        webapp.setParentLoaderPriority(true);
        server.setHandler(webapp);
        server.start();
        base = "http://localhost:" + connector.getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    /**
     * headers holds name/value pairs in turn; an odd count makes headers[i + 1] go out of bounds.
     */
    private static HttpURLConnection open(String path, String... headers) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        for (int i = 0; i < headers.length; i += 2) {
            connection.setRequestProperty(headers[i], headers[i + 1]);
        }
        return connection;
    }

    private static String post(String path, MultipartBody body) throws Exception {
        HttpURLConnection connection = open(path, "Content-Type", body.getContentType());
        // HttpURLConnection switches from GET to POST once output is enabled and its output stream
        // is requested.
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(body.toBytes());
        out.close();
        // Checked before reading the body, because getInputStream throws on an error status.
        assertEquals(200, connection.getResponseCode());
        InputStream in = connection.getInputStream();
        String answer = StreamUtils.copyToString(in, java.nio.charset.Charset.forName("UTF-8"));
        in.close();
        return answer;
    }

    private static String action(String type, String key, int size) {
        // The action field is newline-separated key=value lines; only the type, the key and the
        // size change between calls.
        return String.format("type=%1$s\nkey=%2$s\nname=big.bin\nlocal=/home/user/big.bin\nsize=%3$d\nmodified=1765000000", type, key, size);
    }

    @Test
    public void uploadsAnImageALargeFileInPiecesAndDownloadsARange() throws Exception {
        AuthenticationHelper.authenticateForTest();

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 300x150 image; the thumbnail is expected to be 100x50, which keeps the 2:1 ratio.
        ImageIO.write(new BufferedImage(300, 150, BufferedImage.TYPE_INT_RGB), "png", png);
        String answer = post("/upload", new MultipartBody().field("title", "사진").file("file", "photo.png", "image/png", png.toByteArray()));
        assertTrue(answer, answer.startsWith("title=사진\nphoto.png " + png.size() + "\nthumb_photo.png "));
        ImageTool thumbnail = ImageTool.getInstance(new File(uploadFolder, "thumb_photo.png"));
        assertEquals(100, thumbnail.getWidth());
        assertEquals(50, thumbnail.getHeight());

        byte[] big = new byte[70000];
        for (int i = 0; i < big.length; i++) {
            // The byte pattern repeats every 251 bytes, so a chunk stored at the wrong offset
            // would change the content and fail the comparison.
            big[i] = (byte) (i % 251);
        }
        // Preparing sends an empty key and no file; the reply has the form "key=<key>;size=0".
        String prepared = post("/large/upload", new MultipartBody().field("DEXT_EXTENSION_ACTION", action("preparing", "", big.length)));
        assertTrue(prepared, prepared.endsWith(";size=0"));
        // The key starts after "key=" at index 4 and ends before the first ';'.
        String key = prepared.substring(4, prepared.indexOf(';'));
        // The first chunk holds 40000 bytes, so the server reports size=40000 for the key.
        assertEquals("key=" + key + ";size=40000", post("/large/upload", new MultipartBody()
                .field("DEXT_EXTENSION_ACTION", action("attaching", key, big.length))
                .file("file", "big.bin", "application/octet-stream", Arrays.copyOfRange(big, 0, 40000))));
        // The second chunk holds the remaining 30000 bytes, which completes 70000; the reply is
        // the controller's final answer, and title is null because no title field is sent.
        answer = post("/large/upload", new MultipartBody()
                .field("DEXT_EXTENSION_ACTION", action("attaching", key, big.length))
                .file("file", "big.bin", "application/octet-stream", Arrays.copyOfRange(big, 40000, big.length)));
        assertEquals("title=null\nbig.bin 70000\n", answer);
        assertArrayEquals(big, Files.readAllBytes(new File(uploadFolder, "big.bin").toPath()));

        // The last 100 bytes of 70000 are bytes 69900 through 69999, so a 206 with that
        // Content-Range is expected.
        HttpURLConnection ranged = open("/download?name=big.bin", "Range", "bytes=-100");
        assertEquals(206, ranged.getResponseCode());
        assertEquals("bytes 69900-69999/70000", ranged.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(big, 69900, big.length), StreamUtils.copyToByteArray(ranged.getInputStream()));

        // The stream endpoint is expected to serve the stored photo as an attachment under its
        // original name.
        HttpURLConnection stream = open("/stream?name=photo.png");
        assertEquals("attachment; filename=\"photo.png\";", stream.getHeaderField("Content-Disposition"));
        assertArrayEquals(png.toByteArray(), StreamUtils.copyToByteArray(stream.getInputStream()));
    }
}
