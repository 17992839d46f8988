package brarerix.dextuploadnj;

/**
 * This class is contains a parsed data.
 */
public class MultipartItem implements FieldItem {
    /*********************************************************************************************
     * Instance Variables
     *********************************************************************************************/
    // field name for 'Form' and 'File'
    private String fieldName;

    // item type
    private MultipartType itemType;

    // stored file size current item
    private long fileSize;

    // original file size current item
    private long originalFileSize;

    // original  file name for 'File'
    private String filename;

    // content type for 'File'
    private String contentType;

    // stored file path current item
    private String tempFilePath;

    // stored form value
    private StringBuffer value;

    /*********************************************************************************************
     * Constructors
     *********************************************************************************************/

    /**
     * Initialize the instance.
     */
    MultipartItem() {
        // Holds one parsed part, either a form value or a file stored at a temporary path.
        super();
        this.fieldName = null;
        // value starts empty, so getValue returns "" rather than null for file items and empty
        // values.
        this.value = new StringBuffer();
    }

    /*********************************************************************************************
     * Getter/Setter Methods
     *********************************************************************************************/
    /**
     * Gets the field name of the current item.
     *
     * @return The field name of the current item.
     */
    @Override
    public String getFieldName() {
        return this.fieldName;
    }

    /**
     * Sets a field name from http request's name.
     *
     * @param fieldName - A field name to set.
     */
    void setFieldName(String fieldName) {
        // null when the part has no Content-Disposition line or no name parameter.
        this.fieldName = fieldName;
    }

    /**
     * Gets the type of the current item.
     *
     * @return The type of the current item.
     */
    @Override
    public MultipartType getItemType() {
        return this.itemType;
    }

    /**
     * Sets a type of the current item.
     *
     * @param itemType - A item type to set.
     */
    public void setItemType(MultipartType itemType) {
        // The setters here are package-private except this one.
        this.itemType = itemType;
    }

    /**
     * Gets the string value of the current item.
     *
     * @return The string value of the current item.
     */
    public String getValue() {
        return this.value.toString();
    }

    /**
     * Sets the string value of the current item.
     *
     * @param chunk - A chunk value of current item.
     */
    void setValue(String chunk) {
        // Appends rather than replaces: the parser calls this once per line chunk and per
        // held-back CRLF.
        this.value.append(chunk);
    }

    /**
     * Gets the size of the current item.
     * </p>
     * This value should be the same as the size of the file has been stored.
     *
     * @return The size of the current item.
     */
    public long getFileSize() {
        return this.fileSize;
    }

    /**
     * Sets the size of the current item.
     * </p>
     * The value of this can be modified on the filter configurations.
     *
     * @param fileSize - The size of the current item.
     */
    void setFileSize(long fileSize) {
        // Reported by the filter chain, so it can differ from the original size.
        this.fileSize = fileSize;
    }

    /**
     * Gets the original size of the current item.
     *
     * @return The original size of the current item.
     */
    public long getOriginalFileSize() {
        return this.originalFileSize;
    }

    /**
     * Sets the original filesize of the current item.
     *
     * @param originalFileSize - The original filesize of the current item.
     */
    void setOriginalFileSize(long originalFileSize) {
        // Bytes received for the part in this request. An appended piece counts only itself.
        this.originalFileSize = originalFileSize;
    }

    /**
     * Gets the filename of the current item.
     *
     * @return The filename of the current item.
     */
    public String getFilename() {
        return this.filename;
    }

    /**
     * Sets a filename value from http request's filename.
     *
     * @param filename - A filename to set.
     */
    void setFilename(String filename) {
        // gets only file name from entire filepath
        this.filename = IoUtil.getFilename(filename);
    }

    /**
     * Gets the content type of the current item.
     *
     * @return The content type of the current item.
     */
    public String getContentType() {
        return this.contentType;
    }

    /**
     * Sets a content type value from http request's content type.
     *
     * @param contentType - A content type to set.
     */
    void setContentType(String contentType) {
        // Stays null when the part has no Content-Type header. Any parameters after the media type
        // are kept.
        this.contentType = contentType;
    }

    /**
     * Gets the temporary file path of the current item.
     *
     * @return The temporary file path of the current item.
     */
    public String getTempFilePath() {
        return this.tempFilePath;
    }

    /**
     * Sets a temporary file path with the specified file path.
     *
     * @param tempFilePath - A temporary file path to set.
     */
    void setTempFilePath(String tempFilePath) {
        // Absolute path. It is set only after all data of the part has been written.
        this.tempFilePath = tempFilePath;
    }
}
