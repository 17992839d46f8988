/*
 * Parses a single-range Range header value such as "bytes=0-1000" into a start and an optional
 * end, and formats it back. parseRange checks the whole string against one pattern, refuses extra
 * comma-separated ranges and any unit other than lowercase "bytes", then builds a RangeInfo. A
 * suffix range is stored as a negative start with no end.
 */
package brarerix.dextuploadnj;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class RangeInfo {
    private static final String BYTES_UNIT = "bytes";
    private static final String UNIT_REGEX = "([^=\\s]+)";
    private static final String VALID_RANGE_HEADER_REGEX = UNIT_REGEX + "\\s*=\\s*" + "(\\d*)\\s*-\\s*(\\d*)";
    /**
     * Captures any further ", a-b" ranges after the first one so that parseRange can refuse them;
     * it is empty when the header holds one range.
     */
    private static final String INVALID_RANGE_HEADER_REGEX = "((?:\\s*,\\s*(?:\\d*)-(?:\\d*))*)";
    /**
     * Anchored at both ends with optional whitespace, so "bytes = 0 - 1000" matches, while
     * trailing text that is not a range fails the match.
     */
    private static final Pattern RANGE_HEADER_PATTERN = Pattern.compile("^\\s*" + VALID_RANGE_HEADER_REGEX + INVALID_RANGE_HEADER_REGEX + "\\s*$");

    /**
     * Example
     * <p/>
     * Range: bytes = 0-1000
     * Return 0-1000
     * <p/>
     * Range: bytes = 1000-
     * Return 1000-
     * <p/>
     * Range: bytes = -1000
     * Return -1000
     */
    private Long start;
    private Long end;

    /**
     * Constructor
     */
    public RangeInfo(Long start) {
        this(start, null);
    }

    /**
     * Constructor
     */
    public RangeInfo(Long start, Long end) {
        this.start = start;
        this.end = end;

        // Only a given end is checked: start 500 with end 100 is refused, while an equal start and
        // end is accepted.
        if (hasEnd() && start > end)
            throw new DEXTUploadNJException("[DEXTNJ: Getting the range information.] Range header can not have a larger start than the end.");
    }

    /**
     * Returns true if the end value already set
     */
    public boolean hasEnd() {
        return null != end;
    }

    /**
     * Returns the first part of "a-b" value
     */
    public long getStart() {
        return start;
    }

    /**
     * Returns the ending part of "a-b" value
     */
    public long getEnd() {
        if (!hasEnd())
            throw new DEXTUploadNJException("[DEXTNJ: Getting the range information.] Range header does not have end value.");
        return end;
    }

    /**
     * Returns the range format string
     * <p/>
     * Return formatted string by [bytes=start-end]
     */
    @Override
    public String toString() {
        if (hasEnd()) {
            return String.format("%1$s=%2$d-%3$d", BYTES_UNIT, start, end);
        } else {
            // A negative start comes from a suffix range, so its minus sign is the only dash
            // printed: start -1000 gives "bytes=-1000".
            if (0 > start) {
                return String.format("%1$s=%2$d", BYTES_UNIT, start);
            } else {
                return String.format("%1$s=%2$d-", BYTES_UNIT, start);
            }
        }
    }

    /**
     * Returns RangeInfo with range format string
     * <p/>
     * Parse bytes-ranges format string to strut RangeInfo
     */
    public static RangeInfo parseRange(String range) {
        Matcher matcher = RANGE_HEADER_PATTERN.matcher(range);

        if (!matcher.matches())
            throw new DEXTUploadNJException("[DEXTNJ: Getting the range information.] Invalid range format: "
                    + range);

        String unsupportedRange = matcher.group(4);
        // Group 4 is non-empty for "bytes=0-10,20-30", so multiple ranges are refused here rather
        // than by the pattern.
        if (!"".equals(unsupportedRange))
            throw new DEXTUploadNJException("[DEXTNJ: Getting the range information.] Unsupported range format: "
                    + range);

        String units = matcher.group(1);

        if (!BYTES_UNIT.equals(units))
            throw new DEXTUploadNJException("[DEXTNJ: Getting the range information.] Unsupported unit: "
                    + units);

        String start = matcher.group(2);
        Long startValue = (start.isEmpty()) ? null
                : Long.parseLong(start);

        String end = matcher.group(3);
        Long endValue = (end.isEmpty()) ? null
                : Long.parseLong(end);

        // Represents bytes=-1000 case
        if (null == startValue && null != endValue) {
            // "bytes=-1000" has no start and end 1000, which becomes start -1000 with no end.
            startValue = -endValue;
            endValue = null;
        }

        // bytes=- has neither a start nor an end
        if (null == startValue)
            throw new DEXTUploadNJException("[DEXTNJ: Getting the range information.] Invalid range format: "
                    + range);

        if (null == endValue) {
            return new RangeInfo(startValue);
        } else {
            try {
                return new RangeInfo(startValue, endValue);
            } catch (IllegalArgumentException e) {
                throw new DEXTUploadNJException("[DEXTNJ: Getting the range information.] Invalid range format: " + range,
                        e);
            }
        }
    }
}
