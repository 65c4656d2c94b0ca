package com.cynero.inlitBT4;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
