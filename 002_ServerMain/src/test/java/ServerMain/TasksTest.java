/*
 * Exercises a user's own tasks over the protocol. Each test logs in a new user that the admin
 * session created and checks the database after each step with Client.query. The longest test
 * takes one task from add through the since-date sync, a full update, a status and progress
 * change, a field edit, the description, the check, the admin's status view and delete. The others
 * cover a user taken off a shared task, the all-tasks request with a stop message, and sort order
 * together with a combined update.
 */
package ServerMain;

import static org.junit.Assert.*;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;

/* A user's own tasks: add, request, update, status, edit, check, description, lists, order, repeat and delete */
public class TasksTest {

    @Test
    public void aTaskFromAddToDelete() throws Exception {
        try (Client admin = Client.admin()) {
            String name = Client.unique("tasks");
            Client.addUser(admin, name);
            try (Client c = Client.login(name, "pw")) {
                // Subtracting 1 ms puts before just ahead of the insert, so the LUD sync below
                // must include the task.
                long before = System.currentTimeMillis() - 1;
                int sid = c.addTask(7, "first", 1);
                assertEquals("first", Client.query("select Title from Task where STaskId = " + sid));

                JSONObject since = c.ask("{\"Id\":5,\"LUD\":\"" + before + "\"}", 5);
                assertEquals("first", ((JSONArray) since.get(String.valueOf(sid))).get(0));
                // A LUD one minute in the future must leave the task out, since it was not updated
                // after that time.
                JSONObject later = c.ask("{\"Id\":5,\"LUD\":\"" + (System.currentTimeMillis() + 60000) + "\"}", 5);
                assertFalse(later.containsKey(String.valueOf(sid)));

                // The 20-element array has sid at index 15 and the status R at index 8, and that
                // status must end up in TaskUser.TStatus; the reply echoes the task id in Sid.
                JSONObject updated = c.ask("{\"Id\":7,\"7\":[\"second\",\"d\",null,null,null,3,40,\"O\",\"R\",\"me\",0,false,false,"
                        + c.uid + ",0," + sid + ",\"S\",0,\"\",2]}", 9);
                assertEquals((long) sid, updated.get("Sid"));
                assertEquals("second", Client.query("select Title from Task where STaskId = " + sid));
                assertEquals("R", Client.query("select TStatus from TaskUser where STaskId = " + sid));

                // Message 10 sets status and progress together: the status lands in TaskUser and
                // the progress in Task.
                c.ask("{\"Id\":10,\"T\":" + sid + ",\"U\":" + c.uid + ",\"S\":\"P\",\"P\":60}", 9);
                assertEquals("P", Client.query("select TStatus from TaskUser where STaskId = " + sid));
                assertEquals("60", Client.query("select Progress from Task where STaskId = " + sid));

                // T holds the fields to change under short keys, here T for the title and D for
                // the description that message 63 reads back below.
                c.ask("{\"Id\":25,\"SId\":" + sid + ",\"T\":{\"T\":\"third\",\"D\":\"edited\"}}", 9);
                assertEquals("third", Client.query("select Title from Task where STaskId = " + sid));
                // An edit that sets C to null must still be answered with 9.
                assertNotNull("an edit that clears the completed date", c.ask("{\"Id\":25,\"SId\":" + sid + ",\"T\":{\"C\":null}}", 9));

                // S joins the task id and a second value with ^, and reply 64 returns the
                // description at D index 0.
                JSONObject des = c.ask("{\"Id\":63,\"S\":\"" + sid + "^x\"}", 64);
                assertEquals("edited", ((JSONArray) des.get("D")).get(0));

                // Of the two ids sent, only 999999 comes back, while after the delete the same
                // check returns sid, so the check lists ids the user no longer holds.
                JSONObject check = c.ask("{\"Id\":15,\"S\":[" + sid + ",999999]}", 15);
                assertEquals(1, ((JSONArray) check.get("S")).size());
                assertEquals(999999L, ((JSONArray) check.get("S")).get(0));

                // The admin's status reply is keyed by username, with the status first.
                JSONObject status = admin.ask("{\"Id\":87,\"S\":" + sid + "}", 88);
                assertEquals("P", ((JSONArray) status.get(name)).get(0));

                // Delete only marks the TaskUser row as deleted and does not remove it.
                c.ask("{\"Id\":8,\"D\":[" + sid + "]}", 8);
                assertEquals("1", Client.query("select deleted from TaskUser where STaskId = " + sid));
                check = c.ask("{\"Id\":15,\"S\":[" + sid + "]}", 15);
                assertEquals(sid, ((Long) ((JSONArray) check.get("S")).get(0)).intValue());
            }
        }
    }

    @Test
    public void aUserTakenOffATaskCannotUpdateIt() throws Exception {
        try (Client admin = Client.admin()) {
            String gone = Client.unique("off"), stays = Client.unique("on");
            int goneId = Client.addUser(admin, gone), staysId = Client.addUser(admin, stays);
            int sid = Client.sendTask(admin, "shared", "A", 0, "", "{\"" + goneId + "\":\"\",\"" + staysId + "\":\"\"}");
            // The admin takes only the gone user off the shared task, and the other user stays on
            // it.
            admin.send("{\"Id\":21,\"S\":[" + sid + "],\"F\":1,\"U\":" + goneId + "}");
            admin.sync();
            try (Client c = Client.login(gone, "pw")) {
                // The removed user's full update, which even names the staying user at index 13,
                // is answered with 59 and leaves the title unchanged.
                JSONObject r = c.ask("{\"Id\":7,\"7\":[\"overwritten\",\"d\",null,null,null,3,40,\"O\",\"R\",\"me\",0,false,false,"
                        + staysId + ",0," + sid + ",\"S\",0,\"\",2]}", 59);
                assertNotNull(r);
                assertEquals("shared", Client.query("select Title from Task where STaskId = " + sid));
            }
        }
    }

    @Test
    public void allTasksOfUsersAndStopSending() throws Exception {
        try (Client admin = Client.admin()) {
            String name = Client.unique("all");
            int uid = Client.addUser(admin, name);
            try (Client c = Client.login(name, "pw")) {
                int sid = c.addTask(1, "listed", 1);
                // Message 86 and a first message 67 are sent before the awaited 67, yet only one
                // reply 70 must arrive: the one that is read carries the task with N = C, and
                // waiting one more second for another reply gets null.
                admin.send("{\"Id\":86}");
                admin.send("{\"Id\":67,\"U\":[" + uid + "]}");
                JSONObject all = admin.ask("{\"Id\":67,\"U\":[" + uid + "]}", 70);
                assertEquals("listed", ((JSONArray) all.get(String.valueOf(sid))).get(0));
                assertEquals("C", all.get("N"));
                assertNull("the first request was stopped", admin.reply(70, 1000));
            }
        }
    }

    @Test
    public void sortOrdersAndRepeat() throws Exception {
        try (Client admin = Client.admin()) {
            String name = Client.unique("order");
            Client.addUser(admin, name);
            try (Client c = Client.login(name, "pw")) {
                int a = c.addTask(11, "a", 1), b = c.addTask(12, "b", 2), d = c.addTask(13, "c", 3);
                // Messages 71 and 72 are sent without waiting; the ask on message 75 returns
                // before the SortOrder checks, which read their effect.
                c.send("{\"Id\":71,\"S\":3,\"D\":1,\"T\":13,\"I\":" + c.uid + "}");
                c.send("{\"Id\":72,\"U\":" + c.uid + ",\"Sid\":[" + a + "]}");
                long start = 1700000000000L, due = 1700086400000L;
                // Message 75 gives b a start A, a status S and a due D in one request, and each is
                // checked below.
                c.ask("{\"Id\":75,\"T\":" + b + ",\"U\":" + c.uid + ",\"A\":" + start + ",\"S\":\"R\",\"P\":10,\"Y\":\"S\",\"D\":" + due + "}", 9);
                // After the reordering, a is at 0, b at 3 and the third task at 1.
                assertEquals("0", Client.query("select SortOrder from TaskUser where STaskId = " + a));
                assertEquals("3", Client.query("select SortOrder from TaskUser where STaskId = " + b));
                assertEquals("1", Client.query("select SortOrder from TaskUser where STaskId = " + d));
                assertEquals(String.valueOf(start), Client.query("select StartDateTime from Task where STaskId = " + b));
                assertEquals(String.valueOf(due), Client.query("select DueDateTime from Task where STaskId = " + b));
                assertEquals("R", Client.query("select TStatus from TaskUser where STaskId = " + b));
            }
        }
    }
}
