package com.dorravan;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
