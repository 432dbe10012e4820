package com.inet.shared.utils;

import com.inet.annotations.InternalApi;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.annotation.Nonnull;

/**
 * Version information
 */
@InternalApi
public class Version implements Comparable<Version> {

    private String version;

    private int major;

    private int minor;

    private int build;

    private int microBuild;

    /**
     * Read once when the class is initialized. If the property is null, all parts stay 0.
     */
    private static Version javaVersion = new Version(AccessController.doPrivileged((PrivilegedAction<String>)() -> System.getProperty("java.version")));

    /**
     * Version information
     *
     * @param version version as string with pattern major.minor.build.microBuild
     */
    public Version(String version) {
        // With null input, toString() gives "null" and all parts stay 0.
        if (version == null) {
            this.version = String.valueOf(version);
            return;
        }
        this.version = version;
        // The trailing '.' ends the last number, so the loop also parses it. For example,
        // "1.8.0_292" gives 1, 8, 0, and then '_' stops parsing with microBuild 0.
        version = version.trim() + '.';
        int part = 0;
        for (int i = 0, idx = 0; i < version.length(); i++) {
            char ch = version.charAt(i);
            if (!Character.isDigit(ch)) {
                String str = version.substring(idx, i);
                int value;
                try {
                    value = Integer.parseInt(str);
                } catch (NumberFormatException e) { // can be empty, "a.b.c" or "a.${parsedInt}.b"
                    // A part that begins with "${...}" becomes Integer.MAX_VALUE, so it sorts
                    // above any number. For example, "1.${x}" gives major 1 and minor MAX_VALUE.
                    // Parsing stops there.
                    if (str.isEmpty() && version.substring(i).matches("\\$\\{.+\\}.*?")) {
                        value = Integer.MAX_VALUE; // maybe a property can defined in the fields "minor, build, microBuild"
                    } else {
                        // Empty parts and parts too large for an int become 0.
                        value = 0;
                    }
                }
                switch (part) {
                    case 0:
                        major = value;
                        break;
                    case 1:
                        minor = value;
                        break;
                    case 2:
                        build = value;
                        break;
                    case 3:
                        microBuild = value;
                        // Only four parts are kept; any later parts are ignored.
                        return; // other part can be ignored
                }
                part++;
                idx = i + 1;
                if (ch != '.') {
                    // someone has set something like "4.5-RC", then we stop here
                    return;
                }
            }
        }
    }

    /**
     * Is this version higher or equals to given reference.
     *
     * @param ref reference
     * @return true if this is higher or equals to ref
     */
    public boolean isHigherOrEquals(Version ref) {
        return compareTo(ref) >= 0;
    }

    /**
     * Is this version higher than to given reference.
     *
     * @param ref reference
     * @return true if this is higher than ref
     */
    public boolean isHigherThan(Version ref) {
        return compareTo(ref) > 0;
    }

    @Override
    public int compareTo(Version ref) {
        if (major != ref.major) {
            // All parts lie in 0..Integer.MAX_VALUE, so these differences cannot overflow.
            return major - ref.major;
        }
        if (minor != ref.minor) {
            return minor - ref.minor;
        }
        if (build != ref.build) {
            return build - ref.build;
        }
        return microBuild - ref.microBuild;
    }

    /**
     * @return the major version
     */
    public int getMajor() {
        return major;
    }

    /**
     * @return the minor version
     */
    public int getMinor() {
        return minor;
    }

    /**
     * @return the build version
     */
    public int getBuild() {
        return build;
    }

    /**
     * @return the microBuild version
     */
    public int getMicroBuild() {
        return microBuild;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Returns the input text as given, untrimmed, not rebuilt from the parsed parts.
        return version;
    }

    /**
     * Get the java version.
     *
     * @return the version
     */
    @Nonnull
    public static Version getJavaVersion() {
        return javaVersion;
    }
}
