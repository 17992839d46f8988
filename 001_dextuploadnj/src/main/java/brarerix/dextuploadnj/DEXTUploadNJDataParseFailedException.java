/*
 * Signals a failure while parsing upload data; as an unchecked subclass it needs no throws clause
 * and inherits the formatted header message.
 */
package brarerix.dextuploadnj;

/**
 * DEXTUploadNJ의 데이터 파싱 과정에서 문제가 생겼을 경우 발생하는 Exception 클래스.
 *
 */
public class DEXTUploadNJDataParseFailedException extends DEXTUploadNJException {

    private static final long serialVersionUID = 8688613557867557612L;

    public DEXTUploadNJDataParseFailedException() {

    }

    public DEXTUploadNJDataParseFailedException(String message) {
        super(message);
    }

    /**
     * Keeping the cause lets the stack trace show the underlying parse error.
     */
    public DEXTUploadNJDataParseFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public DEXTUploadNJDataParseFailedException(Throwable cause) {
        super(cause);
    }

}
