/*
 * Declares an empty public class with no fields or methods.
 */
package com.talritia.nativejs.module.media_assets.android;

public class MediaAssetsManager {

}
