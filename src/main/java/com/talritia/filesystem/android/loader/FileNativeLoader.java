/*
 * Passes file contents or a file path to native code on behalf of a native caller identified by an
 * integer handle. load posts work to the UI thread's handler. There the file is either read whole
 * into a native buffer and handed to native_loader_onCallback, or only its path is handed to
 * native_loader_onReadyToUseLocalFile. The handle value -1 marks the loader dead. Both load and
 * the posted callback check it, so an abort after posting but before the callback runs suppresses
 * the native call.
 */
package com.talritia.filesystem.android.loader;

import com.talritia.filesystem.android.FileManager;
import com.talritia.filesystem.android.IFileProxy;
import com.talritia.util.NativeBufferUtil;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class FileNativeLoader {

    /**
     * Sentinel -1 means dead, so a native handle of -1 passed to the constructor yields a loader
     * that never calls back.
     */
    private int nativePtr = -1;

    private String url;
    private boolean useLocalFilePathFlag;
    private IFileProxy fileRef;

    public FileNativeLoader(int ptr) {
        this.nativePtr = ptr;
    }

    public boolean isDead() {
        return (this.nativePtr == -1);
    }

    public void abort() {
        this.nativePtr = -1;
    }

    public void load(String url) {
        if(isDead() == true) {
            return;
        }

        // A null url keeps the previously stored one, so load(null) repeats the last request; with
        // no earlier url the proxy is created from null.
        if(url != null) {
            this.url = url;
        }

        FileManager.getInstance().getUIHandler().post(new Runnable() {
            @Override
            public void run() { onCallback_mainThread(); }
        });
    }

    public void useLocalFilePath(boolean flag) {
        this.useLocalFilePathFlag = flag;
    }

    private void onCallback_mainThread() {
        // Entered in Android UI main thread

        if(isDead() == true) {
            return;
        }

        IFileProxy fileRef = FileManager.getInstance().createFileProxy(url);

        // Read data normal path
        if(this.useLocalFilePathFlag == false) {
            // A missing path or a directory falls to the else branch, which reports failure to
            // native code as a null buffer.
            if(fileRef.exists() == true && fileRef.isFile() == true) {
                // Stored in the field because the anonymous callback reads it through
                // FileNativeLoader.this; the field is set back to null once call returns.
                this.fileRef = fileRef;
                NativeBufferUtil.call(fileRef.getByteLength(),
                        new NativeBufferUtil.Callback() {
                            @Override
                            public void callback(ByteBuffer nativeBuffer) {
                                FileNativeLoader.this.fileRef.readData(nativeBuffer);
                                // The same buffer is cleared right after native code returns, so
                                // native code must copy any data it keeps beyond this call.
                                FileNativeLoader.this.native_loader_onCallback(FileNativeLoader.this.nativePtr, nativeBuffer);
                                ((Buffer) nativeBuffer).clear();
                            }
                        }
                );
                this.fileRef = null;
            } else {
                native_loader_onCallback(this.nativePtr, null);
            }
        }

        // Read data use local file path
        if(this.useLocalFilePathFlag == true) {
            // This branch checks neither existence nor file type; native code gets the path as the
            // proxy reports it.
            native_loader_onReadyToUseLocalFile(this.nativePtr, fileRef.getPath());
        }
    }

    private native void native_loader_onCallback(int nativePtr, ByteBuffer nativeBuffer);
    private native void native_loader_onReadyToUseLocalFile(int nativePtr, String path);

}
