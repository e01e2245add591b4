/*
 * Runs a JDK HTTP server on a free loopback port serving a 20000-byte pattern, and checks
 * FileDownload with this class as its listener. The server records the Range header of every
 * request, so tests can tell whether a partial file was resumed. rangeIgnored makes it answer 200
 * with the whole file instead. download() can write the first bytes of the target beforehand, then
 * joins the download thread before the results are checked.
 */
package com.telvinix.AlabamaSmithPompeiiHD;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Downloads from an HTTP server on this machine.
@RunWith(RobolectricTestRunner.class)
public class FileDownloadTest implements FileDownload.DownloadState
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private final byte[] content = new byte[20000];
	private final List<String> ranges = new ArrayList<String>();
	private HttpServer server;
	private String url;
	private long progress, total;
	private boolean complete, rangeIgnored;
	private String error;

	@Before
	public void serve() throws IOException
	{
		for (int i = 0; i < content.length; i++)
			content[i] = (byte)(i * 31);
		// Port 0 lets the system pick a free port, which is read back into url.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/files/level1.pak", this::send);
		server.createContext("/files/endless.pak", this::sendSlowly);
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
	}

	// the file, or from the Range request's first byte on unless the Range is ignored
	private void send(HttpExchange exchange) throws IOException
	{
		String range = exchange.getRequestHeaders().getFirst("Range");
		ranges.add(range);
		if (rangeIgnored)
			range = null;
		// Stripping the non-digits turns bytes=5000- into 5000, so the reply is status 206 with
		// bytes 5000 to 19999, 15000 in all.
		int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
		exchange.sendResponseHeaders(range == null ? 200 : 206, content.length - from);
		try (OutputStream body = exchange.getResponseBody())
		{
			body.write(content, from, content.length - from);
		}
	}

	// 10 MB, slowly, until the client goes
	private void sendSlowly(HttpExchange exchange) throws IOException
	{
		// 10000 KiB are announced, and each 1 KiB chunk waits about a millisecond, so a full send
		// takes at least ten seconds.
		exchange.sendResponseHeaders(200, 10000 * 1024);
		try (OutputStream body = exchange.getResponseBody())
		{
			for (int i = 0; i < 10000; i++)
			{
				body.write(content, 0, 1024);
				body.flush();
				Thread.sleep(1);
			}
		}
		catch (InterruptedException e)
		{
		}
	}

	@After
	public void stop()
	{
		server.stop(0);
	}

	public void downloadProgress(long downloaded, long contentLength)
	{
		// Only the last progress report is kept.
		progress = downloaded;
		total = contentLength;
	}

	public void downloadComplete()
	{
		complete = true;
	}

	public void downloadError(String message)
	{
		error = message;
	}

	private File download(String name, int partial) throws Exception
	{
		File target = new File(folder.getRoot(), name);
		if (partial > 0)
			try (FileOutputStream out = new FileOutputStream(target))
			{
				out.write(content, 0, partial);
			}
		// join makes the listener fields set on the download thread visible here before the
		// assertions.
		FileDownload.startDownload(url + name, folder.getRoot(), this).thread.join();
		return target;
	}

	@Test
	public void wholeFileLandsUnderTheUrlsName() throws Exception
	{
		File target = download("level1.pak", 0);
		assertTrue(complete);
		assertEquals(content.length, progress);
		assertEquals(content.length, total);
		assertArrayEquals(content, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void partialFileIsResumedWithARangeOrOverwrittenWithoutOne() throws Exception
	{
		File target = download("level1.pak", 5000);
		// Two requests are expected: the first without a Range, then one resuming from the 5000
		// bytes already on disk.
		assertEquals(Arrays.asList(null, "bytes=5000-"), ranges);
		assertTrue(complete);
		assertEquals(content.length, total);
		assertArrayEquals(content, Files.readAllBytes(target.toPath()));

		rangeIgnored = true;
		complete = false;
		// With the Range ignored, the server sends all 20000 bytes with status 200, and the file
		// must equal content rather than 5000 old bytes plus the whole file.
		target = download("level1.pak", 5000);
		assertTrue(complete);
		assertEquals(content.length, total);
		assertArrayEquals(content, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void completeFileIsNotFetchedAgain() throws Exception
	{
		download("level1.pak", content.length);
		assertTrue(complete);
		// A file already at full length is expected to need only the first request and to report
		// no progress.
		assertEquals(0, progress);
		assertEquals(1, ranges.size());
	}

	@Test
	public void missingFileIsAnError() throws Exception
	{
		// No context serves level2.pak, so the server's 404 should come back as an error naming
		// the file.
		download("level2.pak", 0);
		assertTrue(error.contains("level2.pak"));
		assertTrue(!complete);
	}

	@Test
	public void cancelStopsTheTransferWithoutAnError() throws Exception
	{
		FileDownload download = FileDownload.startDownload(url + "endless.pak", folder.getRoot(), this);
		// Polling until bytes arrive makes cancel hit a transfer that is still running.
		while (download.getDownloadedLength() == 0)
			Thread.sleep(10);
		download.cancel();
		// cancel is expected to return only once the download thread has ended.
		assertTrue(download.isCanceled() && !download.thread.isAlive());
		assertTrue(!complete && error == null);
	}

	@Test(expected = NullPointerException.class)
	public void noListenerIsRefused() throws Exception
	{
		FileDownload.startDownload(url + "level1.pak", folder.getRoot(), null);
	}
}
