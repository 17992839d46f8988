/*
 * Wraps another FilteredChannel and caps the total bytes written across the files it is given.
 * Once the running total passes the limit, it stops forwarding writes and either skips them or
 * throws, depending on the action. setFileChannel must come first, since it switches checking on,
 * and a limit of 0 disables the check. The running total is never reset by setFileChannel, so it
 * carries over from one file to the next.
 */
package brarerix.dextuploadnj;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

class TotalSizeFilter implements FilteredChannel {
	private long limitSize;
	private long totalSize;
	private FilterAction action;
	private FilterActionStatus status;

	private FilteredChannel filter;
	
	TotalSizeFilter(long limitSize, FilterAction action, FilteredChannel filter) {
		this.limitSize = limitSize;
		this.action = action;
		this.status = FilterActionStatus.NoAction;
		this.totalSize = 0;
		this.filter = filter;
	}
	
	@Override
	public void setFileChannel(FileChannel fileChannel, String fileName) {
		this.filter.setFileChannel(fileChannel, fileName);
		// Only the status is reset here, not totalSize.
		this.status = (0 == this.limitSize) ? FilterActionStatus.NoAction : FilterActionStatus.Checking;
	}
	
	@Override
	public long getFileSize() {
		if(FilterActionStatus.Filtered ==  this.status) {
			return 0;
		}
		
		return this.filter.getFileSize();
	}
	
	@Override
	public void writeToDiskAndCheckFiltering(ByteBuffer targetBuffer) {
		if(FilterActionStatus.Filtered == this.status) {
			switch(this.action) {
			case Error:
				throw new DEXTUploadNJFilteredException("[DEXTNJ: Filtering about a whole file size.] " +
						"Whole file size exceeded the size limit.");
			default:
				break;
			}
			
			return;
		}
		
		if(FilterActionStatus.Checking == this.status) {
			// here, whole data size checking
			int remaining = targetBuffer.remaining();
			this.filter.writeToDiskAndCheckFiltering(targetBuffer);
			
			// count the data only while the wrapped channel reports a written size
			if(0 < this.getFileSize()) {
				this.totalSize = this.totalSize + remaining;
			}
			
			// With a limit of 100, writes of 60 and then 50 give a total of 110, which is over
			// 100, so the status becomes Filtered; a total of exactly 100 keeps Checking.
			this.status = (this.limitSize < this.totalSize) ? 
					FilterActionStatus.Filtered		: FilterActionStatus.Checking;
			
			// the write that passed the limit is acted on at once, as a later write would be
			if(FilterActionStatus.Filtered == this.status) {
				// Re-entering with status Filtered throws on the Error action and returns quietly
				// for any other action.
				this.writeToDiskAndCheckFiltering(targetBuffer);
			}
			
			return;
		} 
		
		// NoAction forwards every write with no counting.
		if(FilterActionStatus.NoAction == this.status) {
			this.filter.writeToDiskAndCheckFiltering(targetBuffer);
		}
		
	}
}
