/*
 * Robolectric tests that drive AudioCacheService end to end. Commands go in as intents, and the
 * test itself runs the worker services the service starts: FileDownloader, AudioCacheLoader,
 * AudioCacheSaver and AudioCacheUpdater. A local HTTP server supplies the downloads. One receiver
 * collects the AudioCache broadcasts, which await then matches by action, and next matches
 * started-service intents by class, skipping those already consumed. waitUntil polls against a
 * ten-second limit while idling the main looper, which is what delivers local broadcasts here.
 */
package me.drarevia.duaandazkar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Each job is started as a client starts it; the test plays the host, running each started
 * service with Robolectric and delivering broadcasts by idling the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Prefix of every action the receiver listens for; await is given only the suffix.
	 */
	static final String BROADCAST = "me.drarevia.duaandazkar.AudioCache.broadcast.";
	/**
	 * Prefix of the extra keys the tests put and read.
	 */
	static final String EXTRA = "me.drarevia.duaandazkar.extra.";

	Application app;
	AudioCacheService service;
	ServiceController<AudioCacheService> controller;
	/**
	 * Broadcasts that have been delivered but not yet claimed by await.
	 */
	final List<Intent> received = new ArrayList<>();
	/**
	 * Started-service intents already handed out by untaken, so each one is run once.
	 */
	final List<Intent> taken = new ArrayList<>();
	HttpServer server;
	/**
	 * Held shut so /slow responses stall partway through their body; counting down lets them
	 * finish.
	 */
	final CountDownLatch release = new CountDownLatch(1);
	final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	/**
	 * Registers the receiver before starting the service, so broadcasts sent at startup are
	 * collected, then starts and binds the service as a client would.
	 */
	@Before
	public void start() {
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for(String action : new String[] { "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED", "CANCELLED" })
			filter.addAction(BROADCAST + action);
		// Sent broadcasts carry CATEGORY_DEFAULT, and an intent filter matches only if it lists
		// every category the intent has.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
		app.startService(command("START"));
		// The START intent just recorded by startService becomes the intent passed to the new
		// service.
		controller = Robolectric.buildService(AudioCacheService.class, next(AudioCacheService.class)).create();
		controller.startCommand(0, 1);
		// onBind returns a LocalBinder, from which the test takes the live service object so it
		// can call it directly.
		service = ((LocalBinder<AudioCacheService>) controller.get().onBind(new Intent(app, AudioCacheService.class))).getService();
	}

	/** LocalBroadcastManager outlives a test, so each test's receivers are taken off it. */
	@After
	public void stop() {
		controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// Frees any /slow handler that is still blocked so the server can stop.
		release.countDown();
		if(server != null)
			server.stop(0);
	}

	/**
	 * Builds an explicit intent whose action is the service's action prefix plus the given name.
	 */
	Intent command(String action) {
		return new Intent("me.drarevia.duaandazkar.AudioCache.action." + action).setClass(app, AudioCacheService.class);
	}

	/** The client's startService, then the host hands the intent to the running service. */
	void send(Intent intent) {
		app.startService(intent);
		// The intent is taken back out of the started-services record, so later calls to next
		// cannot hand it out again.
		service.onStartCommand(next(AudioCacheService.class), 0, 2);
	}

	void waitUntil(BooleanSupplier condition) {
		// Each pass idles the main looper to deliver pending broadcasts, then sleeps 10 ms so
		// worker threads can move on.
		for(long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try { Thread.sleep(10); } catch(InterruptedException e) { }
		}
	}

	/** The oldest intent started for cls and not yet taken, or null. */
	Intent untaken(Class<?> cls) {
		// getAllStartedServices keeps every intent started so far, so the taken list is what stops
		// one intent from being returned twice.
		for(Intent intent : shadowOf(app).getAllStartedServices())
			if(intent.getComponent().getClassName().equals(cls.getName()) && !taken.contains(intent)) {
				taken.add(intent);
				return intent;
			}
		return null;
	}

	Intent next(Class<?> cls) {
		final Intent[] found = new Intent[1];
		// Stores into a one-element array because a lambda cannot assign to a local variable.
		waitUntil(() -> (found[0] = untaken(cls)) != null);
		return found[0];
	}

	<T extends Service> ServiceController<T> run(Class<T> cls) {
		// An IntentService's onStartCommand only queues the intent, and onHandleIntent runs later
		// on the service's own worker thread, so results must be awaited.
		return Robolectric.buildService(cls, next(cls)).create().startCommand(0, 1);
	}

	Intent await(String action) {
		final Intent[] found = new Intent[1];
		waitUntil(() -> {
			for(Intent intent : received)
				if(intent.getAction().equals(BROADCAST + action)) {
					found[0] = intent;
					// Removing the match lets a second await for the same action find the next
					// broadcast, as the error test relies on.
					received.remove(intent);
					return true;
				}
			return false;
		});
		return found[0];
	}

	/** Lets background work and broadcasts settle, then returns what arrived. */
	List<Intent> settle() throws InterruptedException {
		// Thirty rounds of idling plus a 10 ms sleep, about 300 ms, for tests that check that
		// something did not arrive.
		for(int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return received;
	}

	/** Serves body at path on 127.0.0.1; a path starting with /slow never ends its body. */
	String serve(String path, String contentType, int code, byte[] body) throws Exception {
		if(server == null) {
			// Port 0 lets the system pick a free port, which is read back for the returned URL.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.start();
		}
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().add("Content-Type", contentType);
			// /slow declares 100000 bytes but sends far fewer, so the client waits until release
			// opens; -1 declares no body, as for the empty 404.
			exchange.sendResponseHeaders(code, path.startsWith("/slow") ? 100000 : (body.length > 0) ? body.length : -1);
			try(OutputStream out = exchange.getResponseBody()) {
				out.write(body);
				out.flush();
				if(path.startsWith("/slow"))
					release.await();
			} catch(InterruptedException e) { }
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	Intent download(String url) {
		return command("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url);
	}

	@Test
	public void startCreatesChannelAndBinds() {
		NotificationManager notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertNotNull(notificationManager.getNotificationChannel("audio_cache"));
		assertEquals(controller.get(), service);
	}

	/**
	 * The listener hears only the two status changes, in order; the flag and progress setters add
	 * nothing to it.
	 */
	@Test
	public void itemsThroughBoundService() {
		final List<String> heard = new ArrayList<>();
		service.setStatusListener((key, status) -> heard.add(key + " " + status));
		service.setItemStatus("http://a/1.mp3", CacheItem.Status.QUEUED);
		service.setItemFlag("http://a/1.mp3", true);
		service.setProgress2("http://a/1.mp3", 40);
		service.setItemStatus("http://a/2.mp3", CacheItem.Status.ERROR);
		assertEquals(40, service.getItem("http://a/1.mp3").progress);
		assertEquals(CacheItem.Status.ERROR, service.getItem("http://a/2.mp3").status);
		assertTrue(service.hasItem("http://a/2.mp3") && !service.hasItem("http://a/3.mp3"));
		assertTrue(service.isCached("http://a/1.mp3") && !service.isCached("http://a/2.mp3"));
		// A key that was never set reads back as the empty path.
		assertEquals("", service.getFilePath("http://a/3.mp3"));
		Intent first = await("STATUS_CHANGE");
		assertEquals("QUEUED", first.getStringExtra(EXTRA + "STATUS"));
		assertEquals("http://a/1.mp3", first.getStringExtra(EXTRA + "FILE"));
		assertEquals("ERROR", await("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
		assertEquals(List.of("http://a/1.mp3 QUEUED", "http://a/2.mp3 ERROR"), heard);
	}

	@Test
	public void deleteRemovesCachedFileOnly() throws Exception {
		service.switchToFile("delete.json", false);
		File file = File.createTempFile("cached", ".mp3");
		service.cacheMap.setPath("http://a/1.mp3", file.getPath());
		service.setItemFlag("http://a/1.mp3", true);
		send(command("DELETE").putExtra(EXTRA + "FROM_URI", "http://a/2.mp3"));
		send(command("DELETE").putExtra(EXTRA + "FROM_URI", ""));
		send(command("DELETE").putExtra(EXTRA + "FROM_URI", "http://a/1.mp3"));
		Intent deleted = await("DELETED");
		assertEquals("http://a/1.mp3", deleted.getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(file.getPath(), deleted.getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(file.exists());
		assertFalse(service.isCached("http://a/1.mp3"));
		assertFalse(service.hasItem("http://a/2.mp3"));
		for(Intent intent : settle())
			assertFalse(intent.getAction(), intent.getAction().endsWith("DELETED") || intent.getAction().endsWith("ERROR"));
	}

	@Test
	public void downloadTwoUrls() throws Exception {
		service.switchToFile("download.json", false);
		String first = serve("/first.mp3", "audio/mpeg", 200, "first audio".getBytes());
		String second = serve("/second.mp3", "audio/mpeg", 200, "second audio".getBytes());
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		send(download(first).putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
		send(download(second));
		// Only the first queued download runs now; the second downloader intent waits in the
		// record until run is called again.
		run(FileDownloader.class);
		assertEquals(first, await("DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
		Intent downloaded = await("DOWNLOADED");
		String path = downloaded.getStringExtra(EXTRA + "TO_PATH");
		assertEquals(path, service.getFilePath(first));
		assertArrayEquals("first audio".getBytes(), Files.readAllBytes(new File(path).toPath()));
		// Autoplay fires the PendingIntent, whose broadcast Robolectric records rather than
		// delivers.
		assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
		Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
		assertEquals(new File(path).getName(), progress.extras.getString(Notification.EXTRA_TEXT));
		// 11 is the byte length of "first audio", so the notification's progress counts bytes.
		assertEquals(11, progress.extras.getInt(Notification.EXTRA_PROGRESS));
		// The service stays in the foreground while the second download is still pending, and
		// stops only once both have finished.
		assertFalse(shadowOf(service).isForegroundStopped());
		run(FileDownloader.class);
		String secondPath = await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
		assertArrayEquals("second audio".getBytes(), Files.readAllBytes(new File(secondPath).toPath()));
		assertTrue(service.isCached(first) && service.isCached(second));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(second).status);
		assertTrue(shadowOf(service).isForegroundStopped());
		// The last download to end saves the changed map.
		assertEquals("download.json", next(AudioCacheSaver.class).getStringExtra(EXTRA + "FILENAME"));
	}

	@Test
	public void downloadOfCachedFileAnswersAlreadyInCache() throws Exception {
		service.switchToFile("cached.json", false);
		File file = File.createTempFile("cached", ".mp3");
		service.cacheMap.setPath("http://a/1.mp3", file.getPath());
		service.setItemFlag("http://a/1.mp3", true);
		send(download("http://a/1.mp3"));
		assertEquals(file.getPath(), await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		// No downloader was started, and no foreground notification was ever shown.
		assertNull(untaken(FileDownloader.class));
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void refusedAndFailedDownloadsEndInError() throws Exception {
		service.switchToFile("errors.json", false);
		String page = serve("/page.html", "text/html; charset=utf-8", 200, "<html></html>".getBytes());
		String missing = serve("/missing.mp3", "text/plain", 404, new byte[0]);
		send(download(page));
		send(download(missing));
		run(FileDownloader.class);
		// The FILE extra of the ERROR broadcast carries the failure text: the refused content type
		// for the page, and the status code for the 404.
		assertTrue(await("ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
		run(FileDownloader.class);
		assertTrue(await("ERROR").getStringExtra(EXTRA + "FILE").contains("404"));
		for(String url : new String[] { page, missing }) {
			assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
			assertFalse(new File(service.getFilePath(url)).exists());
		}
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void downloadForAnotherFileIsRecordedByUpdater() throws Exception {
		service.switchToFile("before.json", false);
		String url = serve("/later.mp3", "audio/mpeg", 200, "later audio".getBytes());
		send(download(url));
		// Switching away after the download is queued makes its result belong to a file that is no
		// longer current.
		service.switchToFile("after.json", false);
		run(FileDownloader.class);
		// The updater records the download in before.json, which the test then reads straight from
		// storage.
		ServiceController<AudioCacheUpdater> updater = run(AudioCacheUpdater.class);
		String path = await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
		assertTrue(shadowOf(updater.get()).isForegroundStopped());
		AudioCacheMap recorded = AudioCacheMap.read(app, "before.json");
		assertTrue(recorded.isCached(url));
		assertEquals(path, recorded.getFilePath(url));
		assertFalse(service.hasItem(url));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void stoppedDownloadIsCancelled() throws Exception {
		service.switchToFile("cancel.json", false);
		String url = serve("/slow.mp3", "audio/mpeg", 200, "partial".getBytes());
		send(download(url));
		ServiceController<FileDownloader> downloader = run(FileDownloader.class);
		File file = new File(await("DOWNLOADING").getStringExtra(EXTRA + "TO_PATH"));
		// Waiting for the first bytes on disk makes the stop land partway through the copy.
		waitUntil(() -> file.length() > 0);
		downloader.destroy();
		// Destroying the downloader sets its cancel flag; opening the latch lets the blocked read
		// return so the worker can see the flag.
		release.countDown();
		waitUntil(() -> service.getItem(url).status == CacheItem.Status.CANCELLED);
		assertFalse(file.exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void saveWritesMapOnlyWhenAskedOrChanged() throws Exception {
		service.switchToFile("saved.json", false);
		service.cacheMap.setPath("http://a/1.mp3", "/audio/1.mp3");
		service.setItemFlag("http://a/1.mp3", true);
		service.setItemStatus("http://a/2.mp3", CacheItem.Status.READY);
		send(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved.json"));
		ServiceController<AudioCacheSaver> saver = run(AudioCacheSaver.class);
		assertEquals("saved.json", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(shadowOf(saver.get()).isForegroundStopped());
		AudioCacheMap saved = AudioCacheMap.read(app, "saved.json");
		assertEquals("/audio/1.mp3", saved.getFilePath("http://a/1.mp3"));
		assertTrue(saved.isCached("http://a/1.mp3") && saved.contains("http://a/2.mp3"));
		send(command("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		// Nothing has changed since the last save, so ONLY_IF_CHANGED starts no saver.
		assertNull(untaken(AudioCacheSaver.class));
		// A change, then the service is destroyed: it saves by itself.
		Thread.sleep(2);
		service.setItemStatus("http://a/3.mp3", CacheItem.Status.READY);
		controller.destroy();
		assertEquals("saved.json", next(AudioCacheSaver.class).getStringExtra(EXTRA + "FILENAME"));
	}

	@Test
	public void loadRestoresItemsAndReportsMissingFile() throws Exception {
		AudioCacheMap map = new AudioCacheMap(null);
		map.setPath("http://a/1.mp3", "/audio/1.mp3");
		map.setFlag("http://a/1.mp3", true);
		map.setPath("http://a/2.mp3", "/audio/2.mp3");
		map.setFlag("http://a/2.mp3", true);
		map.write(app, "load.json");
		service.switchToFile("load.json", false);
		run(AudioCacheLoader.class);
		assertEquals("load.json", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isCached("http://a/1.mp3") && service.isCached("http://a/2.mp3"));
		assertEquals("/audio/2.mp3", service.getFilePath("http://a/2.mp3"));
		send(command("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "missing.json"));
		run(AudioCacheLoader.class);
		// A missing file ends in ERROR with an empty FILE extra.
		assertEquals("", await("ERROR").getStringExtra(EXTRA + "FILE"));
	}

	@Test
	public void loadAskedDuringSaveStartsAfterSaved() throws Exception {
		service.switchToFile("busy.json", false);
		send(command("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "busy.json"));
		send(command("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "queued.json"));
		// The first loader is the one switchToFile started for busy.json; the load of queued.json
		// is held back while the save runs.
		assertEquals("busy.json", next(AudioCacheLoader.class).getStringExtra(EXTRA + "FILENAME"));
		assertNull(untaken(AudioCacheLoader.class));
		run(AudioCacheSaver.class);
		await("SAVED");
		assertEquals("queued.json", next(AudioCacheLoader.class).getStringExtra(EXTRA + "FILENAME"));
	}

	@Test
	public void mergeAndDeleteFoldsOldFileIn() throws Exception {
		AudioCacheMap old = new AudioCacheMap(null);
		old.setPath("http://a/old.mp3", "/audio/old.mp3");
		old.setFlag("http://a/old.mp3", true);
		old.write(app, "old.json");
		service.switchToFile("current.json", false);
		service.setItemFlag("http://a/new.mp3", true);
		// Claims the loader that switchToFile started, so the run call below picks up the merge
		// request instead.
		next(AudioCacheLoader.class);
		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MERGE_AND_DELETE", true));
		run(AudioCacheLoader.class);
		assertEquals("old.json", await("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertTrue(service.isCached("http://a/old.mp3"));
		assertTrue(service.isCached("http://a/new.mp3"));
		waitUntil(() -> !app.getFileStreamPath("old.json").exists());
		assertTrue(AudioCacheService.wasNotFound(app, "old.json"));
		send(command("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		run(AudioCacheSaver.class);
		await("SAVED");
		AudioCacheMap saved = AudioCacheMap.read(app, "current.json");
		assertTrue(saved.isCached("http://a/old.mp3") && saved.isCached("http://a/new.mp3"));
		// A file merged before is not read again.
		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MERGE_AND_DELETE", true));
		// Rewriting old.json after the request is queued means the file exists when the loader
		// runs, so only the earlier merge can make it skip.
		old.write(app, "old.json");
		run(AudioCacheLoader.class);
		settle();
		// The skipped merge leaves the file in place rather than deleting it.
		assertTrue(app.getFileStreamPath("old.json").exists());
	}
}
