/*
 * Takes one reminder on a user's own task through set, list, check, update, clearing one field and
 * removal, over the protocol. After each step it reads the Reminder row back with Client.query.
 * The final step deletes the task and sets a reminder on it again, which must get reply 59 instead
 * of 66.
 */
package ServerMain;

import static org.junit.Assert.*;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;

/* Reminders: set, request, check, update, delete one field and the whole reminder */
public class RemindersTest {

    @Test
    public void setUpdateAndDeleteAReminder() throws Exception {
        try (Client admin = Client.admin()) {
            String user = Client.unique("remind");
            Client.addUser(admin, user);
            try (Client c = Client.login(user, "pw")) {
                int sid = c.addTask(1, "remember", 1);
                // where limits every query to the single reminder row for this task and this user.
                String where = " from Reminder where STaskId = " + sid + " and UserId = " + c.uid;
                JSONObject set = c.ask("{\"Id\":34,\"R\":[" + sid + "," + c.uid + ",\"1\",\"1\",\"0\",\"0\",\"1\",null]}", 66);
                assertEquals((long) sid, set.get("S"));
                assertEquals("1", Client.query("select BeforeStartTime" + where));

                // Reply 61 holds the reminder under key 1, with the task id at index 0; index 7
                // stays null, matching the null sent last in message 34.
                JSONArray row = (JSONArray) c.ask("{\"Id\":60,\"U\":" + c.uid + "}", 61).get("1");
                assertEquals((long) sid, row.get(0));
                assertNull(row.get(7));
                // Of the two ids sent, exactly one comes back in R.
                JSONObject check = c.ask("{\"Id\":68,\"R\":[" + sid + ",999999]}", 68);
                assertEquals(1, ((JSONArray) check.get("R")).size());

                long on = 1700000000000L;
                // The same seven-field layout as the set message, now with OnTime given, updates
                // the row in place.
                c.ask("{\"Id\":57,\"R\":[" + sid + "," + c.uid + ",\"0\",\"1\",\"1\",\"0\",\"0\"," + on + "]}", 66);
                assertEquals("1", Client.query("select BeforeDueTime" + where));
                assertEquals(String.valueOf(on), Client.query("select OnTime" + where));

                // With P set to AS only AfterStartTime is cleared; the message without P below
                // removes the whole row.
                c.send("{\"Id\":58,\"D\":[" + sid + "," + c.uid + "],\"P\":\"AS\"}");
                c.sync();
                assertEquals("", Client.query("select AfterStartTime" + where));
                c.send("{\"Id\":58,\"D\":[" + sid + "," + c.uid + "]}");
                c.sync();
                assertEquals("0", Client.query("select count(*)" + where));

                // Once the task is deleted, setting a reminder on it is answered with 59 and not
                // 66.
                c.ask("{\"Id\":8,\"D\":[" + sid + "]}", 8);
                c.ask("{\"Id\":34,\"R\":[" + sid + "," + c.uid + ",\"1\",\"1\",\"0\",\"0\",\"1\",null]}", 59);
            }
        }
    }
}
