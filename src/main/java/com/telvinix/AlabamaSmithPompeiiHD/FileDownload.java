/*
 * Downloads an HTTP URL into a directory on a background thread and reports progress, completion
 * or errors to a DownloadState callback. startDownload opens the first connection on the caller's
 * thread, then starts a worker that resumes a partly written file with a Range request when it
 * can. The worker and callers share the counters and the cancel flag under mutex, and the
 * completion and error callbacks are skipped once the flag is seen.
 */
package com.telvinix.AlabamaSmithPompeiiHD;

import app.signcompat.PackageHookHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

//Download a file in a separated child thread
public final class FileDownload {

	long contentLength;
	long downloaded;
	File targetFile;
	HttpURLConnection conn;
	DownloadState state;
	Thread thread;
	boolean canceled;
	/**
	 * Guards downloaded, contentLength and canceled, which the worker writes while other threads
	 * read them.
	 */
	Object mutex;

	public interface DownloadState {
		void downloadProgress(long downloaded, long contentLength);

		void downloadComplete();

		void downloadError(String message);
	};

	/**
	 * A null callback is reported and then thrown, so the worker can never call through a null
	 * state.
	 */
	private FileDownload(DownloadState state) {
		this.mutex = new Object();

		if (state == null) {
			NullPointerException exception = new NullPointerException();
			PackageHookHelper.reportException(exception);
			throw exception;
		}

		this.state = state;
	}

	public static FileDownload startDownload(String httpUrl, File targetDirectory, DownloadState state)
			throws IOException {
		FileDownload fileDownload = new FileDownload(state);
		fileDownload.download(httpUrl, targetDirectory);
		return fileDownload;
	}

	/**
	 * Setting the flag before disconnecting lets the worker treat the I/O failure the disconnect
	 * causes as a cancellation rather than an error.
	 */
	public void cancel()
	 {
		if (!isCanceled()) {
			synchronized (mutex) {
				canceled = true;
			}
			conn.disconnect();
			try {
				thread.join();
			} catch (InterruptedException exception) {// OK
			}
		}
	}

	public File getTargetFile() {
		return targetFile;
	}

	public boolean isCanceled() {
		synchronized (mutex) {
			return canceled;
		}
	}

	public long getDownloadedLength() {
		synchronized (mutex) {
			return downloaded;
		}
	}

	public long getContentLength() {
		synchronized (mutex) {
			return contentLength;
		}
	}

	private void download(final String httpUrl, File targetDirectory)
			throws IOException {
		// Names the file after the last path segment, so a URL ending in /files/game.zip saves as
		// game.zip.
		this.targetFile = new File(targetDirectory, httpUrl.substring(httpUrl.lastIndexOf('/') + 1));
		this.conn = openConnection(httpUrl);
		this.thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (targetFile.exists()) {
						// The length of an existing file is the resume point, and this first
						// connection is used only to read the server's length.
						setDownloaded(PackageHookHelper.getFileLength(targetFile));

						if (getDownloadedLength() > 0) {
							setContentLength(conn.getContentLength());
							conn.disconnect();
							if (downloaded == contentLength) {
								state.downloadComplete();
								return;
							}

							conn = openConnection(httpUrl);// Reopen, the previous connection was closed

							// For example, 400 bytes on disk out of 1000 sends bytes=400-, while a
							// file longer than the server's length is rewritten from zero.
							if (downloaded < contentLength) {// Resume
								conn.setRequestProperty("Range", "bytes=" + downloaded + "-");
							} else {// Overwrite
								setDownloaded(0);
							}
						}
					}

					InputStream inputStream = conn.getInputStream();
					// A 206 reply continues the file, but any other reply carries the whole body,
					// so counting restarts and the file is truncated.
					if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL)// The Range was ignored: overwrite
						setDownloaded(0);
					// The reply length covers only the remaining bytes, so the bytes on disk are
					// added: 600 + 400 gives 1000.
					setContentLength(conn.getContentLength() + downloaded);

					copyInputStream(new BufferedInputStream(inputStream));
					if (!isCanceled())
						state.downloadComplete();
				} catch (Exception exception) {
					if (!isCanceled())
						state.downloadError(exception.getLocalizedMessage());
				} finally {
					conn.disconnect();
				}
			}
		});
		this.thread.start();
	}

	private void setDownloaded(long downloaded) {
		synchronized (mutex) {
			this.downloaded = downloaded;
		}
	}

	private void setContentLength(long contentLength) {
		synchronized (mutex) {
			this.contentLength = contentLength;
		}
	}

	private static HttpURLConnection openConnection(String httpUrl) throws IOException {
		URL url = new URL(httpUrl);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setDoInput(true);
		return conn;
	}

	private void copyInputStream(InputStream inputStream) throws IOException {
		// Appends when resuming and truncates otherwise.
		FileOutputStream fileOutputStream = new FileOutputStream(targetFile, downloaded != 0);
		try {
			byte[] data = new byte[1024 * 8];
			int count;

			while ((count = inputStream.read(data)) >= 0) {
				setDownloaded(downloaded + count);

				fileOutputStream.write(data, 0, count);

				state.downloadProgress(downloaded, contentLength);
			}
		} finally {
			fileOutputStream.close();
		}
	}
}
