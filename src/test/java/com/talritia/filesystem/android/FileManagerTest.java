package com.talritia.filesystem.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.talritia.filesystem.android.loader.FileNativeLoader;
import com.talritia.herlock.template.MainActivity;
import com.talritia.nativejs.module.RunningApp;
import com.talritia.nativejs.module.file.NJFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import standin.NativeCalls;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
	static String read(IFileProxy file) {
		ByteBuffer buffer = ByteBuffer.allocate((int) file.getByteLength());
		assertTrue(file.readData(buffer));
		return new String(buffer.array());
	}

	@Test
	public void theEngineWorksOnFilesByUrl() throws Exception {
		RunningApp.start();
		FileManager files = FileManager.getInstance();
		IFileProxy file = files.createFileProxy_native("file://user/dir/a.txt");
		assertTrue(file instanceof FileProxy);
		assertFalse(file.exists());
		assertTrue(file.create());
		assertTrue(file.putData(ByteBuffer.wrap("hello".getBytes())));
		assertTrue(file.isFile() && !file.isDirectory() && file.lastModified() > 0);
		assertEquals(5, file.getByteLength());
		assertEquals("hello", read(file));
		IFileProxy dir = files.createFileProxy_native("file://user/dir/");
		assertTrue(dir.isDirectory());
		assertArrayEquals(new String[] { "a.txt" }, dir.list());

		assertTrue(file.copyTo("file://cache/b.txt"));
		assertEquals("hello", read(files.createFileProxy_native("file://cache/b.txt")));
		assertTrue(file.renameTo("file://user/dir/c.txt"));
		assertFalse(file.exists());
		assertEquals("hello", read(files.createFileProxy_native("file://user/dir/c.txt")));
		assertFalse(file.renameTo("file://asset/c.txt"));
		assertTrue(dir.delete());
		assertFalse(dir.exists());

		IFileProxy asset = files.createFileProxy_native("file://asset/hello.txt");
		assertTrue(asset instanceof AssetFileProxy);
		assertTrue(asset.exists() && asset.isFile());
		assertEquals("hello", read(asset));
		assertFalse(asset.putData(ByteBuffer.wrap("x".getBytes())) || asset.delete() || asset.create());
		IFileProxy assets = files.createFileProxy_native("file://asset");
		assertTrue(assets.isDirectory());
		assertTrue(java.util.Arrays.asList(assets.list()).contains("hello.txt"));
	}

	@Test
	public void urlsMapByHostToTheAssetAndStorageDirectories() throws Exception {
		RunningApp.start();
		FileManager files = FileManager.getInstance();
		String user = files.getFilesDir().getPath(), cache = files.getCacheDir().getPath();
		assertEquals("njs/img/a.png", files.urlToFilePath("file://asset/img/a.png"));
		assertEquals("njs/img/a.png", files.urlToFilePath("file://assets/img/a.png"));
		assertEquals(user + "/njs//a.png", files.createFileProxy("file://user/a.png").getPath());
		assertEquals(cache + "/njs//a.png", files.createFileProxy("file://cache/a.png").getPath());
		assertEquals(cache + "/njs/tmp//a.png", files.createFileProxy("file://tmp/a.png").getPath());
		assertNull(files.createFileProxy("file://other/a.png"));
		assertEquals("", files.createFileProxy("a.png").getPath());
	}

	@Test
	public void theLoaderHandsTheFileOrItsPathToTheEngine() throws Exception {
		RunningApp.start();
		FileManager files = FileManager.getInstance();
		IFileProxy file = files.createFileProxy("file://cache/load.txt");
		file.create();
		file.putData(ByteBuffer.wrap("loaded".getBytes()));
		int mark = NativeCalls.lines().size();

		files.createLoader_native(501).load("file://cache/load.txt");
		assertEquals("[native] FileNativeLoader.native_loader_onCallback(501, ByteBuffer[6]\"loaded\")",
				RunningApp.awaitLine(mark, "FileNativeLoader.native_loader_onCallback(501,", ""));
		files.createLoader_native(502).load("file://cache/none.txt");
		assertEquals("[native] FileNativeLoader.native_loader_onCallback(502, null)",
				RunningApp.awaitLine(mark, "FileNativeLoader.native_loader_onCallback(502,", ""));
		FileNativeLoader local = files.createLoader_native(503);
		local.useLocalFilePath(true);
		local.load("file://cache/load.txt");
		assertEquals("[native] FileNativeLoader.native_loader_onReadyToUseLocalFile(503, \"" + file.getPath() + "\")",
				RunningApp.awaitLine(mark, "FileNativeLoader.native_loader_onReadyToUseLocalFile(503,", ""));

		files.createLoader_native(504).load("file://cache/load.txt");
		files.releaseLoader_native(504);
		RunningApp.idle();
		assertFalse(String.join("\n", NativeCalls.lines()).contains("onCallback(504,"));
	}

	@Test
	public void unzipExtractsEntriesInsideTheDestinationOnly() throws Exception {
		MainActivity activity = RunningApp.start().activity;
		FileManager files = FileManager.getInstance();
		FileProxy zip = (FileProxy) files.createFileProxy("file://cache/game.zip");
		zip.create();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.getPath()));
		out.putNextEntry(new ZipEntry("game/"));
		out.putNextEntry(new ZipEntry("game/main.js"));
		out.write("main".getBytes());
		out.putNextEntry(new ZipEntry("../outside.js"));
		out.write("outside".getBytes());
		out.close();
		IFileProxy dest = files.createFileProxy("file://cache/out/");

		assertTrue(files.unzip_native(zip, dest));
		assertEquals("main", read(files.createFileProxy("file://cache/out/game/main.js")));
		assertFalse(files.createFileProxy("file://cache/outside.js").exists());
		assertFalse(files.unzip_native(zip, files.createFileProxy("file://asset/out/")));
		assertFalse(files.unzip_native(files.createFileProxy("file://cache/none.zip"), dest));

		// The engine unzips what it was asked for in nativeUnzipFromNative, on the module's thread,
		// and hears the result on the main thread.
		NJFile module = new NJFile(activity);
		int mark = NativeCalls.lines().size();
		module.requestUnzipAsync_native(7);
		assertTrue(RunningApp.awaitLine(mark, "NJFile.nativeNotifyUnzipAsync", "").endsWith(", 7)"));
	}

	@Test
	public void unzipOfATruncatedArchiveEndsAndFails() throws Exception {
		RunningApp.start();
		FileManager files = FileManager.getInstance();
		FileProxy zip = (FileProxy) files.createFileProxy("file://cache/cut.zip");
		zip.create();
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip.getPath()));
		out.putNextEntry(new ZipEntry("game/"));
		out.putNextEntry(new ZipEntry("game/main.js"));
		out.write("main".getBytes());
		out.close();
		// Cut just after the first entry's header, as an interrupted download leaves it.
		try (RandomAccessFile cut = new RandomAccessFile(zip.getPath(), "rw")) {
			cut.setLength(35);
		}
		boolean[] result = { true };
		Thread unzip = new Thread(() -> result[0] = files.unzip_native(zip, files.createFileProxy("file://cache/cut/")));
		unzip.setDaemon(true);
		unzip.start();
		unzip.join(10000);
		assertFalse(unzip.isAlive() || result[0]);
	}

	@Test
	public void theFileModuleCopiesTheBundledDynamicAssetsWithoutOverwriting() throws Exception {
		MainActivity activity = RunningApp.start().activity;
		File copy = new File(activity.getFilesDir(), "nativejs/dynamic/hello.txt");
		assertEquals("hello", new String(Files.readAllBytes(copy.toPath())));
		Files.write(copy.toPath(), "changed".getBytes());
		new NJFile(activity);
		assertEquals("changed", new String(Files.readAllBytes(copy.toPath())));
	}
}
