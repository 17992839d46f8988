/*
 * Wraps another FilteredChannel and checks the extension of each file bound by setFileChannel
 * against an allow list. A rejected file reports size 0, and its writes are either dropped or
 * raise DEXTUploadNJFilteredException, depending on the FilterAction. Status is reset on every
 * setFileChannel call, so a file must be bound before it is written.
 */
package brarerix.dextuploadnj;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

class FileExtensionFilter implements FilteredChannel {
    private String[] extensions;
    private FilterAction action;
    private FilteredChannel filter;
    private FilterActionStatus status;
    private String filename;
    
    FileExtensionFilter(
            String[] extensions,
            FilterAction action,
            FilteredChannel filter
            ) {
        this.extensions = extensions;
        this.action = action;
        this.status = FilterActionStatus.NoAction;
        this.filter = filter;
    }
    
    /**
     * An empty or null list allows everything, including a name with no extension; otherwise the
     * extension must equal an entry ignoring case, so "JPG" matches "jpg".
     */
    private boolean availableExtension(String[] permitted, String source) {
        if(null == permitted || 0 == permitted.length) {
            return true;
        }
        if(true == source.isEmpty()) {
            return false;
        }
        
        for(String next : permitted) {
            if(next.equalsIgnoreCase(source)) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    public void setFileChannel(FileChannel channel, String filename) {
        // The wrapped channel is bound even for a file that this filter will reject.
        this.filter.setFileChannel(channel, filename);
        
        this.filename = filename;
        String extension = IoUtil.getFileExtensionName(this.filename);
        if(null==extension || extension.isEmpty()) {
            // a name without an extension passes only when no extension is listed
            this.status = this.availableExtension(this.extensions, "") ? FilterActionStatus.NoAction :
                FilterActionStatus.Filtered;
        } else {
            if(
                    true == this.availableExtension(this.extensions, extension)
                    ) {
                this.status = FilterActionStatus.NoAction;
            } else {
                this.status = FilterActionStatus.Filtered;
            }
        }
    }

    @Override
    public long getFileSize() {
        // A rejected file reports 0 bytes rather than what the wrapped channel holds.
        return (FilterActionStatus.Filtered == this.status) ? 0 :
            this.filter.getFileSize();
    }

    @Override
    public void writeToDiskAndCheckFiltering(ByteBuffer source) {
        if(FilterActionStatus.Filtered == this.status) {
            // Any action other than Error falls to Flushing, which returns without writing the
            // buffer.
            switch(action) {
                default:
                case Flushing:
                    break;
                case Error:
                    throw new DEXTUploadNJFilteredException(
                            String.format(
                                    "[DEXTNJ: Filtering about the file extension.] There is a file[%1$s] with an unallowable extension."
                                    , this.filename
                                    )
                            );
            }
        } else {
            this.filter.writeToDiskAndCheckFiltering(source);
        }
    }
}
