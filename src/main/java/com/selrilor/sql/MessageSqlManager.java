/*
 * Stores chat messages and per-chat tick counters in SQLite, scoped to the account given through
 * setAccount. Most methods use that account as the user column and return early, with nothing
 * written or with an empty list, null, 0 or -1, while it is null. Batches from logMessage(List)
 * and logThreadsToMap pass through parseType to classify each text before insert, and
 * logMessage(List) then removes duplicate rows. Reads rebuild MessageFb objects from cursors.
 * getMessages and getMessagesCompressed reorder them with MessageFb's ordering, and the compressed
 * form adds a day separator entry before each day's messages.
 */
package com.selrilor.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.selrilor.application.LogMessage;
import com.selrilor.entity.MessageFb;
import com.selrilor.util.Coordinates;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.validator.routines.UrlValidator;

public class MessageSqlManager implements LogMessage
{


    /**
     * onCreate runs here, so both tables exist before any other call. Unlike the other managers, a
     * table creation error is not caught and escapes the constructor.
     */
    public MessageSqlManager(SQLiteDatabase db)
    {
        database = db;
        validator = new UrlValidator(SCHEMAS);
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


	public void onCreate(SQLiteDatabase db)
	{
        String messageTable =  "CREATE TABLE IF NOT EXISTS "+MessageFb.TABLE_NAME;
                messageTable +=" (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,";
                // The flags are stored as 0/1. The declared type TYNINT contains INT, so by
                // SQLite's affinity rules these columns get integer affinity.
                messageTable +="user VARCHAR(500),"+
                "uid VARCHAR(500),"+
                "created DATE," +
                "is_send TYNINT," +
                "is_me TYNINT," +
                "message TEXT," +
                "is_read TYNINT, " +
                "is_url TYNINT, " +
                "type INTEGER)";

        // Holds one counter row per account and chat. tick and setTick keep it single by updating
        // an existing row and inserting only when none exists.
        String tick_table =  "CREATE TABLE IF NOT EXISTS tick_table  (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "user VARCHAR(500)," +
                "uid VARCHAR(500), " +
                "tick INTEGER)";

            db.execSQL(tick_table);
            db.execSQL(messageTable);
	}

	/**
	 * Stores one message exactly as given: parseType is not applied and duplicates are not
	 * removed, unlike the list form.
	 */
	public void logMessage(MessageFb message)
	{
         if (account==null)
             return;

        ContentValues cv = new ContentValues();
        cv.put("message", message.getMsg());
        cv.put("user", account);
        // created is written as toGMTString text. clearMessage(uid, date) must produce the same
        // text to match this row.
        cv.put("created", message.getDate().toGMTString());
        cv.put("is_send", message.isSend());
        cv.put("is_me", message.isMe());
        cv.put("is_read", message.isRead());
        cv.put("is_url", message.isUrl());
        cv.put("uid", message.getUid());
        cv.put("type", message.getType());
        try
        {
            database.insert(MessageFb.TABLE_NAME,null,cv);
        }catch(Throwable ignore)
        {
            ignore.printStackTrace();
        }


	}
	
	public void clearMessage(String uid)
	{

        if (account==null)
            return;

        String delete_table = "DELETE FROM "+MessageFb.TABLE_NAME+" WHERE user=? AND uid=?";
        try
        {
            database.execSQL(delete_table, new Object[]{account, uid});
        }
        catch(Throwable ignore)
        {
            ignore.printStackTrace();
        }
        
	}

    /**
     * Matches on the exact created text, so date must give the same toGMTString output, down to
     * the second, as the stored message. A null date throws NullPointerException, because the text
     * is built before the try.
     */
    public void clearMessage(String uid,Date date)
	{

        if (account==null)
            return;

        String delete_table = "DELETE FROM "+MessageFb.TABLE_NAME+" WHERE user=? AND uid=? AND created=?";
        Object[] args = new Object[]{account, uid, date.toGMTString()};
        try
        {
            database.execSQL(delete_table, args);
        }
        catch(Throwable ignore)
        {
            ignore.printStackTrace();
        }

	}

    /**
     * Clears the messages of every account, not only the current one; tick_table is left
     * untouched.
     */
    public void clearAllMessage(){
        String delete_table = "DELETE FROM "+MessageFb.TABLE_NAME;
        try
        {
            database.execSQL(delete_table);
        }
        catch(Throwable ignore)
        {
            ignore.printStackTrace();
        }
    }

	/**
	 * When cmp is true the grouped list from getMessagesCompressed is returned. Otherwise the rows
	 * come back sorted without separators. Any error yields an empty list.
	 */
	public LinkedList<MessageFb> getMessages(String uid,boolean cmp)
	{

        LinkedList<MessageFb> messages;

        if (account==null)
            return new LinkedList<MessageFb>();

        try{


            if (!cmp){
                messages =  new LinkedList<MessageFb>();
                Cursor cursor = database.rawQuery("SELECT * FROM "+MessageFb.TABLE_NAME+" WHERE user=? AND uid=? ORDER BY created ASC", new String[]{account, uid});
                while ( cursor.moveToNext() ){
                    MessageFb msg = MessageFb.getMessageFromCursor(cursor);
                    messages.add(msg);
                }
                cursor.close();
                // created is day-first text, so the rows are put in date order here.
                Collections.sort(messages);
                return messages;
            }else{
                return getMessagesCompressed(uid);
            }




        }catch (Throwable t){
            t.printStackTrace();
            return new LinkedList<MessageFb>();
        }
	}

    /**
     * Newlines become <br>. A DATA_GROUP separator with empty text is inserted before the first
     * message and before each message whose local calendar day differs from the one before it. The
     * list is then sorted with MessageFb's natural ordering.
     */
    protected LinkedList<MessageFb> getMessagesCompressed(String uid){

         if (account==null)
             return  new LinkedList<MessageFb>();
     try{
         LinkedList<MessageFb> messages = new LinkedList<MessageFb>();

         Cursor cursor = database.rawQuery("SELECT * FROM "+MessageFb.TABLE_NAME+" WHERE user=? AND uid=? ORDER BY created ASC", new String[]{account, uid});

        MessageFb prev = null;

        while ( cursor.moveToNext() )
        {
            MessageFb msg = MessageFb.getMessageFromCursor(cursor);
            msg.setMsg(msg.getMsg().replaceAll("\n","<br>"));
            if (prev!=null){
                 msg.equals(prev);
            }

            // The last list entry is always the previous message, because separators are added
            // only in front of a message.
            if (messages.size()>0){

            MessageFb m = messages.getLast() ;
            // Copies are made so that truncating the time leaves the messages' own dates
            // unchanged.
            Date d = new Date(m.getDate().getTime());

            Date dateCurrent = new Date(msg.getDate().getTime());

            // Only hours, minutes and seconds are zeroed, in local time; milliseconds remain, so
            // both values are divided by 1000 before comparing. Example: 23:59:30.250 and
            // 00:00:10.000 on the next day truncate to different day starts, so a separator is
            // added.
            dateCurrent.setSeconds(0);
            dateCurrent.setHours(0);
            dateCurrent.setMinutes(0);

            d.setSeconds(0);
            d.setMinutes(0);
            d.setHours(0);

            // a new day starts: insert a date separator before the message
            if (d.getTime()/1000L!=dateCurrent.getTime()/1000L)
            {
                // This separator carries the truncated day start as its date and has empty text.
                MessageFb md = new MessageFb("",dateCurrent);
                md.setType(MessageFb.DATA_GROUP);
                messages.addLast(md);

                messages.addLast(msg);
            }else
            {
                    messages.addLast(msg);
            }
            }else{
                // For the first message, the separator keeps the message's full timestamp rather
                // than its day start.
                MessageFb md = new MessageFb("",msg.getDate());
                md.setType(MessageFb.DATA_GROUP);
                messages.addLast(md);
                messages.addLast(msg);
            }

            prev = msg;

        }
        cursor.close();

        Collections.sort(messages);

         return messages;


     }catch (Throwable t){
         t.printStackTrace();
         return new LinkedList<MessageFb>();
     }
    }

    /**
     * True when both dates share the weekday, hour and minute in local time. getDay is the day of
     * the week, so two dates exactly one week apart at the same minute also match.
     */
    protected boolean isMinutesLength(Date date,Date upd_date)
    {
      return date.getDay()==upd_date.getDay() && date.getHours()==upd_date.getHours() && date.getMinutes()==upd_date.getMinutes();
    }

    /**
     * Returns unsent rows (is_send = 0) in the order of their created text, with no further
     * sorting. Errors give an empty list without printing anything.
     */
    public List<MessageFb> getOfflineMessage(String uid){

        if (account==null)
            return new LinkedList<MessageFb>();
        try{

            List<MessageFb> messages = new LinkedList<MessageFb>();
            Cursor cursor = database.rawQuery("SELECT * FROM "+MessageFb.TABLE_NAME+" WHERE user=? AND uid=? AND is_send=0"+" ORDER BY created ASC", new String[]{account, uid});
            while ( cursor.moveToNext() )
            {
                messages.add(MessageFb.getMessageFromCursor(cursor));
            }
            cursor.close();
            return messages;
        }catch (Throwable t)
        {
           return new LinkedList<MessageFb>();
        }


    }
	
	/**
	 * Increments an existing row, or otherwise inserts one with tick 1. Example: three calls on a
	 * new chat leave tick at 3.
	 */
	public void tick(String uid)
	{
        if (account==null)
            return;
        try
        {
            Cursor c = database.rawQuery("SELECT * FROM tick_table WHERE user=? AND uid=?", new String[]{account, uid});
            if (c.getCount() > 0 )
            {
                String update = "UPDATE tick_table SET tick = tick+1 WHERE user=? AND uid=?";
                database.execSQL(update, new Object[]{account, uid});
            }
            else
            {
                ContentValues cv = new ContentValues();
                cv.put("user", account);
                cv.put("uid", uid);
                cv.put("tick", 1); // имя столбца - значение
                database.insert("tick_table",null,cv);
            }
            c.close();
        }
        catch(Throwable ignore)
        {
            ignore.printStackTrace();
        }
	}

	/**
	 * Removing the row resets the count: getTick then returns 0, and the next tick starts again at
	 * 1.
	 */
	public void untick(String uid)
	{

        if (account==null)
            return;

        String delete_table = "DELETE FROM tick_table WHERE user=? AND uid=?";
        try
        {
            database.execSQL(delete_table, new Object[]{account, uid});
        }
        catch(Throwable ignore)
        {
            ignore.printStackTrace();
        }
	}

	/**
	 * Returns 0 when there is no account, no row, or the query fails.
	 */
	public int getTick(String uid)
	{
        if (account==null)
            return 0;

        String query = "SELECT tick FROM tick_table WHERE user=? AND uid=?";

        int tick = 0;
        try
        {
            Cursor c = database.rawQuery(query, new String[]{account, uid});
            if (c.getCount() > 0 )
            {
                c.moveToFirst();
                tick = c.getInt(0);
                c.close();
            }else
            {
                c.close();
            }
        }
        catch (Throwable ignore)
        {
            ignore.printStackTrace();
        }
		return tick;
	}

    public void setTick(String uid,int tick)
    {
        if (account==null)
            return;
        try
        {

            Cursor c = database.rawQuery("SELECT * FROM tick_table WHERE user=? AND uid=?", new String[]{account, uid});
            if (c.getCount() > 0 )
            {
                // Overwrites the count with tick. When no row exists, one is inserted with that
                // value instead.
                String update = "UPDATE tick_table SET tick = "+tick+" WHERE user=? AND uid=?";
                database.execSQL(update, new Object[]{account, uid});
            }
            else
            {
                ContentValues cv = new ContentValues();
                cv.put("user", account);
                cv.put("uid", uid);
                cv.put("tick", tick); // имя столбца - значение
                database.insert("tick_table",null,cv);
            }
            c.close();
        }
        catch(Throwable ignore)
        {
            ignore.printStackTrace();
        }
    }

	public MessageFb getLastMessage(String uid)
	{

        if (account==null){
          return null;
        }else{
            try{

                Cursor cursor = database.rawQuery("SELECT * FROM "+MessageFb.TABLE_NAME+" WHERE user=? AND uid=?"+" ORDER BY created DESC", new String[]{account, uid});
                // created is day-first text, so the latest row is found by its date.
                MessageFb message = null;
                while (cursor.moveToNext()){
                    MessageFb m = MessageFb.getMessageFromCursor(cursor);
                    // Keeps the message that compares greatest, so on ties the first row read is
                    // kept. No rows or an error give null.
                    if (message == null || m.compareTo(message) > 0) message = m;
                }
                cursor.close();
                if (message != null) return message;
            }catch(Throwable t)
            {
                t.printStackTrace();
                return null;
            }
            return null;
        }


	} 
	
	
	
    private UrlValidator validator;

    private static final String [] SCHEMAS={"http", "https"};
	
	/**
	 * Only http and https count as URLs. The coordinate check on the whole text runs last, so text
	 * that parses as coordinates always ends as LOCATION with is_url true, whatever the URL branch
	 * set. Non-URL text otherwise keeps its type.
	 */
	protected MessageFb parseType(MessageFb msg)
	{

        if (validator.isValid(msg.getMsg())){
            Uri uri  = Uri.parse(msg.getMsg());

            // A q parameter that parses as coordinates makes the message a LOCATION, before the v
            // parameter is checked.
            String qvalue = uri.getQueryParameter("q");

            if (qvalue!=null && new Coordinates().parse(qvalue)){
                msg.setType(MessageFb.LOCATION);
            }else{

                String videoId = uri.getQueryParameter("v");

                // A v parameter gives YOUTUBE only when the authority contains "youtube"; any
                // other host stays URL.
                if (videoId!=null){
                  if (uri.getAuthority().contains("youtube")){
                      msg.setType(MessageFb.YOUTUBE);
                  }else{
                      msg.setType(MessageFb.URL);
                  }
                }else{
                msg.setType(MessageFb.URL);

                }

            }

            msg.setUrl(true);
        }else{
           msg.setUrl(false);
        }

        if (new Coordinates().parse(msg.getMsg())){
            msg.setType(MessageFb.LOCATION);
            msg.setUrl(true);
        }

		return msg;

	}
	
	

	
	/**
	 * Counts the rows a full SELECT returns. -1 means no account or a failed query, and 0 means
	 * the chat is empty.
	 */
	public int getCountMessages(String uid)
	{

        if (account==null)
            return -1;

        try{
            int countMess = -1;

            Cursor cursor = database.rawQuery("SELECT * FROM "+MessageFb.TABLE_NAME+" WHERE user=? AND uid=?", new String[]{account, uid});
            countMess = cursor.getCount();
            cursor.close();
            return countMess;

        }catch (Throwable t){
            t.printStackTrace();
            return -1;
        }
	}

    /**
     * Every insert runs in one transaction. If anything in the loop throws, endTransaction runs
     * without setTransactionSuccessful, so the whole batch is rolled back and the exception
     * reaches the caller. The return value is the number of duplicates deleted across the whole
     * table, not just this batch, or 0 if that cleanup fails.
     */
    public int logMessage(List<MessageFb> messages) {
        if (account==null)
            return 0;

        int results = 0;


        try{
           database.beginTransaction();

           for(MessageFb message : messages){

               // parseType sets type and is_url on the same object, so the caller's MessageFb
               // instances change as well.
               message = parseType(message);

               ContentValues cv = new ContentValues();
               cv.put("message", message.getMsg());
               cv.put("user", account);
               cv.put("created", message.getDate().toGMTString());
               cv.put("is_send", message.isSend());
               cv.put("is_me", message.isMe());
               cv.put("is_read", message.isRead());
               cv.put("is_url", message.isUrl());
               cv.put("uid", message.getUid());
               cv.put("type", message.getType());
               database.insert(MessageFb.TABLE_NAME,null,cv);
           }

            database.setTransactionSuccessful();
        }finally{
            database.endTransaction();
        }
        try{
            results = deleteDuplicateRow();
        }catch (Throwable t){
        }
        return results;
    }

    /**
     * Replaces each chat's stored messages inside one transaction: the chat is cleared, then its
     * list is inserted, and any exception rolls back the clear as well. Unlike logMessage(List),
     * duplicates are not removed afterwards.
     */
    @Override
    public void logThreadsToMap(Map<String, List<MessageFb>> messages) {

        if (account==null)
           return;


        try{
            database.beginTransaction();

            for(String uid : messages.keySet()){
                List<MessageFb> listMessage = messages.get(uid);
                // Null or empty lists are skipped, so those chats keep their old rows.
                if (listMessage!=null && listMessage.size()>0){
                    // Clears by the uid of the first message, not by the map key.
                    this.clearMessage(listMessage.get(0).getUid());
                    for(MessageFb message : listMessage){

                        message = parseType(message);

                        ContentValues cv = new ContentValues();
                        cv.put("message", message.getMsg());
                        cv.put("user", account);
                        cv.put("created", message.getDate().toGMTString());
                        cv.put("is_send", message.isSend());
                        cv.put("is_me", message.isMe());
                        cv.put("is_read", message.isRead());
                        cv.put("is_url", message.isUrl());
                        cv.put("uid", message.getUid());
                        cv.put("type", message.getType());
                        database.insert(MessageFb.TABLE_NAME,null,cv);
                    }
                }
            }

            database.setTransactionSuccessful();
        }finally{
            database.endTransaction();
        }

    }


    /**
     * Deletes every row whose account, chat, created text and message equal those of a row with a
     * smaller _id. Example: _id 4, 9 and 12 alike leave only 4 and return 2. The count comes from
     * a separate SELECT run just before the delete.
     */
    private int deleteDuplicateRow(){
        // user is one of the grouping columns, so identical rows stored under different accounts
        // are never treated as duplicates of each other.
        String selectQuery = "SELECT * FROM "+MessageFb.TABLE_NAME+" WHERE _id" +
                " NOT IN" +
                " (SELECT min(_id) " +
                "FROM "+MessageFb.TABLE_NAME+" " +
                "GROUP BY user, uid, created, message)";
        Cursor cursor = database.rawQuery(selectQuery,null);
        int deleted = cursor.getCount();
        cursor.close();
        String query = "DELETE FROM "+MessageFb.TABLE_NAME+" WHERE _id NOT IN (SELECT min(_id) FROM "+MessageFb.TABLE_NAME+" GROUP BY user, uid, created, message)";
        database.execSQL(query);
        return deleted;
    }
			
}
