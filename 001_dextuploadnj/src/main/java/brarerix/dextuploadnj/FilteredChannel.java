/*
 * Filter chain link: bind a file channel and name, report size, write a buffer.
 */
package brarerix.dextuploadnj;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

interface FilteredChannel {
    public void setFileChannel(FileChannel channel, String filename);
    public long getFileSize();
    public void writeToDiskAndCheckFiltering(ByteBuffer source);
}
