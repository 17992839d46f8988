/*
 * Wraps a decoded image together with its source file, its format and lazily parsed metadata, and
 * offers resize, rotate, flip, crop, overlay and save operations on it. The factories ask ImageIO
 * for a reader to decide whether a file is an image, decode its first image, and map the reader's
 * format name onto an ImageOption.Format; for non-images they return null instead of throwing.
 * Each transform hands the current image to ImageProcessor and wraps the result in a new ImageTool
 * with no file but the same format, without reassigning this instance's fields. save writes the
 * image with ImageIO, then points this instance at the written file and format, and getMetadata
 * parses from that file on first use.
 */
package brarerix.dextuploadnj.media;

import brarerix.dextuploadnj.FileItem;
import brarerix.dextuploadnj.IoUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Helpful tool class for image processing
 *
 */
public class ImageTool {

	/**
	 * Pixel data that every transform, getWidth/getHeight and save read from.
	 */
	private BufferedImage image;
	/**
	 * Null when built from a bare BufferedImage or when the reader's format name matches none of
	 * the names getImageFormat knows; save overwrites it.
	 */
	private ImageOption.Format format;
	private File imageFile;
	/**
	 * Cache filled by getMetadata; the constructor clears it, so a new instance parses again on
	 * first use.
	 */
	private ImageMetadata metadata;
	
	
	public static ImageTool getInstance(String filePath) throws IOException {
		File file = new File(filePath);
		return getInstance(file);
	}
	
	/**
	 * The file is opened three times: once by isImage, once to decode, and once more to read the
	 * format name. A file with no matching ImageIO reader gives null, not an exception.
	 */
	public static ImageTool getInstance(File file) throws IOException {
		if(isImage(file)) {
			BufferedImage image = getImageFromFile(file);
			// isImage has just found a reader, so the format name is expected to be non-null here,
			// which getImageFormat needs because it calls toUpperCase on it.
			ImageOption.Format format = getImageFormat(getImageFormatName(file));
			return new ImageTool(image, file, format);
		}
		else {
			return null;
		}
		
	}
	
	/**
	 * Neither file nor format is known here, so the format stays null until save is called with
	 * one.
	 */
	public static ImageTool getInstance(BufferedImage image) throws IOException {
		return new ImageTool(image, null, null);
	}
	
	/**
	 * An item that is not eligible gives null, the same result as a file that is not an image.
	 */
	public static ImageTool getInstance(FileItem item) throws IOException {
		if(item.isEligibleFile()) {
			return getInstance(item.getTempFile());
		}
		else {
			return null;
		}
	}
	
	/**
	 * Only the first reader ImageIO offers is used and only image index 0 is decoded; with no
	 * reader the result is null. setInput's two true flags make the stream forward-only and skip
	 * metadata, which getMetadata reads separately. The reader is disposed even when decoding
	 * throws, and the outer finally closes the stream on every path.
	 */
	private static BufferedImage getImageFromFile(File file) throws IOException {
		if(file.exists()) {
			BufferedImage image = null;
			ImageInputStream iis = null;
			try {
				iis = ImageIO.createImageInputStream(file);
				Iterator<ImageReader> iter = ImageIO.getImageReaders(iis);
				if(iter.hasNext()) {
					ImageReader reader = iter.next();
					ImageReadParam param = reader.getDefaultReadParam();
					reader.setInput(iis, true, true);
					try {
						image = reader.read(0,  param);
					}
					finally {
						reader.dispose();
					}
					return image;
				}
				else {
					return null;
				}
			}
			finally {
				IoUtil.closeIO(iis);
			}
		}
		else {
			throw new IOException(String.format("[DEXTNJ] Image file[%1$s] does not exist.", file.getCanonicalPath()));
		}
		
	}
	
	
	/**
	 * Finds a reader without decoding any pixels and returns its format name, or null when no
	 * reader accepts the input; the input is any object ImageIO.createImageInputStream accepts,
	 * here a File.
	 */
	private static String getImageFormatName(Object input) throws IOException {
		ImageInputStream iis = null;
		try {
			iis = ImageIO.createImageInputStream(input);
			Iterator<ImageReader> iter = ImageIO.getImageReaders(iis);
			if(iter.hasNext()) {
				ImageReader reader = iter.next();
				try {
					return reader.getFormatName();
				}
				finally {
					reader.dispose();
				}
			}
			else {
				return null;
			}
		}
		finally {
			IoUtil.closeIO(iis);
		}
	}
	
	/**
	 * The check is a case-insensitive substring test, so "jpeg" becomes "JPEG" and maps to Jpg,
	 * and "wbmp" becomes "WBMP", contains "BMP" and maps to Bmp. A name matching nothing gives
	 * null, and a null name throws NullPointerException at toUpperCase.
	 */
	private static ImageOption.Format getImageFormat(String formatName) {
		String fmt = formatName.toUpperCase();
		if(fmt.indexOf("JPG") >= 0) return ImageOption.Format.Jpg;
		else if(fmt.indexOf("JPEG") >= 0) return ImageOption.Format.Jpg;
		else if(fmt.indexOf("GIF") >= 0) return ImageOption.Format.Gif;
		else if(fmt.indexOf("PNG") >= 0) return ImageOption.Format.Png;
		else if(fmt.indexOf("BMP") >= 0) return ImageOption.Format.Bmp;
		else return null;
	}
	
	public static boolean isImage(String filePath) throws IOException {
		File file = new File(filePath);
		return isImage(file);
	}
	
	/**
	 * The answer depends on the file content, via the ImageIO reader lookup, and not on the file
	 * extension.
	 */
	public static boolean isImage(File file) throws IOException {
		String name = getImageFormatName(file);
		if(name != null) return true;
		else return false;
	}
	
	public static boolean isImage(FileItem item) throws IOException {
		if(item.isEligibleFile()) {
			return isImage(item.getTempFile());
		}
		else {
			return false;
		}
	}
	
	
	/**
	 * Package-private, so outside code builds instances through getInstance; metadata always
	 * starts null.
	 */
	ImageTool(BufferedImage image, File imageFile, ImageOption.Format format) {
		
		setImage(image);
		setImageFile(imageFile);
		setFormat(format);
		setMetadata(null);
		
	}
	
	public ImageOption.Format getFormat() {
		return format;
	}
	public void setFormat(ImageOption.Format format) {
		this.format = format;
	}
	
	public BufferedImage getImage() {
		return image;
	}
	public void setImage(BufferedImage image) {
		this.image = image;
	}
	
	public File getImageFile() {
		return imageFile;
	}
	public void setImageFile(File imageFile) {
		this.imageFile = imageFile;
	}
	
	public int getWidth() {
		return image.getWidth();
	}
	
	public int getHeight() {
		return image.getHeight();
	}
	
	/**
	 * Stretch scaling to exactly width by height; black is passed as the background colour, while
	 * the uniform variants pass null unless given a colour.
	 */
	public ImageTool resize(int width, int height, Object hint, boolean highQuality) {
		BufferedImage nImage = ImageProcessor.resize(image, width, height, ImageOption.Scaling.Stretch, ImageOption.Position.LeftTop, Color.BLACK, hint, highQuality);
		return new ImageTool(nImage, null, getFormat());
	}
	
	/**
	 * The ratios scale the current size and truncate toward zero: a 640x480 image with 0.5f and
	 * 0.333f asks for 320 by (int)159.84 = 159.
	 */
	public ImageTool resize(float widthRatio, float heightRatio, Object hint, boolean highQuality) {
		int nw = (int) (getWidth() * widthRatio), nh = (int) (getHeight() * heightRatio);
		return resize(nw, nh, hint, highQuality);
	}
	
	/**
	 * Uniform scaling with the position fixed at LeftTop and no background colour.
	 */
	public ImageTool resizeUniform(int width, int height, Object hint, boolean highQuality) {
		BufferedImage nImage = ImageProcessor.resize(image, width, height, ImageOption.Scaling.Uniform, ImageOption.Position.LeftTop, null, hint, highQuality);
		return new ImageTool(nImage, null, getFormat());
	}
	
	public ImageTool resizeUniform(float widthRatio, float heightRatio, Object hint, boolean highQuality) {
		int nw = (int) (getWidth() * widthRatio), nh = (int) (getHeight() * heightRatio);
		return resizeUniform(nw, nh, hint, highQuality);
	}
	
	/**
	 * The caller picks where the scaled image sits; the background is null here, and the overload
	 * below passes a chosen colour instead.
	 */
	public ImageTool resizeUniformToFit(int width, int height, ImageOption.Position position, Object hint, boolean highQuality) {
		BufferedImage nImage = ImageProcessor.resize(image, width, height, ImageOption.Scaling.UniformToFit, position, null, hint, highQuality);
		return new ImageTool(nImage, null, getFormat());
	}
	
	public ImageTool resizeUniformToFit(float widthRatio, float heightRatio, ImageOption.Position position, Object hint, boolean highQuality) {
		int nw = (int) (getWidth() * widthRatio), nh = (int) (getHeight() * heightRatio);
		return resizeUniformToFit(nw, nh, position, hint, highQuality);
	}
	
	public ImageTool resizeUniformToFit(int width, int height, ImageOption.Position position, Color bgColor, Object hint, boolean highQuality) {
		BufferedImage nImage = ImageProcessor.resize(image, width, height, ImageOption.Scaling.UniformToFit, position, bgColor, hint, highQuality);
		return new ImageTool(nImage, null, getFormat());
	}
	
	public ImageTool resizeUniformToFit(float widthRatio, float heightRatio, ImageOption.Position position, Color bgColor, Object hint, boolean highQuality) {
		int nw = (int) (getWidth() * widthRatio), nh = (int) (getHeight() * heightRatio);
		return resizeUniformToFit(nw, nh, position, bgColor, hint, highQuality);
	}
	
	/**
	 * Unlike UniformToFit, this mode has no overload that takes a background colour.
	 */
	public ImageTool resizeUniformToFill(int width, int height, ImageOption.Position position, Object hint, boolean highQuality) {
		BufferedImage nImage = ImageProcessor.resize(image, width, height, ImageOption.Scaling.UniformToFill, position, null, hint, highQuality);
		return new ImageTool(nImage, null, getFormat());
	}
	
	public ImageTool resizeUniformToFill(float widthRatio, float heightRatio, ImageOption.Position position, Object hint, boolean highQuality) {
		int nw = (int) (getWidth() * widthRatio), nh = (int) (getHeight() * heightRatio);
		return resizeUniformToFill(nw, nh, position, hint, highQuality);
	}
	
	public ImageTool rotate(double degree, Color bgColor, Object hint) {
		
		BufferedImage nImage = ImageProcessor.rotate(image, degree, bgColor, hint);
		return new ImageTool(nImage, null, getFormat());
		
	}
	
	/**
	 * Orientation is read from the metadata of the image file via getMetadata. Value 3 rotates by
	 * -180, 6 by 90 and 8 by -90; any other value, or a missing entry, means no rotation. In those
	 * cases the returned tool shares the same BufferedImage object, so drawing on one shows in the
	 * other.
	 */
	public ImageTool rotateAuto(Object hint) throws IOException {
		
		ImageMetadata targetMeta = getMetadata();
		IFDEntry entry = targetMeta.findEntry(ImageMetadata.Tag.Orientation);
		
		if(entry == null) {
			return new ImageTool(getImage(), null, getFormat());
		}
		else {
			int orientationVal = entry.getDataInt();
			
			double degree = 0D;
			
			if(orientationVal == 3) degree = -180D;
			else if(orientationVal == 6) degree = 90D;
			else if(orientationVal == 8) degree = -90D;
			else degree = 0D;
				
			if(degree != 0D) {
				BufferedImage nImage = ImageProcessor.rotate(image, degree, null, hint);
				return new ImageTool(nImage, null, getFormat());
			}
			else {
				return new ImageTool(getImage(), null, getFormat());
			}
		}
		
	}
	
	public ImageTool rotate90CW(Object hint) {
		
		BufferedImage nImage = ImageProcessor.rotate(image, 90D, null, hint);
		return new ImageTool(nImage, null, getFormat());
		
	}
	
	public ImageTool rotate90CCW(Object hint) {
		
		BufferedImage nImage = ImageProcessor.rotate(image, -90D, null, hint);
		return new ImageTool(nImage, null, getFormat());
		
	}
	
	/**
	 * rotate180CW and rotate180CCW differ only in the sign of the angle passed, +180 or -180.
	 */
	public ImageTool rotate180CW(Object hint) {
		
		BufferedImage nImage = ImageProcessor.rotate(image, 180D, null, hint);
		return new ImageTool(nImage, null, getFormat());
		
	}
	
	public ImageTool rotate180CCW(Object hint) {
		
		BufferedImage nImage = ImageProcessor.rotate(image, -180D, null, hint);
		return new ImageTool(nImage, null, getFormat());
		
	}
	
	/**
	 * flipX and flipY below are this call with the axis fixed.
	 */
	public ImageTool flip(ImageOption.Axis axis, Object hint) {
		
		BufferedImage nImage = ImageProcessor.flip(image, axis, hint);
		return new ImageTool(nImage, null, getFormat());
		
	}
	
	public ImageTool flipX(Object hint) {
		
		BufferedImage nImage = ImageProcessor.flip(image, ImageOption.Axis.X, hint);
		return new ImageTool(nImage, null, getFormat());
		
	}
	
	public ImageTool flipY(Object hint) {
		
		BufferedImage nImage = ImageProcessor.flip(image, ImageOption.Axis.Y, hint);
		return new ImageTool(nImage, null, getFormat());
		
	}
	
	public ImageTool crop(int x, int y, int width, int height) {
		
		BufferedImage nImage = ImageProcessor.crop(image, x, y, width, height);
		return new ImageTool(nImage, null, getFormat());
		
	}
	
	public ImageTool overlay(BufferedImage over, int x, int y, float alpha) {
		BufferedImage nImage = ImageProcessor.overlay(image, over, x, y, alpha);
		return new ImageTool(nImage, null, getFormat());
	}
	
	/**
	 * getTargetPosition turns the position into a top-left point from the overlay size and this
	 * image's size, and that point is passed to the coordinate overlay.
	 */
	public ImageTool overlay(BufferedImage over, ImageOption.Position position, float alpha) {
		Point pos = ImageProcessor.getTargetPosition(position, over.getWidth(), over.getHeight(), getWidth(), getHeight());
		BufferedImage nImage = ImageProcessor.overlay(image, over, pos.x, pos.y, alpha);
		return new ImageTool(nImage, null, getFormat());
	}
	
	public ImageTool overlay(String text, int x, int y, float alpha, Font font, Color fontColor) {
		BufferedImage nImage = ImageProcessor.overlay(image, text, x, y, alpha, font, fontColor);
		return new ImageTool(nImage, null, getFormat());
	}
	
	/**
	 * A directory target is rejected before anything is written. Missing parent directories and an
	 * empty target file are created first, and the results of mkdirs and createNewFile are not
	 * checked. Jpg goes through an explicit JPEG writer so that quality can be set; other formats
	 * use ImageIO.write with the enum name upper-cased.
	 */
	public void save(File target, ImageOption.Format format) throws IOException {
		
		if(target.isDirectory()) {
			throw new IllegalArgumentException(String.format(Locale.ENGLISH, "[DEXTNJ] Image path[%1$s] to save is not a file, but a directory.", target.getCanonicalPath()));
		}
		if(!target.exists()) {
			//Create parent directory if not exists.
			File parent = target.getParentFile();
			if(parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			//Create a file
			target.createNewFile();
		}
		
		// JPEG and BMP have no alpha channel: an image with one is drawn on white first
		BufferedImage output = this.image;
		// The RGB copy has no alpha, so transparent pixels come out white; for example, a PNG with
		// an alpha channel saved as Jpg is flattened this way, while Png and Gif keep the original
		// image.
		if((format == ImageOption.Format.Jpg || format == ImageOption.Format.Bmp) && output.getColorModel().hasAlpha()) {
			output = new BufferedImage(this.image.getWidth(), this.image.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics2D g2d = output.createGraphics();
			g2d.drawImage(this.image, 0, 0, Color.WHITE, null);
			g2d.dispose();
		}
		
		if(format == ImageOption.Format.Jpg) {
			ImageWriter wr = ImageIO.getImageWritersByFormatName("JPEG").next();
			ImageWriteParam param = wr.getDefaultWriteParam();
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			// 1.0 is the highest quality setting, the least lossy compression.
			param.setCompressionQuality(1.0f);
			
			ImageOutputStream ios = null;
			try {
				ios = ImageIO.createImageOutputStream(target);
				wr.setOutput(ios);
				wr.write(null, new IIOImage(output, null, null), param);
			}
			finally {
				wr.dispose();
				if(ios != null) ios.close();
			}
		}
		else {
			// ImageIO.write returns false when no writer exists for the format name, which is
			// turned into a RuntimeException.
			if(!ImageIO.write(output, format.toString().toUpperCase(), target)) {
				throw new RuntimeException(String.format(Locale.ENGLISH, "[DEXTNJ] '%1$s' type is not a proper format to save images.", format));
			}
		}
		
		// Reached only after a successful write; the cached metadata is left unchanged.
		setImageFile(target);
		setFormat(format);
		
	}
	
	public void saveToJpeg(File target) throws IOException {
		save(target, ImageOption.Format.Jpg);
	}
	
	public void saveToPng(File target) throws IOException {
		save(target, ImageOption.Format.Png);
	}
	
	public void saveToGif(File target) throws IOException {
		save(target, ImageOption.Format.Gif);
	}
	
	public void saveToBmp(File target) throws IOException {
		save(target, ImageOption.Format.Bmp);
	}
	
	/**
	 * Parsed from getImageFile on first call and cached; if parsing gives null, the next call
	 * parses again. Instances made by transforms have no file.
	 */
	public ImageMetadata getMetadata() throws IOException {
		if(metadata == null) {
			setMetadata(ImageMetadata.parseMetadata(getImageFile()));
		}
		return metadata;
	}
	
	public void setMetadata(ImageMetadata metadata) {
		this.metadata = metadata;
	}
	
	
}
