package com.manageengine.servicedesk.utils;

/** Features switched on or off for the whole installation (system properties, read once at start). */
public class FeatureConfigurator
{
    /** Sign-in with a one-time password; off only when -Dsdp.feature.otplogin=false. */
    public static final boolean IS_OTP_LOGIN_ENABLED = Boolean.parseBoolean(System.getProperty("sdp.feature.otplogin", "true"));
}
