/*
 * Writes a decrypted copy of the user database: attaches the named file with an empty key, copies
 * every table into it with sqlcipher_export, then detaches it and closes the connection.
 */
package com.renlelia.qixin.db;

import android.content.Context;

import com.renlelia.qixin.providers.UserDataProvider;

import net.sqlcipher.database.SQLiteDatabase;

public class SqlCipher {
	public static void export_decryption(Context context, String decryptDBName) {
		SQLiteDatabase encrypted_db = UserDataProvider.getHelperInstance(
				context).getWritableDatabase();
		// quote the file name as an SQL string literal
		String sql = "ATTACH DATABASE '" + String.valueOf(decryptDBName).replace("'", "''") + "' AS plaintext KEY '';";
		encrypted_db.rawExecSQL(sql);
		sql = "SELECT sqlcipher_export('plaintext');";
		encrypted_db.rawExecSQL(sql);
		sql = "DETACH DATABASE plaintext;";
		encrypted_db.rawExecSQL(sql);
		encrypted_db.close();
	}
}
