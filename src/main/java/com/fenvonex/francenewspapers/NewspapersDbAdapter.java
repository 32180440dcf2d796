/*
 * Stores a list of newspaper sites in one SQLite table and serves it both as a content provider
 * and as a helper called directly. The provider methods query, insert, update and delete open the
 * database through the nested helper themselves and notify observers of the URI they were given.
 * The other public methods read the database field, so they need openWritable on an instance built
 * with a Context, or an earlier provider call, to have set it first. Each row carries a 1-based
 * display position in newspaper_order, which moves, deletes and inserts adjust by shifting
 * neighbouring rows with bulk updates. The helper seeds the table from a fixed array when it is
 * created and, on upgrade, rebuilds the app-supplied rows while carrying over each key's counter,
 * position and flags.
 */
package com.fenvonex.francenewspapers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

@SuppressLint("ParserError")
public class NewspapersDbAdapter extends ContentProvider {

	/**
	 * Base authority URI, from which NEWSPAPERS_URI is derived.
	 */
	public static final Uri CONTENT_URI = Uri.parse("content://com.fenvonex.francenewspapers.NewspaperProvider");
	
	/**
	 * The URI that shiftOrder notifies and that importNewspapers passes to the content resolver,
	 * so cursors registered on it by query are told of those changes.
	 */
	public static final Uri NEWSPAPERS_URI = Uri.withAppendedPath(CONTENT_URI, "newspapersdata.db");

	private static final UriMatcher URI_MATCHER;
	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
		URI_MATCHER.addURI("com.fenvonex.francenewspapers.NewspaperProvider", "newspapersdata.db", 1);
		URI_MATCHER.addURI("com.fenvonex.francenewspapers.NewspaperProvider", "newspapersdata.db", 2);
		URI_MATCHER.addURI("com.fenvonex.francenewspapers.NewspaperProvider", "newspapersdata.db", 3);
	}

	/**
	 * Public no-argument constructor used when the platform creates the provider; context stays
	 * null here and dbHelper is built in onCreate instead.
	 */
	public NewspapersDbAdapter() {
	}

	/**
	 * For direct use outside the provider: keeps the Context so that openWritable can build the
	 * helper from it.
	 */
	public NewspapersDbAdapter(Context context) {
		this.context = context;
	}
	
	// The aggregate always yields one row, so simpleQueryForLong finds a result even on an empty
	// table. Requires database to have been set by openWritable or a provider call.
	private int getMaxOrder() {
		String sql = "SELECT max(" + "newspaper_order" + ") FROM "
				+ "newspapers";
		SQLiteStatement statement = database.compileStatement(sql);

		return NewspapersDbAdapter.toIntChecked(statement.simpleQueryForLong());
	}

	/**
	 * Narrows by casting and compares back. For example 42 returns 42, while 2147483648 casts to
	 * -2147483648, differs, and throws IllegalArgumentException.
	 */
	public static int toIntChecked(long value) {
		int result = (int) value;
		if (result != value) {
			throw new IllegalArgumentException(value
					+ " cannot be cast to int without changing its value.");
		} else {
			return result;
		}
	}

	/**
	 * Swaps the keyed row with its neighbour one slot up (action 1) or down (action 2). Any other
	 * action changes nothing, and a move past either end is ignored.
	 */
	public void moveNewspaper(String key, int order, int action) {
		int maxOrder = getMaxOrder();
		key = escapeQuotes(key);

		if (action == 1) { 

			if (order > 1) {
				// The neighbour is moved first, while the keyed row still sits at order. For a
				// move up from 3, the row at 2 becomes 3 and then the keyed row becomes 2. For a
				// moment two rows share slot 3, and only the update by key separates them again.
				database.execSQL("UPDATE " + "newspapers" + " SET "
						+ "newspaper_order" + "=" + order + " WHERE "
						+ "newspaper_order" + "=" + (order - 1) + " ");
				database.execSQL("UPDATE " + "newspapers" + " SET "
						+ "newspaper_order" + "=" + (order - 1) + " WHERE "
						+ "newspaper_key" + "=? ", new Object[] { key });
			}
		} else if (action == 2) { 
			// Bound by the current maximum, so the last row cannot move further down.
			if (order < maxOrder) {
				database.execSQL("UPDATE " + "newspapers" + " SET "
						+ "newspaper_order" + "=" + order + " WHERE "
						+ "newspaper_order" + "=" + (order + 1) + " ");
				database.execSQL("UPDATE " + "newspapers" + " SET "
						+ "newspaper_order" + "=" + (order + 1) + " WHERE "
						+ "newspaper_key" + "=? ", new Object[] { key });
			}
		}

	}

	// Moves the row at oldPosition to newPosition using three bulk updates and no unique slot ever
	// held by two rows at the end. Each step returns false if it touched no rows, and any earlier
	// steps in that call stay applied; only the last step of a move up may touch none, when the
	// moved row was last. Listeners are notified only when the move succeeded.
	public boolean shiftOrder(Context context, int oldPosition, int newPosition) {

		int maxOrder = getMaxOrder();
		if (oldPosition > newPosition) 
		{
			// Moving up, for example from 4 to 2 in slots 1..5: every row from 2 on shifts up,
			// making slots 1,3,4,5,6 with the moved row at 5.
			String sql = "UPDATE " + "newspapers" + " SET "
					+ "newspaper_order" + "=("
					+ "newspaper_order" + "+1) WHERE "
					+ "newspaper_order" + ">=" + newPosition;
			SQLiteStatement statement = database.compileStatement(sql);
			if (statement.executeUpdateDelete() < 1) {
				return false;
			}
			// The moved row now sits at oldPosition+1 (5 in the example) and takes newPosition
			// (2). That leaves slots 1,2,3,4,6.
			sql = "UPDATE " + "newspapers" + " SET "
					+ "newspaper_order" + "=" + newPosition
					+ " WHERE " + "newspaper_order" + "="
					+ (oldPosition + 1) + " ";
			statement = database.compileStatement(sql);
			if (statement.executeUpdateDelete() < 1) {
				return false;
			}
			// Closing the gap from oldPosition+1 on turns 6 back into 5, giving 1..5.
			sql = "UPDATE " + "newspapers" + " SET "
					+ "newspaper_order" + "="
					+ "newspaper_order" + "-1 WHERE "
					+ "newspaper_order" + ">=" + (oldPosition + 1);
			statement = database.compileStatement(sql);
			statement.executeUpdateDelete();
		} else {
			// Moving to the last slot, for example from 2 to 5 in 1..5: the row is parked at 6,
			// past every other row.
			if (maxOrder == newPosition) {
				String sql = "UPDATE " + "newspapers"
						+ " SET " + "newspaper_order" + "="
						+ (newPosition + 1) + " WHERE "
						+ "newspaper_order" + "=" + oldPosition;
				SQLiteStatement statement = database.compileStatement(sql);
				if (statement.executeUpdateDelete() < 1) {
					return false;
				}
				
				// Everything from oldPosition on drops by one, so 3,4,5,6 become 2,3,4,5 and the
				// moved row ends at 5.
				sql = "UPDATE " + "newspapers" + " SET "
						+ "newspaper_order" + "="
						+ "newspaper_order" + "-1 WHERE "
						+ "newspaper_order" + ">="
						+ oldPosition + " ";
				statement = database.compileStatement(sql);
				if (statement.executeUpdateDelete() < 1) {
					return false;
				}
			} else {
				// Moving down inside the list, for example from 2 to 4 in 1..5: rows after 4 shift
				// up (5 becomes 6), which frees slot 5 = newPosition+1.
				String sql = "UPDATE " + "newspapers"
						+ " SET " + "newspaper_order" + "="
						+ "newspaper_order" + "+1 WHERE "
						+ "newspaper_order" + ">"
						+ newPosition;
				SQLiteStatement statement = database.compileStatement(sql);
				if (statement.executeUpdateDelete() < 1) {
					return false;
				}
				
				// The moved row takes newPosition+1 (5), leaving slots 1,3,4,5,6.
				sql = "UPDATE " + "newspapers"
						+ " SET " + "newspaper_order" + "="
						+ (newPosition + 1) + " WHERE "
						+ "newspaper_order" + "=" + oldPosition
						+ " ";
				statement = database.compileStatement(sql);
				if (statement.executeUpdateDelete() < 1) {
					return false;
				}
				
				// Decrementing everything from oldPosition on gives 2,3,4,5 for the rows that were
				// at 3,4,5,6, so the moved row lands on 4.
				sql = "UPDATE " + "newspapers"
						+ " SET " + "newspaper_order" + "="
						+ "newspaper_order" + "-1 WHERE "
						+ "newspaper_order" + ">=" + oldPosition;
				statement = database.compileStatement(sql);
				if (statement.executeUpdateDelete() < 1) {
					return false;
				}
				
			}
		}
		// A null context skips the notification but still reports success.
		if (context != null) {
			context.getContentResolver().notifyChange(NEWSPAPERS_URI, null);
		}
		return true;
	}
	
	/**
	 * Adds up every row's counter, deleted rows included. The sum is narrowed with a plain cast,
	 * unlike toIntChecked.
	 */
	public int getTotalCounter() {
		String sql = "select sum("
				+ "counter" + ") from "
				+ "newspapers";
		return (int) database.compileStatement(sql).simpleQueryForLong();
	}

	/**
	 * User-added rows are removed outright; app rows stay and are only flagged. Compaction reads
	 * the row's own position by key, so for user rows it runs before the delete, while the row can
	 * still be found.
	 */
	public void deleteNewspaper(String key) {
		key = escapeQuotes(key);
		if (isUserAdded(key)) {
			compactOrderAfterRemoval(key);
			String whereClause = "newspaper_key" + "=? ";
			database.delete("newspapers", whereClause, new String[] { key });
		}
		else {
			database.execSQL("UPDATE " + "newspapers" + " SET "
					+ "newspaper_is_deleted" + "=1 WHERE "
					+ "newspaper_key" + "=? ", new Object[] { key });
			compactOrderAfterRemoval(key);
		}
	}

	/**
	 * The selection string itself is used as the key, and selectionArgs is not read. It reports
	 * one affected row whatever happened.
	 */
	@Override
	public int delete(Uri uri, String key, String[] selectionArgs) {
		database = dbHelper.getWritableDatabase();
		key = escapeQuotes(key);
		
		String whereClause = "newspaper_key" + "=?";
		// Runs before the delete or the flag update because it looks up the keyed row's position,
		// and that lookup needs the row to exist.
		dbHelper.shiftOrdersAfterKey(database, key);
		
		if (isUserAdded(key)) {
			database.delete("newspapers", whereClause, new String[] { key });
		}
		else {
			database.execSQL("UPDATE " + "newspapers" + " SET "
					+ "newspaper_is_deleted" + "=1 WHERE " + whereClause, new Object[] { key });
		}
		getContext().getContentResolver().notifyChange(uri, null);
		
		return 1;
		
	}

	/**
	 * Favourites that are not flagged deleted, by name ignoring case. Under SQL comparison rules a
	 * NULL deleted flag also fails the != test, so such rows are left out.
	 */
	public Cursor queryFavoritesByName() {
		return database.query("newspapers",
				new String[] { "_id", "newspaper_key", "newspaper_name", "newspaper_url", "newspaper_web_url",
						"newspaper_type", "counter", "newspaper_is_favorite", "newspaper_order" },
				"newspaper_is_favorite"
						+ "=? AND " + "newspaper_is_deleted"
						+ "!=?", new String[] { "1", "1" }, null, null, "newspaper_name" + " COLLATE NOCASE");
	}

	/**
	 * Most-used first, with ties broken by name.
	 */
	public Cursor queryFavoritesByUsage() {
		return database.query("newspapers",
				new String[] { "_id", "newspaper_key", "newspaper_name", "newspaper_url", "newspaper_web_url",
						"newspaper_type", "counter", "newspaper_is_favorite", "newspaper_order" },
				"newspaper_is_favorite"
						+ "=? AND " + "newspaper_is_deleted"
						+ "!=?", new String[] { "1", "1" }, null, null, "counter"
						+ " DESC, " + "newspaper_name");

	}

	/**
	 * Favourites in their stored display position.
	 */
	public Cursor queryFavoritesByOrder() {
		return database.query("newspapers",
				new String[] { "_id", "newspaper_key", "newspaper_name", "newspaper_url", "newspaper_web_url",
						"newspaper_type", "counter", "newspaper_is_favorite", "newspaper_order" },
				"newspaper_is_favorite"
						+ "=? AND " + "newspaper_is_deleted"
						+ "!=?", new String[] { "1", "1" }, null, null, "newspaper_order"
						+ " COLLATE NOCASE");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/**
	 * Passes projection, selection and sort straight to the newspapers table whatever the URI path
	 * is.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		database = dbHelper.getReadableDatabase();
		Cursor c = database.query("newspapers", projection, selection, selectionArgs, null, null, sortOrder);
		// Registering the cursor on the request URI lets notifyChange calls on that URI from
		// insert, update and delete reach it.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		
		return c;
	}

	/**
	 * All rows not flagged deleted, with the same NULL rule as the favourite queries.
	 */
	public Cursor queryVisibleByName() {
		return database.query("newspapers",
				new String[] { "_id", "newspaper_key", "newspaper_name", "newspaper_url", "newspaper_web_url",
						"newspaper_type", "counter", "newspaper_is_favorite", "newspaper_order" },
				"newspaper_is_deleted"
						+ "!=?", new String[] { "1" }, null, null, "newspaper_name"
						+ " COLLATE NOCASE");
	}

	public Cursor queryVisibleByUsage() {
		return database.query("newspapers",
				new String[] { "_id", "newspaper_key", "newspaper_name", "newspaper_url", "newspaper_web_url",
						"newspaper_type", "counter", "newspaper_is_favorite", "newspaper_order" },
				"newspaper_is_deleted"
						+ "!=?", new String[] { "1" }, null, null, "counter"
						+ " DESC, " + "newspaper_name");

	}

	/**
	 * Shifts every positive position up by one before inserting, so a new row that carries
	 * position 1 (as importNewspapers sends) lands on top. For example, slots 1,2,3 become 2,3,4.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		database = dbHelper.getWritableDatabase();
		dbHelper.makeRoomAt(database, 0);

		// SQLiteDatabase.insert returns -1 on failure, which this turns into an SQLException. On
		// success the request URI itself is returned, not a URI for the row.
		if (database.insert("newspapers", null, values) <= 0) {
			throw new SQLException("Failed to insert row into " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);

		return uri;
	}

	public Cursor queryVisibleByOrder() {
		return database.query("newspapers",
				new String[] { "_id", "newspaper_key", "newspaper_name", "newspaper_url", "newspaper_web_url",
						"newspaper_type", "counter", "newspaper_is_favorite", "newspaper_order" },
				"newspaper_is_deleted"
						+ "!=?", new String[] { "1" }, null, null, "newspaper_order"
						+ " COLLATE NOCASE");
	}
	
	/**
	 * Chooses the query from type and the static Newspaper.sortMode: "az" sorts by name, "usage"
	 * by counter, and any other mode by position. Type must not be null because equals is called
	 * on it.
	 */
	public Cursor fetchNewspapersByType(String type) {
		
		Log.d("GAZETELER_DEBUG", "fetchAllNewspapersWithType: " + type);
		if (type.equals("all")) {

			if (Newspaper.sortMode.equals("az")) {
				return queryVisibleByName();
			} else if (Newspaper.sortMode.equals("usage")) {
				return queryVisibleByUsage();
			} else {
				return queryVisibleByOrder();
			}

		} else if (type.equals("favorites")) {

			if (Newspaper.sortMode.equals("az")) {
				return queryFavoritesByName();
			} else if (Newspaper.sortMode.equals("usage")) {
				return queryFavoritesByUsage();
			} else {
				return queryFavoritesByOrder();
			}

		} else {
			// Any other type filters on newspaper_type equal to it. Here the position sort also
			// uses the name as a tie-breaker.
			String orderBy;
			if (Newspaper.sortMode.equals("az")) {
				orderBy = "newspaper_name"
						+ " COLLATE NOCASE";
			} else if (Newspaper.sortMode.equals("usage")) {
				orderBy = "counter" + " DESC, " + "newspaper_name"
						+ " COLLATE NOCASE";
			} else {
				orderBy = "newspaper_order" + ", "
						+ "newspaper_name" + " COLLATE NOCASE";
			}
			
			return database.query("newspapers",
					new String[] { "_id", "newspaper_key", "newspaper_name", "newspaper_url", "newspaper_web_url",
							"newspaper_type", "counter", "newspaper_is_favorite", "newspaper_order" },
					"newspaper_is_deleted" + "!=? AND "
							+ "newspaper_type" + "=?", new String[] {
							"1", type }, null, null, orderBy);

		}
	}
	
	/**
	 * Adds one to the keyed row's counter, which the usage sorts and getTotalCounter read.
	 */
	public final void incrementCounter(String key) {
		key = escapeQuotes(key);
		database.execSQL("UPDATE " + "newspapers" + " SET "
				+ "counter" + "="
				+ "counter" + "+1 WHERE "
				+ "newspaper_key" + "=? ", new Object[] { key });
	}

	/**
	 * The key must match a row: the result of moveToFirst is not checked, so an empty cursor
	 * throws when read. With several matches only the first is used.
	 */
	public boolean isUserAdded(String key) {
		
		Cursor cursor = database.query("newspapers", new String[] {
				"newspaper_key", "newspaper_addedby" },
				"newspaper_key" + "=?", new String[] { key }, null,
				null, null);
		cursor.moveToFirst();
		boolean result = cursor.getString(cursor.getColumnIndex("newspaper_addedby"))
				.equals("user");
		cursor.close();
		return result;
	}

	/**
	 * Counts every favourite-flagged row, including ones flagged deleted.
	 */
	public boolean hasFavorites() {
		
		Cursor cursor = database.query("newspapers", new String[] {
				"newspaper_key" }, "newspaper_is_favorite" + " = 1",
				null, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count >= 1;
	}

	// Only the helper is created here. The database field is opened lazily by query, insert,
	// update and delete.
	@Override
	public boolean onCreate() {
		dbHelper = new NewspaperDbHelper(getContext());
		return true;
	}

	/**
	 * True when a row with this key exists and is flagged deleted; importNewspapers uses this to
	 * choose between restore and update.
	 */
	public boolean isDeletedKey(String key) {
		Cursor cursor = database.query("newspapers", new String[] {
				"newspaper_key", "newspaper_name" },
				"newspaper_key" + "=? AND "
						+ "newspaper_is_deleted" + "=?", new String[] {
						key, "1" }, null, null, null);
		int count = cursor.getCount();
		cursor.close();
		return count > 0;
	}

	/**
	 * True when any row has this key, whatever its deleted flag.
	 */
	public boolean hasNewspaper(String key) {
		
		Cursor cursor = database.query("newspapers", new String[] {
				"newspaper_key", "newspaper_name" },
				"newspaper_key" + "=?", new String[] { key }, null,
				null, null);
		int count = cursor.getCount();
		cursor.close();
		return count > 0;
	}

	/**
	 * Builds a fresh helper from the constructor's Context and opens it for writing. It returns
	 * this so that a call can follow directly.
	 */
	public NewspapersDbAdapter openWritable() {
		dbHelper = new NewspaperDbHelper(context);
		database = dbHelper.getWritableDatabase();

		return this;
	}

	/**
	 * Stores the flag as 1 or 0, the values the favourite queries test against.
	 */
	public final void setFavorite(String key, boolean favorite) {
		key = escapeQuotes(key);
		database.execSQL("UPDATE " + "newspapers" + " SET "
				+ "newspaper_is_favorite" + "=" + (favorite ? 1 : 0) + " WHERE "
				+ "newspaper_key" + "=? ", new Object[] { key });
	}

	/**
	 * Creates, seeds and upgrades the newspapers table, and offers the bulk position updates the
	 * provider calls.
	 */
	private static class NewspaperDbHelper extends SQLiteOpenHelper {
		
		NewspaperDbHelper(Context context) {
			// Passing version 64 makes SQLiteOpenHelper call onCreate on a new file and onUpgrade
			// on any file stored with a lower version.
			super(context, "newspapersdata.db", null, 64);
		}

		/**
		 * Each row holds key, display name, url, web url and type in that order, as seedNewspapers
		 * reads them by index.
		 */
		public final String[][] SEED_NEWSPAPERS = {
				{ "01net", "01net", "https://www.01net.com", "https://www.01net.com", "tech" },
				{ "minutes", "20 minutes", "https://www.20minutes.fr", "https://www.20minutes.fr", "news" },
				{ "afp", "AFP", "https://www.afp.com", "https://www.afp.com", "news" },
				{ "agoravox", "Agoravox", "https://mobile.agoravox.fr", "https://www.agoravox.fr", "news" },
				{ "allocine", "AlloCine", "http://www.allocine.fr", "http://www.allocine.fr", "news" },
				{ "atlantico", "Atlantico", "https://www.atlantico.fr", "https://www.atlantico.fr",	"news" }, 
				{ "autojournal", "Auto Journal", "https://www.autojournal.fr", "https://www.autojournal.fr", "news" }, 
				{ "causeur", "Causeur", "https://www.causeur.fr", "https://www.causeur.fr", "news" }, 
				{ "challenges", "Challenges", "https://www.challenges.fr", "https://www.challenges.fr", "news" }, 
				{ "clubic", "Clubic", "https://www.clubic.com", "https://www.clubic.com", "tech" }, 
				{ "cnetfrance", "Cnet France", "https://www.cnetfrance.fr", "https://www.cnetfrance.fr", "tech" },
				{ "commentcamarche", "Comment Ca Marche", "https://www.commentcamarche.net", "https://www.commentcamarche.net", "tech" }, 
				{ "contrepoints", "Contrepoints", "https://www.contrepoints.org", "https://www.contrepoints.org", "news" }, 
				{ "corsematin", "Corse-Matin", "https://www.corsematin.com", "https://www.corsematin.com", "news" }, 
				{ "courrierdelouest", "Courrier de l'Ouest", "https://www.courrierdelouest.fr", "https://www.courrierdelouest.fr",	"news" }, 
				{ "doctissimo", "Doctissimo", "http://www.doctissimo.fr", "http://www.doctissimo.fr", "news" }, 
				{ "elle", "Elle", "https://www.elle.fr", "https://www.elle.fr", "news" },
				{ "euractiv", "EurActiv", "https://www.euractiv.fr", "https://www.euractiv.fr", "news" }, 
				{ "eurosport", "Eurosport", "https://www.eurosport.fr", "https://www.eurosport.fr", "sport" },
				{ "expansion", "Expansion", "https://www.expansion.com", "https://www.expansion.com", "news" }, 
				{ "footmercato", "Foot Mercato", "http://www.footmercato.net", "http://www.footmercato.net",	"sport" }, 
				{ "frandroid", "FrAndroid", "https://www.frandroid.com", "https://www.frandroid.com", "tech" }, 
				{ "france24", "France 24", "https://m.france24.com/fr/", "https://www.france24.com/fr/", "news" }, 
				{ "francefootball", "France Football", "https://www.francefootball.fr", "https://www.francefootball.fr", "sport" },
				{ "francetvinfo", "Franceinfo", "https://www.francetvinfo.fr", "https://www.francetvinfo.fr", "news" },
				{ "francesoir", "France Soir", "http://www.francesoir.fr", "http://www.francesoir.fr", "news" },
				{ "googlefr", "Google Actualités", "https://news.google.fr", "https://news.google.fr", "news" }, 
				{ "jeuneafrique", "Jeune Afrique", "https://www.jeuneafrique.com", "https://www.jeuneafrique.com",	"news" }, 
				{ "jeuxvideo", "Jeuxvideo", "http://www.jeuxvideo.com","http://www.jeuxvideo.com", "news" }, 
				{ "lalsace", "L'Alsace", "https://www.lalsace.fr", "https://www.lalsace.fr", "news" },
				{ "lequipe", "L'Équipe", "https://m.lequipe.fr", "https://www.lequipe.fr", "sport" }, 
				{ "lessorsavoyard", "L'Essor Savoyard", "http://m.lessorsavoyard.fr", "http://www.lessorsavoyard.fr",	"sport" }, 
				{ "estrepublicain", "L'Est Républicain", "https://www.estrepublicain.fr", "https://www.estrepublicain.fr", "news" }, 
				{ "lexpress", "L'Express", "https://www.lexpress.fr", "https://www.lexpress.fr", "news" }, 
				{ "humanite", "L'Humanité", "https://www.humanite.fr", "https://www.humanite.fr", "news" }, 
				{ "linternaute", "L'Internaute", "https://www.linternaute.com","https://www.linternaute.com", "news" }, 
				{ "lunion", "L'Union", "https://www.lunion.fr", "https://www.lunion.fr", "news" }, 
				{ "usinenouvelle", "L'Usine Nouvelle", "https://www.usinenouvelle.com", "https://www.usinenouvelle.com", "news" }, 
				{ "lyonne", "L'Yonne", "https://www.lyonne.fr", "https://www.lyonne.fr", "news" },
				{ "ladepeche", "La Dépêche", "https://www.ladepeche.fr", "https://www.ladepeche.fr", "news" }, 
				{ "lamontagne", "La Montagne", "https://www.lamontagne.fr", "https://www.lamontagne.fr", "news" }, 
				{ "lanouvellerep", "La Nouvelle Republique", "https://www.lanouvellerepublique.fr", "https://www.lanouvellerepublique.fr",	"news" }, 
				{ "larep", "La République du Centre", "https://www.larep.fr", "https://www.larep.fr", "news" }, 
				{ "bienpublic", "Le Bien Public", "https://www.bienpublic.com", "https://www.bienpublic.com", "news" }, 
				{ "lemainelibre", "Le Maine Libre", "https://m.lemainelibre.fr", "https://www.lemainelibre.fr",	"sport" }, 
				{ "lepetitjournal", "Le Petit Journal", "https://lepetitjournal.com", "https://lepetitjournal.com", "news" }, 
				{ "laprovence", "La Provence", "https://www.laprovence.com","https://www.laprovence.com", "sport" }, 
				{ "latribune", "La Tribune", "https://www.latribune.fr", "https://www.latribune.fr", "news" }, 
				{ "lavoixdunord", "La Voix du Nord", "https://www.lavoixdunord.fr", "https://www.lavoixdunord.fr", "news" },
				{ "lci", "LCI", "https://www.lci.fr", "https://www.lci.fr", "news" }, 
				{ "leberry", "Le Berry", "https://www.leberry.fr", "https://www.leberry.fr", "news" }, 
				{ "ledauphine", "Le Dauphiné Libéré", "https://www.ledauphine.com", "https://www.ledauphine.com",	"news" }, 
				{ "lefigaro", "Le Figaro", "http://www.lefigaro.fr", "http://www.lefigaro.fr", "news" }, 
				{ "lejdc", "Le JDC", "https://www.lejdc.fr", "https://www.lejdc.fr", "news" }, 
				{ "journaldesfemmes", "Le Journal des Femmes", "https://www.journaldesfemmes.com",	"https://www.journaldesfemmes.com", "news" }, 
				{ "lejdd", "Le Journal du Dimanche", "https://www.lejdd.fr", "https://www.lejdd.fr", "news" }, 
				{ "lemonde", "Le Monde", "https://www.lemonde.fr", "https://www.lemonde.fr", "news" }, 
				{ "lemondediplomatique", "Le Monde diplomatique", "https://www.monde-diplomatique.fr",	"https://www.monde-diplomatique.fr", "news" }, 
				{ "maxifoot", "Maxifoot", "http://m.maxifoot.fr", "http://www.maxifoot.fr",	"sport" }, 
				{ "nouvelobs", "Le Nouvel Observateur", "https://www.nouvelobs.com","https://www.nouvelobs.com", "news" }, 
				{ "leparisien", "Le Parisien", "http://m.leparisien.fr", "http://www.leparisien.fr", "news" }, 
				{ "lephoceen", "Le Phoceen", "https://www.lephoceen.fr", "https://www.lephoceen.fr", "news" }, 
				{ "lepoint", "Le Point", "https://www.lepoint.fr", "https://www.lepoint.fr", "news" }, 
				{ "lepopulaire", "Le Populaire", "https://www.lepopulaire.fr", "https://www.lepopulaire.fr", "news" },
				{ "lepost", "Le Huffington Post", "https://m.huffingtonpost.fr","https://www.huffingtonpost.fr", "news" }, 
				{ "leprogres", "Le Progres", "https://www.leprogres.fr","https://www.leprogres.fr", "news" }, 
				{ "letelegramme", "Le Télégramme","https://www.letelegramme.fr/","https://www.letelegramme.fr", "news" }, 
				{ "lesechos", "Les Échos", "https://www.lesechos.fr","https://www.lesechos.fr", "news" }, 
				{ "lfp", "LFP","https://m.lfp.fr","https://www.lfp.fr", "sport" },
				{ "liberation", "Libération", "https://www.liberation.fr","https://www.liberation.fr", "news" }, 
				{ "marianne", "Marianne", "https://www.marianne.net","https://www.marianne.net", "news" }, 
				{ "mediapart", "Mediapart", "https://www.mediapart.fr","https://www.mediapart.fr", "news" }, 
				{ "midilibre", "Midi Libre", "https://www.midilibre.fr","https://www.midilibre.fr", "news" }, 
				{ "meteofrance", "Météo-France", "http://www.meteofrance.com","http://www.meteofrance.com", "news" }, 
				{ "nicematin", "Nice-Matin", "https://www.nicematin.com","https://www.nicematin.com", "news" }, 
				{ "ouest", "Ouest-France", "https://www.ouest-france.fr","https://www.ouest-france.fr", "news" }, 
				{ "parismatch", "Paris Match", "https://m.parismatch.com/", "https://www.parismatch.com", "news" },
				{ "rfi", "RFI", "http://m.rfi.fr","http://www.rfi.fr", "news" }, 
				{ "rtfr", "RT en français", "https://francais.rt.com","https://francais.rt.com", "news" }, 
				{ "rtl", "RTL", "https://www.rtl.fr","https://www.rtl.fr", "news" }, 
				{ "rue89", "Rue89", "https://www.nouvelobs.com/rue89/","https://www.nouvelobs.com/rue89/", "news" }, 
				{ "slatefr", "Slate", "https://www.slate.fr","https://www.slate.fr", "news" }, 
				{ "sofoot", "So Foot", "https://www.sofoot.com","https://www.sofoot.com", "sport" }, 
				{ "sudouest", "Sud Ouest", "https://www.sudouest.fr","https://www.sudouest.fr", "news" }, 
				{ "ubergizmo", "Ubergizmo", "https://fr.ubergizmo.com","https://fr.ubergizmo.com", "tech" }, 
				{ "universfreebox", "Univers Freebox","https://m.universfreebox.com","https://www.universfreebox.com", "news" }, 
				{ "valeursactuelles", "Valeurs Actuelles", "https://www.valeursactuelles.com", "https://www.valeursactuelles.com",	"news" }, 
				{ "varmatin", "Var-Matin", "https://www.varmatin.com", "https://www.varmatin.com", "news" },
				{ "zdnet", "ZDNet", "https://www.zdnet.fr", "https://www.zdnet.fr", "tech" }
			};

		/**
		 * Keeps user-added rows, applies the schema steps the stored version still needs, then
		 * rebuilds every app row from SEED_NEWSPAPERS. Each rebuilt key keeps its saved counter,
		 * position and flags.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d("NewspapersDbAdapter",
					"Upgrading database from version " + oldVersion + " to "
							+ newVersion + ", which will destroy all old data");

			// The version checks are cumulative, so a file at version 7 or lower runs this block
			// and also the two below.
			if (oldVersion <= 7) {
				db.execSQL("ALTER TABLE " + "newspapers" + " ADD "
						+ "newspaper_is_favorite" + " integer");
				db.execSQL("ALTER TABLE " + "newspapers" + " ADD "
						+ "newspaper_web_url" + " text");
				db.execSQL("ALTER TABLE " + "newspapers" + " ADD "
						+ "newspaper_is_deleted" + " integer");
				// Existing rows get a web url equal to their url, and user rows become favourites
				// that are not deleted.
				db.execSQL("UPDATE " + "newspapers" + " SET "
						+ "newspaper_web_url" + " = "
						+ "newspaper_url");
				db.execSQL("UPDATE " + "newspapers" + " SET "
						+ "newspaper_is_favorite" + "=1, "
						+ "newspaper_is_deleted"
						+ "=0 WHERE " + "newspaper_addedby"
						+ "='user'");
			}
			// Adds the position column, which stays NULL until normalizeOrderByOrder numbers the
			// rows at the end of the upgrade.
			if (oldVersion <= 8) {
				db.execSQL("ALTER TABLE " + "newspapers" + " ADD "
						+ "newspaper_order" + " integer");
			}

			// Replaces apostrophes in keys and names with backticks.
			if (oldVersion <= 9) {
				db.execSQL("UPDATE "
						+ "newspapers"
						+ " SET "
						+ "newspaper_key"
						+ " = REPLACE("
						+ "newspaper_key"
						+ ",\"'\",'`')");
				db.execSQL("UPDATE "
						+ "newspapers"
						+ " SET "
						+ "newspaper_name"
						+ " = REPLACE("
						+ "newspaper_name"
						+ ",\"'\",'`')");
			}
			// Per-key snapshots of the old app rows, keyed by newspaper_key, for seedNewspapers to
			// restore from.
			Map<String, Integer> counterMap = new HashMap<String, Integer>();
			Map<String, Integer> orderMap = new HashMap<String, Integer>();
			Map<String, Integer> deletedMap = new HashMap<String, Integer>();
			Map<String, Integer> favoritesMap = new HashMap<String, Integer>();

		    String[] columns = { "_id", "newspaper_key", "newspaper_name",
					"newspaper_url", "newspaper_type",
					"newspaper_is_favorite", "newspaper_addedby", "counter",
					"newspaper_is_deleted", "newspaper_order" };
			Cursor c = db.query("newspapers", columns,
					"newspaper_addedby" + "='app'", null, null, null, null);

			if (c.moveToFirst()) {
				do {
					// Indexes follow the columns array: 1 key, 5 favorite, 7 counter, 8 deleted, 9
					// order.
					String key = c.getString(1);
					int counter = c.getInt(7);
					int order = c.getInt(9);
					int deleted = c.getInt(8);
					int favorite = c.getInt(5);
					// Files from version 19 or lower come back with no app favourites.
					if (oldVersion <= 19) {
						favorite = 0;
					}
					counterMap.put(key, counter);
					orderMap.put(key, order);
					deletedMap.put(key, deleted);
					favoritesMap.put(key, favorite);
				} while (c.moveToNext());
			}
			c.close();
			// Every app row is dropped so that the array alone decides which app entries exist
			// afterwards. Keys that are no longer in the array disappear along with their values.
			db.execSQL("DELETE FROM " + "newspapers"
					+ " WHERE " + "newspaper_addedby" + "='app'");
			seedNewspapers(db, counterMap, orderMap, deletedMap, favoritesMap);
			// Renumbers all rows, user ones included, into 1..n after the reinsert.
			normalizeOrderByOrder(db);
		}
		
		/**
		 * The key must match a row, since simpleQueryForLong throws when the query returns none.
		 */
		private int getOrderByKey(SQLiteDatabase db, String key) {
			String sql = "SELECT " + "newspaper_order" + " FROM "
					+ "newspapers" + " WHERE " + "newspaper_key" + " = ?";
			SQLiteStatement statement = db.compileStatement(sql);
			statement.bindString(1, key);
			return NewspapersDbAdapter.toIntChecked(statement.simpleQueryForLong());
		}

		public static String escapeKey(String key) {
			return key.replace("'", "'");
		}

		/**
		 * Writes all ten data columns for one row and returns the id from SQLiteDatabase.insert,
		 * or -1 on failure.
		 */
		public static long insertNewspaper(SQLiteDatabase db, String key, String name, String url,
				String webUrl, String type, String addedBy, int counter, int order,
				int isFavorite, int isDeleted) {
			
			key = escapeKey(key);
			
			ContentValues initialValues = new ContentValues();
			initialValues.put("newspaper_key", key);
			initialValues.put("newspaper_name", name);
			initialValues.put("newspaper_url", url);
			initialValues.put("newspaper_web_url", webUrl);
			initialValues.put("newspaper_type", type);
			initialValues.put("newspaper_addedby", addedBy);
			initialValues.put("counter", counter);
			initialValues.put("newspaper_order", order);
			initialValues.put("newspaper_is_favorite", isFavorite);
			initialValues.put("newspaper_is_deleted", isDeleted);

			return db.insert("newspapers", null, initialValues);
		}

		/**
		 * Shifts every position above order up by one. With 0 that frees slot 1, and rows whose
		 * position is 0 or NULL do not move.
		 */
		public void makeRoomAt(SQLiteDatabase db, int order) {
			String sql = "UPDATE " + "newspapers" + " SET "
					+ "newspaper_order" + "="
					+ "newspaper_order" + "+1 WHERE "
					+ "newspaper_order" + ">" + order;
			
			db.execSQL(sql);
		}

		/**
		 * Gives each row position 1..n in case-insensitive name order, setting each row by its
		 * key.
		 */
		public void normalizeOrderByName(SQLiteDatabase db) {
			
			Cursor cursor = db.query("newspapers", new String[] {
					"_id",
					"newspaper_key",
					"newspaper_order" },
					null, null, null, null, "newspaper_name"
							+ " COLLATE NOCASE");

			int index = 1;
			if (cursor.moveToFirst()) {
				do {
					db.execSQL("UPDATE " + "newspapers" + " SET "
							+ "newspaper_order" + "=" + index
							+ " WHERE " + "newspaper_key" + "=? ",
							new Object[] { cursor.getString(1) });
					index++;
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		/**
		 * Inserts one app row per array entry. The four maps are either all null (first creation)
		 * or all filled together by onUpgrade, so a key present in counterMap is also present in
		 * the other three.
		 */
		public void seedNewspapers(SQLiteDatabase db, Map<String, Integer> counterMap,
				Map<String, Integer> orderMap, Map<String, Integer> deletedMap,
				Map<String, Integer> favoritesMap) {

			try {
				int counter = 0;
				int order = 9999;
				int deleted = 0;
				int favorite = 0;
				
				for (int index = 0; index < SEED_NEWSPAPERS.length; index++) {
					
					String key = SEED_NEWSPAPERS[index][0];
					String name = SEED_NEWSPAPERS[index][1];
					String url = SEED_NEWSPAPERS[index][2];
					String webUrl = SEED_NEWSPAPERS[index][3];
					String type = SEED_NEWSPAPERS[index][4];
					
					// Only keys read from the old table reuse saved values. New keys get counter 0,
					// order 9999 and neither flag.
					if (counterMap != null
							&& counterMap.get(key) != null) {
						// Restored values are used as saved, so a restored position can collide
						// with a new row's 9999 only after normalization runs.
						counter = counterMap.get(key);
						order = orderMap.get(key);
						favorite = favoritesMap.get(key);
						deleted = deletedMap.get(key);
					} else {
						
						counter = 0;
						order = 9999;
						deleted = 0;
						favorite = 0;
					}
					Log.d("NewspapersDbAdapter",
							"bulkInsert: " + key + "|" + name + "|" + url + "|" + webUrl
									+ "|" + type + "|app|" + counter + "|" + favorite
									+ "|" + deleted);
					
					if (Build.VERSION.RELEASE.equals("4.2.1")
							&& (key.equals("sondakika"))) {
						continue; 
					}
					insertNewspaper(db, key, name, url, webUrl, type, "app", counter,
							order, favorite, deleted);
				}
			} catch (Exception e) {
				// An exception ends the loop early and is only printed, so the caller carries on
				// with whatever rows were inserted.
				e.printStackTrace();
			}

		}

		/**
		 * Renumbers rows to 1..n keeping their current order, with ties broken by name. For
		 * example, positions 1,2,3 plus two new seeds at 9999 named B and A become 1,2,3,4 (A),5
		 * (B).
		 */
		public void normalizeOrderByOrder(SQLiteDatabase db) {
			Cursor cursor = db.query("newspapers", new String[] {
					"_id",
					"newspaper_key",
					"newspaper_order" },
					null, null, null, null, "newspaper_order" + ", "
							+ "newspaper_name" + " COLLATE NOCASE");
			
			int index = 1;
			if (cursor.moveToFirst()) {
				do {
					db.execSQL("UPDATE " + "newspapers" + " SET "
							+ "newspaper_order" + "=" + index
							+ " WHERE " + "newspaper_key" + "=? ",
							new Object[] { cursor.getString(1) });
					index++;
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
		}

		/**
		 * Closes the gap a row leaves by decrementing every position above the keyed row's. The
		 * key must exist for getOrderByKey.
		 */
		public void shiftOrdersAfterKey(SQLiteDatabase db, String key) {
			int order = getOrderByKey(db, key);
			String sql = "UPDATE " + "newspapers" + " SET "
					+ "newspaper_order" + "=" + "newspaper_order"
					+ "-1 WHERE " + "newspaper_order" + ">" + order;
			db.execSQL(sql);
		}

		/**
		 * Creates the table, then seeds it. Every seed starts at position 9999, so
		 * normalizeOrderByName is what gives the first install its alphabetical 1..n positions.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d("NewspapersDbAdapter", "onCreate: create table newspapers (_id integer primary key autoincrement, newspaper_key text not null, newspaper_name text not null, newspaper_url text not null, newspaper_web_url text not null, newspaper_type text not null, newspaper_is_favorite integer, newspaper_is_deleted integer, newspaper_order integer, newspaper_addedby text not null, counter INTEGER);, version:"	+ db.getVersion());
			db.execSQL("create table newspapers (_id integer primary key autoincrement, newspaper_key text not null, newspaper_name text not null, newspaper_url text not null, newspaper_web_url text not null, newspaper_type text not null, newspaper_is_favorite integer, newspaper_is_deleted integer, newspaper_order integer, newspaper_addedby text not null, counter INTEGER);");
			
			seedNewspapers(db, null, null, null, null);
			normalizeOrderByName(db);
		}
		
	}

	/**
	 * Parses each line as comma-separated col=val pairs and, through the content resolver, updates
	 * a live entry, restores a deleted one or inserts a new one. It returns the collected names
	 * joined by ", ".
	 */
	public final String importNewspapers(Activity activity,	ArrayList<String> lines) {

		String result = "";
		String whereClause = "";
		String whereKey = null;
		for (int index = 0; index < lines.size(); ++index) {
			
			ContentValues values = new ContentValues();
			String newspaper = lines.get(index);
			
			boolean hasKey, hasDeletedKey;
			StringTokenizer st = new StringTokenizer(newspaper, ",");
			String sql = "UPDATE " + "newspapers" + " SET ";
			String colInsert = "";
			String valInsert = "";
			hasKey = hasDeletedKey = false;
			
			while (st.hasMoreTokens()) 
			{
				// Splits at the first '=' only, so a value may contain '='. A token without '='
				// has no parts[1] and throws.
				String[] parts = st.nextToken().split("=", 2);
				String col = parts[0];
				String val = parts[1];
				values.put(col, val);
				
				// The key token sets the existence flags and the where clause for this line's
				// update. Tokens read before it are handled as if the key did not exist.
				if (col.equals("newspaper_key")) {
					hasKey = hasNewspaper(val);
					hasDeletedKey = isDeletedKey(val);
					whereClause = col + "=?";
					whereKey = val;
				}

				// With the key token first, names are gathered only for lines that are new or
				// restore a deleted key, so the result lists added entries.
				if ((!hasDeletedKey) & (hasKey)) {
					sql += col + "='" + val + "',";
				} else {
					colInsert += col + ",";
					valInsert += "'" + val + "',";
					if (col.equals("newspaper_name")) {
						result += val + ", ";
					}
				}

			}
			int action;
			// Live key: plain update, action 3. Deleted key: action 4, which clears the flag and
			// puts the row on top. Absent key: insert as an app favourite at position 1.
			if ((!hasDeletedKey) & (hasKey)) {
				values.put("newspaper_is_deleted", 0);
				action = 3;
			} else if ((hasKey) & (hasDeletedKey)) {
				values.put("newspaper_is_deleted", 0);
				values.put("newspaper_order", 1);
				action = 4;
			} else {
				colInsert += "newspaper_addedby,newspaper_is_favorite,newspaper_is_deleted";
				valInsert += "'app',1,0";
				sql = "INSERT INTO " + "newspapers" + " (" + colInsert + ")"
						+ " VALUES (" + valInsert + ")";
				values.put("newspaper_addedby", "app");
				values.put("counter", 0);
				values.put("newspaper_is_favorite", 1);
				values.put("newspaper_is_deleted", 0);
				values.put("newspaper_order", 1);
				// The provider's insert shifts existing positions up first, so this new row takes
				// slot 1.
				activity.getContentResolver().insert(NEWSPAPERS_URI, values);
				continue;
			}

			// The provider's update reads this extra value to choose its branch and removes it
			// before writing columns.
			values.put("action", action);
			activity.getContentResolver().update(NEWSPAPERS_URI, values, whereClause,
					whereKey != null ? new String[] { whereKey } : null);

		}
		// "Le Monde, Libération, " trims to "Le Monde, Libération," and dropping the last
		// character gives "Le Monde, Libération". An empty result stays empty.
		result = result.trim();
		if (result.length() > 0) {
			result = result.substring(0, result.length() - 1);
		}
		
		return result;
	}

	/**
	 * Dispatches on the Integer stored under action: 1 and 2 move one slot, 3 updates in place,
	 * and 4 makes room at the top then updates. Observers of the URI are notified for any action,
	 * and one row is always reported.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

		// Values must hold an Integer under action; a missing one fails on unboxing.
		int action = (Integer) values.get("action");
		database = dbHelper.getWritableDatabase();
		if (action == 1) {
			int oldIndex = (Integer) values.get("newspaper_order");
			// The value under _id is passed as the key argument, and newspaper_order must hold the
			// row's current position as an Integer.
			moveNewspaper((String) values.get("_id"), oldIndex, 1);
		} else if (action == 2) {
			int oldIndex = (Integer) values.get("newspaper_order");
			moveNewspaper((String) values.get("_id"), oldIndex, 2);
		} else if (action == 3) {
			values.remove("action");
			database.update("newspapers", values, selection, selectionArgs);	
		} 
		else if (action == 4) {
			values.remove("action");
			// Frees slot 1 so the restored row, which importNewspapers sends with position 1, goes
			// on top.
			dbHelper.makeRoomAt(database, 0);
			database.update("newspapers", values, selection, selectionArgs);
		}
		
		getContext().getContentResolver().notifyChange(uri, null);
		
		return 1;
	}
	
	public String escapeQuotes(String s) {
		return s.replace("'", "'");
	}

	/**
	 * Closes the gap a removed row leaves. If the row was last there is nothing after it to shift.
	 * The key must match a row or simpleQueryForLong throws.
	 */
	public void compactOrderAfterRemoval(String key) {

		int maxOrder = getMaxOrder();
		String sql = "SELECT " + "newspaper_order" + " FROM "
				+ "newspapers" + " WHERE "
				+ "newspaper_key" + "=?";
		SQLiteStatement statement = database.compileStatement(sql);
		statement.bindString(1, key);
		long order = statement.simpleQueryForLong();
		// For example, removing the row at 3 from 1..5 turns 4 and 5 into 3 and 4.
		if (order < maxOrder) {
			database.execSQL("UPDATE " + "newspapers" + " SET "
					+ "newspaper_order" + "="
					+ "newspaper_order" + "-1 WHERE "
					+ "newspaper_order" + ">" + order + " ");
		}
	}
	
	/**
	 * Set only by the Context constructor and read by openWritable.
	 */
	private Context context;

	/**
	 * Shared by every method. The provider methods reassign it on each call, and the direct-use
	 * methods rely on openWritable or an earlier provider call having set it.
	 */
	private SQLiteDatabase database;

	/**
	 * Created in the provider's onCreate or by openWritable, and used to open the database and for
	 * the bulk position updates.
	 */
	private NewspaperDbHelper dbHelper;

}
