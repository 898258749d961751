package norderia;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibNet;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import norderia.dispatch.ActiveQueryDic;
import norderia.dispatch.LocalResolver;
import norderia.dispatch.MessageUtil;
import norderia.dispatch.ResponseCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

class RequestHandler extends Thread {
	private Logger logger = null;
	private Account account = null;
	
	private int index = 0;
	private RequestQueue queue = null;
	private PolicyThread policy = null;
	private ServerState server = null;

	// DoH query URL: server, name, type, token, user name.
	private final String urlTemplate = "https://%s/resolve?name=%s&type=%s&token=%s&uname=%s&replyFlag=true";

	private final int timeoutSeconds = 6;  // URL timeout.

	public RequestHandler(int index, RequestQueue queue) {
		this.index = index;
		this.queue = queue;

		logger = LoggerFactory.getLogger(getClass());
		account = Account.getInstance();
		policy = PolicyThread.getInstance();
		server = ServerState.getInstance();
	}
	
	/**
	 * Check whether a query should go to the local DNS server without filtering.
	 * @param req
	 * @return
	 */
	private boolean shouldBypass(Request req) {
		// Single-label names and .local/.localdomain names never go to the filtering server.
		if (req.domain.endsWith(".local") || 
				req.domain.endsWith(".localdomain") ||
				req.domain.indexOf('.') == -1) return true;
		
		if (Lib.isWindows()) {
			if (req.domain.equals(account.getWinLocalDomain()) || req.domain.endsWith("." + account.getWinLocalDomain())) return true;
		}

		// Reverse lookups for loopback and private addresses.
		if (req.queryType == Type.PTR) {
			if (req.domain.endsWith(".127.in-addr.arpa")) return true;
			
			if (LibNet.isPtrForPrivateIp(req.domain)) return true;
		}

		// Domains listed by the account or in the policy's bypass list.
		if (account.isLocalDomain(req.domain) || policy.isBypassed(req.domain)) 
			return true;

		// Queries for the filtering servers themselves.
		String[] serverNames = account.getServers();
		// Server names go to the local resolver so that resolving a filtering server never depends
		// on itself.
		for (String s: serverNames) 
			if (s.equals(req.domain)) return true;
		
		return false;
	}
	
	/**
	 * It checks a message to determine if it is a blocked answer and, if so,
	 * replaces the answer with the server address.
	 * In blocked answer message, A record has just 127.100.100.3 or ::ffff:7f64:6403.
	 * @param msg
	 * @return
	 */
	public boolean applyBlock(Message msg) {
		try {
			Record[] rList = msg.getSectionArray(Section.ANSWER);
			if (rList != null && rList.length == 1) {
				String rd = rList[0].rdataToString();
				// An answer is treated as blocked only when it holds exactly one record with the
				// block marker.
				if (rd.contains(Constants.BLOCKED_IP) || 
					rd.contains(Constants.IPV6_PREFIX)) {
					msg.removeAllRecords(Section.ANSWER);
					
					// Server IP address
					String svrIp = server.getCurrentServer();
					
					// IP Address for Safe Browsing is 0.0.0.0
					if (policy.safeBrowsing)
						svrIp = "0.0.0.0";

					// DNS record.
					Name name = msg.getQuestion().getName();
					Record r = null;
					if (msg.getQuestion().getType() == Type.AAAA)
						r = Record.fromString(name, Type.AAAA, DClass.IN, 60L, "::ffff:" + svrIp, name);
					else r = Record.fromString(name, Type.A, DClass.IN, 60L, svrIp, name);
					msg.addRecord(r, Section.ANSWER);

					return true;
				}
			}
		} catch (Exception e) {
			logger.error("RequestHandler.chkBlockKw, " + e.toString());
		}

		return false;
	}

	/**
	 * It checks a message to determine if it is a blocked answer.
	 * In blocked answer message, A record has just 127.100.100.3.
	 * @param msg  Message
	 * @return  Is the blocked answer?
	 */
	public boolean hasBlockedAnswer(Message msg) {
		try {
			Record[] rList = msg.getSectionArray(Section.ANSWER);
			if (rList != null && rList.length == 1) {
				String rd = rList[0].rdataToString();
				if (rd.contains(Constants.BLOCKED_IP)) return true;
			}
		} catch (Exception e) {
			logger.error("RequestHandler.hasBlockKw, " + e.toString());
		}

		return false;
	}
	
	public void resolveViaDoh(Request req) {
        // Take current DoH server IP address.
        String svrIp = server.getCurrentServer();
		String name = URLEncoder.encode(req.domain, StandardCharsets.UTF_8);
		String url = String.format(urlTemplate, 
				svrIp, 
				name, req.queryType, account.token, account.getUname());
		String logUrl = String.format(urlTemplate, 
				svrIp, 
				name, req.queryType, "***", account.getUname());
		logger.debug("RequestHandler.xrun, url = {}", logUrl);

		// DoH server query.
		String text = LibNet.httpGetText(url, timeoutSeconds);
		logger.debug("RequestHandler.xrun, text = {}", text);              // For debugging
		
		// If not response, We retry again with local DNS server.
		// UDP query with UDP/53.
		if (Lib.isEmpty(text)) {
			// An empty response counts as a connection error for this server before the local
			// resolver takes the query.
			server.addConnErr(svrIp);
			logger.info("RequestHandler.xrun, We got nothing from URL = {}, We try UDP/53.", logUrl);
			LocalResolver.getInstance().resolveAsync(req);
			return;
		}
		
		// Reset the connection error state.
		server.resetConnErr();
		
		// A null result also falls back to the local resolver.
		Message msg = MessageUtil.parseJsonResponse(text, req);
		if (msg == null) {
			logger.info("RequestHandler.xrun, Parsing error, We try UDP/53.", logUrl);
			LocalResolver.getInstance().resolveAsync(req);
			return;
		}
		if (applyBlock(msg)) {
			logger.debug("RequestHandler.xrun, Blocked message, " + msg.toString());
		}
		
		// Cache and send the DNS packet.
		req.receiveMessage(null, msg);
	}

	public void run() {
		while (true) {
			Request req = queue.dequeue();

			// dequeue returns null when interrupted; the loop keeps running.
			if (req == null) continue;
			
			Record q = req.query.getQuestion();

			logger.debug("RequestHandler.run, RH #{}, {}, rqSize= {}, rDc = {}, rTtl = {}, rType = {}", 
					new Object[] {index, req.domain, queue.size(), q.getDClass(), q.getTTL(), q.getType()});

			// Filter out empty packet.
			if (Lib.isEmpty(req.domain)) {
				logger.info("RequestHandler.run, Empty domain query, {}, rqSize= {}, rDc = {}, rTtl = {}, rType = {}, cltIp = {}.", 
						new Object[] {req.domain, queue.size(), q.getDClass(), q.getTTL(), q.getType(), req.clientIp});
				continue;
			}
			
			// Refuse type 65 queries.
			if (req.queryType == Type.HTTPS) {
				logger.debug("RHr, REFUESD to Type 65, {} - {}.", req.clientIp, req.domain);
				MessageUtil.sendRefused(req);
				continue;
			}

			// If it is not A or AAAA request, we bypass the request to local upstream DNS server.
			if (req.queryType != Type.A && req.queryType != Type.AAAA) {
				logger.debug("RequestHandler.run, Other type query bypass for {}, type = {}.", req.domain, req.queryType);
				LocalResolver.getInstance().resolveAsync(req);
				continue;
			}
			
			// Fixed answers for localhost and the check domain.
			if (req.domain.equals(Constants.LOCALHOST_NAME)) {
				MessageUtil.sendARecordAnswer(req,  "127.0.0.1", 0);
				continue;
			} else if (req.domain.equals("lowjack.proxycheck.example")) {
				MessageUtil.sendARecordAnswer(req,  Constants.OK_IP, 0);
				continue;
			}
			
			// Is the query for local domain?
			if (shouldBypass(req)) {
				req.localDomain = true;
				logger.debug("RequestHandler.run, Local domain bypass for {}.", req.domain);
				LocalResolver.getInstance().resolveAsync(req);
				continue;
			}
			
			// If auto-switch is on, yield filtering to local DNS server.
			if (LocalResolver.getInstance().autoSwitchOn) {
				logger.debug("RequestHandler.run, We yield filtering to local server by auto-switch, {}", req.domain);
				LocalResolver.getInstance().resolveAsync(req);
				continue;
			}
			
			// Answer from the response cache if found.
			Message msg = ResponseCache.getInstance().getCachedResponse(req);
			if (msg != null) {
				logger.debug("RequestHandler.run, Response cache found for {}, {}.", req.domain, req.queryType);
				MessageUtil.sendMessage(req, msg);
				continue;
			}
			
			// If no filtering servers can be reached, We skip filtering query.
			if (server.isFilteringBypassed()) {
				logger.debug("RequestHandler.run, No filtering server can be reached. domain = {}.", req.domain);
				LocalResolver.getInstance().resolveAsync(req);
				continue;
			}
			
			// If filtering is disabled, We skip it.
			if (!policy.filterEnabled) {
				logger.debug("RequestHandler.run, Filtering is disabled. domain = {}.", req.domain);
				LocalResolver.getInstance().resolveAsync(req);
				continue;
			}
			
			// If the query is already sent, we wait for 0.1 second and queue it again. 
			if (! ActiveQueryDic.getInstance().addQuery(req.domain, req.queryType)) {
				Lib.sleep(100);
				queue.add(req);
				logger.debug("RequestHandler.run, Active query found, Readd query after 0.1 sec, domain = {}, type = {}.", req.domain, req.queryType);
				continue;
			}

			// Log the event for debugging.
			logger.info("RequestHandler.run, RH #{}, Sending DNS query for {}, rqSize= {}, rType = {}", 
					new Object[] {index, req.domain, queue.size(), q.getDClass(), q.getTTL(), q.getType()});

			// Resolve through the filtering server, then release the active query.
			resolveViaDoh(req);
			
			// resolveViaDoh is synchronous, so the entry is released only after the reply is sent
			// or the query is handed to the local resolver.
			ActiveQueryDic.getInstance().releaseQuery(req.domain, req.queryType);

		} // end of while
	} // end of run()


}
