-- The table that jdbc.JdbcTest prints, in the database hippo (owner hippo).
CREATE TABLE IF NOT EXISTS tab (id int PRIMARY KEY, name varchar(40));
INSERT INTO tab VALUES (1, 'one'), (2, 'two') ON CONFLICT DO NOTHING;
