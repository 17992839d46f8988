/*
 * Wraps another FilteredChannel and checks the size it reports after each write, marking the file
 * filtered once that size passes the limit; a limit of 0 turns the check off. A filtered file then
 * reports size 0, and the FilterAction decides whether writes are dropped or raise
 * DEXTUploadNJFilteredException.
 */
package brarerix.dextuploadnj;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

class FileSizeFilter implements FilteredChannel {
    private FilterAction action;
    private FilteredChannel filter;
    private FilterActionStatus status;
    private long limitSize;
    private String filename;
    
    FileSizeFilter(
            long limitSize,
            FilterAction action,
            FilteredChannel filter
            ) {
        this.limitSize = limitSize;
        this.action = action;
        this.status = FilterActionStatus.NoAction;
        this.filter = filter;
    }
    
    @Override
    public void setFileChannel(FileChannel channel, String filename) {
        this.filter.setFileChannel(channel, filename);
        
        this.filename = filename;
        // Each bound file starts unfiltered, so the limit applies to one file at a time.
        this.status = (0==this.limitSize) ? FilterActionStatus.NoAction :
            FilterActionStatus.Checking;
    }

    @Override
    public long getFileSize() {
        return (FilterActionStatus.Filtered==status) ? 0 :
            this.filter.getFileSize();
    }

    @Override
    public void writeToDiskAndCheckFiltering(ByteBuffer source) {
        if(FilterActionStatus.Filtered == this.status) {
            switch(action) {
                default:
                case Flushing:
                    break;
                case Error:
                    throw new DEXTUploadNJFilteredException(
                            String.format(
                                    "[DEXTNJ: Filtering about the file Size] There is a file[%1$s] that exceeds the size limit."
                                    , this.filename
                                    )
                            );
            }
        } else if(FilterActionStatus.Checking == this.status) {
            this.filter.writeToDiskAndCheckFiltering(source);
            
            // The size is read after the buffer has reached the wrapped channel, so the limit is
            // compared with the total that includes it. Example: with limit 100 and two 60-byte
            // writes, 60 passes and 120 exceeds it; a total of exactly 100 still passes.
            long curSize = this.getFileSize();
            if(this.limitSize < curSize) {
                this.status = FilterActionStatus.Filtered;
                // the write that passed the limit is acted on at once, as a later write would be
                this.writeToDiskAndCheckFiltering(source);
            } else {
                this.status = FilterActionStatus.Checking;
            }
        } else if(FilterActionStatus.NoAction == this.status) {
            this.filter.writeToDiskAndCheckFiltering(source);
        }
    }
}
