-- Recipe pack "Dolci vegan", run by DatabaseHelper.addRecipePack("packs/dolci.sql").
-- Same format as ricette.sql. Adds the category "Dolci" and two recipes.

INSERT INTO ZCATEGORIA (Z_PK, ZNOME, ZTHUMB) VALUES (5, 'Dolci', 'ricette_cat_5');

INSERT INTO ZRICETTA (Z_PK, ZCATEGORIA, ZTITOLO, ZDESCRIZIONE, ZDOSI, ZCHEF) VALUES (101, 5, 'Torta al cioccolato', 'Mescolare farina, zucchero, cacao e lievito. Unire il latte di soia e l''olio, versare in una tortiera e cuocere a 180 gradi per 35 minuti.', 'Per 8 persone', 1);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (101, 'farina', '250 g', 'tipo 0');
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (101, 'zucchero', '150 g', 'di canna');
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (101, 'cacao', '40 g', 'amaro');
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (101, 'latte di soia', '300 ml', NULL);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (101, 'olio di semi', '80 ml', NULL);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (101, 'lievito', '1 bustina', 'per dolci');
INSERT INTO ZFOTO (ZIDRICETTA, ZFILE) VALUES (101, 'recipe_photos/101.png');

INSERT INTO ZRICETTA (Z_PK, ZCATEGORIA, ZTITOLO, ZDESCRIZIONE, ZDOSI, ZCHEF) VALUES (102, 5, 'Biscotti all''avena', 'Impastare i fiocchi d''avena con farina, zucchero, olio e acqua. Formare i biscotti e cuocerli a 180 gradi per 15 minuti.', 'Per 20 biscotti', 1);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (102, 'fiocchi d''avena', '150 g', NULL);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (102, 'farina', '100 g', 'integrale');
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (102, 'zucchero', '60 g', 'di canna');
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (102, 'olio di semi', '50 ml', NULL);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (102, 'acqua', '3 cucchiai', NULL);
INSERT INTO ZFOTO (ZIDRICETTA, ZFILE) VALUES (102, 'recipe_photos/102.png');
