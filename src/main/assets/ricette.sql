-- Recipes shipped with the app, run once by DatabaseHelper.onCreate after the tables exist.
-- One statement per line block, each ending with ";" at the end of a line; lines starting with
-- "--" are skipped. ZCATEGORIA.ZTHUMB is a drawable name; ZCHEF.ZIMMAGINE is a file in
-- assets/chef_images; a ZFOTO row's ZFILE is an asset whose bytes are loaded into ZIMMAGINE.

INSERT INTO ZCATEGORIA (Z_PK, ZNOME, ZTHUMB) VALUES (1, 'Antipasti', 'ricette_cat_1');
INSERT INTO ZCATEGORIA (Z_PK, ZNOME, ZTHUMB) VALUES (2, 'Primi piatti', 'ricette_cat_2');
INSERT INTO ZCATEGORIA (Z_PK, ZNOME, ZTHUMB) VALUES (3, 'Secondi piatti', 'ricette_cat_3');
INSERT INTO ZCATEGORIA (Z_PK, ZNOME, ZTHUMB) VALUES (4, 'Contorni', 'ricette_cat_4');

INSERT INTO ZCHEF (Z_PK, ZNOME, ZDESCRIZIONE, ZIMMAGINE, ZBLOG) VALUES (1, 'Giulia Verdi', 'Cuoca vegana, prepara piatti semplici della tradizione italiana con ingredienti di stagione.', 'chef_1.png', 'https://example.com/');

-- Antipasti
INSERT INTO ZRICETTA (Z_PK, ZCATEGORIA, ZTITOLO, ZDESCRIZIONE, ZDOSI, ZCHEF) VALUES (1, 1, 'Bruschette al pomodoro', 'Tagliare i pomodori a cubetti e condirli con olio, sale e basilico. Tostare il pane, strofinarlo con l''aglio e coprirlo con i pomodori.', 'Per 4 persone', 1);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (1, 'pane casereccio', '4 fette', NULL);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (1, 'pomodori', '3', 'maturi');
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (1, 'aglio', '1 spicchio', NULL);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (1, 'basilico', 'qualche foglia', 'fresco');
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (1, 'olio extravergine d''oliva', 'q.b.', NULL);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (1, 'sale', 'q.b.', NULL);
INSERT INTO ZFOTO (ZIDRICETTA, ZFILE) VALUES (1, 'recipe_photos/1.png');

INSERT INTO ZRICETTA (Z_PK, ZCATEGORIA, ZTITOLO, ZDESCRIZIONE, ZDOSI, ZCHEF) VALUES (2, 1, 'Hummus di ceci', 'Frullare i ceci con la tahina, il succo di limone, l''aglio e l''olio fino a ottenere una crema liscia. Regolare di sale.', 'Per 4 persone', 1);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (2, 'ceci', '400 g', 'lessati');
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (2, 'tahina', '2 cucchiai', NULL);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (2, 'limone', '1', 'il succo');
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (2, 'aglio', '1 spicchio', NULL);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (2, 'olio extravergine d''oliva', '3 cucchiai', NULL);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (2, 'sale', 'q.b.', NULL);
INSERT INTO ZFOTO (ZIDRICETTA, ZFILE) VALUES (2, 'recipe_photos/2.png');

-- Primi piatti
INSERT INTO ZRICETTA (Z_PK, ZCATEGORIA, ZTITOLO, ZDESCRIZIONE, ZDOSI, ZCHEF) VALUES (3, 2, 'Pasta e fagioli', 'Soffriggere cipolla, carota e sedano nell''olio, aggiungere la passata e i fagioli e cuocere 10 minuti. Unire acqua calda e cuocere la pasta nella zuppa.', 'Per 4 persone', 1);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (3, 'pasta corta', '250 g', 'tipo ditalini');
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (3, 'fagioli borlotti', '400 g', 'lessati');
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (3, 'cipolla', '1', NULL);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (3, 'carota', '1', NULL);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (3, 'sedano', '1 costa', NULL);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (3, 'passata di pomodoro', '200 ml', NULL);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (3, 'olio extravergine d''oliva', '2 cucchiai', NULL);
INSERT INTO ZFOTO (ZIDRICETTA, ZFILE) VALUES (3, 'recipe_photos/3.png');

INSERT INTO ZRICETTA (Z_PK, ZCATEGORIA, ZTITOLO, ZDESCRIZIONE, ZDOSI, ZCHEF) VALUES (4, 2, 'Risotto alla zucca', 'Rosolare la cipolla, aggiungere la zucca a cubetti e il riso. Cuocere aggiungendo il brodo poco alla volta per circa 18 minuti.', 'Per 4 persone', 1);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (4, 'riso carnaroli', '320 g', NULL);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (4, 'zucca', '500 g', 'pulita');
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (4, 'cipolla', '1', NULL);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (4, 'brodo vegetale', '1 l', 'caldo');
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (4, 'olio extravergine d''oliva', '2 cucchiai', NULL);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (4, 'sale', 'q.b.', NULL);
INSERT INTO ZFOTO (ZIDRICETTA, ZFILE) VALUES (4, 'recipe_photos/4.png');

-- Secondi piatti
INSERT INTO ZRICETTA (Z_PK, ZCATEGORIA, ZTITOLO, ZDESCRIZIONE, ZDOSI, ZCHEF) VALUES (5, 3, 'Polpette di lenticchie', 'Schiacciare le lenticchie con aglio, prezzemolo e sale, unire il pangrattato e formare le polpette. Cuocere in forno a 200 gradi per 20 minuti.', 'Per 4 persone', 1);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (5, 'lenticchie', '300 g', 'lessate');
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (5, 'pangrattato', '80 g', NULL);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (5, 'prezzemolo', '1 ciuffo', 'tritato');
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (5, 'aglio', '1 spicchio', NULL);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (5, 'sale', 'q.b.', NULL);
INSERT INTO ZFOTO (ZIDRICETTA, ZFILE) VALUES (5, 'recipe_photos/5.png');

INSERT INTO ZRICETTA (Z_PK, ZCATEGORIA, ZTITOLO, ZDESCRIZIONE, ZDOSI, ZCHEF) VALUES (6, 3, 'Tofu alla piastra con verdure', 'Tagliare il tofu a fette e marinarlo nella salsa di soia. Cuocerlo sulla piastra con le zucchine e il peperone a listarelle.', 'Per 2 persone', 1);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (6, 'tofu', '300 g', 'compatto');
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (6, 'zucchine', '2', NULL);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (6, 'peperone', '1', 'rosso');
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (6, 'salsa di soia', '2 cucchiai', NULL);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (6, 'olio extravergine d''oliva', '1 cucchiaio', NULL);
INSERT INTO ZFOTO (ZIDRICETTA, ZFILE) VALUES (6, 'recipe_photos/6.png');

-- Contorni
INSERT INTO ZRICETTA (Z_PK, ZCATEGORIA, ZTITOLO, ZDESCRIZIONE, ZDOSI, ZCHEF) VALUES (7, 4, 'Patate al forno al rosmarino', 'Tagliare le patate a spicchi, condirle con olio, sale, aglio e rosmarino. Cuocere in forno a 200 gradi per 40 minuti.', 'Per 4 persone', 1);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (7, 'patate', '800 g', NULL);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (7, 'rosmarino', '2 rametti', 'fresco');
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (7, 'aglio', '2 spicchi', NULL);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (7, 'olio extravergine d''oliva', '4 cucchiai', NULL);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (7, 'sale', 'q.b.', NULL);
INSERT INTO ZFOTO (ZIDRICETTA, ZFILE) VALUES (7, 'recipe_photos/7.png');

INSERT INTO ZRICETTA (Z_PK, ZCATEGORIA, ZTITOLO, ZDESCRIZIONE, ZDOSI, ZCHEF) VALUES (8, 4, 'Caponata', 'Friggere le melanzane a cubetti. A parte cuocere cipolla, sedano, passata, capperi e olive, unire le melanzane e insaporire con aceto e zucchero.', 'Per 4 persone', 1);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (8, 'melanzane', '2', NULL);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (8, 'sedano', '2 coste', NULL);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (8, 'cipolla', '1', NULL);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (8, 'capperi', '1 cucchiaio', 'dissalati');
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (8, 'olive verdi', '50 g', NULL);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (8, 'passata di pomodoro', '200 ml', NULL);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (8, 'aceto di vino', '3 cucchiai', NULL);
INSERT INTO ZINGREDIENTE (ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA) VALUES (8, 'zucchero', '1 cucchiaio', NULL);
INSERT INTO ZFOTO (ZIDRICETTA, ZFILE) VALUES (8, 'recipe_photos/8.png');
