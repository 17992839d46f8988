/*
 * Writes uploaded bytes to the file channel without any check; the parser builds it first, so it
 * sits innermost beneath the filename-rule, extension and size filters.
 */
package brarerix.dextuploadnj;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

class NoFilter implements FilteredChannel {
    private FileChannel channel;
    private long fileSize;

    @Override
    public void setFileChannel(FileChannel channel, String filename) {
        this.channel = channel;
        this.fileSize = 0;
    }

    @Override
    public long getFileSize() {
        // Before setFileChannel has been called there is no file, so the size is zero.
        if (null == this.channel) {
            return 0;
        }

        return this.fileSize;
    }

    @Override
    public void writeToDiskAndCheckFiltering(ByteBuffer source) {
        if (null != this.channel) {
            try {
                this.channel.write(source);

                // The size comes from the channel's whole file, so a channel that appends to an
                // existing file counts the earlier bytes too.
                this.fileSize = channel.size();
            } catch (IOException e) {
                throw new DEXTUploadNJFilteredException("[DEXTNJ: No Filtering.]",
                        e);
            }
        }
    }
}
