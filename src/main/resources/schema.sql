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
