package ServerMain;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DBConnection extends SendMultiple {
    SocketConnection socketObj;

    protected void EditTask(JSONObject obj, int localuserid) {
        String status = "A";
        String guser = "";
        int sorder = 0;
        // getting STaskId from JSONObject obj
        Long l = (Long) obj.get("SId");
        int staskid = l.intValue();
        // getting the user id
        l = (Long) obj.get("U");
        int uid = l.intValue();
        // getting the task in JSONObject T
        JSONObject task = (JSONObject) obj.get("T");
        status = (String) task.get("A");
        if(status == null){status = "A";}
        // if JSONObject obj contains RId
        JSONObject tuser = new JSONObject();
        int userid = 0;
        if (obj.containsKey("RId")) {
            // getting JSONObject RId
            JSONObject rid = (JSONObject) obj.get("RId");
            Iterator iterate = rid.entrySet().iterator();
            String userId = rid.toJSONString();
            String[] users = userId.split("\\,");
            if (users.length > 1) {
                try {
                    GlobalFields.db.conn.createStatement().executeUpdate("Update Task set Local = 0 where STaskId = " + staskid + " ");
                } catch (SQLException e) {
                    e.printStackTrace();
                }
            }
            ResultSet tus = null;
            try {                
                // marking task users that are missing from RId as deleted
                tus = GlobalFields.db.conn.createStatement().executeQuery("select UserId from TaskUser where STaskId = " + staskid);
                String tu = "";
                while (tus.next()) {
                    tu = tu + String.valueOf(tus.getInt(1)) + ",";
                }
                tu = tu.substring(0, tu.length() - 1);
                String[] tuu = tu.split("\\,");
                ResultSet rs = null;
                String role = "";
                String team = "";
                try {
                    rs = GlobalFields.db.conn.createStatement().executeQuery("select g.gname, gu.Role from Groups g left join GroupUser gu on g.[Gid] = gu.Gid where gu.uid = " + localuserid);
                    rs.next();
                    role = rs.getString("Role");
                    team = rs.getString("gname");
                } catch (Exception ex) {
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }
                
                Iterator it1 = rid.keySet().iterator();
                String ddee = "";
                while (it1.hasNext()) {
                    ddee = ddee + it1.next().toString() + ",";
                }
                for (int j = 0; j < tuu.length; j++) {
                    int usid = Integer.parseInt(tuu[j]);
                    String uuu = String.valueOf(usid) + ",";
                    // the leading comma keeps e.g. "5," from matching inside "15,"
                    int pos = ("," + ddee).lastIndexOf("," + uuu);
                    if (pos < 0) {
                        if (role.equalsIgnoreCase("T")) {
                            ResultSet rset = GlobalFields.db.conn.createStatement().executeQuery("select g.gname, gu.Role from Groups g left join GroupUser gu on g.[Gid] = gu.Gid where gu.uid = " + usid);
                            rset.next();
                            String userTeam = rset.getString("gname");
                            if (userTeam.equalsIgnoreCase(team)) {
                                GlobalFields.db.conn.createStatement().executeUpdate("Update TaskUser set deleted = 1 where STaskId = " + staskid + " and UserId = " + usid);
                                guser = guser + usid + ",";
                                checkforstatuschange(staskid, uid);
                            }
                        } else {
                            GlobalFields.db.conn.createStatement().executeUpdate("Update TaskUser set deleted = 1 where STaskId = " + staskid + " and UserId = " + usid);
                            guser = guser + usid + ",";
                            checkforstatuschange(staskid, uid);
                        }
                    }
                }
                if (!guser.isEmpty()) {
                    ResultSet rs1 = GlobalFields.db.conn.createStatement().executeQuery("select userid from TaskUser where staskid = " + staskid + " and deleted = 0");
                    JSONObject jObj = new JSONObject();
                    jObj.put("Id", new Integer(76));
                    jObj.put("S", staskid);
                    jObj.put("U", guser);
                    while (rs1.next()) {
                        int recId = rs1.getInt(1);
                        cmdSend(recId, jObj);
                    }
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("Id", new Integer(24));
                    jsonObj.put("S", new Integer(staskid));
                    String[] st = guser.split(",");
                    for (int i = 0; i < st.length; i++) {
                        cmdSend(Integer.parseInt(st[i]), jsonObj);
                    }
                }
            } catch (Exception ex) {
                new writeLog(ex, "DBConnection.java", "EditTask");
            } finally {
                try {
                    tus.close();
                } catch (Exception ex) {
                }
            }
            // looping through RId JSONObject, retrieving data and putting them to tuser
            while (iterate.hasNext()) {
                Map.Entry entry = (Map.Entry) iterate.next();
                userid = Integer.parseInt((String) entry.getKey());
                ResultSet rs = null;
                try {
                    rs = GlobalFields.db.conn.createStatement().executeQuery("select u.[Displayname], gu.Role from User u left join GroupUser gu on u.[uid] = gu.Uid where u.uid = " + userid);
                    JSONArray user = new JSONArray();
                    user.add(rs.getString("Displayname"));
                    user.add(rs.getString("Role"));
                    tuser.put(userid, user);
                    rs.close();
                } catch (Exception ex) {
                    new writeLog(ex, "DBConnection.java", "EditTask");
                } finally {
                    try {
                        rs.close();
                    } catch (Exception ex) {
                    }
                }
            }
             ResultSet ts = null;
            try {
                ArrayList<Integer> list = new ArrayList<Integer>();
                ts = GlobalFields.db.conn.createStatement().executeQuery("select UserId from TaskUser where STaskId = " + staskid);
                while (ts.next()) {
                    int taskUserId = ts.getInt("UserId");
                    if (!rid.containsKey(String.valueOf(taskUserId))) {
                        list.add(taskUserId);
                    }
                }
                ts.close();
                String role = "";
                String team = "";
                ResultSet rs = null;
                try {
                    rs = GlobalFields.db.conn.createStatement().executeQuery("select g.gname, gu.Role from Groups g left join GroupUser gu on g.[Gid] = gu.Gid where gu.uid = " + localuserid);
                    rs.next();
                    role = rs.getString("Role");
                    team = rs.getString("gname");
                    rs.close();
                } catch (Exception ex) {
                } finally {
                    if (rs != null) {
                        rs.close();
                    }
                }
                for (Integer i : list) {
                    if (role.equalsIgnoreCase("T")) {
                        ResultSet rset = GlobalFields.db.conn.createStatement().executeQuery("select g.gname, gu.Role from Groups g left join GroupUser gu on g.[Gid] = gu.Gid where gu.uid = " + i);
                        rset.next();
                        String userTeam = rset.getString("gname");
                        rset.close();
                        if (userTeam.equalsIgnoreCase(team)) {
                            try {
                                GlobalFields.db.conn.createStatement().executeUpdate("delete from TaskUser where STaskId = " + staskid + " and UserId = " + i);
                            } catch (Exception ex) {
                            }
                        }
                        continue;
                    }
                    try {
                        GlobalFields.db.conn.createStatement().executeUpdate("delete from TaskUser where STaskId = " + staskid + " and UserId = " + i);
                    } catch (Exception ex) {
                    }
                    }
            }catch(Exception ex){
                ex.printStackTrace();
            }finally{
                try{
                ts.close();
                }catch(Exception ex){}
            }
        }
        // creating the query to update the task
        String query = "update Task set ";
        EditQuery e_obj = new EditQuery(task, query, staskid, uid, socketObj);
        query = e_obj.query;
        ArrayList alist = e_obj.alist;
        query = query + "Synchronize = 'U', LastUpdated = ? where STaskId = " + staskid;
        // getting the current date & time
        java.util.Date tStamp = new java.util.Date();
        String lastupdatedatetime = String.valueOf(tStamp.getTime());
        try {
            PreparedStatement prep = GlobalFields.db.conn.prepareStatement(query);
            Iterator it = alist.iterator();
            int k = 1;
            while (it.hasNext()) {
                EditRecord rec = (EditRecord) it.next();
                switch (rec.flag) {
                    case 0:
                        prep.setInt(k, rec.i);
                        break;
                    case 1:
                        prep.setBoolean(k, rec.b);
                        break;
                    case 2:
                        prep.setDate(k, rec.d);
                        break;
                    case 3:
                        prep.setString(k, rec.s);
                        break;
                }
                k++;
            }
            // setting the date & time of task update
            prep.setDate(k, new java.sql.Date(tStamp.getTime()));
            prep.execute();
            prep.close();
        } catch (Exception ex) {
            new writeLog(ex, "DBConnection.java", "EditTask");
        }
        try {
            // put the last updated date & time to task
            task.put("U", lastupdatedatetime);
            PreparedStatement ps = GlobalFields.db.conn.prepareStatement("select * from Task  where STaskId = " + staskid);
            ResultSet rs = ps.executeQuery();
            String lastupdate = rs.getString("LastUpdated");
            int priority = rs.getInt("Priority");
            JSONArray jsonArray = new JSONArray();
            jsonArray.add(rs.getString("Title"));
            jsonArray.add(rs.getString("Description"));
            jsonArray.add(rs.getString("StartDateTime"));
            jsonArray.add(rs.getString("DueDateTime"));
            jsonArray.add(rs.getString("CompletedDateTime"));
            jsonArray.add(new Integer(rs.getInt("Priority")));
            jsonArray.add(new Integer(rs.getInt("Progress")));
            jsonArray.add(rs.getString("TaskType"));
            if (task.containsKey("A")) {
                jsonArray.add((String) task.get("A"));
            } else {
                jsonArray.add("A");
            }
            jsonArray.add(rs.getString("PostedBy"));
            jsonArray.add(new Integer(rs.getInt("GroupId")));
            jsonArray.add(rs.getString("ProjectGroup"));
            jsonArray.add(new Boolean(rs.getBoolean("ENotes")));
            jsonArray.add(new Boolean(rs.getBoolean("EditableTime")));
            jsonArray.add(0);
            jsonArray.add(new Integer(rs.getInt("AuthorId")));
            jsonArray.add(new Integer(rs.getInt("TaskId")));
            jsonArray.add(new Integer(staskid));
            jsonArray.add(rs.getString("Synchronize"));
            jsonArray.add(rs.getString("LastUpdated"));
            jsonArray.add("");
            jsonArray.add(lastupdate);
            jsonArray.add("");
            jsonArray.add(rs.getString("Repeat"));
            jsonArray.add(0);
            rs.close();
            if (obj.containsKey("RId")) {
                JSONObject jsobj = (JSONObject) obj.get("RId");
                Iterator ud = jsobj.entrySet().iterator();
                while (ud.hasNext()) {
                    Map.Entry entry = (Map.Entry) ud.next();
                    userid = Integer.parseInt((String) entry.getKey());
                    jsonArray.set(14, (Integer) userid);
                    String s = (String) entry.getValue();
                    String template = "";
                    try {
                        ResultSet ts = null;
                        try {
                            ts = GlobalFields.db.conn.createStatement().executeQuery("select SortOrder, TStatus,deleted from TaskUser where STaskId = " + staskid + " and UserId = " + userid);
                            jsonArray.set(24, ts.getInt("SortOrder"));
                            status = ts.getString("TStatus");
                            jsonArray.set(8, status);
                            sorder = ts.getInt("SortOrder");
                            if (ts.getBoolean("deleted")) {
                                jsonArray.set(20, "1");
                                jsonArray.set(8, "A");
                            } else {
                                jsonArray.set(20, "0");
                            }
                        } catch (Exception ex) {
                            jsonArray.set(20, "0");
                        } finally {
                            try {
                                ts.close();
                            } catch (Exception ex) {
                            }
                        }
                        PreparedStatement templateStatement = GlobalFields.db.conn.prepareStatement("select Ontime, DTime from ReportTemplate where Title = ?");
                        templateStatement.setString(1, s);
                        ResultSet rs1 = templateStatement.executeQuery();
                        rs1.next();
                        boolean ontime = rs1.getBoolean(1);
                        if (ontime) {
                            template = "On Time " + rs1.getString(2);
                        } else {
                            template = "For Every " + rs1.getString(2);
                        }
                    } catch (Exception ex) {
                        new writeLog(ex, "DBConnection.java", "EditTask");
                    }
                    if ((Boolean) obj.get("E")) {
                        ResultSet rSet = null;
                        try {
                            rSet = GlobalFields.db.conn.createStatement().executeQuery("select max(SortOrder) from TaskUser where UserId = " + userid + " and STaskId in (select STaskId from Task where (STaskId in (select STaskId from Taskuser where UserId =" + userid + ")) and Priority =" + priority + ")");
                            int sortorder = rSet.getInt(1) + 1;
                            rs.close();
                            GlobalFields.db.conn.createStatement().executeUpdate("update TaskUser set SortOrder = " + sortorder + " where UserId =" + userid + " and STaskId =" + staskid);
                            jsonArray.set(24, sortorder);
                        } catch (Exception ex) {
                            new writeLog(ex, "DBConnection.java", "EditTask");
                        } finally {
                            try {
                                rSet.close();
                            } catch (Exception ex) {
                            }
                        }
                    }
                    try {
                        PreparedStatement templateUpdate = GlobalFields.db.conn.prepareStatement("Update TaskUser set Template = ? where STaskId = " + staskid + " AND UserId = " + userid);
                        templateUpdate.setString(1, s);
                        templateUpdate.executeUpdate();
                    } catch (SQLException e) {
                        new writeLog(e, "DBConnection.java", "EditTask");
                    }                    
                    ResultSet tu = GlobalFields.db.conn.createStatement().executeQuery("select * from TaskUser where STaskId = " + staskid + " and UserId = " + userid);
                    if (!tu.next()) {
                        if(status.equalsIgnoreCase("R")){
                            ResultSet ds = GlobalFields.db.conn.createStatement().executeQuery("select count(*) from TaskUser where UserId = " + userid + " and TStatus = 'R'");
                            if(ds.next()){
                                int count = ds.getInt(1);
                                if(count > 0){
                                status = "A";
                                jsonArray.set(8, "A");
                                }
                            }
                        }
                        PreparedStatement prep = GlobalFields.db.conn.prepareStatement("Insert into TaskUser (STaskId,UserId,Template,SortOrder,TStatus,deleted)values (?,?,?,?,?,?);");
                        prep.setInt(1, staskid);
                        prep.setInt(2, userid);
                        prep.setString(3, s);
                        prep.setInt(4, sorder);
                        prep.setString(5, "N");
                        jsonArray.set(8, "N");
                        prep.setBoolean(6, false);
                        prep.execute();
                        prep.close();
                        JSONObject changeStatus = new JSONObject();
                        changeStatus.put("A", "N");
                        sendUpdateTask(staskid, userid, changeStatus);
                        ResultSet rset = null;
                        try{
                            rset = GlobalFields.db.conn.createStatement().executeQuery("select count(distinct(TStatus)) from TaskUser where STaskId = "+staskid+" and deleted = 0");
                            rset.next();
                            int count = rset.getInt(1);
                            if(count > 1){
                                PreparedStatement updateStatement = GlobalFields.db.conn.prepareStatement("update Task set Status = ? where STaskId = "+staskid);
                                updateStatement.setString(1, "");
                                updateStatement.execute();
                                updateStatement.close();
                            }
                        }catch(Exception ex){
                            
                        }finally{
                            try{
                            rset.close();
                            }catch(Exception ex){}
                        }
                    }else{
                        if(status.isEmpty()){jsonArray.set(8, "A");}
                        GlobalFields.db.conn.createStatement().executeUpdate("Update TaskUser set deleted = 0 , TStatus = 'A' where STaskId = " + staskid + " and UserId = " + userid + " and deleted = 1");
                    }

                    jsonArray.set(22, template);
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("Id", new Integer(17));
                    jsonObj.put("T", jsonArray);
                    JSONObject _tuser = new JSONObject();
                    _tuser.put(staskid, tuser);
                    jsonObj.put("U", _tuser);
                    jsonObj.put("Sid", new Integer(staskid));
                    cmdSend(userid, jsonObj);
                }
            } else {
                jsonArray.set(20, "0");
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("Id", new Integer(17));
                jsonObj.put("T", jsonArray);
                JSONObject _tuser = new JSONObject();
                jsonObj.put("U", _tuser);
                jsonObj.put("Sid", new Integer(staskid));
                cmdSend(uid, jsonObj);
            }
        } catch (SQLException ex) {
            new writeLog(ex, "DBConnection.java", "EditTask");
        }
    }
    
    protected void sendallTask(JSONArray ar) {
        JSONObject task = new JSONObject();
        task.put("Id", 70);
        task.put("N", "N");
        int cc = 0;
        int cct = 0;
        for (int i = 0; i < ar.size(); i++) {
            int userid = Integer.parseInt(ar.get(i).toString());
            ResultSet rs = null;
            try {
                rs = GlobalFields.db.conn.createStatement().executeQuery("select  t.*, rt.Ontime, rt.DTime from Task t left join TaskUser tu on t.[STaskId] = tu.STaskId left join ReportTemplate rt on tu.[Template] = rt.Title where tu.UserId = " + userid + " and tu.deleted = 0 and t.TaskType = 'O'");
                while (rs.next()) {
                    if (GlobalFields.stopsend) {
                        GlobalFields.stopsend = false;
                        return;
                    }
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.add(rs.getString(1));
                    jsonArray.add(rs.getString(2));
                    jsonArray.add(rs.getString(3));
                    jsonArray.add(rs.getString(4));
                    jsonArray.add(rs.getString(5));
                    jsonArray.add(new Integer(rs.getInt(6)));
                    jsonArray.add(new Integer(rs.getInt(7)));
                    jsonArray.add(rs.getString(8));
                    jsonArray.add(rs.getString(21));
                    jsonArray.add(rs.getString(9));
                    jsonArray.add(new Integer(rs.getInt(10)));
                    jsonArray.add(rs.getString(11));
                    jsonArray.add(new Boolean(rs.getBoolean(12)));
                    jsonArray.add(new Boolean(rs.getBoolean(13)));
                    jsonArray.add(userid);
                    jsonArray.add(new Integer(rs.getInt(14)));
                    jsonArray.add(new Integer(rs.getInt(15)));
                    jsonArray.add(new Integer(rs.getInt(16)));
                    jsonArray.add(rs.getString(17));
                    jsonArray.add(rs.getString(18));
                    boolean ontime = rs.getBoolean(22);
                    String template = "";
                    if (ontime) {
                        template = "On Time " + rs.getString(23);
                    } else {
                        template = "For Every " + rs.getString(23);
                    }
                    jsonArray.add(template);
                    jsonArray.add(rs.getString(19));
                    ResultSet ts = null;
                    String taskusers = "";
                    int staskid = 0;
                    try {
                        staskid = rs.getInt("STaskId");
                        ts = GlobalFields.db.conn.createStatement().executeQuery("select u.Displayname, tu.userid from User u left join TaskUser tu on u.uid = tu.UserId left join Task t on t.STaskId = tu.STaskId where tu.STaskId = " + staskid + " and t.TaskType = 'O' and tu.deleted = 0");
                        while (ts.next()) {
                            taskusers = taskusers + ts.getString(1) + ", ";
                        }
                        ts.close();
                    } catch (Exception ex) {
                    }
                    if(!taskusers.isEmpty())
                        jsonArray.add(taskusers.substring(0, taskusers.length()-2));
                    else
                        jsonArray.add(taskusers);
                    jsonArray.add(getMaxStatus(staskid));
                    task.put(new Integer(rs.getInt(16)), jsonArray);
                    cc++;
                    cct++;
                    if (cc == 10) {
                        cc = 0;
                        socketObj.Pack(task.toJSONString());
                        task.clear();
                        task.put("Id", 70);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                new writeLog(ex, "DBConnection.java", "sendallTask");
            } finally {
                try {
                    rs.close();
                } catch (Exception ex) {
                }
            }
        }
        if (cct < 10) {
            task.put("N", "C");
        } else {
            task.put("N", "E");
        }
        socketObj.Pack(task.toJSONString());
    }    
}
