package ru.org.renralin.ClockSync;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import ru.org.renralin.ClockSync.utils.Helpers;
import ru.org.renralin.ClockSync.utils.NtpHelpers;
import ru.org.renralin.ClockSync.view.Main;

/**
 * Assisted (rootless) adjustment: while the user sets the clock in the system date settings, the
 * atomic time is shown in toasts and the time signal is played before each whole minute. When the
 * system reports that the time was set, the offset is measured again and Main shows the result.
 */
public class SyncAssistService extends Service {

    private static final int MINUTE = 60000;
    private static final int SECOND = 1000;
    /**
     * The time signal's last pip falls this long after it starts, on the whole minute.
     */
    private static final int GTS_LEAD = 3000;

    private final Handler handler = new Handler();
    private final Calendar atomic = Calendar.getInstance();
    private Toast timeToast;
    private TextView timeText;

    private final BroadcastReceiver timeSetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            verifyOffset();
        }
    };

    private final Runnable tick = new Runnable() {
        public void run() {
            ClockSync cs = ClockSync.getInstance();
            long offset = cs.getOffset();
            long now = System.currentTimeMillis() - (offset == ClockSync.NOT_AVAILABLE ? 0 : offset);
            if (offset != ClockSync.NOT_AVAILABLE) {
                long toMinute = MINUTE - now % MINUTE;
                atomic.setTimeInMillis(now);
                String text = String.format(getString(R.string.time_toast), formatTime(true));
                if (cs.resetsSeconds()) {
                    atomic.setTimeInMillis(now + toMinute);
                    text += "\n" + String.format(getString(R.string.set_in), formatTime(false),
                            (toMinute + SECOND - 1) / SECOND);
                }
                showTime(text);
                if (cs.isBeepAssistEnabled() && toMinute <= GTS_LEAD && toMinute > GTS_LEAD - SECOND) {
                    cs.playGTS();
                }
            }
            // The next run comes on the next whole atomic second.
            handler.postDelayed(this, SECOND - now % SECOND);
        }
    };

    /**
     * The toast layout: an icon and a text on the toast background.
     */
    public static View makeToastView(Context ctx) {
        return LayoutInflater.from(ctx).inflate(R.layout.toast, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(timeSetReceiver, new IntentFilter(Intent.ACTION_TIME_CHANGED));
        View view = makeToastView(this);
        timeText = (TextView) view.findViewById(R.id.text);
        timeToast = new Toast(this);
        timeToast.setView(view);
        timeToast.setDuration(Toast.LENGTH_SHORT);
        timeToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 5);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Toast.makeText(this, R.string.assist_service_started, Toast.LENGTH_SHORT).show();
        if (ClockSync.getInstance().getOffset() == ClockSync.NOT_AVAILABLE) {
            // The atomic time needs the offset; it is measured first when unknown.
            new Thread(new Runnable() {
                public void run() {
                    long offset = NtpHelpers.getNtpOffset(NtpHelpers.SERVICE_RETRIES, false);
                    if (offset != ClockSync.NOT_AVAILABLE) {
                        ClockSync.getInstance().setOffset(offset);
                    }
                }
            }).start();
        }
        handler.removeCallbacks(tick);
        handler.post(tick);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(tick);
        unregisterReceiver(timeSetReceiver);
        timeToast.cancel();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private String formatTime(boolean seconds) {
        StringBuilder sb = new StringBuilder();
        sb.append(Helpers.pad(Helpers.getHour(atomic))).append(':')
                .append(Helpers.pad(atomic.get(Calendar.MINUTE)));
        if (seconds) {
            sb.append(':').append(Helpers.pad(atomic.get(Calendar.SECOND)));
        }
        if (!ClockSync.getInstance().isMilitaryTime()) {
            sb.append(' ').append(atomic.get(Calendar.AM_PM) == Calendar.AM ? ClockSync.AM : ClockSync.PM);
        }
        return sb.toString();
    }

    private void showTime(String text) {
        timeText.setText(text);
        timeToast.show();
    }

    /**
     * Measures the offset after the user set the clock. A clock still more than half a minute off
     * is shown with a hint and the guidance goes on; otherwise Main is told the time is set.
     */
    private void verifyOffset() {
        Toast.makeText(this, R.string.verifying_offset, Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            public void run() {
                final long offset = NtpHelpers.getNtpOffset(NtpHelpers.SERVICE_RETRIES, false);
                handler.post(new Runnable() {
                    public void run() {
                        showResult(offset);
                    }
                });
            }
        }).start();
    }

    private void showResult(long offset) {
        Intent i = new Intent(this, Main.class);
        i.setAction(ClockSync.ACTION_STOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (offset == ClockSync.NOT_AVAILABLE) {
            Toast.makeText(this, R.string.res_network_problem, Toast.LENGTH_LONG).show();
        } else {
            ClockSync.getInstance().setOffset(offset);
            if (Math.abs(offset) > ClockSync.HALF_MINUTE) {
                showTime(String.format(getString(R.string.large_offset_hint),
                        Helpers.formatOffset(offset)));
                return;
            }
            i.putExtra(ClockSync.EXTRA_TIME_SET, true);
        }
        startActivity(i);
    }
}
