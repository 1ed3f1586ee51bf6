package com.pelviza.pam.common;

/**
 * Constants shared by the PAM servlets.
 */
public final class Defines
{

  // Directories and text files
  public static final String DIR_ROOT	= ".";

  /**
   * FILE_ADMIN also ends in FILE_USER_EXTENSION, so a match on ".pam" names picks up the admin
   * file as well as user files.
   */
  public static final String FILE_ADMIN	= "admin.pam";

  public static final String FILE_CONTROL_EXTENSION	= ".ini";

  public static final String FILE_USER_EXTENSION	= ".pam";


  // Datagram

  public static final int DATAGRAM_MAX_LENGTH	= 4096;	// .. send / recv

  // Socket

  public static final String SOCKET_PORT	= "2362";

  /**
   * Parsed from SOCKET_PORT at class load so the two cannot disagree. SOCKET_PORT must stay a
   * decimal string, or Defines fails to initialize with a NumberFormatException.
   */
  public static final int SOCKET_PORT_INT	= Integer.parseInt(SOCKET_PORT);
  public static final int SOCKET_TIMEOUT	= 5000; 	// in milliseconds

  // Servlet baselink URLs

  public static final String SERVLET_BASELINK_HEADER	= "/PAMain?GetHeader=";

  public static final String SERVLET_BASELINK_MAIN	= "/PAMain?DisplayMode=";

  public static final String SERVLET_BASELINK_FOOTER	= "/PAMain?GetFooter=";

  // OIDs

  public static final String OID_AGENTINFO	= ".1.0";

  // .2.1.<systemIndex>.<commandNum>.<subIndex1>.<subIndex2>
  public static final String OID_COMMAND	= ".2.1.";

  /**
   * No leading dot. Appending OID_COMMAND gives "1.3.6.1.4.1.332.57.2.1.", the stem of the command
   * OIDs noted in the command classes.
   */
  public static final String OID_PREFIX	= "1.3.6.1.4.1.332.57";

  // commands
  public static final int PAM_NOOP	= 0;

  // Strings
  public static final String PUBLIC_COMMUNITY 	= "public";

  // System / User Limits

  public static final int MAX_SYSTEMS	= 16;	// Maximum number of systems

  public static final int MAX_USERS	= 32;	// Maximum number of users

  // Refresh (autorefresh timeout)

  public static final short MIN_REFRESH 	= 10; 	// in seconds

  public static final short DEFAULT_REFRESH 	= 15; 	// in seconds

  public static final short MAX_REFRESH 	= 30; 	// in seconds

  /**
   * Zero lies below MIN_REFRESH, so it can never equal a timed interval in the 10 to 30 second
   * range.
   */
  public static final short MANUAL_REFRESH 	= 0; 	// in seconds

  // Page layout

  public static final int CELL_BORDER	= 1;

  public static final String CELL_DK_BG	= "#cccccc";

  public static final String CELL_LT_BG	= "#e0e0e0";

  public static final int CELL_PADDING	= 3;

  public static final int CELL_SPACING	= 0;

  // Colors

  public static final String COLOR_BG 	= "white";

  public static final String COLOR_FG 	= "black";

  public static final String COLOR_FG_DISABLED 	= "#808080";


  // Fonts
  public static final int DEFAULT_FONT_POINT_SIZE	= 11;

  public static final int DEFAULT_FONT_SIZE		= 2;

  /**
   * DEFAULT_FONT_SIZE is on the HTML FONT SIZE scale, not in points. This evaluates to <BASEFONT
   * SIZE="2" FACE="Verdana, Sans Serif">.
   */
  public static final String BASEFONT 	=
    "<BASEFONT SIZE=\"" + DEFAULT_FONT_SIZE + "\" " +
      "FACE=\"Verdana, Sans Serif\">";

  public static final String FONTFACE 	=
    "<FONT SIZE=\"" + DEFAULT_FONT_SIZE + "\" " +
      "FACE=\"Verdana, Sans Serif\">";

  // Navigational table

  public static final int NAVIGATION_HEIGHT	= 30; 	// in pixels

  public static final int NAVIGATION_INDENT	= 20; 	// in pixels

  public static final int NAVIGATION_SHORT	= 100; 	// in pixels

  public static final int NAVIGATION_WIDTH	= 620; 	// in pixels

} // Defines
