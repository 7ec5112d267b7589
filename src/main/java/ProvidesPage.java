import java.applet.AppletContext;
import java.applet.AppletStub;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.HashMap;

/**
 * Example page for the Provides applet. It stands in for the browser with the
 * Java plug-in, which cannot be had: each argument is one applet parameter
 * written name=value, as a page's param tags give them, and each URL that the
 * applet shows is printed on its own line.
 */
public class ProvidesPage {
	public static void main(String[] args) {
		HashMap<String, String> params = new HashMap<String, String>();
		for (String arg : args) {
			String[] param = arg.split("=", 2);
			params.put(param[0], param[1]);
		}
		// The plug-in handled javascript: URLs; without a handler new URL() rejects them.
		URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("javascript") ? null
		    : new URLStreamHandler() {
			    protected URLConnection openConnection(URL url) {
				    throw new UnsupportedOperationException(url.toString());
			    }
		    });
		// The page's stub and context: parameters come from the arguments, shown URLs go to stdout.
		Object page = Proxy.newProxyInstance(ProvidesPage.class.getClassLoader(),
		    new Class<?>[] { AppletStub.class, AppletContext.class }, (proxy, method, margs) -> {
			    if (method.getName().equals("getParameter"))
				    return params.get(margs[0]);
			    if (method.getName().equals("getAppletContext"))
				    return proxy;
			    if (method.getName().equals("showDocument"))
				    System.out.println(margs[0]);
			    return null;
		    });
		Provides applet = new Provides();
		applet.setStub((AppletStub) page);
		applet.init();
		System.exit(0);
	}
}
