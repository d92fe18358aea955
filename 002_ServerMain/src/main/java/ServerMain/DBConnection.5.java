package ServerMain;

import java.awt.EventQueue;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DBConnection extends SendMultiple {

    SocketConnection socketObj;

    protected void SendTaskToManageUser(final JSONObject obj) {

        Long userLong = (Long)obj.get("U");
        final int userid = userLong.intValue();
        int hide = 1;
        int taskid = 0;
        try {
            Long h = (Long)obj.get("H");
            hide = h.intValue();
        } catch(Exception e) {
            new writeLog(e, "DBConnection.java", "SendTaskToManageUser");
        }
        JSONObject task = new JSONObject();
        task.put("Id", 18);
        task.put("U", userLong);
        task.put("N", "N");
        int cc = 0;// Count
        int cct = 0;// Total Count
        ResultSet rs = null;
        try {
            rs = GlobalFields.db.conn.createStatement().executeQuery(
                    "select t.*, rt.Ontime, rt.DTime, tu.SortOrder , tu.TStatus from Task t left join TaskUser tu on t.[STaskId] = tu.STaskId  left join ReportTemplate rt on tu.[Template] = rt.Title where tu.UserId = "
                    + userid + " and tu.deleted = 0 and t.TaskType='O' order by t.[StartDateTime], t.[Priority]");
            while (rs.next()) {
                if (GlobalFields.stopsend) {
                    GlobalFields.stopsend = false;
                    return;
                }
                JSONArray jsonArray = new JSONArray();
                jsonArray.add(rs.getString(1)); // Title 0
                if (hide == 0) {
                    jsonArray.add("");
                } else {
                    jsonArray.add(rs.getString(2)); // Description 1
                }
                jsonArray.add(rs.getString(3)); // Start Date Time 2
                jsonArray.add(rs.getString(4)); // Due Date Time 3
                jsonArray.add(rs.getString(5)); // Completed Date Time 4
                jsonArray.add(new Integer(rs.getInt(6))); // Priority 5
                jsonArray.add(new Integer(rs.getInt(7))); // Progress 6
                jsonArray.add(rs.getString(8)); // Task Type 7
                jsonArray.add(rs.getString(21)); // Role 8
                jsonArray.add(rs.getString(9)); // Status 9
                jsonArray.add(new Integer(rs.getInt(10))); // Posted By 10
                jsonArray.add(rs.getString(11)); //Project Group  11
                jsonArray.add(new Boolean(rs.getBoolean(12)));//Record 12
                jsonArray.add(new Boolean(rs.getBoolean(13)));//Alarm 13
                jsonArray.add(userid);//Current Login User Id 14
                jsonArray.add(new Integer(rs.getInt(14))); // Group Id 15
                jsonArray.add(new Integer(rs.getInt(15))); // Author Id 16
                jsonArray.add(new Integer(rs.getInt(16))); // Task Id 17
                jsonArray.add(rs.getString(17)); // Sync 18
                jsonArray.add(rs.getString(18)); // LastUpadted 19

                boolean ontime = rs.getBoolean(22);
                String template = "";
                if (ontime) {
                    template = "On Time " + rs.getString(23);
                } else {
                    template = "For Every " + rs.getString(23);
                }

                jsonArray.add(template); // Template 20
                jsonArray.add(rs.getString(19)); // Repeat 21

                taskid = rs.getInt(16);
                String taskusers = "";
                ResultSet ts = null;
                try {
                    ts = GlobalFields.db.conn.createStatement().executeQuery("select u.Displayname, tu.userid from User u left join TaskUser tu on u.uid = tu.UserId left join Task t on t.STaskId = tu.STaskId where tu.STaskId = " + taskid + " and t.TaskType = 'O' and tu.deleted = 0");
                    while (ts.next()) {
                        taskusers = taskusers + ts.getString(1) + ", ";
                    }
                    ts.close();
                } catch (Exception e) {
                } finally {
                    try {
                        ts.close();
                    } catch (Exception e) {
                    }
                }
                if (!taskusers.isEmpty()) {
                    jsonArray.add(taskusers.substring(0, taskusers.length() - 2));
                } else {
                    jsonArray.add(taskusers);
                }
                jsonArray.add(cct); // Task Sort Order 23
                jsonArray.add(getMaxStatus(taskid));

                task.put(new Integer(taskid), jsonArray); // Task Id
                cc++;// Increase
                cct++;// Increase
                if (cc == 10) {
                    cc = 0;
                    socketObj.Pack(task.toJSONString());
                    task.clear();
                    task.put("Id", 18);
                    task.put("U", userLong);
                }
            }
        } catch (SQLException se) {
            se.printStackTrace();
            new writeLog(se, "DBConnection.java", "SendTaskToManageUser");
        } finally {
            try {
                rs.close();
            } catch (Exception e) {
            }
        }
        if (cct < 10) {
            task.put("N", "C");
        } else {
            task.put("N", "E");
        }
        socketObj.Pack(task.toJSONString());
    }

    protected void SendProjectTask(final JSONObject obj) {
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                Long userLong = (Long)obj.get("U");
                Long requestLong = (Long)obj.get("R");
                int projectid = userLong.intValue();
                JSONObject task = new JSONObject();
                task.put("Id", 50);
                task.put("U", userLong);
                task.put("N", "N");
                int cc = 0;// Count
                int cct = 0;// Total Count
                try {
                    ResultSet rs1 = null;
                    String r = "";
                    String gidd = "";
                    rs1 = GlobalFields.db.conn.createStatement().executeQuery("select Role, Gid from GroupUser where Uid = " + requestLong);
                    while (rs1.next()) {
                        gidd  = gidd + rs1.getInt(2) + ",";
                        r = r + rs1.getString("Role") + ",";
                    }
                    rs1.close();
                    String gd[] = gidd.split(",");
                    String rr[] = r.split(",");
                    int s_len = gd.length;
                    for (int i = 0; i < s_len; i++) {
                        ResultSet rs = null;
                        if (rr[i].equalsIgnoreCase("T")) {
                            rs = GlobalFields.db.conn.createStatement().executeQuery(
                                    "select t.*, rt.Ontime, rt.DTime from Task t left join TaskUser tu on t.[STaskId] = tu.STaskId and tu.deleted = 0 left join ReportTemplate rt on tu.[Template] = rt.Title left join GroupUser gu on tu.[UserId] = gu.Uid left join Groups g on gu.[Gid] = g.Gid where t.GroupId = "
                                    + projectid + " and t.TaskType = 'O' and gu.Gid = " + gd[i]);
                        } else if (rr[i].equalsIgnoreCase("A")) {
                            rs = GlobalFields.db.conn.createStatement().executeQuery(
                                    "select t.*, rt.Ontime, rt.DTime from Task t inner join TaskUser tu on t.[STaskId] = tu.STaskId and tu.deleted = 0 left join ReportTemplate rt on tu.[Template] = rt.Title where t.GroupId = "
                                    + projectid + " and t.TaskType = 'O'");
                        }
                        if (rs != null) {
                            while (rs.next()) {
                                if (GlobalFields.stopsend) {
                                    GlobalFields.stopsend = false;
                                    return;
                                }
                                JSONArray jsonArray = new JSONArray();
                                jsonArray.add(rs.getString("Title")); // Title 0
                                jsonArray.add(rs.getString("Description")); // Description 1
                                jsonArray.add(rs.getString("StartDateTime")); // Start Date Time 2
                                jsonArray.add(rs.getString("DueDateTime")); // Due Date Time 3
                                jsonArray.add(rs.getString("CompletedDateTime")); // Completed Date Time 4
                                jsonArray.add(new Integer(rs.getInt("Priority"))); // Priority 5
                                jsonArray.add(new Integer(rs.getInt("Progress"))); // Progress 6
                                jsonArray.add(rs.getString("TaskType")); // Task Type 7
                                jsonArray.add(rs.getString("Status")); // Status 8
                                jsonArray.add(rs.getString("PostedBy")); // Posted By 9
                                jsonArray.add(new Integer(rs.getInt("GroupId"))); // Group Id 10
                                jsonArray.add(rs.getString("ProjectGroup")); // Project Group 11
                                jsonArray.add(new Boolean(rs.getBoolean("ENotes")));//Record 12
                                jsonArray.add(new Boolean(rs.getBoolean("EditableTime")));//Alarm 13
                                jsonArray.add(projectid); // Project Id 14
                                jsonArray.add(new Integer(rs.getInt("AuthorId"))); // Author Id 15
                                jsonArray.add(new Integer(rs.getInt("TaskId"))); // Task Id 16
                                jsonArray.add(new Integer(rs.getInt("STaskId"))); // sTask Id 17
                                jsonArray.add(rs.getString("Synchronize")); // Sync 18
                                jsonArray.add(rs.getString("LastUpdated")); //19

                                boolean ontime = rs.getBoolean("Ontime");
                                String template = "";
                                if (ontime) {
                                    template = "On Time " + rs.getString("DTime");
                                } else {
                                    template = "For Every " + rs.getString("DTime");
                                }

                                jsonArray.add(template); //20 Template
                                jsonArray.add(rs.getString("Repeat")); // Repeat 21

                                String taskusers = "";
                                int staskid = 0;
                                ResultSet ts = null;
                                try {
                                    staskid = rs.getInt("STaskId");
                                    ts = GlobalFields.db.conn.createStatement().executeQuery("select u.Displayname, tu.userid from User u left join TaskUser tu on u.uid = tu.UserId left join Task t on t.STaskId = tu.STaskId where tu.STaskId = " + staskid + " and t.TaskType = 'O' and tu.deleted = 0");
                                    while (ts.next()) {
                                        taskusers = taskusers + ts.getString(1) + ", ";
                                    }
                                    ts.close();
                                } catch (Exception e) {
                                } finally {
                                    try {
                                        ts.close();
                                    } catch (Exception e) {
                                    }
                                }
                                if (!taskusers.isEmpty()) {
                                    jsonArray.add(taskusers.substring(0, taskusers.length() - 2));
                                } else {
                                    jsonArray.add(taskusers);
                                }
                                jsonArray.add(getMaxStatus(staskid));
                                task.put(new Integer(staskid), jsonArray); // sTask Id
                                cc++;// Increase
                                cct++;// Increase
                                if (cc == 10) {
                                    cc = 0;
                                    socketObj.Pack(task.toJSONString());
                                    task.clear();
                                    task.put("Id", 70);
                                }
                            }
                        }
                    }
                } catch (SQLException se) {
                    new writeLog(se, "DBConnection.java", "SendProjectTask");
                }
                if (cct < 10) {
                    task.put("N", "C");
                } else {
                    task.put("N", "E");
                }
                socketObj.Pack(task.toJSONString());
            }
        });
    }

    protected void InsertUser(JSONObject obj) {
        try {
            Iterator it = obj.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next().toString().trim();
                if (key.equalsIgnoreCase("Id")) {
                } else {
                    JSONArray array = (JSONArray) obj.get(key);
                    String dsname = (String) array.get(0);
                    String username = (String) array.get(1);
                    PreparedStatement usp = GlobalFields.db.conn.prepareStatement("select count(*) from User where UPPER(Username) = UPPER(?);");
                    usp.setString(1, username);
                    ResultSet us = usp.executeQuery();
                    int count = us.getInt(1); //Get from Usernmae
                    PreparedStatement dsp = GlobalFields.db.conn.prepareStatement("select count(*) from User where UPPER(Displayname) = UPPER(?);");
                    dsp.setString(1, dsname);
                    ResultSet ds = dsp.executeQuery();
                    int dcount = ds.getInt(1); //Get from Displayname
                    if (count == 0 && dcount == 0) {
                        PreparedStatement prep = GlobalFields.db.conn.
                                prepareStatement(
                                "Insert into User (Displayname, Username, Email, Password, Address, Mobile, Notes, uid)values ( ?, ?, ?, ?, ?, ?, ?, ?);");
                        prep.setString(1, (String) array.get(0));
                        prep.setString(2, (String) array.get(1));
                        prep.setString(3, (String) array.get(2));
                        prep.setString(4, (String) array.get(3));
                        prep.setString(5, (String) array.get(4));
                        prep.setString(6, (String) array.get(5));
                        String role = (String) array.get(7);
                        prep.setString(7, (String) array.get(6));
                        prep.execute();
                        prep.close();
                        int userid = 1;

                        ResultSet rs = null;
                        try {
                            rs = GlobalFields.db.conn.createStatement().executeQuery("select max(uid) from User;");
                            rs.next();
                            userid = rs.getInt(1);
                        } catch (SQLException se) {
                            new writeLog(se, "DBConnection.java", "InsertUser");
                        } finally {
                            try {
                                rs.close();
                            } catch (Exception e) {
                            }
                        }
                        JSONObject group = (JSONObject) array.get(8);
                        if(group.isEmpty()){
                            PreparedStatement ps = GlobalFields.db.conn.prepareStatement("Insert into GroupUser (Gid, Uid, Role)values (?, ?, ?);");
                            ps.setInt(1, 0);
                            ps.setInt(2, userid);
                            ps.setString(3, role);
                            ps.execute();
                            ps.close();
                        } else {
                            Iterator iterate = group.keySet().iterator();
                            while (iterate.hasNext()) {
                                try{
                                    String key1 = (String) iterate.next();
                                    JSONArray json = (JSONArray) group.get(key1);
                                    Boolean b = (Boolean) json.get(1);
                                    int gid = Integer.parseInt(key1);
                                    PreparedStatement ps = GlobalFields.db.conn.prepareStatement("Insert into GroupUser (Gid, Uid, Role)values (?, ?, ?);");
                                    ps.setInt(1, gid);
                                    ps.setInt(2, userid);
                                    if (b) {
                                        ps.setString(3, "T");
                                    } else {
                                        if (role.equalsIgnoreCase("A")) {
                                            ps.setString(3, "A");
                                        } else {
                                            ps.setString(3, "U");
                                        }
                                    }
                                    ps.execute();
                                    ps.close();

                                    if (b) {
                                        PreparedStatement ps1 = GlobalFields.db.conn.prepareStatement("Insert into GroupLeader (Gid, lid)values (?, ?);");
                                        ps1.setInt(1, gid);
                                        ps1.setInt(2, userid);
                                        ps1.execute();
                                        ps1.close();
                                    }
                                }catch(SQLException se){
                                    new writeLog(se, "DBConnection.java", "InsertUser");
                                }
                            }
                        }
                        
                        String tempId = (String)array.get(9);
                        JSONObject json = new JSONObject();
                        json.put("Id", 23);
                        json.put("U", userid);
                        json.put("N", tempId);
                        socketObj.Pack(json.toJSONString());
                    } else {
                        String tempId = (String)array.get(9);
                        JSONObject json = new JSONObject();
                        json.put("Id", 23);
                        json.put("U", -1);
                        json.put("N", tempId);
                        if(count > 0){
                            json.put("S", "U");
                        }
                        if(dcount > 0){
                            json.put("S", "D");
                        }
                        socketObj.Pack(json.toJSONString());
                    }
                }
            }
        } catch (SQLException se) {
            new writeLog(se, "DBConnection.java", "InsertUser");
        }
    }

    protected void SendTaskUser(int taskid, String key) {
        ResultSet rs = null;
        try {
            rs = GlobalFields.db.conn.createStatement().executeQuery("select UserId, Template,Tstatus from TaskUser where STaskId = " + taskid + " and deleted = 0");
            JSONObject obj = new JSONObject();
            JSONObject uobj = new JSONObject();
            obj.put("Id", 33);
            obj.put("K", key);
            while (rs.next()) {
                uobj.put(rs.getInt(1), rs.getString(2)+"^"+rs.getString(3));
            }
            obj.put("U", uobj);
            socketObj.Pack(obj.toJSONString());
        } catch (SQLException se) {
            new writeLog(se, "DBConnection.java", "SendTaskUser");
        } finally {
            try {
                rs.close();
            } catch (Exception e) {
            }
        }
    }

}
