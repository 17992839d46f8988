package brarerix.dextuploadnj;

/**
 * 다이렉트 데이터가 복사될 수 있는 특정 대상(File or Stream)에 대한 공통 인터페이스.
 *
 */
public interface FieldItem {

    /**
     * 해당 항목이 포함된 요청 필드의 이름.
     *
     * @return 필드명
     */
    public String getFieldName();

    /**
     * 해당 항목의 멀티파트 형식.
     *
     * @return 항목 형식
     */
    public abstract MultipartType getItemType();

}
