-- The tests' own data, loaded once after the schema and base data. Each part keeps to its id range.

-- == base class and user search (ids 100-999) ==

-- == accounts, people, login domains (ids 1000-1999) ==

-- == sites, departments, users, technicians, groups (ids 2000-2999) ==

-- == notifications, logging, settings (ids 3000-3999) ==

-- == billing and contracts (ids 4000-4999) ==

-- == requests, templates, catalog, surveys, knowledge, purchase (ids 5000-5999) ==

-- == software, assets (ids 6000-6999) ==
