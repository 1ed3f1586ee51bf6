package com.pelviza.pam.servlets;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Provides functionality to retrieve AllSerialDetails from the device.
 * 
 */
public class AllSerialDetails extends MgmtChannelCommand
{
	/**
	 * Command code passed to the superclass. AllSerialSummaries uses 103 for the same adapter-wide
	 * form.
	 */
	private static final int AllSerialDetailsCmd = 104;
	
	private int adapternumber;
	private int adaptertype;
	private int portcount;
	private int baudrate[];
	private int databits[];
	private int parity[];
	private int stopbits[];
	private int altpin[];
	private int flow_in_sw[];
	private int flow_in_rts[];
	private int flow_in_dtr[];
	private int flow_out_sw[];
	private int flow_out_cts[];
	private int flow_out_dsr[];

	/* *** *** *** RS232 Specific Constants *** *** *** */
	/** Number of data bits: Value: 8 */
	public static final int SERIAL_DATABITS_8 = 1;
	/** Number of data bits: Value: 7 */
	public static final int SERIAL_DATABITS_7 = 2;
	/** Number of data bits: Value: 6 */
	public static final int SERIAL_DATABITS_6 = 3;
	/** Number of data bits: Value: 5 */
	public static final int SERIAL_DATABITS_5 = 4;
	
	/** Parity: None */
	public static final int SERIAL_PARITY_NONE = 1;
	/** Parity: Odd */
	public static final int SERIAL_PARITY_ODD = 2;
	/** Parity: Even */
	public static final int SERIAL_PARITY_EVEN = 3;
	/** Parity: Space */
	public static final int SERIAL_PARITY_SPACE = 4;
	/** Parity: Mark */
	public static final int SERIAL_PARITY_MARK = 5;
	
	/** Stop Bits: 1 */
	public static final int SERIAL_STOPBITS_1 = 1;
	/** Stop Bits: 2 */
	public static final int SERIAL_STOPBITS_2 = 2;
	/** Stop Bits: 1.5 */
	public static final int SERIAL_STOPBITS_ONEANDONEHALF = 3;

	/** AltPin Arrangement: Off */
	public static final int SERIAL_ALTPIN_OFF = 1;
	/** AltPin Arrangement: On */
	public static final int SERIAL_ALTPIN_ON = 2;
	
	/** Flow: Disabled */
	public static final int SERIAL_FLOW_DISABLED = 1;
	/** Flow: Enabled */
	public static final int SERIAL_FLOW_ENABLED  = 2;

	/**
	 * Initialize AllSerialDetails with adapter info.
	 * 
	 * @param connection
	 * @param adapter
	 */
	public AllSerialDetails(SNMPConnection connection, int adapter)
	{
		// Adapter-wide query: the line and channel arguments are both 0. BRIStatus and
		// BChannelStatus pass a line or a channel here instead.
		super(connection, AllSerialDetailsCmd, adapter, 0, 0);
	}

	/**
	 * Parse the incoming values out of the given result.
	 * @param result result string from device.
	 */
	protected void parseData(String result)
	{
		adapternumber = connection.parseInt(result, "ADAPTER_NUMBER", "0");
		adaptertype = connection.parseInt(result, "TYPE", "0");
		portcount = connection.parseInt(result, "CHANNEL_COUNT", "0");
		// Arrays are rebuilt with length portcount on every parse, so valid port arguments run
		// from 0 to portcount - 1. A CHANNEL_COUNT of 0, which is also its "0" fallback, gives
		// empty arrays, and every per-port getter then throws ArrayIndexOutOfBoundsException.
		baudrate = new int[portcount];
		databits = new int[portcount];
		parity = new int[portcount];
		stopbits = new int[portcount];
		altpin = new int[portcount];
		flow_in_sw = new int[portcount];
		flow_in_rts = new int[portcount];
		flow_in_dtr = new int[portcount];
		flow_out_sw = new int[portcount];
		flow_out_cts = new int[portcount];
		flow_out_dsr = new int[portcount];
		
		for (int port = 0; port < portcount; port++)
        {
			// DETAILS entries are numbered from 1, so array slot 0 reads entry 1. The fallback
			// holds 11 zeros, one per field. Since 0 matches no constant, a missing entry shows as
			// "?", "No" and "Disabled".
			String details = connection.parseString(result, "DETAILS", (port + 1), "0,0,0,0,0,0,0,0,0,0,0");
			// StringTokenizer never returns empty tokens, so consecutive commas collapse. For
			// example "9600,,3" yields two tokens, and every field after the gap shifts one slot
			// earlier.
			StringTokenizer st = new StringTokenizer(details, ",");
			
			// With fewer than 11 tokens, fields already read keep their values and the rest stay 0
			// from the fresh arrays. A non-numeric token throws NumberFormatException, which this
			// catch does not handle.
			try {
				// Tokens must arrive in this order: baud, data bits, parity, stop bits, altpin,
				// then the three inbound and the three outbound flow flags. Parsing as long and
				// casting keeps only the low 32 bits, so "4294967297" is stored as 1.
				baudrate[port]           = (int) Long.parseLong(st.nextToken());
				databits[port]           = (int) Long.parseLong(st.nextToken());
				parity[port]             = (int) Long.parseLong(st.nextToken());
				stopbits[port]           = (int) Long.parseLong(st.nextToken());
				altpin[port]             = (int) Long.parseLong(st.nextToken());
				flow_in_sw[port]         = (int) Long.parseLong(st.nextToken());
				flow_in_rts[port]        = (int) Long.parseLong(st.nextToken());
				flow_in_dtr[port]        = (int) Long.parseLong(st.nextToken());
				flow_out_sw[port]        = (int) Long.parseLong(st.nextToken());
				flow_out_cts[port]       = (int) Long.parseLong(st.nextToken());
				flow_out_dsr[port]       = (int) Long.parseLong(st.nextToken());
			}
			catch (NoSuchElementException nsee)
			{
				// exception occurred, continue to use default value
			}
		}
	}

	/**
	 * Returns the adapter number.
	 * 
	 * @return adapter number, format: Integer.
	 */
	public int getAdapterNumber()
	{
		// Like every getter here, this calls getData() before reading, because the fields are
		// assigned only in parseData.
		getData();
		return adapternumber;
	}
	
	/**
	 * Returns the type of adapter.
	 * 
	 * @return type of adapter, format: Integer.
	 */
	public int getAdapterType()
	{
		getData();
		return adaptertype;
	}
	
	/**
	 * Returns the alternate pin arrangement for the serial port.
	 * @return alternate pin arrangement, format: Integer.
	 */
    public int getAltPin(int port)
    {
    	getData();
    	// port is a 0-based index into the parsed arrays.
    	return altpin[port];
    }

    /**
     * Returns the alternate pin arrangement for the serial port.
     * @return alternate pin arrangement, format: String.
     */
    public String getAltPinString(int port)
    {
    	// Only SERIAL_ALTPIN_ON gives "Yes". A 0 from a missing entry and any unknown code both
    	// give "No".
    	return convertAltPinToString( getAltPin(port) );
    }
	
	/**
	 * Returns the baud rate for the serial port.
	 * 
	 * @return baud rate, format: Integer
	 */
	public int getBaudRate(int port)
	{
		getData();
		return baudrate[port];
	}
	
	/**
	 * Returns the data bits for the serial port.
	 * 
	 * @return data bits, format: Integer.
	 */
	public int getDataBits(int port)
	{
		getData();
		return databits[port];
	}
	
	/**
	 * Returns the data bits for the serial port.
	 * 
	 * @return data bits, format: String.
	 */
	public String getDataBitsString(int port)
	{
		return convertDataBitsToString( getDataBits(port) );
	}
	
	/**
	 * Returns the data format for the serial port, 
	 * as a concatenated string according
	 * to the form: Databits-Parity-Stopbits
	 * @return data format, format: String
	 */
	public String getDataFormatString(int port)
	{
		// Codes 1, 1, 1 produce "8-N-1". An unknown part appears as "?". Each of the three parts
		// calls getData() separately.
		StringBuffer retStr = new StringBuffer();
		retStr.append( getDataBitsString(port) );
		retStr.append("-");
		retStr.append( getParityAbbreviatedString(port) );
		retStr.append("-");
		retStr.append( getStopBitsString(port) );
		return retStr.toString();
	}
	
	/**
	 * Returns the current XON/XOFF state, read from the serial port.
	 * 
	 * @return IN XON/XOFF enabled, format: Integer
	 */
	public int getFlowInSw(int port)
	{
		getData();
		return flow_in_sw[port];
	}
	
	/**
	 * Returns the current XON/XOFF state, read from the serial port.
	 * 
	 * @return IN XON/XOFF enabled, format: String
	 */
	public String getFlowInSwString(int port)
	{
		return convertFlowToString( getFlowInSw(port) );
	}
	
	/**
	 * Returns the current RTS/CTS state, read from the serial port.
	 * 
	 * @return IN RTS/CTS enabled, format: Integer
	 */
	public int getFlowInRts(int port)
	{
		getData();
		return flow_in_rts[port];
	}
	
	/**
	 * Returns the current RTS/CTS state, read from the serial port.
	 * 
	 * @return IN RTS/CTS enabled, format: String
	 */
	public String getFlowInRtsString(int port)
	{
		return convertFlowToString( getFlowInRts(port) );
	}
	
	/**
	 * Returns the current DTR/DSR state, read from the serial port.
	 * 
	 * @return IN DTR/DSR enabled, format: Integer
	 */
	public int getFlowInDtr(int port)
	{
		getData();
		return flow_in_dtr[port];
	}
	
	/**
	 * Returns the current DTR/DSR state, read from the serial port.
	 * 
	 * @return IN DTR/DSR enabled, format: String
	 */
	public String getFlowInDtrString(int port)
	{
		return convertFlowToString( getFlowInDtr(port) );
	}
	
	/**
	 * Returns the current XON/XOFF state, read from the serial port.
	 * 
	 * @return OUT XON/XOFF enabled, format: Integer
	 */
	public int getFlowOutSw(int port)
	{
		getData();
		return flow_out_sw[port];
	}
	
	/**
	 * Returns the current XON/XOFF state, read from the serial port.
	 * 
	 * @return OUT XON/XOFF enabled, format: String
	 */
	public String getFlowOutSwString(int port)
	{
		return convertFlowToString( getFlowOutSw(port) );
	}
	
	/**
	 * Returns the current RTS/CTS state, read from the serial port.
	 * 
	 * @return OUT RTS/CTS enabled, format: Integer
	 */
	public int getFlowOutCts(int port)
	{
		getData();
		return flow_out_cts[port];
	}
	
	/**
	 * Returns the current RTS/CTS state, read from the serial port.
	 * 
	 * @return OUT RTS/CTS enabled, format: String
	 */
	public String getFlowOutCtsString(int port)
	{
		return convertFlowToString( getFlowOutCts(port) );
	}
	
	/**
	 * Returns the current DTR/DSR state, read from the serial port.
	 * 
	 * @return OUT DTR/DSR enabled, format: Integer
	 */
	public int getFlowOutDsr(int port)
	{
		getData();
		return flow_out_dsr[port];
	}
	
	/**
	 * Returns the current DTR/DSR state, read from the serial port.
	 * 
	 * @return OUT DTR/DSR enabled, format: String
	 */
	public String getFlowOutDsrString(int port)
	{
		return convertFlowToString( getFlowOutDsr(port) );
	}
	
	/**
	 * Returns the current parity setting for the serial port.
	 * 
	 * @return parity, as an integer
	 */
	public int getParity(int port)
	{
		getData();
		return parity[port];
	}
	
	/**
	 * Returns the current parity setting for the serial port.
	 * 
	 * @return parity, as a string
	 */
	public String getParityString(int port)
	{
		return convertParityToString( getParity(port) );
	}
	
	/**
	 * Returns the abbreviated current parity setting for the serial port.
	 * 
	 * @return parity, as a string
	 */
	public String getParityAbbreviatedString(int port)
	{
		String str = null;
		
		switch (getParity(port))
		{
			case SERIAL_PARITY_NONE:
				str = "N";
				break;
	
			case SERIAL_PARITY_ODD:
				str = "O";
				break;
	
			case SERIAL_PARITY_EVEN:
				str = "E";
				break;
	
			case SERIAL_PARITY_SPACE:
				str = "S";
				break;
	
			case SERIAL_PARITY_MARK:
				str = "M";
				break;
	
			default:
				str = "?";
		}
		return str;
	}
	
	/**
	 * Returns the port count for the given adapter.
	 * 
	 * @return port count, format: Integer.
	 */
	public int getPortCount()
	{
		getData();
		return portcount;
	}
	
	/**
	 * Returns the number of stop bits for the serial port.
	 * 
	 * @return stop bits, format: Integer.
	 */
	public int getStopBits(int port)
	{
		getData();
		return stopbits[port];
	}
	
	/**
	 * Returns the number of stop bits for the serial port.
	 * 
	 * @return stop bits, format: String.
	 */
	public String getStopBitsString(int port)
	{
		return convertStopBitsToString( getStopBits(port) );
	}
	
	/**
	 * Interprets the alternate pin arrangement for the serial port.
	 * @return true if the alternate pin arrangement is on for this port.
	 */
	public static boolean isAltPinEnabled(int altpin)
	{
		// Only the exact ON code counts, so a 0 from a missing entry reads as off.
		return (altpin == SERIAL_ALTPIN_ON);
	}
	
	/**
	 * Converts the altpin arrangement for the serial port into a human-readable string.
	 * @return 'Yes' if the alternate pin arrangement is on for this port.
	 */
	public static String convertAltPinToString(int altpin)
	{
		return isAltPinEnabled(altpin) ? "Yes" : "No";
	}
	
	/**
	 * Converts the number of data bits for the serial port into a String format.
	 * 
	 * @param databits
	 * @return String representation of the given databits
	 */
	public static String convertDataBitsToString(int databits)
	{
		// Codes run opposite to the bit counts: 1 means 8 bits and 4 means 5 bits. A code
		// therefore cannot be used as a number of bits.
		String str = null;
		
		switch (databits)
		{
			case SERIAL_DATABITS_8:
				str = "8";
				break;
	
			case SERIAL_DATABITS_7:
				str = "7";
				break;
	
			case SERIAL_DATABITS_6:
				str = "6";
				break;
	
			case SERIAL_DATABITS_5:
				str = "5";
				break;
	
			default:
				str = "?";
		}
		
		return str;
	}
	
	/**
	 * Interprets the given flow value.
	 * 
	 * @param flow
	 * @return true if flow is enabled
	 */
	public static boolean isFlowEnabled(int flow)
	{
		// Only the exact ENABLED code counts. A 0 from a missing entry and any unknown code both
		// read as disabled.
		return (flow == SERIAL_FLOW_ENABLED);
	}
	
	/**
	 * Converts the given flow value into a String format.
	 * 
	 * @param flow
	 * @return String representation of given flow value.
	 */
	public static String convertFlowToString(int flow)
	{
		return isFlowEnabled(flow) ? "Enabled" : "Disabled";
	}
	
	/**
	 * Converts to String format, the given Parity value.
	 * 
	 * @param parity
	 * @return String representation of the given Parity value.
	 */
	public static String convertParityToString(int parity)
	{
		String str = null;
		
		switch (parity)
		{
			case SERIAL_PARITY_NONE:
				str = "None";
				break;
	
			case SERIAL_PARITY_ODD:
				str = "Odd";
				break;
	
			case SERIAL_PARITY_EVEN:
				str = "Even";
				break;
	
			case SERIAL_PARITY_SPACE:
				str = "Space";
				break;
	
			case SERIAL_PARITY_MARK:
				str = "Mark";
				break;
	
			default:
				// Unknown codes give "Unknown" here but "?" from getParityAbbreviatedString.
				str = "Unknown";
		}
		return str;
	}
	
	/**
	 * Converts to String format, the given number of stop bits.
	 * 
	 * @param stopbits
	 * @return String representation of the given stopbits.
	 */
	public static String convertStopBitsToString(int stopbits)
	{
		String str = null;
		
		switch (stopbits)
		{
			case SERIAL_STOPBITS_1:
				str = "1";
				break;
	
			case SERIAL_STOPBITS_2:
				str = "2";
				break;
	
			case SERIAL_STOPBITS_ONEANDONEHALF:
				// Code 3 means 1.5 stop bits, so the codes are not ordered by the number of bits.
				str = "1.5";
				break;
	
			default:
				str = "?";
		}
		
		return str;
	}
	
} // AllSerialDetails
