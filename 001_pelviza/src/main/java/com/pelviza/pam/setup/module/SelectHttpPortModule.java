package com.pelviza.pam.setup.module;

import com.pelviza.pam.setup.gui.SelectHttpPortGui;
import com.pelviza.setup.Context;
import com.pelviza.setup.Input;
import com.pelviza.setup.MainFrame;
import com.pelviza.setup.Module;
import com.pelviza.setup.Output;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * <p>
 * Implements the module responsible for prompting the user to select
 * the Http Port.
 *
 */
public class SelectHttpPortModule extends Module{

	private SelectHttpPortGui gui;
	/**
	 * Shared by every instance; each constructor overwrites it with the context's Action value,
	 * and isParticipant reads it.
	 */
	private static int action;
	
	/**
	 * Creates a SelectHttpPortModule.
	 * 
	 *  @param ctx <code>Context</code> object for this module
	 */	
	public SelectHttpPortModule(Context ctx) throws Exception{
		super(ctx);
		
		action = ctx.getInt("Action");
		
		// display mode 3 is the GUI mode
		if (ctx.getInt("DisplayMode") == 3)
			gui = new SelectHttpPortGui();
	}

	/**
	 * Returns true for actions 2, 5 and 6 when the installation is
	 * neither silent nor automatic.
	 */
	public boolean isParticipant() throws Exception {
		
		boolean isParticipant = false;
		
		switch(action) {
		case 2:
		case 5:
		case 6:
			if(!ctx.getBoolean("Silent") && !ctx.getBoolean("Automatic"))
				isParticipant = true;
			break;
		}
		
		return isParticipant;
	}
	
	/**
	 * Implementation of GUI version of <code>process</code>.
	 * 
	 * @param frame MainFrame object containing information needed
	 *              for the GUI installation
	 * @return the button that ended the page (1 back, 2 next, 3 cancel)
	 */
	public int process(MainFrame frame) throws Exception {
		
		super.process(frame);

		Output.setOutput(8);
		Output.setOutputTitle("Port Error");
		Output.setDialogParent(frame);
		
		// First check the port key - it's probably already defined in the context
		try {
			// When reading HttpPort throws, the fallback fills the field and also stores the
			// guessed port in the context; if no candidate is free the field is left as it was.
			gui.setPortText(ctx.getString("HttpPort"));
		} catch (Exception e) {
			// try and guess the right port
			int port = getWellKnownPort();
			if (port != 0) {
				gui.setPortText(Integer.toString(port));
			}
	    }
		
		frame.display(gui);
		int buttonPressed = 0;
		boolean loop = true;
		// The page closes only on Next with an accepted port, or on Back or Cancel when the base
		// class allows them.
		while(loop) {
			frame.resetButtonPressed();
			buttonPressed = frame.waitForButtonPress();
			
			switch(buttonPressed) {
			
			case 2:
				try {
					int port = Integer.valueOf(gui.getPortText()).intValue();
					
					// Check the port number
					int status = getPortStatus(port);
					
					// A port equal to the one already stored is accepted whatever its status, so
					// re-entering the current value is never rejected as in use.
					if (port != ctx.getInt("HttpPort") && status != 0) {
						Output.setOutputTitle("Port status");
						Output.message(getPortStatusString(status));
					}
					else {
						ctx.putInt("HttpPort", port);
						loop = false;
					}
				}
				catch (NumberFormatException nfe) {
					Output.message("Port must be a numeric value");
					break;
				}
				break;
				
			case 1: 
				if(canDoBack()) {
					loop = false;
				}
				break;

			case 3: 
				if(canDoCancel()){
					loop = false;
				}
				break;
			}
		}
		
		return buttonPressed;
	}

	/**
	 * Implementation of non-GUI version of <code>process</code>.
	 * 
	 * @return the resulting button action
	 * @param in A <code>Input</code> object that can be written to for input.
	 * @param out A <code>Output</code> object that can be used to display 
	 *            messages to stdout or dialogs.
	 */
	public int process(Input in, Output out) throws Exception {
	
		super.process(in, out);
		
		int lastButtonPressed = 0;
		
		// Action 6 skips the prompt and reports Back (1).
		switch(ctx.getInt("action")) {
		case 6:
			lastButtonPressed = 1;
			break;
		default:
		
			switch(in.getInput()) {
			
			default:
				boolean loop = true;
				boolean useDefault = false;
				int port = 8080;
				
		      	// First check the port key - it's probably already defined in the context
		        try {
			        // A stored value that does not parse as a number falls back to guessing, which
			        // returns 0 when no candidate is free.
			        port = Integer.valueOf(ctx.getString("HttpPort")).intValue();
			    } catch (Exception e) {
			        // try and guess the right port
				    port = getWellKnownPort();
			    }
				
				// With a default of 8080 the prompt reads "Enter HTTP Port[8080]:"; with no
				// default the brackets are left out and an empty answer fails as non-numeric.
				String prompt = "Enter HTTP Port";
				if (port != 0) {
					prompt += "[" + Integer.toString(port) + "]";
					useDefault = true;
			    }
				prompt += ":";

				while(loop) {
					out.message(prompt);
					String strPort = in.message();
					
					if(strPort.length() == 0 && useDefault) {
						ctx.putInt("HttpPort", port);
						loop = false;
						lastButtonPressed = 2;
					} else {
						try  {
							int newPort = Integer.valueOf(strPort).intValue();
							
							int oldPort = ctx.getInt("HttpPort");
							
							// Check the port number
							int status = getPortStatus(newPort);
							
							if (newPort != oldPort && status != 0) {
								out.message(getPortStatusString(status));
								lastButtonPressed = 0;
							}
							else {
								ctx.putInt("HttpPort", newPort);
								loop = false;
								lastButtonPressed = 2;
							}
						}
						catch (NumberFormatException nfe) {
							out.message("Port must be a numeric value");
						}
					}
				}
				break;
			}
			break;
		}

		return lastButtonPressed;
	}
	
	
	/********						private methods					********/
	
    /* 
     * getPortStatus
     *
     * Check the status of the selected port. In particular return 0
     * if the port is available.
     */
    private int getPortStatus(int port) throws Exception {
	   	// Status codes: 0 available, 1 in use, 2 outside 80 or 1024 to 65535, 3 any other failure;
	   	// getPortStatusString returns null for 0.
	   	int status;
	    try {
	        if (port == 80 || (port > 1023 && port < 65536)) {
	            if (isPortAvailable(port))
	                status = 0;	// available
	            else
	                status = 1; // not available
	        }
	        else {
	            status = 2;		// out of range
		    }
	    }
		catch (Exception e) {
		    status = 3;			// not found
		}
		
		return status;
	}
	
	private boolean isPortAvailable(int port){
		boolean isAvailable = true;
		try {
			// Binding and releasing a server socket is the availability test; any IOException,
			// including refusal to bind a privileged port, counts as unavailable.
			ServerSocket socket = new ServerSocket(port);
			socket.close();
		}catch(IOException e){
			isAvailable = false;
		}
		return isAvailable;
	}



	private String getPortStatusString(int status){
        String statusString = null;
        switch(status) {
        case 1:
            statusString = "Port in use";
            break;
        case 2:
            statusString = "Port out of range";
            break;
        case 3:
            statusString = "Port not found";
            break;
        }
        return statusString;
	}
		
	/**
	 * Candidates are tried in the order 8080, 80, 8888; the first free one is stored in HttpPort
	 * and returned, or 0 if none is free.
	 */
	private int getWellKnownPort() throws Exception {
	    int port = 0;
	    
        if (isPortAvailable(8080)) {
            port = 8080;
        }
        else if (isPortAvailable(80)) {
            port = 80;
        }
        else if (isPortAvailable(8888) ) {
            port = 8888;
        }
        
        if(port != 0) {
        	ctx.putInt("HttpPort", port);
        }

        return port;
	}
}
