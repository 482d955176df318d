/*
 * Stand-in for the browser's Java plug-in that hosted the applet; not part of the applet.
 * java AppletViewer CODEBASE WIDTH HEIGHT [NAME=VALUE ...]
 * gives the applet its code base folder and the page's parameters, sets its size,
 * calls init() on this thread, then shows it in a frame and calls start().
 */
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class AppletViewer {
	public static void main(String [] args) throws Exception {
		open(args);
	}

	static crossword open(String [] args) throws Exception {
		final URL codeBase = new File(args[0]).toURI().toURL();
		final HashMap<String, String> params = new HashMap<String, String>();
		for(int i=3; i<args.length; i++)
			params.put(args[i].substring(0, args[i].indexOf('=')),
				args[i].substring(args[i].indexOf('=') + 1));
		final JFrame frame = new JFrame("crossword");
		final AppletContext context = (AppletContext)Proxy.newProxyInstance(
			AppletViewer.class.getClassLoader(), new Class [] {AppletContext.class},
			new InvocationHandler() {
				public Object invoke(Object proxy, Method m, Object [] a) {
					if(m.getName().equals("showStatus"))
						frame.setTitle((String)a[0]);
					return null;
				}
			});
		final crossword applet = new crossword();
		applet.setStub(new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return codeBase; }
			public URL getCodeBase() { return codeBase; }
			public String getParameter(String name) { return params.get(name); }
			public AppletContext getAppletContext() { return context; }
			public void appletResize(int w, int h) { }
		});
		applet.setSize(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
		applet.setPreferredSize(applet.getSize());
		applet.init();
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				frame.add(applet);
				frame.pack();
				frame.setVisible(true);
				applet.start();
			}
		});
		return applet;
	}
}
