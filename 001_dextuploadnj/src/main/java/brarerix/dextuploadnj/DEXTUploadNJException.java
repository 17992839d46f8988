/*
 * Unchecked root of the package's exceptions: it resolves the local host name and address once at
 * class load, and its getMessage prepends product name, version, host and current authentication
 * state to the detail text. The subclasses shown only forward constructors, so they share this
 * message format.
 */
package brarerix.dextuploadnj;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 모든 사용자 정의 예외 상위 클래스.
 */
public class DEXTUploadNJException extends RuntimeException {

    /** 로컬 호스트 이름 */
    protected static String hostName;

    /** 로컬 호스트 아이피 */
    protected static String ip;

    static {
        InetAddress inet = null;
        try {
            // If the lookup fails, both fields get fixed placeholder text, so getMessage has a
            // host value to print.
            inet = InetAddress.getLocalHost();
            hostName = inet.getHostName().toUpperCase();
            ip = inet.getHostAddress();
        } catch (UnknownHostException e) {
            hostName = "The local host name could not be resolved into an address.";
            ip = "Unknown";
        }
    }

    private static final long serialVersionUID = 9100040503684179753L;

    public DEXTUploadNJException() {

    }

    public DEXTUploadNJException(String message) {
        super(message);
    }

    public DEXTUploadNJException(String message, Throwable cause) {
        super(message, cause);
    }

    public DEXTUploadNJException(Throwable cause) {
        super(cause);
    }

    @Override
    public String getMessage() {
        /**
         * Exception의 기본 메시지 정보에 제품의 다른 기본 정보를 같이 표시하기 위하여 재정의한다.
         */
        String ls = System.getProperty("line.separator");
        // Arguments 2, 4, 7 and 9 are line separators, giving five lines: product, version,
        // host[ip], authentication state read at call time, then the original message.
        return String.format("PRODUCT = %1$s%2$sVERSION = %3$s%4$sTARGET HOST = %5$s[%6$s]%7$sCURRENT AUTHENTICATION = %8$s%9$s%10$s", Definition.PRODUCT_NAME, ls, Definition.PRODUCT_VERSION, ls,hostName,
                ip, ls, AuthenticationComponent.getAuthenticationResult(), ls, super.getMessage());
    }

}
