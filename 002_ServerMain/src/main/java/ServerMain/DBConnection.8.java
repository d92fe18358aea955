package ServerMain;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DBConnection extends SendMultiple {
    SocketConnection socketObj;

    protected void DeleteTask(JSONObject obj) {
        JSONArray taskid = (JSONArray) obj.get("S");
        Iterator it = taskid.iterator();
        while (it.hasNext()) {
            Long l = (Long) it.next();
            int staskid = l.intValue();
            l = (Long) obj.get("F");
            int fl = l.intValue();
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("Id", new Integer(24));
            jsonObj.put("S", new Integer(staskid));
            String gu = "";
            String suser = "";
            ResultSet rs = null;
            try {
                if (fl == 0) { // delete the task for all of its users
                    rs = GlobalFields.db.conn.createStatement().executeQuery("select userid from taskuser where staskid = " + staskid);
                    while (rs.next()) {
                        int receiverId = rs.getInt(1);
                        cmdSend(receiverId, jsonObj);
                        if (!GlobalFields.userConnection.containsKey(receiverId)) {
                            suser = suser + receiverId + ",";
                        }
                    }
                    PreparedStatement updateDelete = GlobalFields.db.conn.prepareStatement("UPDATE TaskUser SET deleted = ? where STaskId = " + staskid);
                    updateDelete.setBoolean(1, true);
                    updateDelete.execute();
                    updateDelete.close();
                    try {
                        PreparedStatement updateStatement = GlobalFields.db.conn.prepareStatement("update Task set LastUpdated = ? where STaskId = " + staskid);
                        java.util.Date tStamp = new java.util.Date();
                        updateStatement.setDate(1, new java.sql.Date(tStamp.getTime()));
                        updateStatement.execute();
                        updateStatement.close();
                    } catch (Exception e) {
                    }
                    GlobalFields.db.conn.createStatement().executeUpdate("delete from UserReport where STaskId = " + staskid);
                } else if (fl == 4) { // delete the task for its users that have completed it
                    rs = GlobalFields.db.conn.createStatement().executeQuery("select userid from taskuser where staskid = " + staskid + " and TStatus = 'C'");
                    while (rs.next()) {
                        int receiverId = rs.getInt(1);
                        cmdSend(receiverId, jsonObj);
                        if (GlobalFields.userConnection.containsKey(receiverId)) {
                            suser = suser + receiverId + ",";
                        }
                    }
                    PreparedStatement updateDelete = GlobalFields.db.conn.prepareStatement("UPDATE TaskUser SET deleted = ? where STaskId = " + staskid + " and TStatus = 'C'");
                    updateDelete.setBoolean(1, true);
                    updateDelete.execute();
                    updateDelete.close();
                    try {
                        PreparedStatement updateStatement = GlobalFields.db.conn.prepareStatement("update Task set LastUpdated = ? where STaskId = " + staskid);
                        java.util.Date tStamp = new java.util.Date();
                        updateStatement.setDate(1, new java.sql.Date(tStamp.getTime()));
                        updateStatement.execute();
                        updateStatement.close();
                    } catch (Exception e) {
                    }
                    ResultSet rs1 = null;
                    try {
                        rs1 = GlobalFields.db.conn.createStatement().executeQuery("select userid from TaskUser where staskid = " + staskid + " and deleted = 1");
                        if (rs1.next()) {
                            int recid = rs1.getInt(1);
                            GlobalFields.db.conn.createStatement().executeUpdate("delete from UserReport where STaskId = " + staskid + " and UserId = " + recid);
                        }
                    } catch (Exception e) {
                    } finally {
                        try {
                            rs1.close();
                        } catch (Exception e) {
                        }
                    }
                }
                else if (fl == 1) {
                    //	single User
                    l = (Long) obj.get("U");
                    gu = String.valueOf(l);
                    int receiverId = l.intValue();
                    cmdSend(receiverId, jsonObj);
                    if (!GlobalFields.userConnection.containsKey(receiverId)) {
                        suser = suser + receiverId + ",";
                    }
                    PreparedStatement updateDelete = GlobalFields.db.conn.prepareStatement("UPDATE TaskUser  SET deleted = ? where STaskId = " + staskid + " and UserId = " + receiverId);
                    updateDelete.setBoolean(1, true);
                    updateDelete.execute();
                    try {
                        PreparedStatement updateStatement = GlobalFields.db.conn.prepareStatement("update Task set LastUpdated = ? where STaskId = " + staskid);
                        java.util.Date tStamp = new java.util.Date();
                        updateStatement.setDate(1, new java.sql.Date(tStamp.getTime()));
                        updateStatement.execute();
                        updateStatement.close();
                    } catch (Exception e) {
                    }
                    GlobalFields.db.conn.createStatement().executeUpdate("delete from UserReport where STaskId = " + staskid + " and UserId = " + receiverId);
                } else if (fl == 3) {
                    //	this will be completed status. Send to multiple users
                    gu = (String) obj.get("U");
                    String temp[] = gu.split(",");
                    for (int i = 0; i < temp.length; i++) {
                        int receiverId = Integer.parseInt(temp[i]);
                        cmdSend(receiverId, jsonObj);
                        if (!GlobalFields.userConnection.containsKey(receiverId)) {
                            suser = suser + receiverId + ",";
                        }
                        PreparedStatement updateDelete = GlobalFields.db.conn.prepareStatement("UPDATE TaskUser SET deleted = ? where STaskId = " + staskid + " and UserId = " + receiverId + " and TStatus = 'C'");
                        updateDelete.setBoolean(1, true);
                        updateDelete.execute();
                        try {
                            PreparedStatement updateStatement = GlobalFields.db.conn.prepareStatement("update Task set LastUpdated = ? where STaskId = " + staskid);
                            java.util.Date tStamp = new java.util.Date();
                            updateStatement.setDate(1, new java.sql.Date(tStamp.getTime()));
                            updateStatement.execute();
                            updateStatement.close();
                        } catch (Exception e) {
                        }

                        ResultSet rs1 = null;
                        try {
                            rs1 = GlobalFields.db.conn.createStatement().executeQuery("select userid from TaskUser where staskid = " + staskid + " and deleted = 1");
                            if (rs1.next()) {
                                int recid = rs1.getInt(1);
                                GlobalFields.db.conn.createStatement().executeUpdate("delete from UserReport where STaskId = " + staskid + " and UserId = " + recid);
                            }
                        } catch (Exception e) {
                        } finally {
                            try {
                                rs1.close();
                            } catch (Exception e) {
                            }
                        }

                    }
                } else if (fl == 2) {
                    //	Send to multiple users
                    gu = (String) obj.get("U");
                    String temp[] = gu.split(",");
                    for (int i = 0; i < temp.length; i++) {
                        int receiverId = Integer.parseInt(temp[i]);
                        cmdSend(receiverId, jsonObj);
                        if (!GlobalFields.userConnection.containsKey(receiverId)) {
                            suser = suser + receiverId + ",";
                        }
                        PreparedStatement updateDelete = GlobalFields.db.conn.prepareStatement("UPDATE TaskUser SET deleted = ? where STaskId = " + staskid + " and UserId = " + receiverId);
                        updateDelete.setBoolean(1, true);
                        updateDelete.execute();
                        try {
                            PreparedStatement updateStatement = GlobalFields.db.conn.prepareStatement("update Task set LastUpdated = ? where STaskId = " + staskid);
                            java.util.Date tStamp = new java.util.Date();
                            updateStatement.setDate(1, new java.sql.Date(tStamp.getTime()));
                            updateStatement.execute();
                            updateStatement.close();
                        } catch (Exception e) {
                        }
                        GlobalFields.db.conn.createStatement().executeUpdate("delete from UserReport where STaskId = " + staskid + " and UserId = " + receiverId);
                    }
                }
                ResultSet ds = null;
                try {
                    if (fl != 0) {
                        if ((suser.isEmpty())) {
                            ds = GlobalFields.db.conn.createStatement().executeQuery("select count(*) from TaskUser where STaskId = " + staskid + " and  deleted = 0");
                            ds.next();
                            int count = ds.getInt(1);
                            if (count == 0) {
                                GlobalFields.db.conn.createStatement().executeUpdate("delete from Task where STaskId = " + staskid);
                                GlobalFields.db.conn.createStatement().executeUpdate("delete from TaskUser where STaskId = " + staskid);
                            }
                        }
                    }
                } catch (Exception e) {
                } finally {
                    try {
                        ds.close();
                    } catch (Exception e) {
                    }
                }
                ResultSet rs1 = null;
                try {
                    rs1 = GlobalFields.db.conn.createStatement().executeQuery("select userid from TaskUser where staskid = " + staskid + " and deleted = 0");
                    rs1.next();
                    if (fl != 0) {
                        JSONObject jObj = new JSONObject();
                        jObj.put("Id", new Integer(76));
                        jObj.put("S", staskid);
                        jObj.put("U", gu);
                        do {
                            int receiverId = rs1.getInt(1);
                            cmdSend(receiverId, jObj);
                        } while (rs1.next());
                    }
                } catch (Exception e) {
                } finally {
                    try {
                        rs1.close();
                    } catch (Exception e) {
                    }
                }
            } catch (SQLException se) {
                new writeLog(se, "DBConnection.java", "DeleteTask");
            }
        }
    }

    protected void ClientTaskEdit(JSONObject obj, int userid) {
        Long l = (Long) obj.get("SId");
        int staskid = l.intValue();
        int pid = 0;
        String pname = "  ";
        try {
            JSONObject task = (JSONObject) obj.get("T");
            if (task.containsKey("PId")) {
                pid = ((Long) task.get("PId")).intValue();
                pname = (String) task.get("J");
            }
        } catch (Exception e) {
        }
        if (isTaskDeleted(staskid, userid)) {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("Id", new Integer(59));
            jsonObj.put("S", staskid);
            socketObj.Pack(jsonObj.toJSONString());
            return;
        }
        JSONObject task = (JSONObject) obj.get("T");
        String query = "update Task set ";
        EditQuery editObj = new EditQuery(task, query, staskid, userid, socketObj, staskid);
        query = editObj.query;
        ArrayList alist = editObj.alist;
        query = query + "Synchronize = '', LastUpdated = ? where STaskId = " + staskid;
        java.util.Date tStamp = new java.util.Date();
        String lastUpdateDateTime = String.valueOf(tStamp.getTime());
        //	update the sort order
        if (task.containsKey("G")) {
            l = (Long) task.get("G");
            int sortorder = l.intValue();
            try {
                PreparedStatement prep = GlobalFields.db.conn.prepareStatement("update TaskUser set SortOrder = " + sortorder + " where STaskId = " + staskid);
                prep.executeUpdate();
                prep.close();
            } catch (Exception e) {
                new writeLog(e, "DBConnection.java", "ClientTaskEdit");
            }
        }

        try {
            PreparedStatement prep = GlobalFields.db.conn.prepareStatement(query);
            Iterator it = alist.iterator();
            int c = 1;
            while (it.hasNext()) {
                EditRecord rec = (EditRecord) it.next();
                switch (rec.flag) {
                    case 0:
                        prep.setInt(c, rec.i);
                        break;
                    case 1:
                        prep.setBoolean(c, rec.b);
                        break;
                    case 2:
                        prep.setDate(c, rec.d);
                        break;
                    case 3:
                        prep.setString(c, rec.s);
                        break;
                }
                c++;
            }
            prep.setDate(c, new java.sql.Date(tStamp.getTime()));
            prep.execute();
            prep.close();
            ResultSet rs = GlobalFields.db.conn.createStatement().executeQuery("select t.TaskId, tu.UserId from Task t left join TaskUser tu on t.STaskId = tu.STaskId where t.STaskId = " + staskid);
            rs.next();
            int tid = rs.getInt(1);
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("Id", new Integer(9));
            jsonObj.put("Tid", tid);
            jsonObj.put("Sid", staskid);
            jsonObj.put("LUD", lastUpdateDateTime);
            jsonObj.put("U", rs.getInt(2));
            jsonObj.put("F", new Boolean(false));
            String command = jsonObj.toJSONString();
            //	send to the other clients of the same user
            if (GlobalFields.userConnection.containsKey(userid)) {
                ArrayList alist1 = GlobalFields.userConnection.get(userid);
                String current = socketObj.getIP();
                jsonObj.put("T", task);
                String jsonstring = jsonObj.toJSONString();
                Iterator iter = alist1.iterator();
                while (iter.hasNext()) {
                    SocketConnection instance = (SocketConnection) iter.next();
                    String address = instance.getIP();
                    if (!address.equals(current)) {
                        instance.Pack(jsonstring);
                    }
                }
            }
            socketObj.Pack(command);
        } catch (Exception e) {
            e.printStackTrace();
            new writeLog(e, "DBConnection.java", "ClientTaskEdit");
        }
        //	delete the project once no task refers to it any more
        if (pname.isEmpty()) {
            int count1 = isTaskExist(pid);
            if (count1 == 0) {
                new DeleteProject(pid);
            }
        }
        //	Step1: Maxstatus
        //	Step2: update_task
        task.put("M", getMaxStatus(staskid));
        sendUpdateTask(staskid, userid, task);
    }
}
