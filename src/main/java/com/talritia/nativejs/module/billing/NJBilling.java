/*
 * Connects a native billing object to Google Play purchases. Native code holds an int pointer
 * created in the constructor and calls the *_native methods to request product details, start
 * purchases, list stored purchases and claim them. Results come back through the native notify
 * methods. GooglePlayAPI reports through googlePlayListener, whose callbacks repost each result
 * onto the main thread before calling native code. Purchase ids given to native code are
 * transaction ids with a store prefix, which distribute_native strips again.
 */
package com.talritia.nativejs.module.billing;

import android.os.Handler;
import android.os.Looper;

import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Purchase;
import com.example.android.trivialdrivesample.util.SkuDetails;
import com.talritia.nativejs.NativeJS;
import com.talritia.nativejs.module.NJModule;
import com.talritia.nativejs.module.billing.android.goolgeplay.GooglePlayAPI;
import com.talritia.nativejs.module.billing.android.goolgeplay.GooglePlayDB;
import com.talritia.util.ExActivity;

import java.util.ArrayList;
import java.util.List;

public class NJBilling  extends NJModule {
    public static final String NAME = "Billing";

    public static final String EVENT_PURCHASE_COMPLETE = "NJBilling.purchaseComplete";
    /**
     * Marks ids as Google Play ones: transaction "ABC" is reported as "google_play-ABC".
     */
    private static String GOOGLE_PLAY_PREFIX = "google_play-";
    /**
     * Bound to the main looper, so every native notify call below runs on the UI thread, whatever
     * thread GooglePlayAPI calls back on.
     */
    private Handler uiHandler;
    
    private GooglePlayAPI google_play = null;
    private String lisenceKey;
    private ExActivity activity;

    public NJBilling(ExActivity activity, String a_lisenceKey ) {
        this.activity = activity;
        this.uiHandler = new Handler(Looper.getMainLooper());
        
        lisenceKey = a_lisenceKey;
        // The pointer returned here is passed as the first argument of every later native call.
        setNativePtr( nativeConstructor() );
        // googlePlayListener is a field initializer, so it is already built when the constructor
        // body passes it here.
        google_play = new GooglePlayAPI(activity, lisenceKey, googlePlayListener );
        // Registers the helper's activity-result hook so that purchase-flow results reaching the
        // activity are forwarded to IabHelper.
        activity.addActivityResultListener( google_play.createOnActivityResult() );
    }
    
    @Override
    public String getName() {
        return NAME;
    }
    

    @Override
    public void installTo( NativeJS.JSContext ctx ) {
        nativeInstallTo( getNativePtr(), ctx.getNativePtr() );
    }

    @Override
    public void initJs( NativeJS.JSContext ctx ) {
        nativeInitJs( getNativePtr(), ctx.getNativePtr() );
    }

    @Override
    public void start() {
        super.start();
    }

    @Override
    public void pause() {
        super.pause();
    }
    @Override
    public void resume() {
        super.resume();
    }

    @Override
    public void reset() {
        nativeReset( getNativePtr() );
    }


    public void requestProductDetails_native(String[] productKeys, int requestId ) {
    	google_play.requestProductDetails(productKeys, requestId);
    }

    public void purchaseConsumable_native(String key, int requestId ) {
    	google_play.purchaseConsumable(key, requestId);
    }
    
    /**
     * An empty purchase store yields an empty array, not null.
     */
    public String[] getUndistributedPurchaseIds_native() {
    	List<GooglePlayDB.Item> items = google_play.getUndistributedItems();
    	int len = items.size();
    	
    	String[] results = new String[len];
    	for ( int i = 0; i < len; ++i ) {
    		results[i] = GOOGLE_PLAY_PREFIX + items.get(i).transactionId;
    	}
    	
    	return results;
    }
    
    public IPurchaseInfo distribute_native( String purchaseId ) {
    	GooglePlayDB.Item item = null;
    	// Only ids that start with the prefix are looked up, and any other id returns null. For
    	// "google_play-ABC", split gives "" and "ABC", and "ABC" is passed on.
    	if ( purchaseId.indexOf( GOOGLE_PLAY_PREFIX ) == 0 ) {
    		item = google_play.distribute( purchaseId.split(GOOGLE_PLAY_PREFIX)[1] );
    	}
    	// Also null when GooglePlayAPI.distribute cannot find or delete the row. A non-null item
    	// implements IPurchaseInfo.
    	return item;
    }
    
    public interface IPurchaseInfo {
    	long getTimestamp();
    	String getTransactionId();
    	String getProductId();
    	String getReceiptData();
    }
    

    

    GooglePlayAPI.Listener googlePlayListener = new GooglePlayAPI.Listener() {
		
		@Override
		public void onResponseProductDetails(SkuDetails[] details, int requestId) {
			uiHandler.post( new NotifyResponseProductDetails( details, requestId ) );
		}
		
		class NotifyResponseProductDetails implements Runnable {
			SkuDetails[] details;
			int requestId;
			
			public NotifyResponseProductDetails( SkuDetails[] details, int requestId ) {
				this.details = details;
				this.requestId = requestId;
			}
			
			@Override
			public void run() {
				ArrayList<String> input = new ArrayList<String>();
				// Each non-null entry adds four strings, in the order sku, title, price,
				// description. Two details, one of them null, give a four-string array.
				for ( SkuDetails tmp : details ) {
					if ( tmp == null ) continue;
					input.add( tmp.getSku() );
					input.add( tmp.getTitle() );
					input.add( tmp.getPrice() );
					input.add( tmp.getDescription() );
				}
		
				nativeNotifyResponseProductDetails( getNativePtr(), requestId, input.toArray( new String[0] ) );
			}
		}

		@Override
		public boolean onPurchaseFinished(String transactionId, int requestId) {
			// The prefix makes this id match the ones returned by
			// getUndistributedPurchaseIds_native.
			uiHandler.post( new NotifyCompletePurchase( GOOGLE_PLAY_PREFIX + transactionId, requestId ) );
			return true;
    	}
    	class NotifyCompletePurchase implements Runnable {
    		String purchaseId;
    		int requestId;
    		
    		public NotifyCompletePurchase( String purchaseId, int requestId ) {
    			this.purchaseId = purchaseId;
    			this.requestId = requestId;
    		}
			
			@Override
			public void run() {
				nativeNotifyCompletePurchase( getNativePtr(), requestId, purchaseId );
			}
		}
    	

		@Override
		public void onError(String productKey, int requestId, String message, int code ) {
			uiHandler.post( new NotifyErrorPurchase( productKey, requestId, code ) );
		}
		
		class NotifyErrorPurchase implements Runnable {
    		String productKey;
    		int requestId;
    		int code;
    		
    		public NotifyErrorPurchase( String productKey, int requestId, int code ) {
    			this.productKey = productKey;
    			this.requestId = requestId;
    			this.code = code;
    		}
			
			@Override
			public void run() {
				// Native code receives only the request id and the response code.
				nativeNotifyErrorPurchase( getNativePtr(), requestId, code );
			}
		}

		@Override
		public void onPurchaseComplete(SkuDetails product, IabResult result,
				Purchase purchase) {
            // Unlike the other callbacks, this one is not reposted to uiHandler. It dispatches an
            // activity event on the calling thread, with the values under the keys "product",
            // "result" and "purchase".
            activity.dispatchEvent(NJBilling.EVENT_PURCHASE_COMPLETE, activity.new EventValue().set("product", product).set("result", result).set("purchase", purchase) );
		}
    	
    };
	


    private native int nativeConstructor();
    private native void nativeReset( int nativePtr );
    private native void nativeInstallTo( int nativePtr, int a_ctx );
    private native void nativeInitJs( int nativePtr, int a_ctx );
	private native void nativeNotifyResponseProductDetails( int nativePtr, int requestId, String[] input );
	private native void nativeNotifyErrorPurchase( int nativePtr, int requestId, int code );
	private native void nativeNotifyCompletePurchase( int nativePtr, int requestId, String purchaseId );
    
}
