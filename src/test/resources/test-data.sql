-- The tests' own data, loaded once after the schema and base data. Each part keeps to its id range.

-- == base class and user search (ids 100-999) ==
-- Base Acme (100: sites 110 North, 111 South), Base Other (101: site 112). base_tech: technician of site 110
-- (department on the provider's site); Qtech Two: technician with a department on site 111.
INSERT INTO AccountDefinition (ACCOUNTID, ACCOUNTNAME) VALUES (100, 'Base Acme'), (101, 'Base Other');
INSERT INTO PortalAccountMapping (PORTALID, ACCOUNTID) VALUES (1, 100), (1, 101);
INSERT INTO SiteDefinition (SITEID, SITENAME) VALUES (110, 'Base North'), (111, 'Base South'), (112, 'Base Far');
INSERT INTO AccountSiteMapping (ACCOUNTID, SITEID, ISDEFAULT) VALUES (100, 110, TRUE), (100, 111, FALSE), (101, 112, TRUE);
INSERT INTO SiteConfigReference (SITEID, CONFIGID, REFERSITEID) VALUES (111, 1, 110), (111, 5, NULL);
INSERT INTO DepartmentDefinition (DEPTID, DEPTNAME, SITEID) VALUES (120, 'Qdept North', 110), (121, 'Qdept South', 111), (122, 'Qdept Far', 112), (123, 'Qdept Provider', 1);
INSERT INTO DepartmentDefinition (DEPTID, DEPTNAME, SITEID, ISDELETED) VALUES (124, 'Qdept Gone', 110, TRUE);
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (130, 'Qtech'), (131, 'Qreq North'), (132, 'Qreq South'), (133, 'Qreq Far'), (134, 'Qtech Two');
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (130, 130, 'base_tech'), (131, 131, 'base_req');
INSERT INTO SDUser (USERID, STATUS) VALUES (130, 'ACTIVE'), (131, 'ACTIVE'), (132, 'ACTIVE'), (133, 'ACTIVE'), (134, 'ACTIVE');
INSERT INTO PortalUsers (ID, USERID) VALUES (130, 130), (131, 131), (132, 132), (133, 133), (134, 134);
INSERT INTO PortalTechnicians (ID) VALUES (130), (134);
INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (130, 110), (134, 111);
INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) VALUES (131, 100), (132, 100), (133, 101);
INSERT INTO UserDepartment (USERID, DEPTID) VALUES (130, 123), (131, 120), (132, 121), (133, 122), (134, 121);
INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES (131, 'qreq.north@base.test'), (132, 'qreq.south@base.test');
INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (131, 131), (132, 132);

-- == accounts, people, login domains (ids 1000-1999) ==
-- Acme (1001: sites 1011 default, 1012), Globex (1002: site 1021), Initech (1003, portal 2 only: site 1013).
INSERT INTO AccountDefinition (ACCOUNTID, ACCOUNTNAME, LOGINURL) VALUES (1001, 'Acme Corp', NULL), (1002, 'Globex Inc', 'globex'), (1003, 'Initech Other', NULL);
INSERT INTO PortalAccountMapping (PORTALID, ACCOUNTID) VALUES (1, 1001), (1, 1002), (2, 1003);
INSERT INTO SiteDefinition (SITEID, SITENAME) VALUES (1011, 'Acme HQ'), (1012, 'Acme Branch'), (1021, 'Globex Main'), (1013, 'Initech Site');
INSERT INTO AccountSiteMapping (ACCOUNTID, SITEID, ISDEFAULT) VALUES (1001, 1011, TRUE), (1001, 1012, FALSE), (1002, 1021, TRUE), (1003, 1013, TRUE);
INSERT INTO DepartmentDefinition (DEPTID, DEPTNAME, SITEID) VALUES (1031, 'Acme IT', 1011), (1032, 'Globex Ops', 1021);
-- acc_tech: technician of Acme HQ; acc_req (also an LDAP user of ACMELDAP), acc_mgr (account manager), acc_req2: Acme
-- requesters; acc_greq: Globex requester.
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (1101, 'Acc Tech'), (1102, 'Acc Req'), (1103, 'Acc Mgr'), (1104, 'Acc GReq'), (1105, 'Acc Req2');
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (1101, 1101, 'acc_tech', 'ACMEDOM'), (1102, 1102, 'acc_req', 'ACMEDOM'), (1103, 1103, 'acc_mgr', '-'), (1104, 1104, 'acc_greq', 'GLOBEXDOM');
INSERT INTO SDUser (USERID, STATUS, ISBLOCKED, DOMAIN_ID, LDAP_ID) VALUES (1101, 'ACTIVE', FALSE, NULL, NULL), (1102, 'ACTIVE', TRUE, 1061, 1081), (1103, 'ACTIVE', FALSE, NULL, NULL), (1104, 'ACTIVE', FALSE, NULL, NULL), (1105, 'ACTIVE', FALSE, NULL, NULL);
INSERT INTO PortalUsers (ID, USERID) VALUES (1101, 1101), (1102, 1102), (1103, 1103), (1104, 1104), (1105, 1105);
INSERT INTO PortalTechnicians (ID) VALUES (1101);
INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (1101, 1011);
INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) VALUES (1102, 1001), (1103, 1001), (1104, 1002), (1105, 1001);
INSERT INTO UserDepartment (USERID, DEPTID) VALUES (1102, 1031), (1103, 1031), (1104, 1032), (1105, 1031);
INSERT INTO AaaAuthorizedRole (USER_ID, ROLE_ID) VALUES (1103, 3);
INSERT INTO AccountPointOfContact (ACCOUNTID, USERID) VALUES (1002, 1104);
INSERT INTO QueueDefinition (QUEUEID, QUEUENAME, SITEID) VALUES (1041, 'Acme Desk', 1011), (1042, 'Globex Desk', 1021);
INSERT INTO UserGroup (USERGROUPID, USERGROUPNAME, ACCOUNTID) VALUES (1045, 'Acme VIPs', 1001), (1046, 'Globex Staff', 1002);
INSERT INTO AccountGroup (ACCOUNTGROUPID, ACCOUNTGROUPNAME, ISALLACCOUNTS) VALUES (1051, 'AG Acme', FALSE), (1052, 'AG All', TRUE);
INSERT INTO AccountGroupMapping (ACCOUNTGROUPID, ACCOUNTID) VALUES (1051, 1001);
INSERT INTO AccountCI (ACCOUNTID, CIID) VALUES (1001, 1091), (1002, 1092);
INSERT INTO AccountDomain (ACCOUNTID, DOMAINNAME) VALUES (1001, 'acme.com'), (1002, 'globex.com');
-- Login domains: AD domain ACMEDOM of Acme with an OU of each account, LDAP domain ACMELDAP of Acme.
INSERT INTO DomainInfo (DOMAINID, DOMAINNAME) VALUES (1061, 'ACMEDOM');
INSERT INTO DomainAccountMapping (DOMAINID, ACCOUNTID) VALUES (1061, 1001);
INSERT INTO DomainOU (OUID, DOMAINID, OUNAME, ACCOUNTID) VALUES (1071, 1061, 'OU Sales', 1001), (1072, 1061, 'OU Shared', 1002);
INSERT INTO LDAPAdapter (LDAP_ID, DOMAINNAME, ISIMPORTED) VALUES (1081, 'ACMELDAP', TRUE);
INSERT INTO LDAPAccountMapping (LDAPID, ACCOUNTID) VALUES (1081, 1001);


-- == sites, departments, users, technicians, groups (ids 2000-2999) ==
-- Accounts A (2001: sites 2011 default, 2012) and B (2002: 2021 default, 2022); 2012 takes its BR settings (5) from 2011.
INSERT INTO AccountDefinition (ACCOUNTID, ACCOUNTNAME) VALUES (2001, 'Site Acct A'), (2002, 'Site Acct B');
INSERT INTO PortalAccountMapping (PORTALID, ACCOUNTID) VALUES (1, 2001), (1, 2002);
INSERT INTO SiteDefinition (SITEID, SITENAME) VALUES (2011, 'SA North'), (2012, 'SA South'), (2021, 'SB East'), (2022, 'SB West');
INSERT INTO AccountSiteMapping (ACCOUNTID, SITEID, ISDEFAULT) VALUES (2001, 2011, TRUE), (2001, 2012, FALSE), (2002, 2021, TRUE), (2002, 2022, FALSE);
INSERT INTO SiteConfigReference (SITEID, CONFIGID, REFERSITEID) VALUES (2012, 5, 2011);
INSERT INTO DepartmentDefinition (DEPTID, DEPTNAME, SITEID, ISDELETED) VALUES (2031, 'Dept North', 2011, FALSE), (2032, 'Dept South', 2012, FALSE), (2033, 'Dept East', 2021, FALSE), (2034, 'Dept Gone', 2011, TRUE);
-- Technicians: Sam (site_tech; 2011, 2021; change manager), Tia (2011, 2012; SDAdmin, EditSolutions), Ina (2011, inactive),
-- a second Sam Tech (2104; 2021). Requesters: Rita (site_req) and Rob of A, Bea and a second Bea Req (2115) of B.
-- Gil: a user only of the deleted Dept Gone.
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (2101, 'Sam Tech'), (2102, 'Tia Tech'), (2103, 'Ina Tech'), (2111, 'Rita Req'), (2112, 'Rob Req'), (2113, 'Bea Req'), (2114, 'Gil Gone'), (2104, 'Sam Tech'), (2115, 'Bea Req');
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (2101, 2101, 'site_tech'), (2111, 2111, 'site_req');
INSERT INTO SDUser (USERID, STATUS) VALUES (2101, 'ACTIVE'), (2102, 'ACTIVE'), (2103, 'INACTIVE'), (2111, 'ACTIVE'), (2112, 'ACTIVE'), (2113, 'ACTIVE'), (2104, 'ACTIVE'), (2115, 'ACTIVE');
INSERT INTO PortalUsers (ID, USERID) VALUES (2101, 2101), (2102, 2102), (2103, 2103), (2111, 2111), (2112, 2112), (2113, 2113), (2104, 2104), (2115, 2115);
INSERT INTO PortalTechnicians (ID) VALUES (2101), (2102), (2103), (2104);
INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (2101, 2011), (2101, 2021), (2102, 2011), (2102, 2012), (2103, 2011), (2104, 2021);
INSERT INTO AaaAuthorizedRole (USER_ID, ROLE_ID) VALUES (2101, 8), (2102, 1), (2102, 9);
INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) VALUES (2111, 2001), (2112, 2001), (2113, 2002), (2115, 2002);
INSERT INTO UserDepartment (USERID, DEPTID) VALUES (2111, 2031), (2112, 2032), (2113, 2033), (2114, 2034), (2115, 2033);
INSERT INTO UserGroup (USERGROUPID, USERGROUPNAME, ACCOUNTID) VALUES (2041, 'UG Alpha', 2001), (2042, 'UG Beta', 2002);
INSERT INTO AccountGroup (ACCOUNTGROUPID, ACCOUNTGROUPNAME) VALUES (2051, 'AG Sites');
INSERT INTO AccountGroupMapping (ACCOUNTGROUPID, ACCOUNTID) VALUES (2051, 2001), (2051, 2002);
INSERT INTO QueueDefinition (QUEUEID, QUEUENAME, SITEID) VALUES (2061, 'Q North', 2011), (2062, 'Q East', 2021);
INSERT INTO CategoryDefinition (CATEGORYID, CATEGORYNAME) VALUES (2071, 'Cat A Only'), (2072, 'Cat B Only'), (2073, 'Cat Global');
INSERT INTO CategoryAccountMapping (CATEGORYID, ACCOUNTID) VALUES (2071, 2001), (2072, 2002);
INSERT INTO SubCategoryDefinition (SUBCATEGORYID, CATEGORYID, NAME) VALUES (2074, 2071, 'Sub A');
INSERT INTO ItemDefinition (ITEMID, SUBCATEGORYID, NAME) VALUES (2075, 2074, 'Item A1');
INSERT INTO RequestTemplate (TEMPLATEID, TEMPLATENAME) VALUES (2081, 'Tpl Site A');
INSERT INTO ReqtempAccountMapping (TEMPLATEID, ACCOUNTID) VALUES (2081, 2001);

-- == notifications, logging, settings (ids 3000-3999) ==
-- Accounts N3 One (3001), N3 Two (3002); notify_req: requester of 3002 with request 3201.
INSERT INTO AccountDefinition (ACCOUNTID, ACCOUNTNAME) VALUES (3001, 'N3 One'), (3002, 'N3 Two');
INSERT INTO PortalAccountMapping (PORTALID, ACCOUNTID) VALUES (1, 3001), (1, 3002);
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (3101, 'N3 Req');
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (3101, 3101, 'notify_req');
INSERT INTO SDUser (USERID) VALUES (3101);
INSERT INTO PortalUsers (ID, USERID) VALUES (3101, 3101);
INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) VALUES (3101, 3002);
INSERT INTO WorkOrder (WORKORDERID, TITLE, REQUESTERID, ACCOUNTID) VALUES (3201, 'N3 request', 3101, 3002);
-- Test notification types: global rows 3010-3013, rows of account 3002 3020-3023.
INSERT INTO NotificationContent (NOTIFICATIONCONTENTID, NOTIFICATIONTYPE, NOTIFICATIONNAME, SUBJECT) VALUES
  (3010, 'N3_Assign', 'N3 assign', 'g'), (3011, 'N3_Bulk', 'N3 bulk', 'g'), (3012, 'N3_View', 'N3 view', 'g'),
  (3013, 'N3_Fixed', 'N3 fixed', 'Global fixed'), (3020, 'N3_Assign', 'N3 assign', 'a'), (3021, 'N3_Bulk', 'N3 bulk', 'a'),
  (3022, 'N3_Fixed', 'N3 fixed', 'Two fixed'), (3023, 'RequesterLogin_E-Mail', NULL, 'Two login');
INSERT INTO NotifyRulesAccountMapping (NOTIFICATIONID, ACCOUNTID) VALUES (3020, 3002), (3021, 3002), (3022, 3002), (3023, 3002);
INSERT INTO RequesterAssociationExcludedDomains (EXCLUDEDDOMAINID, DOMAINNAME) VALUES (3030, 'old.n3.test'), (3031, 'keep.n3.test');

-- == billing and contracts (ids 4000-4999) ==
-- Bill Co (4000, site 4001: Mon-Fri 09:00-18:00, holiday 2024-01-08), request 4010. Plans Gold 4020, Silver 4021,
-- Old 4022 (inactive); top-ups 4030 (Gold, Silver), 4031 (none); contracts 4040 Gold, 4041 Silver.
INSERT INTO AccountDefinition (ACCOUNTID, ACCOUNTNAME) VALUES (4000, 'Bill Co');
INSERT INTO PortalAccountMapping (PORTALID, ACCOUNTID) VALUES (1, 4000);
INSERT INTO SiteDefinition (SITEID, SITENAME) VALUES (4001, 'Bill Site');
INSERT INTO AccountSiteMapping (ACCOUNTID, SITEID, ISDEFAULT) VALUES (4000, 4001, TRUE);
INSERT INTO WorkOrder (WORKORDERID, TITLE, ACCOUNTID, SITEID) VALUES (4010, 'Bill request', 4000, 4001);
INSERT INTO OperationalHours (SITEID, DAYOFWEEK, BEGINTIME, ENDTIME) VALUES (4001, 2, 540, 1080), (4001, 3, 540, 1080), (4001, 4, 540, 1080), (4001, 5, 540, 1080), (4001, 6, 540, 1080);
INSERT INTO Holiday (HOLIDAYID, SITEID, HOLIDAYDATE) VALUES (4002, 4001, '2024-01-08');
INSERT INTO TaxType (TAXTYPEID, TAXNAME, TAXRATE) VALUES (4005, 'Bill VAT', 10);
INSERT INTO ServicePlan (SERVICEPLANID, PLANNAME, TIMEPERIOD, ISACTIVE) VALUES (4020, 'Bill Gold', 'Monthly', TRUE), (4021, 'Bill Silver', 'Yearly', TRUE), (4022, 'Bill Old', 'Monthly', FALSE);
INSERT INTO TopUpPlan (TOPUPPLANID, TOPUPNAME, HOURS, AMOUNT) VALUES (4030, 'Bill Ten Hours', 10, 500), (4031, 'Bill Extra', 5, 100);
INSERT INTO TopUpPlanMapping (TOPUPPLANID, SERVICEPLANID) VALUES (4030, 4020), (4030, 4021);
INSERT INTO Contract (CONTRACTID, CONTRACTNAME, ACCOUNTID, SERVICEPLANID, BALANCEHOURS, BALANCEAMOUNT) VALUES (4040, 'Bill Main', 4000, 4020, 20, 1000), (4041, 'Bill Second', 4000, 4021, 0, 0);
INSERT INTO BillRule (BILLRULEID, RULENAME, SERVICEPLANID, RULEORDER, TECHNICIANID, WORKLOGTYPEID, RATE) VALUES (4050, 'Bill Any', 4020, 3, NULL, NULL, 50), (4051, 'Bill Admin', 4020, 1, 1, NULL, 80), (4052, 'Bill Type', 4020, 2, NULL, 7, 70);
INSERT INTO Currency (CURRENCYID, CURRENCYNAME, SYMBOL) VALUES (4060, 'Swiss franc', 'CHF');
INSERT INTO Vendor (VENDORID, VENDORNAME, CURRENCYID) VALUES (4061, 'Bill Vendor', 4060);

-- == requests, templates, catalog, surveys, knowledge, purchase (ids 5000-5999) ==
-- Req Alpha (5001: sites 5011 default, 5012), Req Beta (5002: site 5021). rq_tech: technician of both Alpha
-- sites (EditSolutions); rq_alice: Alpha requester (SDApprover); rq_bob: Beta requester.
INSERT INTO AccountDefinition (ACCOUNTID, ACCOUNTNAME) VALUES (5001, 'Req Alpha'), (5002, 'Req Beta');
INSERT INTO PortalAccountMapping (PORTALID, ACCOUNTID) VALUES (1, 5001), (1, 5002);
INSERT INTO SiteDefinition (SITEID, SITENAME) VALUES (5011, 'Alpha HQ'), (5012, 'Alpha Branch'), (5021, 'Beta Main');
INSERT INTO AccountSiteMapping (ACCOUNTID, SITEID, ISDEFAULT) VALUES (5001, 5011, TRUE), (5001, 5012, FALSE), (5002, 5021, TRUE);
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (5101, 'Rq Tech'), (5102, 'Rq Alice'), (5103, 'Rq Bob');
INSERT INTO AaaLogin (LOGIN_ID, USER_ID, NAME) VALUES (5101, 5101, 'rq_tech'), (5102, 5102, 'rq_alice'), (5103, 5103, 'rq_bob');
INSERT INTO SDUser (USERID) VALUES (5101), (5102), (5103);
INSERT INTO PortalUsers (ID, USERID) VALUES (5101, 5101), (5102, 5102), (5103, 5103);
INSERT INTO PortalTechnicians (ID) VALUES (5101);
INSERT INTO UserSiteMapping (USERID, SITEID) VALUES (5101, 5011), (5101, 5012);
INSERT INTO RequesterAccountMapping (USERID, ACCOUNTID) VALUES (5102, 5001), (5103, 5002);
INSERT INTO AaaAuthorizedRole (USER_ID, ROLE_ID) VALUES (5101, 9), (5102, 7);
INSERT INTO AaaContactInfo (CONTACTINFO_ID, EMAILID) VALUES (5102, 'alice@alpha.test');
INSERT INTO AaaUserContactInfo (USER_ID, CONTACTINFO_ID) VALUES (5102, 5102);
INSERT INTO QueueDefinition (QUEUEID, QUEUENAME, SITEID) VALUES (5031, 'RQ Alpha Desk', 5011), (5032, 'RQ Beta Desk', 5021);
INSERT INTO AccountGroup (ACCOUNTGROUPID, ACCOUNTGROUPNAME) VALUES (5051, 'RQ AG Beta');
INSERT INTO AccountGroupMapping (ACCOUNTGROUPID, ACCOUNTID) VALUES (5051, 5002);
INSERT INTO WorkOrder (WORKORDERID, TITLE, DESCRIPTION, REQUESTERID, ACCOUNTID, SITEID) VALUES (5201, 'Printer jam', 'Tray 2', 5102, 5001, 5011),
  (5202, 'No mail', NULL, 5103, 5002, 5021), (5203, 'Toner', NULL, 5102, 5001, 5012);
-- Templates: 5301 Alpha service, 5302 service of all accounts (default workflow), 5304 Beta through its
-- account group, 5305 incident template remapped by add_template_to_accounts.
INSERT INTO RequestTemplate (TEMPLATEID, TEMPLATENAME, ISSERVICETEMPLATE, ISDEFAULTWORKFLOW, SITEID) VALUES (5301, 'Alpha Service', TRUE, FALSE, NULL),
  (5302, 'Any Service', TRUE, TRUE, NULL), (5304, 'Beta Incident', FALSE, FALSE, NULL), (5305, 'Moved Incident', FALSE, FALSE, 5011);
INSERT INTO ReqtempAccountMapping (TEMPLATEID, ACCOUNTID) VALUES (5301, 5001);
INSERT INTO ReqtempAccountGroupMapping (TEMPLATEID, ACCOUNTGROUPID) VALUES (5304, 5051), (5305, 5051);
INSERT INTO TemplateField (FIELDID, TEMPLATEID, MODULE, FIELDKEY, FIELDLABEL) VALUES (5401, 5301, 'SERVICE', 'SITEID', 'Site'), (5402, 5301, 'SERVICE', 'QUEUEID', 'Group');
INSERT INTO TemplateRule (RULEID, TEMPLATEID, MODULE, RULENAME, USERTYPE, ACCOUNTID, RULEDATA) VALUES (5501, 5301, 'SERVICE', 'RQ Any Rule', NULL, NULL, '{"hide":["QUEUEID"]}'),
  (5502, 5301, 'SERVICE', 'RQ Alpha Rule', NULL, 5001, NULL), (5503, 5301, 'SERVICE', 'RQ Beta Rule', NULL, 5002, NULL), (5504, 5301, 'SERVICE', 'RQ Tech Rule', 'Technician', NULL, NULL);
INSERT INTO ServiceDeliveryTime (TEMPLATEID, SITEID, DAYS, HOURS, MINUTES) VALUES (5302, NULL, 1, 2, 30), (5302, 5011, 0, 4, 0);
INSERT INTO ServiceCategory (CATEGORYID, NAME) VALUES (5601, 'RQ Alpha Hardware'), (5602, 'RQ Common Software'), (5603, 'RQ Beta Cloud');
INSERT INTO ServiceCategoryAccountMapping (CATEGORYID, ACCOUNTID) VALUES (5601, 5001), (5603, 5002);
INSERT INTO ServiceApprover (SERVICEID, STAGE, ACCOUNTID, APPROVERID) VALUES (5301, 1, 5001, 5102), (5301, 1, 5002, 5103), (5302, 1, NULL, 5101);
INSERT INTO JobSheet (JOBSHEETID, JOBSHEET_NAME, ISENABLED, CONTENT) VALUES (5701, 'RQ Sheet', TRUE, '<p>Job ${WORKORDERID}: ${TITLE} (${DESCRIPTION})</p>'), (5702, 'RQ Hidden Sheet', FALSE, NULL);
INSERT INTO TopicGroup (TOPICID, TOPICNAME, ACCOUNTID) VALUES (5901, 'RQ Alpha Topic', 5001), (5902, 'RQ Common Topic', NULL), (5903, 'RQ Beta Topic', 5002);
INSERT INTO Vendor (VENDORID, VENDORNAME) VALUES (5951, 'RQ Vendor A'), (5952, 'RQ Vendor B');
INSERT INTO PurchaseRequest (PURCHASEREQUESTID, ACCOUNTID, VENDORID) VALUES (5961, 5001, 5951), (5962, 5002, 5952);
INSERT INTO PurchaseRequestItem (ITEMID, PURCHASEREQUESTID, ITEMNAME) VALUES (5971, 5961, 'RQ Laptop'), (5972, 5962, 'RQ Phone');
INSERT INTO ProjectTemplateAccountMapping (TEMPLATEID, ACCOUNTID) VALUES (5981, 5001);
INSERT INTO TemplateAccountMapping (MODULE, TEMPLATEID, ACCOUNTID) VALUES ('Problem', 5982, 5002);
INSERT INTO AnnouncementAccountMapping (ANNOUNCEMENTID, ACCOUNTID) VALUES (5985, 5002);
INSERT INTO ChangeTemplate (TEMPLATEID, TEMPLATENAME) VALUES (5986, 'RQ Alpha Change');
INSERT INTO ChangeTemplateAccountMapping (TEMPLATEID, ACCOUNTID) VALUES (5986, 5001);
INSERT INTO CategoryDefinition (CATEGORYID, CATEGORYNAME) VALUES (5991, 'RQ Alpha Cat'), (5992, 'RQ Beta Cat');
INSERT INTO CategoryAccountMapping (CATEGORYID, ACCOUNTID) VALUES (5991, 5001), (5992, 5002);

-- == software, assets (ids 6000-6999) ==
INSERT INTO AccountDefinition (ACCOUNTID, ACCOUNTNAME) VALUES (6000, 'Asset Co');
INSERT INTO PortalAccountMapping (PORTALID, ACCOUNTID) VALUES (1, 6000);
INSERT INTO SiteDefinition (SITEID, SITENAME) VALUES (6000, 'Asset Site');
INSERT INTO AccountSiteMapping (ACCOUNTID, SITEID, ISDEFAULT) VALUES (6000, 6000, TRUE);
INSERT INTO AaaUser (USER_ID, FIRST_NAME) VALUES (6000, 'Ann Asset'), (6001, 'Bob Asset');
INSERT INTO Resources (RESOURCEID, RESOURCENAME, SITEID, USERID) VALUES (6000, 'WS-Alpha', 6000, 6000), (6001, 'WS-Beta', 6000, 6001), (6002, 'Printer-Gamma', 6000, NULL);
INSERT INTO Software (SOFTWAREID, SOFTWARENAME, SERVERTYPEID) VALUES (6000, 'Office', NULL), (6001, 'SQL Server', 6000);
INSERT INTO SoftwareComponent (COMPONENTID, SOFTWAREID) VALUES (6000, 6000);
INSERT INTO SoftwareInstallation (INSTALLATIONID, SOFTWAREID, RESOURCEID) VALUES (6000, 6000, 6000), (6001, 6000, 6001);
INSERT INTO LicenseOption (LICENSEOPTIONID, OPTIONNAME) VALUES (6000, 'Per Seat - User'), (6001, 'Per Seat - Installation');
INSERT INTO SoftwareLicense (LICENSEID, SOFTWAREID, LICENSEOPTIONID) VALUES (6000, 6000, 6000);
INSERT INTO LicenseAllocation (ALLOCATIONID, LICENSEID, RESOURCEID, USERID) VALUES (6000, 6000, 6000, NULL), (6001, 6000, NULL, 6001);
INSERT INTO DCCustomerMapping (ACCOUNTID, DCCUSTOMERID) VALUES (6000, 702);
