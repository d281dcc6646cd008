/*
 * Parses and orders three-part numeric versions with an optional free-form qualifier, such as
 * 1.2.0 or 1.0.0.r13-201201281330. Components compare numerically in order, then qualifiers: a
 * missing qualifier sorts before any present one, and two present ones compare as strings.
 */
package org.eclipse.update.f2.internal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Version3Q implements Comparable<Version3Q> {

    /**
     * Group 5 takes everything after the third number's dot, so 1.2.3.a.b gives qualifier "a.b"
     * and 1.2.3. gives an empty, non-null qualifier; text such as 1.2 or v1.2.3 does not match.
     */
    private static final Pattern VERSION_PATTERN = Pattern.compile("([0-9]+)\\.([0-9]+)\\.([0-9]+)(\\.(.*))?");
    public final long major;
    public final long minor;
    public final long micro;
    public final String qualifier;

    /**
     * Null text is read as 0.0.0; a component with more digits than a long holds makes parseLong
     * throw NumberFormatException.
     */
    public Version3Q(String text) {
        if (text == null) {
            text = "0.0.0";
        }
        Matcher m = VERSION_PATTERN.matcher(text);
        if (!m.matches()) {
            throw new IllegalArgumentException("version pattern must be like: 1.0.0.r13-201201281330");
        }
        major = Long.parseLong(m.group(1));
        minor = Long.parseLong(m.group(2));
        micro = Long.parseLong(m.group(3));
        qualifier = m.group(5);
    }

    public Version3Q(long major, long minor, long micro, String qualifier) {
        this.major = major;
        this.minor = minor;
        this.micro = micro;
        this.qualifier = qualifier;
    }

    @Override
    public String toString() {
        return major + "." + minor + "." + micro
                + (qualifier != null ? "." + qualifier : "");
    }

    @Override
    public int hashCode() {
        // XOR of the three components, truncated to int, so 1.2.3 hashes to 0. Leaving out the
        // qualifier stays consistent with equals, since equal versions share all components.
        return (int) (major ^ minor ^ micro);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Version3Q)) {
            return false;
        }
        Version3Q other = (Version3Q) obj;
        if (major != other.major || minor != other.minor || micro != other.micro) {
            return false;
        }
        // Passes when both qualifiers are null or both are equal strings.
        if (qualifier != other.qualifier && !(qualifier != null && qualifier.equals(other.qualifier))) {
            return false;
        }
        return true;
    }

    @Override
    public int compareTo(Version3Q other) {
        if (major > other.major) {
            return 1;
        } else if (major < other.major) {
            return -1;
        }
        if (minor > other.minor) {
            return 1;
        } else if (minor < other.minor) {
            return -1;
        }
        if (micro > other.micro) {
            return 1;
        } else if (micro < other.micro) {
            return -1;
        }
        // Qualifiers compare lexicographically, so 1.0.0 < 1.0.0.a < 1.0.0.b, and 1.0.0.r10 sorts
        // before 1.0.0.r9.
        if (qualifier != other.qualifier && !(qualifier != null && qualifier.equals(other.qualifier))) {
            if (qualifier == null) {
                return -1;
            } else if (other.qualifier == null) {
                return 1;
            } else {
                return qualifier.compareTo(other.qualifier);
            }
        }
        return 0;
    }
}
