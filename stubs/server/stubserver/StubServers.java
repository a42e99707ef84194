// Stand-in for the app's servers: starts the HTTP backend stand-in on 127.0.0.1:18081 (/IMUsers/), 18082
// (/jmxClient/), 18083 (/NMGClient/, works, images, job page, update) and the IM server stand-in on 18090,
// both sharing one user store. Tests call startAll() in-process; main() runs them by hand (stubs/run.sh).
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

public class StubServers {

	static final int[] PORTS = { 18081, 18082, 18083 };
	static final int IM_PORT = 18090;
	static Store store;
	static ImServer im;

	// once per JVM: the flag is a system property, so a second class loader does not bind again
	public static synchronized void startAll() {
		if (System.getProperty("stubserver.started") != null) return;
		System.setProperty("stubserver.started", "true");
		try {
			store = new Store(Paths.get(System.getProperty("stub.seed", "stubs/server/seed.txt")));
			Api api = new Api(store);
			for (int port : PORTS) {
				HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
				s.createContext("/", api);
				s.setExecutor(Executors.newCachedThreadPool());
				s.start();
			}
			im = new ImServer(IM_PORT, new ImServer.Users() {
				public long login(String loginName, String password) {
					synchronized (store) {
						Store.User u = store.login(loginName, password);
						return u == null ? -1 : u.uid;
					}
				}
			});
			im.start();
		} catch (Exception e) {
			throw new IllegalStateException("stub servers did not start", e);
		}
	}

	public static void main(String[] args) throws Exception {
		startAll();
		System.out.println("HTTP backend on 127.0.0.1:18081 /IMUsers/, 127.0.0.1:18082 /jmxClient/, 127.0.0.1:18083 "
				+ "/NMGClient/ /WorksInfo /TucaoList /ClientTucao /faceDump/ /ff/ /job /download/nmgapp.apk /stub/PublishFF");
		System.out.println("IM server on 127.0.0.1:" + IM_PORT);
		Thread.currentThread().join();
	}
}
