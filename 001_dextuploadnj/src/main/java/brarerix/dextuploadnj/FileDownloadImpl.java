/*
 * Serves a file or an open stream as an HTTP download. Both overloads resolve the response charset
 * with getEncoding, encode the name with getDownloadFilename, and set Content-Type,
 * Content-Disposition and binary transfer headers before copying bytes to the body. The stream
 * overload sends the whole body with caching off. The file overload answers 404 or 403 for a
 * missing or unreadable file. When client caching is on, it adds ETag and Last-Modified and may
 * end with 304 or 412, then uses Range and If-Range to choose between a 206 slice, a 416 and the
 * whole file. HEAD requests get headers but no body, and I/O failures are rethrown as the
 * unchecked DEXTUploadNJException.
 */
package brarerix.dextuploadnj;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FileDownloadImpl implements FileDownloadable {
    private static final String HEADER_CONTENT_TYPE = "Content-Type";
    private static final String HEADER_CONTENT_LENGTH = "Content-Length";
    private static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";
    private static final String HEADER_CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
    private static final String HEADER_EXPIRES = "Expires";
    private static final String HEADER_RANGE = "Range";
    private static final String HEADER_IF_RANGE = "If-Range";
    private static final String HEADER_CONTENT_RANGE = "Content-Range";
    private static final String HEADER_ACCEPT_RANGES = "Accept-Ranges";
    private static final String HEADER_ETAG = "ETag";
    private static final String HEADER_IF_NONE_MATCH = "If-None-Match";
    private static final String HEADER_LAST_MODIFIED = "Last-Modified";
    private static final String HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";
    private static final String HEADER_IF_UNMODIFIED_SINCE = "If-Unmodified-Since";
    private static final String HEADER_CACHE_CONTROL = "Cache-Control";
    
    /**
     * When true, a Range header is honoured on its own and If-Range is ignored; when false, a
     * Range is served only together with an If-Range date or ETag that still matches, and a Range
     * sent without If-Range gets 416.
     */
    private boolean allowingWeakRange;
    /**
     * When true, the file download sends ETag, Last-Modified, a one-year Cache-Control and
     * Expires, and evaluates If-None-Match, If-Modified-Since and If-Unmodified-Since; when false
     * it sends no-cache headers and skips those checks. The stream download never reads this flag.
     */
    private boolean useClientCache;
    
    /**
     * Defaults: a Range needs a matching If-Range, and client caching is on.
     */
    public FileDownloadImpl() {
        this.setAllowingWeakRange(false);
        this.setUseClientCache(true);
    }
    
    @Override
    public boolean isAllowingWeakRange() {
        return this.allowingWeakRange;
    }

    @Override
    public void setAllowingWeakRange(boolean allowingWeakRange) {
        this.allowingWeakRange = allowingWeakRange;
    }

    @Override
    public boolean isUseClientCache() {
        return this.useClientCache;
    }

    @Override
    public void setUseClientCache(boolean useCache) {
        this.useClientCache = useCache;
    }
    
    /**
     * Falls back to the JVM default charset when the response reports no encoding name or the JVM
     * does not support it; the result is used both for the filename bytes and for the charset
     * parameter of Content-Type.
     */
    private Charset getEncoding(String charsetName) {
        if(null != charsetName && Charset.isSupported(charsetName)) {
            return Charset.forName(charsetName);
        }
        
        return Charset.defaultCharset();
    }
    
    /**
     * Under UTF-8 the name is percent-encoded with URLEncoder, which writes a space as '+' and a
     * literal '+' as %2B, so callers can later swap '+' for %20. Under any other charset the
     * name's bytes in that charset are reread as ISO-8859-1, giving one char per byte. Example
     * under UTF-8: "a b.txt" becomes "a+b.txt" here and "a%20b.txt" in the header.
     */
    private String getDownloadFilename(String filename, Charset charset) {
        filename = IoUtil.getFilename(filename);
        try {
            // download file name encoding order
            if(charset.displayName().equalsIgnoreCase("UTF-8")) {
                filename = URLEncoder.encode(filename, charset.displayName());
            } else {
                filename = new String(filename.getBytes(charset), "ISO-8859-1");
            }
            return filename;
        } catch (UnsupportedEncodingException e) {
            throw new  DEXTUploadNJException(
                    "[DEXTNJ: Making the filename to download.]"
                    , e
                    );
        }
    }
    
    /**
     * Sends the stream whole, with no Content-Length, validators or range support, and with
     * Cache-Control forbidding caching.
     */
    @Override
    public void download(
            HttpServletRequest request
            ,HttpServletResponse response
            ,InputStream target
            ,String filename
            ,String mime // video/3gpp2
            ,boolean inline
            ) {
        // bypass proxy & caching
        response.setHeader(HEADER_CACHE_CONTROL, "no-cache, must-revalidate, max-age=0");
        
        Charset encoding = this.getEncoding(response.getCharacterEncoding());
        filename = this.getDownloadFilename(filename, encoding);
        
        response.setHeader(HEADER_CONTENT_TYPE, String.format("%1$s;charset=%2$s", mime, encoding.displayName()));
        // Turns the '+' that URLEncoder writes for a space into %20 inside the quoted filename.
        response.setHeader(HEADER_CONTENT_DISPOSITION, String.format("%1$s; filename=\"%2$s\";", (inline ? "inline" : "attachment"), filename.replaceAll("[+]", "%20")));
        response.setHeader(HEADER_CONTENT_TRANSFER_ENCODING, "binary");
        
        // Drops any body bytes already buffered while keeping the headers just set; on a response
        // that is already committed, the servlet API throws IllegalStateException here.
        response.resetBuffer();
        // Locale.ENGLISH keeps the lower-casing independent of the server locale, so "HEAD" maps
        // to "head"; a HEAD request stops after the headers.
        if(!request.getMethod().toLowerCase(Locale.ENGLISH).equals("head")) {
            try {
                OutputStream out = response.getOutputStream();
                IoUtil.copy(target, out);
                out.flush();
            } catch (IOException e) {
                throw new  DEXTUploadNJException(
                        "[DEXTNJ: Downloading stream data.]"
                        , e
                        );
            }
        }
    }
    
    /**
     * Each sendError path below returns at once, so the checks run strictly in this order:
     * existence, readability, caching conditions, range parsing, then the body.
     */
    @Override
    public void download(
            HttpServletRequest request
            ,HttpServletResponse response
            ,File target
            ,String filename
            ,String mime // video/3gpp2
            ,boolean inline
            ) {
        long fileLength = 0;
        long lastModified = 0;
        // A missing file ends with 404 and its canonical path in the message; a failure to send
        // that error is rethrown unchecked.
        if(!target.exists()) {
            try {
                response.sendError(
                                HttpServletResponse.SC_NOT_FOUND // Http status:404
                                , String.format(
                                        "[DEXTNJ: Downloading a file.] The file[%1$s] to download can not be found."
                                        , target.getCanonicalPath()
                                        )
                                );
                return;
            } catch (IOException e2) {
                throw new  DEXTUploadNJException(
                        "[DEXTNJ: Downloading a file.]"
                        , e2
                        );
            }
        }
        // A SecurityException while reading the length or the modification time ends with 403
        // before any content header is set.
        try {
            fileLength = target.length();
            // Example: a file time of 1700000000987 ms becomes 1700000000000, so it can equal the
            // second-precision values read from If-Modified-Since, If-Unmodified-Since and
            // If-Range.
            lastModified = target.lastModified() / 1000 * 1000; // HTTP dates carry whole seconds
        } catch(SecurityException se) {
            try {
                response.sendError(
                                HttpServletResponse.SC_FORBIDDEN // Http status:403
                                , String.format(
                                        "[DEXTNJ: Downloading a file.] There is no authority to read the file[%1$s] to download."
                                        , target.getCanonicalPath()
                                        )
                                );
                return;
            } catch (IOException e) {
                throw new  DEXTUploadNJException(
                        "[DEXTNJ: Downloading a file.]"
                        , e
                        );
            }
        }
        // Expires is one year after the file's modification time, not after the current time, and
        // is sent only when client caching is on.
        Calendar expired = Calendar.getInstance();
        expired.setTimeInMillis(lastModified);
        expired.add(Calendar.YEAR, 1);
        
        String range = request.getHeader(HEADER_RANGE);
        String previousETag = request.getHeader(HEADER_IF_NONE_MATCH);
        String eTag = ETagUtil.generateForFile(target);
        long modSince = request.getDateHeader(HEADER_IF_MODIFIED_SINCE); // 헤더가 없는 경우 -1을 반환함.
        long unmodSince = request.getDateHeader(HEADER_IF_UNMODIFIED_SINCE); // 헤더가 없는 경우 -1을 반환함.
        // A present If-None-Match takes precedence: the two date conditions below are evaluated
        // only when it is absent.
        if(this.isUseClientCache()) {
            // setting cache header
            response.setHeader(HEADER_ETAG, eTag);
            response.setDateHeader(HEADER_LAST_MODIFIED, lastModified);
            response.setHeader(HEADER_CACHE_CONTROL, "max-age=31536000"); // 1 year
            response.setDateHeader(HEADER_EXPIRES, expired.getTimeInMillis());
            
            // An exact ETag match gives 304 only when no Range was sent; with a Range, the request
            // falls through to range handling.
            if(null != previousETag && previousETag.equals(eTag) && null==range) {
                try {
                    response.sendError(HttpServletResponse.SC_NOT_MODIFIED); // Http status:304
                    return;
                } catch (IOException e2) {
                    throw new  DEXTUploadNJException(
                            "[DEXTNJ: Downloading a file.]"
                            , e2
                            );
                }
            }
            // A positive If-Modified-Since at or after the truncated modification time gives 304;
            // for example 1700000000000 against a file time of 1700000000000 matches. A missing
            // header reads as -1 and fails the 0 < test.
            if(null == previousETag && 0 < modSince && modSince >= lastModified) {
                try {
                    response.sendError(HttpServletResponse.SC_NOT_MODIFIED); // Http status:304
                    return;
                } catch (IOException e2) {
                    throw new  DEXTUploadNJException(
                            "[DEXTNJ: Downloading a file.]"
                            , e2
                            );
                }
            }
            // A positive If-Unmodified-Since earlier than the modification time means the file
            // changed after that date, giving 412.
            if(null == previousETag && 0 < unmodSince && unmodSince < lastModified) {
                try {
                    response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED); // Http status:412
                    return;
                } catch (IOException e2) {
                    throw new  DEXTUploadNJException(
                            "[DEXTNJ: Downloading a file.]"
                            , e2
                            );
                }
            }
            
            // setting header for ranged request
            response.setHeader(HEADER_ACCEPT_RANGES, "bytes");
        } else {
            // bypass proxy & caching
            response.setHeader(HEADER_CACHE_CONTROL, "no-cache, must-revalidate, max-age=0");
        }
        
        long ifRangeLong = -1;
        String ifRangeETag = null;
        RangeInfo rangeInfo = null;
        // In this mode any Range that RangeInfo.parseRange rejects with an exception gives 416.
        if(this.allowingWeakRange && null!=range) {
            try {
                rangeInfo = RangeInfo.parseRange(range);
            } catch (Exception e) {
                try {
                    response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE); // Http status:416
                    return;
                } catch (IOException e1) {
                    throw new  DEXTUploadNJException(
                            "[DEXTNJ: Downloading a file.]"
                            , e
                            );
                }
            }
        } else if(!this.allowingWeakRange && null!=range) {
            // if-range parsing
            try {
                // A date If-Range is kept as epoch milliseconds; a value that getDateHeader cannot
                // parse as a date is used as an ETag instead.
                ifRangeLong = request.getDateHeader(HEADER_IF_RANGE); // 헤더가 없는 경우 -1을 반환하고, 날짜가 아니면 예외가 발생함.
            } catch(IllegalArgumentException e) {
                ifRangeETag = request.getHeader(HEADER_IF_RANGE);
            }
            // With no If-Range, both markers stay unset, so a Range sent without If-Range is
            // refused with 416 in this mode.
            if(-1==ifRangeLong && null==ifRangeETag) {
                try {
                    response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE); // Http status:416
                    return;
                } catch (IOException e) {
                    throw new  DEXTUploadNJException(
                            "[DEXTNJ: Downloading a file.]"
                            , e
                            );
                }
            }
            if(-1<ifRangeLong || null!=ifRangeETag) {
                try {
                    rangeInfo = RangeInfo.parseRange(range);
                } catch (Exception e) {
                    try {
                        response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE); // Http status:416
                        return;
                    } catch (IOException e2) {
                        throw new  DEXTUploadNJException(
                                "[DEXTNJ: Downloading a file.]"
                                , e
                                );
                    }
                }
            }
            // A stale If-Range drops the range, so the whole file is sent with 200 instead of 206.
            // The date must equal the truncated modification time exactly, and the ETag must equal
            // the current one.
            if(
                    -1<ifRangeLong && null!=rangeInfo
                    && ifRangeLong != lastModified
                    ) {
                // 리소스가 다른 경우는 range를 수용하지 않는다.
                rangeInfo = null;
            } else if(
                    null!=ifRangeETag && null!=rangeInfo
                    && !ifRangeETag.equals(eTag)
                    ) {
                // 리소스가 다른 경우는 range를 수용하지 않는다.
                rangeInfo = null;
            }
        }
        
        // These headers are set only after every early exit, so the 404, 403, 304, 412 and 416
        // paths return before they exist.
        Charset encoding = this.getEncoding(response.getCharacterEncoding());
        filename = this.getDownloadFilename(filename, encoding);
        
        // to use %20 instead '+' in download file name
        response.setHeader(HEADER_CONTENT_TYPE, String.format("%1$s;charset=%2$s", mime, encoding.displayName()));
        response.setHeader(HEADER_CONTENT_DISPOSITION, String.format("%1$s; filename=\"%2$s\";", (inline ? "inline" : "attachment"), filename.replaceAll("[+]", "%20")));
        response.setHeader(HEADER_CONTENT_TRANSFER_ENCODING, "binary");
        
        if(null == rangeInfo) {
            // Written as a text header from the long length, so sizes beyond the int range keep
            // every digit.
            response.setHeader(HEADER_CONTENT_LENGTH, BigInteger.valueOf(fileLength).toString());
            response.resetBuffer();
            if(!request.getMethod().toLowerCase(Locale.ENGLISH).equals("head")) {
                try {
                    OutputStream out = response.getOutputStream();
                    // The file is opened only now, after all headers are set;
                    // FileNotFoundException and copy errors are rethrown as DEXTUploadNJException.
                    FileInputStream in = null;
                    try {
                        in = new FileInputStream(target);
                        IoUtil.copy(in, out);
                    } catch (FileNotFoundException fnfe) {
                        throw new  DEXTUploadNJException(
                                "[DEXTNJ: Downloading a file.]"
                                , fnfe
                                );
                    } catch (IOException e) {
                        throw new  DEXTUploadNJException(
                                "[DEXTNJ: Downloading a file.]"
                                , e
                                );
                    } finally {
                        IoUtil.closeIO(in);
                    }
                    out.flush();
                } catch (IOException e) {
                    throw new  DEXTUploadNJException(
                            "[DEXTNJ: Downloading a file.]"
                            , e
                            );
                }
            }
        } else {
            // computing range
            long start = rangeInfo.getStart() < 0 ? Math.max(0, fileLength + rangeInfo.getStart()) : rangeInfo.getStart(); // bytes=-N: the last N bytes
            long end = rangeInfo.hasEnd() ? Math.min(rangeInfo.getEnd(), fileLength-1) : fileLength-1; // an end past the file is its last byte
            // With a 1000-byte file: start -200 and no end give 800 to 999, size 200; start -5000
            // clamps to 0; start 500 with end 5000 gives 500 to 999, size 500.
            long size = end - start + 1;
            
            // check range size: the range must start inside the file
            if(start >= fileLength) {
                // Start 1000 on a 1000-byte file gives 416, and an empty file refuses every range,
                // since its start is always at least 0.
                try {
                    response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE); // Http status:416
                    return;
                } catch (IOException e) {
                    throw new  DEXTUploadNJException(
                            "[DEXTNJ: Downloading a file.]"
                            , e
                            );
                }
            }
            
            // The status is 206, Content-Length is the slice size and Content-Range is
            // start-end/total, for example bytes 800-999/1000.
            response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT); // Http status:206
            response.setHeader(HEADER_CONTENT_LENGTH, BigInteger.valueOf(size).toString());
            response.setHeader(HEADER_CONTENT_RANGE, String.format("bytes %1$d-%2$d/%3$d", start, end, target.length()));
            response.resetBuffer();
            
            if(!request.getMethod().toLowerCase(Locale.ENGLISH).equals("head")) {
                try {
                    OutputStream out = response.getOutputStream();
                    FileInputStream in = null;
                    try {
                        in = new FileInputStream(target);
                        IoUtil.copy(in, start, size, out);
                    } catch (FileNotFoundException fnfe) {
                        throw new  DEXTUploadNJException(
                                "[DEXTNJ: Downloading a file.]"
                                , fnfe
                                );
                    } catch (IOException e) {
                        throw new  DEXTUploadNJException(
                                "[DEXTNJ: Downloading a file.]"
                                , e
                                );
                    } finally {
                        // The file stream is closed whether the copy succeeds or throws; the
                        // response stream is flushed but not closed by this method.
                        IoUtil.closeIO(in);
                    }
                    out.flush();
                } catch (IOException e) {
                    throw new  DEXTUploadNJException(
                            "[DEXTNJ: Downloading a file.]"
                            , e
                            );
                }
            }
        }
    }
}
