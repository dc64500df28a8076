/*
 * Routes AJAX calls by their action parameter to account-aware lookups and updates. The calls
 * cover accounts, sites, departments, requesters, technicians, notification rules, billing and
 * service plans, logger levels, login domains and theme settings. doPost and doGet are long
 * if-else chains. Each branch reads parameters, checks the HTTP method, a role or an account
 * permission where it does, calls a utility singleton, and writes JSON, XML or plain text itself.
 * Actions neither chain knows are handed to the parent AJaxServlet, and the two methods also pass
 * actions to each other. Both first put the request into MSPCustomThreadLocal, where the
 * overridden query builders later read the current account.
 */
package com.adventnet.mspdesk.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.mspdesk.setup.util.JobSheetUtil;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.CriteriaBasedBillingUtil;
import com.adventnet.mspdesk.util.MSPAGMappingUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.mspdesk.util.TopUpPlanUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.MSPAssetUtil;
import com.adventnet.servicedesk.cmdb.util.MSPCMDBUtil;
import com.adventnet.servicedesk.helpdesk.util.NotificationUtil;
import com.adventnet.servicedesk.servlet.AJaxServlet;
import com.adventnet.servicedesk.setup.action.MSPDefaultConfigAction;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.setup.util.MSPUserAdminUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPWOTemplateUtil;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.BillingTimerUtil;
import com.manageengine.mdh.MDHSettings;
import com.manageengine.mdh.MDHThreadLocal;
import com.manageengine.mspdesk.mspapi.util.MSPAPIAdminUtil;
import com.manageengine.sdpod.v3api.FieldDiff;
import com.manageengine.servicedesk.contract.util.MSPContractUtil;
import com.manageengine.servicedesk.filter.LogFilter;
import com.manageengine.servicedesk.security.XSSEncoder;
import com.manageengine.servicedesk.setup.util.MSPCSSUtil;
import com.manageengine.servicedesk.utils.MSPServiceCatalogUtil;
import com.manageengine.servicedesk.utils.MSPServiceTemplateUtil;
import com.manageengine.servicedesk.utils.ServiceCatalogUtil;
import com.manageengine.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.mspdesk.util.MSPAccountGroupUtil;
import com.adventnet.mspdesk.util.MSPAnnouncementUtil;
import com.adventnet.mspdesk.util.MSPCommonTemplateUtil;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.kbase.util.MSPSolutionPermissionUtil;
import com.adventnet.servicedesk.kbase.util.MSPTopicUtil;
import com.adventnet.servicedesk.servlet.util.AjaxUtil;
import com.adventnet.servicedesk.setup.action.MSPNotificationConfigurationAction;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.servicedesk.utils.CurrencyUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.manageengine.servicedesk.asset.dc.DCAPIChannel;
import com.manageengine.servicedesk.asset.dc.MSPDCAPIChannel;
import com.manageengine.servicedesk.project_template.util.MSPProjectTemplateUtil;
import com.manageengine.servicedesk.purchase.repository.MSPPurchaseRequestRepository;
import com.manageengine.servicedesk.survey.util.MSPSurveyUtil;
import com.manageengine.servicedesk.utils.CSRFDetectionUtil;
import com.manageengine.servicedesk.utils.FeatureConfigurator;
import com.manageengine.servicedesk.utils.MSPUserGroupUtil;
import com.manageengine.servicedesk.utils.UserGroupBean;
import com.manageengine.servicedesk.utils.UserGroupUtil;
import java.util.LinkedHashMap;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpSession;
import org.apache.commons.collections.CollectionUtils;

// Dispatches AJAX actions by name, reading request parameters and writing responses for MSP accounts,
// sites, users, notifications, billing and related settings.
public class MSPAjaxServlet extends AJaxServlet {

    private static Logger logger = Logger.getLogger(MSPAjaxServlet.class.getName());
    /**
     * Logger name mapped to the level text set through enableLoggerLevel, so resetLoggerLevel can
     * later give each recorded logger a null level again. It is an instance field, so every
     * request handled by this servlet instance shares it. That sharing is why a concurrent map is
     * used: requests on different threads put into it and clear it.
     */
    private Map<String, String> packageAndLevelInHashMap = new ConcurrentHashMap<String, String> ();

    /**
     * requestFrom value that, like "Change", makes searchUser call the four-argument
     * getMatchingUsers. getModifiedQueryForUserSearch compares its module argument against the
     * same literal to add the account-membership joins.
     */
    public static final String MSPPO = "MSPPO";
    
    /**
     * Single entry point for the named actions. Each branch sets its own content type and writes
     * its own body, and most return at once. A few branches, such as assign_notrules_for_accounts
     * and get_techs_for_Sites, finish by falling to the end of the try. Any exception that escapes
     * a branch is printed and becomes status 500. doGet also calls this method for getUserDetails,
     * checkUser and every action its own chains do not match.
     */
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        logger.log(Level.INFO,"MSPAjaxServlet's doPost called ... ");
        // Must run before any branch. constructSQL, getModifiedQueryForUserSearch,
        // getReportingTOSQL and getAccIdFromCustomThreadLocal read the request back from
        // MSPCustomThreadLocal under the key "HttpServletRequest". If this line is skipped, they
        // get null and fail on their first parameter read.
        setMSPAjaxThreadLocal(request);
        try {
            String action = request.getParameter("action");
            String param = request.getQueryString();
            String value = null;
            // search is parsed from the raw query string through the parent's getFromParam rather
            // than request.getParameter. A search value sent only in a POST body is therefore not
            // seen here, and searchMailId and searchUser overwrite it from other parameters.
            String search = getFromParam(param, "search");
            logger.log(Level.INFO,"action {0}", new Object[]{action});
            ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
            
            if("getAccounts".equals(action)) {
                JSONArray jsonArray = AccountUtil.getInstance().getAccountsAsJSON();
                // With allAccounts=true, a synthetic entry with key 0 and the localized
                // all-accounts label is built first, and every real account is copied after it.
                // For three accounts the reply holds four entries, with key 0 at index 0.
                if(Boolean.valueOf(request.getParameter("allAccounts"))) {
                    JSONArray jarray = new JSONArray();
                    JSONObject allAccJson = new JSONObject();
                    allAccJson.put("key", 0l);
                    allAccJson.put("text", bnd.getString("sdp.msp.common.allAccounts"));
                    jarray.put(allAccJson);
                    for(int i=0;i<jsonArray.length();i++) {
                        jarray.put(jsonArray.get(i));
                    }
                    jsonArray = jarray;
                }
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                response.setHeader("Content-disposition", "attachment; filename=response.json");
                PrintWriter out = response.getWriter();
                out.print(jsonArray.toString());
                out.close();
                return;
            } else if("isMSPAccountNamePresent".equals(action)) {
            	String accName = request.getParameter("accName");
            	// getAllAccounts(false) gives account ids mapped to names. The MSP organization's
            	// own entry is removed before the names are collected, so typing the
            	// organization's name reports false.
            	Map accountsMap = AccountUtil.getInstance().getAllAccounts(false);
            	Long MSPAccId = AccountUtil.getInstance().getMSPOrganization();
            	accountsMap.remove(MSPAccId);
            	Set<String> accNames = new HashSet(accountsMap.values());
            	boolean isPresent = false;
            	// The test is an exact, case-sensitive match of the whole name. With an account
            	// "Acme", "acme" and "Acme " both print false.
            	if(accNames.contains(accName)) {
            		isPresent = true;
            	}
            	response.setContentType("application/json");
            	response.setCharacterEncoding("UTF-8");
            	response.setHeader("Content-disposition", "attachment; filename=response.json");
            	PrintWriter out = response.getWriter();
            	out.print(Boolean.toString(isPresent));
            	out.close();
            	return;
            }
            else if ("getLoggerLevel".equals(action)) {
            	response.setContentType("text/plain");
            	response.setCharacterEncoding("UTF-8");
            	JSONObject returnValue = new JSONObject();
            	PrintWriter out = response.getWriter();
                String packageName = request.getParameter("packageName");
            	java.util.logging.Level level = null;
            	// "ServiceDeskLogger" is a pseudo name whose level lives in MSPDeskUtil, not in a
            	// java.util.logging logger. "GLOBAL" is turned into the empty package name, the
            	// same name resetLoggerLevel and enableLoggerLevel use for the global level.
            	if("ServiceDeskLogger".equalsIgnoreCase(packageName)){
            		level = MSPDeskUtil.getInstance().getServiceDeskLoggerLevel();
            	} else {
	        		if("GLOBAL".equalsIgnoreCase(packageName)){
	        			packageName = "";
	        		}
	        		List<java.util.logging.Logger> logger = LoggerUtil.getLogger(packageName);
	        		// Only the first logger LoggerUtil returns for the name is read. An empty list
	        		// throws IndexOutOfBoundsException, which ends in the 500 handler of doPost.
	        		level = logger.get(0).getLevel();
            	}
            	// A java.util.logging logger with a null level inherits its parent's level. The
            	// reply then reports INFO instead of looking up the effective level.
            	if (level == null) {
            		returnValue.put("level", "INFO");
            	} else {
            		returnValue.put("level", level);
            	}
            	returnValue.put("statusmessage", "success");
            	out.print(returnValue.toString());
            	out.close();
            	return;
            }
            else if ("resetLoggerLevel".equals(action)) {
            	response.setContentType("text/plain");
            	response.setCharacterEncoding("UTF-8");
            	JSONObject returnValue = new JSONObject();
            	PrintWriter out = response.getWriter();
            	// Only POST, compared without regard to case, may reset levels. Other methods get
            	// status 400 and the localized auth-error text, without JSON.
            	if(!"post".equalsIgnoreCase(request.getMethod())) {
            		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            		out.print(bnd.getString("sdp.common.operation.autherror"));
            		return ;
            	}
            	// The global level goes back to INFO. Every logger recorded by enableLoggerLevel
            	// is then given a null level, so it follows its parent again. The pseudo logger is
            	// reset, and only then is the map cleared, so each name recorded before the reset
            	// is visited once.
            	LoggerUtil.setLoggerLevel("", java.util.logging.Level.INFO,false);
            	Iterator<Map.Entry<String, String>> iterator = packageAndLevelInHashMap.entrySet().iterator();
            	while(iterator.hasNext()){
            		Map.Entry<String, String> packageAndLevel = iterator.next();
            		LoggerUtil.setLoggerLevel(packageAndLevel.getKey(),null,false);
            	}
            	MSPDeskUtil.getInstance().resetServiceDeskLoggerLevel();
            	packageAndLevelInHashMap.clear();
            	Long userid = ServiceDeskUtil.getInstance().getUserId();
            	// Also drops the per-user level that enableLoggerLevel may have set for the caller
            	// through LogFilter. The reply always reports INFO, whatever the parent levels
            	// are.
            	LogFilter.resetUserLevel(userid);
            	returnValue.put("level", "INFO");
            	returnValue.put("statusmessage", "success");
            	out.print(returnValue.toString());
            	out.close();
            	return;
            }
            else if ("enableLoggerLevel".equals(action)) {
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
            	// The same POST rule as resetLoggerLevel. Level.parse below accepts a level name
            	// such as FINE or a number. An unknown text, or a missing loggerLevel outside the
            	// ServiceDeskLogger branch, throws and ends in the 500 handler.
            	if(!"post".equalsIgnoreCase(request.getMethod())) {
            		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            		out.print(bnd.getString("sdp.common.operation.autherror"));
            		return ;
            	}
                String loggerName = request.getParameter("loggerName");
                String level = request.getParameter("loggerLevel");
                // There are three targets. The pseudo logger is set through MSPDeskUtil. GLOBAL
                // resets the pseudo logger and then sets the empty-named global logger. Any other
                // name is set as a package logger.
                if("ServiceDeskLogger".equalsIgnoreCase(loggerName)){
                	MSPDeskUtil.getInstance().setServiceDeskLoggerLevel(level);
                }else if("GLOBAL".equalsIgnoreCase(loggerName)){
                	MSPDeskUtil.getInstance().resetServiceDeskLoggerLevel();
            		LoggerUtil.setLoggerLevel("",java.util.logging.Level.parse(level),false);
            	}else{
            		LoggerUtil.setLoggerLevel(loggerName,java.util.logging.Level.parse(level),false);
            	}
            	// With userLevel=true the level is stored as a per-user LogFilter level for the
            	// caller, and an optional gLevel also sets the filter's global level. Otherwise
            	// the caller's user level is cleared, and only a GLOBAL change also moves the
            	// filter's global level.
            	boolean userLevel = Boolean.parseBoolean(request.getParameter("userLevel"));
                if(userLevel) {
                    Long userid = ServiceDeskUtil.getInstance().getUserId();
                	if(userid !=null) {
                		LogFilter.setUserLevel(java.util.logging.Level.parse(level),userid);
                        String gLevel = request.getParameter("gLevel");
                        if(gLevel != null) {
                            LogFilter.setGlobalLevel(java.util.logging.Level.parse(gLevel));
                        }
                	}
               } else {
                   Long userid = ServiceDeskUtil.getInstance().getUserId();
                   LogFilter.resetUserLevel(userid);
                   if("GLOBAL".equalsIgnoreCase(loggerName) && level != null) {
                       LogFilter.setGlobalLevel(java.util.logging.Level.parse(level));
                   }
               }
               // The name is recorded even for ServiceDeskLogger and GLOBAL. At reset, those names
               // are also passed to LoggerUtil.setLoggerLevel with a null level.
               packageAndLevelInHashMap.put(loggerName,level);
               out.print("Logger level is changed successfully for \""+ loggerName + "\" and logger level is \""+level+ "\"");
               return;
           }
           
            else if("get_associated_account_categories".equals(action))
            {
                Long[] accountId = null;
                boolean unauthorizedAccount = false;
                // accountId is a comma-separated list. A missing value or exactly "0" leaves
                // accountId null, and getCategoryDO receives that null. For "5,0,7", ids 5 and 7
                // are permission-checked and 0 is not. The first refused id stops the loop and
                // produces the plain-text error.
                if(request.getParameter("accountId")!=null && !(request.getParameter("accountId").equals("0")))
                {
                    String[] accIds = request.getParameter("accountId").split(",");
                    accountId = new Long[accIds.length];
                    Long accountIDLong = null;
                    for(int i=0;i<accIds.length;i++)
                    {
                        accountIDLong = Long.parseLong(accIds[i]);
                        if(accountIDLong != 0 &&!AccountUtil.getInstance().isLoggedInUserPermittedForAccount(accIds[i])){
                            unauthorizedAccount = true;
                            logger.log(Level.SEVERE, "User with ID {0} tried to access data of unauthorized account", new Object[]{ServiceDeskUtil.getInstance().getUserId(),accIds[i]});
                            break;
                        }
                        accountId[i] = accountIDLong;
                    }
                }
                if(!unauthorizedAccount){
                    DataObject dObj = MSPDeskUtil.getInstance().getCategoryDO(accountId, true, true);
                    // A null or empty DataObject writes nothing. The client then gets an empty 200
                    // response instead of an empty XML document.
                    if (dObj!=null && !dObj.isEmpty())
                    {
                        response.setContentType("text/xml");
                        response.setCharacterEncoding("UTF-8");
                        response.setHeader("Content-disposition", "attachment; filename=response.xml");
                        Do2XmlConverter.transform(dObj, response.getOutputStream(), "data", true, null, true, "UTF-8");
                    }
                    return;
                }
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.println("Error --- Restricted from accessing data of unauthorized account");
                out.close();
                return;
            }
            else if ("add_template_to_accounts".equals(action)){
                // Here the method is compared case-sensitively with "POST", while several other
                // branches use equalsIgnoreCase. The role check runs only after the method check
                // passes.
                if(!"POST".equals(request.getMethod())){
                    printUnauthorizedHTTPAccess(request, response);
                    return;
                }
                else if(!ServiceDeskUtil.getInstance().isUserContainsRole("IncidentRequestConfig"))
                {
                    printUnauthorizedAccess(request, response);
                    return;
                }else{
                	
                	response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8"); 
                    response.setHeader("Content-disposition", "attachment; filename=response.xml");
                    PrintWriter out = response.getWriter();
                    
                    String[] accountIds = request.getParameterValues("accountIds");
                    String mode = request.getParameter("mode");
                    String module = request.getParameter("module");                
                    String mappingTable = null;
                    String templateColumn = null;
                    String accountColumn = null;
                    
                    // Only module incident_template fills in the mapping table and column names.
                    // For any other module they stay null when addItemsToAccounts is called.
                    if("incident_template".equals(module)){
                        mappingTable = "ReqtempAccountMapping";
                        templateColumn = "TEMPLATEID";
                        accountColumn = "ACCOUNTID";
                    }    
                    
                    MSPDeskUtil mspUtil = MSPDeskUtil.getInstance();
                    // Only mode popup does any work. Another mode writes nothing and returns an
                    // empty XML-typed body.
                    if("popup".equals(mode)){
                        String[] templates = request.getParameterValues("templateId");
                        //Delete the account group mapping of these templates
                        if("incident_template".equals(module)){
                            // Rows in ReqtempAccountGroupMapping for the chosen templates are
                            // deleted before the templates are mapped to the given accounts. The
                            // Criteria takes the whole templateId array as its value.
                            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ReqtempAccountGroupMapping","TEMPLATEID"), templates, 8));
                        }                  
                        mspUtil.addItemsToAccounts(mappingTable,Column.getColumn(mappingTable,templateColumn),Column.getColumn(mappingTable,accountColumn) , templates, accountIds,true);
                        // setNullValues runs once per template id after the mapping is written. A
                        // non-numeric id throws NumberFormatException there, after the mapping was
                        // already added.
                        for(int i=0; i<templates.length; i++){
                            mspUtil.setNullValues(new Long(templates[i]));
                        }
                        out.println("Popup Success");
                    }
                    return;
                }
            }  
            else if("add_accmanagers_to_account".equals(action))
            {
            	if(!"POST".equalsIgnoreCase(request.getMethod())) {
            	    printUnauthorizedHTTPAccess(request, response);
                    return;
            	}

                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                response.setHeader("Content-disposition", "attachment; filename=response.xml");
                PrintWriter out = response.getWriter();
                String[] userIds = request.getParameterValues("userIds");
                String[] permissions = request.getParameterValues("permissions");
                
                MSPUserAdminUtil mspUserAdminUtil = MSPUserAdminUtil.getInstance();
                // Each user is promoted only when the user has a requester account and the caller
                // is SDAdmin, or is SDAccountAdmin authorized for that account. Users that fail
                // are skipped silently, and the reply is still "Success". The same permissions
                // list is given to every user.
                for(int i=0;i<userIds.length;i++){
                    Long accId = AccountUtil.getInstance().getRequesterAccount(Long.valueOf(userIds[i]));
                    if((accId != null) && (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin") && 
                            AccountUtil.getInstance().isUserAuthorizedForAccount(accId.toString())))){
                        mspUserAdminUtil.addAsAccManager(new Long(userIds[i]),new Vector(Arrays.asList(permissions)));
                    }
                }              
                out.println("Success");
                out.close();
                return;
            }  
            else if("add_poc_to_account".equals(action))
            {
            	if(!"POST".equalsIgnoreCase(request.getMethod())) {
            	    printUnauthorizedHTTPAccess(request, response);
                    return;
            	}
            	response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                response.setHeader("Content-disposition", "attachment; filename=response.xml");
                PrintWriter out = response.getWriter();
                try{   
                          // Uses the same rule as add_accmanagers_to_account, for a single user. A
                          // missing or non-numeric userId is caught by the local catch and
                          // answered with "Failed", not status 500.
                          Long userId = new Long(request.getParameter("userId"));
                          Long accId = AccountUtil.getInstance().getRequesterAccount(userId); 
                          if( (accId != null) && (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin") && 
                          AccountUtil.getInstance().isUserAuthorizedForAccount(accId.toString())))){
                          MSPUserAdminUtil.getInstance().addAsPointOfContact(userId);   
                          out.print("Success");
                          }
                          else
                          {
                              out.print("Failed");
                          }
                }catch(Exception e){
                    e.printStackTrace();
                    out.print("Failed");
                }                
                out.close();
                return;
            }   
            else if("remove_poc_for_account".equals(action))
            {
            	
            	if(!"POST".equalsIgnoreCase(request.getMethod())) {
            	    printUnauthorizedHTTPAccess(request, response);
                    return;
            	}
            	  
         
                response.setContentType("text/xml");
                response.setCharacterEncoding("UTF-8");
                response.setHeader("Content-disposition", "attachment; filename=response.xml");
                PrintWriter out = response.getWriter();    
                try{   
                
                          Long userId = new Long(request.getParameter("userId")); 
                          Long accId = AccountUtil.getInstance().getRequesterAccount(userId);
                          if( (accId != null) && (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin") && 
                          AccountUtil.getInstance().isUserAuthorizedForAccount(accId.toString())))){
                          // convertPointOfContactToAccMgr runs first. removePOCFromDB then deletes
                          // the user's point-of-contact record, passed as a one-element id array.
                          MSPUserAdminUtil.getInstance().convertPointOfContactToAccMgr(userId);
                          //Delete the user information in poc db table.
                          MSPUserAdminUtil.getInstance().removePOCFromDB(new Long[]{userId});
                          out.print("Success");
                          }
                          else
                          {
                             out.print("Failed");
                             
                          }
                             
                          
                }catch(Exception e){
                    e.printStackTrace();
                    out.print("Failed");
                }                
                out.close();
                return;
            } 
        else if("is_poc_present_for_account".equals(action))
        {
        	
              
            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Content-disposition", "attachment; filename=response.xml");
            PrintWriter out = response.getWriter(); 
            try{
            	Long accId = new Long(request.getParameter("accId"));
                // An accId of 0 means the account is found from siteId. A requester caller, or an
                // account the caller is not authorized for, gets the permission-failure text.
                // Otherwise the reply is the point-of-contact user id or the word false.
                if(accId.longValue()==0L){
                   
                    Long siteId = new Long(request.getParameter("siteId"));
                    accId = AccountUtil.getInstance().getAccountForSite(siteId);
                }
                if(ServiceDeskUtil.getInstance().isLoggedInUserRequester() || !AccountUtil.getInstance().isUserAuthorizedForAccount(accId.toString())){
                    printUnauthorizedAccess(request, response);
                    return;
                }
                Long pocId = AccountUtil.getInstance().getPointOfContactForAccount(accId);
                if(pocId!=null){
                	out.print(pocId.toString());
                }
                else{
                	out.print("false");
                }
            	
            }catch(Exception e){
            	e.printStackTrace();
            	out.print("Failed");
            }
            out.close();
            return;
            
        }
    else if("delete_accmanager".equals(action))
    {    
        response.setContentType("text/xml");
        response.setCharacterEncoding("UTF-8");                
        response.setHeader("Content-disposition", "attachment; filename=response.xml");
        PrintWriter out = response.getWriter(); 
        Long userId = new Long (request.getParameter("userId"));
        Long accountId =AccountUtil.getInstance().getRequesterAccount(userId);
        // A caller who fails the role and account test gets an empty body. After the role is
        // removed, "Success" means the account still has at least one SDAccountManager, and
        // "RemoveAccManagersList" means none is left.
        if((accountId != null) && (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || 
                (ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin") && 
                AccountUtil.getInstance().isUserAuthorizedForAccount(accountId.toString())))){
            MSPUserAdminUtil.getInstance().removeAccManagerRole(userId);
            ArrayList accMgrsList=MSPDeskUtil.getInstance().getUsersWithRole("SDAccountManager", accountId);
            if(accMgrsList!=null && !accMgrsList.isEmpty()){
                out.print("Success");
            }else{
                out.print("RemoveAccManagersList");
            }         
      }
      out.close();
      return;        
    }
    else if("get_account_for_site".equals(action))
    {     
         response.setContentType("text/plain");
         response.setCharacterEncoding("UTF-8");
         PrintWriter out = response.getWriter();   
         // PrintWriter.print(Object) writes the text null when the site has no account, so the
         // client must treat that text as "no account".
         out.print(AccountUtil.getInstance().getAccountForSite(new Long(request.getParameter("siteId"))));  
         out.close();
         return;
                
    }
    else if ("get_service_template_approvers".equals(action)){
        String templateId = request.getParameter("templateId");
        String accountId=request.getParameter("accountId");
        Long accID=Long.parseLong(accountId);
        // Refused for requesters, for a template the caller cannot use, and for an account the
        // caller is not permitted for. A non-numeric templateId or accountId throws earlier, while
        // parsing.
        if((ServiceDeskUtil.getInstance().isLoggedInUserRequester()) || 
                ((!ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(Long.parseLong(templateId))))|| (!(AccountUtil.getInstance().isLoggedInUserPermittedForAccount(accountId)))){
            printUnauthorizedAccess(request,response);
            return;
        }
        else {
            Long mspAccountId = AccountUtil.getInstance().getMSPOrganization();
            Long[] accArray;
            // Approvers are collected from the chosen account and from the MSP organization. When
            // the chosen account is the organization itself, it is listed once.
            if(!accID.equals(mspAccountId)){
                accArray= new Long[]{
                    accID,mspAccountId               
                };
            }
            else{
                accArray= new Long[]{
                    accID              
                };
            }
            Map apprData=MSPServiceTemplateUtil.getInstance().getAccountApprovers(accArray);            
            String apprName = "";
            List approverList = new ArrayList();
            JSONObject apprObject = new JSONObject();
            for(Iterator iter = apprData.keySet().iterator();iter.hasNext();) {
                String apprId = (String)iter.next();
                Map valMap = (Map)apprData.get(apprId);
                String userName = "";
                String usermail = "";
                userName = (String)valMap.get("NAME");
                usermail = (String)valMap.get("EMAIL");
                apprName = (usermail !=null && !"".equals(usermail.trim()))?(userName+usermail):userName;
                JSONObject tempJSON = new JSONObject();
                tempJSON.put("apprId", apprId);
                tempJSON.put("apprName", apprName);
                approverList.add(tempJSON);
            }
            apprObject.put("apprList",approverList);
            List<String> apprList = new ArrayList<String>(5);
            Long serviceID = Long.parseLong(templateId);
            ArrayList defaultTemplates = MSPServiceCatalogUtil.getInstance().getTemplatesWithDefaultWorkflow();
            // For a template that uses the default workflow, the stage-1 approvers are looked up
            // with the literal text "null" as the account instead of the chosen account.
            if(defaultTemplates!=null && defaultTemplates.contains(serviceID)){
                accountId = "null";
            }
            apprList = MSPServiceTemplateUtil.getInstance().getApproversForService(serviceID, 1, accountId);
            
            String stageOneAppr = "";
            if(apprList != null) {
                ListIterator litr = apprList.listIterator();
                // Joins the stage-1 approver ids with commas, so [3, 8] becomes "3,8". The
                // stageOneAppr key is left out of the JSON when the list is null or empty.
                while(litr.hasNext()) {
                    String temp = (String)litr.next();
                    if(stageOneAppr == "") {
                        stageOneAppr = temp;
                    }
                    else {
                        stageOneAppr = stageOneAppr+','+temp;                        
                    }
                }
            }
            if(!("".equals(stageOneAppr)) && stageOneAppr!=null){
                apprObject.put("stageOneAppr",stageOneAppr);
            }
                
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Content-disposition", "attachment; filename=response.json");
            PrintWriter out=response.getWriter();
            apprObject.write(out);
            out.close();
            return;
        }
        
    }
    else if ("getJobSheets".equals(action))
    {
               
        String fromListView=request.getParameter("fromListView");
        Table table = new Table("JobSheet");                            
        SelectQuery sq1 = new SelectQueryImpl(table);
        // Only enabled job sheets are read, sorted by name in ascending order, with only the id,
        // name and default flag selected.
        Criteria crit = new Criteria(Column.getColumn("JobSheet", "ISENABLED"),Boolean.TRUE,0);
        sq1.addSelectColumn(Column.getColumn("JobSheet", "JOBSHEETID")); 
        sq1.addSelectColumn(Column.getColumn("JobSheet", "JOBSHEET_NAME"));
        sq1.addSelectColumn(Column.getColumn("JobSheet", "ISDEFAULT"));
        SortColumn sc = new SortColumn(Column.getColumn("JobSheet", "JOBSHEET_NAME"),true);
        sq1.addSortColumn(sc);
        sq1.setCriteria(crit);                      
        DataObject jobSheetObject = ResourcesUtil.getInstance().get(sq1);
        Iterator it = jobSheetObject.getRows("JobSheet");
        StringBuffer finalList=new StringBuffer();
        String jobSheetList="";
        while (it.hasNext()) {
            Row row = (Row) it.next();
            if (row != null) {
                String jobSheetName = (String) row.get("JOBSHEET_NAME");
                Long jobSheetId = (Long) row.get("JOBSHEETID");
                boolean isDefault= (Boolean)row.get("ISDEFAULT");
                // When fromListView is present, each sheet becomes an option element, and the
                // default sheet is preselected. Otherwise each sheet becomes a link that calls
                // inserJobSheet with the id. Names are HTML-encoded in both forms.
                if(fromListView!=null){
                if(isDefault){
                     jobSheetList ="<option value='"+jobSheetId+"' selected >" + XSSEncoder.getInstance().encodeHTML(jobSheetName) + "</option>";
                }
                else{
                     jobSheetList ="<option value='"+jobSheetId+"'>" + XSSEncoder.getInstance().encodeHTML(jobSheetName) + "</option>";
                }}
                else{
                 jobSheetList ="<a href='javascript:void(0);' class='a07' onclick='inserJobSheet(\""+jobSheetId+"\")'>" + XSSEncoder.getInstance().encodeHTML(jobSheetName) + "</a>";
                }
            }
            finalList.append(jobSheetList);
        }
        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/plain");
        PrintWriter out = response.getWriter();
        out.print(finalList);
        out.close();  
        return;
    }
    else if ("sendJobSheetAsMail".equals(action))
    {
        Long reqID=Long.parseLong(request.getParameter("workOrderID"));
        
        // The caller must have access to the work order. JobSheetUtil then builds and sends the
        // mail and writes the response itself.
        if (MSPWorkOrderUtil.getInstance().checkUserAccessPersmission(reqID) == true) {
            JobSheetUtil.getInstance().sendJobSheetAsMail(request, response);
            return;
        }
        else 
        {
        	printUnauthorizedAccess(request, response);
    	    return;
        }
    }
    else if("get_service_categories_for_account".equals(action))
    {
        // Return if invalid roles found
        String[] rolesPermittedToGetServiceCategories = new String[] { "CreateRequests", "ModifyRequests", "HelpdeskConfig"};
        // The caller needs at least one of the three listed roles. The false argument is passed
        // through to isUserContainsRole as given.
        if (!ServiceDeskUtil.getInstance().isUserContainsRole(rolesPermittedToGetServiceCategories, ServiceDeskUtil.getInstance().getUserId(), false)) {
            printUnauthorizedAccess(request, response);
            return;
        }
        String accountId = request.getParameter("accountId");
        // A blank, "null" or missing accountId returns with no body at all.
        if("".equals(accountId) || "null".equals(accountId) || accountId==null)
        {
            return;    
        }
        
        Long accountIDL = new Long(accountId);
        // Account 0 skips the per-account permission check and asks getServiceCategoriesForAccount
        // for id 0.
        if(accountIDL!=0){
            if(!AccountUtil.getInstance().isLoggedInUserPermittedForAccount(accountId)){
                printUnauthorizedAccess(request, response);
                return;
            }
        }
        Map sdpServiceMap = MSPServiceCatalogUtil.getInstance().getSDPServiceMap();
        Map serviceCategoriesMap = MSPServiceCatalogUtil.getInstance().getServiceCategoriesForAccount(accountIDL,sdpServiceMap);
        Map serviceCatMap = ServiceDeskUtil.getInstance().getSortedHash(serviceCategoriesMap);          
        Long serviceId = null;
        String serviceName = null;
        Iterator serviceIter = serviceCatMap.entrySet().iterator();
        StringBuffer output = new StringBuffer("{\"services\": [");
        while(serviceIter.hasNext())
        {
            Map.Entry<Long, String> entry = (Map.Entry)serviceIter.next();
            serviceId = entry.getKey();
            serviceName = entry.getValue();
            output.append("{\"serviceId\":\""+serviceId+"\", \"serviceName\":\""+serviceName+"\"},");
        }
        // Every entry is written with a trailing comma, and the last comma is removed only when
        // there was at least one entry. With none, the reply is {"services": []}.
        if(!serviceCatMap.isEmpty()) {
            output = output.deleteCharAt(output.length()-1);// Removing last comma
        }
        output.append("]}");
        response.setContentType("text/x-json");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        out.print(output.toString());
        out.close();
    }
    
    else if ("get_sites_for_template".equals(action))
    {
    	Long templateId = null;
        Map sites = new HashMap();
        Long linkWorkOrderId = null;
        Long userId = new Long(request.getParameter("userId"));
        // The userId parameter must equal the logged-in user. It is then used to limit sites to
        // the caller's own.
        if(!ServiceDeskUtil.getInstance().getLoggedInUserID(request).equals(userId)){
            logger.log(Level.SEVERE, "AUTHENTICATION ERROR: This userId is NOT the LoggedInUser!");
            printUnauthorizedAccess(request, response);
            return;
        }
        
        try{
            // linkWorkOrderId values "-1", "null" or missing are ignored. A non-numeric value is
            // printed and also ignored, so the request falls to the template path.
            if(!"-1".equals(request.getParameter("linkWorkOrderId")) && request.getParameter("linkWorkOrderId") != null && !"null".equals(request.getParameter("linkWorkOrderId")))
                linkWorkOrderId = Long.parseLong(request.getParameter("linkWorkOrderId"));
        }catch(Exception e){ e.printStackTrace();}
        if(request.getParameter("templateId") != null)
            templateId = new Long(request.getParameter("templateId"));
        if(linkWorkOrderId != null){
            if(MSPWorkOrderUtil.getInstance().checkUserAccessPersmission(linkWorkOrderId)==false) {
                printUnauthorizedAccess(request, response);
                return;
            }
            Long accountId = MSPDeskUtil.getInstance().getWOAccountId(linkWorkOrderId); 
            // A work order without an account uses account 0 when listing sites.
            accountId = accountId != null ? accountId.longValue():0l;
            sites = AccountUtil.getInstance().getSitesForAccount(accountId,userId,true);
            setSitesAsResponse(response,sites);
            return;
        }else{  
                String module = request.getParameter("module");
                if(!(MSPWOTemplateUtil.getInstance().isTemplateAvailableForUser(null,templateId,module))) {
                    printUnauthorizedAccess(request, response);
                    return;
                }
                MSPAGMappingUtil mspCategoryUtil = MSPAGMappingUtil.getInstance("request_template");
                ArrayList<Long> templateAccounts = mspCategoryUtil.getAccountsForTemplate(templateId);
                // Because -1L is boxed to a Long, remove(Object) runs rather than remove(int
                // index). A -1 entry is taken out of the list, and its presence switches to the
                // sites of all accounts.
                if(templateAccounts.remove(-1L)){
                	// With fromAdminTab=true and the HelpdeskConfig role, the user argument is
                	// null, so sites are not limited to the caller. Otherwise the caller's userId
                	// limits them.
                	if(request.getParameter("fromAdminTab") != null && request.getParameter("fromAdminTab").equals("true") && ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")){
                        sites = AccountUtil.getInstance().getSitesForAllAccounts(null, true);
                    }
                    else{
                        sites = AccountUtil.getInstance().getSitesForAllAccounts(userId, true);
                    }
                }
                else{
                	if(request.getParameter("fromAdminTab") != null && request.getParameter("fromAdminTab").equals("true") && ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")){
                        sites.putAll(AccountUtil.getInstance().getSitesForAccounts(templateAccounts.toArray(new Long[templateAccounts.size()]), null, true));
                    }
                    else{
                        sites.putAll(AccountUtil.getInstance().getSitesForAccounts(templateAccounts.toArray(new Long[templateAccounts.size()]), userId, true));
                    }
                }
              setSitesAsResponse(response,sites);
              return;
        }
    }
    else if("get_associated_account_assets".equals(action))
    {
        Long accountId = null;
        // accountId wins over persistentAccountId. A missing or non-numeric persistentAccountId
        // leaves accountId null, and that null is passed to getSitesForAccount.
        if(request.getParameter("accountId") != null)
        {
            accountId = new Long(request.getParameter("accountId"));
        }
        else
        {
        try
        {
            accountId = new Long(request.getParameter("persistentAccountId"));
        }
        catch(Exception e)
        {

        }
        }
        Object[] siteId = AccountUtil.getInstance().getSitesForAccount(accountId).keySet().toArray();
        Long resourceId = 0L;
        // workstationId defaults to 0 when absent. getSiteAssetList receives the account's site
        // ids as an Object array.
        if(request.getParameter("workstationId") != null)
        {
            resourceId = new Long(request.getParameter("workstationId"));
        }
        DataObject dObj = AssetUtil.getInstance().getSiteAssetList(siteId, resourceId);
        if (dObj!=null && !dObj.isEmpty())
        {
            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Content-disposition", "attachment; filename=response.xml");
            Do2XmlConverter.transform(dObj, response.getOutputStream(), "data",true);
        }
        return;
    }
    else if("get_associated_account_depts".equals(action))
    {
        String accountId = null;
        if(request.getParameter("persistentAccountId") != null)
        {
            accountId = request.getParameter("persistentAccountId");
        }
        if(accountId == null)
        {
            // Concatenating with "" turns a missing attribute into the text "null". The next check
            // then turns that text into "0".
            accountId = request.getAttribute("persistentAccountId")+"";
        }
        if(accountId == null || "null".equals(accountId))
        {
            accountId = "0";
        }
        Long lAccountId = new Long(accountId);
        // A siteId overrides the account only when the account is not "0". The site's account then
        // decides which sites are listed.
        if(!("0".equals(accountId)) && request.getParameter("siteId") != null)
        {
            Long siteId = new Long(request.getParameter("siteId" ));
            lAccountId = AccountUtil.getInstance().getAccountForSite(siteId);
        }
        Map sites = null;
        if("true".equals(request.getParameter("restrictUser")))
        {
            sites = AccountUtil.getInstance().getSitesForAccount(lAccountId, ServiceDeskUtil.getInstance().getUserId());
        }
        else
        {
            sites = AccountUtil.getInstance().getSitesForAccount(lAccountId);
        }
        Map sortedHash = new TreeMap();
        DataObject dObj = AssetUtil.getInstance().getSiteDeptList(sites.keySet().toArray());
        if (dObj!=null && !dObj.isEmpty())
        {
        	// With appendSiteName=true, each department name becomes "Dept, Site" before
        	// serialization, for example "Sales, Main".
        	if("true".equals(request.getParameter("appendSiteName")))
            {
                Iterator it = dObj.getRows("DepartmentDefinition");
                String deptName = "";
                while(it.hasNext())
                {
                    Row row = (Row)it.next();
                    deptName = (String)row.get("DEPTNAME");
                    deptName = deptName+", "+ServiceDeskUtil.getInstance().getSiteName((Long)row.get("SITEID"));
                    row.set("DEPTNAME", deptName);
                    dObj.updateRow(row);
                }
            }
            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Content-disposition", "attachment; filename=response.xml");
            Do2XmlConverter.transform(dObj, response.getOutputStream(), "data",true);
        }
        return;
    }
    else if("get_associated_account_requesters".equals(action))
    {
        getAccountRequesters(request, response);
        return;
    }
    else if("get_associated_dept_users".equals(action))
    {
        Long dept_id = new Long(request.getParameter("deptId"));
        // A deptId above 0 lists that department's users. A zero or negative deptId falls back to
        // getAccountRequesters. A missing deptId throws NumberFormatException, which ends in
        // status 500.
        if(dept_id != null && dept_id > 0)
        {
        DataObject dObj = AssetUtil.getInstance().getUsersList(ServiceDeskUtil.getInstance().getLoggedInUserID(request), null, dept_id);
            
        response.setContentType("text/xml");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-disposition", "attachment; filename=response.xml");
        if (!dObj.isEmpty())
        {
            Do2XmlConverter.transform(dObj, response.getOutputStream(), "data",true);
        }
        return;
    }
    else
    {
        getAccountRequesters(request, response);
        return;

    }
  }
    else if ("assign_notrules_for_accounts".equals(action))
    {
       if(!"POST".equals(request.getMethod())){
           printUnauthorizedHTTPAccess(request, response);
           return;
       }
       if(ServiceDeskUtil.getInstance().isLoggedInUserRequester()){
        printUnauthorizedAccess(request, response);
        return;
       }
	    response.setContentType("text/x-json");
	    response.setCharacterEncoding("UTF-8");     
	    PrintWriter out = response.getWriter();
	    String task =null;
	    
	    String notificationName = request.getParameter("notificationName");
	    String[] accountIds = request.getParameterValues("accountIds");
	    
	    // Every listed account must be authorized. The first refusal writes the permission-failure
	    // text and stops before any status change.
	    if(accountIds!=null){
	        for(int i=0;i<accountIds.length;i++){
	            if(!AccountUtil.getInstance().isUserAuthorizedForAccount(accountIds[i])){
	                printUnauthorizedAccess(request, response);
	                return;
	            }
	        }
	    }
	    String isGlobalChecked  = request.getParameter("global");
	    // The task is dissociate only when global is "false" and no accounts were sent. Every
	    // other case associates, including a missing global parameter.
	    if(("false".equalsIgnoreCase(isGlobalChecked)) && (accountIds==null)) {
	        task="dissociate";
	    }
	    else {
	        task="associate";
	    }
	    MSPDeskUtil.getInstance().updateNotificationStatus(new String[]{notificationName},accountIds,task);	    
	    out.println("Success");
    }
    else if("bulk_assign_notrules_for_accounts".equals(action)) {
    	if(!"POST".equals(request.getMethod())){
            printUnauthorizedHTTPAccess(request, response);
            return;
        }
        if(ServiceDeskUtil.getInstance().isLoggedInUserRequester()){
         printUnauthorizedAccess(request, response);
         return;
        }
    	response.setContentType("text/x-json");
	    response.setCharacterEncoding("UTF-8");
	    PrintWriter out = response.getWriter();
	    String task = "";
	    String[] notificationNames = request.getParameterValues("notificationNames");
	    HashMap<String, String> notifyHash = MSPDefaultConfigAction.NOTIFYHASH;
	    // The UI sends display names. The reversed NOTIFYHASH maps each back to its internal name,
	    // and a name not in the map becomes null in notNames.
	    TreeMap<String, String> revNotifyHash = ServiceDeskUtil.getInstance().reverseMap(notifyHash);
	    int notifySize = notificationNames != null ? notificationNames.length : 0;
	    String [] notNames = new String[notifySize];
	    for(int i=0;i<notifySize;i++) {
	    	notNames[i] = revNotifyHash.get(notificationNames[i]);
	    }
	    Object[] accountIds = null;
	    // With fromAccTab set, the ids are first converted by getAccsforciids. Otherwise the raw
	    // parameter values are used.
	    if(request.getParameter("fromAccTab") != null) {
	    	List accIdList = AccountUtil.getInstance().getAccsforciids(request.getParameterValues("accountIds"));
	    	accountIds = accIdList.toArray();
	    }
	    else accountIds = request.getParameterValues("accountIds");
	    if(accountIds!=null){
	        for(int i=0;i<accountIds.length;i++){
	        	// An empty id is replaced by "0" and is not permission-checked. Any other id must
	        	// pass isUserAuthorizedForAccount.
	        	if(accountIds[i].toString().equals("")){
	        		accountIds[i]="0";
	        	}else if(!AccountUtil.getInstance().isUserAuthorizedForAccount(accountIds[i].toString())){
	                printUnauthorizedAccess(request, response);
	                return;
	            }
	        }
	    }
	    String isGlobalChecked  = request.getParameter("global");
	    String method = request.getParameter("mode");
	    // mode must be present whenever global is "true" or accountIds were sent, because equals
	    // is called on it. onlyenable gives globalassociate and both gives bulkassociate. In every
	    // other case the task stays empty.
	    if(("true".equalsIgnoreCase(isGlobalChecked)) || (accountIds!=null)) {
	    	if(method.equals("onlyenable")) {
	    		 task="globalassociate";
	    	}
	    	else if(method.equals("both")) {
	    		task="bulkassociate";
	    	}     
	    }
	    MSPDeskUtil.getInstance().updateNotificationStatus(notNames,accountIds,task);	    
	    out.println("Success");
    }
  else if("view_associated_accounts".equals(action))
	{
	  String notificationName = request.getParameter("notificationName");  
	  List tables = new ArrayList();
	  tables.add("NotificationContent");
	  tables.add("NotifyRulesAccountMapping");
	  // The query result is cached under ACCOUNT_ASSOCIATED_TO_NOTIFICATION with the two table
	  // names. On a cache miss, enabled notification contents joined to their account mappings are
	  // loaded and stored.
	  DataObject dataObject = (DataObject) MSPCacheUtil.getFromCache("ACCOUNT_ASSOCIATED_TO_NOTIFICATION", tables, true);
	  Map accountsMap = AccountUtil.getInstance().getAllAccounts();
	  if(dataObject==null){
		  	SelectQuery query = new SelectQueryImpl(Table.getTable("NotificationContent"));
	        Criteria criteria=new Criteria(Column.getColumn("NotificationContent", "ISENABLED"), Boolean.valueOf(true), 0);    
	        query.addJoin(new Join("NotificationContent","NotifyRulesAccountMapping",new String[]{"NOTIFICATIONCONTENTID"},new String[]{"NOTIFICATIONID"},Join.INNER_JOIN));  
	        query.addSelectColumn(Column.getColumn("NotifyRulesAccountMapping", "NOTIFICATIONID"));
	        query.addSelectColumn(Column.getColumn("NotifyRulesAccountMapping", "ACCOUNTID"));
	        query.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"));
	        query.addSelectColumn(Column.getColumn("NotificationContent", "NOTIFICATIONCONTENTID"));
	        query.setCriteria(criteria);
	        SortColumn sc = new SortColumn(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"),true);
	        query.addSortColumn(sc);
	        dataObject = DataAccessUtil.getInstance().get(query);
	        MSPCacheUtil.addToCache("ACCOUNT_ASSOCIATED_TO_NOTIFICATION", dataObject, tables);
	  }
        // Only content rows of the requested notification type are visited. For each one, the
        // account of its NotifyRulesAccountMapping row is turned into account JSON.
        Criteria criteria1 = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationName, 0);
        Iterator iter = dataObject.getRows("NotificationContent", criteria1);
        JSONObject accJSON = new JSONObject();
        JSONArray accJSONArray = new JSONArray();
        PrintWriter out = response.getWriter();
        response.setContentType("text/x-json");
    	response.setCharacterEncoding("UTF-8");
    	// total_accs counts every account from getAllAccounts. accountids stays an empty string
    	// when nothing is mapped and becomes an array otherwise.
    	accJSON.put("total_accs", accountsMap.size());
	    accJSON.put("accountids", ""); 
	    while(iter.hasNext()){
	        Row row = (Row)iter.next();
	        Object notifyId = row.get("NOTIFICATIONCONTENTID");
	        Criteria criteria2 = new Criteria(Column.getColumn("NotifyRulesAccountMapping", "NOTIFICATIONID"), notifyId, 0);
	        Long AccountId = (Long)dataObject.getRow("NotifyRulesAccountMapping", criteria2).get("ACCOUNTID");
	        if(AccountId != null) {
	        	accJSONArray.put(AccountUtil.getInstance().getAccountJSON(AccountId));
	        }    
	  }
	  if (!accJSONArray.isEmpty()) {
		    accJSON.put("accountids",accJSONArray);
	    }
	    accJSON.write(out);
	    out.close();
	    return;
  }
  else if ("saveTaxType".equals(action)) {
      response.setContentType("text/plain");
      PrintWriter res = response.getWriter();
      // Requires POST and the AddBillingContract role. A wrong method logs and prints the
      // auth-error text, and a missing role prints the permission-failure text.
      if("POST".equals(request.getMethod())) {
          if (ServiceDeskUtil.getInstance().isUserContainsRole("AddBillingContract" )){
              try{
                  String taxName = request.getParameter("taxName");
                  String taxRate = request.getParameter("taxRate");
                  Double tRate = new Double(taxRate);
                  // The insert runs inside a user transaction. A DataAccessException is rolled
                  // back and reported as "duplicate", and any other exception, such as a
                  // non-numeric rate, is rolled back as "failure". Success prints "success#" with
                  // the new id, for example "success#12".
                  ResourcesUtil.getInstance().getUserTransaction().begin();
                  long taxId = MSPBillingUtil.getInstance().saveTaxType(taxName, tRate);
                  ResourcesUtil.getInstance().getUserTransaction().commit();
                  res.print("success#"+taxId);
              }catch(DataAccessException dae){
                  ServiceDeskUtil.rollback("DataAccessException while saving the tax type. Hence transaction rollback is called");
                  res.print("duplicate");
              }catch(Exception e){
                  ServiceDeskUtil.rollback("Exception while saving the tax type. Hence transaction rollback is called.");
                  res.print("failure");
              }
          }else{
              logger.log(Level.SEVERE,"Unauthorized access of saveTaxType action by {0}", ServiceDeskUtil.getInstance().getUserId());
              res.print(bnd.getString("sdp.api.operation.failure.permission"));
          }
      }else {
         logger.log(Level.SEVERE,"Unauthorized HTTP access of saveTaxType");
         res.print(bnd.getString("sdp.common.header.autherror"));
      }
      res.close();
      return;
  } 
  else if("getHours".equals(action)) {
      response.setContentType("text/plain");
      PrintWriter res = response.getWriter();
      try {
           logger.log(Level.INFO,"Inside MSPAjaxServlet getHours...");  
           Long reqId = new Long(request.getParameter("reqId"));
           // The caller must have access to the work order. The reply is
           // "oper#nonOper#weekend#holiday" hours from getHours, for example "4#1#0#0".
           if(WorkOrderUtil.getInstance().checkUserAccessPersmission(reqId) == false){
        	   printUnauthorizedAccess(request,response);
        	   return;
        	}
           if (WorkOrderUtil.getInstance().checkUserAccessPersmission(reqId)) {
	           Long startTime = new Long(request.getParameter("startTime"));
	           Long execTime = new Long(request.getParameter("execTime"));
	           Long reqChargeId = new Long(request.getParameter("reqCostId"));
	           HashMap hours = BillingTimerUtil.getInstance().getHours(reqId, startTime, execTime, reqChargeId);
	           String hour = hours.get("operHours") +"#"+hours.get("nonOperHours")+"#"+hours.get("weekendHours")+"#"+hours.get("holidayHours");	           
	           res.print(hour);
	           res.close();
	           return;
           }
           else
           {       
        	   printUnauthorizedAccess(request,response);
        	   return;
           }
       } catch (DataAccessException dae) {
           logger.log(Level.INFO,"Data Access Error..."+dae); 
           res.print("failure");
           return;
       }
   }  
  else if ("get_enabled_notifications".equals(action)) {
	  	response.setContentType("text/x-json");
    	response.setCharacterEncoding("UTF-8");     
    	PrintWriter out = response.getWriter();
    	StringBuffer notBuff = new StringBuffer("{\"notification\": [");
    	String accountId = request.getParameter("accountId");
    	// The Hashtable maps notification names to Boolean flags. Its enumeration order is
    	// unspecified, so the order of the JSON entries can differ between calls.
    	Hashtable enabledNotifyHash = MSPDeskUtil.getInstance().getEnabledNotifications(new Long(accountId));
    	for(Enumeration en = enabledNotifyHash.keys(); en.hasMoreElements();) {
    		String notificationName = (String)en.nextElement();
    		boolean isEnabled = (Boolean)enabledNotifyHash.get(notificationName);
    		notBuff.append("{ \"notifyname\":\""+notificationName+"\", \"check\":\""+isEnabled+"\"},");
    	}
    	// The last trailing comma is removed only when there is at least one entry. An empty table
    	// yields {"notification": []}.
    	String outputStr = enabledNotifyHash.isEmpty() ? notBuff.toString() : notBuff.substring(0,notBuff.length()-1);
    	notBuff = new StringBuffer(outputStr);
    	notBuff.append("]}");
    	
    	// Every & in the finished JSON text is replaced by &amp;, including those inside names.
    	out.print(notBuff.toString().replaceAll("&", "&amp;"));
    	out.close();
    	return ;
  }
  else if ("check_login_notification".equals(action)){
	  	response.setContentType("text/x-json");
    	response.setCharacterEncoding("UTF-8");     
    	PrintWriter out = response.getWriter();
    	
    	 // Without the SCP license, the login notification is checked for the given account. With
    	 // it, the global setting is checked. The reply is the word true or false.
    	 if(!ServiceDeskUtil.isSCPLicense()){
             out.println(MSPDeskUtil.getInstance().isNotificationEnabled("RequesterLogin_E-Mail",new Long(request.getParameter("accountId"))));
         }
         else
         {
             out.println(NotificationUtil.getInstance().isNotificationEnabled("RequesterLogin_E-Mail"));
         }
  }

  else if("get_mailingListEmail".equals(action))
	{
		response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        // The value is read from the GlobalConfig row with category MailingListEmail and written
        // HTML-encoded. When no row exists, an empty line is written.
        Object mailingListEmail = DBUtilities.getInstance().getResultObject("GlobalConfig",new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"MailingListEmail",0),"PARAMVALUE");
        	if(mailingListEmail != null){
        		out.println(XSSEncoder.getInstance().encodeHTML(mailingListEmail.toString()));
        		return;
        	}
        out.println("");
        return;
	}
	else if("save_mailingListEmail".equals(action))
	{
		response.setContentType("text/json");
        PrintWriter out = response.getWriter();
        String mailingListEmail = request.getParameter("mailingListEmail");
        mailingListEmail = mailingListEmail.replaceAll("%20", "");
        mailingListEmail = mailingListEmail.replaceAll(" ", "");
        Criteria mailingListCriteria = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"MailingListEmail",0) ;
        Criteria latestVersionCriteria = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"BuildNumber", 0)
            .and(new Criteria(Column.getColumn("GlobalConfig","PARAMETER"), "LATEST_BUILD_NO", 0));
       
      try{
    	  // A blank address unsubscribes. It deletes the mailing-list row, the LatestVersionCheck
    	  // schedule and the stored latest build number, then reports unsubscribe.
    	  if (mailingListEmail.trim().equals("")){
    		  	DataAccessUtil.getInstance().delete(mailingListCriteria);
	              //Deleting the schedule of LatestVersionCheck.
	              CalendarScheduler.deleteSchedule("LatestVersionCheck");
                  DataAccessUtil.getInstance().delete(latestVersionCriteria);
    		  	out.print("{\"status\":\"unsubscribe\"}");
    		  	return ;
    	  }
          
          // Subscribing needs a configured outgoing mail server. Without a HOSTNAME, nothing is
          // stored and the reply is nooutgoing.
          Object outgoingMailServer =  DBUtilities.getInstance().getResultObject("OutgoingMailServer", null, "HOSTNAME");
          if(outgoingMailServer == null)
          {
              logger.log(Level.INFO, "Outgoing mail server not configured");
              out.print("{\"status\":\"nooutgoing\"}");
              return;
          }
          URL latestVersionURL = null;
          Integer latestVersionInWebsite = null;
          try{
              // The URL comes from the resource bundle, with the current time appended as t so
              // that each call requests a distinct URL. Only the first line of the reply is read
              // and parsed as an integer. Any failure, including a non-numeric line, answers
              // failure before anything is saved.
              latestVersionURL = new URL(bnd.getString("sdp.msp.mailingList.latestVersion.url")+"?t="+System.currentTimeMillis());
              URLConnection connection = latestVersionURL.openConnection();
              try (BufferedReader urlIn = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                  latestVersionInWebsite =  Integer.parseInt(urlIn.readLine().trim());
              }
          }
          catch (Exception e) {
              logger.log(Level.SEVERE,"Exception is: {0}",e);
              out.print("{\"status\":\"failure\"}");
              return;
          }
          logger.log(Level.INFO, "latestVersionInWebsite:: "+latestVersionInWebsite);
          // The fetched build number is written to the BuildNumber/LATEST_BUILD_NO row, which is
          // updated when it exists and inserted when it does not.
          if(latestVersionInWebsite != null){
            SelectQuery query = new SelectQueryImpl(Table.getTable("GlobalConfig"));
            query.setCriteria(latestVersionCriteria);
            query.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
            DataObject latestVersionObj = DataAccessUtil.getInstance().get(query);
           if(latestVersionObj.containsTable("GlobalConfig")){
                Row globalConfigRow = latestVersionObj.getRow("GlobalConfig");
                globalConfigRow.set("PARAMVALUE",latestVersionInWebsite);
                latestVersionObj.updateRow(globalConfigRow);
                ResourcesUtil.getInstance().update(latestVersionObj);
            }else{
                DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
                Row globalConfig = new Row("GlobalConfig");
                globalConfig.set("CATEGORY","BuildNumber");
                globalConfig.set("PARAMETER", "LATEST_BUILD_NO");
                globalConfig.set("PARAMVALUE", latestVersionInWebsite);
                dObject.addRow(globalConfig);
                ResourcesUtil.getInstance().add(dObject);
            }
           }

    	  Object oldMailingAddress = DBUtilities.getInstance().getResultObject("GlobalConfig", mailingListCriteria, "PARAMVALUE");
    	  // On the first subscription, the address row, a LatestVersionCheck Schedule row and its
    	  // daily Calendar row are added together in one DataObject. The date fields come from a
    	  // calendar built in the request's locale. The task is then scheduled, and the reply is
    	  // success.
    	  if(oldMailingAddress == null){
    		    DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
	    		Row globalConfig = new Row("GlobalConfig");
	    		globalConfig.set("CATEGORY","MailingListEmail");
	    		globalConfig.set("PARAMETER", "EmailAddress");
	    		globalConfig.set("PARAMVALUE", mailingListEmail);
                globalConfig.set("DESCRIPTION", "A mail is sent to this e-mail address when a new version of SDP-MSP is released");
	    		dObject.addRow(globalConfig);
                
                
                Row scheduleRow = new Row("Schedule");
                scheduleRow.set("SCHEDULE_NAME", "LatestVersionCheck");
                dObject.addRow(scheduleRow);
                //Adding calendar.
                GregorianCalendar cal = new GregorianCalendar(request.getLocale());
                Row calendarRow  = new Row("Calendar");
                calendarRow.set("SCHEDULE_ID", scheduleRow.get("SCHEDULE_ID"));
                calendarRow.set("REPEAT_FREQUENCY", "Daily");
                calendarRow.set("TIME_OF_DAY", 120 * 60);
                calendarRow.set("DATE_OF_MONTH", cal.get(Calendar.DATE));
                calendarRow.set("MONTH_OF_YEAR", cal.get(Calendar.MONTH));
                calendarRow.set("YEAR_OF_DECADE",cal.get(Calendar.YEAR));
                dObject.addRow(calendarRow);

                ResourcesUtil.getInstance().add(dObject);
                
                //Adding the task inputs.
                Row taskInputRow = new Row("Task_Input");
                DataObject spTaskInput = ResourcesUtil.getInstance().constructDataObject();
                spTaskInput.addRow(taskInputRow);
                ResourcesUtil.getInstance().getTaskEngine().scheduleTask("LatestVersionCheck", "LatestVersionCheck", spTaskInput, 1, 500, 0, "Asset");
                logger.log(Level.INFO, "Task Input added: {0}", spTaskInput);
                out.print("{\"status\":\"success\"}");
                return;
          }
    	  // A changed address only updates PARAMVALUE, and the existing schedule is kept. An
    	  // unchanged address reports success without writing anything.
    	  if(!mailingListEmail.equals(oldMailingAddress)){
    		  UpdateQueryImpl query = new UpdateQueryImpl("GlobalConfig");
    		  query.setCriteria(mailingListCriteria);
    		  query.setUpdateColumn("PARAMVALUE", mailingListEmail);
    		  ResourcesUtil.getInstance().update(query);

    		  out.print("{\"status\":\"success\"}");
    		  return;
    	  }else if (mailingListEmail.equals(oldMailingAddress)){
    		  out.print("{\"status\":\"success\"}");
    		  return;
    	  }
      }
      catch(Exception e){
    	  e.printStackTrace();
    	  out.print("{\"status\":\"failure\"}");
      }
  }
  else if ("get_sites_for_account".equals(action)) {
        // The three site actions share renderSites. The flags choose whether titles are added and
        // whether the account may be written to the session.
        renderSites(request,response,false,true);
        return;
    }

    else if ("get_sites_for_account_with_title".equals(action)) {
        renderSites(request,response,true,true);
        return;
    }

    else if ("get_sites_for_accounts".equals(action)) {
        renderSites(request,response,true,false);
        return;
    }

    else if("get_software_compliance_types".equals(action)) {
    	getSWComplianceTypes(request,response);
    	return;
    }    
    else if("searchMailId".equals(action)) {
    	logger.log(Level.FINE," Action : searchMailId ");
    	response.setContentType("text/xml");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-disposition", "attachment; filename=response.xml");
        String to = request.getParameter("to");
        // The text to complete comes from to, or from ccAddress when to is empty.
        if(to != null && !to.equals("")) {
        	search = to;

        }
        else {
        	String ccAddress = request.getParameter("ccAddress");
        	search = ccAddress;

        }
        int index = search.lastIndexOf(",");
        if(index == -1) {
        index = search.lastIndexOf(";");
        }
        if(index != -1 && (index != search.length())) {
        	search = search.substring(index+1,search.length());
        }
    	value = super.getMatchingMailId(search);
    	// An empty list from the parent is replaced by a list that holds the typed text,
    	// HTML-encoded. Otherwise the first ul tag gets the id reqList.
    	if(value!= null && value.equals("<ul><li></li></ul>")) {
			value = "<ul id='reqList'><li>"+XSSEncoder.getInstance().encodeHTML(search)+"</li></ul>";
		}
    	else if(value!=null){
    		value = value.replaceFirst("<ul>", "<ul id='reqList'>");
    	}
    	String secondaryEmail = getMatchingSecondaryEmailId(search, request);
		// Secondary addresses are merged into the same list. Every closing ul tag is removed, the
		// extra li items are appended, and one closing ul tag is added back.
		if(value!=null && secondaryEmail!=null && !secondaryEmail.equals("<li></li>"))
		{
			secondaryEmail = secondaryEmail+"</ul>";
			value = value.replace("</ul>", "").trim();
			value = value.concat(secondaryEmail);
		}
	PrintWriter out = response.getWriter();
    out.print(value);
    out.close();
    return;
    }
    else if("checkUser".equals(action)) {
    	boolean valueFlag = false;
        String WoID = request.getParameter("WoID");
        Long userID = null;//THIS USERID is not USERID from WORKORDER but USERID for the NAME param(search)...
        String accountId = request.getParameter("accountId");
        // Without the SCP license, both outer tests pass. With it, account "-1" skips every check,
        // leaves userID null and ends with USER_PRESENT false. Account "0" skips the account
        // lookup but still runs the authorization below.
        if(!ServiceDeskUtil.isSCPLicense() || !"-1".equals(accountId)) {
             if(!ServiceDeskUtil.isSCPLicense() || !"0".equals(accountId)){
                 // A missing, "null" or "0" account is found from siteId when one is sent. If the
                 // account is still unknown, persistentAccountId from the query string is tried,
                 // and after that the parent's doGet handles the request.
                 if((accountId == null || "null".equals(accountId)||"0".equals(accountId)) && request.getParameter("siteId") != null) {
                     accountId = AccountUtil.getInstance().getAccountForSite(new Long(request.getParameter("siteId")))+"";
                 }
                 if(accountId == null) {
                     accountId = getFromParam(param, "persistentAccountId");
                 }
                 if(accountId == null || "null".equals(accountId)) {
                     super.doGet(request, response);
                     return;
                 }
             }
            boolean authorizedAccount = true;
            Long accountIdL = null;
            // An explicit account must be one the caller is permitted for. Without one,
            // technicians, and requesters searching their own name who have no requester account,
            // may continue. Everyone else is refused.
            if(accountId != null && !"null".equals(accountId) && (!ServiceDeskUtil.isSCPLicense() || !"0".equals(accountId))) {
                accountIdL = Long.valueOf(accountId);
								//for authorization
                authorizedAccount = AccountUtil.getInstance().isLoggedInUserPermittedForAccount(accountId);
            }
            
            else if(ServiceDeskUtil.getInstance().isTechnician() || (ServiceDeskUtil.getInstance().getUserName().equals(search) && AccountUtil.getInstance().getRequesterAccount(ServiceDeskUtil.getInstance().getUserId()) == null)) {
            	//search for every SDTech without limiting by accounts in params - and search for only yourself if ur a requester
            	if(ServiceDeskUtil.getInstance().isTechnician() && ServiceDeskUtil.isMSPLicense() && !MSPAPIAdminUtil.getInstance().canUserViewAll()){
            		authorizedAccount = false;
            	}
            } else {
            	authorizedAccount = false;
            }
            if(authorizedAccount) {
            	userID = MSPDeskUtil.getInstance().getUserID(search,accountIdL);
            }
            // When a work order id is sent, a refusal is not reported. If no user was found, the
            // requester of that work order, or an MSP requester given as userId, is accepted when
            // its name equals the search text. With mode ChangeAccount, only the MSP requester
            // route remains.
            if(WoID != null && !"".equals(WoID) && !"undefined".equals(WoID)){
            	try{
            		if(userID == null){
            			String userIDfromWO = DBUtilities.getInstance().getSingleValueForField("WorkOrder", "WORKORDERID", WoID,"REQUESTERID");
            			//to handle events when search is empty by using requester ID for that specific teckie (from the WO)
            			String userIdParam = request.getParameter("userId");
            			Long userIdToGetNameFor = null;
            			if(userIDfromWO.equals(userIdParam) && !("ChangeAccount".equals(request.getParameter("mode")))){
            				userIdToGetNameFor = Long.valueOf(userIDfromWO);
            			}else if(userIdParam != null && !"-1".equals(userIdParam) && MSPDeskUtil.getInstance().isMSPRequester(Long.valueOf(userIdParam))){
            				logger.log(Level.FINE, "Getting MSP Requester's user name");
            				userIdToGetNameFor = Long.valueOf(userIdParam);
            			}
            			if(userIdToGetNameFor != null){
            				String reqstrName = ServiceDeskUtil.getInstance().getUserName(userIdToGetNameFor);//getting the name of requester
            				if(reqstrName != null && reqstrName.equals(search)){
            					logger.log(Level.FINE, "Getting Requester validated from Work Order ID or Requester ID");
            					userID = userIdToGetNameFor.longValue();
            				}
            			}
            		}
            	}catch(Exception e){
            		logger.log(Level.SEVERE, "Exception in checking user"+ e);
            	}
            }else {
            	// Without a work order, a refused caller gets the error text. Sales-rep users get
            	// the same text wrapped as a JSON error object, and valueFlag stops the normal
            	// JSON from replacing it.
            	if(!authorizedAccount) {
            		logger.log(Level.SEVERE, "User with ID {0} tried to access data of unauthorized account", ServiceDeskUtil.getInstance().getUserId());
            		logger.log(Level.FINE, "Error -- The user does not have the permissions for this account." );
            		value = "Error -- The user does not have the permissions for this account.";
					if (ServiceDeskUtil.getInstance().isSalesRepSDUserType()) {
						value = "{\"error\":\"Error -- The user does not have the permissions for this account.\"}";
					}
            		valueFlag = true;
            	}
            }
        }
        logger.log(Level.INFO,"The workorderid ::::"+WoID+"the userId is ::::"+userID);
        if(!valueFlag) {
        	value = getValueForCheckUser(search,userID, request);
        }
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-Disposition", "attachment; filename=checkUser.json");
        PrintWriter out = response.getWriter();
        out.print(value);
        out.close();
        return;
    }

    else if("searchUser".equals(action) && (ServiceDeskUtil.getInstance().isTechnician() || ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountManager")))
    {
    	logger.log(Level.FINE," Action : searchUser ");
    	String requestFrom = request.getParameter("requestFrom");
    	String siteBasedSearch = request.getParameter("siteBased");
        // An empty search falls back to the last reqName value. A missing reqName throws and ends
        // in the 500 handler.
        if(search == null || search.equals(""))
        {
            String[] reqName = request.getParameterValues("reqName");
            search = reqName[reqName.length-1];
        }
        response.setContentType("text/xml");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-disposition", "attachment; filename=response.xml");
        PrintWriter out = response.getWriter();
        // purchaseOrder, or siteBased=true, searches technicians and requesters together. MSPPO
        // and Change go to the module-aware getMatchingUsers, and everything else uses the plain
        // requester search.
        if(!(MSPPO.equals(requestFrom)) && !("Change".equals(requestFrom))) {
	    	if((requestFrom!=null && "purchaseOrder".equals(requestFrom)) || (siteBasedSearch !=null && "true".equals(siteBasedSearch)))
	    	{
	           value = getAllMatchingUsers(search, request);/*siteBased trying to implement search for technician and requesters both*/
	        }
	        else {
	        	value = getMatchingUsers(search,false,false); 
	        }
        }
        else {
        	value = getMatchingUsers(search,false,false,requestFrom);
        }
	    if(value!= null && value.equals("<ul><li></li></ul>")) {
			value = "<ul><li>"+XSSEncoder.getInstance().encodeHTML(search)+"</li></ul>";
		}
        out.print(value);
        out.close();
        return;
    }
    else if("getUserDetails".equals(action)) {
      // These values come from the raw query string, not the POST body. A non-numeric accountId
      // throws.
      String mappedId = getFromParam(param, "mappedId");
      String reqId = getFromParam(param, "reqId");
      String accountId = getFromParam(param, "accountId");
      Long accountIdL = null;
      if(accountId!=null){
        accountIdL = Long.valueOf(accountId);
      }
      response.setContentType("text/plain");
      response.setCharacterEncoding("UTF-8");
      value = getUserDetails(search,mappedId,reqId,accountIdL,false);
      PrintWriter out = response.getWriter();
      out.print(value);
      out.close();
      return;
    }
    
    else if("get_changemanagers_for_site".equals(action))
    {
        getChangeManagers(request, response);
        return;
    }

    else if("get_technicians_for_account".equals(action))
    {
        getTechnicians(request, response);
        return;
    }

    else if("get_associated_site_depts".equals(action))
    {
        renderSiteDepts(request,response);
        return;
    }
    else if("get_unlicensed_sw_installations".equals(action) || "search_user_or_workstation".equals(action)) {
		getUnlicensedSWInstallations(request,response);
		return;
	}
    else if("get_associated_site_users".equals(action))
    {
        getSiteUsers(request, response);
        return;
    }
    else if("get_installed_ws".equals(action))
    {
        getInstalledWorkstations(request, response);
        return;
    }
    else if("get_associated_techs_and_requesters".equals(action))
    {
        getTechsAndRequesters(request, response);
        return;
    }

    else if("get_associated_account_domains".equals(action))
    {
        String accountId = request.getParameter("accountId");
        // persistentAccountId is used when accountId is missing or is the text "undefined". An
        // account the caller is not authorized for gets a plain-text error instead of XML.
        if((accountId == null)||("undefined".equals(accountId)))
            accountId = request.getParameter("persistentAccountId");
        if (!AccountUtil.getInstance().isUserAuthorizedForAccount(accountId))
        {
        	response.setContentType("text/plain");
	        PrintWriter out = response.getWriter();
	        out.println("Error -- The user does not have the permissions for this account.");
	        out.close();
	        return;
        }
	 else
	 {
            DataObject dObj = MSPAssetUtil.getInstance().getSortedDomainDO(new Long(accountId));
        if (dObj!=null && !dObj.isEmpty())
        {
            response.setContentType("text/xml");
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Content-disposition", "attachment; filename=response.xml");
            Do2XmlConverter.transform(dObj, response.getOutputStream(), "data",true);
        }
        return;
       }
    }
 
    else if("get_associated_account_ldap".equals(action))
    {
        StringBuffer output;
        int i;
        String accountId = request.getParameter("accountId");
        if(accountId == null)
        {
            accountId = request.getParameter("persistentAccountId");
        }
        if(accountId != null)
        {
            // The domain names are the TreeMap's keys, so they come out in the map's sorted order.
            // Each name is HTML-encoded, and then every & in the JSON is replaced once more.
            TreeMap ldapMap = MSPAssetUtil.getInstance().getDomainsForLDAP(new Long(accountId));
            ArrayList ldapList = new ArrayList(ldapMap.keySet());
            int size = ldapList.size();
            output = new StringBuffer("{\"ldapdomains\": [" );
            for (i = 0; i < size; i++) 
            {
                String domainName = (String)ldapList.get(i);
                output.append("{\"domainname\":\""+XSSEncoder.getInstance().encodeHTML(domainName)+"\"},");
            }
                if(size > 0) {
                    output = output.deleteCharAt(output .length()-1);
                }
                output.append("]}");
                response.setContentType("text/x-json");
                response.setCharacterEncoding("UTF-8");
                PrintWriter out = response.getWriter();
                out.print(output.toString().replaceAll("&", "&amp;"));
                out.close();
            }
        
        return;
    }
    
    else if ("check_last_or_defaultsite".equals(action)) {
        String[] siteIds = request.getParameterValues("checkbox");
        int status=-1;
        // Status 200 is returned when chkDefaultSiteforaccount answers false for the checked
        // sites, and -1 otherwise. The status is wrapped in the small XML document written by
        // sendResponseAsXML.
        Boolean defSite = MSPDeskUtil.getInstance().chkDefaultSiteforaccount(siteIds);
        if(!defSite){
            status=200;
        }
        sendResponseAsXML(response,status);
    }
      
    else if("check_account_all_sites".equals(action)){
        String []siteIds = request.getParameterValues("checkbox");
        // The account comes from the session. When it is 0, it is read from the AccountSiteMapping
        // rows of the checked sites. Status 200 means the number of checked sites equals the
        // account's site count, for example 3 of 3.
        Long accId = new Long(request.getSession().getAttribute("persistentAccountId").toString());
        Criteria crit = new Criteria(Column.getColumn("AccountSiteMapping", "SITEID"), siteIds, 8); 
        if(accId == 0)
            accId=(Long)DBUtilities.getInstance().getResultObject("AccountSiteMapping", crit, "ACCOUNTID");
        crit = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accId, 0);
        int allAccSites = DBUtilities.getInstance().getResultVector("AccountSiteMapping", crit, "SITEID").size();
        int status =-1;
        if(siteIds.length == allAccSites) {
            status=200;
        }
        sendResponseAsXML(response,status);
    }
    
    else if("get_account_usergroups".equals(action))
    {
    	getUserGroups(request, response);
        return;
    }
    
    else if("get_notification_details".equals(action))
    {
    	getNotificationDetails(request, response);
        return;
    }
    
    
    else if("get_account_parent_contract".equals(action))
    {
    	// The ViewContract role is needed, and the caller must not be restricted for the account.
    	// Failing either test redirects to the relative jsp/AuthError.jsp.
    	if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewContract")) {
    		String accountId = request.getParameter("accountId");
    		if(accountId == null)
    			accountId = request.getParameter("persistentAccountId");
    		if(!(AccountUtil.getInstance().isTechRestrictedForAccount(Long.valueOf(accountId),ServiceDeskUtil.getInstance().getUserId()))) {
    	        String contractIDStr = request.getParameter("contractID");
    	        Long contractID;
    	        // An empty contractID means no contract to match and becomes null. A missing one
    	        // throws when parsed, because "".equals(null) is false.
    	        if("".equals(contractIDStr))
    	            contractID=null;
    	        else
    	            contractID = new Long(contractIDStr);
    	        DataObject dObj = MSPContractUtil.getInstance().getParentContractForAcc(new Long(accountId),contractID);
    	        if (dObj!=null && !dObj.isEmpty())
    	        {
    	            response.setContentType("text/xml");
    	            response.setCharacterEncoding("UTF-8");
    	            response.setHeader("Content-disposition", "attachment; filename=response.xml");
    	            Do2XmlConverter.transform(dObj, response.getOutputStream(), "data",true);
    	        }
    	        return;
    		}
    	}
    	   	
    	response.sendRedirect("jsp/AuthError.jsp");
    	return;
    	
    }
    
    else if("get_account_groups".equals(action))
    {
    	handleAccountSupportGroups(request, response);
        return;
    }
    
    else if("loadOusofaccount".equals(action))
    {
        response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");

        String domainName = request.getParameter("domainName");
        String accId = request.getParameter("persistentAccountId");

        // The account falls back to the session attribute. The domain must exist in DomainInfo,
        // because its row's DOMAINID is read without a null check.
        if (accId == null)
        {
            accId = request.getSession().getAttribute("persistentAccountId").toString();
        }

        DataObject domInfo = AssetUtil.getInstance().getDomainInfo(domainName);
        Row row = domInfo.getRow("DomainInfo");

        Long domId = (Long) row.get("DOMAINID");

        value = AccountUtil.getInstance().getSharedOusForAllOtherAccount(accId, domId);

        PrintWriter out = response.getWriter();
        out.print(value);
        out.close();
        return;
    }
    
    else if("billRuleNameCheck".equals(action))
    { 
	    // Only SDAdmin may check names. billRuleId is optional, so a missing id checks a new rule
	    // and a present id checks a rename of that rule. The reply is the word true or false.
	    if(!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin"))
	    {
		    printUnauthorizedAccess(request,response);
		    return;
		}
        String billRuleName = request.getParameter("billRuleName");
        String billRuleIdStr = request.getParameter("billRuleId");
        Long billRuleId = null;
        if(billRuleIdStr!=null)
            billRuleId = new Long(billRuleIdStr);
        boolean billRuleNameAvaiability = CriteriaBasedBillingUtil.getInstance().checkBillRuleNameAvailabilityToAddOrUpdate(billRuleName, billRuleId);
        
        logger.log(Level.INFO , "billRuleNameAvaiability:: "+billRuleNameAvaiability+"; billRuleName: "+billRuleName+"; billRuleIdStr: "+billRuleIdStr);
        response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        out.println(billRuleNameAvaiability+"");
        out.close();
        return;
    }
    /*Unblocks the selected requesters*/
    else if("unblockRequester".equals(action))
    {
        JSONObject returnValue = new JSONObject();
        try {
            String reqIds = request.getParameter("userIds");    
            // The ids arrive as one comma-separated string, which is passed to MSPCMDBUtil as it
            // is split, without parsing.
            String[] reqIdsStr = reqIds.split(",");
            MSPCMDBUtil.getInstance().unBlockRequesterList(reqIdsStr);
            returnValue.put("statusmessage", "success");
            returnValue.put("description", "Requesters unblocked successfully!");
        }
        catch(Exception e) {
            returnValue.put("statusmessage", "Failed");
            returnValue.put("description", "Error occurred while unblocking Requesters!");
            e.printStackTrace();
        }
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-disposition", "attachment; filename=response.json");
        PrintWriter out = response.getWriter();
        out.print(returnValue.toString());
        out.close();
        return;
    }
    else if("saveAccFieldsForRequest".equals(action)) {
        JSONObject returnValue = new JSONObject();
        try {
            String fieldsSelected = request.getParameter("fieldsSelected");
            // The selected field names are saved as one array. The success and failure texts both
            // come from the resource bundle.
            String fields[] = fieldsSelected.split(",");
            AccountUtil.getInstance().saveAccFieldsForRequest(fields);
            returnValue.put("statusmessage", "success");
            returnValue.put("description", bnd.getString("sdp.msp.admin.saveaccount.success"));
        }
        catch(Exception e) {
            e.printStackTrace();
            returnValue.put("statusmessage", "Failed");
            returnValue.put("description", bnd.getString("sdp.msp.admin.saveaccount.fail"));
            e.printStackTrace();
        }
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-disposition", "attachment; filename=response.json");
        PrintWriter out = response.getWriter();
        out.print(returnValue.toString());
        out.close();
        return;
    }
    else if("getServicePlan".equals(action)){
    	
    	// The map has plan names as keys and plan ids as values, and sortMapByValue orders it by
    	// those ids. The trailing comma is removed only when at least one plan exists.
    	Map ServicePlanMap = MSPBillingUtil.getInstance().getServicePlanNames(Boolean.valueOf(true));
        ServicePlanMap = MSPFactory.getMSPDeskUtil().sortMapByValue(ServicePlanMap);
        Iterator iter = ServicePlanMap.keySet().iterator();
        StringBuffer output = new StringBuffer("{\"serviceplan\": [" );
        while(iter.hasNext())
        {
            String spName = (String)iter.next();
            Long spId = (Long)ServicePlanMap.get(spName);
            output.append("{\"spId\":\""+spId+"\", \"spName\":\""+spName+"\"},");
        }
        if(!ServicePlanMap.isEmpty()) {
            output = output.deleteCharAt(output .length()-1);
        }
        output.append("]}");
        response.setContentType("text/x-json");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        out.print(output.toString());
        out.close();
        return;
    }
    else if("getSPBillingPeriod".equals(action)){
        JSONObject returnValue = new JSONObject();
        // Requires AddBillingContract. ERRORMSG is an empty string on success, so the client can
        // tell success from failure by that key alone.
        if(ServiceDeskUtil.getInstance().isUserContainsRole("AddBillingContract")) {
        String servicePlanIdStr = null;
			try {
				servicePlanIdStr = request.getParameter("servicePlanId");
				Long servicePlanId = Long.parseLong(servicePlanIdStr);
				String billingPeriod = MSPBillingUtil.getInstance().getServicePlan(servicePlanId).getTimePeriod();
				returnValue.put("ERRORMSG", "");
				returnValue.put("BILLING_PERIOD", billingPeriod);
			} catch(Exception e) {
				logger.log(Level.SEVERE,"Error while trying to get Bill Cycle for service plan ID" + servicePlanIdStr, e);
				returnValue.put("ERRORMSG", "Error while trying to get Bill Cycle");
			}
        }
        else
        {
            logger.log(Level.SEVERE,"Unauthorized access of getSPBillingPeriod action by {0}", ServiceDeskUtil.getInstance().getUserId());
            returnValue.put("ERRORMSG",bnd.getString("sdp.api.operation.failure.permission"));
        }
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-disposition", "attachment; filename=response.json");
        PrintWriter out = response.getWriter();
        out.print(returnValue.toString());
        out.close();
        return;
    }
    else if("mapServicePlans".equals(action) ) {
        // The three top-up actions accept POST only, compared case-sensitively, and pass the raw
        // id strings to TopUpPlanUtil, which builds the JSON reply.
        if(!"POST".equals(request.getMethod())){
            printUnauthorizedHTTPAccess(request, response);
            return;
        }

        JSONObject returnValue = new JSONObject();
        String topUpPlanIdStr = request.getParameter("topUpPlanId");
        String [] servicePlanIdStr = request.getParameterValues("servicePlanId");
        returnValue = TopUpPlanUtil.getInstance().mapServicePlans(topUpPlanIdStr, servicePlanIdStr);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-disposition", "attachment; filename=response.json");
        PrintWriter out = response.getWriter();
        returnValue.write(out);
        out.close();
        return;
    }
    else if("ValidateWOLink".equals(action))
    {
        ArrayList<Long> woList = new ArrayList<Long>();
        String[] woParams = request.getParameterValues("woID");
        // Every woID must be numeric. status is always success, and a message is added only when
        // isLinkRequestsAccountValid says the requests belong to different accounts.
        Long parentId = Long.valueOf(request.getParameter("parentId"));
        for(int i=0;i<woParams.length;i++){
            woList.add(Long.valueOf(Long.parseLong(woParams[i])));
        }
        JSONObject woJSON = new JSONObject();
        woJSON.put("status", "success");
        if(!MSPWorkOrderUtil.getInstance().isLinkRequestsAccountValid(parentId, woList))
        {
            woJSON.put("message", "Cannot link across accounts");
        }
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-disposition", "attachment; filename=response.json");
        PrintWriter out = response.getWriter();
        out.print(woJSON.toString());
        out.close();
        return;
    }
    else if("deleteServicePlanTopUpPlanMapping".equals(action)){
         if(!"POST".equals(request.getMethod())){
            printUnauthorizedHTTPAccess(request, response);
            return;
        }
         
        JSONObject returnValue = new JSONObject();
        String servicePlanIdStr = request.getParameter("servicePlanId");
        String topUpPlanIdStr = request.getParameter("topUpPlanId");
        returnValue = TopUpPlanUtil.getInstance().deleteMapping(topUpPlanIdStr, servicePlanIdStr);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-disposition", "attachment; filename=response.json");
        PrintWriter out = response.getWriter();
        returnValue.write(out);
        out.close();
        return;
    }
    else if("performTopUpAction".equals(action)){
         if(!"POST".equals(request.getMethod())){
            printUnauthorizedHTTPAccess(request, response);
            return;
        }
         
        JSONObject returnValue = new JSONObject();
        String contractIdStr = request.getParameter("contractId");
        String topUpPlanIdStr = request.getParameter("topUpPlanId");
        returnValue = TopUpPlanUtil.getInstance().performTopUpAction(contractIdStr, topUpPlanIdStr);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-disposition", "attachment; filename=response.json");
        PrintWriter out = response.getWriter();
        returnValue.write(out);
        out.close();
        return;
    }
    else if("getServicePlanDetails".equals(action)){
        JSONObject detailsJson = new JSONObject();
        String servicePlanIdStr = request.getParameter("servicePlanId");
        if(ServiceDeskUtil.getInstance().isUserContainsRole("AddBillingContract")){
            try {
                Long servicePlanId = Long.parseLong(servicePlanIdStr);
                detailsJson = MSPBillingUtil.getInstance().getServicePlanDetailsAsJson(servicePlanId);
            } catch(Exception e) {
                logger.log(Level.SEVERE,"Exception while getting Service Plan Details",e);
                detailsJson.put("ERRORMSG","Exception while getting Service Plan Details. Check system log for more details");
            }		 
        }
        else {
            detailsJson.put("ERRORMSG", bnd.getString("sdp.api.operation.failure.permission"));
        }
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-disposition", "attachment; filename=response.json");
        PrintWriter out = response.getWriter();
        detailsJson.write(out);
        out.close();
        return;
		
	}
    else if("saveServicesStatus".equals(action)){
    	// A non-POST request is redirected to /jsp/AuthError.jsp instead of getting an error body.
    	if(!"POST".equals(request.getMethod())) {
    	    response.sendRedirect("/jsp/AuthError.jsp");
            return;
    	}
        JSONObject returnValue = new JSONObject();
        try {
            Long accID = Long.valueOf(request.getParameter("accID"));
            if(!AccountUtil.getInstance().isUserAuthorizedForAccount(accID.toString()))
			{
            	printUnauthorizedAccess(request,response);
                return;
			} 
            Boolean isEnabled = Boolean.valueOf(request.getParameter("isEnabled"));
            // The stored flag is the opposite of the isEnabled parameter. isEnabled=true saves
            // false and reports the disabled-success message, and isEnabled=false saves true and
            // reports the enabled message.
            AccountUtil.getInstance().saveServicesStatus(accID, !isEnabled);
            String description=isEnabled ?  "sdp.msp.dc.services.disabled.success.message" :"sdp.msp.dc.services.enabled.success.message";
            returnValue.put("statusmessage", "success");
            returnValue.put("description", XSSEncoder.getInstance().encodeHTML(bnd.getString(description)));
         }
     catch(Exception e) {
            e.printStackTrace();
            returnValue.put("statusmessage", "Failed");
        returnValue.put("description", XSSEncoder.getInstance().encodeHTML(bnd.getString("sdp.msp.dc.services.error.message")));
            e.printStackTrace();
        }
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-disposition", "attachment; filename=response.json");
        PrintWriter out = response.getWriter();
        out.print(returnValue.toString());
        out.close();
        return;
	}
    else if("get_refer_site_ids".equals(action)){
        String setting = GlobalConfigUtil.getInstance().getGlobalConfigValue("DefaultSiteSettings", "SiteSettings");
        HashMap referAccountsDefaultSiteSettings = new HashMap();
        
        // A missing, "0" or empty persistentAccountId becomes -1. Refer-account settings are
        // fetched only when DefaultSiteSettings is referAccountsDefaultSite and the account is
        // real. Otherwise the reply is an empty JSON object.
        Long accountId = (request.getParameter("persistentAccountId")!=null && !request.getParameter("persistentAccountId").equals("0") && !request.getParameter("persistentAccountId").equals("")) ? 
            Long.valueOf(request.getParameter("persistentAccountId")) : Long.valueOf("-1");
    
        if(setting!=null && setting.equals("referAccountsDefaultSite") && accountId!=-1){
            referAccountsDefaultSiteSettings = AccountUtil.getInstance().getReferAccountsDefaultSiteSettings(accountId);
        }
        JSONObject outputJSON = new JSONObject(referAccountsDefaultSiteSettings);
        response.setContentType("text/x-json");
        response.setCharacterEncoding("UTF-8");
        PrintWriter pOut = response.getWriter();
        pOut.print(outputJSON.toString());
        pOut.close();
    
    }
	else if(action!= null && (action.trim().equalsIgnoreCase("healthmeter") || action.equals("GetHeaderDetails") || ("GetRecentItems").equals(action))){
		  super.doGet(request,response);
	      return;
		}
    else if("get_techs_for_Sites".equals(action)){
    	getTechsForSites(request, response);      
    }
    else if(action!=null && "copy_Accounts_to_Portals".equals(action)){
        response.setContentType("text/x-json");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        List<Long> accIdList = AccountUtil.getInstance().getAccsforciids(request.getParameterValues("accountIds"));
        Long[] accountIds= new Long[accIdList.size()];
        accIdList.toArray(accountIds); 
        Long portalID = Long.valueOf(request.getParameter("portalID").toString());
        AccountUtil.getInstance().copyAccToPortals(accountIds, portalID);
        out.println("Success");
        out.close();
    }
    else if(action != null && "isDuplicateAccountName".equals(action)) {
        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/plain");
        PrintWriter out = response.getWriter();
        String accountName = request.getParameter("accountName");
        String accID = request.getParameter("accID");
        
        boolean isDuplicate = AccountUtil.getInstance().checkDuplicateAccName(accountName, accID);
        out.print(Boolean.toString(isDuplicate));
        out.close();
    }
    else if("save_googleanalytics".equals(action)) {
        String respValue = "false";
        // Requires POST, compared without regard to case, and the SDOrgAdmin role. Either failure
        // gets the HTTP auth-error text.
        if(!"post".equalsIgnoreCase(request.getMethod()) || !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")){
            printUnauthorizedHTTPAccess(request, response);
            return;
        }
        try {
        	// The isCommonNotification flag is set on MDHThreadLocal while the settings are saved.
        	// The finally block sets it back to "false" even when saving throws.
        	MDHThreadLocal.setAdditionalInfo("isCommonNotification", "true");
            String jsonString = request.getParameter("items");
            JSONObject json = new JSONObject(jsonString);
            String isEnabled = json.getString("is_enabled");
            String script_code = json.getString("script_code");
            HashMap<String, Object> paramMap = new HashMap();
            ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList();
            paramMap.put("module", "googleanalytics");
            paramMap.put("entityId", 1);
            
            boolean is_ga_enabled=false;
            // Only the exact text "true" enables the script, and any other value saves false.
            if("true".equals(isEnabled)) {
                is_ga_enabled = true;
            }
            
           	SelectQueryImpl sqii=new SelectQueryImpl(new Table("GoogleAnalytics"));  
          	sqii.addSelectColumn(Column.getColumn("GoogleAnalytics", "*"));
            DataObject dObject1 = ResourcesUtil.getInstance().get(sqii);
            Row row = dObject1.getRow("GoogleAnalytics");
            // For an existing row, a FieldDiff is recorded only for the fields that changed, and
            // the operation is edit. A new row records both fields against an empty old value,
            // with operation add. The diffs then go to the admin audit history.
            if(row != null)
	        {
	        	boolean OldEnabled = (Boolean)row.get("ISENABLED");
	        	String oldcode = (String)row.get("SCRIPT_CODE");
	        	if(OldEnabled != is_ga_enabled) {
	        		fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.common.enabled"), row.get("ISENABLED"), Boolean.valueOf(is_ga_enabled)));
	        	}
	        	if(!oldcode.equals(script_code)) {
	        		fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.googleanalytics.script_code"), row.get("SCRIPT_CODE"), script_code));
	        	}
	        	row.set("ISENABLED", is_ga_enabled);
	        	row.set("SCRIPT_CODE", script_code);
	        	dObject1.updateRow(row);
                paramMap.put("operation", "edit");
	            ResourcesUtil.getInstance().update(dObject1);
	        }else {
	        	row = new Row("GoogleAnalytics");
	        	row.set("ISENABLED", is_ga_enabled);
	        	row.set("SCRIPT_CODE", script_code);
	        	dObject1.addRow(row);
                fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.admin.googleanalytics.script_code"), "", script_code));
                fieldDiffArrayList.add(new FieldDiff(bnd.getString("sdp.common.enabled"), "", Boolean.valueOf(is_ga_enabled)));
                paramMap.put("operation", "add");
	        	ResourcesUtil.getInstance().add(dObject1);
	        }
            ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Google Analytics", "Google Analytics settings has been saved", "", 2, 2);
            AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(fieldDiffArrayList, null, paramMap);
            respValue = "true";
        }catch(Exception e){
            e.printStackTrace();
        } finally {
        	MDHThreadLocal.setAdditionalInfo("isCommonNotification", "false");
        }
        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/plain");
        PrintWriter out = response.getWriter();
        out.print(respValue);
        out.close();
        return;
    }
    else if("updateRequesterAssociatonExcludedDomains".equals(action)) {
        String respValue = "failure";
        try{
            ArrayList<String> excludedDomainInDB = MSPDeskUtil.getInstance().getRequesterAssociationExcludedDomains();
            String excludedDomains = request.getParameter("excludedDomains");
            String[] excludedDomainsArr = excludedDomains.split(",");
            // Every name in the database starts as a candidate for deletion. Names in the request
            // that already exist are taken off that list, and new names are queued for insert. For
            // a database holding [a, b] and input "b, c", a is deleted and c is added.
            ArrayList<String> domainsToDelete = (ArrayList<String>)excludedDomainInDB.clone();
            DataObject dob = ResourcesUtil.getInstance().constructDataObject();
            Row domainRow = null;
            for(int i = (excludedDomainsArr.length - 1); i >= 0; i--) {
                String domainToExclude = excludedDomainsArr[i].trim();
                Criteria domainCrit = new Criteria(Column.getColumn("RequesterAssociationExcludedDomains", "DOMAINNAME"), domainToExclude, 0);
                // Blank entries are skipped. A name already queued in dob during this request is
                // skipped too, so "c,c" adds c once.
                if(!"".equals(domainToExclude) && dob.getRow("RequesterAssociationExcludedDomains", domainCrit) == null){  
                    if(excludedDomainInDB.contains(domainToExclude))
                        domainsToDelete.remove(domainToExclude);
                    else {
                        domainRow = new Row("RequesterAssociationExcludedDomains");
                        domainRow.set("DOMAINNAME", domainToExclude);
                        dob.addRow(domainRow);
                    }
                }
            }
            // Deletes run before inserts, and both are skipped when there is nothing to do. Any
            // exception leaves the reply as failure.
            if(!domainsToDelete.isEmpty()) {
                Criteria domainsToDeleteCrit = new Criteria(Column.getColumn("RequesterAssociationExcludedDomains", "DOMAINNAME"), domainsToDelete.toArray(), 8);
                ResourcesUtil.getInstance().delete(domainsToDeleteCrit);
            }
            if(!dob.isEmpty()) {
                ResourcesUtil.getInstance().add(dob);
            }
            respValue = "success"; 
        }
        catch(Exception e){
            logger.log(Level.SEVERE, "Exception while updating RequesterAssociatonExcludedDomains", e);
        }
        response.setCharacterEncoding("UTF-8");
        response.setContentType("text/plain");
        PrintWriter out = response.getWriter();
        out.print(respValue);
        out.close();
        return;
    }
    else if(ServiceDeskUtil.isMSPLicense() && "saveThemes".equals(action)) {
        if(!MDHSettings.getInstance().canAllowHelpdeskDBOperations()){
        	return;
        }
        response.setCharacterEncoding("UTF-8");
        JSONObject colors = new JSONObject(request.getParameter("input_data"));
        String accID = request.getParameter("persistentAccId");
        value = MSPCSSUtil.getInstance().applyCustomizedCssSettings(colors, accID);
        PrintWriter out = response.getWriter();
        out.print(value);
        out.close();
        return;
    }
    else{   
      // Every action not matched above goes to the parent's handler for the request's own HTTP
      // method.
      if(request.getMethod().equalsIgnoreCase("GET")){
        super.doGet(request,response);
      }
      else{
        super.doPost(request,response);
      }
        return;
    }

    } catch(Exception e) {
        e.printStackTrace();
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
    }
}

/**
 * Adds the account id and account name of the referred site to the parent's JSON. A SITEREFERID of
 * -1 leaves the object unchanged, and a null object is returned as is.
 */
@Override
public JSONObject checkReferSite(HttpServletRequest request) throws Exception {
    JSONObject object = super.checkReferSite(request);
    if(object != null)
    {
            Long siteId = new Long(object.get("SITEREFERID").toString());
            if(siteId != -1) {
                Long accountId = AccountUtil.getInstance().getAccountForSite(siteId);
                String accountName = AccountUtil.getInstance().getAccountName(accountId);
                object.put("SITEREFERACCID", accountId);
                object.put("SITEREFERACCNAME", accountName);
            }
    }
    return object;
}

    /**
     * Actions are split by whether search is non-blank. A second chain then runs for every request
     * that did not return. That chain's last else hands the request to doPost, and afterwards the
     * shared writer at the end prints value. It prints the text null when no branch set value.
     */
    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        logger.log(Level.INFO, "This is inside MSPAjaxServlet doGet .....");
        
        // Stores the request for the query builders in the same way doPost does. When this method
        // calls doPost, doPost stores the same request again.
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
                    // A logged-in caller's account comes from the session. Otherwise it comes from
                    // the cli cookie, and the last cookie with that name wins.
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
                    // With the filtered list on, a known account limits domains to that account.
                    // Without an account, the SHOWDOMAIN setting Non_Reference_Accounts limits
                    // them to accounts without a login URL. Otherwise the parent's search covers
                    // all domains.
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
                        // When the filtered list is off, the full AD and LDAP list is built for
                        // the account. A non-numeric account id is logged and treated as 0.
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
                    // These two actions are handled by doPost. doPost reads search itself, and the
                    // same action name reaches its matching branch.
                    this.doPost(request, response);
                    return;
                }
                else {
                    super.doGet(request, response);
                }
            } else {
                // Without search text, searchLocalAuthDomain answers with value, which is still
                // null here, so the body is the text null.
                if ("searchLocalAuthDomain".equals(action)) {
                    PrintWriter out = response.getWriter();
                    out.print(value);
                    out.close();
                    return;
                } else if ("get_delivery_string".equals(action)) {
                    String siteId = request.getParameter("site");
                    String templateId = request.getParameter("template");
                    ServiceDeskUtil.getInstance().getUserId();
                    
                    // Requires a technician, a template the caller can use and a site the caller
                    // is allowed for. Either id must be numeric, or parsing throws.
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
                    return;
                } else if ("get_fieldJSON_for_rule".equals(action)) {
                    String templateId = request.getParameter("templateId");
                    
                    // Only SDAdmin gets the rule field JSON. FIELDOBJECT from the template's field
                    // JSON is passed to getRuleFieldJSON.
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
                    Long accountID = Long.parseLong(request.getParameter("persistentAccountId"));
                    JSONObject chgTpltJSON = null;
                    // Account 0 collects change templates for all of the caller's accounts. Any
                    // other account must not be restricted for the caller.
                    if (accountID.equals(0L)) {
                        logger.info("AccountUtil.getUserAccounts()=" + AccountUtil.getInstance().getUserAccounts());
                        chgTpltJSON = MSPDeskUtil.getInstance().getChgAccountTemplates(AccountUtil.getInstance().getUserAccounts().toArray(new Long[]{}), true);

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
                    // The caller must be one of the site's technicians or have view-all
                    // permission.
                    Map techMap = MSPDeskUtil.getInstance().getTechniciansForSite(Long.parseLong(siteId));
                    boolean viewAll= MSPAPIAdminUtil.getInstance().canUserViewAll(userID);
                    if(!viewAll && (!techMap.containsKey(userID))){
                        printUnauthorizedAccess(request, response);
                        return;
                    }
                    // The list is filtered by techOnly. technician keeps ids that are technicians
                    // of the site. user keeps requesters of the site's account and also
                    // technicians of the site. With the site's technicians {4} and requester 9 in
                    // the site's account, "4,9,12" gives "9,4" under user... more precisely the
                    // input order is kept, so it gives "4,9".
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
                    // entityId is used only for INCIDENT and SERVICE modules, and only when a real
                    // value was sent, not "null", "" or "undefined".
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
                    // The account used for the rules is, in order, a requester's own non-zero
                    // account, then ruleAccount, then the account of ruleSite. When none applies,
                    // ruleAccountID is not set on the thread local.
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
                    // The request is also stored under the key "15" before the rules are built.
                    MSPCustomThreadLocal.set("15", request);
                    // Change templates load all rules, and other modules load only the template's
                    // own rules. REVFIELDOBJECT is then passed to the five-argument
                    // getRuleFieldJSON.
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
                    // Only technicians may read account details.
                    if(!ServiceDeskUtil.getInstance().isTechnician())
                    {
                        this.printUnauthorizedAccess(request,response);
                        return;
                    }
                    String accIDStr = request.getParameter("accountId");
                    Long[] accountId = null;
                    JSONObject accountData = new JSONObject();
                    boolean isGlobal = Boolean.parseBoolean(request.getParameter("isGlobal"));
                    // Without accountId, account groups decide. Groups that cover all accounts
                    // give an empty id list, which means global. Otherwise the groups are
                    // expanded, so [3, 5] becomes "3,5".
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
                        // An empty first element, including the empty string set above, switches
                        // to global mode and leaves accountId null. Every explicit id must be
                        // permitted for the caller.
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
                    // Sites are listed only when exactly one account is chosen. With several
                    // accounts, or with none, the site array is empty.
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
                    Long projTempId = Long.parseLong(request.getParameter("projTempId"));
                    String module = request.getParameter("module");
                    // Without module, the project-template utility is used. Otherwise the common
                    // template utility for that module is used.
                    JSONObject projAccJSON = (module == null ? MSPProjectTemplateUtil.getInstance() : MSPCommonTemplateUtil.getInstance(module)).getTemplateAccountJSON(projTempId);
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    response.setHeader("Content-disposition", "attachment; filename=response.json");
                    PrintWriter out = response.getWriter();
                    projAccJSON.write(out);
                    out.close();
                    return;
                } else if ((action != null) && ("getVendorCurrency".equals(action.trim()))) {
                    response.setCharacterEncoding("UTF-8");
                    // A vendor without its own currency falls back to the default currency. value
                    // is written by the shared writer at the end of the method.
                    value = new CurrencyUtil().getVendorCurrencySymbol(Long.valueOf(request.getParameter("vendorId")));
                    if(value == null){
                        value = ServiceDeskUtil.getInstance().getDefaultCurrency();
                    }
                } else if ("get_surveycrit_values".equals(action)) {
                    String accString = request.getParameter("accsList");
                    // accsList must be a comma-separated list of numbers. There is no default, and
                    // an empty value throws when parsed.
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
                        // Selected groups are separated by "#----#". The literal "Global" asks for
                        // user groups of all accounts with null accounts, and an empty accsList
                        // leaves the map empty.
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
                        // Each group name is followed by its account name, for example "Admins,
                        // Acme".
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
                    // A missing, "null" or empty accList asks for the queues of all accounts by
                    // passing null.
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
                    // Only technicians get the technician list. An empty account list returns an
                    // empty array.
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
                	 // A missing, "null" or empty account passes null, so
                	 // getTopicGroupsDetailsWithAccountAsJSONObj gets no account.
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
                    // These actions are handled entirely by the parent's GET handling. The method
                    // then continues into the second chain below.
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
					// Under the unapproved-requester feature, the technicians holding SDAdmin are
					// listed, and only their name field is requested.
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
					return;
				}else if("getTechniciansForSolOwner".equals(action))
    			{
					String accountID = request.getParameter("accIDs");
					// accIDs is a comma-separated list, and each id is trimmed before parsing. The
					// map's values become the JSON array, in the map's insertion order.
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
			// This chain is entered by every request that did not return above, whether or not
			// search was set. Its last else passes the request to doPost, and only after that is
			// value written.
			if ("checkCustomerName".equals(action)) {

				String customerName = request.getParameter("customerName");

				JSONObject returnValue = new JSONObject();
				try {

					HashMap<Long, String> unMappedCustomerMap = MSPDCAPIChannel.getInstance().getUnMappedCustomer(customerName);
					// A name found among unmapped customers is returned with its id. Otherwise the
					// name is looked up through DCAPIChannel, and MappedCustomer reports whether
					// that id is already mapped. A name that is in neither place gives an empty
					// JSON object.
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
					response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				}
				response.setContentType("text/plain");
				response.setCharacterEncoding("UTF-8");
				PrintWriter out = response.getWriter();
				returnValue.write(out);
				out.close();
			} else if ((action != null) && (action.trim().equals("checkAccountName"))) {
                // accountName comes from the raw query string. checkAccountName answers "false" or
                // an HTML list of matching accounts.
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
                // Reloads the tables of CSRFDetectionUtil. The body is success, written by the
                // shared writer below.
                CSRFDetectionUtil.loadTables();
                value = "success";
            } else if ("checkAccountDomainNames".equals(action)) {
                response.setContentType("text/plain");
                response.setCharacterEncoding("UTF-8");
                String accountId = request.getParameter("accountId");
                String domainNames = request.getParameter("domainNames");
                String[] domainsList = domainNames.split(",");
                // Reports the invalid names among the comma-separated domainNames for the account,
                // written by the shared writer below.
                value = AccountUtil.getInstance().fetchInvalidDomainNames(new Long(accountId), domainsList);
            }else if ("runThroughBillRules".equals(action)) {
                Long workorderId = Long.valueOf(request.getParameter("woId"));
                Long contractId = Long.valueOf(request.getParameter("contId"));
                Long woAccId = MSPDeskUtil.getInstance().getWOAccountId(workorderId);
                Long contractAccId = MSPBillingUtil.getInstance().getAccountForContract(contractId);
                // The caller must have access to the work order, and the work order's account must
                // equal the contract's account. A work order without an account is refused.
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
                // The worklog id, technician and type are optional. Only the type treats the text
                // "null" as missing. worklogAddlFields, when present, must be valid JSON.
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
				// Both the feature switch and the OTPBasedLogin setting must be on. The mode must
				// then be all or e-mail. The JSON key is the action name, for example
				// {"is_mail_otp_login_enabled":true}.
				boolean isOTPLoginEnabled = FeatureConfigurator.IS_OTP_LOGIN_ENABLED && ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("OTPBasedLogin", "isOTPLoginEnabled");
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
                    id = Long.parseLong(request.getParameter("id"));
                }
                request.getParameter("module");
                
                // An account id is passed only when from=account. Otherwise getTemplateAccountJSON
                // gets null.
                if (request.getParameter("from") != null && "account".equals(request.getParameter("from"))) {
                    String accIdStr = request.getParameter("accId");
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
        	   // The config id passed to getReferedSiteID depends on the action: 5 for
        	   // getBRSitePersonalization and 1 for getOpHrSitePersonalization.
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
        		   // A site of the account is returned as is. A site whose referred site belongs
        		   // to the account returns that referred site. Site -1, or a site matching
        		   // neither way, falls back to the account's default site. Without both ids, the
        		   // reply is {}.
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
        		   // The name of a referred site comes from getSiteName. Other names come from the
        		   // account's site map.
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
        			   // Under the MSP license, the caller must have access to the work order, and
        			   // the caller's requester account and the work order's account must both be
        			   // null or be equal. A technician with no requester account is refused for a
        			   // work order whose account is 5, since one id is null and the other is not.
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
        		   response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        		   return;
        	   }
           }
           else {
                this.doPost(request, response);
            } 


            // This is the shared writer for branches that only set value. When no branch set it,
            // the text null is written.
            PrintWriter out = response.getWriter();
            out.print(value);
            out.close();
            return;


        } catch (Exception e) {
            e.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * selectUGs holds group ids separated by "#----#". accId holds comma-separated account ids,
     * and each must not be restricted for the caller, or the request is redirected to the error
     * page. The reply lists each group with its id, encoded name, account id, account name and a
     * title equal to the name.
     */
    private void getUserGroups(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String accId = request.getParameter("accId");
        String selectedUGs = request.getParameter("selectUGs");
        String[] selectedUG = new String[0];
        if (!"".equals(selectedUGs)) {
            selectedUG = selectedUGs.split("#----#");
        }
        String[] accIdArr = accId.split(",");
        Long[] accountId = new Long[accIdArr.length];
        Long[] annUGs = new Long[selectedUG.length];
        for (int i = 0; i < accIdArr.length; i++) {
            accountId[i] = new Long(accIdArr[i].trim());
            if (AccountUtil.getInstance().isTechRestrictedForAccount(accountId[i], ServiceDeskUtil.getInstance().getUserId())) {
                response.sendRedirect("/jsp/AuthError.jsp");
                return;
            }
        }
        for (int i = 0; i < selectedUG.length; i++) {
            annUGs[i] = new Long(selectedUG[i].trim());
        }
        StringBuffer output = new StringBuffer("{\"options\": [ ");
        MSPUserGroupUtil ugUtil = (MSPUserGroupUtil) UserGroupUtil.getInstance();
        Map ugMap = ugUtil.getUsergroupsForAccounts(accountId, annUGs);
        Set keySet = ugMap.keySet();
        Iterator iterator = keySet.iterator();
        while (iterator.hasNext()) {
            String ugId = (String) iterator.next();
            UserGroupBean ugbean = (UserGroupBean) ugMap.get(ugId);
            String ugName = ugbean.getUserGroupName();
            String title = "";
            
            output.append("{\"value\":\"" + ugId + "\", \"text\":\"" + XSSEncoder.getInstance().encodeHTML(ugName)+ "\", \"accountId\":\"" 
                    + ugbean.getAccountId() + "\", \"accountName\":\"" 
                    + XSSEncoder.getInstance().encodeHTML(ugbean.getAccountName()) + "\"");
            title = ",\"title\":\"" + XSSEncoder.getInstance().encodeHTML(ugName) + "\"";
            output.append(title);
            output.append("},");
        }
        // The buffer starts with "[ " and a space. With no groups, deleting the last character
        // removes that space and gives {"options": []}. With groups, it removes the final comma.
        output = output.deleteCharAt(output.length() - 1);
        output.append("]}");

        response.setContentType("text/x-json");
        response.setCharacterEncoding("UTF-8");

        PrintWriter out = response.getWriter();
        // Every & in the finished text becomes &amp;, even after the names were already
        // HTML-encoded.
        out.print(output.toString().replaceAll("&", "&amp;"));
        out.close();
    }

    /**
     * Lists sites as JSON options for one or more accounts. Static entries come first, then the
     * sites, and a site matching dependentValue is marked selected. setSession lets this call
     * write persistentAccountId to the session unless setInSession=false.
     */
    private void renderSites(HttpServletRequest request, HttpServletResponse response, boolean showTitle, boolean setSession) throws Exception {

        String accId = request.getParameter("persistentAccountId");
        String optionValue = request.getParameter("dependentValue");
        String userIdStr = request.getParameter("userId");
        String includeReferSites = request.getParameter("includeReferSites");
        // A missing restrictUser, or restrictUser=true, replaces any sent userId with the caller's
        // own id, so only an explicit other value lets the caller's userId through.
        if (request.getParameter("restrictUser") == null || "true".equals(request.getParameter("restrictUser"))) {
            userIdStr = ServiceDeskUtil.getInstance().getUserId().toString();
        }
        boolean setInSession = true;
        if ("false".equals(request.getParameter("setInSession"))) {
            setInSession = false;
        }
        HttpSession session = request.getSession();
        if (accId == null || "null".equals(accId)) {
            accId = "0";
        }
        if (setSession && setInSession) {
            session.setAttribute("persistentAccountId", accId);
        }
        String dependentDefaultSettings = request.getParameter("defaultSettings");
        String dependentAllSites = request.getParameter("allSites");
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        int configId = 0;
        if (request.getParameter("configId") != null) {
            configId = Integer.parseInt(request.getParameter("configId"));
        }
        // Because && binds tighter than ||, this is true for SDAdmin, for HelpdeskConfig without
        // SDSiteAdmin, and for HelpdeskConfig with config id 5 or 6.
        boolean showAllSites = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")
                || ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")
                || ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig") && (configId == 5 || configId == 6);
            
        boolean addedStaticEntry = false;
        JSONObject object = new JSONObject();
        JSONArray optArr = new JSONArray();
        JSONObject optObj = new JSONObject();
        object.put("options", optArr);
        // The default-settings entry is added only for account 0 and callers who see all sites.
        // Its value is the text null when the parameter is "true", and otherwise the parameter
        // itself. The all-sites entry below uses the same rule.
        if (accId.equals("0") && showAllSites && dependentDefaultSettings != null) {
            String value = "null";
            if (!dependentDefaultSettings.equalsIgnoreCase("true")) {
                value = dependentDefaultSettings;
            }
            optObj.put("value", value);
            optObj.put("text", bnd.getString("sdp.common.defaultsetting"));
            addedStaticEntry = true;
            optArr.put(optObj);
        }
        if (request.getParameter("selectSite") != null && request.getParameter("selectSite").equalsIgnoreCase("true")) {
            String allAccMsg = "-- " + bnd.getString("sdp.inventory.detailAsset.sitedropdown.selectsitemsg") + " --";
            optObj = new JSONObject();
            optObj.put("value", "-1");
            optObj.put("text", allAccMsg);
            addedStaticEntry = true;
            optArr.put(optObj);
        }
        if (dependentAllSites != null) {
            String value = "null";
            if (!dependentAllSites.equalsIgnoreCase("true")) {
                value = dependentAllSites;
            }
            optObj = new JSONObject();
            optObj.put("value", value);
            optObj.put("text", bnd.getString("sdp.admin.org.technician.allsite"));
            addedStaticEntry = true;
            optArr.put(optObj);
        }

        Map sitesMap;
        // Site names get their account appended when several accounts were asked for, or when the
        // first account is 0.
        boolean appendAccountName = accId.contains(",");
        String[] accIdArr = accId.split(",");
        Long[] accountId = new Long[accIdArr.length];
        for (int i = 0; i < accIdArr.length; i++) {
            accountId[i] = new Long(accIdArr[i].trim());

        }
        Long userId = null;
        // A non-numeric or missing userId becomes null, and the site lookup then applies no user
        // filter.
        try {
            userId = new Long(userIdStr);
        } catch (Exception e) {
            userId = null;
        }
        if (accountId[0] == 0) {
            appendAccountName = true;
        }
        // For callers who see all sites, includeReferSites=true clears the config id, so no config
        // id limits the lookup.
        if (showAllSites && (includeReferSites != null && Boolean.parseBoolean(includeReferSites))) {
            configId = 0;
        }
        sitesMap = new HashMap();
        // From the admin tab, HelpdeskConfig users get the listed accounts with no user filter.
        // Otherwise a non-zero first account keeps only ids in the caller's accounts, so "3,7"
        // with caller accounts [7] lists only 7's sites. Account 0 is passed on with the user
        // filter.
        if (request.getParameter("fromAdminTab") != null && request.getParameter("fromAdminTab").equals("true") && ServiceDeskUtil.getInstance().isUserContainsRole("HelpdeskConfig")) {
            sitesMap = AccountUtil.getInstance().getSitesForAccounts(accountId, null, appendAccountName, configId);
        } else if (accountId[0] != 0) {
            ArrayList<Long> accountIdList = new ArrayList<>();
            ArrayList userAccs = AccountUtil.getInstance().getUserAccounts();
            for (int i = 0; i < accIdArr.length; i++) {
                Long accID = new Long(accIdArr[i].trim());
                if (userAccs.contains(accID)) {
                    accountIdList.add(accID);
                }
            }
            Long[] accIdArr1 = new Long[accountIdList.size()];
            for (int i = 0; i < accountIdList.size(); i++) {
                accIdArr1[i] = accountIdList.get(i);
            }
            sitesMap = AccountUtil.getInstance().getSitesForAccounts(accIdArr1, userId, appendAccountName, configId);
        } else {
            sitesMap = AccountUtil.getInstance().getSitesForAccounts(accountId, userId, appendAccountName, configId);
        }
        if (!sitesMap.isEmpty()) {
            Set keySet = sitesMap.keySet();
            Iterator iterator = keySet.iterator();
            while (iterator.hasNext()) {
                optObj = new JSONObject();
                Long siteId = (Long) iterator.next();
                String siteName = (String) sitesMap.get(siteId);
                siteName = siteName.replaceAll("\"", "\\\\\"");
                String title = "";
                optObj.put("value", siteId);
                optObj.put("text", siteName);
                if (showTitle) {
                    // The title is only the part after the first ", ". "Acme, Main, East" gives
                    // "Main", and a name without ", " is used whole.
                    if (siteName.contains(", ")) {
                        optObj.put("title", siteName.split(", ")[1]);
                    } else {
                        optObj.put("title", siteName);
                    }
                }
                if (siteId.toString().equals(optionValue)) {
                    optObj.put("selected", "true");
                }
                optArr.put(optObj);
            }
        }

        response.setContentType("text/x-json");
        response.setCharacterEncoding("UTF-8");

        PrintWriter out = response.getWriter();
        out.print(object.toString().replaceAll("&", "&amp;"));
        out.close();
    }

    /**
     * Adds the account id, the inactive flag and the account name to the parent's user details.
     * When the caller may not see the user, it returns a permission text or replaces the details
     * with a NOT_IN_SITE marker.
     */
    @Override
    protected String getUserDetails(String operation, String actionid, String searchFltr , Long searchAccId, boolean isForOBOUser) throws Exception {
        Long accountId = null;
        String accountName = null; 
        String userDetailsStr = super.getUserDetails(operation, actionid, searchFltr, searchAccId, isForOBOUser);
        JSONObject userDetailsJson = null;
        try {
            userDetailsJson = new JSONObject(userDetailsStr);
        } catch(Exception e) {
            if(!ServiceDeskUtil.getInstance().isSalesRepSDUserType()) {
                return "User does not have permission to view.";
            } else {
                logger.log(Level.FINE, "Unable to parse json, Hence going with no permission");
                userDetailsStr = "{USER_SITEID: \"NOT_IN_SITE\"}";
            }
        }
        if(userDetailsJson != null && userDetailsJson.has("USER_USERID")) {
            Long fetchedUserId = userDetailsJson.optLong("USER_USERID");
            // The user's requester account is looked up. Looking at one's own details always shows
            // one's own account name.
            accountId = AccountUtil.getInstance().getRequesterAccount(fetchedUserId);
            if(!fetchedUserId.equals(ServiceDeskUtil.getInstance().getUserId())) {
                // A user without an account is shown only to technicians, and under the MSP
                // license only to those with view-all permission.
                if(accountId == null) {
                    if(!ServiceDeskUtil.getInstance().isTechnician()) {
                        return "User does not have permission to view.";
                    } else if(ServiceDeskUtil.isMSPLicense()) {
                        if(!MSPAPIAdminUtil.getInstance().canUserViewAll()) {
                            return "User does not have permission to view.";
                        }
                    }
                } else if(AccountUtil.getInstance().isLoggedInUserPermittedForAccount(accountId.toString())) {
                    accountName = AccountUtil.getInstance().getAccountName(accountId);
                } else {
                    accountId = null;
                    if(!ServiceDeskUtil.getInstance().isTechnician()) {
                        return "User does not have permission to view.";
                    } else {
                        userDetailsStr = "{USER_SITEID: \"NOT_IN_SITE\"}";                        
                    }
                }
            } else {
                accountName = AccountUtil.getInstance().getAccountName(accountId);
            }
        }
        StringBuffer userDetails = new StringBuffer(userDetailsStr);
        // The last character, the closing brace, is dropped before three fields are appended.
        // {A:1} becomes {A:1, USER_ACCOUNTID: "5", USER_ACCOUNT_INACTIVE: "false",
        // USER_ACCOUNTNAME: "Acme"}. A null account writes the text null.
        userDetails.deleteCharAt(userDetails.length() - 1);
        userDetails.append(", USER_ACCOUNTID: \"" + accountId + "\"");
        userDetails.append(", USER_ACCOUNT_INACTIVE: \"" + AccountUtil.getInstance().isInactiveAccount(accountId) + "\"");
        userDetails.append(", USER_ACCOUNTNAME: \"" + WebClientUtil.getEscapedStringForForm(accountName) + "\"").append("}");
        return userDetails.toString();
    }
    
    /**
     * Account -1 returns null without any lookup. Under the SCP license with an account, 0
     * searches without an account and any other value searches within it. All remaining cases use
     * the parent's lookup.
     */
    @Override
    protected Long getUserIdToFetchUserDetails(String operation, Long reqAccId) throws Exception {
        Long userId = null;
        if(reqAccId != null && reqAccId == -1) {
            return userId;
        }
        if(ServiceDeskUtil.isSCPLicense() && reqAccId != null) {
            Long accIdToGetUserIDFor = null;
            if(reqAccId != 0) {
                accIdToGetUserIDFor = reqAccId;
            }
            userId = MSPDeskUtil.getInstance().getUserID(operation, accIdToGetUserIDFor);
        } else {
            userId = super.getUserIdToFetchUserDetails(operation, reqAccId);
        }
        return userId;
    }
    
    // Account id of the current request, falling back to 0 when it is missing, not a number
    // or not an account the logged-in user is permitted for.
    private Long getAccIdFromCustomThreadLocal() throws Exception {
        // The request is the one stored by setMSPAjaxThreadLocal. persistentAccountId wins, and
        // WF_ACCOUNTID from the session is the fallback. new Long(null) throws
        // NumberFormatException, so a missing value is caught like a non-number.
        HttpServletRequest req = (HttpServletRequest) MSPCustomThreadLocal.get("HttpServletRequest");
        String accountId = null;

        if (req != null) {
            accountId = req.getParameter("persistentAccountId");
            if (accountId == null) {
                accountId = (String) req.getSession().getAttribute("WF_ACCOUNTID");
            }
        }
        Long accId = null;
        try {
            accId = new Long(accountId);
        } catch (Exception ex) {
            accId = new Long("0");
        }
        if (accId != 0 && !AccountUtil.getInstance().isLoggedInUserPermittedForAccount(accId.toString())) {
            accId = new Long("0");
        }
        return accId;
    }
    
    /**
     * Extends the parent's user-search query with the site criteria and an account filter chosen
     * by module. The left join to PortalTechnicians leaves a null ID for users who are not portal
     * technicians, which the MSPPO filter uses to tell requesters apart.
     */
    protected SelectQuery getModifiedQueryForUserSearch(SelectQuery sq, Criteria siteCriteria, Long loggedUserID, String module, boolean isForTech) throws Exception {
        Criteria c1 = sq.getCriteria();
        sq.addJoin(new Join("PortalUsers", "PortalTechnicians", new String[]{"ID"}, new String[]{"ID"}, Join.LEFT_JOIN));
        c1 = c1.and(siteCriteria);
        Long accId = getAccIdFromCustomThreadLocal();
        if ("MSPPO".equals(module)) {
            // For MSPPO outside the MSP organization's own account, the rule admits two kinds of
            // user. One is a technician with a site in the account. The other is a requester whose
            // department site is in the account or, without the SCP license, who is mapped to it
            // in RequesterAccountMapping. Under SCP only the mapping counts.
            if (!AccountUtil.getInstance().getMSPOrganization().toString().equals(accId.toString())) {
                sq.addJoin(new Join("SDUser", "UserSiteMapping", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
                sq.addJoin(new Join("UserSiteMapping", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.LEFT_JOIN));
                Criteria isTechInAccount = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accId, 0);
                // AccountSiteMapping is joined a second time under the alias
                // ACCOUNTSITEMAPPING_REQ so the requester's department site can be matched
                // separately from the technician's site.
                sq.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, "DepartmentDefinition", "ACCOUNTSITEMAPPING_REQ", Join.INNER_JOIN));
                Criteria isRequester = new Criteria(Column.getColumn("PortalTechnicians", "ID"), null, 0);
                Criteria isRequesterInAccounts = new Criteria(Column.getColumn("ACCOUNTSITEMAPPING_REQ", "ACCOUNTID"), accId, 0);
                sq.addJoin(new Join("SDUser", "RequesterAccountMapping", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
                Criteria reqAccCri = new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), accId, 0);
                if (ServiceDeskUtil.isSCPLicense()) {
                    isRequesterInAccounts = reqAccCri;
                } else {
                    isRequesterInAccounts = isRequesterInAccounts.or(reqAccCri);
                }
                c1 = c1.and(isTechInAccount.or(isRequester.and(isRequesterInAccounts)));
            }
        } else if ("Change".equals(module)) {
        	// Change searches skip the filter only for SDAdmin with account 0. Otherwise they keep
        	// users whose department site is in the account, or in any of the caller's accounts
        	// for 0, and also keep the account's technicians.
        	if(!(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && accId == 0)) {
                sq.addJoin(new Join("DepartmentDefinition", "AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN));

                Criteria accountCriteria = null;
                if (accId == 0) {
                    ArrayList userAccounts = AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId());
                    accountCriteria = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), userAccounts.toArray(), 8);
                } else {
                    accountCriteria = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accId, 0);
                }
                Criteria crit = new Criteria(Column.getColumn("SDUser", "USERID"), AccountUtil.getInstance().getAccountTechIds(new Long[] {accId}, ServiceDeskUtil.getInstance().getUserId()).toArray(), 8);
                accountCriteria = accountCriteria.or(crit);
                c1 = c1.and(accountCriteria);
            }
        } else {
            // Other modules skip the filter only for SDAdmin with account 0. Otherwise they keep
            // requesters mapped to the account and, without the SCP license, users whose
            // department site is one of the account's sites visible to the caller.
            if(!(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && accId == 0)) {
                sq.addJoin(new Join("SDUser", "RequesterAccountMapping", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
                Criteria reqAccCri = new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), accId, 0);
                if(!ServiceDeskUtil.isSCPLicense()) {
                    // also match users that belong to one of the account's sites
                    Map sites = AccountUtil.getInstance().getSitesForAccount(accId, loggedUserID);
                    Criteria accountCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), sites.keySet().toArray(), 8);
                    reqAccCri = reqAccCri.or(accountCriteria);
                }
                c1 = c1.and(reqAccCri);
            }
        }
        sq.setCriteria(c1);
        return sq;
    }
    
    /**
     * Only the filter "All" changes the query. It limits on-behalf-of users to the caller's own
     * requester account. Under SCP that is the account mapping alone, and otherwise the mapping or
     * the account's sites. When the query has no criteria yet, the account rule becomes the whole
     * criteria.
     */
    protected SelectQuery getModifiedQueryForOBOUserSearch(SelectQuery sq, Long loggedUserID, String userSearchFltr) throws Exception {
        if(userSearchFltr.equalsIgnoreCase("All")) {
            Long reqAccId = AccountUtil.getInstance().getRequesterAccount(loggedUserID);
            Criteria c1 = sq.getCriteria();            
            Map sites = AccountUtil.getInstance().getSitesForAccount(reqAccId, loggedUserID);
            Criteria accountCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), sites.keySet().toArray(), 8);
            sq.addJoin(new Join("SDUser", "RequesterAccountMapping", new String[]{"USERID"}, new String[]{"USERID"}, Join.LEFT_JOIN));
            Criteria reqAccCri = new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), reqAccId, 0);
            if(ServiceDeskUtil.isSCPLicense()) {
                accountCriteria = reqAccCri;
            } else {
                accountCriteria = accountCriteria.or(reqAccCri);
            }
            if (c1 != null) {
                c1 = c1.and(accountCriteria);
            } else {
                c1 = accountCriteria;
            }
            sq.setCriteria(c1);
        }
        return sq;
    }

    /**
     * Builds an options list that always starts with an "All" entry of value 0, followed by every
     * compliance type with its name HTML-encoded.
     */
    private void getSWComplianceTypes(HttpServletRequest request, HttpServletResponse response) throws Exception {
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        StringBuffer output = new StringBuffer("{\"options\": [");
        output.append("{ \"value\":\"0\", \"text\":\"" + bnd.getString("sdp.inventory.common.filter.all") + "\"},");

        DataObject swComplianceDO = DataAccessUtil.getInstance().get("SWComplianceType", (Criteria) null);
        String text = null;
        String value = null;
        if (swComplianceDO.containsTable("SWComplianceType")) {
            Iterator it = swComplianceDO.getRows("SWComplianceType");
            while (it.hasNext()) {
                Row swComplianceRow = (Row) it.next();
                text = (String) swComplianceRow.get("COMPLIANCETYPE");
                value = ((Long) swComplianceRow.get("SWCOMPLIANCETYPEID")).toString();
                output.append("{ \"value\":\"" + value + "\", \"text\":\"" + XSSEncoder.getInstance().encodeHTML(text) + "\"},");
            }
        }
        // Because the All entry is always present, the buffer always ends with a comma, so
        // deleteCharAt always removes a comma and never the bracket.
        output = output.deleteCharAt(output.length() - 1);
        output.append("]}");

        response.setContentType("text/html");
        response.setCharacterEncoding("UTF-8");

        PrintWriter out = response.getWriter();
        out.print(output.toString().replaceAll("&", "&amp;"));
        out.close();
    }

   /**
    * Adds account limits to the parent's user query. Under SCP, a requester sees users of their
    * own account, or only themselves when they have no account. Without SCP, users are joined to
    * the accounts of their department sites, and the query keeps only active users in the allowed
    * accounts.
    */
   @Override
   public SelectQuery constructSQL(String name) throws Exception {
        if(ServiceDeskUtil.isSCPLicense()) {
            SelectQuery sql = super.constructSQL(name);
            if(ServiceDeskUtil.getInstance().isLoggedInUserRequester()) {
                Long requesterID = ServiceDeskUtil.getInstance().getUserId();
                Long requesterAccount = AccountUtil.getInstance().getRequesterAccount(requesterID);
                Criteria criteria = sql.getCriteria();
                Criteria requesterCrit = null;
                if(requesterAccount != null) {
                    sql.addJoin(new Join("AaaUser","RequesterAccountMapping",new String[]{"USER_ID"},new String[]{"USERID"},Join.LEFT_JOIN));
                    requesterCrit =  new Criteria(Column.getColumn("RequesterAccountMapping", "ACCOUNTID"), requesterAccount, 0);
                }
                else {
                    requesterCrit =  new Criteria(Column.getColumn("AaaUser", "USER_ID"), requesterID, 0);
                }
                criteria = criteria.and(requesterCrit);
                sql.setCriteria(criteria);
            }
            return sql;
        }
        HttpServletRequest req = (HttpServletRequest) MSPCustomThreadLocal.get("HttpServletRequest");
        SelectQuery sq= super.constructSQL(name);
        Criteria criteria = sq.getCriteria();
        // Restrict the users to those belonging to sites of the permitted accounts
        Set accList = new HashSet();
        sq.addJoin(new Join("AaaUser","UserDepartment",new String[]{"USER_ID"},new String[]{"USERID"},Join.INNER_JOIN));
        sq.addJoin(new Join("UserDepartment","DepartmentDefinition",new String[]{"DEPTID"},new String[]{"DEPTID"},Join.INNER_JOIN));
        sq.addJoin(new Join("DepartmentDefinition","AccountSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},Join.INNER_JOIN));
        // A requester is limited to their own account. For others, a solId limits users to the
        // solution's accounts that the caller also has. Otherwise the account is taken from the
        // query string, the parameter, WF_ACCOUNTID and then the session, in that order.
        if("Requester".equals(ServiceDeskUtil.getInstance().getUserType())) {
            accList.add(AccountUtil.getInstance().getRequesterAccount(ServiceDeskUtil.getInstance().getUserId()));
        }
        else {
            Object orgAccountId = ServiceDeskUtil.getInstance().getAvailableOrganization();
            if(req.getParameter("solId")!= null) {
                Long solId = Long.parseLong(req.getParameter("solId"));
                accList.addAll(AccountUtil.getInstance().getAccountsForTemplates(solId, "Solution"));
                accList.retainAll(AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId()));
            }
            else {
                String accountId =getFromParam(req.getQueryString(),"persistentAccountId");
                if(accountId == null){
                    accountId =req.getParameter("persistentAccountId");
                }
                if(accountId == null){
                    accountId = (String) req.getSession().getAttribute("WF_ACCOUNTID");
                }
                if(accountId == null){
                    accountId = (String) req.getSession().getAttribute("persistentAccountId");
                }
                // "0" allows all of the caller's accounts, and another id is allowed only when the
                // caller is authorized for it. The organization account is added afterwards, so
                // retainAll never removes it.
                if("0".equals(accountId)){
                    accList.addAll(AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId()));
                }
                else if(AccountUtil.getInstance().isUserAuthorizedForAccount(accountId)) {
                    accList.add(accountId);
                }
            }
            accList.add(orgAccountId);
        }
        criteria = criteria.and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accList.toArray(), 8));
        criteria = criteria.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0));
        sq.setCriteria(criteria);
        return sq;
    }

	private void getTechnicians(HttpServletRequest request, HttpServletResponse response) throws Exception{
		// The account comes from getAccountId, with its chain of parameter, session and attribute.
		// The technicians are those of that account visible to the caller.
		Map<Long,String> accountTechniciansMap = MSPFactory.getAccountUtil().getAccountTechs(new Long[] {getAccountId(request)},  ServiceDeskUtil.getInstance().getUserId());
		setTechListAsResponse(response, accountTechniciansMap);
	}
	
	
	private void getChangeManagers(HttpServletRequest request, HttpServletResponse response) throws Exception{
		Map techsMap = new HashMap();
		
		String strSiteId = request.getParameter("siteID");
                
		// A positive siteID requires the caller to be a technician of that site. Taking retainAll
		// on the key set view keeps only those site technicians who also hold SDChangeManager. A
		// missing or non-positive site answers an empty list.
		if(strSiteId != null && !"null".equals(strSiteId) && new Long(strSiteId) > 0){
			techsMap = MSPDeskUtil.getInstance().getTechniciansForSite(new Long(strSiteId));
                        if(!techsMap.containsKey(ServiceDeskUtil.getInstance().getUserId())){
                            printUnauthorizedAccess(request, response);
                            return;
                        }
                        Map changeMgrMap = MSPDeskUtil.getInstance().getTechsWithRole("SDChangeManager");
                        techsMap.keySet().retainAll(changeMgrMap.keySet());
		}

		setTechListAsResponse(response, techsMap);
		
	}
    
    /**
     * Writes {"techs":[{"techId":..,"techName":..}]}, in the map's own iteration order.
     */
    private void setTechListAsResponse(HttpServletResponse response, Map TechMap) throws Exception{

        	Iterator techIter = TechMap.keySet().iterator();
        	Long techId = null;
        	String techName = null;
        	JSONArray techArr = new JSONArray();

        	while(techIter.hasNext())
        	{
	        	JSONObject techObj = new JSONObject();
	    		techId = (Long)techIter.next();
	    		techObj.put("techId", techId);
	    		techObj.put("techName", (String)TechMap.get(techId));
	    		techArr.put(techObj);
	    			
	    	}
	    	JSONObject outputJSON = new JSONObject();
	    	outputJSON.put("techs", techArr);
	    	
	    	response.setContentType("text/x-json");
	    	response.setCharacterEncoding("UTF-8");
	    	PrintWriter out = response.getWriter();
	    	outputJSON.write(out);
	    	out.close();	

	}
	
	/**
	 * The account is resolved from the parameter, then the session attribute, then the request
	 * attribute, and "0" is the last fallback. Concatenating with "" turns a missing attribute
	 * into the text "null", which is why each later check also tests for "null". A non-numeric
	 * value throws.
	 */
	private Long getAccountId(HttpServletRequest request) throws Exception{
		
		String accountId = null;
		if(request.getParameter("persistentAccountId") != null) {
			accountId = request.getParameter("persistentAccountId");
		}
		if(accountId==null) {
			accountId = request.getSession().getAttribute("persistentAccountId")+"";
		}
		if(accountId==null || "null".equals(accountId)) {
			accountId = request.getAttribute("persistentAccountId")+"";
		}
		if (accountId==null || "null".equals(accountId)) {
			accountId = "0";
		}
		
		return new Long(accountId);
		
	}
	
	private void renderSiteDepts(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Object[] sites = null;
		boolean allSites = false;
		// A siteId of 0 or less means all sites of the account, and site names are then appended
		// to department names. A positive siteId means that site only. A missing siteId passes
		// null sites to getSiteDeptList.
		if (request.getParameter("siteId")!= null) {
			Long siteId = new Long(request.getParameter("siteId"));
			if(siteId <= 0) {
				allSites = true;
				String accountId = null;
				if(request.getParameter("persistentAccountId")!= null) {
					accountId = request.getParameter("persistentAccountId");
				}
				if(accountId==null) {
					accountId = request.getAttribute("persistentAccountId")+"";
				}
				if (accountId==null || "null".equals(accountId)) {
					accountId = "0";
				}
				Long lAccountId = new Long(accountId);
				if("true".equals(request.getParameter("restrictUser"))) {
					sites = AccountUtil.getInstance().getSitesForAccount(lAccountId,ServiceDeskUtil.getInstance().getUserId()).keySet().toArray();
				}
				else {
					sites = AccountUtil.getInstance().getSitesForAccount(lAccountId).keySet().toArray();
				}
			}
			else {
				sites = new Long[]{siteId};
			}
		}
		DataObject dObj = AssetUtil.getInstance().getSiteDeptList(sites);
		if(dObj!= null && !dObj.isEmpty()) {
			Iterator it = dObj.getRows("DepartmentDefinition");
			String deptName = "";
			while(it.hasNext()) {
				Row row = (Row) it.next();
				deptName = (String) row.get("DEPTNAME");
				if(allSites) {
					deptName = deptName+", "+ServiceDeskUtil.getInstance().getSiteName((Long) row.get("SITEID"));
				}
				row.set("DEPTNAME", deptName);
				dObj.updateRow(row);
			}
                        response.setContentType("text/xml");
        	        response.setCharacterEncoding("UTF-8");
                        response.setHeader("Content-disposition", "attachment; filename=response.xml");
			Do2XmlConverter.transform(dObj, response.getOutputStream(),"data",true);
		}
	}

	private void getUnlicensedSWInstallations(HttpServletRequest request, HttpServletResponse response) throws Exception {
		DataObject dObj = null;
		Long swId = null;
		Long siteId = null;
		Long[] siteIds = null;
		// department is optional. licenseID is required, and a missing licenseID throws.
		Long deptId = request.getParameter("department") == null?null:new Long(request.getParameter("department"));
		Long licenseID = new Long(request.getParameter("licenseID"));
		if (request.getParameter("site")!= null) {
			siteId = new Long(request.getParameter("site"));
			siteIds = new Long[]{siteId};
		}
		// A missing site, or a site of 0 or less, expands to all sites of persistentAccountId. The
		// site keys must be Long values for System.arraycopy to succeed.
		if(siteId == null || siteId <= 0) {
			Object[] oSiteIds = AccountUtil.getInstance().getSitesForAccount(new Long(request.getParameter("persistentAccountId"))).keySet().toArray();
			siteIds = new Long[oSiteIds.length];
			System.arraycopy(oSiteIds, 0, siteIds, 0, siteIds.length);
		}
		if(request.getParameter("swId") != null)
		{
			// Server software is refused with a plain message before any search.
			if (new SoftwareUtil().isServerSoftware(new Long(request.getParameter("swId")), new Long(request.getParameter("serverSWProduct")))) 
			{
				PrintWriter out=response.getWriter();
				out.print("Server software not allowed to search!!!");
				out.close();
				return;
			}
			swId=new Long(request.getParameter("swId"));
			if(request.getParameter("licenseOption") != null && swId != null)
			{
				Long licenseOption=new Long(request.getParameter("licenseOption"));
				// The license option named "Per Seat - User" searches unlicensed users. Every
				// other option, and a request without an option, searches unlicensed
				// installations.
				if("Per Seat - User".equals(new SoftwareUtil().getLicenseOptionName(licenseOption)))
				{
					dObj = new SoftwareUtil().getUnLicensedUsers(swId,deptId,siteIds,licenseID,request.getParameter("searchText"));
				} 
				else 
				{
					dObj = new SoftwareUtil().getUnLicensedInstallations(swId, deptId,siteIds,licenseID,request.getParameter("searchText"));
				}
            }
			else if(swId != null) 
			{
				dObj = new SoftwareUtil().getUnLicensedInstallations(swId, deptId,siteIds,licenseID,request.getParameter("searchText"));
			}
		}
		else if(request.getParameter("compId") != null)
		{			
				swId = new SoftwareUtil().getSoftwareId(new Long(request.getParameter("compId")));
				if(swId != null)
				{
					dObj = new SoftwareUtil().getUnLicensedInstallations(swId, deptId,siteIds,licenseID,request.getParameter("searchText"));
				}
		}

		if(dObj!= null && !dObj.isEmpty())
		{
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");
			response.setHeader("Content-disposition", "attachment; filename=response.xml");
			// Even a non-empty result is reported as "No data found!!!" when it has neither
			// AaaUser nor Resources rows, although the XML content type is already set.
			if(!dObj.containsTable("AaaUser") && !dObj.containsTable("Resources")){
				PrintWriter out = response.getWriter();
		        out.print("No data found!!!");
				out.close();
				return;
			}
			Do2XmlConverter.transform(dObj, response.getOutputStream(),"data",true);
		}
		else{
			PrintWriter out = response.getWriter();
		    out.print("No data found!!!");
			out.close();
		}
	}

	private void getSiteUsers(HttpServletRequest request, HttpServletResponse response) throws Exception{
	  Long siteId = null;
	  Long[] siteIds = null;
	  if(request.getParameter("siteId") != null && !"".equals(request.getParameter("siteId")))
	  {
	      siteId=new Long(request.getParameter("siteId"));
	      siteIds = new Long[]{siteId};
	  }
	  // A missing, empty or non-positive siteId lists users of all the account's sites that the
	  // caller may see.
	  if(siteId==null || siteId <= 0) 
	  {
		 Object[] oSiteIds = AccountUtil.getInstance().getSitesForAccount(new Long(request.getParameter("persistentAccountId")),ServiceDeskUtil.getInstance().getUserId()).keySet().toArray();
		 siteIds = new Long[oSiteIds.length];
		 System.arraycopy(oSiteIds, 0, siteIds, 0, siteIds.length);
	  }
	  
	  DataObject dObj = AssetUtil.getInstance().getSiteUsersList(siteIds);
	  
	  if(dObj!= null && !dObj.isEmpty())
	  {
         response.setContentType("text/xml");
         response.setCharacterEncoding("UTF-8");
         response.setHeader("Content-disposition", "attachment; filename=response.xml");
         Do2XmlConverter.transform(dObj, response.getOutputStream(),"data",true);
     }
	  
	}
	private void getInstalledWorkstations(HttpServletRequest request, HttpServletResponse response) throws Exception{
        Long productId=new Long(request.getParameter("productId"));
        // Both productId and siteId must be numeric. Only a negative siteId, not 0, expands to all
        // sites of the account. The body stays empty when no Resources rows are found.
        if(productId != null && productId > 0)
		{
			Long siteId = new Long(request.getParameter("siteId"));
			Long[] siteIds = {siteId};
            if(siteId==null || siteId < 0) {
				Object[] oSiteIds = AccountUtil.getInstance().getSitesForAccount(new Long(request.getParameter("persistentAccountId"))).keySet().toArray();
				siteIds = new Long[oSiteIds.length];
				System.arraycopy(oSiteIds, 0, siteIds, 0, siteIds.length);
            }
			DataObject dObj = new SoftwareUtil().getInstalledWorkstations(productId,siteIds);
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");
			response.setHeader("Content-disposition", "attachment; filename=response.xml");
			if(dObj.containsTable("Resources")){
			    Do2XmlConverter.transform(dObj, response.getOutputStream(),"data",true);
			}
		}
    }


    /** Puts the user under his name; another user already holding that name keeps it, and this one goes under "name (id)". */
    private void putUserByName(Map usersMap, String name, Long userId) {
        // With {"Ann"→4}, adding Ann with id 9 stores "Ann (9)"→9, and adding Ann with id 4 again
        // only rewrites the same entry.
        Object heldId = usersMap.get(name);
        usersMap.put(heldId == null || heldId.equals(userId) ? name : name + " (" + userId + ")", userId);
    }

    /**
     * Merges the requesters of the chosen sites and the sites' technicians into one JSON object
     * that maps names to ids, sorted by AlphabeticSortImpl.
     */
    private void getTechsAndRequesters(HttpServletRequest request, HttpServletResponse response)throws Exception{

        Long accountId=new Long(request.getParameter("persistentAccountId"));
        Long[] sites=null;
        if ("true".equals(request.getParameter("setInSession"))){
            request.getSession().setAttribute("persistentAccountId",accountId.toString());
        }
        String strSiteId = request.getParameter("siteId");
        // A positive siteId selects one site. Otherwise the account's sites are used, limited to
        // the userId parameter or, with restrictUser=true, to the caller.
        if( strSiteId != null  && !"null".equals(strSiteId)&&  new Long(strSiteId) > 0 ) {
            sites= new Long[] {new Long(strSiteId)};
        }
        else {
            Long userId =null;
            String strUserId = request.getParameter("userId");
            if(strUserId != null && !strUserId.trim().equals("") &&!"null".equals(strUserId)) {
                userId = new Long(strUserId);
            }
            else if ("true".equals(request.getParameter("restrictUser"))){
                userId = ServiceDeskUtil.getInstance().getUserId();
            }
            Object [] oSites = AccountUtil.getInstance().getSitesForAccount(accountId,userId).keySet().toArray();
            sites = new Long[oSites.length];
            System.arraycopy(oSites, 0, sites,0, oSites.length);
        }
        Map techsMap = MSPDeskUtil.getInstance().getTechniciansForSites(Arrays.asList(sites), true);
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
        query.addJoin(new Join("AaaUser","UserDepartment",new String[]{"USER_ID"},new String[]{"USERID"},Join.INNER_JOIN));
        query.addJoin(new Join("UserDepartment","DepartmentDefinition",new String[]{"DEPTID"},new String[]{"DEPTID"},Join.INNER_JOIN));
        Criteria siteCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), sites, 8);
        // Departments count only when ISDELETED is null or false.
        Criteria deptDeleted = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), null, 0);
        deptDeleted = deptDeleted.or(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), Boolean.FALSE, 0));
        siteCriteria = siteCriteria.and(deptDeleted);
        query.setCriteria(siteCriteria);
        query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
        query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
        DataObject dObj = DataAccessUtil.getInstance().get(query);
        TreeMap usersMap = new TreeMap(new AlphabeticSortImpl());
        if(dObj.containsTable("AaaUser")){
          Iterator requesterIter =   dObj.getRows("AaaUser");
          Row userRow = null;
          while(requesterIter.hasNext()){
                userRow = (Row) requesterIter.next();
                String name = (String) userRow.get("FIRST_NAME");
                Long userId = (Long) userRow.get("USER_ID");
                putUserByName(usersMap, name, userId);
          }
        }
        Iterator techIter = techsMap.keySet().iterator();
        Long techId = null;
        String techName = null;
				
        while(techIter.hasNext())
        {
		techId = (Long)techIter.next();
                techName = (String)techsMap.get(techId);
		putUserByName(usersMap, techName, techId);
        }
        JSONObject usersObj = new JSONObject(usersMap);
        response.setContentType("text/x-json");
	response.setCharacterEncoding("UTF-8");
	PrintWriter out = response.getWriter();
	usersObj.write(out);
	out.close();
        
   }

	/**
	 * Function to get AccountRequesters
	 * 
	 * @throws Exception
	 */
	private void getAccountRequesters(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Lists requesters of an account's sites as XML, sorted by first name. The account comes
		// from the parameter or the request attribute, with "0" as the fallback.
		String accountId = null;
		if(request.getParameter("persistentAccountId") != null)
				accountId = request.getParameter("persistentAccountId");
		
		if(accountId == null)
				accountId = request.getAttribute("persistentAccountId")+"";
		
		if(accountId == null || "null".equals(accountId))
			accountId = "0";

		if("true".equals(request.getParameter("setInSession")))
			request.getSession().setAttribute("persistentAccountId", accountId);

		// WF_ACCOUNTID is always set. getAccIdFromCustomThreadLocal, constructSQL,
		// getReportingTOSQL and getMatchingSecondaryEmailSQL later read it as the current account.
		request.getSession().setAttribute("WF_ACCOUNTID", accountId);
		
		Long lAccountId = new Long(accountId);

		//FIND ACCOUNT BASED ON SITE ID. IF NOT AVAILABLE, GET ACCOUNT ID
		if(!"0".equals(accountId))
		{
			// For a real account, a siteId replaces it with that site's own account.
			if(request.getParameter("siteId") != null)
			{
				Long siteId = new Long(request.getParameter("siteId"));
				lAccountId = AccountUtil.getInstance().getAccountForSite(siteId);
			}
		}
		
		ArrayList sites = null;
		
		if("true".equals(request.getParameter("restrictUser")))
			sites = new ArrayList(AccountUtil.getInstance().getSitesForAccount(lAccountId, ServiceDeskUtil.getInstance().getUserId()).keySet());
		else
			sites = new ArrayList(AccountUtil.getInstance().getSitesForAccount(lAccountId).keySet());
		
		// showMSPRequesters=true also lists users of the organization's own sites.
		if("true".equals(request.getParameter("showMSPRequesters")))
		{
			sites.addAll(AccountUtil.getInstance().getSitesForAccount(ServiceDeskUtil.getInstance().getAvailableOrganization()).keySet());
		}
		
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addJoin(new Join("AaaUser","UserDepartment", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
		query.addJoin(new Join("UserDepartment","DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.INNER_JOIN));
		
		Criteria cri = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), sites.toArray(), 8);
		Criteria tmp = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), null, 0);
		tmp = tmp.or(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), false, 0));
		cri = cri.and(tmp);
		
		// emailMandatory=true joins the contact tables and adds the EMAILID criterion.
		// activeOnly=true keeps only ACTIVE users.
		if("true".equals(request.getParameter("emailMandatory")))
		{
			query.addJoin(new Join("AaaUser","AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, Join.INNER_JOIN));
			query.addJoin(new Join("AaaUserContactInfo","AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, Join.INNER_JOIN));
			cri = cri.and(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), "", 1));
		}
		if("true".equals(request.getParameter("activeOnly")))
		{
			query.addJoin(new Join("AaaUser","SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, Join.INNER_JOIN));
			cri = cri.and(new Criteria(Column.getColumn("SDUser", "STATUS"), "ACTIVE", 0));
		}

		query.setCriteria(cri);
		query.addSelectColumn(Column.getColumn("AaaUser", "USER_ID"));
		query.addSelectColumn(Column.getColumn("AaaUser", "FIRST_NAME"));
		query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));
		DataObject dObj = DataAccessUtil.getInstance().get(query);
			
		if(dObj != null && !dObj.isEmpty())
		{
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");
			response.setHeader("Content-disposition","attachment; filename=response.xml");
			Do2XmlConverter.transform(dObj, response.getOutputStream(), "data", true, null, true, "UTF-8");
		}
	}
	
	/**
	 * Function to send response as XML
	 * 
	 * @throws Exception
	 */
	private void sendResponseAsXML(HttpServletResponse response, int status) throws Exception {
		// The body is a fixed small XML document, for example <start><status>200</status></start>
		// after the XML declaration.
		response.setContentType("text/xml");
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Content-disposition","attachment; filename=response.xml");
		PrintWriter out = response.getWriter();
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.println("<start>");
		out.println("<status>"+status+"</status>");
		out.println("</start>");
		out.close();
	}
	
	/**
	 * Copies the array element by element through getString, keeping the order and length.
	 */
	private String[] jsonArrayToStringArray(JSONArray jArray) throws Exception
	{
		String sArray[] = new String[jArray.length()];
		
		for (int sArrayIdx = 0; sArrayIdx < jArray.length(); sArrayIdx++)
		{
			sArray[sArrayIdx] = jArray.getString(sArrayIdx);
		}
		
		return sArray;
	}
	
	private SelectQuery getMatchingSecondaryEmailSQL(String search,HttpServletRequest request) throws Exception
	{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("RequesterEMailIDs"));
		sq.addSelectColumn(Column.getColumn("RequesterEMailIDs", "*"));
		sq.addJoin(new Join("RequesterEMailIDs","SDUser", new String[]{"USERID"}, new String[]{"USERID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("RequesterEMailIDs","UserDepartment", new String[]{"USERID"}, new String[]{"USERID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("UserDepartment","DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, Join.INNER_JOIN));
		sq.addJoin(new Join("DepartmentDefinition","AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, Join.INNER_JOIN));
		
		// The account is taken from the parameter, then WF_ACCOUNTID, then persistentAccountId in
		// the session. Only active users of that account's sites are matched against the EMAILID
		// pattern.
		String accountId = request.getParameter("persistentAccountId");
		
		if(accountId == null)
			accountId = (String)request.getSession().getAttribute("WF_ACCOUNTID");
		
		if(accountId == null)
			accountId = (String)request.getSession().getAttribute("persistentAccountId");
		
		
		Criteria criteria = new Criteria(Column.getColumn("RequesterEMailIDs", "EMAILID"),search , 2, false);
		criteria = criteria.and(new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"),accountId, 0));
		criteria = criteria.and(new Criteria(Column.getColumn("SDUser", "STATUS"),"ACTIVE", 0));
		
		sq.setCriteria(criteria);
		return sq;
	}
	
	private String getMatchingSecondaryEmailId(String search, HttpServletRequest request) throws Exception
	{
		TreeMap mailIDMap = new TreeMap(new AlphabeticSortImpl());
		String eMailID = null;
		
		// only if it is not empty, make query in db for getting matching
		// requesters list.
		if ((search != null) && (!search.equals("")))
		{
			// The "*" is appended after the typed text and goes with it into the EMAILID
			// criterion.
			search = search + "*";

			SelectQuery sq = getMatchingSecondaryEmailSQL(search, request); 

			// get the all requesters matching the given search input and
			// store in map to construct the creator xml
			DataObject emailDO = DataAccessUtil.getInstance().get(sq);
			Row row = null;

			Iterator<Row> iter = emailDO.getRows("RequesterEMailIDs");

			// look at no more than the first 10 rows
			for (int count = 1; count <= 10; count++)
			{
				if ((!iter.hasNext()))
					break;

				row = iter.next();
				String val = (String)row.get("EMAILID");
				if(!mailIDMap.containsValue(val))
					mailIDMap.put(val, val);
			}
		}

		eMailID = super.getAsString(mailIDMap);
		
		if(eMailID != null)
		{
			// The parent wraps the map in ul tags. Only the inner li items are returned, so
			// "<ul><li>a</li></ul>" gives "<li>a</li>", and searchMailId compares this against
			// "<li></li>".
			int startIndex = eMailID.indexOf("<ul>");
			int endIndex = eMailID.indexOf("</ul>");
			
			eMailID = eMailID.substring(startIndex+4, endIndex);
		}
		
		return eMailID;
	}
	
	private void getNotificationDetails(HttpServletRequest request, HttpServletResponse response)
	{
		String notifyType = request.getParameter("notifyType");
		String accountId = request.getParameter("accountId");
		
		// Account "0" becomes null before the lookup. Exceptions are only logged, so the client
		// may get an empty body.
		if("0".equals(accountId))
			accountId = null;
		
		response.setCharacterEncoding("UTF-8");
		
		try
		{
			PrintWriter out = response.getWriter();
			DataObject dataObject = new MSPNotificationConfigurationAction().getNotificationDetails(accountId, notifyType);
			
			if (!dataObject.isEmpty() && dataObject.containsTable("NotificationContent"))
			{
				Row notificationRow = dataObject.getRow("NotificationContent");
				
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("subject", (String)notificationRow.get("SUBJECT"));
				jsonObject.put("content", (String)notificationRow.get("CONTENT"));
				jsonObject.put("notificationcontentid", notificationRow.get("NOTIFICATIONCONTENTID"));

				response.setContentType("text/x-json");
				jsonObject.write(out);
				out.close();
			}
			else
			{
				response.setContentType("text/plain");
				out.println("Error");
			}
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "Error fetching notification details {0}", e);
		}
	}
	
	/**
	 * Adds the requester's account to the last li item as an informal span. "Acme, Main" is
	 * written when the requester has a site, and "Acme" alone when the site is -1. Details of
	 * users without an account stay unchanged.
	 */
	@Override
	protected String getModifiedUserDetails(String userDetails, String usrName, String mail, String dept, Long userId) throws Exception
	{
		AccountUtil accountUtil = AccountUtil.getInstance();
		userDetails = super.getModifiedUserDetails(userDetails, usrName, mail, dept, userId);
		
		String accountName = accountUtil.getRequesterAccountName(userId);
		
		if(accountName != null)
		{
			accountName = XSSEncoder.getInstance().encodeHTML(accountName);
			Long userSite = ServiceDeskUtil.getInstance().getRequesterSite(userId);
			String siteName = null;
			
			if(userSite.longValue() != -1)
			{
				siteName = ServiceDeskUtil.getInstance().getSiteName(userSite);
				siteName = XSSEncoder.getInstance().encodeHTML(siteName);
				accountName = accountName + ", "+siteName;
			}
						
			// Everything from the last closing li tag onwards is cut and rebuilt with the span, so
			// any text after that tag is lost.
			userDetails = userDetails.substring(0, userDetails.lastIndexOf("</li>"));
			userDetails = userDetails + "<span class=\"informal\">"+accountName+"</span></li>";
		}
		
		return userDetails;
	}
	
	/**
	 * Lists support groups, which are rows of QueueDefinition, for a "#----#" separated account
	 * list. Groups of sites that refer their configuration elsewhere are included. With
	 * accToRemove, it instead lists the names of groups that only the removed accounts had.
	 */
	private void handleAccountSupportGroups(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String accId = request.getParameter("accountids");
		
		String tableName = "QueueDefinition";
		String queueNameColumn = "QUEUENAME";
		String siteIdColumn = "SITEID";
		
		DataObject allQueueDO = QueueUtil.getInstance().getAllQueuesDO(-1L);
		JSONObject outputJson = new JSONObject();
		JSONArray groupJsonArray = new JSONArray();
		
		//Adding Criteria for referenced Sites
		Set grpReferSiteIds = (Set) ServiceDeskUtil.getInstance().getPureReferedSites(4).keySet();
	
		Map<String, Long> assoAccGrps = new TreeMap<String, Long>();
		
		String accIdsRemove = request.getParameter("accToRemove");
		List<Long> accToRemove = new ArrayList<Long>();
		
		if(accIdsRemove != null && !"".equals(accIdsRemove)){
			String[] accIdRemoveArr = accIdsRemove.split("#----#");
			
			for(int i = 0; i < accIdRemoveArr.length; i++){
				accToRemove.add(Long.parseLong(accIdRemoveArr[i]));
			}
		}
		
		Criteria cri = null;
		
		// For specific accounts, the removed ones are dropped first. Each site that refers
		// configuration adds its referred site. A site that refers to default settings also admits
		// queues with a null SITEID.
		if(!"Global".equals(accId) && !"".equals(accId)){
			String[] accIds = accId.split("#----#");
			List<Long> accIdsLong = new ArrayList<Long>(accIds.length);
			
			for(int i = 0; i < accIds.length; i++){
				accIdsLong.add(Long.parseLong(accIds[i]));
			}
			
			accIdsLong.removeAll(accToRemove);
			
			Map sitesMap = AccountUtil.getInstance().getSitesForAccounts(accIdsLong.toArray(new Long[]{}), ServiceDeskUtil.getInstance().getUserId(), false);
			Set siteIds = new HashSet(sitesMap.keySet());

			//Checking Whether one or more sites refering configuration from other sites.
			ArrayList referSiteIds=(ArrayList)CollectionUtils.intersection(siteIds,grpReferSiteIds);
		    boolean siteReferingdefaultSettings=false;
		    
			if(!referSiteIds.isEmpty()){
				Iterator referSiteIdsItr= referSiteIds.iterator();
				while(referSiteIdsItr.hasNext()){
					Long referSiteId=(Long)referSiteIdsItr.next();
					Long referedSiteId=AdminOperationalUtil.getInstance().getReferedSiteID(referSiteId, 4);
					if(referedSiteId!=null){
						if(!siteIds.contains(referedSiteId)){
							siteIds.add(referedSiteId);
						}
					}
					//referedSiteId==null means,site chose Deafult settings to refer configuration
					else{
					 siteReferingdefaultSettings=true;
					}
				}
			}
			
			cri = new Criteria(Column.getColumn(tableName, siteIdColumn), siteIds.toArray() , 8);
			if(siteReferingdefaultSettings){
			   cri=cri.or(new Criteria(Column.getColumn(tableName, siteIdColumn), null , 0));
			}
		}
		
		// Any account value except the empty string collects groups. "Global" leaves the site rule
		// out, so the only limit is the optional QUEUENAME criterion built from the
		// comma-separated availableGrps.
		if(!"".equals(accId)){
			
			String availableGrps = request.getParameter("availableGrps");
			
			if(availableGrps != null && !"".equals(availableGrps)){
				String[] availGrparr = availableGrps.split(",");
				
				Criteria crit = new Criteria(Column.getColumn(tableName, queueNameColumn), availGrparr , 9);
				
				cri = (cri == null ? crit : cri.and(crit));
			}
			
			// Rows are visited in ascending QUEUEID order. When two queues share a name, the later
			// and larger id replaces the earlier one in the TreeMap, and the output is ordered by
			// name.
			allQueueDO.sortRows(tableName, new SortColumn[]{new SortColumn(tableName, "QUEUEID", true)});
			Iterator iter  = allQueueDO.getRows(tableName, cri);
	
			while(iter.hasNext())
			{
					Row grpRow = (Row)iter.next();
					String queName = (String)grpRow.get(queueNameColumn);
					Long queId = (Long)grpRow.get("QUEUEID");
					
					assoAccGrps.put(queName, queId);
			}
		}
		
		//Disassociating account groups
		
		 if(accIdsRemove != null && !"".equals(accIdsRemove)){
			
			// The removed accounts' sites, plus their referred sites, give the groups they had.
			// Any group still associated above is subtracted, so only the names of dropped groups
			// are returned, without ids.
			Set dissociateAcSites = new HashSet(AccountUtil.getInstance().getSitesForAccounts(accToRemove.toArray(new Long[]{}), ServiceDeskUtil.getInstance().getUserId(), false).keySet());
			//Checking Whether dissociated sites refering configuration to other sites.
			ArrayList referSiteIds=(ArrayList)CollectionUtils.intersection(dissociateAcSites,grpReferSiteIds);
			boolean siteReferingdefaultSettings=false;
			if(!referSiteIds.isEmpty()){
				Iterator referSiteIdsItr=referSiteIds.iterator();
				while(referSiteIdsItr.hasNext()){
					
					Long referSiteId=(Long)referSiteIdsItr.next();
					Long referedSiteId=AdminOperationalUtil.getInstance().getReferedSiteID(referSiteId, 4);
					if(referedSiteId!=null){
						if(!dissociateAcSites.contains(referedSiteId)){
							dissociateAcSites.add(referedSiteId);
						}
					}
					//referedSiteId==null means,site chose Default settings to refer configuration
					else{
					 siteReferingdefaultSettings=true;
					}
				}
			}
			
			
			Criteria cri1 = new Criteria(Column.getColumn(tableName, siteIdColumn), dissociateAcSites.toArray() , 8);
			if(siteReferingdefaultSettings){
			   cri1=cri1.or(new Criteria(Column.getColumn(tableName, siteIdColumn), null , 0));
			}
			
		Iterator iter  = allQueueDO.getRows(tableName, cri1);
		Set dissociatedGroups = new HashSet();
		
		while(iter.hasNext())
		{
				Row grpRow = (Row)iter.next();
				dissociatedGroups.add(grpRow.get(queueNameColumn));
		}
		
		dissociatedGroups.removeAll(assoAccGrps.keySet());
		
		Iterator it = dissociatedGroups.iterator();
		
		while(it.hasNext())
		{
			JSONObject groupJson = new JSONObject();
			String groupName = (String)it.next(); 
			groupJson.put("groupName", XSSEncoder.getInstance().encodeHTML(groupName));
			groupJsonArray.put(groupJson);
		}
	  }
	  else{
		    	
		Iterator it = assoAccGrps.keySet().iterator();
		
		while(it.hasNext())
		{
			JSONObject groupJson = new JSONObject();
			
			String groupName = (String)it.next(); 
			groupJson.put("groupId", assoAccGrps.get(groupName));
			groupJson.put("groupName", XSSEncoder.getInstance().encodeHTML(groupName));
			groupJsonArray.put(groupJson);
		}
	  }
		
		outputJson.put("accountGroups", groupJsonArray);
		response.setContentType("text/x-json");
		response.setCharacterEncoding("UTF-8");
		PrintWriter pOut = response.getWriter();
		pOut.print(outputJson.toString());
		pOut.close();
	}
	
	protected Criteria getSiteCriteria(Long loggedUserID, HttpServletRequest req, String tableName, String columnName, String module) throws Exception
	{
		Long accId = null;
		
		// A requester's own account is used. Other users need a numeric persistentAccountId, and a
		// missing value throws.
		if("Requester".equals(ServiceDeskUtil.getInstance().getUserType()))
			accId = AccountUtil.getInstance().getRequesterAccount(loggedUserID);
		else
			accId = new Long(req.getParameter("persistentAccountId"));
		Map sitesForAccount = AccountUtil.getInstance().getSitesForAccount(accId,loggedUserID);
		Set sites = sitesForAccount.keySet();
		Criteria crit = new Criteria(Column.getColumn(tableName,columnName), sites.toArray(),8);
		// For searchEditors on DepartmentDefinition, compared without regard to case, the MSP
		// organization's sites are allowed as well.
		if("DEPARTMENTDEFINITION".equalsIgnoreCase(tableName) && "searchEditors".equals(req.getParameter("action")))
		{
			Long mspAccId = AccountUtil.getInstance().getMSPOrganization();
			Map mspSites = AccountUtil.getInstance().getSitesForAccount(mspAccId);
			Set mspSitesSet = mspSites.keySet();
			crit = crit.or(new Criteria(Column.getColumn(tableName,columnName), mspSitesSet.toArray(),8));
		}
		return crit;
	}
	
	protected boolean isRestrictedAccess() throws Exception 
	{
		return true;
	}
	
	/**
	 * Outside an asset build, the reply is JSON. A found user gets USER_PRESENT true and an
	 * IN_SITE flag, and a missing user gets role flags for adding a requester and, under SCP, an
	 * account. An asset build answers just the word true or false.
	 */
	protected String getValueForCheckUser(String search, Long userID,HttpServletRequest request) throws Exception
	{
		String value = null;
		
		if( !ServiceDeskUtil.getInstance().isAssetBuild() )
		{
			StringBuffer result = new StringBuffer("{ ");
		
			if( userID != null)
			{
				result.append("\"USER_PRESENT\": \"true\"");
				
				if("Technician".equals(ServiceDeskUtil.getInstance().getUserType()))
				{
					SelectQuery sq=getMatchingUsersSQL(search);
					DataObject reqDO = DataAccessUtil.getInstance().get(sq);
					
					// For technician callers, IN_SITE is false only when the search matches no
					// AaaUser row and the user is not a technician. For example, a found requester
					// outside the caller's sites gives {"USER_PRESENT": "true", "IN_SITE":
					// "false"}.
					if(!reqDO.containsTable("AaaUser") && !ServiceDeskUtil.getInstance().isTechnicianCheck(userID))
						result.append(", \"IN_SITE\": \"false\"");
					else
						result.append(", \"IN_SITE\": \"true\"");		
				}
				else
				{
					result.append(", \"IN_SITE\": \"true\"");
				}
			}
			else
			{
				result.append("\"USER_PRESENT\": \"false\"");
				result.append(", \"ADD_REQUESTER\": \""+ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequester")+"\"");
				
				if(ServiceDeskUtil.isSCPLicense())
					result.append(", \"ADD_ACCOUNT\": \""+ServiceDeskUtil.getInstance().isUserContainsRole("CreateAccounts")+"\"");
			}
			
			result.append(" }");
			
			value = result.toString();
		}
		else
		{
			if( userID != null)
				value = "true";
			else
				value = "false";
		}
		
		return value;
	}
	
	/**
	 * doPost and doGet both call this first, so later code in the same request can reach the
	 * request without it being passed along.
	 */
	private void setMSPAjaxThreadLocal(HttpServletRequest request)
	{
		MSPCustomThreadLocal.set("HttpServletRequest", request);
	}

    protected SelectQuery getReportingTOSQL(String str, boolean isFortech) throws Exception
        {
            // Builds the reporting-to user search. It keeps active users, optionally filters by
            // first name, and applies site and account rules plus, for technicians, the
            // associated-technician override.
            Long loggedUserID = ServiceDeskUtil.getInstance().getUserId();
            Criteria c1 = new Criteria(Column.getColumn("SDUser","STATUS"),"ACTIVE",0);
            if(str!=null && !str.equals("")){
                // The trailing "*" widens the match to first names that begin with the typed text,
                // after surrounding spaces are trimmed.
                str = str.trim()+ "*";
                Criteria c = new Criteria(Column.getColumn("AaaUser","FIRST_NAME"),str,2,false);//To search for first name with the specified characters
                c1 = c1.and(c);
            }
            String[] joinCol1={"USER_ID"};
            String[] joinCol2={"USERID"};
            SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUser"));
            // SDUser is inner-joined, so only users with an SDUser row appear. The contact and
            // department joins are left joins, so users without an e-mail or department stay
            // unless a site rule filters them out.
            Join j = new Join("AaaUser","SDUser",joinCol1,joinCol2,Join.INNER_JOIN);
            sq.addJoin(j);
            String[] joinCol21={"USER_ID"};
            String[] joinCol22={"USER_ID"};
            Join j2 = new Join("AaaUser","AaaUserContactInfo",joinCol21,joinCol22,Join.LEFT_JOIN);
            sq.addJoin(j2);
            String[] joinCol31={"CONTACTINFO_ID"};
            String[] joinCol32={"CONTACTINFO_ID"};
            Join j3 = new Join("AaaUserContactInfo","AaaContactInfo",joinCol31,joinCol32,Join.LEFT_JOIN);
            sq.addJoin(j3);
            String[] joinCol41={"USERID"};
            String[] joinCol42={"USERID"};
            Join j4 = new Join("SDUser","UserDepartment",joinCol41,joinCol42,Join.LEFT_JOIN);
            sq.addJoin(j4);
            String[] joinCol51={"DEPTID"};
            String[] joinCol52={"DEPTID"};
            Join j5 = new Join("UserDepartment","DepartmentDefinition",joinCol51,joinCol52,Join.LEFT_JOIN);
            sq.addJoin(j5);
            Criteria siteCriteria = null;
            if(ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST")){
                siteCriteria = ServiceDeskUtil.getInstance().getSiteCriteria(loggedUserID, "DepartmentDefinition" , "SITEID","SDP_REQUEST");
                // Users with this role also see users whose department has no site, so a null
                // SITEID is OR-ed into the site rule.
                if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequestsNotInAnySite")){
                    if(siteCriteria!=null){
                            siteCriteria = siteCriteria.or(new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),null,0));
                    }else{
                        siteCriteria = new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),null,0);
                    }
                }
                logger.log(Level.FINE, "siteCriteria added {0}", siteCriteria);
            }
            // The request comes from the thread local, not a parameter, so the caller must store
            // it under "HttpServletRequest" before building this query; otherwise the parameter
            // reads below fail.
            HttpServletRequest req = (HttpServletRequest) MSPCustomThreadLocal.get("HttpServletRequest");
            String accountId  = null;
            boolean isTechReportingTo = Boolean.valueOf(req.getParameter("isTechReportingTo"));
            if(isTechReportingTo)
            {
                // A technician's reporting-to list is always drawn from the MSP organization's own
                // account, not the account sent with the request.
                accountId  = AccountUtil.getInstance().getMSPOrganization().toString();
            }
            else
            {
                accountId  = req.getParameter("persistentAccountId");
                // The request parameter wins; the workflow account in the session is used only
                // when the parameter is absent.
                if(accountId == null)
                {
                    accountId = (String) req.getSession().getAttribute("WF_ACCOUNTID");
                }
            }
            Long accId = null;
            // A missing or non-numeric account id becomes 0 instead of failing, which is the value
            // the SDAdmin check above treats as "no account".
            try{
              accId = new Long(accountId);
            }
            catch(Exception ex){
              accId = new Long("0");
            }
            // The account filter is skipped only for an SDAdmin with account 0, so that case sees
            // every site the other rules allow.
            if(!(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && accId == 0)) {
                Map sites = AccountUtil.getInstance().getSitesForAccount(accId, loggedUserID);
                Criteria accountCriteria = new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),sites.keySet().toArray(),8);
                if(siteCriteria != null) {
                    siteCriteria = siteCriteria.and(accountCriteria);
                } else {
                    siteCriteria = accountCriteria;
                }
            }
            // For a technician's reporting-to list under restricted access, the technicians
            // associated with the user are admitted even when their department's site is outside
            // the allowed sites.
            if(ServiceDeskUtil.getInstance().isRestrictedAccess("SDP_REQUEST") && isTechReportingTo){
                    // The cast to Long selects the overload with a null first argument. The list
                    // feeds the USERID criterion only when it is not empty.
                    ArrayList techList = ServiceDeskUtil.getInstance().getAllAssociatedTechnicians(((Long)null),"RequesterList");
                    Criteria viewCrit = null;
                    if(techList.size() != 0){
                        viewCrit = new Criteria(Column.getColumn("SDUser","USERID"),techList.toArray(),8);
                    }
                if(siteCriteria != null){
                        c1 = c1.and(siteCriteria.or(viewCrit));
                }
                else{
                    c1 = c1.and(viewCrit);
                }
            }
            else{
                if(siteCriteria!=null)
                    c1 = c1.and(siteCriteria);
            }
            sq.setCriteria(c1);
            // These columns cover what the caller reads back: the id, the first name, the e-mail
            // through the contact link rows, and the department name.
            sq.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
            sq.addSelectColumn(Column.getColumn("AaaUserContactInfo","USER_ID"));
            sq.addSelectColumn(Column.getColumn("AaaUserContactInfo","CONTACTINFO_ID"));
            sq.addSelectColumn(Column.getColumn("AaaContactInfo","CONTACTINFO_ID"));
            sq.addSelectColumn(Column.getColumn("AaaContactInfo","EMAILID"));
            sq.addSelectColumn(Column.getColumn("UserDepartment","USERID"));
            sq.addSelectColumn(Column.getColumn("UserDepartment","DEPTID"));
            sq.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTID"));
            sq.addSelectColumn(Column.getColumn("DepartmentDefinition","DEPTNAME"));
            sq.addSortColumn(new SortColumn(Column.getColumn("AaaUser","FIRST_NAME"),true));
            logger.log(Level.FINE, "getReportingTOSQL >>> Select query is {0}", sq);
        return sq;
    }

    /**
     * Builds the AD domain list, which always starts with "Not in Domain", then appends the
     * imported LDAP domains after a '|'. On an exception it returns whatever was built before the
     * failure, possibly null.
     */
    private String getAllLocalAuthDomainsForAccount(Long accId) {
            logger.log(Level.INFO, "Getting all Domains for account ID - {0}", accId);
            String strDomainList = null;
            try
            {
		// The AD list is built with the default "Not in Domain" first, and the LDAP list is built
		// without it. The result looks like "Not in Domain|D1|L1".
		SelectQueryImpl sql = MSPDeskUtil.getInstance().getSqlToGetAllAdDomains(accId);
		DataObject daob = ResourcesUtil.getInstance().get(sql);
		Iterator it = daob.getRows("DomainInfo");
		strDomainList = getLoginDomainsString(it, true);
                //ldap domains
                sql = getSqlToGetAllLdapDomains(accId);
                daob = ResourcesUtil.getInstance().get(sql);
		it = daob.getRows("LDAPAdapter");
		String strDomainList1 = getLoginDomainsString(it, false);
		// The LDAP part is null when there are no LDAP rows, and then only the AD list is
		// returned.
		if(strDomainList1 != null)
                {
                    strDomainList = strDomainList + "|" + strDomainList1;
                }
            }
		catch(Exception e){
			logger.log(Level.SEVERE, "Exception while trying to get All Domains for Local Auth for an Account", e);
            }
		return strDomainList;
	}

        private SelectQueryImpl getSqlToGetAllLdapDomains(Long accId) throws Exception{
            // Only the id and domain name are selected, sorted by domain name. The criteria come
            // from the one-argument getLdapLoginDomainsCriteria, where showDomain is false.
            SelectQueryImpl sql = new SelectQueryImpl(new Table("LDAPAdapter"));
            sql.addSelectColumn(new Column("LDAPAdapter", "LDAP_ID"));
            sql.addSelectColumn(new Column("LDAPAdapter", "DOMAINNAME"));
            // The mapping join is added only for a real account, because only then does the
            // criteria filter on LDAPAccountMapping.ACCOUNTID.
            if(accId!=0)
            {
                Join ldapAccJoin = new Join("LDAPAdapter", "LDAPAccountMapping", new String[]{"LDAP_ID"}, new String[]{"LDAPID"}, Join.INNER_JOIN);
                sql.addJoin(ldapAccJoin);
            }
            Criteria domainCri = getLdapLoginDomainsCriteria(accId);
            sql.addSortColumn(new SortColumn(new Column("LDAPAdapter","DOMAINNAME"),true));
            sql.setCriteria(domainCri);

            return sql;
            
        }

	/**
	 * Returns the login domains as a '|' separated list. When the filtered list is
	 * enabled, only the domains of logins whose name matches the given name are returned.
	 * @param name -- login name to match
	 * @param accId -- account to restrict the domains to, 0 for none
	 */
	private String searchDomainMSP(String name, Long accId)
	{
		String strDomainList = null;
		try		
		{
			// When enabled, only domains of logins whose name matches the given name are listed;
			// otherwise every domain of the active authentication type is listed.
			boolean showFilteredList = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("LoginInfo", "ShowFilteredDomainList");
			logger.log(Level.FINE, "Show filtered list of domains: {0}", new Object[]{Boolean.valueOf(showFilteredList)});
			
                        String  getRowsOfColumn = null;
                        
			SelectQueryImpl sql = null;
			boolean adAuthEnabled = false;
			try{
				// When the AD flag cannot be read, the message is logged and the method continues
				// as if AD were off, so LDAP is used.
				adAuthEnabled = ADAuthenticationUtil.getInstance().isADAuthenticationEnabled();
			}
			catch(Exception e){
				logger.info(e.getMessage());
			}
			// showDomain is true only when the login page setting is exactly
			// "Non_Reference_Accounts".
			boolean showDomain = GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOWDOMAIN", "LOGINPAGE").equals("Non_Reference_Accounts");
			if(showFilteredList) {
                            sql = new SelectQueryImpl(new Table("AaaLogin"));
                            sql.addSelectColumn(new Column("AaaLogin", "*"));
                            Join nameJoin = new Join("AaaLogin", "SDUser", new String[] {"USER_ID"}, new String[] {"USERID"}, Join.INNER_JOIN);
                            sql.addJoin(nameJoin);
                            // The login name is matched as a pattern against AaaLogin.NAME.
                            Criteria nameCri = new Criteria(new Column("AaaLogin", "NAME"), name ,2  , false);
                            Criteria domainCri = null;
                            if(adAuthEnabled)
                            {
                                Join adJoin = new Join("SDUser", "DomainInfo", new String[] {"DOMAIN_ID"}, new String[] {"DOMAINID"}, Join.INNER_JOIN);
                                sql.addJoin(adJoin);
                                // Both mapping tables are outer-joined so domains without an
                                // account mapping stay in the result; they are needed only when
                                // the criteria filters by account.
                                if(accId!=0 || showDomain)
                                {
                                    Join domainAccJoin = new Join("DomainInfo", "DomainAccountMapping", new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, Join.LEFT_JOIN);
                                    sql.addJoin(domainAccJoin);
                                    Join sharedDomainAccJoin = new Join("DomainInfo", "SharedDomainAccMapping", new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, Join.LEFT_JOIN);
                                    sql.addJoin(sharedDomainAccJoin);
                                }
                                domainCri = MSPDeskUtil.getInstance().getAdLoginDomainsCriteria(accId, showDomain);
                            }
                            else
                            {
                                Join ldapJoin = new Join("SDUser", "LDAPAdapter", new String[] {"LDAP_ID"}, new String[] {"LDAP_ID"}, Join.INNER_JOIN);
                                sql.addJoin(ldapJoin);
                                //Including join for account ID
                                if(accId!=0 || showDomain){
                                    Join ldapAccJoin = new Join("LDAPAdapter", "LDAPAccountMapping", new String[]{"LDAP_ID"}, new String[]{"LDAPID"}, Join.INNER_JOIN);
                                    sql.addJoin(ldapAccJoin);
                                }
                                domainCri = getLdapLoginDomainsCriteria(accId, showDomain);
                            }
                            sql.addSortColumn(new SortColumn(new Column("AaaLogin","DOMAINNAME"),true));
                            sql.setCriteria(nameCri.and(domainCri));
                            
                            // This must name the query's base table, since only that table's rows
                            // are read back for DOMAINNAME.
                            getRowsOfColumn = "AaaLogin";
			} else {
                            // Without the filtered list, all domains of the active type are
                            // listed. AD rows come from MSPDeskUtil's query and LDAP rows from
                            // getSqlToGetAllLdapDomains.
                            if(adAuthEnabled)
                            {
                                sql =  MSPDeskUtil.getInstance().getSqlToGetAllAdDomains(accId);
                                getRowsOfColumn = "DomainInfo";
                            }
                            else
                            {
                               sql = getSqlToGetAllLdapDomains(accId);
                               getRowsOfColumn = "LDAPAdapter";
                            }
			}

			DataObject daob = ResourcesUtil.getInstance().get(sql);
			Iterator it = daob.getRows(getRowsOfColumn);
			// No "Not in Domain" entry is added by default here, so with no rows the method
			// returns null.
			strDomainList = getLoginDomainsString(it, false);
                        
		}
		catch (Exception e)
		{
			// Any failure makes the method return null instead of a partial list.
			e.printStackTrace();
		}
		return strDomainList;
	}
        
        /**
         * Used where no showDomain rule applies. It is equal to passing false.
         */
        private Criteria getLdapLoginDomainsCriteria(Long accId){
            return getLdapLoginDomainsCriteria(accId, false);
        }
        
        private Criteria getLdapLoginDomainsCriteria(Long accId, boolean showDomain)
        {
            // Only LDAP adapters whose ISIMPORTED is "true" ever count as login domains.
            Criteria domainCri = new Criteria(new Column("LDAPAdapter", "ISIMPORTED"), "true", 0);
            // A real account needs the LDAPAccountMapping join that the callers add in that case.
            // With account 0 and showDomain, the domains are limited to accounts without a login
            // URL. Otherwise no account filter is added.
            if(accId!=0)
            {
                domainCri = domainCri.and(new Criteria(new Column("LDAPAccountMapping", "ACCOUNTID"), accId, 0));
            }
            else if(showDomain)
            {
                domainCri = domainCri.and(new Criteria(new Column("LDAPAccountMapping", "ACCOUNTID"), AccountUtil.getInstance().getAccountsWithoutLoginUrl().toArray(), 8));
            }
            
            return domainCri;
        }
        
        /**
         * Rows are joined with '|' in iterator order, and a DOMAINNAME of "-" is shown as "Not in
         * Domain". With the default enabled and rows "A" and "-", the result is "Not in Domain|Not
         * in Domain|A" only if "-" comes first; otherwise "Not in Domain|A|Not in Domain". With no
         * rows and no default the result is null.
         */
        private String getLoginDomainsString(Iterator it, boolean addNotInDomainByDefault)
        {
            int intPos = 0;
            StringBuffer strDomainList = null;
            if(addNotInDomainByDefault)
            {
                strDomainList = new StringBuffer("Not in Domain");
                intPos = 1;
            }
            while(it.hasNext())
            {
                    Row r = (Row)it.next();
                    String strData = null;
                    // toString is called on the column value directly, so every row read here must
                    // have a DOMAINNAME.
                    strData = r.get("DOMAINNAME").toString();
                    if(strData != null && "-".equals(strData))
                    {
                            strData = "Not in Domain";
                    }
                    // intPos counts the entries already written, so the first entry starts the
                    // buffer and each later one is preceded by '|'.
                    if(intPos == 0)
                    {
                            strDomainList = new StringBuffer(strData);
                    }
                    else
                    {
                            strDomainList.append('|');
                            strDomainList.append(strData);
                    }
                    intPos++;
            }
            if(strDomainList != null)
            {
                return strDomainList.toString();
            }
            return null;
        }

	/**
	 * This returns the search criteria for the department and site list, restricted
	 * to the account held in the thread local when one is set.
	 * @param searchCri
	 */
	protected Criteria getModifiedCriteriaForDeptSiteList(Criteria searchCri) throws Exception
	{
		
		// An account id of 0 means no account is set, and the criteria is returned unchanged.
		// Otherwise it is AND-ed with an AccountSiteMapping filter, so the caller's query must
		// include that table.
		Long accId = getAccIdFromCustomThreadLocal();
		Criteria finalCrit = searchCri;
		if(accId != 0)
		{
			// The criterion is built with the extra false argument as given.
			Criteria accCri = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"),accId,0, false);
			searchCri = searchCri.and(accCri);
		}
		return searchCri;
	}
        
    /**
     * Adds the contract's round-off flag and block value to the same JSON object and returns it.
     */
    private JSONObject updateContractDetailsInJson(JSONObject detailsJson,Long contractId) throws Exception {
        detailsJson.put("ROUND_OFF_APPLICABLE",MSPBillingUtil.getInstance().isRoundOffApplicable(contractId));
        detailsJson.put("ROUND_OFF_BLOCK_VALUE",MSPBillingUtil.getInstance().getRoundOffBlockValue(contractId));
        return detailsJson;
        }
    
        /**
         * Returns "false" when no account name matches or on any error. Otherwise it returns an
         * HTML list of links to the matching accounts, with names HTML-encoded.
         */
        private String checkAccountName(String accountName) throws Exception
       {
           String value = "false";
            try
            {
               Map portalAccounts = AccountUtil.getInstance().getAllAccounts(false);
               HashMap allAccounts = AccountUtil.getInstance().getAllPortalAccounts();
               Set allAccIter= allAccounts.keySet();
               // Keeps only the accounts in the second map that are not in the first. Removing
               // from the key set view also removes those entries from allAccounts.
               allAccIter.removeAll(portalAccounts.keySet());
               String accountDetails = null;
               Iterator itr = allAccIter.iterator();
               while(itr.hasNext())
                 {
                    Long accID = (Long)itr.next();
                    String accName = (String)allAccounts.get(accID);
                    // The match is a case-insensitive substring test, so an empty accountName
                    // matches every remaining account.
                    if( accName.toLowerCase().contains(accountName.toLowerCase()) )
                      {
                          if(accountDetails != null) {
                                    // Each match becomes a link to AccountDef.do with the account
                                    // id, fromAccTab=true and the suggest mode. The encoded name
                                    // follows the self-closed anchor, for example <li><a
                                    // .../>Acme</li>.
                                    accountDetails = accountDetails + "<li><a class=\"text-link\" href='AccountDef.do?accountID="+accID+"&fromAccTab="+true+"&mode=accEdit&subMode=suggest'/>"+XSSEncoder.getInstance().encodeHTML(accName)+"</li>";
                          } else
                          {
                              accountDetails = "<ul><li><a class=\"text-link\" href='AccountDef.do?accountID="+accID+"&fromAccTab="+true+"&mode=accEdit&subMode=suggest'/> "+XSSEncoder.getInstance().encodeHTML(accName)+"</li>";
                          }
                    }
                 }
               if(accountDetails != null)
               {
                         accountDetails= accountDetails+"</ul>";
                        value=accountDetails;
               }
            }
            catch(Exception e)
            {
                logger.log(Level.SEVERE, "Exception while fetching all account Names to suggest : "+e);
                value = "false";
            }
        return value;
        }
        
        
        private void getTechsForSites(HttpServletRequest request, HttpServletResponse response) throws Exception
        {
            Map techsMap = null;
            String strSiteId = request.getParameter("siteId");
            Long[] sites = null;
            // A positive siteId restricts to that one site. A missing siteId, the literal "null"
            // or a value of 0 or less falls back to all sites of the request's account. A
            // non-numeric value throws NumberFormatException.
            if(strSiteId != null && !"null".equals(strSiteId) && new Long(strSiteId) > 0)
            {
                // The single-site path takes the site's technicians with no check that the caller
                // belongs to that site.
                techsMap = MSPDeskUtil.getInstance().getTechniciansForSite(new Long(strSiteId));
            }
            else
            {
                Object[] oSites = AccountUtil.getInstance().getSitesForAccount(getAccountId(request), ServiceDeskUtil.getInstance().getUserId()).keySet().toArray();
                sites = new Long[oSites.length];
                // Copies the site keys into a Long array, which requires every key to be a Long.
                System.arraycopy(oSites, 0, sites, 0, oSites.length);
                techsMap = MSPDeskUtil.getInstance().getTechniciansForSites(Arrays.asList(sites), true);
            }
            // Keyed by technician name for alphabetical output; a second technician of the same
            // name is keyed "name (id)".
            TreeMap usersMap = new TreeMap(new AlphabeticSortImpl());
            if(techsMap != null)
            {
                Iterator techIter = techsMap.keySet().iterator();
                Long techId = null;
                String techName = null;
                while(techIter.hasNext())
                {
                    techId = (Long) techIter.next();
                    techName = (String)techsMap.get(techId);
                    putUserByName(usersMap, techName, techId);
                }
            }
            // The JSON keys are names and the values are technician ids, so the client reads the
            // id from each name.
            JSONObject usersObj = new JSONObject(usersMap);
            response.setContentType("text/x-json");
            response.setCharacterEncoding("UTF-8");
            PrintWriter out = response.getWriter();
            usersObj.write(out);
            out.close();
        }
    
        /**
         * Writes the localized auth error as the whole plain-text body; no status code is set
         * here.
         */
        protected void printUnauthorizedHTTPAccess(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
		// The warning is logged before the body is written, and the response keeps whatever status
		// it already has.
		logger.log(Level.SEVERE, "CSRF alert! Unauthorized HTTP access!");
		response.setContentType("text/plain");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.print(bnd.getString("sdp.common.header.autherror"));
		out.close();
	}
        
    /**
     * Same as the CSRF response, but logs the current user and sends the permission-failure
     * message.
     */
    protected void printUnauthorizedAccess(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
		// The logged id is the caller's own user id as returned by getUserId.
		logger.log(Level.SEVERE, "Unauthorized access by {0}",ServiceDeskUtil.getInstance().getUserId());
		response.setContentType("text/plain");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.print(bnd.getString("sdp.api.operation.failure.permission"));
		out.close();
	}
    
    private void setSitesAsResponse(HttpServletResponse response, Map sites) throws Exception
	{
		// Produces {"sites":[{"siteid":"..","sitename":".."}]} with ids as strings. The
		// LinkedHashMap keeps the order returned by getSortedHash.
		LinkedHashMap sortedSites=ServiceDeskUtil.getInstance().getSortedHash(sites);
		Set set=sortedSites.keySet();
		Iterator itr=set.iterator();
		Long siteId = null;
		String siteName = null;
		JSONArray siteArr = new JSONArray();
		while(itr.hasNext()){
			JSONObject siteObject = new JSONObject();
			siteId=(Long)itr.next();
			siteObject.put("siteid", siteId.toString());
			siteObject.put("sitename", (String) sortedSites.get(siteId));
			siteArr.put(siteObject);
		}
		JSONObject outputJSON = new JSONObject();
		outputJSON.put("sites", siteArr);
		response.setContentType("text/x-json");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		outputJSON.write(out);
		out.close();
	}
    
}
