package brarerix.dextuploadnj.support.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import brarerix.dextuploadnj.AuthenticationHelper;
import brarerix.dextuploadnj.Environment;
import brarerix.dextuploadnj.FileItem;
import brarerix.dextuploadnj.MultipartBody;
import brarerix.dextuploadnj.MultipartCollection;

import java.io.File;
import java.io.FileFilter;
import java.nio.file.Files;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class ExtensionFileUploadFilterTest {
    private static final byte[] WHOLE = "0123456789abcdefghij".getBytes();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ExtensionFileUploadFilter filter;
    private File temp;

    @Before
    public void setUp() throws Exception {
        AuthenticationHelper.authenticateForTest();
        temp = new File(folder.getRoot(), "temp");
        MockFilterConfig config = new MockFilterConfig();
        config.addInitParameter("tempRepository", temp.getPath());
        config.addInitParameter("autoMakingDirectory", "true");
        config.addInitParameter("whiteExtensions", "bin");
        filter = new ExtensionFileUploadFilter();
        filter.init(config);
    }

    private String action(String type, String key, long size) {
        return String.format("type=%1$s\r\nkey=%2$s\r\nname=big.bin\r\nlocal=C:\\data\\big.bin\r\nsize=%3$d\r\nmodified=2026-12-01 10:00:00",
                type, key, size);
    }

    private MockFilterChain post(MultipartBody body, MockHttpServletResponse response) throws Exception {
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(body.toRequest("/large/upload"), response, chain);
        return chain;
    }

    private String answer(MultipartBody body) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        assertNull("preparing and attaching are answered by the filter", post(body, response).getRequest());
        return response.getContentAsString();
    }

    private MultipartBody attaching(String key, int from, int to) {
        return new MultipartBody()
                .field("DEXT_EXTENSION_ACTION", action("attaching", key, WHOLE.length))
                .file("file", "big.bin", "application/octet-stream", Arrays.copyOfRange(WHOLE, from, to));
    }

    @Test
    public void resumesALargeUploadInPieces() throws Exception {
        String prepared = answer(new MultipartBody().field("DEXT_EXTENSION_ACTION", action("preparing", "", WHOLE.length)));
        assertTrue(prepared, prepared.matches("key=.+;size=0"));
        String key = prepared.substring(4, prepared.indexOf(';'));
        assertTrue("the status file is written", new File(key).isFile());
        assertEquals(temp.getCanonicalPath(), new File(key).getParentFile().getCanonicalPath());

        assertEquals("key=" + key + ";size=8", answer(attaching(key, 0, 8)));
        assertEquals("preparing again with the key answers the size so far", "key=" + key + ";size=8",
                answer(new MultipartBody().field("DEXT_EXTENSION_ACTION", action("preparing", key, WHOLE.length))));

        MockFilterChain chain = post(attaching(key, 8, WHOLE.length).field("title", "last"), new MockHttpServletResponse());
        HttpServletRequest forwarded = (HttpServletRequest) chain.getRequest();
        MultipartCollection collection = (MultipartCollection) forwarded.getAttribute("DEXTUploadNJExtensionFileUploadResult");
        assertEquals("last", collection.getFormItem("title").getValue());
        FileItem item = collection.getFileItem("file");
        assertEquals("big.bin", item.getFilename());
        assertEquals(WHOLE.length, item.getFileSize());
        assertArrayEquals(WHOLE, Files.readAllBytes(item.getTempFile().toPath()));
        item.deleteTempFile();
        assertFalse("the status file goes with the temp file", new File(key).exists());
    }

    @Test
    public void refusesAttachingWithAForeignKeyOrAnotherFile() throws Exception {
        File outside = folder.newFile("DEXT1.DXT.EXTENSION");
        try {
            post(attaching(outside.getCanonicalPath(), 0, 4), new MockHttpServletResponse());
            fail("a key outside tempRepository");
        } catch (ServletException e) {
            assertTrue(e.getCause() instanceof DEXTUploadNJExtensionUploadFailedException);
        }

        String prepared = answer(new MultipartBody().field("DEXT_EXTENSION_ACTION", action("preparing", "", WHOLE.length)));
        String key = prepared.substring(4, prepared.indexOf(';'));
        MultipartBody other = new MultipartBody()
                .field("DEXT_EXTENSION_ACTION", action("attaching", key, WHOLE.length + 1))
                .file("file", "big.bin", "application/octet-stream", WHOLE);
        try {
            post(other, new MockHttpServletResponse());
            fail("the status does not match");
        } catch (ServletException e) {
            assertTrue(e.getCause() instanceof DEXTUploadNJExtensionUploadFailedException);
        }

        try {
            post(new MultipartBody().field("DEXT_EXTENSION_ACTION", "key=").file("file", "a.bin", "text/plain", WHOLE),
                    new MockHttpServletResponse());
            fail("an action without a type");
        } catch (ServletException e) {
            assertTrue(e.getCause() instanceof DEXTUploadNJExtensionUploadFailedException);
        }
    }

    @Test
    public void passesOtherRequestsOn() throws Exception {
        MockHttpServletRequest get = new MockHttpServletRequest("GET", "/large/page");
        MockFilterChain chain = new MockFilterChain();
        filter.doFilter(get, new MockHttpServletResponse(), chain);
        assertSame(get, chain.getRequest());
        assertNull(get.getAttribute("DEXTUploadNJExtensionFileUploadResult"));

        MockFilterChain plain = post(new MultipartBody().field("title", "t").file("file", "small.bin", "text/plain", WHOLE),
                new MockHttpServletResponse());
        MultipartCollection collection = (MultipartCollection) plain.getRequest().getAttribute("DEXTUploadNJExtensionFileUploadResult");
        assertEquals(WHOLE.length, collection.getFileItem("file").getFileSize());
        collection.deleteTempFiles();

        try {
            post(new MultipartBody().file("file", "small.txt", "text/plain", WHOLE), new MockHttpServletResponse());
            fail("whiteExtensions of the init-params");
        } catch (ServletException expected) {
        }
    }

    @Test
    public void cleanerTakesOnlyOldTempAndStatusFiles() throws Exception {
        File dir = folder.newFolder("clean");
        long old = System.currentTimeMillis() - 3 * 60 * 60 * 1000L;
        String[] names = { "DEXT1.DXT", "DEXT1.DXT.EXTENSION", "DEXT2.DXT", "report.DXT", "DEXT3.txt" };
        for (String name : names) {
            File file = new File(dir, name);
            file.createNewFile();
            if (!name.equals("DEXT2.DXT")) {
                file.setLastModified(old);
            }
        }
        Environment environment = new Environment();
        FileFilter cleanerFilter = new ExtensionCleaner(environment).new DEXTUploadJTempFileFilter(2);
        String[] taken = dir.list(new java.io.FilenameFilter() {
            public boolean accept(File parent, String name) {
                return cleanerFilter.accept(new File(parent, name));
            }
        });
        Arrays.sort(taken);
        assertArrayEquals(new String[] { "DEXT1.DXT", "DEXT1.DXT.EXTENSION" }, taken);
    }
}
