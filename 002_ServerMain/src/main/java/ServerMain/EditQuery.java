/*
 * Turns a partial task JSON into an SQL SET fragment and its bound values. Each recognised key
 * appends "Column = ?," to query and adds one EditRecord to alist, so the list order matches the
 * placeholder order. The fragment keeps its trailing comma. The status key is not bound: it is
 * written to Task and TaskUser at once through updateStatus. A project-name key that comes with a
 * PId also creates an InsertProject.
 */
package ServerMain;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.simple.JSONObject;

public class EditQuery extends SendMultiple{
	
	JSONObject task;
	String query;
	int staskid;
	int userid;
	int taskid;
	ArrayList alist;
	SocketConnection socketObj;
	/**
	 * Set only by the constructor without taskid; it chooses the plain status path that overwrites
	 * every assignee's status.
	 */
	boolean mTool=false;
	EditQuery(JSONObject task,String query,int staskid,int userid,SocketConnection socketObj){
		mTool=true;
		this.task=task;
		this.query=query;
		this.staskid=staskid;
		this.userid=userid;
		this.socketObj=socketObj;
		alist=new ArrayList();
		generateQuery();
	}
	/**
	 * The only constructor that sets taskid; the other leaves it 0, and that is what reaches
	 * InsertProject.
	 */
	EditQuery(JSONObject task,String query,int staskid,int userid,SocketConnection socketObj,int taskid){
		this.task=task;
		this.query=query;
		this.staskid=staskid;
		this.userid=userid;
		this.socketObj=socketObj;
		this.taskid=taskid;
		alist=new ArrayList();
		generateQuery();
	}
	/**
	 * With mTool, it writes the status to the task and to all its TaskUser rows. Otherwise it
	 * first applies the R or C rules, then sets this user's row, or all rows if the user has none,
	 * and then Task.Status.
	 */
	private void updateStatus(String status){
		if(mTool){
			try{
				PreparedStatement prep=GlobalFields.db.conn.prepareStatement("update Task set Status = ? where STaskId = "+staskid+"");
				prep.setString(1,status);
				prep.executeUpdate();
				prep.close();
			}
			catch(Exception e){
			}
			try{
				PreparedStatement prep=GlobalFields.db.conn.prepareStatement("update TaskUser set TStatus = ? where STaskId = "+staskid+"");
				prep.setString(1,status);
				prep.executeUpdate();
				prep.close();
			}
			catch(Exception e){
			}
		}
		else{
			try{
				if (status.equalsIgnoreCase("R")) {
					// a task the user already has running goes back to pending
					ResultSet ds = GlobalFields.db.conn.createStatement().executeQuery("select count(*),STaskId from TaskUser where UserId = " + userid + " and TStatus = 'R'");
					if (ds.next()) {
						int count = ds.getInt(1);
						if (count > 0) {
							PreparedStatement prep = GlobalFields.db.conn.prepareStatement("update TaskUser set TStatus = ? where STaskId = " + ds.getInt(2) + " and UserId = " + userid);
							prep.setString(1, "P");
							prep.executeUpdate();
						}
					}
				} else if (status.equalsIgnoreCase("C")) {
					// Completion marks every assignee's row, not only this user's.
					PreparedStatement prep = GlobalFields.db.conn.prepareStatement("update TaskUser set TStatus = ? where STaskId = " + staskid + "");
					prep.setString(1, status);
					prep.executeUpdate();
					prep.close();
					ResultSet rset = null;
					try {
						rset = GlobalFields.db.conn.createStatement().executeQuery("select count(*) from TaskUser where STaskId = " + staskid + " and deleted = 0");
						rset.next();
						int count = rset.getInt(1);
						rset.close();
						// Other users are told about the change only when more than one
						// non-deleted assignee shares the task; the sender's IP is passed with
						// each send.
						if (count > 1) {
							JSONObject jsonObj = new JSONObject();
							jsonObj.put("Id", CMD.UPDATE_STATUS);
							jsonObj.put("S", staskid);
							String current = socketObj.getIP();
							ResultSet rs = null;
							try {
								rs = GlobalFields.db.conn.createStatement().executeQuery("select UserId from TaskUser where STaskId = " + staskid + " and deleted = 0");
								while (rs.next()) {
									int userid = rs.getInt("UserId");
									cmdSendConnectedUsers(userid, jsonObj, current);
								}
							} catch (Exception e) {
							} finally {
								try {
									rs.close();
								} catch (Exception e) {
								}
							}
						}
					} catch (Exception e) {
					} finally {
						try {
							rset.close();
						} catch (Exception e) {
						}
					}
				}
				// Updates only this user's row if one exists; for a non-assignee, every row of the
				// task gets the status.
				ResultSet ds=GlobalFields.db.conn.createStatement().executeQuery("select * from TaskUser where STaskId = " + staskid + " and UserId = " + userid);
				if(ds.next()){
					PreparedStatement prep=GlobalFields.db.conn.prepareStatement("update TaskUser set TStatus = ? where STaskId = "+staskid+" and UserId = "+userid);
					prep.setString(1,status);
					prep.executeUpdate();
					prep.close();
				}
				else{
					PreparedStatement prep=GlobalFields.db.conn.prepareStatement("update TaskUser set TStatus = ? where STaskId = "+staskid+"");
					prep.setString(1,status);
					prep.executeUpdate();
					prep.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				new writeLog(e, "EditQuery.java", "generateQuery");
			}
			try {
				PreparedStatement prep = GlobalFields.db.conn.prepareStatement("update Task set Status = ? where STaskId = " + staskid + "");
				prep.setString(1, status);
				prep.executeUpdate();
				prep.close();
			} catch (Exception e) {
			}
			try {
				ResultSet ds = GlobalFields.db.conn.createStatement().executeQuery("select TaskType, Local from Task where STaskId = " + staskid + "");
				ds.next();
				String taskType = ds.getString("TaskType");
				boolean localPublic = ds.getBoolean("Local");
				// For an "O" task whose Local flag is false, Task.Status shows the assignees'
				// shared status. For example, rows C and P give a distinct count of 2, so the
				// status is blank. Rows C and C give 1, so it becomes C. This overrides the write
				// just above.
				if (taskType.equals("O") && !localPublic) {
					ResultSet rset = GlobalFields.db.conn.createStatement().executeQuery("select count(distinct(TStatus)) from TaskUser where STaskId = " + staskid + " and deleted = 0");
					rset.next();
					int count = rset.getInt(1);
					if (count > 1) {
						PreparedStatement prep = GlobalFields.db.conn.prepareStatement("update Task set Status = ? where STaskId = " + staskid + "");
						prep.setString(1, "");
						prep.execute();
						prep.close();
					} else {
						PreparedStatement prep = GlobalFields.db.conn.prepareStatement("update Task set Status = ? where STaskId = " + staskid + "");
						prep.setString(1, status);
						prep.execute();
						prep.close();
					}
				}
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Dispatches on the key's first character only, but reads the value under the fixed one-letter
	 * key, so a key "Title" is handled as 'T' and reads task.get("T").
	 */
	private void generateQuery(){
		Iterator iterate=task.keySet().iterator();
		while(iterate.hasNext()){
			String key=(String)iterate.next();
			// PId is only read inside the 'J' case; skipping it keeps 'P' from treating it as a
			// priority.
			if (key.equalsIgnoreCase("PId")) {
				continue;
			}
			char c=key.charAt(0);
			Long lng=null;
			Boolean b;
			String val;
			EditRecord edit=null;
			switch(c){
			case 'Y':
			case 'L':val=(String)task.get(String.valueOf(c));
					edit=new EditRecord();
				     query+="TaskType = ?,";
				     edit.flag=3;
				     edit.s=val;
				     alist.add(edit);
				     break;
			case 'T':edit=new EditRecord();query+="Title = ?,";edit.s=(String)task.get("T");edit.flag=3;alist.add(edit);break;
			case 'U':edit=new EditRecord();
				     query+="DueDateTime = ?,";
				     
				     lng=(Long)task.get("U");
				     edit.flag=2;
				     // Null or 0 millis binds SQL NULL, which clears the date.
				     if (lng != null && lng != 0) {
				    	 java.util.Date sdate=new java.util.Date(lng);
				    	 edit.d=new Date(sdate.getTime());
				     }
				     else{
				    	 edit.d=null;
				     }
				     alist.add(edit);
				     break;
			case 'S':edit=new EditRecord();
			         query+="StartDateTime = ?,";

			         lng=(Long)task.get("S");
			         edit.flag=2;
			         if (lng != null && lng != 0) {
			        	 java.util.Date sdate=new java.util.Date(lng);
				    	 edit.d=new Date(sdate.getTime());
			         } else {
			        	 edit.d = null;
			         }
				     alist.add(edit);
				     break;
			case 'P':edit=new EditRecord();
					query+="Priority = ?,";
						     
				     // Priority and Progress arrive as strings; a non-numeric value throws
				     // NumberFormatException out of the constructor.
				     lng=Long.parseLong((String)task.get("P"));
				     edit.flag=0;
				     edit.i=lng.intValue();
				     alist.add(edit);
					break;
			case 'O':edit=new EditRecord();
					query+="Progress = ?,";
						     
				     lng=Long.parseLong((String)task.get("O"));
				     edit.flag=0;
				     edit.i=lng.intValue();
				     alist.add(edit);
					break;		
			case 'C':
				     edit=new EditRecord();
				     query+="CompletedDateTime = ?,";
				     
				     lng=(Long)task.get("C");
				     edit.flag=2;
				     if(lng==null || lng==0){
				    	 edit.d=null;
				     }
				     else{
				    	 edit.d=new Date(lng);
				     }
				     alist.add(edit);
				     break;	

			case 'B':edit=new EditRecord();query+="PostedBy = ?,";edit.s=(String)task.get("B");edit.flag=3;alist.add(edit);break;
			case 'D':edit=new EditRecord();query+="Description = ?,";edit.flag=3;edit.s=(String)task.get("D");alist.add(edit);break;
			// Adds no placeholder; any exception from the status update is swallowed.
			case 'A':
				try {
					String status=(String) task.get("A");
					updateStatus(status);
				} catch (Exception e){
				}
				break;
			case 'K':
				edit=new EditRecord();query+="GroupId = ?,";Long groupid=(Long)task.get("K");edit.flag=0;edit.i=groupid.intValue();alist.add(edit);break;
			case 'N':edit=new EditRecord();query+="Notes = ?,";edit.flag=3;edit.s=(String)task.get("N");alist.add(edit);break;
			case 'R':edit=new EditRecord();query+="Repeat = ?,";edit.s=(String)task.get("R");edit.flag=3;alist.add(edit);break;
			// Boolean.valueOf gives true only for "true" in any case; any other text or null binds
			// false.
			case 'E':edit=new EditRecord();query+="ENotes = ?,";b=Boolean.valueOf((String) task.get("E"));edit.flag=1;edit.b=b;alist.add(edit);break;
			case 'I':edit=new EditRecord();query+="EditableTime = ?,";b=Boolean.valueOf((String) task.get("I"));edit.flag=1;edit.b=b;alist.add(edit);break;
			case 'J':
				edit = new EditRecord();
				query+="ProjectGroup = ?,";val = (String)task.get("J");
				edit.flag = 3;
				edit.s = val;
				alist.add(edit);
				if (task.containsKey("PId") ) {
				    int pid = ((Long)task.get("PId")).intValue();
					new InsertProject(val,socketObj,pid,staskid,taskid,userid);	
				}
				break;
			default:break;
			}
		}
	}
}
