/*
 * Builds, inspects and sends DNS messages with dnsjava. Most answer builders fill in the request's
 * own query message in place by adding records, setting QR and an rcode, and return it, or null on
 * failure. The send methods pass the result to sendMessage, which applies the shared Account
 * settings and writes the wire form back to the client through sendPacket. Other helpers test
 * which sections or record types a message holds, and turn a JSON answer with Status, Answer,
 * Authority and Additional keys into a Message.
 */
package norderia.dispatch;

import com.jahastech.jahaslib.Lib;

import java.net.DatagramPacket;
import java.util.ArrayList;
import java.util.List;

import norderia.Account;
import norderia.Request;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Header;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.TXTRecord;
import org.xbill.DNS.Type;

public class MessageUtil
{
    /**
     * Read once when the class loads; sendMessage checks its removePseudoSection setting on every
     * send.
     */
    private static Account config = null;

    static {
	config = Account.getInstance();
    }

    /**
     * Builds an empty reply around the given header: all four sections (question, answer,
     * authority, additional) are cleared first, and answerRecord is put back as the question only
     * for SERVFAIL. The rcode is set on the passed header just before encoding, so buildFormErr,
     * passing a null record, gets a header-only message.
     */
    public static byte[] buildResponse(Header header, int rcode, Record answerRecord) {
	Message response = new Message();
	response.setHeader(header);

	for (int i = 0; i < 4; i++) {
	    response.removeAllRecords(i);
	}

	if (rcode == Rcode.SERVFAIL) {
	    response.addRecord(answerRecord, Section.QUESTION);
	}

	header.setRcode(rcode);

	return response.toWire();
    }

    /**
     * Used for raw bytes that did not parse as a full message: only the header is read from them,
     * and if even that fails the result is null, which sendMessage treats as nothing to send.
     */
    public static byte[] buildFormErr(byte[] rawData) {
	Header header = null;
	try {
	    header = new Header(rawData);
	}
	catch (Exception ignored) {
	    return null;
	}

	return buildResponse(header, Rcode.FORMERR, null);
    }

    /**
     * Replies to the source address and port of the incoming packet over the socket it arrived on;
     * send failures are printed and dropped.
     */
    public static void sendPacket(Request request, byte[] data) {
	DatagramPacket pkt = new DatagramPacket(
	    data, data.length,
	    request.packet.getAddress(), request.packet.getPort()
	);
	try {
	    request.socket.send(pkt);
	}
	catch (Exception e) {
	    System.out.println("MUsB, " + e.toString());
	}
    }

    /**
     * Drops OPT pseudo-records from the additional section when their text form mentions a payload
     * size.
     */
    private static void removeOptRecords(Message msg) {
	for (Record rec : msg.getSectionArray(Section.ADDITIONAL)) {
	    if (rec.getType() == Type.OPT && rec.toString().contains("payload")) {
		msg.removeRecord(rec, Section.ADDITIONAL);
	    }
	}
    }

    /**
     * Central send path. A null message means the query could not be answered, so a FORMERR is
     * built from the request's raw bytes; otherwise OPT records are stripped if configured and RA
     * is set whenever the client asked for recursion with RD.
     */
    public static void sendMessage(Request request, Message msg) {
	byte[] rawData = null;

	if (msg == null) {
	    rawData = buildFormErr(request.rawData);
	} else {
	    if (config.removePseudoSection) {
		removeOptRecords(msg);
	    }

	    Header header = msg.getHeader();
	    if (header.getFlag(Flags.RD)) {
		header.setFlag(Flags.RA);
	    }
	    rawData = msg.toWire();
	}

	// If the FORMERR build returned null, there is no header to answer, and nothing is sent.
	if (rawData != null) {
	    sendPacket(request, rawData);
	}
    }

    /**
     * Lowers each answer TTL above limit to exactly limit by replacing the record with a copy
     * built from its name, type, class and canonical rdata; records at or below the limit are left
     * alone. Example: with limit 60, answers with TTL 300 and 30 end up as 60 and 30.
     */
    public static void capTtl(Message msg, int limit) {
	for (Record record : msg.getSectionArray(Section.ANSWER)) {
	    try {
		if (record.getTTL() > limit) {
		    msg.removeRecord(record, Section.ANSWER);
		    msg.addRecord(Record.newRecord(record.getName(), record.getType(), record.getDClass(), limit, record.rdataToWireCanonical()), Section.ANSWER);
		}
	    }
	    catch (Exception e) {
		System.out.println("MUmT, " + e.toString());
		msg.addRecord(record, Section.ANSWER);
	    }
	}
    }

    /**
     * Turns the request's query into an authoritative answer: data is parsed as the rdata of an A
     * record for the question name, and a fixed TXT record with TTL 0 follows it. Any parse
     * failure returns null.
     */
    public static Message buildTxtAnswer(Request req, String data, int ttl) {
	Message msg = req.query;

	try {
	    Record question = msg.getQuestion();

	    Record answer = Record.fromString(
		question.getName(), Type.A, DClass.IN, ttl, data,
		question.getName()
	    );
	    Record answer1 = new TXTRecord(
		question.getName(), DClass.IN, 0, "data.."
	    );

	    msg.addRecord(answer, Section.ANSWER);
	    msg.addRecord(answer1, Section.ANSWER);

	    msg.getHeader().setRcode(Rcode.NOERROR);
	    msg.getHeader().setFlag(Flags.QR);

	    msg.getHeader().setFlag(Flags.AA);
	    return msg;
	}
	catch (Exception e) {
	    return null;
	}
    }

    public static Message buildAaaaAnswer(Request req, String ipv6, int ttl) {
	return buildAaaaAnswers(req, new String[] {ipv6}, ttl);
    }

    /**
     * Adds one AAAA answer per address string, each parsed relative to the question name with the
     * given TTL; one unparsable address makes the whole call return null, after printing the
     * error.
     */
    public static Message buildAaaaAnswers(Request req, String[] ipv6s, int ttl) {
	Message msg = req.query;

	try {
	    Record record = msg.getQuestion();

	    for (String ipv6 : ipv6s) {
		msg.addRecord(
		    Record.fromString(
			record.getName(), Type.AAAA, DClass.IN, ttl, ipv6,
			record.getName()
		    ), Section.ANSWER);
	    }

	    msg.getHeader().setRcode(Rcode.NOERROR);
	    msg.getHeader().setFlag(Flags.QR);

	    return msg;
	}
	catch (Exception e) {
	    System.out.println("MUgRMI, " + e.toString());
	    return null;
	}
    }

    public static Message buildARecordAnswer(Request req, String ip, int ttl) {
	return buildARecordAnswers(req, new String[] {ip}, ttl);
    }

    /**
     * Same as buildAaaaAnswers but for A records; a failure returns null without printing
     * anything.
     */
    public static Message buildARecordAnswers(Request req, String[] ips, int ttl) {
	Message msg = req.query;

	try {
	    Record record = msg.getQuestion();

	    for (String ip : ips) {
		msg.addRecord(
		    Record.fromString(
			record.getName(), Type.A, DClass.IN, ttl, ip,
			record.getName()
		    ), Section.ANSWER);
	    }

	    msg.getHeader().setRcode(Rcode.NOERROR);
	    msg.getHeader().setFlag(Flags.QR);

	    return msg;
	}
	catch (Exception e) {
	    return null;
	}
    }

    /**
     * Reuses the query as the reply, so its question section is echoed back with NXDOMAIN.
     */
    public static void sendNxdomain(Request req) {
	Message msg = req.query;

	try {
	    msg.getHeader().setRcode(Rcode.NXDOMAIN);
	    msg.getHeader().setFlag(Flags.QR);
	    sendMessage(req, msg);
	}
	catch (Exception ignored) {
	}
    }

    /**
     * True only for a non-null message with at least one answer record; authority and additional
     * sections do not count here.
     */
    public static boolean hasAnswer(Message msg) {
	if (msg == null) {
	    return false;
	}

	try {
	    Record[] answers = msg.getSectionArray(Section.ANSWER);
	    if (answers == null || answers.length <= 0) {
		return false;
	    }
	    return true;
	}
	catch (Exception e) {
	    System.out.println("MUhA, " + e.toString());
	    return false;
	}
    }

    /**
     * Checks answer, then authority, then additional, returning true at the first non-empty
     * section; the question section does not count.
     */
    public static boolean hasAnyRecords(Message msg) {
	if (msg == null) {
	    return false;
	}

	try {
	    Record[] answers = msg.getSectionArray(Section.ANSWER);
	    Record[] autherRecords = msg.getSectionArray(Section.AUTHORITY);
	    Record[] additionalRecords = msg.getSectionArray(Section.ADDITIONAL);

	    if (answers != null && answers.length > 0) {
		return true;
	    }

	    if (autherRecords != null && autherRecords.length > 0) {
		return true;
	    }

	    if (additionalRecords != null && additionalRecords.length > 0) {
		return true;
	    }

	    return false;
	}
	catch (Exception e) {
	    System.out.println("MUhR, " + e.toString());
	    return false;
	}
    }

    /**
     * Collects the text address of each A record in the answer section, in order; other types are
     * skipped, and a null message or empty answer gives an empty list.
     */
    public static List<String> getARecordAddresses(Message msg) {
	List<String> results = new ArrayList<String>();

	if (msg == null) {
	    return results;
	}

	try {
	    Record[] answers = msg.getSectionArray(Section.ANSWER);
	    if (answers == null || answers.length == 0) {
		return results;
	    }

	    for (Record record : answers) {
		if (record.getType() == Type.A) {
		    ARecord aRecord = (ARecord) record;
		    results.add(aRecord.getAddress().getHostAddress());
		}
	    }
	}
	catch (Exception e) {
	    System.out.println("MUgAIA, " + e.toString());
	}

	return results;
    }

    /**
     * Builds an A/IN query for domain; the appended dot makes the name absolute. An invalid name
     * prints the error and returns null.
     */
    public static Message buildQuery(String domain) {
        try {
            return Message.newQuery(
                Record.newRecord(new Name(domain + '.'), Type.A, DClass.IN)
            );
        }
        catch (Exception e) {
            System.out.println("MUnQ, " + e.toString());
            return null;
        }
    }

    /**
     * Nothing is sent when the address cannot be parsed, since the builder then returns null.
     */
    public static void sendARecordAnswer(Request req, String ip, int ttl) {
	Message msg = buildARecordAnswer(req, ip, ttl);
	if (msg != null) {
    	    sendMessage(req, msg);
	}
    }

    /**
     * Appends the answer records of srcMsg to the request's query and sends it as NOERROR;
     * authority and additional records of srcMsg are not copied.
     */
    public static void sendCopiedAnswer(Request req, Message srcMsg) {
	Message msg = req.query;

	try {
	    Record[] answers = srcMsg.getSectionArray(Section.ANSWER);
	    for (Record answer : answers) {
		msg.addRecord(answer, Section.ANSWER);
	    }

	    msg.getHeader().setRcode(Rcode.NOERROR);
	    msg.getHeader().setFlag(Flags.QR);
	    sendMessage(req, msg);
	}
	catch (Exception e) {
	    System.out.println("MUaEM, " + e.toString());
	}

    }

    /**
     * Refuses by echoing the query back with the REFUSED rcode.
     */
    public static void sendRefused(Request req) {
	Message msg = req.query;
	try {
	    msg.getHeader().setRcode(Rcode.REFUSED);
	    msg.getHeader().setFlag(Flags.QR);
	    sendMessage(req, msg);
	}
	catch (Exception ignored) {
	}
    }

    public static boolean hasCnameRecord(Message message) {
        if (message == null) {
            return false;
        }

        try {
            Record[] records = message.getSectionArray(Section.ANSWER);
            if (records == null) {
                return false;
            }

            for (Record record : records) {
                if (record.getType() == Type.CNAME) {
                    return true;
                }
            }

            return false;
        }
        catch (Exception e) {
            System.out.println("MUhCR, " + e.toString());
            return false;
        }
    }

    /**
     * Returns the smallest TTL, starting from the first record whatever its type and then
     * comparing only later A and CNAME records. Example: TXT 600, A 300, MX 10 give 300, because
     * the MX is skipped; null or empty input gives 0.
     */
    public static int minTtl(Record[] records) {
	if (records == null || records.length == 0) {
	    return 0;
	}

	int m = (int) records[0].getTTL();
	for (int i = 1; i < records.length; i++) {
	    if (records[i].getType() != Type.A && records[i].getType() != Type.CNAME) {
		continue;
	    }

	    int ttl = (int) records[i].getTTL();
	    if (ttl < m) {
		m = ttl;
	    }
	}

	return m;
    }

    public static boolean hasARecord(Message message) {
        if (message == null) {
            return false;
        }

        try {
            Record[] records = message.getSectionArray(Section.ANSWER);
            if (records == null) {
                return false;
            }

            for (Record record : records) {
                if (record.getType() == Type.A) {
                    return true;
                }
            }

            return false;
        }
        catch (Exception e) {
            System.out.println("MUhAR, " + e.toString());
            return false;
        }
    }

    /**
     * Maps one JSON record object with name, type, TTL and data keys to a class IN record. Missing
     * keys fall back to an empty name, type 0, TTL 0 and empty data, and a name without a trailing
     * dot gets one. TXT is built directly with data as a single string, OPT gives null, and other
     * types parse data as text with the name as origin. Numbers are cast to Long, the type
     * JSONParser gives whole numbers.
     */
    public static Record jsonToRecord(JSONObject json) {
        String name = "";
        Object objName = json.get("name");
        if (objName != null) {
            name = (String)objName;

            if (!name.endsWith(".")) {
                name += ".";
            }
        }

        long type = 0L;
        Object objType = json.get("type");
        if (objType != null) {
            type = (Long)objType;
        }

        long TTL = 0L;
        Object objTTL = json.get("TTL");
        if (objTTL != null) {
            TTL = (Long)objTTL;
        }

        String data = "";
        Object objData = json.get("data");
        if (objData != null) {
            data = (String)objData;
        }

        try {
            if (type == Type.TXT) {
                return
                    new TXTRecord(new Name(name), DClass.IN, TTL, data);
            } else
            if (type == Type.OPT) {
                return null;
            }

            return Record.fromString(new Name(name), (int)type, DClass.IN, TTL, data, new Name(name));
        }
        catch (Exception e) {
            System.out.println("MsgUtil.JsonToRecord, " + e.toString());
            return null;
        }
    }

    /**
     * Fills msg, or the request's query when msg is null, from a JSON answer: QR, RD and RA are
     * set, the rcode comes from Status, and AD and CD are set when true. Records from Answer,
     * Authority and Additional are appended to the matching sections, skipping those jsonToRecord
     * rejects. A missing Status, AD or CD key makes toString fail on null, so the whole result is
     * null.
     */
    public static Message jsonToMessage(String jsonStr, Request req, Message msg) {
        Message resultMsg = null;
        if (msg != null) {
            resultMsg = msg;
        }
        else {
            if (req == null) {
                return null;
            }

            resultMsg = req.query;
        }

        try {
            JSONObject json = (JSONObject) new JSONParser().parse(jsonStr);

            // build header
            Header header = resultMsg.getHeader();
            header.setFlag(Flags.QR);
            header.setRcode(
                Lib.safeParseInt(json.get("Status").toString())
            );
            header.setFlag(Flags.RD);
            header.setFlag(Flags.RA);
            if (Lib.str2bool(json.get("AD").toString())) {
                header.setFlag(Flags.AD);
            }
            if (Lib.str2bool(json.get("CD").toString())) {
                header.setFlag(Flags.CD);
            }
            resultMsg.setHeader(header);

            JSONArray idxArr = (JSONArray) json.get("Answer");
            for (int i = 0; idxArr != null && i < idxArr.size(); i++) {
                JSONObject objJson = (JSONObject)idxArr.get(i);
                Record obj = jsonToRecord(objJson);
                if (obj != null) {
                    resultMsg.addRecord(obj, Section.ANSWER);
                }
            }

            idxArr = (JSONArray) json.get("Authority");
            for (int i = 0; idxArr != null && i < idxArr.size(); i++) {
                JSONObject objJson = (JSONObject)idxArr.get(i);
                Record obj = jsonToRecord(objJson);
                if (obj != null) {
                    resultMsg.addRecord(obj, Section.AUTHORITY);
                }
            }

            idxArr = (JSONArray) json.get("Additional");
            for (int i = 0; idxArr != null && i < idxArr.size(); i++) {
                JSONObject objJson = (JSONObject)idxArr.get(i);
                Record obj = jsonToRecord(objJson);
                if (obj != null) {
                    resultMsg.addRecord(obj, Section.ADDITIONAL);
                }
            }

            return resultMsg;
        }
        catch (Exception e) {
            System.out.println("MsgUtil.JsonToMsg, " + e.toString());
            return null;
        }
    }

    /**
     * Passes a null message, so the request's own query is filled in and returned.
     */
    public static Message parseJsonResponse(String jsonStr, Request req) {
        return jsonToMessage(jsonStr, req, null);
    }

}
