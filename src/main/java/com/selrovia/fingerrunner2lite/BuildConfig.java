package com.selrovia.fingerrunner2lite;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
