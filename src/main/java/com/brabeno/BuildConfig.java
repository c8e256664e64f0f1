package com.brabeno;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
