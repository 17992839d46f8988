package brarerix.dextuploadnj.support.common;

/**
 * DEXTUpload 확장의 요청 타입과 관련한 정보를 정의한다.
 * 
 */
public enum ExtensionActionType {
	/**
	 * 확장에 대한 요청 타입이 아닌 경우를 의미한다.
	 */
	NotExtension,

	/**
	 * 확장에 대해서 파일 업로드를 위한 준비 단계를 의미한다.
	 */
	Preparing,

	/**
	 * 확장이 대용량 파일 업로드를 위해서 분할된 파일을 업로드하는 요청 단계를 의미한다.
	 */
	Attaching,

	/**
	 * 클라이언트에서 업로드되는 모든 분할 파일에 대한 전송이 완료된 단계를 의미한다.
	 */
	Done;
}
