package brarerix.dextuploadnj;

/**
 * 파일복사 방식 선택.
 */
public enum FileCopyOption {
	/**
	 * Environment defaults to Channel, so the other modes apply only when set explicitly.
	 */
	Stream,
	Channel,
	ScatterGather,
	MemoryMapping
}
