/*
 * Downloads each database marked for download as a gzip stream, decompresses it into its target
 * file and checks an MD5 digest, reporting progress and log lines to a DownloaderActivity.
 * download() starts a Controller thread. The Controller first deletes databases marked for
 * deletion and sums the compressed sizes. It then runs one Downloader thread per database in turn
 * and polls it every half second. A Downloader tries the database's URLs in order until one passes
 * the digest check, counting compressed bytes through CounterInputStream. Worker threads reach the
 * UI only by posting Bundles to the shared UIHandler, and the static helpers and stop flag
 * synchronize on the TAG string.
 */
package org.brivaza.narau.download;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.zip.GZIPInputStream;

import org.brivaza.narau.R;
import org.brivaza.narau.common.Common;
import org.brivaza.narau.db.CommonDB;
import org.brivaza.narau.db.InfosDB;

public class DownloaderGzipDB
{
	public static final int DWNL_INFO_DWNL_SIZE = 1;
	public static final int DWNL_INFO_FILENAME = 2;
	public static final int DWNL_INFO_SIZE = 0;
	/**
	 * One MiB, used both for the read buffer and for the GZIPInputStream's internal buffer.
	 */
	private static final int BUFFER_SIZE = 0x100000;
	/**
	 * Each posted Bundle carries one of these keys (progress messages carry three), and
	 * handleMessage dispatches on whichever key is present.
	 */
	private static final String KEY_MSG_START_DWNL = "start_dwnl";
	private static final String KEY_MSG_LOG_INFO = "linfo";
	private static final String KEY_MSG_LOG_ERROR = "lerror";
	private static final String KEY_MSG_LOG_WARN = "lwarn";
	private static final String KEY_MSG_PB_UPD_VAL = "pb_upd_val";
	private static final String KEY_MSG_UPD_TOTAL = "pb_upd_total";
	private static final String KEY_MSG_PB_ERROR = "pb_error";
	private static final String KEY_MSG_MENU = "show_menu";
	private static final String KEY_MSG_DNWL_SPEED = "speed";
	/**
	 * Progress is sampled every UPDATE_TIME of 500 ms, so doubling the bytes read since the last
	 * sample gives bytes per second; 300000 bytes in one tick shows as 600000.
	 */
	private static final long SPEED_FACTOR = 2;
	private static final long WAIT_TIME = 100;
	private static final long UPDATE_TIME = 500;
	private static final String TAG = DownloaderGzipDB.class.getSimpleName();
	/**
	 * Set by prematureThreadStop and cleared by download; both worker threads read it through
	 * isPrematureThreadStop under the TAG lock.
	 */
	private static boolean prematureStop;
	/**
	 * Non-null while a run is active, which makes download() refuse to start another; cleared by
	 * setComplete or prematureThreadStop.
	 */
	private static Controller controller = null;
	/**
	 * Created in download(), so its messages and posted Runnables run on the looper of the thread
	 * that called download.
	 */
	private static UIHandler handler = null;

	/**
	 * Keeps the HTML log, the current download name and the completion flag, so a newly attached
	 * activity can be brought up to date through updateUI.
	 */
	private static class UIHandler extends Handler
	{
		private DownloaderActivity uiActivity;
		private boolean complete;
		private final StringBuilder log;
		private String currentDownload;
		private final String currentDownloadTemplate;
		/**
		 * Indexed like CommonDB.listDBInfos, so the int id sent by startDownload selects the
		 * matching name.
		 */
		private final String[] dbNames;

		public UIHandler(DownloaderActivity a)
		{
			uiActivity = a;
			complete = false;
			log = new StringBuilder();
			currentDownload = "";
			currentDownloadTemplate = a.getString(R.string.downloadDBStart);
			final ArrayList<InfosDB> listDBInfos = CommonDB.listDBInfos;
			final int size = listDBInfos.size();
			dbNames = new String[size];
			for (int i = 0; i < size; i++)
			{
				InfosDB dbInfos = listDBInfos.get(i);
				dbNames[i] = dbInfos.userNameDBType + "/" + dbInfos.language;
			}
		}

		/**
		 * Attaches a new activity, or detaches with null, and replays the accumulated state; while
		 * detached, log entries keep accumulating for the next replay.
		 */
		public void updateUI(final DownloaderActivity a)
		{
			uiActivity = a;
			if (a != null)
			{
				uiActivity.updateDownloadLog(log);
				uiActivity.updateDownloadName(currentDownload);
				if (complete)
				{
					uiActivity.downloadComplete();
				}
			}
		}

		/**
		 * Called from the Controller thread; nothing is posted when handler is null.
		 */
		private static void updateProgress(int percentDoneTotal, int percentDone, long speed)
		{
			synchronized (TAG)
			{
				if (handler != null)
				{
					Message msg = Message.obtain();
					Bundle bundle = new Bundle();
					bundle.putInt(KEY_MSG_UPD_TOTAL, percentDoneTotal);
					bundle.putInt(KEY_MSG_PB_UPD_VAL, percentDone);
					bundle.putLong(KEY_MSG_DNWL_SPEED, speed);
					msg.setData(bundle);
					handler.sendMessage(msg);
				}
			}
		}

		/**
		 * The key chooses the severity (info, warn or error) that handleMessage logs the text
		 * with.
		 */
		private static void showMessage(String key, String msg)
		{
			// Post a message to the UI
			synchronized (TAG)
			{
				if (handler != null)
				{
					Message message = Message.obtain();
					Bundle bundle = new Bundle();
					bundle.putString(key, msg);
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		}

		private static void startDownload(int id)
		{
			synchronized (TAG)
			{
				if (handler != null)
				{
					Message message = Message.obtain();
					Bundle bundle = new Bundle();
					bundle.putInt(KEY_MSG_START_DWNL, id);
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		}

		/**
		 * Only true leads to setComplete; handleMessage ignores a false value.
		 */
		private static void endDownload(boolean complete)
		{
			synchronized (TAG)
			{
				if (handler != null)
				{
					Message message = Message.obtain();
					Bundle bundle = new Bundle();
					bundle.putBoolean(KEY_MSG_MENU, complete);
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		}

		/**
		 * handleMessage shows the error by setting both progress values to 100 and the speed to
		 * -1.
		 */
		private static void endDownloadError(int id)
		{
			// Post a message to the UI
			synchronized (TAG)
			{
				if (handler != null)
				{
					Message message = Message.obtain();
					Bundle bundle = new Bundle();
					bundle.putInt(KEY_MSG_PB_ERROR, id);
					message.setData(bundle);
					handler.sendMessage(message);
				}
			}
		}

		/**
		 * Progress and error messages are dropped when no activity is attached, but log, start and
		 * completion messages still update the fields so updateUI can replay them.
		 */
		@Override
		public void handleMessage(Message msg)
		{
			final Bundle bundle = msg.getData();

			final DownloaderActivity a = uiActivity;
			if (a != null && bundle.containsKey(KEY_MSG_UPD_TOTAL))
			{
				int totalProgress = bundle.getInt(KEY_MSG_UPD_TOTAL);
				int progress = bundle.getInt(KEY_MSG_PB_UPD_VAL);
				long speed = bundle.getLong(KEY_MSG_DNWL_SPEED);
				a.updateDownloadProgressAndSpeed(totalProgress, progress, speed);
			}
			else if (a != null && bundle.containsKey(KEY_MSG_PB_ERROR))
			{
				a.updateDownloadProgressAndSpeed(100, 100, -1);
			}
			else if (bundle.containsKey(KEY_MSG_LOG_INFO))
			{
				logInfo(bundle.getString(KEY_MSG_LOG_INFO));
			}
			else if (bundle.containsKey(KEY_MSG_LOG_ERROR))
			{
				logError(bundle.getString(KEY_MSG_LOG_ERROR));
			}
			else if (bundle.containsKey(KEY_MSG_LOG_WARN))
			{
				logWarn(bundle.getString(KEY_MSG_LOG_WARN));
			}
			else if (bundle.containsKey(KEY_MSG_START_DWNL))
			{
				updateCurrentDownload(bundle.getInt(KEY_MSG_START_DWNL));
			}
			else if (bundle.containsKey(KEY_MSG_MENU))
			{
				if (bundle.getBoolean(KEY_MSG_MENU) == true)
				{
					setComplete();
				}
			}
		}

		/**
		 * Clearing controller lets a later download() call start a new run.
		 */
		private void setComplete()
		{
			complete = true;
			controller = null;
			if (uiActivity != null)
			{
				uiActivity.downloadComplete();
			}
		}

		private void updateCurrentDownload(int id)
		{
			currentDownload = String.format(currentDownloadTemplate, dbNames[id]);
			if (uiActivity != null)
			{
				uiActivity.updateDownloadName(currentDownload);
			}
		}

		private void logInfo(String msg)
		{
			log(msg, null);
			Log.i(TAG, msg);
		}

		private void logWarn(String msg)
		{
			log(msg, "<font color=\"#FDD017\">");
			Log.w(TAG, msg);
		}

		private void logError(String msg)
		{
			log(msg, "<font color=\"#C11B17\">");
			Log.e(TAG, msg);
		}

		/**
		 * Warnings and errors are wrapped in a colored font tag, and every entry ends with a br
		 * tag; the whole log is handed to the activity again after each append.
		 */
		private void log(String msg, String decoration)
		{
			if (decoration != null)
			{
				log.append(decoration);
				log.append(msg);
				log.append("</font><br/>");
			}
			else
			{
				log.append(msg);
				log.append("<br/>");
			}
			if (uiActivity != null)
			{
				uiActivity.updateDownloadLog(log);
			}
		}
	}

	private static class Controller extends Thread
	{
		public Controller()
		{
			setName("Downloader Controller");
		}

		@Override
		public void run()
		{
			final ArrayList<InfosDB> listDBInfos = CommonDB.listDBInfos;
			final int size = listDBInfos.size();
			boolean ok = true;
			long totalDownloadSize = 0;

			// First compute the size and delete old files
			String deleteMsgTemplate = Common.getString(R.string.downloadDeleteFile);
			for (int i = 0; i < size; i++)
			{
				InfosDB dbInfo = listDBInfos.get(i);
				if (dbInfo.action == InfosDB.Action.delete)
				{
					UIHandler.showMessage(KEY_MSG_LOG_INFO, String.format(deleteMsgTemplate, dbInfo.file.getName()));
					dbInfo.file.delete();
					// The checkbox is a view, so it is unchecked on the UI thread.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							dbInfo.checkBox.setChecked(false);
						}
					});
				}
				else if (dbInfo.action == InfosDB.Action.download)
				{
					// Compressed sizes are summed because progress is measured on compressed
					// bytes; this total is the denominator of every overall percentage.
					totalDownloadSize += dbInfo.gzSize;
				}
			}
			long totalDownloadDone = 0;

			// Then we can download
			for (int i = 0; i < size; i++)
			{
				InfosDB dbInfo = listDBInfos.get(i);
				if (dbInfo.action == InfosDB.Action.download)
				{
					long oldDownloadValue = 0;
					// Sends index i, which matches the dbNames index in UIHandler.
					UIHandler.startDownload(i);
					Downloader downloader = new Downloader(dbInfo);
					downloader.start();
					boolean loop = true;
					while (loop)
					{
						// wait must hold the controller's monitor; prematureThreadStop notifies on
						// the same object to cut the 500 ms wait short.
						synchronized (this)
						{
							try
							{
								super.wait(UPDATE_TIME);
							}
							catch (InterruptedException e)
							{
								loop = false;
							}

							if (isPrematureThreadStop())
							{
								loop = false;
								ok = false;
								// Setting i to size ends the outer loop, so no later database is
								// started after a stop.
								i = size;
								// wait for the downloader to stop too...
								while (downloader.isAlive())
								{
									try
									{
										super.wait(WAIT_TIME);
									}
									catch (InterruptedException e)
									{
										// Ignore
									}
								}
								// loop is already false, so continue leaves the polling loop.
								continue;
							}
						}
						if (downloader.isAlive())
						{
							// downloadSize is -1 between URLs because of resetDownloadSize, which
							// routes to the else branch.
							long downloadSize = downloader.getDownloadSize();
							if (downloadSize > 0)
							{
								long downloadDone = downloader.getDownloadDoneInByte();
								// Example: 2,500,000 of 10,000,000 bytes gives 25%; with 5,000,000
								// bytes already done out of a 20,000,000 total, the overall value
								// is 7,500,000 * 100 / 20,000,000 = 37%.
								int downloadPercent = (int) ((downloadDone * 100) / downloadSize);
								int overallPercent = (int) (((totalDownloadDone + downloadDone) * 100) / totalDownloadSize);
								long speed = (downloadDone - oldDownloadValue) * SPEED_FACTOR;
								UIHandler.updateProgress(overallPercent, downloadPercent, speed);
								oldDownloadValue = downloadDone;
							}
							else
							{
								// All this is to avoid division by zero
								int overallPercent = (int) ((totalDownloadDone * 100) / totalDownloadSize);
								UIHandler.updateProgress(overallPercent, 0, 0);
							}
						}
						else
						{
							if (downloader.success)
							{
								// done
								loop = false;
								ok &= downloader.success;
								// The expected gzSize is added rather than the bytes actually
								// read, so the overall percentage reaches 100 once every database
								// is done.
								totalDownloadDone += dbInfo.gzSize;
								int overallPercent = (int) ((totalDownloadDone * 100) / totalDownloadSize);
								UIHandler.updateProgress(overallPercent, 100, 0);
							}
							else
							{
								// stop whatever happens
								loop = false;
								ok &= downloader.success;
								// Only this database is abandoned; the for loop moves on to the
								// next one, and ok stays false for the final endDownload.
								UIHandler.endDownloadError(i);
							}
						}
					}
				}
			}
			UIHandler.endDownload(ok);
		}
	}

	/**
	 * One thread per database; the Controller reads its success flag once the thread has ended.
	 */
	private static class Downloader extends Thread
	{
		private long downloadSize;
		private InfosDB dbInfos;
		private CounterInputStream counterStream = null;
		private boolean success = false;

		private Downloader(InfosDB dbInfo)
		{
			dbInfos = dbInfo;
			resetDownloadSize();
			setName("Downloader " + dbInfo.dbName);
		}

		/**
		 * Returns the loop index for the caller, which then adds one: size on success ends the URL
		 * loop, and i on a mismatch moves to the next URL. With 3 URLs, a mismatch at 0 returns 0
		 * and URL 1 is tried next. The stream must be fully read first, because digest() finishes
		 * the hash.
		 */
		int checkMD5(int i, InfosDB aDbInfos, int size)
		{
			int ret = i;
			byte[] md5Sum = counterStream.getMD5();
			if (md5Sum != null)
			{
				String md5download = new String(encodeHex(md5Sum, DIGITS_LOWER));
				if (aDbInfos.md5.equals(md5download))
				{
					UIHandler.showMessage(KEY_MSG_LOG_INFO, Common.getString(R.string.downloadInfoCRCOk));
					success = true;
					ret = size;
				}
				else
				{
					UIHandler.showMessage(KEY_MSG_LOG_WARN, Common.getString(R.string.downloadWarnCRCKo));
					// make some log
					Log.w(TAG, "md5 expected: " + aDbInfos.md5);
					Log.w(TAG, "md5 compute: " + md5download);

					// True when another URL remains; otherwise the file is deleted and success
					// stays false.
					if (ret + 1 < size)
					{
						// => try next URL
						UIHandler.showMessage(KEY_MSG_LOG_WARN, Common.getString(R.string.downloadWarnCRCKoNextUrl));
					}
					else
					{
						success = false;
						aDbInfos.file.delete();
					}
				}
			}
			// no MD5 digest available, consider it's ok
			else
			{
				success = true;
				ret = size;
			}
			return ret;
		}

		private static final char[] DIGITS_LOWER =
			{
					'0', '1', '2', '3', '4', '5', '6', '7', '8',
					'9', 'a', 'b', 'c', 'd', 'e', 'f'
			};

		/**
		 * Two lowercase hex digits per byte, high nibble first, e.g. 0x3A becomes "3a"; the
		 * comparison with md5 uses equals, so it is case-sensitive.
		 */
		private static char[] encodeHex(byte[] data, char[] toDigits)
		{
			int l = data.length;
			char[] out = new char[l << 1];
			for (int i = 0, j = 0; i < l; i++)
			{
				// Masking before the shift drops sign extension: byte -1 becomes 0xF0, then 15,
				// giving 'f'.
				out[j++] = toDigits[(0xF0 & data[i]) >>> 4];
				out[j++] = toDigits[0x0F & data[i]];
			}
			return out;
		}

		@Override
		public void run()
		{
			InfosDB dbInfo = dbInfos;
			GZIPInputStream inputStream = null;
			URL url = null;
			OutputStream outputStream = null;
			HttpURLConnection conn = null;
			byte[] buffer = new byte[BUFFER_SIZE];
			// We will try to download files
			final String downloadingMsg = Common.getString(R.string.downloadURL);
			int i = 0;
			final int size = dbInfo.url.length;
			// This local shadows the static flag and latches true once isPrematureThreadStop
			// reports a stop.
			boolean prematureStop = false;
			// Opening the output empties the file, so once set it holds no database until a URL
			// succeeds.
			boolean isFileWritten = false;

			while (i < size && !prematureStop)
			{
				boolean isInputStreamOpened = false;
				boolean isOutputStreamOpened = false;
				boolean isConnectionOpened = false;
				// Write the "downloading <url>" message
				String message = String.format(downloadingMsg, dbInfo.url[i]);
				UIHandler.showMessage(KEY_MSG_LOG_INFO, message);
				int readCount = 0;

				try
				{
					// open connection
					url = dbInfo.url[i];

					conn = (HttpURLConnection) url.openConnection();
					isConnectionOpened = true;
					conn.connect();
					// Check the response
					int responseCode = conn.getResponseCode();
					// Any 2xx status is accepted; anything else is logged and the next URL is
					// tried.
					if ((responseCode / 100) == 2)
					{
						// getContentLength gives -1 when the size is unknown; the fallback to
						// gzSize keeps the Controller's per-file percentage denominator positive.
						long dwnlSize = conn.getContentLength();
						if (dwnlSize < 1)
						{
							// No size, use the one from the database infos
							UIHandler.showMessage(KEY_MSG_LOG_WARN, Common.getString(R.string.downloadWarnNoSize));
							dwnlSize = dbInfo.gzSize;
						}

						synchronized (TAG)
						{
							this.downloadSize = dwnlSize;
						}

						// open stream to store the file
						this.counterStream = new CounterInputStream(conn.getInputStream());
						inputStream = new GZIPInputStream(counterStream, BUFFER_SIZE);
						isInputStreamOpened = true;

						outputStream = new FileOutputStream(dbInfo.file);
						isOutputStreamOpened = true;
						isFileWritten = true;
						// download
						while (readCount != -1 && !prematureStop)
						{
							readCount = inputStream.read(buffer, 0, BUFFER_SIZE);
							if (readCount != -1)
							{
								outputStream.write(buffer, 0, readCount);
							}
							// The stop flag is checked after each buffer, so a stop takes effect
							// within one read of up to 1 MiB.
							prematureStop = prematureStop || DownloaderGzipDB.isPrematureThreadStop();
						}
						// Now check the CRC MD5
						if (!prematureStop)
						{
							i = checkMD5(i, dbInfo, size);
						}
					}
					else
					{
						// => try next URL
						message = "" + responseCode + ": " + conn.getResponseMessage();
						UIHandler.showMessage(KEY_MSG_LOG_ERROR, message);
					}
				}
				catch (UnknownHostException e)
				{
					UIHandler.showMessage(KEY_MSG_LOG_ERROR, "UnknownHostException: " + e.getMessage());
					// Resetting makes the Controller show 0% for this file while the next URL
					// starts.
					resetDownloadSize();
				}
				catch (NullPointerException e)
				{
					UIHandler.showMessage(KEY_MSG_LOG_ERROR, "NullPointerException: " + e.getMessage());
					resetDownloadSize();
				}
				catch (EOFException e)
				{
					UIHandler.showMessage(KEY_MSG_LOG_ERROR, "EOFException: " + e.getMessage());
					resetDownloadSize();
				}
				catch (IOException e)
				{
					UIHandler.showMessage(KEY_MSG_LOG_ERROR, "IOException: " + e.getMessage());
					resetDownloadSize();
				}
				catch (OutOfMemoryError e)
				{
					UIHandler.showMessage(KEY_MSG_LOG_ERROR, Common.getString(R.string.downloadErrorOOM, e.getMessage()));
					resetDownloadSize();
				}
				finally
				{
					if (isInputStreamOpened)
					{
						try
						{
							inputStream.close();
						}
						catch (IOException e)
						{
							UIHandler.showMessage(KEY_MSG_LOG_ERROR, "IOException: " + e.getMessage());
							resetDownloadSize();
						}
					}
					if (isOutputStreamOpened)
					{
						try
						{
							outputStream.close();
						}
						catch (IOException e)
						{
							UIHandler.showMessage(KEY_MSG_LOG_ERROR, "IOException: " + e.getMessage());
							resetDownloadSize();
						}
					}
					if (isConnectionOpened)
					{
						conn.disconnect();
					}
					conn = null;
				}

				// After checkMD5 returns size, this makes i equal to size + 1, ending the loop.
				i++;
			}
			// A partial file left by a user stop or by a failed URL is removed here; a digest
			// mismatch on the last URL was already removed in checkMD5.
			if (!success && (prematureStop || isFileWritten))
			{
				dbInfo.file.delete();
			}
		}

		/**
		 * Taken under the TAG lock, like the write in run, because the Controller thread reads
		 * these fields.
		 */
		private void resetDownloadSize()
		{
			synchronized (TAG)
			{
				downloadSize = -1;
				counterStream = null;
			}
		}

		private long getDownloadSize()
		{
			return downloadSize;
		}

		/**
		 * Returns the compressed bytes read so far, or 0 when no stream is open.
		 */
		private long getDownloadDoneInByte()
		{
			long ret = 0;
			if (counterStream != null)
			{
				ret = counterStream.readCount;
			}
			return ret;
		}
	}

	/**
	 * Pass-through stream that counts bytes and feeds them to MD5. If MD5 is unavailable, getMD5
	 * returns null and checkMD5 treats the download as verified.
	 */
	private static class CounterInputStream extends InputStream
	{
		private InputStream in;
		private long readCount;
		private MessageDigest messageDigest;

		private CounterInputStream(InputStream in)
		{
			this.in = in;
			readCount = 0;
			try
			{
				messageDigest = MessageDigest.getInstance("MD5");
			}
			catch (NoSuchAlgorithmException e)
			{
				Log.e(TAG, "MD5 checksum: " + e);
			}
		}

		@Override
		public int read() throws IOException
		{
			int b = in.read();
			if (b != -1)
			{
				readCount++;
				if (messageDigest != null)
				{
					messageDigest.update((byte) b);
				}
			}
			return b;
		}

		@Override
		public int read(byte[] buf, int off, int len) throws IOException
		{
			// Only the ret bytes actually read are counted and hashed, not the whole len.
			int ret = in.read(buf, off, len);
			if (ret != -1)
			{
				readCount += ret;
				if (messageDigest != null)
				{
					messageDigest.update(buf, off, ret);
				}
			}
			return ret;
		}

		@Override
		public void close() throws IOException
		{
			// Nulling in makes a second close a no-op.
			if (in != null)
			{
				try
				{
					in.close();
				}
				finally
				{
					in = null;
				}
			}
		}

		/**
		 * digest() finishes and resets the hash, so this is meaningful only once, after the stream
		 * has been read to its end.
		 */
		private byte[] getMD5()
		{
			byte[] ret = null;
			if (messageDigest != null)
			{
				ret = messageDigest.digest();
			}
			return ret;
		}
	}

	/**
	 * Starts only when no run is active; it clears the stop flag and creates a fresh handler, so
	 * the log starts empty.
	 */
	static void download(DownloaderActivity downloaderActivity)
	{
		synchronized (TAG)
		{
			if (controller == null)
			{
				prematureStop = false;
				// create the download handler
				handler = new UIHandler(downloaderActivity);
				// the download controller and start it
				controller = new Controller();
				controller.start();
			}
		}
	}

	static void updateUIActivity(DownloaderActivity downloaderActivity)
	{
		synchronized (TAG)
		{
			if (handler != null)
			{
				handler.updateUI(downloaderActivity);
			}
		}
	}

	static private boolean isPrematureThreadStop()
	{
		synchronized (TAG)
		{
			return prematureStop;
		}
	}

	/**
	 * Blocks the caller until the Controller ends. The Controller itself waits for its Downloader,
	 * so on return both threads have finished.
	 */
	static void prematureThreadStop()
	{
		if (controller != null)
		{
			// Ask to stop
			synchronized (TAG)
			{
				prematureStop = true;
			}
			// Force the controller to notice it
			synchronized (controller)
			{
				controller.notify();
			}
			// Wait until the controller is stopped...
			while (controller.isAlive())
			{
				try
				{
					Thread.sleep(WAIT_TIME);
				}
				catch (InterruptedException e)
				{
					// Ignore
				}
			}
			// Clearing controller lets download() start a new run.
			controller = null;
		}
	}

	/**
	 * Without a handler, the static helpers stop posting and updateUIActivity does nothing.
	 */
	static void clean()
	{
		handler = null;
	}
}
