package brarerix.dextuploadnj;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The licence configuration XML with a fresh licence state (its own JVM): no helper is called here.
 */
public class LicenseConfigXmlRefusalTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void refusesALicencePathThatDoesNotExist() throws Exception {
        Environment environment = new Environment();
        environment.setTempRepository(folder.getRoot().getPath());
        File xml = new File(folder.newFolder("conf"), "licenses.xml");
        environment.setLicenseConfigXmlPath(xml.getPath());
        assertTrue(LicenseRefusalTest.refusal(environment).contains(String.format("The file[%1$s] does not exist.", xml.getPath())));

        Files.write(xml.toPath(), ("<dextuploadnj-licenses>"
                + "<license type=\"cert\" hostname=\"another-host\" ip=\"192.0.2.1\" path=\"/nowhere/other.license\"/>"
                + "<license type=\"eval\" path=\"dextuploadnj.license\"/>"
                + "</dextuploadnj-licenses>").getBytes("UTF-8"));
        File resolved = new File(xml.getParentFile(), "dextuploadnj.license");
        String message = LicenseRefusalTest.refusal(environment);
        assertTrue(message, message.contains(String.format("The license file[%1$s] can not be found.", resolved.getCanonicalPath())));
        assertFalse("no licence file is written", resolved.exists());
    }
}
