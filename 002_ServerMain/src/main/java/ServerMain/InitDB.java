/*
 * Sets up the server's storage at startup. The constructor picks a data folder, opens the SQLite
 * database there, creates any missing tables and columns, and then runs initBean. initBean loads
 * the serialized ServerBean settings into GlobalFields.beanObj and, once at least 15 days have
 * passed since its stored date, purges task assignments marked deleted. Every method relies on
 * conn and path, which the constructor sets, so it must finish before writeBean, DebugFile or
 * CreateUserTable are used. Most failures are written to the log and otherwise ignored.
 */
package ServerMain;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Writer;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class InitDB
{
    /**
     * Open SQLite connection, set by the constructor and kept until closeDB; all queries in this
     * class go through it.
     */
    Connection conn;
    /**
     * The res folder under the chosen data directory; it holds the database, ServerBean.txt and
     * ServerDebug.txt.
     */
    String path;

    /**
     * Needs conn and path already set, which is why the constructor calls it last.
     */
    private void initBean()
    {
        File f = new File(path + File.separator + "ServerBean.txt");
        // A missing file means a first start, so a fresh bean is created and written out at once
        // for later starts to find.
        if (f.exists())
        {
            try
            {
                FileInputStream fis = new FileInputStream(f);
                ObjectInputStream inStream = new ObjectInputStream(fis);
                GlobalFields.beanObj = (ServerBean) inStream.readObject();
                inStream.close();
            }
            catch(Exception fe)
            {
                fe.printStackTrace();
                // An unreadable or incompatible file is replaced by a fresh bean rather than
                // stopping startup.
                GlobalFields.beanObj = new ServerBean();
                writeBean();
                new writeLog(fe,"InitDB.java","initBean");
            }
        }
        else
        {
            GlobalFields.beanObj = new ServerBean();
            writeBean();
        }
        // A bean with no date gets the current time, so the 15-day interval starts counting from
        // this start.
        if (GlobalFields.beanObj.date == null)
        {
            GregorianCalendar gc = new GregorianCalendar();
            GlobalFields.beanObj.setDate(gc);
            writeBean();
        }
        // Today's midnight is the reference point; after a purge the stored date is reset to it,
        // so later intervals are measured from that midnight.
        Calendar currentdate = new GregorianCalendar();
        currentdate.set(Calendar.HOUR_OF_DAY,0);
        currentdate.set(Calendar.MINUTE,0);
        currentdate.set(Calendar.SECOND, 0);
        Calendar date = GlobalFields.beanObj.getDate();
        long ONE_HOUR = 60 * 60 * 1000L;
        // Adding one hour before the integer division tolerates a span that is an hour short, as
        // across a daylight-saving change. With the stored date 15 midnights back the gap is 360
        // hours, or 359 after a clock change, and (359 + 1) / 24 still gives 15. A gap of 14 days
        // 22 hours gives (358 + 1) / 24 = 14, so no purge.
        long days = ((currentdate.getTime().getTime() - date.getTime().getTime() + ONE_HOUR) / (ONE_HOUR * 24));
        // Purge deleted task assignments once every 15 days
        if (days >= 15L)
        {
            // The new date is only held in memory here; writeBean saves it after the purge loop,
            // and only if the loop finishes without an exception.
            GlobalFields.beanObj.setDate(currentdate);
            ResultSet drs = null;
            try
            {
                // Each row is one user's assignment to a task that was marked deleted, so a task
                // appears once per deleted user.
                drs = conn.createStatement().executeQuery("select STaskId, UserId from TaskUser where deleted = 1");
                while(drs.next())
                {
                    int tid = drs.getInt("STaskId");
                    int uid = drs.getInt("UserId");
                    // Counts the users still actively assigned to the task, which decides whether
                    // the whole task or only this user's share is removed.
                    ResultSet ds = conn.createStatement().executeQuery("select count(*) from TaskUser where STaskId = " + tid + " and deleted = 0");
                    ds.next();
                    int count = ds.getInt(1);
                    ds.close();
                    // No live assignment remains, so the task row is removed (only when its type
                    // is 'O'), along with every assignment row and all reports and reminders for
                    // it. Each delete has its own try so that one failing statement does not stop
                    // the others.
                    if (count == 0)
                    {
                        try
                        {
                            conn.createStatement().executeUpdate("delete from Task where STaskId = " + tid + " and TaskType = 'O';");
                            conn.createStatement().executeUpdate("delete from TaskUser where STaskId = " + tid + ";");
                        }
                        catch(Exception e)
                        {
                            new writeLog(e,"InitDB.java","initBean");
                        }
                        try
                        {
                            conn.createStatement().executeUpdate("delete from UserReport where STaskId = " + tid);
                        }
                        catch(Exception e)
                        {
                            new writeLog(e,"InitDB.java","initBean");
                        }
                        try
                        {
                            conn.createStatement().executeUpdate("delete from Reminder where STaskId = " + tid);
                        }
                        catch(Exception e)
                        {
                            new writeLog(e,"InitDB.java","initBean");
                        }
                        try
                        {
                            conn.createStatement().executeUpdate("delete from TaskUser where STaskId = " + tid);
                        }
                        catch(Exception e)
                        {
                            new writeLog(e,"InitDB.java","initBean");
                        }
                    }
                    else
                    {
                        // Other users still hold the task. All deleted assignment rows for the
                        // task are dropped, but only this user's reports and reminders.
                        try
                        {
                            conn.createStatement().executeUpdate("delete from TaskUser where STaskId = " + tid + " and deleted = 1");
                        }
                        catch(Exception e)
                        {
                            new writeLog(e,"InitDB.java","initBean");
                        }
                        try
                        {
                            conn.createStatement().executeUpdate("delete from UserReport where STaskId = " + tid + " and UserId = " + uid);
                        }
                        catch(Exception e)
                        {
                            new writeLog(e,"InitDB.java","initBean");
                        }
                        try
                        {
                            conn.createStatement().executeUpdate("delete from Reminder where STaskId = " + tid + " and UserId = " + uid);
                        }
                        catch(Exception e)
                        {
                            new writeLog(e,"InitDB.java","initBean");
                        }
                    }
                }
                writeBean();
            }
            catch(Exception e)
            {
                // A failure here skips writeBean, so the old date stays on disk and the purge is
                // tried again at the next start.
                System.out.println(e);
            }
            finally
            {
                try
                {
                    // drs is null if the query itself failed; the exception that follows is
                    // ignored.
                    drs.close();
                }
                catch(Exception e){}
            }
        }
    }

    /**
     * Opens the database and brings the schema up to date. Each CREATE or ALTER sits in its own
     * try because, on a database from an earlier start, the table or column already exists and the
     * statement fails; that failure is expected and ignored.
     */
    protected InitDB()
    {
        try {
            // Loads the SQLite JDBC driver; if it cannot be found, conn stays null.
            Class.forName("org.sqlite.JDBC");
            String osname = System.getProperty("os.name");
            String srcPath = "";
            // On Windows the data lives next to the code location: the path up to the last slash
            // gets res and log subfolders. For example, /C:/app/server.jar gives /C:/app/res and
            // /C:/app/log.
            if (osname.trim().startsWith("Windows")) {
                URL url = getClass().getProtectionDomain().getCodeSource().getLocation();
                URI uri = url.toURI();
                String projectPath = uri.getPath();
                int index = projectPath.lastIndexOf("/");
                srcPath = projectPath.substring(0, index);
                path = srcPath + "/res";
                GlobalFields.logPath = srcPath + "/log";
                File file = new File(path);
                // mkdir creates only the last level, which is enough here because the parent is
                // the folder the code was loaded from.
                file.mkdir();
                File logfile = new File(GlobalFields.logPath);
                logfile.mkdir();
            }
            else
            {
                // Elsewhere the data lives under ToToDo in the user's home folder; mkdirs also
                // creates ToToDo itself when needed.
                srcPath = System.getProperty("user.home") + File.separator + "ToToDo";
                path = srcPath + "/res";
                GlobalFields.logPath = srcPath + "/log";
                File file = new File(path);
                file.mkdirs();
                File logfile = new File(GlobalFields.logPath);
                logfile.mkdirs();
            }
            String dbPath = path + File.separator + "ServerTask.db";
            // The SQLite driver creates the database file if it does not exist yet.
            conn = DriverManager.getConnection("jdbc:sqlite:" + dbPath);
            // On later starts this fails because Task already exists, and the empty SQLException
            // handler accepts that.
            conn.createStatement().executeUpdate("create table Task(Title VARCHAR2(20), Description VARCHAR2(10),  StartDateTime DATE, DueDateTime DATE, CompletedDateTime DATE, Priority INTEGER, Progress INTEGER, TaskType CHAR(1), PostedBy VARCHAR2(10), GroupId INTEGER, ProjectGroup VARCHAR2(10), ENotes BOOLEAN, EditableTime BOOLEAN,  AuthorId INTEGER, TaskId INTEGER, STaskId INTEGER primary key autoincrement, Synchronize CHAR(1), LastUpdated DATE,  Repeat VARCHAR2(20))");
        }
        catch (SQLException e)
        {
        }
        catch(java.lang.ClassNotFoundException ce)
        {
            ce.printStackTrace();
            new writeLog(ce,"InitDB.java","InitDB");
        }
        catch (URISyntaxException ue)
        {
            new writeLog(ue,"InitDB.java","InitDB");
        }

        try
        {
            // Adds columns to the Task layout; the ALTER fails once the column exists, so the
            // error is ignored.
            conn.createStatement().executeUpdate("Alter table Task add Local BOOLEAN default 0");
        }
        catch(Exception e) {}
        try
        {
            conn.createStatement().executeUpdate("Alter table Task add Status CHAR");
        }
        catch(Exception e) {}
        try
        {
            conn.createStatement().executeUpdate("create table User (uid integer primary key autoincrement, Displayname varchar2(20), Username varchar2(40), Email varchar2(40), Password varchar2(20), Address varchar2(100), Mobile varchar2(10),  Notes varchar2(100))");
        }
        catch(SQLException se)
        {
        }
        try
        {
            conn.createStatement().executeUpdate("create table TaskUser( STaskId INTEGER , UserId INTEGER , Template VARCHAR2(20), SortOrder INTEGER, TStatus CHAR(1), deleted boolean)");
        }
        catch (Exception e)
        {
        }
        try
        {
            conn.createStatement().executeUpdate("create table Groups(Gid INTEGER primary key autoincrement, gname VARCHAR2(20))");
        }
        catch(SQLException se){}
        try
        {
            conn.createStatement().executeUpdate("create table GroupUser(Gid INTEGER, Uid INTEGER ,  Role varchar2(5))");
        }
        catch(SQLException se){}
        try
        {
            conn.createStatement().executeUpdate("create table GroupLeader(Gid INTEGER, lid INTEGER)");
        }
        catch(SQLException se){}
        try
        {
            conn.createStatement().executeUpdate("create table Projects(pid INTEGER primary key autoincrement, pname VARCHAR2(20))");
        }
        catch(SQLException se){}
        try
        {
            // The two default report templates share this try with the CREATE. They are inserted
            // only on the run that creates the table and are not duplicated on later starts.
            conn.createStatement().executeUpdate("create table ReportTemplate( Title VARCHAR2(20), Ontime BOOLEAN, DTime VARCHAR2(10),RId INTEGER primary key autoincrement)");
            PreparedStatement prep = conn.prepareStatement("Insert into ReportTemplate (Title, Ontime, DTime)values (?, ?, ?);");
            prep.setString(1,"Every 1 hour");
            prep.setBoolean(2,false);
            prep.setString(3,"1 Hours");
            prep.execute();
            prep.setString(1,"On 05:30 PM");
            prep.setBoolean(2,true);
            prep.setString(3,"5.30 PM");
            prep.execute();
            prep.close();
        }
        catch(SQLException se){}
        try
        {
            conn.createStatement().executeUpdate("create table UserReport( LastUpdate DATE, UserId INTEGER, STaskId INTEGER, Progress INTEGER, Notes VARCHAR2(10),ProduceDate DATE )");
        }
        catch(SQLException se){}
        try
        {
            conn.createStatement().executeUpdate("CREATE TABLE Reminder( STaskId INTEGER,UserId INTEGER, BeforeStartTime CHAR, AfterStartTime CHAR, BeforeDueTime CHAR, AfterDueTime CHAR,ProgressStatus CHAR ,OnTime DATE, ProduceDate DATE)");
        }
        catch(SQLException se){}

        // Runs last because the purge reads from and deletes in Task, TaskUser, UserReport and
        // Reminder, which must exist by now.
        initBean();
    }

    /**
     * Closes the shared connection; any error, including a null conn, is ignored.
     */
    protected void closeDB()
    {
        try
        {
            conn.close();
        }
        catch(Exception e)
        {}
    }

    /**
     * Appends one line to ServerDebug.txt in the res folder, opening and closing the file on each
     * call so every line is written out at once.
     */
    public void DebugFile(String s)
    {
        try
        {
            Writer output = null;
            File file = new File(path + File.separator + "ServerDebug.txt");
            output = new BufferedWriter(new FileWriter(file, true));
            output.write(s + "\n");
            output.close();
        }
        catch (Exception e)
        {
            new writeLog(e,"InitDB.java","DebugFile");
        }
    }

    /**
     * Serializes GlobalFields.beanObj into ServerBean.txt, replacing the previous contents.
     * initBean reads this file back with ObjectInputStream, so ServerBean has to remain
     * serializable.
     */
    public void writeBean()
    {
        try
        {
            File f = new File(path + File.separator + "ServerBean.txt");
            FileOutputStream fos = new FileOutputStream(f);
            ObjectOutputStream outStream = new ObjectOutputStream(fos);
            outStream.writeObject(GlobalFields.beanObj);
            fos.close();
        }
        catch (Exception e)
        {
            new writeLog(e,"InitDB.java","writeBean");
        }
    }

    /**
     * Seeds an admin account when the User table has no rows, then adds it to group 0 with role A.
     */
    protected void CreateUserTable()
    {
        // Stays 0 if the count query fails, in which case the admin insert is still attempted.
        int count = 0;
        ResultSet rs = null;
        try
        {
            rs = conn.createStatement().executeQuery("select count(*) from User");
            rs.next();
            count = rs.getInt(1);
        }
        catch(SQLException se)
        {
            new writeLog(se,"InitDB.java","CreateUserTable");
        }
        finally
        {
            try
            {
                rs.close();
            }
            catch(Exception e){}
        }
        try
        {
            if (count == 0)
            {
                PreparedStatement prep = conn.prepareStatement("Insert into User (Displayname, Username,  Email, Password, Address, Mobile,  Notes, uid)values ( ?, ?, ?, ?, ?, ?, ?, ?);");
                prep.setString(1, "Admin");
                prep.setString(2, "admin");
                prep.setString(3, "");
                prep.setString(4, "password");
                prep.setString(5, "");
                prep.setString(6, "");
                prep.setString(7, "");
                prep.execute();
                prep.close();
                // Fallback id if the max query fails; otherwise it becomes the highest uid, which
                // is the row just inserted because uid is autoincrement and the table was empty.
                int userid = 1;
                ResultSet rset = null;
                try
                {
                    rset = conn.createStatement().executeQuery("select max(uid) from User;");
                    rset.next();
                    userid = rset.getInt(1);
                }
                catch(SQLException se)
                {
                    new writeLog(se,"InitDB.java","CreateUserTable");
                }
                finally
                {
                    try
                    {
                        rset.close();
                    }
                    catch(Exception e){}
                }
                PreparedStatement ps = conn.prepareStatement("Insert into GroupUser (Gid, Uid, Role) values (?, ?, ?);");
                ps.setInt(1, 0);
                ps.setInt(2, userid);
                ps.setString(3, "A");
                ps.execute();
                ps.close();
            }
        }
        catch(SQLException se)
        {
            new writeLog(se,"InitDB.java","CreateUserTable");
        }
    }
}
