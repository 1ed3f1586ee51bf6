/*
 * Servlet that copies text from the request's reader to the response and turns each <servlet> tag
 * into the output of the named servlet. doGet() hands each tag to ptag() for parsing and writes
 * what exptag() returns. Other tags are written back from their source text. For a servlet tag,
 * pservlet() consumes input up to </servlet> and gathers <param> name/value pairs. It then runs
 * the servlet through a shtmlhook, which serves as both request and response and whose buffer, if
 * set, becomes the replacement text.
 */
package vq.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import vq.utils.kventry;
import vq.utils.kvlist;
import vq.utils.tag;

class ShtmlParser extends HttpServlet {
	static char sp = ' ';
	static char eq = '=';

	String exptag(HttpServletRequest req, HttpServletResponse res,
			tag ptag, BufferedReader in) throws IOException {
		if (ptag.name.equals("servlet") == true) {
			return pservlet(req, res, ptag, in);
		} else {
			// Other tags are written back as read, except that any nested tag appears as the
			// "**Embedded tag**" marker ptag() put in its place.
			return '<' + ptag.source + '>';
		}
	}

	String pservlet(HttpServletRequest req, HttpServletResponse res,
			tag p, BufferedReader in) throws IOException {
		String xname, cls;
		int ch;
		boolean inside;
		tag ptag;
		kventry kv;
		StringBuffer xbody = new StringBuffer("**Servlet tag");
		kvlist v;

		// The name attribute picks the servlet; a missing one becomes "", which is looked up like
		// any other name.
		kv = (kventry)p.modifiers.get("name");
		if (kv != null) {
			xname = kv.value;
			p.modifiers.remove(kv);
		} else {
			xname = "";
		}
		kv = (kventry)p.modifiers.get("code");
		if (kv != null) {
			cls = kv.value;
			p.modifiers.remove(kv);
		} else {
			cls = "";
		}
		kv = (kventry)p.modifiers.first();

		// collect <param> tags up to the closing </servlet>
		v = new kvlist();
		inside = true;
		ch = in.read();
		// Text and tags other than <param> before </servlet> are dropped; input that ends first
		// also ends the loop.
		while (inside == true) {
			if (ch == -1) {
				inside = false;
			} else if (ch == '<') {
				ptag = ptag(in);
				if (ptag.name.equals("/servlet")) {
					inside = false;
				} else if (ptag.name.equals("param")) {
					v.addData(ptag.modifiers.getValue("name"),
							ptag.modifiers.getValue("value"));
				}
			}
			// the text after </servlet> is left for the page
			if (inside)
				ch = in.read();
		}

		try {
			// The servlet context is cast to HttpServer to find the instance by name; any
			// exception becomes "Servlet error: ..." text in the page.
			ServletInstance si = ((HttpServer)this.getServletConfig().getServletContext()).getsinst(xname);
			if (si != null) {
				shtmlhook hook = new shtmlhook(xname, req, res, v);
				si.service(hook, hook);
				if (hook.writer != null)
					hook.writer.flush();
				if (hook.buffer != null)
					return hook.buffer.toString();
				return "";
			}
			return "Unknown servlet!";
		} catch (Exception e) {
			return "Servlet error: " + e;
		}
	}

	tag ptag(BufferedReader in) throws IOException {
		int ch;
		tag tt = new tag();
		StringBuffer r = new StringBuffer();

		ch = in.read();
		while (ch != -1 && ch != '>') {
			// A '<' inside a tag makes the nested tag be read and discarded, leaving a marker in
			// the source.
			if (ch == '<') {
				r.append("**Embedded tag**");
				ptag(in);
			} else {
				r.append((char)ch);
			}
			ch = in.read();
		}
		tt.source = r.toString();
		String tstr = tt.source.trim();
		int tbuf = tstr.indexOf(sp);
		if (tbuf != -1) {
			// Only the tag name is lowercased; attribute names keep their case.
			tt.name = tstr.substring(0, tbuf).toLowerCase();
		} else {
			tt.name = tstr.toLowerCase();
			tbuf = tstr.length();
		}
		// Tracing param name="a b" value=x: name gets "a b" from between the quotes and value gets
		// "x" up to the end; the loop's tbuf++ steps past the closing quote or the space that
		// ended a value.
		for ( ; tbuf < tstr.length(); tbuf++) {
			tbuf = pspaces(tbuf, tstr);
			StringBuffer attr = new StringBuffer();
			for ( ; tbuf < tstr.length() &&
					tstr.charAt(tbuf) != eq && tstr.charAt(tbuf) != sp; tbuf++) {
				attr.append(tstr.charAt(tbuf));
			}
			StringBuffer value = new StringBuffer();
			if (tbuf < tstr.length() && tstr.charAt(tbuf) == eq) {
				tbuf++;
				if (tbuf < tstr.length() && tstr.charAt(tbuf) == '"') {
					tbuf++;
					for ( ; tbuf < tstr.length() && tstr.charAt(tbuf) != '"';
							tbuf++) {
						value.append(tstr.charAt(tbuf));
					}
				} else {
					for ( ; tbuf < tstr.length() && tstr.charAt(tbuf) != sp;
							tbuf++) {
						value.append(tstr.charAt(tbuf));
					}
				}
			}
			tt.modifiers.addData(attr.toString(), value.toString());
		}
		return tt;
	}

	/**
	 * Returns the first index from tbuf on that is not a space, or the string length.
	 */
	int pspaces(int tbuf, String tstr) {
		for ( ; tbuf < tstr.length() && tstr.charAt(tbuf) == sp; tbuf++) {}
		return tbuf;
	}

	public void doGet(HttpServletRequest request, HttpServletResponse reply) throws ServletException, IOException {
		tag pt;
		int ch;
		reply.setHeader("Pragma", "No-cache");
		BufferedReader in = request.getReader();
		java.io.PrintWriter out = reply.getWriter();
		// Characters outside tags are copied one by one; after a servlet tag the copy resumes with
		// the character following </servlet>.
		ch = in.read();
		while (ch != -1) {
			if (ch == '<') {
				pt = ptag(in);
				out.print(exptag(request, reply, pt, in));
			} else {
				out.print((char)ch);
			}
			ch = in.read();
		}
		out.flush();
	}

	/**
	 * Parses "word key=val ..." like ptag() but skips the first word and handles no quoting, so
	 * values end at the next space: "x a=1 b" gives a=1 and b with an empty value.
	 */
	kvlist ptagpars(String tstr) {
		int tbuf = 0;
		kvlist tagpars;

		tagpars = new kvlist();

		tbuf = pspaces(tbuf, tstr);
		StringBuffer mod = new StringBuffer();
		while (tbuf < tstr.length() && tstr.charAt(tbuf) != sp) {
			mod.append(tstr.charAt(tbuf));
			tbuf++;
		}
		while (tbuf < tstr.length()) {
			tbuf = pspaces(tbuf, tstr);
			StringBuffer key = new StringBuffer();
			for ( ; tbuf < tstr.length() &&
					tstr.charAt(tbuf) != eq && tstr.charAt(tbuf) != sp; tbuf++) {
				key.append(tstr.charAt(tbuf));
			}
			StringBuffer val = new StringBuffer();
			if (tbuf < tstr.length() && tstr.charAt(tbuf) == eq) {
				tbuf++;
				for ( ; tbuf < tstr.length() && tstr.charAt(tbuf) != sp;
						tbuf++) {
					val.append(tstr.charAt(tbuf));
				}
			}
			tagpars.addData(key.toString(), val.toString());
		}
		return tagpars;
	}

	public String getServletInfo() {
		return "vqServer SHTML parser servlet version " + console.version;
	}

}
