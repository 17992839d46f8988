package brarerix.dextuploadnj;

import java.util.ArrayList;
import java.util.List;

/**
 * DEXTUploadNJ 파일 업로드 제품 설정에 대한 정의.
 * <p>
 * DefaultRepository에는 최종 업로드되는 파일이 저장될 실제 파일 경로를 지정한다. 그리고
 * TempRepository에는 스트림 수신 과정에서 데이터를 임시로 저장하는 경로를 지정한다.
 * </p>
 */
public final class Environment {

    /**
     * 임시 데이터 디렉토리 저장 경로
     */
    private String tempRepositoryPath;

    /**
     * 실 데이터 디렉토리 저장 경로
     */
    private String defaultRepositoryPath;

    /**
     * 파일 단위 크기 제한 설정
     */
    private long maxFileSize;

    /**
     * 파일 전체 크기 제한 설정
     */
    private long maxTotalSize;

    /**
     * 존재하지 않는 서버 디렉토리 자동 생성 설정
     */
    private boolean autoMakingDirectory;

    /**
     * 업로드된 파일명 중복시 파일명 기본값 변경 설정
     */
    private NamingRules limitFilenameRule;

    /**
     * 파일 필터링 설정 사용 여부
     */
    private boolean compact;

    /**
     * 업로드 요청된 파일의 확장자체크 설정시 사용 응답값
     */
    private FilterAction filterAction;

    /**
     * 파일 확장자에 대한 필터링 접근 화이트 리스트.
     */
    private String whiteExtensions;

    /**
     * whiteExtensions 문자열 분석 토큰 단어의 컬렉션
     */
    private String[] extensionTokens;

    /**
     * 서버로 요청된 문자열에 대한 디코딩 설정
     */
    private String encodingName;

    /**
     * 임시 디렉토리 파일 관리를 위한 cleaner 기능 사용 설정 여부
     */
    private boolean enableCleaner;

    /**
     * 라이선스 파일 위치정보
     */
    private String licenseFilePath;

    /**
     * 라이선스 설정 xml파일 위치정보 설정
     */
    private String licenseConfigXmlPath;

    /**
     * 마지막 접근으로부터의 시간.
     *
     * <p>
     * 마지막으로 접근한 이후로부터 timeAgo가 지나고도 소멸되지 않은 임시
     * 디렉토리 및 파일들을 청소하는데 사용된다.
     * </p>
     */
    private long timeAgo;

    /**
     * 소켓 연결이 있는 자원에 대한 최초 읽기 버퍼 사이즈
     */
    private int socketInputStreamReadBufferSize;

    /**
     * 파일 복사에 대한 버퍼 사이즈
     */
    private int fileCopyBufferSize;

    /**
     * Stream을 이용한 읽기 작업에서 재시도 횟수
     */
    private int streamReadRetryCount;

    /**
     * 파일복사 방식 선택
     */
    private FileCopyOption fileCopyOption;

    /**
     * Defaults go through the setters, so they pass the same range checks as user values. The
     * 32768 buffers and 10 retries lie within the allowed ranges.
     */
    public Environment() {
        setTempRepository(null);
        setDefaultRepository(null);

        // Zero passes the non-negative checks, so it is a valid default for both limits.
        setMaxFileSize(0);
        setMaxTotalSize(0);

        setAutoMakingDirectory(false);

        setCharEncoding("UTF-8");

        setCompact(false);
        // Null still sets the token array to an empty array. After construction,
        // getWhiteExtensionArray therefore never returns null.
        setWhiteExtensions(null);
        setFilterAction(FilterAction.Error);

        setEnableCleaner(false);
        setTimeAgo(0);
        setLimitFilenameRule(NamingRules.None);

        setLicenseFilePath(null);
        setLicenseConfigXmlPath(null);

        // socketInputStreamReadBufferSize: 소켓 연결이 가능한 자원에 접근하기 위한 최초 버퍼 정보. 기본 32KB.
        setSocketInputStreamReadBufferSize(Definition.DEFAULT_STREAM_BUFFER_SIZE);

        // fileCopyBufferSize: 파일 복사를 위한 버퍼 사이즈. 기본 32KB.
        setFileCopyBufferSize(Definition.DEFAULT_STREAM_BUFFER_SIZE);

        // streamReadRetryCount: Stream에서 읽기 시 10번 재시도
        setStreamReadRetryCount(Definition.DEFAULT_STREAM_RETRY_COUNT);

        // Default로 채널사용
        setFileCopyOption(FileCopyOption.Channel);
    }

    /**
     * 임시 데이터 디렉토리. 데이터가 업로드되는 동안 해당 디렉토리는 업로드하고자 하는 데이터를 임시로 저장한다.
     *
     * @return 임시 데이터 디렉토리
     */
    public String getTempRepository() {
        return tempRepositoryPath;
    }

    /**
     * 임시 데이터 디렉토리 설정. null 값은 해당 디렉토리를 지정하지 않은 것으로 간주된다.
     *
     * @param tempRepositoryPath 사용자 정의 임시 저장 디렉토리 문자열
     */
    public void setTempRepository(String tempRepositoryPath) {
        this.tempRepositoryPath = tempRepositoryPath;
    }

    /**
     * 실제 데이터 디렉토리. 업로드가 완료되면 파일이 최종적으로 저장되는 디렉토리.
     *
     * @return 실제 데이터 디렉토리
     */
    public String getDefaultRepository() {
        return defaultRepositoryPath;
    }

    /**
     * 실제 데이터 디렉토리 설정. null 값은 해당 디렉토리를 지정하지 않은 것으로 간주된다.
     *
     * @param defaultRepositoryPath 사용자 정의 실 저장 디렉토리 문자열
     */
    public void setDefaultRepository(String defaultRepositoryPath) {
        this.defaultRepositoryPath = defaultRepositoryPath;
    }

    /**
     * System으로 부터 가져온 운영체제 별 디렉토리 구분자.
     *
     * @return 서버의 운영체제 디렉토리 구분자
     */
    public String getFileSeperator() {
        // Read from the system property on every call rather than cached.
        return System.getProperty("file.separator");
    }

    /**
     * 업로드될 단일 파일의 최대 사이즈. 이를 통해, 만일 멀티파트 메시지 중 단일 파일 데이터의 크기가 초과될 경우
     * 해당 파일 데이터에 대한 업로드는 실패로 처리된다.
     *
     * @return 파일의 최대 사이즈
     */
    public long getMaxFileSize() {
        return maxFileSize;
    }

    /**
     * 업로드될 단일 파일의 최대 사이즈 설정. 음수가 주어질 경우 DEXTUploadNJException이 야기된다.
     *
     * @param maxFileSize 단일 파일의 사용자 최대 사이즈
     */
    public void setMaxFileSize(long maxFileSize) {
        // Only negatives are rejected. Zero is accepted, and the stored value is unchanged when
        // the check throws.
        if (0 > maxFileSize) {
            throw new DEXTUploadNJException("[DEXTNJ: Environment] The maximum size of the file can not be less than 0.");
        }
        this.maxFileSize = maxFileSize;
    }

    /**
     * 멀티파트 메시지로 부터 수신될 전체 파일의 크기. 업로드할 다중 파일 리스트들의 전체 사이즈 합계가 이 값을
     * 초과할 경우 전체 업로드는 실패로 처리된다.
     *
     * @return 멀티파트 메시지의 최대 전체 사이즈
     */
    public long getMaxTotalSize() {
        return maxTotalSize;
    }

    /**
     * 멀티파트 메시지로 부터 수신될 전체 파일의 크기 설정. 음수가 주어질 경우 DEXTUploadNJException이 야기된다.
     *
     * @param maxTotalSize 멀티파트 메시지의 최대 전체 사이즈
     */
    public void setMaxTotalSize(long maxTotalSize) {
        // Same rule as the single file limit: negatives throw and zero is allowed.
        if (0 > maxTotalSize) {
            throw new DEXTUploadNJException("[DEXTNJ: Environment] The maximum size of whole files can not be less than 0.");
        }
        this.maxTotalSize = maxTotalSize;
    }

    /**
     * 디렉토리를 자동으로 생성하는 기능 사용 여부 정보.
     * @return true: 자동생성, false: 자동생성하지 않음
     */
    public boolean getAutoMakingDirectory() {
        return autoMakingDirectory;
    }

    /**
     * 디렉토리를 자동으로 생성하는 기능 사용 여부 설정.
     *
     * @param autoMakingDirectory true: 자동생성, false: 자동생성하지 않음
     */
    public void setAutoMakingDirectory(boolean autoMakingDirectory) {
        this.autoMakingDirectory = autoMakingDirectory;
    }

    /**
     * Request 입력값의 디코딩에 사용할 문자 인코딩.
     *
     * @return CharEncoding에 대한 정보
     */
    public String getCharEncoding() {
        return encodingName;
    }

    /**
     * Request 입력값의 디코딩에 사용할 문자 인코딩 설정.
     *
     * @param encodingName CharEncoding에 대한 정보
     */
    public void setCharEncoding(String encodingName) {
        // Stored as given. The charset name is not checked here.
        this.encodingName = encodingName;
    }

    /**
     * 파일 필터 설정 사용 여부 정보.
     * @return true: 사용, false: 사용하지 않음
     */
    public boolean isCompact() {
        return compact;
    }

    /**
     * 파일 확장자에 대한 필터링 또는 보안 사용 여부 설정
     *
     * @param compact true: 사용, false: 사용하지 않음
     */
    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    /**
     * 수신된 파일 중 서버가 수용하지 않는 확장자가 있을 경우 처리될 응답값 정보. 일례로, 이미지 확장자의 수신만을 허용하는
     * 서버에 텍스트 파일이 업로드 요청되었다면 응답값을 설정한다.
     *
     * @return {@link FilterAction#Flushing}, {@link FilterAction#Error}
     */
    public FilterAction getFilterAction() {
        return filterAction;
    }

    /**
     * 수신된 파일 중 서버가 수용하지 않는 확장자가 있을 경우 처리될 응답값 설정. 일례로, 이미지 확장자의 수신만을 허용하는
     * 서버에 텍스트 파일이 업로드 요청되었다면 응답값을 설정한다.
     *
     * @param filterAction {@link FilterAction#Flushing}, {@link FilterAction#Error}
     */
    public void setFilterAction(FilterAction filterAction) {
        // Stored as given, null included.
        this.filterAction = filterAction;
    }

    /**
     * 업로드 요청된 파일 중 수용 가능한 확장자에 대한 필터링 접근 화이트 리스트. 지정되지 않았으면 null 이다.
     *
     * @return 수용이 가능한 확장자에 대한 문자열 리스트.
     */
    public String getWhiteExtensions() {
        return whiteExtensions;
    }

    /**
     * 파일 확장자에 대한 필터링 접근 화이트 리스트 설정. 쉼표로 구분하며, 소문자로 변환되고 '.'이 없는 항목에는 '.'이
     * 붙는다. null 값으로 지정되면 확장자 배열은 빈 배열이 된다.
     *
     * @param whiteExtensions 수용이 가능한 확장자에 대한 문자열 리스트.
     */
    public void setWhiteExtensions(String whiteExtensions) {
        if (null == whiteExtensions) {
            this.whiteExtensions = null;
            extensionTokens = new String[0];
        } else {
            // Only trimming and lowercasing apply to the stored string. Splitting and dot
            // prefixing affect the token array only.
            whiteExtensions = whiteExtensions.trim();
            whiteExtensions = whiteExtensions.toLowerCase();
            this.whiteExtensions = whiteExtensions;

            // For example, " JPG, png ,,.Gif " is stored as "jpg, png ,,.gif" and yields tokens
            // .jpg, .png and .gif.
            String tokens[] = this.whiteExtensions.split(",");
            List<String> available = new ArrayList<String>();
            for (String next : tokens) {
                next = next.trim();
                // Empty entries from doubled or trailing commas are skipped. A blank input leaves
                // whiteExtensions as "" with an empty token array.
                if (true != next.isEmpty()) {
                    // A missing dot is added, so "jpg" and ".jpg" end up as the same token.
                    // Duplicates are kept.
                    if (false == next.startsWith(".")) {
                        next = ".".concat(next);
                    }
                    available.add(next);
                }
            }
            extensionTokens = available.toArray(new String[available.size()]);
        }
    }

    /**
     * whiteExtensions 정보의 분석 과정에서 이미 잘게 분석된 컬렉션. null 이거나 유효한 토큰이 없을 경우 0 개의 요소를 가진다.
     *
     * @return 화이트 리스트 확장자에 대한 배열
     */
    public String[] getWhiteExtensionArray() {
        // Returns the field itself, so changes made by a caller to the array are seen here.
        return extensionTokens;
    }

    /**
     * 특정 시간이 경과한 임시 디렉토리에 존재하는 파일을 삭제하는 기능의 사용 여부 정보.
     *
     * @return true: 사용, false: 사용하지 않음
     */
    public boolean isEnableCleaner() {
        return enableCleaner;
    }

    /**
     * 특정 시간이 경과한 임시 디렉토리에 존재하는 파일을 삭제하는 기능의 사용 여부 설정.
     *
     * @param enableCleaner true: 사용, false: 사용하지 않음
     */
    public void setEnableCleaner(boolean enableCleaner) {
        this.enableCleaner = enableCleaner;
    }

    /**
     * 마지막 접근으로부터의 시간.
     * <p>
     * 마지막으로 접근한 이후로부터 timeAgo가 지나고도 소멸되지 않은 임시 디렉토리 및 파일들을 청소하는데
     * 사용된다.
     * </p>
     *
     * @return 마지막 접근 타임
     */
    public long getTimeAgo() {
        return timeAgo;
    }

    /**
     * 임시 디렉토리 유효 시간 설정. EnableCleaner 값이 True 설정시 의미가 있는 값이 된다.
     *
     * @param timeAgo 마지막 접근 타임
     */
    public void setTimeAgo(long timeAgo) {
        // No range check. Negative values are stored as given.
        this.timeAgo = timeAgo;
    }

    /**
     * 업로드된 파일명 규칙.
     *
     * @return 업로드된 파일명 중복시 파일명 기본값 변경 항목
     */
    public NamingRules getLimitFilenameRule() {
        return limitFilenameRule;
    }

    /**
     * 업로드된 파일명 규칙 설정.
     *
     * @param limitFilenameRule 업로드된 파일명 중복시 파일명 기본값 변경 항목
     */
    public void setLimitFilenameRule(NamingRules limitFilenameRule) {
        this.limitFilenameRule = limitFilenameRule;
    }

    /**
     * 라이선스 파일 위치정보.
     *
     * @return 라이선스 파일위치
     */
    public String getLicenseFilePath() {
        return licenseFilePath;
    }

    /**
     * 라이선스 파일 위치정보 설정.
     *
     * @param licenseFilePath 라이선스 파일위치
     */
    public void setLicenseFilePath(String licenseFilePath) {
        this.licenseFilePath = licenseFilePath;
    }

    /**
     * 라이선스 설정 xml파일 위치정보.
     * 
     * @return 라이선스 설정 xml파일 위치
     */
	public String getLicenseConfigXmlPath() {
		return licenseConfigXmlPath;
	}

	/**
     * 라이선스 설정 xml파일 위치정보 설정.
     * 
     * @param licenseConfigXmlPath 라이선스 설정 xml파일 위치
     */
	public void setLicenseConfigXmlPath(String licenseConfigXmlPath) {
		this.licenseConfigXmlPath = licenseConfigXmlPath;
	}
	
    /**
     * 소켓 연결이 있는 자원에 대한 최초 읽기 버퍼 사이즈.
     *
     * @return InputStream 최초 접근시 읽기 버퍼 사이즈
     */
    public int getSocketInputStreamReadBufferSize() {
        return socketInputStreamReadBufferSize;
    }

    /**
     * 소켓 연결이 있는 자원에 대한 최초 읽기 버퍼 사이즈 설정. 4KB ~ 4MB 까지만 유효하다.
     *
     * @param socketInputStreamReadBufferSize InputStream 최초 접근 버퍼 조정.
     */
    public void setSocketInputStreamReadBufferSize(int socketInputStreamReadBufferSize) {
        // Both bounds are inclusive: 4096 and 4194304 are accepted, while 4095 throws and the old
        // value is kept.
        if (4 * 1024 > socketInputStreamReadBufferSize || socketInputStreamReadBufferSize > 4 * 1024 * 1024) {
            throw new DEXTUploadNJException("[DEXTNJ: Environment] The socketInputStreamReadBufferSize should be between 4KB and 4MB.");
        }
        this.socketInputStreamReadBufferSize = socketInputStreamReadBufferSize;
    }

    /**
     * 파일 복사에 대한 버퍼 사이즈.
     *
     * @return 파일 복사에 대한 버퍼 사이즈
     */
    public int getFileCopyBufferSize() {
        return fileCopyBufferSize;
    }

    /**
     * 파일 복사에 대한 버퍼 사이즈 설정. 4KB ~ 4MB 까지만 유효하다.
     *
     * @param fileCopyBufferSize 파일 복사에 대한 버퍼 사이즈 조정
     */
    public void setFileCopyBufferSize(int fileCopyBufferSize) {
        // Same inclusive range of 4096 to 4194304 bytes as the socket read buffer.
        if (4 * 1024 > fileCopyBufferSize || fileCopyBufferSize > 4 * 1024 * 1024) {
            throw new DEXTUploadNJException("[DEXTNJ: Environment] The fileCopyBufferSize should be between 4KB and 4MB.");
        }
        this.fileCopyBufferSize = fileCopyBufferSize;
    }

    /**
     * Stream을 이용한 읽기 작업에서 재시도 횟수.
     */
    public int getStreamReadRetryCount() {
        return streamReadRetryCount;
    }

    /**
     * Stream을 이용한 읽기 작업에서 시도 횟수 설정. 3 ~ 20 번까지만 유효하다.
     */
    public void setStreamReadRetryCount(int streamReadRetryCount) {
        // Inclusive range: 3 and 20 are accepted, while 2 or 21 throws.
        if (3 > streamReadRetryCount || streamReadRetryCount > 20) {
            throw new DEXTUploadNJException("[DEXTNJ: Environment] The streamReadRetryCount should be between 3 and 20.");
        }
        this.streamReadRetryCount = streamReadRetryCount;
    }

    /**
     * 파일복사 방식 선택.
     */
	public FileCopyOption getFileCopyOption() {
		return fileCopyOption;
	}

	/**
     * 파일복사 방식 선택.
     */
	public void setFileCopyOption(FileCopyOption fileCopyOption) {
		// Stored without a null check.
		this.fileCopyOption = fileCopyOption;
	}

}
