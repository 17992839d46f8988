package brarerix.dextuploadnj.media;

import java.util.Arrays;

import brarerix.dextuploadnj.media.ImageMetadata.IFDDataFormat;
import brarerix.dextuploadnj.media.ImageMetadata.Tag;

/**
 * the class to have IFD entry data in an image file
 *
 */
public class IFDEntry {
	/**
	 * Layout of a 12-byte IFD entry: tag (2), format (2), component count (4), then 4 bytes of
	 * value or offset.
	 */
	private int tagNumber;				// TAG number. 2bytes
	private Tag tag;					// TAG
	private IFDDataFormat dataFormat;	// Data format. 2bytes
	private int componentNumber;		// Component number. 4bytes
	/**
	 * Always exactly the 4 bytes at entry offset + 8.
	 */
	private byte[] entry;				// There is data when the size is less than or equal to 4bytes,
										// there are offset when the size is greater than 4bytes.
										
	private int dataLength;				// Length of data
	private int offset;					// Offset of this entry.
	private byte[] data;
	/**
	 * Offsets stored in entries are relative to this base, not to the start of data.
	 */
	private int baseOffset;
	/**
	 * Byte order flag passed to every multi-byte read of this entry.
	 */
	private boolean intelOrder;
	
	public IFDEntry(int baseOffset, byte[] data, int offset, boolean intelOrder) {
		this.baseOffset = baseOffset;
		this.intelOrder = intelOrder;
		this.data = data;
		
		this.setOffset(offset);
		this.setTagNumber(ImageMetadata.getSHORT(data, offset, this.intelOrder));
		// Tag stays null for tag numbers Tag does not know; tagNumber still holds the raw value.
		if(Tag.valueOf(this.getTagNumber()) != null) {
			this.setTag(Tag.valueOf(this.getTagNumber()));
		}
		
		short numFmt = ImageMetadata.getSSHORT(data, offset + 2, this.intelOrder);
		this.setDataFormat(IFDDataFormat.valueOf(numFmt));	
		this.setComponentNumber(ImageMetadata.getSLONG(data, offset + 4, this.intelOrder));
		this.setDataLength(ImageMetadata.getDataSize(this.getDataFormat(), this.getComponentNumber()));
		this.setEntry(Arrays.copyOfRange(data, offset + 8, offset + 12));
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("OFFSET = 0x%1$x\n", this.offset));
		sb.append(String.format("TAG = %1$s(0x%2$x)\n", this.getTag(), this.getTagNumber()));
		sb.append(String.format("FORMAT = %1$s\n", this.getDataFormat()));
		// Recomputed from format and count, so it matches dataLength.
		sb.append(String.format("LENGTH = %1$d\n", ImageMetadata.getDataSize(this.getDataFormat(), this.getComponentNumber())));
		sb.append(String.format("ENTRY(s32) = 0x%1$x\n", ImageMetadata.getSLONG(this.getEntry(), 0, this.intelOrder)));
		sb.append(String.format("DATA = %1$s\n", this.getDataString()));
		
		return sb.toString();
	}
	
	public int getDataInt() {
		// Values of 4 bytes or less are read from the inline entry bytes at 0; longer ones from
		// data at baseOffset plus the offset stored in entry.
		int offset = (this.getDataLength() <= 4) ? 0 : baseOffset + ImageMetadata.getSLONG(this.getEntry(), 0, this.intelOrder);
		byte[] data = (this.getDataLength() <= 4) ? this.entry : this.data;
		
		return ImageMetadata.getDataInt(data, offset, this.getDataFormat(), this.intelOrder);
	}
	
	public double getDataDouble() {
		int offset = (this.getDataLength() <= 4) ? 0 : baseOffset + ImageMetadata.getSLONG(this.getEntry(), 0, this.intelOrder);
		byte[] data = (this.getDataLength() <= 4) ? this.entry : this.data;
		
		return ImageMetadata.getDataDouble(data, offset, this.getDataFormat(), this.intelOrder);
	}
	
	public String getDataString() {
		int offset = (this.getDataLength() <= 4) ? 0 : baseOffset + ImageMetadata.getSLONG(this.getEntry(), 0, this.intelOrder);
		byte[] data = (this.getDataLength() <= 4) ? this.entry : this.data;
		
		return ImageMetadata.getDataString(data, offset, this.getDataLength(), this.getDataFormat(), this.intelOrder);
	}

	/**
	 * get entry offset
	 * 
	 * @return entry offset
	 */
	public int getOffset() {
		return offset;
	}

	void setOffset(int offset) {
		this.offset = offset;
	}

	/**
	 * get TAG
	 * 
	 * @return TAG
	 */
	public Tag getTag() {
		return this.tag;
	}
	
	void setTag(Tag tag) {
		this.tag = tag;
	}

	/**
	 * get data format
	 * 
	 * @return data format
	 */
	public IFDDataFormat getDataFormat() {
		return this.dataFormat;
	}

	void setDataFormat(IFDDataFormat dataFormat) {
		this.dataFormat = dataFormat;
	}

	/**
	 * get component number
	 * 
	 * @return component number
	 */
	public int getComponentNumber() {
		return this.componentNumber;
	}

	void setComponentNumber(int componentNumber) {
		this.componentNumber = componentNumber;
	}

	/**
	 * get entry data.
	 * it could be data if size of data is less than or equal to 4byte,
	 * otherwise it is offset location of actual data part.
	 * 
	 * @return entry data
	 */
	public byte[] getEntry() {
		return this.entry;
	}

	void setEntry(byte[] value) {
		this.entry = value;
	}
	
	public int getDataLength() {
		return this.dataLength;
	}

	void setDataLength(int dataLength) {
		this.dataLength = dataLength;
	}

	/**
	 * get TAG number
	 * 
	 * @return TAG number
	 */
	public int getTagNumber() {
		return tagNumber;
	}

	void setTagNumber(int tagNumber) {
		this.tagNumber = tagNumber;
	}
}
