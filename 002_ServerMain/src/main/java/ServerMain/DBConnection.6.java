package ServerMain;

import java.awt.EventQueue;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class DBConnection extends SendMultiple {

    SocketConnection socketObj;

    protected void EditUser(JSONObject obj) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    int count = 0;
                    int dcount = 0;
                    Iterator it = obj.keySet().iterator();
                    while (it.hasNext()) {
                        String key = (it.next()).toString().trim();
                        if (!(key.equalsIgnoreCase("Id") || key.equalsIgnoreCase("R") || key.equalsIgnoreCase("D"))) {
                            String mRole = (String) obj.get("R");
                            Long l = (Long)obj.get("D");
                            int mUid = l.intValue();
                            PreparedStatement rsdPrep = GlobalFields.db.conn.prepareStatement("select Displayname, Username from User where uid = ?;");
                            rsdPrep.setString(1, key);
                            ResultSet rsd = rsdPrep.executeQuery();
                            String dname = rsd.getString("Displayname");
                            String query = "";
                            String uname = rsd.getString("Username");
                            rsd.close();
                            HashMap<String, String> teamList = new HashMap<String, String>();
                            ResultSet rs = null;
                            try {
                                if (mRole.equalsIgnoreCase("T")) {
                                    PreparedStatement teamPrep = GlobalFields.db.conn.prepareStatement("select g.[gname], gu.[Role] from GroupUser gu left join Groups g on g.[Gid] = gu.Gid left join GroupLeader gl on gl.[Gid] = g.Gid where gl.lid = " + mUid + " and gu.Uid = ?");
                                    teamPrep.setString(1, key);
                                    rs = teamPrep.executeQuery();
                                    while(rs.next()) {
                                        teamList.put(rs.getString("gname"), rs.getString("Role"));
                                    }
                                    rs.close();
                                } else {
                                    PreparedStatement teamPrep = GlobalFields.db.conn.prepareStatement("select g.gname, gu.Role from Groups g left join GroupUser gu on g.[Gid] = gu.Gid where gu.uid = ?");
                                    teamPrep.setString(1, key);
                                    rs = teamPrep.executeQuery();
                                    while(rs.next()) {
                                        teamList.put(rs.getString("gname"), rs.getString("Role"));
                                    }
                                    rs.close();
                                }
                            } catch (SQLException e) {
                            }finally {
                                try {
                                    rs.close();
                                } catch (Exception e) {}
                            }
                            try {
                                PreparedStatement rolePrep = GlobalFields.db.conn.prepareStatement("select Role from GroupUser where Gid = 0 and Uid = ?");
                                rolePrep.setString(1, key);
                                rs = rolePrep.executeQuery();
                                while(rs.next()) {
                                    String role = rs.getString("Role");
                                    if ( role.equals("A")) {
                                        teamList.put("Administrator", role);
                                    } else {
                                        teamList.put("Others", role);
                                    }
                                }
                                rs.close();
                            } catch(Exception e) {
                            } finally {
                                try {
                                    rs.close();
                                } catch (Exception e) {}
                            }
                            // flag 4: user name or display name already taken, only the other fields are updated
                            int flag = -1;
                            JSONArray array = (JSONArray) obj.get(key);
                            String username = (String) array.get(1);
                            String dsname = (String) array.get(0);
                            if (!username.equals("-1")) {
                                PreparedStatement usPrep = GlobalFields.db.conn.prepareStatement("select count(*) from User where UPPER(Username) = UPPER(?);");
                                usPrep.setString(1, username);
                                ResultSet us = usPrep.executeQuery();
                                count = us.getInt(1);
                                PreparedStatement dsPrep = GlobalFields.db.conn.prepareStatement("select count(*) from User where UPPER(Displayname) = UPPER(?);");
                                dsPrep.setString(1, dsname);
                                ResultSet ds = dsPrep.executeQuery();
                                dcount = ds.getInt(1);
                                if (count > 0 && dcount == 0) {
                                    flag = 4;
                                    query = "update User set  Email = ?, Password = ?, Address = ?, Mobile = ?, Notes = ? WHERE uid = ?";
                                } else if (count == 0 && dcount == 0) {
                                    if (!dsname.equals("-1")) {
                                        flag = 2;
                                        query = "update User set Displayname = ?, Username = ?, Email = ?, Password = ?, Address = ?, Mobile = ?, Notes = ? WHERE uid = ?";
                                    } else {
                                        flag = 3;
                                        query = "update User set Username = ?, Email = ?, Password = ?, Address = ?, Mobile = ?, Notes = ? WHERE uid = ?";
                                    }
                                } else if (count == 0 && dcount > 0) {
                                    flag = 4;
                                    query = "update User set   Email = ?, Password = ?, Address = ?, Mobile = ?, Notes = ? WHERE uid = ?";
                                } else if (count > 0 && dcount > 0) {
                                    flag = 4;
                                    query = "update User set  Email = ?, Password = ?, Address = ?, Mobile = ?, Notes = ? WHERE uid = ?";
                                }
                            } else {
                                if (!dsname.equals("-1")) {
                                    PreparedStatement dsPrep = GlobalFields.db.conn.prepareStatement("select count(*) from User where UPPER(Displayname) = UPPER(?);");
                                    dsPrep.setString(1, dsname);
                                    ResultSet ds = dsPrep.executeQuery();
                                    dcount = ds.getInt(1);
                                    if (dcount > 0) {
                                        flag = 4;
                                        query = "update User set Email = ?, Password = ?, Address = ?, Mobile = ?, Notes = ? WHERE uid = ?";
                                    } else {
                                        flag = 2;
                                        username = uname;
                                        query = "update User set Displayname = ?, Username = ?, Email = ?, Password = ?, Address = ?, Mobile = ?, Notes = ? WHERE uid = ?";
                                    }
                                } else if (!username.equals("-1")) {
                                    flag = 3;
                                    query = "update User set Username = ?, Email = ?, Password = ?, Address = ?, Mobile = ?, Notes = ? WHERE uid = ?";
                                } else {
                                    flag = 6;
                                    query = "update User set  Email = ?, Password = ?, Address = ?, Mobile = ?, Notes = ? WHERE uid = ?";
                                }
                            }
                            PreparedStatement prep = GlobalFields.db.conn.prepareStatement(query);
                            if (flag == 5) {
                                prep.setString(1, (String) array.get(0));
                                prep.setString(2, (String) array.get(2));
                                prep.setString(3, (String) array.get(3));
                                prep.setString(4, (String) array.get(4));
                                prep.setString(5, (String) array.get(5));
                                prep.setString(6, (String) array.get(7));
                                prep.setString(7, key);
                            } else if (flag == 2) {
                                prep.setString(1, (String) array.get(0));
                                prep.setString(2, username);
                                prep.setString(3, (String) array.get(2));
                                prep.setString(4, (String) array.get(3));
                                prep.setString(5, (String) array.get(4));
                                prep.setString(6, (String) array.get(5));
                                prep.setString(7, (String) array.get(7));
                                prep.setString(8, key);
                            } else if (flag == 3) {
                                prep.setString(1, username);
                                prep.setString(2, (String) array.get(2));
                                prep.setString(3, (String) array.get(3));
                                prep.setString(4, (String) array.get(4));
                                prep.setString(5, (String) array.get(5));
                                prep.setString(6, (String) array.get(7));
                                prep.setString(7, key);
                            } else {
                                if (flag != -1) {
                                    prep.setString(1, (String) array.get(2));
                                    prep.setString(2, (String) array.get(3));
                                    prep.setString(3, (String) array.get(4));
                                    prep.setString(4, (String) array.get(5));
                                    prep.setString(5, (String) array.get(7));
                                    prep.setString(6, key);
                                }
                            }
                            String role = (String) array.get(6);
                            prep.execute();
                            prep.close();
                            String name = (String) array.get(0);
                            int userid = Integer.parseInt(key);

                            Iterator _iterate = teamList.entrySet().iterator(); 
                            while(_iterate.hasNext()) {
                                Map.Entry entry = (Map.Entry) _iterate.next();
                                String rrole = entry.getValue().toString();
                                String tteam = entry.getKey().toString();
                                try {
                                    if ( tteam.equals("Others")) {
                                        GlobalFields.db.conn.createStatement().executeUpdate("delete from GroupUser where Uid = " + userid + ";");                                        
                                    } else {
                                        if (!rrole.equalsIgnoreCase("A")) {
                                            JSONObject ggroup = (JSONObject) array.get(8);
                                            PreparedStatement gidPrep = GlobalFields.db.conn.prepareStatement("select Gid from Groups where gname = ?");
                                            gidPrep.setString(1, tteam);
                                            rs = gidPrep.executeQuery();
                                            rs.next();
                                            int gid = rs.getInt("Gid");
                                            rs.close();
                                            String _gid = String.valueOf(gid);
                                            if ( tteam.equals("Others")) {
                                                GlobalFields.db.conn.createStatement().executeUpdate("delete from GroupUser where Uid = " + userid );                                               
                                            } else {
                                                if (! ggroup.containsKey(_gid) ) {
                                                    GlobalFields.db.conn.createStatement().executeUpdate("delete from GroupUser where Uid = " + userid + " and Gid = " + gid);
                                                }                                            
                                            }
                                        } else {
                                            GlobalFields.db.conn.createStatement().executeUpdate("delete from GroupUser where Uid = " + userid + ";");
                                        }
                                     
                                    }
                                                                               
                                } catch(SQLException se) {
                                    se.printStackTrace();
                                    new writeLog(se, "DBConnection.java","EditUser" );
                                } 

                                JSONObject group = (JSONObject) array.get(8);
                                if (group.isEmpty()) {
                                    try {
                                        if (!rrole.equalsIgnoreCase("A")) {
                                            JSONObject ggroup = (JSONObject) array.get(8);
                                            PreparedStatement gidPrep = GlobalFields.db.conn.prepareStatement("select Gid from Groups where gname = ?");
                                            gidPrep.setString(1, tteam);
                                            rs = gidPrep.executeQuery();
                                            rs.next();
                                            int gid = rs.getInt("Gid");
                                            rs.close();
                                            String _gid = String.valueOf(gid);
                                            if (! ggroup.containsKey(_gid) ) {
                                                GlobalFields.db.conn.createStatement().executeUpdate("delete from GroupLeader where lid = " + userid + " and Gid = " + gid);
                                            }                                            
                                        } else {
                                            GlobalFields.db.conn.createStatement().executeUpdate("delete from GroupLeader where lid = " + userid + ";");
                                        }                                   
                                    } catch (SQLException se) {
                                        new writeLog(se, "DBConnection.java","EditUser" );
                                    }
                                    PreparedStatement ps = GlobalFields.db.conn.prepareStatement("Insert into GroupUser (Gid, Uid, Role) values (?, ?, ?);");
                                    ps.setInt(1, 0);
                                    ps.setInt(2, userid);
                                    ps.setString(3, role);
                                    ps.execute();
                                    ps.close();
                                } else {
                                        try {
                                            if (!rrole.equalsIgnoreCase("A")) {
                                                JSONObject ggroup = (JSONObject) array.get(8);
                                                PreparedStatement gidPrep = GlobalFields.db.conn.prepareStatement("select Gid from Groups where gname = ?");
                                                gidPrep.setString(1, tteam);
                                                rs = gidPrep.executeQuery();
                                                rs.next();
                                                int gid = rs.getInt("Gid");
                                                rs.close();
                                                String _gid = String.valueOf(gid);
                                                if (! ggroup.containsKey(_gid) ) {
                                                    GlobalFields.db.conn.createStatement().executeUpdate("delete from GroupLeader where lid = " + userid + " and Gid = " + gid);
                                                }                                            
                                            } else {
                                                GlobalFields.db.conn.createStatement().executeUpdate("delete from GroupLeader where lid = " + userid + ";");
                                            }                                   
                                        } catch (SQLException se) {
                                            new writeLog(se, "DBConnection.java","EditUser" );
                                        }
                                    } 
                            }
                              
                            JSONObject group = (JSONObject) array.get(8);
                            Iterator iterate = group.keySet().iterator();
                            while (iterate.hasNext()) {
                                String s = (String) iterate.next();
                                int groupid = Integer.parseInt(s);                        
                                JSONArray json = (JSONArray) group.get(s);
                                Boolean b = (Boolean) json.get(1);
                                if (b) {
                                    int recordCount = 0;
                                    try {
                                        rs = GlobalFields.db.conn.createStatement().executeQuery("select count(*) from GroupLeader where Gid = " + groupid + " and lid = " + userid);
                                        rs.next();
                                        recordCount = rs.getInt(1);
                                        rs.close();
                                    } catch (SQLException se) {
                                        new writeLog(se, "DBConnection.java","InsertGroup" );
                                    } finally {
                                        try {
                                            rs.close();
                                        } catch (Exception e) {}
                                    }
                                    if (recordCount <= 0) {
                                        PreparedStatement ps = GlobalFields.db.conn.prepareStatement("Insert into GroupLeader (Gid, lid)values (?, ?);");
                                        ps.setInt(1, groupid);
                                        ps.setInt(2, userid);
                                        ps.execute();
                                        ps.close();
                                    }
                                    try {
                                        rs = GlobalFields.db.conn.createStatement().executeQuery("select count(*) from GroupUser where Gid = " + groupid + " and Uid = " + userid + " and Role = 'T'" );
                                        rs.next();
                                        recordCount = rs.getInt(1);
                                        rs.close();
                                    } catch (SQLException se) {
                                        new writeLog(se, "DBConnection.java","InsertGroup" );                                
                                    } finally {
                                        try {
                                            rs.close();
                                        } catch (Exception e) {}
                                    }
                                    if (recordCount <= 0) {
                                        try {
                                            GlobalFields.db.conn.createStatement().executeUpdate("delete from GroupUser where Gid = " + groupid + " and Uid = " + userid + " and Role = 'U'");
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        PreparedStatement ps3 = GlobalFields.db.conn.prepareStatement("Insert into GroupUser (Gid, Uid, Role) values (?, ? ,?);");
                                        ps3.setInt(1, groupid);
                                        ps3.setInt(2, userid);
                                        ps3.setString(3, "T");
                                        ps3.execute();
                                        ps3.close();
                                    }
                                } else {
                                    String groupName = (String) json.get(0);
                                    String countQuery = "";
                                    if (groupName.equalsIgnoreCase("Administrator")) {
                                        countQuery = "select count(*) from GroupUser where Gid = " + groupid + " and Uid = " + userid + " and Role = 'A'";
                                    } else {
                                        countQuery = "select count(*) from GroupUser where Gid = " + groupid + " and Uid = " + userid + " and Role = 'U'";
                                    }
                                    int recordCount = 0;
                                    if (!countQuery.equals("")) {
                                        try {
                                            rs = GlobalFields.db.conn.createStatement().executeQuery(countQuery);
                                            rs.next();
                                            recordCount = rs.getInt(1);
                                            rs.close();
                                        } catch (SQLException se) {
                                            new writeLog(se, "DBConnection.java","InsertGroup" );                                    
                                        } finally {
                                            try {
                                                rs.close();
                                            } catch (Exception e) {}
                                        }
                                    }
                                    if (recordCount <= 0) {
                                        try {                                            
                                            GlobalFields.db.conn.createStatement().executeUpdate("delete from GroupUser where Gid = " + groupid + " and Uid = " + userid + " and Role = 'T'");                                            
                                        } catch (Exception e) {
                                        }
                                        PreparedStatement ps = GlobalFields.db.conn.prepareStatement("Insert into GroupUser (Gid, Uid, Role) values (?, ?, ?);");                                    
                                        if (groupName.equalsIgnoreCase("Administrator")) {
                                            groupid = 0;
                                            ps.setInt(1, groupid);
                                            ps.setString(3, "A");
                                        } else {
                                            ps.setInt(1, groupid);
                                            ps.setString(3, "U");
                                        }
                                        ps.setInt(2, userid);
                                        
                                        ps.execute();
                                        ps.close();
                                    }
                                }
                            }                   
                            if (!dname.equalsIgnoreCase(name)  &&  dcount == 0) {
                                String Role = "";
                                try {
                                    rs = GlobalFields.db.conn.createStatement().executeQuery("select Role from GroupUser where Uid=" + userid);
                                    while(rs.next()) {
                                        String r = rs.getString(1);
                                        if(r.equalsIgnoreCase("A")) {Role = "A";break;}
                                        else if(r.equalsIgnoreCase("T")) Role = "T";
                                        else if(!Role.equalsIgnoreCase("T"))Role = "U";
                                    }
                                } catch (Exception e) {
                                    
                                } finally {
                                    try {
                                        rs.close();
                                    } catch (Exception e) {}
                                }
                                JSONObject jsonObj = new JSONObject();
                                jsonObj.put("Id", new Integer(74));
                                jsonObj.put("N", name);
                                jsonObj.put("U", userid);
                                jsonObj.put("R", Role);
                                cmdsendall(jsonObj);
                            }
                            if (flag == 4) {
                                JSONObject json = new JSONObject();
                                json.put("Id", 23);
                                json.put("U", userid);
                                json.put("E", "0");
                                if(count>0) json.put("S", "U");
                                if(dcount>0) json.put("S", "D");                             
                                 socketObj.Pack(json.toJSONString());
                            } else {
                                    JSONObject json = new JSONObject();
                                    json.put("Id", 23);
                                    json.put("U", userid);
                                    json.put("E", "1");
                                    socketObj.Pack(json.toJSONString());
                            }       
                        
                             
                        }
                    }
                } catch (SQLException se) {
                    se.printStackTrace();
                    new writeLog(se, "DBConnection.java", "EditUser");
                }
            }
        });
    }

}
