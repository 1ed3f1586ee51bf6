package com.pelviza.pam.common;

/**
 * Public user-facing strings.
 */
public final class Messages
{

  // HTML Strings for user feedback
  public static final String HTML_NOT_AVAIL 	=
    "<FONT COLOR=\"" + Defines.COLOR_FG_DISABLED +
      "\">Unavailable</FONT>";

  // Error messages
  public static final String MSG_ERR_SOCKET 	= "Agent not responding";

  public static final String MSG_ERR_SYSTEM 	= "System not located";

  // General messages
  public static final String MSG_CONFIRM_CLEAR 	= "Clear the Busied Out state on channel ";

  /**
   * The prefix and postfix carry their own spaces, so text joined between them and after them
   * needs none.
   */
  public static final String MSG_HANGUP_PREFIX 	= "Hang up the ";

  public static final String MSG_HANGUP_POSTFIX 	= " call on channel ";

} // Messages
