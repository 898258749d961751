package norderia.server;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import norderia.Constants;
import norderia.RequestQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives DNS queries on 127.0.0.1:53 and hands each one to the request queue. Replies go out
 * through MessageUtil on the same socket.
 */
public class UdpServer extends Thread {
	private Logger logger = null;
	private RequestQueue queue = null;

	public UdpServer(RequestQueue queue) {
		super();
		this.setName("UdpServer");
		this.queue = queue;
		logger = LoggerFactory.getLogger(getClass());
	}

	@Override
	public void run() {
		DatagramSocket socket = null;
		try {
			// Only local clients can reach this socket. A failed bind ends the whole process with
			// -1, because nothing else can answer queries.
			socket = new DatagramSocket(Constants.DNS_PORT, InetAddress.getByName("127.0.0.1"));
		} catch (Exception e) {
			logger.error("UdpServer.run, {}", e.toString());
			System.exit(-1);
			return;
		}

		while (true) {
			try {
				// Each query gets its own packet and bytes, as it is answered later from another
				// thread.
				DatagramPacket packet = new DatagramPacket(new byte[4096], 4096);
				socket.receive(packet);
				// Keeps only the received bytes, so a 40-byte query gives a 40-byte array rather
				// than 4096.
				byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
				queue.enqueue(socket, packet, data);
			} catch (Exception e) {
				logger.error("UdpServer.run, {}", e.toString());
			}
		}
	}
}
