/*
 * Stores and reads offline-file transfer records through the app's content provider for the
 * offline files table. Rows are keyed by the "oid" column, which holds an OfflineFile's bid, and
 * some lookups also go through "fileid" or "peer". Writers turn an OfflineFile into ContentValues
 * and format its timestamp with millisecond precision. Readers rebuild OfflineFile objects,
 * parsing that timestamp with the seconds or the milliseconds format depending on
 * DateUtils.isSecondTime. getHelperInstance hands out one shared instance bound to the application
 * context, and both date formats are instance fields used by every call on it. Bulk passes over
 * the table mark in-flight transfers as failed, retire a peer's active file ids, and rewrite
 * stored path prefixes.
 */
package com.renlelia.qixin.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.renlelia.qixin.service.JeLog;
import com.renlelia.qixin.service.OfflineFile;
import com.renlelia.qixin.utils.Constant;
import com.renlelia.qixin.utils.DateUtils;
import com.renlelia.qixin.utils.PathUtils;
import com.renlelia.qixin.utils.Utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class OfflineFileHelper {
    private static final String TAG = OfflineFileHelper.class.getSimpleName();
    
    /**
     * Target of every ContentResolver call here; when the instance comes from getHelperInstance
     * this is the application context.
     */
    private Context mContext;
    /**
     * Lazily created shared instance returned by getHelperInstance.
     */
    private static OfflineFileHelper mOfflineFileHelper = null;
    // “yyyy/MM/dd HH:mm:ss:SSS”
    DateFormat mMilliSecondFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss:SSS", Locale.ENGLISH);
    // “yyyy/MM/dd HH:mm:ss”
    DateFormat mSecondFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.ENGLISH);

    /**
     * Stores the context as given, without converting it to the application context; instances
     * built this way are separate from the shared one.
     */
    public OfflineFileHelper(Context context) {
        this.mContext = context;
    }
    
    /**
     * Double-checked creation: only the first call builds the instance, from its context's
     * application context. Later calls ignore their argument and return that same object.
     */
    public static OfflineFileHelper getHelperInstance(Context context) {
    	if(mOfflineFileHelper == null) {
    		synchronized (OfflineFileHelper.class) {
				if(mOfflineFileHelper == null) {
					mOfflineFileHelper = new OfflineFileHelper(context.getApplicationContext());
				}
			}
    	}
    	return mOfflineFileHelper;
    }
    
    /**
     * Inserts a new row without first checking whether the oid is already stored;
     * insertOrUpdateOnQueryFirst does that check.
     */
    public void addOfflineFile(OfflineFile offlineFile) {
        ContentValues values = new ContentValues();
        values.put("oid", offlineFile.getBid());
        values.put("peer", offlineFile.getPeer());
        values.put("fileid", offlineFile.getFileId());
        // Filename and filepath go through Utils.encodeFileNameString2 before storage. The readers
        // below set them back exactly as stored, and the three-argument updateOfflineFile writes
        // them without this step.
        values.put("filename", Utils.encodeFileNameString2(offlineFile.getFilename()));
        values.put("filepath", Utils.encodeFileNameString2(offlineFile.getFilepath()));
        values.put("fileaddr", offlineFile.getFileaddr());
        values.put("filesize", offlineFile.getFilesize());
        values.put("progress", offlineFile.getProgress());
        // The fixed-width, zero-padded pattern makes string order match time order for rows
        // written here, which the "timestamp DESC" sort in getOfflineFileList relies on.
        String timeStampSrc = mMilliSecondFormat.format(offlineFile.getTimeStamp());
        
        values.put("timestamp", timeStampSrc);
        values.put("status", offlineFile.getStatus());
        values.put("file_status", offlineFile.getFilestatus());
        // Booleans are stored as 1/0; readers treat only 1 as true.
        values.put("islocal", offlineFile.isLocal() ? 1 : 0);
        values.put("iserror", offlineFile.isError() ? 1 : 0);
        values.put("direction", offlineFile.getDirection());
        values.put("transfer_size", offlineFile.getTransfersize());
        values.put("download_url", offlineFile.getDownLoadUrl());
        values.put("senderId", offlineFile.getSenderId());
        values.put("senderName", offlineFile.getSenderName());
        
        mContext.getContentResolver().insert(UserDataMeta.OfflineFilesTable.CONTENT_URI, values);
    }
    
    /**
     * Builds the same full set of columns as addOfflineFile. It then asks isExist whether the oid
     * is present and either overwrites every column of the matching rows or inserts a new one. The
     * check and the write are two separate provider calls.
     */
    public void insertOrUpdateOnQueryFirst(OfflineFile offlineFile) {
    	ContentValues values = new ContentValues();
		values.put("oid", offlineFile.getBid());
        values.put("peer", offlineFile.getPeer());
        values.put("fileid", offlineFile.getFileId());
        values.put("filename", Utils.encodeFileNameString2(offlineFile.getFilename()));
        values.put("filepath", Utils.encodeFileNameString2(offlineFile.getFilepath()));
        values.put("fileaddr", offlineFile.getFileaddr());
        values.put("filesize", offlineFile.getFilesize());
        values.put("progress", offlineFile.getProgress());
        String timeStampSrc = mMilliSecondFormat.format(offlineFile.getTimeStamp());
        values.put("timestamp", timeStampSrc);
        values.put("status", offlineFile.getStatus());
        values.put("file_status", offlineFile.getFilestatus());
        values.put("islocal", offlineFile.isLocal() ? 1 : 0);
        values.put("iserror", offlineFile.isError() ? 1 : 0);
        
        values.put("direction", offlineFile.getDirection());
        values.put("transfer_size", offlineFile.getTransfersize());
        values.put("download_url", offlineFile.getDownLoadUrl());
        values.put("senderId", offlineFile.getSenderId());
        values.put("senderName", offlineFile.getSenderName());
        
        if(isExist(offlineFile)) {
        	String selection = "oid=?";
    		String[] selectionArgs = new String[]{offlineFile.getBid()};
    		// Updates every row whose oid equals the bid, replacing all columns, including the
    		// timestamp, with the object's values.
    		mContext.getContentResolver().update(UserDataMeta.OfflineFilesTable.CONTENT_URI, values, selection, selectionArgs);
        }else {
        	mContext.getContentResolver().insert(UserDataMeta.OfflineFilesTable.CONTENT_URI, values);
        }
    }
    
    /**
     * True when the query by oid returns at least one row; the cursor is closed before returning.
     */
    public boolean isExist(OfflineFile offlineFile) {
        boolean ret = false;
        String selection = "oid=?";
        String[] selectionArgs = new String[]{offlineFile.getBid()};
        Cursor cursor = mContext.getContentResolver().query(UserDataMeta.OfflineFilesTable.CONTENT_URI, null, selection, selectionArgs, null);
        if(cursor.moveToNext()){
            ret = true;
        }
        cursor.close();
        return ret;
    }
    
    /**
     * Keys the page from getOfflineFileList by bid. Because that list runs oldest to newest, a
     * later entry with the same bid replaces an earlier one, so the newest row wins. The map does
     * not keep the list's order.
     */
    public HashMap<String, OfflineFile> getOfflineFileMap(String peer, int limit, int offset) {
        HashMap<String, OfflineFile> offlineFileMap = new HashMap<String, OfflineFile>();

        List<OfflineFile> offlineFileList = getOfflineFileList(peer,  limit,  offset);
        for(OfflineFile offlineFile : offlineFileList)
            offlineFileMap.put(offlineFile.getBid(), offlineFile);

        return offlineFileMap;
    }
    
    /**
     * Returns one page of a peer's files. The query sorts newest first so that offset 0 is the
     * most recent page, and the page is then reversed into chronological order. Example with rows
     * t1<t2<t3<t4<t5, limit 2: offset 0 fetches t5,t4 and returns t4,t5; offset 2 fetches t3,t2
     * and returns t2,t3.
     */
    public List<OfflineFile> getOfflineFileList(String peer, int limit, int offset) {
        List<OfflineFile> offlineFileList = new ArrayList<OfflineFile>();
        String selection = "peer=?";
        String[] selectionArgs = new String[]{peer};
        // Paging is expressed by appending LIMIT and OFFSET to the sort-order argument, so it
        // depends on that string ending the query the provider builds.
        String order = "timestamp DESC LIMIT "+limit+" OFFSET "+offset;
        Cursor cursor = mContext.getContentResolver().query(UserDataMeta.OfflineFilesTable.CONTENT_URI, null, selection, selectionArgs, order);
        while(cursor.moveToNext()){
            String bid = cursor.getString(cursor.getColumnIndex("oid"));
            String fileId = cursor.getString(cursor.getColumnIndex("fileid"));
            String filename = cursor.getString(cursor.getColumnIndex("filename"));
            String filepath = cursor.getString(cursor.getColumnIndex("filepath"));
            String fileaddr = cursor.getString(cursor.getColumnIndex("fileaddr"));
            long filesize = cursor.getLong(cursor.getColumnIndex("filesize"));
            double progress = cursor.getDouble(cursor.getColumnIndex("progress"));
            String timeStr = cursor.getString(cursor.getColumnIndex("timestamp"));
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            boolean isLocal = (cursor.getInt(cursor.getColumnIndex("islocal")) == 1) ? true : false;
            boolean isError = (cursor.getInt(cursor.getColumnIndex("iserror")) == 1) ? true : false;
            int direction = cursor.getInt(cursor.getColumnIndex("direction"));
            long transferSize =  cursor.getLong(cursor.getColumnIndex("transfer_size"));
            String download_url = cursor.getString(cursor.getColumnIndex("download_url"));
            String senderId = cursor.getString(cursor.getColumnIndex("senderId"));
            String senderName = cursor.getString(cursor.getColumnIndex("senderName"));
            String file_status = cursor.getString(cursor.getColumnIndex("file_status"));
            
            OfflineFile offlineFile = new OfflineFile(bid);
            // Peer comes from the argument rather than the row; the selection guarantees they are
            // equal.
            offlineFile.setPeer(peer);
            offlineFile.setFileId(fileId);
            offlineFile.setFilename(filename);
            offlineFile.setFilepath(filepath);
            offlineFile.setFileaddr(fileaddr);
            offlineFile.setFilesize(filesize);
            offlineFile.setProgress(progress);
            offlineFile.setTransfersize(transferSize);
            offlineFile.setDownLoadUrl(download_url);
            offlineFile.setSenderId(senderId);
            offlineFile.setSenderName(senderName);
            // Picks the parser by the stored string's shape. On a ParseException the timestamp is
            // left unset and the record is still added to the list.
            try {
            	if(timeStr != null && DateUtils.isSecondTime(timeStr)) {
            		offlineFile.setTimeStamp(mSecondFormat.parse(timeStr));
            	}else {
            		offlineFile.setTimeStamp(mMilliSecondFormat.parse(timeStr));
            	}
                
            } catch (ParseException e) {
                e.printStackTrace();
            }
            offlineFile.setStatus(status);
            offlineFile.setFilestatus(file_status);
            offlineFile.setLocal(isLocal);
            offlineFile.setError(isError);
            offlineFile.setDirection(direction);
            offlineFileList.add(offlineFile);
        }
        cursor.close();
        // Turns the newest-first page into oldest-first order for callers.
        Collections.reverse(offlineFileList);
        return offlineFileList;
    }
    
    /**
     * Removes every row of the peer at once.
     */
    public void delMessages(String peer) {
        String selection = "peer=?";
        String[] selectionArgs = new String[]{peer};
        mContext.getContentResolver().delete(UserDataMeta.OfflineFilesTable.CONTENT_URI, selection, selectionArgs);
    }

    /**
     * Removes all rows whose oid equals the bid.
     */
    public void delMessageById(String bid) {
    	String selection = "oid=?";
        String[] selectionArgs = new String[]{bid};
        mContext.getContentResolver().delete(UserDataMeta.OfflineFilesTable.CONTENT_URI, selection, selectionArgs);
    }
    
    /**
     * 转发时更新转发文件信息
     * 
     * @param oId
     * @param newFileId
     * @param progress
     * @param status
     */
    public void updateForwardFileInfo(String oId, String newFileId, int progress, int status) {
        ContentValues values = new ContentValues();
        values.put("fileid", newFileId);
        values.put("progress", progress);
        values.put("status", status);
        String selection = "oid=?";
        String[] selectionArgs = new String[]{oId};
        mContext.getContentResolver().update(UserDataMeta.OfflineFilesTable.CONTENT_URI, values, selection, selectionArgs);
    }

    /**
     * 按bid更新文件的传输信息
     * @param offlineFile
     */
	public void updateOfflineFile(OfflineFile offlineFile) {
		ContentValues values = new ContentValues();
		values.put("download_url", offlineFile.getDownLoadUrl());
		values.put("filesize", offlineFile.getFilesize());
		values.put("fileid", offlineFile.getFileId());
		values.put("fileaddr", offlineFile.getFileaddr());
		values.put("progress", offlineFile.getProgress());
		values.put("status", offlineFile.getStatus());
		values.put("iserror", offlineFile.isError());
        values.put("transfer_size", offlineFile.getTransfersize());
        String selection = "oid=?";
        String[] selectionArgs = new String[]{offlineFile.getBid()};
		mContext.getContentResolver().update(UserDataMeta.OfflineFilesTable.CONTENT_URI, values, selection, selectionArgs);
	}
	
	/**
	 * Writes filename and path exactly as passed, without the encodeFileNameString2 step applied
	 * on insert.
	 */
	public void updateOfflineFile(String filename, String filepath, String bid) {
		ContentValues values = new ContentValues();
		values.put("filename", filename);
		values.put("filepath", filepath);
		String selection = "oid=?";
        String[] selectionArgs = new String[]{bid};
		mContext.getContentResolver().update(UserDataMeta.OfflineFilesTable.CONTENT_URI, values, selection, selectionArgs);
	}

    /** 返回null说明数据库没有此记录
     * 
     * @param bid
     * @return
     */
    public OfflineFile getOfflineFileById(String bid) {
        OfflineFile offlineFile = null;
        
        String selection = "oid=?";
        String[] selectionArgs = new String[]{bid};
        Cursor cursor = mContext.getContentResolver().query(UserDataMeta.OfflineFilesTable.CONTENT_URI, null, selection, selectionArgs, null);
        while(cursor.moveToNext()){
            String fileId = cursor.getString(cursor.getColumnIndex("fileid"));
            String filename = cursor.getString(cursor.getColumnIndex("filename"));
            String filepath = cursor.getString(cursor.getColumnIndex("filepath"));
            String fileaddr = cursor.getString(cursor.getColumnIndex("fileaddr"));
            long filesize = cursor.getLong(cursor.getColumnIndex("filesize"));
            double progress = cursor.getDouble(cursor.getColumnIndex("progress"));
            String timeStr = cursor.getString(cursor.getColumnIndex("timestamp"));
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            boolean isLocal = (cursor.getInt(cursor.getColumnIndex("islocal")) == 1) ? true : false;
            boolean isError = (cursor.getInt(cursor.getColumnIndex("iserror")) == 1) ? true : false;
            String peer = cursor.getString(cursor.getColumnIndex("peer"));
            int direction = cursor.getInt(cursor.getColumnIndex("direction"));
            long transferSize =  cursor.getLong(cursor.getColumnIndex("transfer_size"));
            String download_url = cursor.getString(cursor.getColumnIndex("download_url"));
            String senderId = cursor.getString(cursor.getColumnIndex("senderId"));
            String senderName = cursor.getString(cursor.getColumnIndex("senderName"));
            String file_status = cursor.getString(cursor.getColumnIndex("file_status"));
            
            offlineFile = new OfflineFile(bid);
            offlineFile.setPeer(peer);
            offlineFile.setFileId(fileId);
            offlineFile.setFilename(filename);
            offlineFile.setFilepath(filepath);
            offlineFile.setFileaddr(fileaddr);
            offlineFile.setFilesize(filesize);
            offlineFile.setProgress(progress);
            offlineFile.setTransfersize(transferSize);
            offlineFile.setDownLoadUrl(download_url);
            offlineFile.setSenderId(senderId);
            offlineFile.setSenderName(senderName);
            // Besides the parsed Date, stores a millisecond value computed by DateUtils from the
            // raw string; getOfflineFileList does not set this.
            offlineFile.setTime(DateUtils.dateTime2Millisecond(cursor.getString(cursor.getColumnIndex("timestamp"))));
            
            // Same seconds/milliseconds choice as getOfflineFileList; a failed parse leaves only
            // the timestamp unset.
            try {
            	if(timeStr != null && DateUtils.isSecondTime(timeStr)) {
            		offlineFile.setTimeStamp(mSecondFormat.parse(timeStr));
            	}else {
            		offlineFile.setTimeStamp(mMilliSecondFormat.parse(timeStr));
            	}
            } catch (ParseException e) {
                e.printStackTrace();
            }
            offlineFile.setStatus(status);
            offlineFile.setFilestatus(file_status);
            offlineFile.setLocal(isLocal);
            offlineFile.setError(isError);
            offlineFile.setDirection(direction);
        }
        cursor.close();
        return offlineFile;
    }
    
    // 通过fileid获取offlinefile
    public OfflineFile getOfflineFileByFileId(String fileId) {
        OfflineFile offlineFile = null;
        
        String selection = "fileid=?";
        String[] selectionArgs = new String[]{fileId};
        Cursor cursor = mContext.getContentResolver().query(UserDataMeta.OfflineFilesTable.CONTENT_URI, null, selection, selectionArgs, null);
        while(cursor.moveToNext()){
            String bid = cursor.getString(cursor.getColumnIndex("oid"));
            int status = cursor.getInt(cursor.getColumnIndex("status"));
            
            offlineFile = new OfflineFile(bid);
            offlineFile.setStatus(status);
        }
        cursor.close();
        return offlineFile;
    }
    
    /**
     * A null fileId returns false after logging, without querying.
     */
    public boolean isFileidExist(String fileId) {
        boolean result = false;
        
        if(fileId == null) {
            JeLog.d(TAG, "offlinefile isFileidExist called, but fileid is null");
            result = false;
        }else {
            String selection = "fileid=?";
            String[] selectionArgs = new String[]{fileId};
            Cursor cursor = mContext.getContentResolver().query(UserDataMeta.OfflineFilesTable.CONTENT_URI, null, selection, selectionArgs, null);
            if(cursor.moveToNext())
            {
                result = true;
            }
            cursor.close();
        }
        
        return result;
    }
    

    // 将处于传输中（3、8，发送方向还有1）的文件置为状态9并标记出错
    public void updateOfflineFileStatus() {
		// The query fetches status 1 for both directions, but the loop below applies it only to
		// sending rows.
		String selection = "status=? or status=? or status=?";
		String[] selectionArgs = new String[]{String.valueOf(3), String.valueOf(8), String.valueOf(1)};
		
		Cursor cursor = mContext.getContentResolver().query(UserDataMeta.OfflineFilesTable.CONTENT_URI, null, selection, selectionArgs, null);
		while(cursor.moveToNext()){
			boolean needUpdate = false;
			int status = cursor.getInt(cursor.getColumnIndex("status"));
			String oid = cursor.getString(cursor.getColumnIndex("oid"));
            String fileaddr = cursor.getString(cursor.getColumnIndex("fileaddr"));
            long filesize = cursor.getLong(cursor.getColumnIndex("filesize"));
            double progress = cursor.getDouble(cursor.getColumnIndex("progress"));
            int direction = cursor.getInt(cursor.getColumnIndex("direction"));
            long transferSize =  cursor.getLong(cursor.getColumnIndex("transfer_size"));
            String fileId = cursor.getString(cursor.getColumnIndex("fileid"));
            String download_url = cursor.getString(cursor.getColumnIndex("download_url"));
			
			// Example: a row with direction Constant.SEND_MESSAGE and status 1 is updated to 9. A
			// row in the other direction with status 1 is fetched but left untouched. Status 3 or
			// 8 is updated in either direction.
			if(direction == Constant.SEND_MESSAGE) {
				if((status == 3||status == 8 || status == 1 )) {
					needUpdate = true;
				}
			}else {
				if((status == 3||status == 8)) {
					needUpdate = true;
				}
			}
			// updateOfflineFile(OfflineFile) writes every transfer column, so progress, address,
			// size, transferred size and download URL are copied from the row to keep their stored values.
			if(needUpdate){
			    OfflineFile offlineFile = new OfflineFile(oid);
				offlineFile.setFileId(fileId);
				offlineFile.setStatus(9);
				offlineFile.setProgress(progress);
				offlineFile.setFileaddr(fileaddr);
				offlineFile.setFilesize(filesize);
				offlineFile.setTransfersize(transferSize);
				offlineFile.setDownLoadUrl(download_url);
				offlineFile.setError(true);
				// Each matching row is written by its own update while the query cursor is still
				// open.
				updateOfflineFile(offlineFile);
			}
		}
		cursor.close();
	}
    
    /**
     * 更新文件下载状态
     * 
     * @param bid
     * @param status
     */
    public void updateOfflineFile(String bid, int status) {
    	ContentValues values = new ContentValues();
		values.put("status", status);
		String selection = "oid=?";
		String[] selectionArgs = new String[]{bid};
		mContext.getContentResolver().update(UserDataMeta.OfflineFilesTable.CONTENT_URI, values, selection, selectionArgs);
    }
    
    /**
     * Sets the file_status text; getFileids selects on "active" and writes "ignore" into this
     * column.
     */
    public void updateFileStatus(String bid, String filestatus) {
    	ContentValues values = new ContentValues();
		values.put("file_status", filestatus);
		String selection = "oid=?";
		String[] selectionArgs = new String[]{bid};
		mContext.getContentResolver().update(UserDataMeta.OfflineFilesTable.CONTENT_URI, values, selection, selectionArgs);
    }
    
    /** 获取文件id
     * 
     * @param bid
     * @return
     */
    public String getFileidById(String bid) {
    	String fileid = null;
    	if(!TextUtils.isEmpty(bid)) {
    		String[] projection = new String[]{"fileid"};
    		String selection = "oid=?";
    		String[] selectionArgs = new String[]{bid};
    		Cursor cursor = mContext.getContentResolver().query(UserDataMeta.OfflineFilesTable.CONTENT_URI, projection, selection, selectionArgs, null);
    		while(cursor.moveToNext()){
    			fileid = cursor.getString(0);
    		}
    		cursor.close();
    	}
    	return fileid;
    }
    
    /**
     *  通过文件id获取文件路径
     * @param fileid
     * @return
     */
    public String getFilePathById(String fileid) {
    	String filepath = "";
    	if(!TextUtils.isEmpty(fileid)) {
    		String[] projection = new String[]{"filepath"};
    		String selection = "fileid=?";
    		String[] selectionArgs = new String[]{fileid};
    		Cursor cursor = mContext.getContentResolver().query(UserDataMeta.OfflineFilesTable.CONTENT_URI, projection, selection, selectionArgs, null);
    		while(cursor.moveToNext()){
    			filepath = cursor.getString(0);
    		}
    		cursor.close();
    	}
    	return filepath;
    }
    
    /**
     * 通过bid获取文件下载状态
     * 
     * @param oid
     * @return
     */
    public int getStatusByFileid(String oid) {
    	int status = 0;
    	String[] projection = new String[]{"status"};
    	String selection = "oid=?";
    	String[] selectionArgs = new String[]{oid};
    	Cursor cursor = mContext.getContentResolver().query(UserDataMeta.OfflineFilesTable.CONTENT_URI, projection, selection, selectionArgs, null);
    	while(cursor.moveToNext()){
    		status = cursor.getInt(0);
    	}
		cursor.close();
    	return status;
    }
    
    /**
     *  通过文件id获取bid
     * @param fileid
     * @return
     */
    public String getIdByFileid(String fileid) {
    	String id = "";
    	if(!TextUtils.isEmpty(fileid)) {
    		
    		String[] projection = new String[]{"oid"};
    		String selection = "fileid=?";
    		String[] selectionArgs = new String[]{fileid};
    		Cursor cursor = mContext.getContentResolver().query(UserDataMeta.OfflineFilesTable.CONTENT_URI, projection, selection, selectionArgs, null);
    		while(cursor.moveToNext()){
    			id = cursor.getString(0);
    		}
    		cursor.close();
    	}
    	return id;
    }
    
    /**
     * 通过peer获取fileids
     * 
     * @param participant
     * @return
     */
    public List<String> getFileids(String participant) {
    	List<String> fileids = new ArrayList<String>();
    	if(!TextUtils.isEmpty(participant)) {
    		String selection = "peer=? AND file_status=?";
    		String[] selectionArgs = new String[]{participant, "active"};
    		Cursor cursor = mContext.getContentResolver().query(UserDataMeta.OfflineFilesTable.CONTENT_URI, null, selection, selectionArgs, null);
    		while(cursor.moveToNext()){
    			String fileid = cursor.getString(cursor.getColumnIndex("fileid"));
    			String bid = cursor.getString(cursor.getColumnIndex("oid"));
    			// Each row is updated through its own provider call while the query cursor is
    			// still open.
    			updateFileStatus(bid, "ignore");
    			fileids.add(fileid);
    		}
    		cursor.close();
    	}
    	return fileids;
    }
    
    /**
     * Rewrites stored paths across the whole table so that either legacy root prefix is replaced
     * by PathUtils.GZB_ROOT_PATH.
     */
    public void updateOfflineFilePath() {
    	Cursor cursor = mContext.getContentResolver().query(UserDataMeta.OfflineFilesTable.CONTENT_URI, null, null, null, null);
    	while(cursor!=null&&cursor.moveToNext()) {
    		String filepath = cursor.getString(cursor.getColumnIndex("filepath"));
    		// Rows with an empty path are skipped. Every other row is written back, even when
    		// neither prefix was found and the value is unchanged.
    		if(!TextUtils.isEmpty(filepath)) {
    			String bid = cursor.getString(cursor.getColumnIndex("oid"));
    			
    			// The QIXIN prefix is checked first, and a path containing it never has the
    			// WORKBAL prefix replaced. String.replace swaps every occurrence, so
    			// "<QIXIN_ROOT_PATH>/a.txt" becomes "<GZB_ROOT_PATH>/a.txt".
    			if(filepath.contains(PathUtils.QIXIN_ROOT_PATH)) {
    				filepath = filepath.replace(PathUtils.QIXIN_ROOT_PATH, PathUtils.GZB_ROOT_PATH);
    			}else if(filepath.contains(PathUtils.WORKBAL_ROOT_PATH)) {
    				filepath = filepath.replace(PathUtils.WORKBAL_ROOT_PATH, PathUtils.GZB_ROOT_PATH);
    			}
    			
    			ContentValues values = new ContentValues();
    			values.put("filepath", filepath);
    			String selection = "oid=?";
    			String[] selectionArgs = new String[]{bid};
    			mContext.getContentResolver().update(UserDataMeta.OfflineFilesTable.CONTENT_URI, values, selection, selectionArgs);
    		}
    	}
    	if(cursor!=null) {
			cursor.close();
		}
    }

}
