/*
 * Runs forever, and once a minute sends a ping query for a fixed host to each server in the shared
 * Account through the shared SignalClient, then logs the result for each server. Result codes
 * other than the three checked are not logged.
 */
package norderia;

import com.jahastech.jahaslib.Lib;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NxPing is a thread class, which regularly sends a ping signal to each filtering server.
 */
class PingThread extends Thread {
	private Logger logger = null;
	private Account account = null;
	private SignalClient signal = null;

	public PingThread() {
		logger = LoggerFactory.getLogger(getClass());
		account = Account.getInstance();
		signal = SignalClient.getInstance();
	}
	
	public void run() {
		while(true) {
			logger.info("NxPing.run, Sending PING.");
			
			// The server list is fetched again each round, so a change to it takes effect within a
			// minute.
			for (String server: account.getServers()) {
				int rc = signal.pingDomain(server, Constants.PING_HOST);
				if (rc == SignalClient.RESULT_OK)
					logger.info("NxPing.run, Ping success! IP = {}", server);
				else if (rc == SignalClient.RESULT_CONNECTION_ERROR)
						logger.error("NxPing.run, Connection error! IP = {}", server);
					else if (rc == SignalClient.RESULT_LOGIN_ERROR)
						logger.error("NxPing.run, Login error! IP = {}", server);
			}

			// Sleep a minute.
			Lib.sleep(60*1000);
		}
	}
}
