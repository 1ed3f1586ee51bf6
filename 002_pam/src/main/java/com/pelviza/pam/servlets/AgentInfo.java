package com.pelviza.pam.servlets;

/**
 * This command will retrieve the agent information,
 * NOT specific to any particular adapter.
 */
public class AgentInfo extends MgmtChannelCommand
{

  // OID:  .1.3.6.1.4.1.332.57.1.0.0.0
  private static final int AgentInfoCmd = 0;

  private String name;

  private String version;

  private String build_date;

  private String build_time;

  private String dummy_agent;

  private String management_channel_rev;

  private String host_os;

  private String os_version;

  // Definitions for supported features
  public static final int EXTRA_CHANNEL_INFO_FEATURE = 0;
  /**
   * These ids are the switch keys in isFeatureSupported. An id not listed there reports
   * unsupported.
   */
  public static final int MODEM_RESET_FEATURE        = 1;
  public static final int CALL_HANGUP_FEATURE        = 2;

  // v1.4.0 = 0x00010004 = Extra Channel Info
  // v1.7.0 = 0x00010007 = Modem Reset
  // v1.7.0 = 0x00010007 = Call Hang Up
  private static final long VERSION_1_4 = 65540;
  /**
   * Major is in the upper 16 bits and minor in the lower 16: 1 * 65536 + 7 = 65543. Comparing
   * packed values orders by major first, then minor.
   */
  private static final long VERSION_1_7 = 65543;

  public AgentInfo(SNMPConnection connection)
  {
    // Agent information is not tied to an adapter, so all three indexes are 0.
    super(connection, AgentInfoCmd, 0, 0, 0);
  } // AgentInfo()

  protected void parseData(String result)
  {
    name = connection.parseString(result, "NAME", "Unknown");

    version = connection.parseString(result, "VERSION", "Unknown");

    build_date = connection.parseString(result, "BUILD_DATE", "Unknown");

    build_time = connection.parseString(result, "BUILD_TIME", "Unknown");

    // This field will be null if not found
    dummy_agent = connection.parseString(result, "DUMMY_AGENT", null);

    management_channel_rev = connection.parseString(result, "MANAGEMENT_CHANNEL_REV", "Unknown");

    host_os = connection.parseString(result, "HOST_OS", "Unknown");

    os_version = connection.parseString(result, "OS_VERSION", "Unknown");

  } // parseData()

  public String getBuildDate()
  {
    getData();
    return ( build_date );
  } // getBuildDate()

  public String getBuildTime()
  {
    getData();
    return ( build_time );
  } // getBuildTime()

  /**
   * @return boolean  True if this is a dummy agent,
   * false otherwise
   */
  public boolean isDummyAgent()
  {
    getData();
    // Presence of the key alone marks a dummy agent, whatever its value.
    return ( dummy_agent != null );
  } // isDummyAgent()

  /**
   * @param feature  An int reference using this class's constants
   * @return boolean  True if the feature is supported by this
   * agent, false otherwise
   */
  public boolean isFeatureSupported(int feature)
  {
    boolean supported = false;

    // VERSION must be a decimal integer in the packed form above. Long.parseLong throws
    // NumberFormatException on anything else, such as the "Unknown" default.
    long protoversion = Long.parseLong(getVersion());

    // Test for supported feature
    switch (feature)
    {
      case EXTRA_CHANNEL_INFO_FEATURE:
      {
        supported = (protoversion >= VERSION_1_4);
        break;
      }
      case MODEM_RESET_FEATURE:
      case CALL_HANGUP_FEATURE:
      {
        supported = (protoversion >= VERSION_1_7);
        break;
      }
    } // switch

    return ( supported );

  } // isFeatureSupported()

  public String getHostOS()
  {
    getData();
    // The prefix is written back into host_os. Later calls then find "Microsoft" and leave it
    // alone, so it is never doubled.
    if (host_os.indexOf("Windows") > -1 && host_os.indexOf("Microsoft") == -1)
    {
      host_os = "Microsoft " + host_os;
    }
    return ( host_os );
  } // getHostOS()

  public String getManagementChannelRev()
  {
    getData();
    return ( management_channel_rev );
  } // getManagementChannelRev()

  public String getName()
  {
    getData();
    return ( name );
  } // getName()

  public String getOSVersion()
  {
    getData();
    return ( os_version );
  } // getOSVersion()

  public String getVersion()
  {
    getData();
    return ( version );
  } // getVersion()

} // AgentInfo
