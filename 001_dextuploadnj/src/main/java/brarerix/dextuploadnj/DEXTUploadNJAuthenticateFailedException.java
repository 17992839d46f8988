/*
 * Signals a failed license check; because it extends the base exception, its message also carries
 * product, host and current authentication state.
 */
package brarerix.dextuploadnj;

/**
 * DEXTUploadNJ 라이선스 인증 오류.
 * {@link DEXTUploadNJException#getMessage()}의 출력 정보에 현재 인증 상태가 표시된다.
 *
 */
public class DEXTUploadNJAuthenticateFailedException extends DEXTUploadNJException {

    private static final long serialVersionUID = -6140865402670326403L;

    /**
     * With no message, super.getMessage() is null, so the formatted text ends with the word null.
     */
    public DEXTUploadNJAuthenticateFailedException() {

    }

    public DEXTUploadNJAuthenticateFailedException(String message) {
        super(message);
    }

    public DEXTUploadNJAuthenticateFailedException(String message, Throwable cause) {
        super(message, cause);
    }

    public DEXTUploadNJAuthenticateFailedException(Throwable cause) {
        super(cause);
    }

}
