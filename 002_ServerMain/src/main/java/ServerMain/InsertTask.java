/*
 * Stores one task sent by a client in the Task and TaskUser tables for a given user, and does all
 * of this inside the constructor. The constructor keeps the JSON field array, user id, key and
 * socket, then calls addTask. addTask first deletes an earlier copy of the same task for that
 * user. It then reads the array by position, using defaults for optional entries, may create a
 * project group, inserts the Task row, reads back the newest STaskId and links it to the user.
 * Callers read the outcome afterwards through getAlist and getProjectId.
 */
package ServerMain;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.json.simple.JSONArray;

public class InsertTask {

    /**
     * Client-side task id as text. addTask parses it with Integer.parseInt outside any try, so a
     * non-numeric key throws NumberFormatException out of the constructor.
     */
    private String key;
    private int userid;
    /**
     * Positional task fields read in addTask: 0 title, 1 description, 2 to 4 start, due and
     * completed times as epoch milliseconds, 5 priority, 6 progress, 7 type, 8 status, 9 poster,
     * 10 group id, 11 and 12 flags, 14 author, 15 sync text, 16 project group, 17 repeat, 18 sort
     * order, 19 local flag.
     */
    private JSONArray array;
    private SocketConnection socketObj;
    /**
     * Filled only as the last step of addTask, with taskid, staskid and the last-update
     * milliseconds as a String, in that order. It stays empty when the lookup, delete or Task
     * insert fails.
     */
    private ArrayList alist;
    /**
     * Set only for a local task of type "O" with a non-empty project group; otherwise it stays
     * null and getProjectId returns an empty string.
     */
    private InsertProject projectObj;

    InsertTask(JSONArray array, int userid, String key, SocketConnection socketObj) {
        this.key = key;
        this.userid = userid;
        this.array = array;
        this.socketObj = socketObj;
        alist = new ArrayList();

        // The insert runs here, so the getters hold their final values as soon as construction
        // returns.
        addTask();
    }

    /**
     * @return project of the inserted task, or an empty string if none was inserted
     */
    protected String getProjectId() {
        String projectid = "";
        if (projectObj != null) {
            projectid = projectObj.getJSONProject();
        }
        return projectid;
    }

    /**
     * @return task id, server task id and last update time of the inserted task, or nothing when it could not be stored
     */
    protected ArrayList getAlist() {
        return alist;
    }

    /**
     * Inserts the task and its user entry, replacing a previously added copy of the same task
     */
    private void addTask() {        
        /* EDIT TASK CODE */

        int taskid = Integer.parseInt(key);
        int serverid;
        ResultSet rs = null;        

        try {
            // Counts the Task rows with this client TaskId whose STaskId is linked to this user in
            // TaskUser, and also returns such an STaskId. When the count is 1, that value is the
            // server id of the earlier copy.
            rs = GlobalFields.db.conn.createStatement().executeQuery("select count(*), STaskId from Task where TaskId = " + taskid + " and STaskId in (select STaskId from TaskUser where UserId = " + userid + ")");
            rs.next();
            int exist = rs.getInt(1);
            serverid = rs.getInt(2);
            // Only a count of exactly 1 removes anything; with 0 or several matches nothing is
            // deleted and a new row is still inserted.
            if (exist == 1) { // if the task is exist then it will delete perviously added task
                // The Task row and its TaskUser links are both removed by server id, so resending
                // a task acts as delete-then-insert and the task ends up with a new STaskId.
                GlobalFields.db.conn.createStatement().executeUpdate("delete from Task where STaskId = " + serverid + ";");
                GlobalFields.db.conn.createStatement().executeUpdate("delete from TaskUser where STaskId = " + serverid + ";");
            }

        } catch (Exception e) {
            new writeLog(e, "DBConnection.java", "InsertTask");
            // If the lookup or delete fails, the whole insert is abandoned and alist stays empty.
            return;
        }
        finally{
            try{rs.getStatement().close();}catch(Exception ex){}
        }
        /* END EDIT CODE */

        String title = (String) array.get(0);
        String description = (String) array.get(1);

        // Title and description are cast without a try, so a non-String there throws out of the
        // constructor. Dates arrive as Long epoch milliseconds, and a null entry leaves the
        // matching date null.
        Long l = (Long) array.get(2);
        Date StartDate = null;
        if (l != null) {
            StartDate = new Date(l);
        }

        l = (Long) array.get(3);
        Date DueDate = null;
        if (l != null) {
            DueDate = new Date(l);
        }

        l = (Long) array.get(4);
        Date completedTime = null;
        if (l != null) {
            completedTime = new Date(l);
        }

        // Each optional numeric or boolean field below keeps its default when the entry is
        // missing, null or of another type, because the exception is caught. For example, an array
        // of length 6 keeps progress 0 and taskType "O".
        int priority = 4;
        try {
            l = (Long) array.get(5);
            priority = l.intValue();
        } catch (Exception e) {
        }

        int progress = 0;
        try {
            l = (Long) array.get(6);
            progress = l.intValue();
        } catch (Exception e) {
        }

        // String fields keep their default only when the entry is missing or not a String; a JSON
        // null is taken as null.
        String taskType = "O";
        try {
            taskType = (String) array.get(7);
        } catch (Exception e) {
        }

        String status = "A";
        try {
            status = (String) array.get(8);
        } catch (Exception e) {
        }

        String post = "";
        try {
            post = (String) array.get(9);
        } catch (Exception e) {
        }

        int groupid = 0;
        try {
            l = (Long) array.get(10);
            groupid = l.intValue();
        } catch (Exception e) {
        }

        boolean ENotes = false;
        try {
            Boolean b = (Boolean) array.get(11);
            ENotes = b.booleanValue();
        } catch (Exception e) {
        }

        boolean EStart = false;
        try {
            Boolean b = (Boolean) array.get(12);
            EStart = b.booleanValue();
        } catch (Exception e) {
        }

        int authorid = 0;
        try {
            l = (Long) array.get(14);
            authorid = l.intValue();
        } catch (Exception e) {
        }

        String syn = "";
        try {
            syn = (String) array.get(15);
        } catch (Exception e) {
        }

        String projectGroup = "";
        try {
            projectGroup = (String) array.get(16);
        } catch (Exception e) {
        }

        String reptask = "";
        try {
            reptask = (String) array.get(17);
        } catch (Exception e) {
        }

        int sortorder = 0;
        try {
            l = (Long) array.get(18);
            sortorder = l.intValue();
        } catch (Exception e) {
        }

        // Local defaults to true, so an array shorter than 20 entries is treated as a local task.
        boolean Local = true;
        try {
            Local = (Boolean) array.get(19);
        } catch (Exception e) {
        }

        // One timestamp feeds both the LastUpdated column and the millisecond string returned to
        // the caller, so the two always agree.
        java.util.Date tStamp = new java.util.Date();
        Date d = new Date(tStamp.getTime());
        String lastUpdateDateTime = String.valueOf(tStamp.getTime());

        /* IF THE TASK IS LOCAL OF TYPE "O" AND HAS A PROJECT GROUP THEN WILL INSERT PROJECT AND GROUP */
        if (Local && taskType.equalsIgnoreCase("O") && !projectGroup.equals("")) {
            // InsertProject receives the group name, socket and client task id, and its getId
            // result replaces the group id read from index 10.
            projectObj = new InsertProject(projectGroup, socketObj, taskid);
            groupid = projectObj.getId();
        }
        /* END CODE OF ADDING PROJECT AND GROUP */
        try {
            // The column order matches the setter indexes below. EStart is written to EditableTime
            // and the shared timestamp to LastUpdated.
            PreparedStatement prep = GlobalFields.db.conn.prepareStatement("Insert into Task (Title, Description, StartDateTime, DueDateTime, CompletedDateTime, Priority, Progress, TaskType, "
                    + "PostedBy, GroupId, ENotes, EditableTime, AuthorId, TaskId, Synchronize, LastUpdated, ProjectGroup, repeat, Local, Status)values "
                    + "( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);");
            prep.setString(1, title);
            prep.setString(2, description);
            prep.setDate(3, StartDate);
            prep.setDate(4, DueDate);
            prep.setDate(5, completedTime);
            prep.setInt(6, priority);
            prep.setInt(7, progress);
            prep.setString(8, taskType);
            prep.setString(9, post);
            prep.setInt(10, groupid);
            prep.setBoolean(11, ENotes);
            prep.setBoolean(12, EStart);
            prep.setInt(13, authorid);
            prep.setInt(14, taskid);
            prep.setString(15, syn);
            prep.setDate(16, d);
            prep.setString(17, projectGroup);
            prep.setString(18, reptask);
            prep.setBoolean(19, Local);
            prep.setString(20, status);
            prep.execute();
            prep.close();
        }
        catch(SQLException se){
            new writeLog(se, "DBConnection.java", "InsertTask");
            // If the Task insert fails, no TaskUser link is made and alist stays empty.
            return;
        }

        /*
         * It select latest added task by selecting maximum STaskId from Task Table
         */
        ResultSet rs1 = null;
        int staskid = 1;
        try {            
            // The server id of the row just inserted is read back as the largest STaskId in Task.
            // If this query fails, staskid stays 1.
            rs1 = GlobalFields.db.conn.createStatement().executeQuery("select max(STaskId) from Task;");
            rs1.next();
            staskid = rs1.getInt(1);
        }
        catch(SQLException se){
            new writeLog(se, "DBConnection.java", "InsertTask");
        }
        finally{
            try{rs1.getStatement().close();}catch(Exception ex){}
        }

        // A key of 0 is replaced by the server id only in the result list; the Task row keeps
        // TaskId 0. For example, key "0" with new STaskId 57 yields [57, 57, millis].
        if (taskid == 0) {
            taskid = staskid;
        }
        try {
            PreparedStatement prep = GlobalFields.db.conn.prepareStatement("Insert into TaskUser (STaskId,UserId, Template, SortOrder, TStatus, deleted )"
                    + "values (?, ?, ?, ?, ?,?);");
            
            // Links the new server task to this user with an empty template, the client's sort
            // order and status, and deleted false. A failure here is logged, but alist is still
            // filled.
            prep.setInt(1, staskid);
            prep.setInt(2, userid);
            prep.setString(3, "");
            prep.setInt(4, sortorder);
            prep.setString(5, status);
            prep.setBoolean(6, false);
            prep.execute();
            prep.close();
        }
        catch(SQLException se){
            new writeLog(se, "DBConnection.java", "InsertTask");
        }

        alist.add(taskid);
        alist.add(staskid);
        alist.add(lastUpdateDateTime);
    }
}
