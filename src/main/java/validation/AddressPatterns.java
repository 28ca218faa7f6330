package validation;

import java.util.regex.Pattern;

/**
 * Address formats accepted for a peer host.
 */
public class AddressPatterns {
    /** Dotted IPv4 address, each part 0 to 255. */
    public static final Pattern ipv4 = Pattern.compile(
        "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    /** Full IPv6 address: eight groups of 1 to 4 hex digits. */
    public static final Pattern ipv6 = Pattern.compile("([0-9A-Fa-f]{1,4}:){7}[0-9A-Fa-f]{1,4}");

    /**
     * IPv6 address shortened with a single "::"; the caller also limits the colon count to 7.
     */
    public static final Pattern ipv6Short = Pattern.compile(
        "([0-9A-Fa-f]{1,4}(:[0-9A-Fa-f]{1,4})*)?::([0-9A-Fa-f]{1,4}(:[0-9A-Fa-f]{1,4})*)?");
}
