package ServerMain;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DBConnection extends SendMultiple
{
    
 
    SocketConnection socketObj;

    /**
     * *************************************************************************
     * Function : To set the user
     * repeated option changes. Parameters : T-Task ID, U- User ID, A-Start
     * Date, D-Due Date, S-Assigned Status, P-Assigned Progress, Y-Assigned
     * Repeted
     *
     ***************************************************************************
     */
    protected void setRepeatUpdate(JSONObject obj) {
        
        Long number = (Long) obj.get("T");
        Long userNumber = (Long) obj.get("U");
        int staskid = number.intValue();
        int uid = userNumber.intValue();
        java.util.Date tStamp = new java.util.Date();
        String lastUpdateDateTime = String.valueOf((tStamp).getTime());
        number = (Long) obj.get("A");
        java.util.Date sdate = new java.util.Date(number);
        Date startdate = new Date(sdate.getTime());
        String status = (String) obj.get("S");
        number = (Long) obj.get("P");
        int progress = number.intValue();
        String syn = (String) obj.get("Y");
        PreparedStatement prep;
        try 
        {
            prep = GlobalFields.db.conn.prepareStatement("update TaskUser set TStatus = ? where STaskId = " + staskid + " AND UserId = " + uid + ";");
            prep.setString(1, status);
            prep.execute();
            prep.close();
        } catch (Exception e) {
            new writeLog(e, "DBConnection.java", "setRepeatUpdate");
        }
        try 
        {
            prep = GlobalFields.db.conn.prepareStatement("update Task set Status = ? where STaskId = " + staskid + ";");
            prep.setString(1, status);
            prep.execute();
            prep.close();
        } catch (Exception e) {
            new writeLog(e, "DBConnection.java", "setRepeatUpdate");
        }
        if (obj.containsKey("D"))
        {
            number = (Long) obj.get("D");
            java.util.Date ddate = new java.util.Date(number);
            Date duedate = new Date(ddate.getTime());
            try 
            {
                prep = GlobalFields.db.conn.prepareStatement("update Task set StartDateTime = ?, DueDateTime = ?, Progress = ?, Synchronize = ?, LastUPdated = ? where STaskId = " + staskid + ";");
                prep.setDate(1, startdate);
                prep.setDate(2, duedate);
                prep.setInt(3, progress);
                prep.setString(4, syn);
                prep.setDate(5, new Date(tStamp.getTime()));
                prep.execute();
                prep.close();
            } catch (Exception e) {
                new writeLog(e, "DBConnection.java", "setRepeatUpdate");
            }
        } else {
            try 
            {
                prep = GlobalFields.db.conn.prepareStatement("update Task set StartDateTime = ?, Progress = ?, Synchronize = ?, LastUPdated = ? where STaskId = " + staskid + ";");
                prep.setDate(1, startdate);
                prep.setInt(2, progress);
                prep.setString(3, syn);
                prep.setDate(4, new Date(tStamp.getTime()));
                prep.execute();
                prep.close();
            } catch (Exception e) {
                new writeLog(e, "DBConnection.java", "setRepeatUpdate");
            }
        }
        ResultSet rs = null;
        try 
        {
            rs  = GlobalFields.db.conn.createStatement().executeQuery("select t.TaskId from Task t left join TaskUser tu on t.STaskId = tu.STaskId where t.STaskId = " + staskid);
            rs.next();
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("Id", new Integer(9));
            jsonObj.put("Tid", rs.getInt(1));
            jsonObj.put("Sid", staskid);
            jsonObj.put("LUD", lastUpdateDateTime);
            jsonObj.put("F", new Boolean(false));
            String command = jsonObj.toJSONString();
            socketObj.Pack(command);
        } catch (Exception e) {
            new writeLog(e, "DBConnection.java", "setRepeatUpdate");
        } finally {
            try {
                rs.close();
            } catch (Exception e) {
            }
        }
    }

   /**
     * *************************************************************************
     * Function : To set the task status
     * and progress. Parameters : T-Task ID, U-User ID, S-Assigned Status, P-Assigned
     * Progress
     *
     ***************************************************************************
     */
    protected void setStatus(JSONObject obj) 
    {
        Long number = (Long) obj.get("T");
        Long userNumber = (Long) obj.get("U");
        int staskid = number.intValue();
        int uid = userNumber.intValue();
        if(isTaskDeleted(staskid,uid))
        {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("Id", new Integer(59));
            jsonObj.put("S",staskid);
            socketObj.Pack(jsonObj.toJSONString());
            return;
        }
        java.util.Date tStamp = new java.util.Date();
        String lastUpdateDateTime = String.valueOf((tStamp).getTime());
        PreparedStatement prep,ps;
        ResultSet rs = null;
        JSONObject changeStatus = new JSONObject();
        if (obj.containsKey("S")) 
        {
            String status = (String) obj.get("S");
            changeStatus.put("A", status);
            ResultSet ds = null;
            ResultSet rset = null;
            try 
            {
                if (status.equalsIgnoreCase("C"))
                {
                    prep = GlobalFields.db.conn.prepareStatement("update TaskUser set TStatus = ? where STaskId = " + staskid + ";");
                    prep.setString(1, status);
                    prep.execute();
                    prep.close();
                    try
                    {
                        rset = GlobalFields.db.conn.createStatement().executeQuery("select count(*) from TaskUser where STaskId = "+staskid+" and deleted = 0");
                        rset.next();
                        int count = rset.getInt(1);
                        rset.close();
                        if(count > 1)
                        {
                            JSONObject jsonObj = new JSONObject();
                            jsonObj.put("Id", new Integer(89));
                            jsonObj.put("S", staskid);
                            jsonObj.put("L", lastUpdateDateTime);
                            String current = socketObj.getIP();
                            ResultSet rs1 = null;
                            try
                            {
                                rs1 = GlobalFields.db.conn.createStatement().executeQuery("select UserId from TaskUser where STaskId = "+staskid+" and deleted = 0");
                                while(rs1.next())
                                {
                                    int userid = rs1.getInt("UserId");
                                    cmdSendConnectedUsers(userid, jsonObj, current);
                                }
                            }catch(Exception e){}
                            finally
                            {
                                try{rs1.close();}catch(Exception e){}
                            }
                        }
                    }catch(Exception e){}
                    finally
                    {
                        try{rset.close();}catch(Exception e){}
                    }
                }else{
                    prep = GlobalFields.db.conn.prepareStatement("update TaskUser set TStatus = ? where STaskId = " + staskid + " AND UserId = " + uid + ";");
                    prep.setString(1, status);
                    prep.execute();
                    prep.close(); 
                }
                ds = GlobalFields.db.conn.createStatement().executeQuery("select TaskType, Local from Task where STaskId = " + staskid);
                String taskType = ds.getString("TaskType");
                boolean localPublic = ds.getBoolean("Local");
                ds.close();
                if(taskType.equals("O") && (!localPublic))
                {
                     rset = GlobalFields.db.conn.createStatement().executeQuery("select count(distinct(TStatus)) from TaskUser where STaskId = "+staskid+" and deleted = 0");
                     rset.next();
                     int count = rset.getInt(1);
                     rset.close();
                     if(count > 1)
                     {
                         ps = GlobalFields.db.conn.prepareStatement("update Task set LastUpdated = ?, Status = ? where STaskId = "+staskid+";");
                         ps.setDate(1, new Date(tStamp.getTime()));
                         ps.setString(2, "");
                         ps.execute();
                         ps.close();
                     }else{
                         ps = GlobalFields.db.conn.prepareStatement("update Task set LastUpdated = ?, Status = ? where STaskId = "+staskid+";");
                         ps.setDate(1, new Date(tStamp.getTime()));
                         ps.setString(2, status);
                         ps.execute();
                         ps.close();
                     }
                }else{
                    ps = GlobalFields.db.conn.prepareStatement("update Task set LastUpdated = ?, Status = ? where STaskId = "+staskid+";");
                    ps.setDate(1, new Date(tStamp.getTime()));
                    ps.setString(2, status);
                    ps.execute();
                    ps.close();
                }
                if (status.equalsIgnoreCase("C")) 
                {
                    Date StartDate = null;
                    Long d = (Long) obj.get("D");
                    if (d != null) 
                    {
                        java.util.Date date = new java.util.Date(d);
                        StartDate = new Date(date.getTime());
                        changeStatus.put("C", d);
                    }
                    PreparedStatement prepc = GlobalFields.db.conn.prepareStatement("update Task set CompletedDateTime = ? where STaskId = " + staskid + ";");
                    prepc.setDate(1, StartDate);
                    prepc.execute();
                    prepc.close();
                }
            } catch (SQLException se) {
                new writeLog(se, "DBConnection.java", "setStatus");
            } finally {
                try {
                    ds.close();
                } catch (Exception e) {
                }
                try {
                    rset.close();
                } catch (Exception e) {
                }
            }
        }
        if (obj.containsKey("P")) {
            number = (Long) obj.get("P");
            changeStatus.put("O", String.valueOf(number.intValue()));
            try {
                prep = GlobalFields.db.conn.prepareStatement("update Task set Progress = ? where STaskId = " + staskid + ";");
                prep.setInt(1, number.intValue());
                prep.execute();
                prep.close();
                ps = GlobalFields.db.conn.prepareStatement("update Task set LastUpdated = ? where STaskId = "+staskid+";");
                ps.setDate(1, new Date(tStamp.getTime()));
                ps.execute();
                ps.close();
            } catch (SQLException se) {
                new writeLog(se, "DBConnection.java", "setStatus");
            }
        }
        changeStatus.put("M", getMaxStatus(staskid));
        sendUpdateTask(staskid,uid,changeStatus);
        try 
        {
            rs  = GlobalFields.db.conn.createStatement().executeQuery("select t.TaskId, tu.UserId from Task t left join TaskUser tu on t.STaskId = tu.STaskId where t.STaskId = " + staskid);
            rs.next();
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("Id", new Integer(9));
            jsonObj.put("Tid", rs.getInt(1));
            jsonObj.put("Sid", staskid);
            jsonObj.put("LUD", lastUpdateDateTime);
            jsonObj.put("F", new Boolean(false));
            String command = jsonObj.toJSONString();
            socketObj.Pack(command);
            obj.put("L",lastUpdateDateTime);
            cmdSend(uid,obj);
        } catch (Exception e) {
            new writeLog(e, "DBConnection.java", "setStatus");
        } finally {
            try {
                rs.close();
            } catch (Exception e) {
            }
        }
    }
    
  


     // Stores an admin task and sends it, with its assignees, to each receiver
     protected void SendTaskToUser(JSONObject obj)
     {
        JSONObject receiverid = (JSONObject) obj.get("RId");
        JSONArray taskdetail = (JSONArray) obj.get("T");
        ArrayList alist = insertAdminTask(taskdetail,receiverid,"0");
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("T",taskdetail.get(16));
        jsonObj.put("S",alist.get(1));
        jsonObj.put("Id",62);
        socketObj.Pack(jsonObj.toJSONString());
        taskdetail.set(16, alist.get(1));
        taskdetail.add(alist.get(2));
        int sid = Integer.parseInt(alist.get(1).toString());
        ResultSet rs = null;
        Iterator iterate = receiverid.entrySet().iterator();
        JSONObject tuser = new JSONObject();
        while (iterate.hasNext()) 
        {
            Map.Entry entry = (Map.Entry) iterate.next();
            int userid = Integer.parseInt((String) entry.getKey());
            try 
            {
                rs = GlobalFields.db.conn.createStatement().executeQuery("select u.[Displayname], g.Role from User u left join GroupUser g on u.[uid] = g.Uid where u.uid = " + userid);
                rs.next();
                JSONArray ar = new JSONArray();
                ar.add(rs.getString("Displayname"));
                ar.add(rs.getString("Role"));
                tuser.put(userid, ar);
                rs.close();
            } catch (Exception e) {
                new writeLog(e, "DBConnection.java", "SendTaskToUser");
            } finally {
                try {
                    rs.close();
                } catch (Exception e) {
                }
            }
        }
        ResultSet r_s = null;
        Iterator ud = receiverid.entrySet().iterator();
        while (ud.hasNext()) 
        {
            Map.Entry entry = (Map.Entry) ud.next();
            int userid = Integer.parseInt((String) entry.getKey());
            taskdetail.set(12, userid);
            String title = (String) entry.getValue();
            String template = "";
            if (!title.trim().equals("")) 
            {
                ResultSet rs1 = null;
                try 
                {
                    PreparedStatement templatePrep = GlobalFields.db.conn.prepareStatement("select Ontime, DTime from ReportTemplate where Title = ?");
                    templatePrep.setString(1, title);
                    rs1 = templatePrep.executeQuery();
                    rs1.next();
                    boolean ontime = rs1.getBoolean(1);
                    if (ontime) {
                        template = "On Time " + rs1.getString(2);
                    } else {
                        template = "For Every " + rs1.getString(2);
                    }
                } catch (Exception e) {
                    new writeLog(e, "DBConnection.java", "SendTaskToUser");
                } finally {
                    try {
                        rs1.close();
                    } catch (Exception e) {
                    }
                }
            }
            taskdetail.add(template);
            try
            {
                 r_s = GlobalFields.db.conn.createStatement().executeQuery("select SortOrder from TaskUser where UserId = " + userid + " and STaskId =" + sid + " and deleted=0");
                taskdetail.set(17, r_s.getInt("SortOrder"));
                r_s.close();
             } catch (Exception e){
                new writeLog(e, "DBConnection.java", "SendTaskToUser");
            } finally {
                    try{r_s.close();}catch(Exception e){}
                }
             JSONObject task = new JSONObject();
             task.put("Id", 35);
             task.put("T", taskdetail);
             task.put("U", tuser);
             cmdSend(userid,task);
        } 
    }

    /**
     * *************************************************************************
     * Function : To SEND users list
     *
     ***************************************************************************
     */
    protected void SendUser(int userid) 
    {  
        ResultSet rset = null;
        try 
        {
            rset = GlobalFields.db.conn.createStatement().executeQuery("select role from GroupUser where uid = " + userid);
            ArrayList<String> userRole = new ArrayList<>();
            while (rset.next()) 
            {
                String role = rset.getString(1);
                if (!(userRole.contains(role))) 
                {
                    userRole.add(role);
                }
            }
            JSONObject obj = new JSONObject();
            obj.put("Id", 12);
            JSONArray list = new JSONArray();
            for (String role : userRole) 
            {
                ResultSet rs;
                if (role.equalsIgnoreCase("A")) 
                {
                    ResultSet rs1 = GlobalFields.db.conn.createStatement().executeQuery("select u.* ,g.[Role] from user U  join groupuser g on g.uid = u.Uid and g.gid = 0 ");
                    while (rs1.next()) 
                    {
                        JSONArray jsonArray = new JSONArray();
                        jsonArray.add(rs1.getString(1));
                        jsonArray.add(rs1.getString(2));
                        jsonArray.add(rs1.getString(3)); 
                        jsonArray.add(rs1.getString(4));
                        jsonArray.add(rs1.getString(5));
                        jsonArray.add(rs1.getString(6));
                        jsonArray.add(rs1.getString(7));
                        jsonArray.add(rs1.getString(9));
                        jsonArray.add(rs1.getString(8));
                        jsonArray.add(new Integer(0));
                        list.add(jsonArray);
                    }
                    rs = GlobalFields.db.conn.createStatement().executeQuery("select g1.[gname], g.[Gid], g.[Role], u.* from user u left join groupuser g on u.[uid] = g.uid left join groups g1 on g1.[Gid] = g.gid where u.uid in (select uid from groupuser where gid in (select gid from groups)) order by g.gid");
                } else if (role.equalsIgnoreCase("T")) 
                {
                    rs = GlobalFields.db.conn.createStatement().executeQuery("select g2.[gname], g2.[gid],g.[Role], u.* from user u left join groupuser g on g.[uid] = u.[uid] left join groups g2 on g2.[gid] = g.gid where u.uid in (select g.uid from groupuser where g.gid in (select g1.gid from groupleader g1 where g1.lid = " + userid + " ))");
                    
                }else {
                         rs = GlobalFields.db.conn.createStatement().executeQuery("select g1.[gname], g.gid, g.role, u.* from User u left join groupuser g on u.[uid] = g.uid left join groups g1 on g1.[Gid] = g.gid where u.uid = " + userid);
                }
                while (rs.next()) 
                {
                    String gname = rs.getString(1);
                    JSONArray jsonArray = new JSONArray();
                    jsonArray.add(rs.getString(4) + "@" + gname);
                    jsonArray.add(rs.getString(5));
                    jsonArray.add(rs.getString(6));
                    jsonArray.add(rs.getString(7));
                    jsonArray.add(rs.getString(8));
                    jsonArray.add(rs.getString(9));
                    jsonArray.add(rs.getString(10));
                    jsonArray.add(rs.getString(3));
                    jsonArray.add(rs.getString(11));
                    jsonArray.add(rs.getInt(2));
                    list.add(jsonArray);
                }
            }

            obj.put("L", list);
            socketObj.Pack(obj.toJSONString());
        } catch (SQLException se) {
            new writeLog(se, "DBConnection.java", "SendUser");
        } finally {
            try {
                rset.close();
            } catch (Exception e) {
            }
        }
           
    }

    // Sends the description of the task whose id leads the "^"-separated key
    protected void sendTaskDescription(JSONObject obj)
    {
        String s = (String)obj.get("S");
        StringTokenizer token = new StringTokenizer(s,"^");
        int staskid = Integer.parseInt(token.nextToken());
        ResultSet rs  = null;
        try 
        {
            rs = GlobalFields.db.conn.createStatement().executeQuery("select Description from Task where STaskId = "+staskid);
            rs.next();
            String des = rs.getString("Description");
            JSONArray array = new JSONArray();
            array.add(des);
            JSONObject json = new JSONObject();
            json.put("Id",64);
            json.put("S", s);
            json.put("D", array);
            socketObj.Pack(json.toJSONString());
        }catch(Exception e){
            new writeLog(e,"DBConnection.java","sendTaskDescription");
        }finally{
            try{rs.close();}catch(Exception e){}
        }
    }
    
    
    
    // Sends each assignee's status of a task, keyed by display name
    protected void  Statussendtoadmin(JSONObject obj)
    {
        ResultSet rs1 = null;
        try{
            
        Long number = (Long) obj.get("S");
        int staskid = number.intValue();
        
         rs1 = GlobalFields.db.conn.createStatement().executeQuery("select tu.TStatus ,u.Displayname from TaskUser tu left join User u on u.[uid] = tu.UserId where tu.STaskId = "+staskid+" and tu.deleted = 0");
         JSONObject obj1 = new JSONObject();
        obj1.put("Id", 88);
       
        while(rs1.next())
            {
               JSONArray arr = new JSONArray();
                arr.add(rs1.getString("TStatus"));
                arr.add(rs1.getString("Displayname"));
                obj1.put(rs1.getString("Displayname"), arr);
               
             }
            
        socketObj.Pack(obj1.toJSONString());
         
        rs1.close();
        
        
        }catch(SQLException se){
          System.out.println(se);  
        
        }finally{
        
            try{rs1.close();}catch(Exception e){}
        }
        
    
    
    }
    
    
}
