package com.pelviza.pam.servlets;

/**
 * This command will retrieve the board
 * information for a particular adapter.
 */
public class AdapterInfo extends MgmtChannelCommand
{

  // OID:  .1.3.6.1.4.1.332.57.2.1.x.5.0.0
  private static final int AdapterInfoCmd = 5;

  // The data fields below will be lazy-loaded.  See method: getData()

  private int board_type;

  private int line_count;

  private int channels_per_line;

  private long memory_size;

  private long fep_version;

  private long csc_version;

  private long pump_version;

  private long main_board_revision;

  private String main_board_serial_number;

  private long daughter_board_revision;

  private String daughter_board_serial_number;

  private String part_number;


  /**
   * Sub-indexes are 0, 0, matching the .5.0.0 OID. Board information is per adapter, not per line
   * or channel.
   */
  public AdapterInfo(SNMPConnection connection, int adapter)
  {
    super(connection, AdapterInfoCmd, adapter, 0, 0);
  } // AdapterInfo()

  /**
   * Every key falls back to "0" when it is absent. A missing BOARD_TYPE therefore reads as 0: both
   * name switches give "Unknown" and every isX test is false. The long fields are filled by the
   * same parseInt that fills the int fields, so they only ever hold int-range values.
   */
  protected void parseData(String result)
  {
    board_type =
      connection.parseInt(result, "BOARD_TYPE", "0");

    // line_count is read from PORT_COUNT and channels_per_line from CHANNELS_PER_PORT. Keep these
    // key names as the agent sends them.
    line_count =
      connection.parseInt(result, "PORT_COUNT", "0");

    channels_per_line =
      connection.parseInt(result, "CHANNELS_PER_PORT", "0");

    memory_size =
      connection.parseInt(result, "MEMORY_SIZE", "0");

    fep_version =
      connection.parseInt(result, "FEP_VERSION", "0");

    csc_version =
      connection.parseInt(result, "CSC_VERSION", "0");

    pump_version =
      connection.parseInt(result, "PUMP_VERSION", "0");

    main_board_revision =
      connection.parseInt(result, "MAIN_BOARD_REVISION", "0");

    // The string fields default to the text "0" when the key is absent, not to null.
    main_board_serial_number =
      connection.parseString(result, "MAIN_BOARD_SERIAL", "0");

    daughter_board_revision =
      connection.parseInt(result, "DAUGHTER_CARD_REVISION", "0");

    daughter_board_serial_number =
      connection.parseString(result, "DAUGHTER_CARD_SERIAL", "0");

    part_number =
      connection.parseString(result, "PART_NUMBER", "0");

  } // parseData()


  ////////////////////////////////////////////////////////////////////////////
  // Board Methods

  public String getBoardConfiguration()
  {
    // Only types 96 to 107 have a configuration, the same range isChaska accepts. Each consecutive
    // pair shares one label, e.g. 98 and 99 both give Config 2. &nbsp; keeps the label from
    // wrapping in the HTML table.
    String board_configuration = null;
    switch (getBoardType())
    {
      case 96:
      {
        board_configuration = "Config&nbsp;1";
        break;
      }
      case 97:
      {
        board_configuration = "Config&nbsp;1";
        break;
      }
      case 98:
      {
        board_configuration = "Config&nbsp;2";
        break;
      }
      case 99:
      {
        board_configuration = "Config&nbsp;2";
        break;
      }
      case 100:
      {
        board_configuration = "Config&nbsp;3";
        break;
      }
      case 101:
      {
        board_configuration = "Config&nbsp;3";
        break;
      }
      case 102:
      {
        board_configuration = "Config&nbsp;4";
        break;
      }
      case 103:
      {
        board_configuration = "Config&nbsp;4";
        break;
      }
      case 104:
      {
        board_configuration = "Config&nbsp;5";
        break;
      }
      case 105:
      {
        board_configuration = "Config&nbsp;5";
        break;
      }
      case 106:
      {
        board_configuration = "Config&nbsp;6";
        break;
      }
      case 107:
      {
        board_configuration = "Config&nbsp;6";
        break;
      }
      default:
      {
        board_configuration = "Unknown";
      }
    } // switch

    return ( board_configuration );
  } // getBoardConfiguration()

  public String getBoardName()
  {
    // &nbsp; keeps each name on one line in HTML. Within 96 to 107, even types give the RAS 8 name
    // and odd types the RAS 4 name. Unlisted types, including the default 0, give "Unknown".
    String board_name = null;
    switch (getBoardType())
    {
      case 80:
      {
        board_name = "DataFire&nbsp;RAS&nbsp;30&nbsp;PE1";
        break;
      }
      case 81:
      {
        board_name = "DataFire&nbsp;RAS&nbsp;60&nbsp;PE2";
        break;
      }
      case 82:
      {
        board_name = "DataFire&nbsp;RAS&nbsp;24&nbsp;PT1";
        break;
      }
      case 83:
      {
        board_name = "DataFire&nbsp;RAS&nbsp;48&nbsp;PT2";
        break;
      }
      case 96:
      {
        board_name = "AccelePort&nbsp;RAS&nbsp;8";
        break;
      }
      case 97:
      {
        board_name = "AccelePort&nbsp;RAS&nbsp;4";
        break;
      }
      case 98:
      {
        board_name = "AccelePort&nbsp;RAS&nbsp;8";
        break;
      }
      case 99:
      {
        board_name = "AccelePort&nbsp;RAS&nbsp;4";
        break;
      }
      case 100:
      {
        board_name = "AccelePort&nbsp;RAS&nbsp;8";
        break;
      }
      case 101:
      {
        board_name = "AccelePort&nbsp;RAS&nbsp;4";
        break;
      }
      case 102:
      {
        board_name = "AccelePort&nbsp;RAS&nbsp;8";
        break;
      }
      case 103:
      {
        board_name = "AccelePort&nbsp;RAS&nbsp;4";
        break;
      }
      case 104:
      {
        board_name = "AccelePort&nbsp;RAS&nbsp;8";
        break;
      }
      case 105:
      {
        board_name = "AccelePort&nbsp;RAS&nbsp;4";
        break;
      }
      case 106:
      {
        board_name = "AccelePort&nbsp;RAS&nbsp;8";
        break;
      }
      case 107:
      {
        board_name = "AccelePort&nbsp;RAS&nbsp;4";
        break;
      }
      case 112:
      {
        board_name = "DataFire&nbsp;RAS&nbsp;4&nbsp;B4U";
        break;
      }
      case 113:
      {
        board_name = "DataFire&nbsp;RAS&nbsp;4&nbsp;B4ST";
        break;
      }
      case 132:
      {
        board_name = "DataFire&nbsp;DSP&nbsp;30&nbsp;cPCI";
        break;
      }
      case 133:
      {
        board_name = "DataFire&nbsp;DSP&nbsp;60&nbsp;cPCI";
        break;

      }
      case 134:
      {
        board_name = "DataFire&nbsp;DSP&nbsp;24&nbsp;cPCI";
        break;
      }
      case 135:
      {
        board_name = "DataFire&nbsp;DSP&nbsp;48&nbsp;cPCI";
        break;
      }
      case 385:
      {
        board_name = "AccelePort&nbsp;2p&nbsp;PCI";
        break;
      }
      case 386:
      {
        board_name = "AccelePort&nbsp;4p&nbsp;PCI";
        break;
      }
      case 387:
      {
        board_name = "AccelePort&nbsp;8p&nbsp;PCI";
        break;
      }
      case 388:
      {
        board_name = "AccelePort&nbsp;16p&nbsp;PCI";
        break;
      }
      default:
      {
        board_name = "Unknown";
      }
    } // switch

    return ( board_name );
  } // getBoardName()


  /**
   * Each getter calls getData() first, so the reply is fetched and parsed on first use. The
   * switches all read the type through here for that reason.
   */
  public int getBoardType()
  {
    getData();
    return ( board_type );
  } // getBoardType()

  /**
   * @return boolean  True if this board is a Chaska,
   * false otherwise
   */
  public boolean isChaska()
  {
    // Same 96 to 107 range that getBoardConfiguration maps. Keep the two lists in step.
    boolean board_is_chaska = false;
    switch (getBoardType())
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
      {
        board_is_chaska = true;
        break;
      }
    } // switch
    return ( board_is_chaska );
  } // isChaska()

  /**
   * @return boolean  True if this board is a Hercules
   * (PortEd), false otherwise
   */
  public boolean isHercules()
  {
    // Types 385 to 388, the four PCI names in getBoardName.
    boolean board_is_hercules = false;
    switch (getBoardType())
    {
      case 385:
      case 386:
      case 387:
      case 388:
      {
        board_is_hercules = true;
        break;
      }
    } // switch
    return ( board_is_hercules );
  } // isHercules()

  /**
   * @return boolean  True if this board is a Houston,
   * false otherwise
   */
  public boolean isHouston()
  {
    // Covers 80 to 83 and 132 to 135. isHoustonE1 is the subset 80, 81, 132 and 133.
    boolean board_is_houston = false;
    switch (getBoardType())
    {
      case 80:
      case 81:
      case 82:
      case 83:
      case 132:
      case 133:
      case 134:
      case 135:
      {
        board_is_houston = true;
        break;
      }
    } // switch
    return ( board_is_houston );
  } // isHouston()

  /**
   * @return boolean  True if this board is a Houston E1,
   * false otherwise
   */
  public boolean isHoustonE1()
  {
    boolean board_is_houston_e1 = false;
    switch (getBoardType())
    {
      case 80:
      case 81:
      case 132:
      case 133:
      {
        board_is_houston_e1 = true;
        break;
      }
    } // switch
    return ( board_is_houston_e1 );
  } // isHoustonE1()

  /**
   * @return boolean  True if this board is a London,
   * false otherwise
   */
  public boolean isLondon()
  {
    // Types 112 and 113 only.
    boolean board_is_london = false;
    switch (getBoardType())
    {
      case 112:
      case 113:
      {
        board_is_london = true;
        break;
      }
    } // switch
    return ( board_is_london );
  } // isLondon()

  public int getChannelsPerLine()
  {
    getData();
    return ( channels_per_line );
  } // getChannelsPerLine()


  public long getCSCVersion()
  {
    getData();
    return ( csc_version );
  } // getCSCVersion()

  public long getDaughterBoardRevision()
  {
    getData();
    return ( daughter_board_revision );
  } // getDaughterBoardRevision()

  public String getDaughterBoardSerialNumber()
  {
    getData();
    return ( daughter_board_serial_number );
  } // getDaughterBoardSerialNumber()


  public long getFEPVersion()
  {
    getData();
    return ( fep_version );
  } // getFEPVersion()

  public int getLineCount()
  {
    getData();
    return ( line_count );
  } // getLineCount()

  /**
   * @param  line  An Integer from 1 to the number of lines (inclusive)
   * @param  channel  An Integer from 1 to the number of channels per line (inclusive)
   * @return int  The logical channel across all lines of the adapter
   */
  public int getLogicalChannel(int line, int channel)
  {
    // Inputs and result are all 1-based. With 24 channels per line, line 2 channel 3 gives (2 - 1)
    // * 24 + 3 = 27.
    return ( ((line - 1) * getChannelsPerLine()) + channel );
  } // getLogicalChannel()


  public long getMainBoardRevision()
  {
    getData();
    return ( main_board_revision );
  } // getMainBoardRevision()

  public String getMainBoardSerialNumber()
  {
    getData();
    return ( main_board_serial_number );
  } // getMainBoardSerialNumber()


  public long getMemorySize()
  {
    getData();
    return ( memory_size );
  } // getMemorySize()

  public String getPartNumber()
  {
    getData();
    return ( part_number );
  } // getPartNumber()

  public long getPumpVersion()
  {
    getData();
    return ( pump_version );
  } // getPumpVersion()

  public int getTotalChannels()
  {
    // Example: 2 lines of 24 channels give 48. The result is 0 if either count was missing from
    // the reply.
    return ( getChannelsPerLine() * getLineCount() );
  } // getTotalChannels()


} // AdapterInfo
