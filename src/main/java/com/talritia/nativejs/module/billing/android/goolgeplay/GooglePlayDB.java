/*
 * Stores purchases in an encrypted SQLCipher database: one table keyed by an autoincrement id,
 * with a unique index on transaction_id, created in onCreate. Each read or write opens the
 * database with the same password. Writes go through dbExecuteUpdate, which turns any exception
 * into a logged false. Rows are mapped to Item, which implements NJBilling.IPurchaseInfo so that a
 * stored purchase can be handed back to native code as it is.
 */
package com.talritia.nativejs.module.billing.android.goolgeplay;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.talritia.nativejs.module.billing.NJBilling;
import com.talritia.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

public class GooglePlayDB extends SQLiteOpenHelper {
	
	/** 設定値 */
	static int VERSION = 1;
	static String PASSWORD = "test_password";
	String TABLE_NAME = "PurchasedConsumableItemTabel";
	String SQL_CREATE_TABLE_FORMAT = "CREATE TABLE IF NOT EXISTS %s (" +
			"   id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL " +
			"   , product_id TEXT NOT NULL " +
			"   , transaction_id TEXT NOT NULL " +
			"   , receipt_data TEXT NOT NULL " +
			"   , timestamp INTEGER NOT NULL " +
			"   , distributed INTEGER NOT NULL" +
			");" +
			"CREATE UNIQUE INDEX keyIndex ON %s(transaction_id);";
	/**
	 * Both %s are replaced with TABLE_NAME, giving a table statement and an index statement joined
	 * by semicolons.
	 */
	String SQL_CREATE_TABLE = String.format( SQL_CREATE_TABLE_FORMAT, TABLE_NAME, TABLE_NAME );
	
	public GooglePlayDB( Context context ) {
		// The database file name comes from passing a fixed string through
		// StringUtil.toCRC32Value.
		super( context, StringUtil.toCRC32Value("InAppBillingDB"), null, VERSION );
	}
	
	public class Item implements NJBilling.IPurchaseInfo {
		/**
		 * -1 marks an item not read from the database. Only rows loaded by the getters receive
		 * their real id.
		 */
		int id = -1;
		public String productId;
		public String transactionId;
		public String receiptData;
		public long timestamp;
		public boolean distributed;
		
		public int getId() {
			return id;
		}
		
		
		public Item( String a_productId, String a_transactionId, String a_receiptData, long a_timestamp, boolean a_distributed ) {
			productId = a_productId;
			transactionId = a_transactionId;
			receiptData = a_receiptData;
			timestamp = a_timestamp;
			distributed = a_distributed;
		}

		@Override
		public String getProductId() {
			return productId;
		}

		@Override
		public String getReceiptData() {
			return receiptData;
		}

		@Override
		public long getTimestamp() {
			return timestamp;
		}

		@Override
		public String getTransactionId() {
			return transactionId;
		}
	}
	
	@Override
	public void onCreate( SQLiteDatabase db ) {
		// execSQL runs only the first statement of a string: the table and its index go one by one
		for ( String sql : SQL_CREATE_TABLE.split( ";" ) ) {
			// split drops the trailing empty piece, so exactly two statements run: the table
			// first, then the unique index.
			db.execSQL( sql );
		}
	}
	@Override
	public void onOpen( SQLiteDatabase db ) {
		super.onOpen(db); 
	}
	@Override
	public void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion) { 
		
	}
	
	public void destroy() {
		this.close();
	}
	
	
	private boolean dbExecuteUpdate( String sql ) {
		boolean result = true;
		try {
			getWritableDatabase( PASSWORD ).execSQL( sql );
		}
		catch ( Exception e ) {
			result = false;
			Log.e( "KVS", e.getMessage() );
		}
		return result;
	}

	private boolean dbExecuteUpdate( String sql, Object[] bindArgs ) {
		boolean result = true;
		try {
			getWritableDatabase( PASSWORD ).execSQL( sql, bindArgs );
		}
		catch ( Exception e ) {
			result = false;
			Log.e( "KVS", e.getMessage() );
		}
		return result;
	}

	public Item getByTransactionId( String transactionId ) {
		Item item = null;
		String sql = String.format("select * from %s where transaction_id = ?;", TABLE_NAME );
		Cursor res = getReadableDatabase( PASSWORD ).rawQuery(sql, new String[]{ String.valueOf( transactionId ) });
		// Column indexes follow the table's declared order under select *: 0 id, 1 product_id, 2
		// transaction_id, 3 receipt_data, 4 timestamp, 5 distributed stored as 0 or 1. The method
		// returns null when no row matches.
		if (res != null && res.moveToFirst()) {
			item = new Item(
					res.getString( 1 ),
					res.getString( 2 ),
					res.getString( 3 ),
					res.getLong( 4 ),
					( res.getInt( 5 ) == 1 )
					);
			item.id = res.getInt( 0 );
		}
		
		res.close();
		return item;
	}
	
	public List<Item> getUndistributedItems() {
		List<Item> items = new ArrayList<Item>();
		// Only rows flagged 0 are returned. The shown code stores every row with 0 and deletes
		// rows on distribute rather than re-flagging them, so this lists all stored rows.
		String sql = String.format("select * from %s where distributed = '%d';",
				TABLE_NAME,
				0);
		
		Cursor res = getReadableDatabase( PASSWORD ).rawQuery(sql, null);
		if (res != null && res.moveToFirst()) {
			do {
				Item item = new Item(
						res.getString( 1 ),
						res.getString( 2 ),
						res.getString( 3 ),
						res.getLong( 4 ),
						( res.getInt( 5 ) == 1 )
						);
				item.id = res.getInt( 0 );
				items.add( item );
			}
			while ( res.moveToNext() );
		}
		
		res.close();
		return items;
	}
	
	public boolean put( Item item ) {
		String sql = String.format("insert into %s ( product_id, transaction_id, receipt_data, timestamp, distributed ) values (?, ?, ?, ?, ?);",
						TABLE_NAME
						);
		// The unique index on transaction_id makes a second insert of the same order fail.
		// dbExecuteUpdate then logs the error and returns false.
		Object[] bindArgs = new Object[]{
						String.valueOf( item.productId ),
						String.valueOf( item.transactionId ),
						String.valueOf( item.receiptData ),
						item.timestamp,
						( !item.distributed ? 0 : 1 )
						};
		return dbExecuteUpdate(sql, bindArgs);
	}
	

	/**
	 * Deletes by id, so an Item built with the constructor (id -1) is refused and false is
	 * returned. GooglePlayAPI.distribute passes an item loaded by getByTransactionId.
	 */
	boolean remove( Item item ) {
		boolean result = false;
		// only items loaded from the database have a valid id
		if ( item != null && item.getId() >= 0 ) {
			String sql = String.format("delete from %s where id = '%d';",
							TABLE_NAME,
							item.getId() );
			
			return dbExecuteUpdate(sql);
		}
		
		return result;
	}
	
	boolean clear() {
		String sql = String.format("delete from %s ;", TABLE_NAME);
		return dbExecuteUpdate(sql);
	}
	
	/**
	 * Counts rows by id, giving 0 for an empty table.
	 */
	int getLength() {
		int length = 0;
		String sql = String.format("select count(id) from %s", TABLE_NAME);
		
		Cursor res = getReadableDatabase( PASSWORD ).rawQuery(sql, new String[]{});
		if (res != null && res.moveToFirst()) {
			length = res.getInt( 0 );
		}
		
		res.close();
		return length;
	}
	
}
