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
	
	protected void EditProject(String pname, Long pid)
    {
		ResultSet rs = null, set = null;
    	try
    	{
    		rs = GlobalFields.db.conn.createStatement().executeQuery("select pname from Projects where " +
					"pid= " + pid);
			rs.next();
			String projectname = rs.getString("pname");
			rs.close();
    		PreparedStatement updateStatement = GlobalFields.db.conn.prepareStatement("update Task" +
					" set ProjectGroup = ?, LastUpdated = ? where ProjectGroup= ?");
			updateStatement.setString(1, pname);
			java.util.Date tStamp = new java.util.Date();
			updateStatement.setDate(2, new Date(tStamp.getTime()));
			updateStatement.setString(3, projectname);
			updateStatement.execute();
			updateStatement.close();			
			PreparedStatement prep = GlobalFields.db.conn.prepareStatement("update Projects" +
					" set pname = ? where pid= " + pid);
			prep.setString(1, pname);
			prep.execute();
			prep.close();
			
			PreparedStatement selectStatement = GlobalFields.db.conn.prepareStatement("select t.[LastUpdated], tu.UserId, tu.[STaskId] from Task t left join TaskUser tu on t.[STaskId] = tu.STaskId where t.[ProjectGroup] = ?");
			selectStatement.setString(1, pname);
			set = selectStatement.executeQuery();
			while(set.next())
			{
				JSONObject jsonObj = new JSONObject();				
				jsonObj.put("Id", new Integer(82));
				//update managers
				int index = set.findColumn("STaskId");
				jsonObj.put("S", set.getInt(index));
				index = set.findColumn("UserId");
				int uid = set.getInt(index);				
				jsonObj.put("U", uid);
				index = set.findColumn("LastUpdated");
				jsonObj.put("L", set.getString(index));
				jsonObj.put("K", pname);
				cmdSend(uid, jsonObj);
			}
			set.close();
    	}catch(Exception e)
    	{
    		e.printStackTrace();
    		new writeLog(e, "DBConnection.java", "EditProject");
    	}finally{try{rs.close();}catch(Exception e){}try{set.close();}catch(Exception e){}}
    }
	
	protected void EditGroup(String gname, Long gid)
    {
    	try
    	{
			PreparedStatement prep = GlobalFields.db.conn.prepareStatement("update Groups set gname = ? where Gid= " + gid);
			prep.setString(1, gname);
			prep.execute();
			prep.close();			
    	}catch(Exception e)
    	{
    		new writeLog(e, "DBConnection.java", "EditGroup");
    	}
    }
	
	protected void SendTemplate()
	{		
		ResultSet rs = null;		
		try
		{
			rs = GlobalFields.db.conn.createStatement().executeQuery("select * from ReportTemplate");
			JSONObject obj = new JSONObject();
			obj.put("Id", 44);
			while(rs.next())
			{
				JSONArray arr = new JSONArray();
				String title = rs.getString(1);
				boolean b = rs.getBoolean(2);
				int flag = 0;
				if(b == true)
					flag = 1;
				arr.add(flag);
				arr.add(rs.getString(3));
				obj.put(title, arr);
			}
			this.socketObj.Pack(obj.toJSONString());
		}catch(SQLException se){
			new writeLog(se, "DBConnection.java", "SendTemplate");
		}finally{try{rs.close();}catch(Exception e){}}
	}
	
	protected void SendGroupList(JSONObject json)
	{
		int userid = 0;
		int admin = 0;
		if (json.containsKey("U"))
		{
			Long l = (Long) json.get("U");
			userid = l.intValue();
		}
		if (json.containsKey("A"))
		{
			Long l = (Long) json.get("A");
			admin = l.intValue();
		}
		ResultSet rs = null;		
		try
		{			
			if (admin == 0)
				rs = GlobalFields.db.conn.createStatement().executeQuery("select * from Groups");
			else
			{
				rs = GlobalFields.db.conn.createStatement().executeQuery("select * from groups where " +
						"gid in (select gid from groupleader where lid = " + userid + " group by gid)");
			}
			JSONObject obj = new JSONObject();
			obj.put("Id", 29);
			JSONObject group = new JSONObject();
			while(rs.next())
			{
				group.put(rs.getInt(1), rs.getString(2));
			}
			obj.put("L", group);
			this.socketObj.Pack(obj.toJSONString());
		}catch(SQLException se){
			new writeLog(se, "DBConnection.java", "SendGroupList");
		}finally{try{rs.close();}catch(Exception e){}}
	}
	
	protected void SetReminder(JSONObject json)
    {
		JSONArray arr = (JSONArray) json.get("R");
		try{
			java.util.Date tStamp = new java.util.Date();
    		Date producedate = new Date(tStamp.getTime());
			Date ondate;
			try
			{
				Long l = (Long) arr.get(7);
				ondate = new Date(l.longValue());
			}catch(Exception e)
			{
				ondate = null;
			}					
			int staskid = Integer.parseInt(arr.get(0).toString());
			int userid = Integer.parseInt(arr.get(1).toString());
			if (isTaskDeleted(staskid, userid))
			{
				//update client that the task is deleted and do not insert reminder
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("Id", new Integer(59));
    			jsonObj.put("S", staskid);
				this.socketObj.Pack(jsonObj.toJSONString());
				return;
			}
			PreparedStatement prep = GlobalFields.db.conn.prepareStatement("Insert into Reminder " +
					"(STaskId, UserId, BeforeStartTime, AfterStartTime, BeforeDueTime, " +
					"AfterDueTime, ProgressStatus, OnTime, ProduceDate)" +
					"values (?, ?, ?, ?, ?, ?, ?, ?, ?);");
			prep.setInt(1, staskid);
			prep.setInt(2, userid);
			prep.setString(3, arr.get(2).toString());
			prep.setString(4, arr.get(3).toString());
			prep.setString(5, arr.get(4).toString());
			prep.setString(6, arr.get(5).toString());
			prep.setString(7, arr.get(6).toString());
			prep.setDate(8, ondate);
			prep.setDate(9, producedate);
			prep.execute();
			prep.close();
			JSONObject jsonObj = new JSONObject();
			jsonObj.put("Id", new Integer(66));
			jsonObj.put("D", String.valueOf(producedate.getTime()));
    		jsonObj.put("S", staskid);
    		jsonObj.put("U", userid);
    		this.socketObj.Pack(jsonObj.toJSONString());    			
    		//add "R" field for updating user screen on current session
    		jsonObj.put("R", arr);
			cmdSendConnectedUsers(userid, jsonObj, socketObj.getIP());		
		}catch(Exception e)
		{
			 new writeLog(e, "DBConnection.java", "SetReminder");
		}			
    }
	
	protected void DeleteReminder(JSONObject json)
	{
		JSONArray arr = (JSONArray) json.get("D");
		Long sid = (Long) arr.get(0);
		Long uid = (Long) arr.get(1);
		if (json.containsKey("P"))
		{
			String prop = (String) json.get("P");
			java.util.Date tStamp = new java.util.Date();
    		Date producedate = new Date(tStamp.getTime());
			if (prop.equals("P"))
			{				
				try
				{					
					PreparedStatement prep = GlobalFields.db.conn.prepareStatement("update Reminder " +
							"set ProgressStatus = ?, ProduceDate = ? where STaskId = " + sid + " and " +
							"UserId = " + uid + ";");
					prep.setString(1, "");
					prep.setDate(2, producedate);
					prep.execute();
					prep.close();
				}catch(Exception e)
				{							
					new writeLog(e, "DBConnection.java", "UpdateReminder");
				}				
			}
			else if (prop.equals("O"))
			{
				try
				{					
					Date OnDate = null;
					PreparedStatement prep = GlobalFields.db.conn.prepareStatement("update Reminder " +
							"set OnTime = ?, ProduceDate = ? where STaskId = " + sid + " and " +
							"UserId = " + uid + ";");
					prep.setDate(1, OnDate);
					prep.setDate(2, producedate);
					prep.execute();
					prep.close();
				}catch(Exception e)
				{							
					new writeLog(e, "DBConnection.java", "UpdateReminder");
				}				
			}
			else if (prop.equals("AD"))
			{
				try
				{					
					PreparedStatement prep = GlobalFields.db.conn.prepareStatement("update Reminder " +
							"set AfterDueTime = ?, ProduceDate = ? where STaskId = " + sid + " and " +
							"UserId = " + uid + ";");
					prep.setString(1, "");
					prep.setDate(2, producedate);
					prep.execute();
					prep.close();
				}catch(Exception e)
				{							
					new writeLog(e, "DBConnection.java", "UpdateReminder");
				}				
			}
			else if (prop.equals("AS"))
			{
				try
				{					
					PreparedStatement prep = GlobalFields.db.conn.prepareStatement("update Reminder " +
							"set AfterStartTime = ?, ProduceDate = ? where STaskId = " + sid + " and " +
							"UserId = " + uid + ";");
					prep.setString(1, "");
					prep.setDate(2, producedate);
					prep.execute();
					prep.close();
				}catch(Exception e)
				{							
					new writeLog(e, "DBConnection.java", "UpdateReminder");
				}				
			}
			else if (prop.equals("BD"))
			{
				try
				{					
					PreparedStatement prep = GlobalFields.db.conn.prepareStatement("update Reminder " +
							"set BeforeDueTime = ?, ProduceDate = ? where STaskId = " + sid + " and " +
							"UserId = " + uid + ";");
					prep.setString(1, "");
					prep.setDate(2, producedate);
					prep.execute();
					prep.close();
				}catch(Exception e)
				{							
					new writeLog(e, "DBConnection.java", "UpdateReminder");
				}				
			}
			else if (prop.equals("BS"))
			{
				try
				{					
					PreparedStatement prep = GlobalFields.db.conn.prepareStatement("update Reminder " +
							"set BeforeStartTime = ?, ProduceDate = ? where STaskId = " + sid + " and " +
							"UserId = " + uid + ";");
					prep.setString(1, "");
					prep.setDate(2, producedate);
					prep.execute();
					prep.close();
				}catch(Exception e)
				{							
					new writeLog(e, "DBConnection.java", "UpdateReminder");
				}				
			}
		}
		else
		{
			try
			{
				GlobalFields.db.conn.createStatement().executeUpdate("delete from Reminder where " +
						"UserId =" + uid + " and STaskId = " + sid + ";");
			} catch (SQLException ex) {
				new writeLog(ex, "DBConnection.java", "DeleteReminder");
			}
		}
		String current = socketObj.getIP();
		cmdSendConnectedUsers(uid.intValue(), json, current);
	}
	
	protected void UpdateReminder(JSONObject json)
    {
    	JSONArray arr = (JSONArray) json.get("R");
		Long sid = (Long) arr.get(0);
		Long uid = (Long) arr.get(1);
		Date OnDate = null;
		Long l = (Long) arr.get(7);
		java.util.Date tStamp = new java.util.Date();
		Date producedate = new Date(tStamp.getTime());
		if (l != null)
			OnDate = new Date(l.longValue());
    	try
		{
    		PreparedStatement prep = GlobalFields.db.conn.prepareStatement("update Reminder " +
					"set BeforeStartTime = ?, AfterStartTime = ?, BeforeDueTime = ?, " +
					"AfterDueTime = ?, ProgressStatus = ?, OnTime = ?, ProduceDate = ? " +
					"where STaskId = " + sid + " and UserId = " + uid + ";");
			prep.setString(1, arr.get(2).toString());
			prep.setString(2, arr.get(3).toString());
			prep.setString(3, arr.get(4).toString());
			prep.setString(4, arr.get(5).toString());
			prep.setString(5, arr.get(6).toString());
			prep.setDate(6, OnDate);
			prep.setDate(7, producedate);
			prep.execute();
			prep.close();
		}catch(Exception e)
		{							
			new writeLog(e, "DBConnection.java", "UpdateReminder");
		}
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("Id", new Integer(66));
		jsonObj.put("D", String.valueOf(producedate.getTime()));
		jsonObj.put("S", sid);
		jsonObj.put("U", uid);
		this.socketObj.Pack(jsonObj.toJSONString());
		//add "R" field for updating user screen on current session		
		jsonObj.put("R", arr);
		cmdSendConnectedUsers(Integer.parseInt(String.valueOf(uid)), jsonObj, socketObj.getIP());
    }
	
	protected void SendProjectList()
	{
		ResultSet rs = null;
		try
		{
			rs = GlobalFields.db.conn.createStatement().executeQuery("select * from Projects");
			JSONObject obj = new JSONObject();
			obj.put("Id", 39);
			JSONObject group = new JSONObject();
			while(rs.next())
			{
				group.put(rs.getInt(1), rs.getString(2));
			}
			obj.put("L", group);			
			this.socketObj.Pack(obj.toJSONString());
		}catch(SQLException se){
			new writeLog(se, "DBConnection.java", "SendProjectList");
		}finally{try{rs.close();}catch(Exception e){}}
	}
	
	protected void DeleteGroup(String gname)
	{
		int count = 0;
		ResultSet rs = null;
		try
		{
			//find number of users on the group
			PreparedStatement countStatement = GlobalFields.db.conn.prepareStatement("select count(g1.Uid) " +
					"from groupuser g1, groups g2 where g1.gid=g2.gid and gname=?");
			countStatement.setString(1, gname.trim());
			rs = countStatement.executeQuery();
			rs.next();
			count = rs.getInt(1);
		}catch(SQLException se){
			new writeLog(se, "DBConnection.java", "InsertGroup");
		}finally{try{rs.close();}catch(Exception e){}}
		if (count > 1)
		{
			//remove the group from users in groupuser table
			try{
				PreparedStatement deleteStatement = GlobalFields.db.conn.prepareStatement("delete from groupuser where " +
						"gid = (select gid from groups where gname = ?)");
				deleteStatement.setString(1, gname.trim());
				deleteStatement.executeUpdate();
			} catch(SQLException se){
				new writeLog(se, "DBConnection.java", "DeleteGroup");
			}	
		}
		else
		{
			try
			{
				PreparedStatement updateStatement = GlobalFields.db.conn.prepareStatement("update GroupUser set Gid = 0," +
						" Role = 'U' where gid = (select gid from groups where gname = ?)");
				updateStatement.setString(1, gname.trim());
				updateStatement.executeUpdate();
			}catch(Exception e)
			{
				new writeLog(e, "DBConnection.java", "DeleteProject");
			}			
		}		
		//remove the group from manager table
		try
		{
			PreparedStatement leaderStatement = GlobalFields.db.conn.prepareStatement("delete from groupleader where " +
					"gid = (select gid from groups where gname = ?)");
			leaderStatement.setString(1, gname.trim());
			leaderStatement.executeUpdate();
		} catch(SQLException se){
			new writeLog(se, "DBConnection.java", "DeleteGroup");
		}
		//remove the group from group table
		try
		{
			PreparedStatement groupStatement = GlobalFields.db.conn.prepareStatement("delete from Groups where " +
					"gname = ?;");
			groupStatement.setString(1, gname.trim());
			groupStatement.executeUpdate();
		} catch(SQLException se){
			new writeLog(se, "DBConnection.java", "DeleteGroup");
		}
	}
	
	protected void DeleteProject(int pid)
	{
		try
		{			
			GlobalFields.db.conn.createStatement().executeUpdate("delete from Projects where pid = " + pid);			
		} catch(SQLException se){
			new writeLog(se, "DBConnection.java", "DeleteProject");
		}
		//notify connected users so they erase the project from their own session
		ResultSet tts = null;
		try
		{
			String guser = "", suser = "";
			//get list of users that had this project id assigned to their tasks
			tts = GlobalFields.db.conn.createStatement().executeQuery("select STaskId, UserId from " +
					"TaskUser where STaskId in (select STaskId from Task where GroupId = " + 
					pid + ");");
			while(tts.next())
			{
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("Id", new Integer(78));
				jsonObj.put("S", new Integer(tts.getInt(1)));
				jsonObj.put("U", new Integer(tts.getInt(2)));
				jsonObj.put("Pid", new Integer(pid));
				if (GlobalFields.userConnection.containsKey(tts.getInt(2)))
				{
					suser += tts.getInt(2) + ",";
					cmdSend(tts.getInt(2), jsonObj);
				}
				else
					guser += tts.getInt(2) + ",";				
			}			
			//update groupid of the tasks to 0
			try
			{
				GlobalFields.db.conn.createStatement().executeUpdate("update Task set GroupId " +
						"= 0, ProjectGroup = '' where GroupId =" + pid);
			}catch(Exception e)
			{
				new writeLog(e, "DBConnection.java", "DeleteProject");
			}			
		}catch(SQLException se){
			new writeLog(se, "DBConnection.java", "DeleteProject");
		}finally{try{tts.close();}catch(Exception e){}}
	}
	
	protected void DeleteRecord(JSONObject obj, int userid)
	{
		JSONArray array = (JSONArray) obj.get("D");
		int c = array.size();
		for (int i = 0; i < c; i++)
		{
			Long l = (Long) array.get(i);
			int taskid = l.intValue();
			try
			{			
				PreparedStatement updateDelete = GlobalFields.db.conn.prepareStatement("UPDATE " +
						"TaskUser SET deleted = ? where STaskId = " + taskid + " and " +
						"UserId = " + userid);
				updateDelete.setBoolean(1, true);
				updateDelete.execute();
				updateDelete.close();					
			} catch (Exception e) {}
			ResultSet rset = null;
			try
			{
				rset = GlobalFields.db.conn.createStatement().executeQuery("select count(distinct(TStatus))" +
						" , TStatus from TaskUser where STaskId = " + taskid + " and deleted = 0");
				rset.next();
				int count = rset.getInt(1);
				if (count>1)
				{
					PreparedStatement ps = GlobalFields.db.conn.prepareStatement("update Task set " +
							"LastUpdated = ?, Status = ? where STaskId = " + taskid + ";");
					java.util.Date tStamp = new java.util.Date();
		    		ps.setDate(1, new Date(tStamp.getTime()));
		    		ps.setString(2, "");
		    		ps.execute();
		    		ps.close();
				}
				else
				{
	    			PreparedStatement ps = GlobalFields.db.conn.prepareStatement("update Task set " +
	    					"LastUpdated = ?, Status = ? where STaskId = " + taskid + ";");
	    			java.util.Date tStamp = new java.util.Date();
	    			ps.setDate(1, new Date(tStamp.getTime()));
	    			ps.setString(2, rset.getString("TStatus"));
	    			ps.execute();
	    			ps.close();
				}
			}catch(Exception e)
			{
			}finally{try{rset.close();}catch(Exception e){}}
			//delete the report associated with the (1) task deleted (2) by this user.
			try
			{
				GlobalFields.db.conn.createStatement().executeUpdate("delete from UserReport " +
						"where STaskId = " + taskid + " and UserId = " + userid +";");
				GlobalFields.db.conn.createStatement().executeUpdate("delete from Reminder where " +
						"UserId =" + userid + " and STaskId = " + taskid + ";");
			}catch(Exception e)
			{
				new writeLog(e, "DBConnection.java", "DeleteRecord");
			}
		}
		cmdSend(userid, obj);
	}
	
	protected void InsertRecord(JSONObject obj, int userid)
	{
		Iterator it = obj.keySet().iterator(); 
		
        // Now traverse the JSON Object
        while (it.hasNext()) 
        { 
            // Get the Key element
            String key = (String)it.next(); 
            // Keys other than "id" and "S" hold the records
            if ((!key.trim().equalsIgnoreCase("id")) && (!key.trim().equalsIgnoreCase("S")))
            {
	            try
	            { 	            
	            	JSONArray array = (JSONArray)obj.get(key);
	            	InsertTask insertObj = new InsertTask(array, userid, key, this.socketObj);
	        		ArrayList alist = insertObj.getAlist();
	        		//Send Id=9 commands back
	        		JSONObject jsonObj = new JSONObject();
	        		jsonObj.put("Id", new Integer(9));
	        		jsonObj.put("Tid", alist.get(0));
	        		jsonObj.put("Sid", alist.get(1));
	        		jsonObj.put("LUD", alist.get(2));
	        		jsonObj.put("U", userid);
	        		jsonObj.put("F", new Boolean(true));
	        		String command = jsonObj.toJSONString();
	        		this.socketObj.Pack(command);
	        		//Send Id=3 commands to other sessions
	        		JSONObject task = new JSONObject();
	        		task.put("Id", 3);
	        		task.put("T", array);
	        		task.put("L", alist.get(2));
	        		task.put("S", alist.get(1));
	        		String jsonProject = insertObj.getProjectId();
	        		String current = this.socketObj.getIP();
	        		if (GlobalFields.userConnection.containsKey(userid))
	        		{
		        		try 
		        		{         			
		        			ArrayList connections = GlobalFields.userConnection.get(userid);
		        			Iterator iterate = connections.iterator();
		        			while(iterate.hasNext())
		        			{
		        				SocketConnection instance = (SocketConnection) iterate.next();
			        			String address = instance.getIP();
			        			if (!address.equalsIgnoreCase(current))
								{
				        			instance.Pack(task.toJSONString());
				        			try {Thread.sleep(500);}catch(Exception e){}
									if (!jsonProject.equals(""))
										instance.Pack(jsonProject);
								}
		        			}						
		        		} catch (Exception ie) {ie.printStackTrace();
		        			new writeLog(ie, "DBConnection.java", "InsertRecord");
	        			}
	        		}
	        		insertObj = null;
	        	} catch (Exception ce) {ce.printStackTrace();
	    			new writeLog(ce, "DBConnection.java", "InsertRecord");
				}
            }
        }
        if (obj.containsKey("S"))
        {
    		JSONObject jsonObj = new JSONObject();
        	jsonObj.put("Id", new Integer(11));        	
        	this.socketObj.Pack(jsonObj.toJSONString());
        }	
	}
}
