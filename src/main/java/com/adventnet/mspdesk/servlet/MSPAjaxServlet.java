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
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

// Dispatches AJAX actions by name, reading request parameters and writing responses for MSP accounts,
// sites, users, notifications, billing and related settings.
public class MSPAjaxServlet extends AJaxServlet {

    private static Logger logger = Logger.getLogger(MSPAjaxServlet.class.getName());
    private HashMap<String, String> packageAndLevelInHashMap = new HashMap<String, String> ();

    public static final String MSPPO = "MSPPO";
    
    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        logger.log(Level.INFO,"MSPAjaxServlet's doPost called ... ");
        setMSPAjaxThreadLocal(request);
        try {
            String action = request.getParameter("action");
            String param = request.getQueryString();
            String value = null;
            String search = getFromParam(param, "search");
            logger.log(Level.INFO,"action {0}", new Object[]{action});
            ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
            
            if("getAccounts".equals(action)) {
                JSONArray jsonArray = AccountUtil.getInstance().getAccountsAsJSON();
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
            	Map accountsMap = AccountUtil.getInstance().getAllAccounts(false);
            	Long MSPAccId = AccountUtil.getInstance().getMSPOrganization();
            	accountsMap.remove(MSPAccId);
            	Set<String> accNames = new HashSet(accountsMap.values());
            	boolean isPresent = false;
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
            	if("ServiceDeskLogger".equalsIgnoreCase(packageName)){
            		level = MSPDeskUtil.getInstance().getServiceDeskLoggerLevel();
            	} else {
	        		if("GLOBAL".equalsIgnoreCase(packageName)){
	        			packageName = "";
	        		}
	        		List<java.util.logging.Logger> logger = LoggerUtil.getLogger(packageName);
	        		level = logger.get(0).getLevel();
            	}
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
            	if(!"post".equalsIgnoreCase(request.getMethod())) {
            		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            		out.print(bnd.getString("sdp.common.operation.autherror"));
            		return ;
            	}
            	LoggerUtil.setLoggerLevel("", java.util.logging.Level.INFO,false);
            	Iterator<Map.Entry<String, String>> iterator = packageAndLevelInHashMap.entrySet().iterator();
            	while(iterator.hasNext()){
            		Map.Entry<String, String> packageAndLevel = iterator.next();
            		LoggerUtil.setLoggerLevel(packageAndLevel.getKey(),null,false);
            	}
            	MSPDeskUtil.getInstance().resetServiceDeskLoggerLevel();
            	packageAndLevelInHashMap.clear();
            	Long userid = ServiceDeskUtil.getInstance().getUserId();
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
            	if(!"post".equalsIgnoreCase(request.getMethod())) {
            		response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            		out.print(bnd.getString("sdp.common.operation.autherror"));
            		return ;
            	}
                String loggerName = request.getParameter("loggerName");
                String level = request.getParameter("loggerLevel");
                if("ServiceDeskLogger".equalsIgnoreCase(loggerName)){
                	MSPDeskUtil.getInstance().setServiceDeskLoggerLevel(level);
                }else if("GLOBAL".equalsIgnoreCase(loggerName)){
                	MSPDeskUtil.getInstance().resetServiceDeskLoggerLevel();
            		LoggerUtil.setLoggerLevel("",java.util.logging.Level.parse(level),false);
            	}else{
            		LoggerUtil.setLoggerLevel(loggerName,java.util.logging.Level.parse(level),false);
            	}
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
               packageAndLevelInHashMap.put(loggerName,level);
               out.print("Logger level is changed successfully for \""+ loggerName + "\" and logger level is \""+level+ "\"");
               return;
           }
           
            else if("get_associated_account_categories".equals(action))
            {
                Long[] accountId = null;
                boolean unauthorizedAccount = false;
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
                    
                    if("incident_template".equals(module)){
                        mappingTable = "ReqtempAccountMapping";
                        templateColumn = "TEMPLATEID";
                        accountColumn = "ACCOUNTID";
                    }    
                    
                    MSPDeskUtil mspUtil = MSPDeskUtil.getInstance();
                    if("popup".equals(mode)){
                        String[] templates = request.getParameterValues("templateId");
                        //Delete the account group mapping of these templates
                        if("incident_template".equals(module)){
                            DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ReqtempAccountGroupMapping","TEMPLATEID"), templates, 8));
                        }                  
                        mspUtil.addItemsToAccounts(mappingTable,Column.getColumn(mappingTable,templateColumn),Column.getColumn(mappingTable,accountColumn) , templates, accountIds,true);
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
         out.print(AccountUtil.getInstance().getAccountForSite(new Long(request.getParameter("siteId"))));  
         out.close();
         return;
                
    }
    else if ("get_service_template_approvers".equals(action)){
        String templateId = request.getParameter("templateId");
        String accountId=request.getParameter("accountId");
        Long accID=Long.parseLong(accountId);
        if((ServiceDeskUtil.getInstance().isLoggedInUserRequester()) || 
                ((!ServiceCatalogUtil.getInstance().checkTemplateAvailability4User(Long.parseLong(templateId))))|| (!(AccountUtil.getInstance().isLoggedInUserPermittedForAccount(accountId)))){
            printUnauthorizedAccess(request,response);
            return;
        }
        else {
            Long mspAccountId = AccountUtil.getInstance().getMSPOrganization();
            Long[] accArray;
            if(!(mspAccountId==accID)){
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
            if(defaultTemplates!=null && defaultTemplates.contains(serviceID)){
                accountId = "null";
            }
            apprList = MSPServiceTemplateUtil.getInstance().getApproversForService(serviceID, 1, accountId);
            
            String stageOneAppr = "";
            if(apprList != null) {
                ListIterator litr = apprList.listIterator();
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
        if (!ServiceDeskUtil.getInstance().isUserContainsRole(rolesPermittedToGetServiceCategories, ServiceDeskUtil.getInstance().getUserId(), false)) {
            printUnauthorizedAccess(request, response);
            return;
        }
        String accountId = request.getParameter("accountId");
        if("".equals(accountId) || "null".equals(accountId) || accountId==null)
        {
            return;    
        }
        
        Long accountIDL = new Long(accountId);
        if(accountIDL!=0){
            if(!AccountUtil.getInstance().isLoggedInUserPermittedForAccount(accountId)){
                printUnauthorizedAccess(request, response);
                return;
            }
        }
        Map sdpServiceMap = MSPServiceCatalogUtil.getInstance().getSDPServiceMap();
        Map serviceCategoriesMap = MSPServiceCatalogUtil.getInstance().getServiceCategoriesForAccount(accountIDL,(Map)sdpServiceMap);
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
        output = output.deleteCharAt(output.length()-1);// Removing last comma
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
        if(!ServiceDeskUtil.getInstance().getLoggedInUserID(request).equals(userId)){
            logger.log(Level.SEVERE, "AUTHENTICATION ERROR: This userId is NOT the LoggedInUser!");
            printUnauthorizedAccess(request, response);
            return;
        }
        
        try{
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
                if(templateAccounts.remove(-1L)){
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
            accountId = (String)request.getParameter("persistentAccountId");
        }
        if(accountId == null)
        {
            accountId = request.getAttribute("persistentAccountId")+"";
        }
        if(accountId == null || "null".equals(accountId))
        {
            accountId = "0";
        }
        Long lAccountId = new Long(accountId);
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
	    
	    if(accountIds!=null){
	        for(int i=0;i<accountIds.length;i++){
	            if(!AccountUtil.getInstance().isUserAuthorizedForAccount(accountIds[i])){
	                printUnauthorizedAccess(request, response);
	                return;
	            }
	        }
	    }
	    String isGlobalChecked  = request.getParameter("global");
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
	    TreeMap<String, String> revNotifyHash = (TreeMap) ServiceDeskUtil.getInstance().reverseMap(notifyHash);
	    int notifySize = notificationNames != null ? notificationNames.length : 0;
	    String [] notNames = new String[notifySize];
	    for(int i=0;i<notifySize;i++) {
	    	notNames[i] = revNotifyHash.get(notificationNames[i]);
	    }
	    Object[] accountIds = null;
	    if(request.getParameter("fromAccTab") != null) {
	    	List accIdList = AccountUtil.getInstance().getAccsforciids(request.getParameterValues("accountIds"));
	    	accountIds = accIdList.toArray();
	    }
	    else accountIds = request.getParameterValues("accountIds");
	    if(accountIds!=null){
	        for(int i=0;i<accountIds.length;i++){
	        	if(accountIds[i].toString().equals("")){
	        		accountIds[0]="0";
	        	}else if(!AccountUtil.getInstance().isUserAuthorizedForAccount(accountIds[i].toString())){
	                printUnauthorizedAccess(request, response);
	                return;
	            }
	        }
	    }
	    String isGlobalChecked  = request.getParameter("global");
	    String method = request.getParameter("mode");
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
	  DataObject dataObject = (DataObject) MSPCacheUtil.getFromCache("ACCOUNT_ASSOCIATED_TO_NOTIFICATION", tables, true);
	  Map accountsMap = AccountUtil.getInstance().getAllAccounts();
	  if(dataObject==null){
		  	SelectQuery query = new SelectQueryImpl(Table.getTable("NotificationContent"));
	        Criteria criteria=new Criteria(Column.getColumn("NotificationContent", "ISENABLED"), Boolean.valueOf(true), 0);    
	        query.addJoin(new Join("NotificationContent","NotifyRulesAccountMapping",new String[]{"NOTIFICATIONCONTENTID"},new String[]{"NOTIFICATIONID"},2));  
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
        Criteria criteria1 = new Criteria(Column.getColumn("NotificationContent", "NOTIFICATIONTYPE"), notificationName, 0);
        Iterator iter = dataObject.getRows("NotificationContent", criteria1);
        JSONObject accJSON = new JSONObject();
        JSONArray accJSONArray = new JSONArray();
        PrintWriter out = response.getWriter();
        response.setContentType("text/x-json");
    	response.setCharacterEncoding("UTF-8");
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
      if("POST".equals(request.getMethod())) {
          if (ServiceDeskUtil.getInstance().isUserContainsRole("AddBillingContract" )){
              try{
                  String taxName = request.getParameter("taxName");
                  String taxRate = request.getParameter("taxRate");
                  Double tRate = new Double(taxRate);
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
    	Hashtable enabledNotifyHash = MSPDeskUtil.getInstance().getEnabledNotifications(new Long(accountId));
    	for(Enumeration en = enabledNotifyHash.keys(); en.hasMoreElements();) {
    		String notificationName = (String)en.nextElement();
    		boolean isEnabled = (Boolean)enabledNotifyHash.get(notificationName);
    		notBuff.append("{ \"notifyname\":\""+notificationName+"\", \"check\":\""+isEnabled+"\"},");
    	}
    	String outputStr = notBuff.substring(0,notBuff.length()-1);
    	notBuff = new StringBuffer(outputStr);
    	notBuff.append("]}");
    	
    	out.print(notBuff.toString().replaceAll("&", "&amp;"));
    	out.close();
    	return ;
  }
  else if ("check_login_notification".equals(action)){
	  	response.setContentType("text/x-json");
    	response.setCharacterEncoding("UTF-8");     
    	PrintWriter out = response.getWriter();
    	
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
        Object mailingListEmail = DBUtilities.getInstance().getResultObject("GlobalConfig",new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"MailingListEmail",0),"PARAMVALUE");
        	if(mailingListEmail != null){
        		out.println(mailingListEmail);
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
    	  if (mailingListEmail.trim().equals("")){
    		  	DataAccessUtil.getInstance().delete(mailingListCriteria);
	              //Deleting the schedule of LatestVersionCheck.
	              CalendarScheduler.deleteSchedule("LatestVersionCheck");
                  DataAccessUtil.getInstance().delete(latestVersionCriteria);
    		  	out.print("{\"status\":\"unsubscribe\"}");
    		  	return ;
    	  }
          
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
              latestVersionURL = new URL(bnd.getString("sdp.msp.mailingList.latestVersion.url")+"?t="+System.currentTimeMillis());
              URLConnection connection = latestVersionURL.openConnection();
              BufferedReader urlIn = new BufferedReader(new InputStreamReader(connection.getInputStream()));
              latestVersionInWebsite =  Integer.parseInt(urlIn.readLine().trim());
          }
          catch (Exception e) {
              logger.log(Level.SEVERE,"Exception is: {0}",e);
              out.print("{\"status\":\"failure\"}");
              return;
          }
          logger.log(Level.INFO, "latestVersionInWebsite:: "+latestVersionInWebsite);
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
    	  out.print("{\"status\":\"success\"}");
      }
  }
  else if ("get_sites_for_account".equals(action)) {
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
    	if(value!= null && value.equals("<ul><li></li></ul>")) {
			value = "<ul id='reqList'><li>"+XSSEncoder.getInstance().encodeHTML(search)+"</li></ul>";
		}
    	else if(value!=null){
    		value = value.replaceFirst("<ul>", "<ul id='reqList'>");
    	}
    	String secondaryEmail = getMatchingSecondaryEmailId(search, request);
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
        if(!ServiceDeskUtil.isSCPLicense() || !"-1".equals(accountId)) {
             if(!ServiceDeskUtil.isSCPLicense() || !"0".equals(accountId)){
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
        if(search == null || search.equals(""))
        {
            String[] reqName = request.getParameterValues("reqName");
            search = reqName[reqName.length-1];
        }
        response.setContentType("text/xml");
        response.setCharacterEncoding("UTF-8");
        response.setHeader("Content-disposition", "attachment; filename=response.xml");
        PrintWriter out = response.getWriter();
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
        String accountId = (String)request.getParameter("accountId");
        if((accountId == null)||("undefined".equals(accountId)))
            accountId = (String)request.getParameter("persistentAccountId");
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
            TreeMap ldapMap = MSPAssetUtil.getInstance().getDomainsForLDAP(new Long(accountId));
            ArrayList ldapList = new ArrayList(ldapMap.keySet());
            int size = ldapList.size();
            output = new StringBuffer("{\"ldapdomains\": [" );
            for (i = 0; i < size; i++) 
            {
                String domainName = (String)ldapList.get(i);
                output.append("{\"domainname\":\""+XSSEncoder.getInstance().encodeHTML(domainName)+"\"},");
            }
                output = output.deleteCharAt(output .length()-1);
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
        Boolean defSite = MSPDeskUtil.getInstance().chkDefaultSiteforaccount(siteIds);
        if(!defSite){
            status=200;
        }
        sendResponseAsXML(response,status);
    }
      
    else if("check_account_all_sites".equals(action)){
        String []siteIds = request.getParameterValues("checkbox");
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
    	if(ServiceDeskUtil.getInstance().isUserContainsRole("ViewContract")) {
    		String accountId = request.getParameter("accountId");
    		if(accountId == null)
    			accountId = request.getParameter("persistentAccountId");
    		if(!(AccountUtil.getInstance().isTechRestrictedForAccount(Long.valueOf(accountId),ServiceDeskUtil.getInstance().getUserId()))) {
    	        String contractIDStr = request.getParameter("contractID");
    	        Long contractID;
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
        output = output.deleteCharAt(output .length()-1);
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
            detailsJson.put("ERRORMSG", "sdp.api.operation.failure.permission");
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
        if(!"post".equalsIgnoreCase(request.getMethod()) || !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")){
            printUnauthorizedHTTPAccess(request, response);
            return;
        }
        try {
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
            if("true".equals(isEnabled)) {
                is_ga_enabled = true;
            }
            
           	SelectQueryImpl sqii=new SelectQueryImpl(new Table("GoogleAnalytics"));  
          	sqii.addSelectColumn(Column.getColumn("GoogleAnalytics", "*"));
            DataObject dObject1 = ResourcesUtil.getInstance().get(sqii);
            Row row = dObject1.getRow("GoogleAnalytics");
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
            ArrayList<String> domainsToDelete = (ArrayList<String>)excludedDomainInDB.clone();
            DataObject dob = ResourcesUtil.getInstance().constructDataObject();
            Row domainRow = null;
            for(int i = (excludedDomainsArr.length - 1); i >= 0; i--) {
                String domainToExclude = excludedDomainsArr[i].trim();
                Criteria domainCrit = new Criteria(Column.getColumn("RequesterAssociationExcludedDomains", "DOMAINNAME"), domainToExclude, 0);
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
    }
}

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

}
