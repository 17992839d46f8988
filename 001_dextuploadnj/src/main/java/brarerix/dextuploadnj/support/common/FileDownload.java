/*
 * Offers download overloads that all forward to one FileDownloadImpl and fill in defaults:
 * application/octet-stream for the MIME type, attachment rather than inline, and the file's own
 * name when none is given. The File overloads set the client-cache flag on the shared downloader
 * before each call, true unless one is passed. The InputStream overloads leave that flag as it
 * was.
 */
package brarerix.dextuploadnj.support.common;

import brarerix.dextuploadnj.FileDownloadImpl;
import brarerix.dextuploadnj.FileDownloadable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileDownload {
	/**
	 * There is one downloader per instance, so settings such as weak range and client cache carry
	 * over between calls on the same object.
	 */
	private FileDownloadable downloader = new FileDownloadImpl();
	
	public boolean isAllowingWeakRange() {
		return downloader.isAllowingWeakRange();
	}
	public void setAllowingWeakRange(boolean allowingWeakRange) {
		downloader.setAllowingWeakRange(allowingWeakRange);
	}
	
	public void download(HttpServletRequest request, HttpServletResponse response, InputStream target, String filename, String mime, boolean inline) throws IOException {
		// No client-cache setting is made here, so stream downloads use whatever value the
		// downloader already holds.
		downloader.download(request, response, target, filename, mime, inline) ;
	}
	public void download(HttpServletRequest request, HttpServletResponse response, InputStream target, String filename, String mime) throws IOException {
		downloader.download(request, response, target, filename, mime, false) ;
	}
	public void download(HttpServletRequest request, HttpServletResponse response, InputStream target, String filename) throws IOException {
		downloader.download(request, response, target, filename, "application/octet-stream", false) ;
	}
	
	public void download(HttpServletRequest request, HttpServletResponse response, File target, String filename, String mime, boolean inline, boolean useClientCache) throws IOException {
		// The flag is stored on the shared downloader and stays set for later calls, including
		// stream downloads.
		downloader.setUseClientCache(useClientCache);
		downloader.download(request, response, target, filename, mime, inline) ;
	}
	public void download(HttpServletRequest request, HttpServletResponse response, File target, String filename, String mime, boolean inline) throws IOException {
		downloader.setUseClientCache(true);
		downloader.download(request, response, target, filename, mime, inline) ;
	}
	public void download(HttpServletRequest request, HttpServletResponse response, File target, String filename, String mime) throws IOException {
		downloader.setUseClientCache(true);
		downloader.download(request, response, target, filename, mime, false) ;
	}
	public void download(HttpServletRequest request, HttpServletResponse response, File target, String filename) throws IOException {
		downloader.setUseClientCache(true);
		downloader.download(request, response, target, filename, "application/octet-stream", false) ;
	}
	public void download(HttpServletRequest request, HttpServletResponse response, File target) throws IOException {
		downloader.setUseClientCache(true);
		// The download name is taken from target, so a null target throws here before anything is
		// sent.
		downloader.download(request, response, target, target.getName(), "application/octet-stream", false) ;
	}
}
