package com.norreto.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.norreto.app";
    public static final String SUPABASE_URL = "https://project-ref.supabase.example";
    public static final String SUPABASE_KEY = "YOUR_SUPABASE_PUBLISHABLE_KEY";
    public static final String APP_VERSION = "0.2.28";
    public static final boolean DEBUG = false;
}
