/*
 * Adds a group, puts a new member in it, renames it and deletes it. Each result is checked through
 * the list answer (Id 29) or the database.
 */
package ServerMain;

import static org.junit.Assert.*;

import org.json.simple.JSONObject;
import org.junit.Test;

/* Groups: add (a duplicate name is refused), list, edit and delete */
public class GroupsTest {

    @Test
    public void addListEditAndDeleteAGroup() throws Exception {
        try (Client admin = Client.admin()) {
            String name = Client.unique("group");
            JSONObject added = admin.ask("{\"Id\":26,\"G\":\"" + name + "\"}", 27);
            long gid = (Long) added.get("G");
            assertTrue(gid > 0);
            // The same name in upper case is answered with G 0, so names clash regardless of
            // letter case.
            assertEquals(0L, admin.ask("{\"Id\":26,\"G\":\"" + name.toUpperCase() + "\"}", 27).get("G"));
            assertEquals(name, ((JSONObject) admin.ask("{\"Id\":28,\"U\":1}", 29).get("L")).get(String.valueOf(gid)));

            String member = Client.unique("member");
            // The member joins with a group map from the group's id to its name and false.
            admin.ask("{\"Id\":13,\"k\":[\"" + member + "\",\"" + member + "\",\"\",\"pw\",\"\",\"\",\"\",\"U\",{\"" + gid
                    + "\":[\"" + name + "\",false]},\"t\"]}", 23);

            String renamed = Client.unique("renamed");
            admin.send("{\"Id\":52,\"G\":\"" + renamed + "\",\"GId\":" + gid + "}");
            assertEquals(renamed, ((JSONObject) admin.ask("{\"Id\":28,\"U\":1}", 29).get("L")).get(String.valueOf(gid)));

            admin.send("{\"Id\":30,\"G\":\"" + renamed + "\"}");
            admin.sync();
            assertNull(Client.query("select gname from Groups where Gid = " + gid));
            // After the group is deleted, the member's GroupUser row holds Gid 0 and Role U, which
            // the || join turns into "0U".
            assertEquals("the only member goes back to no group", "0U", Client.query(
                    "select gu.Gid || gu.Role from GroupUser gu join User u on u.uid = gu.Uid where u.Username = '" + member + "'"));
        }
    }
}
