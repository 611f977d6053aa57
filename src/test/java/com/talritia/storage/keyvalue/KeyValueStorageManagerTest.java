/*
 * Writes through one native storage handle and destroys it, then opens a new handle with the same
 * string id and checks that the values, their key order, a removal and a second id's data all
 * carry over.
 */
package com.talritia.storage.keyvalue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.talritia.nativejs.module.RunningApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyValueStorageManagerTest {
	@Test
	public void valuesAreKeptPerStorageIdAcrossARestart() throws Exception {
		RunningApp.start();
		KeyValueStorageManager manager = KeyValueStorageManager.getInstance();
		KeyValueStorageManager.NativeKeyValueStorage storage = manager.create_native(901, "http://game.example/");
		storage.putValueWithKey("level", "3");
		storage.putValueWithKey("level", "4");
		storage.putValueWithKey("name", "ann");
		storage.putValueWithKey("gone", "x");
		storage.removeItem("gone");
		// The same key under a second id, "other", so the reads below show that the ids keep their
		// values apart.
		manager.create_native(902, "other").putValueWithKey("level", "9");
		manager.destroy_native(901);
		manager.destroy_native(902);

		storage = manager.create_native(903, "http://game.example/");
		assertEquals(2, storage.getLength());
		assertEquals("4", storage.getValueByKey("level"));
		// Rewriting "level" kept it at index 0, and with "gone" removed only indices 0 and 1 hold
		// keys.
		assertEquals("level", storage.getKeyByIndex(0));
		assertEquals("name", storage.getKeyByIndex(1));
		assertNull(storage.getKeyByIndex(2));
		assertNull(storage.getValueByKey("gone"));
		storage.clear();
		assertEquals(0, storage.getLength());
		// Clearing the first id leaves the second id's value in place.
		assertEquals("9", manager.create_native(904, "other").getValueByKey("level"));
	}
}
