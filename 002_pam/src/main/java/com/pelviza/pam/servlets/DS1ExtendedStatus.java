package com.pelviza.pam.servlets;

/**
 * Provides functionality to retrieve DS1ExtendedStatus details from the device.
 * 
 */
public class DS1ExtendedStatus extends MgmtChannelCommand
{
	/**
	 * Command code passed to the superclass for this per-line query.
	 */
	private static final int DS1ExtendedStatusCmd = 12;
	
	private long error_seconds;
	private long unavaililable_seconds;
	private long bursty_seconds;
	private long severe_seconds;
	private long severe_framing_seconds;
	private long controlled_slip_seconds;
	private long loss_of_frame_failure;
	private long degraded_minutes;
	private long line_errored_seconds;
	private long line_code_violations;
	private long crc_errors;
	
	/**
	 * Initialize with adapter/line info
	 * 
	 * @param connection
	 *            connection to SNMP
	 * @param adapter
	 *            adapater number
	 * @param line
	 *            line to command
	 */
	public DS1ExtendedStatus(SNMPConnection connection, int adapter, int line)
	{
		// Per-line query: the channel argument is 0.
		super(connection, DS1ExtendedStatusCmd, adapter, line, 0);
	}

	/**
	 * Parse the incoming values out of the given result.
	 * 
	 * @param result
	 *            result string from device.
	 */
	protected void parseData(String result)
	{
		// All eleven counters are long but are filled from parseInt, so each holds at most int
		// range. Absent keys fall back to 0.
		error_seconds = 			connection.parseInt(result, "ERROR_SECONDS", "0");
		// The key is matched exactly as spelled here. The field and the getter use their own
		// spellings, so renaming them does not change the key.
		unavaililable_seconds = 	connection.parseInt(result, "UNAVAILIABLE_SECONDS", "0");
		bursty_seconds = 			connection.parseInt(result, "BURSTY_SECONDS", "0");
		severe_seconds = 			connection.parseInt(result, "SEVERE_SECONDS", "0");
		severe_framing_seconds = 	connection.parseInt(result, "SEVERE_FRAMING_SECONDS", "0");
		controlled_slip_seconds = 	connection.parseInt(result, "CONTROLLED_SLIP_SECONDS", "0");
		loss_of_frame_failure = 	connection.parseInt(result, "LOSS_OF_FRAME_FAILURE", "0");
		// This counter is in minutes, while its neighbours count seconds or events.
		degraded_minutes = 			connection.parseInt(result, "DEGRADED_MINUTES", "0");
		line_errored_seconds = 		connection.parseInt(result, "LINE_ERRORED_SECONDS", "0");
		line_code_violations = 		connection.parseInt(result, "LINE_CODE_VIOLATIONS", "0");
		crc_errors = 				connection.parseInt(result, "CRC_ERRORS", "0");
	}
	
	/**
	 * Returns the Bursty Seconds. Format: Integer.
	 */
	public long getBurstySeconds()
	{
		// getData() runs before each read, because the fields change only in parseData.
		getData();
		return bursty_seconds;
	}
	
	/**
	 * Returns the Controlled SLIP Seconds. Format: Integer.
	 */
	public long getControlledSLIPSeconds()
	{
		getData();
		return controlled_slip_seconds;
	}
	
	/**
	 * Returns the CRC Errors. Format: Integer.
	 */
	public long getCRCErrors()
	{
		getData();
		return crc_errors;
	}
	
	/**
	 * Returns the Degraded Minutes. Format: Integer.
	 */
	public long getDegradedMinutes()
	{
		getData();
		return degraded_minutes;
	}
	
	/**
	 * Returns the Error Seconds. Format: Integer.
	 */
	public long getErrorSeconds()
	{
		getData();
		return error_seconds;
	}
	
	/**
	 * Returns the Line Code Violations. Format: Integer.
	 */
	public long getLineCodeViolations()
	{
		getData();
		return line_code_violations;
	}
	
	/**
	 * Returns the Line Errored Seconds. Format: Integer.
	 */
	public long getLineErroredSeconds()
	{
		getData();
		return line_errored_seconds;
	}
	
	/**
	 * Returns the Loss of Frame Failures. Format: Integer.
	 */
	public long getLossOfFrameFailure()
	{
		getData();
		return loss_of_frame_failure;
	}
	
	/**
	 * Returns the Severe Seconds. Format: Integer.
	 */
	public long getSevereSeconds()
	{
		getData();
		return severe_seconds;
	}
	
	/**
	 * Returns the Severe Framing Seconds. Format: Integer.
	 */
	public long getSevereFramingSeconds()
	{
		getData();
		return severe_framing_seconds;
	}
	
	/**
	 * Returns the Unavailable Seconds. Format: Integer.
	 */
	public long getUnavailableSeconds()
	{
		getData();
		return unavaililable_seconds;
	}
}
