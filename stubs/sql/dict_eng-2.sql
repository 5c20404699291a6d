-- Stand-in for the app's database and translation servers (not the real service).
-- dict_eng-2.db: English glosses for the senses of dict_jpn-2.db, sample rows of our own making.
-- (id, num) is the entry id and sense num in dict_jpn-2.db; several meanings are '/'-separated.

CREATE TABLE db_info (key TEXT PRIMARY KEY, value_str TEXT, value_int INTEGER);
INSERT INTO db_info VALUES ('version', NULL, 2);
INSERT INTO db_info VALUES ('lang', 'eng', NULL);
INSERT INTO db_info VALUES ('creation_time', NULL, 1735689600000);

CREATE TABLE gloss (id INTEGER NOT NULL, num INTEGER NOT NULL, gloss TEXT NOT NULL, PRIMARY KEY (id, num));

INSERT INTO gloss VALUES
 (1001, 0, 'one'),
 (1002, 0, 'two'),
 (1003, 0, 'three'),
 (1004, 0, 'above/up/top'),
 (1005, 0, 'person/human'),
 (1006, 0, 'mouth'),
 (1007, 0, 'sun/sunshine'),
 (1007, 1, 'day'),
 (1008, 0, 'moon'),
 (1008, 1, 'month'),
 (1009, 0, 'mountain'),
 (1010, 0, 'river/stream'),
 (1011, 0, 'water'),
 (1012, 0, 'fire/flame'),
 (1013, 0, 'tree/wood'),
 (1014, 0, 'book'),
 (1015, 0, 'Japan'),
 (1016, 0, 'Japanese person/Japanese people'),
 (1017, 0, 'big/large'),
 (1018, 0, 'small/little'),
 (1019, 0, 'inside/middle'),
 (1020, 0, 'child'),
 (1021, 0, 'adult'),
 (1022, 0, 'population'),
 (1023, 0, 'volcano'),
 (1024, 0, 'now'),
 (1025, 0, 'today'),
 (1025, 1, 'these days/nowadays'),
 (1026, 0, 'New Year''s Day'),
 (1027, 0, 'January'),
 (1028, 0, 'March'),
 (1029, 0, 'mountains and rivers'),
 (1030, 0, 'time/days and months'),
 (1031, 0, 'thank you/thanks'),
 (1032, 0, 'yes'),
 (1033, 0, 'no'),
 (1034, 0, 'this'),
 (1035, 0, 'television/TV'),
 (1036, 0, 'coffee');
