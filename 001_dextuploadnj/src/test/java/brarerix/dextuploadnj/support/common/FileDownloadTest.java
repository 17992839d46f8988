package brarerix.dextuploadnj.support.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import brarerix.dextuploadnj.IoUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class FileDownloadTest {
    private static final int LENGTH = 100000;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private byte[] content;
    private File file;

    @Before
    public void setUp() throws Exception {
        content = new byte[LENGTH];
        for (int i = 0; i < LENGTH; i++) {
            content[i] = (byte) (i * 31);
        }
        file = folder.newFile("report.bin");
        Files.write(file.toPath(), content);
        file.setLastModified(1600000000000L);
    }

    private MockHttpServletResponse download(FileDownload download, MockHttpServletRequest request) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        download.download(request, response, file);
        return response;
    }

    private MockHttpServletRequest get(String... headers) {
        MockHttpServletRequest request = new MockHttpServletRequest("GET", "/download");
        for (int i = 0; i < headers.length; i += 2) {
            request.addHeader(headers[i], headers[i + 1]);
        }
        return request;
    }

    @Test
    public void downloadsAFileWithCachingAndRanges() throws Exception {
        FileDownload download = new FileDownload();
        MockHttpServletResponse full = download(download, get());
        assertEquals(200, full.getStatus());
        assertEquals(String.valueOf(LENGTH), full.getHeader("Content-Length"));
        assertEquals(1600000000000L, full.getDateHeader("Last-Modified"));
        assertTrue(full.getHeader("Content-Disposition").startsWith("attachment; filename=\"report.bin\""));
        assertArrayEquals(content, full.getContentAsByteArray());
        String eTag = full.getHeader("ETag");
        assertNotNull(eTag);

        assertEquals(304, download(download, get("If-None-Match", eTag)).getStatus());

        MockHttpServletResponse ranged = download(download, get("Range", "bytes=100-199", "If-Range", eTag));
        assertEquals(206, ranged.getStatus());
        assertEquals("bytes 100-199/100000", ranged.getHeader("Content-Range"));
        assertEquals("100", ranged.getHeader("Content-Length"));
        assertArrayEquals(Arrays.copyOfRange(content, 100, 200), ranged.getContentAsByteArray());

        assertEquals("a Range without If-Range while weak ranges are off",
                416, download(download, get("Range", "bytes=0-99")).getStatus());

        download.setAllowingWeakRange(true);
        MockHttpServletResponse suffix = download(download, get("Range", "bytes=-100"));
        assertEquals(206, suffix.getStatus());
        assertEquals("bytes 99900-99999/100000", suffix.getHeader("Content-Range"));
        assertEquals("100", suffix.getHeader("Content-Length"));
        assertArrayEquals(Arrays.copyOfRange(content, 99900, LENGTH), suffix.getContentAsByteArray());

        MockHttpServletResponse open = download(download, get("Range", "bytes=99990-"));
        assertEquals("bytes 99990-99999/100000", open.getHeader("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(content, 99990, LENGTH), open.getContentAsByteArray());

        assertEquals("a range that starts past the file", 416, download(download, get("Range", "bytes=100000-")).getStatus());
        assertEquals(416, download(download, get("Range", "bytes=20-10")).getStatus());

        MockHttpServletRequest head = get();
        head.setMethod("HEAD");
        MockHttpServletResponse headResponse = download(download, head);
        assertEquals(String.valueOf(LENGTH), headResponse.getHeader("Content-Length"));
        assertEquals(0, headResponse.getContentAsByteArray().length);

        MockHttpServletResponse missing = new MockHttpServletResponse();
        download.download(get(), missing, new File(folder.getRoot(), "none.bin"));
        assertEquals(404, missing.getStatus());
    }

    @Test
    public void answersTheConditionalHeaders() throws Exception {
        FileDownload download = new FileDownload();
        assertEquals(304, download(download, get("If-Modified-Since", "Sun, 13 Sep 2020 12:26:40 GMT")).getStatus());
        assertEquals(200, download(download, get("If-Modified-Since", "Sun, 13 Sep 2020 12:26:39 GMT")).getStatus());
        assertEquals(412, download(download, get("If-Unmodified-Since", "Sat, 12 Sep 2020 00:00:00 GMT")).getStatus());

        MockHttpServletResponse changed = download(download, get("Range", "bytes=0-9", "If-Range", "\"other\""));
        assertEquals("If-Range of another resource sends the whole file", 200, changed.getStatus());
        assertEquals(LENGTH, changed.getContentAsByteArray().length);

        MockHttpServletResponse byDate = download(download, get("Range", "bytes=0-9", "If-Range", "Sun, 13 Sep 2020 12:26:40 GMT"));
        assertEquals(206, byDate.getStatus());
        assertArrayEquals(Arrays.copyOfRange(content, 0, 10), byDate.getContentAsByteArray());

        // the file time has milliseconds, the dates sent back in the headers have whole seconds
        file.setLastModified(1600000000123L);
        assertEquals(304, download(download, get("If-Modified-Since", "Sun, 13 Sep 2020 12:26:40 GMT")).getStatus());
        assertEquals(200, download(download, get("If-Unmodified-Since", "Sun, 13 Sep 2020 12:26:40 GMT")).getStatus());
        assertEquals(206, download(download, get("Range", "bytes=0-9", "If-Range", "Sun, 13 Sep 2020 12:26:40 GMT")).getStatus());

        MockHttpServletResponse noCache = new MockHttpServletResponse();
        noCache.setCharacterEncoding("UTF-8");
        download.download(get("If-None-Match", download(download, get()).getHeader("ETag")), noCache, file,
                "보고서 1.bin", "application/x-report", true, false);
        assertEquals(200, noCache.getStatus());
        assertEquals("no-cache, must-revalidate, max-age=0", noCache.getHeader("Cache-Control"));
        assertEquals("inline; filename=\"%EB%B3%B4%EA%B3%A0%EC%84%9C%201.bin\";", noCache.getHeader("Content-Disposition"));
    }

    @Test
    public void downloadsAStream() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        response.setCharacterEncoding("UTF-8");
        new FileDownload().download(get(), response, new ByteArrayInputStream(content), "data.bin", "application/x-data");
        assertEquals("application/x-data;charset=UTF-8", response.getHeader("Content-Type"));
        assertEquals("attachment; filename=\"data.bin\";", response.getHeader("Content-Disposition"));
        assertArrayEquals(content, response.getContentAsByteArray());
    }

    @Test
    public void copiesOnlyTheRangeAskedFor() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // a stream may skip fewer bytes than asked
        InputStream in = new FilterInputStream(new ByteArrayInputStream(content)) {
            @Override
            public long skip(long n) throws IOException {
                return super.skip(Math.min(n, 3));
            }
        };
        IoUtil.copy(in, 10, 100, out);
        assertArrayEquals(Arrays.copyOfRange(content, 10, 110), out.toByteArray());
    }
}
