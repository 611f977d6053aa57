/*
 * Gives native code key/value stores backed by SQLCipher-encrypted SQLite databases, through one
 * shared manager. initialize loads the SQLCipher libraries once, and create_native then builds a
 * NativeKeyValueStorage per native handle and keeps it in nativeList. Each store opens its
 * database with PASSWORD and holds one table with a unique key column. Every write path goes
 * through getWritableDatabase, which opens a transaction and leaves it open. That transaction is
 * committed only when a read calls getReadableDatabase or when the store is destroyed, so
 * consecutive writes are batched.
 */
package com.talritia.storage.keyvalue;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.util.Log;

import com.talritia.util.StringUtil;

import java.util.HashMap;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

/***********************************************
 ** JNI Manager
 ************************************************

 ** 管理クラス自身はあくまでシングルトン（インスタンスは１つのみ）
 ** 楽にするためstaticメソッドを用意
 */


public class KeyValueStorageManager {
	private static KeyValueStorageManager singleton;
	
	static int	VERSION = 1;
	static String	PASSWORD	= "test_password";

	public static synchronized  KeyValueStorageManager initialize(Context context) {
		return initialize(context, new Handler());
	}

	/**
	 * SQLiteDatabase.loadLibs must run before any store is opened, which is why it happens here,
	 * before the manager exists.
	 */
	public static synchronized  KeyValueStorageManager initialize(Context context, Handler uiHandler) {
		if (singleton == null) {
			SQLiteDatabase.loadLibs(context);
			singleton = new KeyValueStorageManager(context, uiHandler);
		}
		return singleton;
	}

	public static  KeyValueStorageManager getInstance() {
		return singleton;
	}

	private Context				context;
	private Handler				uiHandler;

	/**
	 * The storage is not opened here; the database is created on first read or write.
	 */
	public NativeKeyValueStorage create_native(int nativePtr, String id) {
		NativeKeyValueStorage storage = new  NativeKeyValueStorage(id);
		storage.nativePtr = nativePtr;
		nativeList.put(nativePtr, storage);
		return storage;
	}
	public void destroy_native(int nativePtr) {
		NativeKeyValueStorage storage = nativeList.remove(nativePtr);
		if (storage != null) {
			storage.destroy();
		}
	}

	protected KeyValueStorageManager(Context context, Handler uiHandler) {
		this.context = context;
		this.uiHandler = uiHandler;
		native_shareManager();
	}

	Handler getUIHandler() {
		return uiHandler;
	}
	private final HashMap<Integer, NativeKeyValueStorage> nativeList = new HashMap<Integer, NativeKeyValueStorage>();

	public class KeyValueStorage extends SQLiteOpenHelper {

	  String TABLE_NAME = "KeyValueTabel";
		String SQL_CREATE_TABLE_FORMAT = "CREATE TABLE IF NOT EXISTS %s ("
	  		+ "   id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL"
	  		+ "   , key TEXT UNIQUE NOT NULL"
	  		+ "   , value TEXT"
	  		+ ");" 
		 	+ "CREATE UNIQUE INDEX keyIndex ON %s(key);";

	  String SQL_CREATE_TABLE = String.format(SQL_CREATE_TABLE_FORMAT, TABLE_NAME, TABLE_NAME);
		
		/**
		 * The file name is the CRC32 value of the id, so the same id always maps to the same
		 * database file.
		 */
		public KeyValueStorage(String uniqueId_) {
			super(context, StringUtil.toCRC32Value(uniqueId_), null, VERSION);
			uniqueId = uniqueId_;
		}
		
		private String uniqueId;
		SQLiteStatement insertStmt;
		SQLiteStatement updateStmt;
		boolean beganTransaction = false;
		
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(SQL_CREATE_TABLE);
		}
		
		public void onOpen(SQLiteDatabase db) {
			super.onOpen(db);
		}

		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
		
		private SQLiteDatabase readable;
		private SQLiteDatabase writable;
		/**
		 * Commits any open write transaction and closes the cached statements before closing the
		 * helper, so pending writes are kept.
		 */
		public void destroy() {
			if (writable != null && beganTransaction) {
				writable.setTransactionSuccessful();
				writable.endTransaction();
				beganTransaction = false;
				
				if (insertStmt != null) {
					insertStmt.close();
					insertStmt = null;
				}
				if (updateStmt != null) {
					updateStmt.close();
					updateStmt = null;
				}
				
			}
			this.close();
		}
		
		/**
		 * Commits the pending write transaction before returning, so a read sees earlier writes.
		 * The cached insert and update statements are closed and cleared, and the next put
		 * compiles them again.
		 */
		public synchronized SQLiteDatabase getReadableDatabase() {
			if (readable == null) {
				readable = super.getReadableDatabase(PASSWORD);
			}
			if (writable != null && beganTransaction) {
				writable.setTransactionSuccessful();
				writable.endTransaction();
				beganTransaction = false;
				if (insertStmt != null) {
					insertStmt.close();
					insertStmt = null;
				}
				if (updateStmt != null) {
					updateStmt.close();
					updateStmt = null;
				}
			}
			return readable;
		}
		
		public synchronized SQLiteDatabase getReadableDatabase(String password) {
			return getReadableDatabase();
		}

		/**
		 * Opens a transaction once and keeps it across calls; it stays open until the next read or
		 * destroy commits it.
		 */
		public synchronized  SQLiteDatabase getWritableDatabase() {
			if (writable == null) {
				writable = super.getWritableDatabase(PASSWORD);
			}
			if (beganTransaction == false) {
				writable.beginTransaction();
				beganTransaction = true;
			}
			return writable;
		}
		
		public synchronized SQLiteDatabase getWritableDatabase(String password) {
			return getWritableDatabase();
		}

		private boolean dbExecuteUpdate(String sql) {
			return dbExecuteUpdate(sql, null);
		}
		/**
		 * Errors are logged and reported as false instead of thrown, and the transaction stays
		 * open.
		 */
		private boolean dbExecuteUpdate(String sql, Object[] args) {
			SQLiteDatabase	db	= getWritableDatabase();
			
			boolean result = false;
			try {
				if (args == null) {
					db.execSQL(sql);
				} else {
					db.execSQL(sql, args);
				}
				result = true;
			} catch (Exception e) {
				Log.e("KVS", e.getMessage());
			}

			return result ;
		}

		private boolean dbExecuteUpdate(SQLiteStatement stmt) {
			getWritableDatabase();
			
			boolean result = false;
			try {
				stmt.execute();
				result = true;
			} catch (Exception e) {
				Log.e("KVS", e.getMessage());
			}

			return result ;
		}

		/**
		 * Returns null when pos is at or beyond the row count; with 3 rows, pos 3 finds no row.
		 */
		String getKeyByIndex(int pos) {
			String keyFind = "select key from "+TABLE_NAME+" limit 1 offset ?;";
			String result = null;

			Cursor results = getReadableDatabase().rawQuery(keyFind, new String[] {Integer.toString(pos)});
			if (results != null && results.moveToFirst()) {
				result = results.getString(0);
			}
			results.close();
			
			return result;
		}

		String getValueByKey(String key) {
			String valueFind = "select value from "+TABLE_NAME+" where key = ?;";
			String result = null;
			
			Cursor results = getReadableDatabase().rawQuery(valueFind, new String[] {key});
			if (results != null && results.moveToFirst()) {
				result = results.getString(0);
			}
			results.close();

			return result;
		}

		/**
		 * Insert OR IGNORE skips the row when the key already exists, and executeInsert then
		 * returns -1, which switches to the update. For example, put("a","1") inserts, and a later
		 * put("a","2") is ignored by the insert and updated to "2". The method always returns
		 * true, whatever the update's result.
		 */
		boolean putValueWithKey(String key, String value) {

			String insertSQL = "insert OR IGNORE into "+ TABLE_NAME +
					" (key, value) values (?, ?);";
			
			if (insertStmt == null) {
				insertStmt = getWritableDatabase().compileStatement(insertSQL);
			}
			insertStmt.bindString(1, key);
			insertStmt.bindString(2, value);
			// Needed when insertStmt was reused from cache, since no getWritableDatabase call
			// happened above, and this call makes sure the write runs inside the open transaction.
			getWritableDatabase();
			long id	= insertStmt.executeInsert();
			if (id == -1) {
				// 既にあったのでupdateへ
				String updateSQL = "update "+ TABLE_NAME +" set value = ? where key = ?;";
				if (updateStmt == null) {
					updateStmt = getWritableDatabase().compileStatement(updateSQL);
				}
				updateStmt.bindString(1, value);
				updateStmt.bindString(2, key);
				dbExecuteUpdate(updateStmt);
			}
			return true;
		}

		boolean removeItem(String key) {
			String sql = String.format("delete from %s where key = ?;", TABLE_NAME);
			return dbExecuteUpdate(sql, new Object[] {key});
		}

		boolean clear() {
			String sql = String.format("delete from %s ;", TABLE_NAME);
			return dbExecuteUpdate(sql);
		}
		
		/**
		 * Counting goes through getReadableDatabase, so it also commits pending writes first.
		 */
		int getLength() {
			String sql = String.format("select count(id) from %s", TABLE_NAME);
			
			int count = 0;
			Cursor results = getReadableDatabase().rawQuery(sql, null);
			if (results != null && results.moveToFirst()) {
				count = results.getInt(0);
			}
			results.close();

			return count;
		}
	};

	public class NativeKeyValueStorage extends KeyValueStorage {
			private int nativePtr;
			
		public NativeKeyValueStorage(String id) {
			super(id);
		}

		/**
		 * Clears the handle, then commits and closes the database through the parent.
		 */
		public void destroy() {
			nativePtr = -1;
			super.destroy();
		}
	};

	private native void native_shareManager();
}
