package brarerix.dextuploadnj.support.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import brarerix.dextuploadnj.AuthenticationHelper;
import brarerix.dextuploadnj.DEXTUploadNJDataParseFailedException;
import brarerix.dextuploadnj.DEXTUploadNJFilteredException;
import brarerix.dextuploadnj.Environment;
import brarerix.dextuploadnj.FileCopyOption;
import brarerix.dextuploadnj.FileItem;
import brarerix.dextuploadnj.FilterAction;
import brarerix.dextuploadnj.MultipartBody;
import brarerix.dextuploadnj.NamingRules;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;

public class FileUploadTest {
    /**
     * The text holds non-ASCII characters, so its UTF-8 byte length (16) is larger than its
     * character count. The size limits below are worked from that byte count.
     */
    private static final byte[] TEXT = "hello, 업로드".getBytes(java.nio.charset.Charset.forName("UTF-8"));
    /**
     * The content holds CR LF CR LF and two '-' bytes, the same bytes that end part headers and
     * start a boundary. The parser must keep them as file data.
     */
    private static final byte[] BINARY = new byte[] { 0, 1, 2, (byte) 0xFF, 13, 10, 13, 10, 45, 45 };

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Environment environment;

    @Before
    public void setUp() throws Exception {
        AuthenticationHelper.authenticateForTest();
        environment = new Environment();
        // Temp files go under the rule's folder, so each test starts with an empty repository and
        // the rule deletes it afterwards.
        environment.setTempRepository(new File(folder.getRoot(), "temp").getPath());
    }

    private MockHttpServletRequest twoFiles() {
        return new MultipartBody()
                .field("title", "제목")
                .field("tag", "a")
                .field("tag", "b")
                .field("memo", "line1\r\nline2")
                .file("file1", "a.txt", "text/plain", TEXT)
                .file("file2", "C:\\docs\\b.bin", "application/octet-stream", BINARY)
                .toRequest("/upload");
    }

    private MockHttpServletRequest oneFile(String filename) {
        return new MultipartBody().file("file", filename, "text/plain", TEXT).toRequest("/upload");
    }

    private FileUpload prepared(HttpServletRequest request) throws Exception {
        FileUpload upload = new FileUpload(request, environment);
        upload.prepare();
        return upload;
    }

    /**
     * A filter refusal does not surface directly from prepare(). It arrives wrapped as the cause
     * of a parse failure.
     */
    private void assertFiltered(String message, MockHttpServletRequest request) throws Exception {
        try {
            prepared(request);
            fail(message);
        } catch (DEXTUploadNJDataParseFailedException e) {
            assertTrue(e.getCause() instanceof DEXTUploadNJFilteredException);
        }
    }

    @Test
    public void uploadsFieldsAndFilesAndSavesThem() throws Exception {
        File target = new File(folder.getRoot(), "saved/sub");
        environment.setDefaultRepository(target.getPath());
        environment.setAutoMakingDirectory(true);

        FileUpload upload = prepared(twoFiles());
        assertEquals("제목", upload.getFormItemValue("title"));
        assertEquals(2, upload.getFormItems("tag").size());
        assertEquals("b", upload.getFormItems("tag").get(1).getValue());
        assertEquals("line1\r\nline2", upload.getFormItemValue("memo"));
        assertEquals(2, upload.getFileItemCount());

        FileItem first = upload.getFileItem("file1");
        FileItem second = upload.getFileItem("file2");
        assertEquals("a.txt", first.getFilename());
        assertEquals("text/plain", first.getContentType());
        assertEquals(TEXT.length, first.getFileSize());
        assertEquals("b.bin", second.getFilename());
        assertEquals(BINARY.length, second.getFileSize());

        upload.saveAll();
        assertArrayEquals(TEXT, Files.readAllBytes(new File(target, "a.txt").toPath()));
        assertArrayEquals(BINARY, Files.readAllBytes(new File(target, "b.bin").toPath()));
        assertNull("a moved file leaves no temp file", first.getTempFile());
        upload.close();

        FileUpload again = prepared(twoFiles());
        String saved = again.getFileItem("file1").save();
        // "a.txt" already exists from the first run, so the next save gets the "(0)" suffix.
        assertEquals(new File(target, "a(0).txt").getAbsolutePath(), saved);
        assertEquals("a(0).txt", again.getFileItem("file1").getLastSavedFilename());
        // With save(true), no numbered "b(0).bin" is made, even though "b.bin" exists.
        again.getFileItem("file2").save(true);
        assertFalse(new File(target, "b(0).bin").exists());
        again.close();
    }

    @Test
    public void savesIntoAFolderOnlyWhenAllowedAndCopiesByEachOption() throws Exception {
        FileUpload upload = prepared(twoFiles());
        FileItem item = upload.getFileItem("file2");
        File missing = new File(folder.getRoot(), "missing");
        try {
            // The Environment was left with its defaults, so a missing folder makes the save fail,
            // and no folder is created.
            item.save(missing.getPath());
            fail("a folder is made only with autoMakingDirectory");
        } catch (brarerix.dextuploadnj.DEXTUploadNJException expected) {
            assertFalse(missing.exists());
        }

        File copies = folder.newFolder("copies");
        for (FileCopyOption option : FileCopyOption.values()) {
            item.setFileCopyOption(option);
            // Each option writes its own file name, so no run collides with an earlier one.
            String path = item.saveAs(copies.getPath(), option + ".bin", false, true);
            assertArrayEquals(option.toString(), BINARY, Files.readAllBytes(new File(path).toPath()));
        }
        // Copying keeps the temp file, which is what lets the loop save the same item once per
        // option.
        assertTrue("a copy keeps the temp file", item.getTempFile().exists());

        File temp = item.getTempFile();
        upload.close();
        assertFalse("close() deletes the temp files", temp.exists());
    }

    @Test
    public void filtersRefuseOrFlushFiles() throws Exception {
        // The list mixes a bare extension, a dotted one and spaces.
        environment.setWhiteExtensions("txt, .png");
        assertFiltered("b.bin is not a white extension", twoFiles());
        assertFiltered("a name without an extension is not a white extension", oneFile("README"));

        // Flushing keeps the refused item but drops its content. The size becomes 0 while the
        // original size is still reported.
        environment.setFilterAction(FilterAction.Flushing);
        File target = folder.newFolder("flushed");
        FileUpload upload = prepared(twoFiles());
        assertEquals(TEXT.length, upload.getFileItem("file1").getFileSize());
        assertEquals(0, upload.getFileItem("file2").getFileSize());
        assertEquals(BINARY.length, upload.getFileItem("file2").getOriginalFileSize());
        assertFalse(upload.getFileItem("file2").isEligibleFile());
        upload.saveAll(target.getPath());
        assertTrue(new File(target, "a.txt").exists());
        assertFalse(new File(target, "b.bin").exists());

        environment.setCompact(true);
        assertEquals("compact drops files that are not eligible", 1, prepared(twoFiles()).getFileItemCount());

        // A fresh Environment clears the white list and the compact flag set above.
        environment = new Environment();
        environment.setTempRepository(new File(folder.getRoot(), "temp").getPath());
        // The limit is 10 bytes. BINARY (10) is kept, so the limit is inclusive, while TEXT (16)
        // is flushed.
        environment.setMaxFileSize(BINARY.length);
        environment.setFilterAction(FilterAction.Flushing);
        upload = prepared(twoFiles());
        assertEquals(0, upload.getFileItem("file1").getFileSize());
        assertEquals(BINARY.length, upload.getFileItem("file2").getFileSize());

        environment.setFilterAction(FilterAction.Error);
        // TEXT arrives in one write: the write that passes a limit is refused at once
        assertFiltered("a.txt passes maxFileSize", oneFile("a.txt"));
        environment.setMaxFileSize(0);
        // 15 bytes: the single 16-byte file alone passes the total.
        environment.setMaxTotalSize(TEXT.length - 1);
        assertFiltered("a.txt passes maxTotalSize", oneFile("a.txt"));
        // 17 bytes: one file fits, but both together make 26.
        environment.setMaxTotalSize(TEXT.length + 1);
        assertFiltered("the two files pass maxTotalSize", twoFiles());

        environment.setMaxTotalSize(0);
        environment.setLimitFilenameRule(NamingRules.Windows);
        assertFiltered("CON is a reserved Windows name", oneFile("CON"));
    }

    @Test
    public void parsesABodyThatArrivesInSmallReads() throws Exception {
        MockHttpServletRequest source = twoFiles();
        final InputStream body = new ByteArrayInputStream(source.getContentAsByteArray());
        HttpServletRequestWrapper request = new HttpServletRequestWrapper(source) {
            @Override
            public ServletInputStream getInputStream() {
                return new ServletInputStream() {
                    public int read() throws IOException { return body.read(); }
                    // Reads are capped at 7 bytes, so boundaries and CR LF pairs are split across
                    // reads.
                    public int read(byte[] b, int off, int len) throws IOException { return body.read(b, off, Math.min(len, 7)); }
                    // This never reports finished, so the end of the body is known only from
                    // read() returning -1.
                    public boolean isFinished() { return false; }
                    public boolean isReady() { return true; }
                    public void setReadListener(ReadListener listener) { }
                };
            }
        };
        FileUpload upload = prepared(request);
        assertEquals("line1\r\nline2", upload.getFormItemValue("memo"));
        assertEquals(BINARY.length, upload.getFileItem("file2").getFileSize());
        upload.close();
    }

    @Test
    public void readsPartsWithMoreHeaderLines() throws Exception {
        // as Spring's RestTemplate posts them: Content-Type and Content-Length after Content-Disposition
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/upload");
        request.setContentType("multipart/form-data; boundary=b0");
        // The parts carry extra Content-Type and Content-Length headers after Content-Disposition.
        request.setContent(("--b0\r\nContent-Disposition: form-data; name=\"title\"\r\nContent-Type: text/plain;charset=UTF-8\r\n"
                + "Content-Length: 5\r\n\r\nhello\r\n--b0\r\nContent-Disposition: form-data; name=\"file\"; filename=\"a.txt\"\r\n"
                + "Content-Type: text/plain\r\nContent-Length: 3\r\n\r\nabc\r\n--b0--\r\n").getBytes("UTF-8"));
        FileUpload upload = prepared(request);
        assertEquals("hello", upload.getFormItemValue("title"));
        assertEquals("text/plain", upload.getFileItem("file").getContentType());
        assertEquals(3, upload.getFileItem("file").getFileSize());
        upload.close();
    }

    /**
     * The timeout turns a parser that waits forever on the cut body into a failure.
     */
    @Test(timeout = 10000)
    public void refusesABodyThatEndsBeforeTheClosingBoundary() throws Exception {
        MockHttpServletRequest request = twoFiles();
        byte[] body = request.getContentAsByteArray();
        // Dropping the last 10 bytes cuts off the end of the closing boundary.
        request.setContent(Arrays.copyOf(body, body.length - 10));
        FileUpload upload = new FileUpload(request, environment);
        try {
            upload.prepare();
            fail("the body has no closing boundary");
        } catch (DEXTUploadNJDataParseFailedException expected) {
        }
        // close() is still called after a failed prepare so that anything already written is
        // removed.
        upload.close();
    }

    @Test
    public void flushReadsTheBodyWithoutKeepingIt() throws Exception {
        MockHttpServletRequest request = twoFiles();
        FileUpload upload = new FileUpload(request, environment);
        // flush() drains the whole body, keeps no items and writes nothing to the temp repository.
        upload.flush();
        assertEquals(-1, request.getInputStream().read());
        assertEquals(0, upload.getFileItemCount());
        File temp = new File(environment.getTempRepository());
        assertTrue(!temp.exists() || temp.list().length == 0);

        upload = prepared(twoFiles());
        try {
            // flush() is refused once prepare() has read the body.
            upload.flush();
            fail("flush after prepare");
        } catch (IllegalStateException expected) {
        }
        upload.close();
    }
}
