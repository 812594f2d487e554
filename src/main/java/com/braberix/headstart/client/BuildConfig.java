package com.braberix.headstart.client;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
