package norderia;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

class RequestHandlerTest {

    /**
     * Puts answer records for blocked.example, each with TTL 300, into a query message; applyBlock
     * only looks at the answer section.
     */
    private static Message answer(int type, String... data) throws Exception {
        Name name = Name.fromString("blocked.example.");
        Message msg = Message.newQuery(Record.newRecord(name, type, DClass.IN));
        for (String d : data) {
            msg.addRecord(Record.fromString(name, type, DClass.IN, 300, d, Name.root), Section.ANSWER);
        }
        return msg;
    }

    /**
     * With a single server, the block answer must become 192.0.2.10. refreshServers makes
     * ServerState read the reloaded Account.
     */
    private static RequestHandler handler() throws Exception {
        TestHome.useConfig("server=192.0.2.10\ntoken=abcd1234\n");
        ServerState.getInstance().refreshServers();
        return new RequestHandler(1, new RequestQueue(1));
    }

    /**
     * safeBrowsing lives on a shared singleton, so it is reset after each test to keep it from
     * leaking into the others.
     */
    @AfterEach
    void safeBrowsingOff() {
        PolicyThread.getInstance().safeBrowsing = false;
    }

    @Test
    void blockMarkerIsReplacedByServerAddress() throws Exception {
        RequestHandler handler = handler();
        Message a = answer(Type.A, Constants.BLOCKED_IP);
        assertTrue(handler.applyBlock(a));
        assertEquals("192.0.2.10", a.getSectionArray(Section.ANSWER)[0].rdataToString());
        // The rewritten record gets TTL 60 in place of the 300 it was built with.
        assertEquals(60, a.getSectionArray(Section.ANSWER)[0].getTTL());

        // An AAAA marker stays AAAA and takes the server address in IPv4-mapped form.
        Message aaaa = answer(Type.AAAA, "::ffff:7f64:6403");
        assertTrue(handler.applyBlock(aaaa));
        assertEquals(Type.AAAA, aaaa.getSectionArray(Section.ANSWER)[0].getType());
        assertEquals("::ffff:192.0.2.10", aaaa.getSectionArray(Section.ANSWER)[0].rdataToString());

        PolicyThread.getInstance().safeBrowsing = true;
        Message safe = answer(Type.A, Constants.BLOCKED_IP);
        assertTrue(handler.applyBlock(safe));
        assertEquals("0.0.0.0", safe.getSectionArray(Section.ANSWER)[0].rdataToString());
    }

    @Test
    void otherAnswersAreLeftAlone() throws Exception {
        RequestHandler handler = handler();
        Message plain = answer(Type.A, "198.51.100.7");
        assertFalse(handler.applyBlock(plain));
        assertEquals("198.51.100.7", plain.getSectionArray(Section.ANSWER)[0].rdataToString());
        // Only a lone marker record is rewritten; a marker next to another address leaves both
        // records as they were.
        Message two = answer(Type.A, Constants.BLOCKED_IP, "198.51.100.7");
        assertFalse(handler.applyBlock(two));
        assertEquals(2, two.getSectionArray(Section.ANSWER).length);
    }
}
