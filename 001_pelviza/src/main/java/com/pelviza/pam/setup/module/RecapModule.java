/*
 * Shows a summary at the end of setup: the action performed, the HTTP port and, except for
 * configure, the destination directory and setup version. The GUI form first deletes the upgrade
 * backup folder, hides buttons 1 and 3, labels the next button Finish and waits for a press. The
 * console form prints the same lines and returns 2, or returns 1 for values 1 and 6 of the
 * "action" key. The module takes part in every Action except 1.
 */
package com.pelviza.pam.setup.module;

import com.pelviza.pam.setup.FileOperations;
import com.pelviza.pam.setup.gui.RecapGui;
import com.pelviza.setup.Context;
import com.pelviza.setup.Input;
import com.pelviza.setup.MainFrame;
import com.pelviza.setup.Module;
import com.pelviza.setup.Output;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

public class RecapModule extends Module
{
    private RecapGui gui;

    public RecapModule(Context ctx) throws Exception
    {
        super(ctx);

        if (ctx.getInt("DisplayMode") == 3)
            gui = new RecapGui();
    }

    public boolean isParticipant() throws Exception
    {
        switch (ctx.getInt("Action"))
        {
        case 1:    // removing
            return false;

        default:
            return true;
        }
    }

    public int process(MainFrame mFrame) throws Exception
    {
        switch (ctx.getInt("action"))
        {
            // The backup path is Setup.TempDir plus the last element of DestDir, derived as in the
            // copy step; /tmp and /opt/pam give /tmp/pam.
            case 4:  // upgrade - remove setup from temp directory

				String destDir = ctx.getString("DestDir");
				int i = destDir.lastIndexOf(File.separator);
				String dir = System.getProperty("Setup.TempDir") + File.separator + destDir.substring(i+1);

				FileOperations.deleteFiles(dir);
                break;

            default:
                break;
        }

        mFrame.display(gui);
        mFrame.setButtonVisible(1, false);
        mFrame.setButtonVisible(3, false);
        // Only button 2 stays usable, and it is labelled Finish below.
        mFrame.enableButton(2, true);

        mFrame.setNextButtonText("Finish");
        Enumeration e = getRecapInfo().elements();
        while (e.hasMoreElements())
            gui.addText(e.nextElement().toString() + System.getProperty("line.separator"));

        gui.resetTextAreaCaret();
        return mFrame.waitForButtonPress();
    }

    public int process(Input input, Output output) throws Exception
    {
        int ret;

        switch (ctx.getInt("action"))
        {
            case 1:    // removing
                ret = 1;
                Output.message("Removing RecapModule");
                break;
            case 6:
                ret = 1;
                break;
            default:
                switch (Input.getInput())
                {
                    default:
                    {
                        Enumeration e = getRecapInfo().elements();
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

    /**
     * Actions 2 to 5 are named. Any other value leaves action null, which prints as "null" and
     * still adds the directory and version lines.
     */
    private Vector getRecapInfo() throws Exception
    {
        Vector info = new Vector();
        String action = null;
        switch (ctx.getInt("Action"))
        {
        case 2:
            action = "Install";
            break;

        case 3:
            action = "Reinstall";
            break;

        case 4:
            action = "Upgrade";
            break;

        case 5:
            action = "Configure";
            break;
        }

        info.addElement("Action Performed: " + action);
        info.addElement("HTTP Port: " + ctx.getString("HttpPort"));
        if (!"Configure".equals(action))
        {
            info.addElement("Destination Directory: " + ctx.getString("DestDir"));
            info.addElement("Version: " + ctx.getString("SetupVersion"));
        }

        return info;
    }
}
