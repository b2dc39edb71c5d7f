-- A small Ignition SQL historian and alarm journal, the source of the history and alarm transfers.
CREATE TABLE sqlth_drv (id serial PRIMARY KEY, name varchar(255), provider varchar(255));
CREATE TABLE sqlth_scinfo (id serial PRIMARY KEY, scname varchar(255), drvid int, rate bigint);
CREATE TABLE sqlth_te (id serial PRIMARY KEY, tagpath varchar(255), scid int, datatype int, querymode int, created bigint, retired bigint);
CREATE TABLE sqlth_partitions (pname varchar(255), drvid int, start_time bigint, end_time bigint, blocksize bigint, flags int);
CREATE TABLE sqlt_data_1_2026_12 (tagid int, intvalue bigint, floatvalue double precision, stringvalue varchar(255), datevalue timestamp, dataintegrity int, t_stamp bigint, PRIMARY KEY (tagid, t_stamp));
INSERT INTO sqlth_drv (name, provider) VALUES ('gateway', 'default');
INSERT INTO sqlth_scinfo (scname, drvid, rate) VALUES ('_exempt_', 1, 0);
INSERT INTO sqlth_te (tagpath, scid, datatype, querymode, created, retired) VALUES
  ('area1/pump', 1, 1, 0, 1796083200000, NULL), ('area1/running', 1, 0, 0, 1796083200000, NULL);
INSERT INTO sqlth_partitions VALUES ('sqlt_data_1_2026_12', 1, 1796083200000, 1798761600000, 86400000, 0);
-- 2026-12-17 00:00Z = 1797465600000; ten values a minute apart for the pump, five for running
INSERT INTO sqlt_data_1_2026_12 (tagid, floatvalue, dataintegrity, t_stamp)
  SELECT 1, 2.5 + g, 192, 1797465600000 + g * 60000 FROM generate_series(0, 9) g;
INSERT INTO sqlt_data_1_2026_12 (tagid, intvalue, dataintegrity, t_stamp)
  SELECT 2, g % 2, 192, 1797465600000 + g * 120000 FROM generate_series(0, 4) g;
CREATE TABLE alarm_events (id serial PRIMARY KEY, eventid varchar(255), source varchar(255), displaypath varchar(255), priority int, eventtype int, eventflags int, eventtime timestamp);
CREATE TABLE alarm_event_data (id int, propname varchar(255), dtype int, intvalue bigint, floatvalue double precision, strvalue varchar(255));
INSERT INTO alarm_events (eventid, source, displaypath, priority, eventtype, eventflags, eventtime) VALUES
  ('e-0001', 'prov:default:/tag:Area1/Pump:/alm:High', 'Pump high', 3, 0, 0, '2026-12-17 08:00:00'),
  ('e-0001', 'prov:default:/tag:Area1/Pump:/alm:High', 'Pump high', 3, 2, 0, '2026-12-17 08:01:00'),
  ('e-0001', 'prov:default:/tag:Area1/Pump:/alm:High', 'Pump high', 3, 1, 0, '2026-12-17 08:05:00'),
  ('e-0002', 'prov:default:/tag:Area1/Pump:/alm:High', 'Pump high', 3, 0, 0, '2026-12-17 09:00:00');
INSERT INTO alarm_event_data VALUES (1, 'eventValue', 1, NULL, 9.5, NULL), (2, 'ackUser', 2, NULL, NULL, 'usr-prov:default:/usr:jane'), (3, 'eventValue', 1, NULL, 7.5, NULL);
