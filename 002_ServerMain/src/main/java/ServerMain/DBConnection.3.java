package ServerMain;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Class to perform DB operations<br>
 *
 */
public class DBConnection extends SendMultiple {
	/** Object of socket connection */
	SocketConnection socketObj;

	/** Add new report template */
	protected void AddReportTemplate(JSONObject rt) {
		String Template = (String) rt.get("T");
		Long on = (Long) rt.get("P");
		String Time = (String) rt.get("M");
		try {
			PreparedStatement prep = GlobalFields.db.conn.prepareStatement(
				"Insert into ReportTemplate (Title, Ontime, DTime)values (?, ?, ?);");
			boolean ontime=true;
			if (on.intValue()==0) {
				ontime=false;
			}
			prep.setString(1, Template);
			prep.setBoolean(2, ontime);
			prep.setString(3, Time);
			prep.execute();
			prep.close();
		} catch (SQLException se) {
			new writeLog(se, "DBConnection.java", "AddReportTemplate");
		}
	}

	/** Update report template */
	protected void EditReportTemplate(JSONObject editRT) {
		String oldTemplate = (String) editRT.get("K");
		String newTemplate = (String) editRT.get("T");
		String command = "";
		Long on = (Long) editRT.get("P");
		String Time = (String) editRT.get("M");
		ResultSet rs = null;
		try {
			PreparedStatement prep = GlobalFields.db.conn.prepareStatement(
				"update ReportTemplate set Title = ?,Ontime = ?,DTime = ? where Title= ?");
			boolean ontime=true;
			if (on.intValue()==0) {
				ontime=false;
			}
			prep.setString(1, newTemplate);
			prep.setBoolean(2, ontime);
			prep.setString(3, Time);
			prep.setString(4, oldTemplate);
			prep.execute();
			prep.close();

			PreparedStatement prept = GlobalFields.db.conn.prepareStatement("update TaskUser set Template = ? where Template= ?");
			prept.setString(1, newTemplate);
			prept.setString(2, oldTemplate);
			prept.execute();
			prept.close();

			// task users now reference the template by its new title
			PreparedStatement sel = GlobalFields.db.conn.prepareStatement(
				"select * from TaskUser where Template = ? and deleted=0");
			sel.setString(1, newTemplate);
			rs = sel.executeQuery();
			while (rs.next()) {
				if (on.intValue()!=0) {
					command = "On Time " + Time;
				} else {
					command = "For Every " + Time;
				}
				JSONObject obj = new JSONObject();
				obj.put("Id", new Integer(73));
				obj.put("S", rs.getInt("STaskId"));
				obj.put("T", command);
				cmdSend(rs.getInt("UserId"), obj);
			}

		} catch (Exception se) {
			new writeLog(se, "DBConnection.java", "EditReportTemplate");
		} finally {
			try {
				rs.close();
			} catch (Exception e) {}
		}
	}

	/** Delete report template */
	protected void DeleteReportTemplate(String temp) {
		try {
			PreparedStatement prep = GlobalFields.db.conn.prepareStatement(
				"delete from ReportTemplate where Title = ?;");
			prep.setString(1, temp);
			prep.executeUpdate();
			prep.close();
		} catch (SQLException se) {
			new writeLog(se, "DBConnection.java", "DeleteReportTemplate");
		}
	}

	/** Update task details from data received from string */
	protected void TaskUpdate(JSONObject obj, int Uid) {
		for (Iterator<String> i = obj.keySet().iterator(); i.hasNext();) {
			String Tid = i.next();
			if(Tid.trim().equalsIgnoreCase("id")) continue;
			ResultSet rs = null, ds = null, rset = null;
			try {
				JSONArray subobj = (JSONArray) obj.get(Tid);
				int staskid = ((Long) subobj.get(15)).intValue();
				int uid = ((Long) subobj.get(13)).intValue();
				rs = GlobalFields.db.conn.createStatement().executeQuery("select deleted from TaskUser where STaskId = " + staskid + " and UserId = " + uid);
				rs.next();

				if (rs.getBoolean(1)) {
					JSONObject obj2 = new JSONObject();
					obj2.put("Id", new Integer(59));
					obj2.put("S", staskid);
					socketObj.Pack(obj2.toJSONString());
				} else {
					String Title = (String) subobj.get(0);
					String Description = (String) subobj.get(1);
					Date StartDate = null;
					Date CompletedDate = null;
					Date DueDate = null;
					Long l = (Long) subobj.get(2);
					if (l != null) {
						java.util.Date date = new java.util.Date((long) l.longValue());
						StartDate = new Date(date.getTime());
					}
					l = (Long) subobj.get(3);
					if (l != null) {
						java.util.Date date = new java.util.Date((long) l.longValue());
						DueDate = new Date(date.getTime());
					}
					l = (Long)subobj.get(4);
					if (l != null) {
						java.util.Date date = new java.util.Date((long) l.longValue());
						CompletedDate = new Date(date.getTime());
					}
					l = (Long) subobj.get(5);
					int Priority = l.intValue();
					l = (Long) subobj.get(6);
					int Progress = l.intValue();
					String type = (String) subobj.get(7);
					String status = (String) subobj.get(8);
					String postedBy = (String) subobj.get(9);
					String synchronize = (String) subobj.get(16);
					String reptask = (String) subobj.get(18);
					l = (Long) subobj.get(19);
					int sortOrder = l.intValue();
	
					java.util.Date temp = new java.util.Date();
					String time = String.valueOf(temp.getTime());
					int tid = new Integer(Tid);
	
					PreparedStatement ps = GlobalFields.db.conn.prepareStatement("update TaskUser set SortOrder = ?, TStatus = ? where STaskId = " + staskid + " and UserId = " + Uid);
					ps.setInt(1, sortOrder);
					ps.setString(2, status);
					ps.execute();
					ps.close();
	
					ds = GlobalFields.db.conn.createStatement().executeQuery("select TaskType, Local from Task where STaskId = " + staskid);
					String tType = ds.getString ("TaskType");
					boolean localPublic = ds.getBoolean ("Local");
					String taskStatus = status;
					// a shared task whose users disagree on status gets no overall status
					if(tType.equals("O") && !localPublic) {
						rset = GlobalFields.db.conn.createStatement().executeQuery("select count(distinct(TStatus)) from TaskUser where STaskId = " + staskid  + " and deleted = 0");
						rset.next();
						int count = rset.getInt(1);
						if(count > 1) {
							taskStatus = "";
						}
					}
					
					PreparedStatement prep = GlobalFields.db.conn.prepareStatement(
						"update Task set Title = ?, Description = ?, StartDateTime = ?, CompletedDateTime = ?, Priority = ?, Progress = ?, "
							+ "TaskType = ?, PostedBy = ?, ENotes = ?, EditableTime = ?, Synchronize = ?, LastUpdated = ?, DueDateTime = ?, "
							+ "Repeat = ?, Status = ? where STaskId = " + staskid + ";");
					prep.setString(1, Title);
					prep.setString(2, Description);
					prep.setDate(3, StartDate);
					prep.setDate(4, CompletedDate);
					prep.setInt(5, Priority);
					prep.setInt(6, Progress);
					prep.setString(7, type);
					prep.setString(8, postedBy);
					prep.setBoolean(9, (Boolean) subobj.get(11));
					prep.setBoolean(10, (Boolean) subobj.get(12));
					prep.setString(11, synchronize);
					prep.setDate(12, new Date(temp.getTime()));
					prep.setDate(13, DueDate);
					prep.setString(14, reptask);
					prep.setString(15, taskStatus);
					prep.execute();
					prep.close();
	
					JSONObject changeStatus = new JSONObject();
					changeStatus.put("A", status);
					changeStatus.put("O", String.valueOf(Progress));
					changeStatus.put("M", getMaxStatus(staskid));
	
					sendUpdateTask(staskid, uid, changeStatus);
	
					JSONObject o = new JSONObject();
					o.put("Id", new Integer(9));
					o.put("Tid", new Integer(tid));
					o.put("Sid", new Integer(staskid));
					o.put("LUD", time);
					o.put("F", new Boolean(false));
					String command = o.toJSONString();
					socketObj.Pack(command);
				}
			} catch (ClassCastException ce) {
				new writeLog(ce, "DBConnection.java", "TaskUpdate");
			} catch (SQLException se) {
				new writeLog(se, "DBConnection.java", "TaskUpdate");
			} finally {
				try {
					rs.close();
				} catch (Exception e) {}
	
				try {
					ds.close();
				} catch (Exception e) {}
	
				try {
					rset.close();
				} catch (Exception e) {}
			}
		}
	}

	/** Return all task information related to given input user ID */
	protected String getTaskDetail(Date uTime, int uid) {
		String command = "";
		HashMap<Integer, JSONObject> taskusers = new HashMap<Integer, JSONObject>();
		ResultSet rset = null;
		try {
			rset = GlobalFields.db.conn.createStatement().executeQuery("select u.[Displayname], tu.UserId, tu.TStatus, tu.STaskId, gu.Role from User u left join TaskUser tu on tu.[UserId] = u.uid left join GroupUser gu on tu.[UserId] = gu.Uid where u.uid in (select UserId from TaskUser where STaskId in (select STaskId from TaskUser where UserId = " + uid + " ) and deleted = 0 )");
			while (rset.next()) {
				JSONArray ar = new JSONArray();
				int euid = rset.getInt("UserId");
				int esid = rset.getInt("STaskId");
				// Add display name of user Id
				ar.add(rset.getString("Displayname"));
				// Add status of task related to user Id
				ar.add(rset.getString("TStatus"));
				ar.add(rset.getString("Role"));
				if (taskusers.containsKey(esid)) {
					JSONObject e = taskusers.get(esid);
					e.put(euid, ar);
					taskusers.put(esid, e);
				} else {
					JSONObject e = new JSONObject();
					e.put(euid, ar);
					taskusers.put(esid, e);
				}
			}
			rset.close();
		} catch (SQLException se) {
			new writeLog(se, "DBConnection.java", "getTaskDetail");
		} finally {
			try {
				rset.close();
			} catch (Exception e) {}
		}
		if (uTime == null) { // CASE WHEN ONWARDS DATE IS NULL
			ResultSet rs = null;
			try {
				rs = GlobalFields.db.conn.createStatement().executeQuery("select t.*, rt.Ontime, rt.DTime, tu.SortOrder, tu.TStatus ,tu.deleted from Task t left join TaskUser tu on t.[STaskId] = tu.STaskId left join ReportTemplate rt on tu.[Template] = rt.Title  where tu.UserId="+ uid+" and tu.deleted=0");
				
				JSONObject obj = new JSONObject();
				obj.put("Id", 5);
				String SIDs = "";
				while (rs.next()) {
					JSONArray subobj = new JSONArray();
					String title = rs.getString("Title");

					subobj.add(title);
					subobj.add(rs.getString("Description"));
					subobj.add(rs.getString("StartDateTime"));
					subobj.add(rs.getString("DueDateTime"));
					subobj.add(rs.getString("CompletedDateTime"));
					subobj.add(new Integer(rs.getInt("Priority")));
					subobj.add(new Integer(rs.getInt("Progress")));
					subobj.add(rs.getString("TaskType"));
					subobj.add(rs.getString("TStatus"));
					subobj.add(rs.getString("PostedBy"));
					subobj.add(new Integer(rs.getInt("GroupId")));
					subobj.add(rs.getString("ProjectGroup"));
					subobj.add(new Boolean(rs.getBoolean("ENotes")));
					subobj.add(new Boolean(rs.getBoolean("EditableTime")));
					subobj.add(uid);
					subobj.add(new Integer(rs.getInt("AuthorId")));
					subobj.add(new Integer(rs.getInt("TaskId")));
					Integer Sid = new Integer(rs.getInt("STaskId"));
					subobj.add(Sid);
					subobj.add(rs.getString("Synchronize"));
					subobj.add(rs.getString("LastUpdated"));
					subobj.add(rs.getString("deleted"));
					if (rs.getString("deleted").equalsIgnoreCase("1")){
						SIDs = SIDs + Sid + " ,";
					}
					boolean ontime = rs.getBoolean("Ontime");
					String repTemplate = "";

					if (ontime) {
						repTemplate = "On Time " + rs.getString("DTime");
					} else {
						String repType = rs.getString("DTime");
						if (repType != null) repTemplate = "For Every " + repType;
					}

					subobj.add(repTemplate);
					subobj.add(rs.getString("DTime"));
					subobj.add(rs.getString("Repeat"));
					int sortOrder = rs.getInt("SortOrder");
					subobj.add(sortOrder);
					subobj.add(new Boolean(rs.getBoolean("Local")));

					if (taskusers.containsKey(rs.getInt("STaskId"))) {
						JSONObject tuser = taskusers.get(rs.getInt("STaskId"));
						JSONObject _tuser = new JSONObject();
						if (obj.containsKey("U")) {
							_tuser = (JSONObject) obj.get("U");
						}
						_tuser.put(rs.getInt("STaskId"), tuser);
						obj.put("U", _tuser);
					} else {
						JSONObject tuser = new JSONObject();
						obj.put("U", tuser);
					}
					obj.put(Sid, subobj);
				}
				command = obj.toJSONString();
			}
			catch (SQLException se) {new writeLog(se, "DBConnection.java", "getTaskDetail");}
			finally{try{rs.close();}catch(Exception e){}}
		} else { // CASE WHEN ONWARDS DATE IS NOT NULL
			try {
				String SIDs = "";
				PreparedStatement prep = GlobalFields.db.conn.prepareStatement(
					"select t.*, rt.Ontime, rt.DTime, tu.SortOrder, tu.TStatus, tu.deleted from Task t left join TaskUser tu on t.[STaskId] = tu.STaskId left join ReportTemplate rt on tu.[Template] = "
						+ "rt.Title where t.LastUpdated > ? and tu.UserId=? and tu.deleted=0");
				prep.setDate(1, uTime);
				prep.setInt(2, uid);
				ResultSet rs = prep.executeQuery();

				JSONObject obj = new JSONObject();
				obj.put("Id", 5);
				while (rs.next()) {
					JSONArray subobj = new JSONArray();
	
					subobj.add(rs.getString("Title"));
					subobj.add(rs.getString("Description"));
					subobj.add(rs.getString("StartDateTime"));
					subobj.add(rs.getString("DueDateTime"));
					subobj.add(rs.getString("CompletedDateTime"));
					subobj.add(new Integer(rs.getInt("Priority")));
					subobj.add(new Integer(rs.getInt("Progress")));
					subobj.add(rs.getString("TaskType"));
					subobj.add(rs.getString("TStatus"));
					subobj.add(rs.getString("PostedBy"));
					subobj.add(new Integer(rs.getInt("GroupId")));
					subobj.add(rs.getString("ProjectGroup"));
					subobj.add(new Boolean(rs.getBoolean("ENotes")));
					subobj.add(new Boolean(rs.getBoolean("EditableTime")));
					subobj.add(uid);
					subobj.add(new Integer(rs.getInt("AuthorId")));
					subobj.add(new Integer(rs.getInt("TaskId")));
					Integer Sid = new Integer(rs.getInt("STaskId"));
					subobj.add(Sid);
					subobj.add(rs.getString("Synchronize"));
					subobj.add(rs.getString("LastUpdated"));
					subobj.add(rs.getString("deleted"));
					if (rs.getString("deleted").equalsIgnoreCase("1")){
						SIDs = SIDs + Sid + " ,";
					}
					boolean ontime = rs.getBoolean("Ontime");
					String repTemplate = "";
	
					if (ontime) {
						repTemplate = "On Time " + rs.getString("DTime");
					} else {
						 String repType = rs.getString("DTime");
						 if (repType != null) repTemplate = "For Every " + repType;
					}
	
					subobj.add(repTemplate);
					subobj.add(rs.getString("DTime"));
					subobj.add(rs.getString("Repeat"));
					int sortOrder = rs.getInt("SortOrder");
					subobj.add(sortOrder);
					subobj.add(new Boolean(rs.getBoolean("Local")));
	
					if (taskusers.containsKey(rs.getInt("STaskId"))) {
						JSONObject tuser = taskusers.get(rs.getInt("STaskId"));
						JSONObject _tuser = new JSONObject();
						if (obj.containsKey("U")) {
							_tuser = (JSONObject) obj.get("U");
						}
						_tuser.put(rs.getInt("STaskId"), tuser);
						obj.put("U", _tuser);
					} else {
						JSONObject tuser = new JSONObject();
						obj.put("U", tuser);
					}
					obj.put(Sid, subobj);
				}
				command = obj.toJSONString();
			} catch (Exception se) {
				new writeLog(se, "DBConnection.java", "getTaskDetail");
			}
		}
		ResultSet rs1 = null;
		try {
			rs1 = GlobalFields.db.conn.createStatement().executeQuery("select STaskId from TaskUser where UserId = " + uid + " and deleted = 1");
			JSONObject jObj = new JSONObject();
			jObj.put("Id", new Integer(80));
			String sid = "";
			while(rs1.next()) {
				sid += rs1.getInt(1) + ",";
			}
			if(!sid.isEmpty()) {
				jObj.put("S", sid);
				cmdSend(uid, jObj);
			}
		} catch (Exception e) {
		} finally {
			try {
				rs1.close();
			} catch (Exception e1) {}
		}
		return command;
	}	
}
