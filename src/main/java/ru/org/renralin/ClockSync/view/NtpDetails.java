/*
 * Queries the configured NTP server and fills a details screen with the reply's timing values,
 * header fields and reference source. Each update runs an AsyncTask: the network query and
 * reference-name lookup happen on a background thread, which stores the reference name and address
 * through synchronized accessors that onPostExecute reads on the UI thread. The Update button
 * stays disabled from the start of each task until its result is shown, and the first update is
 * posted from onCreate.
 */
package ru.org.renralin.ClockSync.view;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.NtpUtils;
import org.apache.commons.net.ntp.NtpV3Packet;
import org.apache.commons.net.ntp.TimeInfo;
import org.apache.commons.net.ntp.TimeStamp;

import ru.org.renralin.ClockSync.R;
import ru.org.renralin.ClockSync.timezone.Utils;
import ru.org.renralin.ClockSync.utils.NtpHelpers;
import ru.org.renralin.ClockSync.utils.NtpServer;

public class NtpDetails extends Activity {
	
	/**
	 * SimpleDateFormat instances keep mutable state; this static one is used only inside
	 * onPostExecute, on the UI thread.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.US);
	
	private static final NumberFormat numberFormat = new DecimalFormat("0.00");

	/**
	 * Written by updateRefData on the background thread and read on the UI thread, hence the
	 * synchronized accessors; stays null until a reply with a nonzero reference id arrives.
	 */
	private String refName;
	
	private String refAddr;

    private Button btnUpdate;
	
	/**
	 * @return the refName
	 */
	public synchronized String getRefName() {
		return refName;
	}

	/**
	 * @param refName the refName to set
	 */
	public synchronized void setRefName(String refName) {
		this.refName = refName;
	}

	/**
	 * @return the refAddr
	 */
	public synchronized String getRefAddr() {
		return refAddr;
	}

	/**
	 * @param refAddr the refAddr to set
	 */
	public synchronized void setRefAddr(String refAddr) {
		this.refAddr = refAddr;
	}
    
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final boolean customTitleSupported = requestWindowFeature(Window.FEATURE_LEFT_ICON);
		
		setContentView(R.layout.details);

		if (customTitleSupported) {
			getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
		}

		setTitle(R.string.details);
		
		Button btnClose = (Button) findViewById(R.id.close);
		btnClose.setOnClickListener(new View.OnClickListener() {
		
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		btnUpdate = (Button) findViewById(R.id.details_update);
		btnUpdate.setEnabled(false); /* do not launch until first data update is complete */
		btnUpdate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				updateData();
			}
		});

		/* first update runs after a short delay */
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				updateData();
			}
		}, 100L);
	}
	
	private void updateData() {
		new UpdateDataTask().execute();
	}

	private class UpdateDataTask extends AsyncTask<Void, Void, TimeInfo> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Disabling here, on the UI thread before doInBackground starts, keeps a second click
			// from starting an overlapping query while one is running.
			btnUpdate.setEnabled(false);
			setText(R.id.tz_value, Utils.getCurrentTimeZoneText());
		}
		
		@Override
		protected void onPostExecute(TimeInfo info) {
			super.onPostExecute(info);
			
			btnUpdate.setEnabled(true);
			
			// A null result means resolving or querying the server threw an IOException in
			// doInBackground.
			if (info == null) {
                Toast.makeText(NtpDetails.this, R.string.res_network_problem, Toast.LENGTH_LONG).show();		    
			} else {

				Long offsetValue = info.getOffset();
				Long delayValue = info.getDelay();

				String delay = (delayValue == null) ? "n/a" : delayValue.toString();
				String offset = (offsetValue == null) ? "n/a" : offsetValue.toString();

		        setText(R.id.round_trip_delay_value, delay + " ms");
		        setText(R.id.local_offset_value, offset + " ms");

		        NtpV3Packet message = info.getMessage();
		        TimeStamp origNtpTime = message.getOriginateTimeStamp();
		        setText(R.id.originate_time_value, dateFormat.format(origNtpTime.getDate()));

		        TimeStamp rcvNtpTime = message.getReceiveTimeStamp();
		        setText(R.id.receive_time_value, dateFormat.format(rcvNtpTime.getDate()));

		        TimeStamp xmitNtpTime = message.getTransmitTimeStamp();
		        setText(R.id.transmit_time_value, dateFormat.format(xmitNtpTime.getDate()));

		        // The destination time is the local clock when the reply arrived, converted to an
		        // NTP timestamp so it formats like the other three.
		        TimeStamp destNtpTime = TimeStamp.getNtpTime(info.getReturnTime());
		        setText(R.id.destination_time_value, dateFormat.format(destNtpTime.getDate()));

		        int stratum = message.getStratum();
		        String refType;
		        // For example, stratum 0 prints "0: n/a", 1 prints "1: GPS/radio" and 3 prints "3:
		        // NTP/SNTP".
		        if (stratum <= 0) {
		            refType = "n/a";
		        } else if (stratum == 1) {
		            refType = "GPS/radio";
		        } else {
		            refType = "NTP/SNTP";
		        }
		        setText(R.id.stratum_value, stratum + ": "+ refType);

		        setText(R.id.leap_value, String.valueOf(message.getLeapIndicator()));

		        int version = message.getVersion();
		        setText(R.id.version_value, String.valueOf(version));

		        setText(R.id.precision_value, String.valueOf(message.getPrecision()));

		        setText(R.id.mode_value, message.getModeName().toLowerCase() + " ("
		                + message.getMode() + ")");

		        int poll = message.getPoll();
		        // The poll field is a base-2 exponent: poll 6 gives 64 seconds, shown as "64
		        // seconds (2 ** 6)", while zero or negative values show as 1 second.
		        int ppoll = (poll <= 0) ? 1 : (int) Math.pow(2, poll);
		        setText(R.id.poll_value, ppoll + " seconds" + " (2 ** " + poll + ")");

		            setText(R.id.root_delay_value,
		                    numberFormat.format(message.getRootDelayInMillisDouble()));
		        
		            setText(R.id.root_dispersion_value,
		                    numberFormat.format(message
		                            .getRootDispersionInMillisDouble()));
		        

		        setText(R.id.reference_value, getRefAddr());
		        String rn = getRefName();
		        
		        // Names of one character or less are not shown, and when nothing is shown the
		        // field keeps its earlier text.
		        if (rn != null && rn.length() > 1) {
		        	setText(R.id.reference_value_host, rn);
		        }
			}
		}
		
		@Override
		protected TimeInfo doInBackground(Void... params) {
		
			NtpServer ntp = NtpHelpers.getNtpServer();
			
			NTPUDPClient client = new NTPUDPClient();
			// The server's configured timeout becomes the socket timeout, so getTime fails with an
			// IOException instead of waiting forever for a reply.
			client.setDefaultTimeout(ntp.getTimeout());
			TimeInfo info;
			try {
		        InetAddress hostAddr = InetAddress.getByName(ntp.getHost());
				info = client.getTime(hostAddr, ntp.getPort());
		        info.computeDetails(); // compute offset/delay if not already done
		        // Called here, on the background thread, because it may do a reverse DNS lookup.
		        updateRefData(info);
			} catch (IOException e) {
				// UnknownHostException from getByName is an IOException too, so an unresolvable
				// server host also ends here.
				info = null;
			} finally {
				client.close();
			}

			return info;
		}
		
	}	

    private void setText(int id, String text) {
        TextView tv = (TextView) findViewById(id);
        tv.setText(text);
    }
    
    private void updateRefData(TimeInfo info) {
        NtpV3Packet message = info.getMessage();
        int refId = message.getReferenceId();
        int stratum = message.getStratum();
        int version = message.getVersion();
        String refAddr = NtpUtils.getHostAddress(refId);
        String refName = null;
        // A zero reference id leaves both stored values untouched, so the screen keeps whatever an
        // earlier reply set.
        if (refId != 0) {
            if (refAddr.equals("127.127.1.0")) {
                refName = "LOCAL"; // This is the ref address for the Local Clock
            } else if (stratum >= 2) {
                // If reference id has 127.127 prefix then it uses its own reference clock
                // defined in the form 127.127.clock-type.unit-num (e.g. 127.127.8.0 mode 5
                // for GENERIC DCF77 AM; see refclock.htm from the NTP software distribution.
                if (!refAddr.startsWith("127.127")) {
                    // For stratum 2 or higher, the id is the upstream server's IPv4 address, so a
                    // reverse lookup is tried; the name is kept only if it differs from the
                    // numeric text.
                    try {
                        InetAddress addr = InetAddress.getByName(refAddr);
                        String name = addr.getHostName();
                        if (name != null && !name.equals(refAddr)) {
                            refName = name;
                        }
                    } catch (UnknownHostException e) {
                        // If the address cannot be resolved, the name falls back to the
                        // reference-clock text that NtpUtils derives from the packet.
                        refName = NtpUtils.getReferenceClock(message);
                    }
                }
            } else if (version >= 3 && (stratum == 0 || stratum == 1)) {
                // With version 3 or later, stratum 0 or 1 carries a reference clock code rather
                // than an address, and NtpUtils turns that code into text.
                refName = NtpUtils.getReferenceClock(message);
                // refname usually have at least 3 characters (e.g. GPS, WWV, LCL, etc.)
            }
            // otherwise give up on naming the beast.
            setRefName(refName);
            setRefAddr(refAddr);
        }
    }	
}
