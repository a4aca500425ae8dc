package database;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Reads one table of the app's local database (cities, car brands, car models). The database is
 * created on first use from the seed SQL shipped with the code. The query methods return null
 * when the table cannot be read.
 */
public class DBM {

	private static final String DB_NAME = "dalrinex.db";
	private static final int DB_VERSION = 1;
	private static final String SEED_SQL = "/database/dalrinex.sql";

	/**
	 * One helper for the process, made from the application context so it holds no activity.
	 */
	private static DBHelper sHelper;

	private String mTable;
	private SQLiteDatabase mDB;

	public DBM(Context ctx, String table) {
		mTable = table;
		// The first open runs DBHelper.onCreate, which seeds the database.
		mDB = getHelper(ctx).getReadableDatabase();
	}

	private static synchronized DBHelper getHelper(Context ctx) {
		if (sHelper == null) {
			sHelper = new DBHelper(ctx.getApplicationContext());
		}
		return sHelper;
	}

	public Cursor queryAll() {
		return queryWhere(null, null, null);
	}

	/**
	 * col goes into ORDER BY as given.
	 */
	public Cursor queryAllorderby(String col) {
		return queryWhere(null, null, col);
	}

	/**
	 * Rows where every cols[i] equals values[i]. A null value matches a NULL column.
	 */
	public Cursor query(String[] cols, String[] values) {
		// cols and values pair by index, and values must be at least as long as cols. Example:
		// cols {"brand","model"}, values {"A", null} gives "brand=? AND model IS NULL" with args
		// {"A"}. Empty cols gives an empty where, which matches every row.
		StringBuilder where = new StringBuilder();
		ArrayList<String> args = new ArrayList<String>();
		for (int i = 0; i < cols.length; i++) {
			if (i > 0) {
				where.append(" AND ");
			}
			// In SQL, "=" never matches NULL, so a null value needs IS NULL and adds no argument.
			if (values[i] == null) {
				where.append(cols[i]).append(" IS NULL");
			} else {
				where.append(cols[i]).append("=?");
				args.add(values[i]);
			}
		}
		return queryWhere(where.toString(), args.toArray(new String[args.size()]), null);
	}

	/**
	 * A read error returns null rather than throwing, so callers must check.
	 */
	private Cursor queryWhere(String where, String[] args, String orderBy) {
		try {
			return mDB.query(mTable, null, where, args, null, null, orderBy);
		} catch (SQLiteException e) {
			e.printStackTrace();
			return null;
		}
	}

	private static class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context ctx) {
			super(ctx, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Statements end with ";"; lines starting with "--" are comments.
			StringBuilder sql = new StringBuilder();
			// Only whole lines starting with "--" are dropped; a "--" after a statement on the
			// same line stays in the SQL.
			for (String line : readSeed().split("\n")) {
				if (line.trim().startsWith("--")) {
					continue;
				}
				sql.append(line).append('\n');
			}
			// Splitting on every ";" means the seed must not contain ";" inside a string literal.
			for (String statement : sql.toString().split(";")) {
				if (statement.trim().length() > 0) {
					// SQLiteOpenHelper runs onCreate in a transaction, so a failing statement
					// leaves the database unversioned and seeding runs again on the next open.
					db.execSQL(statement);
				}
			}
		}

		/**
		 * Raising DB_VERSION alone changes no tables, since onUpgrade does nothing.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// There is only one version of the database so far.
		}

		private static String readSeed() {
			// Loaded from the root of the class path.
			InputStream in = DBM.class.getResourceAsStream(SEED_SQL);
			if (in == null) {
				// Thrown from onCreate, so a missing seed makes the first open fail.
				throw new SQLException("missing " + SEED_SQL);
			}
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
				return out.toString("UTF-8");
			} catch (IOException e) {
				throw new SQLException("cannot read " + SEED_SQL, e);
			} finally {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

}
