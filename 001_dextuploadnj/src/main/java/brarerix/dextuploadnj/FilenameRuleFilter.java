/*
 * Wraps another FilteredChannel and checks the name of each file bound by setFileChannel against
 * the chosen NamingRules. A rejected name makes the file report size 0, and its writes are either
 * dropped or raise DEXTUploadNJFilteredException, as the FilterAction says. A null or empty name
 * is never rejected.
 */
package brarerix.dextuploadnj;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class FilenameRuleFilter implements FilteredChannel {
    /**
     * Matches any of < > : " / \ | ? * anywhere in the name.
     */
    private static final Pattern WIN_RULE_FORBIDDEN_CHARS = Pattern.compile("[\\<\\>\\:\\\"\\/\\\\\\|\\?\\*]+");
    /**
     * Matches one or more dots or whitespace characters at the very end of the name, as in
     * "report." or "notes.txt ".
     */
    private static final Pattern WIN_RULE_FORBIDDEN_POS = Pattern.compile("[\\.\\s]+$");
    /**
     * Device names rejected under the Windows rule; only the upper-cased part before the first dot
     * is compared.
     */
    private static final String[] WIN_RULE_RESERVED = new String[] {
        "CON",
        "PRN",
        "AUX",
        "NUL",
        "COM1",
        "COM2",
        "COM3",
        "COM4",
        "COM5",
        "COM6",
        "COM7",
        "COM8",
        "COM9",
        "LPT1",
        "LPT2",
        "LPT3",
        "LPT4",
        "LPT5",
        "LPT6",
        "LPT7",
        "LPT8",
        "LPT9",
    };
    /**
     * Under UnixNLinux, the slash is the only forbidden character.
     */
    private static final Pattern ULNX_RULE_FORBIDDEN_CHARS = Pattern.compile("[\\/]+");
    
    private FilterAction action;
    private FilteredChannel filter;
    private FilterActionStatus status;
    private NamingRules rule;
    private String filename;
    
    FilenameRuleFilter(
            NamingRules rule,
            FilterAction action,
            FilteredChannel filter
            ) {
        this.rule = rule;
        
        this.filter = filter;
        this.action = action;
        this.status = FilterActionStatus.NoAction;
    }
    
    /**
     * None and any unlisted rule accept every name. Windows applies the forbidden characters, the
     * trailing dot or space check and the reserved names. UnixNLinux forbids only slashes.
     * RestrictedUnixNLinux applies the two Windows pattern checks but not the reserved names.
     * Windows examples: "a:b.txt" fails on the colon, "con.txt" fails as CON, and "console.txt"
     * passes because CONSOLE is not listed.
     */
    private boolean availableFilename(NamingRules rule, String filename) {
        Matcher matcher = null;
        switch(rule) {
            default:
            case None:
                return true;
            case Windows:
                // 금지 문자 체크
                matcher = WIN_RULE_FORBIDDEN_CHARS.matcher(filename);
                if(matcher.find()) {
                    return false;
                }
                // 금지 위치 문자 체크
                matcher = WIN_RULE_FORBIDDEN_POS.matcher(filename);
                if(matcher.find()) {
                    return false;
                }
                // 예약 이름 체크 (확장자가 붙은 예약 이름도 같다)
                if(Arrays.asList(WIN_RULE_RESERVED).contains(filename.toUpperCase().split("\\.", 2)[0])) {
                    return false;
                }
                break;
            case UnixNLinux:
                // 금지 문자 체크
                matcher = ULNX_RULE_FORBIDDEN_CHARS.matcher(filename);
                if(matcher.find()) {
                    return false;
                }
                break;
            case RestrictedUnixNLinux:
                // 금지 문자 체크
                matcher = WIN_RULE_FORBIDDEN_CHARS.matcher(filename);
                if(matcher.find()) {
                    return false;
                }
                // 금지 위치 문자 체크
                matcher = WIN_RULE_FORBIDDEN_POS.matcher(filename);
                if(matcher.find()) {
                    return false;
                }
                break;
        }
        
        return true;
    }
    
    @Override
    public void setFileChannel(FileChannel channel, String filename) {
        this.filter.setFileChannel(channel, filename);
        
        this.filename = filename;
        if(StringUtil.isNullOrEmtpy(this.filename)) {
            this.status = FilterActionStatus.NoAction;
        } else {
            if(
                    true == this.availableFilename(this.rule, this.filename)
                    ) {
                this.status = FilterActionStatus.NoAction;
            } else {
                this.status = FilterActionStatus.Filtered;
            }
        }
    }

    @Override
    public long getFileSize() {
        // A rejected name reports 0 bytes whatever the wrapped channel holds.
        return (FilterActionStatus.Filtered == this.status) ? 0 :
            this.filter.getFileSize();
    }

    @Override
    public void writeToDiskAndCheckFiltering(ByteBuffer source) {
        if(FilterActionStatus.Filtered == this.status) {
            switch(action) {
                // Any action besides Error behaves as Flushing and drops the buffer.
                default:
                case Flushing:
                    break;
                case Error:
                    throw new DEXTUploadNJFilteredException(
                            String.format(
                                    "[DEXTNJ: Filtering about the file name.] There is a file[%1$s] with an unallowable file name."
                                    , this.filename
                                    )
                            );
            }
        } else {
            this.filter.writeToDiskAndCheckFiltering(source);
        }
    }
}
