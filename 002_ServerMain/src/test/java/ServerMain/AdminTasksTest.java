/*
 * Adds three fresh users. u1 and u3 log in to receive pushes, while u2 stays offline. The admin
 * sends one task to u1 and u2, then edits its receivers to u2 and u3, then deletes it. Each step
 * is checked through pushed messages and database rows.
 */
package ServerMain;

import static org.junit.Assert.*;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;

/* Tasks the admin gives to users: send, edit its receivers, a user's tasks, a task's users and delete */
public class AdminTasksTest {

    @Test
    public void sendEditListAndDeleteAnAdminTask() throws Exception {
        try (Client admin = Client.admin()) {
            String n1 = Client.unique("a"), n2 = Client.unique("b"), n3 = Client.unique("c");
            int u1 = Client.addUser(admin, n1), u2 = Client.addUser(admin, n2), u3 = Client.addUser(admin, n3);
            try (Client c1 = Client.login(n1, "pw"); Client c3 = Client.login(n3, "pw")) {
                // The receiver map goes from user id to a template string: u1 gets "Every 1 hour",
                // u2 none.
                int sid = Client.sendTask(admin, "given", "A", 0, "", "{\"" + u1 + "\":\"Every 1 hour\",\"" + u2 + "\":\"\"}");
                JSONObject got = c1.reply(35);
                // In the pushed task array, index 16 holds the STaskId.
                assertEquals((long) sid, ((JSONArray) got.get("T")).get(16));
                assertTrue(((JSONObject) got.get("U")).containsKey(String.valueOf(u2)));

                JSONObject users = admin.ask("{\"Id\":32,\"S\":" + sid + ",\"K\":\"k\"}", 33);
                // The answer joins template and status with ^, so "Every 1 hour" and "A" become
                // "Every 1 hour^A".
                assertEquals("Every 1 hour^A", ((JSONObject) users.get("U")).get(String.valueOf(u1)));

                JSONObject ofUser = admin.ask("{\"Id\":16,\"U\":" + u1 + ",\"H\":1}", 18);
                assertEquals("given", ((JSONArray) ofUser.get(String.valueOf(sid))).get(0));

                // The new receivers leave out u1, so u1 gets Id 24 for the task, u3 gets it as new
                // with status N, and u1's row is removed.
                admin.send("{\"Id\":20,\"SId\":" + sid + ",\"U\":1,\"T\":{\"T\":\"regiven\"},\"RId\":{\"" + u2 + "\":\"\",\"" + u3
                        + "\":\"\"},\"E\":false}");
                admin.sync();
                assertEquals((long) sid, c1.reply(24).get("S"));
                JSONObject added = c3.reply(17);
                assertEquals("regiven", ((JSONArray) added.get("T")).get(0));
                assertEquals("N", Client.query("select TStatus from TaskUser where STaskId = " + sid + " and UserId = " + u3));
                assertNull(Client.query("select UserId from TaskUser where STaskId = " + sid + " and UserId = " + u1));
                assertEquals("regiven", Client.query("select Title from Task where STaskId = " + sid));

                admin.send("{\"Id\":21,\"S\":[" + sid + "],\"F\":0}");
                admin.sync();
                assertEquals((long) sid, c3.reply(24).get("S"));
                // Deleting flags the rows instead of removing them, so no undeleted row stays.
                assertEquals("0", Client.query("select count(*) from TaskUser where STaskId = " + sid + " and deleted = 0"));
            }
        }
    }
}
