package norderia;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import norderia.dispatch.LocalResolver;
import norderia.dispatch.MessageUtil;
import norderia.dispatch.ResponseCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.ResolverListener;
import org.xbill.DNS.Type;

/**
 * One client DNS query; it also receives the upstream reply and answers the client.
 */
public class Request implements ResolverListener {
	private Logger logger = null;
	private DnsForwarder forwarder = null;

	// Socket information from a client.
	public DatagramSocket socket = null;
	public DatagramPacket packet = null;
	public byte[] rawData = null;

	// Extracted information.
	public String domain = null;
	public String clientIp = null;
	public Message query = null;
	/**
	 * Stored so that isCacheable and the dispatch code can branch without re-reading the query.
	 */
	public int queryType = 0;   // 1=A, 28=AAAA
	
	// Flag to fall back to the local upstream server.
	public boolean fallback = false;
	
	// Is it a local domain query? We need to set the flag.
	public boolean localDomain = false;
	
	

	public Request() {
	}

	/**
	 * Constructor for a request.
	 * @param ds DatagramSocket
	 * @param dp DatagramPacket
	 * @param st Raw query data
	 */
	public Request(DatagramSocket ds, DatagramPacket dp, byte[] st) throws IOException {
		logger = LoggerFactory.getLogger(getClass());
		forwarder = DnsForwarder.getInstance();
		socket = ds;
		packet = dp;
		rawData = st;

		try {
			clientIp = packet.getAddress().getHostAddress();
			query = new Message(rawData);
			// Removes the trailing root dot, e.g. "example.com." becomes "example.com".
			domain = query.getQuestion().getName().toString().replaceFirst("\\.$", "");
			forwarder.incQuery();
			
			queryType = query.getQuestion().getType();
		} catch (Exception e) {
			System.out.println("RR, " + e.toString());
			// Rethrown so that RequestQueue.enqueue drops the packet instead of queueing a
			// half-built request.
			throw e;
		}
	}
	
	/**
	 * Only A and AAAA answers are cached, and NXDOMAIN and SERVFAIL are excluded.
	 */
	public static boolean isCacheable(Request req, Message msg) {
		if (msg == null) return false;
		
		switch (req.queryType) {
		case Type.A:
		case Type.AAAA:
			int rc = msg.getRcode();
			
			// Do not cache errors.
			if (rc == Rcode.NXDOMAIN || rc == Rcode.SERVFAIL) return false;
			return true;
		}
		
		return false;
	}
	
	@Override
	public void receiveMessage(Object in, Message msg) {
		if (msg == null) {
			logger.debug("Request.receiveMessage, It's a null message!");
			return ;
		}

		// Local-domain answers come from the local resolver and are kept out of the shared cache.
		if (!localDomain)
			if (isCacheable(this, msg))
				ResponseCache.getInstance().addToCache(domain, msg);
		
		// When a message arrives, we send it back to the client.
    	if (query.getHeader().getID() != msg.getHeader().getID())
    		msg.getHeader().setID(query.getHeader().getID());
		// The ID was rewritten above to match the client's query so that the client accepts the
		// reply.
		MessageUtil.sendMessage(this, msg);
	}

	@Override
	public void handleException(Object in, Exception e) {
		System.out.println("Request.handleException, " + e.toString());
		if (e.toString().contains("SocketTimeoutException")) {
			logger.error("Request.handleException, Socket timeout from an upstream server! - {}", domain);
		}
		if (fallback) {
			// Only fallback requests count toward the local resolver's error tally.
			LocalResolver.getInstance().incErrCnt();
		}
	}
}
