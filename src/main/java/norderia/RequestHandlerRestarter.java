/*
 * Replaces a dead request handler thread: logs the error, then starts a new RequestHandler on the
 * shared queue with its own restarter, so replacements are restarted too.
 */
package norderia;

import com.jahastech.jahaslib.Lib;

class RequestHandlerRestarter implements Thread.UncaughtExceptionHandler {
	final Main main;
	
	RequestHandlerRestarter(Main parent) {
		super();
		this.main=parent;
	}
	
	/**
	 * Thread.UncaughtExceptionHandler interface method.
	 */
	@Override
	public void uncaughtException(Thread t, Throwable e) {
		main.logger.error(t.getName() + " : " + e.toString());
		main.logger.debug(Lib.getStackTrace(e));
		main.logger.info("Main.HandlerRestarter.uncaughtException, Starting a new request handler for replacing a dead one.");
		RequestHandler handler;
		// Locking main keeps concurrent restarts from getting the same counter value.
		synchronized(main) {
			handler=new RequestHandler(++(main.threadCounter), main.requestQueue);
		}
		handler.setUncaughtExceptionHandler(new RequestHandlerRestarter(main));
		handler.start();
	}
	
}
