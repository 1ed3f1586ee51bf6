package com.pelviza.pam.servlets;

import com.pelviza.pam.common.Messages;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The PAM start page: the status of the system named by the init parameters displayname, dns and
 * port, and the serial summary of the adapter given in the request (?adapter=N).
 */
public class PAMain extends HttpServlet {
	public void doGet(HttpServletRequest req, HttpServletResponse res)
		throws ServletException, IOException
	{
		PAMSystem system = new PAMSystem(getInitParameter("displayname"),
			getInitParameter("dns"), getInitParameter("port"));
		res.setContentType("text/html");
		PAMSupport out = new PAMSupport(res.getWriter());
		try {
			int status = system.getStatus();
			out.strong();
			out.text(system.getDisplayName() + ": ");
			out.strongEnd();
			out.text(status == PAMSystem.SYSTEM_OK ? "OK"
				: status == PAMSystem.SYSTEM_NOT_FOUND ? Messages.MSG_ERR_SYSTEM
				: Messages.MSG_ERR_SOCKET);
			if(status == PAMSystem.SYSTEM_OK) {
				// no usable adapter number: the status alone
				int adapter;
				try {
					adapter = Integer.parseInt(req.getParameter("adapter"));
				} catch(NumberFormatException e) {
					return;
				}
				SerialSummaryTable.Build(out, system, adapter, false);
			}
		} finally {
			system.closeConnection();
		}
	}
}
