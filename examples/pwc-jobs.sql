-- Example PWC jobs and schedules over two DDNs: java -cp $CP org.h2.tools.RunScript
--   -url "jdbc:h2:./data/edx;AUTO_SERVER=TRUE" -user sa -script examples/pwc-jobs.sql
MERGE INTO pwc_job (ddn, name, description, enabled) KEY (ddn, name) VALUES
  ('BILLS', 'load', 'load the day''s bills', TRUE),
  ('BILLS', 'purge', 'purge old bills', FALSE),
  ('STATEMENTS', 'render', 'render statements', TRUE);
DELETE FROM pwc_schedule;
INSERT INTO pwc_schedule (ddn, job_name, start_date_time, end_date_time, process_window_minutes, repeat_interval,
                          repeat_day, schedule_type, skip_interval) VALUES
  ('BILLS', 'load', '2026-01-05 14:30:00', NULL, 90, 15, 0, 'DAILY', 0),
  ('BILLS', 'purge', '2026-01-04 02:05:00', '2026-12-31 00:00:00', -1, -1, 1, 'WEEKLY', 1),
  ('BILLS', 'purge', '2026-01-04 02:05:00', '2026-12-31 00:00:00', -1, -1, 4, 'WEEKLY', 1),
  ('STATEMENTS', 'render', '2026-02-01 09:00:00', NULL, 30, 10, 1, 'MONTHLY', 0);
