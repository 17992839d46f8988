package brarerix.dextuploadnj.support.spring;

import brarerix.dextuploadnj.DEXTUploadNJException;
import brarerix.dextuploadnj.FileDownloadable;
import brarerix.dextuploadnj.StringUtil;

import java.io.InputStream;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 스트림 객체를 전송하는 요청을 처리하는 Spring Framework의 View Class입니다.
 *
 */
public class DEXTUploadNJStreamDownloadView extends DEXTUploadNJAbstractDownloadableView {
    
    /**
     * This class never closes the stream, so closing is left to the downloader or the caller.
     */
    private InputStream inputStream;
    /**
     * DEXTUploadNJStreamDownloadView의 객체를 생성합니다.
     *
     * @param inputStream InputStream 객체
     * @param filename 다운로드 시 사용할 파일명
     * @param mime 다운로드 시 사용할 파일의 Content-Type 값
     * @param inline 다운로드 시 브라우저의 특별한 처리 없이 바로 렌더링을 시도하는지 여부
     */
    public DEXTUploadNJStreamDownloadView(InputStream inputStream, String filename, String mime, boolean inline) {
        super();
        this.setInputStream(inputStream);
        this.setFilename(filename);
        this.setMime(mime);
        this.setInline(inline);
        // No client-cache or weak-range setting is applied here, so the downloader keeps its own
        // values.
        this.setCharsetName(null);
    }
    /**
     * DEXTUploadNJStreamDownloadView의 객체를 생성합니다.
     *
     * @param inputStream InputStream 객체
     * @param filename 다운로드 시 사용할 파일명
     * @param mime 다운로드 시 사용할 파일의 Content-Type 값
     */
    public DEXTUploadNJStreamDownloadView(InputStream inputStream, String filename, String mime) {
        this(inputStream, filename, mime, false);
    }
    /**
     * DEXTUploadNJStreamDownloadView의 객체를 생성합니다.
     *
     * @param inputStream InputStream 객체
     * @param filename 다운로드 시 사용할 파일명
     */
    public DEXTUploadNJStreamDownloadView(InputStream inputStream, String filename) {
        this(inputStream, filename, null, false);
    }
    /**
     * DEXTUploadNJStreamDownloadView의 객체를 생성합니다.
     *
     * @param inputStream InputStream 객체
     */
    public DEXTUploadNJStreamDownloadView(InputStream inputStream) {
        this(inputStream, null, null, false);
    }
    /**
     * DEXTUploadNJStreamDownloadView의 객체를 생성합니다.
     */
    public DEXTUploadNJStreamDownloadView() {
        this(null, null, null, false);
    }
    /*
     * (non-Javadoc)
     * @see brarerix.dextuploadnj.support.spring.DEXTUploadNJAbstractDownloadableView#doRenderImpl
     * (brarerix.dextuploadnj.FileDownloadable, java.util.Map, javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    @Override
    protected void doRenderImpl(FileDownloadable downloader, Map<String, Object> model, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        if(this.inputStream == null) {
            throw new DEXTUploadNJException("[DEXTNJ: Rendering the download view.] InputStream object is NULL.");
        }
        // A stream carries no name, so unlike the file view there is no fallback, and a missing
        // filename fails the render.
        if(StringUtil.isNullOrEmtpy(this.getFilename())) {
            throw new DEXTUploadNJException("[DEXTNJ: Rendering the download view.] File name is necessary to download.");
        }
        // The mime defaults to application/octet-stream and is stored on the view, so later
        // renders keep that value.
        if(StringUtil.isNullOrEmtpy(this.getMime())) {
            this.setMime(CONTENT_TYPE_APP_OCTET_STREAM);
        }
        // Null leaves the response encoding as the container set it.
        if(this.getCharsetName() != null) {
            response.setCharacterEncoding(this.getCharsetName());
        }
        downloader.download(request, response, this.inputStream, this.getFilename(), this.getMime(), this.isInline());
    }
    /**
     * InputStream 객체를 리턴합니다.
     *
     * @return InputStream 객체
     */
    public InputStream getInputStream() {
        return inputStream;
    }
    /**
     * InputStream 객체를 설정합니다.
     *
     * @param inputStream InputStream 객체
     */
    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }
}
