/*
 * Represents media picked through a content Uri, backed by an Asset built from that Uri. When
 * persistent access is requested, the constructor tries to take a persistable read grant, and
 * cleanup releases it. Failures in both are only logged. Requests for a file path or raw bytes are
 * handed to the asset's copy or load, with callback wrappers that receive both this instance and
 * the caller's callback.
 */
package com.priterex.essentialkit.mediaservices;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.priterex.essentialkit.utilities.Logger;
import com.priterex.essentialkit.utilities.common.Asset;

public class AssetMediaContent extends MediaContentBase {

    private final Context context;
    final Asset asset;
    private final boolean needsPersistentAccess;

    public AssetMediaContent(Context context, Uri url, boolean needsPersistentAccess) {
        super();
        this.context = context;
        this.asset = new Asset.Builder(context).withUri(url).build();
        this.needsPersistentAccess = needsPersistentAccess;
        if(needsPersistentAccess) {
            try
            {
                // This throws when the Uri was not granted with a persistable flag. The exception
                // is caught and logged, so construction still succeeds without the grant.
                context.getContentResolver().takePersistableUriPermission(url, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            catch (Exception ex) {
                Logger.error("Persistable permission not supported for : " + url + " Message : " + ex.getMessage());
            }
        }
    }

    final void cleanup() {
        if(needsPersistentAccess) {
            try
            {
                // The release uses the Uri parsed back from the asset's stored string, so it
                // targets the taken grant only if that string round-trips to the same Uri.
                context.getContentResolver().releasePersistableUriPermission(Uri.parse(asset.getUri()), Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            catch (Exception ex) {
                Logger.error("Persistable permission not supported for : " + asset.getUri() + " Message : " + ex.getMessage());
            }
        }
    }

    @Override
    public void AsFilePath(String fileName, String filePath, IMediaServices.IMediaContentPathCallback callback) {
        // The copy runs through the asset. The wrapper is given this instance alongside the
        // caller's callback.
        asset.copy(fileName, filePath, new AssetFilePathCallback(this, callback));
    }

    @Override
    public void AsRawMediaData(IMediaServices.IMediaContentRawDataCallback callback) {
        asset.load(new AssetRawDataCallback(this, callback));
    }
}
