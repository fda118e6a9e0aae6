-- The back end's database objects, in plain SQL that H2 runs.
-- Create the database: java -cp $CP org.h2.tools.RunScript -url "jdbc:h2:./data/edx;AUTO_SERVER=TRUE" -user sa -script src/main/resources/schema.sql

-- UAI user directory (jndi/uai)
CREATE TABLE IF NOT EXISTS users (
  user_id VARCHAR(255) PRIMARY KEY,
  registered_ctx VARCHAR(1000),
  assigned_ctx VARCHAR(1000)
);

-- Logging pipeline (fs/logging/sub): messages and activity records
CREATE TABLE IF NOT EXISTS logs (
  message_type VARCHAR(32),
  sub_type VARCHAR(255),
  detail_level VARCHAR(8),
  time_stamp VARCHAR(64),
  message VARCHAR(4000)
);
CREATE TABLE IF NOT EXISTS activity (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  kind VARCHAR(8) NOT NULL,
  ddn VARCHAR(64),
  activity_code VARCHAR(64),
  product_code VARCHAR(64),
  application VARCHAR(64),
  account VARCHAR(255),
  login_id VARCHAR(255),
  start_time TIMESTAMP,
  end_time TIMESTAMP,
  bill_id VARCHAR(255),
  batch_id INT,
  processed_count INT,
  activity_status VARCHAR(64),
  comments VARCHAR(4000),
  flex1 VARCHAR(255),
  flex2 VARCHAR(255),
  created_by VARCHAR(255)
);
-- the activity insert procedures that fs/logging/sub/ListenerDBStrings calls
CREATE ALIAS IF NOT EXISTS insert_admin_activity AS $$
void insert(java.sql.Connection c, String ddn, String activity, String product, String login,
            java.sql.Timestamp start, java.sql.Timestamp end, String flex1, String flex2, String createdBy)
            throws java.sql.SQLException {
  java.sql.PreparedStatement ps = c.prepareStatement("insert into activity(kind, ddn, activity_code, product_code,"
    + " login_id, start_time, end_time, flex1, flex2, created_by) values ('ADMIN',?,?,?,?,?,?,?,?,?)");
  Object[] v = {ddn, activity, product, login, start, end, flex1, flex2, createdBy};
  for (int i = 0; i < v.length; i++) ps.setObject(i + 1, v[i]);
  ps.executeUpdate();
  ps.close();
}
$$;
CREATE ALIAS IF NOT EXISTS insert_csr_activity AS $$
void insert(java.sql.Connection c, String ddn, String activity, String product, String account,
            java.sql.Timestamp start, java.sql.Timestamp end, String login, String bill, String comments,
            String status, String flex1, String flex2, String createdBy) throws java.sql.SQLException {
  java.sql.PreparedStatement ps = c.prepareStatement("insert into activity(kind, ddn, activity_code, product_code,"
    + " account, start_time, end_time, login_id, bill_id, comments, activity_status, flex1, flex2, created_by)"
    + " values ('CSR',?,?,?,?,?,?,?,?,?,?,?,?,?)");
  Object[] v = {ddn, activity, product, account, start, end, login, bill, comments, status, flex1, flex2, createdBy};
  for (int i = 0; i < v.length; i++) ps.setObject(i + 1, v[i]);
  ps.executeUpdate();
  ps.close();
}
$$;
CREATE ALIAS IF NOT EXISTS insert_system_activity AS $$
void insert(java.sql.Connection c, String ddn, String activity, String product, String account,
            java.sql.Timestamp start, java.sql.Timestamp end, int batch, String bill, int processed,
            String status, String flex1, String flex2, String createdBy) throws java.sql.SQLException {
  java.sql.PreparedStatement ps = c.prepareStatement("insert into activity(kind, ddn, activity_code, product_code,"
    + " account, start_time, end_time, batch_id, bill_id, processed_count, activity_status, flex1, flex2, created_by)"
    + " values ('SYSTEM',?,?,?,?,?,?,?,?,?,?,?,?,?)");
  Object[] v = {ddn, activity, product, account, start, end, batch, bill, processed, status, flex1, flex2, createdBy};
  for (int i = 0; i < v.length; i++) ps.setObject(i + 1, v[i]);
  ps.executeUpdate();
  ps.close();
}
$$;
CREATE ALIAS IF NOT EXISTS insert_user_activity AS $$
void insert(java.sql.Connection c, String ddn, String activity, String product, String application,
            String account, java.sql.Timestamp start, java.sql.Timestamp end, String login, String bill,
            int processed, String flex1, String flex2, String createdBy) throws java.sql.SQLException {
  java.sql.PreparedStatement ps = c.prepareStatement("insert into activity(kind, ddn, activity_code, product_code,"
    + " application, account, start_time, end_time, login_id, bill_id, processed_count, flex1, flex2, created_by)"
    + " values ('USER',?,?,?,?,?,?,?,?,?,?,?,?,?)");
  Object[] v = {ddn, activity, product, application, account, start, end, login, bill, processed, flex1, flex2, createdBy};
  for (int i = 0; i < v.length; i++) ps.setObject(i + 1, v[i]);
  ps.executeUpdate();
  ps.close();
}
$$;

-- CC cost-centre directory (jndi/cc): the cost-centre types of each organization and their values
CREATE TABLE IF NOT EXISTS cc_type (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  organization VARCHAR(255) NOT NULL,
  name VARCHAR(255) NOT NULL,
  description VARCHAR(1000),
  UNIQUE (organization, name)
);
CREATE TABLE IF NOT EXISTS cc_value (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  type_id BIGINT NOT NULL REFERENCES cc_type(id),
  name VARCHAR(255) NOT NULL,
  description VARCHAR(1000),
  UNIQUE (type_id, name)
);

-- AAI account directory (jndi/aai, sql/ddn): the document definitions, and per DDN the objects
-- I_<ddn_reference>_*: accounts (_AC, ids from the sequence _AC_S1), cost-centre allocations (_CA), the index
-- rows of its documents (_IX; its view _V holds Z_PRIMARY, Z_CONTEXT, Z_IVN, Z_DOC_ID, Z_DOC_DATE and the user
-- index fields) and the latest index row of each account (_LS). These are the objects of two DDNs, BILLS (1)
-- and STATEMENTS (2); another DDN adds its row and a copy of them under its own reference.
CREATE TABLE IF NOT EXISTS document_definition_name (
  document_definition_name VARCHAR(64) NOT NULL,
  ddn_reference BIGINT NOT NULL,
  date_expired TIMESTAMP
);
MERGE INTO document_definition_name KEY (document_definition_name) VALUES ('BILLS', 1, NULL), ('STATEMENTS', 2, NULL);
CREATE SEQUENCE IF NOT EXISTS I_1_AC_S1;
CREATE TABLE IF NOT EXISTS I_1_AC (
  id BIGINT PRIMARY KEY,
  z_primary VARCHAR(255) NOT NULL,
  z_context VARCHAR(255),
  assigned_ctx VARCHAR(1000),
  registered_ctx VARCHAR(1000),
  status TIMESTAMP
);
CREATE TABLE IF NOT EXISTS I_1_CA (
  account_id BIGINT NOT NULL REFERENCES I_1_AC(id) ON DELETE CASCADE,
  cost_center VARCHAR(255) NOT NULL
);
CREATE TABLE IF NOT EXISTS I_1_IX (
  z_primary VARCHAR(255) NOT NULL,
  z_context VARCHAR(255),
  z_ivn BIGINT NOT NULL,
  z_doc_id VARCHAR(255) NOT NULL,
  z_doc_date TIMESTAMP,
  amount_due DECIMAL(15,2)
);
CREATE OR REPLACE VIEW I_1_V AS
  SELECT z_primary, z_context, z_ivn, z_doc_id, z_doc_date, amount_due FROM I_1_IX;
CREATE OR REPLACE VIEW I_1_LS AS
  SELECT * FROM I_1_V v WHERE z_ivn = (SELECT MAX(z_ivn) FROM I_1_IX x
    WHERE x.z_primary = v.z_primary AND (x.z_context = v.z_context OR x.z_context IS NULL AND v.z_context IS NULL));
CREATE SEQUENCE IF NOT EXISTS I_2_AC_S1;
CREATE TABLE IF NOT EXISTS I_2_AC (
  id BIGINT PRIMARY KEY,
  z_primary VARCHAR(255) NOT NULL,
  z_context VARCHAR(255),
  assigned_ctx VARCHAR(1000),
  registered_ctx VARCHAR(1000),
  status TIMESTAMP
);
CREATE TABLE IF NOT EXISTS I_2_CA (
  account_id BIGINT NOT NULL REFERENCES I_2_AC(id) ON DELETE CASCADE,
  cost_center VARCHAR(255) NOT NULL
);
CREATE TABLE IF NOT EXISTS I_2_IX (
  z_primary VARCHAR(255) NOT NULL,
  z_context VARCHAR(255),
  z_ivn BIGINT NOT NULL,
  z_doc_id VARCHAR(255) NOT NULL,
  z_doc_date TIMESTAMP,
  amount_due DECIMAL(15,2)
);
CREATE OR REPLACE VIEW I_2_V AS
  SELECT z_primary, z_context, z_ivn, z_doc_id, z_doc_date, amount_due FROM I_2_IX;
CREATE OR REPLACE VIEW I_2_LS AS
  SELECT * FROM I_2_V v WHERE z_ivn = (SELECT MAX(z_ivn) FROM I_2_IX x
    WHERE x.z_primary = v.z_primary AND (x.z_context = v.z_context OR x.z_context IS NULL AND v.z_context IS NULL));

-- CDA hierarchical directory (jndi/cda): nodes named by their full normalised DN (parent 0 = the root),
-- attribute definitions (syntax STRING or DN) and attribute values (a DN value holds the node id)
CREATE TABLE IF NOT EXISTS cda_node (
  node_id BIGINT AUTO_INCREMENT PRIMARY KEY,
  parent_id BIGINT NOT NULL,
  node_dn VARCHAR(2000) NOT NULL UNIQUE
);
CREATE TABLE IF NOT EXISTS cda_attribute (
  attribute_id BIGINT AUTO_INCREMENT PRIMARY KEY,
  attribute_name VARCHAR(255) NOT NULL UNIQUE,
  description VARCHAR(1000),
  syntax VARCHAR(8) NOT NULL CHECK (syntax IN ('STRING', 'DN'))
);
CREATE TABLE IF NOT EXISTS cda_value (
  node_id BIGINT NOT NULL REFERENCES cda_node(node_id) ON DELETE CASCADE,
  attribute_id BIGINT NOT NULL REFERENCES cda_attribute(attribute_id),
  attribute_value VARCHAR(4000) NOT NULL,
  UNIQUE (node_id, attribute_id, attribute_value)
);

-- PWC scheduler (pwc/cli; the data manager stand-in in stubs/): jobs, their schedules, their instances.
-- Times of instances are milliseconds, -1000 when not set.
CREATE TABLE IF NOT EXISTS pwc_job (
  ddn VARCHAR(64) NOT NULL,
  name VARCHAR(255) NOT NULL,
  description VARCHAR(1000),
  enabled BOOLEAN DEFAULT TRUE NOT NULL,
  PRIMARY KEY (ddn, name)
);
CREATE TABLE IF NOT EXISTS pwc_schedule (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  ddn VARCHAR(64) NOT NULL,
  job_name VARCHAR(255) NOT NULL,
  start_date_time TIMESTAMP,
  end_date_time TIMESTAMP,
  process_window_minutes INT DEFAULT -1 NOT NULL,
  repeat_interval INT DEFAULT -1 NOT NULL,
  repeat_day INT DEFAULT 0 NOT NULL,
  schedule_type VARCHAR(32) NOT NULL,
  skip_interval INT DEFAULT 0 NOT NULL
);
CREATE TABLE IF NOT EXISTS pwc_job_instance (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  schedule_id BIGINT,
  ddn VARCHAR(64) NOT NULL,
  job_name VARCHAR(255) NOT NULL,
  status VARCHAR(32) NOT NULL,
  schedule_date_time BIGINT,
  start_date_time BIGINT,
  end_date_time BIGINT,
  last_task_name VARCHAR(255),
  last_task_order INT,
  input_value VARCHAR(1000)
);
