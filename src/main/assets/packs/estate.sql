-- Recipe pack "Ricette d'estate", run by DatabaseHelper.addRecipePack("packs/estate.sql").
-- Same format as ricette.sql. Adds two recipes to the existing categories Primi piatti and
-- Antipasti.

INSERT INTO ZRICETTA (Z_PK, ZCATEGORIA, ZTITOLO, ZDESCRIZIONE, ZDOSI, ZCHEF) VALUES (201, 2, 'Insalata di farro', 'Lessare il farro e lasciarlo raffreddare. Condirlo con pomodorini, cetriolo, olive e basilico, olio e sale.', 'Per 4 persone', 1);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (201, 'farro', '250 g', 'perlato');
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (201, 'pomodorini', '200 g', NULL);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (201, 'cetriolo', '1', NULL);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (201, 'olive nere', '50 g', 'denocciolate');
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (201, 'basilico', 'qualche foglia', 'fresco');
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (201, 'olio extravergine d''oliva', '3 cucchiai', NULL);
INSERT INTO ZFOTO (ZIDRICETTA, ZFILE) VALUES (201, 'recipe_photos/201.png');

INSERT INTO ZRICETTA (Z_PK, ZCATEGORIA, ZTITOLO, ZDESCRIZIONE, ZDOSI, ZCHEF) VALUES (202, 1, 'Gazpacho', 'Frullare pomodori, cetriolo, peperone, cipolla e pane ammollato con olio, aceto e sale. Servire ben freddo.', 'Per 4 persone', 1);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (202, 'pomodori', '1 kg', 'maturi');
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (202, 'cetriolo', '1', NULL);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (202, 'peperone', '1', 'rosso');
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (202, 'cipolla', 'mezza', NULL);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (202, 'pane', '2 fette', 'raffermo');
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (202, 'aceto di vino', '2 cucchiai', NULL);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (202, 'olio extravergine d''oliva', '4 cucchiai', NULL);
INSERT INTO ZFOTO (ZIDRICETTA, ZFILE) VALUES (202, 'recipe_photos/202.png');
