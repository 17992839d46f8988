/*
 * Turns multipart servlet requests into DEXTUploadNJMultipartHttpServletRequest objects for Spring
 * MVC and removes their temporary files afterwards. resolveMultipart either reuses a collection
 * already stored as a request attribute or parses the body item by item into a new collection. The
 * parser and the file items read the shared Environment, so one of the two setters has to run
 * before any request is resolved. setServletContext supplies a default Environment whose temp
 * repository is the servlet container's temp directory.
 */
package brarerix.dextuploadnj.support.spring;

import brarerix.dextuploadnj.DEXTUploadNJException;
import brarerix.dextuploadnj.Definition;
import brarerix.dextuploadnj.Environment;
import brarerix.dextuploadnj.FileItem;
import brarerix.dextuploadnj.MultipartCollection;
import brarerix.dextuploadnj.MultipartFileItem;
import brarerix.dextuploadnj.MultipartFormDataParser;
import brarerix.dextuploadnj.MultipartFormItem;
import brarerix.dextuploadnj.MultipartItem;
import brarerix.dextuploadnj.MultipartType;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.springframework.web.context.ServletContextAware;
import org.springframework.web.multipart.MultipartException;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.MultipartResolver;
import org.springframework.web.util.WebUtils;

/**
 * DEXTUploadNJ의 업로드 요청을 처리하는 Spring Framework의 MultipartResolver Class입니다.
 *
 */
public class DEXTUploadNJMultipartResolver implements MultipartResolver, ServletContextAware {
    
    /**
     * Parsing settings, including the temp repository and compact mode, shared by every request
     * this resolver handles.
     */
    private Environment environment;
    /**
     * DEXTUploadNJMultipartResolver의 객체를 생성합니다.
     */
    public DEXTUploadNJMultipartResolver() {
        super();
    }
    /**
     * DEXTUploadNJMultipartResolver의 객체를 생성합니다.
     *
     * @param servletContext Servlet 컨텍스트
     */
    public DEXTUploadNJMultipartResolver(ServletContext servletContext) {
        super();
        this.setServletContext(servletContext);
    }
    
    /* (non-Javadoc)
     * @see org.springframework.web.context.ServletContextAware#setServletContext(javax.servlet.ServletContext)
     */
    @Override
    public void setServletContext(ServletContext servletContext) {
        // Fills in a default only when none exists, so an Environment already given through
        // setEnvironment is kept.
        if(this.getEnvironment() == null) {
            Environment env = new Environment();
            env.setTempRepository(WebUtils.getTempDir(servletContext).getPath());
            this.setEnvironment(env);
        }
    }
   /**
    * Environment 객체를 리턴합니다.
    *
    * @return Environment 객체
    */
    public Environment getEnvironment() {
        return environment;
    }
    /**
     * Environment 객체를 설정합니다.
     *
     * @param environment Environment 객체
     */
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }
    /*
     * (non-Javadoc)
     * @see org.springframework.web.multipart.MultipartResolver#cleanupMultipart(org.springframework.web.multipart.MultipartHttpServletRequest)
     */
    @Override
    public void cleanupMultipart(MultipartHttpServletRequest request) {
        // Expects a request created by resolveMultipart; temp files are deleted while the items
        // are still listed, and only then is the collection cleared.
        DEXTUploadNJMultipartHttpServletRequest dmhsreq = (DEXTUploadNJMultipartHttpServletRequest)request;
        MultipartCollection collection = dmhsreq.getMultipartCollection();
        collection.deleteTempFiles();
        collection.clear();
    }
    /*
     * (non-Javadoc)
     * @see org.springframework.web.multipart.MultipartResolver#isMultipart(javax.servlet.http.HttpServletRequest)
     */
    @Override
    public boolean isMultipart(HttpServletRequest request) {
        // Decides from the request alone, through the parser's static check, whether
        // resolveMultipart should be called.
        return MultipartFormDataParser.isMultipartFromData(request);
    }
    /*
     * (non-Javadoc)
     * @see org.springframework.web.multipart.MultipartResolver#resolveMultipart(javax.servlet.http.HttpServletRequest)
     */
    @Override
    public MultipartHttpServletRequest resolveMultipart(HttpServletRequest request) throws MultipartException {
        MultipartItem item = null;
        MultipartFormDataParser parser = null;
        MultipartCollection collection = null;
        try {
            // A collection already stored under this attribute is reused as it is and no parsing
            // happens; the failure handlers below then leave its temp files alone.
            collection = (MultipartCollection)request.getAttribute(Definition.DEXTUPLOADNJ_EXTENSION_FILE_UPLOAD_RESULT);
            if(collection == null) {
                collection = new MultipartCollection();
                // With no declared request encoding, the parser uses its own default; otherwise
                // the request's encoding is passed on.
                if(request.getCharacterEncoding() == null) {
                    parser = new MultipartFormDataParser(this.getEnvironment(), request);
                }
                else {
                    parser = new MultipartFormDataParser(this.getEnvironment(), request, request.getCharacterEncoding());
                }
                FileItem file = null;
                while((item = parser.parseNextItem()) != null) {
                    // Parts without a field name are skipped, and parts whose type is neither Form
                    // nor File are dropped as well.
                    if(item.getFieldName() != null) {
                        if(MultipartType.Form == item.getItemType()) {
                            collection.addItem(new MultipartFormItem(item));
                        }
                        else if(MultipartType.File == item.getItemType()) {
                            file = new MultipartFileItem(this.getEnvironment(), item);
                            // Compact 모드일 경우에는 유효하지 않은 파일을 Collection에 저장하지 않는다.
                            if(this.getEnvironment().isCompact() && !file.isEligibleFile()) {
                                continue;
                            }
                            collection.addItem(file);
                        }
                    }
                }
            }
            return new DEXTUploadNJMultipartHttpServletRequest(request, collection);
        }
        catch(DEXTUploadNJException dexte) {
            // 파싱이 중간에 실패하면 이미 저장된 임시 파일을 지운다.
            if(parser != null) collection.deleteTempFiles();
            // Both handlers wrap the cause in Spring's MultipartException, the exception type
            // resolveMultipart declares.
            throw new MultipartException("[DEXTNJ: Resolving multipart data.] Could not parse multipart request.", dexte);
        }
        catch(Exception e) {
            // parser is non-null only when this call began parsing, so temp files are deleted only
            // for a collection this call built.
            if(parser != null) collection.deleteTempFiles();
            throw new MultipartException("[DEXTNJ: Resolving multipart data.] Could not parse multipart request.", e);
        }
    }
}
