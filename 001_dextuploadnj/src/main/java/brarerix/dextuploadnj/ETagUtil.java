package brarerix.dextuploadnj;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ETagUtil {

    /*
     * ETag 정책이란 HTTP 헤더에 변화가 일어난 파일에 대하여 그 변화 여부를 클라이언트 측으로 전달하기
     * 위한 목적으로 사용되어진다. 특징이 될만한 문자열과 속성 정보를 담아 헤더에 정보를 전달하게 되고
     * 클라이언트에서는 이 ETag에 있는 문자열(키 값)을 읽어 파일의 변화 여부를 읽어 낼 수 있게 된다.
     */

    public static String generateMd5Digest(byte[] source) {
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new DEXTUploadNJException("[DEXTNJ: Cryptography] MD5 cryptographic algorithm is not supported.", e);
        }
        byte[] digest = md.digest(source);
        // MD5 생성해낸 byte 정보의 Base16 변환
        StringBuffer sb = new StringBuffer("\"0");
        // Signum 1 keeps the digest non-negative. BigInteger drops leading zero bytes, so the hex
        // part can be shorter than 32 digits.
        sb.append(new BigInteger(1, digest).toString(16));
        sb.append("\"");
        return sb.toString();
    }

    public static String generateForFile(File target) {
        // 파일 해시, 최종 수정 시각, 길이로 ETag를 구성한다.
        String contents;
        long fileLength = target.length();
        long lastModified = target.lastModified();
        // File.hashCode comes from the path, not the contents. A file at the same path with the
        // same time and length gets the same tag.
        int fileHash = target.hashCode();
        // For example, hash 0x1a, modified 100 and length 1024 give "1a-64-400". A negative hash
        // prints as eight hex digits.
        contents = String.format("\"%1$x-%2$x-%3$x\"", fileHash, lastModified, fileLength);
        return contents;
    }

}
