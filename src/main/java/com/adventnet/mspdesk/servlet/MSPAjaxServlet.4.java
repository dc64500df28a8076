package com.adventnet.mspdesk.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.servlet.AJaxServlet;
import com.adventnet.servicedesk.software.util.SoftwareUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAjaxServlet extends AJaxServlet {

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
                    sql.addJoin(new Join("AaaUser","RequesterAccountMapping",new String[]{"USER_ID"},new String[]{"USERID"},1));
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
        sq.addJoin(new Join("AaaUser","UserDepartment",new String[]{"USER_ID"},new String[]{"USERID"},2));
        sq.addJoin(new Join("UserDepartment","DepartmentDefinition",new String[]{"DEPTID"},new String[]{"DEPTID"},2));
        sq.addJoin(new Join("DepartmentDefinition","AccountSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},2));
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
                if("0".equals(accountId)){
                    accList.addAll(AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId()));
                }
                else {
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
		Map<Long,String> accountTechniciansMap = MSPFactory.getAccountUtil().getAccountTechs(new Long[] {getAccountId(request)},  ServiceDeskUtil.getInstance().getUserId());
		setTechListAsResponse(response, accountTechniciansMap);
	}
	
	
	private void getChangeManagers(HttpServletRequest request, HttpServletResponse response) throws Exception{
		Map techsMap = null;
		
		String strSiteId = request.getParameter("siteID");
                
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
	
	private Long getAccountId(HttpServletRequest request) throws Exception{
		
		String accountId = null;
		if(request.getParameter("persistentAccountId") != null) {
			accountId = request.getParameter("persistentAccountId");
		}
		if(accountId==null) {
			accountId = request.getSession().getAttribute("persistentAccountId")+"";
		}
		if(accountId==null) {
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
		Long deptId = request.getParameter("department") == null?null:new Long(request.getParameter("department"));
		Long licenseID = new Long(request.getParameter("licenseID"));
		if (request.getParameter("site")!= null) {
			siteId = new Long(request.getParameter("site"));
			siteIds = new Long[]{siteId};
		}
		if(siteId == null || siteId <= 0) {
			Object[] oSiteIds = AccountUtil.getInstance().getSitesForAccount(new Long(request.getParameter("persistentAccountId"))).keySet().toArray();
			siteIds = new Long[oSiteIds.length];
			System.arraycopy(oSiteIds, 0, siteIds, 0, siteIds.length);
		}
		if(request.getParameter("swId") != null)
		{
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


    private void getTechsAndRequesters(HttpServletRequest request, HttpServletResponse response)throws Exception{

        Long accountId=new Long(request.getParameter("persistentAccountId"));
        Long[] sites=null;
        if ("true".equals(request.getParameter("setInSession"))){
            request.getSession().setAttribute("persistentAccountId",accountId.toString());
        }
        String strSiteId = request.getParameter("siteId");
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
        query.addJoin(new Join("AaaUser","UserDepartment",new String[]{"USER_ID"},new String[]{"USERID"},2));
        query.addJoin(new Join("UserDepartment","DepartmentDefinition",new String[]{"DEPTID"},new String[]{"DEPTID"},2));
        Criteria siteCriteria = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), sites, 8);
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
                usersMap.put(name, userId);
          }
        }
        Iterator techIter = techsMap.keySet().iterator();
        Long techId = null;
        String techName = null;
				
        while(techIter.hasNext())
        {
		techId = (Long)techIter.next();
                techName = (String)techsMap.get(techId);
		usersMap.put(techName, techId);
        }
        JSONObject usersObj = new JSONObject(usersMap);
        response.setContentType("text/x-json");
	response.setCharacterEncoding("UTF-8");
	PrintWriter out = response.getWriter();
	usersObj.write(out);
	out.close();
        
   }


}
