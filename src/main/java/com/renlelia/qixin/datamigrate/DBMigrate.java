/*
 * Copies one account's chat data out of the shared legacy database userdata.db into a per-user
 * encrypted database, then rewrites legacy code values in the copied tables. upgrade attaches the
 * old file under the alias old_db, runs every copy and rewrite inside one transaction, commits,
 * and only then detaches and closes, since SQLite refuses to attach or detach while a transaction
 * is open. Each INSERT selects only rows whose account column equals the stored XMPP user.
 */
package com.renlelia.qixin.datamigrate;

import android.content.Context;

import com.renlelia.qixin.JeApplication;
import com.renlelia.qixin.providers.SqliteHelper;
import com.renlelia.qixin.utils.SharePrefUtils;

import net.sqlcipher.database.SQLiteDatabase;

import org.jivesoftware.smack.util.StringUtils;

public class DBMigrate {
	private static String TAG = DBMigrate.class.getSimpleName();
	
	public static void upgrade(Context context) {

		String xmppUser = SharePrefUtils.getXMPPUser(context);
		String splitName = StringUtils.parseName(xmppUser);
		String splitServer = StringUtils.parseServer(xmppUser);
		// The database name is name_server, so a stored user "user@host" yields "user_host" and
		// the file "user_host.db".
		String userDataIdentification = new StringBuilder(String.valueOf(splitName)).append("_")
		        .append(splitServer).toString();
		SqliteHelper tmpHelper = new SqliteHelper(context, userDataIdentification + ".db",
		        JeApplication.mClientKey, null, 15);
		SQLiteDatabase tmpDB = tmpHelper.getWritableDatabase();
		
		// 挂载旧数据库，以便从中复制数据
		tmpDB.execSQL("attach database '" + context.getDatabasePath("userdata.db").getPath()
		        + "' as old_db");
		
		
		tmpDB.beginTransaction();
		// Sessions are copied before their mimetype codes are rewritten; the UPDATEs below act on
		// every row of the new table, so rows already present are remapped too.
		String sql = "INSERT INTO sessions(participant, participant_name, mimetype,lastmessage,timestamp,unread) SELECT participant, participant_name, mimetype,lastmessage,timestamp,unread FROM old_db.sessions where account=?";
		tmpDB.execSQL(sql, new Object[] { xmppUser });
		
		sql="UPDATE sessions SET  mimetype='1' WHERE mimetype='555'";
	    tmpDB.execSQL(sql);
	    sql="UPDATE sessions SET  mimetype='2' WHERE mimetype='666'";
	    tmpDB.execSQL(sql);
	    sql="UPDATE sessions SET  mimetype='3' WHERE mimetype='777'";
	    tmpDB.execSQL(sql);
	    sql="UPDATE sessions SET  mimetype='4' WHERE mimetype='888'";
	    tmpDB.execSQL(sql);
		
		// Rows with msgtype 'OfflineFile' are not carried over; all other base messages are copied
		// with their bid kept.
		sql = "INSERT INTO basemessages(bid, participant, msgtype, timestamp, isshowtimestamp) SELECT bid, participant, msgtype, timestamp, isshowtimestamp FROM old_db.basemessages where account=? AND msgtype!='OfflineFile'";
		tmpDB.execSQL(sql, new Object[] { xmppUser });
		
		// The old realfrom column is stored into senderName; the same rename applies to
		// nonTextMessages below.
		sql = "INSERT INTO messages(packetid, participant, senderName,timestamp,body,islocal,iserror,sendState) SELECT packetid, participant, realfrom,timestamp,body,islocal,iserror,sendState FROM old_db.messages where account=?";
		tmpDB.execSQL(sql, new Object[] { xmppUser });
		
		// 转换旧的发送状态值
		sql="UPDATE messages SET  sendState='1' WHERE sendState='666'";
	    tmpDB.execSQL(sql);
	    sql="UPDATE messages SET  sendState='2' WHERE sendState='777'";
	    tmpDB.execSQL(sql);
	    sql="UPDATE messages SET  sendState='3' WHERE sendState='888'";
	    tmpDB.execSQL(sql);
	    sql="UPDATE messages SET  sendState='4' WHERE sendState='999'";
	    tmpDB.execSQL(sql);
		

		sql = "INSERT INTO nonTextMessages(nid, packet_id, participant,senderName,mimetype,filepath, fileaddr, progress, timestamp, status, islocal, iserror, voicelength) SELECT nid, packet_id, participant,realfrom,mimetype,filepath, fileaddr, progress, timestamp, status, islocal, iserror, voicelength FROM old_db.nonTextMessages where account=?";
		tmpDB.execSQL(sql, new Object[] { xmppUser });
		
		 // Mimetype and status are remapped by separate statements, so for example a row with
		 // status '12' ends as '2' while its mimetype is handled on its own.
		 sql="UPDATE nonTextMessages SET  mimetype='1' WHERE mimetype='666'";
		    tmpDB.execSQL(sql);
		    sql="UPDATE nonTextMessages SET  mimetype='2' WHERE mimetype='777'";
		    tmpDB.execSQL(sql);
		    
		    sql="UPDATE nonTextMessages SET  status='1' WHERE status='11'";
		    tmpDB.execSQL(sql);
		    sql="UPDATE nonTextMessages SET  status='2' WHERE status='12'";
		    tmpDB.execSQL(sql);
		    sql="UPDATE nonTextMessages SET  status='3' WHERE status='13'";
		    tmpDB.execSQL(sql);

		
		tmpDB.setTransactionSuccessful();
		tmpDB.endTransaction();
		tmpDB.execSQL("detach database 'old_db'");
		tmpDB.close();
		tmpHelper.close();
	}


}
