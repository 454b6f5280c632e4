/*
 * Parses a version number out of a firmware name and fetches firmware archives. downloadFirmware
 * asks ApiClient for the body, then on a background task saveFirmware writes it to Firmware.zip in
 * the app's external files directory. That task then empties a temp folder there, and unzip
 * expands the archive into it. The first extracted file, or null on some failures, goes to the
 * FirmwareCallback. The callback then runs on that background thread, not the UI thread.
 */
package com.zaltevio.digital.util;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.zaltevio.digital.api.ApiClient;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;
import okhttp3.ResponseBody;

public class FirmwareUtils {
	public static String parseVersion(String version) {
		// Worked example: "abc-1234.bin" splits on "-" to "1234.bin" and then on "." to "1234".
		// That becomes "12.34", then 12.34, and formats as "12.34". Likewise "x-0150.y" gives
		// "01.50" and then "1.5".
		if (!TextUtils.isEmpty(version) && version.contains("-") && version.contains(".")) {
			try {
				String[] tmp = version.split("-");
				if (tmp.length >= 2) {
					tmp = tmp[1].split("\\.");
					if (tmp.length >= 1) {
						version = tmp[0];
						// If a step below throws, the version already reassigned is returned, not
						// the original input. "a-1.b" returns "1", because substring(0, 2) fails.
						// "a-ab.c" returns "ab.", because the number parse fails.
						try {
							version = version.substring(0, 2) + "." + version.substring(2, version.length());
							double dbVersion = Double.valueOf(version);
							return new DecimalFormat("#.##").format(dbVersion);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return version;
	}

	public static void downloadFirmware(
			final Context context,
			final String url,
			final FirmwareCallback callback) {
		// An empty url returns at once, and the callback is never called.
		if (TextUtils.isEmpty(url)) return;
		ApiClient.getInstance().download(url, new Observer<ResponseBody>() {
			@Override
			public void onSubscribe(Disposable d) {

			}

			@Override
			public void onNext(final ResponseBody response) {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						// If saving fails, nothing more happens and the callback never runs.
						if (saveFirmware(context, response)) {
							File temp = new File(context.getExternalFilesDir(null) + File.separator + "temp");
							if (temp.exists()) {
								if (temp.isDirectory()) {
									// Only direct children are deleted; File.delete leaves any
									// non-empty subfolder in place.
									String[] children = temp.list();
									int size = children.length;
									if (size > 0) {
										for (int i = size - 1; i >= 0; i--) {
											(new File(temp, children[i])).delete();
										}
									}
								}
							}
							temp.mkdir();
							try {
								unzip(new File(context.getExternalFilesDir(null) + File.separator + "Firmware.zip"), new File(context.getExternalFilesDir(null) + File.separator + "temp"));
							} catch (IOException e) {
								e.printStackTrace();
								if (callback != null) {
									callback.onFirmwareReady(null);
								}
								return null;
							}
							temp = new File(context.getExternalFilesDir(null) + File.separator + "temp");
							if (temp.isDirectory()) {
								// The callback gets the first entry of listFiles, whose order the
								// platform does not sort. An empty folder after unzip means no
								// callback.
								int length = temp.listFiles().length;
								if (length > 0) {
									LogUtils.logError("fw file path: " + temp.listFiles()[0].getAbsolutePath());
									if (callback != null) {
										callback.onFirmwareReady(new File(temp.listFiles()[0].getAbsolutePath()));
									}
								}
							}
						}
						return null;
					}
				}.execute();
			}

			@Override
			public void onError(Throwable e) {
				if (callback != null) {
					callback.onFirmwareReady(null);
				}
			}

			@Override
			public void onComplete() {

			}
		});

	}

	/**
	 * Directories are created as needed, directory entries produce no file, and an existing file
	 * of the same name is overwritten. Any failure leaves the files extracted so far in place.
	 */
	public static void unzip(File zipFile, File targetDirectory) throws IOException {
		ZipInputStream zi = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));
		try {
			ZipEntry ze;
			int count;
			byte[] buffer = new byte[8192];
			String targetPath = targetDirectory.getCanonicalPath();
			while ((ze = zi.getNextEntry()) != null) {
				File file = new File(targetDirectory, ze.getName());
				// reject entries that would be written outside the target directory
				String filePath = file.getCanonicalPath();
				if (!filePath.equals(targetPath) && !filePath.startsWith(targetPath + File.separator))
					throw new IOException("Zip entry outside of target directory: " + ze.getName());
				File dir = ze.isDirectory() ? file : file.getParentFile();
				if (!dir.isDirectory() && !dir.mkdirs())
					throw new FileNotFoundException("Failed to ensure directory: " + dir.getAbsolutePath());
				if (ze.isDirectory())
					continue;
				FileOutputStream fout = new FileOutputStream(file);
				try {
					while ((count = zi.read(buffer)) != -1)
						fout.write(buffer, 0, count);
				} finally {
					fout.close();
				}
			}
		} finally {
			zi.close();
		}
	}

	/**
	 * Copies the whole response stream over any existing Firmware.zip. It returns true once
	 * flushed and false on a read or write error.
	 */
	public static boolean saveFirmware(
			Context context,
			ResponseBody response) {
		InputStream is = null;
		OutputStream os = null;
		try {
			File finalFile = new File(context.getExternalFilesDir(null) + File.separator + "Firmware.zip");
			try {
				byte[] bytes = new byte[4096];
				int cnt;
				is = response.byteStream();
				os = new FileOutputStream(finalFile);
				while ((cnt = is.read(bytes)) != -1) {
					os.write(bytes, 0, cnt);
				}
				os.flush();
				return true;
			} catch (IOException e) {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
				return false;
			} finally {
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			}
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Receives the extracted firmware file, or null when the download or the unzip fails.
	 */
	public interface FirmwareCallback {
		void onFirmwareReady(File file);
	}
}
