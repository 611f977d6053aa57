/*
 * An HTTP response cache that keeps per-key metadata (extension, expiry, last-modified,
 * cache-control) in one SQLite table and each response body in its own file under the app's files
 * directory. One shared instance is built by setContext and later fetched with getInstance.
 * getCache turns a caller's key into a stored key and loads the matching row. saveCache then
 * inserts or updates that row before writing the body file, and getCacheData reads the body back.
 * The cleanup methods delete rows inside a transaction and remove body files on a background
 * thread, so the files can outlive their rows for a while.
 */
package com.talritia.net.http.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talritia.net.http.loader.HttpLoaderManager;
import com.talritia.util.DebugUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * キャッシュ管理マネージャ
 */
public class HttpCacheManager {
    /**
     * Blobの最大上限値。
     */
    private static final int BLOB_MAX_SIZE = 1024 * 1024;

    /**
     * キャッシュ用データベースのバージョン
     */
    private static final int CACHE_DATABASE_VERSION = 1;

    /**
     * キャッシュ用テーブル名
     */
    private static final String CACHE_TABLE_NAME = "cache_01";

    /**
     * 全キー取得用SQL
     */
    public static final String SQL_GET_ALL = "SELECT key FROM " + CACHE_TABLE_NAME + ";";

    /**
     * deleteExpiredCaches用SQL
     */
    public static final String SQL_SELECT_EXPIRED = "SELECT key FROM " + CACHE_TABLE_NAME + " WHERE expire < ? ;";

    /**
     * deleteExpiredCaches用SQL
     */
    public static final String SQL_DELETE_EXPIRED = "DELETE FROM " + CACHE_TABLE_NAME + " WHERE expire < ? ;";

    /**
     * 全レコード削除用SQL
     */
    public static final String SQL_DELETE_ALL = "DELETE FROM " + CACHE_TABLE_NAME + " ;";

    /**
     * getCache用SQL
     */
    public static final String SQL_GET = "SELECT * FROM " + CACHE_TABLE_NAME + " WHERE key=? LIMIT 1;";

    /**
     * SQL:テーブル作成
     */
    public static final String SQL_CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + CACHE_TABLE_NAME +
        " (\t id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL" +
        "\t , key TEXT NOT NULL" +
        "\t , extension TEXT" +
        "\t , expire INTEGER" +
        "\t , last_modified INTEGER" +
        "\t , cache_control TEXT);" +
        "CREATE UNIQUE INDEX keyIndex ON " + CACHE_TABLE_NAME + "( key );";
    
    /**
     * SQL:カラムのインデックス値
     */
    static final int INDEX_ID = 0;
    /**
     * These positions follow the column order in SQL_CREATE_TABLE, because SQL_GET selects with *
     * and getCache reads columns by position; adding or reordering columns means moving these
     * values too.
     */
    static final int INDEX_KEY = 1;
    static final int INDEX_EXTENSION = 2;
    static final int INDEX_EXPIRE = 3;
    static final int INDEX_LAST_MODIFIED = 4;
    static final int INDEX_CACHE_CONTROL = 5;

    /**
     * データベース読み込み用オブジェクト
     */
    private SQLiteDatabase readableDB;

    /**
     * データベース書き込み用オブジェクト
     */
    private SQLiteDatabase writableDB;

    /**
     * データベースオブジェクト
     */
    private SQLiteOpenHelper openHelper;

    /**
     * キャッシュファイル保存先ディレクトリ
     */
    private File cacheDir;

    /**
     * キャッシュマネージャデータベース名
     */
    private final String dbFileName = "manager";

    // ------------------------------------------------------
    // HttpCacheManager用シングルトンインスタンス
    // ------------------------------------------------------

    private static HttpCacheManager singleton;

    /**
     * HttpCacheManagerのインスタンスを設定する。
     * HttpCacheManagerのインスタンスはシングルトンでアプリケーション全体で一つの
     * インスタンスとするため、アプリケーション開始時にsetContextメソッドを呼び出
     * して生成する必要がある。
     * @param context Context 生成元のForegroundコンテキスト
     * @return インスタンス化したHttpCacheManagerのSingletonインスタンスを返す。
     */
    public static synchronized HttpCacheManager setContext(Context context) {
        // The check runs under the class lock, so concurrent first calls still build one instance;
        // later calls ignore their context argument and return the existing instance.
        if (singleton == null) {
            singleton = new HttpCacheManager(context);
        }
        return singleton;
    }

    /**
     * HttpCacheManagerのインスタンスを取得する。
     * HttpCacheManagerのインスタンスはシングルトンでアプリケーション全体で一つの
     * インスタンスとするため、アプリケーション開始時にsetContextメソッドを呼び出
     * して生成する必要がある。
     * @return インスタンス化したHttpCacheManagerのSingletonインスタンスを返す。
     */
    public static HttpCacheManager getInstance() {
        // This is not synchronized and returns null until setContext has run once.
        return singleton;
    }


    // ------------------------------------------------------
    // Constructor
    // ------------------------------------------------------

    protected HttpCacheManager(Context context) {
        // キャッシュファイル配置先ディレクトリの作成
        cacheDir = new File(context.getFilesDir().getPath() + "/" + "nativejs/cache");
        // Only this base directory is created here; the two levels of subdirectories under it are
        // made per file by getCacheFile.
        if (!cacheDir.exists()) {
            cacheDir.mkdir();
        }

        // データベースオブジェクトの作成
        openHelper = new SQLiteOpenHelper(context, dbFileName, null, CACHE_DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // execSQL runs only the first statement of a string: the table and its index go one by one
                for (String sql : SQL_CREATE_TABLE.split(";")) {
                    // String.split drops the trailing empty piece after the final semicolon, so
                    // exactly two statements run: the table, then the unique index on key.
                    db.execSQL(sql);
                }
            }
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // The table drop, the file removal and the re-creation run in one transaction, but
                // the file deletions are not undone if the transaction rolls back.
                db.beginTransaction();
                try {
                    // テーブル再生成
                    db.execSQL("DROP TABLE IF EXISTS " + CACHE_TABLE_NAME);
                    // キャッシュファイル全削除
                    String[] files = cacheDir.list();
                    // File.list returns null when the directory is missing or unreadable, in which
                    // case only the table is rebuilt.
                    if (files != null) {
                        for (int i=0; i<files.length; i++) {
                            File f = new File(cacheDir, files[i]);
                            deleteRecursive(f);
                        }                    
                    }
                    for (String sql : SQL_CREATE_TABLE.split(";")) {
                        db.execSQL(sql);
                    }
                    db.setTransactionSuccessful();
                } finally {
                    // トランザクション完了
                    db.endTransaction();
                }
            }
        };
        // データベース読み込み用、書き込み用2つのインスタンス生成
        readableDB = openHelper.getReadableDatabase();
        writableDB = openHelper.getWritableDatabase();
    }

    // ------------------------------------------------------
    // Cache information
    // ------------------------------------------------------

    static DebugUtil.StopWatch sw = new DebugUtil.StopWatch("HttpCacheManager",true);

    /**
     * The StopWatch is static, so timing labels from every call are recorded on the same object.
     */
    private static void logStart(String name) {
        sw.refresh(name);
    }

    private static void log(String text) {
        sw.push(text);
    }

    /**
     * 指定されたキーに対応するHttpCacheを取得する。
     * データベースにレコードが無い場合は新規のHttpCacheインスタンスを返す。
     * @param key String キーとする文字列
     * @return 条件を満たすHttpCacheのインスタンス。キーのハッシュ値を得られない場合はnullを返す。
     */
    public HttpCache getCache(String key) {
        logStart("getCache");
        HttpCache result = null;
        // Every stored key is this converted value, not the caller's string, and the file path is
        // derived from it as well.
        String pathKey = HttpLoaderManager.native_stringToMD5Value(key);
        if (pathKey == null) {
            // Callers get null here and must check for it before using the result.
            return result;
        }
        Cursor cursor;
        log("openHelper.getReadableDatabase");
        String[] selectionArgs = new String[] { pathKey };
        // The key is passed as a bound argument, and the unique index on key means the query
        // matches at most one row anyway.
        cursor = readableDB.rawQuery(SQL_GET, selectionArgs);
        log("get cursor  db.rawQuery");
        // With no row, the returned record carries only the converted key; whatever id the
        // constructor sets decides whether saveCache later inserts or updates.
        if (!cursor.moveToFirst()) {
            cursor.close();
            log("cursor.close");
            result = new HttpCache(pathKey);
        } else {
            result = new HttpCache(pathKey);
            result.setId(cursor.getInt(INDEX_ID));
            result.setExtension(cursor.getString(INDEX_EXTENSION));
            result.setExpires(cursor.getLong(INDEX_EXPIRE));
            result.setLastModified(cursor.getLong(INDEX_LAST_MODIFIED));
            result.setCacheControl(cursor.getString(INDEX_CACHE_CONTROL));

            // Records just loaded from the database are marked as not updated, while a freshly
            // built record keeps the constructor's value.
            result.updated = false;
            cursor.close();
        }
        return result;
    }

    public String getCacheFilePath(HttpCache cache) {
        String key = cache.getKey();
        // The key is split into two directory levels; for example "abcdef12" becomes "ab/cd/ef12".
        // Keys shorter than four characters make substring throw.
        key = key.substring(0, 2) + "/" + key.substring(2, 4) + "/" + key.substring(4);
        return cacheDir.getPath() + "/" + key;
    }

    public byte[] getCacheData(HttpCache cache) {
        logStart("getCacheData");
        String key = cache.getKey();
        // getCacheFile also creates the parent directories, even though this path only reads.
        File cacheFile= getCacheFile(cache);
        byte[] data;
        FileInputStream inputStream = null;
        try {
            inputStream  = new FileInputStream(cacheFile);
            long fileSize = cacheFile.length();
            // The buffer is sized from the file length cast to int, and the whole file is taken in
            // a single read call.
            data = new byte[(int) fileSize];
            inputStream.read(data);
            inputStream.close();
        } catch (Exception e) {
            // Any failure, such as a missing file, drops the database row so that the next
            // getCache for this key returns a fresh record; null is then returned.
            DebugUtil.error("no cache error:"+e.getMessage());
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ex) {
                }
            }
            // キャッシュDBからレコード削除
            deleteDBDataByKey(key);
            data = null;
        }
        return data;
    }

    private File getCacheFile(HttpCache cache) {
        File file = new File(getCacheFilePath(cache));
        // Both directory levels from getCacheFilePath have to exist before a FileOutputStream can
        // create the file.
        file.getParentFile().mkdirs();
        return file;
    }

    private void removeCacheFile(HttpCache cache) {
        File file = new File(getCacheFilePath(cache));
        // Only the file is removed; the two directory levels above it stay in place.
        file.delete();
    }


    // ------------------------------------------------------
    // Cache save
    // ------------------------------------------------------

    /**
     * キャッシュ情報をデータベースに追加または更新する。
     * 既に同じkeyを持つキャッシュが作成済みの場合は、キャッシュ情報を更新した上で
     * 必要に応じてキャッシュのバイナリを差し替える。
     * @param cache キャッシュ情報
     * @param withData キャッシュデータもファイルに保存するかいなか
     */
    void saveCache(HttpCache cache, boolean withData) throws Exception {
        // Every path writes through the single writable handle opened in the constructor.
        final SQLiteDatabase db = writableDB;
        boolean ok = false;
        // 値の設定
        ContentValues values = new ContentValues();
        values.put("key", cache.getKey());
        values.put("extension", cache.getExtension());
        values.put("expire", cache.getExpires());
        values.put("last_modified", cache.getLastModified());
        values.put("cache_control", cache.getCacheControl());                
         // もし新規ならinsertする
        if (cache.getId() == -1) {
            db.beginTransaction();
            try {
                db.insert(CACHE_TABLE_NAME, null, values);
                db.setTransactionSuccessful();
                ok = true;
            } finally {
                // トランザクション完了
                db.endTransaction();
            }
            // The body file is written only after the insert has committed. If the write fails,
            // the new row is deleted so that no row points at a missing file.
            if (withData && ok) {
                try { 
                    // データベースのinsertに成功した場合にのみキャッシュファイルは保存される
                    File cacheFile = getCacheFile(cache);
                    FileOutputStream outputStream = new FileOutputStream(cacheFile);
                    try {
                        outputStream.write(cache.getData());
                    } finally {
                        outputStream.close();
                    }
                    log("データ保存");
                } catch (IOException e) {
                    deleteDBDataByKey(cache.getKey());
                }
            }
        } else {
            // 既存ならupdate
            db.beginTransaction();
            try {
                try {
                    // The row is matched by id, but key is rewritten too, so the unique index on
                    // key still applies.
                    db.update(CACHE_TABLE_NAME, values, "id = " + cache.getId(), null);
                    db.setTransactionSuccessful();
                    ok = true;
                } catch (Exception e) {
                    // An update exception is logged and leaves ok false, so no body file is
                    // written and the method returns normally.
                    DebugUtil.error("cache update error:" + e.getMessage());
                }
            } finally {
                // トランザクション完了
                db.endTransaction();
            }
            log("update");
            // In this branch an IOException from the file write is not caught; it reaches the
            // caller, and the updated row is kept.
            if (withData && ok) {
                    // データベースのupdateに成功した場合にのみキャッシュファイルは保存される
                    File cacheFile = getCacheFile(cache);
                    FileOutputStream outputStream = new FileOutputStream(cacheFile);
                    try {
                        outputStream.write(cache.getData());
                    } finally {
                        outputStream.close();
                    }
                log("データ保存");
            }
        }
    }    

    /**
     * This takes the stored (converted) key, not the caller's original string, and leaves any body
     * file on disk.
     */
    public void deleteDBDataByKey(String key) {
        final SQLiteDatabase db = writableDB;
        db.beginTransaction();
        try {
            String[] whereArgs = new String[] { key };
            db.delete(CACHE_TABLE_NAME, "key=?", whereArgs);
            db.setTransactionSuccessful();
        } finally {
            // トランザクション完了
            db.endTransaction();
        }
    }    

    /**
     * 指定されたHttpCacheを削除する。
     * 指定されたHttpCacheインスタンスに紐づくキャッシュディレクトリ内に格納されたファイル
     * およびデータベース内のキャッシュテーブルのレコードも同時に削除する。
     * @param cache 削除対象となるHttpCacheのインスタンス
     */
    public void deleteCache(HttpCache cache) {
        // The row is removed before the file, so a failed file delete leaves an orphan file rather
        // than a row without a file.
        deleteDBDataByKey(cache.getKey());
        removeCacheFile(cache);
    }

    /**
     * SQLiteに格納されたレコード数
     *　@return SQLiteに格納されたレコード数
     */
    public int numDBCaches() {
        // The value -1 is returned only if the count query gives back no row.
        int result = -1;
        Cursor cursor = readableDB.rawQuery("select count(id) from " + CACHE_TABLE_NAME + ";", null);
        if (cursor.moveToFirst()) {
            result = cursor.getInt(0);
        }
        cursor.close();
        return result;
    }

    // ------------------------------------------------------
    // Clearing
    // ------------------------------------------------------

    /**
     * 期限切れキャッシュの全削除処理を行う。
     * 期限切れと判断されるキャッシュについて、このメソッドが呼び出しされた際には
     * 同期的にデータベース上からレコードの削除を行い、実際のファイルについては
     * 非同期的に削除を行う。
     */
    public void deleteExpiredCaches() {
        SQLiteDatabase db = writableDB;
        // Expiry values are compared against the current time in epoch milliseconds, so they must
        // be stored in that unit. Rows whose expire is NULL never match, because NULL < x is not
        // true in SQL.
        final String[] args = new String[]{ String.valueOf(System.currentTimeMillis()) };
        db.beginTransaction();
        Cursor rs = null;
        try {
            // The selecting cursor is kept open and passed to the background thread, which closes
            // it after use.
            rs         = db.rawQuery(SQL_SELECT_EXPIRED, args);
            // レコード削除前に検索結果を確定させる
            rs.getCount();
            db.execSQL(SQL_DELETE_EXPIRED,                args);
            db.setTransactionSuccessful();
        } catch (Exception e){
        } finally {
            // トランザクション完了
            db.endTransaction();
        }
        // A final copy is needed for the anonymous Runnable to capture the cursor.
        final Cursor keys = rs;
        if (keys != null) {
            Runnable clearExpiredCaches = new Runnable() {
               @Override
               public void run() {
                   try {
                       // The file path is built from the stored key with the same two-level split
                       // as getCacheFilePath; only the files are deleted, and their directories
                       // remain.
                       keys.moveToFirst();
                       int len = keys.getCount();
                       for (int i=0; i<len; i++) {
                           String fileName = keys.getString(0);
                           // ハッシュ値での削除を行うようにする                            
                           fileName = cacheDir.getPath() + "/" + fileName.substring(0, 2) + "/" + fileName.substring(2, 4) + "/" + fileName.substring(4);
                           File cacheFile = new File(fileName);
                           cacheFile.delete();
                           keys.moveToNext();
                       }
                       keys.close();
                   } catch(SecurityException e) {
                   }
               }
            };
            // キャッシュファイル削除処理
            new Thread(clearExpiredCaches).start();
        }
    }

    /**
     * SQLiteが保持するメモリを可能な限り開放する
     */
    public void releaseMemory() {
        SQLiteDatabase.releaseMemory();
    }

    // ファイルとフォルダを再帰的に削除する
    private static void deleteRecursive(File f) {
        // Directories are emptied depth-first before they are deleted, because File.delete fails
        // on a directory that is not empty.
        if(f.exists()) {
            if(f.isFile()) {
                f.delete();
            }
            if(f.isDirectory()) {
                File[] files = f.listFiles();
                for(int i=0;i<files.length;i++){
                    deleteRecursive(files[i]);
                }
                f.delete();
            }
        }
    }

    /**
     * データベースから全レコードを削除する。
     * テーブルは同期的に再生成し、キャッシュディレクトリ内のファイルは
     * 非同期的に削除を行う。
     */
    public void deleteAllCaches() {
        // Rather than deleting rows, the table is dropped and rebuilt inside one transaction,
        // which also recreates the unique index.
        SQLiteDatabase db = writableDB;
        boolean ok = false;
        db.beginTransaction();
        try {
            try {
                db.execSQL("DROP TABLE IF EXISTS " + CACHE_TABLE_NAME);
                for (String sql : SQL_CREATE_TABLE.split(";")) {
                    db.execSQL(sql);
                }
                db.setTransactionSuccessful();
                ok = true;
            } catch (Exception e) {
                DebugUtil.error(e.getMessage());
            }
        } finally {
            // トランザクション完了
            db.endTransaction();
        }
        if (ok) {
            try {
                // データベースの空き領域を解放する
                db.execSQL("VACUUM");
                // The list of top-level entries is taken now; the thread deletes exactly those
                // entries, each one recursively.
                String[] files = cacheDir.list();
                if (files != null) {
                    Runnable clearAllCaches = new Runnable() {
                        @Override
                        public void run() {
                           for (int i=0; i<files.length; i++) {
                               File f = new File(cacheDir, files[i]);
                               deleteRecursive(f);
                           }                    
                        }
                    };
                    // The thread is not joined, so this method returns before the files are gone.
                    new Thread(clearAllCaches).start();
                }
            } catch (Exception e) {
                DebugUtil.error(e.getMessage());
            }
        }
        // クリーンアップ終了後にヒープ開放を試みる
        releaseMemory();
    }

    // ------------------------------------------------------
    // Destructor
    // ------------------------------------------------------

    @Override
    protected void finalize() throws Throwable {
        // キャッシュDBの解放処理
        writableDB.execSQL("VACUUM");
        // This runs only if the garbage collector finalizes the instance. VACUUM goes before close
        // because a closed database cannot run statements, and clearing singleton lets a later
        // setContext build a new instance.
        cacheDir = null;
        readableDB.close();
        writableDB.close();
        releaseMemory();
        // シングルトンインスタンス解放
        singleton = null;
        super.finalize();
    }
}
