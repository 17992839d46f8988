package brarerix.dextuploadnj;

/**
 * DEXTUploadNJ 제품에 대한 키와 기타 설정 정보.
 */
public final class Definition {

    /**
     * DEXTUploadNJ 제품명
     */
    public static final String PRODUCT_NAME = "DEXTUploadNJ";

    /**
     * DEXTUploadNJ 제품 버젼명
     */
    public static final String PRODUCT_VERSION = "1.1.0";

    /**
     * 제품 키.
     */
    private static final String PRODUCT_KEY = "702";

    /**
     * DEXTUploadNJ 라이브러리에서 서버에 임시저장되는 파일명의 접두어
     */
    public static final String TEMP_FILE_PREFIX_NAME = "DEXT";

    /**
     * DEXTUploadNJ 라이브러리에서 서버에 임시저장되는 파일명의 접미어
     */
    public static final String TEMP_FILE_SUFFIX_NAME = ".DXT";

    /**
     * 업로드된 확장파일 정보를 담은 파일(.extension파일) 접미어
     */
    public static final String EXTENSION_META_FILE_SUFFIX_NAME = ".EXTENSION";

    /**
     * 스트림 통신시 기본 버퍼크기
     */
    public static final int DEFAULT_STREAM_BUFFER_SIZE = 32768;

    /**
     * 스트림을 읽을때 기본 최대 재시도 횟수.
     */
    public static final int DEFAULT_STREAM_RETRY_COUNT = 10;

	/**
	 * 업로드 결과를 저장할 키
	 * 
	 */
	public static final String DEXTUPLOADNJ_EXTENSION_FILE_UPLOAD_RESULT = "DEXTUploadNJExtensionFileUploadResult";

	/**
	 * 적용된 Environment 저장을 위한 키
	 * 
	 */
	public static final String DEXTUPLOADNJ_EXTENSION_FILE_ENVIRONMENT = "DEXTUploadNJExtensionFileEnvironment";

}
