/*
 * Runs each job handed to this intent service according to its action extra. The default action
 * posts application data to a notify endpoint, but only while the app is in the foreground, and
 * then sets an alarm to run again. The custom-event actions add an encoded event name, and
 * optionally raw extra query text, to the event data before posting it. The promo, invited-install
 * and deeplink actions fetch a string from the server and return it as a Message's obj through a
 * Messenger the caller puts in the extras. Every request first checks NetworkUtils for
 * connectivity; send() stores any usable response with saveSid, and the bonus and deeplink queries
 * include getSID.
 */
package com.talmedex;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

/**
 * Builds requests from application data and sends them to the tracking service.
 */
public class TrackingSendService extends IntentService {


    /**
     * IntentService uses this name for the worker thread that runs onHandleIntent one intent at a
     * time.
     */
    public TrackingSendService() {
        super("sendservice");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents without the action extra, or whose action is null, are dropped here, so the
        // switch never sees a null enum.
        if (!intent.hasExtra(Constants.SEND_ACTION))
            return;
        Constants.Actions action = (Constants.Actions) intent.getSerializableExtra(Constants.SEND_ACTION);
        if (action == null)
            return;

        switch (action) {
            case DEFAULT:
                // In the background nothing is sent and no alarm is set, so the ten-minute loop
                // stops until something starts this action again.
                if (TalmeDexHelper.isAppInForeground(this)) {
                    boolean result = send();
                    if (result)
                        L.d("TalmeDex", "tracking sent");
                    else
                        L.d("TalmeDex", "tracking error");
                    // The next run is scheduled whether or not the send succeeded.
                    scheduleNextUpdate(Constants.Actions.DEFAULT, null);
                }
                break;
            case CUSTOM_EVENT:
                Log.d("TalmeDex", "send custom event");
                String eventName = intent.getStringExtra("custom_event_name");
                sendEvent(eventName);
                break;
            case CUSTOM_EVENT_PARAMS:
                eventName = intent.getStringExtra("custom_event_name");
                String advancedparams = intent.getStringExtra("custom_event_params");
                sendEventParams(eventName, advancedparams);
                break;
            case GET_PROMO:
                Bundle extras = intent.getExtras();
                Messenger messenger = (Messenger) extras.get("service_messenger");
                // Without a Messenger no request is made at all, because the fetch only happens
                // inside this branch.
                if (messenger != null) {
                    Message msg = Message.obtain();
                    // The result is null when the device is offline.
                    msg.obj = sendBonusGetPromo();
                    try {
                        messenger.send(msg);
                    } catch (RemoteException e1) {

                    }
                }
                break;
            case GET_INVITED:
                extras = intent.getExtras();
                messenger = (Messenger) extras.get("service_messenger");
                if (messenger != null) {
                    Message msg = Message.obtain();
                    // A missing level extra defaults to 0 and is still sent.
                    int level = intent.getIntExtra("invite_n", 0);
                    msg.obj = sendBonusGetInvited(level);
                    try {
                        messenger.send(msg);
                    } catch (RemoteException e1) {

                    }
                }
                break;
            case GET_DEEPLINK_PARAM:
                extras = intent.getExtras();
                messenger = (Messenger) extras.get("service_messenger");
                if (messenger != null) {
                    Message msg = Message.obtain();
                    int paramNumber = intent.getIntExtra("param_number", 0);
                    msg.obj = sendDeeplink(paramNumber);
                    try {
                        messenger.send(msg);
                    } catch (RemoteException e1) {

                    }
                }
                break;
        }

    }


    /**
     * Schedules this service to start again with the given action after 10 minutes.
     */
    private void scheduleNextUpdate(Constants.Actions action, String event) {

        // Nothing is scheduled unless this permission check passes, and each scheduled retry is
        // counted with incrementTry.
        if (TalmeDexHelper.isTaskExternalPermission(this)) {
            TalmeDexHelper.incrementTry(this);
            Intent intent = new Intent(this, this.getClass());
            intent.putExtra(Constants.SEND_ACTION, action);
            // Only CUSTOM_EVENT carries its event name into the rescheduled intent. Other actions
            // come back with just the action.
            if (action == Constants.Actions.CUSTOM_EVENT) {
                intent.putExtra("custom_event_name", event);
            }
            // PendingIntent matching ignores extras, and the request code is always 0, so every
            // call reuses one PendingIntent. FLAG_UPDATE_CURRENT swaps in the newest action, and
            // the alarm set below replaces any earlier one.
            PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            long currentTimeMillis = System.currentTimeMillis();
            // 10 * 60 * 1000 = 600000 ms, which is ten minutes.
            long nextUpdateTimeMillis = currentTimeMillis + 10 * 60 * 1000;
            Time nextUpdateTime = new Time();
            nextUpdateTime.set(nextUpdateTimeMillis);


            // Time stores whole seconds, so the round trip drops the milliseconds. For example,
            // 1234567 ms becomes 1234000.
            nextUpdateTimeMillis = nextUpdateTime.toMillis(false);
            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // RTC is not a wakeup alarm, so if the device is asleep the alarm is delivered when it
            // next wakes.
            alarmManager.set(AlarmManager.RTC, nextUpdateTimeMillis, pendingIntent);
        }
    }

    private void sendEvent(String eventName) {
        StringBuilder builder = TalmeDexHelper.getDataForEvent(this);
        // If there is no event data or no network, the event is logged as not sent and is not
        // retried.
        if (builder != null && NetworkUtils.INSTANCE.isNetworkAvailable(this)) {
            // Uri.encode percent-encodes the name, so "level up" becomes "level%20up".
            builder.append("&cename=").append(Uri.encode(eventName));
            TalmeDexUrlConnection.connectToURL("https://tracker.example/cgi-bin/customeventnotify.pl?", builder.toString());
            L.d("TalmeDex", "send to https://tracker.example/cgi-bin/customeventnotify.pl?" + builder.toString());
        } else {
            L.d("TalmeDex", "did not send");
        }
    }

    private void sendEventParams(String eventName, String advancedparams) {
        StringBuilder builder = TalmeDexHelper.getDataForEvent(this);
        if (builder != null && NetworkUtils.INSTANCE.isNetworkAvailable(this)) {
            builder.append("&cename=").append(Uri.encode(eventName));
            // The extra parameters are appended as given, without encoding, so the caller must
            // pass ready query text such as "&a=1".
            builder.append(advancedparams);
            TalmeDexUrlConnection.connectToURL("https://tracker.example/cgi-bin/customeventnotify.pl?", builder.toString());
            L.d("TalmeDex", "send to https://tracker.example/cgi-bin/customeventnotify.pl?" + builder.toString());
        } else {
            L.d("TalmeDex", "did not send");
        }
    }

    private boolean send() {
        String requestString = TalmeDexHelper.getApplicationData(this);
        if (requestString != null && NetworkUtils.INSTANCE.isNetworkAvailable(this)) {

            L.d("TalmeDex", "send to https://tracker.example/cgi-bin/notify.pl?os=0" + requestString);

            String response = TalmeDexUrlConnection.connectToURL("https://tracker.example/cgi-bin/notify.pl?os=0", requestString);
            // A non-empty response other than "1" is kept as the sid. "1" is treated as a plain
            // acknowledgement.
            if (!TextUtils.isEmpty(response) && !"1".equals(response)) {
                TalmeDexHelper.saveSid(this, response);
                L.d("result", response);
            }
            // Any non-null response counts as success, including an empty string or "1".
            return response != null;
        } else {
            return false;
        }
    }


    private String sendBonusGetPromo() {
        if (NetworkUtils.INSTANCE.isNetworkAvailable(this)) {
            // The request text follows the base URL, which ends in "sid=", so the sid value comes
            // first, followed by the app key.
            String request = TalmeDexHelper.getSID(this) + "&app_key=" + TalmeDexHelper.getApiKey(this);
            return TalmeDexUrlConnection.connectToURL("https://tracker.example/cgi-bin/bonusenginegeturl.pl?sid=", request);
        } else {
            // When offline, a retry is scheduled and null is returned, so the caller gets null
            // now.
            scheduleNextUpdate(Constants.Actions.GET_PROMO, null);
            return null;

        }
    }

    private String sendBonusGetInvited(int level) {
        if (NetworkUtils.INSTANCE.isNetworkAvailable(this)) {
            String request = TalmeDexHelper.getSID(this) + "&level=" + level + "&app_key=" + TalmeDexHelper.getApiKey(this);
            return TalmeDexUrlConnection.connectToURL("https://tracker.example/cgi-bin/bonusenginegetinvitedinstalls.pl?sid=", request);
        } else {
            scheduleNextUpdate(Constants.Actions.GET_INVITED, null);
            return null;
        }
    }

    private String sendDeeplink(int paramNumber) {
        if (NetworkUtils.INSTANCE.isNetworkAvailable(this)) {
            // All parameters go into the URL itself, so no separate query is passed. Unlike the
            // bonus requests, an offline call here schedules no retry.
            String url = String.format("https://tracker.example/cgi-bin/getdeeplinkparameter.pl?appkey=%s&sid=%s&paramnumber=%s", TalmeDexHelper.getApiKey(this), TalmeDexHelper.getSID(this), paramNumber);
            return TalmeDexUrlConnection.connectToURL(url, null);
        } else {
            return null;
        }
    }
}
