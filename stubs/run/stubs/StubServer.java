/*
 * STAND-IN, not part of the app: one small HTTP server on this machine that takes the place of the
 * update server, the tracking server and the file server that hands out APKs. Update checks are
 * answered from the release list it is given (version and APK per igpcode), tracking requests are
 * recorded and answered OK, and files are served from one folder. The app is pointed at it by the
 * XPLAYER_SERVER entry of qaTestingConfigs.txt (see README).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StubServer
{
	public static final String UPDATE_PATH = "/partners/android/update_check_hep.php";
	public static final String TRACKING_PATH = "/android/tracking.php";
	public static final String FILES_PATH = "/files/";

	private final HttpServer server;
	private final File filesDir;
	private final Map<String, String[]> releases = new HashMap<String, String[]>();
	/** Every request that reached the stand-in, as path?query, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	public StubServer(File filesDir) throws IOException
	{
		this.filesDir = filesDir;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String baseUrl()
	{
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** Offers version with the APK file apkName (served from filesDir) to update checks of igpcode. */
	public void addRelease(String igpcode, String version, String apkName)
	{
		releases.put(igpcode, new String[] { version, apkName });
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(query == null ? path : path + "?" + query);
		if (path.equals(UPDATE_PATH))
		{
			String[] release = releases.get(parameter(query, "igpcode"));
			if (release == null)
				reply(exchange, 200, "Error: No live release".getBytes("UTF-8"));
			else
				reply(exchange, 200, ("VERSION_AVAILABLE=\"" + release[0] + "\"\nDOWNLOAD_URL=" + baseUrl() + FILES_PATH + release[1]).getBytes("UTF-8"));
		}
		else if (path.equals(TRACKING_PATH))
		{
			reply(exchange, 200, "OK".getBytes("UTF-8"));
		}
		else if (path.startsWith(FILES_PATH) && new File(filesDir, path.substring(FILES_PATH.length())).isFile())
		{
			reply(exchange, 200, Files.readAllBytes(new File(filesDir, path.substring(FILES_PATH.length())).toPath()));
		}
		else
		{
			reply(exchange, 404, "Not found".getBytes("UTF-8"));
		}
	}

	private static String parameter(String query, String name) throws IOException
	{
		if (query != null)
		{
			for (String pair : query.split("&"))
			{
				if (pair.startsWith(name + "="))
					return URLDecoder.decode(pair.substring(name.length() + 1), "UTF-8");
			}
		}
		return null;
	}

	private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException
	{
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
