package com.adventnet.mspdesk.servlet;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.CriteriaBasedBillingUtil;
import com.adventnet.mspdesk.util.MSPAccountGroupUtil;
import com.adventnet.mspdesk.util.MSPAnnouncementUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPCommonTemplateUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.mspdesk.util.MSPTemplateUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.kbase.util.MSPSolutionPermissionUtil;
import com.adventnet.servicedesk.kbase.util.MSPTopicUtil;
import com.adventnet.servicedesk.servlet.AJaxServlet;
import com.adventnet.servicedesk.servlet.util.AjaxUtil;
import com.adventnet.servicedesk.setup.util.MSPUserAdminUtil;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPWOTemplateUtil;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.manageengine.mspdesk.mspapi.util.MSPAPIAdminUtil;
import com.manageengine.servicedesk.asset.dc.DCAPIChannel;
import com.manageengine.servicedesk.asset.dc.MSPDCAPIChannel;
import com.manageengine.servicedesk.project_template.util.MSPProjectTemplateUtil;
import com.manageengine.servicedesk.purchase.repository.MSPPurchaseRequestRepository;
import com.manageengine.servicedesk.survey.util.MSPSurveyUtil;
import com.manageengine.servicedesk.utils.CSRFDetectionUtil;
import com.manageengine.servicedesk.utils.FeatureConfigurator;
import com.manageengine.servicedesk.utils.MSPUserGroupUtil;
import com.manageengine.servicedesk.utils.ServiceCatalogUtil;
import com.manageengine.servicedesk.utils.UserGroupBean;
import com.manageengine.servicedesk.utils.UserGroupUtil;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAjaxServlet extends AJaxServlet {

    private static Logger logger = Logger.getLogger(MSPAjaxServlet.class.getName());

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        logger.log(Level.INFO, "This is inside MSPAjaxServlet doGet .....");
        
        setMSPAjaxThreadLocal(request);                
        
        try {

            String action = request.getParameter("action");
            if (action == null) {
                action = "";
            }
            action = action.trim(); 
            String param = request.getQueryString();
            String search = this.getFromParam(param, "search");
            String value = null;
            if (search != null && !search.trim().equals("")) {

                if ("searchLocalAuthDomain".equals(action)) {

                    logger.log(Level.FINE, "MSPAjaxServlet >> searchLocalAuthDomain");

                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    response.setHeader("Content-disposition", "attachment; filename=response.xml");
                    String accountId = null;
                    if (ServiceDeskUtil.getInstance().getUserId() != null) {
                        HttpSession session = request.getSession();
                        accountId = (String) session.getAttribute("persistentAccountId");

                    } else {
                        Cookie[] cookies = request.getCookies();
                        Cookie logCookie = null;
                        if (cookies != null) {
                            for (int i = 0; i < cookies.length; i++) {
                                if (cookies[i].getName().equals("cli")) {
                                    logCookie = cookies[i];
                                }
                            }
                        }
                        if (logCookie != null) {
                            accountId = logCookie.getValue();
                        }
                    }
                    boolean showFilteredList = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("LoginInfo", "ShowFilteredDomainList"); // Important -- No I18n
                    logger.log(Level.FINE, "Show filtered list of domains: {0}", new Object[]{showFilteredList});
                    if (showFilteredList) {
                        boolean showDomain = GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOWDOMAIN", "LOGINPAGE").equals("Non_Reference_Accounts");
                        if (accountId == null) {
                            if (showDomain) {
                                value = AjaxUtil.getInstance().searchLocalAuthDomain(search,AccountUtil.getInstance().getAccountsWithoutLoginUrl().toArray());
                            }else{
                                value = AjaxUtil.getInstance().searchLocalAuthDomain(search);
                            }
                        } else {
                            value = AjaxUtil.getInstance().searchLocalAuthDomain(search,new String[]{accountId});
                        }
                    } else {
                        Long accId = 0L;
                        try {
                            if (accountId != null) {
                                accId = Long.parseLong(accountId);
                            }
                        } catch (NumberFormatException e) {
                            logger.log(Level.FINE, "Could not convert account ID to Long while fetching Local Auth Domains", e);
                        }
                        value = getAllLocalAuthDomainsForAccount(accId);
                    }
                } else if ("searchDomain".equals(action)) {
                    logger.log(Level.FINE, "AjaxServlet >> Domain Search");
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");
                    response.setHeader("Content-disposition", "attachment; filename=response.xml");
                    Long accId = 0L;
                    if (request.getParameter("persistentAccountId") != null) {
                        accId = new Long(request.getParameter("persistentAccountId"));
                    }
                    value = searchDomainMSP(search, accId);
                } 
                else if ("getUserDetails".equals(action) || "checkUser".equals(action)) {
                    this.doPost(request, response);
                    return;
                }
                else {
                    super.doGet(request, response);
                }
            } else {
                if ("searchLocalAuthDomain".equals(action)) {
                    PrintWriter out = response.getWriter();
                    out.print(value);
                    out.close();
                    return;
                } else if ("get_delivery_string".equals(action)) {
                    String siteId = request.getParameter("site");
                    String templateId = request.getParameter("template");
                    ServiceDeskUtil.getInstance().getUserId();
                    
                    if(!ServiceDeskUtil.getInstance().isTechnician() || !ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(Long.parseLong(templateId)) || !MSPDeskUtil.getInstance().isUserAllowedForSite(Long.valueOf(Long.parseLong(siteId)))) { 
                        printUnauthorizedAccess(request, response);
                        return; 
                    }
                    String deliveryString = MSPWorkOrderUtil.getInstance().getDeliveryTime(new Long(templateId), new Long(siteId));
                    response.setContentType("text/plain");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();
                    out.print(deliveryString);
                    out.close();
                } else if ("get_fieldJSON_for_rule".equals(action)) {
                    String templateId = request.getParameter("templateId");
                    
                    if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {  
                        printUnauthorizedAccess(request, response);
                        return; 
                    }
                    
                    String module = request.getParameter("module");
                    JSONObject fieldObject = WOTemplateUtil.getInstance().getFieldJSON(module, new Long(templateId), request);
                    JSONObject fieldJSON = fieldObject.getJSONObject("FIELDOBJECT");
                    JSONObject newFieldJSON = MSPDeskUtil.getInstance().getRuleFieldJSON(module,templateId,fieldJSON, request);
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    response.setHeader("Content-disposition", "attachment; filename=response.json");
                    PrintWriter out = response.getWriter();
                    newFieldJSON.write(out);
                    out.close();
                    return;
                } else if ("get_chgtplt_for_account".equals(action)) {
                    Long accountID = Long.parseLong((String) request.getParameter("persistentAccountId"));
                    JSONObject chgTpltJSON = null;
                    if (accountID.equals(0L)) {
                        logger.info("AccountUtil.getUserAccounts()=" + AccountUtil.getInstance().getUserAccounts());
                        chgTpltJSON = MSPDeskUtil.getInstance().getChgAccountTemplates((Long[]) AccountUtil.getInstance().getUserAccounts().toArray(new Long[]{}), true);

                    } else {
                        if(AccountUtil.getInstance().isTechRestrictedForAccount(accountID,ServiceDeskUtil.getInstance().getUserId()))
                        {
                            printUnauthorizedAccess(request,response);
                            return;
                        }   
                        chgTpltJSON = MSPDeskUtil.getInstance().getChgAccountTemplates(accountID, true);
                    }
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    response.setHeader("Content-disposition", "attachment; filename=response.json");
                    PrintWriter out = response.getWriter();
                    chgTpltJSON.write(out);
                    out.close();
                    return;
                } else if ("get_chgdefault_users".equals(action)) {
                    String siteId = request.getParameter("siteId");
                    String userList = request.getParameter("defaultUserList");
                    String techOnly = request.getParameter("techOnly");
                    String newUserList = "";
                    Long userID = ServiceDeskUtil.getInstance().getUserId();
                    Map techMap = MSPDeskUtil.getInstance().getTechniciansForSite(Long.parseLong(siteId));
                    boolean viewAll= MSPAPIAdminUtil.getInstance().canUserViewAll(userID);
                    if(!viewAll && (!techMap.containsKey(userID))){
                        printUnauthorizedAccess(request, response);
                        return;
                    }
                    if (userList != null && !"null".equals(userList) && !"".equals(userList)) {
                        String[] userArr = userList.split(",");
                        int length = userArr.length;
                        for (int i = 0; i < length; i++) {
                            Long userId = Long.parseLong(userArr[i]);
                            if ("technician".equals(techOnly)) {
                                Set techSet = techMap.keySet();
                                if (techSet.contains(userId) == true) {
                                    if ("".equals(newUserList)) {
                                        newUserList = userArr[i];
                                    } else {
                                        newUserList = newUserList + "," + userArr[i];
                                    }
                                }
                            } else if ("user".equals(techOnly)) {
                                Long reqAccId = AccountUtil.getInstance().getRequesterAccount(userId);
                                Long siteAccId = AccountUtil.getInstance().getAccountForSite(Long.parseLong(siteId));
                                if (reqAccId.equals(siteAccId)) {
                                    if ("".equals(newUserList)) {
                                        newUserList = userArr[i];
                                    } else {
                                        newUserList = newUserList + "," + userArr[i];
                                    }
                                } else if ("Technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userId))) {
                                    Set techSet = techMap.keySet();
                                    if (techSet.contains(userId) == true) {
                                        if ("".equals(newUserList)) {
                                            newUserList = userArr[i];
                                        } else {
                                            newUserList = newUserList + "," + userArr[i];
                                        }
                                    }
                                }
                            }
                        }
                    }                    
                    response.setContentType("text/plain");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter out = response.getWriter();
                    out.print(newUserList);
                    out.close();                    
                    return;
                } else if ("get_template_associated_rules".equals(action)) {
                    Long entityId = null;
                    String module = request.getParameter("moduleName");
                    if (("INCIDENT".equalsIgnoreCase(module) || "SERVICE".equalsIgnoreCase(module)) && request.getParameter("entityId") != null && !"null".equals(request.getParameter("entityId")) && !"".equals(request.getParameter("entityId")) && !"undefined".equals(request.getParameter("entityId"))) {
                        entityId = Long.valueOf(request.getParameter("entityId"));
                    }
                    Long templateIdL = Long.valueOf(request.getParameter("templateId"));
                    if (!MSPWOTemplateUtil.getInstance().isTemplateAvailableForUser(entityId, templateIdL, module)) {
                        printUnauthorizedAccess(request, response);
                        return;
                    }

                    String accountId = request.getParameter("ruleAccount");
                    String siteId = request.getParameter("ruleSite");
                    String templateId = request.getParameter("templateId");
                    String userType = request.getParameter("sdUserType");
                    String operation = request.getParameter("operationType");
                    Long userId = ServiceDeskUtil.getInstance().getUserId();
                    if ("Requester".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType(userId))) {
                        Long reqAcc = AccountUtil.getInstance().getRequesterAccount(userId);
                        if (reqAcc != null && reqAcc != 0l) {
                            MSPCustomThreadLocal.set("ruleAccountID", reqAcc.toString());
                        }
                    } else if (accountId != null && !("null".equals(accountId)) && !("".equals(accountId)) && !("undefined".equals(accountId))) {
                        MSPCustomThreadLocal.set("ruleAccountID", accountId);
                    } else if (siteId != null && !("null".equals(siteId)) && !("".equals(siteId)) && !("undefined".equals(siteId))) {
                        Long accId = AccountUtil.getInstance().getAccountForSite(new Long(siteId));
                        MSPCustomThreadLocal.set("ruleAccountID", accId.toString());
                    }
                    MSPCustomThreadLocal.set("15", request);
                    String rulesRequired = ("Change".equalsIgnoreCase(module) ? "all" : "templateSpecific");
                    JSONObject ruleObject = WOTemplateUtil.getInstance().getTemplateRules(Long.parseLong(templateId), module, userType, operation, rulesRequired);
                    logger.log(Level.INFO, "Fix for Issue - ##10124## applied in MSPAjaxServlet..");
                    JSONObject fieldObject = WOTemplateUtil.getInstance().getFieldJSON(module, new Long(templateId), request);
                    JSONObject fieldJSON = fieldObject.getJSONObject("REVFIELDOBJECT");
                    JSONObject newFieldJSON = MSPDeskUtil.getInstance().getRuleFieldJSON(accountId, module, templateId, fieldJSON, request);

                    ruleObject.put("AllowedAccountBasedValuesAll", newFieldJSON);
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    response.setHeader("Content-disposition", "attachment; filename=response.json");
                    PrintWriter out = response.getWriter();
                    ruleObject.write(out);
                    out.close();
                    return;
                } else if ((action != null) && ("get_account_details_json".equals(action.trim()))) {
                    if(!ServiceDeskUtil.getInstance().isTechnician())
                    {
                        this.printUnauthorizedAccess(request,response);
                        return;
                    }
                    String accIDStr = request.getParameter("accountId");
                    Long[] accountId = null;
                    JSONObject accountData = new JSONObject();
                    boolean isGlobal = Boolean.parseBoolean(request.getParameter("isGlobal"));
                    if(accIDStr == null){
                        String accGroupIDStr = request.getParameter("accountGroupIds");
                        accGroupIDStr = accGroupIDStr.replace("[", "").replace("]", "");
                        Long[] accGroupIds = Arrays.stream(accGroupIDStr.split(",")).map(Long::valueOf).toArray(Long[]::new);
                        MSPAccountGroupUtil agUtil = MSPAccountGroupUtil.getInstance();
                        if(agUtil.isContainsAllAccAgs(accGroupIds)){
                            accIDStr = ""; //Passing empty string to get sites of all Accounts
                        }
                        else{
                            accountId = agUtil.getAccountIdsOfAccountGroups(accGroupIds);
                            accIDStr = Arrays.toString(accountId).replaceAll("\\[", "").replaceAll("\\]","").replaceAll(" ","");
                        }
                    }
                    if(accIDStr != null){
                        accIDStr = accIDStr.replace("[", "").replace("]", "");
                        String[] accIdStrArr = accIDStr.split(",");
                        if(!accIdStrArr[0].isEmpty()){
                            accountId = new Long[accIdStrArr.length];
                            for(int i=0; i<accIdStrArr.length; i++){
                                accountId[i]=Long.valueOf(accIdStrArr[i]);
                                if(!AccountUtil.getInstance().isLoggedInUserPermittedForAccount(accIdStrArr[i])){
                                    printUnauthorizedAccess(request,response);
                                    return;
                                }
                            }
                        }
                        else{
                            isGlobal = true;
                        }
                    }
                    
                    JSONArray siteJSONArray = new JSONArray();                
                    if(accountId != null){
                        if(accountId.length == 1) {
                            siteJSONArray = AccountUtil.getInstance().getSiteJSONForAccount(accountId,true);
                        }
                    }
                    JSONObject siteJSONObject = new JSONObject();
                    accountData.put("site", siteJSONArray);                    
                    JSONObject csiModel = MSPDeskUtil.getInstance().getCSIModel(accountId);
                    accountData.put("csimodel", csiModel);                    
                    JSONArray groupJSONArray = AccountUtil.getInstance().getSupportGroupForAccount(accountId, isGlobal);
                    JSONObject groupJSONObject = new JSONObject();
                    accountData.put("support_groups", groupJSONArray);
                    JSONArray usergroupJSONArray = AccountUtil.getInstance().getUserGroupsForAccount(accountId);
                    JSONObject usergroupJSONObject = new JSONObject();
                    accountData.put("user_groups", usergroupJSONArray);
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    response.setHeader("Content-disposition", "attachment; filename=response.json");
                    PrintWriter out = response.getWriter();
                    accountData.write(out);
                    out.close();
                    return;
                }else if ((action != null) && ("get_projtemp_acc_json".equals(action.trim()))) {
                    Long projTempId = Long.parseLong((String) request.getParameter("projTempId"));
                    String module = (String) request.getParameter("module");
                    JSONObject projAccJSON = ((MSPTemplateUtil) (module == null ? MSPProjectTemplateUtil.getInstance() : MSPCommonTemplateUtil.getInstance(module))).getTemplateAccountJSON(projTempId);
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    response.setHeader("Content-disposition", "attachment; filename=response.json");
                    PrintWriter out = response.getWriter();
                    projAccJSON.write(out);
                    out.close();
                    return;
                } else if ((action != null) && ("getVendorCurrency".equals(action.trim()))) {
                    response.setCharacterEncoding("UTF-8");
                    value = new CurrencyUtil().getVendorCurrencySymbol(Long.valueOf(request.getParameter("vendorId")));
                    if(value == null){
                        value = ServiceDeskUtil.getInstance().getDefaultCurrency();
                    }
                } else if ("get_surveycrit_values".equals(action)) {
                    String accString = request.getParameter("accsList");
                    String[] accArr = accString.split(",");
                    int accLength = accArr.length;
                    Long[] accArray = new Long[accLength];
                    for (int i = 0; i < accLength; i++) {
                        accArray[i] = Long.parseLong(accArr[i]);
                    }
                    JSONArray critArray = MSPSurveyUtil.getInstance().getMSPCriteriaValues(accArray);
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    response.setHeader("Content-disposition", "attachment; filename=response.json");
                    PrintWriter out = response.getWriter();
                    out.write(critArray.toString());
                    out.close();
                    return;
                } else if ("get_survey_usergroups".equals(action)) {
                    JSONObject outputJSON = new JSONObject();
                    JSONArray userGroupArray = new JSONArray();
                    String accountIdStr = request.getParameter("accsList");
                    String selectedUGs = request.getParameter("availableGrps");
                    String selectedUG[] = new String[0];
                    if (selectedUGs != null && !"".equals(selectedUGs)) {
                        selectedUG = selectedUGs.split("#----#");
                    }
                    Long[] selectedGroups = new Long[selectedUG.length];
                    for (int i = 0; i < selectedUG.length; i++) {
                        selectedGroups[i] = new Long(selectedUG[i].trim());
                    }
                    MSPUserGroupUtil ugUtil = (MSPUserGroupUtil) UserGroupUtil.getInstance();
                    Map ugMap = new TreeMap();
                    if (accountIdStr != null && !"".equals(accountIdStr)) {
                        if ("Global".equals(accountIdStr)) {
                            ugMap = ugUtil.getUsergroupsForAccounts(null, selectedGroups);
                        } else {
                            String accountIdStrArr[] = accountIdStr.split(",");
                            Long[] accountIds = new Long[accountIdStrArr.length];
                            for (int i = 0; i < accountIdStrArr.length; i++) {
                                accountIds[i] = new Long(accountIdStrArr[i].trim());
                            }
                            ugMap = ugUtil.getUsergroupsForAccounts(accountIds, selectedGroups);
                        }
                    }
                    Set keySet = ugMap.keySet();
                    Iterator iterator = keySet.iterator();
                    while (iterator.hasNext()) {
                        String ugId = (String) iterator.next();
                        UserGroupBean ugbean = (UserGroupBean) ugMap.get(ugId);
                        String ugName = ugbean.getUserGroupName();
                        ugName = ugName + ", " + ugbean.getAccountName();
                        JSONObject tempJson = new JSONObject();
                        tempJson.put("id", Long.valueOf(ugId));
                        tempJson.put("text", ugName);
                        userGroupArray.put(tempJson);
                    }
                    outputJSON.put("usergroups", userGroupArray);
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    response.setHeader("Content-disposition", "attachment; filename=response.json");
                    PrintWriter out = response.getWriter();
                    out.write(outputJSON.toString());
                    out.close();
                    return;
                } else if ("get_survey_filter_queues".equals(action)) {
                    String accString = request.getParameter("accList");
                    JSONArray queueArray = new JSONArray();
                    if (accString != null && !"null".equals(accString) && !"".equals(accString)) {
                        String accArr[] = accString.split(",");
                        int accLength = accArr.length;
                        Long[] accArray = new Long[accLength];
                        for (int i = 0; i < accLength; i++) {
                            accArray[i] = Long.parseLong(accArr[i]);
                        }
                        queueArray = MSPSurveyUtil.getInstance().getSurveyFilterQueues(accArray);
                    } else {
                        queueArray = MSPSurveyUtil.getInstance().getSurveyFilterQueues(null);
                    }
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    response.setHeader("Content-disposition", "attachment; filename=response.json");
                    PrintWriter out = response.getWriter();
                    out.write(queueArray.toString());
                    out.close();
                    return;
                } else if ("get_survey_filter_techs".equals(action)) {
                    if(!ServiceDeskUtil.getInstance().isTechnician()) {  
                        printUnauthorizedAccess(request,response);
                        return;
                    }
                    String accString = request.getParameter("accList");
                    JSONArray techArray = new JSONArray();
                    if (accString != null && !"null".equals(accString) && !"".equals(accString)) {
                        String[] accArr = accString.split(",");
                        int accLength = accArr.length;
                        Long[] accArray = new Long[accLength];
                        for (int i = 0; i < accLength; i++) {
                            accArray[i] = Long.parseLong(accArr[i]);
                        }
                        Map techMap = AccountUtil.getInstance().getAccountTechs(accArray, ServiceDeskUtil.getInstance().getUserId());
                        Iterator iter = techMap.keySet().iterator();
                        while (iter.hasNext()) {
                            Long techID = (Long) iter.next();
                            String techName = (String) techMap.get(techID);
                            JSONObject techObj = new JSONObject();
                            techObj.put("id", techID);
                            techObj.put("name", techName);
                            techArray.put(techObj);
                        }
                    }
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    response.setHeader("Content-disposition", "attachment; filename=response.json");
                    PrintWriter out = response.getWriter();
                    out.write(techArray.toString());
                    out.close();
                    return;
                }else if ("get_topicgroup_account".equals(action)) {
                	 String accIdStr = request.getParameter("persistentAccountId");
                	 Long account = null;
                	 if (accIdStr != null && !(accIdStr.equals("null")) && !(accIdStr.equals(""))) {
                	 	account = Long.valueOf(accIdStr);
                	 }
                	 JSONObject output = MSPTopicUtil.getInstance().getTopicGroupsDetailsWithAccountAsJSONObj(account);
                	 response.setContentType("application/json");
                     response.setCharacterEncoding("UTF-8");
                     response.setHeader("Content-disposition", "attachment; filename=response.json");
                     PrintWriter out = response.getWriter();
                     out.print(output.toString());
                     out.close();
                     return;                	
                } else if (action != null && ((action.trim().equals("deleteSwInstallation"))||(action.trim().equals("usertimezoneoffset"))|| (action.trim().equals("getSMSConfigJSON"))
                		|| (action.trim().equals("getMickeyListExportInfo"))||(action.trim().equals("exportMickeyList"))||(action.trim().equals("getFOSDetails")))) {
                    super.doGet(request, response);
                } else if (action != null && (action.trim().equals("getSimilarRequestVendorsAndItems"))) {
                       Long account = Long.valueOf(request.getParameter("account"));
                       JSONObject output = MSPPurchaseRequestRepository.getInstance().getSimilarRequestVendorsAndItems(account);

					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					response.setHeader("Content-disposition", "attachment; filename=response.json");
					PrintWriter out = response.getWriter();
					out.print(output.toString());
					out.close();
				} else if (ServiceDeskUtil.isUnapprovedRequesterEnabled() && "approveReqTechList".equals(action)) {
					JSONObject requiredFieldsJson = new JSONObject();
					requiredFieldsJson.put("name", true);
					JSONObject inputJson = new JSONObject();
					inputJson.put("role_name","SDAdmin");
					inputJson.put("required_fields",requiredFieldsJson);
					JSONArray json = MSPUserAdminUtil.getInstance().getTechniciansWithRole(inputJson);
					response.setContentType("text/json");
					response.setCharacterEncoding("UTF-8");
					PrintWriter out = response.getWriter();
					out.print(json);
					out.close();				
				}else if("getTechniciansForSolOwner".equals(action))
    			{
					String accountID = request.getParameter("accIDs");
					String[] accountIds =accountID.split(",");
					Long[] accountId=new Long[accountIds.length];
					for(int i=0;i<accountIds.length;i++){
						accountId[i]=new Long(accountIds[i].trim());
					}
					LinkedHashMap<Long, HashMap> solEditTechnicianMap = MSPSolutionPermissionUtil.getInstance().getTechniciansWithSolutionEditPermissionForAccounts(accountId);
					JSONArray map = new JSONArray(solEditTechnicianMap.values());
					response.setContentType("application/json");
					response.setCharacterEncoding("UTF-8");
					response.setHeader("Content-disposition", "attachment; filename=response.json");
					PrintWriter out = response.getWriter();
					out.print(map.toString());
					out.close();
					return;
				}
            }
			if ("checkCustomerName".equals(action)) {

				String customerName = request.getParameter("customerName");

				JSONObject returnValue = new JSONObject();
				try {

					HashMap<Long, String> unMappedCustomerMap = MSPDCAPIChannel.getInstance().getUnMappedCustomer(customerName);
					if (unMappedCustomerMap.containsValue(customerName)) {
						List customerIDs = new ArrayList(unMappedCustomerMap.keySet());
						for (int i = 0; i < customerIDs.size(); i++) {
							if (customerName.equals(unMappedCustomerMap.get(customerIDs.get(i)))) {
								JSONObject unMappedCustomerJson = new JSONObject();
								unMappedCustomerJson.put("customerId", customerIDs.get(i));
								unMappedCustomerJson.put("customerName", customerName);
								returnValue.put("UnMappedCustomer", unMappedCustomerJson);
							}
						}
					} else {
						Long customerID = DCAPIChannel.getInstance().getDCCustomerID(customerName);
						if (customerID != null) {
							HashMap<Long, Long> mappedCustomerMap = MSPDCAPIChannel.getInstance().getMappedCustomer();
							returnValue.put("MappedCustomer", mappedCustomerMap.containsValue(customerID));

						}
					}
				} catch (Exception e) {
					logger.log(Level.INFO, "Exception occured while validating customerName In MSPAjaxServlet checkCustomerName");
					e.printStackTrace();
				}
				response.setContentType("text/plain");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				returnValue.write(out);
				out.close();
			} else if ((action != null) && (action.trim().equals("checkAccountName"))) {
                String accountName = this.getFromParam(param, "accountName");

                value = checkAccountName(accountName);
                response.setCharacterEncoding("UTF-8");
                response.setContentType("text/plain");
                PrintWriter out = response.getWriter();
                out.print(value);
                out.close();
            } else if ("reloadCSRFTables".equals(action)) {
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                CSRFDetectionUtil.loadTables();
                value = "success";
            } else if ("checkAccountDomainNames".equals(action)) {
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                String accountId = request.getParameter("accountId");
                String domainNames = request.getParameter("domainNames");
                String[] domainsList = domainNames.split(",");
                value = AccountUtil.getInstance().fetchInvalidDomainNames(new Long(accountId), domainsList);
            }else if ("runThroughBillRules".equals(action)) {
                Long workorderId = Long.valueOf(request.getParameter("woId"));
                Long contractId = Long.valueOf(request.getParameter("contId"));
                Long woAccId = MSPDeskUtil.getInstance().getWOAccountId(workorderId);
                Long contractAccId = MSPBillingUtil.getInstance().getAccountForContract(contractId);
                if(!WorkOrderUtil.getInstance().checkUserAccessPersmission(workorderId) || woAccId==null || !woAccId.equals(contractAccId) ) { 
                    printUnauthorizedAccess(request, response);
                    return; 
                }
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                response.setHeader("Content-disposition", "attachment; filename=response.json");
                PrintWriter out = response.getWriter();
                Long worklogId = null;
                Long currentWLTechId = null;
                Long worklogTypeId = null;
                if (request.getParameter("worklogId") != null) {
                    worklogId = new Long(request.getParameter("worklogId"));
                }
                if (request.getParameter("currentWLTechId") != null) {
                    currentWLTechId = new Long(request.getParameter("currentWLTechId"));
                }
                String worklogTypeIdstr = request.getParameter("currentWorkLogTypeId");
                if (worklogTypeIdstr != null && !"null".equals(worklogTypeIdstr)) {
                    worklogTypeId = new Long(worklogTypeIdstr);
                }
                String workLogAddlFields = request.getParameter("worklogAddlFields");
                JSONObject worklogAddlJSON = null;
                if (workLogAddlFields != null) {
                    worklogAddlJSON = new JSONObject(workLogAddlFields);
                }
                JSONObject spBillRuleDetailsJSONObject = CriteriaBasedBillingUtil.getInstance().applyRulesAndGetSPBillRuleDetailsJSONForWLTech(new Long(request.getParameter("woId")), worklogId, currentWLTechId, worklogTypeId, worklogAddlJSON, new Long(request.getParameter("contId")));
                spBillRuleDetailsJSONObject.write(out);
                out.close();
                return;
            }else if("is_mail_otp_login_enabled".equals(action)) {
				boolean returnValue = false;
				boolean isOTPLoginEnabled = FeatureConfigurator.IS_OTP_LOGIN_ENABLED && (boolean)ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("OTPBasedLogin", "isOTPLoginEnabled");
				if (isOTPLoginEnabled) {
					String modeToSendOTP = GlobalConfigUtil.getInstance().getGlobalConfigValue("ModeToSend","OTPBasedLogin");
					if ("all".equals(modeToSendOTP) || "e-mail".equals(modeToSendOTP)) {
						returnValue = true;
					}
				}
				
				JSONObject jsonResponse = new JSONObject();
				jsonResponse.put(action,returnValue);
				response.setContentType("application/json");
				response.setCharacterEncoding("UTF-8");
				response.setHeader("Content-disposition","attachment; filename=response.json");
				PrintWriter out = response.getWriter();
				out.write(jsonResponse.toString());
				out.close();
				return;
			}

           else if ((action != null) && ("get_acc_json_for_module".equals(action.trim()))) {
                Long id = null;
                Long accID = null;
                
                if (request.getParameter("id") != null) {
                    id = Long.parseLong((String) request.getParameter("id"));
                }
                request.getParameter("module");
                
                if (request.getParameter("from") != null && "account".equals((String) request.getParameter("from"))) {
                    String accIdStr = (String) request.getParameter("accId");
                    accID =  new Long(accIdStr);
                }
                
                JSONObject accJSON = MSPAnnouncementUtil.getInstance().getTemplateAccountJSON(id, accID);
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                response.setHeader("Content-disposition", "attachment; filename=response.json");
                PrintWriter out = response.getWriter();
                accJSON.write(out);
                out.close();
                return;
            }
           else if ((action != null && "getBRSitePersonalization".equals(action)) || ("getOpHrSitePersonalization".equals(action))) {
        	   String siteIdStr = request.getParameter("siteId");
        	   String accountIdStr = request.getParameter("accountId");
        	   JSONObject returnJson = new JSONObject();
        	   int configId = 0;
        	   if("getBRSitePersonalization".equals(action)){
        		   configId = 5;
        	   }else if ("getOpHrSitePersonalization".equals(action)){
        		   configId = 1;
        	   }
        	   if(siteIdStr != null && accountIdStr != null){
        		   boolean siteExists = false;
        		   boolean isReferSite = false;
        		   Long accountId = Long.valueOf(accountIdStr);
        		   Long siteId = Long.valueOf(siteIdStr);
        		   Map accSites = AccountUtil.getInstance().getSitesForAccount(accountId);
        		   if(!("-1".equals(siteIdStr)) ){
        			   if(accSites.containsKey(siteId)){
    					   siteExists = true;
        			   }else{
        				   Long refSiteId = ServiceDeskUtil.getInstance().getReferedSiteID(siteId, configId);
        				   if(accSites.containsKey(refSiteId)){
							siteExists = true;
    						isReferSite = true;
        				   }
        			}
        		   }
                    
        		   if(!siteExists){
        			   siteId = AccountUtil.getInstance().getDefaultSiteForAccount(accountId);
        		   }
        		   returnJson.put("id", siteId);
        		   if(isReferSite){
    					returnJson.put("name", ServiceDeskUtil.getInstance().getSiteName(siteId));
        		   }else{
        			   returnJson.put("name", accSites.get(siteId));
        		   }
        	   }
        	   response.setContentType("application/json");
               response.setCharacterEncoding("UTF-8");
               response.setHeader("Content-disposition", "attachment; filename=response.json");
               PrintWriter out = response.getWriter();
               returnJson.write(out);
               out.close();
               return;
           }
           else if(action != null && "CheckNotificationEnabled".equals(action))
           {
        	   
        	   try{
        		   logger.log(Level.INFO, "In MSPAjaxServlet checkNotificationEnabled method called");
        		   Boolean isEnabled = true;
        		   String notificationName = request.getParameter("notificationName");
        		   if(ServiceDeskUtil.getInstance().isMSPLicense())
        		   {
        			   Long reqID = Long.valueOf(request.getParameter("woId"));
        			   Long accountID = MSPDeskUtil.getInstance().getWOAccountId(reqID);
        			   Long userAccountid = AccountUtil.getInstance().getRequesterAccount(ServiceDeskUtil.getInstance().getUserId());
        			   if(!MSPWorkOrderUtil.getInstance().checkUserAccessPersmission(reqID) || ((userAccountid != null || accountID  != null) && (userAccountid == null || accountID == null || !userAccountid.equals(accountID)))){
        				   printUnauthorizedAccess(request, response);
        				   return;
        			   }
        			   isEnabled = MSPDeskUtil.getInstance().isNotificationEnabled(notificationName,accountID);
        		   }
        		   else
        		   {
        			   isEnabled = NotificationUtil.getInstance().isNotificationEnabled(notificationName);
        		   }
        		   response.setContentType("application/json");
        		   response.setCharacterEncoding("UTF-8");
        		   response.setHeader("Content-disposition", "attachment; filename=response.json");
        		   PrintWriter out = response.getWriter();
        		   out.print(Boolean.toString(isEnabled));
        		   out.close();
        		   return;
        	   }
        	   catch(Exception e){
        		   logger.log(Level.SEVERE, "Exception occured while checking notification enabled {0}",e);
        	   }
           }
           else {
                this.doPost(request, response);
            } 


            PrintWriter out = response.getWriter();
            out.print(value);
            out.close();
            return;


        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
