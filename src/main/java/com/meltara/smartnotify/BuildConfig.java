package com.meltara.smartnotify;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
