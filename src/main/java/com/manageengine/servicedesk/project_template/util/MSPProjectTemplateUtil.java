/*
 * Points the shared template-to-account mapping logic of its parent at the
 * ProjectTemplateAccountMapping table and its TEMPLATEID column, and hands out one lazily made
 * instance.
 */
package com.manageengine.servicedesk.project_template.util;

import com.adventnet.mspdesk.util.MSPTemplateUtil;

/** Account mapping of project templates (ProjectTemplateAccountMapping). */
public class MSPProjectTemplateUtil extends MSPTemplateUtil {
    private static MSPProjectTemplateUtil instance;

    /**
     * The constructor is private, so getInstance is the only way to get an instance.
     */
    private MSPProjectTemplateUtil() {
        super("ProjectTemplateAccountMapping", "TEMPLATEID");
    }

    public static synchronized MSPProjectTemplateUtil getInstance() {
        if (instance == null) {
            instance = new MSPProjectTemplateUtil();
        }
        return instance;
    }
}
