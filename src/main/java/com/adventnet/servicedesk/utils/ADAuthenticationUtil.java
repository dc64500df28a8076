package com.adventnet.servicedesk.utils;

/** Whether users sign in through Active Directory domains (GlobalConfig ADAuthentication/ENABLED), else LDAP. */
public class ADAuthenticationUtil {
    private static ADAuthenticationUtil instance;

    public static synchronized ADAuthenticationUtil getInstance() {
        if (instance == null) {
            instance = new ADAuthenticationUtil();
        }
        return instance;
    }

    public boolean isADAuthenticationEnabled() throws Exception {
        return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("ENABLED", "ADAuthentication"));
    }
}
