/*
 * Follows a user's reports on a task the admin assigned. The user sends two reports with messages
 * 45 and 46, the admin reads the task report and the status report, and then the admin takes the
 * user off the task and a late report is tried. Each step waits on a numbered reply from the admin
 * session or the user session.
 */
package ServerMain;

import static org.junit.Assert.*;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;

/* Reports: a user's reports, a task's report, the status report, and a report on a task that is gone */
public class ReportsTest {

    @Test
    public void reportOnATaskAndReadTheReports() throws Exception {
        try (Client admin = Client.admin()) {
            String user = Client.unique("reporter");
            int uid = Client.addUser(admin, user);
            try (Client c = Client.login(user, "pw")) {
                int sid = Client.sendTask(admin, "to report", "A", 0, "", "{\"" + uid + "\":\"\"}");
                long produced = 1700000000000L;
                // Both report messages answer 65 with the task id in S; message 46 puts its
                // produced time first, here one second later.
                assertEquals((long) sid, c.ask("{\"Id\":45,\"R\":[" + sid + ",30,\"half\",\"" + produced + "\"]}", 65).get("S"));
                assertEquals((long) sid, c.ask("{\"Id\":46,\"a\":[\"" + (produced + 1000) + "\"," + sid + ",60,\"more\"]}", 65).get("S"));

                JSONObject task = admin.ask("{\"Id\":47,\"S\":" + sid + ",\"P\":1}", 48);
                // RT counts the two reports, and key 1 holds the latest text at index 4.
                assertEquals(2L, task.get("RT"));
                assertEquals("more", ((JSONArray) task.get("1")).get(4));
                assertEquals(user, ((JSONArray) task.get("2")).get(0));

                JSONObject status = admin.ask("{\"Id\":54,\"U\":" + uid + "}", 55);
                // The status reply for the user has exactly three keys.
                assertEquals(3, status.size());

                // Once the admin removes the user from the task, the user receives reply 24, a
                // later report is answered with 59, and no UserReport row is left for the task.
                admin.send("{\"Id\":21,\"S\":[" + sid + "],\"F\":1,\"U\":" + uid + "}");
                admin.sync();
                c.reply(24);
                assertEquals((long) sid, c.ask("{\"Id\":45,\"R\":[" + sid + ",90,\"late\",\"" + produced + "\"]}", 59).get("S"));
                assertEquals("0", Client.query("select count(*) from UserReport where STaskId = " + sid));
            }
        }
    }
}
