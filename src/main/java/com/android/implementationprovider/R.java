package com.android.implementationprovider;

public final class R {
    public R() {
    }

    public static final class string {
        public static final int app_name = 2131623975;

        public string() {
        }
    }
}
