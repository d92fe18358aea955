/*
 * Checks the start-up purge of assignments that users marked deleted. The single test builds
 * deleted rows, a report and a reminder through the protocol, then reopens the database twice,
 * first with the stored last-purge date 14 days back and then 16 days back. startWithLastPurge
 * writes the shared GlobalFields.beanObj date through GlobalFields.db and puts a new InitDB in
 * GlobalFields.db. The assertions made right after each reopening show that building InitDB runs
 * the purge, so the test depends on that shared static state.
 */
package ServerMain;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

/* At start the server purges the assignments that users deleted, once the last purge is 15 days old */
public class PurgeTest {

    /** opens the database again as a start does, with the last purge so many days ago */
    static void startWithLastPurge(int daysAgo) {
        Calendar last = new GregorianCalendar();
        // Moving the date back by daysAgo days places the last purge on one side or the other of
        // the 15-day limit.
        last.add(Calendar.DAY_OF_MONTH, -daysAgo);
        GlobalFields.beanObj.setDate(last);
        // The bean is written before the database is closed, so the new InitDB reads the moved
        // date and not the old one.
        GlobalFields.db.writeBean();
        GlobalFields.db.closeDB();
        GlobalFields.db = new InitDB();
    }

    @Test
    public void theFirstStartKeepsItsDateAndDeletedAssignmentsGoAfterFifteenDays() throws Exception {
        try (Client admin = Client.admin()) {
            // Reading ServerBean.txt straight from disk shows that the first start stored its date
            // in the file, not only in memory.
            ObjectInputStream kept = new ObjectInputStream(new FileInputStream(new File(GlobalFields.db.path, "ServerBean.txt")));
            Calendar firstStart = ((ServerBean) kept.readObject()).getDate();
            kept.close();
            assertNotNull("the first start's date is kept in ServerBean.txt", firstStart);
            // Only the day of year is compared, because the stored value holds a full calendar
            // time.
            assertEquals(new GregorianCalendar().get(Calendar.DAY_OF_YEAR), firstStart.get(Calendar.DAY_OF_YEAR));

            String n1 = Client.unique("p"), n2 = Client.unique("p");
            int u1 = Client.addUser(admin, n1), u2 = Client.addUser(admin, n2);
            // shared goes to both users and alone goes only to u1, so the purge must drop u1's
            // rows while it keeps the task that u2 still holds.
            int shared = Client.sendTask(admin, "shared", "A", 0, "", "{\"" + u1 + "\":\"\",\"" + u2 + "\":\"\"}");
            int alone = Client.sendTask(admin, "alone", "A", 0, "", "{\"" + u1 + "\":\"\"}");
            try (Client c = Client.login(n1, "pw")) {
                // u1 adds a report and a reminder on shared, then deletes both tasks, which leaves
                // two of u1's TaskUser rows marked deleted.
                c.ask("{\"Id\":45,\"R\":[" + shared + ",10,\"n\",\"1700000000000\"]}", 65);
                c.ask("{\"Id\":34,\"R\":[" + shared + "," + u1 + ",\"1\",\"1\",\"0\",\"0\",\"1\",null]}", 66);
                c.ask("{\"Id\":8,\"D\":[" + shared + "," + alone + "]}", 8);
            }
            // A message 46 on alone, sent after the deletion, leaves a row that the purge must
            // remove along with the task.
            admin.send("{\"Id\":46,\"a\":[\"1700000000000\"," + alone + ",10,\"kept until purged\"]}");
            admin.sync();

            // Fourteen days is under the limit, so both of u1's deleted rows survive.
            startWithLastPurge(14);
            assertEquals("2", Client.query("select count(*) from TaskUser where UserId = " + u1 + " and deleted = 1"));

            // Sixteen days passes the limit: u1's rows, the task alone, its reports and u1's
            // reminders go, while shared stays because u2 still holds it undeleted.
            startWithLastPurge(16);
            assertNull(Client.query("select UserId from TaskUser where UserId = " + u1));
            assertEquals("0", Client.query("select deleted from TaskUser where STaskId = " + shared + " and UserId = " + u2));
            assertEquals("1", Client.query("select count(*) from Task where STaskId = " + shared));
            assertEquals("0", Client.query("select count(*) from Task where STaskId = " + alone));
            assertEquals("0", Client.query("select count(*) from UserReport where STaskId = " + alone + " or UserId = " + u1));
            assertEquals("0", Client.query("select count(*) from Reminder where UserId = " + u1));
            // The purge also moves the stored last-purge date to today.
            Calendar purged = GlobalFields.beanObj.getDate();
            assertEquals(new GregorianCalendar().get(Calendar.DAY_OF_YEAR), purged.get(Calendar.DAY_OF_YEAR));
        }
    }
}
