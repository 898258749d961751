/*
 * Wraps one SLF4J logger, named after this class, in a lazily built shared instance that passes
 * debug, info and error messages through unchanged.
 */
package norderia;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppLog {
	private static AppLog instance=null;

	private Logger logger=null;
	private Account config=null;

	private AppLog() {
		logger=LoggerFactory.getLogger(this.getClass()); 
		config=Account.getInstance();
	}
	
	public static AppLog getInstance() {
		if(instance==null) instance=new AppLog();
		return instance;
	}

	public void debug(String msg) {
		logger.debug(msg);
	}
	
	public void info(String msg) {
		logger.info(msg);
	}
	
	public void error(String msg) {
		logger.error(msg);
	}
	
}
