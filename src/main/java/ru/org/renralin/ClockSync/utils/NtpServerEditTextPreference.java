/*
 * A preference text field for the NTP server string. It strips every whitespace character and
 * substitutes pool.ntp.org for null, empty or whitespace-only input, the same default getNtpServer
 * uses.
 */
package ru.org.renralin.ClockSync.utils;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

import java.util.regex.Pattern;

public class NtpServerEditTextPreference extends EditTextPreference
{
	private static final Pattern WHITESPACE = Pattern.compile("\\s");

	public NtpServerEditTextPreference(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public NtpServerEditTextPreference(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}

	public NtpServerEditTextPreference(final Context context)
	{
		super(context);
	}

	@Override
	protected void onSetInitialValue(final boolean restoreValue, final Object defaultValue)
	{
		// This calls the base setText directly, so the restored or default value skips the
		// normalization below.
		super.setText(restoreValue ? getPersistedString((String) null) : (String) defaultValue);
	}

	@Override
	public void setText(final String text)
	{
		if (text == null || text.length() == 0)
		{
			super.setText("pool.ntp.org");
		}
		else
		{
			// For example, " pool.ntp.org " becomes "pool.ntp.org", and input that is only spaces
			// falls back to the default.
			final String newText = WHITESPACE.matcher(text).replaceAll("");
			if (newText.length() > 0)
			{
				super.setText(newText);
			}
			else
			{
				super.setText("pool.ntp.org");
			}
		}
	}
}
