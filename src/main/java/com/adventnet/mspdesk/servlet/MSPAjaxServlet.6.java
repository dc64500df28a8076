package com.adventnet.mspdesk.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.servlet.AJaxServlet;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.manageengine.servicedesk.security.XSSEncoder;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAjaxServlet extends AJaxServlet {

    private static Logger logger = Logger.getLogger(MSPAjaxServlet.class.getName());

    protected SelectQuery getReportingTOSQL(String str, boolean isFortech) throws Exception
        {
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
            Join j = new Join("AaaUser","SDUser",joinCol1,joinCol2,2);
            sq.addJoin(j);
            String[] joinCol21={"USER_ID"};
            String[] joinCol22={"USER_ID"};
            Join j2 = new Join("AaaUser","AaaUserContactInfo",joinCol21,joinCol22,1);
            sq.addJoin(j2);
            String[] joinCol31={"CONTACTINFO_ID"};
            String[] joinCol32={"CONTACTINFO_ID"};
            Join j3 = new Join("AaaUserContactInfo","AaaContactInfo",joinCol31,joinCol32,1);
            sq.addJoin(j3);
            String[] joinCol41={"USERID"};
            String[] joinCol42={"USERID"};
            Join j4 = new Join("SDUser","UserDepartment",joinCol41,joinCol42,1);
            sq.addJoin(j4);
            String[] joinCol51={"DEPTID"};
            String[] joinCol52={"DEPTID"};
            Join j5 = new Join("UserDepartment","DepartmentDefinition",joinCol51,joinCol52,1);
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
            SelectQueryImpl sql = new SelectQueryImpl(new Table("LDAPAdapter"));
            sql.addSelectColumn(new Column("LDAPAdapter", "LDAP_ID"));
            sql.addSelectColumn(new Column("LDAPAdapter", "DOMAINNAME"));
            // The mapping join is added only for a real account, because only then does the
            // criteria filter on LDAPAccountMapping.ACCOUNTID.
            if(accId!=0)
            {
                Join ldapAccJoin = new Join("LDAPAdapter", "LDAPAccountMapping", new String[]{"LDAP_ID"}, new String[]{"LDAPID"}, 2);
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
                            Join nameJoin = new Join("AaaLogin", "SDUser", new String[] {"USER_ID"}, new String[] {"USERID"}, 2);
                            sql.addJoin(nameJoin);
                            Criteria nameCri = new Criteria(new Column("AaaLogin", "NAME"), name ,2  , false);
                            Criteria domainCri = null;
                            if(adAuthEnabled)
                            {
                                Join adJoin = new Join("SDUser", "DomainInfo", new String[] {"DOMAIN_ID"}, new String[] {"DOMAINID"}, 2);
                                sql.addJoin(adJoin);
                                // Both mapping tables are outer-joined so domains without an
                                // account mapping stay in the result; they are needed only when
                                // the criteria filters by account.
                                if(accId!=0 || showDomain)
                                {
                                    Join domainAccJoin = new Join("DomainInfo", "DomainAccountMapping", new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, 1);
                                    sql.addJoin(domainAccJoin);
                                    Join sharedDomainAccJoin = new Join("DomainInfo", "SharedDomainAccMapping", new String[]{"DOMAINID"}, new String[]{"DOMAINID"}, 1);
                                    sql.addJoin(sharedDomainAccJoin);
                                }
                                domainCri = MSPDeskUtil.getInstance().getAdLoginDomainsCriteria(accId, showDomain);
                            }
                            else
                            {
                                Join ldapJoin = new Join("SDUser", "LDAPAdapter", new String[] {"LDAP_ID"}, new String[] {"LDAP_ID"}, 2);
                                sql.addJoin(ldapJoin);
                                //Including join for account ID
                                if(accId!=0){
                                    Join ldapAccJoin = new Join("LDAPAdapter", "LDAPAccountMapping", new String[]{"LDAP_ID"}, new String[]{"LDAPID"}, 2);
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
			strDomainList = getLoginDomainsString(it, false);
                        
		}
		catch (Exception e)
		{
			// Any failure makes the method return null instead of a partial list.
			e.printStackTrace();
		}
		return strDomainList;
	}
        
        private Criteria getLdapLoginDomainsCriteria(Long accId){
            return getLdapLoginDomainsCriteria(accId, false);
        }
        
        private Criteria getLdapLoginDomainsCriteria(Long accId, boolean showDomain)
        {
            // Only LDAP adapters whose ISIMPORTED is "true" ever count as login domains.
            Criteria domainCri = new Criteria(new Column("LDAPAdapter", "ISIMPORTED"), "true", 0);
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
            // Keyed by technician name for alphabetical output, so two technicians with the same
            // name keep only the last id put.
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
                    usersMap.put(techName, techId);
                }
            }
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
