package brarerix.dextuploadnj.support.spring;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import brarerix.dextuploadnj.AuthenticationHelper;
import brarerix.dextuploadnj.Environment;
import brarerix.dextuploadnj.MultipartBody;
import brarerix.dextuploadnj.support.common.ExtensionFileUploadFilter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.annotation.AnnotatedBeanDefinitionReader;
import org.springframework.context.annotation.Configuration;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockServletContext;
import org.springframework.stereotype.Controller;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.context.support.GenericWebApplicationContext;
import org.springframework.web.multipart.MultipartException;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;

public class DEXTUploadNJMultipartResolverTest {
    /**
     * Nine bytes, which is why the expected response text reports a size of 9.
     */
    private static final byte[] PHOTO = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 };

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Environment environment;
    private UploadController controller;
    private MockMvc mvc;

    @Configuration
    @EnableWebMvc
    static class WebConfig {
    }

    @Controller
    public static class UploadController {
        /**
         * Set by setUp; the controller saves files here and postAndCheck reads them back.
         */
        File target;
        /**
         * Captured during the request so the test can check, after the response, that cleanup
         * removed it.
         */
        File unsaved;
        /**
         * Recorded by the handler so the test can assert on it once the request has finished.
         */
        String contentType;

        @RequestMapping(value = { "/upload", "/large/upload" }, method = RequestMethod.POST, produces = "text/plain;charset=UTF-8")
        @ResponseBody
        public String upload(@RequestParam("title") String title, @RequestParam("tag") String[] tags,
                @RequestParam("photo") MultipartFile photo, @RequestParam("note") List<MultipartFile> notes,
                MultipartHttpServletRequest request) throws IOException {
            // The part's own content type ("image/png"), which must agree with the type reported
            // in its part headers.
            contentType = request.getMultipartContentType("photo");
            assertEquals(contentType, request.getMultipartHeaders("photo").getContentType().toString());
            assertEquals(2, request.getParameterMap().get("tag").length);
            assertArrayEquals(PHOTO, photo.getBytes());
            InputStream in = photo.getInputStream();
            assertArrayEquals(PHOTO, StreamUtils.copyToByteArray(in));
            in.close();
            // Writes a copy to photo.bin, which postAndCheck compares byte for byte with PHOTO.
            photo.transferTo(new File(target, "photo.bin"));

            DEXTUploadNJMultipartFile first = (DEXTUploadNJMultipartFile) notes.get(0);
            // The second note is never saved, so its temp file is expected to be deleted once the
            // resolver cleans up after the request.
            unsaved = ((DEXTUploadNJMultipartFile) notes.get(1)).getTempFile();
            // save returns the written path; only its file name, "a.txt", goes into the response.
            String saved = first.save(target.getPath());
            // Produces "사진 x,y photo.png 9 a.txt" for the body built by body().
            return String.format("%1$s %2$s,%3$s %4$s %5$d %6$s", title, tags[0], tags[1], photo.getOriginalFilename(),
                    photo.getSize(), new File(saved).getName());
        }
    }

    @Before
    public void setUp() throws Exception {
        AuthenticationHelper.authenticateForTest();
        environment = new Environment();
        environment.setTempRepository(folder.newFolder("temp").getPath());

        GenericWebApplicationContext context = new GenericWebApplicationContext(new MockServletContext());
        new AnnotatedBeanDefinitionReader(context).register(WebConfig.class, UploadController.class);
        RootBeanDefinition resolver = new RootBeanDefinition(DEXTUploadNJMultipartResolver.class);
        resolver.getPropertyValues().add("environment", environment);
        // Spring's DispatcherServlet finds its multipart resolver by this exact bean name, so any
        // other name would leave uploads unresolved.
        context.registerBeanDefinition("multipartResolver", resolver);
        context.refresh();
        controller = context.getBean(UploadController.class);
        // Created after refresh, because the bean only exists once the context has been refreshed.
        controller.target = folder.newFolder("saved");

        MockFilterConfig config = new MockFilterConfig();
        // The filter and the resolver share one temp repository, so files the filter collects land
        // where the resolver and cleanup look.
        config.addInitParameter("tempRepository", environment.getTempRepository());
        ExtensionFileUploadFilter filter = new ExtensionFileUploadFilter();
        filter.init(config);
        mvc = MockMvcBuilders.webAppContextSetup(context).addFilter(filter, "/large/*").build();
    }

    private MultipartBody body() {
        // A repeated tag field and two note files exercise multi-valued parameters and
        // List<MultipartFile>; the Korean title checks UTF-8 decoding of field values.
        return new MultipartBody().field("title", "사진").field("tag", "x").field("tag", "y")
                .file("photo", "photo.png", "image/png", PHOTO)
                .file("note", "a.txt", "text/plain", "first".getBytes())
                .file("note", "b.txt", "text/plain", "second".getBytes());
    }

    private void postAndCheck(String uri) throws Exception {
        MultipartBody body = body();
        mvc.perform(post(uri).contentType(body.getContentType()).characterEncoding("UTF-8").content(body.toBytes()))
                .andExpect(status().isOk())
                .andExpect(content().string("사진 x,y photo.png 9 a.txt"));
        assertEquals("image/png", controller.contentType);
        assertArrayEquals(PHOTO, Files.readAllBytes(new File(controller.target, "photo.bin").toPath()));
        assertEquals("first", new String(Files.readAllBytes(new File(controller.target, "a.txt").toPath())));
        // Runs after the response is complete, by which time cleanupMultipart has already deleted
        // the unsaved note's temp file.
        assertFalse("cleanupMultipart deletes the temp files", controller.unsaved.exists());
    }

    @Test
    public void resolvesAnUploadForAController() throws Exception {
        postAndCheck("/upload");
    }

    @Test
    public void takesTheCollectionOfTheFilter() throws Exception {
        postAndCheck("/large/upload");
    }

    @Test
    public void answersParametersAndRefusesBrokenBodies() throws Exception {
        DEXTUploadNJMultipartResolver resolver = new DEXTUploadNJMultipartResolver(new MockServletContext());
        // The ServletContext constructor supplies a default temp repository, which is then
        // replaced by the test's own environment.
        assertTrue(resolver.getEnvironment().getTempRepository() != null);
        resolver.setEnvironment(environment);

        MockHttpServletRequest request = body().toRequest("/upload");
        // A parameter added outside the multipart body must stay visible next to the body's fields
        // in the resolved request.
        request.addParameter("page", "3");
        assertTrue(resolver.isMultipart(request));
        MultipartHttpServletRequest resolved = resolver.resolveMultipart(request);
        assertEquals("3", resolved.getParameter("page"));
        assertEquals("사진", resolved.getParameter("title"));
        // A plain field has no part content type, and a name that is absent has no headers; both
        // are expected to return null.
        assertNull(resolved.getMultipartContentType("title"));
        assertNull(resolved.getMultipartHeaders("nothing"));
        assertEquals(2, resolved.getFiles("note").size());
        assertTrue(resolved.getParameterMap().containsKey("page"));
        File temp = ((DEXTUploadNJMultipartFile) resolved.getFile("photo")).getTempFile();
        resolver.cleanupMultipart(resolved);
        assertFalse(temp.exists());

        MockHttpServletRequest get = new MockHttpServletRequest("GET", "/upload");
        assertFalse(resolver.isMultipart(get));

        MockHttpServletRequest noBoundary = new MockHttpServletRequest("POST", "/upload");
        noBoundary.setContentType("multipart/form-data");
        // The content type lacks a boundary, so the ten zero bytes cannot be split into parts and
        // a MultipartException is expected.
        noBoundary.setContent(new byte[10]);
        try {
            resolver.resolveMultipart(noBoundary);
            fail("a multipart body without a boundary");
        } catch (MultipartException expected) {
        }
    }
}
