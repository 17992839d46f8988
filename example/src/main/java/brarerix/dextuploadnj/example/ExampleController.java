/*
 * Spring MVC endpoints that accept multipart uploads into a folder under the system temp
 * directory, add a thumbnail next to each saved image, and send saved files back by name. Every
 * handler resolves files against the same uploadFolder field, so a name reported by upload can be
 * passed to download or stream.
 */
package brarerix.dextuploadnj.example;

import brarerix.dextuploadnj.FileItem;
import brarerix.dextuploadnj.IoUtil;
import brarerix.dextuploadnj.media.ImageTool;
import brarerix.dextuploadnj.support.spring.DEXTUploadNJFileDownloadView;
import brarerix.dextuploadnj.support.spring.DEXTUploadNJStreamDownloadView;

import java.awt.RenderingHints;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.View;

/**
 * 예제 컨트롤러: 업로드(일반, 대용량), 파일 다운로드, 스트림 다운로드.
 */
@Controller
public class ExampleController {
    private static final int THUMBNAIL_SIZE = 100;
    private static final Object HINT = RenderingHints.VALUE_INTERPOLATION_BILINEAR;

    /**
     * Derived from java.io.tmpdir, so where files land depends on the JVM's temp directory
     * setting.
     */
    private final File uploadFolder = new File(System.getProperty("java.io.tmpdir"), "dextuploadnj-example/upload");

    @RequestMapping(value = { "/upload", "/large/upload" }, method = RequestMethod.POST, produces = "text/plain;charset=UTF-8")
    @ResponseBody
    public String upload(@RequestParam(value = "title", required = false) String title,
            @RequestParam("file") List<MultipartFile> files) throws IOException {
        // Builds a plain-text report, for example "title=a" then "photo.jpg 2048"; a missing title
        // prints as "null".
        StringBuilder answer = new StringBuilder(String.format("title=%1$s\n", title));
        for (MultipartFile file : files) {
            // The cast only works when the configured multipart resolver produces FileItem
            // instances; any other MultipartFile throws ClassCastException.
            FileItem item = (FileItem) file;
            if (!item.isEligibleFile()) {
                continue;
            }
            File saved = new File(item.save(uploadFolder.getPath()));
            // Reports the name and length of the file as written to disk, which may differ from
            // the uploaded name.
            answer.append(String.format("%1$s %2$d\n", saved.getName(), saved.length()));

            ImageTool image = ImageTool.getInstance(saved); // null when it is not an image
            if (image != null) {
                File thumbnail = IoUtil.getUniqueFile(uploadFolder, "thumb_" + saved.getName(), false);
                // THUMBNAIL_SIZE serves as both the width and height argument, and the thumbnail
                // keeps the source image's format.
                image.rotateAuto(HINT).resizeUniform(THUMBNAIL_SIZE, THUMBNAIL_SIZE, HINT, true).save(thumbnail, image.getFormat());
                answer.append(String.format("%1$s %2$d\n", thumbnail.getName(), thumbnail.length()));
            }
        }
        return answer.toString();
    }

    @RequestMapping(value = "/download", method = RequestMethod.GET)
    public View download(@RequestParam("name") String name) {
        // The request name goes through IoUtil.getFilename before being joined to uploadFolder.
        DEXTUploadNJFileDownloadView view = new DEXTUploadNJFileDownloadView(new File(uploadFolder, IoUtil.getFilename(name)));
        view.setAllowingWeakRange(true);
        return view;
    }

    @RequestMapping(value = "/stream", method = RequestMethod.GET)
    public View stream(@RequestParam("name") String name) throws IOException {
        File file = new File(uploadFolder, IoUtil.getFilename(name));
        // The whole file is read into memory first, so a missing file surfaces as an IOException
        // from this handler.
        return new DEXTUploadNJStreamDownloadView(new ByteArrayInputStream(Files.readAllBytes(file.toPath())), file.getName());
    }
}
