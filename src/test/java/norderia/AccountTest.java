package norderia;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class AccountTest {

    @Test
    void loadsTrimmedServersHandlerFloorAndLocalDomains() throws Exception {
        // This config checks four things: spaces around servers are trimmed, rh_num below the
        // floor is raised to MIN_HANDLER_COUNT, and both the "*." and "." prefixes on local_domain
        // match subdomains.
        Account account = TestHome.useConfig("server= 192.0.2.10 , 192.0.2.11\ntoken=abcd1234\nrh_num=1\n"
                + "local_domain=*.corp.example, .lan.example\nremove_pseudo_secion=no\n");
        assertArrayEquals(new String[]{"192.0.2.10", "192.0.2.11"}, account.getServers());
        assertTrue(account.isConfigValid());
        assertEquals(Constants.MIN_HANDLER_COUNT, account.dnsHandlerCount);
        assertTrue(account.isLocalDomain("pc.corp.example"));
        assertTrue(account.isLocalDomain("nas.lan.example"));
        assertFalse(account.isLocalDomain("example.org"));
        assertFalse(account.removePseudoSection);
    }

    @Test
    void rejectsEmptyOrRangeServersAndBadTokens() throws Exception {
        // These configs are rejected: an empty server list, an empty entry between commas, or a
        // range. A six-character token or one with a hyphen is also rejected, while upper case is
        // accepted.
        assertFalse(TestHome.useConfig("server=\ntoken=abcd1234\n").isConfigValid());
        assertFalse(TestHome.useConfig("server=192.0.2.10,,192.0.2.11\ntoken=abcd1234\n").isConfigValid());
        assertFalse(TestHome.useConfig("server=192.0.2.0/24\ntoken=abcd1234\n").isConfigValid());
        assertFalse(TestHome.useConfig("server=192.0.2.10\ntoken=abc123\n").isConfigValid());
        assertFalse(TestHome.useConfig("server=192.0.2.10\ntoken=abcd-123\n").isConfigValid());
        assertTrue(TestHome.useConfig("server=192.0.2.10\ntoken=ABCD1234\n").isConfigValid());
    }
}
