/*
 * Checks GooglePlayDB purchase items keyed by transaction id. A second put of a stored transaction
 * returns false. getUndistributedItems gives only the items not marked distributed, here t1 then
 * t3. getByTransactionId returns the stored fields, or null for an unknown id. remove fails for a
 * freshly built Item with t3's values but succeeds for the item read from the db, leaving 2 of 3.
 */
package com.talritia.nativejs.module.billing.android.goolgeplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GooglePlayDBTest {
	@Test
	public void undistributedListHoldsUnmarkedItemsAndRemoveTakesOnlyStoredOnes() {
		GooglePlayDB db = new GooglePlayDB(RuntimeEnvironment.getApplication());
		assertTrue(db.put(db.new Item("a", "t1", "{r1}", 1000L, false)));
		assertTrue(db.put(db.new Item("b", "t2", "{r2}", 2000L, true)));
		assertTrue(db.put(db.new Item("c", "t3", "{r3}", 3000L, false)));
		assertFalse("a transaction is stored once", db.put(db.new Item("a", "t1", "{r1}", 1000L, false)));

		List<GooglePlayDB.Item> undistributed = db.getUndistributedItems();
		assertEquals(2, undistributed.size());
		assertEquals("t1", undistributed.get(0).transactionId);
		assertEquals("t3", undistributed.get(1).transactionId);
		GooglePlayDB.Item first = db.getByTransactionId("t1");
		assertEquals("a", first.productId);
		assertEquals("{r1}", first.receiptData);
		assertEquals(1000L, first.timestamp);
		assertFalse(first.distributed);
		assertTrue(db.getByTransactionId("t2").distributed);
		assertNull(db.getByTransactionId("t4"));

		assertFalse(db.remove(db.new Item("c", "t3", "{r3}", 3000L, false)));
		assertTrue(db.remove(first));
		assertNull(db.getByTransactionId("t1"));
		assertEquals(2, db.getLength());
	}
}
