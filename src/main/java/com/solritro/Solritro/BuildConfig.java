package com.solritro.Solritro;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
