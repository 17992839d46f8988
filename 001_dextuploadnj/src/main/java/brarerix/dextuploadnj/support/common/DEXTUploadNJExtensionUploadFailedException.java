package brarerix.dextuploadnj.support.common;

import brarerix.dextuploadnj.DEXTUploadNJException;

/**
 * 확장에서 대용량 파일 업로드와 관련한 작업중 예외가 발생한 경우에 사용한다.
 * 
 */
public class DEXTUploadNJExtensionUploadFailedException extends
		DEXTUploadNJException {

	/**
	 * This exception is thrown from methods that have no throws clause, so it is unchecked.
	 * doFilter catches it as a DEXTUploadNJException, deletes the saved temp files and wraps it in
	 * a ServletException.
	 */
	private static final long serialVersionUID = -3487844437120095111L;

	/**
	 * DEXTUploadNJExtensionUploadFailedException 클래스의 인스턴스를 초기화한다.
	 */
	public DEXTUploadNJExtensionUploadFailedException() {

	}

	/**
	 * DEXTUploadNJExtensionUploadFailedException 클래스의 인스턴스를 초기화한다.
	 * 
	 * @param message
	 *            예외가 발생된 이유를 설명하는 메시지
	 */
	public DEXTUploadNJExtensionUploadFailedException(String message) {
		super(message);
	}

	/**
	 * DEXTUploadNJExtensionUploadFailedException 클래스의 인스턴스를 초기화한다.
	 * 
	 * @param message
	 *            예외가 발생된 이유를 설명하는 메시지
	 * @param cause
	 *            예외가 발생된 이유가 된 Throwable 오브젝트
	 */
	public DEXTUploadNJExtensionUploadFailedException(String message,
			Throwable cause) {
		super(message, cause);
	}

	/**
	 * DEXTUploadNJExtensionUploadFailedException 클래스의 인스턴스를 초기화한다.
	 * 
	 * @param cause
	 *            예외가 발생된 이유가 된 Throwable 오브젝트
	 */
	public DEXTUploadNJExtensionUploadFailedException(Throwable cause) {
		super(cause);
	}
}
