/*
 * Measures the clock offset from an NTP server and sets the system clock, and also schedules
 * periodic syncs and checks network usability. synchronizeTime reads preferences and, when needed,
 * makes /dev/alarm writable through su. It gets the offset from getNtpOffset, which takes the
 * host, port and timeout from getNtpServer. It then sets the time with SystemClock and, in strict
 * mode, falls back to a root date command. The outcome is a SyncResult, and the offset is stored
 * on the ClockSync singleton only on success. scheduleSynchronization consults getNetworkState
 * before arming a repeating alarm aimed at AlarmReceiver.
 */
package ru.org.renralin.ClockSync.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import ru.org.renralin.ClockSync.AlarmReceiver;
import ru.org.renralin.ClockSync.ClockSync;
import ru.org.renralin.ClockSync.timezone.Utils;

public class NtpHelpers
{
	public static final int NTP_DEFAULT_PORT = 123;
	public static final int SERVICE_RETRIES = 3;
	private static final int HIGH_PRECISION_RETRIES = 5;
	/**
	 * These two shell commands widen and then restore the alarm device's permissions through
	 * ShellInterface.
	 */
	private static final String RW_CLOCK = "chmod 666 /dev/alarm";
	private static final String RO_CLOCK = "chmod 664 /dev/alarm";
	private static final String ALARM_DEVICE = "/dev/alarm";
	private static final int MAX_PORT = 65535;
	/**
	 * This network type is accepted alongside TYPE_WIFI when wifi_only is set.
	 */
	private static final int TYPE_ETHERNET = 9;
	private static final Pattern COLON = Pattern.compile(":");

	/**
	 * ntpOffset is local time minus NTP time. If the local clock is 1500 ms ahead, it holds 1500
	 * and newTime is now - 1500. NOT_AVAILABLE from getNtpOffset means no server answered.
	 */
	public static SyncResult synchronizeTime(final Context ctx, final int maxRetries, final boolean highPrecision)
	{
		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
		final boolean isRestore = p.getBoolean("restore_permission", false);
		final boolean isRootless = p.getBoolean("rootless", false);
		final boolean isSetTimeStrict = !p.getBoolean("ignore_settime_error", false);
		final boolean isRwAlarm = new File(ALARM_DEVICE).canWrite();
		// On the fast path the device is already writable and no permission restore was asked for,
		// so su availability is not checked.
		final boolean isFastSync = isRwAlarm && !isRestore;
		Utils.setTimeZone(ctx);
		// The time zone is applied first, so a rootless setup still gets it before returning
		// SU_PROBLEM.
		if (isRootless) return SyncResult.SU_PROBLEM;
		if (!isFastSync && !ShellInterface.isSuAvailable()) return SyncResult.SU_PROBLEM;
		// A failed chmod is only logged and does not stop the sync. SystemClock may then return
		// false, which leads to the date command path.
		if (!isRwAlarm)
		{
			final String res = ShellInterface.getProcessResult(RW_CLOCK);
			if (!new File(ALARM_DEVICE).canWrite())
			{
				Log.e(ClockSync.TAG, "CHMOD FAILED:\n" + res);
				Log.w(ClockSync.TAG, "fall back to compatibility mode");
			}
		}
		// A one-element array lets the anonymous Callable below see the offset, including the
		// value re-measured on the strict retry.
		final long[] ntpOffset = new long[1];
		ntpOffset[0] = getNtpOffset(maxRetries, highPrecision);
		if (ntpOffset[0] == ClockSync.NOT_AVAILABLE)
		{
			// With restore_permission, the device goes back to mode 664 even when no server
			// answered.
			if (isRestore)
			{
				ShellInterface.runCommand(RO_CLOCK);
			}
			return SyncResult.NETWORK_PROBLEM;
		}
		long newTime = System.currentTimeMillis() - ntpOffset[0];
		// The flag is cleared before the set so that isTimeChanged can serve afterwards as
		// evidence the clock moved despite a false return.
		ClockSync.getInstance().setTimeChanged(false);
		boolean res = SystemClock.setCurrentTimeMillis(newTime);
		// This is how far the clock ended up from the intended time. Under 1000 ms counts as set.
		long timeDifference = Math.abs(System.currentTimeMillis() - newTime);
		if (isRestore)
		{
			ShellInterface.runCommand(RO_CLOCK);
		}
		// In lenient mode a false return is turned into success when the clock looks changed.
		if (!res && !isSetTimeStrict
		                && (ClockSync.getInstance().isTimeChanged() == true || timeDifference < 1000))
		{
			Log.w(ClockSync.TAG, "SystemClock.setCurrentTimeMillis() returned false, but user configured to ignore it");
			res = true;
		}
		// In strict mode the same evidence triggers a fresh offset measurement. res stays false,
		// so the date command below runs with that new offset.
		if (!res && isSetTimeStrict
		                && (ClockSync.getInstance().isTimeChanged() == true || timeDifference < 1000))
		{
			Log.w(ClockSync.TAG, "SystemClock.setCurrentTimeMillis() returned false, but time has probably changed");
			ntpOffset[0] = getNtpOffset(maxRetries, highPrecision);
			if (ntpOffset[0] == ClockSync.NOT_AVAILABLE)
			{
				return SyncResult.NETWORK_PROBLEM;
			}
		}
		boolean isViaDateCommand = false;
		// The date fallback needs su.
		if (isSetTimeStrict && !res)
		{
			if (!ShellInterface.isSuAvailable()) return SyncResult.SU_PROBLEM;
			final String dateFormatPattern;
			// On isMmOrLater the date binary is passed MMddHHmmyyyy.ss directly. Older systems get
			// "date -s yyyyMMdd.HHmmss".
			if (ClockSync.isMmOrLater)
			{
				dateFormatPattern = "MMddHHmmyyyy.ss";
			}
			else
			{
				dateFormatPattern = "yyyyMMdd.HHmmss";
			}
			Log.i(ClockSync.TAG, "Using `date` command format: " + dateFormatPattern);
			final SimpleDateFormat setDateFormat = new SimpleDateFormat(dateFormatPattern, Locale.US);
			setDateFormat.setCalendar(Calendar.getInstance());
			final Calendar atomic = Calendar.getInstance();
			final String dateBinary = "/system/bin/date";
			// This holds the corrected time at the moment the command string is built, so the
			// command's latency can be measured after it returns.
			final long[] newTimePrecise = new long[1];
			newTimePrecise[0] = System.currentTimeMillis() - ntpOffset[0];
			res = ShellInterface.runCommandEval(new Callable<String>()
			{
				public String call() throws Exception
				{
					String dateBin = dateBinary;
					// When /system/bin/date is absent, the PATH lookup name is used. This only
					// matters in the isMmOrLater branch.
					if (!new File(dateBin).exists())
					{
						dateBin = "date";
					}
					final long now = System.currentTimeMillis();
					atomic.setTimeInMillis(now - ntpOffset[0]);
					try
					{
						// Sleeps until the next whole corrected second. For example, at .300 it
						// sleeps 700 ms.
						final int expectedWaitRemainder = 1000 - atomic.get(Calendar.MILLISECOND);
						Thread.sleep(expectedWaitRemainder);
					}
					catch (final InterruptedException e)
					{}
					// After the sleep, the command sets exactly the second boundary just reached.
					atomic.set(Calendar.MILLISECOND, 0);
					atomic.add(Calendar.SECOND, 1);
					newTimePrecise[0] = System.currentTimeMillis() - ntpOffset[0];
					//noinspection StringConcatenationMissingWhitespace
					return (ClockSync.isMmOrLater ? dateBin + " " : "date -s ") + setDateFormat.format(atomic.getTime());
				}
			});
			// This is the time elapsed between building and finishing the command. The date path
			// tolerates up to 2000 ms, against 1000 ms for SystemClock.
			final long precision = System.currentTimeMillis() - newTimePrecise[0];
			timeDifference = Math.abs(precision);
			Log.i(ClockSync.TAG, "date call precision: " + precision);
			isViaDateCommand = true;
		}
		// An emulator never reports SETTIME_PROBLEM, whatever the result.
		if (!ClockSync.isEmulator() && (!res || timeDifference > (isViaDateCommand ? 2000 : 1000)))
		{
			return SyncResult.SETTIME_PROBLEM;
		}
		// The offset is stored only on success.
		ClockSync.getInstance().setOffset(ntpOffset[0]);
		return SyncResult.CLOCK_SYNCHRONIZED;
	}

	public static NtpServer getNtpServer()
	{
		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ClockSync.getInstance());
		// The host falls back to pool.ntp.org.
		final String host = p.getString("ntp_server", "pool.ntp.org");
		final NtpServer ntp = parseServerString(host);
		// ntp_timeout is in seconds, 10 by default, so it becomes 10000 ms. A non-numeric value
		// throws NumberFormatException here.
		final int timeout = Integer.parseInt(p.getString("ntp_timeout", "10"))
		                * 1000;
		ntp.setTimeout(timeout);
		return ntp;
	}

	/**
	 * Splits "host:port" at the first colon. "host:123" sets port 123, while "host:70000" keeps
	 * the host, logs the error and leaves the port unset. A string without a colon is taken whole
	 * as the host.
	 */
	private static NtpServer parseServerString(final String host)
	{
		final NtpServer ntp = new NtpServer();
		if (host.contains(":"))
		{
			final String[] hostPort = COLON.split(host, 2);
			if (hostPort.length == 2)
			{
				ntp.setHost(hostPort[0]);
				try
				{
					final int port = Integer.parseInt(hostPort[1]);
					if (port > 0 && port <= MAX_PORT)
					{
						ntp.setPort(port);
					}
					else
					{
						// An out-of-range port is routed into the same catch as an unparsable one.
						throw new NumberFormatException("invalid range, should be 1-65535");
					}
				}
				catch (final NumberFormatException e)
				{
					Log.e(ClockSync.TAG, "Invalid port specified in server string: " + hostPort[1], e);
				}
			}
		}
		else
		{
			ntp.setHost(host);
		}
		return ntp;
	}

	/**
	 * Returns the local time minus server time, or NOT_AVAILABLE if every attempt fails. In normal
	 * mode it stops at the first success.
	 */
	public static long getNtpOffset(final int retries, final boolean highPrecision)
	{
		final NtpServer ntp = NtpHelpers.getNtpServer();
		final String ntpServer = ntp.getHost();
		final int port = ntp.getPort();
		int tries = retries;
		if (highPrecision)
		{
			// High precision always makes 5 attempts, whatever retries is.
			tries = HIGH_PRECISION_RETRIES;
		}
		final NTPUDPClient client = new NTPUDPClient();
		client.setDefaultTimeout(ntp.getTimeout());
		long result = ClockSync.NOT_AVAILABLE;
		long totalOffsets = 0;
		int successRetries = 0;
		for (int i = 0; i < tries; i++)
		{
			try
			{
				// The host is resolved again on each attempt, so a lookup failure counts as a
				// failed try.
				final InetAddress hostAddr = InetAddress.getByName(ntpServer);
				final TimeInfo info = client.getTime(hostAddr, port);
				info.computeDetails();
				final long offset = info.getOffset();
				final long delay = info.getDelay();
				// This negation of the library's offset makes a positive result mean the local
				// clock is ahead.
				result = -offset;
				Log.d(ClockSync.TAG, "Round trip: " + delay + " | Offset: " + result);
				if (highPrecision)
				{
					// Successful offsets are summed and averaged after a 1 s pause each. For
					// example, 1200, 1300, a failure, 1100 and 1400 give 5000/4 = 1250.
					totalOffsets += result;
					successRetries++;
					Thread.sleep(1000);
				}
				else
				{
					break;
				}
			}
			catch (final Exception e)
			{
				Log.e(ClockSync.TAG, "error getting time: " + i, e);
			}
		}
		client.close();
		// With no successes, result keeps NOT_AVAILABLE.
		if (highPrecision && successRetries > 0)
		{
			result = totalOffsets / successRetries;
			Log.d(ClockSync.TAG, "Average Offset: " + result);
		}
		return result;
	}

	/**
	 * sync_interval is in seconds, 86400 by default, which gives 86,400,000 ms. A timeout of 0
	 * delays the first alarm by one interval; otherwise the first alarm comes timeout ms from now.
	 */
	public static void scheduleSynchronization(final Context ctx, final long timeout, final boolean cancel)
	{
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		final long interval = Integer.parseInt(pref.getString("sync_interval", "86400")) * 1000L;
		final Intent intent = new Intent(ctx, AlarmReceiver.class);
		// The same request code and intent match the earlier alarm, so cancel removes it.
		final PendingIntent sender = PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		final AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
		// The alarm is always cleared first, so cancel=true, an unusable network or auto_sync off
		// leave no alarm armed.
		am.cancel(sender);
		final boolean canUseNetwork = getNetworkState(ctx) == NetworkStatus.CAN_USE_NETWORK;
		if (cancel || !canUseNetwork || pref.getBoolean("auto_sync", false) == false)
		{
			Log.d(ClockSync.TAG, "Timer cancelled");
			return;
		}
		// The wake_only setting selects the non-wakeup type, which fires only while the device is
		// awake.
		final int wakeType = pref.getBoolean("wake_only", false) ? AlarmManager.ELAPSED_REALTIME
		                : AlarmManager.ELAPSED_REALTIME_WAKEUP;
		final long triggerAtTime = SystemClock.elapsedRealtime();
		final long timeoutFixed = timeout == 0 ? (triggerAtTime + interval) : triggerAtTime + timeout;
		// strict_interval uses exact repeating; otherwise the system may batch the alarm.
		if (pref.getBoolean("strict_interval", false))
		{
			am.setRepeating(wakeType, timeoutFixed, interval, sender);
		}
		else
		{
			am.setInexactRepeating(wakeType, timeoutFixed, interval, sender);
		}
		Log.d(ClockSync.TAG, "Timer set, interval: " + interval / 1000);
	}

	/**
	 * Unlike getNetworkState, this ignores the background data setting and wifi_only.
	 */
	public static boolean networkNotAvailable(final Context ctx)
	{
		final ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo ni = cm.getActiveNetworkInfo();
		return ni == null || ni.isAvailable() == false;
	}

	public static enum SyncResult
	{
		OFFSET_UPDATED,
		CLOCK_SYNCHRONIZED,
		SU_PROBLEM,
		NETWORK_PROBLEM,
		CHMOD_PROBLEM,
		SETTIME_PROBLEM
	}

	public static enum NetworkStatus
	{
		BACKGROUND_DATA_DISABLED,
		NO_ACTIVE_CONNECTION,
		NOT_WIFI_CONNECTION,
		CAN_USE_NETWORK
	}

	/**
	 * Checks run in order: background data, then an active connection, then the wifi_only
	 * restriction.
	 */
	public static NetworkStatus getNetworkState(final Context ctx)
	{
		final ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		//noinspection deprecation
		if (cm.getBackgroundDataSetting() == false)
		{
			return NetworkStatus.BACKGROUND_DATA_DISABLED;
		}
		final NetworkInfo ni = cm.getActiveNetworkInfo();
		if (ni == null || ni.isConnected() == false)
		{
			return NetworkStatus.NO_ACTIVE_CONNECTION;
		}
		final SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
		if (p.getBoolean("wifi_only", false) && ni.getType() != ConnectivityManager.TYPE_WIFI
		                && ni.getType() != TYPE_ETHERNET)
		{
			return NetworkStatus.NOT_WIFI_CONNECTION;
		}
		return NetworkStatus.CAN_USE_NETWORK;
	}

	public static void logStatus(final String status)
	{
		final ClockSync ctx = ClockSync.getInstance();
		final SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		edit.putString("last_status", status);
		edit.putLong("last_tried", System.currentTimeMillis());
		// commit writes synchronously before returning.
		edit.commit();
	}
}
