/*
 * Downloads an organization archive, unpacks it, and streams its JSON into an SQLCipher database
 * using compiled statements and hand-built multi-row SQL. downloadOrgFile saves the archive.
 * decodeContactFile(Context, String) then compiles three statements into static fields, runs
 * departmentPrepare, untars the archive and decodes each extracted file in its own transaction.
 * After that it prunes stale positions, fills tenementexts from a cache and copies vcards into
 * contacts. decodeContactFile1 does the same for a single gzip JSON file in one transaction. The
 * static db handle, statements, user list, ext cache and timestamp are shared across these calls,
 * so imports must run one at a time and in this order.
 */
package com.renlelia.qixin.service;

import android.content.Context;
import android.util.Log;

import com.alibaba.fastjson.JSONReader;
import com.renlelia.qixin.fastjson.JSONDepartment;
import com.renlelia.qixin.fastjson.JSONExtAttr;
import com.renlelia.qixin.fastjson.JSONMeta;
import com.renlelia.qixin.fastjson.JSONTenement;
import com.renlelia.qixin.fastjson.JSONUser;
import com.renlelia.qixin.providers.AppHelper;
import com.renlelia.qixin.providers.ContactVsGroupHelper;
import com.renlelia.qixin.providers.DepartmentHelper;
import com.renlelia.qixin.providers.ExtAttrHelper;
import com.renlelia.qixin.providers.OrgUpdateListHelper;
import com.renlelia.qixin.providers.PositionHelper;
import com.renlelia.qixin.providers.TenementHelper;
import com.renlelia.qixin.providers.UserDataProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

import org.apache.commons.compress.archivers.ArchiveException;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveStreamFactory;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

public class DepartOrganization {

	/**
	 * Callback for download progress; it receives an integer percentage of the declared content
	 * length, and only when that percentage rises.
	 */
	public static interface DownloadProcessListener {
		void onProcess(int process);
	}

	private final static String TAG = DepartOrganization.class.getSimpleName();
	/**
	 * Tag for the timing lines logged at each import stage.
	 */
	private final static String ORGANALY_TAG = "OrgAnaly_" + TAG;

	/**
	 * Shared handle reassigned by every method that opens the database; the insert methods use it
	 * directly, so one of the decode methods must have set it first.
	 */
	private static SQLiteDatabase db;
	/**
	 * Compiled by the decode methods and closed when they finish; insertUserIntoDataBase and
	 * insertDepartmentIntoDataBase are usable only between those two points.
	 */
	private static SQLiteStatement mInsertVcardStmt = null;
	private static SQLiteStatement mInsertPositionStmt = null;
	private static SQLiteStatement mUpdateDepartmentStmt = null;
	/**
	 * Set by decodeContactFile(Context, String) and written into positions.data_status for every
	 * inserted position; updatePositionTable later deletes the imported users' rows whose
	 * data_status differs from it.
	 */
	private static long mTimeStamp;

	/**
	 * Jids inserted during the current import, used by updatePositionTable; a file that fails to
	 * decode has its own jids trimmed off again.
	 */
	private static ArrayList<String> mUserList = new ArrayList<String>();
	/**
	 * Keyed by tenement id + "_" + ext id, so when several users carry the same pair the last one
	 * read wins and tenementexts gets one row per pair.
	 */
	private static HashMap<String, JSONExtAttr> mTenementExtCache = new HashMap<String, JSONExtAttr>();

	private static DownloadProcessListener mDownloadProcessListener;

	/**
	 * Only one listener is kept; a new call replaces the old one, and null turns progress
	 * reporting off.
	 */
	public static void setDownloadProcessListener(DownloadProcessListener listener) {
		mDownloadProcessListener = listener;
	}

	/**
	 * Returns 1 on success, -2 for a malformed URL, -3 for a socket timeout, -4 for any other I/O
	 * error and -10 for anything else; the catch order matters because SocketTimeoutException is
	 * itself an IOException.
	 */
	public static int downloadOrgFile(Context context, String downloadURL, String localFileName) {
		long time1 = System.currentTimeMillis();
		InputStream is = null;
		FileOutputStream fos = null;
		BufferedInputStream bis = null;
		int result = 1;
		long totalSize = 0;
		long buffer = 0;
		try {
			URL url = new URL(downloadURL);
			URLConnection urlConn = url.openConnection();
			// Both the connect and read waits are capped at 15 seconds, so a stalled server ends
			// the download with -3.
			urlConn.setReadTimeout(15000);
			urlConn.setConnectTimeout(15000);
			is = urlConn.getInputStream();
			// The divisor for progress; an unknown length (-1) makes the percentage negative so
			// nothing is reported, and a length of 0 throws ArithmeticException, which ends as
			// -10, but only while a listener is set.
			long fileSize = urlConn.getContentLength();
			fos = new FileOutputStream(new File(localFileName));
			bis = new BufferedInputStream(is);
			byte[] buf = new byte[1024];
			int temp = -1;
			while ((temp = bis.read(buf, 0, buf.length)) != -1) {
				fos.write(buf, 0, temp);
				totalSize += temp;
				if (null != mDownloadProcessListener) {
					// Example with fileSize 2048: after the first 1024 bytes the percentage is 50,
					// above buffer 0, so 50 is reported and stored; after 2048 bytes 100 is
					// reported. Repeated values are suppressed.
					if (buffer < totalSize * 100 / fileSize) {
						mDownloadProcessListener.onProcess((int) (totalSize * 100 / fileSize));
						buffer = totalSize * 100 / fileSize;
					}
				}
			}
			long time2 = System.currentTimeMillis();
			JeLog.d(ORGANALY_TAG, "ORG download, time exhaust: " + (time2 - time1) + "ms");
		} catch (MalformedURLException e) {
			result = -2;
			JeLog.stackTrace(TAG, e);
		} catch (SocketTimeoutException e) {
			result = -3;
			JeLog.stackTrace(TAG, e);
		} catch (IOException e) {
			result = -4;
			JeLog.stackTrace(TAG, e);
		} catch (Exception e) {
			result = -10;
			JeLog.d(TAG, "ORG_LOAD_UNKNOWN_ERROR, Exception:" + e.getMessage());
			JeLog.stackTrace(TAG, e);
		} finally {
			// Close failures are only printed and do not change the returned code.
			try {
				if (bis != null) {
					bis.close();
				}
				if (is != null) {
					is.close();
				}
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Returns 3 when every extracted file decodes and 1 if any file fails; if the archive yields
	 * no directory, no file is decoded and 3 is still returned.
	 */
	public static int decodeContactFile(Context context, String filePath) {

		long time1 = System.currentTimeMillis();
		int result = 3;

		// Thirteen placeholders, bound in insertUserIntoDataBase in exactly this column order.
		final String table_contact_sql = new StringBuilder()
		    .append("insert into ")
		    .append("vcards")
		    .append("(")
		    .append("jid")
		    .append(",")
		    .append("nickname")
		    .append(",")
		    .append("sex")
		    .append(",")
		    .append("signatrue")
		    .append(",")
		    .append("companyEmail")
		    .append(",")
		    .append("workCell")
		    .append(",")
		    .append("workPager")
		    .append(",")
		    .append("pinyin")
		    .append(",")
		    .append("short_pinyin")
		    .append(",")
		    .append("english_name")
		    .append(",")
		    .append("avatar_url")
		    .append(",")
		    .append("version")
		    .append(",")
		    .append("main_version")
		    .append(") values(?,?,?,?,?,?,?,?,?,?,?,?,?)")
		    .toString();

		// Eleven placeholders; the last, data_status, receives mTimeStamp so the rows of this
		// import can be told apart from older ones.
		final String table_position_sql = new StringBuilder()
		    .append("insert into ")
		    .append("positions")
		    .append("(")
		    .append("tid")
		    .append(",")
		    .append("jid")
		    .append(",")
		    .append("org")
		    .append(",")
		    .append("orgunit")
		    .append(",")
		    .append("position")
		    .append(",")
		    .append("telephone")
		    .append(",")
		    .append("extphone")
		    .append(",")
		    .append("workemail")
		    .append(",")
		    .append("jobnumber")
		    .append(",")
		    .append("status")
		    .append(",")
		    .append("data_status")
		    .append(") values(?,?,?,?,?,?,?,?,?,?,?)")
		    .toString();

		// Only updates rows that already exist; departmentPrepare has to have inserted them, or
		// the JSON department is ignored.
		final String table_department_sql = new StringBuilder()
		    .append("update ")
		    .append("department")
		    .append(" set ")
		    .append("name")
		    .append(" = ?, ")
		    .append("count")
		    .append(" = ?, ")
		    .append("version")
		    .append(" = ? where ")
		    .append("id")
		    .append(" = ?")
		    .toString();

		// All three statements must be compiled before any file is decoded, because the per-file
		// method reuses them for every record.
		db = UserDataProvider.getHelperInstance(context).getWritableDatabase();
		mInsertVcardStmt = db.compileStatement(table_contact_sql);
		mInsertPositionStmt = db.compileStatement(table_position_sql);
		mUpdateDepartmentStmt = db.compileStatement(table_department_sql);
		// Clears what an earlier import left, so the position pruning and ext insertion cover only
		// this run.
		mUserList.clear();
		mTenementExtCache.clear();

		// Runs before parsing so that the department rows the update statement targets already
		// exist.
		departmentPrepare(context);
		mTimeStamp = (new Date()).getTime();

		long time_parseJSON_s = System.currentTimeMillis();
		// Entries are extracted under the archive path plus "_dir"; each file is decoded in its
		// own transaction, so one bad file does not undo the others.
		File dir = DepartOrganization.untarFile(new File(filePath));
		if (dir.exists()) {
			File[] files = dir.listFiles();
			for (File file : files) {
				// Subdirectories are not entered; only regular files directly in the extraction
				// directory are decoded, and each one is deleted after its attempt.
				if (file.isFile()) {
					if (false == decodeContactFile(context, file)) {
						result = 1;
					}
				}
			}
			// File.delete removes a directory only when it is empty, so this succeeds only if
			// nothing besides the deleted files remains.
			dir.delete();
		}
		// Closed only after the loop, since every file reuses the same compiled statements.
		if (mInsertVcardStmt != null) {
			mInsertVcardStmt.close();
		}
		if (mInsertPositionStmt != null) {
			mInsertPositionStmt.close();
		}
		if (mUpdateDepartmentStmt != null) {
			mUpdateDepartmentStmt.close();
		}
		long time_parseJSON_e = System.currentTimeMillis();
		JeLog.d(ORGANALY_TAG, "parse json and insert into DB, time exhaust: "
			+ (time_parseJSON_e - time_parseJSON_s) + "ms");

		long time20 = System.currentTimeMillis();
		// Must run before mUserList is cleared, because its DELETE is built from that list.
		updatePositionTable(context);
		mUserList.clear();
		long time21 = System.currentTimeMillis();
		JeLog.d(ORGANALY_TAG, "[1] Sync table [positions], time exhaust: " + (time21 - time20) + "ms");
		// Inserts one tenementexts row per cached tenement/ext pair; the cache is cleared right
		// after so the next import starts empty.
		updateTenementExtTable(context);
		mTenementExtCache.clear();

		long time22 = System.currentTimeMillis();
		JeLog.d(ORGANALY_TAG, "[2] Sync table [tenementexts], time exhaust: " + (time22 - time21)
			+ "ms");

		// Runs last so that contacts receives every vcards row written by all files.
		copyFromVcard2Contacts(context);

		long time23 = System.currentTimeMillis();
		JeLog.d(ORGANALY_TAG, "[3] copy from table [vcards] to [contacts], time exhaust: "
			+ (time23 - time22) + "ms");

		long time2 = System.currentTimeMillis();
		JeLog.d(ORGANALY_TAG, "decode org file , total time exhaust: " + (time2 - time1) + "ms");

		return result;
	}

	/**
	 * Expects a top-level object whose "departments" and "users" keys hold arrays, and streams
	 * them record by record. All writes share one transaction: any exception leaves it unmarked,
	 * so endTransaction rolls it back. The jids this file added are then removed from mUserList,
	 * and the file is deleted either way. The db handle and the three statements must already be
	 * prepared by the caller.
	 */
	public static boolean decodeContactFile(Context context, File file) {

		boolean result = true;
		JSONReader reader = null;
		// Remembers where this file's jids start in mUserList, so a failure can trim back to
		// exactly this point.
		int userCount = mUserList.size();
		db.beginTransaction();
		try {
			// Turns off the handle's own locking for the bulk writes and turns it on again in
			// finally, so nothing else may use the handle meanwhile.
			db.setLockingEnabled(false);

			// Streaming reader: only one department or user object is held in memory at a time,
			// however large the file.
			reader = new JSONReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			reader.startObject(); // Object ={}
			while (reader.hasNext()) {
				String key = (String) reader.readObject(); // key =String
				Log.d(TAG, "key: " + key);
				if (key.equals("departments")) {
					reader.startArray();
					while (reader.hasNext()) {
						JSONDepartment department = reader.readObject(JSONDepartment.class);
						insertDepartmentIntoDataBase(context, department);
					}
					reader.endArray();
				} else if (key.equals("users")) {
					reader.startArray();
					while (reader.hasNext()) {
						JSONUser user = reader.readObject(JSONUser.class);
						insertUserIntoDataBase(context, user);
						// The jid is recorded only after its rows were written, so the list
						// matches what this transaction inserted.
						mUserList.add(user.getJid());
					}
					reader.endArray();
				} else {
					JeLog.e(TAG, "unknow key: " + key);
					// Any key other than departments or users has its value read and skipped.
					reader.readObject();
				}
			}
			reader.endObject();
			result = true;
			db.setTransactionSuccessful();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			result = false;
		} catch (Exception e) {
			JeLog.e(TAG, "catch an unknow Exception :\n" + e.getMessage());
			JeLog.stackTrace(TAG, e);
			result = false;
		} finally {
			db.setLockingEnabled(true);
			if (reader != null) {
				reader.close();
			}
			if (file != null) {
				file.delete();
			}
			if (!result) {
				// Example: 120 jids before this file, 30 added, then a parse error; subList(120,
				// 150).clear() leaves the first 120 and drops the 30 whose rows were rolled back.
				mUserList.subList(userCount, mUserList.size()).clear();
			}
			// Commits only if setTransactionSuccessful was reached; otherwise every department,
			// user, meta and ext write of this file is undone.
			db.endTransaction();
		}
		return result;
	}

	/**
	 * Single-file form: gunzips one JSON file and imports it in a single transaction together with
	 * the stale marking of positions, returning 3 on success and 1 otherwise. The follow-up steps
	 * run as in the archive form.
	 */
	public static int decodeContactFile1(Context context, String localFileName) {
		long time1 = System.currentTimeMillis();
		int result = 1;
		JSONReader reader = null;
		final String table_contact_sql = new StringBuilder()
		    .append("insert into ")
		    .append("vcards")
		    .append("(")
		    .append("jid")
		    .append(",")
		    .append("nickname")
		    .append(",")
		    .append("sex")
		    .append(",")
		    .append("signatrue")
		    .append(",")
		    .append("companyEmail")
		    .append(",")
		    .append("workCell")
		    .append(",")
		    .append("workPager")
		    .append(",")
		    .append("pinyin")
		    .append(",")
		    .append("short_pinyin")
		    .append(",")
		    .append("english_name")
		    .append(",")
		    .append("avatar_url")
		    .append(",")
		    .append("version")
		    .append(",")
		    .append("main_version")
		    .append(") values(?,?,?,?,?,?,?,?,?,?,?,?,?)")
		    .toString();

		final String table_position_sql = new StringBuilder()
		    .append("insert into ")
		    .append("positions")
		    .append("(")
		    .append("tid")
		    .append(",")
		    .append("jid")
		    .append(",")
		    .append("org")
		    .append(",")
		    .append("orgunit")
		    .append(",")
		    .append("position")
		    .append(",")
		    .append("telephone")
		    .append(",")
		    .append("extphone")
		    .append(",")
		    .append("workemail")
		    .append(",")
		    .append("jobnumber")
		    .append(",")
		    .append("status")
		    .append(",")
		    .append("data_status")
		    .append(") values(?,?,?,?,?,?,?,?,?,?,?)")
		    .toString();

		final String table_department_sql = new StringBuilder()
		    .append("update ")
		    .append("department")
		    .append(" set ")
		    .append("name")
		    .append(" = ?, ")
		    .append("count")
		    .append(" = ?, ")
		    .append("version")
		    .append(" = ? where ")
		    .append("id")
		    .append(" = ?")
		    .toString();

		// Sets data_status to -1 on every position row; it runs inside the import transaction, so
		// a rollback restores the previous values.
		final String table_real_sql = new StringBuilder()
		    .append("update ")
		    .append("positions")
		    .append(" set ")
		    .append("data_status")
		    .append(" = -1")
		    .toString();

		db = UserDataProvider.getHelperInstance(context).getWritableDatabase();
		mInsertVcardStmt = db.compileStatement(table_contact_sql);
		mInsertPositionStmt = db.compileStatement(table_position_sql);
		mUpdateDepartmentStmt = db.compileStatement(table_department_sql);
		mUserList.clear();
		mTenementExtCache.clear();

		departmentPrepare(context);
		// Temporary file holding the decompressed JSON, next to the source and deleted in finally.
		File tarFile = new File(localFileName + ".json"); // create json file
		// unzipFile only prints its errors; if decompression fails, opening or parsing this file
		// throws below and the result stays 1.
		unzipFile(localFileName, tarFile); // gunzip file to json file
		long time_parseJSON_s = System.currentTimeMillis();
		// One transaction covers the stale marking and every insert, so a failure anywhere leaves
		// positions and all other tables as they were.
		db.beginTransaction();
		try {
			db.setLockingEnabled(false);
			// mark all positions as stale before import
			db.execSQL(table_real_sql);
			reader = new JSONReader(new InputStreamReader(new FileInputStream(tarFile), "UTF-8"));
			reader.startObject(); // Object ={}
			while (reader.hasNext()) {
				String key = (String) reader.readObject(); // key =String
				Log.d(TAG, "key: " + key);
				if (key.equals("departments")) {
					reader.startArray();
					while (reader.hasNext()) {
						JSONDepartment department = reader.readObject(JSONDepartment.class);
						insertDepartmentIntoDataBase(context, department);
					}
					reader.endArray();
				} else if (key.equals("users")) {
					reader.startArray();
					while (reader.hasNext()) {
						JSONUser user = reader.readObject(JSONUser.class);
						insertUserIntoDataBase(context, user);
						mUserList.add(user.getJid());
					}
					reader.endArray();
				} else {
					JeLog.e(TAG, "unknow key: " + key);
					reader.readObject();
				}
			}
			reader.endObject();
			result = 3;
			db.setTransactionSuccessful();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (Exception e) {
			JeLog.e(TAG, "catch an unknow Exception :\n" + e.getMessage());
			JeLog.stackTrace(TAG, e);
		} finally {
			db.setLockingEnabled(true);
			if (reader != null) {
				reader.close();
			}
			if (tarFile != null) {
				tarFile.delete();
			}
			// Closed here, unlike in the archive form, because no further file will use them.
			if (mInsertVcardStmt != null) {
				mInsertVcardStmt.close();
			}
			if (mInsertPositionStmt != null) {
				mInsertPositionStmt.close();
			}
			if (mUpdateDepartmentStmt != null) {
				mUpdateDepartmentStmt.close();
			}
			db.endTransaction();
		}
		long time_parseJSON_e = System.currentTimeMillis();
		JeLog.d(ORGANALY_TAG, "parse json and insert into DB, time exhaust: "
			+ (time_parseJSON_e - time_parseJSON_s) + "ms");

		long time20 = System.currentTimeMillis();
		// On failure the inserts were rolled back, so the list is emptied and updatePositionTable
		// returns early instead of deleting the users' existing positions.
		if (result != 3) {
			mUserList.clear();
		}
		updatePositionTable(context);
		mUserList.clear();
		long time21 = System.currentTimeMillis();
		JeLog.d(ORGANALY_TAG, "[1] Sync table [positions], time exhaust: " + (time21 - time20) + "ms");
		updateTenementExtTable(context);
		mTenementExtCache.clear();

		long time22 = System.currentTimeMillis();
		JeLog.d(ORGANALY_TAG, "[2] Sync table [tenementexts], time exhaust: " + (time22 - time21)
			+ "ms");

		// Runs whatever the result, copying whatever vcards rows exist at this point.
		copyFromVcard2Contacts(context);

		long time23 = System.currentTimeMillis();
		JeLog.d(ORGANALY_TAG, "[3] copy from table [vcards] to [contacts], time exhaust: "
			+ (time23 - time22) + "ms");

		long time2 = System.currentTimeMillis();
		JeLog.d(ORGANALY_TAG, "decode org file , total time exhaust: " + (time2 - time1) + "ms");

		return result;
	}

	/**
	 * Decompresses the gzip file at sourcePath into targetFile in 1 KB chunks; errors are only
	 * printed, so the caller cannot tell and the target may be missing or partial.
	 */
	private static void unzipFile(String sourcePath, File targetFile) {

		long time1 = System.currentTimeMillis();
		GZIPInputStream gis = null;
		FileOutputStream foutput = null;
		try {
			gis = new GZIPInputStream(new FileInputStream(sourcePath));
			foutput = new FileOutputStream(targetFile);
			byte[] buf = new byte[1024];
			int temp = -1;
			while ((temp = gis.read(buf, 0, buf.length)) != -1) {
				foutput.write(buf, 0, temp);
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (gis != null) {
					gis.close();
				}
				if (foutput != null) {
					foutput.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		long time2 = System.currentTimeMillis();
		JeLog.d(ORGANALY_TAG, "gunzip file, time exhaust: " + (time2 - time1) + "ms");
	}

	/**
	 * Extracts a gzip-compressed tar into sourceFile's path plus "_dir", recreating entry
	 * subfolders, and returns that directory. Any error is printed and the directory is returned
	 * anyway, holding whatever was written before the error.
	 */
	private static File untarFile(File sourceFile) {
		long time1 = System.currentTimeMillis();
		String resultFilePath = "";
		BufferedInputStream bis = null;
		ArchiveInputStream is = null;
		try {
			GZIPInputStream gzInput = new GZIPInputStream(new BufferedInputStream(
			    new FileInputStream(sourceFile)));
			is = new ArchiveStreamFactory().createArchiveInputStream("tar", gzInput);
			// Entry bytes are read through bis; the tar stream signals end of data at each entry
			// boundary, so the byte loop below stops at the end of the current entry.
			bis = new BufferedInputStream(is);
			TarArchiveEntry entry = (TarArchiveEntry) is.getNextEntry();
			resultFilePath = sourceFile.getPath() + "_dir";
			while (null != entry) {
				// Example: entry "a/b.json" becomes resultFilePath + separator + "a" + separator +
				// "b.json", with the platform separator in place of "/".
				String name = entry.getName(); // get (temp1/temp2/temp3.file)
				String[] names = name.split("/");
				String fileName = resultFilePath;
				for (int i = 0; i < names.length; i++) {
					String str = names[i];
					fileName = fileName + File.separator + str;
				}
				// Compares canonical paths, so an entry whose name climbs out with ".." or
				// resolves elsewhere is logged and skipped, and the loop still advances to the
				// next entry.
				if (!isInsideDir(new File(resultFilePath), new File(fileName))) {
					JeLog.e(TAG, "skip tar entry outside target dir: " + name);
					entry = (TarArchiveEntry) is.getNextEntry();
					continue;
				}
				// Tar directory entries end with "/" and only create folders; every other entry is
				// copied as a file.
				if (!name.endsWith("/")) {
					File file = new File(fileName);
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					// createNewFile does nothing if the file exists, and the FileOutputStream then
					// truncates it, so a repeated entry name overwrites the earlier one.
					file.createNewFile();
					BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
					    new FileOutputStream(file));
					// Copies one byte at a time; both sides are buffered, so this does not turn
					// into one system call per byte.
					while (true) {
						int b = bis.read();
						if (b == -1) {
							break;
						}
						bufferedOutputStream.write(b);
					}

					bufferedOutputStream.flush();
					bufferedOutputStream.close();
				} else {
					File file = new File(fileName);
					if (!file.exists()) {
						file.mkdirs();
					}
				}
				entry = (TarArchiveEntry) is.getNextEntry();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ArchiveException ex) {
			ex.printStackTrace();
		} finally {
			// Closing bis also closes the archive, gzip and file streams it wraps.
			try {
				if (bis != null) {
					bis.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		long time2 = System.currentTimeMillis();
		JeLog.d(ORGANALY_TAG, "untar file, time exhaust: " + (time2 - time1) + "ms");

		return new File(resultFilePath);
	}

	/**
	 * Writes a department's name, member count and version onto its existing row, then replaces
	 * its contactvsgroup membership. Old rows for the gid are deleted and the members are
	 * reinserted with multi-row INSERTs of at most 500 rows each. sortnum is each member's index
	 * in the list; for example, 1200 members give batches of 500, 500 and 200 with sortnum 0 to
	 * 1199.
	 */
	public static void insertDepartmentIntoDataBase(Context context, JSONDepartment department) {
		List<String> jids = department.getMembers();
		mUpdateDepartmentStmt.clearBindings();
		mUpdateDepartmentStmt.bindString(1, department.getName());
		// A null member list counts as 0, and the same null check below skips the inserts.
		mUpdateDepartmentStmt.bindLong(2, (jids == null) ? 0 : jids.size());
		mUpdateDepartmentStmt.bindString(3, department.getVersion());
		mUpdateDepartmentStmt.bindString(4, department.getId());
		mUpdateDepartmentStmt.executeUpdateDelete();

		String gid = department.getId();
		String table_contactvsgroup_delete_sql = "delete from contactvsgroup where gid = ?";
		// Runs even when the list is empty, so a department without members ends up with no
		// mapping rows.
		db.execSQL(table_contactvsgroup_delete_sql, new String[] { gid });

		if (jids == null || jids.isEmpty()) {
			return;
		}
		int i = 0;
		int count = 0;
		String sql = new StringBuilder().append("insert into ").append("contactvsgroup")
		    .append("(").append("gid").append(",")
		    .append("jid").append(",").append("sortnum")
		    .append(") values ").toString();
		StringBuilder relationBuild = new StringBuilder(sql);
		for (String jid : jids) {
			// flush a full batch of 500 rows before adding the next one
			if (i >= 500) {
				// Removes the trailing comma after the last value tuple so the INSERT is valid.
				relationBuild.deleteCharAt(relationBuild.lastIndexOf(","));
				db.execSQL(relationBuild.toString());
				relationBuild = new StringBuilder(sql);
				i = 0;
			}
			// Values are inlined in the SQL text, so each one goes through sqlEscape; count keeps
			// running across batches so sortnum stays continuous.
			relationBuild.append("('").append(sqlEscape(department.getId())).append("','")
			    .append(sqlEscape(jid)).append("','").append(count).append("'),");
			count++;
			i++;
		}
		// Sends the final batch; with a non-empty list it holds between 1 and 500 rows.
		if (i > 0) {
			relationBuild.deleteCharAt(relationBuild.lastIndexOf(","));
			db.execSQL(relationBuild.toString());
		}
	}

	/**
	 * Writes one user: a vcards row, the user-level metas, and for each tenement a positions row
	 * tagged with mTimeStamp, that tenement's metas and its ext attributes. A null user is
	 * ignored. The compiled statements and db must be prepared by a decode method first.
	 */
	public static void insertUserIntoDataBase(Context context, JSONUser user) {
		if (null == user) {
			return;
		}
		List<JSONMeta> jMetas = null;
		List<JSONTenement> jTenements = null;
		List<JSONExtAttr> jExtAttrs = null;
		String jid = user.getJid();

		mInsertVcardStmt.clearBindings();
		mInsertVcardStmt.bindString(1, user.getJid());
		mInsertVcardStmt.bindString(2, user.getName());
		mInsertVcardStmt.bindString(3, user.getGender());
		mInsertVcardStmt.bindString(4, user.getSignature());
		mInsertVcardStmt.bindString(5, user.getEmail());
		mInsertVcardStmt.bindString(6, user.getMobile());
		mInsertVcardStmt.bindString(7, user.getSipAccount());
		mInsertVcardStmt.bindString(8, user.getFull_py());
		mInsertVcardStmt.bindString(9, user.getShort_py());
		mInsertVcardStmt.bindString(10, user.getEnglishName());
		mInsertVcardStmt.bindString(11, user.getAvatar());
		mInsertVcardStmt.bindString(12, user.getVersion());
		mInsertVcardStmt.bindString(13, user.getMainVersion());
		mInsertVcardStmt.executeInsert();

		jMetas = user.getMetas();
		if (null != jMetas && !jMetas.isEmpty()) {
			String sql = new StringBuilder().append("insert into ").append("metas")
			    .append("(").append("tid").append(",")
			    .append("jid").append(",").append("id").append(",")
			    .append("dn").append(",").append("showmode").append(",")
			    .append("category").append(") ").append("values ").toString();
			StringBuilder metasBuild = new StringBuilder(sql);
			for (JSONMeta meta : jMetas) {
				// User-level metas are stored with an empty tid, whereas the tenement metas below
				// carry the tenement id.
				metasBuild.append("('").append("").append("','").append(sqlEscape(jid)).append("','")
				    .append(sqlEscape(meta.getId())).append("','").append(sqlEscape(meta.getDn())).append("','")
				    .append(sqlEscape(meta.getShowMode())).append("','").append(sqlEscape(meta.getCategory()))
				    .append("'),");
			}
			// The list was checked to be non-empty, so there is always a trailing comma to remove.
			metasBuild.deleteCharAt(metasBuild.lastIndexOf(","));
			db.execSQL(metasBuild.toString());
		}

		jTenements = user.getTenements();
		// A user with no tenements stops here, after the vcard and user metas.
		if (null == jTenements || jTenements.isEmpty()) {
			return;
		}
		for (JSONTenement jsonTenement : jTenements) {

			String tid = jsonTenement.getTenementId();
			mInsertPositionStmt.clearBindings();
			mInsertPositionStmt.bindString(1, tid);
			mInsertPositionStmt.bindString(2, jid);
			mInsertPositionStmt.bindString(3, jsonTenement.getOrg());
			mInsertPositionStmt.bindString(4, jsonTenement.getOrgunit());
			mInsertPositionStmt.bindString(5, jsonTenement.getPosition());
			mInsertPositionStmt.bindString(6, jsonTenement.getTelephone());
			mInsertPositionStmt.bindString(7, jsonTenement.getExtTelephone());
			mInsertPositionStmt.bindString(8, jsonTenement.getWorkEmail());
			mInsertPositionStmt.bindString(9, jsonTenement.getJobNumber());
			mInsertPositionStmt.bindString(10, jsonTenement.getMemberStatus());
			// Tags the row with this import's timestamp; updatePositionTable keeps only rows
			// carrying it for the users just imported.
			mInsertPositionStmt.bindLong(11, mTimeStamp);
			mInsertPositionStmt.executeInsert();

			jMetas = jsonTenement.getMetas();
			if (null != jMetas && !jMetas.isEmpty()) {
				String table_sql = new StringBuilder().append("insert into ")
				    .append("metas").append("(")
				    .append("tid").append(",")
				    .append("jid").append(",").append("id")
				    .append(",").append("dn").append(",")
				    .append("showmode").append(",")
				    .append("category").append(") ").append("values ").toString();
				StringBuilder metasBuild = new StringBuilder(table_sql);
				for (JSONMeta meta : jMetas) {
					metasBuild.append("('").append(sqlEscape(tid)).append("','").append(sqlEscape(jid)).append("','")
					    .append(sqlEscape(meta.getId())).append("','").append(sqlEscape(meta.getDn())).append("','")
					    .append(sqlEscape(meta.getShowMode())).append("','").append(sqlEscape(meta.getCategory()))
					    .append("'),");
				}
				metasBuild.deleteCharAt(metasBuild.lastIndexOf(","));
				db.execSQL(metasBuild.toString());

			}

			jExtAttrs = jsonTenement.getExts();
			if (null == jExtAttrs || jExtAttrs.isEmpty()) {
				// Skips only this tenement's ext step; the loop goes on with the user's next
				// tenement.
				continue;
			}
			String getExts_table_sql = new StringBuilder().append("insert into ")
			    .append("contactexts").append("(")
			    .append("tid").append(",")
			    .append("jid").append(",")
			    .append("extid").append(",")
			    .append("value").append(",")
			    .append("showmode").append(") ").append("values ").toString();
			StringBuilder extBuild = new StringBuilder(getExts_table_sql);
			for (JSONExtAttr jsonExtAttr : jExtAttrs) {
				// Also caches the attribute for tenementexts; a later user with the same tenement
				// and ext id replaces this entry.
				mTenementExtCache.put(tid + "_" + jsonExtAttr.getId(), jsonExtAttr);
				extBuild.append("('").append(sqlEscape(tid)).append("','").append(sqlEscape(jid)).append("','")
				    .append(sqlEscape(jsonExtAttr.getId())).append("','").append(sqlEscape(jsonExtAttr.getValue()))
				    .append("','").append(sqlEscape(jsonExtAttr.getShowMode())).append("'),");
			}
			extBuild.deleteCharAt(extBuild.lastIndexOf(","));
			db.execSQL(extBuild.toString());
		}
	}

	/**
	 * Removes the department rows whose id appears in OrgUpdateList with status 2, the status that
	 * departmentPrepare treats as deletion.
	 */
	public static void deleteDepartments(Context context) {
		String statement = "DELETE FROM department WHERE id IN (SELECT gid FROM OrgUpdateList WHERE status = ?);";
		db = UserDataProvider.getHelperInstance(context).getWritableDatabase();
		db.execSQL(statement, new String[] { String.valueOf(2) });
	}

	/**
	 * Stores the list order as OrgUpdateList.sortnum: for departments [A, B, C], A gets 0, B 1 and
	 * C 2. All updates share one transaction.
	 */
	public static void updateDepartmentSort(Context context, List<Department> departments) {
		String table_orgupload_sql = "update OrgUpdateList set sortnum = ? where gid = ?";
		db = UserDataProvider.getHelperInstance(context).getWritableDatabase();
		db.beginTransaction();

		try {
			int i = 0;
			for (Department dep : departments) {
				db.execSQL(table_orgupload_sql, new String[] { String.valueOf(i++), dep.getID() });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * before get JSON data.<br>
	 * update data from OrgUpdateList to Department.
	 * */
	public static void departmentPrepare(Context context) {
		long time1 = System.currentTimeMillis();

		// Applies OrgUpdateList to department in one transaction: status 1 rows are inserted,
		// status 3 and 0 rows are updated with the same statement, and status 2 ids are deleted.
		final String table_dep_insert_sql = new StringBuilder()
		    .append("insert into ")
		    .append("department")
		    .append(" (")
		    .append("id")
		    .append(", ")
		    .append("tid")
		    .append(", ")
		    .append("parentID")
		    .append(", ")
		    .append("name")
		    .append(", ")
		    .append("sortnum")
		    .append(") values (?,?,?,?,?)")
		    .toString();
		final String table_dep_update_sql = new StringBuilder()
		    .append("update ")
		    .append("department")
		    .append(" set ")
		    .append("tid")
		    .append(" = ?, ")
		    .append("parentID")
		    .append(" = ?, ")
		    .append("name")
		    .append(" = ?, ")
		    .append("sortnum")
		    .append(" = ?")
		    .append(" where ")
		    .append("id")
		    .append(" = ?")
		    .toString();

		db = UserDataProvider.getHelperInstance(context).getWritableDatabase();
		SQLiteStatement insertDep = db.compileStatement(table_dep_insert_sql);
		SQLiteStatement updateDep = db.compileStatement(table_dep_update_sql);
		db.beginTransaction();
		try {
			// department table add
			Log.d(TAG, "update table [department] from [OrgUpdateList]");
			HashMap<String, Department> deps = OrgUpdateListHelper.getHelperInstance(context)
			    .getDepartmentsByStatus(1);
			Iterator<String> i1 = deps.keySet().iterator();
			while (i1.hasNext()) {
				String key = (String) i1.next();
				Department department = deps.get(key);
				insertDep.clearBindings();
				insertDep.bindString(1, department.getID());
				insertDep.bindString(2, department.getTid());
				insertDep.bindString(3, department.getParentID());
				insertDep.bindString(4, department.getName());
				insertDep.bindLong(5, department.getSortnum());
				insertDep.executeInsert();
			}
			// department table update
			deps = OrgUpdateListHelper.getHelperInstance(context).getDepartmentsByStatus(3);
			Iterator<String> i2 = deps.keySet().iterator();
			while (i2.hasNext()) {
				String key = (String) i2.next();
				Department department = deps.get(key);
				updateDep.clearBindings();
				updateDep.bindString(1, department.getTid());
				updateDep.bindString(2, department.getParentID());
				updateDep.bindString(3, department.getName());
				updateDep.bindLong(4, department.getSortnum());
				updateDep.bindString(5, department.getID());
				// Affects no row if the id is not present in department; no insert follows in that
				// case.
				updateDep.executeUpdateDelete();
			}
			// department table no change. the update means update sortnum
			deps = OrgUpdateListHelper.getHelperInstance(context).getDepartmentsByStatus(0);
			Iterator<String> i3 = deps.keySet().iterator();
			while (i3.hasNext()) {
				String key = (String) i3.next();
				Department department = deps.get(key);
				updateDep.clearBindings();
				updateDep.bindString(1, department.getTid());
				updateDep.bindString(2, department.getParentID());
				updateDep.bindString(3, department.getName());
				updateDep.bindLong(4, department.getSortnum());
				updateDep.bindString(5, department.getID());
				updateDep.executeUpdateDelete();
			}
			// delete Departments
			deps = OrgUpdateListHelper.getHelperInstance(context).getDepartmentsByStatus(2);
			List<String> delete_tmp = new ArrayList<String>();
			delete_tmp.addAll(deps.keySet());
			// Collects the keys of the status-2 map, which departmentPrepare treats as department
			// ids, and deletes them through DepartmentHelper.
			DepartmentHelper.getHelperInstance(context).deleteDepartments(delete_tmp);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			// The statements are closed after the transaction ends, even when an exception
			// escapes.
			insertDep.close();
			updateDep.close();
		}
		long time2 = System.currentTimeMillis();
		JeLog.d(ORGANALY_TAG, "departmentPrepare, time exhaust: " + (time2 - time1) + "ms");
	}

	/**
	 * Runs three clean-ups in order: top department names, then invalid contactvsgroup rows, then
	 * contacts. The contacts step must come last because it deletes every contact that no longer
	 * has a contactvsgroup row.
	 */
	public static void dataBaseSync(Context context) {
		long time1 = System.currentTimeMillis();
		// sync table [department]
		DepartmentHelper.getHelperInstance(context).updateTopDepartmentName();
		long time2 = System.currentTimeMillis();
		JeLog.d(ORGANALY_TAG, "[1] Sync table [department], time exhaust: " + (time2 - time1)
			+ "ms");
		ContactVsGroupHelper.getHelperInstance(context).deleteInvalidMap();
		long time3 = System.currentTimeMillis();
		JeLog.d(ORGANALY_TAG, "[2] Sync table [contactvsgroup], time exhaust: " + (time3 - time2)
			+ "ms");
		updateContactTable(context);
		long time4 = System.currentTimeMillis();
		JeLog.d(ORGANALY_TAG, "[3] Sync table [contacts](1), time exhaust: " + (time4 - time3)
			+ "ms");
	}

	/**
	 * Deletes every contact whose jid has no row in contactvsgroup, so it depends on that table
	 * being cleaned up first.
	 */
	public static void updateContactTable(Context context) {
		db = UserDataProvider.getHelperInstance(context).getWritableDatabase();
		db.beginTransaction();
		String statement = "DELETE FROM contacts WHERE jid NOT IN (SELECT jid FROM contactvsgroup) ";
		Log.d(TAG, statement);
		db.execSQL(statement);
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Deletes the positions of the users just imported whose data_status is not this import's
	 * timestamp, meaning rows from earlier imports or rows marked -1. Example: jids a and b with
	 * timestamp 5000 give "delete from positions where jid in ('a','b') and data_status != 5000".
	 * An empty list returns early, since with no comma to remove the deleteCharAt call would fail.
	 */
	private static void updatePositionTable(Context context) {
		if (null == mUserList || mUserList.isEmpty()) {
			return;
		}
		db = UserDataProvider.getHelperInstance(context).getWritableDatabase();
		StringBuilder sqlBuild = new StringBuilder();
		sqlBuild.append("delete from ").append("positions")
		    .append(" where ").append("jid").append(" in (");
		for (String jid : mUserList) {
			sqlBuild.append("'").append(sqlEscape(jid)).append("',");
		}
		sqlBuild.deleteCharAt(sqlBuild.lastIndexOf(","));
		sqlBuild.append(") and ").append("data_status").append(" != ")
		    .append(mTimeStamp);

		db.beginTransaction();
		db.execSQL(sqlBuild.toString());
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Inserts one tenementexts row per cached tenement/ext pair, taking dn and category from the
	 * cached attribute, all in one transaction.
	 */
	private static void updateTenementExtTable(Context context) {
		if (null == mTenementExtCache || mTenementExtCache.isEmpty()) {
			return;
		}
		final String table_tenementext_sql = new StringBuilder()
		    .append("insert into ")
		    .append("tenementexts")
		    .append("(")
		    .append("tid")
		    .append(",")
		    .append("extid")
		    .append(",")
		    .append("dn")
		    .append(",")
		    .append("category")
		    .append(") ")
		    .append("values(?,?,?,?)")
		    .toString();

		db = UserDataProvider.getHelperInstance(context).getWritableDatabase();
		SQLiteStatement mInsertTenementExtStmt = db.compileStatement(table_tenementext_sql);
		db.beginTransaction();
		try {

			Iterator<String> iterator = mTenementExtCache.keySet().iterator();
			while (iterator.hasNext()) {
				String key = iterator.next();
				// The tenement id is the text before the first '_' in the key; for example,
				// "t1_e9" gives "t1".
				String tid = key.substring(0, key.indexOf('_'));
				JSONExtAttr extAttr = mTenementExtCache.get(key);
				mInsertTenementExtStmt.clearBindings();
				mInsertTenementExtStmt.bindString(1, tid);
				mInsertTenementExtStmt.bindString(2, extAttr.getId());
				mInsertTenementExtStmt.bindString(3, extAttr.getDn());
				mInsertTenementExtStmt.bindString(4, extAttr.getCategory());
				mInsertTenementExtStmt.executeInsert();
			}
			db.setTransactionSuccessful();
		} finally {
			if (mInsertTenementExtStmt != null) {
				mInsertTenementExtStmt.close();
			}
			db.endTransaction();
		}
	}

	/**
	 * Copies every vcards row into contacts with a single INSERT ... SELECT, mapping nickname to
	 * name and keeping jid, pinyin and sex.
	 */
	private static void copyFromVcard2Contacts(Context context) {
		StringBuilder sql_copy = new StringBuilder("insert into ")
		    .append("contacts").append("(")
		    .append("jid").append(", ").append("name")
		    .append(", ").append("pinyin").append(", ").append("sex")
		    .append(") select ").append("jid").append(", ")
		    .append("nickname").append(", ").append("pinyin")
		    .append(", ").append("sex").append(" from ")
		    .append("vcards");
		db = UserDataProvider.getHelperInstance(context).getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL(sql_copy.toString());
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Removes one user from one tenement by deleting the position, the ext attributes and the
	 * group mappings for that tid/jid pair.
	 */
	public static void removeUserFromTenement(Context context, String tid, String jid) {
		PositionHelper.getHelperInstance(context).delPosition(tid, jid);
		ExtAttrHelper.getHelperInstance(context).delExtAttrsFromTenement(tid, jid);
		ContactVsGroupHelper.getHelperInstance(context).deleteByTidAndJid(tid, jid);
	}

	/**
	 * Order matters: the tenement's departments go first, so deleteInvalidMap and
	 * updateContactTable can then remove the mappings and contacts left without a department.
	 */
	public static void removeTenement(Context context, String tid) {
		DepartmentHelper.getHelperInstance(context).deleteDepartmentsByTid(tid);
		ContactVsGroupHelper.getHelperInstance(context).deleteInvalidMap();
		updateContactTable(context);
		TenementHelper.getHelperInstance(context).deleteTenement(tid);
		AppHelper.getHelperInstance(context).delAppsByTid(tid);
	}

	/**
	 * Canonical paths resolve ".." and links; the appended separator keeps a sibling such as
	 * "/x/dir_b" from passing as inside "/x/dir".
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		String path = file.getCanonicalPath();
		return path.equals(base) || path.startsWith(base + File.separator);
	}

	// Escapes a value for use inside a single-quoted SQL literal
	private static String sqlEscape(Object value) {
		// Doubles each single quote, so O'Neil becomes O''Neil; String.valueOf turns null into the
		// text "null", which is then stored as that word.
		return String.valueOf(value).replace("'", "''");
	}
}
