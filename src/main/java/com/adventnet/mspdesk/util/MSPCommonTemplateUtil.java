/*
 * Gives each template module its own account-mapping helper over the shared TemplateAccountMapping
 * table, told apart by its MODULE column. Instances are cached per module name in a synchronized
 * factory. Each one narrows the parent's per-template criteria to its own module, so two modules
 * that use the same template id never see each other's mapping rows.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import java.util.HashMap;

/** Account mapping of the templates of one module (TemplateAccountMapping.MODULE). */
public class MSPCommonTemplateUtil extends MSPTemplateUtil {
    private static HashMap<String, MSPCommonTemplateUtil> instances = new HashMap<String, MSPCommonTemplateUtil>();
    private final String module;

    private MSPCommonTemplateUtil(String module) {
        super("TemplateAccountMapping", "TEMPLATEID");
        this.module = module;
    }

    public static synchronized MSPCommonTemplateUtil getInstance(String module) {
        MSPCommonTemplateUtil util = instances.get(module);
        if (util == null) {
            util = new MSPCommonTemplateUtil(module);
            instances.put(module, util);
        }
        return util;
    }

    @Override
    protected Criteria getMappingCriteria(Long templateId) {
        return super.getMappingCriteria(templateId).and(new Criteria(Column.getColumn(mappingTable, "MODULE"), module, 0));
    }
}
