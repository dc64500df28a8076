-- Schema of the help desk's tables (H2). Created on first start; every statement is idempotent.
-- Ids are BIGINT, flags BOOLEAN, times BIGINT milliseconds; names as the servlet writes them.

-- == core: accounts, sites, users, domains, settings ==

-- == notifications, logging, settings (issue 4) ==

-- == billing and contracts (issue 5) ==

-- == requests, templates, catalog, surveys, knowledge, purchase, job sheets (issue 6) ==

-- == software, assets, desktop-management (issue 7) ==
