/*
 * Robolectric tests that drive MinyuActivity against a local HttpServer from WebAppServer, started
 * on app_url's port and reporting a chosen version. FinishedDownloads stands in for the system
 * download manager and reports every enqueued download as done. await polls a condition while
 * running the main looper, which background HTTP callbacks post to. The tests cover WebView setup
 * and link routing, the back key, the update check, the JavaScript bridge named mobile, and
 * uploading through FileListSelectorActivity and FileChooserActivity.
 */
package com.example.minyu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.file.fileselector.FileChooserActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import webapp.WebAppServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MinyuActivityTest.FinishedDownloads.class)
public class MinyuActivityTest {

	/** Plays the system's download manager for finished downloads: a download's file is where it was asked to go. */
	@Implements(DownloadManager.class)
	public static class FinishedDownloads extends ShadowDownloadManager {
		/**
		 * Builds one row for each queried id that is below the number of enqueued requests; ids
		 * count from 0 in enqueue order. A row gives the requested destination as both the local
		 * file name and the local URI, plus a type guessed from the name (text/plain for
		 * sample.txt). So id 7 with one request gives an empty cursor.
		 */
		@Implementation
		protected Cursor query(DownloadManager.Query query) {
			MatrixCursor cursor = new MatrixCursor(new String[] { DownloadManager.COLUMN_LOCAL_FILENAME,
					DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_MEDIA_TYPE });
			for (long id : ((ShadowQuery) Shadow.extract(query)).getIds()) {
				if (id < getRequestCount()) {
					Uri file = shadowOf(getRequest(id)).getDestination();
					cursor.addRow(new Object[] { file.getPath(), file, URLConnection.guessContentTypeFromName(file.getPath()) });
				}
			}
			return cursor;
		}
	}

	@Rule
	public TemporaryFolder serverFiles = new TemporaryFolder();
	/**
	 * Set by serve and stopped after every test by stopServer; tests that restart it replace this
	 * field.
	 */
	HttpServer server;
	Context app = RuntimeEnvironment.getApplication();
	/**
	 * Tests compare URLs built from this base with URLs that came from the server on app_url's
	 * port, so that port must be 18080.
	 */
	String files = "http://localhost:18080/files/";

	@After
	public void stopServer() {
		server.stop(0);
	}

	void serve(String version) throws Exception {
		// Serves the app at the given version and stores uploads in this test's temporary folder,
		// which is deleted afterwards.
		server = WebAppServer.start(Uri.parse(app.getString(R.string.app_url)).getPort(), version, serverFiles.getRoot());
	}

	/**
	 * Calls check once, then up to 100 more times runs queued main-looper tasks and sleeps 50 ms
	 * while the value is null or false. It waits at most about 5 s and returns the last value even
	 * if that is still null or false.
	 */
	static <T> T await(Callable<T> check) throws Exception {
		T value = check.call();
		for (int i = 0; i < 100 && (value == null || Boolean.FALSE.equals(value)); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			value = check.call();
		}
		return value;
	}

	MinyuActivity minyu;
	WebView web;
	MinyuActivity.WebAppInterface mobile;

	@Before
	public void start() throws Exception {
		serve("1.0");
		// setup runs create, start and resume, so the page load and the start-up version check
		// have begun before any test runs.
		minyu = Robolectric.buildActivity(MinyuActivity.class).setup().get();
		web = minyu.findViewById(R.id.Toweb);
		// The object the activity exposed to JavaScript as mobile; tests call it directly, the way
		// the page's buttons do.
		mobile = (MinyuActivity.WebAppInterface) shadowOf(web).getJavascriptInterface("mobile");
	}

	ShadowDownloadManager downloads() {
		// Its shadow records every enqueued request in order, so getRequest(0) is the first
		// download of the test.
		return shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
	}

	@Test
	public void webViewLoadsAppAndKeepsItsOwnLinks() {
		assertEquals(app.getString(R.string.app_url), shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
		assertEquals("utf-8", web.getSettings().getDefaultTextEncodingName());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// A link under the app's own server stays in the WebView: it is loaded there and reported
		// as handled.
		assertTrue(client.shouldOverrideUrlLoading(web, files + "sample.txt"));
		assertEquals(files + "sample.txt", shadowOf(web).getLastLoadedUrl());

		// A link to any other host leaves the app as an ACTION_VIEW intent.
		client.shouldOverrideUrlLoading(web, "https://other.test/page");
		Intent out = shadowOf(minyu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, out.getAction());
		assertEquals("https://other.test/page", out.getDataString());
		// From here an intent that no activity resolves makes startActivity throw, and the test
		// expects a toast instead of a crash.
		shadowOf(minyu.getApplication()).checkActivities(true);
		client.shouldOverrideUrlLoading(web, "https://other.test/page");
		assertTrue(ShadowToast.shownToastCount() > 0);
	}

	@Test
	public void backGoesBackInWebViewOnlyWhenItCan() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With no history, back must not reach goBack.
		minyu.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals(0, shadowOf(web).getGoBackInvocations());
		shadowOf(web).setCanGoBack(true);
		// Once the WebView can go back, the key is consumed and goBack runs exactly once.
		assertTrue(minyu.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowOf(web).getGoBackInvocations());
	}

	@Test
	public void newerVersionOnServerOffersUpdateThatDownloads() throws Exception {
		server.stop(0);
		// The server is restarted at 1.1, and a new activity is built so that its start-up check
		// meets the newer version.
		serve("1.1");
		Robolectric.buildActivity(MinyuActivity.class).setup().get();
		// The dialog appears only after the background check's callback has run on the main
		// looper.
		AlertDialog dialog = await(() -> ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("有新的内容更新", shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The request URL is the AppUrl from the server, files/minyu-<version>.apk.
		assertEquals(files + "minyu-1.1.apk", shadowOf(downloads().getRequest(0)).getUri().toString());
	}

	@Test
	public void sameVersionOnServerOffersNoUpdate() throws Exception {
		// A check that never passes runs all 100 rounds, about 5 s, so a dialog had time to
		// appear; null afterwards means none was offered.
		await(() -> null);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void qqOpensChatLink() {
		// The first call records a chat intent with the mqqwpa scheme, because unresolved intents
		// still start freely.
		mobile.invokeQQ("");
		Intent chat = shadowOf(minyu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, chat.getAction());
		assertEquals("mqqwpa", chat.getData().getScheme());
		shadowOf(minyu.getApplication()).checkActivities(true);
		mobile.invokeQQ("");
		// The toast count is 1 because Robolectric clears the toast record between tests.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void downloadOpensFileWhenDoneAndToastsWhenNotFound() {
		mobile.download(files + "sample.txt", "sample.txt");
		File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "sample.txt");
		// The download goes to the public Downloads folder under the name the page passed.
		assertEquals(target.getPath(), shadowOf(downloads().getRequest(0)).getDestination().getPath());

		// Id 0 is the download just enqueued, which FinishedDownloads reports as done, so the
		// activity opens it with the guessed type.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
		shadowOf(Looper.getMainLooper()).idle();
		Intent open = shadowOf(minyu).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.fromFile(target), open.getData());
		assertEquals("text/plain", open.getType());

		// Id 7 matches no request, the query returns no row, and the activity falls back to a
		// toast.
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("文件无法正常找到", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pageDownloadLinkDownloadsUnderItsName() {
		shadowOf(web).getDownloadListener().onDownloadStart(files + "get?id=3", "",
				"attachment; filename=\"report.pdf\"", "application/pdf", 10);
		// The name comes from the Content-Disposition filename, not from the URL path, whose last
		// segment here is get.
		assertEquals("report.pdf", shadowOf(downloads().getRequest(0)).getDestination().getLastPathSegment());
	}

	/** Opens the chooser that the selector started and walks it to a file. */
	static void pick(FileListSelectorActivity selector, String... path) {
		// The selector must just have started the chooser for a result. Each name clicks the first
		// row containing it, so "docs" opens that folder before "one.txt" is picked. The chooser's
		// result is then fed back to the selector.
		ShadowActivity.IntentForResult toChooser = shadowOf(selector).getNextStartedActivityForResult();
		FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, toChooser.intent).setup().get();
		for (String name : path) {
			shadowOf(chooser.getListView()).clickFirstItemContainingText(name);
		}
		shadowOf(selector).receiveResult(toChooser.intent, shadowOf(chooser).getResultCode(),
				shadowOf(chooser).getResultIntent());
	}

	FileListSelectorActivity selectorWith(String... files) throws Exception {
		// The chooser closes at once unless storage reads as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File storage = Environment.getExternalStorageDirectory();
		for (String name : files) {
			// Names are paths under the storage root, so parent folders are made first; each file
			// holds "content of " plus its name.
			new File(storage, name).getParentFile().mkdirs();
			Files.write(new File(storage, name).toPath(), ("content of " + name).getBytes());
		}
		mobile.chooseFiles();
		// peek leaves the intent queued, so the test can still take it from MinyuActivity after
		// the upload.
		ShadowActivity.IntentForResult toSelector = shadowOf(minyu).peekNextStartedActivityForResult();
		return Robolectric.buildActivity(FileListSelectorActivity.class, toSelector.intent).setup().get();
	}

	@Test
	public void chosenFilesAreCountedUploadedAndHandedToPage() throws Exception {
		FileListSelectorActivity selector = selectorWith("docs/one.txt", "two.txt");
		pick(selector, "docs", "one.txt");
		selector.findViewById(R.id.btn_showChooser).performClick();
		pick(selector, "two.txt");
		Button ok = selector.findViewById(R.id.btn_ok);
		// New picks start selected, so two picks give a count of 2.
		assertEquals("确定(2)", ok.getText().toString());
		ListView list = selector.findViewById(R.id.list_file_list_selecor);
		// The list rows must be laid out before findItemContainingText can find them.
		shadowOf(list).populateItems();
		((CheckBox) shadowOf(list).findItemContainingText("two.txt").findViewById(R.id.ch_file)).performClick();
		// Unticking two.txt leaves only one.txt to upload.
		assertEquals("确定(1)", ok.getText().toString());

		ok.performClick();
		Dialog loading = ShadowDialog.getLatestDialog();
		assertEquals("正在上传中", ((TextView) loading.findViewById(R.id.tipTextView)).getText().toString());
		// The upload runs in the background, and the selector finishes only after the server's
		// answer reaches the main looper.
		assertTrue(await(() -> selector.isFinishing()));
		assertFalse(loading.isShowing());
		assertEquals("上传成功", ShadowToast.getTextOfLatestToast());

		// MinyuActivity passes the uploaded names, URLs and types to the page's reciveFiles as a
		// javascript: URL. The arrays are JSON, so text/plain arrives as text\/plain.
		ShadowActivity.IntentForResult toSelector = shadowOf(minyu).getNextStartedActivityForResult();
		shadowOf(minyu).receiveResult(toSelector.intent, shadowOf(selector).getResultCode(),
				shadowOf(selector).getResultIntent());
		assertEquals("javascript:reciveFiles([\"one.txt\"],[" + JSONObject.quote(files + "one.txt") + "],[\"text\\/plain\"])",
				shadowOf(web).getLastLoadedUrl());
		// The server keeps only the bare name, without the docs folder, and serves the original
		// bytes back.
		assertEquals("content of docs/one.txt", new String(new URL(files + "one.txt").openStream().readAllBytes()));
	}

	@Test
	public void uploadWithServerDownToastsFailure() throws Exception {
		// With the server down, the request fails and the selector stays open with a toast that
		// begins with 失败:.
		server.stop(0);
		FileListSelectorActivity selector = selectorWith("three.txt");
		pick(selector, "three.txt");
		selector.findViewById(R.id.btn_ok).performClick();
		// String.valueOf turns a missing toast into "null", so polling doesn't throw before any
		// toast is shown.
		assertTrue(await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("失败:")));
		assertFalse(selector.isFinishing());
	}
}
