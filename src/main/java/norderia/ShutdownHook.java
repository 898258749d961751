/*
 * Shutdown thread that logs the time, restores platform DNS settings when the local DNS is not
 * valid, and sends a stop signal to each configured server.
 */
package norderia;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibDate;

import java.io.File;

class ShutdownHook extends Thread {
	final Main main;
	
	ShutdownHook(Main p) {
		super();
		this.main=p;
	}

	// 종료 후크
	@Override
	public  void run() {
		// gMain sets quietMode, so exiting the setup window does none of this.
		if(main.config.quietMode) return;
		
		main.logger.info("ShutdownHook.run, Shutting down on {}.", LibDate.strftime("yyyy/MM/dd HH:mm:ss"));

		if(main.config.isLocalDnsValid()==false) {
			if(Lib.isWindows()) {
	        	if((new File(AppPaths.unDnsScript)).exists()) {
		        	main.logger.info("ShutdownHook.run, Restore DNS settings on Windows.");
		        	Lib.systemOutput(new String[]{"cmd", "/c", AppPaths.unDnsScript});
	        	}
				
			} else if(Lib.isMacOs()) {
	        	main.logger.info("ShutdownHook.run, Restore DNS settings on macOS.");
	        	NetworkConfig.restoreDns();
			}
		}
		
		SignalClient signal=SignalClient.getInstance();
		String[] arr=main.config.getServers();
		for(String ip : arr) signal.pingDomain(ip, "stop.signal.dnsgate.example");
	}
	
}
