/*
 * Wraps IabHelper for consumable Google Play purchases on a dedicated looper thread. The
 * constructor starts that thread, which sets up the helper and then queries existing purchases, so
 * that unconsumed ones are recorded in GooglePlayDB and consumed. Public requests are posted to
 * the same thread's handler. A successful purchase is written to the database as an undistributed
 * row, reported to the Listener and consumed, then followed by a one-product inventory query whose
 * details go to onPurchaseComplete. Failures go to onError. Rows leave the database only through
 * distribute.
 */
package com.talritia.nativejs.module.billing.android.goolgeplay;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;
import com.talritia.util.DebugUtil;
import com.talritia.util.ExActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class GooglePlayAPI {
	
	
	public interface Listener {
		public void onResponseProductDetails( SkuDetails[] details, int requestId );
		public boolean onPurchaseFinished( String purchaseId, int requestId );
		public void onError( String productKey, int requestId, String message, int code );
		public void onPurchaseComplete(SkuDetails product, IabResult result,Purchase purchase);
	}
	
	
	String base64EncodedPublicKey = null;
	private IabHelper helper;
	/**
	 * Created inside the billing thread once its looper is prepared, so all work posted to it runs
	 * on that thread in posting order.
	 */
	private Handler handler;
	private Thread thread;
	private Listener listener;
	private GooglePlayDB db;
	private Activity activity;
	
	public GooglePlayAPI( Activity activity, Listener listener ) {
		this( activity, null, listener );
		
	}

	static final String TAG = "GooglePlayAPI";
	public GooglePlayAPI( final Activity activity, String base64EncodedPublicKey, Listener listener ) {
		this.listener = listener;
		this.base64EncodedPublicKey = base64EncodedPublicKey;
		this.activity = activity;

		thread = new Thread(
                new Runnable(){
                    @Override
                    public void run() {
                        Looper.prepare();
                    	// This handler belongs to the billing thread's looper and is assigned from
                    	// that thread, not from the constructor's thread.
                    	handler = new Handler();
                    	
                    	// setup only posts a task, so the helper is created once Looper.loop
                    	// starts.
                    	setup();
                    	
                    	Looper.loop();
		                
                    }
		        },
		        "InAppBilling" );
		thread.start();
		
		db = new GooglePlayDB( activity );
	}

	public OnActivityResult createOnActivityResult() {
		return new OnActivityResult();
	}
	
 	/**
 	 * Forwards every activity result to helper, which setup creates on the billing thread.
 	 */
 	public class OnActivityResult implements ExActivity.IOnActivityResult {

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			// Pass on the activity result to the helper for handling
			helper.handleActivityResult(requestCode, resultCode, data);
		}
	}
	
	private void setup() {
		
		handler.post(
				new Runnable(){
					@Override
					public void run() {
						helper = new IabHelper( activity, base64EncodedPublicKey);
						    	
				    	// enable debug logging (for a production application, you should set this to false).
				    	helper.enableDebugLogging(true);
						    	
						    	// Start setup. This is asynchronous and the specified listener
						    	// will be called once setup completes.
						    	helper.startSetup( setupFinished );
					}
				});   	
    }
	
	IabHelper.OnIabSetupFinishedListener setupFinished = new IabHelper.OnIabSetupFinishedListener() {
        public void onIabSetupFinished(IabResult result) {
            // When setup fails, the inventory is not queried, so earlier unconsumed purchases are
            // neither stored nor consumed.
            if (!result.isSuccess()) {
		    		Log.e( TAG, " Error: Problem setting up in-app billing: " + result);
                return;
            }
            helper.queryInventoryAsync( checkPurchased );
        }
    };
	
    
	public List<GooglePlayDB.Item> getUndistributedItems() {
		return db.getUndistributedItems();
	}
	
	public GooglePlayDB.Item getByTransactionId( String transactionId ) {
		return db.getByTransactionId(transactionId);
	}
	
	/**
	 * Claims a stored purchase by returning its row and deleting it. It returns null when no row
	 * has the transaction id or the delete fails, so a second distribute for the same id returns
	 * null.
	 */
	public GooglePlayDB.Item distribute( String transactionId ) {
		GooglePlayDB.Item item = db.getByTransactionId(transactionId);
		if ( item == null || !db.remove( item ) ) {
			item = null;
			DebugUtil.log( "GooglePlayAPI distribute 失敗" );
		}
		return item;
	}
	
	class ConsumePurchase implements Runnable {
		Purchase purchase;
		
		public ConsumePurchase( Purchase purchase ) {
			this.purchase = purchase;
		}
		
		@Override
		public synchronized void run() {
			boolean complete = false;
			while ( !complete ) {
				try {
					this.wait(50);
					helper.consumeAsync(purchase, onConsumeFinished );
					break;
				}
				catch ( Exception e ) {
					
		    	}
			}
		}
		
	}
    
	IabHelper.QueryInventoryFinishedListener checkPurchased = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        	
            Log.d( TAG, "Query inventory finished." );

            if (result.isFailure()) {
    		    		Log.e( TAG, " Error: Failed to query inventory: " + result );
            	return;
            }

            
			Set<String> keys = inventory.getPurchaseKeys();
			for ( String key : keys ) {
				Purchase tmp = inventory.getPurchase( key );
	        	switch ( tmp.getPurchaseState() ) {
        		case 0: {
        			// purchased but not yet consumed: store it and consume it
        			db.put( db.new Item( tmp.getSku(), tmp.getOrderId(), tmp.getOriginalJson(), tmp.getPurchaseTime(), false ) );
	        		// put fails if the order id is already stored, since transaction_id is unique.
	        		// Consumption is still posted, to run later from the billing thread's queue.
	        		// Purchases in any other state are left untouched.
	        		handler.post( new ConsumePurchase( tmp ) );
        		}
	        	}
			}
            
        }
    };

	
	boolean verifyDeveloperPayload(Purchase p) {
		@SuppressWarnings("unused")
		String payload = p.getDeveloperPayload();
        return true;
	}

	public void purchaseNonConsumable(String key, int requestId ) {
	
	}
	
	/**
	 * Posts the query so it runs on the billing thread. The reply arrives through
	 * OnResponseDetails with the same request id.
	 */
	public void requestProductDetails( String[] productKeys, int requestId ) {
		handler.post( new RequestProductDetails( productKeys, requestId ) );
	}
	
    /**
     * Posts the purchase request so it runs on the billing thread. The outcome arrives through
     * onPurchaseFinished.
     */
    public void purchaseConsumable(String key, int requestId) {
		handler.post( new RequestPurchase( key, requestId ) );
    }
    
    public void destroy() {
        if (helper != null) helper.dispose();
        helper = null;
    }
    
    // Listener that's called when the details of the requested products have been queried
    class OnResponseDetails implements IabHelper.QueryInventoryFinishedListener {
    	int requestId;
    	String[] productKeys;
    	
    	public OnResponseDetails( int requestId, String[] productKeys ) {
    		this.requestId = requestId;
    		this.productKeys = productKeys;
    	}
    	
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
           ArrayList<SkuDetails> detailsList = new ArrayList<SkuDetails>();

           // The result array keeps the order and length of productKeys: index i holds the details
           // for productKeys[i], or null when the query returned no inventory. Three keys and a
           // null inventory give three nulls, which NJBilling skips.
           int len = productKeys.length;
           for ( int i = 0; i < len; ++ i ) {
        	   if ( inv == null ) {
	        	   detailsList.add( null );
	           }
	           else {
	        	   detailsList.add( inv.getSkuDetails( productKeys[i] ) );
	           }
           }
           
           listener.onResponseProductDetails( detailsList.toArray( new SkuDetails[0] ), requestId );
            
        }
    }
    
    class RequestProductDetails implements Runnable {
    	String[] productKeys;
    	int requestId;
    	
    	public RequestProductDetails( String[] productKeys, int requestId ) {
    		this.productKeys = productKeys;
    		this.requestId = requestId;
    	}
    	
		@Override
		public void run() {
			helper.queryInventoryAsync( true, Arrays.asList(productKeys), new OnResponseDetails( requestId, productKeys ) );
		}
    	
    }
    
    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener onPurchaseFinished = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(int requestId, IabResult result, Purchase purchase, String productId ) {
    		Log.d( TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            
            // Whenever a purchase object exists, its SKU replaces the product id passed in, so
            // errors and the follow-up query name the purchased SKU.
            if ( purchase != null ) {
            	productId = purchase.getSku();
            }
            
            // This response code is tested before the general failure check. Both branches report
            // the same fields through onError.
            if ( result.getResponse() == -1005 ) {
        		Log.e( TAG, " Error: Error purchasing: " + result );
        		listener.onError( productId, requestId, result.getMessage(), result.getResponse() );
            }
            else if ( result.isFailure() ) {
        		Log.e( TAG, " Error: Error purchasing: " + result);
	        	listener.onError( productId, requestId, result.getMessage(), result.getResponse() );
	        }
	        else if (!verifyDeveloperPayload(purchase)) {
	        	Log.e( TAG, " Error: Error purchasing. Authenticity verification failed." );
	        	listener.onError( productId, requestId, result.getMessage(), result.getResponse() );
	        }
	        else {
	        	Log.d( TAG, "Purchase successful." );
	        	// The row is written before the listener is told, so a distribute triggered by
	        	// that notification finds it. The stored transaction id is the order id that the
	        	// listener receives.
	        	db.put( db.new Item( purchase.getSku(), purchase.getOrderId(), purchase.getOriginalJson(), purchase.getPurchaseTime(), false ) );
	        	listener.onPurchaseFinished( purchase.getOrderId(), requestId );
	            // Consumption and the details query start only after the listener has returned. A
	            // consume failure is reported through onConsumeFinished.
	            helper.consumeAsync(purchase, onConsumeFinished );

	            // Only the purchased product is queried, to look up its SkuDetails for
	            // onPurchaseComplete.
	            ArrayList<String> ids = new ArrayList<String>(1);
	            ids.add( productId );
	            helper.queryInventoryAsync( true, ids, new OnResponseProductAndDispatchPurchaseComplete( productId, result, purchase ) );
            }
        }
    };
    
    class OnResponseProductAndDispatchPurchaseComplete implements IabHelper.QueryInventoryFinishedListener {
    	String productId;
    	IabResult result;
    	Purchase purchase;
    	
    	public OnResponseProductAndDispatchPurchaseComplete( String productId, IabResult result, Purchase purchase ) {
    		this.productId = productId;
    		this.result = result;
    		this.purchase = purchase;
    	}
    	
        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
           if ( listener != null ) {
        	   // The result passed on is this query's own, because the parameter hides the field
        	   // of the same name.
        	   listener.onPurchaseComplete( inv.getSkuDetails(productId), result, purchase );
           }
        }
    }

    
    class RequestPurchase implements Runnable {
    	String key;
    	int requestId;
    	
    	public RequestPurchase( String key, int requestId ) {
    		this.key = key;
    		this.requestId = requestId;
    	}
    	
		@Override
		public void run() {
			// The outcome is delivered to onPurchaseFinished together with the request id.
			helper.requestPurchase( activity, key, requestId, onPurchaseFinished );
			
		}
    	
    }
    
    IabHelper.OnConsumeFinishedListener onConsumeFinished = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d( TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            
            // A successful consume reports nothing further. The purchase row stays in the database
            // until distribute removes it.
            if (!result.isSuccess()) {
        		Log.e( TAG, " Error: Error while consuming: " + result );
        		// the developer payload carries the request id
        		int requestId = Integer.valueOf( purchase.getDeveloperPayload() );
	        	// If the payload were not a decimal integer, Integer.valueOf would already have
	        	// thrown NumberFormatException and this call would not run.
	        	listener.onError( purchase.getSku(), requestId, result.getMessage(), result.getResponse() );
            }
        }
    };

    
 
    
}
