package ServerMain;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DBConnection extends SendMultiple {
    SocketConnection socketObj;

    protected void SetUserReport(JSONObject obj, int userid, boolean flag){
        if (flag){
            //Make a date object for the rows
            try{
                java.util.Date tStamp = new java.util.Date();
                Date LastUpdate = new java.sql.Date(tStamp.getTime());
                JSONArray arr = (JSONArray) obj.get("R");
                Long boxed = (Long) arr.get(0);
                int staskid = boxed.intValue();
                //Check if the staskid have been deleted
                if (!isTaskDeleted(staskid, userid)) {
                    boxed = (Long) arr.get(1);
                    int progress = boxed.intValue();
                    String notes = (String) arr.get(2);
                    Long date = Long.valueOf((String) arr.get(3));
                    Date producedate = new Date(date);

                    PreparedStatement ps = GlobalFields.db.conn.prepareStatement("Insert into UserReport " +
                            "(LastUpdate, UserId, STaskId, Progress, Notes, ProduceDate)" +
                            "values (?, ?, ?, ?, ?,?);");
                    //try to execute the insert query
                    ps.setDate(1, LastUpdate);
                    ps.setInt(2, userid);
                    ps.setInt(3, staskid);
                    ps.setInt(4, progress);
                    ps.setString(5, notes);
                    ps.setDate(6, producedate);
                    ps.execute();
                    ps.close();

                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("Id",new Integer(65));
                    jsonObj.put("D", String.valueOf(LastUpdate.getTime()));
                    jsonObj.put("S", staskid);
                    jsonObj.put("U", userid);
                    cmdSend(userid, jsonObj);
                    //now send the added row to the other connections of this user
                    if (GlobalFields.userConnection.containsKey(userid)) {
                        ArrayList alist1 = GlobalFields.userConnection.get(userid);
                        String current = socketObj.getIP();
                        Iterator it = alist1.iterator();
                        jsonObj.put("N", notes);
                        jsonObj.put("P", String.valueOf(producedate.getTime()));
                        jsonObj.put("O", progress);
                        while (it.hasNext()) {
                            SocketConnection instance = (SocketConnection) it.next();
                            String address = instance.getIP();
                            if (!address.equals(current)) {
                                instance.Pack(jsonObj.toJSONString());
                            }
                        }
                    }
                } else{
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("Id",new Integer(59));
                    jsonObj.put("S", staskid);
                    socketObj.Pack(jsonObj.toJSONString());
                }

            }catch(Exception se){
                new writeLog(se,"DBConnection.java","SetUserReport");
            }
        } else {

            //Make a date object for the rows
            java.util.Date tStamp = new java.util.Date();
            Date LastUpdate = new java.sql.Date(tStamp.getTime());
            Iterator it = obj.entrySet().iterator();

            while (it.hasNext()) {
                try{
                    Map.Entry entry = (Map.Entry) it.next();
                    String key = (String) entry.getKey();
                    //skip the key that only holds the command id
                    if (!key.trim().equalsIgnoreCase("Id")) {
                        //Get the JSON array that parsed from the json object.
                        JSONArray array = (JSONArray) entry.getValue();
                        Long boxed = Long.parseLong((String)array.get(0));
                        Date producedate = new Date(boxed);

                        boxed = (Long) array.get(1);
                        int staskid = boxed.intValue();
                        boxed = (Long) array.get(2);
                        int progress = boxed.intValue();
                        String notes = (String) array.get(3);
                        //Now insert this to user report database
                        PreparedStatement ps = GlobalFields.db.conn.prepareStatement("Insert into UserReport "+
                                "(LastUpdate, UserId, STaskId, Progress, Notes, ProduceDate) values (?, ?, ?, ?, ?, ?)");
                        ps.setDate(1,LastUpdate);
                        ps.setInt(2,userid);
                        ps.setInt(3,staskid);
                        ps.setInt(4,progress);
                        ps.setString(5,notes);
                        ps.setDate(6, producedate);
                        ps.execute();
                        ps.close();
                        JSONObject jsonObj = new JSONObject();
                        jsonObj.put("Id",new Integer(65));
                        jsonObj.put("D", String.valueOf(LastUpdate.getTime()));
                        jsonObj.put("S", staskid);
                        jsonObj.put("U", userid);
                        cmdSend(userid, jsonObj);
                    }
                }catch(Exception e){
                    new writeLog(e, "DBConnection.java", "SetUserReport");
                }
            }

        }
    }

    protected void SendTaskReport(JSONObject json) {

        Long staskBox = (Long)json.get("S");
        Long pageBox = (Long)json.get("P");
        int pageno = pageBox.intValue();
        int staskid = staskBox.intValue();
        ResultSet rs = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put("Id",48);
            obj.put("Sid",new Integer(staskid));
            rs = GlobalFields.db.conn.createStatement().executeQuery("select u.Displayname, u1.* from User u left join " +
                    "UserReport u1 on u.[uid] = u1.UserId where u1.STaskId = " + staskid + " order by u1.ProduceDate desc");

            //Loop through the rs and build a json object back
            int count = 1;
            while (rs.next()){
                //Populate a json array with the next row presently in ResultSet
                if (inrange(pageno,count)){
                    JSONArray array = new JSONArray();
                    array.add(rs.getString(1));
                    array.add(rs.getString(2));
                    array.add(rs.getInt(4));
                    array.add(rs.getInt(5));
                    array.add(rs.getString(6));
                    array.add(rs.getInt(3));
                    obj.put(count,array);
                }
                count++;
            }
            obj.put("RT",count-1);
            //send this json back
            socketObj.Pack(obj.toJSONString());

        } catch (Exception e) {
            e.printStackTrace();
            new writeLog(e, "DBConnection.java", "SendTaskReport");
        } finally {

            try {
                rs.close();
            } catch (Exception e) {
            }

        }
    }

    protected void SendStatusReport(JSONObject json) {

        try {
            String date = (String)json.get("L");
            Long userBox = (Long)json.get("U");
            int userid = userBox.intValue();
            ResultSet rs = null;
            if (date == null) {
                //Request for all the status reports if there havent been a log date defined for this client
                PreparedStatement prep = GlobalFields.db.conn.prepareStatement("select u.Displayname, " +
                        "u1.* from User u left join UserReport u1 on u.[uid] = u1.UserId " +
                        "left join TaskUser tu on u1.STaskId = tu.STaskId " +
                        "where u1.UserId = ? and tu.deleted = ?");
                prep.setInt(1, userid);
                prep.setBoolean(2, false);
                rs = prep.executeQuery();
            } else {
                Long boxed = Long.valueOf(date);
                Date sqldate = new Date((long) boxed);
                //Get the data from database which was pass the last log date
                PreparedStatement prep = GlobalFields.db.conn.prepareStatement("select u.Displayname, u1.* from User u left join UserReport u1 " +
                        "on u.[uid] = u1.UserId left join TaskUser tu on u1.STaskId = tu.STaskId " +
                        "where u1.LastUpdate > ? and  u1.UserId = ? and tu.deleted = ?");
                prep.setDate(1, sqldate);
                prep.setInt(2, userid);
                prep.setBoolean(3, false);
                rs = prep.executeQuery();
            }

            JSONObject obj = new JSONObject();
            obj.put("Id", 55);
            //Loop through the rs and build a json object back
            int count = 1;
            while (rs.next()) {
                //Populate a json array with the next row presently in ResultSet
                JSONArray array = new JSONArray();
                array.add(rs.getString(1));
                array.add(String.valueOf(rs.getDate(7).getTime())); //last update
                array.add(rs.getInt(4));    //progress
                array.add(rs.getInt(5));    //report id
                array.add(rs.getString(6)); //notes
                array.add(rs.getInt(3));    //stask id
                array.add(rs.getString(2)); //udid
                obj.put(count, array);
                count++;
            }
            //send this json back
            socketObj.Pack(obj.toJSONString());

        } catch (Exception e) {
            new writeLog(e, "DBConnection.java", "SendStatusReport");
        }
    }

    protected void SendReminder(JSONObject json) {

        try {
            String date = (String)json.get("L");
            Long userBox = (Long)json.get("U");
            int userid = userBox.intValue();
            //Query the reminder task ids of this user; the result is not used
            try {
                PreparedStatement prep = GlobalFields.db.conn.prepareStatement("select STaskId from Reminder where UserId=?");
                prep.setInt(1,userid);
                ResultSet rset = prep.executeQuery();
                prep.close();
                rset.close();
            } catch (Exception e) {}
            ResultSet rs = null;
            if (date == null) {
                //Request for all the reminders if there havent been a log date defined for this client
                PreparedStatement prep = GlobalFields.db.conn.prepareStatement("select u1.* from  Reminder u1 where u1.UserId = ?");
                prep.setInt(1,userid);
                rs = prep.executeQuery();

            } else {
                Long boxed = Long.valueOf(date);
                Date sqldate = new Date((long) boxed);
                //Get the data from database which was pass the last log date
                PreparedStatement prep = GlobalFields.db.conn.prepareStatement("select * from Reminder " +
                        "where ProduceDate > ? and UserId = ?");
                prep.setDate(1,sqldate);
                prep.setInt(2,userid);
                rs = prep.executeQuery();
            }

            JSONObject obj = new JSONObject();
            obj.put("Id", 61);
            //Loop through the rs and build a json object back
            int count = 1;
            while (rs.next()) {
                //Populate a json array with the next row presently in ResultSet
                JSONArray array = new JSONArray();
                int staskid = rs.getInt(1);
                array.add(staskid);
                array.add(rs.getInt(2));
                array.add(rs.getString(3));
                array.add(rs.getString(4));
                array.add(rs.getString(5));
                array.add(rs.getString(6));
                array.add(rs.getString(7));
                GregorianCalendar ondate = new GregorianCalendar();
                try {
                    ondate.setTime(rs.getDate(8));
                    array.add(ondate.getTimeInMillis());
                } catch (Exception e) {
                    array.add(null);
                }
                //add in the produce date which is mandatory
                GregorianCalendar pdate = new GregorianCalendar();
                pdate.setTime(rs.getDate(9));
                array.add(pdate.getTimeInMillis());

                obj.put(count, array);
                count++;
            }
            //send this json back
            socketObj.Pack(obj.toJSONString());

        } catch (Exception e) {
            new writeLog(e, "DBConnection.java", "SendReminder");
        }
    }

    protected void Deleteuser(JSONObject obj) {
        try{
            //Extract the string from obj
           String uidText = (String) obj.get("D");
           int uid = Integer.parseInt(uidText);
            //Delete from group leader first so we can delete the user
           try{
               GlobalFields.db.conn.createStatement().executeUpdate("delete from GroupLeader where lid = "+ uid+";");
           }catch (SQLException se){}
            //delete from the group user next
            GlobalFields.db.conn.createStatement().executeUpdate("delete from GroupUser where uid = "+ uid +";");
            //delete from the actual user
            GlobalFields.db.conn.createStatement().executeUpdate("delete from User where uid = "+uid+";");

            //RESET deleted mark to 1 for this user
            PreparedStatement updateDelete = GlobalFields.db.conn.prepareStatement("UPDATE TaskUser SET deleted = ? " +
                    "where UserId = " + uid);
            updateDelete.setBoolean(1, true);
            updateDelete.execute();
            updateDelete.close();

            //check for the task which its ref count is zero after it which we need to delete the task also
            ResultSet rs =  GlobalFields.db.conn.createStatement().executeQuery("select STaskId from TaskUser where UserId = "+ uid+";");
            //for all the result set we delete the task user with the refcount = 0
            while (rs.next()){
                int stid = rs.getInt(1);
                ResultSet ds = GlobalFields.db.conn.createStatement().executeQuery("select count(*) from TaskUser where STaskId = "
                        + rs.getInt(1) +" and deleted = 0");
                int count = ds.getInt(1);
                if (count == 0){
                    //Delete the task
                    GlobalFields.db.conn.createStatement().executeUpdate("delete from Task where STaskId = "+ stid +";");
                    //Delete the taskuser
                    GlobalFields.db.conn.createStatement().executeUpdate("delete from TaskUser where STaskId = " + stid +";");
                } else {
                    //update the task that is related to this user
                    ResultSet rs1 = null;
                    try {
                        PreparedStatement updateStatement = GlobalFields.db.conn.prepareStatement("update Task set LastUpdated = ? " +
                                "where STaskId = " + stid);
                        java.util.Date tStamp = new java.util.Date();
                        updateStatement.setDate(1, new Date(tStamp.getTime()));
                        updateStatement.execute();
                        updateStatement.close();
                        //Retrieve all the user related to this task and send a message.
                        rs1 = GlobalFields.db.conn.createStatement().executeQuery("select userid from taskuser where staskid = " + stid);
                        while (rs1.next()) {
                            int receiverId = rs1.getInt(1);
                            JSONObject obj1 = new JSONObject();
                            obj1.put("Id", 84);
                            obj1.put("S", stid);
                            obj1.put("U", uid);
                            cmdSend(receiverId, obj1);
                        }
                    }catch (Exception e){}
                    finally {
                        try {
                            rs1.close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
            //Now delete the task links, reports and reminders of the user
            try{
                GlobalFields.db.conn.createStatement().executeUpdate("delete from TaskUser where UserId = "+uid+";");
                GlobalFields.db.conn.createStatement().executeUpdate("delete from UserReport where UserId = "+uid+";");
                GlobalFields.db.conn.createStatement().executeUpdate("delete from Reminder where UserId = "+ uid+";");
            }catch (Exception e){
                new writeLog(e, "DBConnection.java", "DeleteRecord");
            }
        }catch (SQLException se){
            new writeLog(se, "DBConnection.java", "Deleteuser");
        }
    }

    protected ArrayList LoginCheck(String username, String password) {
        ArrayList result = new ArrayList(2);
        ResultSet ru = null;
        try {
            //Lets query to see if the username and passwords is correct
            PreparedStatement prep = GlobalFields.db.conn.prepareStatement("select u.uid, gu.Role, u.Displayname from User u left join groupuser gu on u.[uid] = gu.uid  where UPPER(u.Username) = UPPER(?) AND UPPER(u.Password) = UPPER(?)");
            prep.setString(1, username);
            prep.setString(2, password);
            ru = prep.executeQuery();

            //Get the valid username and password, if its not null then they are the valid user

            while (ru.next()) {
                result.clear();
                int userid = ru.getInt(1);
                String role = ru.getString(2);
                String dname = ru.getString(3);
                if (role == null) {
                    result.add(userid);
                    result.add("U"); //assign the default normal user role;
                    result.add(dname);
                } else if (role.equalsIgnoreCase("T")) {
                    //The "Team" role is passed on as it is
                    result.add(userid);
                    result.add(role);
                    result.add(dname);
                } else {
                    result.add(userid);
                    result.add(role);
                    result.add(dname);
                }
            }
        } catch (SQLException se) {
            new writeLog(se, "DBConnection.java", "LoginCheck");

        } finally {
            //close all the stuff
            try {
                ru.close();
            } catch (Exception e) {
            }
        }
        return result;
    }
}
