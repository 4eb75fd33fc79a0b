/*
 * Maintains a media_upload table in which each row maps a url to a local path, a mime type, a
 * width and a height. addMedia appends rows, getPath reads one back by url, and clearAll empties
 * the table. The constructor creates the table first. The account field is only stored and
 * returned here.
 */
package com.selrilor.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.selrilor.entity.MimeTypeEntity;

import java.util.Date;

public class MediaSqlManager
{


    public MediaSqlManager(SQLiteDatabase db)
    {
        database = db;
        onCreate(db);
    }

    public String getAccount()
    {
        return account;
    }

    public void setAccount(String account)
    {
        this.account = account;
    }

	protected SQLiteDatabase database;


    private String account;

	public static final int VERSION = 1;
	
	public static final String DB_NAME = "simplechat";

    /**
     * Public and not final. getPath and clearAll build their SQL from this name, while onCreate
     * and addMedia use the literal name.
     */
    public static String TABLE_NAME = "media_upload";

	public static Object lock = new Object();
		
	/**
	 * getPath relies on the column order _id, created, url, path, type, width, height: it reads
	 * path at index 3 and type at index 4. Errors while creating the table are dropped without any
	 * output.
	 */
	public void onCreate(SQLiteDatabase db)
	{
        String mediaUploadTable =  "CREATE TABLE IF NOT EXISTS media_upload";
                mediaUploadTable +=" (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,";
                mediaUploadTable +="created DATE,";
                mediaUploadTable +="url TEXT, ";
                mediaUploadTable +="path TEXT,";
                mediaUploadTable +="type VARCHAR(100),";
                mediaUploadTable +="width INTEGER,";
                mediaUploadTable +="height INTEGER)";

        try
        {
           db.execSQL(mediaUploadTable);
        }catch(Throwable ignore)
        {

        }
	}


    public boolean contains(String url){
        return true;
    }


    /**
     * Width and height are stored as 0 when only url, path and type are known. Rows are only ever
     * inserted, so one url can appear in several rows.
     */
    public void addMedia(String url,String path,String type){

        ContentValues cv = new ContentValues();
        // created holds the text from Date.toGMTString(), so comparing this column compares
        // strings, not times.
        cv.put("created", new Date().toGMTString()); // имя столбца - значение
        cv.put("url", url);
        cv.put("path", path);
        cv.put("type",type);
        cv.put("width",0);
        cv.put("height",0);


        try
        {
           database.insert("media_upload",null,cv);
        }catch(Throwable e)
        {
            e.printStackTrace();
        }

    }

    /**
     * Writes the same columns as the other overload, but takes width and height from the entity.
     */
    public void addMedia(MimeTypeEntity entity){
        ContentValues cv = new ContentValues();
        cv.put("created", new Date().toGMTString()); // имя столбца - значение
        cv.put("url", entity.url);
        cv.put("path", entity.path);
        cv.put("type",entity.mimeType);
        cv.put("width",entity.width);
        cv.put("height",entity.height);
        try
        {
           database.insert("media_upload",null,cv);
        }catch(Throwable e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns an entity built from the first row for url, or null when there is none. Width and
     * height are not copied into it. String.valueOf turns a null url into the text "null". Unlike
     * the other methods, database errors here reach the caller.
     */
    public MimeTypeEntity getPath(String url){
        MimeTypeEntity entity = null;
        Cursor cursor = database.rawQuery("SELECT * FROM "+TABLE_NAME+" WHERE url=?", new String[]{String.valueOf(url)});
            int count = cursor.getCount();
            if(count > 0){
                cursor.moveToFirst();
                String path = cursor.getString(3);
                String mimeType = cursor.getString(4);
                entity = new MimeTypeEntity();
                entity.url = url;
                entity.mimeType = mimeType;
                entity.path = path;
                cursor.close();
            }else
                cursor.close();

        return entity;
    }


    /**
     * Deletes all rows but keeps the table.
     */
    public void clearAll()
    {
        String query = "DELETE FROM "+TABLE_NAME;
        try
        {
            database.execSQL(query);
        }catch(Throwable e)
        {
            e.printStackTrace();
        }
    }

			
}
