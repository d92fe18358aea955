/*
 * Covers a report template from start to end. The admin adds one and lists it with message 43,
 * assigns it to a user's task, renames and changes it with message 53, then deletes it. The rename
 * must reach the user holding the task as reply 73 and must rewrite the template name stored in
 * TaskUser.
 */
package ServerMain;

import static org.junit.Assert.*;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;

/* Report templates: add, edit, delete and list */
public class TemplatesTest {

    @Test
    public void addEditListAndDeleteATemplate() throws Exception {
        try (Client admin = Client.admin()) {
            String name = Client.unique("tmpl");
            admin.send("{\"Id\":41,\"T\":\"" + name + "\",\"P\":1,\"M\":\"6 PM\"}");
            // The list reply is keyed by template name, with the P value at index 0 and the M text
            // at index 1.
            JSONArray row = (JSONArray) admin.ask("{\"Id\":43}", 44).get(name);
            assertEquals(1L, row.get(0));
            assertEquals("6 PM", row.get(1));

            String user = Client.unique("rep");
            int uid = Client.addUser(admin, user);
            try (Client c = Client.login(user, "pw")) {
                int sid = Client.sendTask(admin, "reported", "A", 0, "", "{\"" + uid + "\":\"" + name + "\"}");
                String renamed = Client.unique("every");
                // With P 0 and M 2 Hours, the user's notice shows the text For Every 2 Hours for
                // the task.
                admin.send("{\"Id\":53,\"K\":\"" + name + "\",\"T\":\"" + renamed + "\",\"P\":0,\"M\":\"2 Hours\"}");
                JSONObject changed = c.reply(73);
                assertEquals((long) sid, changed.get("S"));
                assertEquals("For Every 2 Hours", changed.get("T"));
                JSONObject list = admin.ask("{\"Id\":43}", 44);
                // The old name must vanish from the list rather than sit beside the new one.
                assertFalse(list.containsKey(name));
                assertEquals(0L, ((JSONArray) list.get(renamed)).get(0));
                assertEquals(renamed, Client.query("select Template from TaskUser where STaskId = " + sid));

                // The delete is not awaited; the next list request must already show the name
                // gone.
                admin.send("{\"Id\":42,\"T\":\"" + renamed + "\"}");
                assertFalse(admin.ask("{\"Id\":43}", 44).containsKey(renamed));
            }
        }
    }
}
