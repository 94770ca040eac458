/*
 * Stand-in for the app's web backend: the endpoints of the replacement server (see Backend). Each
 * public method answers <base>/<method name>.php with the fields the app sends and in the form its
 * caller parses: a List is sent as one JSON array on one line, a JSONObject as is, a String as plain
 * text. Every answer is computed from the H2 database and the upload folder.
 */
package backend;

import backend.Backend.Req;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONException;
import org.json.JSONObject;

final class Api {

	private static final int PAGINA = 25;
	private final Connection c;
	private final Path dir;

	Api(Connection c, Path dir) {
		this.c = c;
		this.dir = dir;
	}

	// ================================================================ accounts

	public Object login_email(Req r) throws Exception {
		Map<String, Object> u = one("SELECT * FROM utenti WHERE LOWER(email)=LOWER(?)", r.s("email"));
		if (u == null || r.s("password").isEmpty() || !r.s("password").equalsIgnoreCase(str(u.get("password"))))
			return "error";
		return utente(u).put("risultato", "ok");
	}

	public Object checkFBid(Req r) throws Exception {
		Map<String, Object> u = r.s("fbid").isEmpty() ? null : one("SELECT * FROM utenti WHERE facebook_id=?", r.s("fbid"));
		if (u == null)
			return obj("risultato", "no");
		return utente(u).put("risultato", "si").put("idutente", str(u.get("id")));
	}

	public Object checkesistenzausername(Req r) throws Exception {
		return one("SELECT id FROM utenti WHERE LOWER(username)=LOWER(?)", r.s("username").trim()) != null ? "esiste" : "libero";
	}

	public Object checkesistenzaemail(Req r) throws Exception {
		return one("SELECT id FROM utenti WHERE LOWER(email)=LOWER(?)", r.s("email").trim()) != null ? "esiste" : "libero";
	}

	public Object registrazione(Req r) throws Exception {
		return nuovoUtente(r, "");
	}

	public Object addusermysql(Req r) throws Exception {
		return nuovoUtente(r, r.s("facebookid"));
	}

	private Object nuovoUtente(Req r, String facebookId) throws Exception {
		String username = r.s("username").trim(), email = r.s("email").trim(), password = r.s("password");
		if (username.isEmpty() || password.isEmpty())
			return obj("risultato", "error");
		if (one("SELECT id FROM utenti WHERE LOWER(username)=LOWER(?)", username) != null)
			return obj("risultato", "user esistente");
		if (!email.isEmpty() && one("SELECT id FROM utenti WHERE LOWER(email)=LOWER(?)", email) != null)
			return obj("risultato", "email esistente");
		int id = insert("INSERT INTO utenti (username, email, password, facebook_id, data) VALUES (?, ?, ?, ?, ?)",
				username, email, password.toUpperCase(Locale.ROOT), facebookId, adesso());
		salvaFotoUtente(id, r.bytes("immagine"), r.bytes("thumb"));
		return obj("risultato", "registrato", "idutente", String.valueOf(id));
	}

	/** USERIMG/<id>.jpg and USERTHUMB/<id>_thumb.jpg; the default picture when none is sent. */
	private void salvaFotoUtente(int id, byte[] foto, byte[] thumb) throws Exception {
		byte[] def = null;
		if (foto == null || thumb == null)
			try (InputStream in = Backend.resource("utente_default.png")) {
				def = in.readAllBytes();
			}
		scrivi("USERIMG/" + id + ".jpg", foto != null ? foto : def);
		scrivi("USERTHUMB/" + id + "_thumb.jpg", thumb != null ? thumb : foto != null ? foto : def);
		exec("UPDATE utenti SET foto=?, thumb=? WHERE id=?", id + ".jpg", id + "_thumb.jpg", id);
	}

	public Object cambiaemail(Req r) throws Exception {
		Map<String, Object> u = auth(r);
		String nuova = r.s("nuovaemail").trim();
		if (u == null || nuova.isEmpty())
			return obj("risultato", "error");
		Map<String, Object> altro = one("SELECT id FROM utenti WHERE LOWER(email)=LOWER(?)", nuova);
		if (altro != null && num(altro.get("id")) != num(u.get("id")))
			return obj("risultato", "error");
		exec("UPDATE utenti SET email=? WHERE id=?", nuova, u.get("id"));
		return obj("risultato", "aggiornato");
	}

	public Object cambiapassword(Req r) throws Exception {
		Map<String, Object> u = auth(r);
		if (u == null || r.s("nuovapassword").isEmpty())
			return obj("risultato", "error");
		exec("UPDATE utenti SET password=? WHERE id=?", r.s("nuovapassword").toUpperCase(Locale.ROOT), u.get("id"));
		return obj("risultato", "aggiornato");
	}

	public Object aggiornathumbprofilo(Req r) throws Exception {
		Map<String, Object> u = auth(r);
		if (u == null || r.bytes("immagine") == null)
			return obj("risultato", "error");
		salvaFotoUtente(num(u.get("id")), r.bytes("immagine"), r.bytes("thumb"));
		return obj("risultato", "ok");
	}

	public Object estraidettagliutente(Req r) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (Map<String, Object> m : q("SELECT u.id, u.username, "
				+ "(SELECT COUNT(*) FROM foto g WHERE g.idutente=u.id) AS numerofoto, "
				+ "(SELECT COUNT(*) FROM recensioni v WHERE v.idutente=u.id) AS numerorecensioni, "
				+ "(SELECT COUNT(*) FROM preferiti f WHERE f.idutente=u.id) AS numeropreferiti "
				+ "FROM utenti u WHERE u.id=?", r.i("idutente")))
			out.add(obj("idutente", m.get("id"), "username", m.get("username"), "numerofoto", m.get("numerofoto"),
					"numerorecensioni", m.get("numerorecensioni"), "numeropreferiti", m.get("numeropreferiti")));
		return out;
	}

	public Object inviafeedback(Req r) throws Exception {
		Map<String, Object> u = auth(r);
		if (u == null || r.s("descrizione").trim().isEmpty() && r.s("titolo").trim().isEmpty())
			return obj("risultato", "error");
		insert("INSERT INTO feedback (idutente, email, titolo, descrizione, data) VALUES (?, ?, ?, ?, ?)",
				u.get("id"), r.s("email"), r.s("titolo"), r.s("descrizione"), adesso());
		return obj("risultato", "inviato");
	}

	private JSONObject utente(Map<String, Object> u) throws JSONException {
		return obj("idutente", u.get("id"), "username", u.get("username"), "password", u.get("password"),
				"email", u.get("email"), "foto", u.get("foto"), "thumb", u.get("thumb"), "facebook_id", u.get("facebook_id"));
	}

	/**
	 * The user the call's credentials name: username, else e-mail, else idutente/id_utente, with
	 * the upper-case MD5 password; an id sent as well must be that user's.
	 */
	private Map<String, Object> auth(Req r) throws Exception {
		String pw = r.s("password");
		int id = r.i("idutente") > 0 ? r.i("idutente") : r.i("id_utente");
		Map<String, Object> u;
		if (!r.s("username").isEmpty())
			u = one("SELECT * FROM utenti WHERE username=?", r.s("username"));
		else if (!r.s("email").isEmpty())
			u = one("SELECT * FROM utenti WHERE LOWER(email)=LOWER(?)", r.s("email"));
		else
			u = one("SELECT * FROM utenti WHERE id=?", id);
		if (u == null || pw.isEmpty() || !pw.equalsIgnoreCase(str(u.get("password"))))
			return null;
		if (id > 0 && id != num(u.get("id")))
			return null;
		return u;
	}

	// ================================================================ categories and places

	public Object estraicategorie(Req r) throws Exception {
		return categorie();
	}

	public Object estraicategorieconnumero(Req r) throws Exception {
		return categorie();
	}

	private List<JSONObject> categorie() throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (Map<String, Object> m : q("SELECT k.*, (SELECT COUNT(*) FROM offerte o JOIN strutture s ON s.id=o.idstruttura "
				+ "WHERE s.tipo=k.id AND s.stato='approvata' AND " + ATTIVA + ") AS numero FROM categorie k ORDER BY k.id"))
			out.add(obj("categoria_id", m.get("id"), "categoria_nome", m.get("nome"), "categoria_icona", m.get("icona"),
					"numero_offerte", m.get("numero")));
		return out;
	}

	public Object estraicategorieeventi(Req r) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (Map<String, Object> m : q("SELECT * FROM categorie_eventi ORDER BY id"))
			out.add(obj("categoria_id", m.get("id"), "categoria_nome", m.get("nome"), "categoria_icona", m.get("icona")));
		return out;
	}

	public Object estraiprovince(Req r) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (Map<String, Object> m : q("SELECT * FROM province WHERE regione_id=? ORDER BY nome", r.i("regione_id")))
			out.add(obj("provincia_id", m.get("id"), "provincia_nome", m.get("nome"), "provincia_sigla", m.get("sigla")));
		return out;
	}

	public Object estraicomuni(Req r) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (Map<String, Object> m : q("SELECT * FROM comuni WHERE provincia_id=? ORDER BY nome", r.i("provincia_id")))
			out.add(obj("comune_id", m.get("id"), "comune_nome", m.get("nome")));
		return out;
	}

	/** Towns whose name starts with the text (then those containing it). */
	public Object ricercacomune(Req r) throws Exception {
		String t = r.s("testo").trim();
		List<JSONObject> out = new ArrayList<>();
		if (t.isEmpty())
			return out;
		for (Map<String, Object> m : q("SELECT c.*, p.sigla, p.regione_id FROM comuni c JOIN province p ON p.id=c.provincia_id "
				+ "WHERE LOWER(c.nome) LIKE ? ORDER BY CASE WHEN LOWER(c.nome) LIKE ? THEN 0 ELSE 1 END, c.nome",
				"%" + t.toLowerCase(Locale.ROOT) + "%", t.toLowerCase(Locale.ROOT) + "%"))
			out.add(obj("idstringa", m.get("id"), "nome", m.get("nome"), "siglaprovincia", m.get("sigla"),
					"provincia", m.get("provincia_id"), "regione", m.get("regione_id")));
		return out;
	}

	/** Public places whose name contains the text. */
	public Object ricercalibera(Req r) throws Exception {
		String t = r.s("testo").trim();
		List<JSONObject> out = new ArrayList<>();
		if (t.isEmpty())
			return out;
		for (Map<String, Object> m : q("SELECT s.id, s.nome, s.tipo, c.nome AS citta, k.icona FROM strutture s "
				+ "JOIN comuni c ON c.id=s.comune_id JOIN categorie k ON k.id=s.tipo "
				+ "WHERE s.stato='approvata' AND LOWER(s.nome) LIKE ? ORDER BY s.nome", "%" + t.toLowerCase(Locale.ROOT) + "%"))
			out.add(obj("idstringa", m.get("id"), "nome", m.get("nome"), "idcategoria", m.get("tipo"), "citta", m.get("citta"),
					"categoriaicona", m.get("icona")));
		return out;
	}

	private static final String ATTIVA = "o.inizio<=CURRENT_DATE AND o.scadenza>=CURRENT_DATE";

	private static final String STRUTTURE = "SELECT s.*, c.nome AS comune_nome, c.provincia_id, p.sigla, r.nome AS regione_nome, "
			+ "k.nome AS categoria_nome, "
			+ "(SELECT AVG(v.voto) FROM recensioni v WHERE v.idstruttura=s.id) AS media, "
			+ "(SELECT COUNT(*) FROM recensioni v WHERE v.idstruttura=s.id) AS nrec, "
			+ "(SELECT COUNT(*) FROM preferiti f WHERE f.idstruttura=s.id) AS npref, "
			+ "(SELECT COUNT(*) FROM preferiti f WHERE f.idstruttura=s.id AND f.idutente=?) AS mio, "
			+ "(SELECT COUNT(*) FROM offerte o WHERE o.idstruttura=s.id AND " + ATTIVA + ") AS nofferte, "
			+ "(SELECT g.file FROM foto g WHERE g.idstruttura=s.id ORDER BY g.id FETCH FIRST ROW ONLY) AS primafoto "
			+ "FROM strutture s JOIN comuni c ON c.id=s.comune_id JOIN province p ON p.id=c.provincia_id "
			+ "JOIN regioni r ON r.id=p.regione_id JOIN categorie k ON k.id=s.tipo ";

	/** A place as every caller reads it (lists, detail, favourites). */
	private JSONObject struttura(Map<String, Object> m, double km) throws JSONException {
		return obj("idhotel", m.get("id"), "nome", m.get("nome"), "certificata", m.get("certificata"), "rivista", m.get("rivista"),
				"totalerecensioni", m.get("nrec"), "comune", m.get("comune_nome"), "provincia", m.get("sigla"),
				"regione", m.get("regione_nome"), "comunenome", m.get("comune_nome"), "provincianome", m.get("sigla"),
				"copertina", m.get("copertina"), "thumb", m.get("thumb"), "favorita", num(m.get("mio")) > 0 ? 1 : 0,
				"distanza", String.format(Locale.US, "%.1f", km), "nazione", m.get("nazione"), "indirizzo", m.get("indirizzo"),
				"latitudine", str(m.get("latitudine")), "longitudine", str(m.get("longitudine")), "telefono", m.get("telefono"),
				"voto", media(m.get("media")), "sito", m.get("sito"), "specialita_1", m.get("specialita_1"),
				"specialita_2", m.get("specialita_2"), "specialita_3", m.get("specialita_3"), "numeroofferte", m.get("nofferte"),
				"popolarita", m.get("npref"), "foto", m.get("primafoto") == null ? "nofoto" : m.get("primafoto"),
				"tipo", str(m.get("tipo")), "id_categoria", str(m.get("tipo")), "nome_categoria", m.get("categoria_nome"),
				"data_inizio", "", "ora_inizio", "", "data_fine", "", "ora_fine", "", "tipo_prezzo", "",
				"prezzo_partenza", "", "prezzo_finale", "", "link_biglietti", "");
	}

	public Object estraistrutture_new(Req r) throws Exception {
		return strutture(r, r.i("limite") > 0 ? r.i("limite") : PAGINA, 0, "");
	}

	public Object estraistrutturepiuvecchie_new(Req r) throws Exception {
		return strutture(r, r.i("numeronotizie") > 0 ? r.i("numeronotizie") : PAGINA, r.i("idpiuvecchio"), r.s("id_attuali"));
	}

	/**
	 * The category's public places in the scope of tiporichiesta (base or "": the comune;
	 * provincia: the province; geo: within filtrodistanza km when it is over 0; richiestatutte:
	 * all), with the VeganOK section/filter and the Terranuova filter, ordered by ordinamento
	 * (distance by default), a page after the row idpiuvecchio without the ids already shown.
	 */
	private List<JSONObject> strutture(Req r, int limite, int dopo, String mostrati) throws Exception {
		double lat = r.d("latitudine"), lon = r.d("longitudine");
		int tipo = r.i("tipostruttura"), comune = r.i("comune"), raggio = r.i("filtrodistanza");
		String scope = r.s("tiporichiesta"), ordine = r.s("ordinamento");
		int provincia = r.i("provincia");
		if (provincia <= 0) {
			Map<String, Object> cm = one("SELECT provincia_id FROM comuni WHERE id=?", comune);
			provincia = cm == null ? 0 : num(cm.get("provincia_id"));
		}
		boolean veganok = r.s("sezione").equalsIgnoreCase("veganok") || r.s("filtroveganok").equalsIgnoreCase("VEGANOK")
				|| ordine.equals("VEGANOK");
		boolean terranuova = r.s("filtroterranuova").equalsIgnoreCase("TERRANUOVA");
		List<JSONObject> rows = new ArrayList<>();
		Map<JSONObject, Double> dist = new IdentityHashMap<>();
		for (Map<String, Object> m : q(STRUTTURE + "WHERE s.stato='approvata' ORDER BY s.id DESC", r.i("idutente"))) {
			double km = km(lat, lon, m);
			if (tipo > 0 && num(m.get("tipo")) != tipo)
				continue;
			if (scope.equals("provincia") ? num(m.get("provincia_id")) != provincia
					: scope.equals("geo") ? raggio > 0 && km > raggio
					: !scope.equals("richiestatutte") && num(m.get("comune_id")) != comune)
				continue;
			if (veganok && str(m.get("certificata")).equals("NO") || terranuova && !str(m.get("rivista")).equals("1"))
				continue;
			JSONObject o = struttura(m, km);
			dist.put(o, km);
			rows.add(o);
		}
		rows.sort(ordina(ordine, dist));
		return pagina(rows, "idhotel", dopo, mostrati, limite, false);
	}

	private static Comparator<JSONObject> ordina(String ordine, Map<JSONObject, Double> dist) {
		Comparator<JSONObject> byDist = Comparator.comparingDouble(dist::get);
		Comparator<JSONObject> cmp;
		switch (ordine) {
		case "VOTO":
			cmp = Comparator.comparingDouble((JSONObject o) -> -o.optDouble("voto")).thenComparing(byDist);
			break;
		case "RECENSIONI":
			cmp = Comparator.comparingInt((JSONObject o) -> -o.optInt("totalerecensioni")).thenComparing(byDist);
			break;
		case "POPOLARITA":
			cmp = Comparator.comparingDouble((JSONObject o) -> -o.optDouble("popolarita")).thenComparing(byDist);
			break;
		default:
			cmp = byDist;
		}
		return cmp;
	}

	public Object estraistrutturaperid(Req r) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (Map<String, Object> m : q(STRUTTURE + "WHERE s.id=?", r.i("idutente"), r.i("idstruttura")))
			out.add(struttura(m, 0));
		return out;
	}

	public Object estraigalleriastruttura(Req r) throws Exception {
		return galleria("SELECT g.*, COALESCE(u.username, s.nome) AS chi FROM foto g JOIN strutture s ON s.id=g.idstruttura "
				+ "LEFT JOIN utenti u ON u.id=g.idutente WHERE g.idstruttura=? ORDER BY g.id", r.i("idstruttura"));
	}

	public Object estraigalleriaevento(Req r) throws Exception {
		return galleria("SELECT g.*, COALESCE(u.username, e.titolo) AS chi FROM foto g JOIN eventi e ON e.id=g.idevento "
				+ "LEFT JOIN utenti u ON u.id=g.idutente WHERE g.idevento=? ORDER BY g.id", r.i("idevento"));
	}

	private List<JSONObject> galleria(String sql, int id) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (Map<String, Object> m : q(sql, id))
			out.add(obj("idfoto", m.get("id"), "foto", m.get("file"), "idutente", m.get("idutente"), "nomeutente", m.get("chi")));
		return out;
	}

	public Object aggiungifotostruttura(Req r) throws Exception {
		return nuovaFoto(r, r.i("idstruttura"), 0);
	}

	public Object aggiungifotoevento(Req r) throws Exception {
		return nuovaFoto(r, 0, r.i("id_evento"));
	}

	/** Place photos go to IMG_STRUTTURE_PUBLIC and THUMB_STRUTTURE_PUBLIC, event photos to IMG_EVENTI and IMG_EVENTI_THUMB. */
	private Object nuovaFoto(Req r, int struttura, int evento) throws Exception {
		Map<String, Object> u = auth(r);
		byte[] img = r.bytes("immagine");
		boolean esiste = struttura > 0 ? one("SELECT id FROM strutture WHERE id=?", struttura) != null
				: one("SELECT id FROM eventi WHERE id=?", evento) != null;
		if (u == null || img == null || !esiste)
			return obj("risultato", "error");
		int id = insert("INSERT INTO foto (idutente, idstruttura, idevento, idrecensione, file, data) VALUES (?, ?, ?, ?, '', ?)",
				u.get("id"), struttura > 0 ? struttura : null, evento > 0 ? evento : null, Math.max(r.i("id_recensione"), 0), adesso());
		String file = (struttura > 0 ? "s" + struttura : "e" + evento) + "_" + id + ".jpg";
		scrivi((struttura > 0 ? "IMG_STRUTTURE_PUBLIC/" : "IMG_EVENTI/") + file, img);
		scrivi((struttura > 0 ? "THUMB_STRUTTURE_PUBLIC/" : "IMG_EVENTI_THUMB/") + file, img);
		exec("UPDATE foto SET file=? WHERE id=?", file, id);
		return obj("risultato", "ok");
	}

	public Object addremovestrutturefavorite(Req r) throws Exception {
		return preferito(r, "idstruttura", r.i("idstruttura"), "strutture");
	}

	public Object addremoveeventifavoriti(Req r) throws Exception {
		return preferito(r, "idevento", r.i("id_evento"), "eventi");
	}

	private Object preferito(Req r, String col, int id, String tabella) throws Exception {
		Map<String, Object> u = auth(r);
		if (u == null || one("SELECT id FROM " + tabella + " WHERE id=?", id) == null)
			return obj("risultato", "error");
		Map<String, Object> f = one("SELECT id FROM preferiti WHERE idutente=? AND " + col + "=?", u.get("id"), id);
		if (f != null) {
			exec("DELETE FROM preferiti WHERE id=?", f.get("id"));
			return obj("risultato", "rimosso");
		}
		insert("INSERT INTO preferiti (idutente, " + col + ") VALUES (?, ?)", u.get("id"), id);
		return obj("risultato", "aggiunto");
	}

	/** id_categoria: "tutte" (places and events), "eventi", or a place category. */
	public Object estraipreferitistruttureutentetutte(Req r) throws Exception {
		return preferiti(r.i("idutente"), r.s("id_categoria"), 0, r.i("limite") > 0 ? r.i("limite") : PAGINA);
	}

	/** tipostruttura: the filter's choice, 0 (places and events), -1 (events) or a place category. */
	public Object estraistrutturefavoritepiuvecchie(Req r) throws Exception {
		int scelta = r.i("tipostruttura");
		String categoria = scelta > 0 ? String.valueOf(scelta) : scelta < 0 ? "eventi" : "tutte";
		return preferiti(r.i("idutente"), categoria, r.i("idpiuvecchio"), r.i("limite") > 0 ? r.i("limite") : PAGINA);
	}

	/**
	 * The user's favourites, newest first. An event is given in a place's keys; its pictures are
	 * named from IMG_STRUTTURE_PUBLIC (where the callers look) to its folder in IMG_EVENTI.
	 */
	private List<JSONObject> preferiti(int utente, String categoria, int dopo, int limite) throws Exception {
		List<JSONObject> rows = new ArrayList<>();
		if (!categoria.equals("eventi"))
			for (Map<String, Object> m : q(STRUTTURE.replace("FROM strutture s", ", pf.id AS idfavorita FROM strutture s JOIN preferiti pf ON pf.idstruttura=s.id")
					+ "WHERE pf.idutente=?", utente, utente)) {
				if (!categoria.equals("tutte") && !str(m.get("tipo")).equals(categoria))
					continue;
				rows.add(struttura(m, 0).put("idfavorita", m.get("idfavorita")));
			}
		if (categoria.equals("eventi") || categoria.equals("tutte"))
			for (Map<String, Object> m : q(EVENTI.replace("FROM eventi e", ", pf.id AS idfavorita FROM eventi e JOIN preferiti pf ON pf.idevento=e.id")
					+ "WHERE pf.idutente=?", utente, utente)) {
				JSONObject e = evento(m, 0);
				String cartella = "../IMG_EVENTI/" + m.get("id") + "/";
				rows.add(obj("idfavorita", m.get("idfavorita"), "idhotel", m.get("id"), "nome", m.get("titolo"), "certificata", "NO",
						"rivista", "0", "totalerecensioni", m.get("nrec"), "comune", m.get("comune_nome"), "provincia", m.get("sigla"),
						"regione", m.get("regione_nome"), "copertina", cartella + m.get("copertina"), "thumb", cartella + m.get("thumb"),
						"nazione", "Italia", "indirizzo", m.get("indirizzo"), "latitudine", str(m.get("latitudine")),
						"longitudine", str(m.get("longitudine")), "telefono", "", "voto", e.get("voto"), "sito", m.get("sito"),
						"specialita_1", "", "specialita_2", "", "specialita_3", "", "foto", e.get("foto"), "favorita", 1,
						"distanza", "0", "id_categoria", str(m.get("categoria_id")), "nome_categoria", m.get("categoria_nome"),
						"data_inizio", e.get("data_inizio"), "ora_inizio", e.get("ora_inizio"), "data_fine", e.get("data_fine"),
						"ora_fine", e.get("ora_fine"), "tipo_prezzo", e.get("tipo_prezzo"), "prezzo_partenza", e.get("prezzo_partenza"),
						"prezzo_finale", e.get("prezzo_finale"), "link_biglietti", e.get("link_biglietti")));
			}
		rows.sort(Comparator.comparingInt((JSONObject o) -> -o.optInt("idfavorita")));
		return pagina(rows, "idfavorita", dopo, "", limite, true);
	}

	public Object inviastruttura(Req r) throws Exception {
		Map<String, Object> u = auth(r);
		Map<String, Object> comune = one("SELECT * FROM comuni WHERE id=?", r.i("comune_id"));
		String nome = r.s("struttura_nome").trim();
		if (u == null || comune == null || nome.isEmpty() || one("SELECT id FROM categorie WHERE id=?", r.i("struttura_tipo")) == null)
			return obj("risultato", "error");
		String cert = r.s("struttura_certificata").equalsIgnoreCase("YES") || r.s("struttura_certificata").equalsIgnoreCase("SI") ? "SI" : "NO";
		int id = insert("INSERT INTO strutture (nome, tipo, comune_id, indirizzo, telefono, sito, latitudine, longitudine, certificata, "
				+ "specialita_1, specialita_2, specialita_3, stato, idutente, proprietario, data_segnalazione) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'in attesa', ?, ?, ?)",
				nome, r.i("struttura_tipo"), comune.get("id"), r.s("struttura_indirizzo"), r.s("struttura_telefono"),
				r.s("struttura_sito"), comune.get("latitudine"), comune.get("longitudine"), cert, r.s("struttura_specialita_1"),
				r.s("struttura_specialita_2"), r.s("struttura_specialita_3"), u.get("id"),
				r.s("proprietario").equals("1") ? "1" : "0", adesso());
		byte[] img = immagineODefault(r.bytes("struttura_foto"));
		scrivi("IMG_STRUTTURE_PUBLIC/s" + id + ".jpg", img);
		scrivi("THUMB_STRUTTURE_PUBLIC/s" + id + ".jpg", img);
		exec("UPDATE strutture SET copertina=?, thumb=? WHERE id=?", "s" + id + ".jpg", "s" + id + ".jpg", id);
		return obj("risultato", "ok");
	}

	// ================================================================ banners and offers

	/** The banners for the category (or all) in the comune sent, or within 30 km of the position when no comune is sent. */
	public Object estraipromozioni(Req r) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		double lat = r.d("latitudine"), lon = r.d("longitudine");
		for (Map<String, Object> m : q("SELECT b.*, c.latitudine, c.longitudine FROM promozioni b JOIN comuni c ON c.id=b.comune_id "
				+ "WHERE (b.tipo=0 OR b.tipo=?) ORDER BY b.id", r.i("tipo"))) {
			boolean qui = r.i("comune") > 0 ? num(m.get("comune_id")) == r.i("comune") : (lat != 0 || lon != 0) && km(lat, lon, m) <= 30;
			if (qui)
				out.add(obj("idbanner", str(m.get("id")), "idpromozione", str(m.get("idpromozione")), "foto", m.get("foto"),
						"linkbanner", m.get("linkbanner")));
		}
		return out;
	}

	public Object estraipromozionelinkdefault(Req r) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (Map<String, Object> m : q("SELECT * FROM promozione_default ORDER BY id"))
			out.add(obj("idlink", m.get("id"), "linkbanner", m.get("linkbanner")));
		return out;
	}

	/** Counts a click on a banner, or on the default banner (id "default"). */
	public Object aumentaclickbanner(Req r) throws Exception {
		String id = r.s("id_banner").trim();
		int n = id.equals("default") ? exec("UPDATE promozione_default SET click=click+1")
				: exec("UPDATE promozioni SET click=click+1 WHERE id=?", r.i("id_banner"));
		return n > 0 ? "aggiornato" : "error";
	}

	private static final String OFFERTE = "SELECT o.*, s.tipo, s.nome AS nomestruttura, s.comune_id, c.nome AS comune_nome "
			+ "FROM offerte o JOIN strutture s ON s.id=o.idstruttura JOIN comuni c ON c.id=s.comune_id "
			+ "WHERE s.stato='approvata' AND " + ATTIVA + " ";

	private JSONObject offerta(Map<String, Object> m) throws JSONException {
		return obj("idofferta", m.get("id"), "idstruttura", m.get("idstruttura"), "prezzo", m.get("prezzo"),
				"risparmio", m.get("risparmio"), "sconto", m.get("sconto"), "scadenza", str(m.get("scadenza")),
				"inizio_offerta", str(m.get("inizio")), "titolo", m.get("titolo"), "descrizione", m.get("descrizione"),
				"condizioni", m.get("condizioni"), "offertaimmagine", m.get("immagine"), "offerta_thumb", m.get("thumb"),
				"tipo", str(m.get("tipo")), "nomestruttura", m.get("nomestruttura"), "comune", m.get("comune_nome"));
	}

	/** The number of offers running today, as a bare integer. */
	public Object estraitotaleofferte(Req r) throws Exception {
		return String.valueOf(q(OFFERTE).size());
	}

	public Object estraioffertaperid(Req r) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (Map<String, Object> m : q(OFFERTE + "AND o.idstruttura=? ORDER BY o.id DESC", r.i("idstruttura")))
			out.add(offerta(m));
		return out;
	}

	public Object estraicittaconofferte(Req r) throws Exception {
		Map<Object, JSONObject> citta = new LinkedHashMap<>();
		for (Map<String, Object> m : q(OFFERTE + "AND (?=0 OR s.tipo=?) ORDER BY c.nome", r.i("tipostruttura"), r.i("tipostruttura"))) {
			JSONObject o = citta.get(m.get("comune_id"));
			if (o == null)
				citta.put(m.get("comune_id"), o = obj("comuneid", m.get("comune_id"), "comunenome", m.get("comune_nome"), "numeroofferte", 0));
			o.put("numeroofferte", o.getInt("numeroofferte") + 1);
		}
		return new ArrayList<>(citta.values());
	}

	public Object estraioffertepercomune(Req r) throws Exception {
		return offertePerComune(r, 0);
	}

	public Object estraioffertepercomunepiuvecchie(Req r) throws Exception {
		return offertePerComune(r, r.i("idpiuvecchio"));
	}

	private List<JSONObject> offertePerComune(Req r, int dopo) throws Exception {
		List<JSONObject> rows = new ArrayList<>();
		for (Map<String, Object> m : q(OFFERTE + "AND s.comune_id=? AND (?=0 OR s.tipo=?) ORDER BY o.id DESC",
				r.i("idcomune"), r.i("tipostruttura"), r.i("tipostruttura")))
			rows.add(offerta(m));
		return pagina(rows, "idofferta", dopo, "", r.i("limite") > 0 ? r.i("limite") : PAGINA, true);
	}

	// ================================================================ events

	private static final String EVENTI = "SELECT e.*, c.nome AS comune_nome, c.provincia_id, p.sigla, r.nome AS regione_nome, "
			+ "k.nome AS categoria_nome, "
			+ "(SELECT AVG(v.voto) FROM recensioni v WHERE v.idevento=e.id) AS media, "
			+ "(SELECT COUNT(*) FROM recensioni v WHERE v.idevento=e.id) AS nrec, "
			+ "(SELECT COUNT(*) FROM preferiti f WHERE f.idevento=e.id) AS npref, "
			+ "(SELECT COUNT(*) FROM preferiti f WHERE f.idevento=e.id AND f.idutente=?) AS mio, "
			+ "(SELECT g.file FROM foto g WHERE g.idevento=e.id ORDER BY g.id FETCH FIRST ROW ONLY) AS primafoto "
			+ "FROM eventi e JOIN comuni c ON c.id=e.comune_id JOIN province p ON p.id=c.provincia_id "
			+ "JOIN regioni r ON r.id=p.regione_id JOIN categorie_eventi k ON k.id=e.categoria_id ";

	/** An event as every caller reads it; its pictures are in IMG_EVENTI/<id_evento>/. */
	private JSONObject evento(Map<String, Object> m, double km) throws JSONException {
		return obj("id_evento", m.get("id"), "idhotel", m.get("id"), "titolo_evento", m.get("titolo"),
				"slug_evento", slug(str(m.get("titolo"))), "descrizione", m.get("descrizione"),
				"id_categoria", str(m.get("categoria_id")), "nome_categoria", m.get("categoria_nome"),
				"data_inizio", str(m.get("data_inizio")), "ora_inizio", m.get("ora_inizio"), "data_fine", str(m.get("data_fine")),
				"ora_fine", m.get("ora_fine"), "foto_evento_copertina", m.get("copertina"), "foto_evento_thumb", m.get("thumb"),
				"tipo_prezzo", m.get("tipo_prezzo"), "prezzo_partenza", m.get("prezzo_partenza"), "prezzo_finale", m.get("prezzo_finale"),
				"latitudine", str(m.get("latitudine")), "longitudine", str(m.get("longitudine")), "comune", str(m.get("comune_id")),
				"nome_comune", m.get("comune_nome"), "provincia", str(m.get("provincia_id")), "nome_provincia", m.get("sigla"),
				"regione", m.get("regione_nome"), "nome_regione", m.get("regione_nome"), "indirizzo", m.get("indirizzo"),
				"distanza", String.format(Locale.US, "%.1f", km), "totale_preferenze", m.get("npref"),
				"link_biglietti", m.get("link_biglietti"), "totalerecensioni", m.get("nrec"), "favorita", num(m.get("mio")) > 0 ? 1 : 0,
				"popolarita", m.get("npref"), "voto", media(m.get("media")), "sito", m.get("sito"),
				"foto", m.get("primafoto") == null ? "nofoto" : m.get("primafoto"));
	}

	public Object estraieventi(Req r) throws Exception {
		return eventi(r, r.i("limite") > 0 ? r.i("limite") : PAGINA, 0, "");
	}

	public Object estraieventipiuvecchie(Req r) throws Exception {
		return eventi(r, r.i("numeronotizie") > 0 ? r.i("numeronotizie") : PAGINA, r.i("idpiuvecchio"), r.s("id_attuali"));
	}

	/**
	 * Public events not over yet: in the comune when one is sent, else within filtrodistanza km of
	 * the position when it is over 0, else all; ordered by filtro (distance by default).
	 */
	private List<JSONObject> eventi(Req r, int limite, int dopo, String mostrati) throws Exception {
		double lat = r.d("latitudine"), lon = r.d("longitudine");
		int comune = r.i("comune"), raggio = r.i("filtrodistanza"), tipo = r.i("tipostruttura");
		List<JSONObject> rows = new ArrayList<>();
		Map<JSONObject, Double> dist = new IdentityHashMap<>();
		for (Map<String, Object> m : q(EVENTI + "WHERE e.stato='approvata' AND e.data_fine>=CURRENT_DATE ORDER BY e.id DESC", r.i("idutente"))) {
			double km = km(lat, lon, m);
			if (comune > 0 ? num(m.get("comune_id")) != comune : raggio > 0 && km > raggio)
				continue;
			if (tipo > 0 && num(m.get("categoria_id")) != tipo)
				continue;
			JSONObject o = evento(m, km);
			dist.put(o, km);
			rows.add(o);
		}
		rows.sort(ordina(r.s("filtro"), dist));
		return pagina(rows, "id_evento", dopo, mostrati, limite, false);
	}

	public Object estraieventoperid(Req r) throws Exception {
		List<JSONObject> out = new ArrayList<>();
		for (Map<String, Object> m : q(EVENTI + "WHERE e.id=?", r.i("idutente"), r.i("idstruttura") > 0 ? r.i("idstruttura") : r.i("id_evento")))
			out.add(evento(m, 0));
		return out;
	}

	public Object inviaevento(Req r) throws Exception {
		Map<String, Object> u = auth(r);
		Map<String, Object> comune = one("SELECT * FROM comuni WHERE id=?", r.i("comune_id"));
		String titolo = r.s("evento_titolo").trim();
		LocalDate inizio = data(r.s("evento_inizio")), fine = data(r.s("evento_fine"));
		if (u == null || comune == null || titolo.isEmpty() || inizio == null
				|| one("SELECT id FROM categorie_eventi WHERE id=?", r.i("evento_categoria")) == null)
			return obj("risultato", "error");
		if (fine == null || fine.isBefore(inizio))
			fine = inizio;
		int id = insert("INSERT INTO eventi (titolo, categoria_id, descrizione, data_inizio, ora_inizio, data_fine, ora_fine, comune_id, "
				+ "indirizzo, latitudine, longitudine, tipo_prezzo, sito, email, presso_attivita, stato, idutente, data_segnalazione) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 'in attesa', ?, ?)",
				titolo, r.i("evento_categoria"), r.s("evento_descrizione"), Date.valueOf(inizio), ora(r.s("evento_ora_inizio")),
				Date.valueOf(fine), ora(r.s("evento_ora_fine")), comune.get("id"), r.s("evento_indirizzo"), comune.get("latitudine"),
				comune.get("longitudine"), r.s("evento_tipo").equals("1") ? "1" : "0", r.s("evento_sito"), r.s("evento_email"),
				r.i("presso_attivita"), u.get("id"), adesso());
		byte[] img = immagineODefault(r.bytes("evento_foto"));
		scrivi("IMG_EVENTI/" + id + "/copertina.jpg", img);
		scrivi("IMG_EVENTI/" + id + "/thumb.jpg", img);
		exec("UPDATE eventi SET copertina='copertina.jpg', thumb='thumb.jpg' WHERE id=?", id);
		return obj("risultato", "ok");
	}

	// ================================================================ reviews

	private static final String RECENSIONI = "SELECT v.*, u.username, s.nome AS s_nome, s.tipo AS s_tipo, e.titolo AS e_titolo, "
			+ "e.categoria_id AS e_categoria, c.id AS comune_id, c.nome AS comune_nome, p.sigla, "
			+ "(SELECT COUNT(*) FROM recensioni x WHERE x.idutente=v.idutente) AS urec, "
			+ "(SELECT COUNT(*) FROM foto g WHERE g.idutente=v.idutente) AS ufoto, "
			+ "(SELECT COUNT(DISTINCT COALESCE(s2.comune_id, e2.comune_id)) FROM recensioni x LEFT JOIN strutture s2 ON s2.id=x.idstruttura "
			+ "LEFT JOIN eventi e2 ON e2.id=x.idevento WHERE x.idutente=v.idutente) AS ucitta, "
			+ "(SELECT COUNT(*) FROM recensioni x WHERE x.idstruttura=v.idstruttura OR x.idevento=v.idevento) AS ncommenti "
			+ "FROM recensioni v JOIN utenti u ON u.id=v.idutente LEFT JOIN strutture s ON s.id=v.idstruttura "
			+ "LEFT JOIN eventi e ON e.id=v.idevento JOIN comuni c ON c.id=COALESCE(s.comune_id, e.comune_id) "
			+ "JOIN province p ON p.id=c.provincia_id ";

	/** A review of a place or an event as every list reads it (idstruttura is the event's id for an event). */
	private JSONObject recensione(Map<String, Object> m) throws JSONException {
		boolean ev = m.get("idevento") != null;
		return obj("idrecensione", m.get("id"), "idstruttura", ev ? m.get("idevento") : m.get("idstruttura"),
				"id_evento", ev ? m.get("idevento") : 0, "idutente", m.get("idutente"), "username", m.get("username"),
				"titolo", m.get("titolo"), "testo", m.get("testo"), "data", str(m.get("data")), "periodo", m.get("periodo"),
				"voto", m.get("voto"), "risposta", m.get("risposta"), "totalerecensionitotaliutente", m.get("urec"),
				"totalerecensioniutente", m.get("urec"), "totalefotoutente", m.get("ufoto"), "totalecittautente", m.get("ucitta"),
				"totalecommenti", m.get("ncommenti"), "categoriastruttura", str(ev ? m.get("e_categoria") : m.get("s_tipo")),
				"nomestruttura", ev ? m.get("e_titolo") : m.get("s_nome"), "comune", m.get("comune_nome"), "provincia", m.get("sigla"),
				"idcomune", m.get("comune_id"), "tipo", ev ? "evento" : "struttura");
	}

	private List<JSONObject> recensioni(String where, Object... args) throws Exception {
		List<JSONObject> rows = new ArrayList<>();
		for (Map<String, Object> m : q(RECENSIONI + "WHERE " + where + " ORDER BY v.id DESC", args))
			rows.add(recensione(m));
		return rows;
	}

	private static int limite(Req r) {
		int n = r.i("limit") > 0 ? r.i("limit") : r.i("limite");
		return n > 0 ? n : PAGINA;
	}

	public Object estrairecensioni(Req r) throws Exception {
		return pagina(recensioni("v.idstruttura=?", r.i("idstruttura")), "idrecensione", 0, "", limite(r), true);
	}

	public Object estrairecensionimore(Req r) throws Exception {
		return pagina(recensioni("v.idstruttura=?", r.i("idstruttura")), "idrecensione", r.i("idpiuvecchio"), "", limite(r), true);
	}

	public Object estrairecensionievento(Req r) throws Exception {
		return pagina(recensioni("v.idevento=?", r.i("id_evento")), "idrecensione", 0, "", limite(r), true);
	}

	public Object estrairecensionieventomore(Req r) throws Exception {
		return pagina(recensioni("v.idevento=?", r.i("id_evento")), "idrecensione", r.i("idpiuvecchio"), "", limite(r), true);
	}

	public Object estrairecensioniutente(Req r) throws Exception {
		return pagina(recensioni("v.idutente=? AND v.idstruttura IS NOT NULL", r.i("idutente")), "idrecensione", 0, "", limite(r), true);
	}

	public Object estrairecensioniutentemore(Req r) throws Exception {
		return pagina(recensioni("v.idutente=? AND v.idstruttura IS NOT NULL", r.i("idutente")), "idrecensione",
				r.i("idpiuvecchio"), "", limite(r), true);
	}

	public Object estrairecensioniutenteconcitta(Req r) throws Exception {
		return pagina(recensioni("v.idutente=? AND v.idstruttura IS NOT NULL AND c.id=?", r.i("idutente"), r.i("idcomune")),
				"idrecensione", 0, "", limite(r), true);
	}

	public Object estrairecensioniutenteconcittamore(Req r) throws Exception {
		return pagina(recensioni("v.idutente=? AND v.idstruttura IS NOT NULL AND c.id=?", r.i("idutente"), r.i("idcomune")),
				"idrecensione", r.i("idpiuvecchio"), "", limite(r), true);
	}

	public Object estrairecensionieventiutente(Req r) throws Exception {
		return pagina(recensioni("v.idutente=? AND v.idevento IS NOT NULL", r.i("idutente")), "idrecensione", 0, "", limite(r), true);
	}

	public Object estrairecensionieventiutentemore(Req r) throws Exception {
		return pagina(recensioni("v.idutente=? AND v.idevento IS NOT NULL", r.i("idutente")), "idrecensione",
				r.i("idpiuvecchio"), "", limite(r), true);
	}

	/** id_categoria "tutte": reviews of places and events together; else the place category. */
	public Object estrairecensionitutteutente(Req r) throws Exception {
		return tutteRecensioni(r, 0, 0);
	}

	public Object estrairecensionitutteutentemore(Req r) throws Exception {
		return tutteRecensioni(r, r.i("idpiuvecchio"), r.i("idpiuvecchioeventi"));
	}

	private List<JSONObject> tutteRecensioni(Req r, int dopo, int dopoEventi) throws Exception {
		int utente = r.i("idutente");
		if (!r.s("id_categoria").equals("tutte"))
			return pagina(recensioni("v.idutente=? AND s.tipo=?", utente, r.i("id_categoria")), "idrecensione", dopo, "", limite(r), true);
		return insieme(recensioni("v.idutente=? AND v.idstruttura IS NOT NULL", utente),
				recensioni("v.idutente=? AND v.idevento IS NOT NULL", utente), "idrecensione", "data", dopo, dopoEventi, limite(r));
	}

	public Object inviarecensione(Req r) throws Exception {
		return nuovaRecensione(r, "idstruttura", r.i("idstruttura"), "strutture", r.s("periodo_di_riferimento"));
	}

	public Object inviarecensioneevento(Req r) throws Exception {
		return nuovaRecensione(r, "idevento", r.i("id_evento"), "eventi", "");
	}

	/** At most 3 reviews by one user of one place or event ("limite"), and one a day ("giainseritaoggi"). */
	private Object nuovaRecensione(Req r, String col, int id, String tabella, String periodo) throws Exception {
		Map<String, Object> u = auth(r);
		double voto = r.d("voto");
		if (u == null || voto <= 0 || voto > 5 || one("SELECT id FROM " + tabella + " WHERE id=?", id) == null)
			return obj("risultato", "error");
		List<Map<String, Object>> mie = q("SELECT data FROM recensioni WHERE idutente=? AND " + col + "=?", u.get("id"), id);
		if (mie.size() >= 3)
			return obj("risultato", "limite");
		for (Map<String, Object> m : mie)
			if (((Timestamp) m.get("data")).toLocalDateTime().toLocalDate().equals(LocalDate.now()))
				return obj("risultato", "giainseritaoggi");
		int nuova = insert("INSERT INTO recensioni (idutente, " + col + ", voto, titolo, testo, periodo, data) VALUES (?, ?, ?, ?, ?, ?, ?)",
				u.get("id"), id, voto, r.s("titolo"), r.s("testo"), data(periodo) != null ? periodo : "0000-00-00", adesso());
		return obj("risultato", "inviato", "id_recensione", nuova);
	}

	// ================================================================ the user's submissions and photos

	private static final String SEGNALAZIONI = "SELECT x.id, x.nome, x.categoria, x.stato, x.data_segnalazione, x.tipo_riga, c.nome AS comune_nome, p.sigla FROM ("
			+ "SELECT id, nome, tipo AS categoria, stato, data_segnalazione, comune_id, idutente, 'struttura' AS tipo_riga FROM strutture "
			+ "UNION ALL SELECT id, titolo, categoria_id, stato, data_segnalazione, comune_id, idutente, 'evento' FROM eventi) x "
			+ "JOIN comuni c ON c.id=x.comune_id JOIN province p ON p.id=c.provincia_id WHERE x.idutente=? ";

	private List<JSONObject> segnalazioni(String where, Object... args) throws Exception {
		List<JSONObject> rows = new ArrayList<>();
		for (Map<String, Object> m : q(SEGNALAZIONI + where + " ORDER BY x.id DESC", args))
			rows.add(obj("idstruttura", m.get("id"), "categoriastruttura", str(m.get("categoria")), "nomestruttura", m.get("nome"),
					"comune", m.get("comune_nome"), "provincia", m.get("sigla"), "datasegnalazione", str(m.get("data_segnalazione")),
					"stato_segnalazione", m.get("stato"), "tipo", m.get("tipo_riga")));
		return rows;
	}

	public Object estraisegnalazionitutteutente(Req r) throws Exception {
		return tutteSegnalazioni(r, 0, 0);
	}

	public Object estraisegnalazionitutteutentemore(Req r) throws Exception {
		return tutteSegnalazioni(r, r.i("idpiuvecchio"), r.i("idpiuvecchioeventi"));
	}

	private List<JSONObject> tutteSegnalazioni(Req r, int dopo, int dopoEventi) throws Exception {
		int utente = r.i("idutente");
		if (!r.s("id_categoria").equals("tutte"))
			return pagina(segnalazioni("AND x.tipo_riga='struttura' AND x.categoria=?", utente, r.i("id_categoria")),
					"idstruttura", dopo, "", limite(r), true);
		return insieme(segnalazioni("AND x.tipo_riga='struttura'", utente), segnalazioni("AND x.tipo_riga='evento'", utente),
				"idstruttura", "datasegnalazione", dopo, dopoEventi, limite(r));
	}

	public Object estraisegnalazionieventiutente(Req r) throws Exception {
		return pagina(segnalazioni("AND x.tipo_riga='evento'", r.i("idutente")), "idstruttura", 0, "", limite(r), true);
	}

	public Object estraisegnalazionieventiutentemore(Req r) throws Exception {
		return pagina(segnalazioni("AND x.tipo_riga='evento'", r.i("idutente")), "idstruttura", r.i("idpiuvecchio"), "", limite(r), true);
	}

	/** id_categoria "tutte", "eventi" or a place category; tipo "struttura" or "evento". */
	public Object estraigalleriautente_new(Req r) throws Exception {
		String categoria = r.s("id_categoria");
		List<JSONObject> out = new ArrayList<>();
		for (Map<String, Object> m : q("SELECT g.*, s.nome AS s_nome, s.tipo AS s_tipo, e.titolo AS e_titolo FROM foto g "
				+ "LEFT JOIN strutture s ON s.id=g.idstruttura LEFT JOIN eventi e ON e.id=g.idevento "
				+ "WHERE g.idutente=? ORDER BY g.id DESC", r.i("idutente"))) {
			boolean ev = m.get("idevento") != null;
			if (categoria.equals("eventi") ? !ev : !categoria.equals("tutte") && (ev || !str(m.get("s_tipo")).equals(categoria)))
				continue;
			out.add(obj("idfoto", m.get("id"), "foto", m.get("file"), "tipo", ev ? "evento" : "struttura",
					"idstruttura", ev ? m.get("idevento") : m.get("idstruttura"), "nomestruttura", ev ? m.get("e_titolo") : m.get("s_nome"),
					"idrecensione", m.get("idrecensione")));
		}
		return out;
	}

	// ================================================================ paging

	/**
	 * A page of rows already in order: those after the row whose key is dopo (or, for rows in
	 * descending key order, with a smaller key when that row is gone), without the ids in mostrati.
	 */
	private static List<JSONObject> pagina(List<JSONObject> rows, String key, int dopo, String mostrati, int limite, boolean discendente) {
		Set<String> visti = new HashSet<>(Arrays.asList(mostrati.split(",")));
		int start = 0;
		boolean trovato = false;
		for (int i = 0; dopo > 0 && i < rows.size() && !trovato; i++)
			if (rows.get(i).optInt(key) == dopo) {
				start = i + 1;
				trovato = true;
			}
		List<JSONObject> out = new ArrayList<>();
		for (int i = start; i < rows.size() && out.size() < limite; i++) {
			JSONObject o = rows.get(i);
			if (visti.contains(String.valueOf(o.optInt(key))) || dopo > 0 && !trovato && discendente && o.optInt(key) >= dopo)
				continue;
			out.add(o);
		}
		return out;
	}

	/** Places' and events' rows together, newest first, each continuing after its own cursor (0 = from the start). */
	private static List<JSONObject> insieme(List<JSONObject> strutture, List<JSONObject> eventi, String key, String data,
			int dopo, int dopoEventi, int limite) {
		List<JSONObject> rows = new ArrayList<>();
		Predicate<JSONObject> okS = o -> dopo <= 0 || o.optInt(key) < dopo;
		Predicate<JSONObject> okE = o -> dopoEventi <= 0 || o.optInt(key) < dopoEventi;
		strutture.stream().filter(okS).forEach(rows::add);
		eventi.stream().filter(okE).forEach(rows::add);
		rows.sort(Comparator.comparing((JSONObject o) -> o.optString(data)).reversed()
				.thenComparing(Comparator.comparingInt((JSONObject o) -> o.optInt(key)).reversed()));
		return rows.size() > limite ? new ArrayList<>(rows.subList(0, limite)) : rows;
	}

	// ================================================================ helpers

	private static double km(double lat, double lon, Map<String, Object> m) {
		double lat2 = ((Number) m.get("latitudine")).doubleValue(), lon2 = ((Number) m.get("longitudine")).doubleValue();
		double dLat = Math.toRadians(lat2 - lat), dLon = Math.toRadians(lon2 - lon);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static double media(Object avg) {
		return avg == null ? 0 : Math.round(((Number) avg).doubleValue() * 10) / 10.0;
	}

	private static String slug(String s) {
		return java.text.Normalizer.normalize(s.toLowerCase(Locale.ROOT), java.text.Normalizer.Form.NFD)
				.replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
	}

	private static LocalDate data(String s) {
		try {
			return LocalDate.parse(s.trim());
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** "9:5:00" as "09:05:00"; "" stays "". */
	private static String ora(String s) {
		String[] p = s.trim().split(":");
		try {
			return String.format(Locale.ROOT, "%02d:%02d:%02d", Integer.parseInt(p[0]), p.length > 1 ? Integer.parseInt(p[1]) : 0,
					p.length > 2 ? Integer.parseInt(p[2]) : 0);
		} catch (NumberFormatException e) {
			return "";
		}
	}

	private static Timestamp adesso() {
		return new Timestamp(System.currentTimeMillis() / 1000 * 1000);
	}

	private byte[] immagineODefault(byte[] img) throws IOException {
		if (img != null)
			return img;
		try (InputStream in = Backend.resource("files/IMGAPP_UI/defimg_promozione.png")) {
			return in.readAllBytes();
		}
	}

	private void scrivi(String rel, byte[] data) throws IOException {
		Path p = dir.resolve(rel);
		Files.createDirectories(p.getParent());
		Files.write(p, data);
	}

	/** A JSON object from key/value pairs; null values become "". */
	private static JSONObject obj(Object... kv) throws JSONException {
		JSONObject o = new JSONObject();
		for (int i = 0; i < kv.length; i += 2) {
			Object v = kv[i + 1];
			o.put((String) kv[i], v == null ? "" : v instanceof Long ? (Object) ((Long) v).intValue() : v);
		}
		return o;
	}

	private static String str(Object o) {
		if (o == null)
			return "";
		if (o instanceof Timestamp)
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(o);
		return o.toString();
	}

	private static int num(Object o) {
		return o == null ? 0 : ((Number) o).intValue();
	}

	// ---- JDBC

	private List<Map<String, Object>> q(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = prepare(sql, args, false); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			List<Map<String, Object>> out = new ArrayList<>();
			while (rs.next()) {
				Map<String, Object> row = new LinkedHashMap<>();
				for (int i = 1; i <= md.getColumnCount(); i++)
					row.put(md.getColumnLabel(i).toLowerCase(Locale.ROOT), rs.getObject(i));
				out.add(row);
			}
			return out;
		}
	}

	private Map<String, Object> one(String sql, Object... args) throws SQLException {
		List<Map<String, Object>> rows = q(sql, args);
		return rows.isEmpty() ? null : rows.get(0);
	}

	private int exec(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = prepare(sql, args, false)) {
			return ps.executeUpdate();
		}
	}

	private int insert(String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = prepare(sql, args, true)) {
			ps.executeUpdate();
			try (ResultSet k = ps.getGeneratedKeys()) {
				k.next();
				return k.getInt(1);
			}
		}
	}

	private PreparedStatement prepare(String sql, Object[] args, boolean keys) throws SQLException {
		PreparedStatement ps = keys ? c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS) : c.prepareStatement(sql);
		for (int i = 0; i < args.length; i++)
			ps.setObject(i + 1, args[i]);
		return ps;
	}
}
