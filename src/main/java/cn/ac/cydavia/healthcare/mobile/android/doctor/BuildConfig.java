package cn.ac.cydavia.healthcare.mobile.android.doctor;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
