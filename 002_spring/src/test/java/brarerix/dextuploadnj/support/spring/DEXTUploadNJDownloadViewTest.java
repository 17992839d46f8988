/*
 * Tests the two download views through MockMvc on a minimal Spring MVC context whose only handler
 * is the controller below. setUp builds and refreshes that context, then writes a ten-byte file
 * and hands it to the controller bean, so every request to /file serves that same file. The file
 * test checks the default headers, a conditional request using the returned ETag, and a suffix
 * byte range. The stream test checks an explicit name and type, and expects a nameless stream to
 * fail with a DEXTUploadNJException somewhere in the cause chain.
 */
package brarerix.dextuploadnj.support.spring;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;

import brarerix.dextuploadnj.DEXTUploadNJException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.annotation.AnnotatedBeanDefinitionReader;
import org.springframework.context.annotation.Configuration;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.stereotype.Controller;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.context.support.GenericWebApplicationContext;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

public class DEXTUploadNJDownloadViewTest {
    /**
     * Ten bytes, so Content-Length is 10 and the range arithmetic below works on offsets 0 to 9.
     */
    private static final byte[] DATA = "0123456789".getBytes();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MockMvc mvc;
    private File file;

    @Configuration
    @EnableWebMvc
    static class WebConfig {
    }

    @Controller
    public static class DownloadController {
        /**
         * Left empty when the context creates the bean; setUp fills it on the singleton after
         * refresh, before any request reads it.
         */
        File file;

        @RequestMapping("/file")
        public View file() {
            // A new view is built per request, so no view state carries over from one request to
            // the next.
            DEXTUploadNJFileDownloadView view = new DEXTUploadNJFileDownloadView(file);
            view.setAllowingWeakRange(true);
            return view;
        }

        @RequestMapping("/stream")
        public View stream() {
            // The assertions below expect this view to send an inline disposition with the given
            // name and a text/plain type.
            return new DEXTUploadNJStreamDownloadView(new ByteArrayInputStream(DATA), "data.txt", "text/plain", true);
        }

        @RequestMapping("/nameless")
        public View nameless() {
            // Built without a file name, which the test expects to fail while rendering.
            return new DEXTUploadNJStreamDownloadView(new ByteArrayInputStream(DATA));
        }
    }

    @Before
    public void setUp() throws Exception {
        GenericWebApplicationContext context = new GenericWebApplicationContext(new MockServletContext());
        new AnnotatedBeanDefinitionReader(context).register(WebConfig.class, DownloadController.class);
        context.refresh();
        file = folder.newFile("report.txt");
        Files.write(file.toPath(), DATA);
        // Must be the bean the dispatcher uses, so it is fetched from the refreshed context rather
        // than constructed.
        context.getBean(DownloadController.class).file = file;
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
    }

    @Test
    public void fileViewFallsBackToTheFileNameAndOctetStream() throws Exception {
        MockHttpServletResponse response = mvc.perform(get("/file")).andReturn().getResponse();
        assertEquals(200, response.getStatus());
        assertEquals("attachment; filename=\"report.txt\";", response.getHeader("Content-Disposition"));
        assertTrue(response.getContentType().startsWith("application/octet-stream"));
        assertEquals("10", response.getHeader("Content-Length"));
        assertArrayEquals(DATA, response.getContentAsByteArray());

        // Sending back the ETag from the full response marks the file as unchanged, so a 304 is
        // expected instead of a body.
        assertEquals(304, mvc.perform(get("/file").header("If-None-Match", response.getHeader("ETag")))
                .andReturn().getResponse().getStatus());
        // A suffix range asks for the last 3 bytes: start is 10 - 3 = 7 and end is 9, giving
        // "bytes 7-9/10" and a 206.
        MockHttpServletResponse suffix = mvc.perform(get("/file").header("Range", "bytes=-3")).andReturn().getResponse();
        assertEquals(206, suffix.getStatus());
        assertEquals("bytes 7-9/10", suffix.getHeader("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(DATA, 7, 10), suffix.getContentAsByteArray());
    }

    @Test
    public void streamViewNeedsAFileName() throws Exception {
        MockHttpServletResponse response = mvc.perform(get("/stream")).andReturn().getResponse();
        assertEquals("inline; filename=\"data.txt\";", response.getHeader("Content-Disposition"));
        assertTrue(response.getContentType().startsWith("text/plain"));
        assertArrayEquals(DATA, response.getContentAsByteArray());

        try {
            mvc.perform(get("/nameless"));
            fail("a stream without a file name");
        } catch (Exception e) {
            // MockMvc rethrows handler failures wrapped in other exceptions, so the cause chain is
            // walked until the library's own exception is found.
            Throwable cause = e;
            while (cause != null && !(cause instanceof DEXTUploadNJException)) {
                cause = cause.getCause();
            }
            assertTrue(e.toString(), cause != null && cause.getMessage().contains("File name is necessary to download."));
        }
    }
}
