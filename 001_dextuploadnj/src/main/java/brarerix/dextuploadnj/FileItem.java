/*
 * Describes an uploaded file field: its name with and without extension, content type, temporary
 * file, current and original sizes, eligibility, and the path and name it was last saved under.
 * The save and saveAs overloads take shrinking combinations of a path, a file name, an overwrite
 * flag and a copy flag, and each returns a String.
 */
package brarerix.dextuploadnj;

import java.io.File;

public interface FileItem extends FieldItem {
    public boolean isEmpty();
    public String getFilename();
    public String getFilenameWithoutExtension();
    public String getContentType();
    public String getTempFilePath();
    public File getTempFile();
    public long getFileSize();
    public long getOriginalFileSize();
    
    public boolean isEligibleFile();
    public String getExtension();
    
    public String getLastSavedFilePath();
    public String getLastSavedFilename();
    
    public void deleteTempFile();
    
    public FileCopyOption getFileCopyOption();
    public void setFileCopyOption(FileCopyOption fileCopyOption);
    
    public String saveAs(String path, String filename, boolean overwrite, boolean copy);
    public String saveAs(String path, String filename, boolean overwrite);
    public String saveAs(String path, String filename);
    public String saveAs(String filename, boolean overwrite, boolean copy);
    public String saveAs(String filename, boolean overwrite);
    public String saveAs(String filename);
    public String save(String path, boolean overwrite, boolean copy);
    public String save(String path, boolean overwrite);
    public String save(String path);
    public String save(boolean overwrite, boolean copy);
    public String save(boolean overwrite);
    public String save();
}
