/*
 * Raised when extension filtering rejects an upload; it adds nothing beyond its type, so callers
 * can catch it separately.
 */
package brarerix.dextuploadnj;

/**
 * 파일 확장자 필터링 기능에 의해 예외처리가 발생할 경우 사용된다.
 */
public class DEXTUploadNJFilteredException extends DEXTUploadNJException {

    private static final long serialVersionUID = 1918862351697340569L;

    public DEXTUploadNJFilteredException() {

    }

    public DEXTUploadNJFilteredException(String message) {
        super(message);
    }

    public DEXTUploadNJFilteredException(String message, Throwable cause) {
        super(message, cause);
    }

    public DEXTUploadNJFilteredException(Throwable cause) {
        super(cause);
    }

}
