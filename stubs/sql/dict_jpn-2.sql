-- Stand-in for the app's database and translation servers (not the real service).
-- dict_jpn-2.db: the Japanese main dictionary (kanji elements, readings, senses), sample rows of
-- our own making. Glosses live in dict_<lang>-2.db, keyed by (id, num) of the sense.
-- db_info.creation_time is in milliseconds since the epoch (the app does new Date(value)).

CREATE TABLE db_info (key TEXT PRIMARY KEY, value_str TEXT, value_int INTEGER);
INSERT INTO db_info VALUES ('version', NULL, 2);
INSERT INTO db_info VALUES ('lang', 'jpn', NULL);
INSERT INTO db_info VALUES ('creation_time', NULL, 1735689600000);

-- num counts from 0 in each entry; pri and inf hold '/'-separated codes.
CREATE TABLE k_ele (id INTEGER NOT NULL, num INTEGER NOT NULL, keb TEXT NOT NULL, pri TEXT, inf TEXT,
                    PRIMARY KEY (id, num));
CREATE TABLE r_ele (id INTEGER NOT NULL, num INTEGER NOT NULL, reb TEXT NOT NULL, pri TEXT, inf TEXT,
                    PRIMARY KEY (id, num));
CREATE TABLE sense (id INTEGER NOT NULL, num INTEGER NOT NULL, stagk TEXT, stagr TEXT, pos TEXT, xref TEXT,
                    PRIMARY KEY (id, num));
CREATE INDEX k_ele_keb ON k_ele (keb);
CREATE INDEX r_ele_reb ON r_ele (reb);

INSERT INTO k_ele VALUES
 (1001, 0, '一', 'ichi1/news1/nf01', NULL),
 (1002, 0, '二', 'ichi1/news1/nf01', NULL),
 (1003, 0, '三', 'ichi1/news1/nf01', NULL),
 (1004, 0, '上', 'ichi1/news1/nf02', NULL),
 (1005, 0, '人', 'ichi1/news1/nf01', NULL),
 (1006, 0, '口', 'ichi1/news1/nf05', NULL),
 (1007, 0, '日', 'ichi1/news1/nf02', NULL),
 (1008, 0, '月', 'ichi1/news1/nf03', NULL),
 (1009, 0, '山', 'ichi1/news1/nf04', NULL),
 (1010, 0, '川', 'ichi1/news1/nf06', NULL),
 (1011, 0, '水', 'ichi1/news1/nf03', NULL),
 (1012, 0, '火', 'ichi1/news2/nf12', NULL),
 (1013, 0, '木', 'ichi1/news1/nf07', NULL),
 (1014, 0, '本', 'ichi1/news1/nf02', NULL),
 (1015, 0, '日本', 'ichi1/news1/nf01', NULL),
 (1016, 0, '日本人', 'ichi1/news1/nf02', NULL),
 (1017, 0, '大きい', 'ichi1/news1/nf04', NULL),
 (1018, 0, '小さい', 'ichi1/news1/nf06', NULL),
 (1019, 0, '中', 'ichi1/news1/nf01', NULL),
 (1020, 0, '子', 'ichi1/news1/nf08', NULL),
 (1021, 0, '大人', 'ichi1/news1/nf09', NULL),
 (1022, 0, '人口', 'ichi1/news1/nf03', NULL),
 (1023, 0, '火山', 'ichi1/news1/nf14', NULL),
 (1024, 0, '今', 'ichi1/news1/nf02', NULL),
 (1025, 0, '今日', 'ichi1/news1/nf02', NULL),
 (1026, 0, '元日', 'news2/nf30', NULL),
 (1027, 0, '一月', 'ichi1/news1/nf11', NULL),
 (1028, 0, '三月', 'ichi1/news1/nf12', NULL),
 (1029, 0, '山川', 'news2/nf40', NULL),
 (1030, 0, '月日', 'ichi1/news2/nf25', NULL);

INSERT INTO r_ele VALUES
 (1001, 0, 'いち', 'ichi1/news1/nf01', NULL),
 (1002, 0, 'に', 'ichi1/news1/nf01', NULL),
 (1003, 0, 'さん', 'ichi1/news1/nf01', NULL),
 (1004, 0, 'うえ', 'ichi1/news1/nf02', NULL),
 (1005, 0, 'ひと', 'ichi1/news1/nf01', NULL),
 (1006, 0, 'くち', 'ichi1/news1/nf05', NULL),
 (1007, 0, 'ひ', 'ichi1/news1/nf02', NULL),
 (1008, 0, 'つき', 'ichi1/news1/nf03', NULL),
 (1009, 0, 'やま', 'ichi1/news1/nf04', NULL),
 (1010, 0, 'かわ', 'ichi1/news1/nf06', NULL),
 (1011, 0, 'みず', 'ichi1/news1/nf03', NULL),
 (1012, 0, 'ひ', 'ichi1/news2/nf12', NULL),
 (1013, 0, 'き', 'ichi1/news1/nf07', NULL),
 (1014, 0, 'ほん', 'ichi1/news1/nf02', NULL),
 (1015, 0, 'にほん', 'ichi1/news1/nf01', NULL),
 (1015, 1, 'にっぽん', 'news1/nf05', NULL),
 (1016, 0, 'にほんじん', 'ichi1/news1/nf02', NULL),
 (1017, 0, 'おおきい', 'ichi1/news1/nf04', NULL),
 (1018, 0, 'ちいさい', 'ichi1/news1/nf06', NULL),
 (1019, 0, 'なか', 'ichi1/news1/nf01', NULL),
 (1020, 0, 'こ', 'ichi1/news1/nf08', NULL),
 (1021, 0, 'おとな', 'ichi1/news1/nf09', 'gikun'),
 (1022, 0, 'じんこう', 'ichi1/news1/nf03', NULL),
 (1023, 0, 'かざん', 'ichi1/news1/nf14', NULL),
 (1024, 0, 'いま', 'ichi1/news1/nf02', NULL),
 (1025, 0, 'きょう', 'ichi1/news1/nf02', 'gikun'),
 (1025, 1, 'こんにち', 'ichi1/news1/nf10', NULL),
 (1026, 0, 'がんじつ', 'news2/nf30', NULL),
 (1027, 0, 'いちがつ', 'ichi1/news1/nf11', NULL),
 (1028, 0, 'さんがつ', 'ichi1/news1/nf12', NULL),
 (1029, 0, 'やまかわ', 'news2/nf40', NULL),
 (1030, 0, 'つきひ', 'ichi1/news2/nf25', NULL),
 -- words written in kana only (no k_ele row)
 (1031, 0, 'ありがとう', 'spec1', NULL),
 (1032, 0, 'はい', 'spec1', NULL),
 (1033, 0, 'いいえ', 'spec1', NULL),
 (1034, 0, 'これ', 'ichi1', NULL),
 (1035, 0, 'テレビ', 'ichi1/news1/nf05', NULL),
 (1036, 0, 'コーヒー', 'ichi1/news1/nf16', NULL);

INSERT INTO sense VALUES
 (1001, 0, NULL, NULL, 'num', NULL),
 (1002, 0, NULL, NULL, 'num', NULL),
 (1003, 0, NULL, NULL, 'num', NULL),
 (1004, 0, NULL, NULL, 'n', NULL),
 (1005, 0, NULL, NULL, 'n', NULL),
 (1006, 0, NULL, NULL, 'n', NULL),
 (1007, 0, NULL, NULL, 'n', NULL),
 (1007, 1, NULL, NULL, 'n', NULL),
 (1008, 0, NULL, NULL, 'n', NULL),
 (1008, 1, NULL, NULL, 'n', NULL),
 (1009, 0, NULL, NULL, 'n', NULL),
 (1010, 0, NULL, NULL, 'n', NULL),
 (1011, 0, NULL, NULL, 'n', NULL),
 (1012, 0, NULL, NULL, 'n', NULL),
 (1013, 0, NULL, NULL, 'n', NULL),
 (1014, 0, NULL, NULL, 'n', NULL),
 (1015, 0, NULL, NULL, 'n-pr', NULL),
 (1016, 0, NULL, NULL, 'n', NULL),
 (1017, 0, NULL, NULL, 'adj-i', '小さい'),
 (1018, 0, NULL, NULL, 'adj-i', '大きい'),
 (1019, 0, NULL, NULL, 'n', NULL),
 (1020, 0, NULL, NULL, 'n', NULL),
 (1021, 0, NULL, NULL, 'n', NULL),
 (1022, 0, NULL, NULL, 'n', NULL),
 (1023, 0, NULL, NULL, 'n', NULL),
 (1024, 0, NULL, NULL, 'n-adv/n-t', NULL),
 (1025, 0, NULL, 'きょう', 'n-t', NULL),
 (1025, 1, NULL, 'こんにち', 'n-t/n-adv', NULL),
 (1026, 0, NULL, NULL, 'n-t', NULL),
 (1027, 0, NULL, NULL, 'n-adv/n-t', NULL),
 (1028, 0, NULL, NULL, 'n-adv/n-t', NULL),
 (1029, 0, NULL, NULL, 'n', NULL),
 (1030, 0, NULL, NULL, 'n', NULL),
 (1031, 0, NULL, NULL, 'int/exp', NULL),
 (1032, 0, NULL, NULL, 'int', 'いいえ'),
 (1033, 0, NULL, NULL, 'int', 'はい'),
 (1034, 0, NULL, NULL, 'pn', NULL),
 (1035, 0, NULL, NULL, 'n', NULL),
 (1036, 0, NULL, NULL, 'n', NULL);
