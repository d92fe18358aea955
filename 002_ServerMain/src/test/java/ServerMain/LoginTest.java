/*
 * Checks that the admin created on first start has uid 1 and that a wrong password is answered
 * with Id 4 and F "A". Commands sent before a login go unanswered, and text that is not a command
 * is skipped. The password must match in letter case, while the user name need not.
 */
package ServerMain;

import static org.junit.Assert.*;

import org.json.simple.JSONObject;
import org.junit.Test;

public class LoginTest {

    @Test
    public void firstStartCreatesAdminWhoLogsIn() throws Exception {
        try (Client c = Client.admin()) {
            assertEquals(1, c.uid);
        }
        try (Client c = new Client()) {
            c.send("{\"Id\":1,\"U\":\"admin\",\"P\":\"wrong\",\"IP\":\"127.0.0.1\"}");
            JSONObject r = c.reply(4);
            assertNotNull(r);
            assertEquals("A", r.get("F"));
        }
    }

    @Test
    public void onlyALoginWithTheExactPasswordOpensTheSession() throws Exception {
        try (Client c = new Client()) {
            c.send("{\"Id\":12}");
            c.send("not a command");
            c.send("{\"Id\":1,\"U\":\"admin\",\"P\":\"PASSWORD\",\"IP\":\"x\"}");
            assertNotNull("a command that does not parse leaves the next one whole", c.reply(4));
            // Waits only 300 ms, as no reply is expected.
            assertNull("the password's letter case counts", c.reply(2, 300));
            assertNull("nothing is answered before a login", c.reply(12, 300));
            c.send("{\"Id\":1,\"U\":\"ADMIN\",\"P\":\"password\",\"IP\":\"x\"}");
            assertNotNull(c.reply(2));
        }
    }
}
