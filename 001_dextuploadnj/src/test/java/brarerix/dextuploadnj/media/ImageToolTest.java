package brarerix.dextuploadnj.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import brarerix.dextuploadnj.AuthenticationHelper;
import brarerix.dextuploadnj.Environment;
import brarerix.dextuploadnj.MultipartBody;
import brarerix.dextuploadnj.support.common.FileUpload;

import java.awt.Color;
import java.awt.Font;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageToolTest {
    private static final Object HINT = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
    private static final int RED = 0xFF0000, BLUE = 0x0000FF, GREEN = 0x00FF00, YELLOW = 0xFFFF00;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    // 40x20: red, blue on top; green, yellow below
    private static BufferedImage quarters() {
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 20; y++) {
                image.setRGB(x, y, y < 10 ? (x < 20 ? RED : BLUE) : (x < 20 ? GREEN : YELLOW));
            }
        }
        return image;
    }

    private static byte[] encode(String format) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(quarters(), format, out);
        return out.toByteArray();
    }

    // a JPEG whose APP1 segment holds an EXIF IFD0 with one Orientation entry, after the JFIF APP0 segment
    private static byte[] jpegWithOrientation(int orientation, ByteOrder order) throws Exception {
        byte[] jpeg = encode("jpg");
        ByteBuffer tiff = ByteBuffer.allocate(26).order(order);
        tiff.put(order == ByteOrder.LITTLE_ENDIAN ? "II".getBytes() : "MM".getBytes());
        tiff.putShort((short) 42).putInt(8);
        tiff.putShort((short) 1);
        tiff.putShort((short) 0x0112).putShort((short) 3).putInt(1).putShort((short) orientation).putShort((short) 0);
        tiff.putInt(0);
        byte[] exif = "Exif\0\0".getBytes("US-ASCII");
        int app0End = 4 + (((jpeg[4] & 0xFF) << 8) | (jpeg[5] & 0xFF));
        ByteBuffer out = ByteBuffer.allocate(jpeg.length + 4 + exif.length + 26);
        out.put(jpeg, 0, app0End);
        out.putShort((short) 0xFFE1).putShort((short) (2 + exif.length + 26)).put(exif).put(tiff.array());
        out.put(jpeg, app0End, jpeg.length - app0End);
        return out.array();
    }

    private File write(String name, byte[] data) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), data);
        return file;
    }

    private static int rgb(ImageTool tool, int x, int y) {
        return tool.getImage().getRGB(x, y) & 0xFFFFFF;
    }

    @Test
    public void rotatesAnUploadedPhotoByItsOrientation() throws Exception {
        AuthenticationHelper.authenticateForTest();
        Environment environment = new Environment();
        environment.setTempRepository(folder.getRoot().getPath());
        FileUpload upload = new FileUpload(new MultipartBody()
                .file("photo", "intel.jpg", "image/jpeg", jpegWithOrientation(6, ByteOrder.LITTLE_ENDIAN))
                .toRequest("/upload"), environment);
        upload.prepare();
        ImageTool photo = ImageTool.getInstance(upload.getFileItem("photo"));
        assertEquals(6, photo.getMetadata().findEntry(ImageMetadata.Tag.Orientation).getDataInt());
        ImageTool turned = photo.rotateAuto(HINT);
        assertEquals(20, turned.getWidth());
        assertEquals(40, turned.getHeight());
        upload.close();

        ImageTool motorola = ImageTool.getInstance(write("motorola.jpg", jpegWithOrientation(6, ByteOrder.BIG_ENDIAN)));
        assertEquals("6", motorola.getMetadata().findEntry(ImageMetadata.Tag.Orientation).getDataString());
        assertEquals(40, motorola.rotateAuto(HINT).getHeight());

        for (String format : new String[] { "png", "jpg" }) {
            ImageTool plain = ImageTool.getInstance(write("plain." + format, encode(format)));
            assertNull(plain.getMetadata().findEntry(ImageMetadata.Tag.Orientation));
            ImageTool same = plain.rotateAuto(HINT);
            assertEquals(40, same.getWidth());
            assertEquals(20, same.getHeight());
        }
    }

    @Test
    public void resizesRotatesFlipsCropsOverlaysAndSaves() throws Exception {
        ImageTool tool = ImageTool.getInstance(quarters());

        ImageTool stretched = tool.resize(20, 20, HINT, true);
        assertEquals(20, stretched.getWidth());
        assertEquals(20, stretched.getHeight());
        ImageTool uniform = tool.resizeUniform(20, 20, HINT, false);
        assertEquals(20, uniform.getWidth());
        assertEquals(10, uniform.getHeight());
        ImageTool fit = tool.resizeUniformToFit(20, 20, ImageOption.Position.CenterMiddle, Color.WHITE, HINT, false);
        assertEquals(20, fit.getHeight());
        assertEquals(0xFFFFFF, rgb(fit, 10, 1));
        assertEquals(RED, rgb(fit, 2, 6));
        ImageTool fill = tool.resizeUniformToFill(20, 20, ImageOption.Position.LeftTop, HINT, false);
        assertEquals(20, fill.getWidth());
        assertEquals(RED, rgb(fill, 2, 2));
        assertEquals(GREEN, rgb(fill, 2, 17));

        ImageTool right = tool.rotate90CW(HINT);
        assertEquals(20, right.getWidth());
        assertEquals(40, right.getHeight());
        assertEquals(GREEN, rgb(right, 2, 2));
        assertEquals(RED, rgb(tool.rotate180CW(HINT), 38, 18));
        assertTrue(tool.rotate(45, Color.BLACK, HINT).getWidth() > 40);

        assertEquals(BLUE, rgb(tool.flipY(HINT), 2, 2));
        assertEquals(GREEN, rgb(tool.flip(ImageOption.Axis.X, HINT), 2, 2));

        ImageTool cropped = tool.crop(20, 10, 20, 10);
        assertEquals(20, cropped.getWidth());
        assertEquals(YELLOW, rgb(cropped, 0, 0));

        BufferedImage white = new BufferedImage(5, 5, BufferedImage.TYPE_INT_RGB);
        white.getGraphics().fillRect(0, 0, 5, 5);
        assertEquals(0xFFFFFF, rgb(tool.overlay(white, 1, 1, 1f), 3, 3));
        ImageTool corner = tool.overlay(white, ImageOption.Position.RightBottom, 1f);
        assertEquals(0xFFFFFF, rgb(corner, 39, 19));
        assertEquals(YELLOW, rgb(corner, 34, 14));
        ImageTool text = tool.overlay("\u2588\u2588", 0, 18, 1f, new Font(Font.SANS_SERIF, Font.BOLD, 18), Color.WHITE);
        int changed = 0;
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 20; y++) {
                if (rgb(text, x, y) != rgb(tool, x, y)) changed++;
            }
        }
        assertTrue(changed > 0);

        for (ImageOption.Format format : ImageOption.Format.values()) {
            File saved = new File(folder.getRoot(), "out/image." + format);
            tool.save(saved, format);
            ImageTool reopened = ImageTool.getInstance(saved);
            assertNotNull(format.toString(), reopened);
            assertEquals(format, reopened.getFormat());
            assertEquals(40, reopened.getWidth());
            assertEquals(20, reopened.getHeight());
            assertTrue(ImageTool.isImage(saved));
        }
        assertTrue(!ImageTool.isImage(write("note.txt", "text".getBytes())));

        // JPEG has no alpha channel: a transparent image is saved on white
        File jpeg = new File(folder.getRoot(), "out/clear.jpg");
        ImageTool.getInstance(new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB)).save(jpeg, ImageOption.Format.Jpg);
        assertEquals(0xFFFFFF, ImageIO.read(jpeg).getRGB(5, 5) & 0xFFFFFF);
    }
}
