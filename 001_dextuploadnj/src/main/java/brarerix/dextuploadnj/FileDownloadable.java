/*
 * Contract for sending a download to a servlet response. It has switches for client caching and
 * for serving a Range without If-Range, plus two download overloads: one for an open stream and
 * one for a file on disk.
 */
package brarerix.dextuploadnj;

import java.io.File;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface FileDownloadable {
    public boolean isAllowingWeakRange();
    public void setAllowingWeakRange(boolean allowingWeakRange);
    public boolean isUseClientCache();
    public void setUseClientCache(boolean useCache);
    
    public void download(
            HttpServletRequest request
            ,HttpServletResponse response
            ,InputStream target
            ,String filename
            ,String mime // video/3gpp2
            ,boolean inline
            );
    public void download(
            HttpServletRequest request
            ,HttpServletResponse response
            ,File target
            ,String filename
            ,String mime // video/3gpp2
            ,boolean inline
            );
}
