/*
 * Runs NJBilling inside the template app. The billing helper answers unpaid, or paid and signed
 * with an RSA key placed in IabHelper's static storeKey. Under the app's own key, product details
 * reach the engine, an unpaid purchase reports -1005 and a paid one -1003. An NJBilling built with
 * the matching public key completes a paid purchase and fires EVENT_PURCHASE_COMPLETE. It then
 * keeps that purchase undistributed until distribute_native hands it out once.
 */
package com.talritia.nativejs.module.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.SkuDetails;
import com.talritia.herlock.template.MainActivity;
import com.talritia.nativejs.module.RunningApp;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BillingJobTest {
	static KeyPair storeKeys() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		// Each call makes a fresh pair, so only signatures from that pair's private key verify
		// under its public key.
		generator.initialize(1024);
		return generator.generateKeyPair();
	}

	/** The billing stand-in answers paid, signing with key, only when a test sets it so; null: unpaid. */
	static void setPaid(PrivateKey key) throws Exception {
		Field storeKey = IabHelper.class.getDeclaredField("storeKey");
		storeKey.setAccessible(true);
		synchronized (IabHelper.class) {
			storeKey.set(null, key);
		}
	}

	@After
	public void storeAnswersUnpaid() throws Exception {
		// Returns the static key to null after each test, so a paid answer can't carry over into a
		// later test.
		setPaid(null);
	}

	@Test
	public void productDetailsReachTheEngineAndNoPurchaseCompletes() throws Exception {
		NJBilling billing = RunningApp.start().module(NJBilling.class);
		// Waits until the google_play module's helper is set, possibly from another thread, before
		// making requests.
		RunningApp.field(RunningApp.field(billing, "google_play"), "helper");

		billing.requestProductDetails_native(new String[] { "coin.100", "gem.5" }, 91);
		// Request id 91 comes back with four strings per product: the id, the id again, an empty
		// string, then the id once more.
		RunningApp.awaitLine(0, "NJBilling.nativeNotifyResponseProductDetails(",
				", 91, [\"coin.100\", \"coin.100\", \"\", \"coin.100\", \"gem.5\", \"gem.5\", \"\", \"gem.5\"])");

		billing.purchaseConsumable_native("coin.100", 92);
		// With mark 0 every recorded line is searched, so the request id in the expected text is
		// what tells this answer apart.
		RunningApp.awaitLine(0, "NJBilling.nativeNotifyErrorPurchase(", ", 92, -1005)");

		// Even a paid purchase fails the licence check under the app's placeholder key.
		setPaid(storeKeys().getPrivate());
		billing.purchaseConsumable_native("coin.100", 93);
		RunningApp.awaitLine(0, "NJBilling.nativeNotifyErrorPurchase(", ", 93, -1003)");
		assertEquals(0, billing.getUndistributedPurchaseIds_native().length);
	}

	@Test
	public void aPaidPurchaseIsKeptUndistributedUntilHandedOutOnce() throws Exception {
		KeyPair keys = storeKeys();
		MainActivity activity = RunningApp.start().activity;
		// The public key is passed as Base64 of its X.509 encoding, so signatures from
		// keys.getPrivate verify in this module.
		NJBilling billing = new NJBilling(activity, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
		CompletableFuture<Object> completed = new CompletableFuture<Object>();
		activity.addEventListener(NJBilling.EVENT_PURCHASE_COMPLETE, (name, value) -> completed.complete(value.get("product")));
		RunningApp.field(RunningApp.field(billing, "google_play"), "helper");
		setPaid(keys.getPrivate());

		billing.purchaseConsumable_native("gem.5", 94);
		String line = RunningApp.awaitLine(0, "NJBilling.nativeNotifyCompletePurchase(", ", 94, \"google_play-");
		// The purchase id is the quoted string ending the line: "google_play-" followed by the
		// transaction id.
		String purchaseId = line.substring(line.indexOf('"') + 1, line.lastIndexOf('"'));
		assertEquals("gem.5", ((SkuDetails) completed.get(10, TimeUnit.SECONDS)).getSku());

		assertArrayEquals(new String[] { purchaseId }, billing.getUndistributedPurchaseIds_native());
		NJBilling.IPurchaseInfo info = billing.distribute_native(purchaseId);
		assertEquals("gem.5", info.getProductId());
		assertEquals(purchaseId, "google_play-" + info.getTransactionId());
		// The request id 94 travels as the developerPayload in the receipt.
		assertTrue(info.getReceiptData(), info.getReceiptData().contains("\"developerPayload\":\"94\""));
		assertEquals(0, billing.getUndistributedPurchaseIds_native().length);
		// A second distribute of the same id returns null, as does the same id under another store
		// prefix.
		assertNull(billing.distribute_native(purchaseId));
		assertNull(billing.distribute_native(purchaseId.replace("google_play-", "app_store-")));
	}
}
