-- Base data of the help desk (H2). Run after schema.sql on every start: each MERGE inserts only the rows that
-- are missing, so settings changed later are kept. Base ids are 1..99, tests use 100 and above.

-- The provider's own account, its default site, in portal 1.
MERGE INTO AccountDefinition T USING (VALUES (1, 'MSP Provider', TRUE, FALSE, FALSE)) S(ACCOUNTID, ACCOUNTNAME, ISMSPORG, INACTIVE, DCSERVICESENABLED)
  ON T.ACCOUNTID = S.ACCOUNTID WHEN NOT MATCHED THEN INSERT (ACCOUNTID, ACCOUNTNAME, ISMSPORG, INACTIVE, DCSERVICESENABLED) VALUES (S.ACCOUNTID, S.ACCOUNTNAME, S.ISMSPORG, S.INACTIVE, S.DCSERVICESENABLED);
MERGE INTO SiteDefinition T USING (VALUES (1, 'MSP Provider Head Office')) S(SITEID, SITENAME)
  ON T.SITEID = S.SITEID WHEN NOT MATCHED THEN INSERT (SITEID, SITENAME) VALUES (S.SITEID, S.SITENAME);
MERGE INTO AccountSiteMapping T USING (VALUES (1, 1, TRUE)) S(ACCOUNTID, SITEID, ISDEFAULT)
  ON T.ACCOUNTID = S.ACCOUNTID AND T.SITEID = S.SITEID WHEN NOT MATCHED THEN INSERT (ACCOUNTID, SITEID, ISDEFAULT) VALUES (S.ACCOUNTID, S.SITEID, S.ISDEFAULT);
MERGE INTO PortalAccountMapping T USING (VALUES (1, 1)) S(PORTALID, ACCOUNTID)
  ON T.PORTALID = S.PORTALID AND T.ACCOUNTID = S.ACCOUNTID WHEN NOT MATCHED THEN INSERT (PORTALID, ACCOUNTID) VALUES (S.PORTALID, S.ACCOUNTID);

-- The administrator: a technician of the provider's site.
MERGE INTO AaaUser T USING (VALUES (1, 'administrator')) S(USER_ID, FIRST_NAME)
  ON T.USER_ID = S.USER_ID WHEN NOT MATCHED THEN INSERT (USER_ID, FIRST_NAME) VALUES (S.USER_ID, S.FIRST_NAME);
MERGE INTO AaaLogin T USING (VALUES (1, 1, 'administrator', '-')) S(LOGIN_ID, USER_ID, NAME, DOMAINNAME)
  ON T.LOGIN_ID = S.LOGIN_ID WHEN NOT MATCHED THEN INSERT (LOGIN_ID, USER_ID, NAME, DOMAINNAME) VALUES (S.LOGIN_ID, S.USER_ID, S.NAME, S.DOMAINNAME);
MERGE INTO AaaContactInfo T USING (VALUES (1, 'administrator@localhost')) S(CONTACTINFO_ID, EMAILID)
  ON T.CONTACTINFO_ID = S.CONTACTINFO_ID WHEN NOT MATCHED THEN INSERT (CONTACTINFO_ID, EMAILID) VALUES (S.CONTACTINFO_ID, S.EMAILID);
MERGE INTO AaaUserContactInfo T USING (VALUES (1, 1)) S(USER_ID, CONTACTINFO_ID)
  ON T.USER_ID = S.USER_ID AND T.CONTACTINFO_ID = S.CONTACTINFO_ID WHEN NOT MATCHED THEN INSERT (USER_ID, CONTACTINFO_ID) VALUES (S.USER_ID, S.CONTACTINFO_ID);
MERGE INTO SDUser T USING (VALUES (1, 'ACTIVE', FALSE)) S(USERID, STATUS, ISBLOCKED)
  ON T.USERID = S.USERID WHEN NOT MATCHED THEN INSERT (USERID, STATUS, ISBLOCKED) VALUES (S.USERID, S.STATUS, S.ISBLOCKED);
MERGE INTO PortalUsers T USING (VALUES (1, 1, 1)) S(ID, USERID, PORTALID)
  ON T.ID = S.ID WHEN NOT MATCHED THEN INSERT (ID, USERID, PORTALID) VALUES (S.ID, S.USERID, S.PORTALID);
MERGE INTO PortalTechnicians T USING (VALUES (1)) S(ID)
  ON T.ID = S.ID WHEN NOT MATCHED THEN INSERT (ID) VALUES (S.ID);
MERGE INTO UserSiteMapping T USING (VALUES (1, 1)) S(USERID, SITEID)
  ON T.USERID = S.USERID AND T.SITEID = S.SITEID WHEN NOT MATCHED THEN INSERT (USERID, SITEID) VALUES (S.USERID, S.SITEID);

-- The roles the code checks.
MERGE INTO AaaRole T USING (VALUES
  (1, 'SDAdmin'), (2, 'ViewAllAccounts'), (3, 'SDAccountManager'), (4, 'SDAccountAdmin'), (5, 'SDOrgAdmin'),
  (6, 'SDSiteAdmin'), (7, 'SDApprover'), (8, 'SDChangeManager'), (9, 'EditSolutions'), (10, 'HelpdeskConfig'),
  (11, 'IncidentRequestConfig'), (12, 'AddBillingContract'), (13, 'ViewContract'), (14, 'CreateRequester'),
  (15, 'CreateAccounts'), (16, 'CreateRequests'), (17, 'ModifyRequests'), (18, 'ViewRequestsNotInAnySite')) S(ROLE_ID, NAME)
  ON T.ROLE_ID = S.ROLE_ID WHEN NOT MATCHED THEN INSERT (ROLE_ID, NAME) VALUES (S.ROLE_ID, S.NAME);
-- The administrator holds every admin and permission role (not SDSiteAdmin, which narrows the sites shown,
-- nor the roles that put a user into role lists: account manager, approver, change manager, solution editor).
MERGE INTO AaaAuthorizedRole T USING (VALUES (1, 1), (1, 2), (1, 5), (1, 10), (1, 11), (1, 12), (1, 13), (1, 14), (1, 15),
  (1, 16), (1, 17), (1, 18)) S(USER_ID, ROLE_ID)
  ON T.USER_ID = S.USER_ID AND T.ROLE_ID = S.ROLE_ID WHEN NOT MATCHED THEN INSERT (USER_ID, ROLE_ID) VALUES (S.USER_ID, S.ROLE_ID);

-- Settings read by the code (getGlobalConfigValue takes PARAMETER first, then CATEGORY).
MERGE INTO GlobalConfig T USING (VALUES
  (1, 'Product', 'EDITION', 'MSP', 'Installed edition: MSP, SCP or ASSET'),
  (2, 'Portal', 'CURRENTPORTAL', '1', 'Current portal id'),
  (3, 'LOGINPAGE', 'SHOWDOMAIN', 'All_Accounts', 'Login domains shown on the login page: All_Accounts or Non_Reference_Accounts'),
  (4, 'LoginInfo', 'ShowFilteredDomainList', 'true', 'List only the domains of logins matching the typed name'),
  (5, 'Currency', 'DEFAULT', '$', 'Default currency symbol'),
  (6, 'MDH', 'ALLOW_HELPDESK_DB_OPERATIONS', 'true', 'Helpdesk database operations are allowed'),
  (7, 'OTPBasedLogin', 'isOTPLoginEnabled', 'true', 'One-time password login'),
  (8, 'OTPBasedLogin', 'ModeToSend', 'e-mail', 'How the one-time password is sent: all, e-mail or sms'),
  (9, 'SiteSettings', 'DefaultSiteSettings', 'referAccountsDefaultSite', 'New sites refer to the settings of their account default site'),
  (10, 'Requester', 'UnapprovedRequester', 'true', 'Requesters may sign up and wait for approval'),
  (11, 'ADAuthentication', 'ENABLED', 'true', 'Login through Active Directory domains (else LDAP)'),
  (12, 'CSRF', 'TABLES', 'AccountDefinition,GlobalConfig,NotificationContent', 'Tables whose writes need a CSRF token'),
  (13, 'DesktopCentral', 'CUSTOMERSURL', 'http://localhost:8090/customers.json', 'Customer list of the desktop-management server')
  ) S(GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE, DESCRIPTION)
  ON T.CATEGORY = S.CATEGORY AND T.PARAMETER = S.PARAMETER WHEN NOT MATCHED THEN
  INSERT (GLOBALCONFIGID, CATEGORY, PARAMETER, PARAMVALUE, DESCRIPTION) VALUES (S.GLOBALCONFIGID, S.CATEGORY, S.PARAMETER, S.PARAMVALUE, S.DESCRIPTION);

-- Notification types: one global content row per type (no NotifyRulesAccountMapping row). NOTIFICATIONTYPE is
-- the key, NOTIFICATIONNAME its display name.
MERGE INTO NotificationContent T USING (VALUES
  (1, 'RequesterLogin_E-Mail', 'Send login details to new requesters', 'Your help desk login', 'Dear $RequesterName, your login name is $LoginName.', TRUE),
  (2, 'NewRequest_E-Mail', 'Acknowledge a new request to its requester', 'Request received: $Subject', 'Dear $RequesterName, your request $RequestId has been received.', TRUE),
  (3, 'TechnicianAssigned_E-Mail', 'Notify the technician a request is assigned to', 'Request assigned: $Subject', 'Request $RequestId has been assigned to you.', TRUE),
  (4, 'RequestResolved_E-Mail', 'Notify the requester when a request is resolved', 'Request resolved: $Subject', 'Dear $RequesterName, your request $RequestId has been resolved.', TRUE),
  (5, 'RequestClosed_E-Mail', 'Notify the requester when a request is closed', 'Request closed: $Subject', 'Dear $RequesterName, your request $RequestId has been closed.', TRUE),
  (6, 'ContractExpiry_E-Mail', 'Notify the account before its contract expires', 'Contract expiring: $ContractName', 'The contract $ContractName expires on $ExpiryDate.', TRUE)
  ) S(NOTIFICATIONCONTENTID, NOTIFICATIONTYPE, NOTIFICATIONNAME, SUBJECT, CONTENT, ISENABLED)
  ON T.NOTIFICATIONCONTENTID = S.NOTIFICATIONCONTENTID WHEN NOT MATCHED THEN
  INSERT (NOTIFICATIONCONTENTID, NOTIFICATIONTYPE, NOTIFICATIONNAME, SUBJECT, CONTENT, ISENABLED) VALUES (S.NOTIFICATIONCONTENTID, S.NOTIFICATIONTYPE, S.NOTIFICATIONNAME, S.SUBJECT, S.CONTENT, S.ISENABLED);

-- Software compliance types (a fixed list).
MERGE INTO SWComplianceType T USING (VALUES (1, 'Managed'), (2, 'Freeware'), (3, 'Shareware'), (4, 'Prohibited'), (5, 'Excluded')) S(SWCOMPLIANCETYPEID, COMPLIANCETYPE)
  ON T.SWCOMPLIANCETYPEID = S.SWCOMPLIANCETYPEID WHEN NOT MATCHED THEN INSERT (SWCOMPLIANCETYPEID, COMPLIANCETYPE) VALUES (S.SWCOMPLIANCETYPEID, S.COMPLIANCETYPE);
