package galverex.tuttovegan;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Local database of the app: the recipes (tables named like Core Data ones, ZRICETTA, ZCATEGORIA,
 * ZINGREDIENTE, ZFOTO, ZCHEF, ZLISTASPESA), the logged user (one row in utente), the tutorial flag
 * (impostazioni) and Italy's regions (regioni).
 *
 * The recipes come from assets/ricette.sql, run in onCreate; bought packs are added with
 * addRecipePack. A ZFOTO row written by a script with ZFILE set gets that asset's bytes as its
 * ZIMMAGINE.
 *
 * Callers close() the helper and use it again, and read cursors after close(): every query goes
 * through query(), which returns an in-memory copy of its rows that needs no open database.
 * Reads and writes are synchronized, since SearchActivity also queries from a background thread.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Changing the name makes the app start on a new, empty database.
	 */
	private static final String DATABASE_NAME = "dati.db";
	/**
	 * Version 1 held the recipe tables only; version 2 added the user, the regions and the
	 * tutorial flag (see onUpgrade).
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String TAG = "DatabaseHelper";

	private static final String[] REGIONI = {
		"Piemonte", "Valle d'Aosta", "Lombardia", "Trentino-Alto Adige", "Veneto",
		"Friuli-Venezia Giulia", "Liguria", "Emilia-Romagna", "Toscana", "Umbria",
		"Marche", "Lazio", "Abruzzo", "Molise", "Campania",
		"Puglia", "Basilicata", "Calabria", "Sicilia", "Sardegna"
	};

	/**
	 * Kept for the assets; the helper is built before the activity is attached, so it is only used
	 * later, when the database is opened.
	 */
	private final Context context;

	/**
	 * Opening the helper does not touch the file: onCreate or onUpgrade runs at the first query or
	 * write.
	 */
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE ZCATEGORIA (Z_PK INTEGER PRIMARY KEY, ZNOME TEXT, ZTHUMB TEXT)");
		db.execSQL("CREATE TABLE ZCHEF (Z_PK INTEGER PRIMARY KEY, ZNOME TEXT, ZDESCRIZIONE TEXT, "
				+ "ZIMMAGINE TEXT, ZBLOG TEXT)");
		// 0 means unrated. Only rows above 0 are favourites.
		db.execSQL("CREATE TABLE ZRICETTA (Z_PK INTEGER PRIMARY KEY, ZVALUTAZIONE INTEGER NOT NULL DEFAULT 0, "
				+ "ZCATEGORIA INTEGER, ZDESCRIZIONE TEXT, ZTITOLO TEXT, ZNOTE TEXT, ZDOSI TEXT, ZCHEF INTEGER)");
		db.execSQL("CREATE TABLE ZINGREDIENTE (Z_PK INTEGER PRIMARY KEY, ZIDRICETTA INTEGER, ZNOME TEXT, "
				+ "ZQUANTITA TEXT, ZQUALIFICA TEXT)");
		// Lower ZORDINE comes first. insertImage and setAsFirstPhoto go below the minimum, so
		// values can be negative.
		db.execSQL("CREATE TABLE ZFOTO (Z_PK INTEGER PRIMARY KEY, ZIDRICETTA INTEGER, "
				+ "ZORDINE INTEGER NOT NULL DEFAULT 0, ZIMMAGINE BLOB, ZFILE TEXT)");
		// An item added by hand keeps the defaults: ZIDRICETTA 0 and ZRICETTA ''.
		db.execSQL("CREATE TABLE ZLISTASPESA (Z_PK INTEGER PRIMARY KEY, ZQUANTITA TEXT, "
				+ "ZPRESO TEXT NOT NULL DEFAULT 'NO', ZIDRICETTA INTEGER NOT NULL DEFAULT 0, ZNOME TEXT, "
				+ "ZRICETTA TEXT NOT NULL DEFAULT '')");
		createAppTables(db);
		try {
			runScript(db, "ricette.sql");
		} catch (IOException e) {
			// Thrown, not logged. onCreate runs inside the helper's transaction, so the created
			// tables roll back too and the next open tries again.
			throw new RuntimeException("ricette.sql", e);
		}
	}

	/**
	 * An earlier version had the recipe tables only: they are kept as they are, with the user's
	 * ratings, notes, photos and shopping list, and the tables added since are created.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// oldVersion is not used: every upgrade runs these same steps.
		createAppTables(db);
		// The settings row is inserted just above if it is missing, so this always has a row to
		// update. LauncherActivity reads it to choose the upgrade tutorial.
		db.execSQL("UPDATE impostazioni SET aggiornato = 1");
	}

	/**
	 * The tables that are not recipes; safe to run on a database that already has them.
	 */
	private void createAppTables(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS utente (id INTEGER, username TEXT, password TEXT, foto TEXT, "
				+ "thumb TEXT, facebook_id TEXT, email TEXT, foto_dati BLOB, thumb_dati BLOB, "
				+ "logged INTEGER NOT NULL DEFAULT 0)");
		db.execSQL("CREATE TABLE IF NOT EXISTS impostazioni (id INTEGER PRIMARY KEY, "
				+ "mostra_tutorial INTEGER NOT NULL, aggiornato INTEGER NOT NULL)");
		// OR IGNORE keeps an existing row and its flags. Id 1 is the only row read, and
		// mostra_tutorial 1 means a fresh install shows the tutorial.
		db.execSQL("INSERT OR IGNORE INTO impostazioni (id, mostra_tutorial, aggiornato) VALUES (1, 1, 0)");
		db.execSQL("CREATE TABLE IF NOT EXISTS regioni (id INTEGER PRIMARY KEY, nome TEXT)");
		// ISTAT order: the ids are the regions' ISTAT codes, 1 Piemonte ... 20 Sardegna.
		for (int i = 0; i < REGIONI.length; i++) {
			db.execSQL("INSERT OR IGNORE INTO regioni (id, nome) VALUES (?, ?)", new Object[] { i + 1, REGIONI[i] });
		}
	}

	/**
	 * Runs an SQL script from the assets: statements end with ";" at the end of a line, lines
	 * starting with "--" are skipped. Then loads the photo files the script named.
	 */
	private void runScript(SQLiteDatabase db, String assetPath) throws IOException {
		// A ";" in the middle of a line does not end a statement. Text after the last line ending
		// in ";" is never run.
		BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(assetPath), "UTF-8"));
		StringBuilder statement = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null) {
			String trimmed = line.trim();
			if (trimmed.length() == 0 || trimmed.startsWith("--")) {
				continue;
			}
			// The untrimmed line is kept, and the newline stops the end of one line running into
			// the next.
			statement.append(line).append('\n');
			if (trimmed.endsWith(";")) {
				db.execSQL(statement.toString());
				statement.setLength(0);
			}
		}
		reader.close();

		// All ids and file names are read and the cursor closed before any update, so the updates
		// never touch rows the open cursor still has to read.
		ArrayList<Integer> ids = new ArrayList<Integer>();
		ArrayList<String> files = new ArrayList<String>();
		Cursor cursor = db.rawQuery("SELECT Z_PK, ZFILE FROM ZFOTO WHERE ZFILE IS NOT NULL", null);
		while (cursor.moveToNext()) {
			ids.add(cursor.getInt(0));
			files.add(cursor.getString(1));
		}
		cursor.close();
		for (int i = 0; i < ids.size(); i++) {
			// Clearing ZFILE means a later run, such as a pack's, loads only the rows its own
			// script added. A missing asset throws IOException out of runScript.
			db.execSQL("UPDATE ZFOTO SET ZIMMAGINE = ?, ZFILE = NULL WHERE Z_PK = ?",
					new Object[] { readAsset(files.get(i)), ids.get(i) });
		}
	}

	private byte[] readAsset(String assetPath) throws IOException {
		InputStream in = context.getAssets().open(assetPath);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		in.close();
		return out.toByteArray();
	}

	/**
	 * Adds a bought recipe pack: runs its script (a path in the assets, as listed in
	 * assets/packs/packs.json) in one transaction. Returns false, with nothing changed, when the
	 * script fails, e.g. because the pack was already added.
	 */
	public synchronized boolean addRecipePack(String assetPath) {
		SQLiteDatabase db = getWritableDatabase();
		db.beginTransaction();
		try {
			runScript(db, assetPath);
			// Reached only when the whole script and its photos loaded. In any other case
			// endTransaction rolls everything back, so a failed pack leaves no rows behind.
			db.setTransactionSuccessful();
			return true;
		} catch (IOException e) {
			Log.e(TAG, "pack " + assetPath, e);
			return false;
		} catch (SQLException e) {
			Log.e(TAG, "pack " + assetPath, e);
			return false;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * The one place queries go through: the rows are copied into a MatrixCursor, so the cursor
	 * stays readable after close().
	 */
	private synchronized Cursor query(String sql, String... args) {
		Cursor cursor = getWritableDatabase().rawQuery(sql, args);
		// getCount runs the query to the end, so the capacity is the exact row count. Every row,
		// blobs included, is held in memory.
		MatrixCursor copy = new MatrixCursor(cursor.getColumnNames(), cursor.getCount());
		int columns = cursor.getColumnCount();
		while (cursor.moveToNext()) {
			Object[] row = new Object[columns];
			for (int i = 0; i < columns; i++) {
				// Each cell keeps its type. Integers stay Long, so getInt and getString on the
				// copy still work, and SQL NULL stays null.
				switch (cursor.getType(i)) {
				case Cursor.FIELD_TYPE_BLOB:
					row[i] = cursor.getBlob(i);
					break;
				case Cursor.FIELD_TYPE_INTEGER:
					row[i] = cursor.getLong(i);
					break;
				case Cursor.FIELD_TYPE_FLOAT:
					row[i] = cursor.getDouble(i);
					break;
				case Cursor.FIELD_TYPE_STRING:
					row[i] = cursor.getString(i);
					break;
				default:
					row[i] = null;
				}
			}
			copy.addRow(row);
		}
		cursor.close();
		return copy;
	}

	/**
	 * Synchronized on the same lock as query, so a write never overlaps a copy made on another
	 * thread.
	 */
	private synchronized void exec(String sql, Object... args) {
		getWritableDatabase().execSQL(sql, args);
	}

	private int queryInt(String sql, int absent, String... args) {
		Cursor cursor = query(sql, args);
		// absent is returned only when there is no row. A NULL value reads as 0.
		int value = cursor.moveToFirst() ? cursor.getInt(0) : absent;
		cursor.close();
		return value;
	}

	private String queryString(String sql) {
		Cursor cursor = query(sql);
		// "" both when there is no row and when the value is NULL.
		String value = cursor.moveToFirst() && cursor.getString(0) != null ? cursor.getString(0) : "";
		cursor.close();
		return value;
	}

	// ---- tutorial flag

	/**
	 * 1 on a fresh install, then what setShow stored.
	 */
	public int getShow() {
		return queryInt("SELECT mostra_tutorial FROM impostazioni WHERE id = 1", 1);
	}

	public void setShow(int show) {
		exec("UPDATE impostazioni SET mostra_tutorial = ? WHERE id = 1", show);
	}

	/**
	 * True when this database was upgraded from an earlier version rather than created new.
	 */
	public boolean isUpgraded() {
		return queryInt("SELECT aggiornato FROM impostazioni WHERE id = 1", 0) == 1;
	}

	// ---- user

	/**
	 * Stores the logged user, replacing any previous one. The password is stored as given.
	 */
	public synchronized void insertUser(int id, String username, String password, String foto, String thumb,
			String facebook_id, String email, byte[] photo, byte[] photo_thumb) {
		// insertUser is synchronized, so other synchronized calls never see the table between the
		// delete and the insert. logged stays 0 until setUtenteLogged.
		exec("DELETE FROM utente");
		exec("INSERT INTO utente (id, username, password, foto, thumb, facebook_id, email, foto_dati, thumb_dati) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
				id, username, password, foto, thumb, facebook_id, email, photo, photo_thumb);
	}

	public void setUtenteLogged() {
		exec("UPDATE utente SET logged = 1");
	}

	/**
	 * 1 when a user is logged in, 0 otherwise.
	 */
	public int getUtenteLogged() {
		return queryInt("SELECT logged FROM utente", 0);
	}

	public void deleteUtenteData() {
		exec("DELETE FROM utente");
	}

	public int getUtenteId() {
		// 0 when there is no user row.
		return queryInt("SELECT id FROM utente", 0);
	}

	public String getUtenteUsername() {
		return queryString("SELECT username FROM utente");
	}

	public String getUtentePassword() {
		return queryString("SELECT password FROM utente");
	}

	public String getUtenteEmail() {
		return queryString("SELECT email FROM utente");
	}

	public String getUtenteFBId() {
		return queryString("SELECT facebook_id FROM utente");
	}

	public void setUtenteEmail(String email) {
		exec("UPDATE utente SET email = ?", email);
	}

	public void setUtentePassword(String password) {
		exec("UPDATE utente SET password = ?", password);
	}

	/**
	 * The user's photo, or null when there is none.
	 */
	public byte[] getUtenteFoto() {
		Cursor cursor = query("SELECT foto_dati FROM utente");
		byte[] photo = cursor.moveToFirst() ? cursor.getBlob(0) : null;
		cursor.close();
		return photo;
	}

	public void updateUtenteFoto(byte[] photo, byte[] photo_thumb) {
		exec("UPDATE utente SET foto_dati = ?, thumb_dati = ?", photo, photo_thumb);
	}

	// ---- regions

	/**
	 * 0 id (ISTAT code, 1..20), 1 name.
	 */
	public Cursor getRegioniList() {
		return query("SELECT id, nome FROM regioni ORDER BY id");
	}

	// ---- recipes

	/**
	 * 0 id, 1 name, 2 thumbnail drawable name.
	 */
	public Cursor getCategoriesList() {
		return query("SELECT Z_PK, ZNOME, ZTHUMB FROM ZCATEGORIA ORDER BY Z_PK");
	}

	/**
	 * 0 id, 1 name, 2 thumbnail drawable name.
	 */
	public Cursor getCategory(int categoryId) {
		return query("SELECT Z_PK, ZNOME, ZTHUMB FROM ZCATEGORIA WHERE Z_PK = ?", String.valueOf(categoryId));
	}

	/**
	 * 0 id, 1 title.
	 */
	public Cursor getRecipesList(int categoryId) {
		return query("SELECT Z_PK, ZTITOLO FROM ZRICETTA WHERE ZCATEGORIA = ? ORDER BY ZTITOLO",
				String.valueOf(categoryId));
	}

	/**
	 * 0 id, 1 rating (0 = none), 2 category id, 3 description, 4 "YES" when the recipe's
	 * ingredients are on the shopping list ("NO" otherwise), 5 title, 6 note (may be null),
	 * 7 yield, 8 chef name, 9 chef id.
	 */
	public Cursor getRecipe(int recipeId) {
		// LEFT JOIN keeps a recipe with no chef: the chef name is '' and column 9 is ZCHEF as
		// stored, possibly null. An unknown id gives no row.
		return query("SELECT r.Z_PK, r.ZVALUTAZIONE, r.ZCATEGORIA, r.ZDESCRIZIONE, "
				+ "CASE WHEN EXISTS (SELECT 1 FROM ZLISTASPESA l WHERE l.ZIDRICETTA = r.Z_PK) THEN 'YES' ELSE 'NO' END, "
				+ "r.ZTITOLO, r.ZNOTE, r.ZDOSI, IFNULL(c.ZNOME, ''), r.ZCHEF "
				+ "FROM ZRICETTA r LEFT JOIN ZCHEF c ON c.Z_PK = r.ZCHEF WHERE r.Z_PK = ?",
				String.valueOf(recipeId));
	}

	/**
	 * 0 id, 1 recipe id, 2 name, 3 amount, 4 qualifier (may be null).
	 */
	public Cursor getIngredients(int recipeId) {
		return query("SELECT Z_PK, ZIDRICETTA, ZNOME, ZQUANTITA, ZQUALIFICA FROM ZINGREDIENTE "
				+ "WHERE ZIDRICETTA = ? ORDER BY Z_PK", String.valueOf(recipeId));
	}

	/**
	 * 0 image blob, 1 photo id; the main photo first.
	 */
	public Cursor getRecipePhotos(int recipeId) {
		// Z_PK breaks ties, so script photos that share the default ZORDINE keep their insertion
		// order.
		return query("SELECT ZIMMAGINE, Z_PK FROM ZFOTO WHERE ZIDRICETTA = ? ORDER BY ZORDINE, Z_PK",
				String.valueOf(recipeId));
	}

	/**
	 * 0 id, 1 name, 2 description, 3 image file name (from assets/chef_images), 4 blog URL.
	 */
	public Cursor getChef(int chefId) {
		return query("SELECT Z_PK, ZNOME, ZDESCRIZIONE, ZIMMAGINE, ZBLOG FROM ZCHEF WHERE Z_PK = ?",
				String.valueOf(chefId));
	}

	/**
	 * 0 id, 1 title.
	 */
	public Cursor getChefRecipesList(int chefId) {
		return query("SELECT Z_PK, ZTITOLO FROM ZRICETTA WHERE ZCHEF = ? ORDER BY ZTITOLO", String.valueOf(chefId));
	}

	/**
	 * The rated recipes: 0 id, 1 title, 2 rating 1..5.
	 */
	public Cursor getFavouritesList() {
		return query("SELECT Z_PK, ZTITOLO, ZVALUTAZIONE FROM ZRICETTA WHERE ZVALUTAZIONE > 0 "
				+ "ORDER BY ZVALUTAZIONE DESC, ZTITOLO");
	}

	/**
	 * Recipes whose title contains text ("" gives all): 0 id, 1 title, 2 category name.
	 */
	public Cursor searchRecipes(String text) {
		// '%' and '_' in text work as LIKE wildcards. SQLite's LIKE ignores case for ASCII letters
		// only.
		return query("SELECT r.Z_PK, r.ZTITOLO, IFNULL(c.ZNOME, '') FROM ZRICETTA r "
				+ "LEFT JOIN ZCATEGORIA c ON c.Z_PK = r.ZCATEGORIA WHERE r.ZTITOLO LIKE ? ORDER BY r.ZTITOLO",
				"%" + text + "%");
	}

	/**
	 * Ingredients whose name contains text ("" gives all), one row each: 0 recipe id, 1 recipe
	 * title, 2 ingredient name.
	 */
	public Cursor searchIngredients(String text) {
		// An ingredient whose recipe row is missing is left out. A recipe appears once for each
		// matching ingredient.
		return query("SELECT r.Z_PK, r.ZTITOLO, i.ZNOME FROM ZINGREDIENTE i "
				+ "JOIN ZRICETTA r ON r.Z_PK = i.ZIDRICETTA WHERE i.ZNOME LIKE ? ORDER BY i.ZNOME, r.ZTITOLO",
				"%" + text + "%");
	}

	public void insertNote(int recipeId, String note) {
		exec("UPDATE ZRICETTA SET ZNOTE = ? WHERE Z_PK = ?", note, recipeId);
	}

	/**
	 * Stored as a whole number of stars; 0 removes the recipe from the favourites.
	 */
	public void updateRecipeRating(int recipeId, float rating) {
		// 3.5 becomes 4 and 2.4 becomes 2. A rating under 0.5 becomes 0 and removes the favourite.
		exec("UPDATE ZRICETTA SET ZVALUTAZIONE = ? WHERE Z_PK = ?", Math.round(rating), recipeId);
	}

	// ---- photos

	/**
	 * Adds a photo as the recipe's main photo (it is the one the recipe screen shows).
	 */
	public void insertImage(int recipeId, byte[] image) {
		// With orders 0 and -1 the new photo gets -2 and comes first. With no photos it gets 0 - 1
		// = -1.
		exec("INSERT INTO ZFOTO (ZIDRICETTA, ZORDINE, ZIMMAGINE) VALUES (?, "
				+ "(SELECT IFNULL(MIN(ZORDINE), 0) - 1 FROM ZFOTO WHERE ZIDRICETTA = ?), ?)",
				recipeId, recipeId, image);
	}

	/**
	 * Deletes the recipe's main photo, the one shown.
	 */
	public void deleteRecipePhoto(int recipeId) {
		// Uses the same order as getRecipePhotos, so it deletes that query's first row. It does
		// nothing when the recipe has no photos.
		exec("DELETE FROM ZFOTO WHERE Z_PK = (SELECT Z_PK FROM ZFOTO WHERE ZIDRICETTA = ? "
				+ "ORDER BY ZORDINE, Z_PK LIMIT 1)", recipeId);
	}

	public void deletePhoto(int photoId) {
		exec("DELETE FROM ZFOTO WHERE Z_PK = ?", photoId);
	}

	public void setAsFirstPhoto(int photoId, int recipeId) {
		// recipeId must have at least one photo. Otherwise MIN is NULL and the NOT NULL column
		// rejects the update.
		exec("UPDATE ZFOTO SET ZORDINE = (SELECT MIN(ZORDINE) - 1 FROM ZFOTO WHERE ZIDRICETTA = ?) WHERE Z_PK = ?",
				recipeId, photoId);
	}

	// ---- shopping list

	/**
	 * 0 id, 1 amount, 2 got flag ("YES" or "NO"), 3 recipe id (0 for an item added by hand),
	 * 4 ingredient name (ZNOME), 5 recipe title (ZRICETTA, "" for an item added by hand).
	 * order is the caller's clause, e.g. "ORDER BY ZNOME".
	 */
	public Cursor getShoppingList(String order) {
		// order is appended to the SQL as written. With "" the row order is not defined.
		return query("SELECT Z_PK, ZQUANTITA, ZPRESO, ZIDRICETTA, ZNOME, ZRICETTA FROM ZLISTASPESA " + order);
	}

	/**
	 * Toggles the item's got flag; returns 1 when it is now got, 0 otherwise.
	 */
	public synchronized int setFlaggot(int itemId) {
		// An unknown item reads as 0, the update changes nothing, and 0 is returned. The read and
		// the write happen under one lock.
		int got = queryInt("SELECT CASE WHEN ZPRESO = 'YES' THEN 0 ELSE 1 END FROM ZLISTASPESA WHERE Z_PK = ?", 0,
				String.valueOf(itemId));
		exec("UPDATE ZLISTASPESA SET ZPRESO = ? WHERE Z_PK = ?", got == 1 ? "YES" : "NO", itemId);
		return got;
	}

	public void deleteShoppingListItem(int itemId) {
		exec("DELETE FROM ZLISTASPESA WHERE Z_PK = ?", itemId);
	}

	public void deleteShoppingList() {
		exec("DELETE FROM ZLISTASPESA");
	}

	public void addShoppingListItem(String name, String amount) {
		// ZPRESO, ZIDRICETTA and ZRICETTA take their column defaults, which mark a hand-added
		// item.
		exec("INSERT INTO ZLISTASPESA (ZNOME, ZQUANTITA) VALUES (?, ?)", name, amount);
	}

	/**
	 * Adds the recipe's ingredients as items, each with the recipe's title.
	 */
	public void addRecipeToShoppingList(int recipeId, String title) {
		// Calling this twice adds the ingredients twice. removeRecipeFromShoppingList deletes
		// every copy.
		exec("INSERT INTO ZLISTASPESA (ZNOME, ZQUANTITA, ZIDRICETTA, ZRICETTA) "
				+ "SELECT ZNOME, ZQUANTITA, ZIDRICETTA, ? FROM ZINGREDIENTE WHERE ZIDRICETTA = ? ORDER BY Z_PK",
				title, recipeId);
	}

	public void removeRecipeFromShoppingList(int recipeId) {
		// Items already got are deleted too. recipeId 0 deletes every hand-added item.
		exec("DELETE FROM ZLISTASPESA WHERE ZIDRICETTA = ?", recipeId);
	}
}
