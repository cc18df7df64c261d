/*
 * Schedules and delivers a local notification that reminds the user to finish a Facebook post by
 * hand. arm validates the draft and notification permission, stores the reminder time through
 * FacebookManual and sets a wakeup alarm. A SharedPreferences registry maps each armed draft id to
 * the owning account id, so an alarm firing later can be matched to the signed-in account.
 * onReceive handles both those alarms and boot or package-replace broadcasts, and rebuilds alarms
 * from the database in the latter case. cancel, restore and logout keep alarms, notifications and
 * registry entries consistent with each other.
 */
package app.talterel.android;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.Objects;

import org.json.JSONObject;

public final class FacebookReminders extends BroadcastReceiver {
    /**
     * One channel id is shared by channel creation, the permission check and the notification
     * builder.
     */
    static final String CHANNEL = "facebook-manual";

    private static SharedPreferences registry(Context context) {
        return context.getSharedPreferences("facebook-reminders", Context.MODE_PRIVATE);
    }

    static void channel(Context context) {
        context.getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                CHANNEL, AppLanguage.text(R.string.text_f5c15c623a, "Напоминания Facebook"), NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * The channel is created first so that getNotificationChannel has a channel to return.
     * Notifications must be enabled both app-wide and on this channel.
     */
    static boolean allowed(Context context) {
        channel(context);
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
                && context.getSystemService(NotificationManager.class).getNotificationChannel(CHANNEL).getImportance()
                != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * The data URI carries the draft id, so each draft gets a distinct PendingIntent despite the
     * shared request code 0. cancel rebuilds the same intent to remove the alarm that schedule
     * set.
     */
    private static PendingIntent alarm(Context context, String draftId) {
        return PendingIntent.getBroadcast(context, 0,
                new Intent(context, FacebookReminders.class).setAction("app.talterel.FACEBOOK_REMINDER")
                        .setData(Uri.parse("talterel-reminder://facebook/" + draftId)),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    static void cancel(Context context, String draftId) {
        context.getSystemService(AlarmManager.class).cancel(alarm(context, draftId));
        // The tag draftId with id 1 matches the notify call in onReceive.
        NotificationManagerCompat.from(context).cancel(draftId, 1);
        registry(context).edit().remove(draftId).commit();
    }

    /**
     * Requires targets to be exactly "facebook", not a list containing it. The draft must also be
     * unarchived and selected, with a planned time still in the future, and notifications must be
     * allowed; otherwise one combined message is thrown.
     */
    static void arm(Context context, AccountStorage scope, String draftId) {
        DraftStore.Draft draft = scope.store.get(draftId);
        if (draft == null || draft.archived() || !draft.targets().equals("facebook")
                || !FacebookManual.selected(scope.store, draft) || draft.plannedAt() == null
                || draft.plannedAt() <= System.currentTimeMillis() || !allowed(context)) {
            throw new IllegalStateException(AppLanguage.text(R.string.text_ad778567f3, "Выберите будущее время и разрешите уведомления."));
        }
        // The reminder time is saved as plannedAt, which satisfies onReceive's later check that
        // the two are equal.
        FacebookManual.save(scope.store, draftId, true, "prepared", draft.plannedAt());
        schedule(context, scope.owner, draftId, draft.plannedAt());
    }

    private static void schedule(Context context, String owner, String draftId, long triggerAt) {
        // The registry entry is committed synchronously before the alarm is set. If that commit
        // fails, no alarm exists, and onReceive ignores any alarm without a matching entry.
        if (!registry(context).edit().putString(draftId, owner).commit())
            throw new IllegalStateException(AppLanguage.text(R.string.text_299928dc43, "Не удалось сохранить напоминание."));
        // The trigger time is never earlier than one second from now. For example, a triggerAt
        // already in the past fires about one second later.
        context.getSystemService(AlarmManager.class).setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,
                Math.max(System.currentTimeMillis() + 1000L, triggerAt), alarm(context, draftId));
    }

    /**
     * Cancels every registered reminder, including those of other owners, and then re-schedules
     * only rows that pass the same checks onReceive applies, including that plannedAt still equals
     * the stored time.
     */
    static void restore(Context context, AccountStorage scope) {
        for (String id : registry(context).getAll().keySet()) cancel(context, id);
        try (Cursor cursor = scope.store.getReadableDatabase().rawQuery("SELECT draft_id,reminder_at FROM facebook_manual WHERE reminder_at IS NOT NULL", null)) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(0);
                DraftStore.Draft draft = scope.store.get(id);
                if (draft != null && !draft.archived() && draft.targets().equals("facebook")
                        && FacebookManual.selected(scope.store, draft) && scope.store.job(id) == null
                        && Objects.equals(draft.plannedAt(), cursor.getLong(1))) {
                    schedule(context, scope.owner, id, cursor.getLong(1));
                }
            }
        }
    }

    static void logout(Context context) {
        for (String id : registry(context).getAll().keySet()) cancel(context, id);
        // After the per-draft cleanup, cancelAll also removes every other notification this app
        // has posted.
        NotificationManagerCompat.from(context).cancelAll();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // goAsync keeps the broadcast alive while the thread works. The outer finally calls finish
        // on every path, including early returns and exceptions, which the catch swallows.
        PendingResult result = goAsync();
        new Thread(() -> {
            try {
                JSONObject saved = new AccountVault(context).read();
                if (saved == null) return;
                String owner = saved.getJSONObject("user").getString("id");
                AccountStorage scope = new AccountStorage(context, owner, false);
                try {
                    // Alarms do not survive a reboot or an app update, so these broadcasts rebuild
                    // them from the database instead of showing anything.
                    if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction()) || Intent.ACTION_MY_PACKAGE_REPLACED.equals(intent.getAction())) {
                        restore(context, scope);
                        return;
                    }
                    String draftId = intent.getData() == null ? null : intent.getData().getLastPathSegment();
                    // Drops alarms that are not registered to the current account, for example
                    // ones armed before a different account signed in.
                    if (draftId == null || !owner.equals(registry(context).getString(draftId, null))) return;
                    DraftStore.Draft draft = scope.store.get(draftId);
                    FacebookManual.State state = FacebookManual.state(scope.store, draftId);
                    // Any change to the draft since arming, such as a new planned time, other
                    // targets or an active job, turns the alarm stale, so it is cancelled.
                    if (draft == null || draft.archived() || !draft.targets().equals("facebook") || !state.personal()
                            || state.reminderAt() == null || !Objects.equals(state.reminderAt(), draft.plannedAt())
                            || scope.store.job(draftId) != null) {
                        cancel(context, draftId);
                        return;
                    }
                    // Fired early (e.g. clock change): re-arm for the stored time.
                    if (state.reminderAt() > System.currentTimeMillis()) {
                        schedule(context, owner, draftId, state.reminderAt());
                        return;
                    }
                    // With notifications now disabled, it returns without re-arming, leaving the
                    // registry entry and stored reminder in place.
                    if (!allowed(context)) return;
                    // The per-draft data URI keeps each draft's tap intent distinct under request
                    // code 0, and CLEAR_TASK opens the activity on a fresh task.
                    Intent open = new Intent(context, AccountActivity.class)
                            .putExtra("manualOwner", owner).putExtra("manualDraft", draftId)
                            .setData(Uri.parse("talterel-reminder://open/" + draftId))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    PendingIntent tap = PendingIntent.getActivity(context, 0, open,
                            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                    Notification notification = new NotificationCompat.Builder(context, CHANNEL)
                            .setSmallIcon(R.drawable.ic_posts)
                            .setContentTitle(AppLanguage.text(R.string.text_b4cc8ec14d, "Пора завершить публикацию в Facebook"))
                            .setContentText(AppLanguage.text(R.string.text_dc2e488e44, "Откройте Talterel и подтвердите публикацию в Facebook."))
                            .setContentIntent(tap).setAutoCancel(true).setVisibility(NotificationCompat.VISIBILITY_PRIVATE).build();
                    NotificationManagerCompat.from(context).notify(draftId, 1, notification);
                    // Clearing reminderAt and setting "waiting" keeps restore from re-arming this
                    // draft after the notification is shown.
                    FacebookManual.save(scope.store, draftId, true, "waiting", null);
                    registry(context).edit().remove(draftId).commit();
                } finally {
                    // The account-scoped store is closed on every path out of the inner block.
                    scope.store.close();
                }
            } catch (Exception ignored) {
            } finally {
                result.finish();
            }
        }, "plume-reminder").start();
    }
}
