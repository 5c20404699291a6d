-- Stand-in for the app's database and translation servers (not the real service).
-- dict_fra-2.db: French glosses for the senses of dict_jpn-2.db, sample rows of our own making.
-- (id, num) is the entry id and sense num in dict_jpn-2.db; several meanings are '/'-separated.
-- Entry 1030 (月日) has no French gloss on purpose: a sense may lack a language.

CREATE TABLE db_info (key TEXT PRIMARY KEY, value_str TEXT, value_int INTEGER);
INSERT INTO db_info VALUES ('version', NULL, 2);
INSERT INTO db_info VALUES ('lang', 'fra', NULL);
INSERT INTO db_info VALUES ('creation_time', NULL, 1735689600000);

CREATE TABLE gloss (id INTEGER NOT NULL, num INTEGER NOT NULL, gloss TEXT NOT NULL, PRIMARY KEY (id, num));

INSERT INTO gloss VALUES
 (1001, 0, 'un'),
 (1002, 0, 'deux'),
 (1003, 0, 'trois'),
 (1004, 0, 'dessus/haut'),
 (1005, 0, 'personne/être humain'),
 (1006, 0, 'bouche'),
 (1007, 0, 'soleil'),
 (1007, 1, 'jour'),
 (1008, 0, 'lune'),
 (1008, 1, 'mois'),
 (1009, 0, 'montagne'),
 (1010, 0, 'rivière/fleuve'),
 (1011, 0, 'eau'),
 (1012, 0, 'feu/flamme'),
 (1013, 0, 'arbre/bois'),
 (1014, 0, 'livre'),
 (1015, 0, 'Japon'),
 (1016, 0, 'Japonais (personne)'),
 (1017, 0, 'grand/gros'),
 (1018, 0, 'petit'),
 (1019, 0, 'intérieur/milieu'),
 (1020, 0, 'enfant'),
 (1021, 0, 'adulte'),
 (1022, 0, 'population'),
 (1023, 0, 'volcan'),
 (1024, 0, 'maintenant'),
 (1025, 0, 'aujourd''hui'),
 (1025, 1, 'de nos jours'),
 (1026, 0, 'jour de l''An'),
 (1027, 0, 'janvier'),
 (1028, 0, 'mars'),
 (1029, 0, 'montagnes et rivières'),
 (1031, 0, 'merci'),
 (1032, 0, 'oui'),
 (1033, 0, 'non'),
 (1034, 0, 'ceci'),
 (1035, 0, 'télévision'),
 (1036, 0, 'café');
