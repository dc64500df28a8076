package com.adventnet.mspdesk.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.servlet.AJaxServlet;
import com.adventnet.servicedesk.setup.action.MSPNotificationConfigurationAction;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.manageengine.servicedesk.security.XSSEncoder;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAjaxServlet extends AJaxServlet
{
	private static Logger logger = Logger.getLogger(MSPAjaxServlet.class.getName());
	
	/**
	 * Function to get AccountRequesters
	 * 
	 * @throws Exception
	 */
	private void getAccountRequesters(HttpServletRequest request, HttpServletResponse response) throws Exception {
		String accountId = null;
		if(request.getParameter("persistentAccountId") != null)
				accountId = request.getParameter("persistentAccountId");
		
		if(accountId == null)
				accountId = request.getAttribute("persistentAccountId")+"";
		
		if(accountId == null || "null".equals(accountId))
			accountId = "0";

		if("true".equals(request.getParameter("setInSession")))
			request.getSession().setAttribute("persistentAccountId", accountId);

		request.getSession().setAttribute("WF_ACCOUNTID", accountId);
		
		Long lAccountId = new Long(accountId);

		//FIND ACCOUNT BASED ON SITE ID. IF NOT AVAILABLE, GET ACCOUNT ID
		if(!"0".equals(accountId))
		{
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
		
		if("true".equals(request.getParameter("showMSPRequesters")))
		{
			sites.addAll(AccountUtil.getInstance().getSitesForAccount(ServiceDeskUtil.getInstance().getAvailableOrganization()).keySet());
		}
		
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addJoin(new Join("AaaUser","UserDepartment", new String[]{"USER_ID"}, new String[]{"USERID"}, 2));
		query.addJoin(new Join("UserDepartment","DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, 2));
		
		Criteria cri = new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"), sites.toArray(), 8);
		Criteria tmp = new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), null, 0);
		tmp = tmp.or(new Criteria(Column.getColumn("DepartmentDefinition", "ISDELETED"), false, 0));
		cri = cri.and(tmp);
		
		if("true".equals(request.getParameter("emailMandatory")))
		{
			query.addJoin(new Join("AaaUser","AaaUserContactInfo", new String[]{"USER_ID"}, new String[]{"USER_ID"}, 2));
			query.addJoin(new Join("AaaUserContactInfo","AaaContactInfo", new String[]{"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"}, 2));
			cri = cri.and(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), "", 1));
		}
		if("true".equals(request.getParameter("activeOnly")))
		{
			query.addJoin(new Join("AaaUser","SDUser", new String[]{"USER_ID"}, new String[]{"USERID"}, 2));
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
		sq.addJoin(new Join("RequesterEMailIDs","SDUser", new String[]{"USERID"}, new String[]{"USERID"}, 2));
		sq.addJoin(new Join("RequesterEMailIDs","UserDepartment", new String[]{"USERID"}, new String[]{"USERID"}, 2));
		sq.addJoin(new Join("UserDepartment","DepartmentDefinition", new String[]{"DEPTID"}, new String[]{"DEPTID"}, 2));
		sq.addJoin(new Join("DepartmentDefinition","AccountSiteMapping", new String[]{"SITEID"}, new String[]{"SITEID"}, 2));
		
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

				row = (Row) iter.next();
				String val = (String)row.get("EMAILID");
				if(!mailIDMap.containsValue(val))
					mailIDMap.put(val, val);
			}
		}

		eMailID = super.getAsString(mailIDMap);
		
		if(eMailID != null)
		{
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
				jsonObject.put("notificationcontentid", (Object)notificationRow.get("NOTIFICATIONCONTENTID"));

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
						
			userDetails = userDetails.substring(0, userDetails.lastIndexOf("</li>"));
			userDetails = userDetails + "<span class=\"informal\">"+accountName+"</span></li>";
		}
		
		return userDetails;
	}
	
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
		
		if(!"".equals(accId)){
			
			String availableGrps = request.getParameter("availableGrps");
			
			if(availableGrps != null && !"".equals(availableGrps)){
				String[] availGrparr = availableGrps.split(",");
				
				Criteria crit = new Criteria(Column.getColumn(tableName, queueNameColumn), availGrparr , 9);
				
				cri = (cri == null ? crit : cri.and(crit));
			}
			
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
		
		if("Requester".equals(ServiceDeskUtil.getInstance().getUserType()))
			accId = AccountUtil.getInstance().getRequesterAccount(loggedUserID);
		else
			accId = new Long(req.getParameter("persistentAccountId"));
		Map sitesForAccount = AccountUtil.getInstance().getSitesForAccount(accId,loggedUserID);
		Set sites = sitesForAccount.keySet();
		Criteria crit = new Criteria(Column.getColumn(tableName,columnName), sites.toArray(),8);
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
	
	private void setMSPAjaxThreadLocal(HttpServletRequest request)
	{
		MSPCustomThreadLocal.set("HttpServletRequest", request);
	}
}
