/*
 * Finds or creates a project by name in the Projects table, matching names case-insensitively, and
 * reports its id to connected clients as JSON messages keyed by Id. The two- and three-argument
 * constructors run setProject, which resolves the id and then calls sendResponseId. The
 * two-argument form answers only the requesting socket, while the three-argument form also
 * broadcasts to the users in GlobalFields.mtuser and keeps the task message for getJSONProject.
 * The six-argument constructor runs editProject instead, moving a stored task to the named project
 * or renaming its current one. Sockets are found per user in GlobalFields.userConnection.
 */
package ServerMain;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.simple.JSONObject;

public class InsertProject
{
    private String pname;
    private SocketConnection socketObj;
    /**
     * When true, sendResponseId sends a LOCAL_EDIT_PROJECT message for the task and broadcasts the
     * project id; when false, it only answers the requester.
     */
    private boolean all = false;
    /**
     * Read only when all is true. If true, the task message is pushed to the user's other
     * connections; if false, it is stored in editProject instead.
     */
    private boolean send = true;
    /**
     * Project id returned by getId. In the edit constructor it first holds the task's current
     * project id, where 0 means none, and setProject overwrites it with the resolved id.
     */
    private int id = 0;
    private int taskid;
    /**
     * Id placed in LOCAL_EDIT_PROJECT messages; only setProject changes it.
     */
    private int projectId = 0;
    private int userid = 0;
    /**
     * LOCAL_EDIT_PROJECT JSON kept for the caller when send is false; otherwise it stays empty.
     */
    String editProject = "";

    protected InsertProject(String pname, SocketConnection socketObj)
    {
        this.pname = pname;
        this.socketObj = socketObj;
        setProject();
    }

    /**
     * Broadcast form: the project id goes to every connection of the users in GlobalFields.mtuser,
     * and the task message is kept for getJSONProject rather than sent on.
     */
    protected InsertProject(String pname, SocketConnection socketObj, int taskid)
    {
        this.pname = pname;
        this.socketObj = socketObj;
        this.taskid = taskid;
        all = true;
        send = false;
        setProject();
    }

    /**
     * pid is the task's current project, staskid is its STaskId row, taskid is the TaskId sent to
     * clients, and userid is the owner whose other connections are notified.
     */
    protected InsertProject(String pname, SocketConnection socketObj, int pid, int staskid, int taskid, int userid)
    {
        this.pname = pname;
        this.socketObj = socketObj;
        this.id = pid;
        this.taskid = taskid;
        this.userid = userid;
        editProject(staskid);
    }

    /**
     * Handles three cases. A new name on a task with no project creates the project and links the
     * task to it. A new name on a task that has a project either renames that project or creates a
     * new one. A name that already exists links the task to that project and notifies the owner.
     * An empty name that matches no project changes nothing.
     */
    private void editProject(int staskid)
    {
        int count = isExist();
        if (count == 0)
        {
            if (!pname.equalsIgnoreCase(""))
            {
                if (id == 0)
                {
                    // Setting all makes setProject send LOCAL_EDIT_PROJECT, and since send is
                    // still true it also reaches the user's other connections. The message goes
                    // out before the GroupId update below.
                    all = true;
                    setProject();
                    try
                    {
                        PreparedStatement prep = GlobalFields.db.conn.prepareStatement ("update Task set GroupId = " + projectId + " where STaskId = " + staskid);
                        prep.executeUpdate ();
                        prep.close ();
                    }
                    catch (Exception e)
                    {
                        new writeLog(e,"DBConnection.java","ClientTaskEdit");
                    }
                }
                else
                {
                    ResultSet rs = null;
                    ResultSet rs1 = null;
                    try
                    {
                        rs = GlobalFields.db.conn.createStatement().executeQuery("select pname from projects where pid = " + id);
                        rs.next();
                        String pp = rs.getString("pname");
                        // A name that differs only in case leaves the project untouched.
                        if (!pp.equalsIgnoreCase(pname))
                        {
                            PreparedStatement countPrep = GlobalFields.db.conn.prepareStatement("select count(*) from Task where ProjectGroup = ?");
                            countPrep.setString(1, pp);
                            rs1 = countPrep.executeQuery();
                            rs1.next();
                            int cc = rs1.getInt(1);
                            // If more than one task carries the old name in ProjectGroup, a
                            // separate project is created rather than renaming a shared one;
                            // otherwise the project is renamed in place. For example, old name
                            // Alpha used by three tasks gives cc = 3 and a new project.
                            if (cc > 1)
                            {
                                setProject();
                            }
                            else
                            {
                                PreparedStatement prep = GlobalFields.db.conn.prepareStatement ("update Projects set pname = ? where pid = " + id);
                                prep.setString(1, pname);
                                prep.executeUpdate ();
                                prep.close ();
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        new writeLog(e,"DBConnection.java","ClientTaskEdit");
                    }
                    finally
                    {
                        try
                        {
                            rs.close();
                        }
                        catch(Exception e){}
                        try
                        {
                            rs1.close();
                        }
                        catch(Exception e){}
                    }
                }
            }
        }
        else
        {
            ResultSet rs = null;
            try
            {
                PreparedStatement pidPrep = GlobalFields.db.conn.prepareStatement("select pid from Projects where UPPER(pname) = UPPER(?)");
                pidPrep.setString(1, pname);
                rs = pidPrep.executeQuery();
                rs.next();
                int projid = rs.getInt("pid");
                rs.close();
                try
                {
                    // Links the task to the existing project found by name.
                    PreparedStatement prep = GlobalFields.db.conn.prepareStatement ("update Task set GroupId = " + projid + " where STaskId = " + staskid);
                    prep.executeUpdate ();
                    prep.close ();
                }
                catch (Exception e)
                {
                    new writeLog(e,"DBConnection.java","ClientTaskEdit");
                }

                JSONObject json = new JSONObject();
                json.put("Id", CMD.LOCAL_EDIT_PROJECT);
                json.put("P", projid);
                ResultSet rset = null;
                try
                {
                    // Reads the TaskId to put in the message; if the lookup fails, taskid keeps
                    // the value passed to the constructor.
                    rset = GlobalFields.db.conn.createStatement().executeQuery("select TaskId from Task where STaskId = " + staskid);
                    rset.next();
                    taskid = rset.getInt("TaskId");
                    rset.close();
                }
                catch(Exception e){}
                finally
                {
                    try
                    {
                        rset.close();
                    }
                    catch(Exception e){}
                }
                json.put("T", taskid);
                socketObj.Pack(json.toJSONString());
                if (GlobalFields.userConnection.containsKey(userid))
                {
                    ArrayList alist1 = GlobalFields.userConnection.get(userid);
                    String current = socketObj.getIP();
                    String jsonstring = json.toJSONString();
                    Iterator iter = alist1.iterator();
                    while (iter.hasNext())
                    {
                        SocketConnection instance = (SocketConnection) iter.next();
                        String address = instance.getIP();
                        // Connections from the requester's IP are skipped, which excludes the
                        // requesting socket that was already answered above.
                        if (!address.equals(current))
                        {
                            instance.Pack(jsonstring);
                        }
                    }
                }
            }
            catch(Exception e)
            {
                new writeLog(e,"DBConnection.java","ClientTaskEdit");
            }
            finally
            {
                try
                {
                    rs.close();
                }
                catch(Exception e){}
            }
        }
    }

    /**
     * Builds RESPONSE_PROJECT_ID from the resolved id and the name; any failure while sending is
     * swallowed.
     */
    private void sendResponseId()
    {
        try
        {
            JSONObject obj = new JSONObject();
            obj.put("Id", CMD.RESPONSE_PROJECT_ID);
            obj.put("P", id);
            obj.put("N", pname);
            if (!all)
            {
                socketObj.Pack(obj.toJSONString());
            }
            else
            {
                JSONObject json = new JSONObject();
                json.put("Id", CMD.LOCAL_EDIT_PROJECT);
                json.put("P", projectId);
                json.put("T", taskid);
                socketObj.Pack(json.toJSONString());
                // Every connection of each user in GlobalFields.mtuser gets the project id,
                // including the requesting socket if its user is in the list.
                Iterator iterate = GlobalFields.mtuser.iterator();
                while(iterate.hasNext())
                {
                    Integer i = (Integer) iterate.next();
                    if (GlobalFields.userConnection.containsKey(i))
                    {
                        ArrayList alist1 = GlobalFields.userConnection.get(i);
                        Iterator iter = alist1.iterator();
                        while (iter.hasNext())
                        {
                            SocketConnection instance = (SocketConnection) iter.next();
                            instance.Pack(obj.toJSONString());
                        }
                    }
                }
                if (send)
                {
                    if (GlobalFields.userConnection.containsKey(userid))
                    {
                        ArrayList alist1 = GlobalFields.userConnection.get(userid);
                        String current = socketObj.getIP();
                        String jsonstring = json.toJSONString();
                        Iterator iter = alist1.iterator();
                        while (iter.hasNext())
                        {
                            SocketConnection instance = (SocketConnection) iter.next();
                            String address = instance.getIP();
                            if (!address.equals(current))
                            {
                                instance.Pack(jsonstring);
                            }
                        }
                    }
                }
                else
                {
                    editProject = json.toJSONString();
                }
            }
        }
        catch(Exception e){}
    }

    protected String getJSONProject()
    {
        return editProject;
    }
    
    protected int getId()
    {
        return id;
    }

    /**
     * Counts projects whose name matches pname ignoring case, so Alpha matches ALPHA. It returns 0
     * if the query fails, which makes callers treat the name as new.
     */
    private int isExist()
    {
        int count = 0;
        ResultSet rs = null;
        try
        {
            PreparedStatement prep = GlobalFields.db.conn.prepareStatement("select count(*) from Projects where UPPER(pname) = UPPER(?);");
            prep.setString(1, pname);
            rs = prep.executeQuery();
            rs.next();
            count = rs.getInt(1);
            rs.close();
        }
        catch(SQLException se)
        {
            new writeLog(se,"DBConnection.java","InsertProject");
        }
        finally
        {
            try
            {
                rs.close();
            }
            catch(Exception e){}
        }
        return count;
    }

    /**
     * Resolves pname to a project id, inserting a row when no match exists, stores the id in both
     * id and projectId, and then notifies clients through sendResponseId.
     */
    protected void setProject()
    {
        int count = isExist();
        if (count == 0)
        {
            try
            {
                PreparedStatement prep = GlobalFields.db.conn.prepareStatement("Insert into Projects (pid, pname)values (?, ?);");
                prep.setString(2, pname);
                prep.execute();
                prep.close();
            }
            catch(SQLException se)
            {
                new writeLog(se,"DBConnection.java","InsertProject");
            }
            ResultSet rs = null;
            try
            {
                // The new row's pid is taken to be the largest pid, which holds while pid is
                // autoincrement and no other insert happens in between.
                rs = GlobalFields.db.conn.createStatement().executeQuery("select max(pid) from Projects;");
                rs.next();
                id = rs.getInt(1);
                projectId = id;
                rs.close();
            }
            catch (SQLException se)
            {
                new writeLog(se,"DBConnection.java","InsertProject");
            }
            finally
            {
                try
                {
                    rs.close();
                }
                catch(Exception e){}
            }
        }
        else
        {
            ResultSet rs = null;
            try
            {
                PreparedStatement prep = GlobalFields.db.conn.prepareStatement("select pid from Projects where UPPER(pname) = UPPER(?)");
                prep.setString(1, pname);
                rs = prep.executeQuery();
                // If several rows differ only in case, the first row returned is used.
                rs.next();
                id = rs.getInt("pid");
                projectId = rs.getInt("pid");
                rs.close();
            }
            catch(Exception e){}
            finally
            {
                try
                {
                    rs.close();
                }
                catch(Exception e){}
            }
        }
        sendResponseId();
    }
}
