/*
 * Thread that listens on the loopback interface at Constants.LOCAL_PROXY_PORT with a backlog of 5,
 * so an open port signals the service is up; gMain polls this port. Failing to bind exits the
 * process with status -1.
 */
package norderia;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MyServer extends Thread {
	private Logger logger=null;

	public MyServer() {
		super();
		this.setName("MyServer");
		logger=LoggerFactory.getLogger(this.getClass()); 
	}
	
	@Override
	public void run() {
        ServerSocket serSock=null;
        try {
        	serSock=new ServerSocket(Constants.LOCAL_PROXY_PORT, 5, InetAddress.getByName("127.0.0.1"));
        } catch(Exception e) {
        	logger.error("Mr, {}", e.toString());
	        System.exit(-1);
        	return;
        }
        
		while(true) {
			try {
				// Accepted sockets are closed unread; the listener exists only so the port shows as
				// open.
				serSock.accept().close();
			} catch(Exception e) {
	        	logger.error("Mr, {}",  e.toString());
			}
		}
	}
}
