package ru.org.renralin.ClockSync.utils;

/**
 * An NTP server as the "ntp_server" and "ntp_timeout" settings give it: host, port and the reply
 * timeout in milliseconds.
 */
public class NtpServer
{
	private String host;
	private int port = NtpHelpers.NTP_DEFAULT_PORT;
	private int timeout;

	public String getHost()
	{
		return host;
	}

	public void setHost(final String host)
	{
		this.host = host;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(final int port)
	{
		this.port = port;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(final int timeout)
	{
		this.timeout = timeout;
	}
}
