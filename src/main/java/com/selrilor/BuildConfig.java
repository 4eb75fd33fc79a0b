package com.selrilor;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
