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
}
