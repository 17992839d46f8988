package brarerix.dextuploadnj.support.spring;

import brarerix.dextuploadnj.DEXTUploadNJException;
import brarerix.dextuploadnj.FileDownloadable;
import brarerix.dextuploadnj.StringUtil;

import java.io.File;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 파일을 전송하는 요청을 처리하는 Spring Framework의 View Class입니다.
 *
 */
public class DEXTUploadNJFileDownloadView extends DEXTUploadNJAbstractDownloadableView {
    
    /**
     * Defaults to false in every constructor and is copied onto the downloader on each render.
     */
    private boolean allowingWeakRange;
    private File file;
    /**
     * DEXTUploadNJFileDownloadView의 객체를 생성합니다.
     *
     * @param file 전송할 파일
     * @param filename 다운로드 시 사용할 파일명
     * @param mime 다운로드 시 사용할 파일의 Content-Type 값
     * @param inline 다운로드 시 브라우저의 특별한 처리 없이 바로 렌더링을 시도하는지 여부
     * @param useClientCache 브라우저 캐시를 사용할지를 의미하는 값
     */
    public DEXTUploadNJFileDownloadView(File file, String filename, String mime, boolean inline, boolean useClientCache) {
        super();
        this.setFile(file);
        this.setFilename(filename);
        this.setMime(mime);
        this.setInline(inline);
        this.setAllowingWeakRange(false);
        this.setCharsetName(null);
        // Runs after super(), which has already created the downloader this call writes to.
        // Shorter constructors arrive here with inline false and useClientCache true.
        this.setUseClientCache(useClientCache);
    }
    /**
     * DEXTUploadNJFileDownloadView의 객체를 생성합니다.
     *
     * @param file 전송할 파일
     * @param filename 다운로드 시 사용할 파일명
     * @param mime 다운로드 시 사용할 파일의 Content-Type 값
     * @param inline 다운로드 시 브라우저의 특별한 처리 없이 바로 렌더링을 시도하는지 여부
     */
    public DEXTUploadNJFileDownloadView(File file, String filename, String mime, boolean inline) {
        this(file, filename, mime, inline, true);
    }
    /**
     * DEXTUploadNJFileDownloadView의 객체를 생성합니다.
     *
     * @param file 전송할 파일
     * @param filename 다운로드 시 사용할 파일명
     * @param mime 다운로드 시 사용할 파일의 Content-Type 값
     */
    public DEXTUploadNJFileDownloadView(File file, String filename, String mime) {
        this(file, filename, mime, false, true);
    }
    /**
     * DEXTUploadNJFileDownloadView의 객체를 생성합니다.
     *
     * @param file 전송할 파일
     * @param filename 다운로드 시 사용할 파일명
     */
    public DEXTUploadNJFileDownloadView(File file, String filename) {
        this(file, filename, null, false, true);
    }
    /**
     * DEXTUploadNJFileDownloadView의 객체를 생성합니다.
     *
     * @param file 전송할 파일
     */
    public DEXTUploadNJFileDownloadView(File file) {
        this(file, null, null, false, true);
    }
    /**
     * DEXTUploadNJFileDownloadView의 객체를 생성합니다.
     */
    public DEXTUploadNJFileDownloadView() {
        this(null, null, null, false, true);
    }
    /* (non-Javadoc)
     * @see brarerix.dextuploadnj.support.spring.DEXTUploadNJAbstractDownloadableView#doRenderImpl(brarerix.dextuploadnj.FileDownloadable, java.util.Map, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doRenderImpl(FileDownloadable downloader, Map<String, Object> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // A view without a file cannot render, and this is reported as DEXTUploadNJException
        // before the downloader is called.
        if(this.file == null) {
            throw new DEXTUploadNJException("[DEXTNJ: Rendering the download view.] The file object to download is NULL.");
        }
        // A null or empty filename falls back to the file's own name, so /tmp/report.pdf gives
        // report.pdf. The value is stored on the view, so later renders keep it even if the file
        // is changed with setFile.
        if(StringUtil.isNullOrEmtpy(this.getFilename())) {
            this.setFilename(this.file.getName());
        }
        // Once the mime is defaulted to application/octet-stream, that value also stays on the
        // view.
        if(StringUtil.isNullOrEmtpy(this.getMime())) {
            this.setMime(CONTENT_TYPE_APP_OCTET_STREAM);
        }
        // Only a non-null charset touches the response. Null leaves the container's encoding as it
        // is.
        if(this.getCharsetName() != null) {
            response.setCharacterEncoding(this.getCharsetName());
        }
        // The value is copied just before download, so a change made with setAllowingWeakRange
        // after construction applies to the next render.
        downloader.setAllowingWeakRange(this.isAllowingWeakRange());
        downloader.download(request, response, this.file, this.getFilename(), this.getMime(), this.isInline());
    }
    /**
     * Http Range 조건에서 약하게 비교 로직 처리 여부를 의미하는 값을 리턴합니다.
     *
     * @return Http Range 조건에서 약하게 비교 로직 처리 여부를 의미하는 값
     */
    public boolean isAllowingWeakRange() {
        return allowingWeakRange;
    }
    /**
     * Http Range 조건에서 약하게 비교 로직 처리 여부를 설정합니다.
     *
     * @param allowingWeakRange Http Range 조건에서 약하게 비교 로직 처리 여부를 의미하는 값
     */
    public void setAllowingWeakRange(boolean allowingWeakRange) {
        this.allowingWeakRange = allowingWeakRange;
    }
    /**
     * 파일 객체를 리턴합니다.
     *
     * @return 파일 객체
     */
    public File getFile() {
        return file;
    }
    /**
     * 파일 객체를 설정합니다.
     *
     * @param file 파일 객체
     */
    public void setFile(File file) {
        this.file = file;
    }
}
