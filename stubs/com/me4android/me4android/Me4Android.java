package com.me4android.me4android;

import java.io.InputStream;

/**
 * Stand-in for the J2ME-on-Android layer's resource loader: outside code that is not served.
 * Every name is looked up from the root of the class path, so absolute names ("/menu.bin"),
 * the relative "language.bin" and calls made with String.class all find the game's files.
 */
public final class Me4Android {

    private Me4Android() {
    }

    public static InputStream getResourceAsStream(Class<?> type, String name) {
        String path = name.startsWith("/") ? name.substring(1) : name;
        return Me4Android.class.getClassLoader().getResourceAsStream(path);
    }
}
