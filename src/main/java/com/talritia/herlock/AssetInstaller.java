/*
 * Extracts the bundled assets.zip into the njs folder under the cache directory on a background
 * thread, copying only entries that need it. isNeedInstalledAssets scans the zip first and fills
 * mZippedFiles with entries whose size differs from the extracted file. It lists every entry when
 * the app package file is newer than the time saved in shared preferences. copyFiles then reopens
 * the zip and writes only the listed names. The saved time is updated after a complete scan and
 * reset to 0 on failures, so the next run forces a full reinstall. onPostExecute always sends
 * SHOW_TEXT to the handler, whether or not anything was installed.
 */
package com.talritia.herlock;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AssetInstaller extends AsyncTask<Void, Integer, Void> {

    public static final String ASSET_ZIP_DATA = "assets.zip";
    public static final String NJS_DIR = "njs";
    public static final int SHOW_TEXT = 0;

    private static final String PREF_KEY = "preferenceAsset";
    /**
     * The key string is used as stored; renaming it makes getLong return the default 0, forcing a
     * full reinstall.
     */
    private static final String KEY_LAST_MODIFIED = "modefied";

    private Context mContext;
    private Handler mHandler;

    /**
     * Filled by isNeedInstalledAssets and read by copyFiles, so the scan must run before
     * installation.
     */
    private ArrayList<String> mZippedFiles;

    public AssetInstaller(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
    }

    private long getLastModified() {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);

        // Default 0 on first run means any real package time is larger, so every entry is listed.
        return pref.getLong(KEY_LAST_MODIFIED, 0);
    }

    private void setLastModified(long lastModified) {
        SharedPreferences pref = mContext.getSharedPreferences(PREF_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(KEY_LAST_MODIFIED, lastModified);
        editor.commit();
    }

	@Override
	protected Void doInBackground(Void... params) {
		try {
			File filesDir = new File(mContext.getCacheDir(), NJS_DIR);
			// An IOException from opening or reading the zip is caught below and skips
			// installation, but onPostExecute still runs.
			boolean execInstall = isNeedInstalledAssets(filesDir);
			if (execInstall == false) {
				Log.d("file", "===============");
			} else if (execInstall) {
				installAssets(filesDir);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	@Override
	protected void onProgressUpdate(Integer... values) {
	}

	@Override
	protected void onPostExecute(Void result) {
		mHandler.sendEmptyMessage(SHOW_TEXT);
	}

	private ZipInputStream getAssetZipInputStream() throws IOException {
		InputStream is = mContext.getResources().getAssets()
				.open(ASSET_ZIP_DATA);

		assert (is != null);

		return new ZipInputStream(is);
	}

	private boolean isNeedInstalledAssets(File filesDir) throws IOException {
		assert (filesDir != null);

		mZippedFiles = new ArrayList<String>();

		ZipInputStream zis = null;
		try {
            // assets.zip is inside the app's package file, which an update replaces, so the
            // package file's time stands for the bundle's.
            File zipFile = new File(mContext.getApplicationInfo().sourceDir);
            long lastModified = zipFile.lastModified();
            boolean isForceUpdate = false;
            // Example: saved time 0 and package time 1700 give isForceUpdate true, so size matches
            // are ignored and all files are listed.
            if(zipFile.exists() && lastModified > this.getLastModified()) {
                isForceUpdate = true;
            }

            Log.d("assets", "getAssetZipInputStream");
			zis = getAssetZipInputStream();
			ZipEntry zipEntry;
			while ((zipEntry = zis.getNextEntry()) != null) {
				Log.d("assets", "loop");
				// ディレクトリは処理しない
				if (zipEntry.isDirectory()) {
					zis.closeEntry();
					continue;
				}

				// zip上のファイルパスから先頭のディレクトリ名を取り除く
				String zipFileName = zipEntry.getName().replaceFirst(
						"^[\\w\\.\\-_]+/", "");

				File targetFile = new File(filesDir, zipFileName);
				// length() is 0 for a missing file; getSize() is -1 when the zip entry's size is
				// unknown, which never matches, so such entries are always listed.
				long targetFileSize = targetFile.length();

				// ファイル存在チェック＆ファイルサイズチェック
				if (!isForceUpdate && zipEntry.getSize() == targetFileSize) {
					zis.closeEntry();
					continue;
				}

				// zipファイルのリストを保持（インストール時は、差分のあったzipファイルのみをターゲットにするように）
                this.mZippedFiles.add(zipFileName);

                zis.closeEntry();
            }
            // Reached only when the whole scan finished without an exception.
            this.setLastModified(lastModified);
        } catch (Exception e) {
            Log.d("assets", e.getMessage());
            this.setLastModified(0); // lastModifiedをクリアしておくことで次回起動時にもう一回チェックするようにする
        } finally {
			if (zis != null) {
				zis.close();
			}
		}
		// After an exception the partly filled list is still returned, so entries found before the
		// failure are installed.
		return !mZippedFiles.isEmpty();
	}

	private void installAssets(File filesDir) throws IOException {
		assert (filesDir != null);
		assert (mZippedFiles != null);
		assert (!mZippedFiles.isEmpty());
		copyFiles(filesDir);
	}

	private void copyFiles(File filesDir) throws IOException {

		assert (filesDir != null);
		assert (mZippedFiles != null);
		assert (!mZippedFiles.isEmpty());

		// Called with no values; onProgressUpdate is empty, so progress reports have no visible
		// effect.
		publishProgress();

		ZipInputStream zis = null;

		try {
			zis = getAssetZipInputStream();

			ZipEntry zipEntry;
			while ((zipEntry = zis.getNextEntry()) != null) {
				// ディレクトリは処理しない
				if (zipEntry.isDirectory()) {
					zis.closeEntry();
					continue;
				}

				// zip上のファイルパスから先頭のディレクトリ名を取り除く
				String zipFileName = zipEntry.getName().replaceFirst(
						"^[\\w\\.\\-_]+/", "");

				// installすべきファイルがmZippedFilesに含まれるかどうかチェック
				if (!mZippedFiles.contains(zipFileName)) {
					Log.d("file", "exists!");
					zis.closeEntry();
					continue;
				}

				// zip展開
				File targetFile = new File(filesDir, zipFileName);

				// ディレクトリが無ければ作成
				if (!targetFile.getParentFile().exists()) {
					// Creates any missing intermediate folders for nested paths such as
					// "js/lib/a.js".
					targetFile.getParentFile().mkdirs();
				}

				// ファイルがすでにあれば削除
				if (targetFile.exists()) {
					targetFile.delete();
				}

				// ファイル展開
				OutputStream os = null;
				try {
					os = new BufferedOutputStream(new FileOutputStream(
							targetFile));
					// Progress reports the buffer capacity of 256, not the bytes read in that
					// pass.
					byte buf[] = new byte[256];
					int len;
					while ((len = zis.read(buf, 0, buf.length)) != -1) {
						os.write(buf, 0, len);
						publishProgress(buf.length);
					}
					os.flush();
				} catch (Exception e) {
                    // A failing entry is caught here, leaving a partial file, and the loop moves
                    // on to the next entry.
                    this.setLastModified(0); // lastModifiedをクリアしておくことで次回起動時にもう一回チェックするようにする
				} finally {
					if (os != null) {
						os.close();
					}
				}

				zis.closeEntry();
			}
		} catch (Exception e) {
            this.setLastModified(0); // lastModifiedをクリアしておくことで次回起動時にもう一回チェックするようにする
		} finally {
			if (zis != null) {
				zis.close();
			}
		}

	}
}
