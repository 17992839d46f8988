/*
 * Reads the header of one marker segment from a byte buffer: a 16-bit marker code, then a 16-bit
 * length, then the payload. All positions are worked out once in the constructor and stored; the
 * buffer is kept by reference, and getDataString reads the payload from it as ASCII.
 */
package brarerix.dextuploadnj.media;

class Marker {

	private int marker;
	private int dataLength;
	private int offset; //Where the marker was found
	private int dataOffset;
	private int nextOffset; //Where the next marker must be (may be invalid)
	private byte[] data;
	
	/**
	 * The length field includes its own two bytes, hence the minus 2: a marker at offset 2 with
	 * length field 16 gives dataOffset 6, dataLength 14 and nextOffset 20.
	 */
	public Marker(byte[] data, int offset) {
		setData(data);
		setOffset(offset);
		setMarker(ImageMetadata.getSHORT(data, offset, false));
		setDataLength(ImageMetadata.getSHORT(data, offset + 2, false) - 2);
		setDataOffset(offset + 4);
		setNextOffset(offset + 4 + getDataLength());
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("OFFSET = 0x%1$x\n", getOffset()));
		sb.append(String.format("MARKER = 0x%1$x\n", getMarker()));
		sb.append(String.format("LENGTH = %1$d\n", getDataLength()));
		sb.append(String.format("DATA = %1$s\n", getDataString()));
		return sb.toString();
	}
	
	public String getDataString() {
		return ImageMetadata.getASCII(getData(), getDataOffset(), getDataLength());
	}
	
	public byte[] getData() {
		return data;
	}
	
	void setData(byte[] data) {
		this.data = data;
	}
	
	public int getOffset() {
		return offset;
	}
	void setOffset(int offset) {
		this.offset = offset;
	}
	
	public int getDataOffset() {
		return dataOffset;
	}
	void setDataOffset(int dataOffset) {
		this.dataOffset = dataOffset;
	}
	
	public int getDataLength() {
		return dataLength;
	}
	void setDataLength(int dataLength) {
		this.dataLength = dataLength;
	}
	
	public int getMarker() {
		return marker;
	}
	void setMarker(int marker) {
		this.marker = marker;
	}
	
	public int getNextOffset() {
		return nextOffset;
	}
	void setNextOffset(int nextOffset) {
		this.nextOffset = nextOffset;
	}

}
