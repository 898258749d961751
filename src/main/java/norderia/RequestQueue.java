package norderia;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.ArrayBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bounded queue between the receiving socket and the RequestHandler threads.
 */
public class RequestQueue extends ArrayBlockingQueue<Request> {
	private static final long serialVersionUID = 452986307383952001L;
	private Logger logger = null;

	public RequestQueue(int maxSize) {
		super(maxSize); 
		logger = LoggerFactory.getLogger(getClass());
	}

	/**
	 * Create a request from a client packet and add it to the queue.
	 * Errors, including a full queue, are logged.
	 *
	 * @param ds DatagramSocket
	 * @param dp DatagramPacket
	 * @param st Raw query data
	 */
	public void enqueue(DatagramSocket ds, DatagramPacket dp, byte[] st) {
		try {
			// We create a request object upon receiving a request from
			// a client and store the request into the request queue.
			// The request handlers take requests from the queue.
			add(new Request(ds, dp, st));
		} catch (IllegalStateException e) {
			logger.error("RQa, {}", e.toString());
		} catch (Exception e) {
			logger.error("RQa, {}", e.toString());
		}
	}

	/**
	 * @return Request
	 */
	public Request dequeue() {
		try {
			// Wait until a request is available.
			return take();
		} catch (Exception e) {
			System.out.println("RQg, " + e.toString());
			return null;
		}
	}
}
