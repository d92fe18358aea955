/*
 * Covers user management through the admin session: adding a user, both user lists, refusing a
 * name already taken, an edit of email and password, deleting a user, team membership after an
 * edit, and the tracking flag that forwards status changes. The helpers listed and canLogIn reduce
 * replies to true or false, so each step is checked from outside the server as well as with
 * Client.query.
 */
package ServerMain;

import static org.junit.Assert.*;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;

/* Users: list, add, edit, delete and the connected tracking users */
public class UsersTest {

    static boolean listed(JSONObject list, String username) {
        // Scans the L array of a list reply, where each row holds the username at index 2.
        for (Object row : (JSONArray) list.get("L")) {
            if (username.equals(((JSONArray) row).get(2))) {
                return true;
            }
        }
        return false;
    }

    static boolean canLogIn(String user, String password) throws Exception {
        // Logs in over a new connection and returns true only if reply 2 arrives within half a
        // second.
        try (Client c = new Client()) {
            c.send("{\"Id\":1,\"U\":\"" + user + "\",\"P\":\"" + password + "\",\"IP\":\"x\"}");
            // Reply 4 is read first, and its result is dropped, under its own half-second limit.
            c.reply(4, 500);
            return c.reply(2, 500) != null;
        }
    }

    @Test
    public void addListEditAndDeleteAUser() throws Exception {
        try (Client admin = Client.admin()) {
            String name = Client.unique("user");
            int uid = Client.addUser(admin, name);
            assertTrue(canLogIn(name, "pw"));
            // Messages 12 and 79 both answer with reply 12, and each must list the new user.
            assertTrue(listed(admin.ask("{\"Id\":12}", 12), name));
            assertTrue(listed(admin.ask("{\"Id\":79}", 12), name));

            // Adding a user whose second field is the existing name in capitals is refused with U
            // = -1 and S = U.
            JSONObject taken = admin.ask("{\"Id\":13,\"k\":[\"other" + name + "\",\"" + name.toUpperCase()
                    + "\",\"\",\"pw\",\"\",\"\",\"\",\"U\",{},\"t2\"]}", 23);
            assertEquals(-1L, taken.get("U"));
            assertEquals("U", taken.get("S"));

            // The edit sends -1 in the first two places and changes email and password; E = 1
            // confirms it, and no notice 74 arrives within 300 ms.
            JSONObject edited = admin.ask("{\"Id\":19,\"R\":\"A\",\"D\":1,\"" + uid
                    + "\":[\"-1\",\"-1\",\"e@x\",\"newpw\",\"addr\",\"mob\",\"U\",\"notes\",{}]}", 23);
            assertEquals("1", edited.get("E"));
            assertNull("no rename notice for a display name that was not saved", admin.reply(74, 300));
            assertEquals("e@x", Client.query("select Email from User where uid = " + uid));
            // After the edit only the new password logs in.
            assertTrue(canLogIn(name, "newpw"));
            assertFalse(canLogIn(name, "pw"));

            // After the delete the user can no longer log in and no longer appears in the list.
            admin.send("{\"Id\":14,\"D\":\"" + uid + "\"}");
            admin.sync();
            assertFalse(canLogIn(name, "newpw"));
            assertFalse(listed(admin.ask("{\"Id\":12}", 12), name));
        }
    }

    @Test
    public void aUserWhoLeavesAllTeamsIsKeptOnceWithoutTeam() throws Exception {
        try (Client admin = Client.admin()) {
            long g1 = (Long) admin.ask("{\"Id\":26,\"G\":\"" + Client.unique("team") + "\"}", 27).get("G");
            long g2 = (Long) admin.ask("{\"Id\":26,\"G\":\"" + Client.unique("team") + "\"}", 27).get("G");
            String name = Client.unique("teams");
            // The user is created in two teams through the map of team ids in the add message.
            long uid = (Long) admin.ask("{\"Id\":13,\"k\":[\"" + name + "\",\"" + name + "\",\"\",\"pw\",\"\",\"\",\"\",\"U\",{\""
                    + g1 + "\":[\"a\",false],\"" + g2 + "\":[\"b\",false]},\"t\"]}", 23).get("U");
            // Editing with an empty team map must leave exactly one GroupUser row, with Gid 0.
            admin.ask("{\"Id\":19,\"R\":\"A\",\"D\":1,\"" + uid + "\":[\"-1\",\"-1\",\"\",\"pw\",\"\",\"\",\"U\",\"\",{}]}", 23);
            assertEquals("1", Client.query("select count(*) from GroupUser where Uid = " + uid));
            assertEquals("0", Client.query("select Gid from GroupUser where Uid = " + uid));
        }
    }

    @Test
    public void trackingUsersHearOfStatusChanges() throws Exception {
        try (Client admin = Client.admin()) {
            String name = Client.unique("mt");
            Client.addUser(admin, name);
            try (Client c = Client.login(name, "pw")) {
                int sid = c.addTask(1, "watched", 1);
                // C true turns tracking on for the admin, so the user's status change reaches it
                // as reply 81, with the task id in SID and the new status under T.A.
                admin.send("{\"Id\":6,\"C\":true,\"U\":" + admin.uid + "}");
                admin.sync();
                c.ask("{\"Id\":10,\"T\":" + sid + ",\"U\":" + c.uid + ",\"S\":\"R\"}", 9);
                JSONObject change = admin.reply(81);
                assertEquals((long) sid, change.get("SID"));
                assertEquals("R", ((JSONObject) change.get("T")).get("A"));

                // With tracking off, no reply 81 comes within a second.
                admin.send("{\"Id\":6,\"C\":false,\"U\":" + admin.uid + "}");
                admin.sync();
                c.ask("{\"Id\":10,\"T\":" + sid + ",\"U\":" + c.uid + ",\"S\":\"P\"}", 9);
                assertNull(admin.reply(81, 1000));
            }
        }
    }
}
