-- Stand-in for the app's web backend: the seed data of the replacement server (stubs/backend).
-- Region ids are the app's local list (DatabaseHelper, ISTAT order 1..20). Dates are relative to
-- the day the database is loaded, so offers and events never expire. No users, reviews or
-- favourites: the app creates them.

INSERT INTO regioni (id, nome) VALUES (1, 'Piemonte'), (3, 'Lombardia'), (12, 'Lazio');
INSERT INTO province (id, nome, sigla, regione_id) VALUES (1, 'Torino', 'TO', 1), (2, 'Milano', 'MI', 3), (3, 'Roma', 'RM', 12);
INSERT INTO comuni (id, nome, provincia_id, latitudine, longitudine) VALUES
	(1, 'Torino', 1, 45.0703, 7.6869),
	(2, 'Milano', 2, 45.4642, 9.1900),
	(3, 'Monza', 2, 45.5845, 9.2744),
	(4, 'Roma', 3, 41.9028, 12.4964);

INSERT INTO categorie (id, nome, icona) VALUES
	(1, 'Ristoranti', 'categoria_1'),
	(2, 'Hotel', 'categoria_2'),
	(3, 'Bar, gelaterie e pasticcerie', 'categoria_3'),
	(4, 'Farmacie', 'categoria_4'),
	(5, 'Negozi bio', 'categoria_5'),
	(6, 'Specialisti', 'categoria_6');
INSERT INTO categorie_eventi (id, nome, icona) VALUES
	(1, 'Feste e sagre', 'categoria_evento_1'),
	(2, 'Corsi e laboratori', 'categoria_evento_2'),
	(3, 'Conferenze', 'categoria_evento_3'),
	(4, 'Cene e degustazioni', 'categoria_evento_4');

INSERT INTO strutture (id, nome, tipo, comune_id, indirizzo, telefono, sito, latitudine, longitudine,
		certificata, rivista, specialita_1, specialita_2, specialita_3, copertina, thumb) VALUES
	(1, 'Il Germoglio', 1, 2, 'Via Solferino 12', '02 1234567', 'www.ilgermoglio.example', 45.4781, 9.1879,
		'SI', '1', 'Cucina vegana', 'Senza glutine', 'Crudista', 'germoglio.png', 'germoglio_thumb.png'),
	(2, 'Trattoria Radice', 1, 2, 'Corso di Porta Romana 40', '02 7654321', '', 45.4561, 9.1951,
		'NO', '0', 'Cucina tradizionale', 'Piatti vegani', '', 'radice.png', 'radice_thumb.png'),
	(3, 'Gelateria Mandorla', 3, 2, 'Via Vigevano 8', '02 5550101', '', 45.4562, 9.1737,
		'SI', '0', 'Gelati vegani', '', '', 'mandorla.png', 'mandorla_thumb.png'),
	(4, 'Hotel Foglia Verde', 2, 2, 'Viale Monza 120', '02 5550202', 'www.fogliaverde.example', 45.4952, 9.2214,
		'NO', '1', 'Colazione vegana', '', '', 'fogliaverde.png', 'fogliaverde_thumb.png'),
	(5, 'Osteria Campo Verde', 1, 4, 'Via dei Giubbonari 21', '06 1234567', 'www.campoverde.example', 41.8945, 12.4729,
		'SI', '1', 'Cucina romana vegana', 'Pasta fresca', '', 'campoverde.png', 'campoverde_thumb.png'),
	(6, 'Bottega Bio Tevere', 5, 4, 'Via della Lungara 5', '06 5550303', '', 41.8935, 12.4670,
		'NO', '0', 'Alimenti biologici', 'Sfuso', '', 'tevere.png', 'tevere_thumb.png'),
	(7, 'Farmacia Erbe Antiche', 4, 4, 'Via Nazionale 150', '06 5550404', '', 41.9009, 12.4920,
		'NO', '0', 'Fitoterapia', '', '', 'erbe.png', 'erbe_thumb.png');

INSERT INTO offerte (id, idstruttura, titolo, descrizione, condizioni, prezzo, risparmio, sconto, inizio, scadenza, immagine, thumb) VALUES
	(1, 1, 'Menu degustazione', 'Cinque portate vegane con calice di vino bio.', 'Su prenotazione, dal lunedi al giovedi.',
		25.0, 10.0, 29, DATEADD('DAY', -5, CURRENT_DATE), DATEADD('DAY', 30, CURRENT_DATE), 'offerta_1.png', 'offerta_1_thumb.png'),
	(2, 3, 'Due coni al prezzo di uno', 'Due coni da due gusti di gelato vegano.', 'Valida tutti i giorni.',
		3.5, 3.5, 50, DATEADD('DAY', -1, CURRENT_DATE), DATEADD('DAY', 20, CURRENT_DATE), 'offerta_2.png', 'offerta_2_thumb.png'),
	(3, 6, 'Sconto sulla spesa bio', 'Spesa di 25 euro di prodotti biologici a 20 euro.', 'Una volta per cliente.',
		20.0, 5.0, 20, CURRENT_DATE, DATEADD('DAY', 45, CURRENT_DATE), 'offerta_3.png', 'offerta_3_thumb.png');

INSERT INTO eventi (id, titolo, categoria_id, descrizione, data_inizio, ora_inizio, data_fine, ora_fine, comune_id,
		indirizzo, latitudine, longitudine, tipo_prezzo, prezzo_partenza, prezzo_finale, link_biglietti, copertina, thumb) VALUES
	(1, 'Festa vegana di primavera', 1, 'Una giornata di cibo, musica e laboratori al parco.',
		DATEADD('DAY', 10, CURRENT_DATE), '10:00:00', DATEADD('DAY', 11, CURRENT_DATE), '20:00:00', 2,
		'Parco Sempione', 45.4728, 9.1775, '0', '', '', '', 'copertina.png', 'thumb.png'),
	(2, 'Corso di cucina vegetale', 2, 'Tre ore ai fornelli con uno chef: primi, secondi e dolci.',
		DATEADD('DAY', 14, CURRENT_DATE), '18:30:00', DATEADD('DAY', 14, CURRENT_DATE), '21:30:00', 2,
		'Via Solferino 12', 45.4781, 9.1879, '1', '30', '30', 'https://www.biglietti.example/corso', 'copertina.png', 'thumb.png'),
	(3, 'Conferenza: alimentazione e ambiente', 3, 'Incontro con medici e ricercatori.',
		DATEADD('DAY', 21, CURRENT_DATE), '17:00:00', DATEADD('DAY', 21, CURRENT_DATE), '19:00:00', 4,
		'Via Nazionale 194', 41.9003, 12.4897, '0', '', '', '', 'copertina.png', 'thumb.png'),
	(4, 'Cena crudista di degustazione', 4, 'Sette assaggi crudisti con abbinamenti.',
		DATEADD('DAY', 30, CURRENT_DATE), '20:30:00', DATEADD('DAY', 30, CURRENT_DATE), '23:00:00', 4,
		'Via dei Giubbonari 21', 41.8945, 12.4729, '1', '35', '40', 'https://www.biglietti.example/cena', 'copertina.png', 'thumb.png');

-- the places' and events' own gallery photos (idutente 0)
INSERT INTO foto (idutente, idstruttura, idevento, file, data) VALUES
	(0, 1, NULL, 'germoglio.png', LOCALTIMESTAMP),
	(0, 5, NULL, 'campoverde.png', LOCALTIMESTAMP),
	(0, NULL, 1, '1/copertina.png', LOCALTIMESTAMP);

INSERT INTO promozioni (id, idpromozione, foto, linkbanner, tipo, comune_id) VALUES
	(1, 1, 'banner.png', 'https://www.promozioni.example/germoglio', 0, 2);
INSERT INTO promozione_default (id, linkbanner) VALUES (1, 'https://www.promozioni.example/pubblicita');
