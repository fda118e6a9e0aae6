-- The back end's database objects, in plain SQL that H2 runs.
-- Create the database: java -cp $CP org.h2.tools.RunScript -url "jdbc:h2:./data/edx;AUTO_SERVER=TRUE" -user sa -script src/main/resources/schema.sql

-- UAI user directory (jndi/uai)
CREATE TABLE IF NOT EXISTS users (
  user_id VARCHAR(255) PRIMARY KEY,
  registered_ctx VARCHAR(1000),
  assigned_ctx VARCHAR(1000)
);
