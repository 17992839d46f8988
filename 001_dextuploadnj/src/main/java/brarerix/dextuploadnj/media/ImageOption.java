package brarerix.dextuploadnj.media;

/**
 * the class to have options to process a image file.
 *
 */
public class ImageOption {

	/**
	 * enum for image scaling type
	 */
	public enum Scaling  {
		/**
		 * to stretch an image to fill result image size.
		 * it might change the aspect ratio of an input image.
		 */
		Stretch,                                               
		
		/**
		 * to resize an image with maintaining the aspect ratio of an input image.
		 * thus, result image size might smaller than desired size.
		 */
		Uniform,                                               
		
		/**
		 * to resize an image with maintaining the aspect ratio of an input image.
		 * thus, result image size might smaller than desired size.
		 * if result image size is smaller than desired size, empty space will be added to result image size.
		 */
		UniformToFit,                                          
		
		/**
		 * to resize an image with maintaining the aspect ratio of an input image.
		 * thus, result image size might bigger than desired size.
		 * if result image size is bigger than desired size, it will be cropped to desired size. 
		 */
		UniformToFill                                          
	};
	
	/**
	 * enum for image resource type
	 */
	public enum Format {
		/**
		 * Image resource types; no shown code reads these.
		 */
		Jpg, Gif, Png, Bmp
	};
	
	/**
	 * enum for image position
	 */
	public enum Position {
		/**
		 * First word is the horizontal placement, second the vertical; getTargetPosition turns
		 * these into a frame offset.
		 */
		LeftTop, LeftMiddle, LeftBottom,
		RightTop, RightMiddle, RightBottom,
		CenterTop, CenterMiddle, CenterBottom
	};
	
	/**
	 * enum for direction to flip an image
	 */
	public enum Axis {
		/**
		 * X flips top to bottom (mirrors over the X axis), Y flips left to right.
		 */
		X, Y
	};
}
