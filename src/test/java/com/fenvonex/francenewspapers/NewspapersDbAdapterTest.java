/*
 * Robolectric tests for NewspapersDbAdapter and its content provider, run against the seeded list
 * of 89 titles and against hand-built older database files. The helpers insert rows, read single
 * columns and drain cursors through the ContentResolver, so each assertion sees what the provider
 * stores. Orders are read back as strings, so "2" means position 2. On the seed, 01net is at 1,
 * minutes at 2, afp at 3, agoravox at 4 and zdnet at 89, and most traces below start there.
 * Newspaper.sortMode is static, so it is put back to "order" after each test.
 */
package com.fenvonex.francenewspapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Reaches the provider only through a ContentResolver, as Robolectric creates it from
 * AndroidManifest.xml, and the adapter through openWritable.
 */
@RunWith(RobolectricTestRunner.class)
public class NewspapersDbAdapterTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = app.getContentResolver();

	/**
	 * Without this reset, a test that leaves sortMode at "az" or "usage" would change the fetch
	 * order seen by later tests in the same JVM.
	 */
	@After
	public void resetSortMode() {
		Newspaper.sortMode = "order";
	}

	/**
	 * Each call builds a new adapter; the first open of a test seeds or upgrades the database
	 * file.
	 */
	private NewspapersDbAdapter open() {
		return new NewspapersDbAdapter(app).openWritable();
	}

	/**
	 * Reads from the cursor's current position to the end and closes it, so the cursor cannot be
	 * used afterwards.
	 */
	private static List<String> keys(Cursor c) {
		List<String> keys = new ArrayList<String>();
		while (c.moveToNext()) {
			keys.add(c.getString(c.getColumnIndexOrThrow("newspaper_key")));
		}
		c.close();
		return keys;
	}

	// One column of one row, read through the provider; null when the key has no row.
	private String value(String key, String column) {
		Cursor c = resolver.query(NewspapersDbAdapter.NEWSPAPERS_URI, new String[] { column },
				"newspaper_key=?", new String[] { key }, null);
		// An empty cursor makes moveToFirst false, which gives the null used to check that a row
		// is gone.
		String result = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return result;
	}

	/**
	 * Stores the row with addedby "user" and order 1; the provider then pushes every other row
	 * down by one.
	 */
	private void insertUserRow(String key, String name, String type, int favorite) {
		ContentValues values = new ContentValues();
		values.put("newspaper_key", key);
		values.put("newspaper_name", name);
		values.put("newspaper_url", "https://" + key + ".example");
		values.put("newspaper_web_url", "https://" + key + ".example");
		values.put("newspaper_type", type);
		values.put("newspaper_addedby", "user");
		values.put("counter", 0);
		values.put("newspaper_order", 1);
		values.put("newspaper_is_favorite", favorite);
		values.put("newspaper_is_deleted", 0);
		resolver.insert(NewspapersDbAdapter.NEWSPAPERS_URI, values);
	}

	@Test
	public void firstOpenSeedsTitlesNumberedByName() {
		// 89 is the size of the seeded list; a fetch of "all" on a fresh database returns all of
		// them.
		Cursor c = open().fetchNewspapersByType("all");
		assertEquals(89, c.getCount());
		String previous = "";
		for (int order = 1; c.moveToNext(); order++) {
			assertEquals(order, c.getInt(c.getColumnIndexOrThrow("newspaper_order")));
			String name = c.getString(c.getColumnIndexOrThrow("newspaper_name"));
			// Starting from "" lets any non-empty first name pass, and the strict less-than also
			// fails if two names are equal ignoring case.
			assertTrue(previous + " before " + name, previous.compareToIgnoreCase(name) < 0);
			previous = name;
		}
		c.close();
	}

	@Test
	public void providerQueryTakesProjectionSelectionAndSort() {
		Cursor c = resolver.query(NewspapersDbAdapter.NEWSPAPERS_URI,
				new String[] { "newspaper_key", "newspaper_order" }, "newspaper_type=?",
				new String[] { "sport" }, "newspaper_name COLLATE NOCASE");
		// Only the two requested columns come back, so the projection is applied rather than
		// ignored.
		assertEquals(2, c.getColumnCount());
		assertEquals(Arrays.asList("eurosport", "footmercato", "francefootball", "lessorsavoyard",
				"lequipe", "laprovence", "lemainelibre", "lfp", "maxifoot", "sofoot"), keys(c));
	}

	@Test
	public void providerInsertTakesOrderOneAndMovesOthersDown() {
		insertUserRow("mine", "Mine", "news", 0);
		// 01net moves from 1 to 2 and zdnet from 89 to 90: every existing row shifts by one.
		assertEquals("1", value("mine", "newspaper_order"));
		assertEquals("2", value("01net", "newspaper_order"));
		assertEquals("90", value("zdnet", "newspaper_order"));
	}

	@Test
	public void providerUpdateEditsAndUndeletes() {
		ContentValues edit = new ContentValues();
		// Action 3 applies the other values to the rows matched by the selection.
		edit.put("action", 3);
		edit.put("newspaper_name", "Le Monde Edition");
		resolver.update(NewspapersDbAdapter.NEWSPAPERS_URI, edit, "newspaper_key=?",
				new String[] { "lemonde" });
		assertEquals("Le Monde Edition", value("lemonde", "newspaper_name"));

		// Deleting afp at 3 closes the gap; the undelete with order 1 then puts afp first and
		// pushes 01net from 1 to 2.
		open().deleteNewspaper("afp");
		ContentValues undelete = new ContentValues();
		undelete.put("action", 4);
		undelete.put("newspaper_is_deleted", 0);
		undelete.put("newspaper_order", 1);
		resolver.update(NewspapersDbAdapter.NEWSPAPERS_URI, undelete, "newspaper_key=?",
				new String[] { "afp" });
		assertEquals("0", value("afp", "newspaper_is_deleted"));
		assertEquals("1", value("afp", "newspaper_order"));
		assertEquals("2", value("01net", "newspaper_order"));
	}

	// Each move and the delete below is the fresh provider's first call.
	private void move(String key, int order, int action) {
		ContentValues values = new ContentValues();
		values.put("action", action);
		// The key travels in the "_id" value and the row's current position in newspaper_order;
		// selection and args stay null.
		values.put("_id", key);
		values.put("newspaper_order", order);
		resolver.update(NewspapersDbAdapter.NEWSPAPERS_URI, values, null, null);
	}

	@Test
	public void providerMovesUpAsFirstCall() {
		// Action 1 swaps afp at 3 with minutes above it, giving afp 2 and minutes 3.
		move("afp", 3, 1);
		assertEquals("2", value("afp", "newspaper_order"));
		assertEquals("3", value("minutes", "newspaper_order"));
	}

	@Test
	public void providerMovesDownAsFirstCall() {
		// Action 2 swaps afp at 3 with agoravox below it, giving afp 4 and agoravox 3.
		move("afp", 3, 2);
		assertEquals("4", value("afp", "newspaper_order"));
		assertEquals("3", value("agoravox", "newspaper_order"));
	}

	@Test
	public void providerDeleteFlagsAppRowsRemovesUserRowsAndClosesUp() {
		// The key is passed as the selection string itself, and one affected row is returned.
		assertEquals(1, resolver.delete(NewspapersDbAdapter.NEWSPAPERS_URI, "lemonde", null));
		assertEquals("1", value("lemonde", "newspaper_is_deleted"));
		// lemondediplomatique goes from 58 to 57 and zdnet from 89 to 88, so every row after
		// lemonde moves up by one.
		assertEquals("57", value("lemondediplomatique", "newspaper_order"));
		assertEquals("88", value("zdnet", "newspaper_order"));

		insertUserRow("mine", "Mine", "news", 0);
		resolver.delete(NewspapersDbAdapter.NEWSPAPERS_URI, "mine", null);
		assertEquals(null, value("mine", "newspaper_key"));
		// The user row took order 1 and pushed 01net to 2; removing it brings 01net back to 1.
		assertEquals("1", value("01net", "newspaper_order"));
	}

	@Test
	public void importInsertsUpdatesAndUndeletes() {
		NewspapersDbAdapter db = open();
		db.deleteNewspaper("afp");
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		// Each line is a comma-separated list of column=value pairs; the returned string names
		// only rows added or undeleted, not the lemonde edit.
		String added = db.importNewspapers(activity, new ArrayList<String>(Arrays.asList(
				"newspaper_key=mine,newspaper_name=Mine,newspaper_url=https://mine.example,"
						+ "newspaper_web_url=https://mine.example,newspaper_type=news",
				"newspaper_key=lemonde,newspaper_name=Le Monde Edition",
				"newspaper_key=afp,newspaper_name=AFP")));

		assertEquals("Mine, AFP", added);
		assertEquals("1", value("mine", "newspaper_is_favorite"));
		assertEquals("app", value("mine", "newspaper_addedby"));
		// mine is inserted at 1, then the undeleted afp takes 1 and pushes mine to 2.
		assertEquals("2", value("mine", "newspaper_order"));
		assertEquals("Le Monde Edition", value("lemonde", "newspaper_name"));
		assertEquals("0", value("afp", "newspaper_is_deleted"));
		assertEquals("1", value("afp", "newspaper_order"));
	}

	@Test
	public void fetchByTypeFollowsSortMode() {
		NewspapersDbAdapter db = open();
		insertUserRow("zzz", "Zzz", "tech", 1);
		db.setFavorite("afp", true);
		db.setFavorite("clubic", true);
		db.incrementCounter("clubic");
		db.incrementCounter("clubic");
		db.incrementCounter("zzz");

		// In "order" mode zzz is first because it was inserted at order 1.
		assertEquals(Arrays.asList("zzz", "01net"), keys(db.fetchNewspapersByType("all")).subList(0, 2));
		assertEquals(Arrays.asList("zzz", "afp", "clubic"), keys(db.fetchNewspapersByType("favorites")));
		// The tech list also follows stored order, so 01net at 2 comes before the favorite clubic.
		assertEquals(Arrays.asList("zzz", "01net", "clubic"),
				keys(db.fetchNewspapersByType("tech")).subList(0, 3));

		Newspaper.sortMode = "az";
		List<String> all = keys(db.fetchNewspapersByType("all"));
		// In "az" mode there are 90 rows, so zzz at index 89 is last and zdnet at 88 is just
		// before it.
		assertEquals(Arrays.asList("01net", "zdnet", "zzz"),
				Arrays.asList(all.get(0), all.get(88), all.get(89)));
		assertEquals(Arrays.asList("afp", "clubic", "zzz"), keys(db.fetchNewspapersByType("favorites")));
		assertEquals(Arrays.asList("01net", "clubic", "cnetfrance", "commentcamarche", "frandroid",
				"ubergizmo", "zdnet", "zzz"), keys(db.fetchNewspapersByType("tech")));

		Newspaper.sortMode = "usage";
		// clubic has counter 2 and zzz counter 1, so both come before the zero-count rows, of
		// which 01net comes first here.
		assertEquals(Arrays.asList("clubic", "zzz", "01net"),
				keys(db.fetchNewspapersByType("all")).subList(0, 3));
		assertEquals(Arrays.asList("clubic", "zzz", "afp"), keys(db.fetchNewspapersByType("favorites")));
		assertEquals(Arrays.asList("clubic", "zzz", "01net"),
				keys(db.fetchNewspapersByType("tech")).subList(0, 3));
	}

	@Test
	public void moveNewspaperSwapsWithNeighbourWithinBounds() {
		NewspapersDbAdapter db = open();
		db.moveNewspaper("afp", 3, 1);
		assertEquals("2", value("afp", "newspaper_order"));
		assertEquals("3", value("minutes", "newspaper_order"));
		db.moveNewspaper("afp", 2, 2);
		assertEquals("3", value("afp", "newspaper_order"));
		assertEquals("2", value("minutes", "newspaper_order"));

		// 01net is already at 1 and zdnet at 89, so these moves leave both rows where they are.
		db.moveNewspaper("01net", 1, 1);
		db.moveNewspaper("zdnet", 89, 2);
		assertEquals("1", value("01net", "newspaper_order"));
		assertEquals("89", value("zdnet", "newspaper_order"));
	}

	@Test
	public void shiftOrderMovesUpAndDownAndNotifies() {
		NewspapersDbAdapter db = open();
		// Moving from 89 to 2 puts zdnet at 2 and pushes rows 2 to 88 down by one: minutes 2 to 3,
		// varmatin 88 to 89.
		assertTrue(db.shiftOrder(app, 89, 2));
		assertEquals(Arrays.asList(NewspapersDbAdapter.NEWSPAPERS_URI),
				shadowOf(resolver).getNotifiedUris().stream().map(n -> n.uri).collect(Collectors.toList()));
		assertEquals("2", value("zdnet", "newspaper_order"));
		assertEquals("3", value("minutes", "newspaper_order"));
		assertEquals("89", value("varmatin", "newspaper_order"));

		// With a null context the shift still succeeds; rows 3 and 4 move up by one, minutes back
		// to 2, while agoravox stays at 5.
		assertTrue(db.shiftOrder(null, 2, 4));
		assertEquals("2", value("minutes", "newspaper_order"));
		assertEquals("4", value("zdnet", "newspaper_order"));
		assertEquals("5", value("agoravox", "newspaper_order"));

		// From 4 to 89, rows 5 to 89 move up by one: agoravox 5 to 4, varmatin 89 to 88.
		assertTrue(db.shiftOrder(null, 4, 89));
		assertEquals("89", value("zdnet", "newspaper_order"));
		assertEquals("4", value("agoravox", "newspaper_order"));
		assertEquals("88", value("varmatin", "newspaper_order"));
	}

	@Test
	public void countersAddUpDeletedRowsIncluded() {
		NewspapersDbAdapter db = open();
		db.incrementCounter("afp");
		db.incrementCounter("afp");
		db.incrementCounter("lemonde");
		db.deleteNewspaper("afp");
		assertEquals("2", value("afp", "counter"));
		// The deleted afp still counts: 2 from afp plus 1 from lemonde gives 3.
		assertEquals(3, db.getTotalCounter());
	}

	@Test
	public void favoritesAreSetAndCleared() {
		NewspapersDbAdapter db = open();
		// No seeded row is a favorite, so a fresh database has none.
		assertFalse(db.hasFavorites());
		db.setFavorite("afp", true);
		assertTrue(db.hasFavorites());
		db.setFavorite("afp", false);
		assertFalse(db.hasFavorites());
	}

	@Test
	public void deleteNewspaperFlagsAppRowsAndRemovesUserRows() {
		NewspapersDbAdapter db = open();
		db.deleteNewspaper("afp");
		assertEquals("1", value("afp", "newspaper_is_deleted"));
		// afp at 3 is flagged, and agoravox closes the gap from 4 to 3.
		assertEquals("3", value("agoravox", "newspaper_order"));
		assertFalse(keys(db.fetchNewspapersByType("all")).contains("afp"));

		insertUserRow("mine", "Mine", "news", 0);
		db.deleteNewspaper("mine");
		assertEquals(null, value("mine", "newspaper_key"));
		assertEquals("1", value("01net", "newspaper_order"));
	}

	@Test
	public void keyQueriesTellPresentDeletedAndUserAdded() {
		NewspapersDbAdapter db = open();
		insertUserRow("mine", "Mine", "news", 0);
		assertTrue(db.hasNewspaper("afp"));
		assertFalse(db.hasNewspaper("nope"));
		assertFalse(db.isUserAdded("afp"));
		assertTrue(db.isUserAdded("mine"));
		assertFalse(db.isDeletedKey("afp"));
		db.deleteNewspaper("afp");
		assertTrue(db.isDeletedKey("afp"));
		// A flagged row still counts as present.
		assertTrue(db.hasNewspaper("afp"));
	}

	// Writes the database file as an older version left it, for openWritable to upgrade.
	private void oldDatabase(int version, String columns, Object[]... rows) {
		// Uses the same file name the adapter opens, so openWritable finds this file and treats it
		// as an older version.
		File file = app.getDatabasePath("newspapersdata.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("create table newspapers (_id integer primary key autoincrement, " + columns + ")");
		// Replaces each comma-separated column name with one mark, for example "a, b" gives "?,?",
		// so the marks match the row values one to one.
		String marks = columns.replaceAll("[^,]+", "?");
		for (Object[] row : rows) {
			old.execSQL("insert into newspapers (" + columns + ") values (" + marks + ")", row);
		}
		// The stored version is what makes the adapter's helper run its upgrade from this version.
		old.setVersion(version);
		old.close();
	}

	private List<String> orders() {
		Cursor c = resolver.query(NewspapersDbAdapter.NEWSPAPERS_URI, new String[] { "newspaper_order" },
				null, null, "newspaper_order");
		List<String> orders = new ArrayList<String>();
		while (c.moveToNext()) {
			orders.add(c.getString(0));
		}
		c.close();
		return orders;
	}

	@Test
	public void upgradeFromVersion63KeepsFlagsAndStartsNewTitlesClean() {
		oldDatabase(63, "newspaper_key, newspaper_name, newspaper_url, newspaper_web_url, newspaper_type, "
				+ "newspaper_is_favorite, newspaper_is_deleted, newspaper_order, newspaper_addedby, counter",
				new Object[] { "afp", "AFP", "u", "u", "news", 1, 1, 1, "app", 7 },
				new Object[] { "01net", "01net", "u", "u", "tech", 0, 0, 2, "app", 5 },
				new Object[] { "mine", "Mine", "u", "u", "news", 1, 0, 3, "user", 2 });
		open();
		// afp keeps its deleted and favorite flags, its counter of 7 and its order of 1.
		assertEquals(Arrays.asList("1", "1", "7", "1"), Arrays.asList(value("afp", "newspaper_is_deleted"),
				value("afp", "newspaper_is_favorite"), value("afp", "counter"), value("afp", "newspaper_order")));
		assertEquals("5", value("01net", "counter"));
		assertEquals("2", value("01net", "newspaper_order"));
		assertEquals("3", value("mine", "newspaper_order"));
		// The three old rows keep orders 1 to 3, and the title that was not in the old file
		// follows at 4.
		assertEquals("4", value("minutes", "newspaper_order"));
		// A title that was not in the old file starts not deleted, not a favorite and with a zero
		// counter.
		assertEquals(Arrays.asList("0", "0", "0"), Arrays.asList(value("agoravox", "newspaper_is_deleted"),
				value("agoravox", "newspaper_is_favorite"), value("agoravox", "counter")));
	}

	@Test
	public void upgradeFromVersion7AddsColumnsAndRenumbers() {
		oldDatabase(7, "newspaper_key, newspaper_name, newspaper_url, newspaper_type, newspaper_addedby, counter",
				new Object[] { "01net", "01net", "u", "tech", "app", 5 },
				new Object[] { "my'paper", "My'Paper", "https://my.example", "news", "user", 2 });
		open();
		assertEquals("5", value("01net", "counter"));
		assertEquals("0", value("01net", "newspaper_is_deleted"));
		// The apostrophe in the stored key comes back as a backtick, and this user row is now a
		// favorite.
		assertEquals("1", value("my`paper", "newspaper_is_favorite"));
		// The new web URL column takes the row's old URL.
		assertEquals("https://my.example", value("my`paper", "newspaper_web_url"));
		List<String> expected = new ArrayList<String>();
		for (int order = 1; order <= 90; order++) {
			expected.add(String.valueOf(order));
		}
		// 89 seeded titles plus the user row give orders 1 to 90 with no gaps or repeats.
		assertEquals(expected, orders());
	}

	@Test
	public void toIntCheckedThrowsOnlyWhenTheValueChanges() {
		// Integer.MIN_VALUE fits in an int, so it comes back unchanged.
		assertEquals(Integer.MIN_VALUE, NewspapersDbAdapter.toIntChecked(Integer.MIN_VALUE));
		assertThrows(IllegalArgumentException.class,
				() -> NewspapersDbAdapter.toIntChecked(2147483648L));
	}
}
