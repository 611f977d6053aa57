package com.talritia.herlock.template;

import android.app.Activity;
import android.os.Bundle;

import com.talritia.herlock.AssetInstaller;
import com.talritia.herlock.AssetInstallerHandler;

/**
 * Shown while the game bundle is unpacked; AssetInstallerHandler opens MainActivity when it is done.
 */
public class SplashActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new AssetInstaller(this, new AssetInstallerHandler(this)).execute();
	}
}
