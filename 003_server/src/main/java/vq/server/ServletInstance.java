/*
 * Wraps one servlet object loaded from a servlet directory for a given port and alias, keyed as
 * port:alias:dir/class in its list. The constructor loads, instantiates and initialises the
 * servlet, and records the modification time of its source from console.cache; check() later
 * compares against that time to signal a reload. Requests go through service(), and destroy() or
 * trydestroy() release the servlet. Construction calls the directory's iic(), and each teardown
 * calls dic().
 */
package vq.server;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.SingleThreadModel;

import vq.utils.klentry;

public class ServletInstance extends klentry {
	String alias, dname, cname;
	ServletDir dir;
	int port;
	long lastmod;
	String sfname;
	boolean neverdestroy;
	Servlet tservlet;

	public String getFileName() {
		return sfname;
	}
	ServletInstance() {
	}
	ServletInstance(String salias, String sdname, ServletDir sdir,
			String scname, Alias httpalias) {
		// For port 80, alias "main", directory "" and class "Hello" the key is "80:main:/Hello",
		// the same form Servlets.getinst() builds.
		super(String.valueOf(httpalias.listener.port) + ':' + salias +
				':' + sdname + '/' + scname);
		alias = salias;
		dname = sdname;
		dir = sdir;
		cname = scname;
		port = httpalias.listener.port;
		// system and zip directories are tracked as a whole, plain directories per class file
		if (dir.issys || dir.iszip) {
			sfname = dname;
			lastmod = ((CacheEntry)console.cache.get(sfname)).lm;
		} else {
			// Plain directories map a package path to a class file, so directory "classes" and
			// class "a.b.C" give "classes/a/b/C.class".
			sfname = dname + '/' + cname.replace('.', '/') + ".class";
			lastmod = ((CacheEntry)console.cache.get(sfname)).lm;
		}
		neverdestroy = httpalias.neverdestroy;
		try {
			Class cls = dir.loader.loadClass(cname,true);
			Servlet servlet = (Servlet)cls.newInstance();
			servlet.init(httpalias);
			tservlet = servlet;
		} catch (Exception e) {
			console.display("ServletInstance"+"(): Error instantiating servlet: "+e);
			// A null servlet marks failure; Servlets.getServlet() then drops the instance and
			// calls dic() to balance the iic() below, which runs either way.
			tservlet = null;
		}
		if (dir != null)
			dir.iic();
	}
	synchronized void destroy() {
		try {
			tservlet.destroy();
		} catch (Exception e) {
			console.display("Error destroying servlet " +
					key + ": " + e);
		}
		if (dir != null)
			dir.dic();
	}
	synchronized void go(ServletRequest request, ServletResponse response)
			throws ServletException, IOException {
		tservlet.service(request,response);
	}
	public Servlet getServlet()
	{ return tservlet; }

	/**
	 * Instances whose alias set neverdestroy are kept and false is returned; otherwise the servlet
	 * is destroyed, the reference cleared and true returned.
	 */
	boolean trydestroy() {
		if (!neverdestroy) {
			tservlet.destroy();
			tservlet = null;
			if (dir != null)
				dir.dic();
			return true;
		}
		return false;
	}
	public String getPath() {
		return dname;
	}
	public String getAlias() {
		return alias;
	}
	public void service(ServletRequest req, ServletResponse res)
			throws ServletException, IOException {
		// single-threaded servlets go through the synchronized path
		if (tservlet instanceof SingleThreadModel)
			go(req,res);
		else
			tservlet.service(req,res);
	}
	/**
	 * Returns true once per newer modification time found in the cache, because lastmod is
	 * advanced to it; a second call without a further change returns false.
	 */
	boolean check() {
		long tlm = ((CacheEntry)console.cache.get(sfname)).lm;
		if (lastmod < tlm) {
			lastmod = tlm;
			return true;
		} else
			return false;
	}
	public int getPort()
	{ return port; }
	public String getClassName()
	{ return cname; }
}
