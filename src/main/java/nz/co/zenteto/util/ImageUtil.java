/*
 * Corrects photo orientation from EXIF metadata and shrinks bitmaps to fit a bounding box.
 * rotateBitmap reads the orientation tag from the image file at the given path and applies a
 * matching Matrix to the already-decoded bitmap. resizeBitmap fits a bitmap inside a width and
 * height using getScaledDimension, which keeps the aspect ratio, and recycles the input whenever a
 * new bitmap is produced.
 */
package nz.co.zenteto.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class ImageUtil {

	/**
	 * Returns the input unchanged for normal, undefined or unrecognised orientations. For the
	 * other tags it returns a new bitmap and does not recycle the input. It returns null if the
	 * file's EXIF can't be read or the transformed copy runs out of memory.
	 */
	public static Bitmap rotateBitmap(String path, Bitmap bitmap){
		try {
			ExifInterface ei = new ExifInterface(path);
			int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

			Matrix matrix = new Matrix();
			switch (orientation) {
				case ExifInterface.ORIENTATION_NORMAL:
					return bitmap;
				case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
					// Scaling x by -1 mirrors the image left to right.
					matrix.setScale(-1, 1);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					matrix.setRotate(180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					matrix.setRotate(90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					// A turn of -90 degrees is the same as 270.
					matrix.setRotate(-90);
					break;
				case ExifInterface.ORIENTATION_FLIP_VERTICAL:
					// Rotating 180 degrees and then mirroring left to right amounts to a
					// top-to-bottom flip.
					matrix.setRotate(180);
					matrix.postScale(-1, 1);
					break;
				case ExifInterface.ORIENTATION_TRANSPOSE:
					// Transpose and transverse are each a quarter turn followed by a left-to-right
					// mirror.
					matrix.setRotate(90);
					matrix.postScale(-1, 1);
					break;
				case ExifInterface.ORIENTATION_TRANSVERSE:
					matrix.setRotate(-90);
					matrix.postScale(-1, 1);
					break;
				default:
					return bitmap;
			}
			try {
				Bitmap bmRotated = new WeakReference<>(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true)).get();

				return bmRotated;
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
				return null;
			}
		}
		catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Callers must use the returned bitmap and drop their reference to thumb, which is recycled
	 * whenever a different bitmap comes back.
	 */
	public static Bitmap resizeBitmap(Bitmap thumb, int width, int height) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		Dimension originalDimension = new Dimension(thumb.getWidth(), thumb.getHeight());
		Dimension maxWidthHeight = new Dimension(width, height);
		Dimension scaledDimension = getScaledDimension(originalDimension, maxWidthHeight);

		Bitmap resizedBitmap = Bitmap.createScaledBitmap(thumb, scaledDimension.getWidth(), scaledDimension.getHeight(), true);

		// createScaledBitmap can return the same object when the size doesn't change; recycling it
		// then would hand the caller a recycled result.
		if(thumb != resizedBitmap){
			thumb.recycle();
		}

		resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 70, bytes);
		return resizedBitmap;
	}

	/**
	 * Constrains a given size of source image to max width and height.
	 * Method maintains aspect ratio.
	 *
	 * @param source The width and height of image
	 * @param max desired width and height
	 *
	 * @return A scaled version of source where width & height
	 * are equal to or less than max
	 */
	private static Dimension getScaledDimension(Dimension source, Dimension max) {
		int originalWidth = source.getWidth();
		int originalHeight = source.getHeight();
		int constrainedWidth = max.getWidth();
		int constrainedHeight = max.getHeight();

		int newWidth = originalWidth;
		int newHeight = originalHeight;

		// Width is fitted first; the height is then checked against the already scaled value and,
		// if too tall, recomputed from the original ratio. Example: 4000x3000 into 1000x1000 gives
		// 1000x750, while 1000x2000 into 800x800 first gives 800x1600 and then 400x800. Integer
		// division truncates, and images already inside the box are never enlarged.
		if(originalWidth > constrainedWidth){
			newWidth = constrainedWidth;
			newHeight = constrainedWidth * originalHeight / originalWidth;
		}

		if(newHeight > constrainedHeight){
			newHeight = constrainedHeight;
			newWidth = originalWidth * constrainedHeight / originalHeight;
		}

		return new Dimension(newWidth, newHeight);
	}

	/**
	 * A mutable width-and-height pair, used here only for getScaledDimension's inputs and output.
	 */
	private static class Dimension {
		private int width, height;

		public Dimension(int width, int height){
			this.width = width;
			this.height = height;
		}
		public int getWidth() {
			return width;
		}
		public void setWidth(int width) {
			this.width = width;
		}
		public int getHeight() {
			return height;
		}
		public void setHeight(int height) {
			this.height = height;
		}
	}
}
