/*
 * Runs a minute-by-minute reminder check as a started service. onStartCommand registers for the
 * system time tick, and each tick reads the stored reminder through SPManager. The reminder fires
 * when today is one of its selected days and the hour and minute match. It then shows an alert
 * dialog if the app is in the foreground, or a system notification otherwise, both carrying text
 * from buildReminderText. On API 26 and up the service goes into the foreground while the app is
 * not in front, and the tick receiver is unregistered in onDestroy.
 */
package com.ellelor.iglucopro.activity.more.util;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.ellelor.iglucopro.MainActivity;
import com.ellelor.iglucopro.R;
import com.ellelor.iglucopro.activity.trends.data.SPManager;
import com.ellelor.iglucopro.application.MyApplication;
import com.ellelor.iglucopro.datebase.Data_TB_MyPlan_Eidt;
import com.ellelor.iglucopro.util.Method;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class NotificationService extends Service {

    /**
     * Replaced on each call to showNotification.
     */
    Notification notification = null;
    NotificationManager notificationManager;
    /**
     * Base channel id; each tone channel appends the tone index, so tone 3 uses "Reminder3".
     */
    String channelId = "Reminder";
    String channelName = "Reminder Notification";
    NotificationCompat.Builder notificationBuilder;

    private AlertDialog alertDialog = null;
    private ReminderHandler handler;
    private class ReminderHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Treats the message's what value as the start id passed to stopSelf.
            stopSelf(msg.what);
        }
    }


    /**
     * A 0/1 flag that keeps registration and unregistration to one each, even when onStartCommand
     * runs many times.
     */
    private int receiverRegistered = 0;
    /**
     * The process id doubles as the id of the foreground notification.
     */
    private final int pid = android.os.Process.myPid();
    private BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent rintent) {
            // Ignores null intents and any action other than the time tick.
            if (rintent == null
                    || TextUtils.isEmpty(rintent.getAction()) || !rintent.getAction().equals(Intent.ACTION_TIME_TICK))
                return;

            if (MyApplication.debugEnabled) Log.e("service", "it is coming ---- ");
            ReminderDataClass rdc = SPManager.getReminder();
            // A repeat code of 0 or 10000000 stops here without checking the time.
            if (rdc.getIsRepeat() == 0 || rdc.getIsRepeat() == 10000000) return;
            checkAlarm(rdc);
        }
    };

    private void registerTimeTickReceiver() {
        if (receiverRegistered == 0) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_TIME_TICK);
            registerReceiver(timeTickReceiver, intentFilter);
            receiverRegistered = 1;
        }
    }

    private void checkAlarm(ReminderDataClass dataClass) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getDefault());
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so Wednesday is 4 and reads days[3].
        int weekIndex = calendar.get(Calendar.DAY_OF_WEEK);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int[] days = Method.getIntArraySelected(dataClass.getIsRepeat());

        boolean isToday = days[weekIndex - 1] == 1;
        if (!isToday)
            return;

        // Needs an exact minute match: with an alarm at 7:00, the 07:00 tick fires and the 07:01
        // tick does not.
        if (dataClass.getAlarmHour() == hour && dataClass.getAlarmMin() == minute) {
            if (Method.isRunningForeground(getApplicationContext())) {
                showAlert(dataClass);
            } else {
                showNotification(dataClass);
            }

        }
    }

    private void unregisterTimeTickReceiver() {
        if (receiverRegistered == 1) {
            unregisterReceiver(timeTickReceiver);
            receiverRegistered = 0;
        }
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Returns null because the service is only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (MyApplication.debugEnabled)
            Log.e("service", "调用闹钟的服务onCreate " + receiverRegistered + " ----------------------------------------- ");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (MyApplication.debugEnabled) Log.e("service", "调用闹钟的服务onDestroy");
        unregisterTimeTickReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // While the app is in the background, the service becomes a foreground service with a bare
        // notification on the "Reminder" channel; when the app is in front, stopForeground removes
        // that notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!Method.isRunningForeground(getApplicationContext())) {
                NotificationChannel notificationChannel = new NotificationChannel(channelId,
                        channelName, NotificationManager.IMPORTANCE_DEFAULT);
                NotificationManager service = (NotificationManager) getApplicationContext()
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                service.createNotificationChannel(notificationChannel);
                Notification notification = new Notification.Builder(getApplicationContext(), channelId)
                        .setCategory(channelName)
                        .setChannelId(channelId).build();
                startForeground(pid, notification);
                Log.e("service", "PID " + pid);
            } else {
                stopForeground(true);
            }
        }


        // Created once and reused across repeated start commands.
        if (handler == null)
            handler = new ReminderHandler();
        // showNotification uses this manager; it is set here before the receiver is registered, so
        // it exists before any tick arrives.
        if (notificationManager == null)
            notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);

        registerTimeTickReceiver();
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * One list per weekday, indexed by DAY_OF_WEEK - 1, each read at slot indexes 0 to 7;
     * buildReminderText reloads it from SPManager before any use.
     */
    private ArrayList<ArrayList<Data_TB_MyPlan_Eidt>> plans = new ArrayList<>();

    /**
     * True if any of today's eight slots has isPlaned == 1; it depends on plans having just been
     * loaded by buildReminderText.
     */
    private Boolean hasPlanToday() {
        Boolean b = false;
        for (int i = 0; i < 8; i++) {
            if (plans.get(Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1).get(i).isPlaned() == 1) {
                b = true;
            }
        }
        return b;
    }


    private String buildReminderText(ReminderDataClass dataClass) {
        // Custom text, when enabled, is returned alone, skipping both plan and medicine text;
        // otherwise plan lines come first and medicine text comes last.
        plans = SPManager.getPlan();
        StringBuilder builder = new StringBuilder();

        if (dataClass.getIsCreat_My_Own() == 1)
            return dataClass.getCreate_My_Own();

        else if (dataClass.getIsCheckPlan() == 1 && plans != null && plans.get(0)!=null && plans.get(0).get(0)!=null) {
            if (hasPlanToday()) {
                int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
                // The all-before case needs slots 0, 2 and 4 set and slots 1, 3 and 5 clear; the
                // all-after case is the reverse, and each gives a single line.
                boolean isAllBefore = plans.get(day).get(0).isPlaned() == 1 && plans.get(day).get(2).isPlaned() == 1 && plans.get(day).get(4).isPlaned() == 1
                        && plans.get(day).get(1).isPlaned() == 0 && plans.get(day).get(3).isPlaned() == 0 && plans.get(day).get(5).isPlaned() == 0;
                boolean isAllAfter = plans.get(day).get(1).isPlaned() == 1 && plans.get(day).get(3).isPlaned() == 1 && plans.get(day).get(5).isPlaned() == 1
                        && plans.get(day).get(0).isPlaned() == 0 && plans.get(day).get(2).isPlaned() == 0 && plans.get(day).get(4).isPlaned() == 0;
                // Slots pair as (0,1), (2,3) and (4,5): a set pair gives its combined string,
                // otherwise each set slot gives its own; slots 0, 1 and 3 give reminder_1_2 and
                // then reminder_4.
                boolean isaf12 = plans.get(day).get(0).isPlaned() == 1 && plans.get(day).get(1).isPlaned() == 1;
                boolean isbf34 = plans.get(day).get(2).isPlaned() == 1 && plans.get(day).get(3).isPlaned() == 1;
                boolean isbf56 = plans.get(day).get(4).isPlaned() == 1 && plans.get(day).get(5).isPlaned() == 1;

                if (isAllBefore)
                    builder.append(getResources().getString(R.string.reminder_all_before) + "\n");
                else if (isAllAfter)
                    builder.append(getResources().getString(R.string.reminder_all_after) + "\n");
                else {
                    if (isaf12)
                        builder.append(getResources().getString(R.string.reminder_1_2) + "\n");
                    else {
                        if (plans.get(day).get(0).isPlaned() == 1)
                            builder.append(getResources().getString(R.string.reminder_1) + "\n");
                        if (plans.get(day).get(1).isPlaned() == 1)
                            builder.append(getResources().getString(R.string.reminder_2) + "\n");
                    }
                    if (isbf34)
                        builder.append(getResources().getString(R.string.reminder_3_4) + "\n");
                    else {
                        if (plans.get(day).get(2).isPlaned() == 1)
                            builder.append(getResources().getString(R.string.reminder_3) + "\n");
                        if (plans.get(day).get(3).isPlaned() == 1)
                            builder.append(getResources().getString(R.string.reminder_4) + "\n");
                    }
                    if (isbf56)
                        builder.append(getResources().getString(R.string.reminder_5_6) + "\n");
                    else {
                        if (plans.get(day).get(4).isPlaned() == 1)
                            builder.append(getResources().getString(R.string.reminder_5) + "\n");
                        if (plans.get(day).get(5).isPlaned() == 1)
                            builder.append(getResources().getString(R.string.reminder_6) + "\n");
                    }
                }

                // Slots 6 and 7 are added whenever today has any plan, whichever case applied
                // above.
                if (plans.get(day).get(6).isPlaned() == 1)
                    builder.append(getResources().getString(R.string.reminder_7) + "\n");
                if (plans.get(day).get(7).isPlaned() == 1)
                    builder.append(getResources().getString(R.string.reminder_8) + "\n");
            } else {
                // Reached when no slot is planned today.
                builder.append(getResources().getString(R.string.nocheck_plan) + "\n");
            }
        }

        if (dataClass.getIsTakeMedicine() == 1) {
            // Appended without a trailing newline, after any plan lines.
            builder.append(dataClass.getTake_Medicines());
        }

        return builder.toString();
    }

    /**
     * Builds an inbox-style notification with one line per line of the reminder text and a tone
     * chosen by alarmMusic.
     */
    @TargetApi(26)
    private void showNotification(ReminderDataClass dataClass) {
        if (MyApplication.debugEnabled)
            Log.e("hss", "进入 notification --- ");
        if (dataClass == null)
            return;

        // Single-argument builder without a channel; the tone's channel is set below on API 26 and up.
        notificationBuilder = new NotificationCompat.Builder(this);

        notificationBuilder
                .setSmallIcon(R.drawable.logo_reminder);
        String message = buildReminderText(dataClass);
        notificationBuilder.setContentTitle(getString(R.string.here_is));
        notificationBuilder.setContentText(message);

        // Opens MainActivity the way the launcher does. Request code 100 with FLAG_UPDATE_CURRENT
        // reuses one PendingIntent across reminders.
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.setAction(Intent.ACTION_MAIN);
        resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(
                getApplicationContext(), 100, resultIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(resultPendingIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationBuilder.setCategory(channelName);
        }

        NotificationCompat.InboxStyle iStyle = new NotificationCompat.InboxStyle();
        iStyle.setBigContentTitle(getString(R.string.here_is));
        if (!message.equals("")) {
            // String.split drops trailing empty strings, so the final newline adds no blank line,
            // and an empty message adds no lines at all.
            String[] strings = message.split("\n");
            for (int j = 0; j < strings.length; j++) {
                iStyle.addLine(strings[j]);
            }
        }
        iStyle.setSummaryText(getString(R.string.Daily_Reminders));
        notificationBuilder.setStyle(iStyle);

        Uri sound;
        // Indexes 0 to 9 pick a tone; any other value falls back to the same tone as 0.
        switch (dataClass.getAlarmMusic())
        {
            case 0:
                sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.bubbles);
                break;
            case 1:
                sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.charming_bell);
                break;
            case 2:
                sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.dew_drops);
                break;
            case 3:
                sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.flowers);
                break;
            case 4:
                sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.good_news);
                break;
            case 5:
                sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.harmonics);
                break;
            case 6:
                sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.on_time);
                break;
            case 7:
                sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.pure_bell);
                break;
            case 8:
                sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.tickety_tock);
                break;
            case 9:
                sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.whistle);
                break;
            default:
                sound = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.bubbles);
                break;
        }
        notificationBuilder.setSound(sound);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From API 26 the channel's sound is played and the builder's is dropped, so each tone
            // has a channel of its own.
            NotificationChannel channel = new NotificationChannel(channelId + dataClass.getAlarmMusic(),
                    channelName, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setSound(sound, Notification.AUDIO_ATTRIBUTES_DEFAULT);
            notificationManager.createNotificationChannel(channel);
            notificationBuilder.setChannelId(channel.getId());
        }

        if (Build.VERSION.SDK_INT < 16) {
            notification = notificationBuilder.getNotification();
        } else {
            notification = notificationBuilder.build();
        }

        // The assignment replaces all flags with auto-cancel, so tapping dismisses the
        // notification.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        // The fixed id 1 makes each reminder replace the previous one.
        notificationManager.notify(1, notification);
    }

    private void showAlert(ReminderDataClass dataClass) {
        if (MyApplication.debugEnabled)
            Log.e("hss", "进入 alert --- ");
        // Dismisses an earlier alert so that only one is on screen.
        if (null != alertDialog) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Both buttons only dismiss the dialog.
        builder.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        String message = buildReminderText(dataClass);
        builder.setMessage(message);

        builder.setPositiveButton(R.string.yes,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);

        // A dialog built from a service needs a system window type: application overlay on 26 and
        // up, system alert on 23 to 25, and toast below 23.
        if (Build.VERSION.SDK_INT >= 23) {
            if (Build.VERSION.SDK_INT >= 26) {
                alertDialog.getWindow()
                        .setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            } else {
                alertDialog.getWindow()
                        .setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            }
            // Without overlay permission, the settings page is opened instead and this reminder is
            // not shown.
            if (!Settings.canDrawOverlays(this)) {
                Log.e("hss", "6.0以上系统，没有权限");
                Intent intent = new Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("package:" + getPackageName()));
                startActivity(intent);
                return;
            } else {
                Log.e("hss", "绘ui代码, 这里说明6.0系统已经有权限了");
            }
        } else {
            Log.e("hss", "绘ui代码,这里android6.0以下的系统直接绘出即可");
            alertDialog.getWindow().setType(
                    WindowManager.LayoutParams.TYPE_TOAST);
        }
        alertDialog.show();
    }
}
