package com.meltara.google.android.mms;

/**
 * Stand-in for the MMS content-type checks of the app's bundled MMS library (AOSP
 * com.google.android.mms.ContentType): handed on to the framework's class.
 */
public final class ContentType {

    public static boolean isImageType(String contentType) {
        return com.google.android.mms.ContentType.isImageType(contentType);
    }

    public static boolean isTextType(String contentType) {
        return com.google.android.mms.ContentType.isTextType(contentType);
    }
}
