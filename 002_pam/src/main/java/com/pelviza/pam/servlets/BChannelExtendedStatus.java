package com.pelviza.pam.servlets;

/**
 * Provides functionality to retrieve BChannelExtendedStatus details from the device.
 * 
 */
public class BChannelExtendedStatus extends MgmtChannelCommand
{
	/**
	 * Command code passed to the superclass for this per-channel query.
	 */
	private static final int BChannelExtendedStatusCmd = 31;

	/**
	 * Counters start at 0 and are overwritten on every parse.
	 */
	private long transmitted_bytes = 0;
	private long received_bytes = 0;
	private long received_frames = 0;
	private long received_bad_frames = 0;
	private long received_short_frames = 0;
	private long received_long_frames = 0;
	private long received_aborts = 0;
	private long received_overruns = 0;
	private long received_crc_errors = 0;
	private long received_buffer_overflows = 0;
	private long transmitted_underruns = 0;

	/**
	 * Initialize with adapter/line info
	 * 
	 * @param connection
	 *            connection to SNMP
	 * @param adapter
	 *            adapater number
	 * @param channel
	 *            channel to command
	 */
	public BChannelExtendedStatus(SNMPConnection connection, int adapter,
			int channel)
	{
		// Per-channel query: the line argument is 0 and the channel is passed through.
		super(connection, BChannelExtendedStatusCmd, adapter, 0, channel);
	}

	/**
	 * Parse the incoming values out of the given result.
	 * 
	 * @param result
	 *            result string from device.
	 */
	protected void parseData(String result)
	{
		// parseInt's result fills int fields without a cast in other classes, so its type fits in
		// int. These long counters therefore never exceed 2147483647.
		transmitted_bytes = connection.parseInt(result, "TRANSMITTED_BYTES", "0");
		received_bytes = connection.parseInt(result, "RECEIVED_BYTES", "0");
		received_frames = connection.parseInt(result, "RECEIVED_FRAMES", "0");
		received_bad_frames = connection.parseInt(result, "RECEIVED_BAD_FRAMES", "0");
		received_short_frames = connection.parseInt(result, "RECEIVED_SHORT_FRAMES", "0");
		received_long_frames = connection.parseInt(result, "RECEIVED_LONG_FRAMES", "0");
		received_aborts = connection.parseInt(result, "RECEIVED_ABORTS", "0");
		received_overruns = connection.parseInt(result, "RECEIVED_OVERRUNS", "0");
		received_crc_errors = connection.parseInt(result, "RECEIVED_CRC_ERRORS", "0");
		received_buffer_overflows = connection.parseInt(result, "RECEIVED_BUFFER_OVERFLOWS", "0");
		// Every key uses "0" as its fallback text, so an absent counter reads as zero rather than
		// failing.
		transmitted_underruns = connection.parseInt(result, "TRANSMITTED_UNDERRUNS", "0");
	}

	/**
	 * Returns the Received Aborts. Format: Decimal.
	 */
	public long getReceivedAborts()
	{
		// getData() runs before each read, because these fields change only in parseData.
		getData();
		return received_aborts;
	}

	/**
	 * Returns the Received Bad Frames. Format: Decimal.
	 */
	public long getReceivedBadFrames()
	{
		getData();
		return received_bad_frames;
	}

	/**
	 * Returns the Received Buffer Overflows. Format: Decimal.
	 */
	public long getReceivedBufferOverflows()
	{
		getData();
		return received_buffer_overflows;
	}

	/**
	 * Returns the Received Bytes. Format: Decimal.
	 */
	public long getReceivedBytes()
	{
		getData();
		return received_bytes;
	}

	/**
	 * Returns the Received CRC Errors. Format: Decimal.
	 */
	public long getReceivedCRCErrors()
	{
		getData();
		return received_crc_errors;
	}

	/**
	 * Returns the Received Frames. Format: Decimal.
	 */
	public long getReceivedFrames()
	{
		getData();
		return received_frames;
	}

	/**
	 * Returns the Received Long Frames. Format: Decimal.
	 */
	public long getReceivedLongFrames()
	{
		getData();
		return received_long_frames;
	}

	/**
	 * Returns the Received Overruns. Format: Decimal.
	 */
	public long getReceivedOverruns()
	{
		getData();
		return received_overruns;
	}

	/**
	 * Returns the Received Short Frames. Format: Decimal.
	 */
	public long getReceivedShortFrames()
	{
		getData();
		return received_short_frames;
	}

	/**
	 * Returns the Transmitted Bytes. Format: Decimal.
	 */
	public long getTransmittedBytes()
	{
		getData();
		return transmitted_bytes;
	}

	/**
	 * Returns the Transmitted Underruns. Format: Decimal.
	 */
	public long getTransmittedUnderruns()
	{
		getData();
		return transmitted_underruns;
	}

}
