package ServerMain;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

	public class DBConnection extends SendMultiple{

		SocketConnection socketObj;
		private enum enumStatus {N,A,O,R,P,C};
		
		private void cmdsendall(JSONObject jsonObj){
			Iterator ic = GlobalFields.userConnection.keySet().iterator();
			while(ic.hasNext()){
				int uid =  Integer.parseInt(ic.next().toString());
				ArrayList alist = GlobalFields.userConnection.get(uid);
				SocketConnection instance;
				Iterator itt = alist.iterator();
				while(itt.hasNext()){
					instance = (SocketConnection)itt.next();
					instance.Pack(jsonObj.toJSONString());
				}
			}
		}

		private boolean inrange(int pp, int v){
			int pmax = pp * 10;
			int pmin = pmax - 9;
			
			if(v >= pmin && v <= pmax)
				return true;
			
			return false;
		}
		
		private String getMaxStatus(int staskid){
			String maxStatus = "";
			
			ResultSet rs = null;
			try{
				rs =  GlobalFields.db.conn.createStatement().executeQuery("select TStatus from TaskUser where STaskId = "
						+ staskid + " and deleted = 0");
				int max = 0;
				while(rs.next()){
					String val = rs.getString(1);
					enumStatus eStatus = enumStatus.valueOf(val);
					int pos = eStatus.ordinal();
					pos = pos + 1;
					if(max < pos){
						max = pos;
						maxStatus = val;
					}
				}
				
				
			}catch (Exception e){
				
			}finally { try{rs.close();}catch(Exception ignore){}}
			return maxStatus;
		}
		
		private boolean isTaskDeleted(int staskid, int userid){
			
			int count = 0;
			ResultSet rset = null;
					
					try{
						rset =  GlobalFields.db.conn.createStatement().executeQuery("select count(*) from TaskUser where STaskId = " + staskid + " and UserId = " + userid);
						rset.next();
						
						count = rset.getInt(1);
						rset.close();
					}catch (Exception e){
					}finally { try { rset.close(); } catch(Exception ignore) {}}
					
			if(count <= 0) return true;
			ResultSet rs = null;		
			try{
				rs =  GlobalFields.db.conn.createStatement().executeQuery("select deleted from TaskUser where STaskId = " + staskid + " and UserId = " + userid);
				rs.next();
				
				boolean value = rs.getBoolean("deleted");
				rs.close();
				
				return value;
			}catch (Exception e){
			}finally {try{rs.close();}catch(Exception ignore){}}
			
			return false;
			
		}
		
		/* Insert Admin Tasks */
		@SuppressWarnings("unchecked")
		private ArrayList insertAdminTask(JSONArray array, JSONObject rid,String key){
			/*  0 Title
			 * 	1 Description
			 * 	2 SD
			 * 	3 DD
			 * 	4 Priority
			 * 	5 Progress
			 * 	6 Status
			 * 	7 PostBy
			 * 	8 Groupid
			 * 	9 ENotes
			 * 	10 E Start
			 * 	12 AuthId
			 * 	13 Synch
			 * 	14 ProjectGroup
			 * 	15 Repeat
			 * 	17 SortOrder
			*/

			String title = (String)array.get(0);
			String description = (String) array.get(1);
			Long l = (Long)array.get(2);
			Date StartDate = null;
			Date DueDate = null;
			
			if(l != null){
				StartDate = new Date(l);
			}
			l = (Long)array.get(3);
			if(l != null){
				DueDate = new Date(l);
			}
			l = (Long)array.get(4);
			int priority = l.intValue();
			l = (Long)array.get(5);
			int progress = l.intValue();
			String status = (String)array.get(6);
			String post = (String)array.get(7);
			l = (Long)array.get(8);
			int groupid = l.intValue();
			Boolean b = (Boolean)array.get(9);
			boolean ENotes = b.booleanValue();			
			b = (Boolean)array.get(10);
			boolean EStart = b.booleanValue();
			l = (Long)array.get(12);
			int authorid = l.intValue();
			String syn = (String)array.get(13);
			String projectGroup = (String)array.get(14);
			
			String reptask = (String)array.get(15);
			
			java.util.Date tStamp = new java.util.Date();
			Date d = new Date(tStamp.getTime());
			String lastUpdateDateTime = String.valueOf(tStamp.getTime());
			int taskid = Integer.parseInt(key);
			int sortorder = Integer.parseInt(array.get(17).toString());
			/* ****************** Insert Task ******************** */
			try{
				PreparedStatement prep = GlobalFields.db.conn.prepareStatement("Insert into Task (Title, Description, StartDateTime, DueDateTime, Priority, Progress, TaskType, PostedBy, GroupId, ProjectGroup, ENotes, EditableTime, AuthorId, TaskId, Synchronize, LastUpdated, Repeat, Status)values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?);" );
				prep.setString(1, title);
				prep.setString(2,description);
				prep.setDate(3, StartDate);
				prep.setDate(4, DueDate);
				prep.setInt(5, priority);
				prep.setInt(6, progress);
				prep.setString(7, "O");
				prep.setString(8, post);
				prep.setInt(9, groupid);
				prep.setString(10, projectGroup);
				prep.setBoolean(11, ENotes);
				prep.setBoolean(12, EStart);
				prep.setInt(13, authorid);
				prep.setInt(14,taskid);
				prep.setString(15, syn);
				prep.setDate(16, d);
				prep.setString(17, reptask);
				prep.setString(18, status);
				prep.execute();
				prep.close();
			}catch(SQLException se){
			}
			int staskid = 1;
			ResultSet rs = null;
			try{
				rs =  GlobalFields.db.conn.createStatement().executeQuery("select max(STaskId) from Task;");
				rs.next();
				staskid = rs.getInt(1);
				
			}catch(SQLException se){
			}finally{ try{ rs.close(); } catch (Exception e){} }
			
			if(taskid == 0){
				taskid = staskid;
			}
			Iterator ud = rid.entrySet().iterator();
			while(ud.hasNext()){
				Map.Entry entry = (Map.Entry) ud.next();
				int userid = Integer.parseInt((String) entry.getKey());
				ResultSet rs1 = null;
				
				try{
					rs1 =  GlobalFields.db.conn.createStatement().executeQuery("select max(SortOrder) from TaskUser where UserId = " + userid + " and STaskId in " +
							"(select STaskId from Task where (STaskId in (select STaskId from Taskuser where UserId =" + userid + ")) and deleted=0 and Priority =" + priority + ")");
					
					rs1.next();
					
					sortorder = rs1.getInt(1) + 1;
					rs1.close();
				}catch (Exception e){
				}finally { try { rs1.close(); } catch(Exception ignore) {}}
				try{
					PreparedStatement prep = GlobalFields.db.conn.prepareStatement("Insert into TaskUser (STaskId,UserId,Template, SortOrder, TStatus, deleted)values (?,?,?,?,?,?);" );
					prep.setInt(1, staskid);
					prep.setInt(2, userid);
					prep.setString(3, (String)entry.getValue());
					prep.setInt(4, sortorder);
					prep.setString(5, status);
					prep.setBoolean(6, false);
					prep.execute();
					prep.close();
				}catch(SQLException se){
					new writeLog(se,"DBConnection.java","insertAdminTask");
				}
			}
			
			ArrayList alist = new ArrayList();
			alist.add(taskid);
			alist.add(staskid);
			alist.add(lastUpdateDateTime);
			
			
			return alist;
		}
		
		private void checkforstatuschange(int staskid, int uid){
			String _stat = " ";
			
			//Set the task status from the statuses of its users
			
			ResultSet rset = null;
			ResultSet rset1 = null;
			try {
				rset = GlobalFields.db.conn.createStatement().executeQuery("select count(distinct(TStatus)),TStatus from TaskUser where STaskId = " + staskid + " and deleted = 0");
				rset.next();
				int count = rset.getInt(1);
				if(count > 1){
					PreparedStatement updateStatement = GlobalFields.db.conn.prepareStatement("update Task set Status = ? where STaskId = " + staskid);
					updateStatement.setString(1, " ");
					updateStatement.execute();
					updateStatement.close();
				}else{
					rset1 = GlobalFields.db.conn.createStatement().executeQuery("select TStatus from TaskUser where STaskId = " + staskid + " and deleted = 0");
					PreparedStatement ps = GlobalFields.db.conn.prepareStatement("update Task set  Status = ? where STaskId = " + staskid + ";");
					ps.setString(1, rset1.getString(1));
					ps.execute();
					ps.close();
					_stat = rset1.getString(1);
					
					JSONObject JSONMTUser = new JSONObject();
					JSONMTUser.put("Id", 81);
					JSONMTUser.put("SID", staskid);
					JSONMTUser.put("U", uid);
					JSONObject changeStatus = new JSONObject();
					changeStatus.put("A", _stat);
					JSONMTUser.put("T", changeStatus);
					
					sendMTCmd(JSONMTUser);
					
				}
				
			} catch (Exception e) {
			}finally{ 
				try { rset.close(); } catch(Exception ignore) {}
				try { rset1.close(); } catch(Exception ignore) {}
				}
		}
		
		private int isTaskExist(int pid){
			int count  = 0;
			ResultSet rs = null;
			ResultSet rs1 = null;
			
			try {
				rs = GlobalFields.db.conn.createStatement().executeQuery("select pname from Projects where pid = " + pid);
				rs.next();
				
				String pname1 = rs.getString(1);
				rs.close();
				
				PreparedStatement projectStatement = GlobalFields.db.conn.prepareStatement("select STaskId from Task where UPPER(ProjectGroup) = UPPER(?);");
				projectStatement.setString(1, pname1);
				rs1 = projectStatement.executeQuery();
				
				while(rs1.next()){
					count++;
				}
				rs1.close();
			}catch ( SQLException se ){
				new writeLog(se,"DBConnection.java","InsertProject");
			}finally{ 
				try{ rs.close(); } catch (Exception e){} 
				try{ rs1.close(); } catch (Exception e){}
			}
			
			return count;
		}
		
		private void sendUpdateTask(int staskid, int uid, JSONObject changeStatus){
			JSONObject JSONMTUser = new JSONObject();
			JSONMTUser.put("Id", 81);
			JSONMTUser.put("SID", staskid);
			JSONMTUser.put("U", uid);

			ResultSet rset = null;		
			try {
				rset = GlobalFields.db.conn.createStatement().executeQuery("select count(distinct(TStatus)) from TaskUser where STaskId = " + staskid + " and deleted=0");
				
				rset.next();
				int count = rset.getInt(1);
				if(count > 1){
					changeStatus.put("A", "");
				}
				
			} catch (Exception e) {
			}finally { try { rset.close(); } catch(Exception ignore) {}}
			
			JSONMTUser.put("T", changeStatus);
			sendMTCmd(JSONMTUser);
		}

		protected void setSocketObj(SocketConnection socketObj, Statement stat,Statement stat2){
			this.socketObj = socketObj;
		}
		
		@SuppressWarnings("unchecked")
		protected void checkAvailableTask(JSONObject obj, int userid){
			JSONArray arr = new JSONArray();
			if(obj.containsKey("S")){

				JSONArray array = (JSONArray)obj.get("S");
				Iterator it = array.iterator();

				while(it.hasNext()){
					Long l = (Long)it.next();

					int staskid = l.intValue();
					ResultSet rset = null;
					
					try {
						rset = GlobalFields.db.conn.createStatement().executeQuery("select count(*) from TaskUser where STaskId = " + staskid + " and UserId = " + userid);
						rset.next();
						
						if(rset.getInt(1) <= 0){
							arr.add(staskid);
						}
						rset.close();
					} catch (Exception e) {
					}finally { try { rset.close(); } catch(Exception ignore) {}}
				}
			}
			
			JSONObject json = new JSONObject();
			json.put("Id",15);
			json.put("S", arr);
			
			socketObj.Pack(json.toJSONString());
		}
		
		@SuppressWarnings("unchecked")
		protected void checkAvailableReminder(JSONObject obj, int userid){
			JSONArray arr = new JSONArray();
			if(obj.containsKey("R")){

				JSONArray array = (JSONArray)obj.get("R");
				Iterator it = array.iterator();

				while(it.hasNext()){
					Long l = (Long)it.next();

					int staskid = l.intValue();
					ResultSet rset = null;
					
					try {
						rset = GlobalFields.db.conn.createStatement().executeQuery("select count(*) from Reminder where STaskId = " + staskid + " and UserId = " + userid);
						rset.next();
						
						if(rset.getInt(1) <= 0){
							arr.add(staskid);
						}
						rset.close();
					} catch (Exception e) {
					}finally { try { rset.close(); } catch(Exception ignore) {}}
				}
			}
			
			JSONObject json = new JSONObject();
			json.put("Id",68);
			if(!arr.isEmpty())
			 json.put("R", arr);
			
			socketObj.Pack(json.toJSONString());
		}
		
		@SuppressWarnings("unchecked")
		protected void setPrivateTaskOrder(JSONObject obj, int userid){
			Long l;
			int sourceIndex, destIndex, dragTask, connectedUser;

			if(obj.containsKey("U")){
				l = (Long)obj.get("U");
				connectedUser = l.intValue();
			}else{


				l = (Long)obj.get("S");
				sourceIndex = l.intValue();
				l = (Long)obj.get("D");
				destIndex = l.intValue();
				l = (Long)obj.get("T");
				dragTask = l.intValue();
				l = (Long)obj.get("I");
				connectedUser = l.intValue();
				
				int STaskId=0;

				ResultSet rs = null;

				try{
					rs =  GlobalFields.db.conn.createStatement().executeQuery("select STaskId from Task where TaskId=" + dragTask + " and AuthorId=" + connectedUser);
					rs.next();
					STaskId = rs.getInt(1);
					rs.close();
				}catch ( SQLException se ){
				}finally { try{ rs.close(); } catch (Exception e){} }

				/* Make Space in between for dragged one to keep position */
				if(sourceIndex > destIndex){

					PreparedStatement statement = null;
					try{
						statement = GlobalFields.db.conn.prepareStatement("UPDATE TaskUser SET SortOrder=SortOrder+1 where SortOrder>=" + destIndex + " and SortOrder<" + sourceIndex + " and UserId=" + connectedUser);
						statement.execute();
						statement.close();
					}catch(Exception ignore){
					}finally { try { statement.close(); } catch(Exception ignore) {} }
					
					try{
						statement = GlobalFields.db.conn.prepareStatement("UPDATE TaskUser SET SortOrder=" + destIndex + " where STaskId=" + STaskId + " and UserId=" + connectedUser);
						statement.execute();
						statement.close();

					}catch (Exception ignore){
					}finally { try { statement.close(); } catch(Exception ignore) {} }

				}else{

					PreparedStatement statement = null;
					try{
						statement = GlobalFields.db.conn.prepareStatement("UPDATE TaskUser SET SortOrder=SortOrder-1 where SortOrder>" + sourceIndex + " and SortOrder<=" + destIndex + " and UserId=" + connectedUser);
						statement.execute();
						statement.close();
					}catch(Exception ignore){
					}finally { try { statement.close(); } catch(Exception ignore) {}}
					
					try{
										
						statement = GlobalFields.db.conn.prepareStatement("UPDATE TaskUser SET SortOrder=" + destIndex + " where STaskId=" + STaskId + " and UserId=" + connectedUser);
						statement.execute();
						statement.close();
					}catch(Exception ignore){
					}finally { try { statement.close(); } catch(Exception ignore) {} }

				}
				cmdSendConnectedUsers(userid, obj, socketObj.getIP());
			}
		}
		
		protected void setMTUser(JSONObject obj){
			
			try{
				Boolean b = (Boolean)obj.get("C");
				Long l = (Long)obj.get("U");
				int userid = l.intValue();
				
				if(b){
					if(!GlobalFields.mtuser.contains(userid)){
						GlobalFields.mtuser.add(userid);
					}
				}else{
					if(GlobalFields.mtuser.contains(userid)){
						Integer i = new Integer(userid);
						GlobalFields.mtuser.remove(i);
					}
				}
			}catch(Exception ig){}
		}
		
		
		
		@SuppressWarnings("unchecked")
		protected void InsertGroup(String gname){
			int count = 0;
			ResultSet rs = null;
			
			try{
				PreparedStatement countStatement = GlobalFields.db.conn.prepareStatement("select count(*) from Groups where UPPER(gname) = UPPER(?);");
				countStatement.setString(1, gname);
				rs = countStatement.executeQuery();
				rs.next();
				count = rs.getInt(1);
				rs.close();
			}catch ( SQLException se ){
				new writeLog(se,"DBConnection.java","InsertGroup");
			}finally{ try{rs.close();} catch(Exception ignore){}}						
			
			int groupid = 0;
			if(count == 0){
				try{
					PreparedStatement prep = GlobalFields.db.conn.prepareStatement("Insert into Groups (Gid, gname)values (?, ?);" );
					prep.setString(2,gname);
					prep.execute();
					prep.close();
				}catch ( SQLException se ){
					new writeLog(se,"DBConnection.java","InsertGroup");
				}

				ResultSet rs1 = null;

				try{
					rs1 = GlobalFields.db.conn.createStatement().executeQuery("select max(Gid) from Groups;");
					rs1.next();
					groupid = rs1.getInt(1);
					rs1.close();
				}catch ( SQLException se ){
					new writeLog(se,"DBConnection.java","InsertGroup");
				}finally { try { rs1.close(); } catch(Exception ignore) {}}				
			}

			JSONObject obj = new JSONObject();

			obj.put("Id",new Integer(27));
			obj.put("G",groupid);
			obj.put("N",gname);
			socketObj.Pack(obj.toJSONString());
		}

	}
