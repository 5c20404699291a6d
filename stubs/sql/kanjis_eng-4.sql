-- Stand-in for the app's database and translation servers (not the real service).
-- kanjis_eng-4.db: English meanings of the kanji of kanjis_jpn-4.db, sample rows of our own
-- making; several meanings are '/'-separated. Kana have no row here.

CREATE TABLE db_info (key TEXT PRIMARY KEY, value_str TEXT, value_int INTEGER);
INSERT INTO db_info VALUES ('version', NULL, 4);
INSERT INTO db_info VALUES ('lang', 'eng', NULL);
INSERT INTO db_info VALUES ('creation_time', NULL, 1735689600000);

CREATE TABLE kdict_meanings (codepoint INTEGER PRIMARY KEY, meanings TEXT NOT NULL);

INSERT INTO kdict_meanings VALUES
 (unicode('一'), 'one'),
 (unicode('二'), 'two'),
 (unicode('三'), 'three'),
 (unicode('上'), 'above/up'),
 (unicode('人'), 'person'),
 (unicode('口'), 'mouth'),
 (unicode('日'), 'day/sun/Japan'),
 (unicode('月'), 'month/moon'),
 (unicode('山'), 'mountain'),
 (unicode('川'), 'river/stream'),
 (unicode('水'), 'water'),
 (unicode('火'), 'fire'),
 (unicode('木'), 'tree/wood'),
 (unicode('本'), 'book/origin/main'),
 (unicode('大'), 'large/big'),
 (unicode('小'), 'little/small'),
 (unicode('中'), 'in/inside/middle'),
 (unicode('子'), 'child'),
 (unicode('元'), 'beginning/origin/former'),
 (unicode('今'), 'now');
