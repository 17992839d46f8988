/*
 * Presents a parsed upload as a Spring multipart request. Uploaded files are registered with the
 * Spring base class as MultipartFile wrappers, and form fields from the same collection are merged
 * into the servlet parameter methods. Only the two-argument constructor stores the collection and
 * builds the file map; the one-argument constructor leaves both unset. Parameter lookups give form
 * fields priority over the wrapped request's parameters, and getParameterMap is rebuilt from those
 * lookups on each call.
 */
package brarerix.dextuploadnj.support.spring;

import brarerix.dextuploadnj.FileItem;
import brarerix.dextuploadnj.FormItem;
import brarerix.dextuploadnj.MultipartCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpHeaders;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.support.AbstractMultipartHttpServletRequest;

/**
 * DEXTUploadNJ의 업로드 데이터를 표현하는 Spring Framework의 Class입니다.
 *
 */
public class DEXTUploadNJMultipartHttpServletRequest extends AbstractMultipartHttpServletRequest {
    
    /**
     * Read by every parameter and content-type lookup below; stays null when the one-argument
     * constructor is used.
     */
    private MultipartCollection multiparts;
    
    /**
     * DEXTUploadNJMultipartHttpServletRequest의 객체를 생성합니다.
     *
     * @param request 업로드한 데이터의 Http 요청
     */
    public DEXTUploadNJMultipartHttpServletRequest(HttpServletRequest request) {
        super(request);
    }
    /**
     * DEXTUploadNJMultipartHttpServletRequest의 객체를 생성합니다.
     *
     * @param request 업로드한 데이터의 Http 요청
     * @param collection 업로드한 데이터의 컬렉션
     */
    public DEXTUploadNJMultipartHttpServletRequest(HttpServletRequest request, MultipartCollection collection) {
        super(request);
        this.multiparts = collection;
        // Must run after the collection is stored, since initFileMap reads it; the base class then
        // answers its file lookups from this map.
        super.setMultipartFiles(this.initFileMap(this.multiparts));
    }
    /**
     * 업로드한 데이터의 MultipartCollection 객체를 리턴합니다.
     *
     * @return 업로드한 데이터의 MultipartCollection 객체
     */
    public MultipartCollection getMultipartCollection() {
        return this.multiparts;
    }
    /**
     * 업로드한 파일의 파라미터 정보에 대해 MultiValuedMap으로 초기화한다.
     * @param collection 업로드한 데이터의 MultipartCollection 객체
     * @return 업로드한 파일의 파라미터 정보에 대한 MultiValuedMap
     */
    private MultiValueMap<String, MultipartFile> initFileMap(MultipartCollection collection) {
        // LinkedMultiValueMap keeps group order and lets one name hold several files, so two items
        // in group files give files -> [first, second] in collection order.
        MultiValueMap<String, MultipartFile> map = new LinkedMultiValueMap<String, MultipartFile>();
        String key = null;
        for(Iterator<String> keys = collection.getFileGroupNames().iterator(); keys.hasNext();) {
           key = keys.next();
           for(FileItem item : collection.getFileItems(key)) {
              map.add(key, new DEXTUploadNJMultipartFile(item));
           }
        }
        return map;
    }
    /*
     * (non-Javadoc)
     * @see javax.servlet.http.HttpServletRequestWrapper#getParameterNames()
     */
    @Override
    public Enumeration<String> getParameterNames() {
        // A HashSet merges the wrapped request's names with the form group names, so a name
        // present in both appears once; the resulting order is not defined.
        Set<String> paramNames = new HashSet<String>();
        Enumeration<String> paramEnum = super.getParameterNames();
        while(paramEnum.hasMoreElements()) {
            paramNames.add(paramEnum.nextElement());
        }
        for(Iterator<String> iterator = this.multiparts.getFormGroupNames().iterator(); iterator.hasNext();) {
            paramNames.add(iterator.next());
        }
        return Collections.enumeration(paramNames);
    }
    /*
     * (non-Javadoc)
     * @see javax.servlet.http.HttpServletRequestWrapper#getParameter(java.lang.String)
     */
    @Override
    public String getParameter(String name) {
        // A form field with this name wins over a parameter of the wrapped request; the lookup
        // falls through only when no such field exists.
        FormItem item = this.multiparts.getFormItem(name);
        if(item != null) {
            return item.getValue();
        }
        return super.getParameter(name);
    }
    /*
     * (non-Javadoc)
     * @see javax.servlet.http.HttpServletRequestWrapper#getParameterValues(java.lang.String)
     */
    @Override
    public String[] getParameterValues(String name) {
        ArrayList<FormItem> list = this.multiparts.getFormItems(name);
        // An empty list means there is no form field, so the wrapped request's values, possibly
        // null, are returned instead.
        if(list.size() > 0) {
            String[] values = new String[list.size()];
            for(int i = 0; i < list.size(); i++) {
                values[i] = list.get(i).getValue();
            }
            return values;
        }
        return super.getParameterValues(name);
    }
    /*
     * (non-Javadoc)
     * @see javax.servlet.ServletRequestWrapper#getParameterMap()
     */
    @Override
    public Map<String, String[]> getParameterMap() {
        Map<String, String[]> params = new HashMap<String, String[]>();
        // Uses this class's own getParameterNames and getParameterValues so the map carries the
        // same merged view, with form values taking priority.
        Enumeration<String> names = this.getParameterNames();
        String name = null;
        while(names.hasMoreElements()) {
            name = names.nextElement();
            params.put(name, this.getParameterValues(name));
        }
        return Collections.unmodifiableMap(params);
    }
    /*
     * (non-Javadoc)
     * @see org.springframework.web.multipart.MultipartRequest#getMultipartContentType(java.lang.String)
     */
    @Override
    public String getMultipartContentType(String paramOrFileName) {
        // Only file items are consulted, so a form field name yields null here.
        FileItem item = this.multiparts.getFileItem(paramOrFileName);
        return item == null ? null : item.getContentType();
    }
    /*
     * (non-Javadoc)
     * @see org.springframework.web.multipart.MultipartHttpServletRequest#getMultipartHeaders(java.lang.String)
     */
    @Override
    public HttpHeaders getMultipartHeaders(String paramOrFileName) {
        String contentType = this.getMultipartContentType(paramOrFileName);
        if(contentType == null) {
            // With no content type the result is null rather than an empty HttpHeaders.
            return null;
        }
        HttpHeaders headers = new HttpHeaders();
        headers.add(HttpHeaders.CONTENT_TYPE, contentType);
        return headers;
    }
}
