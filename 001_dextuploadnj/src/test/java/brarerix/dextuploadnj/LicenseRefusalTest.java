package brarerix.dextuploadnj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import brarerix.dextuploadnj.support.common.ExtensionFileUploadFilter;
import brarerix.dextuploadnj.support.common.FileUpload;

import java.io.File;

import javax.servlet.ServletException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletResponse;

/**
 * The licence check with a fresh state (Surefire runs each test class in its own JVM): no helper is called here.
 */
public class LicenseRefusalTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static String refusal(Environment environment) throws Exception {
        try {
            new FileUpload(new MultipartBody().field("a", "b").toRequest("/upload"), environment).prepare();
            fail("an upload without a licence");
            return null;
        } catch (DEXTUploadNJAuthenticateFailedException e) {
            return e.getMessage();
        }
    }

    @Test
    public void refusesEveryUploadWithoutALicence() throws Exception {
        Environment environment = new Environment();
        environment.setTempRepository(folder.getRoot().getPath());
        assertTrue(refusal(environment).contains("is not set"));

        MockFilterConfig config = new MockFilterConfig();
        config.addInitParameter("tempRepository", folder.getRoot().getPath());
        ExtensionFileUploadFilter filter = new ExtensionFileUploadFilter();
        filter.init(config);
        try {
            filter.doFilter(new MultipartBody().field("a", "b").toRequest("/large/upload"), new MockHttpServletResponse(), new MockFilterChain());
            fail("the filter without a licence");
        } catch (ServletException e) {
            assertTrue(e.getCause() instanceof DEXTUploadNJAuthenticateFailedException);
        }
        assertEquals(AuthenticationResult.NotAuthenticated, AuthenticationComponent.getAuthenticationResult());

        File license = new File(folder.getRoot(), "dextuploadnj.license");
        environment.setLicenseFilePath(license.getPath());
        String message = refusal(environment);
        assertTrue(message, message.contains(String.format("The license file[%1$s] can not be found.", license.getCanonicalPath())));
        assertFalse("no licence file is written", license.exists());
        assertTrue(refusal(environment).contains("Problem occurred in the authentication process."));
    }
}
