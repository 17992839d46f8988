package brarerix.dextuploadnj.support.spring;

import brarerix.dextuploadnj.FileDownloadImpl;
import brarerix.dextuploadnj.FileDownloadable;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.servlet.view.AbstractView;

/**
 * 다운로드하는 요청을 처리하는 Spring Framework의 추상 View Class입니다.
 *
 */
public abstract class DEXTUploadNJAbstractDownloadableView extends AbstractView {
    
	/**
	 * Fallback Content-Type that subclasses apply when no mime is set or the mime is empty.
	 */
	protected static final String CONTENT_TYPE_APP_OCTET_STREAM = "application/octet-stream";
	
    private String filename;
    private String mime;
    private boolean inline;
    private String charsetName;
    /**
     * One downloader is created per view and reused for every render of that view, so settings
     * written to it, such as client cache, carry over between requests.
     */
    private FileDownloadable downloader;
    
    /**
     * DEXTUploadNJAbstractDownloadableView의 객체를 생성합니다.
     */
    public DEXTUploadNJAbstractDownloadableView() {
        this.setFilename(null);
        this.setMime(null);
        this.setInline(false);
        this.setCharsetName(null);
        // The downloader must exist before any subclass constructor body runs, because
        // setUseClientCache and isUseClientCache delegate to it and have no field of their own.
        this.downloader = new FileDownloadImpl();
    }
    /**
     * 파일을 다운로드 처리하는 메소드입니다.
     *
     * @param downloader 다운로드 요청을 처리하는 interface
     * @param model Spring Framework의 model 값
     * @param request Http request에 대한 Servlet Object 값
     * @param response Http response에 대한 Servlet Object 값
     * @throws Exception 예외사항(DEXTUploadNJException 등)
     */
    protected abstract void doRenderImpl(FileDownloadable downloader, Map<String, Object> model, HttpServletRequest request, HttpServletResponse response) throws Exception;
    /*
     * (non-Javadoc)
     * @see org.springframework.web.servlet.view.AbstractView#renderMergedOutputModel(java.util.Map, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Every render goes through the same downloader instance created in the constructor. Model
        // values are passed on but not read here.
        this.doRenderImpl(this.downloader, model, request, response);
    }
    /**
     * 다운로드 시 사용할 파일명입니다.
     * @return 다운로드 시 사용할 파일명
     */
    public String getFilename() {
        return filename;
    }
    
    /**
     * 다운로드 시 사용할 파일명을 설정합니다.
     * @param filename 다운로드 시 사용할 파일명
     */
    public void setFilename(String filename) {
        this.filename = filename;
    }
    
    /**
     * 다운로드 시 사용할 파일의 Content-Type 값입니다.
     * @return 다운로드 시 사용할 파일의 Content-Type 값
     */
    public String getMime() {
        return mime;
    }
    
    /**
     * 다운로드 시 사용할 파일의 Content-Type 값을 설정합니다.
     * @param mime 다운로드 시 사용할 파일의 Content-Type 값
     */
    public void setMime(String mime) {
        this.mime = mime;
    }
    
    /**
     * 다운로드 시 브라우저의 특별한 처리 없이 바로 렌더링을 시도하는지 여부입니다.
     * @return 다운로드 시 브라우저의 특별한 처리 없이 바로 렌더링을 시도하는지 여부
     */
    public boolean isInline() {
        return inline;
    }
    
    /**
     * 다운로드 시 브라우저의 특별한 처리 없이 바로 렌더링을 시도하는지 여부를 설정합니다.
     * @param inline 다운로드 시 브라우저의 특별한 처리 없이 바로 렌더링을 시도하는지 여부
     */
    public void setInline(boolean inline) {
        this.inline = inline;
    }
    
    /**
     * 다운로드 시 파일명에 대해 사용할 Character Encoding 값입니다.
     * @return 다운로드 시 파일명에 대해 사용할 Character Encoding 값
     */
    public String getCharsetName() {
        return charsetName;
    }
    
    /**
     * 다운로드 시 파일명에 대해 사용할 Character Encoding 값을 설정합니다.
     * @param charsetName 다운로드 시 파일명에 대해 사용할 Character Encoding 값
     */
    public void setCharsetName(String charsetName) {
        this.charsetName = charsetName;
    }
    /**
     * 브라우저 캐시를 사용할지를 의미하는 값을 리턴합니다.
     *
     * @return 브라우저 캐시를 사용할지를 의미하는 값
     */
    public boolean isUseClientCache() {
        // Client-cache state lives only in the downloader, not in this view.
        return this.downloader.isUseClientCache();
    }
    /**
     * 브라우저 캐시를 사용할지를 의미하는 값을 설정합니다.
     *
     * @param useClientCache 브라우저 캐시를 사용할지를 의미하는 값
     */
    public void setUseClientCache(boolean useClientCache) {
        this.downloader.setUseClientCache(useClientCache);
    }
}
