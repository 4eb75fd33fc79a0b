/*
 * Keeps avatar images as BLOBs in a user table, together with a uid and a hash string. addAvatar
 * leaves one row per uid, and reads look rows up by uid, by hash, or by both. The constructor
 * creates the table if it is absent, so any method can run right after construction. Every method
 * catches any Throwable, prints it, and falls back to null, false or doing nothing, so database
 * errors never reach callers.
 */
package com.selrilor.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class AvatarSqlManager
{

    public AvatarSqlManager(SQLiteDatabase db)
    {
        database = db;
        onCreate(db);
    }


	protected SQLiteDatabase database;

	public static final int VERSION = 1;
	
	public static final String DB_NAME = "simplechat";

	public static Object lock = new Object();
		
	public void onCreate(SQLiteDatabase db)
	{
        try{
            // The column order _id, uid, hash, avatar is relied on by index: hash reads column 2
            // and getAvatar reads column 3.
            String table_user = "CREATE TABLE IF NOT EXISTS user (" +
                    "\"_id\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    "\"uid\" VARCHAR(250), " +
                    "\"hash\" VARCHAR(250), " +
                    "\"avatar\" BLOB)";

            db.execSQL(table_user);
        }catch(Throwable ignore)
        {
            ignore.printStackTrace();
        }
	}
		

	public void addAvatar(String hash,String uid,byte[] bytes)
	{
        try{
            ContentValues values = new ContentValues();
            values.put("uid", uid);
            values.put("hash", hash);
            // With null bytes nothing is written, so any stored avatar for uid is kept. Otherwise
            // the old row for uid is deleted before the insert, so each uid keeps a single row.
            if (bytes!=null){
                values.put("avatar", bytes);
                database.delete("user", "uid=?", new String[]{uid});
                database.insert("user", null, values);
            }
        }catch(Throwable ignore)
        {
            ignore.printStackTrace();
        }
	}

	/**
	 * Looks up by hash, not by uid; if several rows share the hash, the first row the cursor
	 * returns wins. A missing row, a null blob and a zero-length blob all give null.
	 */
	public byte[] getAvatar(String hash)
	{
		byte[] bytes = null;
        try{
            Cursor cursor = database.rawQuery("SELECT * FROM user WHERE hash=?", new String[]{hash});
            int count = cursor.getCount();
            if(count > 0){
                cursor.moveToFirst();
                bytes = cursor.getBlob(3);
                cursor.close();
                    if (bytes!=null && bytes.length>0){
                        return bytes;
                    }
            }else
                cursor.close();
        }catch(Throwable ignore)
        {
            ignore.printStackTrace();
        }
		return null;
	}
	
	/**
	 * True only when a row matches both uid and hash. A null in either returns false without
	 * running the query.
	 */
	public boolean contains(String uid,String hash)
	{
		boolean contains = false;
        try{
            if (hash==null || uid==null)
                return false;

            Cursor cursor = database.rawQuery("SELECT * FROM user WHERE uid=? AND hash=?", new String[]{uid, hash});
            contains = cursor.getCount()!=0;
            cursor.close();
        }catch(Throwable ex)
        {
            ex.printStackTrace();
        }

		return contains;
	}

    /**
     * Unlike the two-argument form, a null uid is not checked first; any failure is caught and
     * reads as false.
     */
    public boolean contains(String uid)
        {
            boolean contains = false;
            try{

                Cursor cursor = database.rawQuery("SELECT * FROM user WHERE uid=?", new String[]{uid});
                contains = cursor.getCount()!=0;
                cursor.close();
            }catch(Throwable ex)
            {
                ex.printStackTrace();
            }

            return contains;
        }

    /**
     * Deletes every row for uid; a uid with no row is a no-op.
     */
    public void remove(String uid)
    {
        String delete_table = "DELETE FROM user WHERE uid=?";
        try
        {
            database.execSQL(delete_table, new Object[]{uid});
        }
        catch(Throwable ignore)
        {
            ignore.printStackTrace();
        }
    }

    /**
     * Returns the hash stored for uid, read from column index 2, or null when there is no row or
     * the stored hash is null.
     */
    public String hash(String uid)
    {
        String hash = null;
        try{
            Cursor cursor = database.rawQuery("SELECT * FROM user WHERE uid=?", new String[]{uid});
            int count = cursor.getCount();
            if(count > 0){
                cursor.moveToFirst();
                hash = cursor.getString(2);
                cursor.close();
                if (hash!=null)
                    return hash;
            }else
                cursor.close();
        }catch(Throwable ignore)
        {
            ignore.printStackTrace();
        }
        return null;
    }


    /**
     * Empties the table but keeps it, so later addAvatar calls still work.
     */
    public void clearAllAvatar()
    {
        String delete_table = "DELETE FROM user";
        try
        {
            database.execSQL(delete_table);
        }
        catch(Throwable ignore)
        {
            ignore.printStackTrace();
        }
    }
			
}
