/*
 * Lets Spring MVC code receive an uploaded file item as a MultipartFile while library code can
 * still use it as a FileItem. Every member forwards to the single wrapped item, so the two views
 * always agree. All state, such as the temporary file, the copy option and the last saved path,
 * lives only in that item. The Spring-side content methods getBytes, getInputStream and transferTo
 * read the item's temporary file and first reject one that was set but no longer exists on disk.
 * They report every failure as IOException, with the library exception as the cause.
 */
package brarerix.dextuploadnj.support.spring;

import brarerix.dextuploadnj.DEXTUploadNJException;
import brarerix.dextuploadnj.Definition;
import brarerix.dextuploadnj.FileCopyOption;
import brarerix.dextuploadnj.FileItem;
import brarerix.dextuploadnj.MultipartType;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.springframework.web.multipart.MultipartFile;

/**
 * DEXTUploadNJ의 파일 데이터를 표현하는 Spring Framework의 Class입니다.
 *
 */
public class DEXTUploadNJMultipartFile implements MultipartFile, FileItem {
    
    /**
     * Set once by the constructor and never replaced; every method below reads from or writes to
     * this item.
     */
    private FileItem item;
    
    /**
     * DEXTUploadNJMultipartFile의 객체를 생성합니다.
     *
     * @param item 업로드한 파라미터의 파일 데이터
     */
    public DEXTUploadNJMultipartFile(FileItem item) {
        this.item = item;
    }
    /* (non-Javadoc)
     * @see org.springframework.web.multipart.MultipartFile#getName()
     */
    @Override
    public String getName() {
        // Spring's part name is the form field name of the upload, not the name of the uploaded
        // file.
        return this.item.getFieldName();
    }
    /* (non-Javadoc)
     * @see org.springframework.web.multipart.MultipartFile#getOriginalFilename()
     */
    @Override
    public String getOriginalFilename() {
        // Spring's original filename maps to the item's filename, the same value that getFilename
        // returns below.
        return this.item.getFilename();
    }
    /* (non-Javadoc)
     * @see org.springframework.web.multipart.MultipartFile#getContentType()
     */
    @Override
    public String getContentType() {
        return this.item.getContentType();
    }
    /* (non-Javadoc)
     * @see org.springframework.web.multipart.MultipartFile#isEmpty()
     */
    @Override
    public boolean isEmpty() {
        return this.item.isEmpty();
    }
    /* (non-Javadoc)
     * @see org.springframework.web.multipart.MultipartFile#getSize()
     */
    @Override
    public long getSize() {
        // Reports getFileSize rather than getOriginalFileSize, so Spring sees the same size that
        // the 10 MiB limit in getBytes checks.
        return this.item.getFileSize();
    }
    /* (non-Javadoc)
     * @see org.springframework.web.multipart.MultipartFile#getBytes()
     */
    @Override
    public byte[] getBytes() throws IOException {
        // A null temp file passes this check; only a temp file that is set but has since been
        // removed from disk is rejected here.
        File temp = this.item.getTempFile();
        if(temp != null && !temp.exists()) {
            throw new IOException(new DEXTUploadNJException("[DEXTNJ: Getting file content as bytes-array.] Byte array can not be obtained because there is no temporary file."));
        }
        FileInputStream fis = null;
        ByteBuffer bytes = null;
        // Read buffer of the library's default stream size; each read copies at most this many
        // bytes into the ByteBuffer.
        byte[] buffer = new byte[Definition.DEFAULT_STREAM_BUFFER_SIZE];
        
        // 10MB이하일 때만 Byte Array를 생성
        if(10485760L < this.item.getFileSize()) {
            // Files whose recorded size exceeds 10485760 bytes (10 × 1024 × 1024) are refused
            // before any reading, so a 12 MB upload fails here while one of exactly 10485760 bytes
            // is read.
            throw new IOException(new DEXTUploadNJException("[DEXTNJ: Getting file content as bytes-array.] The size of file is too large to return to byte array."));
        }
        
        try {
            fis = new FileInputStream(temp);
            // The buffer is always allocated at the full cap, whatever the file's size, because
            // the size check above limits the recorded size to this value.
            bytes = ByteBuffer.allocate(10485760);
            int readCount = 0;
            // read returns -1 at end of file, which ends the loop; a read of 0 bytes puts nothing
            // and loops again.
            while((readCount = fis.read(buffer, 0, buffer.length)) >= 0) {
                bytes.put(buffer, 0, readCount);
            }
        }
        catch(Exception e) {
            // Any failure while opening or reading, including a runtime exception, is rethrown as
            // IOException so callers see only the exception type that MultipartFile declares.
            throw new IOException(e);
        }
        finally {
            if(fis != null) {
                // Closing in finally releases the file handle on both the normal path and the
                // failure path.
                fis.close();
            }
        }
        // position() counts the bytes written, so only that prefix is copied out: a 3000-byte file
        // yields a 3000-byte array rather than the 10485760-byte backing array.
        return Arrays.copyOf(bytes.array(), bytes.position());
    }
    /* (non-Javadoc)
     * @see org.springframework.web.multipart.MultipartFile#getInputStream()
     */
    @Override
    public InputStream getInputStream() throws IOException {
        File temp = this.item.getTempFile();
        if(temp != null && !temp.exists()) {
            throw new IOException(new DEXTUploadNJException("[DEXTNJ: Getting the InputStream Object.] InputStream object can not be created because there is no temporary file."));
        }
        // With no temp file this returns null instead of throwing; otherwise the caller owns the
        // new stream and must close it.
        return temp == null ? null : (new FileInputStream(temp));
    }
    /* (non-Javadoc)
     * @see org.springframework.web.multipart.MultipartFile#transferTo(java.io.File)
     */
    @Override
    public void transferTo(File dest) throws IOException {
        File temp = this.item.getTempFile();
        if(temp != null && !temp.exists()) {
            throw new IOException(new DEXTUploadNJException("[DEXTNJ: Transferring the temporary file to the target.] File can not be saved because there is no temporary file."));
        }
        // An existing destination is deleted first because the save below is called with overwrite
        // false; if the delete fails, the transfer stops before anything is written.
        if(dest.exists() && !dest.delete()) {
            throw new IOException(new DEXTUploadNJException(new StringBuilder("[DEXTNJ: Transferring the temporary file to the target.] Destination file [").append(dest.getAbsolutePath()).append("] already exists and could not be deleted").toString()));
        }
        try {
            // The destination is split into its parent directory and file name to fit saveAs, and
            // both the overwrite and copy arguments are passed as false.
            this.item.saveAs(dest.getParent(), dest.getName(), false, false);
        }
        catch(DEXTUploadNJException e) {
            // saveAs failures arrive as DEXTUploadNJException, which is wrapped because transferTo
            // may throw only IOException.
            throw new IOException(e);
        }
    }
    /* (non-Javadoc)
     * @see brarerix.dextuploadnj.MultipartItem#getFieldName()
     */
    @Override
    public String getFieldName() {
        // From here each FileItem method forwards unchanged, so getFieldName matches getName and
        // getFilename matches getOriginalFilename.
        return this.item.getFieldName();
    }
    /* (non-Javadoc)
     * @see brarerix.dextuploadnj.MultipartItem#getItemType()
     */
    @Override
    public MultipartType getItemType() {
        return this.item.getItemType();
    }
    /* (non-Javadoc)
     * @see brarerix.dextuploadnj.FileItem#getFilename()
     */
    @Override
    public String getFilename() {
        return this.item.getFilename();
    }
    /* (non-Javadoc)
     * @see brarerix.dextuploadnj.FileItem#getFilenameWithoutExtension()
     */
    @Override
    public String getFilenameWithoutExtension() {
        return this.item.getFilenameWithoutExtension();
    }
    /* (non-Javadoc)
     * @see brarerix.dextuploadnj.FileItem#getTempFilePath()
     */
    public String getTempFilePath() {
        return this.item.getTempFilePath();
    }
    /* (non-Javadoc)
     * @see brarerix.dextuploadnj.FileItem#getTempFile()
     */
    public File getTempFile() {
        return this.item.getTempFile();
    }
    /* (non-Javadoc)
     * @see brarerix.dextuploadnj.FileItem#getFileSize()
     */
    public long getFileSize() {
        return this.item.getFileSize();
    }
    /* (non-Javadoc)
     * @see brarerix.dextuploadnj.FileItem#getOriginalFileSize()
     */
    @Override
    public long getOriginalFileSize() {
        return this.item.getOriginalFileSize();
    }
    /* (non-Javadoc)
     * @see brarerix.dextuploadnj.FileItem#isEligibleFile()
     */
    @Override
    public boolean isEligibleFile() {
        return this.item.isEligibleFile();
    }
    /* (non-Javadoc)
     * @see brarerix.dextuploadnj.FileItem#getExtension()
     */
    public String getExtension() {
        return this.item.getExtension();
    }
    /* (non-Javadoc)
     * @see brarerix.dextuploadnj.FileItem#getLastSavedFilePath()
     */
    @Override
    public String getLastSavedFilePath() {
        return this.item.getLastSavedFilePath();
    }
    /* (non-Javadoc)
     * @see brarerix.dextuploadnj.FileItem#getLastSavedFilename()
     */
    @Override
    public String getLastSavedFilename() {
        return this.item.getLastSavedFilename();
    }
    /* (non-Javadoc)
     * @see brarerix.dextuploadnj.FileItem#deleteTempFile()
     */
    @Override
    public void deleteTempFile() {
        // If getTempFile still returns the same path after this, getBytes, getInputStream and
        // transferTo throw IOException because their existence check fails.
        this.item.deleteTempFile();
    }
    /* (non-Javadoc)
     * @see brarerix.dextuploadnj.FileItem#getFileCopyOption()
     */
    public FileCopyOption getFileCopyOption() {
        return this.item.getFileCopyOption();
    }
    /* (non-Javadoc)
     * @see brarerix.dextuploadnj.FileItem#setFileCopyOption(brarerix.dextuploadnj.FileCopyOption)
     */
    public void setFileCopyOption(FileCopyOption fileCopyOption) {
        // Sets the option on the wrapped item itself, so it also applies to later save calls made
        // on that item directly.
        this.item.setFileCopyOption(fileCopyOption);
    }
    /* (non-Javadoc)
     * @see brarerix.dextuploadnj.FileItem#saveAs(java.lang.String, java.lang.String, boolean, boolean)
     */
    @Override
    public String saveAs(String targetDirectoryPath, String targetFilename, boolean overwrite, boolean copy) {
        // The saveAs and save overloads pass their arguments straight through. Any defaulting of
        // an omitted directory, overwrite or copy value happens inside the wrapped item, and the
        // returned string is whatever that item returns.
        return this.item.saveAs(targetDirectoryPath, targetFilename, overwrite, copy);
    }
    /* (non-Javadoc)
     * @see brarerix.dextuploadnj.FileItem#saveAs(java.lang.String, java.lang.String, boolean)
     */
    @Override
    public String saveAs(String targetDirectoryPath, String targetFilename, boolean overwrite) {
        return this.item.saveAs(targetDirectoryPath, targetFilename, overwrite);
    }
    /* (non-Javadoc)
     * @see brarerix.dextuploadnj.FileItem#saveAs(java.lang.String, java.lang.String)
     */
    @Override
    public String saveAs(String targetDirectoryPath, String targetFilename) {
        return this.item.saveAs(targetDirectoryPath, targetFilename);
    }
    /* (non-Javadoc)
     * @see brarerix.dextuploadnj.FileItem#saveAs(java.lang.String, boolean, boolean)
     */
    @Override
    public String saveAs(String targetFilename, boolean overwrite, boolean copy) {
        return this.item.saveAs(targetFilename, overwrite, copy);
    }
    /* (non-Javadoc)
     * @see brarerix.dextuploadnj.FileItem#saveAs(java.lang.String, boolean)
     */
    @Override
    public String saveAs(String targetFilename, boolean overwrite) {
        return this.item.saveAs(targetFilename, overwrite);
    }
    /* (non-Javadoc)
     * @see brarerix.dextuploadnj.FileItem#saveAs(java.lang.String)
     */
    @Override
    public String saveAs(String targetFilename) {
        return this.item.saveAs(targetFilename);
    }
    /* (non-Javadoc)
     * @see brarerix.dextuploadnj.FileItem#save(java.lang.String, boolean, boolean)
     */
    @Override
    public String save(String targetDirectoryPath, boolean overwrite, boolean copy) {
        return this.item.save(targetDirectoryPath, overwrite, copy);
    }
    /* (non-Javadoc)
     * @see brarerix.dextuploadnj.FileItem#save(java.lang.String, boolean)
     */
    @Override
    public String save(String targetDirectoryPath, boolean overwrite) {
        return this.item.save(targetDirectoryPath, overwrite);
    }
    /* (non-Javadoc)
     * @see brarerix.dextuploadnj.FileItem#save(java.lang.String)
     */
    @Override
    public String save(String targetDirectoryPath) {
        return this.item.save(targetDirectoryPath);
    }
    /* (non-Javadoc)
     * @see brarerix.dextuploadnj.FileItem#save(boolean, boolean)
     */
    @Override
    public String save(boolean overwrite, boolean copy) {
        return this.item.save(overwrite, copy);
    }
    /* (non-Javadoc)
     * @see brarerix.dextuploadnj.FileItem#save(boolean)
     */
    @Override
    public String save(boolean overwrite) {
        return this.item.save(overwrite);
    }
    /* (non-Javadoc)
     * @see brarerix.dextuploadnj.FileItem#save()
     */
    @Override
    public String save() {
        return this.item.save();
    }
}
