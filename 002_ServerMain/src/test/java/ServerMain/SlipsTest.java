/*
 * Each test repeats one case through the protocol, using the admin session and users with names
 * from Client.unique, and checks the replies or the database through Client.query. The cases are
 * an offline user's sync after a project is deleted, a user with two sessions, removing a task
 * from users who completed it, a separate report template for each receiver, and a project listing
 * split over two replies.
 */
package ServerMain;

import static org.junit.Assert.*;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;

/* The slips that gave wrong results on a running server, each seen through the protocol */
public class SlipsTest {

    @Test
    public void deleteProjectBringsTheTaskBackClearedToAnOfflineUser() throws Exception {
        try (Client admin = Client.admin()) {
            String user = Client.unique("dp");
            int uid = Client.addUser(admin, user);
            String pname = Client.unique("proj");
            admin.send("{\"Id\":36,\"P\":\"" + pname + "\"}");
            // Reply 37 carries the new project id in P as a Long.
            int pid = ((Long) admin.reply(37).get("P")).intValue();
            int sid = Client.sendTask(admin, "in project", "A", pid, pname, "{\"" + uid + "\":\"\"}");
            // The two sleeps put since strictly after the task was stored and before the project
            // delete, so a sync from since returns the task only if the delete touched it.
            Thread.sleep(20);
            long since = System.currentTimeMillis();
            Thread.sleep(20);
            admin.send("{\"Id\":40,\"P\":" + pid + "}");
            // Waiting on reply 39 to message 38 places the login after the project delete has been
            // sent.
            admin.send("{\"Id\":38}");
            admin.reply(39);
            try (Client c = Client.login(user, "pw")) {
                c.send("{\"Id\":5,\"LUD\":\"" + since + "\"}");
                JSONArray task = (JSONArray) c.reply(5).get(String.valueOf(sid));
                assertNotNull("the task comes back after the project is deleted", task);
                // Indexes 10 and 11 of the returned row must be 0 and empty, the same values
                // sendTask uses for a task with no project.
                assertEquals(0L, task.get(10));
                assertEquals("", task.get(11));
            }
        }
    }

    @Test
    public void aUserIsConnectedUntilTheLastSessionCloses() throws Exception {
        try (Client admin = Client.admin()) {
            String user = Client.unique("gone");
            int uid = Client.addUser(admin, user);
            try (Client stays = Client.login(user, "pw")) {
                // A second session for the same user is opened and closed; the first session must
                // still get answers afterwards.
                Client.login(user, "pw").close();
                assertNotNull("the session that stays still gets what is sent to the user",
                        stays.ask("{\"Id\":8,\"D\":[]}", 8));
            }
            // Both sessions are closed by now, so the user is away: the removal is kept as deleted
            // = 1, and on the next login message 5 gets reply 80 that lists the id followed by a
            // comma.
            int sid = Client.sendTask(admin, "for the one who left", "A", 0, "", "{\"" + uid + "\":\"\"}");
            admin.send("{\"Id\":21,\"S\":[" + sid + "],\"F\":1,\"U\":" + uid + "}");
            admin.sync();
            assertEquals("the deletion is kept for the user who is away", "1",
                    Client.query("select deleted from TaskUser where STaskId = " + sid + " and UserId = " + uid));
            try (Client c = Client.login(user, "pw")) {
                c.send("{\"Id\":5}");
                assertEquals(sid + ",", c.reply(80).get("S"));
            }
        }
    }

    @Test
    public void deletingCompletedUsersKeepsTheTaskForThoseAway() throws Exception {
        try (Client admin = Client.admin()) {
            int uid = Client.addUser(admin, Client.unique("done"));
            int sid = Client.sendTask(admin, "completed", "C", 0, "", "{\"" + uid + "\":\"\"}");
            // F 4 without U takes the task from users in status C; the TaskUser row is only marked
            // deleted and the Task row is kept.
            admin.send("{\"Id\":21,\"S\":[" + sid + "],\"F\":4}");
            admin.sync();
            assertEquals("1", Client.query("select deleted from TaskUser where STaskId = " + sid + " and UserId = " + uid));
            assertEquals("1", Client.query("select count(*) from Task where STaskId = " + sid));
        }
    }

    @Test
    public void deletingCompletedUsersRemovesTheReportsOfEach() throws Exception {
        try (Client admin = Client.admin()) {
            String u1 = Client.unique("c"), u2 = Client.unique("c");
            int id1 = Client.addUser(admin, u1), id2 = Client.addUser(admin, u2);
            int sid = Client.sendTask(admin, "both completed", "C", 0, "", "{\"" + id1 + "\":\"\",\"" + id2 + "\":\"\"}");
            // Both users report 100 before the removal, which gives two UserReport rows that must
            // go.
            for (String u : new String[] {u1, u2}) {
                try (Client c = Client.login(u, "pw")) {
                    c.ask("{\"Id\":45,\"R\":[" + sid + ",100,\"done\",\"1700000000000\"]}", 65);
                }
            }
            admin.send("{\"Id\":21,\"S\":[" + sid + "],\"F\":4}");
            admin.sync();
            assertEquals("0", Client.query("select count(*) from UserReport where STaskId = " + sid));
        }
    }

    @Test
    public void eachReceiverGetsItsOwnTemplate() throws Exception {
        try (Client admin = Client.admin()) {
            String u1 = Client.unique("r"), u2 = Client.unique("r");
            int id1 = Client.addUser(admin, u1), id2 = Client.addUser(admin, u2);
            try (Client c1 = Client.login(u1, "pw"); Client c2 = Client.login(u2, "pw")) {
                // Each receiver is given its own template text, so each user's row in reply 35
                // must carry its own rendering.
                Client.sendTask(admin, "two receivers", "A", 0, "",
                        "{\"" + id1 + "\":\"Every 1 hour\",\"" + id2 + "\":\"On 05:30 PM\"}");
                JSONArray t1 = (JSONArray) c1.reply(35).get("T");
                JSONArray t2 = (JSONArray) c2.reply(35).get("T");
                // The templates are rewritten for display: Every 1 hour becomes For Every 1 Hours,
                // and On 05:30 PM becomes On Time 5.30 PM, always at index 19 of a 20-element row.
                assertEquals("For Every 1 Hours", t1.get(19));
                assertEquals("On Time 5.30 PM", t2.get(19));
                assertEquals(20, t1.size());
                assertEquals(20, t2.size());
            }
        }
    }

    @Test
    public void projectTasksPastTenKeepTheirId() throws Exception {
        try (Client admin = Client.admin()) {
            String pname = Client.unique("big");
            admin.send("{\"Id\":36,\"P\":\"" + pname + "\"}");
            int pid = ((Long) admin.reply(37).get("P")).intValue();
            // Twelve tasks are more than the ten in the test's name, so the project listing is
            // expected over two reply-50 messages.
            for (int i = 0; i < 12; i++) {
                Client.sendTask(admin, "p" + i, "A", pid, pname, "{\"1\":\"\"}");
            }
            admin.send("{\"Id\":49,\"U\":" + pid + ",\"R\":1}");
            JSONObject first = admin.reply(50);
            JSONObject second = admin.reply(50);
            assertNotNull(second);
            // The second reply keeps the project id in U and is marked with N = E.
            assertEquals((long) pid, second.get("U"));
            assertEquals("E", second.get("N"));
            // Each reply carries three keys besides the tasks, so subtracting 3 from each size and
            // adding the results must give 12.
            assertEquals(12, first.size() - 3 + second.size() - 3);
        }
    }
}
