package com.braberix.headstart;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
