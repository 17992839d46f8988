/*
 * Static AWT helpers that resize, rotate, flip, crop and overlay a BufferedImage, each returning a
 * result image. resize works out a scaled size from the Scaling mode and uses getTargetPosition to
 * place it inside the requested frame. It then hands the work to drawScaledImageToFrame, which can
 * scale in repeated halving or doubling steps before the final draw. Each method that builds a new
 * image maps TYPE_CUSTOM to TYPE_INT_ARGB, because the BufferedImage constructor rejects
 * TYPE_CUSTOM.
 */
package brarerix.dextuploadnj.media;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import brarerix.dextuploadnj.media.ImageOption.Axis;
import brarerix.dextuploadnj.media.ImageOption.Position;
import brarerix.dextuploadnj.media.ImageOption.Scaling;

class ImageProcessor {
	/**
	 * Gives the top-left offset that places an sw by sh box inside a tw by th frame. The offset is
	 * negative when the box is larger than the frame, which crops the box when it is drawn.
	 */
	public static Point getTargetPosition(Position position, int sw, int sh,
			int tw, int th) {		
		Point pos = new Point();
		
		// When the sizes are equal, the result is the origin for every position.
		if (sw == tw && sh == th) {
			pos.setLocation(0, 0);
			return pos;
		}
		
		switch (position) {
		case LeftTop:
			pos.setLocation(0, 0);
			break;
		case LeftMiddle:
			// Middle positions use integer division: sh 300 in th 400 gives y 50, and sh 533 in th
			// 400 gives -133 / 2 = -66.
			pos.setLocation(0, (th - sh) / 2);
			break;
		case LeftBottom:
			pos.setLocation(0, th - sh);
			break;
		case RightTop:
			pos.setLocation(tw - sw, 0);
			break;
		case RightMiddle:
			pos.setLocation(tw - sw, (th - sh) / 2);
			break;
		case RightBottom:
			pos.setLocation(tw - sw, th - sh);
			break;
		case CenterTop:
			pos.setLocation((tw - sw) / 2, 0);
			break;
		case CenterMiddle:
			pos.setLocation((tw - sw) / 2, (th - sh) / 2);
			break;
		case CenterBottom:
			pos.setLocation((tw - sw) / 2, th - sh);
			break;
		}
		
		return pos;
	}
	
	/**
	 * Scales the source to resizeWidth by resizeHeight and draws it at (x, y) on a width by height
	 * canvas. In high-quality mode each axis moves toward the target by halving (shrinking) or
	 * doubling (growing) per pass, redrawing every intermediate image. For example, a width of
	 * 1000 scaled to 300 goes 1000, then 500, then 300, because 250 is clamped back up to 300.
	 */
	private static BufferedImage drawScaledImageToFrame(BufferedImage source, 
			int resizeWidth, int resizeHeight, 
			int x, int y, int width, int height, Color background,
			Object resamplingMode, boolean highQuality) {
		BufferedImage dest = null;
		Graphics2D g2d = null;		
		int type = (source.getType() == BufferedImage.TYPE_CUSTOM) ? BufferedImage.TYPE_INT_ARGB : source.getType();
		int sWidth = source.getWidth();
		int sHeight = source.getHeight();
		// The scaling direction is fixed once from the original size, so each axis only ever
		// shrinks or only ever grows.
		boolean hasWidthDownScale = (sWidth >= resizeWidth);
		boolean hasHeightDownScale = (sHeight >= resizeHeight);
		int scaleWidth = 0;
		int scaleHeight = 0;
		
		// An image that needs no scaling and no framing is returned as the same object, not a
		// copy.
		if (sWidth == resizeWidth && sHeight == resizeHeight && width == resizeWidth && height == resizeHeight) {
			return source;
		}
		
		// Without high quality, the scale already equals the target, so the loop makes a single
		// pass that draws straight into the frame.
		scaleWidth = (highQuality) ? sWidth : resizeWidth;
		scaleHeight = (highQuality) ? sHeight : resizeHeight;

		do {
			if (highQuality && scaleWidth != resizeWidth) {
				if (hasWidthDownScale && scaleWidth > resizeWidth) {
					scaleWidth >>= 1;

					if (scaleWidth < resizeWidth) {
						scaleWidth = resizeWidth;
					}
				} else if (!hasWidthDownScale && scaleWidth < resizeWidth) {
					scaleWidth <<= 1;

					if (scaleWidth > resizeWidth) {
						scaleWidth = resizeWidth;
					}
				}
			}

			if (highQuality && scaleHeight != resizeHeight) {
				if (hasHeightDownScale && scaleHeight > resizeHeight) {
					scaleHeight >>= 1;

					if (scaleHeight < resizeHeight) {
						scaleHeight = resizeHeight;
					}
				} else if (!hasHeightDownScale && scaleHeight < resizeHeight) {
					scaleHeight <<= 1;

					if (scaleHeight > resizeHeight) {
						scaleHeight = resizeHeight;
					}
				}
			}

			// last step: draw into the target frame
			if (scaleWidth == resizeWidth && scaleHeight == resizeHeight) {
				dest = new BufferedImage(width, height, type);
				g2d = dest.createGraphics();
				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						resamplingMode);

				if (background != null) {
					g2d.setColor(background);
					g2d.fillRect(0, 0, width, height);
				}

				// Only the final pass fills the background and places the image at its offset;
				// earlier passes are bare resizes.
				g2d.drawImage(source, x, y, x + scaleWidth, y + scaleHeight, 0,
						0, source.getWidth(), source.getHeight(), null);
				g2d.dispose();
			} else {
				dest = new BufferedImage(scaleWidth, scaleHeight, type);
				g2d = dest.createGraphics();
				g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
						resamplingMode);
				g2d.drawImage(source, 0, 0, scaleWidth, scaleHeight, null);
				g2d.dispose();
			}

			// Each pass resamples the previous pass's output.
			source = dest;
		} while (scaleWidth != resizeWidth || scaleHeight != resizeHeight);
	
	return dest;
	}
  
	/**
	 * Rejects a width or height below 1 before any ratio is computed. Each axis ratio is source
	 * size over target size. Uniform and UniformToFit use the larger ratio so the whole image
	 * fits, and UniformToFill uses the smaller ratio so the frame is covered.
	 */
	public static BufferedImage resize(BufferedImage source,
			int newWidth, int newHeight,
			Scaling arType, Position position,
			Color bgroundColor, Object resamplingMode, boolean highQuality) {		
		if ((newWidth < 1 || newHeight <  1)) {
			throw new IllegalArgumentException("[DEXTNJ] Width and height length can not be less than 1.");
		}
		
		BufferedImage dest = null;
		int sWidth = source.getWidth();
		int sHeight = source.getHeight();
		double scaleXRatio = sWidth / (double) newWidth;
		double scaleYRatio = sHeight / (double) newHeight;
		double scaleRatio = 0;
		int scaleWidth = 0;
		int scaleHeight = 0;
		Point pos = null;
		
		switch (arType) {
		case Stretch:
			dest = drawScaledImageToFrame(source, newWidth, newHeight,
					0, 0, newWidth, newHeight, bgroundColor, resamplingMode, highQuality);
			break;
		case Uniform:
			// Uniform never enlarges: an image already within bounds is returned unchanged.
			if(sWidth <= newWidth && sHeight <= newHeight) {
				return source;
			}
			
			// For 800x600 into 400x400 the ratios are 2.0 and 1.5; taking 2.0 gives 400x300, with
			// no frame padding.
			scaleRatio = (scaleXRatio >= scaleYRatio) ? scaleXRatio : scaleYRatio;
			// The ratio is 0 only for a zero-sized source, in which case the target size is used
			// directly.
			scaleWidth = (scaleRatio == 0) ? newWidth : (int) (sWidth / scaleRatio);
			scaleHeight = (scaleRatio == 0) ? newHeight : (int) (sHeight / scaleRatio);
			// A truncated size of 0 is raised to 1 so that the BufferedImage constructor accepts
			// it.
			scaleWidth = (scaleWidth == 0) ? 1 : scaleWidth;
			scaleHeight = (scaleHeight == 0) ? 1 : scaleHeight;
			// A scaled size within one pixel of the target is snapped to the target, absorbing
			// truncation error.
			scaleWidth = (Math.abs(scaleWidth - newWidth) == 1) ? newWidth : scaleWidth;
			scaleHeight = (Math.abs(scaleHeight - newHeight) == 1) ? newHeight : scaleHeight;
			dest = drawScaledImageToFrame(source, scaleWidth, scaleHeight,
					0, 0, scaleWidth, scaleHeight, bgroundColor, resamplingMode, highQuality);
			break;
		case UniformToFit:
			scaleRatio = (scaleXRatio >= scaleYRatio) ? scaleXRatio : scaleYRatio;
			scaleWidth = (scaleRatio == 0) ? newWidth : (int) (sWidth / scaleRatio);
			scaleHeight = (scaleRatio == 0) ? newHeight : (int) (sHeight / scaleRatio);
			scaleWidth = (scaleWidth == 0) ? 1 : scaleWidth;
			scaleHeight = (scaleHeight == 0) ? 1 : scaleHeight;
			scaleWidth = (Math.abs(scaleWidth - newWidth) == 1) ? newWidth : scaleWidth;
			scaleHeight = (Math.abs(scaleHeight - newHeight) == 1) ? newHeight : scaleHeight;
			// The 400x300 result is placed in the 400x400 frame; CenterMiddle puts it at (0, 50),
			// and the uncovered area gets the background colour if one is given.
			pos = getTargetPosition(position, scaleWidth, scaleHeight, newWidth, newHeight);
			dest = drawScaledImageToFrame(source, scaleWidth, scaleHeight,
					pos.x, pos.y, newWidth, newHeight, bgroundColor, resamplingMode, highQuality);
			break;
		case UniformToFill:
			// For 800x600 into 400x400 the ratio 1.5 gives 533x400; at CenterMiddle it is drawn at
			// x -66, and the overflow is cut off by the frame.
			scaleRatio = (scaleXRatio >= scaleYRatio) ? scaleYRatio : scaleXRatio;
			scaleWidth = (scaleRatio == 0) ? newWidth : (int) (sWidth / scaleRatio);
			scaleHeight = (scaleRatio == 0) ? newHeight : (int) (sHeight / scaleRatio);
			scaleWidth = (scaleWidth == 0) ? 1 : scaleWidth;
			scaleHeight = (scaleHeight == 0) ? 1 : scaleHeight;
			scaleWidth = (Math.abs(scaleWidth - newWidth) == 1) ? newWidth : scaleWidth;
			scaleHeight = (Math.abs(scaleHeight - newHeight) == 1) ? newHeight : scaleHeight;
			pos = getTargetPosition(position, scaleWidth, scaleHeight, newWidth, newHeight);
			dest = drawScaledImageToFrame(source, scaleWidth, scaleHeight,
					pos.x, pos.y, newWidth, newHeight, bgroundColor, resamplingMode, highQuality);
			break;
		}
		
		return dest;
	}

	/**
	 * Any multiple of 360 degrees, including 0, returns the source object itself.
	 */
	public static BufferedImage rotate(BufferedImage source, 
			double degree, Color bgroundColor, Object resamplingMode) {
		if ((degree % 360) == 0) {
			return source;
		}
		
		int type = (source.getType() == BufferedImage.TYPE_CUSTOM) ? BufferedImage.TYPE_INT_ARGB : source.getType();
		int width = source.getWidth();
		int height = source.getHeight();
		int centerX = 0;
		int centerY = 0;
		int newWidth = width;
		int newHeight = height;
		// The four corners of the source are rotated about the origin to find the bounding box of
		// the result.
		int[] edges = { 0, 0, width, 0, width, height, 0, height };
		int maxX = centerX;
		int minX = centerX;
		int maxY = centerY;
		int minY = centerY;		
		double theta = Math.toRadians(degree);
		int x = 0;
		int y = 0;
		BufferedImage dest = null;
		Graphics2D g2d = null;
		
		// At 90 degrees the corners (0,0), (w,0), (w,h) and (0,h) map to (0,0), (0,w), (-h,w) and
		// (-h,0). That gives minX -h and maxY w, so the output is h wide and w tall.
		for (int i = 0; i < edges.length; i += 2) {
			x = (int) Math.round(edges[i] * Math.cos(theta) - edges[i + 1]	* Math.sin(theta));
			y = (int) Math.round(edges[i] * Math.sin(theta) + edges[i + 1]	* Math.cos(theta));

			if (x < minX) {
				minX = x;
			}

			if (x > maxX) {
				maxX = x;
			}

			if (y < minY) {
				minY = y;
			}

			if (y > maxY) {
				maxY = y;
			}
		}

		newWidth = maxX - minX;
		newHeight = maxY - minY;
		dest = new BufferedImage(newWidth, newHeight, type);
		g2d = dest.createGraphics();
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, resamplingMode);

		if (bgroundColor != null) {
			g2d.setColor(bgroundColor);
			g2d.fillRect(0, 0, newWidth, newHeight);
		}
		
		// The pivot becomes (-minX, -minY), which is where the source origin lands, so the rotated
		// corners stay inside the new bounds.
		centerX -= minX;
		centerY -= minY;

		AffineTransform transform = new AffineTransform();
		transform.rotate(theta, centerX, centerY);
		g2d.setTransform(transform);
		g2d.drawImage(source, -minX, -minY, null);
		g2d.dispose();
		
		return dest;
	}
    
	public static BufferedImage flip(BufferedImage source,
			Axis direction, Object resamplingMode) {
		int type = (source.getType() == BufferedImage.TYPE_CUSTOM) ? BufferedImage.TYPE_INT_ARGB: source.getType();
		int width = source.getWidth();
		int height = source.getHeight();
		BufferedImage dest = new BufferedImage(width, height, type);
		Graphics2D g2d = dest.createGraphics();

		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, resamplingMode);

		// For Axis.Y the transform maps x to width - x, a horizontal mirror; Axis.X mirrors
		// vertically in the same way with the height.
		int scaleX = (direction == ImageOption.Axis.Y) ? -1	: 1;
		int scaleY = (direction == ImageOption.Axis.X) ? -1 : 1;
		int moveX = (direction == ImageOption.Axis.Y) ? -width : 0;
		int moveY = (direction == ImageOption.Axis.X) ? -height : 0;
		
		AffineTransform transform = AffineTransform.getScaleInstance(scaleX, scaleY);
		transform.translate(moveX, moveY);
		g2d.setTransform(transform);
		g2d.drawImage(source, 0, 0, null);
		g2d.dispose();
		
		return dest;
	}
    
	/**
	 * getSubimage shares its pixel data with the source, so later edits to either image show in
	 * the other, and a region outside the source throws.
	 */
	public static BufferedImage crop(BufferedImage source, int x, int y, int width, int height) {		
		return source.getSubimage(x, y, width, height);
	}
    
	/**
	 * Copies the destination onto a new image of the same size and type, then blends the source
	 * over it at (x, y) with the given opacity. The destination image itself is left untouched.
	 */
	public static BufferedImage overlay(BufferedImage destination, BufferedImage source,
			int x, int y, float alpha) {
    	if (alpha < 0.0f || alpha > 1.0f) {
			throw new IllegalArgumentException("[DEXTNJ] Transparency(alpha) value must be between 0.0 ~ 1.0.");
    	}
    	
		int type = (destination.getType() == BufferedImage.TYPE_CUSTOM)	? BufferedImage.TYPE_INT_ARGB 
				: destination.getType();
		int width = destination.getWidth();
		int height = destination.getHeight();
		BufferedImage dest = new BufferedImage(width, height, type);
		Graphics2D g2d = dest.createGraphics();

		g2d.drawImage(destination, 0, 0, null);

		AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha);
		g2d.setComposite(ac);
		g2d.drawImage(source, x, y, null);
		g2d.dispose();
		
		return dest;
	}
    
	/**
	 * Same as the image overlay, but draws text in the given font and colour; y is the text
	 * baseline, not its top edge.
	 */
	public static BufferedImage overlay(BufferedImage destination, String content,
			int x, int y, float alpha, Font font, Color color) {
    	if (alpha < 0.0f || alpha > 1.0f) {
			throw new IllegalArgumentException("[DEXTNJ] Transparency(alpha) value must be between 0.0 ~ 1.0.");
    	}
    	
		int type = (destination.getType() == BufferedImage.TYPE_CUSTOM)	? BufferedImage.TYPE_INT_ARGB 
				: destination.getType();
		int width = destination.getWidth();
		int height = destination.getHeight();
		BufferedImage dest = new BufferedImage(width, height, type);
		Graphics2D g2d = dest.createGraphics();

		g2d.drawImage(destination, 0, 0, null);
		g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

		g2d.setColor(color);
		g2d.setFont(font);
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
		g2d.drawString(content, x, y);
		g2d.dispose();
		
		return dest;
	}
}
