/*
 * Classifies the running operating system once, when the class loads, by matching the lower-cased
 * os.name prefix. It shares the result through one eagerly created instance.
 */
package com.mitavio.util;

public class SystemInfo {

    public enum OSType {
        Windows, MacOSX, Linux, Other
    }

    private static final SystemInfo INSTANCE = new SystemInfo();

    private final OSType type;

    private SystemInfo() {
        // For example, "Mac OS X" lowercases to "mac os x" and matches "mac", while a name like
        // "SunOS" matches no prefix and becomes Other.
        String os = System.getProperty("os.name").toLowerCase();
        if (os.startsWith("windows")) {
            type = OSType.Windows;
        } else if (os.startsWith("mac")) {
            type = OSType.MacOSX;
        } else if (os.startsWith("linux")) {
            type = OSType.Linux;
        } else {
            type = OSType.Other;
        }
    }

    public static SystemInfo getInstance() {
        return INSTANCE;
    }

    public OSType getType() {
        return type;
    }
}
