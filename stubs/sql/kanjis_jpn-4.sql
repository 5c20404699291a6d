-- Stand-in for the app's database and translation servers (not the real service).
-- kanjis_jpn-4.db: the main kanji database, sample rows of our own making: kanji facts
-- (kdict_kanji), and KanjiVG-like stroke data (kvg_*) in a 109x109 space for the kanji and for
-- a few kana. Meanings live in kanjis_<lang>-4.db (kdict_meanings).
-- db_info.creation_time is in milliseconds since the epoch (the app does new Date(value)).

CREATE TABLE db_info (key TEXT PRIMARY KEY, value_str TEXT, value_int INTEGER);
INSERT INTO db_info VALUES ('version', NULL, 4);
INSERT INTO db_info VALUES ('lang', 'jpn', NULL);
INSERT INTO db_info VALUES ('creation_time', NULL, 1735689600000);

-- grade: school grade (1-6, 8 other joyo, 9-10 name kanji); jlpt: old 4-level scale (4 easiest);
-- frequency: rank in newspapers; readings are '/'-separated. Kana rows carry only the stroke
-- count: the app reads this table (KanjiDB.getKanji) before it loads any stroke, kana included.
CREATE TABLE kdict_kanji (codepoint INTEGER PRIMARY KEY, grade INTEGER, frequency INTEGER, jlpt INTEGER,
                          stroke_count INTEGER, reading_on TEXT, reading_kun TEXT);

-- Looked up by row order (id 0, 1, ...): kvg_group.position and .radical are indexes into them.
CREATE TABLE kvg_positions (id INTEGER PRIMARY KEY, value TEXT NOT NULL);
CREATE TABLE kvg_radicals (id INTEGER PRIMARY KEY, value TEXT NOT NULL);

-- Per character, groups have ids 0..n-1, group 0 being the root (parent -1); element and
-- original are codepoints; a non-NULL radical marks the group that is the character's radical.
CREATE TABLE kvg_group (codepoint INTEGER NOT NULL, id INTEGER NOT NULL, parent INTEGER NOT NULL,
                        element INTEGER NOT NULL, position INTEGER, radical INTEGER, original INTEGER NOT NULL,
                        PRIMARY KEY (codepoint, id));

-- One row per stroke: parent is the kvg_group id holding it, num the stroke number, draw the SVG
-- path data (M, C, c, S, s and z commands, one parameter set each, values below 100).
-- The key keeps a character's strokes in (parent, num) order, the order the app reads them in.
CREATE TABLE kvg_path (codepoint INTEGER NOT NULL, parent INTEGER NOT NULL, num INTEGER NOT NULL,
                       type TEXT, draw TEXT NOT NULL,
                       PRIMARY KEY (codepoint, parent, num)) WITHOUT ROWID;

-- The characters that can be drawn, with the kdict_kanji columns, so that a catalog condition
-- such as "jlpt=?" or "grade=?" selects the same kanji here and in kdict_kanji.
CREATE VIEW kvg_school AS
  SELECT k.codepoint AS codepoint, k.grade AS grade, k.frequency AS frequency, k.jlpt AS jlpt,
         k.stroke_count AS stroke_count, k.reading_on AS reading_on, k.reading_kun AS reading_kun
  FROM kdict_kanji k
  WHERE k.codepoint IN (SELECT codepoint FROM kvg_path);

INSERT INTO kvg_positions VALUES (0, 'left'), (1, 'right'), (2, 'top'), (3, 'bottom'), (4, 'nyo'),
  (5, 'tare'), (6, 'kamae'), (7, 'kamae1'), (8, 'kamae2');
INSERT INTO kvg_radicals VALUES (0, 'general'), (1, 'nelson'), (2, 'tradit');

INSERT INTO kdict_kanji (codepoint, grade, frequency, jlpt, stroke_count, reading_on, reading_kun) VALUES
 (unicode('一'), 1, 2, 4, 1, 'イチ/イツ', 'ひと-/ひと.つ'),
 (unicode('二'), 1, 9, 4, 2, 'ニ/ジ', 'ふた/ふた.つ'),
 (unicode('三'), 1, 14, 4, 3, 'サン/ゾウ', 'み/み.つ/みっ.つ'),
 (unicode('上'), 1, 35, 4, 3, 'ジョウ/ショウ', 'うえ/うわ-/かみ/あ.げる/あ.がる'),
 (unicode('人'), 1, 5, 4, 2, 'ジン/ニン', 'ひと/-り/-と'),
 (unicode('口'), 1, 284, 4, 3, 'コウ/ク', 'くち'),
 (unicode('日'), 1, 1, 4, 4, 'ニチ/ジツ', 'ひ/-び/-か'),
 (unicode('月'), 1, 23, 4, 4, 'ゲツ/ガツ', 'つき'),
 (unicode('山'), 1, 131, 4, 3, 'サン/セン', 'やま'),
 (unicode('川'), 1, 181, 4, 3, 'セン', 'かわ'),
 (unicode('水'), 1, 223, 4, 4, 'スイ', 'みず/みず-'),
 (unicode('火'), 1, 574, 4, 4, 'カ', 'ひ/-び/ほ-'),
 (unicode('木'), 1, 317, 4, 4, 'ボク/モク', 'き/こ-'),
 (unicode('本'), 1, 10, 4, 5, 'ホン', 'もと'),
 (unicode('大'), 1, 7, 4, 3, 'ダイ/タイ', 'おお-/おお.きい/おお.いに'),
 (unicode('小'), 1, 114, 4, 3, 'ショウ', 'ちい.さい/こ-/お-'),
 (unicode('中'), 1, 11, 4, 4, 'チュウ', 'なか/うち'),
 (unicode('子'), 1, 72, 4, 3, 'シ/ス', 'こ/-こ'),
 (unicode('元'), 2, 192, 3, 4, 'ゲン/ガン', 'もと'),
 (unicode('今'), 2, 49, 4, 4, 'コン/キン', 'いま'),
 (unicode('あ'), NULL, NULL, NULL, 3, NULL, NULL),
 (unicode('い'), NULL, NULL, NULL, 2, NULL, NULL),
 (unicode('う'), NULL, NULL, NULL, 2, NULL, NULL),
 (unicode('え'), NULL, NULL, NULL, 2, NULL, NULL),
 (unicode('お'), NULL, NULL, NULL, 3, NULL, NULL),
 (unicode('ア'), NULL, NULL, NULL, 2, NULL, NULL),
 (unicode('イ'), NULL, NULL, NULL, 2, NULL, NULL),
 (unicode('ウ'), NULL, NULL, NULL, 3, NULL, NULL),
 (unicode('エ'), NULL, NULL, NULL, 3, NULL, NULL),
 (unicode('オ'), NULL, NULL, NULL, 3, NULL, NULL);

-- Stroke groups, then strokes (stroke numbers run in drawing order over the whole character).
INSERT INTO kvg_group (codepoint, id, parent, element, position, radical, original) VALUES
 (unicode('一'), 0, -1, unicode('一'), NULL, 0, unicode('一')),
 (unicode('二'), 0, -1, unicode('二'), NULL, 0, unicode('二')),
 (unicode('三'), 0, -1, unicode('三'), NULL, NULL, unicode('三')),
 (unicode('三'), 1, 0, unicode('一'), 2, 0, unicode('一')),
 (unicode('三'), 2, 0, unicode('二'), 3, NULL, unicode('二')),
 (unicode('上'), 0, -1, unicode('上'), NULL, NULL, unicode('上')),
 (unicode('上'), 1, 0, unicode('卜'), 2, NULL, unicode('卜')),
 (unicode('上'), 2, 0, unicode('一'), 3, 0, unicode('一')),
 (unicode('人'), 0, -1, unicode('人'), NULL, 0, unicode('人')),
 (unicode('口'), 0, -1, unicode('口'), NULL, 0, unicode('口')),
 (unicode('日'), 0, -1, unicode('日'), NULL, 0, unicode('日')),
 (unicode('月'), 0, -1, unicode('月'), NULL, 0, unicode('月')),
 (unicode('山'), 0, -1, unicode('山'), NULL, 0, unicode('山')),
 (unicode('川'), 0, -1, unicode('川'), NULL, 0, unicode('川')),
 (unicode('水'), 0, -1, unicode('水'), NULL, 0, unicode('水')),
 (unicode('火'), 0, -1, unicode('火'), NULL, 0, unicode('火')),
 (unicode('木'), 0, -1, unicode('木'), NULL, 0, unicode('木')),
 (unicode('本'), 0, -1, unicode('本'), NULL, NULL, unicode('本')),
 (unicode('本'), 1, 0, unicode('木'), NULL, 0, unicode('木')),
 (unicode('本'), 2, 0, unicode('一'), NULL, NULL, unicode('一')),
 (unicode('大'), 0, -1, unicode('大'), NULL, 0, unicode('大')),
 (unicode('小'), 0, -1, unicode('小'), NULL, 0, unicode('小')),
 (unicode('中'), 0, -1, unicode('中'), NULL, NULL, unicode('中')),
 (unicode('中'), 1, 0, unicode('口'), NULL, NULL, unicode('口')),
 (unicode('中'), 2, 0, unicode('丨'), NULL, 0, unicode('丨')),
 (unicode('子'), 0, -1, unicode('子'), NULL, 0, unicode('子')),
 (unicode('元'), 0, -1, unicode('元'), NULL, NULL, unicode('元')),
 (unicode('元'), 1, 0, unicode('二'), 2, NULL, unicode('二')),
 (unicode('元'), 2, 0, unicode('儿'), 3, 0, unicode('儿')),
 (unicode('今'), 0, -1, unicode('今'), NULL, NULL, unicode('今')),
 (unicode('今'), 1, 0, unicode('人'), 2, 0, unicode('人')),
 (unicode('あ'), 0, -1, unicode('あ'), NULL, NULL, unicode('あ')),
 (unicode('い'), 0, -1, unicode('い'), NULL, NULL, unicode('い')),
 (unicode('う'), 0, -1, unicode('う'), NULL, NULL, unicode('う')),
 (unicode('え'), 0, -1, unicode('え'), NULL, NULL, unicode('え')),
 (unicode('お'), 0, -1, unicode('お'), NULL, NULL, unicode('お')),
 (unicode('ア'), 0, -1, unicode('ア'), NULL, NULL, unicode('ア')),
 (unicode('イ'), 0, -1, unicode('イ'), NULL, NULL, unicode('イ')),
 (unicode('ウ'), 0, -1, unicode('ウ'), NULL, NULL, unicode('ウ')),
 (unicode('エ'), 0, -1, unicode('エ'), NULL, NULL, unicode('エ')),
 (unicode('オ'), 0, -1, unicode('オ'), NULL, NULL, unicode('オ'));

INSERT INTO kvg_path (codepoint, parent, num, type, draw) VALUES
 (unicode('一'), 0, 1, '㇐', 'M15,54c26.33,-1.67,52.67,-2.33,79,-2'),
 (unicode('二'), 0, 1, '㇐', 'M28,32c17.33,-1.33,34.67,-1.67,52,-1'),
 (unicode('二'), 0, 2, '㇐', 'M14,76c27,-1.33,54,-1.67,81,-1'),
 (unicode('三'), 1, 1, '㇐', 'M25,24c19.33,-1.33,38.67,-1.67,58,-1'),
 (unicode('三'), 2, 2, '㇐', 'M30,52c16,-1.33,32,-1.67,48,-1'),
 (unicode('三'), 2, 3, '㇐', 'M14,84c27,-1.33,54,-1.67,81,-1'),
 (unicode('上'), 1, 1, '㇑', 'M48,14c0,23.33,0,46.67,0,70'),
 (unicode('上'), 1, 2, '㇐', 'M50,46c10,-1.33,20,-1.67,30,-1'),
 (unicode('上'), 2, 3, '㇐', 'M14,86c27,-1.33,54,-1.67,81,-1'),
 (unicode('人'), 0, 1, '㇒', 'M54,14C54,45,40,75,14,92'),
 (unicode('人'), 0, 2, '㇏', 'M55,42C64,64,78,82,95,92'),
 (unicode('口'), 0, 1, '㇑', 'M22,28c0.67,18.67,1.33,37.33,2,56'),
 (unicode('口'), 0, 2, '㇕', 'M23,29c15,-1,45,-2,62,-2c-1,18,-2,40,-2,56'),
 (unicode('口'), 0, 3, '㇐', 'M24,82c20,-1,40,-1,60,0'),
 (unicode('日'), 0, 1, '㇑', 'M26,16c0.33,26,0.67,52,1,78'),
 (unicode('日'), 0, 2, '㇕', 'M27,17c15,-1,35,-2,54,-2c0,25,-1,55,-1,78'),
 (unicode('日'), 0, 3, '㇐', 'M28,54c17,-1,34,-1,51,0'),
 (unicode('日'), 0, 4, '㇐', 'M28,92c17,-1,34,-1,51,0'),
 (unicode('月'), 0, 1, '㇒', 'M32,14c0,30,0,60,-14,82'),
 (unicode('月'), 0, 2, '㇆', 'M33,15c15,0,30,-1,44,-1c0,30,-1,60,-2,78c0,3,-4,4,-8,2'),
 (unicode('月'), 0, 3, '㇐', 'M34,40c14,-1,28,-1,42,0'),
 (unicode('月'), 0, 4, '㇐', 'M34,64c14,-1,28,-1,42,0'),
 (unicode('山'), 0, 1, '㇑', 'M54,12c0,22.67,0,45.33,0,68'),
 (unicode('山'), 0, 2, '㇗', 'M22,36c0,15,0,30,1,44c20,0,45,0,64,0'),
 (unicode('山'), 0, 3, '㇑', 'M86,34c0,16,0,32,0,48'),
 (unicode('川'), 0, 1, '㇒', 'M26,20c0,25,-2,50,-12,72'),
 (unicode('川'), 0, 2, '㇑', 'M54,24c0,18,0,36,0,54'),
 (unicode('川'), 0, 3, '㇑', 'M84,14c0,26.67,0,53.33,0,80'),
 (unicode('水'), 0, 1, '㇚', 'M54,12c0,25,0,55,0,80c0,4,-4,6,-10,2'),
 (unicode('水'), 0, 2, '㇇', 'M20,38c10,0,20,0,24,0c-5,20,-15,35,-28,46'),
 (unicode('水'), 0, 3, '㇒', 'M80,28c-6,7,-14,14,-22,18'),
 (unicode('水'), 0, 4, '㇏', 'M58,44c8,18,20,35,38,46'),
 (unicode('火'), 0, 1, '㇔', 'M24,32c4,6,8,14,10,20'),
 (unicode('火'), 0, 2, '㇒', 'M84,26c-4,8,-8,16,-12,22'),
 (unicode('火'), 0, 3, '㇒', 'M55,12c0,35,-10,65,-40,84'),
 (unicode('火'), 0, 4, '㇏', 'M56,56c10,15,25,30,40,38'),
 (unicode('木'), 0, 1, '㇐', 'M16,38c25.67,-1.33,51.33,-1.67,77,-1'),
 (unicode('木'), 0, 2, '㇑', 'M54,12c0,28,0,56,0,84'),
 (unicode('木'), 0, 3, '㇒', 'M53,39c-8,18,-20,34,-38,48'),
 (unicode('木'), 0, 4, '㇏', 'M56,40c10,16,22,32,38,44'),
 (unicode('本'), 1, 1, '㇐', 'M16,38c25.67,-1.33,51.33,-1.67,77,-1'),
 (unicode('本'), 1, 2, '㇑', 'M54,12c0,28,0,56,0,84'),
 (unicode('本'), 1, 3, '㇒', 'M53,39c-8,18,-20,34,-38,48'),
 (unicode('本'), 1, 4, '㇏', 'M56,40c10,16,22,32,38,44'),
 (unicode('本'), 2, 5, '㇐', 'M36,74c12,-1,24,-1,36,0'),
 (unicode('大'), 0, 1, '㇐', 'M16,40c25.67,-1.33,51.33,-1.67,77,-1'),
 (unicode('大'), 0, 2, '㇒', 'M54,14c0,30,-12,62,-40,82'),
 (unicode('大'), 0, 3, '㇏', 'M56,44c10,20,24,38,40,48'),
 (unicode('小'), 0, 1, '㇚', 'M54,12c0,25,0,55,0,80c0,4,-4,6,-10,2'),
 (unicode('小'), 0, 2, '㇒', 'M30,40c-3,12,-8,24,-14,34'),
 (unicode('小'), 0, 3, '㇔', 'M76,38c5,10,10,22,16,32'),
 (unicode('中'), 1, 1, '㇑', 'M22,34c0.33,10,0.67,20,1,30'),
 (unicode('中'), 1, 2, '㇕', 'M23,35c20,-1,40,-1,62,-2c0,10,-1,20,-1,28'),
 (unicode('中'), 1, 3, '㇐', 'M24,62c20,-1,40,-1,60,0'),
 (unicode('中'), 2, 4, '㇑', 'M54,10c0,29.33,0,58.67,0,88'),
 (unicode('子'), 0, 1, '㇇', 'M28,20c15,0,35,-1,50,-2c-6,8,-14,16,-22,22'),
 (unicode('子'), 0, 2, '㇚', 'M55,40c0,15,0,35,0,50c0,4,-4,6,-10,3'),
 (unicode('子'), 0, 3, '㇐', 'M16,56c25.67,-1.33,51.33,-1.67,77,-1'),
 (unicode('元'), 1, 1, '㇐', 'M30,22c16,-1,32,-1,48,0'),
 (unicode('元'), 1, 2, '㇐', 'M16,44c25.33,-1,50.67,-1,76,0'),
 (unicode('元'), 2, 3, '㇒', 'M42,46c0,18,-8,34,-26,46'),
 (unicode('元'), 2, 4, '㇟', 'M64,46c0,15,0,30,0,40c0,5,4,7,10,7c8,0,14,0,20,-2'),
 (unicode('今'), 1, 1, '㇒', 'M54,12c-8,15,-20,28,-40,40'),
 (unicode('今'), 1, 2, '㇏', 'M56,14c10,14,22,26,40,36'),
 (unicode('今'), 0, 3, '㇐', 'M40,50c7.33,-1,14.67,-1,22,0'),
 (unicode('今'), 0, 4, '㇇', 'M32,66c15,0,30,0,42,-1c-6,10,-14,20,-22,30'),
 (unicode('あ'), 0, 1, '㇐', 'M28,30c15,1,35,1,52,-2'),
 (unicode('あ'), 0, 2, '㇑', 'M50,14c-2,25,0,55,6,78'),
 (unicode('あ'), 0, 3, '㇛', 'M68,44c-8,25,-25,42,-40,38c-12,-4,-8,-24,12,-32c25,-10,50,0,52,20c2,18,-10,30,-30,34'),
 (unicode('い'), 0, 1, '㇚', 'M26,26c-4,25,0,50,12,58c6,4,8,-4,10,-10'),
 (unicode('い'), 0, 2, '㇔', 'M74,36c10,10,14,24,14,36'),
 (unicode('う'), 0, 1, '㇔', 'M40,14c10,2,20,5,28,8'),
 (unicode('う'), 0, 2, '㇇', 'M30,42c20,-8,45,-8,48,12c3,20,-15,36,-36,46'),
 (unicode('え'), 0, 1, '㇔', 'M42,14c10,2,20,5,26,8'),
 (unicode('え'), 0, 2, '㇛', 'M30,40c15,-3,30,-4,40,-4c-15,15,-35,35,-46,52c12,-12,20,-16,26,-12c4,3,2,12,8,12c10,0,22,0,30,-2'),
 (unicode('お'), 0, 1, '㇐', 'M20,34c15,1,30,1,44,-1'),
 (unicode('お'), 0, 2, '㇛', 'M42,14c0,20,0,45,2,70c0,8,-6,10,-14,6c-10,-5,-6,-16,8,-18c20,-3,40,4,50,18'),
 (unicode('お'), 0, 3, '㇔', 'M74,20c6,4,12,10,14,16'),
 (unicode('ア'), 0, 1, '㇇', 'M22,26c20,0,45,-1,64,-2c-6,10,-16,20,-28,26'),
 (unicode('ア'), 0, 2, '㇒', 'M52,42c0,20,-6,38,-22,54'),
 (unicode('イ'), 0, 1, '㇒', 'M76,16c-14,20,-32,36,-58,48'),
 (unicode('イ'), 0, 2, '㇑', 'M56,42c0,18.67,0,37.33,0,56'),
 (unicode('ウ'), 0, 1, '㇑', 'M54,10c0,6,0,12,0,18'),
 (unicode('ウ'), 0, 2, '㇑', 'M24,30c0,7.33,0,14.67,0,22'),
 (unicode('ウ'), 0, 3, '㇇', 'M25,31c20,-1,40,-1,58,-2c-2,25,-15,48,-40,64'),
 (unicode('エ'), 0, 1, '㇐', 'M26,26c18.67,-1.33,37.33,-1.67,56,-1'),
 (unicode('エ'), 0, 2, '㇑', 'M54,27c0,18.33,0,36.67,0,55'),
 (unicode('エ'), 0, 3, '㇐', 'M14,84c27,-1.33,54,-1.67,81,-1'),
 (unicode('オ'), 0, 1, '㇐', 'M16,40c25.67,-1.33,51.33,-1.67,77,-1'),
 (unicode('オ'), 0, 2, '㇚', 'M60,12c0,25,0,50,0,80c0,4,-4,6,-10,2'),
 (unicode('オ'), 0, 3, '㇒', 'M58,42c-10,18,-24,34,-42,44');
