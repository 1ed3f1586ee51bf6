/*
 * Shows the closing message of setup: a success notice and where to go next, with lines built by
 * getInfo for the OS. The GUI form writes the lines into a panel, renames the next button to Exit
 * and waits for a press. The console form prints each line and returns 2, or returns 1 with no
 * lines for values 1 and 6 of the "action" key. isParticipant excludes Action 1 and 5.
 */
package com.pelviza.pam.setup.module;

import com.pelviza.pam.setup.gui.InformationGui;
import com.pelviza.setup.Context;
import com.pelviza.setup.Input;
import com.pelviza.setup.MainFrame;
import com.pelviza.setup.Module;
import com.pelviza.setup.Output;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Vector;

public class InformationModule extends Module
{
    /**
     * Built only in display mode 3.
     */
    private InformationGui gui;
	private int osValue;

    public InformationModule(Context ctx) throws Exception
    {
        super(ctx);

        if (ctx.getInt("DisplayMode") == 3)
            gui = new InformationGui();

		osValue = ctx.getInt("OsValue");
    }

    public boolean isParticipant() throws Exception
    {
        switch (ctx.getInt("Action"))
        {
        case 1:    // removing
        case 5: // Configuring
            return false;

        default:
            return true;
        }
    }

    public int process(MainFrame mFrame) throws Exception
    {
        // Every action value takes the default branch.
        switch (ctx.getInt("action"))
        {
            default:
                mFrame.display(gui);
                mFrame.setNextButtonText("Exit");

                Enumeration e = getInfo().elements();
                while (e.hasMoreElements())
                    gui.addText(e.nextElement().toString() + System.getProperty("line.separator"));

                gui.resetTextAreaCaret();
                // The result is the button the user pressed.
                return mFrame.waitForButtonPress();
        }
    }

    public int process(Input input, Output output) throws Exception
    {
        int ret;

        switch (ctx.getInt("action"))
        {
            case 1:    // removing
                ret = 1;
                Output.message("Removing InformationModule");
                break;
            case 6:
                ret = 1;
                break;
            default:
                switch (Input.getInput())
                {
                    default:
                    {
                        Enumeration e = getInfo().elements();
                        while (e.hasMoreElements())
                            Output.message(e.nextElement().toString());

                        ret = 2;
                        break;
                    }
                }

                break;
        }

        return ret;
    }

    private Vector getInfo() throws Exception
    {
        Vector info = new Vector();
		String hostname;

		switch (osValue)
		{
			case 1:
			case 2:
            info.addElement("Congratulations! You have successfully installed PortAssist Manager network management software. PortAssist Manager has been automatically started as a Windows NT service.");
            // The empty string prints as a blank line.
            info.addElement("");
			info.addElement("To configure PortAssist Manager for use with your Digi products, go to the start menu and choose");
            info.addElement("Programs>Digi PortAssist Manager>Launch PortAssist Manager");
			break;

			default:
            info.addElement("Congratulations! You have successfully installed PortAssist Manager network management software. PortAssist Manager has been automatically started as a daemon process.");
            info.addElement("");

            try
            {
                hostname = InetAddress.getLocalHost().getHostName();
            }
            catch (UnknownHostException e)
            {
                System.out.println(e.toString());
                hostname = "<hostname>";
            }
            info.addElement("To configure PortAssist Manager for use with your Digi products, use a web browser and go to http://" + hostname + ":" + ctx.getString("HttpPort"));
			break;
		}

        return info;
    }
}
