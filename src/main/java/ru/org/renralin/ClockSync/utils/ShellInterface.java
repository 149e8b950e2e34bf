package ru.org.renralin.ClockSync.utils;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;

import ru.org.renralin.ClockSync.ClockSync;

/**
 * The superuser shell of a rooted phone. Commands are written to the standard input of su, the
 * same way a terminal user would type them.
 */
public class ShellInterface
{
	/**
	 * Where Android root tools install su. Only these places are searched.
	 */
	private static final String[] SU_PATHS = {"/system/xbin/su", "/system/bin/su", "/sbin/su",
			"/su/bin/su", "/system/sbin/su", "/vendor/bin/su"};
	private static final String ROOT_UID = "uid=0";

	private static String shell;

	/**
	 * Sets the su binary to use; null makes the next isSuAvailable search for it again.
	 */
	public static synchronized void setShell(final String path)
	{
		shell = path;
	}

	private static synchronized String getShell()
	{
		if (shell == null)
		{
			for (final String path : SU_PATHS)
			{
				if (new File(path).canExecute())
				{
					shell = path;
					break;
				}
			}
		}
		return shell;
	}

	/**
	 * True when su exists and its shell really runs as root.
	 */
	public static boolean isSuAvailable()
	{
		final String res = getProcessResult("id");
		return res != null && res.contains(ROOT_UID);
	}

	/**
	 * Runs the command as root and returns what it printed, or null when su could not be run.
	 */
	public static String getProcessResult(final String command)
	{
		final StringBuilder out = new StringBuilder();
		return run(command(command), out) ? out.toString() : null;
	}

	public static boolean runCommand(final String command)
	{
		return run(command(command), new StringBuilder());
	}

	/**
	 * Starts su first and asks the callable for the command only then, so a command that names a
	 * moment in time is not delayed by the start of the shell.
	 */
	public static boolean runCommandEval(final Callable<String> command)
	{
		return run(command, new StringBuilder());
	}

	private static Callable<String> command(final String command)
	{
		return new Callable<String>()
		{
			public String call()
			{
				return command;
			}
		};
	}

	private static boolean run(final Callable<String> command, final StringBuilder out)
	{
		final String su = getShell();
		if (su == null)
		{
			return false;
		}
		try
		{
			final Process process = new ProcessBuilder(su).redirectErrorStream(true).start();
			final OutputStream stdin = process.getOutputStream();
			stdin.write((command.call() + "\nexit\n").getBytes());
			stdin.flush();
			stdin.close();
			final InputStream stdout = process.getInputStream();
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			final byte[] chunk = new byte[1024];
			int read;
			while ((read = stdout.read(chunk)) != -1)
			{
				buffer.write(chunk, 0, read);
			}
			out.append(buffer.toString());
			return process.waitFor() == 0;
		}
		catch (final Exception e)
		{
			Log.e(ClockSync.TAG, "su failed: " + su, e);
			return false;
		}
	}
}
