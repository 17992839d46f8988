package brarerix.dextuploadnj;

import brarerix.dextuploadnj.support.common.ExtensionActionType;
import brarerix.dextuploadnj.support.common.ExtensionStatus;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads a multipart/form-data request body one part at a time. Form parts become text items; file
 * parts are written to a temporary file through the filter chain built in the constructor.
 */
public class MultipartFormDataParser extends AuthenticationComponent implements RequestParser {
    /*********************************************************************************************
     * Constants
     *********************************************************************************************/
    private final static byte CR = 13;
    private final static byte LF = 10;
    private final static byte DASH = 45;
    private final static byte[] CRLF = new byte[]{CR, LF};
    private final static byte[] STREAM_TERMINATOR = new byte[]{DASH, DASH};
    private final static byte[] BOUNDARY_PREFIX = new byte[]{DASH, DASH};

    private final static String CONTENT_DISPOSITION = "Content-Disposition: ";
    private final static String CONTENT_DISPOSITION_FILENAME = "; filename=";
    private final static String CONTENT_TYPE = "Content-Type: ";
    private final static String MULTIPART_FORM_DATA = "multipart/form-data";

    private final static String BOUNDARY = "boundary=";

    /*********************************************************************************************
     * Instance Variables
     *********************************************************************************************/
    // boundary of content
    private byte[] boundary;

    // stream terminator variable
    private byte[] termination;

    // buffered stream for the request's stream
    private BufferedInputStream bis;

    // the entire length of the request
    private long contentLength;

    // a read length of entity of request
    private long entityLength;

    // a remained length of entity of request
    private long remainLength;

    // line buffer while reading data from stream
    private ByteBuffer buffer;

    // charset of posted data
    private Charset charEncoding;

    // current working environment
    private Environment environment;

    // filter for filtering conditions which chain patterned
    private FilteredChannel filter;

    /*********************************************************************************************
     * Constructors
     *********************************************************************************************/
    public MultipartFormDataParser(Environment environment, HttpServletRequest request) {
        // A request without a character encoding falls back to the platform default charset.
        this(environment, request, request.getCharacterEncoding());
    }

    public MultipartFormDataParser(Environment environment, HttpServletRequest request, String charsetName) {
        super(environment, request.getHeader("Host"));

        this.environment = environment;

        // verify charset name
        if (charsetName == null) {
            this.charEncoding = Charset.defaultCharset();
        } else {
            // An unsupported charset is rejected here, before any byte of the body is read.
            if (!Charset.isSupported(charsetName)) {
                throw new DEXTUploadNJDataParseFailedException(
                        String.format(Locale.ENGLISH,
                                "[DEXTNJ: Constructing the parser.] Not supported charset: %1$s", charsetName));
            }

            this.charEncoding = Charset.forName(charsetName);
        }

        // The method is compared case-insensitively, so "post" and "POST" are both accepted.
        String method = request.getMethod().toLowerCase(Locale.ENGLISH);
        if (!method.equals("post")) {
            // throw exception is not post request
            throw new DEXTUploadNJDataParseFailedException(
                    "[DEXTNJ: Constructing the parser.] The request method is not 'POST'.");
        }

        String contentType = request.getContentType();
        if (!isMultipartFormData(contentType)) {
            // throw exception is not multipart encryption
            throw new DEXTUploadNJDataParseFailedException(
                    "[DEXTNJ: Constructing the parser.] The Content-Type of the request is not 'multipart/form-data' encryption.");
        }

        // extract boundary
        String strBoundary = getBoundary(contentType);
        // getBoundary returns "" when the Content-Type has no "boundary=" parameter.
        if (1 > strBoundary.length()) {
            throw new DEXTUploadNJDataParseFailedException(
                    String.format(Locale.ENGLISH,
                            "[DEXTNJ: Constructing the parser.] The boundary dose not exist. Content-Type: %1$s",
                            contentType));
        }
        byte[] arrBoundary = strBoundary.getBytes(this.charEncoding);

        // The delimiter is "--" plus the boundary, and the closing delimiter adds "--" after it.
        // For boundary "abc" these are "--abc" (5 bytes) and "--abc--" (7 bytes).
        this.boundary = new byte[arrBoundary.length + BOUNDARY_PREFIX.length];
        this.termination = new byte[arrBoundary.length + BOUNDARY_PREFIX.length + STREAM_TERMINATOR.length];

        // generate boundary value
        System.arraycopy(BOUNDARY_PREFIX, 0, this.boundary, 0, BOUNDARY_PREFIX.length);
        System.arraycopy(arrBoundary, 0, this.boundary, BOUNDARY_PREFIX.length, arrBoundary.length);

        System.arraycopy(this.boundary, 0, this.termination, 0, this.boundary.length);
        System.arraycopy(STREAM_TERMINATOR, 0, this.termination, this.boundary.length, STREAM_TERMINATOR.length);

        try {
            // get InputStream
            this.bis = new BufferedInputStream(
                    request.getInputStream(),
                    this.environment.getSocketInputStreamReadBufferSize());
        } catch (IOException e) {
            throw new DEXTUploadNJDataParseFailedException("[DEXTNJ: Constructing the parser.]", e);
        }

        // remainLength counts down and entityLength counts up from this declared length. Reads
        // never go past it.
        this.contentLength = request.getContentLengthLong();

        // initialize line buffer
        this.buffer = ByteBuffer.allocate(this.environment.getSocketInputStreamReadBufferSize());

        // initialize length variable
        this.entityLength = 0;
        this.remainLength = this.contentLength;

        // initialize filter of file data writing
        FilteredChannel lastFilter = new NoFilter();
        String[] extensions = this.environment.getWhiteExtensionArray();

        // Adds filenameRule limit filter.
        lastFilter = new FilenameRuleFilter(
                this.environment.getLimitFilenameRule(),
                this.environment.getFilterAction(),
                lastFilter);

        lastFilter = new FileExtensionFilter(
                extensions,
                this.environment.getFilterAction(),
                lastFilter);

        lastFilter = new FileSizeFilter(
                this.environment.getMaxFileSize(),
                this.environment.getFilterAction(),
                lastFilter);

        lastFilter = new TotalSizeFilter(
                this.environment.getMaxTotalSize(),
                this.environment.getFilterAction(),
                lastFilter);

        this.filter = lastFilter;
    }

    /**
     * Without a status a file part is never appended; it always gets a new temporary file.
     */
    @Override
    public MultipartItem parseNextItem() {
        return parseNextItem(null);
    }

    /*********************************************************************************************
     * RequestParser Implementation
     *********************************************************************************************/
    @Override
    public MultipartItem parseNextItem(ExtensionStatus currentActionStatus) {
        // initialize a return variable
        MultipartItem item = null;

        // read a block
        DataBlock block;
        // Returns null once the body is used up or the closing delimiter has been read. Otherwise
        // it returns the next item.
        String lineStr = null;

        // read next boundary
        // this block always is 'same as boundary' or '--' line with terminator
        block = readBlock(true);
        // if length variable values are all zero and a block's size is zero,
        // there are no more requesting stream data, parser returns null
        if (this.entityLength == this.contentLength &&
                0 == this.remainLength &&
                0 == block.getBlock().length) {
            // Nothing is left in the stream or in the line buffer.
            return null;
        }

        // compare the block with terminator and return null if
        if (isTerminator(block)) {
            // read last line
            // this block always is line with empty
            block = readBlock(true);
            // The CRLF after the closing delimiter is consumed. If no data remains, an empty block
            // comes back instead.
            return null;
        }

        // compare the block with boundary, read next block if
        if (isBoundary(block)) {
            // The terminator was tested first because it begins with the boundary bytes, so
            // isBoundary accepts it too. On the first call this block is the opening boundary. On
            // later calls the previous item has already consumed its closing boundary, so the
            // block read above is already the Content-Disposition line.
            block = readBlock(true);
        }

        // get content disposition line
        lineStr = getEncodedString(block.getBlock(), 0, block.getDataLength());
        // The header name is matched case-sensitively, with exactly one space. A part whose line
        // does not match becomes an unnamed, empty Form item.
        if (lineStr.startsWith(CONTENT_DISPOSITION)) {
            // parse content-disposition to map variable
            HashMap<String, String> parameters = parseContentDisposition(lineStr);

            // A part counts as a file only when "; filename=" appears. An empty filename value
            // still makes it a file part.
            if (!isFileFormElement(lineStr)) {
                item = new MultipartItem();
                item.setItemType(MultipartType.Form);
                item.setFieldName(parameters.get("name"));

                // trim EndLine when text value
                boolean lastBlockHasCRLF = false;
                // content-disposition and blank line, skipping the other header lines of the part
                do {
                    // getDataLength excludes the CRLF, so the blank line that ends the headers has
                    // length 0.
                    block = readBlock(true);
                } while (0 < block.getDataLength());
                // A line's CRLF is held back and written only when another content block follows.
                // The CRLF before the next delimiter belongs to the delimiter. Example:
                // "a\r\nb\r\n--abc" gives blocks "a", "b" and the boundary, so the value is "a" +
                // CRLF + "b".
                while (true) {
                    // read next block
                    block = readPartBlock();

                    // parser meet with stream terminator, parser returns extracted item
                    // read last line which is empty line
                    if (isTerminator(block)) {
                        block = readBlock(true);
                        break;
                    }
                    // compare the block with boundary, parser returns extracted item
                    if (isBoundary(block)) {
                        break;
                    }

                    // add previous line end if line has end
                    if (lastBlockHasCRLF) {
                        item.setValue(getEncodedString(CRLF, 0, CRLF.length));
                    }

                    // check current line has end
                    lastBlockHasCRLF = block.hasCrLf();

                    // write block to value
                    item.setValue(getEncodedString(block.getBlock(), 0, block.getDataLength()));
                }

                return item;
            } else {
                item = new MultipartItem();
                item.setItemType(MultipartType.File);
                item.setFieldName(parameters.get("name"));
                item.setFilename(IoUtil.getFilename(parameters.get("filename")));

                // read the header lines up to the blank line, the content-type line among them
                block = readBlock(true);
                // Only the Content-Type header is kept, matched case-sensitively. Other headers up
                // to the blank line are skipped.
                while (0 < block.getDataLength()) {
                    lineStr = getEncodedString(block.getBlock(), 0, block.getDataLength());
                    if (lineStr.startsWith(CONTENT_TYPE)) {
                        item.setContentType(getFileContentType(lineStr));
                    }
                    block = readBlock(true);
                }

                boolean lastBlockHasCRLF = false;
                FileOutputStream fos = null;
                FileChannel channel = null;
                File tempFile = null;
                // an attaching piece is appended to the file of the earlier pieces
                boolean appending = currentActionStatus != null && ExtensionActionType.Attaching == currentActionStatus.getActionType();
                try {
                    // Create FileChannel
                    if (appending) {
                        tempFile = new File(currentActionStatus.getLocalFilePath());
                        fos = new FileOutputStream(tempFile, true);
                    } else {
                        // checks and create a temporary directory
                        File tempDir = new File(this.environment.getTempRepository());
                        if (!tempDir.exists()) {
                            if (!tempDir.mkdirs()) {
                                // throw exception if directory creation failed
                                throw new DEXTUploadNJDataParseFailedException(
                                        String.format(
                                                "[DEXTNJ: Creating the temporary directory.] The temporary directory[%1$s] creation failed!",
                                                tempDir.getAbsolutePath()));
                            }
                        }

                        // The file is created under a unique name in the temporary repository.
                        tempFile = File.createTempFile(Definition.TEMP_FILE_PREFIX_NAME, Definition.TEMP_FILE_SUFFIX_NAME, tempDir);
                        fos = new FileOutputStream(tempFile);
                    }

                    channel = fos.getChannel();
                    // The chain receives this part's channel and filename before the first write.
                    this.filter.setFileChannel(channel, item.getFilename());

                    // Counts the bytes received for this part, including held-back CRLFs that turn
                    // out to be content. The filters report their own size separately.
                    long originSize = 0;
                    while (true) {
                        // read next block
                        block = readPartBlock();

                        // parser meet with stream terminator, parser returns extracted item
                        // read last line which is empty line
                        if (isTerminator(block)) {
                            block = readBlock(true);
                            break;
                        }
                        // compare the block with boundary, parser returns extracted item
                        if (isBoundary(block)) {
                            break;
                        }

                        // add curLastCRLF  if block is not boundary
                        if (lastBlockHasCRLF) {
                            // Same CRLF hold-back as for form values. Data ending in "\r\n" right
                            // before the delimiter adds no bytes.
                            originSize += CRLF.length;
                            this.filter.writeToDiskAndCheckFiltering(ByteBuffer.wrap(CRLF));
                        }

                        lastBlockHasCRLF = block.hasCrLf();

                        // write block to file
                        originSize += block.getDataLength();
                        this.filter.writeToDiskAndCheckFiltering(block.getByteBuffer());
                    }

                    // set file size and original file size to item
                    item.setFileSize(this.filter.getFileSize());
                    // Only the bytes of this request are counted, even when appending.
                    item.setOriginalFileSize(originSize);
                    // set temp file path to item
                    item.setTempFilePath(tempFile.getAbsolutePath());
                } catch (Exception ex) {
                    // the temporary file of this part is of no use; an appended file keeps the earlier pieces
                    if (!appending && null != tempFile) {
                        // Streams are closed before the delete so an open handle does not block
                        // it.
                        IoUtil.closeIO(channel, fos);
                        IoUtil.tryToDeleteFile(tempFile);
                    }
                    // Every failure, filter rejections included, reaches the caller as a parse
                    // exception.
                    throw new DEXTUploadNJDataParseFailedException("[DEXTNJ: Parsing the request data.]", ex);
                } finally {
                    IoUtil.closeIO(channel, fos);
                    channel = null;
                    fos = null;
                }
            }
        } else {
            // form item as default
            item = new MultipartItem();
            item.setItemType(MultipartType.Form);
        }

        return item;
    }

    @Override
    public void flush() {
        // Reads and discards the rest of the body up to the declared length. Bytes already in the
        // line buffer stay there, and entityLength is not advanced.
        int size = this.environment.getSocketInputStreamReadBufferSize();
        byte[] blockBuffer = new byte[size];
        int readCount = 0;
        while (0 <= (readCount = readBytes(blockBuffer, size))) {
            if (0 >= this.remainLength) {
                break;
            }

            this.remainLength -= readCount;
        }
    }

    /*********************************************************************************************
     * Static Methods
     *********************************************************************************************/
    private boolean isMultipartFormData(String contentType) {
        // compare contentType with 'multipart/form-data'
        return null != contentType && contentType.toLowerCase(Locale.ENGLISH).startsWith(MULTIPART_FORM_DATA);
    }

    /**
     * Same case-insensitive prefix test as isMultipartFormData, usable before a parser is built.
     */
    public static boolean isMultipartFromData(HttpServletRequest request) {
        // gets HTTP header - Content-Type
        String contentType = request.getContentType();

        if (contentType == null || !(contentType.toLowerCase(Locale.ENGLISH).startsWith(MULTIPART_FORM_DATA))) {
            // returns false if content type is null or not 'multipart/form-data'
            return false;
        }

        return true;
    }

    /*********************************************************************************************
     * Private Methods
     *********************************************************************************************/
    private String getBoundary(String contentType) {
        // find index of boundary
        int index = contentType.toLowerCase(Locale.ENGLISH).lastIndexOf(BOUNDARY);
        // lastIndexOf means the last "boundary=" wins. Matching ignores case, but the value keeps
        // its original case. Example: 'multipart/form-data; Boundary="xyz"; charset=UTF-8' gives
        // "xyz".
        if (index < 0) {
            return "";
        }
        // boundary string runs to the next parameter, without the quotes around it
        String value = contentType.substring(index + BOUNDARY.length()).split(";", 2)[0].trim();
        // The length check keeps a lone quote character from reaching substring(1, 0).
        if (1 < value.length() && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }

    private boolean isBoundary(DataBlock block) {
        byte[] source = block.getBlock();

        // Only the leading bytes are compared, so the line's trailing CRLF is ignored.
        if (source.length < this.boundary.length) {
            return false;
        }

        for (int i = 0; i < this.boundary.length; i++) {
            if ((this.boundary[i] ^ source[i]) != 0) {
                return false;
            }
        }

        return true;
    }

    private boolean isTerminator(DataBlock block) {
        byte[] source = block.getBlock();

        if (source.length < this.termination.length) {
            return false;
        }

        for (int i = 0; i < this.termination.length; i++) {
            if ((this.termination[i] ^ source[i]) != 0) {
                return false;
            }
        }

        return true;
    }

    private String getEncodedString(byte[] source, int start, int length) {
        if (this.charEncoding != null) {
            return new String(source, start, length, this.charEncoding);
        } else {
            return new String(source, start, length);
        }
    }

    private boolean isFileFormElement(String source) {
        // Exact, case-sensitive match of "; filename=", including the semicolon and the single
        // space.
        int index = source.indexOf(CONTENT_DISPOSITION_FILENAME);

        if (0 > index) {
            return false;
        }

        return true;
    }

    /**
     * Expects "Content-Disposition: form-data; a=x; b=y". tokens[0] is ignored, and the line needs
     * at least one "; ". With limit 3 a fourth parameter stays inside the third token's value. All
     * double quotes are removed, and a parameter without "=" maps to "". Example: '...; name="f";
     * filename="a.txt"' gives {name=f, filename=a.txt}.
     */
    private HashMap<String, String> parseContentDisposition(String source) {
        HashMap<String, String> parameters = new HashMap<String, String>();

        // split string value with ';' char
        String[] tokens = source.split("; ", 3);

        // parse first parameter
        tokens[1] = tokens[1].replace("\"", "");
        String[] keyNValue = tokens[1].split("=", 2);
        parameters.put(keyNValue[0], 2 == keyNValue.length ? keyNValue[1] : "");

        // parse second parameter if it exists
        if (3 == tokens.length) {
            tokens[2] = tokens[2].replace("\"", "");
            keyNValue = tokens[2].split("=", 2);

            parameters.put(keyNValue[0], 2 == keyNValue.length ? keyNValue[1] : "");
        }

        return parameters;
    }

    /**
     * Returns everything after the header name, parameters included, such as "text/plain;
     * charset=UTF-8".
     */
    private String getFileContentType(String source) {
        int index = source.indexOf(CONTENT_TYPE);

        if (0 > index) {
            return null;
        }

        // return substring via content-type
        return source.substring(index + CONTENT_TYPE.length());
    }

    /**
     * Returns 0 when nothing remains or size is 0. It never asks for more than remainLength.
     */
    private int readBytes(byte[] buffer, int size) {
        // declares return variable
        int readCount = 0;

        // returns zero if stream has already closed
        if (0 == this.remainLength) {
            return 0;
        }

        // returns zero if stream has an data to read and input size is zero
        if (0 < this.remainLength &&
                0 == size) {
            return 0;
        }

        try {
            // try InputStream retry time
            // all data should be read if socket stream have some data
            int retry = 0;
            int retryMax = this.environment.getStreamReadRetryCount();
            // Zero-length reads are retried up to the configured count. A count below 1 means no
            // read is attempted, and 0 is returned.
            while (0 == readCount && 0 < this.remainLength && ++retry <= retryMax) {
                // The cast is safe because remainLength is smaller than the int size here.
                readCount = this.bis.read(buffer, 0,
                        (this.remainLength < size) ?
                                (int) this.remainLength :
                                size);
            }
        } catch (SocketException e) {
            // throw DEXTUploadNJException if remote socket has disconnected
            throw new DEXTUploadNJDataParseFailedException(
                    "[DEXTNJ: Reading the request data.] The stream of the request is disconnected!",
                    e);
        } catch (IOException e) {
            // throw DEXTUploadNJException
            throw new DEXTUploadNJDataParseFailedException(
                    "[DEXTNJ: Reading the request data.] The stream of the request is disconnected!",
                    e);
        } catch (Exception e) {
            // throw DEXTUploadNJException
            throw new DEXTUploadNJDataParseFailedException(
                    "[DEXTNJ: Reading the request data.] The stream of the request is disconnected!",
                    e);
        }

        // The stream ended before the declared content length.
        if (-1 == readCount) {
            throw new DEXTUploadNJDataParseFailedException(
                    "[DEXTNJ: Reading the request data.] The stream of the request is disconnected!");
        }

        return readCount;
    }

    /**
     * One line or chunk. block holds the raw bytes, including the CRLF when crlf is true;
     * dataLength excludes it. Example: "name\r\n" has a 6-byte block and dataLength 4.
     * getByteBuffer covers only the data bytes.
     */
    private class DataBlock {
        private byte[] block;
        private boolean crlf;
        private int dataLength;

        public DataBlock(byte[] block, boolean crlf, int dataLength) {
            this.block = block;
            this.crlf = crlf;
            this.dataLength = dataLength;
        }

        public byte[] getBlock() {
            return this.block;
        }

        public boolean hasCrLf() {
            return this.crlf;
        }

        public int getDataLength() {
            return this.dataLength;
        }

        public ByteBuffer getByteBuffer() {
            return ByteBuffer.wrap(this.block, 0, this.dataLength);
        }
    }

    /**
     * Inside a part an empty block means the body ended before the closing delimiter.
     */
    private DataBlock readPartBlock() {
        DataBlock block = readBlock(false);

        // the request data has ended before the closing boundary
        if (0 == block.getBlock().length) {
            throw new DEXTUploadNJDataParseFailedException(
                    "[DEXTNJ: Reading the request data.] The request data ends before the closing boundary.");
        }
        return block;
    }

    /**
     * Returns the next line from the line buffer. With mustHasCrlf a line without CRLF fails;
     * without it the data is returned in buffer-sized pieces.
     */
    private DataBlock readBlock(boolean mustHasCrlf) {
        // get socket buffer size for read the stream
        int size = this.environment.getSocketInputStreamReadBufferSize();

        byte[] blockBuffer = null;
        byte[] lineBuffer = new byte[size];

        // fill the buffer, a read may return fewer bytes than asked
        int readCount;
        // Tops the buffer up to its capacity before scanning, so a line split across socket reads
        // is joined.
        while (0 < (readCount = readBytes(lineBuffer, this.buffer.remaining()))) {
            this.buffer.put(lineBuffer, 0, readCount);

            // add total length of entity
            this.entityLength += readCount;
            this.remainLength -= readCount;
        }
        int bufferLength = this.buffer.position();

        // check is the last block
        if (0 == this.buffer.position() &&
                0 == this.remainLength) {
            // if data does not exist on parser's buffer and input stream, return empty block
            return new DataBlock(new byte[0], false, 0);
        }

        // find the position of return charcter
        for (int i = 0; i < bufferLength; i++) {
            // A CR in the last filled byte may be half of a CRLF.
            if (CR == this.buffer.get(i)) {
                if (i + 1 == bufferLength) {
                    if (!mustHasCrlf) {
                        // keep the trailing CR in the buffer, the LF may follow in the next read
                        blockBuffer = new byte[i];

                        this.buffer.rewind();
                        this.buffer.get(blockBuffer, 0, i);
                        this.buffer.clear();

                        // The CR is kept as the only byte for the next call, so a CRLF split
                        // across reads is still recognised.
                        this.buffer.put(CR);
                        return new DataBlock(blockBuffer, false, i);
                    } else {
                        throw new DEXTUploadNJDataParseFailedException(
                                "[DEXTNJ: Reading the request data.] Block must include CRLF.");
                    }
                }

                if (LF == this.buffer.get(i + 1)) {
                    blockBuffer = new byte[i + 2];

                    this.buffer.rewind();
                    this.buffer.get(blockBuffer, 0, i + 2);
                    this.buffer.compact();
                    // compact copies up to the limit, which is still the capacity. The position is
                    // reset to the number of real bytes left.
                    this.buffer.position(bufferLength - (i + 2));

                    // dataLength excludes the CRLF, while the block keeps it.
                    return new DataBlock(blockBuffer, true, i);
                }
            }
        }

        if (mustHasCrlf) {
            // throw exception if the block must has cr and lf at end of last
            throw new DEXTUploadNJDataParseFailedException(
                    "[DEXTNJ: Reading the request data.] Block must include CRLF.");
        } else {
            // if the block is not a last line, returns the block
            blockBuffer = new byte[bufferLength];

            this.buffer.rewind();
            this.buffer.get(blockBuffer, 0, bufferLength);
            this.buffer.clear();

            // No CR was found in the whole buffer, so all of it is returned as one chunk without
            // CRLF.
            return new DataBlock(blockBuffer, false, bufferLength);
        }
    }
}
