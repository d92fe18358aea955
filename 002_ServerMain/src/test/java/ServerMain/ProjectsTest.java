/*
 * Adds a project, sends a task in it to a new logged-in user, renames the project, lists its tasks
 * and deletes it. The receiver's pushes and the Projects and Task rows are checked at each step.
 */
package ServerMain;

import static org.junit.Assert.*;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.Test;

/* Projects: add, list, edit, the tasks of a project and delete */
public class ProjectsTest {

    @Test
    public void addListEditShowTasksAndDeleteAProject() throws Exception {
        try (Client admin = Client.admin()) {
            String name = Client.unique("project");
            JSONObject added = admin.ask("{\"Id\":36,\"P\":\"" + name + "\"}", 37);
            long pid = (Long) added.get("P");
            assertEquals(name, added.get("N"));
            // Adding a name that already exists, in any letter case, returns the existing pid
            // instead of a new one.
            assertEquals(pid, admin.ask("{\"Id\":36,\"P\":\"" + name + "\"}", 37).get("P"));
            assertEquals(pid, admin.ask("{\"Id\":36,\"P\":\"" + name.toUpperCase() + "\"}", 37).get("P"));
            assertEquals(name, ((JSONObject) admin.ask("{\"Id\":38}", 39).get("L")).get(String.valueOf(pid)));

            String user = Client.unique("worker");
            int uid = Client.addUser(admin, user);
            try (Client c = Client.login(user, "pw")) {
                int sid = Client.sendTask(admin, "in " + name, "A", (int) pid, name, "{\"" + uid + "\":\"\"}");
                c.reply(35);

                String renamed = Client.unique("renamed");
                admin.send("{\"Id\":51,\"P\":\"" + renamed + "\",\"PId\":" + pid + "}");
                // The rename is pushed to the receiver as Id 82 with the new name in K, and the
                // task's ProjectGroup column follows it.
                assertEquals(renamed, c.reply(82).get("K"));
                assertEquals(renamed, Client.query("select pname from Projects where pid = " + pid));
                assertEquals(renamed, Client.query("select ProjectGroup from Task where STaskId = " + sid));

                // The answer is keyed by STaskId, each holding the task's fields with the title
                // first.
                JSONObject tasks = admin.ask("{\"Id\":49,\"U\":" + pid + ",\"R\":1}", 50);
                assertEquals("in " + name, ((JSONArray) tasks.get(String.valueOf(sid))).get(0));
                assertEquals("C", tasks.get("N"));

                admin.send("{\"Id\":40,\"P\":" + pid + "}");
                admin.sync();
                // Deleting the project pushes Id 78 for each of its tasks. The task stays, but its
                // GroupId goes to 0.
                JSONObject cleared = c.reply(78);
                assertEquals((long) sid, cleared.get("S"));
                assertNull(Client.query("select pname from Projects where pid = " + pid));
                assertEquals("0", Client.query("select GroupId from Task where STaskId = " + sid));
            }
        }
    }
}
