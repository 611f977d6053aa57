/*
 * A File module backed by a native peer. The constructor initializes FileManager, creates the
 * native object and stores its pointer, then copies bundled assets under nativejs/dynamic into the
 * app's files directory. Install, JS setup and reset forward to native code with that pointer.
 * Unzip requests run the native unzip on the module handler, then report success or failure back
 * to native code on the main thread with the same request id.
 */
package com.talritia.nativejs.module.file;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;

import com.talritia.filesystem.android.FileManager;
import com.talritia.nativejs.NativeJS;
import com.talritia.nativejs.module.NJModule;
import com.talritia.util.DebugUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class NJFile extends NJModule {

	public static final String NAME = "File";

	private File fileDir;

    private Handler uiHandler;

	public NJFile(Context ctx) {

		FileManager.initialize(ctx);

		// Every native method below takes this pointer as its first argument.
		setNativePtr(nativeConstructor());
		initialize(ctx);

        uiHandler = new Handler(Looper.getMainLooper());
	}

    @Override
	public String getName() {
		return NAME;
	}

    @Override
	public void installTo(NativeJS.JSContext jsContext) {
		nativeInstallTo(getNativePtr(), jsContext.getNativePtr());
	}

    @Override
	public void initJs(NativeJS.JSContext jsContext) {
		nativeInitJs(getNativePtr(), jsContext.getNativePtr());
	}

    @Override
	public void reset() {
		nativeReset(getNativePtr());
	}

	private void initialize(Context ctx) {

		fileDir = new File(ctx.getFilesDir().getPath() + "/" + "nativejs/dynamic");
		if (!fileDir.exists()) {
			if (!fileDir.mkdirs()) {
				DebugUtil.error("NJFile.initialize error:001");
			}
		}
		// A file whose copy fails is removed, so a later launch copies it again, and the rest are
		// still copied.
		try {

			AssetManager assetManager = ctx.getAssets();
			ArrayList<String> list = new ArrayList<String>();

			// listupAssets puts every directory ahead of every file, so the loop below creates
			// directories before writing the files inside them.
			listupAssets("nativejs/dynamic", assetManager, list);

			int len = list.size();
			for (int i = 0; i < len; i++) {
				File file = new File(ctx.getFilesDir().getPath() + "/"
						+ list.get(i));
				// An existing file is never overwritten, so a changed asset does not replace an
				// earlier copy.
				if (!file.exists()) {
					if (assetPathIsDirectory(assetManager, list.get(i))) {
						if (!file.mkdirs()) {
							DebugUtil.error("NJFile.initialize error:002");
						}
					} else {
						// try-with-resources closes the buffered stream, then the file stream,
						// then the asset stream, even when a read or write throws.
						try (InputStream is = assetManager.open(list.get(i));
								OutputStream output = new FileOutputStream(file);
								BufferedOutputStream bufferedOutput = new BufferedOutputStream(
										output)) {
							byte buff[] = new byte[4096];

							int bufferedLength;
							while ((bufferedLength = is.read(buff, 0, buff.length)) != -1) {
								bufferedOutput.write(buff, 0, bufferedLength);
							}

							bufferedOutput.flush();
						} catch (Exception e) {
							DebugUtil.error(e.getMessage());
							file.delete();
						}
					}
				}
			}
		} catch (Exception e) {
			DebugUtil.error(e.getMessage());
		}
	}

	/**
	 * listup assets file name.
	 *
	 * @param path
	 *            assets root path
	 * @param assetManager
	 *            AssetManager
	 */
	private void listupAssets(String path, AssetManager assetManager,
			ArrayList<String> list) {

        try {
            // An empty path means the asset root, whose children need no prefix.
            String dir = "";
            if (!path.equals("")) {
                dir = path + "/";
            }

            // A path with no children is appended as a file; a directory is inserted at index 0
            // before its children are visited. For example, if list returns b before g for 'a',
            // where 'a/b' holds 'a/b/f', the result is [a/b, a, a/b/f, a/g].
            String[] paths = assetManager.list(path);
            if (paths.length <= 0) {
                list.add(path);
            } else {
                list.add(0, path);
                for (int i = 0; i < paths.length; i++) {
                    String childPath = dir + paths[i];
                    listupAssets(childPath, assetManager, list);
                }
            }
        } catch(Exception e) {
            DebugUtil.error(e.getMessage());
        }

	}

	/**
	 * assets 配下のパスがDirectoryかFileか判定する。
	 *
	 * @param assetManager
	 *            AssetsManager
	 * @param path
	 *            判定するPath
	 * @return DirectoryはTrue、Falseを返却する。
	 */
	private static boolean assetPathIsDirectory(AssetManager assetManager,
			String path) {

        boolean result = false;
        try {
            // Having children means a directory. With none, opening the path decides: a
            // FileNotFoundException counts as a directory, while any other failure leaves the
            // result false.
            if (assetManager.list(path).length > 0) {
                result = true;
            } else {
                assetManager.open(path).close();
            }
        } catch (FileNotFoundException e) {
            result = true;
        } catch(Exception e) {
            DebugUtil.error(e.getMessage());
        }
        return result;
	}

    public void requestUnzipAsync_native(int requestId){
        // Only queues the work; the native side learns the outcome later through one of the two
        // notify calls.
        getModuleHandler().post(new UnzipAsync(requestId));
    }



    class UnzipAsync implements Runnable {
        private int requestId;
        public UnzipAsync(int requestId){
            this.requestId = requestId;
        }

        @Override public void run() {
            // Runs on the module handler's thread. The outcome is posted to the main looper, so
            // the notify call happens on the UI thread with the same requestId.
            boolean result = nativeUnzipFromNative(getNativePtr(), requestId);
            if(result){
                uiHandler.post(new Runnable(){
                    @Override public void run() {
                        nativeNotifyUnzipAsyncSucceed(getNativePtr(), requestId);
                    }
                });
            } else {

                uiHandler.post(new Runnable(){
                    @Override public void run() {
                        nativeNotifyUnzipAsyncFailed(getNativePtr(), requestId);
                    }
                });

            }
        }
    }


	private native void nativeInstallTo(int nativePtr, int jsContextPtr);

	private native void nativeInitJs(int nativePtr, int jsContextPtr);

	private native void nativeReset(int nativePtr);

    private native void nativeNotifyUnzipAsyncSucceed(int nativePtr, int requestId);
    private native void nativeNotifyUnzipAsyncFailed(int nativePtr, int requestId);
    private native boolean nativeUnzipFromNative(int nativePtr, int requestId);

	private native int nativeConstructor();
}
