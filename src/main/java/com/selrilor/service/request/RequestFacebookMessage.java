/*
 * Downloads one chat's messages for the signed-in account, clears that chat's sync flag in the
 * default shared preferences, and then either stores the messages through the entity manager or
 * notifies the handler manager. The constructor marks the request as REQUEST_DOWNLOAD_MESSAGE, so
 * RequestManager.isWaitRequest reports that type for this uid until RequestManager's worker thread
 * has run request().
 */
package com.selrilor.service.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.selrilor.SimpleChatApplication;
import com.selrilor.entity.MessageFb;
import com.selrilor.feature.FacebookFunction;
import com.selrilor.util.AppUtil;

import java.util.List;

public class RequestFacebookMessage extends RequestManager.Request
{


    private String accessToken;

    private SimpleChatApplication application;

    private SharedPreferences preference;


    public RequestFacebookMessage(Context context,String uid, Bundle bundle,String accessToken)
    {
        super(uid, bundle);
        this.application = SimpleChatApplication.getInstance(context);
        this.accessToken = accessToken;
        this.preference = PreferenceManager.getDefaultSharedPreferences(context);


        this.setType(REQUEST_DOWNLOAD_MESSAGE);
    }

    @Override
    public void request()
    {
        // If this call throws, the flag reset below is skipped, and RequestManager's worker
        // catches the error and sends error_connection for this uid.
        List<MessageFb> messages = FacebookFunction.getAllMessage(accessToken,this.getUid(), AppUtil.getUidFacebook(this.getUid()),application.getEntityManager().getAccount().getUid(),210);

        // остановить синхронизацию
        SharedPreferences.Editor edit = preference.edit();
        edit.putBoolean("sync_" + this.getUid(), false);
        edit.commit();

        // A null list sends error_connection and an empty list sends reload_messages. Only a
        // non-empty list is passed to synchronizedMessages.
        if (messages!=null && messages.size() > 0){
            application.getEntityManager().synchronizedMessages(messages, this.getUid());
        }else{
            if (messages==null)
                application.getHandlerManager().notifyHandler("error_connection",this.getUid());
            else
                application.getHandlerManager().notifyHandler("reload_messages",this.getUid());
        }

    }
}
