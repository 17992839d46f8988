package brarerix.dextuploadnj;

import java.io.File;
import java.util.Locale;

/**
 * File class
 * 
 */
public class MultipartFileItem implements FileItem {
    /**
     * lastSavedFilePath stays null until a save succeeds. A null fileCopyOption means the
     * environment default applies.
     */
    private MultipartItem item;
    private String lastSavedFilePath;
    private Environment environment;
    private FileCopyOption fileCopyOption;

    /**
     * Constructor.
     * 
     * @param environment DEXTUploader setting object.
     * @param item        MultipartItem object value.
     */
    public MultipartFileItem(Environment environment, MultipartItem item) {
        this.item = item;
        this.lastSavedFilePath = null;
        this.environment = environment;
        this.fileCopyOption = null;
    }

    /**
     * Get the name of the field element.
     *
     * @return Field Element Name.
     */
    @Override
    public String getFieldName() {
        return item.getFieldName();
    }

    /**
     * Get Form Element Value Format.
     * 
     * @return The format of the form element.
     */
    @Override
    public MultipartType getItemType() {
        return item.getItemType();
    }

    /**
     * Check if the specified file field is empty.
     * 
     * @return Whether the value is empty.
     */
    @Override
    public boolean isEmpty() {
        // Null and "" both count as no file chosen.
        if (null == item.getFilename() || item.getFilename().isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Get the filename. Returns file name including extension by default.
     * 
     * @return Default file name including extension.
     */
    @Override
    public String getFilename() {
        return item.getFilename();
    }

    /**
     * Get the file name without extension.
     * 
     * @return Default file name except extension.
     */
    @Override
    public String getFilenameWithoutExtension() {
        return IoUtil.getFilenameWithoutExtension(item.getFilename());
    }

    /**
     * Return the content type.
     * 
     * @return Return the content type of the file element.
     */
    @Override
    public String getContentType() {
        return item.getContentType();
    }

    /**
     * Return the path string of the temporary file if the current operation is in
     * loading. The temporary location is the internal location of the server.
     * 
     * @return Temporary file path.
     */
    @Override
    public String getTempFilePath() {
        return item.getTempFilePath();
    }

    /**
     * Returns the temporary file instance if the current operation is loading. The
     * temporary location is the internal location of the server.
     * 
     * @return Temporary file instance.
     */
    @Override
    public File getTempFile() {
        String path = item.getTempFilePath();

        if (path == null || path.isEmpty()) {
            return null;
        } else {
            return new File(path);
        }
    }

    /**
     * Get the file size.
     * 
     * @return Return the size of the file element expressed as a long data type.
     */
    @Override
    public long getFileSize() {
        return item.getFileSize();
    }

    /**
     * Get the file size before compression.
     * 
     * @return Return the size of the file element expressed as a long data type.
     */
    @Override
    public long getOriginalFileSize() {
        return item.getOriginalFileSize();
    }

    /**
     * Check if the files are eligible for saving.
     * 
     * @return Return if there is an uploaded file or if it is valid.
     */
    @Override
    public boolean isEligibleFile() {
        // Needs both a filename and a size above zero, so a named zero-byte upload is not
        // eligible.
        if (!isEmpty() && 0 < getFileSize())
            return true;
        else
            return false;
    }

    /**
     * Get only the extension when the file name is taken.
     * 
     * @return Only the extension is included.
     */
    @Override
    public String getExtension() {
        return IoUtil.getFileExtensionName(item.getFilename());
    }

    /**
     * Get the last saved file location.
     * 
     * @return Path of the last saved file.
     */
    @Override
    public String getLastSavedFilePath() {
        return lastSavedFilePath;
    }

    /**
     * Get the last saved file name.
     * 
     * @return File Name Last Saved.
     */
    @Override
    public String getLastSavedFilename() {
        // Null before any successful save.
        return IoUtil.getFilename(lastSavedFilePath);
    }

    /**
     * Delete the temporary file.
     */
    @Override
    public void deleteTempFile() {
        // The temp path is cleared only when deletion succeeds, so a failed delete can be retried
        // later. A second call after success does nothing.
        File tempfile = getTempFile();
        boolean isDeleted = false;

        if (null != tempfile) {
            isDeleted = IoUtil.tryToDeleteFile(tempfile);

            if (isDeleted) {
                item.setTempFilePath(null);

                // The companion file is the temp path plus the meta suffix. It is removed only
                // after the main file is gone.
                File extfile = new File(tempfile.getAbsolutePath().concat(Definition.EXTENSION_META_FILE_SUFFIX_NAME));
                IoUtil.tryToDeleteFile(extfile);
            }
        }
    }

    /**
     * Get the current file copy method.
     * 
     * @return File Copy Method Settings.
     */
    @Override
    public FileCopyOption getFileCopyOption() {
        // A per-item setting overrides the environment's setting.
        return (fileCopyOption == null) ? environment.getFileCopyOption() : fileCopyOption;
    }

    /**
     * Specifies the file copy method to use when moving and storing files.
     * 
     * @param fileCopyOption File Copy Method Settings.
     */
    @Override
    public void setFileCopyOption(FileCopyOption fileCopyOption) {
        this.fileCopyOption = fileCopyOption;
    }

    /**
     * Copy files.
     * 
     * @param source      Original file path.
     * @param destination Changed file path.
     * @param bufferSize  Number of bytes to use for buffer size.
     */
    private void copyFile(File source, File destination, int bufferSize) {
        FileCopyOption option = getFileCopyOption();

        switch (option) {
        case Stream:
            IoUtil.copyStream(source, destination, bufferSize);
            break;
        case Channel:
            IoUtil.copyNioChannel(source, destination);
            break;
        case ScatterGather:
            IoUtil.scatterGather(source, destination, bufferSize);
            break;
        case MemoryMapping:
            IoUtil.mapMemory(source, destination);
            break;
        default:
            break;
        }
    }

    /**
     * Save the file to a different name.
     * 
     * @param targetDirectoryPath Save pathname without filename.
     * @param targetFilename      New file name to be saved.
     * @param overwrite           Whether to overwrite if there is a file with the
     *                            same name.
     * @param copy                Whether to use the replication method to move the
     *                            same drives.
     * @return The result is full path of saved file.
     */
    @Override
    public String saveAs(String targetDirectoryPath, String targetFilename, boolean overwrite, boolean copy) {
        // After a save by move the temp path is cleared, so a second save on the same item throws
        // here.
        File file = getTempFile();
        if (file == null) {
            throw new DEXTUploadNJException(
                    "[DEXTNJ: Saving the temporary file to the target.] File can not be saved because there is no temporary file.");
        }

        // Both separator styles are turned into the platform's one before building File objects.
        targetDirectoryPath = IoUtil.convertPathSeparator(targetDirectoryPath, File.separatorChar);
        targetFilename = IoUtil.convertPathSeparator(targetFilename, File.separatorChar);

        File targetDir = new File(targetDirectoryPath);
        if (targetDir.isFile()) {
            throw new DEXTUploadNJException(String.format(Locale.ENGLISH,
                    "[DEXTNJ: Saving the temporary file to the target.] The directory path[%1$s] is not a directory. It is a file.",
                    targetDir.getAbsolutePath()));
        }
        // Missing directories are created only when the environment allows it.
        if (false == targetDir.exists()) {
            if (false == environment.getAutoMakingDirectory()) {
                throw new DEXTUploadNJException(
                        "[DEXTNJ: Saving the temporary file to the target.] Directory can not be created automatically. Please change the setting using 'makeDirectoryAuto' method.");
            }

            if (!targetDir.mkdirs()) {
                throw new DEXTUploadNJException(String.format(Locale.ENGLISH,
                        "[DEXTNJ: Saving the temporary file to the target.] Directory[%1$s] creation has been failed.",
                        targetDir.getAbsolutePath()));
            }
        }

        File targetFile = new File(targetDir, targetFilename);
        if (targetFile.isDirectory()) {
            throw new DEXTUploadNJException(String.format(Locale.ENGLISH,
                    "[DEXTNJ: Saving the temporary file to the target.] The file path[%1$s] is not a file. It is a directory.",
                    targetFile.getAbsolutePath()));
        }

        // Use another filename if there is a file with the same name
        if (!overwrite) {
            // Picks a free name such as "a(0).txt" but does not create it.
            targetFile = IoUtil.getUniqueFile(targetDir, targetFile.getName(), false);
        }

        if (!copy) {
            // Clears the way for renameTo, which on some platforms fails when the destination
            // exists. With overwrite off, the chosen name is already free.
            targetFile.delete();

            // If the rename fails, the file is copied with the configured copy method instead.
            if (!IoUtil.moveSystemcall(file, targetFile)) {
                try {
                    copyFile(file, targetFile, environment.getFileCopyBufferSize());
                } catch (DEXTUploadNJException e) {
                    throw new DEXTUploadNJException(
                            "[DEXTNJ: Saving the temporary file to the target.] The moving or copying job failed.", e);
                }
            }

            // The temp file is removed after a move or a fallback copy, so this item cannot be
            // saved again.
            deleteTempFile();
        } else {
            // Copy mode keeps the temp file, so the same upload can be saved to several places.
            copyFile(file, targetFile, environment.getFileCopyBufferSize());
        }

        // Updated only when no exception was thrown, so a failed save keeps the previous value.
        lastSavedFilePath = targetFile.getAbsolutePath();
        return lastSavedFilePath;
    }

    /**
     * Save the file to a different name.
     * 
     * @param targetDirectoryPath Save pathname without filename.
     * @param targetFilename      New file name to be saved.
     * @param overwrite           Whether to overwrite if there is a file with the
     *                            same name.
     * @return The result is full path of saved file.
     */
    @Override
    public String saveAs(String targetDirectoryPath, String targetFilename, boolean overwrite) {
        // The shorter overloads default to overwrite off and move rather than copy. Those without
        // a directory use the environment's default repository.
        return saveAs(targetDirectoryPath, targetFilename, overwrite, false);
    }

    /**
     * Save the file to a different name.
     * 
     * @param targetDirectoryPath Save pathname without filename.
     * @param targetFilename      New file name to be saved.
     * @return The result is full path of saved file.
     */
    @Override
    public String saveAs(String targetDirectoryPath, String targetFilename) {
        return saveAs(targetDirectoryPath, targetFilename, false, false);
    }

    /**
     * Save the file to a different name in the default repository set by
     * environment.
     * 
     * @param targetFilename    New file name to be saved.
     * @param overwrite         Whether to overwrite if there is a file with the
     *                          same name.
     * @param copy              Whether to use the copy method when the file moving
     *                          process occurs.
     * @return The result is full path of saved file.
     */
    @Override
    public String saveAs(String targetFilename, boolean overwrite, boolean copy) {
        return saveAs(environment.getDefaultRepository(), targetFilename, overwrite, copy);
    }

    /**
     * Save the file to a different name.
     * 
     * @param targetFilename   New file name to be saved.
     * @param overwrite        Whether to overwrite if there is a file with the same
     *                         name.
     * @return The result is full path of saved file.
     */
    @Override
    public String saveAs(String targetFilename, boolean overwrite) {
        return saveAs(environment.getDefaultRepository(), targetFilename, overwrite, false);
    }

    /**
     * Save the file to a different name.
     * 
     * @param targetFilename  New file name to be saved.
     * @return The result is full path of saved file.
     */
    @Override
    public String saveAs(String targetFilename) {
        return saveAs(environment.getDefaultRepository(), targetFilename, false, false);
    }

    /**
     * Save the file with the original name.
     * 
     * @param targetDirectoryPath   Save path except file name.
     * @param overwrite             Whether to overwrite if there is a file with the
     *                              same name.
     * @param copy                  Whether to use the copy method when the file
     *                              moving process occurs.
     * @return The result is full path of saved file.
     */
    @Override
    public String save(String targetDirectoryPath, boolean overwrite, boolean copy) {
        return saveAs(targetDirectoryPath, getBaseFilename(), overwrite, copy);
    }

    /**
     * Get the original file name without any directory part.
     * 
     * @return Original file name only.
     */
    private String getBaseFilename() {
        // Drops any directory part sent with the upload, in either separator style. Example:
        // "C:\\docs\\a.txt" gives "a.txt".
        return IoUtil.getFilename(getFilename());
    }

    /**
     * Save the file with the original name.
     * 
     * @param targetDirectoryPath   Save path except file name.
     * @param overwrite             Whether to overwrite if there is a file with the
     *                              same name.
     * @return The result is full path of saved file.
     */
    @Override
    public String save(String targetDirectoryPath, boolean overwrite) {
        return saveAs(targetDirectoryPath, getBaseFilename(), overwrite, false);
    }

    /**
     * Save the file with the original name.
     * 
     * @param targetDirectoryPath   Save path except file name.
     * @return The result is full path of saved file.
     */
    @Override
    public String save(String targetDirectoryPath) {
        return saveAs(targetDirectoryPath, getBaseFilename(), false, false);
    }

    /**
     * Save the file with the original name.
     * @param overwrite	If there is a file with the same name, whether to overwrite it.
     * @param copy			Whether to use the copy method when the file moving process occurs.
     * 
     * @return The result is full path of saved file.
     */
    @Override
    public String save(boolean overwrite, boolean copy) {
        return saveAs(environment.getDefaultRepository(), getBaseFilename(), overwrite, copy);
    }

    /**
     * Save the file with the original name.
     * @param overwrite	If there is a file with the same name, whether to overwrite it.
     * 
     * @return The result is full path of saved file.
     */
    @Override
    public String save(boolean overwrite) {
        return saveAs(environment.getDefaultRepository(), getBaseFilename(), overwrite, false);
    }

    /**
     * Save the file with the original name.
     * 
     * @return The result is full path of saved file.
     */
    @Override
    public String save() {
        return saveAs(environment.getDefaultRepository(), getBaseFilename(), false, false);
    }
}
