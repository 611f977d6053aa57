/*
 * Sample activity that shows the main layout, initializes HerlockBackend with itself and requests
 * the server date, logging "success" and the response JSON when the call succeeds. Its options
 * menu offers a close item that finishes the activity.
 */
package com.talritia.sample;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.talritia.mbaas.HerlockBackend;
import com.talritia.mbaas.HerlockLog;
import com.talritia.mbaas.api.ApiListener;
import com.talritia.mbaas.api.ApiRequest;

import org.apache.http.Header;
import org.json.JSONObject;

public class MainActivity extends Activity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main);

    // Must run before getInstance below, which uses the instance set up here.
    HerlockBackend.initialize(this);
    
/**
 *  server date
 */    
  	HerlockBackend.getInstance().serverDate(new ApiListener() {
     	@Override
     	public void onSuccess(ApiRequest request, int statusCode, Header[] headers, JSONObject response) {
        // Only the success path is handled here, so a failed request produces no log output.
        HerlockLog.log("success");    
     		HerlockLog.log(response.toString());
     	}
  });
    
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main, menu);
    // Returning true makes the inflated menu visible.
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      // The close item ends the activity; any other item goes to the default handling.
      case R.id.close:
        finish();
        return true;
        default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onDestroy() { 
    super.onDestroy();
  }
}
