package com.pelviza.pam.servlets;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * ManagementAdapterStatus class. Provides IP address managed
 * adapter level information.
 * 
 */

public class ManagementAdapterStatus extends MgmtChannelCommand {
	/** Management ADAPTER_STATUS command */
	private static final int ManagementAdapterStatusCmd 		= 101;
	/** Management EXTENDED_ADAPTER_STATUS command */
	private static final int ManagementAdapterStatusExtCmd 	= 102;
	
	/** Adapter number */
	private int adapter_number;
	/** Adapter type */
	private int adapter_type;
	/** Number of lines on adapter */
	private int line_count;
	/** Number of channels per line */
	private int channels_per_line;
	/** Total channels on this adapter (line_count * channels_per_line) */
	private int total_channels;
	/** Number of channels used each line has */
	private int[] channels_in_use;
	/** Channel states (IDLE, INBOUND, OUTBOUND) */
	private int[] state;
	/** Channel types (B_CHANNEL, MODEM) */
	private int[] type;
	/** Modem port/index */
	private int[] index;
	/** Connect time for channel */
	private long[] time;
	/** Receive rate on channel */
	private int[] rx_rate;
	/** Transmit rate on channel */
	private int[] tx_rate;
	/** Number of received data bytes on channel */
	private long[] rx_bytes;
	/** Number of transmitted data bytes on channel */
	private long[] tx_bytes;
	/** Number of errors on channel */
	private long[] errors;
	/** Busy Out Status */
	private int[] busyout;

	/**
	 * Channel is B Channel
	 */
	public static final int CALL_BCHAN 					= 1;
	/**
	 * Channel is Modem.
	 */
	public static final int CALL_MODEM 					= 2;
	/** Channel type is not known (invalid query) */
	public static final int CALL_UNKNOWN 			= 0;
	/**
	 * No call is in progress on the channel.
	 */
	public static final int CALL_NEUTRAL 			= 1;
	/**
	 * Call inbound on the channel.
	 */
	public static final int CALL_INBOUND 			= 2;
	/**
	 * Call outbound on the channel.
	 */
	public static final int CALL_OUTBOUND 		= 3;
	/**
	 * Channel is currently busied out.
	 */
	public static final int CALL_BUSIED 			= 4;
	/**
	 * Inbound call on a channel which is delayed busy out
	 */
	public static final int CALL_INBOUND_BUSIED_OUT = 5;
	/**
	 * Outbound call on a channel which is delayed busy out
	 */
	public static final int CALL_OUTBOUND_BUSIED_OUT = 6;

	/** Channel is in an unknown busy out state */
	public static final int BUSY_OUT_UNKNOWN = 0;

	/** Channel is not busied out */
	public static final int BUSY_OUT_DISABLE = 1;

	/** Channel is busied out immediately */
	public static final int BUSY_OUT_ENABLE_IMMED = 2;

	/** Channel is delayed busy out */
	public static final int BUSY_OUT_ENABLE_DELAYED = 3;


	/**
	 * Constructs a Management Adapter Status object using the
	 * specified connection and adapter number. This uses the
	 * standard Adapter_Status command.
	 * 
	 * @param connection 			the SNMPConnection object
	 * @param adapter_number 			the adapter number
	 * 
	 * @see SNMPConnection
	 */
	public ManagementAdapterStatus(SNMPConnection connection, int adapter_number)
	{	
			super(connection,ManagementAdapterStatusCmd, adapter_number,0, 0);
	}

	/**
	 * Constructs a Management Adapter Status object using the
	 * specified connection, adapter number and the specified
	 * SNMP object to use. Management extended adapter status
	 * allows retrieval of B channel Rx and Tx bytes, as well
	 * as general errors. This method should ONLY be called
	 * if you KNOW the adapter supports extended adapter
	 * status.
	 * 
	 * @param connection 			the SNMPConnection object
	 * @param adapter_number 			the adapter number
	 * @param extended 				true if use extended adapter status
	 * 
	 * @see SNMPConnection
	 */
	public ManagementAdapterStatus(SNMPConnection connection, int adapter_number, boolean extended)
	{		
		// Sends command 102 when extended is true, otherwise the same 101 as the two-argument
		// constructor.
		super(connection,extended?ManagementAdapterStatusExtCmd:ManagementAdapterStatusCmd,adapter_number,0, 0);
	}

	/**
	 * Parses the data recieved from the SNMP get operation
	 * 
	 * @param result The results of the SNMP operation
	 */
	protected void parseData(String result)
	{
		// A missing count defaults to 0, which leaves every per-channel array empty and skips the
		// loops below.
		adapter_number = connection.parseInt(result,"ADAPTER_NUMBER","0");
		adapter_type = connection.parseInt(result,"TYPE","0");
		line_count = connection.parseInt(result,"PORT_COUNT","0");
		channels_per_line = connection.parseInt(result,"CHANNELS_PER_PORT","0");
		// Channels are stored in one flat array, line by line: 2 lines of 30 channels give 60
		// slots, and slot 35 is line index 1, channel 5.
		total_channels = line_count * channels_per_line;

		// channels_in_use is indexed by 0-based line here, while getChannelsUsedPerLine takes a
		// 1-based line.
		channels_in_use = new int[line_count];
		// Arrays are rebuilt on every parse, so a channel with short data keeps zeros rather than
		// values from an earlier parse.
		state = new int[total_channels];
		type = new int[total_channels];
		index = new int[total_channels];
		time = new long[total_channels];
		rx_rate = new int[total_channels];
		tx_rate = new int[total_channels];
		rx_bytes = new long[total_channels];
		tx_bytes = new long[total_channels];
		errors = new long[total_channels];
		busyout = new int[total_channels];

		for (int line = 0; line < line_count; line++) {
			int channels_used = 0;
			
			for (int channel = 0; channel < channels_per_line; channel++) {
				int c = (line * channels_per_line) + channel;
				// CHANNEL_INFO entries are numbered from 1, hence c+1. The default has twelve zero
				// fields: the two skipped below plus the ten values read.
				String info = connection.parseString(result,"CHANNEL_INFO",c+1,"0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0");

				// A short entry stops at the first missing token; fields already read keep their
				// values and the rest stay 0. A NumberFormatException from a non-numeric token is
				// not caught and ends parseData early.
				try {
					// Commas and spaces are both delimiters, so "1, 2" and "1,2" yield the same
					// tokens.
					StringTokenizer st = new StringTokenizer(info,", ");

					// Skip both line and channel
					st.nextToken(); st.nextToken();

					// Field order after line and channel is fixed: state, type, index, time, rx
					// rate, busy out, tx rate, rx bytes, tx bytes, errors. Busy out sits between
					// the two rates, so reordering these reads shifts every later value.
					state[c] = (int) Long.parseLong(st.nextToken());
					// Integer fields are parsed as long and then cast, so values wider than an int
					// keep only their low 32 bits.
					type[c] = (int) Long.parseLong(st.nextToken());
					index[c] = (int) Long.parseLong(st.nextToken());
					time[c] = Long.parseLong(st.nextToken());
					rx_rate[c] = (int) Long.parseLong(st.nextToken());
					busyout[c] = (int) Long.parseLong(st.nextToken());
					tx_rate[c] = (int) Long.parseLong(st.nextToken());
					rx_bytes[c] = Long.parseLong(st.nextToken());
					tx_bytes[c] = Long.parseLong(st.nextToken());
					errors[c] = Long.parseLong(st.nextToken());
				} catch (NoSuchElementException e) {}

				// Any nonzero state except CALL_NEUTRAL counts as in use; a channel left at 0 by an
				// absent or short entry is excluded too.
				if (state[c] != 0 && state[c] != CALL_NEUTRAL) {
					channels_used++;
				}
			}

			channels_in_use[line] = channels_used;
		}
	}

	/**
	 * Returns a string containing this adapter's name
	 * 
	 * @return the adapter's name
	 */
	public String getAdapterName()
	{
		String n = null;
		
		// Names use &nbsp; so they stay on one line in HTML. Any type not listed, including 0 when
		// TYPE is missing, yields "Unknown".
		switch(getAdapterType())
		{
		// Houston adapter types
		case 80:
			n = "DataFire&nbsp;RAS&nbsp;30&nbsp;PE1"; break;
		case 81:
			n = "DataFire&nbsp;RAS&nbsp;60&nbsp;PE2"; break;
		case 82:
			n = "DataFire&nbsp;RAS&nbsp;24&nbsp;PT1"; break;
		case 83:
			n = "DataFire&nbsp;RAS&nbsp;48&nbsp;PT2"; break;
		case 132:
			n = "DataFire&nbsp;DSP&nbsp;30&nbsp;cPCI"; break;
		case 133:
			n = "DataFire&nbsp;DSP&nbsp;60&nbsp;cPCI"; break;
		case 134:
			n = "DataFire&nbsp;DSP&nbsp;24&nbsp;cPCI"; break;
		case 135:
			n = "DataFire&nbsp;DSP&nbsp;48&nbsp;cPCI"; break;
		
		// Chaska adapter types
		case 96:
		// Even types 96 to 106 name the 8-port model and odd types 97 to 107 the 4-port one;
		// isChaska accepts the same twelve values.
		case 98:
		case 100:
		case 102:
		case 104:
		case 106:
			n = "AccelePort&nbsp;RAS&nbsp;8"; break;

		case 97:
		case 99:
		case 101:
		case 103:
		case 105:
		case 107:
			n = "AccelePort&nbsp;RAS&nbsp;4"; break;
			
		// Hercules adapter types
		case 388:
			n = "AccelePort&nbsp;16p&nbsp;PCI"; break;
		case 387:
			n = "AccelePort&nbsp;8p&nbsp;PCI"; break;
		case 386:
			n = "AccelePort&nbsp;4p&nbsp;PCI"; break;
		case 385:
			n = "AccelePort&nbsp;2p&nbsp;PCI"; break;

		// London adapter types
		case 112:
			n = "DataFire&nbsp;RAS&nbsp;4&nbsp;B4U"; break;

		case 113:
			n = "DataFire&nbsp;RAS&nbsp;4&nbsp;B4ST"; break;

		default:
			n = "Unknown";
		}
		
		return(n);		
	}

	/**
	 * Returns the adapter's type
	 * 
	 * @return the adapter's type
	 */
	public int getAdapterType()
	{
		getData();
		return adapter_type;
	}

	/**
	 * Returns whether the adapter is Chaska
	 * 
	 * @return the whether the adapter is Chaska
	 */
	public boolean isChaska()
	{
		boolean chaska = false;
		
		switch(getAdapterType())
		{
			case 96:
			case 97:
			case 98:
			case 99:
			case 100:
			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
			case 106:
			case 107:
				// No break is needed: the empty default is last, so falling into it changes
				// nothing.
				chaska = true;

			default:
		}
		
		return(chaska);
	}

	/**
	 * Returns whether the adapter is Hercules
	 * 
	 * @return true if the adapter is Hercules
	 */
	public boolean isHercules()
	{
		boolean hercules = false;
		
		switch(getAdapterType())
		{
			case 385:
			case 386:
			case 387:
			case 388:
				hercules = true;

			default:
		}
		
		return(hercules);
	}

	/**
	 * Returns whether the adapter is Houston
	 * 
	 * @return true if the adapter is Houston
	 */
	public boolean isHouston()
	{
		boolean houston = false;
		
		switch(getAdapterType())
		{
		// 80 to 83 fall through into 132 to 135, so all eight types set the flag; isHoustonE1
		// takes the subset 80, 81, 132 and 133.
		case 80:
		case 81:
		case 82:
		case 83:

		case 132:
		case 133:
		case 134:
		case 135:
			houston = true;

		default:
		}
		
		return(houston);
	}
	
	/**
	 * Returns whether the adapter is HoustonE1
	 * 
	 * @return true if the adapter is HoustonE1
	 */
	public boolean isHoustonE1()
	{
		boolean houston = false;
		
		switch(getAdapterType())
		{
		case 80:
		case 81:
		case 132:
		case 133:
			houston = true;

		default:
		}
		
		return(houston);
	}

	/**
	 * Returns whether the adapter is London
	 * 
	 * @return true if the adapter is London
	 */
	public boolean isLondon()
	{
		boolean london = false;
		
		switch(getAdapterType())
		{
			case 112:
			case 113:
				london = true;

			default:
		}
		
		return(london);
	}

	/**
	 * Retrieves the given channel's busy out status 
	 * 
	 * @param channel The channel to retrieve whether or not it is busied out 

	 * @return channel busy out status
	 */
	public int getBusyOut(int channel)
	{
		getData();
		
		// channel is the 0-based logical index; anything outside 0 to total_channels-1 throws
		// ArrayIndexOutOfBoundsException.
		return(busyout[channel]);
	}
	
	/**
	 * Retrieves the given line and channel's busy out status 
	 * 
	 * @param line The line to retrieve whether or not it is busied out 
	 * @param channel The channel to retrieve whether or not it is busied out 

	 * @return line and channel busy out status
	 */
	public int getBusyOut(int line, int channel)
	{
		return(getBusyOut(getLogicalChannel(line,channel)));
	}
	
	/**
	 * Returns the busied out count on the line.
	 * 
	 * @return the busied out count on the line
	 */
	public int getBusyOutCount(int line)
	{

		int count = 0;
		int l_channels_per_line = getChannelsPerLine();
		
		for (int channel=0; channel < l_channels_per_line; channel++)
		{
			// Counts only immediate busy out. line is 1-based because getLogicalChannel subtracts
			// 1.
			if (isBusiedOut(line,channel))
			{
				count++;
			}
		}
		
		
		return(count);
	}

	/**
	 * Returns the busied out count on the adapter.
	 * 
	 * @return the busied out count on the adapter
	 */
	public int getBusyOutCount()
	{
		int count=0;
		int l_line_count = getLineCount();
		
		// Lines run from 1 to line_count to match the 1-based line taken by getBusyOutCount(int).
		for (int line=1; line <= l_line_count; line++)
		{
			count += getBusyOutCount(line);
		}
		return(count);
	}
	
	/**
	 * Returns whether channel is busied out.
	 * 
	 * @param channel The channel to check busied out status on
	 * 
	 * @return whether channel is busied out
	 */
	public boolean isBusiedOut(int channel)
	{
		boolean busiedout = false;
		int bo = getBusyOut(channel);

		// Only BUSY_OUT_ENABLE_IMMED counts; delayed busy out is reported by isDelayedBusiedOut.
		if (bo == BUSY_OUT_ENABLE_IMMED) {
			busiedout = true;
		}

		return(busiedout);
	}
	
	/**
	 * Returns whether the given line and channel are busied out.
	 * 
	 * @param line 	The line to check busied out status on
	 * @param channel 	The channel to check busied out status on
	 * 
	 * @return whether the given line and channel are busied out.
	 */
	public boolean isBusiedOut(int line, int channel)
	{
		return(isBusiedOut(getLogicalChannel(line,channel)));
	}
	
	/**
	 * Returns whether channel is delayed busied out.
	 * 
	 * @param channel The channel to check busied out status on
	 * 
	 * @return whether channel is busied out
	 */
	public boolean isDelayedBusiedOut(int channel)
	{
		boolean delaybusiedout = false;
		int bo = getBusyOut(channel);

		if (bo == BUSY_OUT_ENABLE_DELAYED) {
			delaybusiedout = true;
		}

		return(delaybusiedout);
	}

	/**
	 * Returns whether given line and channel are delayed busied out.
	 * 
	 * @param line The line to check busied out delay status on
	 * @param channel 	The channel to check busied out delay status on
	 * 
	 * @return whether channel is busied out
	 */
	public boolean isDelayedBusiedOut(int line, int channel)
	{
		return(isDelayedBusiedOut(
				getLogicalChannel(
						line,channel)));
	}

	/**
	 * Returns whether or not the given channel is idle or not
	 * 
	 * @param channel The channel to check idle status on
	 * 
	 * @return whether or not the given channel is idle or not
	 */
	public boolean isIdle(int channel)
	{
		// Only the state is checked, so a neutral channel that is busied out still reads as idle.
		return(getState(channel) == CALL_NEUTRAL);
	}
	
	/**
	 * Returns whether or not the given line and channel is idle or not
	 * 
	 * @param line The line to check idle status on
	 * @param channel 	The channel to check idle status on
	 * 
	 * @return whether or not the given channel is idle or not
	 */
	public boolean isIdle(int line, int channel)
	{
		return(isIdle(getLogicalChannel(line,channel)));
	}
	
	/**
	 * Returns the state of the given channel
	 * 
	 * @param channel The channel to retrieve the state of
	 * 
	 * @return the state of the given channel
	 */
	public int getState(int channel)
	{
		getData();
		return(state[channel]);
	}
	
	/**
	 * Returns the state of the given line and channel
	 * 
	 * @param line The line containing the channel to check state of
	 * @param channel 	The channel to retrieve the state of
	 * 
	 * @return the state of the given line and channel
	 */
	public int getState(int line, int channel)
	{
		return(getState(getLogicalChannel(line,channel)));
	}

	/**
	 * Returns the state of the given channel in text
	 * 
	 * @param channel The channel to get state of
	 * 
	 * @return the status of the channel in text
	 */
	public String getStateText(int channel)
	{
		StringBuffer str = new StringBuffer();

		// A neutral channel reads Busied Out only for immediate busy out. CALL_BUSIED and both
		// delayed busy out call states reach the default and read Unknown.
		switch(getState(channel)) {
			case CALL_NEUTRAL: {
				str.append((isBusiedOut(channel)?"Busied&nbsp;Out":"Idle"));
				break;
			}

			case CALL_INBOUND: {
				str.append("Inbound");
				// Delayed busy out on a live call is appended after the direction rather than
				// replacing it.
				if (isDelayedBusiedOut(channel)) {
					str.append(" / Delayed&nbsp;Busy&nbsp;Out");
				}
				break;
			}

			case CALL_OUTBOUND: {
				str.append("Outbound");
				if (isDelayedBusiedOut(channel)) {
					str.append(" / Delayed&nbsp;Busy&nbsp;Out");
				}
				break;
			}

			default: {
				str.append("Unknown");
				break;
			}

		}
		

		return(str.toString());
	}
	
	/**
	 * Returns the state of the given line and channel in text
	 * 
	 * @param line The line containing the channel to get state of
	 * @param channel 	The channel to get state of
	 * 
	 * @return the status of the line and channel in text
	 */
	public String getStateText(int line, int channel)
	{
		return(getStateText(getLogicalChannel(line,channel)));
	}

	/**
	 * Returns whether or not the given channel is in an unknown state or not
	 * 
	 * @param channel The channel to check unknown status on
	 * 
	 * @return whether or not the given channel is in an unknown state or not
	 */
	public boolean isUnknownState(int channel)
	{
		boolean known = true;

		// Only the three call states are known; 0, CALL_BUSIED and both delayed busy out states
		// count as unknown.
		switch(getState(channel)) {
			case CALL_NEUTRAL:
			case CALL_INBOUND:
			case CALL_OUTBOUND: { break; }

			default:
				known = false;
				break;
		}

		return(!known);
	}
	
	/**
	 * Returns whether or not the given line and channel is unknown or not
	 * 
	 * @param line 	The line to check unknown status on
	 * @param channel 	The channel to check unknown status on
	 * 
	 * @return whether or not the given line and channel are unknown
	 */
	public boolean isUnknownState(int line, int channel)
	{
		return(isUnknownState(getLogicalChannel(line,channel)));
	}

	/**
	 * Returns whether or not channel is B Channel type
	 * 
	 * @param channel The channel to check B Channel type on
	 * 
	 * @return whether or not channel is B Channel type
	 */
	public boolean isBChan(int channel)
	{
		return(getType(channel) == CALL_BCHAN);
	}

	/**
	 * Returns whether or not line and channel is B Channel type
	 * 
	 * @param line The line to check whether B Channel is of
	 * @param channel 	The channel to check whether B Channel is of
	 * 
	 * @return whether or not line and channel is B Channel type
	 */
	public boolean isBChan(int line, int channel)
	{
		return(isBChan(getLogicalChannel(line,channel)));
	}

	/**
	 * Returns count for B Channel type on line
	 * 
	 * @return count for B Channel type on line
	 */
	public int getBChannelCount(int line)
	{
		int count = 0;
		int l_channels_per_line = getChannelsPerLine();
		
		for (int channel=0; channel < l_channels_per_line; channel++)
		{
			if (isBChan(line,channel)) {
				count++;
			}
		}
		
		return(count);
	}

	/**
	 * Returns count for B Channel type on adapter
	 * 
	 * @return count for B Channel type on adapter
	 */
	public int getBChannelCount()
	{
		int count = 0;
		int l_line_count = getLineCount();
		
		// Same 1-based line loop as getBusyOutCount().
		for (int line=1; line <= l_line_count; line++)
		{
			count += getBChannelCount(line);
		}
		
		return(count);
	}

	/**
	 * Returns number of channels per line on this adapter.
	 * 
	 * @return  number of channels per line.
	 */
	public int getChannelsPerLine()
	{
		getData();
		return(channels_per_line);
	}

	/**
	 * Returns number of channels in use per line on this adapter.
	 * 
	 * @return  number of channels in use per line.
	 */
	public int getChannelsUsedPerLine(int line)
	{
		getData();
		// line is 1-based here, but parseData filled channels_in_use by 0-based line.
		return(channels_in_use[line-1]);
	}

	/**
	 * Returns index of channel (for modem port number)
	 * 
	 * @param channel Channel to retrieve index of
	 * 
	 * @return index of channel
	 */
	public int getIndex(int channel)
	{
		getData();
		return(index[channel]);
	}
	
	/**
	 * Returns index of line and channel (for modem port number)
	 * 
	 * @param line The line containing the channel to retrieve index of
	 * @param channel 	The channel to retrieve index of
	 * 
	 * @return index of line and channel
	 */
	public int getIndex(int line, int channel)
	{
		return(getIndex(getLogicalChannel(line,channel)));
	}

	/**
	 * Computes the logical channel number given a line and channel
	 * 
	 * @param line the line
	 * @param channel the channel
	 * 
	 * @return the logical channel number
	 */
	public int getLogicalChannel(int line, int channel)
	{
		int l_channels_per_line = getChannelsPerLine();
		
		// line is 1-based and channel 0-based: with 30 channels per line, line 2 channel 5 gives
		// 35. channel is not range-checked, so channel 30 on line 1 addresses line 2 channel 0.
		return (((line-1) * l_channels_per_line) + channel);
	}
	
	/**
	 * Returns whether or not the given channel is of Modem type
	 * 
	 * @param channel The channel to check Modem status on
	 * 
	 * @return whether or not the given channel is of Modem type
	 */
	public boolean isModem(int channel)
	{
		return(getType(channel) == CALL_MODEM);
	}
	
	/**
	 * Returns whether or not the given line and channel is of Modem type
	 * 
	 * @param line The line to check Modem status on
	 * @param channel 	The channel to check Modem status on
	 * 
	 * @return whether or not the given channel is of Modem type
	 */
	public boolean isModem(int line, int channel)
	{
		return(isModem(getLogicalChannel(line,channel)));
	}
	
	/**
	 * Returns count of Modem type channels on line.
	 * 
	 * @return count of Modem type channels on line.
	 */
	public int getModemCount(int line)
	{
		int count = 0;
		int l_channels_per_line = getChannelsPerLine();
		
		for (int channel=0; channel < l_channels_per_line;channel++) {
			if (isModem(line,channel)) {
				count++;
			}
		}
		
		return(count);
	}
	
	/**
	 * Returns count of Modem type channels on adapter.
	 * 
	 * @return count of Modem type channels on adapter.
	 */
	public int getModemCount()
	{
		int count = 0;
		int l_line_count = getLineCount();
		
		// Same 1-based line loop as getBusyOutCount().
		for (int line = 1; line <= l_line_count;line++) {
			count += getModemCount(line);
		}
		
		return(count);
	}

	/**
	 * Returns total channels on this adapter.
	 * 
	 * @return total channels on this adapter.
	 */
	public int getTotalChannels()
	{
		getData();
		return total_channels;
	}

	/**
	 * Returns total channels in use on this adapter.
	 * 
	 * @return total channels in use on this adapter.
	 */
	public int getTotalChannelsUsed()
	{
		int count = 0;
		int l_line_count = getLineCount();
		
		// getLineCount runs getData, and channels_in_use is read directly, so that call must stay
		// ahead of this loop. Lines here are 0-based, unlike the other counting loops.
		for (int line=0; line < l_line_count; line++) {
			count += channels_in_use[line];
		}
		return(count);
	}

	/**
	 * Returns the type of the given channel
	 * 
	 * @param channel The channel to retrieve the type of
	 * 
	 * @return the type of the channel
	 */
	public int getType(int channel)
	{
		getData();
		return(type[channel]);
	}
	
	/**
	 * Returns the type of the given line and channel
	 * 
	 * @param line The line containing the channel to retrieve type of
	 * @param channel 	The channel to retrieve the type of
	 * 
	 * @return the type of the line and channel
	 */
	public int getType(int line, int channel)
	{
		return(getType(getLogicalChannel(line,channel)));
	}

	/**
	 * Returns the type of the given channel in text
	 * 
	 * @param channel The channel to get type of
	 * 
	 * @return the status of the channel in text
	 */
	public String getTypeText(int channel)
	{
		String str = null;

		// Only CALL_BCHAN and CALL_MODEM have text; CALL_UNKNOWN and any other value read Unknown.
		switch(getType(channel)) {
			case CALL_BCHAN: { str = "B&nbsp;Channel"; break; }
			case CALL_MODEM: { str = "Modem"; break; }
			default: {
				str = "Unknown";
				break;
			}
		}

		return(str);
	}
	
	/**
	 * Returns the type of the given line and channel in text
	 * 
	 * @param line The line containing the channel to get type of
	 * @param channel 	The channel to get type of
	 * 
	 * @return the status of the line and channel in text
	 */
	public String getTypeText(int line, int channel)
	{
		return(getTypeText(getLogicalChannel(line,channel)));
	}

	/**
	 * Returns the adapter's number
	 * 
	 * @return the adapter's number
	 */
	public int getAdapterNumber()
	{
		getData();
		return(adapter_number);
	}

	/**
	 * Returns number of B Channel errors on the given channel
	 * 
	 * @param channel 	the channel to retrieve error count of
	 * 
	 * @return number of B Channel errors on the given channel
	 */
	public long getErrors(int channel)
	{
		getData();
		return errors[channel];
	}
	
	/**
	 * Returns number of B Channel errors on the given line and channel
	 * 
	 * @param line 	the line containing the channel to retrieve error count of
	 * @param channel 	the channel to retrieve error count of
	 * 
	 * @return number of B Channel errors on the given line and channel
	 */
	public long getErrors(int line, int channel)
	{
		return(getErrors(getLogicalChannel(line,channel)));
	}

	/**
	 * Returns the adapter's line count
	 * 
	 * @return the adapter's line count
	 */
	public int getLineCount()
	{
		getData();
		return(line_count);
	}

	/**
	 * Returns number of bytes received for the given channel
	 * 
	 * @param channel 	the channel to retrieve bytes received of
	 * 
	 * @return number of bytes received for the given channel
	 */
	public long getRxBytes(int channel)
	{
		getData();
		return rx_bytes[channel];
	}
	
	/**
	 * Returns number of bytes received for the given line and channel
	 * 
	 * @param line 	the line containing the channel to retrieve bytes received of
	 * @param channel 	the channel to retrieve bytes received of
	 * 
	 * @return number of bytes received for the given line and channel
	 */
	public long getRxBytes(int line, int channel)
	{
		return(getRxBytes(getLogicalChannel(line,channel)));
	}

	/**
	 * Returns the receive rate of the given channel
	 * 
	 * @param channel The channel to retrieve the receive rate of
	 * 
	 * @return the receive rate of the channel
	 */
	public int getRxRate(int channel)
	{
		getData();
		return(rx_rate[channel]);
	}
	
	/**
	 * Returns the receive rate of the given line and channel
	 * 
	 * @param line The line containing the channel to receive receive rate of
	 * @param channel 	The channel to retrieve the receive rate of
	 * 
	 * @return the receive rate of the line and channel
	 */
	public int getRxRate(int line, int channel)
	{
		return(getRxRate(getLogicalChannel(line,channel)));
	}

	/**
	 * Returns connection time of the given channel
	 * 
	 * @param channel The channel to retrieve the connection time of
	 * 
	 * @return the connection time of the channel
	 */
	public long getTime(int channel)
	{
		getData();
		return(time[channel]);
	}
	
	/**
	 * Returns connection time of the given line and channel
	 * 
	 * @param line The line containing the channel to connect time of
	 * @param channel 	The channel to retrieve the connect time of
	 * 
	 * @return the connection time of the line and channel
	 */
	public long getTime(int line, int channel)
	{
		return(getTime(getLogicalChannel(line,channel)));
	}

	/**
	 * Returns number of bytes transmitted for the given channel
	 * 
	 * @param channel 	the channel to retrieve bytes transmitted of
	 * 
	 * @return number of bytes transmitted for the given channel
	 */
	public long getTxBytes(int channel)
	{
		getData();
		return tx_bytes[channel];
	}
	
	/**
	 * Returns number of bytes transmitted for the given line and channel
	 * 
	 * @param line 	the line containing the channel to retrieve bytes transmitted of
	 * @param channel 	the channel to retrieve bytes transmitted of
	 * 
	 * @return number of bytes transmitted for the given line and channel
	 */
	public long getTxBytes(int line, int channel)
	{
		return(getTxBytes(getLogicalChannel(line,channel)));
	}

	/**
	 * Returns the transmit rate of the given channel
	 * 
	 * @param channel The channel to retrieve the transmit rate of
	 * 
	 * @return the transmit rate of the channel
	 */
	public int getTxRate(int channel)
	{
		getData();
		return(tx_rate[channel]);
	}
	
	/**
	 * Returns the transmit rate of the given line and channel
	 * 
	 * @param line The line containing the channel to retrieve the transmit rate of
	 * @param channel 	The channel to retrieve the transmit rate of
	 * 
	 * @return the transmit rate of the line and channel
	 */
	public int getTxRate(int line, int channel)
	{
		return(getTxRate(getLogicalChannel(line,channel)));
	}

}
