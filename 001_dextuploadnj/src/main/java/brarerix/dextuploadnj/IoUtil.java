package brarerix.dextuploadnj;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;

import javax.imageio.stream.ImageInputStream;

/**
 * The Util class of I/O related functions class
 * 
 */
public final class IoUtil {

	/**
	 * You can close the object that implements the Closable interface.
	 * 
	 * @param items A collection of objects that inherit Closeable.
	 */
	public static void closeIO(Closeable[] items) {
		// Every element gets a close attempt: null entries are skipped and any exception from
		// close is swallowed, so one failing item never stops the rest. The array itself must not
		// be null.
		for (Closeable i : items) {
			if (i != null)
				try {
					i.close();
				} catch (Exception ex) {
				}
		}
	}

	/**
	 * You can close the object that implements the Closable interface.
	 * 
	 * @param obj1 Object that inherit Closeable.
	 * @param obj2 Object that inherit Closeable.
	 * @param obj3 Object that inherit Closeable.
	 */
	public static void closeIO(Closeable obj1, Closeable obj2, Closeable obj3) {
		// Order matters to callers: the first argument is closed first, so outputs are passed
		// before the inputs they were fed from.
		closeIO(new Closeable[] { obj1, obj2, obj3 });
	}

	/**
	 * You can close the object that implements the Closable interface.
	 * 
	 * @param obj1 Object that inherit Closeable.
	 * @param obj2 Object that inherit Closeable.
	 */
	public static void closeIO(Closeable obj1, Closeable obj2) {
		closeIO(new Closeable[] { obj1, obj2 });
	}

	/**
	 * You can close the object that implements the Closable interface.
	 * 
	 * @param obj Object that inherit Closeable.
	 */
	public static void closeIO(Closeable obj) {
		closeIO(new Closeable[] { obj });
	}

	/**
	 * You can close the instance of ImageInputStream.
	 * 
	 * @param items The ImageInputStream object to be used for closing.
	 */
	public static void closeIO(ImageInputStream items) {
		if (items != null) {
			try {
				items.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Get only the extension from the path and file name.
	 * 
	 * @param path Location of the file and the file name.
	 * @return Only the extension is included.
	 */
	public static String getFileExtensionName(String path) {
		if (path == null)
			return null;
		if (path.isEmpty())
			return "";

		// The last dot anywhere in the string is used, directory part included, and the dot is
		// kept. Example: "a/b.tar.gz" gives ".gz", "name." gives "." and "noext" gives "". The
		// overload that takes a separator strips the directory first.
		int pos = path.lastIndexOf(".");
		if (pos < 0)
			return "";
		if (path.length() == pos + 1)
			return ".";

		return path.substring(pos, path.length());
	}

	/**
	 * Get only the extension from the path and file name.
	 * 
	 * @param path          Location of the file and the file name.
	 * @param pathSeparator Character string used as a separator in the file path.
	 * @return Only the extension is included.
	 */
	public static String getFileExtensionName(String path, char pathSeparator) {
		String filename = getFilename(path, pathSeparator);
		return getFileExtensionName(filename);
	}

	/**
	 * Extract only file names from entered paths.
	 * 
	 * @param path Location of the file and the file name.
	 * @return Only the file name is taken.
	 */
	public static String getFilename(String path) {
		if (path == null)
			return null;
		if (path.isEmpty())
			return "";

		String newPath = convertPathSeparator(path, '/');
		return getFilename(newPath, '/');
	}

	/**
	 * Extract only file names from entered paths.
	 * 
	 * @param path          Location of the file and the file name.
	 * @param pathSeparator Character string used as a separator in the file path.
	 * @return Only the file name is taken.
	 */
	public static String getFilename(String path, char pathSeparator) {
		if (path == null)
			return null;
		if (path.isEmpty())
			return "";

		// With no separator the whole path is the name. A trailing separator yields "". Example:
		// "a/b/c.txt" with '/' gives "c.txt".
		int pos = path.lastIndexOf(pathSeparator);
		if (pos < 0)
			return path;
		if (pos + 1 == path.length())
			return "";
		return path.substring(pos + 1, path.length());
	}

	/**
	 * Get a filename without extensions from an entered path.
	 * 
	 * @param path Location of the file and the file name.
	 * @return Only the file name is taken and the extension part is removed.
	 */
	public static String getFilenameWithoutExtension(String path) {
		if (path == null)
			return null;
		if (path.isEmpty())
			return "";

		// Cuts at the last dot, so "a.tar.gz" gives "a.tar". A name that starts with its only dot,
		// such as ".profile", gives "".
		int pos = path.lastIndexOf(".");
		if (pos < 0)
			return path;
		if (pos == 0)
			return "";

		return path.substring(0, pos);
	}

	/**
	 * Get a filename without extensions from an entered path.
	 * 
	 * @param path          Location of the file and the file name.
	 * @param pathSeparator Character string used as a separator in the file path.
	 * @return Only the file name is taken and the extension part is removed.
	 */
	public static String getFilenameWithoutExtension(String path, char pathSeparator) {
		String filename = getFilename(path, pathSeparator);
		return getFilenameWithoutExtension(filename);
	}

	/**
	 * Removes a slash or backslash from the left of the entered path.
	 * 
	 * @param path File path character string.
	 * @return A character string that removes a slash or backslash from the left of
	 *         the entered path.
	 */
	public static String removeLeftPathSeperator(String path) {
		if (path == null)
			return null;
		if (path.isEmpty())
			return "";

		// Strips any run of leading slashes and backslashes, mixed or not. Example: "\\/a/b" gives
		// "a/b". The result may be empty.
		while (!path.isEmpty() && ("/".equals(path.substring(0, 1)) || "\\".equals(path.substring(0, 1)))) {
			path = path.substring(1);
		}
		return path;
	}

	/**
	 * Combine the file system paths.
	 * 
	 * @param paths A string array of paths or file names to be combined.
	 * @return Paths that combined entered paths or file names.
	 */
	public static String combinePhyicalPathes(String... paths) {
		// A single element is returned as given, without canonicalisation.
		if (paths == null || paths.length == 0)
			return null;

		String path = "";
		for (int i = 0; i < paths.length; i++) {
			if (i == 0) {
				path = paths[i];
			} else {
				try {
					// Leading separators are removed so each segment is joined under the path
					// built so far. getCanonicalPath then resolves "." and "..". Example: "/a/b"
					// and "../c" give "/a/c".
					path = new File(path, IoUtil.removeLeftPathSeperator(paths[i])).getCanonicalPath();
				} catch (IOException e) {
					throw new DEXTUploadNJException("[DEXTNJ: I/O]", e);
				}
			}
		}
		return path;
	}

	/**
	 * Changes the path separator. \ => / , / => \
	 * 
	 * @param path          File path.
	 * @param pathSeparator New path separator.
	 * @return File path including new path separator.
	 */
	public static String convertPathSeparator(String path, char pathSeparator) {
		if (path == null)
			return null;
		if (path.isEmpty())
			return "";

		// Only '/' and '\\' are swapped. Any target other than '\\' replaces backslashes with that
		// character.
		if ('\\' == pathSeparator) {
			return path.replace('/', pathSeparator);
		} else {
			return path.replace('\\', pathSeparator);
		}
	}

	/**
	 * Get a unique file name.
	 * 
	 * @param parent   The local path object of the folder to put the file.
	 * @param filename The file name to put the file.
	 * @param newFile  If the file has been found in query, set whether to create a
	 *                 new file.
	 * @return A local path object that specifies a file that does not exist.
	 */
	public static File getUniqueFile(File parent, String filename, boolean newFile) {
		int count = 0;
		String tempfilename = getFilenameWithoutExtension(filename);
		String tempfileext = getFileExtensionName(filename);
		File newfile = new File(parent, filename);

		// Suffixes count up from 0. Example: if "report.txt" exists, "report(0).txt" is tried,
		// then "report(1).txt", and so on.
		while (newfile.exists()) {
			newfile = new File(parent, String.format("%1$s(%2$d)%3$s", tempfilename, count++, tempfileext));
		}

		// Only with newFile set is the chosen name created on disk. Otherwise the returned file is
		// just a name that was free when checked.
		if (newFile) {
			try {
				newfile.createNewFile();
			} catch (IOException e) {
				throw new DEXTUploadNJException("[DEXTNJ: I/O]", e);
			}
		}

		return newfile;
	}

	/**
	 * Delete the temporary file.
	 * 
	 * @param file The file path to be deleted.
	 * @return Whether it is successful.
	 */
	public static boolean tryToDeleteFile(File file) {
		int count = 0;
		boolean result = false;

		if (file == null)
			return result;

		// At most five attempts, each one counted by a failed delete or an exception. A null file
		// gives false. A missing file or a directory counts as success.
		while (count < 5) {
			try {
				if (file.exists()) {
					// a file that is not deleted is tried again
					if (file.isFile() && !file.delete()) {
						count++;
						continue;
					}
				}

				result = true;
				break;
			} catch (Exception e) {
				count++;
			}
		}
		return result;
	}

	/**
	 * File copy process.
	 * 
	 * @param source      Original file path.
	 * @param destination Path of the copied file.
	 */
	public static void copyStream(File source, File destination) {
		copyStream(source, destination, Definition.DEFAULT_STREAM_BUFFER_SIZE);
	}

	/**
	 * Copy process using Input/Output Stream.
	 * 
	 * @param source      Original file path.
	 * @param destination Path of the copied file.
	 * @param bufferSize  Size of buffer to use.
	 */
	public static void copyStream(File source, File destination, int bufferSize) {
		FileInputStream ins = null;
		FileOutputStream ous = null;

		try {
			ins = new FileInputStream(source);
			// false truncates an existing destination.
			ous = new FileOutputStream(destination, false);
			// bufferSize must be positive. A zero-length buffer makes read return 0 and nothing is
			// copied.
			byte[] bytes = new byte[bufferSize];
			int len = 0;

			while ((len = ins.read(bytes)) > 0) {
				ous.write(bytes, 0, len);
			}
		} catch (FileNotFoundException e) {
			throw new DEXTUploadNJException("[DEXTNJ: I/O]", e);
		} catch (IOException e) {
			throw new DEXTUploadNJException("[DEXTNJ: I/O]", e);
		} finally {
			closeIO(ous, ins);
		}
	}

	/**
	 * Channel<-Channel.
	 * 
	 * @param source      Original file path.
	 * @param destination Changed file path.
	 */
	public static void copyNioChannel(File source, File destination) {
		FileInputStream ins = null;
		FileOutputStream ous = null;
		FileChannel iChannel = null;
		FileChannel oChannel = null;

		try {
			ins = new FileInputStream(source);
			ous = new FileOutputStream(destination, false);
			iChannel = ins.getChannel();
			oChannel = ous.getChannel();

			long size = iChannel.size();
			// transferTo may move fewer bytes than asked
			long position = 0L;
			while (position < size) {
				long count = iChannel.transferTo(position, size - position, oChannel);
				// Stops when no bytes move, so a source that shrank after size() was read cannot
				// loop forever.
				if (0 >= count)
					break;
				position += count;
			}
		} catch (FileNotFoundException e) {
			throw new DEXTUploadNJException("[DEXTNJ: I/O]", e);
		} catch (IOException e) {
			throw new DEXTUploadNJException("[DEXTNJ: I/O]", e);
		} finally {
			closeIO(oChannel, iChannel);
			closeIO(ous, ins);
		}
	}

	/**
	 * Channel.read -> Channel.write.
	 * 
	 * @param source      Original file path.
	 * @param destination Changed file path.
	 * @param bufferSize  Size of buffer to use.
	 */
	public static void scatterGather(File source, File destination, int bufferSize) {
		FileInputStream ins = null;
		FileOutputStream ous = null;
		ScatteringByteChannel iChannel = null;
		GatheringByteChannel oChannel = null;

		try {
			ins = new FileInputStream(source);
			ous = new FileOutputStream(destination, false);
			iChannel = ins.getChannel();
			oChannel = ous.getChannel();

			// bufferSize must be positive. With a zero-capacity buffer, read returns 0 rather than
			// -1 and the loop never ends.
			ByteBuffer buffer = ByteBuffer.allocateDirect(bufferSize);

			while (iChannel.read(buffer) != -1) {
				// flip exposes the bytes just read for writing, and clear makes the buffer ready
				// for the next read.
				buffer.flip();
				oChannel.write(buffer);
				buffer.clear();
			}
		} catch (FileNotFoundException e) {
			throw new DEXTUploadNJException("[DEXTNJ: I/O]", e);
		} catch (IOException e) {
			throw new DEXTUploadNJException("[DEXTNJ: I/O]", e);
		} finally {
			closeIO(oChannel, iChannel);
			closeIO(ous, ins);
		}
	}

	/**
	 * Memory-mapped.
	 * 
	 * @param source      Original file path.
	 * @param destination Changed file path.
	 */
	public static void mapMemory(File source, File destination) {
		FileInputStream ins = null;
		FileOutputStream ous = null;
		FileChannel iChannel = null;
		FileChannel oChannel = null;

		try {
			ins = new FileInputStream(source);
			ous = new FileOutputStream(destination, false);
			iChannel = ins.getChannel();
			oChannel = ous.getChannel();

			// The whole source is mapped as one region. FileChannel.map rejects sizes over
			// Integer.MAX_VALUE, so this path suits files under 2 GiB.
			MappedByteBuffer buffer = iChannel.map(FileChannel.MapMode.READ_ONLY, 0, iChannel.size());
			oChannel.write(buffer);
		} catch (FileNotFoundException e) {
			throw new DEXTUploadNJException("[DEXTNJ: I/O]", e);
		} catch (IOException e) {
			throw new DEXTUploadNJException("[DEXTNJ: I/O]", e);
		} finally {
			closeIO(oChannel, iChannel);
			closeIO(ous, ins);
		}
	}

	/**
	 * File move.
	 * 
	 * @param source      Original file path.
	 * @param destination Changed file path.
	 * @return is whether it is successful? (success=true).
	 */
	public static boolean moveSystemcall(File source, File destination) {
		// renameTo reports failure by returning false, not by throwing. It commonly fails across
		// file systems, so callers keep a copy fallback.
		return source.renameTo(destination);
	}

	/**
	 * Byte array copy.
	 * 
	 * @param bytes Array of bytes to be copied.
	 * @param out   Stream to which the byte array is copied.
	 */
	public static void copy(byte[] bytes, OutputStream out) {
		try {
			// A stream that is already buffered is written as is and left open and unflushed for
			// the caller. Any other stream is wrapped, flushed and then closed, and closing the
			// wrapper also closes out.
			if (out instanceof BufferedOutputStream) {
				out.write(bytes);
			} else {
				BufferedOutputStream ous = null;

				try {
					ous = new BufferedOutputStream(out);
					ous.write(bytes);
					ous.flush();
				} finally {
					closeIO(ous);
				}
			}
		} catch (IOException e) {
			throw new DEXTUploadNJException("[DEXTNJ: I/O]", e);
		}
	}

	/**
	 * Stream copy.
	 * 
	 * @param in  InputStream source to be copied.
	 * @param out OutputStream to which the InputStream data is copied.
	 */
	public static void copy(InputStream in, OutputStream out) {
		try {
			byte[] buffer = new byte[Definition.DEFAULT_STREAM_BUFFER_SIZE];
			int num = 0;

			// Same ownership rule as the byte-array copy: only a non-buffered out ends up closed.
			// The input is never closed here.
			if (out instanceof BufferedOutputStream) {
				while (-1 < (num = in.read(buffer, 0, Definition.DEFAULT_STREAM_BUFFER_SIZE))) {
					out.write(buffer, 0, num);
				}
			} else {
				BufferedOutputStream ous = null;

				try {
					ous = new BufferedOutputStream(out);
					while (-1 < (num = in.read(buffer, 0, Definition.DEFAULT_STREAM_BUFFER_SIZE))) {
						ous.write(buffer, 0, num);
					}
					ous.flush();
				} finally {
					closeIO(ous);
				}
			}
		} catch (IOException e) {
			throw new DEXTUploadNJException("[DEXTNJ: I/O]", e);
		}
	}

	/**
	 * Stream copy with range.
	 * 
	 * @param in     InputStream source to be copied.
	 * @param offset Range of copy start.
	 * @param len    Range of copy length.
	 * @param out    The OutputStream to which the InputStream data is to be
	 *               copied.
	 */
	public static void copy(InputStream in, long offset, long len, OutputStream out) {
		try {
			byte[] buffer = new byte[Definition.DEFAULT_STREAM_BUFFER_SIZE];
			int num = 0;
			// skip may pass fewer bytes than asked
			for (long left = offset; 0 < left;) {
				long skipped = in.skip(left);
				// When skip makes no progress, one byte is read to tell end of stream from a
				// stalled skip. -1 stops skipping.
				if (0 >= skipped && -1 == in.read())
					break;
				// A successful single-byte read counts as one skipped byte. Example: offset 10 and
				// skip returns 4, so 6 remain.
				left -= Math.max(skipped, 1L);
			}

			if (out instanceof BufferedOutputStream) {
				// Each read is capped at the bytes still wanted, so the int cast cannot overflow.
				// End of stream ends the copy early without error, and len ≤ 0 copies nothing.
				while (len > 0 && -1 < (num = in.read(buffer, 0, (int) Math.min(Definition.DEFAULT_STREAM_BUFFER_SIZE, len)))) {
					out.write(buffer, 0, num);
					len -= num;
				}
			} else {
				BufferedOutputStream ous = null;

				try {
					ous = new BufferedOutputStream(out);
					while (len > 0 && -1 < (num = in.read(buffer, 0, (int) Math.min(Definition.DEFAULT_STREAM_BUFFER_SIZE, len)))) {
						ous.write(buffer, 0, num);
						len -= num;
					}
					ous.flush();
				} finally {
					closeIO(ous);
				}
			}
		} catch (IOException e) {
			throw new DEXTUploadNJException("[DEXTNJ: I/O]", e);
		}
	}

}
