package ServerMain;
import java.awt.EventQueue;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Class to perform DB operations<br>
 *
 */
	public class DBConnection extends SendMultiple{

		/** Object of socket connection */
		SocketConnection socketObj;
		/**
		 * Only the declaration order matters: getMaxStatus ranks a TStatus value by its ordinal,
		 * so reordering these constants changes which status counts as the highest, and a stored
		 * value that is not exactly one of these names makes valueOf throw.
		 */
		private enum enumStatus {N,A,O,R,P,C};
		
		/**
		 * Pushes one JSON command to every open connection of every user in
		 * GlobalFields.userConnection, whatever the user; EditUser calls it so a changed display
		 * name reaches every client.
		 */
		private void cmdsendall(JSONObject jsonObj){
			// The outer loop walks user ids and the inner loop walks that user's list of
			// SocketConnection objects, so a user with three open sessions receives the message
			// three times.
			Iterator ic = GlobalFields.userConnection.keySet().iterator();
			while(ic.hasNext()){
				// The key is turned into text, parsed to int and autoboxed to Integer again for
				// the get call, so the lookup relies on the map being keyed by Integer values.
				int uid =  Integer.parseInt(ic.next().toString());
				ArrayList alist = GlobalFields.userConnection.get(uid);
				SocketConnection instance;
				Iterator itt = alist.iterator();
				while(itt.hasNext()){
					instance = (SocketConnection)itt.next();
					// The JSON object is not changed between calls, so every connection receives
					// identical text even though it is serialised again for each one.
					instance.Pack(jsonObj.toJSONString());
				}
			}
		}

		/**
		 * Tells whether a 1-based row counter v falls on page pp of a ten-row paging scheme; the
		 * page covers counters pp*10-9 through pp*10, both ends included.
		 */
		private boolean inrange(int pp, int v){
			// Example: pp = 3 gives pmax = 30 and pmin = 21, so counters 21 to 30 are in range and
			// 31 is not; pp = 0 gives -9 to 0, which a counter starting at 1 never reaches, so
			// page 0 is always empty.
			int pmax = pp * 10;
			int pmin = pmax - 9;
			
			if(v >= pmin && v <= pmax)
				return true;
			
			return false;
		}
		
		/**
		 * Finds the highest-ranked TStatus among the task's non-deleted users, ranking by
		 * enumStatus declaration order, and returns it as text; an empty string comes back when
		 * the task has no such rows or the first value fails to parse.
		 */
		private String getMaxStatus(int staskid){
			String maxStatus = "";
			
			ResultSet rs = null;
			try{
				// Rows marked deleted are left out, so a user who was removed from the task no
				// longer raises the maximum.
				rs =  GlobalFields.db.conn.createStatement().executeQuery("select TStatus from TaskUser where STaskId = "
						+ staskid + " and deleted = 0");
				int max = 0;
				while(rs.next()){
					String val = rs.getString(1);
					// valueOf throws for any text that is not exactly one of the enum names,
					// including null and lower-case letters; the catch below then ends the scan
					// and the best value found so far is returned.
					enumStatus eStatus = enumStatus.valueOf(val);
					int pos = eStatus.ordinal();
					// The ordinal is shifted up by one so the first constant, ordinal 0, still
					// beats the starting max of 0; without the shift a task whose only status is
					// the first constant would come back as an empty string.
					pos = pos + 1;
					// Strict comparison keeps the first row seen on a tie, which changes nothing
					// because tied rows hold the same text. Example: rows A then R rank 2 and 4,
					// so R is returned.
					if(max < pos){
						max = pos;
						maxStatus = val;
					}
				}
				
				
			}catch (Exception e){
				
			}finally { try{rs.close();}catch(Exception ignore){}}
			// When the query itself failed, rs is still null, the close in finally throws and is
			// ignored, and the empty string is returned.
			return maxStatus;
		}
		
		/**
		 * Treats a task as deleted for a user when the user has no TaskUser row for it, or when
		 * that row's deleted flag is set; many handlers call it first so the client can be
		 * answered with TASK_DELETED instead of a write.
		 */
		private boolean isTaskDeleted(int staskid, int userid){
			
			int count = 0;
			ResultSet rset = null;
					
					try{
						// The first query only counts matching rows; if it fails, count stays 0
						// and the task is reported as deleted.
						rset =  GlobalFields.db.conn.createStatement().executeQuery("select count(*) from TaskUser where STaskId = " + staskid + " and UserId = " + userid);
						rset.next();
						
						count = rset.getInt(1);
						rset.close();
					}catch (Exception e){
					}finally { try { rset.close(); } catch(Exception ignore) {}}
					
			// No row at all counts as deleted, so callers handle an unknown task id the same way
			// as a removed one.
			if(count <= 0) return true;
			ResultSet rs = null;		
			try{
				// If several rows exist for the same task and user, only the first row's flag is
				// read.
				rs =  GlobalFields.db.conn.createStatement().executeQuery("select deleted from TaskUser where STaskId = " + staskid + " and UserId = " + userid);
				rs.next();
				
				// getBoolean maps the stored flag, such as 0 or 1, to false or true.
				boolean value = rs.getBoolean("deleted");
				rs.close();
				
				return value;
			}catch (Exception e){
			}finally {try{rs.close();}catch(Exception ignore){}}
			
			// Reached only when the second query fails after a row was counted; the task is then
			// treated as not deleted.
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
			// Fields come from the admin client's positional array; indexes 11 and 16 are not read
			// here, SendTaskToUser uses 16 itself. Each Long is unboxed, so a missing priority,
			// progress, group id or author id throws before any row is written, and the exception
			// leaves this method.
			String description = (String) array.get(1);
			// Dates arrive as Long millisecond timestamps; a null start or due date stays null and
			// is stored as SQL NULL.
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
			// The two flags at 9 and 10 must be JSON booleans; they fill the ENotes and
			// EditableTime columns.
			Boolean b = (Boolean)array.get(9);
			boolean ENotes = b.booleanValue();			
			b = (Boolean)array.get(10);
			boolean EStart = b.booleanValue();
			l = (Long)array.get(12);
			int authorid = l.intValue();
			String syn = (String)array.get(13);
			String projectGroup = (String)array.get(14);
			
			String reptask = (String)array.get(15);
			
			// One timestamp serves both as the Task LastUpdated date and, as millisecond text, as
			// the third element of the returned list, so the client and the row share the same
			// moment.
			java.util.Date tStamp = new java.util.Date();
			Date d = new Date(tStamp.getTime());
			String lastUpdateDateTime = String.valueOf(tStamp.getTime());
			// key is the client's own task id; SendTaskToUser passes "0", and a 0 is replaced by
			// the new server id in the returned list further down.
			int taskid = Integer.parseInt(key);
			// The sort order at index 17 is only a fallback; it is overwritten for each receiver
			// whenever the max(SortOrder) query succeeds.
			int sortorder = Integer.parseInt(array.get(17).toString());
			/* ****************** Insert Task ******************** */
			try{
				// TaskType is forced to "O" for every task created here; the listing methods
				// select tasks with TaskType = 'O' to find them again.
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
				// d is the java.sql.Date built from the same timestamp, written to LastUpdated.
				prep.setDate(16, d);
				prep.setString(17, reptask);
				prep.setString(18, status);
				prep.execute();
				prep.close();
			}catch(SQLException se){
				// A failed Task insert ends the method with an empty list, before any TaskUser row
				// is written.
				new writeLog(se,"DBConnection.java","insertAdminTask");
				return new ArrayList();
			}
			// staskid keeps the default of 1 if the max query below fails.
			int staskid = 1;
			ResultSet rs = null;
			try{
				// The new task's server id is taken as the largest STaskId in Task; this depends
				// on ids growing with each insert and on no other insert running on the shared
				// connection in between.
				rs =  GlobalFields.db.conn.createStatement().executeQuery("select max(STaskId) from Task;");
				rs.next();
				staskid = rs.getInt(1);
				
			}catch(SQLException se){
			}finally{ try{ rs.close(); } catch (Exception e){} }
			
			// A client id of 0 means the caller had no local id, so the server id doubles as
			// TaskId in the returned list; the Task row itself keeps the 0 written above.
			if(taskid == 0){
				taskid = staskid;
			}
			// rid maps receiver user ids, held as strings, to the report-template title for that
			// receiver; one TaskUser row is added per entry.
			Iterator ud = rid.entrySet().iterator();
			while(ud.hasNext()){
				Map.Entry entry = (Map.Entry) ud.next();
				int userid = Integer.parseInt((String) entry.getKey());
				ResultSet rs1 = null;
				
				try{
					// Places the new task after the receiver's other tasks of the same priority
					// whose Task row has deleted = 0, as max(SortOrder) + 1. The receiver's row
					// for this task does not exist yet, so it is not counted.
					rs1 =  GlobalFields.db.conn.createStatement().executeQuery("select max(SortOrder) from TaskUser where UserId = " + userid + " and STaskId in " +
							"(select STaskId from Task where (STaskId in (select STaskId from Taskuser where UserId =" + userid + ")) and deleted=0 and Priority =" + priority + ")");
					
					rs1.next();
					
					// Example: existing orders 1, 2 and 5 at this priority give 6; with none, max
					// is NULL, getInt reads it as 0 and the order becomes 1.
					sortorder = rs1.getInt(1) + 1;
					rs1.close();
				}catch (Exception e){
				}finally { try { rs1.close(); } catch(Exception ignore) {}}
				// Each receiver starts with the status sent at index 6 and deleted = false; a
				// failed insert is logged and the loop moves on to the next receiver.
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
			
			// The list holds, by position, the client or server task id, the server STaskId and
			// the last-update milliseconds as text; SendTaskToUser reads positions 1 and 2.
			ArrayList alist = new ArrayList();
			alist.add(taskid);
			alist.add(staskid);
			alist.add(lastUpdateDateTime);
			
			
			return alist;
		}
		
		/**
		 * Recomputes Task.Status after a user was removed from the task: a single space when the
		 * remaining non-deleted users hold different statuses, otherwise their one shared status,
		 * which is also sent through sendMTCmd as UPDATE_TASK for user uid.
		 */
		private void checkforstatuschange(int staskid, int uid){
			// _stat keeps the single space unless all remaining users agree.
			String _stat = " ";
			
			//Set the task status from the statuses of its users
			
			ResultSet rset = null;
			ResultSet rset1 = null;
			try {
				// Pairing count(distinct) with a plain column relies on the database returning
				// some row's TStatus next to the aggregate; only the count is read from this
				// result.
				rset = GlobalFields.db.conn.createStatement().executeQuery("select count(distinct(TStatus)),TStatus from TaskUser where STaskId = " + staskid + " and deleted = 0");
				rset.next();
				int count = rset.getInt(1);
				// More than one distinct status: the Task status becomes a single space and no
				// message is sent.
				if(count > 1){
					PreparedStatement updateStatement = GlobalFields.db.conn.prepareStatement("update Task set Status = ? where STaskId = " + staskid);
					updateStatement.setString(1, " ");
					updateStatement.execute();
					updateStatement.close();
				}else{
					// With one distinct status any remaining row carries it, so the first row is
					// read. When no non-deleted rows remain, this query returns nothing, getString
					// throws, and the catch ends the method with no update.
					rset1 = GlobalFields.db.conn.createStatement().executeQuery("select TStatus from TaskUser where STaskId = " + staskid + " and deleted = 0");
					rset1.next();
					PreparedStatement ps = GlobalFields.db.conn.prepareStatement("update Task set  Status = ? where STaskId = " + staskid + ";");
					ps.setString(1, rset1.getString(1));
					ps.execute();
					ps.close();
					_stat = rset1.getString(1);
					
					// The message carries the task under SID, the user passed in under U, and
					// under T an object whose A key holds the new status.
					JSONObject JSONMTUser = new JSONObject();
					JSONMTUser.put("Id", CMD.UPDATE_TASK);
					JSONMTUser.put("SID", staskid);
					JSONMTUser.put("U", uid);
					JSONObject changeStatus = new JSONObject();
					changeStatus.put("A", _stat);
					JSONMTUser.put("T", changeStatus);
					
					// The shared status is pushed out only in this branch; the disagreeing branch
					// above sends nothing.
					sendMTCmd(JSONMTUser);
					
				}
				
			} catch (Exception e) {
			}finally{ 
				try { rset.close(); } catch(Exception ignore) {}
				try { rset1.close(); } catch(Exception ignore) {}
				}
		}
		
		/**
		 * Counts the Task rows whose ProjectGroup equals, ignoring case, the name of project pid;
		 * ClientTaskEdit uses a zero result to remove a project nobody refers to.
		 */
		private int isTaskExist(int pid){
			int count  = 0;
			ResultSet rs = null;
			ResultSet rs1 = null;
			
			try {
				// If pid has no Projects row, getString fails, the SQLException is logged and the
				// count stays 0.
				rs = GlobalFields.db.conn.createStatement().executeQuery("select pname from Projects where pid = " + pid);
				rs.next();
				
				String pname1 = rs.getString(1);
				rs.close();
				
				// UPPER on both sides makes the match case-insensitive, so "Alpha" and "ALPHA"
				// count as the same project.
				PreparedStatement projectStatement = GlobalFields.db.conn.prepareStatement("select STaskId from Task where UPPER(ProjectGroup) = UPPER(?);");
				projectStatement.setString(1, pname1);
				rs1 = projectStatement.executeQuery();
				
				// Rows are counted one by one in Java rather than with count(*), so the result
				// equals the number of matching tasks.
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
			
			// An error anywhere above returns the count reached so far, 0 if the name lookup
			// failed.
			return count;
		}
		
		/**
		 * Wraps a change set in an UPDATE_TASK message for task staskid and user uid and passes it
		 * to sendMTCmd; when the task's non-deleted users hold more than one distinct status, the
		 * A entry is blanked so receivers show no single status.
		 */
		private void sendUpdateTask(int staskid, int uid, JSONObject changeStatus){
			JSONObject JSONMTUser = new JSONObject();
			JSONMTUser.put("Id", CMD.UPDATE_TASK);
			JSONMTUser.put("SID", staskid);
			JSONMTUser.put("U", uid);

			ResultSet rset = null;		
			try {
				// A query failure leaves changeStatus as the caller built it.
				rset = GlobalFields.db.conn.createStatement().executeQuery("select count(distinct(TStatus)) from TaskUser where STaskId = " + staskid + " and deleted=0");
				
				rset.next();
				int count = rset.getInt(1);
				if(count > 1){
					// This writes into the caller's object, so a caller that uses changeStatus
					// afterwards sees A as empty.
					changeStatus.put("A", "");
				}
				
			} catch (Exception e) {
			}finally { try { rset.close(); } catch(Exception ignore) {}}
			
			JSONMTUser.put("T", changeStatus);
			// The change set is attached under T only after the status check, so the blanked A is
			// what goes out.
			sendMTCmd(JSONMTUser);
		}

		/**
		 * Only the socket is kept; both Statement arguments are ignored, and each query creates
		 * its own statement from GlobalFields.db.conn. Handlers that reply use socketObj, so this
		 * must be called before them.
		 */
		protected void setSocketObj(SocketConnection socketObj, Statement stat,Statement stat2){
			this.socketObj = socketObj;
		}
		
		/**
		 * Replies CHECK_TASK with the ids from the client's S list that the user can no longer
		 * use: no TaskUser row, or a row marked deleted. Without an S key the reply holds an empty
		 * list.
		 */
		@SuppressWarnings("unchecked")
		protected void checkAvailableTask(JSONObject obj, int userid){
			JSONArray arr = new JSONArray();
			if(obj.containsKey("S")){

				JSONArray array = (JSONArray)obj.get("S");
				Iterator it = array.iterator();

				while(it.hasNext()){
					// Each id must be a JSON integer read as Long; another type throws
					// ClassCastException outside the try, which ends the method without a reply.
					Long l = (Long)it.next();

					int staskid = l.intValue();
					ResultSet rset = null;
					
					try {
						rset = GlobalFields.db.conn.createStatement().executeQuery("select count(*) from TaskUser where STaskId = " + staskid + " and UserId = " + userid);
						rset.next();
						
						// The count test already covers the missing-row case; isTaskDeleted
						// repeats that check and adds the deleted flag.
						if(rset.getInt(1) <= 0 || isTaskDeleted(staskid, userid)){
							arr.add(staskid);
						}
						rset.close();
					} catch (Exception e) {
					}finally { try { rset.getStatement().close(); } catch(Exception ignore) {}}
				}
			}
			
			// The reply always carries S, even when empty, so the client can tell that nothing
			// needs removing.
			JSONObject json = new JSONObject();
			json.put("Id",CMD.CHECK_TASK);
			json.put("S", arr);
			
			// The answer goes back only to the requesting connection.
			socketObj.Pack(json.toJSONString());
		}
		
		/**
		 * Replies CHECK_REMINDER with the ids from the client's R list that have no Reminder row
		 * for this user.
		 */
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
						// The count covers every Reminder row for the pair; a task with one or
						// more rows is left out of the reply.
						rset = GlobalFields.db.conn.createStatement().executeQuery("select count(*) from Reminder where STaskId = " + staskid + " and UserId = " + userid);
						rset.next();
						
						if(rset.getInt(1) <= 0){
							arr.add(staskid);
						}
						rset.close();
					} catch (Exception e) {
					}finally { try { rset.getStatement().close(); } catch(Exception ignore) {}}
				}
			}
			
			JSONObject json = new JSONObject();
			json.put("Id",CMD.CHECK_REMINDER);
			// Unlike checkAvailableTask, an empty result leaves the R key out instead of sending
			// an empty array.
			if(!arr.isEmpty())
			 json.put("R", arr);
			
			socketObj.Pack(json.toJSONString());
		}
		
		/**
		 * Moves one of the user's own tasks from sourceIndex to destIndex in the TaskUser
		 * SortOrder sequence by shifting the tasks in between by one, then forwards the request to
		 * the user's other sessions.
		 */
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
					// The task is found by client TaskId together with AuthorId, so only a task
					// this user authored can be dragged; no match makes getInt throw and the
					// method return.
					rs =  GlobalFields.db.conn.createStatement().executeQuery("select STaskId from Task where TaskId=" + dragTask + " and AuthorId=" + connectedUser);
					rs.next();
					STaskId = rs.getInt(1);
					rs.close();
				}catch ( SQLException se ){
					return;    // the dragged task is not the user's: no order changes
				}finally { try{ rs.getStatement().close(); } catch (Exception e){} }

				/* Make Space in between for dragged one to keep position */
				if(sourceIndex > destIndex){

					PreparedStatement statement = null;
					try{
						// Moving up: every row of this user at positions destIndex through
						// sourceIndex - 1 slides down one, across all the user's tasks rather than
						// one priority. Example: source 5, dest 2 shifts 2, 3, 4 to 3, 4, 5 and
						// frees 2.
						statement = GlobalFields.db.conn.prepareStatement("UPDATE TaskUser SET SortOrder=SortOrder+1 where SortOrder>=" + destIndex + " and SortOrder<" + sourceIndex + " and UserId=" + connectedUser);
						statement.execute();
						statement.close();
					}catch(Exception ignore){
					}finally { try { statement.close(); } catch(Exception ignore) {} }
					
					try{
						// The dragged task takes destIndex only after the shift; assigning it
						// first would let the shift push it on to destIndex + 1.
						statement = GlobalFields.db.conn.prepareStatement("UPDATE TaskUser SET SortOrder=" + destIndex + " where STaskId=" + STaskId + " and UserId=" + connectedUser);
						statement.execute();
						statement.close();

					}catch (Exception ignore){
					}finally { try { statement.close(); } catch(Exception ignore) {} }

				}else{

					PreparedStatement statement = null;
					try{
						// Moving down: rows at sourceIndex + 1 through destIndex slide up one.
						// Example: source 2, dest 5 turns 3, 4, 5 into 2, 3, 4 and frees 5. With
						// equal indexes the range is empty and only the assignment below changes
						// anything.
						statement = GlobalFields.db.conn.prepareStatement("UPDATE TaskUser SET SortOrder=SortOrder-1 where SortOrder>" + sourceIndex + " and SortOrder<=" + destIndex + " and UserId=" + connectedUser);
						statement.execute();
						statement.close();
					}catch(Exception ignore){
					}finally { try { statement.close(); } catch(Exception ignore) {}}
					
					try{
										
						// As above, the assignment follows the shift so the freed slot is not
						// shifted again.
						statement = GlobalFields.db.conn.prepareStatement("UPDATE TaskUser SET SortOrder=" + destIndex + " where STaskId=" + STaskId + " and UserId=" + connectedUser);
						statement.execute();
						statement.close();
					}catch(Exception ignore){
					}finally { try { statement.close(); } catch(Exception ignore) {} }

				}
				// The original request is forwarded so the user's other sessions can repeat the
				// same move; the current connection's address lets cmdSendConnectedUsers leave
				// this session out.
				cmdSendConnectedUsers(userid, obj, socketObj.getIP());
			}
		}
		
		/**
		 * Adds or removes user U in the shared GlobalFields.mtuser list depending on boolean C; a
		 * missing key or wrong type is swallowed and leaves the list unchanged.
		 */
		protected void setMTUser(JSONObject obj){
			
			try{
				// C must be a JSON boolean; a null makes the if below throw, which the catch
				// swallows.
				Boolean b = (Boolean)obj.get("C");
				Long l = (Long)obj.get("U");
				int userid = l.intValue();
				
				if(b){
					// contains is checked first, so the list holds each user at most once.
					if(!GlobalFields.mtuser.contains(userid)){
						GlobalFields.mtuser.add(userid);
					}
				}else{
					if(GlobalFields.mtuser.contains(userid)){
						// Integer.valueOf selects remove(Object); remove(int) would treat userid
						// as a list position and drop the wrong entry or throw.
						GlobalFields.mtuser.remove(Integer.valueOf(userid));
					}
				}
			}catch(Exception ig){}
		}
		
		
		
		/**
		 * Creates a group named gname unless one with that name exists ignoring case, then replies
		 * RESPONSE_GROUPID with the new Gid, or 0 when the name was already taken.
		 */
		@SuppressWarnings("unchecked")
		protected void InsertGroup(String gname){
			int count = 0;
			ResultSet rs = null;
			
			try{
				// UPPER on both sides makes "Sales" and "SALES" the same name for this check.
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
					// The new group's id is read back as the largest Gid in Groups.
					rs1 = GlobalFields.db.conn.createStatement().executeQuery("select max(Gid) from Groups;");
					rs1.next();
					groupid = rs1.getInt(1);
					rs1.close();
				}catch ( SQLException se ){
					new writeLog(se,"DBConnection.java","InsertGroup");
				}finally { try { rs1.close(); } catch(Exception ignore) {}}				
			}

			JSONObject obj = new JSONObject();

			obj.put("Id",CMD.RESPONSE_GROUPID);
			// G is 0 when the name already existed or the id lookup failed, so the client can tell
			// that no group was created.
			obj.put("G",groupid);
			obj.put("N",gname);
			socketObj.Pack(obj.toJSONString());
		}

	
	/**
	 * Renames project pid: tasks holding the old name in ProjectGroup are moved to the new name,
	 * the Projects row is renamed, and MT_EDIT_PROJECT goes to each user of each task now in the
	 * project.
	 */
	protected void EditProject(String pname, Long pid)
    {
		ResultSet rs = null, set = null;
    	try
    	{
    		// The old name must be read before the Projects update below, because it is the key
    		// for the Task update.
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
			
			// Left join: a task with no TaskUser row still yields one row, whose UserId getInt
			// reads as 0.
			PreparedStatement selectStatement = GlobalFields.db.conn.prepareStatement("select t.[LastUpdated], tu.UserId, tu.[STaskId] from Task t left join TaskUser tu on t.[STaskId] = tu.STaskId where t.[ProjectGroup] = ?");
			selectStatement.setString(1, pname);
			set = selectStatement.executeQuery();
			while(set.next())
			{
				JSONObject jsonObj = new JSONObject();				
				jsonObj.put("Id", CMD.MT_EDIT_PROJECT);
				//update managers
				int index = set.findColumn("STaskId");
				// findColumn turns each label into its position; S is the task, U the receiving
				// user, L its LastUpdated text and K the new project name.
				jsonObj.put("S", set.getInt(index));
				index = set.findColumn("UserId");
				int uid = set.getInt(index);				
				jsonObj.put("U", uid);
				index = set.findColumn("LastUpdated");
				jsonObj.put("L", set.getString(index));
				jsonObj.put("K", pname);
				// One message per task and user pair, so a user with several tasks in the project
				// receives several messages.
				cmdSend(uid, jsonObj);
			}
			set.close();
    	}catch(Exception e)
    	{
    		e.printStackTrace();
    		new writeLog(e, "DBConnection.java", "EditProject");
    	}finally{try{rs.getStatement().close();}catch(Exception e){}try{set.getStatement().close();}catch(Exception e){}}
    }
	
	/**
	 * Renames the group with id gid; GroupUser and GroupLeader refer to groups by Gid, so their
	 * rows need no change.
	 */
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
	
	/**
	 * Replies TEMPLATE_RESPONSE with every report template keyed by its title from column 1, each
	 * holding the Ontime flag as 1 or 0 and the DTime text; a repeated title keeps the last row
	 * read.
	 */
	protected void SendTemplate()
	{		
		ResultSet rs = null;		
		try
		{
			rs = GlobalFields.db.conn.createStatement().executeQuery("select * from ReportTemplate");
			JSONObject obj = new JSONObject();
			obj.put("Id", CMD.TEMPLATE_RESPONSE);
			while(rs.next())
			{
				JSONArray arr = new JSONArray();
				String title = rs.getString(1);
				boolean b = rs.getBoolean(2);
				int flag = 0;
				// The boolean is turned into 1 or 0 before it is sent.
				if(b == true)
					flag = 1;
				arr.add(flag);
				arr.add(rs.getString(3));
				// The title key sits next to Id in the same object, so a template titled "Id"
				// would replace the command id.
				obj.put(title, arr);
			}
			this.socketObj.Pack(obj.toJSONString());
		}catch(SQLException se){
			new writeLog(se, "DBConnection.java", "SendTemplate");
		}finally{try{rs.close();}catch(Exception e){}}
	}
	
	/**
	 * Lists groups as a Gid-to-name map under L. An A of 0, or no A key, returns every group; any
	 * other value returns only the groups where user U has a GroupLeader row.
	 */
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
			// The plain listing ignores U entirely.
			if (admin == 0)
				rs = GlobalFields.db.conn.createStatement().executeQuery("select * from Groups");
			else
			{
				rs = GlobalFields.db.conn.createStatement().executeQuery("select * from groups where " +
						"gid in (select gid from groupleader where lid = " + userid + " group by gid)");
			}
			JSONObject obj = new JSONObject();
			obj.put("Id", CMD.RESPONSE_GROUP_LIST);
			JSONObject group = new JSONObject();
			while(rs.next())
			{
				// Gid becomes the JSON key; json-simple writes a non-string key through its text
				// form.
				group.put(rs.getInt(1), rs.getString(2));
			}
			obj.put("L", group);
			this.socketObj.Pack(obj.toJSONString());
		}catch(SQLException se){
			new writeLog(se, "DBConnection.java", "SendGroupList");
		}finally{try{rs.close();}catch(Exception e){}}
	}
	
	/**
	 * Stores a reminder from the positional array R: STaskId, UserId, before-start, after-start,
	 * before-due, after-due, progress setting, and an optional on-time millisecond value. The
	 * requester gets SEND_REMINDER_DATE with the produce time, and the user's other sessions get
	 * the reminder itself.
	 */
	protected void SetReminder(JSONObject json)
    {
		JSONArray arr = (JSONArray) json.get("R");
		try{
			java.util.Date tStamp = new java.util.Date();
    		Date producedate = new Date(tStamp.getTime());
			Date ondate;
			try
			{
				// Index 7 is optional: null, missing or a non-Long value leaves ondate null, which
				// is stored as SQL NULL.
				Long l = (Long) arr.get(7);
				ondate = new Date(l.longValue());
			}catch(Exception e)
			{
				ondate = null;
			}					
			// Both ids are parsed from their text form, so numbers and numeric strings are
			// accepted.
			int staskid = Integer.parseInt(arr.get(0).toString());
			int userid = Integer.parseInt(arr.get(1).toString());
			// A task deleted for this user gets TASK_DELETED back and no Reminder row is written.
			if (isTaskDeleted(staskid, userid))
			{
				//update client that the task is deleted and do not insert reminder
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("Id", CMD.TASK_DELETED);
    			jsonObj.put("S", staskid);
				this.socketObj.Pack(jsonObj.toJSONString());
				return;
			}
			// Each call inserts a new row; UpdateReminder is the path that rewrites an existing
			// one.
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
			jsonObj.put("Id", CMD.SEND_REMINDER_DATE);
			// D carries the produce time as millisecond text, from the same instant stored in
			// ProduceDate.
			jsonObj.put("D", String.valueOf(producedate.getTime()));
    		jsonObj.put("S", staskid);
    		jsonObj.put("U", userid);
    		// The requester's copy is serialised here, before R is added below.
    		this.socketObj.Pack(jsonObj.toJSONString());    			
    		//add "R" field for updating user screen on current session
    		jsonObj.put("R", arr);
			// The same object, now holding R, goes to the user's other sessions so they can show
			// the reminder without asking again.
			cmdSendConnectedUsers(userid, jsonObj, socketObj.getIP());		
		}catch(Exception e)
		{
			 new writeLog(e, "DBConnection.java", "SetReminder");
		}			
    }
	
	/**
	 * With P, one reminder setting is blanked and ProduceDate refreshed; without P, the user's
	 * Reminder row for the task is deleted. Either way the request then goes on to the user's
	 * other sessions.
	 */
	protected void DeleteReminder(JSONObject json)
	{
		JSONArray arr = (JSONArray) json.get("D");
		// D must be a two-element array of JSON integers holding STaskId then UserId; a different
		// type throws before anything is changed.
		Long sid = (Long) arr.get(0);
		Long uid = (Long) arr.get(1);
		if (json.containsKey("P"))
		{
			String prop = (String) json.get("P");
			java.util.Date tStamp = new java.util.Date();
    		Date producedate = new Date(tStamp.getTime());
			// P picks the column: P the progress status, O the on-time date, AD after due, AS
			// after start, BD before due, BS before start. Any other value changes nothing, yet
			// the request is still forwarded below.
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
					// Binding a null Date stores SQL NULL in OnTime.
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
				// Without P the whole row goes, so every setting of this reminder is lost at once.
				GlobalFields.db.conn.createStatement().executeUpdate("delete from Reminder where " +
						"UserId =" + uid + " and STaskId = " + sid + ";");
			} catch (SQLException ex) {
				new writeLog(ex, "DBConnection.java", "DeleteReminder");
			}
		}
		// The original request object is forwarded unchanged, whichever branch ran.
		String current = socketObj.getIP();
		cmdSendConnectedUsers(uid.intValue(), json, current);
	}
	
	/**
	 * Overwrites every setting of the user's reminder for the task from the same positional array
	 * SetReminder uses, then replies and forwards the same way; when no row exists nothing is
	 * created.
	 */
	protected void UpdateReminder(JSONObject json)
    {
    	JSONArray arr = (JSONArray) json.get("R");
		Long sid = (Long) arr.get(0);
		Long uid = (Long) arr.get(1);
		Date OnDate = null;
		// Unlike SetReminder, a non-Long index 7 throws a ClassCastException here instead of being
		// treated as null.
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
			// On a failed update nothing is sent, so the client receives no new produce date.
			return;
		}
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("Id", CMD.SEND_REMINDER_DATE);
		jsonObj.put("D", String.valueOf(producedate.getTime()));
		jsonObj.put("S", sid);
		jsonObj.put("U", uid);
		this.socketObj.Pack(jsonObj.toJSONString());
		//add "R" field for updating user screen on current session		
		jsonObj.put("R", arr);
		cmdSendConnectedUsers(uid.intValue(), jsonObj, socketObj.getIP());
    }
	
	/**
	 * Replies RESPONSE_PROJECT_LIST with every project as a pid-to-name map under L, read from
	 * columns 1 and 2 of Projects.
	 */
	protected void SendProjectList()
	{
		ResultSet rs = null;
		try
		{
			rs = GlobalFields.db.conn.createStatement().executeQuery("select * from Projects");
			JSONObject obj = new JSONObject();
			obj.put("Id", CMD.RESPONSE_PROJECT_LIST);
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
	
	/**
	 * Deletes a group by name after detaching its members: with more than one member, their
	 * GroupUser rows for it are deleted; with one or none, those rows move to Gid 0 with role U.
	 * The group's leader rows and the group itself are deleted last.
	 */
	protected void DeleteGroup(String gname)
	{
		int count = 0;
		ResultSet rs = null;
		try
		{
			//find number of users on the group
			PreparedStatement countStatement = GlobalFields.db.conn.prepareStatement("select count(g1.Uid) " +
					"from groupuser g1, groups g2 where g1.gid=g2.gid and gname=?");
			// The name is trimmed and matched exactly here, unlike InsertGroup's case-insensitive
			// check.
			countStatement.setString(1, gname.trim());
			rs = countStatement.executeQuery();
			rs.next();
			count = rs.getInt(1);
		}catch(SQLException se){
			new writeLog(se, "DBConnection.java", "InsertGroup");
		}finally{try{rs.close();}catch(Exception e){}}
		// count stays 0 if the lookup failed, so that case takes the else branch.
		if (count > 1)
		{
			//remove the group from users in groupuser table
			try{
				// The subquery turns the name into a Gid while the Groups row still exists;
				// deleting the group first would make these lookups find nothing.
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
			// Leader rows are removed whichever branch ran above.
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
			// The Groups row goes last, because every earlier statement finds the Gid through it.
			PreparedStatement groupStatement = GlobalFields.db.conn.prepareStatement("delete from Groups where " +
					"gname = ?;");
			groupStatement.setString(1, gname.trim());
			groupStatement.executeUpdate();
		} catch(SQLException se){
			new writeLog(se, "DBConnection.java", "DeleteGroup");
		}
	}
	
	/**
	 * Deletes project pid, sends CLEAR_PROJECT for each task-user pair of the project's tasks to
	 * connected users, then clears GroupId and ProjectGroup on those tasks.
	 */
	protected void DeleteProject(int pid)
	{
		try
		{			
			// A failure here is logged and the notification and task clean-up still run.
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
				jsonObj.put("Id", CMD.CLEAR_PROJECT);
				jsonObj.put("S", tts.getInt(1));
				jsonObj.put("U", tts.getInt(2));
				jsonObj.put("Pid", pid);
				// Only users present in GlobalFields.userConnection are messaged; a user with no
				// open session gets nothing now.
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
				// This update sits inside the outer try, so it runs only when the user query did
				// not fail, and after all messages were sent.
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
	
	/**
	 * Marks each task in D as deleted for this user, recomputes the Task status from the remaining
	 * users, removes the user's report and reminder rows for it, and finally passes the request to
	 * the user through cmdSend.
	 */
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
				// Soft delete: the TaskUser row stays with deleted set, so isTaskDeleted and the
				// deleted-task list in getTaskDetail still see it.
				PreparedStatement updateDelete = GlobalFields.db.conn.prepareStatement("UPDATE " +
						"TaskUser SET deleted = ? where STaskId = " + taskid + " and " +
						"UserId = " + userid);
				updateDelete.setBoolean(1, true);
				updateDelete.execute();
				updateDelete.close();					
			} catch (Exception e) {
				new writeLog(e, "DBConnection.java", "DeleteRecord");
				// If marking fails, the status update and the clean-up are skipped for this task
				// and the loop goes on.
				continue;
			}
			ResultSet rset = null;
			try
			{
				rset = GlobalFields.db.conn.createStatement().executeQuery("select count(distinct(TStatus))" +
						" , TStatus from TaskUser where STaskId = " + taskid + " and deleted = 0");
				rset.next();
				int count = rset.getInt(1);
				// Remaining users disagree: Task.Status becomes empty and LastUpdated is
				// refreshed.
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
	    			// One or zero distinct statuses: the TStatus value returned next to the count
	    			// is stored as the Task status.
	    			ps.setString(2, rset.getString("TStatus"));
	    			ps.execute();
	    			ps.close();
				}
			}catch(Exception e)
			{
				new writeLog(e, "DBConnection.java", "DeleteRecord");
			}finally{try{rset.getStatement().close();}catch(Exception e){}}
			//delete the report associated with the (1) task deleted (2) by this user.
			try
			{
				// Only this user's report and reminder rows go; other users of the task keep
				// theirs.
				GlobalFields.db.conn.createStatement().executeUpdate("delete from UserReport " +
						"where STaskId = " + taskid + " and UserId = " + userid +";");
				GlobalFields.db.conn.createStatement().executeUpdate("delete from Reminder where " +
						"UserId =" + userid + " and STaskId = " + taskid + ";");
			}catch(Exception e)
			{
				new writeLog(e, "DBConnection.java", "DeleteRecord");
			}
		}
		// The request is sent back once after all tasks, whatever happened to each of them.
		cmdSend(userid, obj);
	}
	
	/**
	 * Every key other than id and S is a client task id holding a task array; InsertTask stores
	 * each one, SEND_SERVER_TASKID answers with the ids and time it returns, and ADD_TASK goes to
	 * the user's other sessions. An S key asks for a final ADD_TASK_ACKNOWLEDGEMENT.
	 */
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
	            // Each record has its own try, so one failing record is logged and the rest are
	            // still inserted.
	            try
	            { 	            
	            	JSONArray array = (JSONArray)obj.get(key);
	            	// InsertTask does the storing; its getAlist result is read by position as Tid,
	            	// Sid and LUD.
	            	InsertTask insertObj = new InsertTask(array, userid, key, this.socketObj);
	        		ArrayList alist = insertObj.getAlist();
	        		//Send Id=9 commands back
	        		JSONObject jsonObj = new JSONObject();
	        		jsonObj.put("Id", CMD.SEND_SERVER_TASKID);
	        		jsonObj.put("Tid", alist.get(0));
	        		jsonObj.put("Sid", alist.get(1));
	        		jsonObj.put("LUD", alist.get(2));
	        		jsonObj.put("U", userid);
	        		// F is true for a newly inserted task; the update paths in this class send
	        		// false.
	        		jsonObj.put("F", true);
	        		String command = jsonObj.toJSONString();
	        		this.socketObj.Pack(command);
	        		//Send Id=3 commands to other sessions
	        		JSONObject task = new JSONObject();
	        		task.put("Id", CMD.ADD_TASK);
	        		task.put("T", array);
	        		task.put("L", alist.get(2));
	        		task.put("S", alist.get(1));
	        		// getProjectId yields JSON text that is sent after the task on each other
	        		// session when it is not empty.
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
			        			// Sessions are told apart by IP text, so a second session from the
			        			// same address as the requester is skipped as well.
			        			if (!address.equalsIgnoreCase(current))
								{
				        			instance.Pack(task.toJSONString());
				        			// A half-second pause separates the task from its project
				        			// message on each other session, and it slows the loop by that
				        			// much per session.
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
        // The acknowledgement goes only after every record has been processed.
        if (obj.containsKey("S"))
        {
    		JSONObject jsonObj = new JSONObject();
        	jsonObj.put("Id", CMD.ADD_TASK_ACKNOWLEDGEMENT);        	
        	this.socketObj.Pack(jsonObj.toJSONString());
        }	
	}


	/** Add new report template */
	protected void AddReportTemplate(JSONObject rt) {
		// Inserts a report template: T is the title, P nonzero means on time and 0 means
		// repeating, M the time text. A missing P throws before the try, so nothing is inserted or
		// logged.
		String Template = (String) rt.get("T");
		Long on = (Long) rt.get("P");
		String Time = (String) rt.get("M");
		try {
			PreparedStatement prep = GlobalFields.db.conn.prepareStatement(
				"Insert into ReportTemplate (Title, Ontime, DTime)values (?, ?, ?);");
			boolean ontime=true;
			// The flag is computed inside the try, yet on.intValue throws a NullPointerException
			// that the SQLException handler does not catch.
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
		// Changes template K to title T with flag P and time M, repoints TaskUser rows from the
		// old title to the new one, and tells each non-deleted user of those tasks the new
		// schedule text through EDIT_ADMIN_REPORT_TEMPLATE.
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

			// The title is the link between TaskUser and ReportTemplate, so it must be renamed in
			// both tables, and before the select below that looks for the new title.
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
				// The text follows the listing format, "On Time " or "For Every " followed by M,
				// so the client can show it without rebuilding it.
				if (on.intValue()!=0) {
					command = "On Time " + Time;
				} else {
					command = "For Every " + Time;
				}
				JSONObject obj = new JSONObject();
				obj.put("Id", CMD.EDIT_ADMIN_REPORT_TEMPLATE);
				obj.put("S", rs.getInt("STaskId"));
				obj.put("T", command);
				// One message per TaskUser row, so a user with several tasks on this template
				// receives several.
				cmdSend(rs.getInt("UserId"), obj);
			}

		} catch (Exception se) {
			new writeLog(se, "DBConnection.java", "EditReportTemplate");
		} finally {
			try {
				rs.getStatement().close();
			} catch (Exception e) {}
		}
	}

	/** Delete report template */
	protected void DeleteReportTemplate(String temp) {
		// Deletes the template row by title; TaskUser rows naming it stay as they are, and the
		// listings' left join then finds no template for them.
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
		// Each key other than id is a client TaskId holding the client's full task array; for
		// each, the user's TaskUser row and the Task row are rewritten, the new status goes out
		// through sendUpdateTask, and SEND_SERVER_TASKID answers with F false.
		for (Iterator<String> i = obj.keySet().iterator(); i.hasNext();) {
			String Tid = i.next();
			// The command id key is skipped; any other key must parse as an integer further down.
			if(Tid.trim().equalsIgnoreCase("id")) continue;
			ResultSet rs = null, ds = null, rset = null;
			try {
				JSONArray subobj = (JSONArray) obj.get(Tid);
				// Array layout read here: 0 title, 1 description, 2 start, 3 due, 4 completed, 5
				// priority, 6 progress, 7 type, 8 status, 9 posted by, 11 and 12 flags, 13 user
				// for the broadcast, 15 STaskId, 16 sync, 18 repeat, 19 sort order.
				int staskid = ((Long) subobj.get(15)).intValue();
				int uid = ((Long) subobj.get(13)).intValue();
				// The deleted check uses the connected user Uid, while the broadcast below uses
				// the uid from the array. With no TaskUser row, rs.next() is false, getBoolean
				// throws SQLException, and the task is skipped after logging.
				rs = GlobalFields.db.conn.createStatement().executeQuery("select deleted from TaskUser where STaskId = " + staskid + " and UserId = " + Uid);
				rs.next();

				if (rs.getBoolean(1)) {
					JSONObject obj2 = new JSONObject();
					obj2.put("Id", CMD.TASK_DELETED);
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
						java.util.Date date = new java.util.Date(l.longValue());
						StartDate = new Date(date.getTime());
					}
					l = (Long) subobj.get(3);
					if (l != null) {
						java.util.Date date = new java.util.Date(l.longValue());
						DueDate = new Date(date.getTime());
					}
					l = (Long)subobj.get(4);
					if (l != null) {
						java.util.Date date = new java.util.Date(l.longValue());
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
					int tid = Integer.parseInt(Tid);
	
					// Only this user's sort order and status change in TaskUser; other users of a
					// shared task keep theirs.
					PreparedStatement ps = GlobalFields.db.conn.prepareStatement("update TaskUser set SortOrder = ?, TStatus = ? where STaskId = " + staskid + " and UserId = " + Uid);
					ps.setInt(1, sortOrder);
					ps.setString(2, status);
					ps.execute();
					ps.close();
	
					ds = GlobalFields.db.conn.createStatement().executeQuery("select TaskType, Local from Task where STaskId = " + staskid);
					ds.next();
					String tType = ds.getString ("TaskType");
					boolean localPublic = ds.getBoolean ("Local");
					// For a local task, or one whose type is not O, the sender's status is copied
					// straight to the Task row.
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
					
					// Every listed column is overwritten from the client array, so a null date in
					// the array clears the stored date.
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
					// LastUpdated and the LUD time sent back both come from temp, so the client
					// and the row agree on the moment.
					prep.setDate(12, new Date(temp.getTime()));
					prep.setDate(13, DueDate);
					prep.setString(14, reptask);
					prep.setString(15, taskStatus);
					prep.execute();
					prep.close();
	
					JSONObject changeStatus = new JSONObject();
					changeStatus.put("A", status);
					changeStatus.put("O", String.valueOf(Progress));
					// M is the highest status among the task's users, read after the TaskUser
					// update above so it already includes this change.
					changeStatus.put("M", getMaxStatus(staskid));
	
					// A is the sender's own status and O the progress as text; sendUpdateTask may
					// still blank A if users disagree.
					sendUpdateTask(staskid, uid, changeStatus);
	
					JSONObject o = new JSONObject();
					o.put("Id", CMD.SEND_SERVER_TASKID);
					o.put("Tid", tid);
					o.put("Sid", staskid);
					o.put("LUD", time);
					o.put("F", new Boolean(false));
					String command = o.toJSONString();
					socketObj.Pack(command);
				}
			} catch (ClassCastException ce) {
				// Only ClassCastException and SQLException are caught; another exception, such as
				// a NullPointerException from a missing number, ends the loop and the method.
				new writeLog(ce, "DBConnection.java", "TaskUpdate");
			} catch (SQLException se) {
				new writeLog(se, "DBConnection.java", "TaskUpdate");
			} finally {
				try {
					rs.getStatement().close();
				} catch (Exception e) {}
	
				try {
					ds.getStatement().close();
				} catch (Exception e) {}
	
				try {
					rset.getStatement().close();
				} catch (Exception e) {}
			}
		}
	}

	/** Return all task information related to given input user ID */
	protected String getTaskDetail(Date uTime, int uid) {
		// Builds the REQUEST_TASK text for user uid: every non-deleted task of the user, or only
		// those with LastUpdated after uTime, each as a positional array keyed by STaskId, plus a
		// U map from STaskId to that task's users. Separately it sends DELETE_TASK_SERVER listing
		// tasks deleted for the user.
		String command = "";
		HashMap<Integer, JSONObject> taskusers = new HashMap<Integer, JSONObject>();
		ResultSet rset = null;
		try {
			// The first pass collects display name, TStatus and role for every user who shares a
			// task with uid. The left join to GroupUser gives one row per membership, so for a
			// user in several groups the last role read wins.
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
				// taskusers maps STaskId to a JSONObject from user id to that three-element array.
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
				// The user's own TaskUser row supplies SortOrder and TStatus; the template is
				// joined by title, so a task without one gets null Ontime and DTime.
				rs = GlobalFields.db.conn.createStatement().executeQuery("select t.*, rt.Ontime, rt.DTime, tu.SortOrder, tu.TStatus ,tu.deleted from Task t left join TaskUser tu on t.[STaskId] = tu.STaskId left join ReportTemplate rt on tu.[Template] = rt.Title  where tu.UserId="+ uid+" and tu.deleted=0");
				
				JSONObject obj = new JSONObject();
				obj.put("Id", CMD.REQUEST_TASK);
				String SIDs = "";
				while (rs.next()) {
					JSONArray subobj = new JSONArray();
					String title = rs.getString("Title");

					// Positions the client reads: 0 title, 1 description, 2 start, 3 due, 4
					// completed, 5 priority, 6 progress, 7 type, 8 this user's TStatus, 9 posted
					// by, 10 group id, 11 project, 12 notes, 13 editable time, 14 uid, 15 author,
					// 16 TaskId, 17 STaskId, 18 sync, 19 last updated, 20 deleted, 21 template
					// text, 22 DTime, 23 repeat, 24 sort order, 25 local.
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
					// A null Ontime reads as false, so a task without a template reaches the else
					// branch, where the null check keeps the template text empty.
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

					// The task's user map is added to the shared U object under its STaskId, so
					// one message carries the users of every task.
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
					// Tasks are keyed by STaskId next to the Id and U keys of the same object.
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
				// uTime is the client's last sync point; only tasks whose LastUpdated is later are
				// sent.
				prep.setDate(1, uTime);
				prep.setInt(2, uid);
				ResultSet rs = prep.executeQuery();

				JSONObject obj = new JSONObject();
				obj.put("Id", CMD.REQUEST_TASK);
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
				prep.close();
			} catch (Exception se) {
				new writeLog(se, "DBConnection.java", "getTaskDetail");
			}
		}
		ResultSet rs1 = null;
		try {
			// This runs on every call, whichever branch ran: ids are joined into one
			// comma-terminated string such as "4,9,", and nothing is sent when the user has no
			// deleted rows.
			rs1 = GlobalFields.db.conn.createStatement().executeQuery("select STaskId from TaskUser where UserId = " + uid + " and deleted = 1");
			JSONObject jObj = new JSONObject();
			jObj.put("Id", CMD.DELETE_TASK_SERVER);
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
		// The caller receives the text rather than a sent message; it is "" when the task query
		// failed.
		return command;
	}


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
        
        // Moves a repeating task to its next occurrence: the user's TStatus and the Task status
        // become S, the start date A, the optional due date D, progress P and sync flag Y are
        // written, then SEND_SERVER_TASKID is sent back.
        Long number = (Long) obj.get("T");
        Long userNumber = (Long) obj.get("U");
        int staskid = number.intValue();
        int uid = userNumber.intValue();
        java.util.Date tStamp = new java.util.Date();
        String lastUpdateDateTime = String.valueOf((tStamp).getTime());
        number = (Long) obj.get("A");
        // A is required; a missing value throws before any update runs.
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
            // The Task status is set to S directly, without the distinct-status check that
            // setStatus applies to shared tasks.
            prep = GlobalFields.db.conn.prepareStatement("update Task set Status = ? where STaskId = " + staskid + ";");
            prep.setString(1, status);
            prep.execute();
            prep.close();
        } catch (Exception e) {
            new writeLog(e, "DBConnection.java", "setRepeatUpdate");
        }
        // D is optional: without it the stored due date stays as it is.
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
            // The left join can return one row per task user; only the first row's TaskId is read,
            // and it is the same on all of them.
            rs  = GlobalFields.db.conn.createStatement().executeQuery("select t.TaskId from Task t left join TaskUser tu on t.STaskId = tu.STaskId where t.STaskId = " + staskid);
            rs.next();
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("Id", CMD.SEND_SERVER_TASKID);
            jsonObj.put("Tid", rs.getInt(1));
            jsonObj.put("Sid", staskid);
            // LUD and the stored LastUpdated both come from tStamp, so the client's time matches
            // the row.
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
        // Applies status S and/or progress P sent by user U for task T, keeps the Task-level
        // status consistent with its users, sends UPDATE_TASK through sendUpdateTask, answers
        // SEND_SERVER_TASKID, and forwards the request with L added to the user.
        Long number = (Long) obj.get("T");
        Long userNumber = (Long) obj.get("U");
        int staskid = number.intValue();
        int uid = userNumber.intValue();
        // A task removed for this user is refused with TASK_DELETED and nothing is written.
        if(isTaskDeleted(staskid,uid))
        {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("Id", CMD.TASK_DELETED);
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
                // Status C is written to every TaskUser row of the task, deleted or not, rather
                // than only the sender's row.
                if (status.equalsIgnoreCase("C"))
                {
                    prep = GlobalFields.db.conn.prepareStatement("update TaskUser set TStatus = ? where STaskId = " + staskid + ";");
                    prep.setString(1, status);
                    prep.execute();
                    prep.close();
                    try
                    {
                        // When the task has more than one non-deleted user, each of them receives
                        // UPDATE_STATUS with the task and time; the current address lets
                        // cmdSendConnectedUsers leave this session out.
                        rset = GlobalFields.db.conn.createStatement().executeQuery("select count(*) from TaskUser where STaskId = "+staskid+" and deleted = 0");
                        rset.next();
                        int count = rset.getInt(1);
                        rset.close();
                        if(count > 1)
                        {
                            JSONObject jsonObj = new JSONObject();
                            jsonObj.put("Id", CMD.UPDATE_STATUS);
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
                            }catch(Exception e){
                                new writeLog(e, "DBConnection.java", "setStatus");
                            }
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
                    // Any other status changes only the sender's row.
                    prep = GlobalFields.db.conn.prepareStatement("update TaskUser set TStatus = ? where STaskId = " + staskid + " AND UserId = " + uid + ";");
                    prep.setString(1, status);
                    prep.execute();
                    prep.close(); 
                }
                ds = GlobalFields.db.conn.createStatement().executeQuery("select TaskType, Local from Task where STaskId = " + staskid);
                ds.next();
                String taskType = ds.getString("TaskType");
                boolean localPublic = ds.getBoolean("Local");
                ds.close();
                // A shared task, type O and not local, shows no overall status while its users
                // disagree; every other task takes the sender's status.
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
                // For C the completed date comes from D; without D the column is set to NULL and
                // no C entry goes into the change set.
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
                    ds.getStatement().close();
                } catch (Exception e) {
                }
                try {
                    rset.getStatement().close();
                } catch (Exception e) {
                }
            }
        }
        // P is stored on the Task row, so it is shared by every user of the task, and sent as text
        // under O.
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
        // M is read after both updates so it already reflects the new status.
        changeStatus.put("M", getMaxStatus(staskid));
        sendUpdateTask(staskid,uid,changeStatus);
        try 
        {
            // Only the first joined row is read; TaskId is the same on every row for this task.
            rs  = GlobalFields.db.conn.createStatement().executeQuery("select t.TaskId, tu.UserId from Task t left join TaskUser tu on t.STaskId = tu.STaskId where t.STaskId = " + staskid);
            rs.next();
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("Id", CMD.SEND_SERVER_TASKID);
            jsonObj.put("Tid", rs.getInt(1));
            jsonObj.put("Sid", staskid);
            jsonObj.put("LUD", lastUpdateDateTime);
            jsonObj.put("F", new Boolean(false));
            String command = jsonObj.toJSONString();
            socketObj.Pack(command);
            // The incoming request itself is forwarded, with L set to the update time.
            obj.put("L",lastUpdateDateTime);
            cmdSend(uid,obj);
        } catch (Exception e) {
            new writeLog(e, "DBConnection.java", "setStatus");
        } finally {
            try {
                rs.getStatement().close();
            } catch (Exception e) {
            }
        }
    }
    
  


     // Stores an admin task and sends it, with its assignees, to each receiver
     protected void SendTaskToUser(JSONObject obj)
     {
        // RId maps receiver ids to template titles and T holds the admin's task array. After
        // insertAdminTask stores the task, the admin gets STASK_ID_TO_ADMIN pairing its own id at
        // index 16 with the new STaskId, and each receiver gets ADMIN_TASK_TO_USER with the array
        // adjusted for them plus the map of all receivers.
        JSONObject receiverid = (JSONObject) obj.get("RId");
        JSONArray taskdetail = (JSONArray) obj.get("T");
        // "0" tells insertAdminTask there is no client id, so the server id is used for both ids
        // it returns.
        ArrayList alist = insertAdminTask(taskdetail,receiverid,"0");
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("T",taskdetail.get(16));
        jsonObj.put("S",alist.get(1));
        jsonObj.put("Id",CMD.STASK_ID_TO_ADMIN);
        socketObj.Pack(jsonObj.toJSONString());
        // The array is changed in place: index 16 becomes the STaskId and the last-update time is
        // appended, before any receiver message is built.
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
                // tuser gathers display name and role for every receiver; a receiver in several
                // groups keeps the role of the first row read.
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
                    rs.getStatement().close();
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
            // Index 12 is overwritten with each receiver's id for that receiver's copy.
            taskdetail.set(12, userid);
            String title = (String) entry.getValue();
            String template = "";
            // An empty title leaves the template text empty; an unknown title makes rs1.next()
            // false, getBoolean throws, and the text stays empty after logging.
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
                        rs1.getStatement().close();
                    } catch (Exception e) {
                    }
                }
            }
            // The template text is appended for this receiver and removed again after sending, so
            // the shared array keeps the same length for the next receiver.
            taskdetail.add(template);
            try
            {
                 r_s = GlobalFields.db.conn.createStatement().executeQuery("select SortOrder from TaskUser where UserId = " + userid + " and STaskId =" + sid + " and deleted=0");
                r_s.next();
                // Index 17 takes the sort order insertAdminTask gave this receiver.
                taskdetail.set(17, r_s.getInt("SortOrder"));
                r_s.close();
             } catch (Exception e){
                new writeLog(e, "DBConnection.java", "SendTaskToUser");
            } finally {
                    try{r_s.getStatement().close();}catch(Exception e){}
                }
             JSONObject task = new JSONObject();
             task.put("Id", CMD.ADMIN_TASK_TO_USER);
             task.put("T", taskdetail);
             task.put("U", tuser);
             cmdSend(userid,task);
             // Removing the last element undoes the append above, leaving the last-update time at
             // the end again.
             taskdetail.remove(taskdetail.size() - 1);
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
        // Builds GET_USER for the requester from the requester's distinct roles: for A, users
        // attached to group 0 and then every member of any group; for T, members of the groups the
        // requester leads; for any other role, the requester alone.
        ResultSet rset = null;
        try 
        {
            rset = GlobalFields.db.conn.createStatement().executeQuery("select role from GroupUser where uid = " + userid);
            ArrayList<String> userRole = new ArrayList<>();
            while (rset.next()) 
            {
                String role = rset.getString(1);
                // Roles are deduplicated, so a user holding the same role in several groups runs
                // each query once.
                if (!(userRole.contains(role))) 
                {
                    userRole.add(role);
                }
            }
            JSONObject obj = new JSONObject();
            obj.put("Id", CMD.GET_USER);
            JSONArray list = new JSONArray();
            for (String role : userRole) 
            {
                ResultSet rs;
                if (role.equalsIgnoreCase("A")) 
                {
                    // Users in group 0 are listed from raw User columns plus their role, with a
                    // group id of 0; the positions depend on the User table's column order.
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
                        // Reading column 9 before 8 mirrors the group rows below, which put the
                        // role at position 7 and the next User column at 8.
                        jsonArray.add(rs1.getString(9));
                        jsonArray.add(rs1.getString(8));
                        jsonArray.add(new Integer(0));
                        list.add(jsonArray);
                    }
                    rs1.getStatement().close();
                    // The admin list takes every user with a membership in an existing group,
                    // ordered by group id, one row per membership.
                    rs = GlobalFields.db.conn.createStatement().executeQuery("select g1.[gname], g.[Gid], g.[Role], u.* from user u left join groupuser g on u.[uid] = g.uid left join groups g1 on g1.[Gid] = g.gid where u.uid in (select uid from groupuser where gid in (select gid from groups)) order by g.gid");
                } else if (role.equalsIgnoreCase("T")) 
                {
                    // A leader sees users in the groups named by the leader's GroupLeader rows.
                    rs = GlobalFields.db.conn.createStatement().executeQuery("select g2.[gname], g2.[gid],g.[Role], u.* from user u left join groupuser g on g.[uid] = u.[uid] left join groups g2 on g2.[gid] = g.gid where u.uid in (select g.uid from groupuser where g.gid in (select g1.gid from groupleader g1 where g1.lid = " + userid + " ))");
                    
                }else {
                         rs = GlobalFields.db.conn.createStatement().executeQuery("select g1.[gname], g.gid, g.role, u.* from User u left join groupuser g on u.[uid] = g.uid left join groups g1 on g1.[Gid] = g.gid where u.uid = " + userid);
                }
                while (rs.next()) 
                {
                    String gname = rs.getString(1);
                    JSONArray jsonArray = new JSONArray();
                    // The first User column is tagged with "@" and the group name, so a user
                    // appears once per group; a null group name gives "@null".
                    jsonArray.add(rs.getString(4) + "@" + gname);
                    jsonArray.add(rs.getString(5));
                    jsonArray.add(rs.getString(6));
                    jsonArray.add(rs.getString(7));
                    jsonArray.add(rs.getString(8));
                    jsonArray.add(rs.getString(9));
                    jsonArray.add(rs.getString(10));
                    jsonArray.add(rs.getString(3));
                    jsonArray.add(rs.getString(11));
                    // The last element is the group id, read as 0 when null.
                    jsonArray.add(rs.getInt(2));
                    list.add(jsonArray);
                }
                rs.getStatement().close();
            }

            obj.put("L", list);
            socketObj.Pack(obj.toJSONString());
        } catch (SQLException se) {
            new writeLog(se, "DBConnection.java", "SendUser");
        } finally {
            try {
                rset.getStatement().close();
            } catch (Exception e) {
            }
        }
           
    }

    // Sends the description of the task whose id leads the "^"-separated key
    protected void sendTaskDescription(JSONObject obj)
    {
        // S is a "^"-separated key whose first token is the STaskId; the whole key is echoed back
        // with the description so the client can match the answer to its request.
        String s = (String)obj.get("S");
        StringTokenizer token = new StringTokenizer(s,"^");
        // A non-numeric first token throws before the try, so no answer is sent.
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
            json.put("Id",CMD.DES_RESPONSE);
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
        // Answers STATUS_RECEIVE with one entry per non-deleted user of task S, keyed by display
        // name and holding the TStatus and the display name; two users with the same display name
        // leave only the last.
        ResultSet rs1 = null;
        try{
            
        Long number = (Long) obj.get("S");
        int staskid = number.intValue();
        
         rs1 = GlobalFields.db.conn.createStatement().executeQuery("select tu.TStatus ,u.Displayname from TaskUser tu left join User u on u.[uid] = tu.UserId where tu.STaskId = "+staskid+" and tu.deleted = 0");
         JSONObject obj1 = new JSONObject();
        obj1.put("Id", CMD.STATUS_RECEIVE);
       
        while(rs1.next())
            {
               JSONArray arr = new JSONArray();
                arr.add(rs1.getString("TStatus"));
                arr.add(rs1.getString("Displayname"));
                // A null display name, from a user missing in User, becomes a null key in the
                // reply.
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


    /**
     * Sends the user's non-deleted type-O tasks, ordered by start date then priority, in
     * SEND_MANAGE_USER_TASK messages of ten tasks each; the last message carries N = C when fewer
     * than ten were sent in all and E otherwise.
     */
    protected void SendTaskToManageUser(final JSONObject obj) {

        Long userLong = (Long)obj.get("U");
        final int userid = userLong.intValue();
        int hide = 1;
        int taskid = 0;
        try {
            // H = 0 hides descriptions; a missing H is logged and leaves hide at 1, which shows
            // them.
            Long h = (Long)obj.get("H");
            hide = h.intValue();
        } catch(Exception e) {
            new writeLog(e, "DBConnection.java", "SendTaskToManageUser");
        }
        JSONObject task = new JSONObject();
        task.put("Id", CMD.SEND_MANAGE_USER_TASK);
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
                // When GlobalFields.stopsend is set, it is reset and the method returns without
                // sending the final message.
                if (GlobalFields.stopsend) {
                    GlobalFields.stopsend = false;
                    return;
                }
                JSONArray jsonArray = new JSONArray();
                // Columns are read by position, so this layout depends on Task's column order; the
                // trailing comments give each slot's position in the array.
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

                // Positions 22 and 23 are taken as Ontime and DTime, which holds when t.* expands
                // to 21 columns.
                boolean ontime = rs.getBoolean(22);
                String template = "";
                if (ontime) {
                    template = "On Time " + rs.getString(23);
                } else {
                    template = "For Every " + rs.getString(23);
                }

                jsonArray.add(template); // Template 20
                jsonArray.add(rs.getString(19)); // Repeat 21

                // taskid holds column 16 and serves as the map key and as the STaskId for the user
                // and status lookups below.
                taskid = rs.getInt(16);
                String taskusers = "";
                ResultSet ts = null;
                try {
                    // Collects the display names of all the task's non-deleted users into one
                    // comma-separated string.
                    ts = GlobalFields.db.conn.createStatement().executeQuery("select u.Displayname, tu.userid from User u left join TaskUser tu on u.uid = tu.UserId left join Task t on t.STaskId = tu.STaskId where tu.STaskId = " + taskid + " and t.TaskType = 'O' and tu.deleted = 0");
                    while (ts.next()) {
                        taskusers = taskusers + ts.getString(1) + ", ";
                    }
                    ts.close();
                } catch (Exception e) {
                    new writeLog(e, "DBConnection.java", "SendTaskToManageUser");
                } finally {
                    try {
                        ts.getStatement().close();
                    } catch (Exception e) {
                    }
                }
                if (!taskusers.isEmpty()) {
                    // The trailing ", " is cut off, so "x, y, " becomes "x, y".
                    jsonArray.add(taskusers.substring(0, taskusers.length() - 2));
                } else {
                    jsonArray.add(taskusers);
                }
                // Position 23 is the running count, so tasks are numbered 0, 1, 2 in the order the
                // query returned them.
                jsonArray.add(cct); // Task Sort Order 23
                jsonArray.add(getMaxStatus(taskid));

                task.put(new Integer(taskid), jsonArray); // Task Id
                cc++;// Increase
                cct++;// Increase
                // Example: 23 tasks give batches of 10 and 10 in the loop and a final message with
                // 3 and N = E; 7 tasks give one final message with N = C. Only the first batch
                // carries N = N, since clear removes it.
                if (cc == 10) {
                    cc = 0;
                    socketObj.Pack(task.toJSONString());
                    task.clear();
                    task.put("Id", CMD.SEND_MANAGE_USER_TASK);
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
        // With exactly ten tasks the loop already sent them, so the final message holds only Id, U
        // and N = E.
        if (cct < 10) {
            task.put("N", "C");
        } else {
            task.put("N", "E");
        }
        socketObj.Pack(task.toJSONString());
    }

    /**
     * Runs on the AWT event queue after this call returns, batching like SendTaskToManageUser. U
     * holds the project id and R the requesting user; for each of R's group memberships, role T
     * sees the project's type-O tasks with a user in that group, role A sees all of them, and
     * other roles see none.
     */
    protected void SendProjectTask(final JSONObject obj) {
        EventQueue.invokeLater(new Runnable() {

            @Override
            public void run() {
                Long userLong = (Long)obj.get("U");
                Long requestLong = (Long)obj.get("R");
                // U is read as the project id and compared with Task.GroupId.
                int projectid = userLong.intValue();
                JSONObject task = new JSONObject();
                task.put("Id", CMD.SEND_PROJECT_TASK);
                task.put("U", userLong);
                task.put("N", "N");
                int cc = 0;// Count
                int cct = 0;// Total Count
                try {
                    ResultSet rs1 = null;
                    String r = "";
                    String gids = "";
                    rs1 = GlobalFields.db.conn.createStatement().executeQuery("select Role, Gid from GroupUser where Uid = " + requestLong);
                    while (rs1.next()) {
                        gids  = gids + rs1.getInt(2) + ",";
                        r = r + rs1.getString("Role") + ",";
                    }
                    rs1.getStatement().close();
                    // gids and r grow in step, so gd[i] and rr[i] come from the same GroupUser
                    // row. With no rows both strings are empty and split yields one empty element,
                    // which matches no role.
                    String gd[] = gids.split(",");
                    String rr[] = r.split(",");
                    int s_len = gd.length;
                    for (int i = 0; i < s_len; i++) {
                        ResultSet rs = null;
                        // A leader's query joins GroupUser on each task user, so a task with
                        // several users in the group comes back once per such user and lands on
                        // the same map key.
                        if (rr[i].equalsIgnoreCase("T")) {
                            rs = GlobalFields.db.conn.createStatement().executeQuery(
                                    "select t.*, rt.Ontime, rt.DTime from Task t left join TaskUser tu on t.[STaskId] = tu.STaskId and tu.deleted = 0 left join ReportTemplate rt on tu.[Template] = rt.Title left join GroupUser gu on tu.[UserId] = gu.Uid left join Groups g on gu.[Gid] = g.Gid where t.GroupId = "
                                    + projectid + " and t.TaskType = 'O' and gu.Gid = " + gd[i]);
                        } else if (rr[i].equalsIgnoreCase("A")) {
                            // An admin sees every type-O task of the project that has a
                            // non-deleted user.
                            rs = GlobalFields.db.conn.createStatement().executeQuery(
                                    "select t.*, rt.Ontime, rt.DTime from Task t inner join TaskUser tu on t.[STaskId] = tu.STaskId and tu.deleted = 0 left join ReportTemplate rt on tu.[Template] = rt.Title where t.GroupId = "
                                    + projectid + " and t.TaskType = 'O'");
                        }
                        if (rs != null) {
                            while (rs.next()) {
                                // On cancellation the current statement is closed before
                                // returning, and no final message is sent.
                                if (GlobalFields.stopsend) {
                                    GlobalFields.stopsend = false;
                                    rs.getStatement().close();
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
                                // Position 14 carries the project id, where SendTaskToManageUser
                                // puts the user id.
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
                                    new writeLog(e, "DBConnection.java", "SendProjectTask");
                                } finally {
                                    try {
                                        ts.getStatement().close();
                                    } catch (Exception e) {
                                    }
                                }
                                if (!taskusers.isEmpty()) {
                                    jsonArray.add(taskusers.substring(0, taskusers.length() - 2));
                                } else {
                                    jsonArray.add(taskusers);
                                }
                                jsonArray.add(getMaxStatus(staskid));
                                // Keyed by STaskId, so repeated rows for one task share a slot in
                                // the current batch.
                                task.put(new Integer(staskid), jsonArray); // sTask Id
                                cc++;// Increase
                                cct++;// Increase
                                if (cc == 10) {
                                    cc = 0;
                                    socketObj.Pack(task.toJSONString());
                                    task.clear();
                                    task.put("Id", CMD.SEND_PROJECT_TASK);
                                    task.put("U", userLong);
                                }
                            }
                            rs.getStatement().close();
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

    /**
     * Each key other than Id holds a user array: 0 display name, 1 user name, 2 to 6 contact
     * fields and notes, 7 role, 8 group map, 9 the client's temporary id. A user is created only
     * when neither name is taken, ignoring case; SEND_USERID_TO_MANAGE_USER answers with the new
     * uid, or -1 plus the clashing field.
     */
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
                    // UPPER on both sides makes the name checks case-insensitive.
                    PreparedStatement usp = GlobalFields.db.conn.prepareStatement("select count(*) from User where UPPER(Username) = UPPER(?);");
                    usp.setString(1, username);
                    ResultSet us = usp.executeQuery();
                    us.next();
                    int count = us.getInt(1); //Get from Usernmae
                    PreparedStatement dsp = GlobalFields.db.conn.prepareStatement("select count(*) from User where UPPER(Displayname) = UPPER(?);");
                    dsp.setString(1, dsname);
                    ResultSet ds = dsp.executeQuery();
                    ds.next();
                    int dcount = ds.getInt(1); //Get from Displayname
                    usp.close();
                    dsp.close();
                    // Both counts must be zero; otherwise the else branch reports the clash.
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
                            // The new user's id is read back as the largest uid; userid stays 1 if
                            // that query fails.
                            rs = GlobalFields.db.conn.createStatement().executeQuery("select max(uid) from User;");
                            rs.next();
                            userid = rs.getInt(1);
                        } catch (SQLException se) {
                            new writeLog(se, "DBConnection.java", "InsertUser");
                        } finally {
                            try {
                                rs.getStatement().close();
                            } catch (Exception e) {
                            }
                        }
                        JSONObject group = (JSONObject) array.get(8);
                        // A user with no groups gets one GroupUser row in group 0 with the given
                        // role.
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
                                    // Each group entry holds the group name and a leader flag; a
                                    // leader gets role T there and a GroupLeader row, an admin
                                    // role stays A, anyone else becomes U.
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
                        json.put("Id", CMD.SEND_USERID_TO_MANAGE_USER);
                        json.put("U", userid);
                        json.put("N", tempId);
                        socketObj.Pack(json.toJSONString());
                    } else {
                        String tempId = (String)array.get(9);
                        JSONObject json = new JSONObject();
                        json.put("Id", CMD.SEND_USERID_TO_MANAGE_USER);
                        json.put("U", -1);
                        json.put("N", tempId);
                        // When both names are taken, the second put wins and S is D.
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

    /**
     * Answers RESPONSE_USER_TASK, echoing key K, with U mapping each non-deleted user id of the
     * task to "template^status", for example "Weekly^A"; a null template shows as "null".
     */
    protected void SendTaskUser(int taskid, String key) {
        ResultSet rs = null;
        try {
            rs = GlobalFields.db.conn.createStatement().executeQuery("select UserId, Template,Tstatus from TaskUser where STaskId = " + taskid + " and deleted = 0");
            JSONObject obj = new JSONObject();
            JSONObject uobj = new JSONObject();
            obj.put("Id", CMD.RESPONSE_USER_TASK);
            obj.put("K", key);
            while (rs.next()) {
                // User ids become the JSON keys, so each user appears once even with duplicate
                // rows.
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


    /**
     * Runs later on the AWT event queue. R is the editor's role, D the editor's uid; every other
     * key is a target uid holding display name, user name, email, password, address, mobile, role,
     * notes and group map, with "-1" for an unchanged name. Names and fields are updated,
     * memberships reconciled, name changes announced, and the editor told whether it worked.
     */
    protected void EditUser(JSONObject obj) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    int count = 0;
                    int dcount = 0;
                    Iterator it = obj.keySet().iterator();
                    while (it.hasNext()) {
                        String key = (it.next()).toString().trim();
                        // Id, R and D are request fields, not users; every other key is a target
                        // uid.
                        if (!(key.equalsIgnoreCase("Id") || key.equalsIgnoreCase("R") || key.equalsIgnoreCase("D"))) {
                            count = 0;
                            dcount = 0;
                            String mRole = (String) obj.get("R");
                            Long l = (Long)obj.get("D");
                            int mUid = l.intValue();
                            PreparedStatement rsdPrep = GlobalFields.db.conn.prepareStatement("select Displayname, Username from User where uid = ?;");
                            rsdPrep.setString(1, key);
                            ResultSet rsd = rsdPrep.executeQuery();
                            // An unknown uid makes getString throw SQLException, which ends the
                            // whole run, including later targets.
                            rsd.next();
                            String dname = rsd.getString("Displayname");
                            String query = "";
                            String uname = rsd.getString("Username");
                            rsd.close();
                            HashMap<String, String> teamList = new HashMap<String, String>();
                            ResultSet rs = null;
                            try {
                                // A team leader sees only the target's memberships in groups the
                                // editor leads; others see all of them. teamList maps group name
                                // to role, so same-named groups collapse into one entry.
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
                                // Group-0 membership is recorded under the names Administrator or
                                // Others so the loop below can tell it apart from real groups.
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
                            // Flags chosen below: 2 updates both names, 3 the user name only, 4
                            // leaves names alone because one is taken, 6 leaves names alone
                            // because none was sent.
                            if (!username.equals("-1")) {
                                PreparedStatement usPrep = GlobalFields.db.conn.prepareStatement("select count(*) from User where UPPER(Username) = UPPER(?);");
                                usPrep.setString(1, username);
                                ResultSet us = usPrep.executeQuery();
                                us.next();
                                count = us.getInt(1);
                                PreparedStatement dsPrep = GlobalFields.db.conn.prepareStatement("select count(*) from User where UPPER(Displayname) = UPPER(?);");
                                dsPrep.setString(1, dsname);
                                ResultSet ds = dsPrep.executeQuery();
                                ds.next();
                                dcount = ds.getInt(1);
                                // The target's own current name counts too, so re-sending an
                                // unchanged user name finds count 1 and takes a flag 4 path.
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
                                    ds.next();
                                    dcount = ds.getInt(1);
                                    if (dcount > 0) {
                                        flag = 4;
                                        query = "update User set Email = ?, Password = ?, Address = ?, Mobile = ?, Notes = ? WHERE uid = ?";
                                    } else {
                                        flag = 2;
                                        // The stored user name is kept, so the two-name query can
                                        // run when only the display name changes.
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
                                // Flags 4 and 6 share the query that leaves names alone and binds
                                // the five other fields and the uid.
                                if (flag != -1) {
                                    prep.setString(1, (String) array.get(2));
                                    prep.setString(2, (String) array.get(3));
                                    prep.setString(3, (String) array.get(4));
                                    prep.setString(4, (String) array.get(5));
                                    prep.setString(5, (String) array.get(7));
                                    prep.setString(6, key);
                                }
                            }
                            // The role is kept for the group-0 insert made when the target ends up
                            // with no groups.
                            String role = (String) array.get(6);
                            prep.execute();
                            prep.close();
                            String name = (String) array.get(0);
                            int userid = Integer.parseInt(key);

                            // For each current membership: Others removes all of the user's
                            // GroupUser rows, an A membership does the same, and any other
                            // membership is removed when its Gid is absent from the new group map.
                            // Leader rows are then pruned the same way.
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

                                // The new group map decides how leader rows are pruned and whether
                                // a group-0 row is added after the last membership.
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
                                    if (!_iterate.hasNext()) {    // the user joins group 0 once, after the last team is left
                                        PreparedStatement ps = GlobalFields.db.conn.prepareStatement("Insert into GroupUser (Gid, Uid, Role) values (?, ?, ?);");
                                        ps.setInt(1, 0);
                                        ps.setInt(2, userid);
                                        ps.setString(3, role);
                                        ps.execute();
                                        ps.close();
                                    }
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
                              
                            // Second pass adds what the new map asks for: a leader entry gets a
                            // GroupLeader row and a T membership replacing a U one; another entry
                            // gets a U membership replacing a T one, or an A row in group 0 when
                            // named Administrator.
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
                                        // Existing rows are counted first so they are not inserted
                                        // twice.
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
                                            // Administrator entries are stored in group 0 whatever
                                            // key they came with.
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
                            // Only a two-name update that changed the display name is announced;
                            // the role sent is the strongest the user holds, A over T over U.
                            if (!dname.equalsIgnoreCase(name)  &&  flag == 2) {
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
                                jsonObj.put("Id", CMD.EDIT_USER_NAME);
                                jsonObj.put("N", name);
                                jsonObj.put("U", userid);
                                jsonObj.put("R", Role);
                                cmdsendall(jsonObj);
                            }
                            // E = 0 tells the editor a name clash kept the names unchanged; when
                            // both names clash, S ends as D.
                            if (flag == 4) {
                                JSONObject json = new JSONObject();
                                json.put("Id", CMD.SEND_USERID_TO_MANAGE_USER);
                                json.put("U", userid);
                                json.put("E", "0");
                                if(count>0) json.put("S", "U");
                                if(dcount>0) json.put("S", "D");                             
                                 socketObj.Pack(json.toJSONString());
                            } else {
                                    JSONObject json = new JSONObject();
                                    json.put("Id", CMD.SEND_USERID_TO_MANAGE_USER);
                                    json.put("U", userid);
                                    json.put("E", "1");
                                    socketObj.Pack(json.toJSONString());
                            }       
                        
                             
                        }
                    }
                } catch (SQLException se) {
                    // Reached by a SQLException anywhere in the loop, so targets after the failing
                    // key are not edited.
                    se.printStackTrace();
                    new writeLog(se, "DBConnection.java", "EditUser");
                }
            }
        });
    }


    /**
     * Stores progress reports. With flag true, one report R holds STaskId, progress, notes and
     * produce milliseconds as text, stored only for a task still assigned to the user; with flag
     * false, each key other than Id holds produce text, STaskId, progress and notes. Each stored
     * report is answered with SEND_REPORT_DATE through cmdSend.
     */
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
                    // The produce time arrives as text and is parsed as a long; a non-numeric
                    // value throws and is logged.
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
                    jsonObj.put("Id",CMD.SEND_REPORT_DATE);
                    jsonObj.put("D", String.valueOf(LastUpdate.getTime()));
                    jsonObj.put("S", staskid);
                    jsonObj.put("U", userid);
                    // The date goes to the user through cmdSend; the full report, with notes N,
                    // produce time P and progress O, then goes straight to the user's other
                    // sessions.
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
                            // Sessions are told apart by IP text.
                            if (!address.equals(current)) {
                                instance.Pack(jsonObj.toJSONString());
                            }
                        }
                    }
                } else{
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("Id",CMD.TASK_DELETED);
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
            // Unlike the single-report path, batch mode stores each report without the
            // isTaskDeleted check.
            Iterator it = obj.entrySet().iterator();

            while (it.hasNext()) {
                try{
                    Map.Entry entry = (Map.Entry) it.next();
                    String key = (String) entry.getKey();
                    //skip the key that only holds the command id
                    if (!key.trim().equalsIgnoreCase("Id")) {
                        //Get the JSON array that parsed from the json object.
                        JSONArray array = (JSONArray) entry.getValue();
                        // Each entry has its own try, so a bad entry is logged and the rest are
                        // still stored.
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
                        jsonObj.put("Id",CMD.SEND_REPORT_DATE);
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

    /**
     * Sends one page of ten reports for task S, newest first, keyed by 1-based position, with RT
     * set to the total number of reports; each entry holds display name, report column 1,
     * progress, report id, notes and STaskId.
     */
    protected void SendTaskReport(JSONObject json) {

        Long staskBox = (Long)json.get("S");
        Long pageBox = (Long)json.get("P");
        int pageno = pageBox.intValue();
        int staskid = staskBox.intValue();
        ResultSet rs = null;
        try {
            JSONObject obj = new JSONObject();
            obj.put("Id",CMD.RESPONSE_REPORT);
            obj.put("Sid", staskid);
            rs = GlobalFields.db.conn.createStatement().executeQuery("select u.Displayname, u1.* from User u left join " +
                    "UserReport u1 on u.[uid] = u1.UserId where u1.STaskId = " + staskid + " order by u1.ProduceDate desc");

            //Loop through the rs and build a json object back
            int count = 1;
            // Every row is read, but only those on page P are added. Example: P = 2 with 25
            // reports adds entries 11 to 20 and sets RT to 25.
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
            // count ends one past the last row, so count - 1 is the total.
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

    /**
     * Sends the user's reports whose task has a non-deleted TaskUser row, all of them when L is
     * absent or those with LastUpdate after L, keyed 1, 2, 3 in result order.
     */
    protected void SendStatusReport(JSONObject json) {

        try {
            String date = (String)json.get("L");
            Long userBox = (Long)json.get("U");
            int userid = userBox.intValue();
            ResultSet rs = null;
            // A missing L means the client has never synced reports, so everything is sent.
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
                // L is millisecond text; a non-numeric value throws and the request only ends up
                // in the log.
                Long boxed = Long.valueOf(date);
                Date sqldate = new Date(boxed);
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
            obj.put("Id", CMD.RESPONSE_CLIENT_REPORT);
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
            rs.getStatement().close();
            //send this json back
            socketObj.Pack(obj.toJSONString());

        } catch (Exception e) {
            new writeLog(e, "DBConnection.java", "SendStatusReport");
        }
    }

    /**
     * Sends the user's reminders, all of them without L or those with ProduceDate after L; each
     * holds STaskId, UserId, five setting texts, on-time milliseconds or null, and produce
     * milliseconds.
     */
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
            // A missing L means the client has no reminders yet, so every row is sent.
            if (date == null) {
                //Request for all the reminders if there havent been a log date defined for this client
                PreparedStatement prep = GlobalFields.db.conn.prepareStatement("select u1.* from  Reminder u1 where u1.UserId = ?");
                prep.setInt(1,userid);
                rs = prep.executeQuery();

            } else {
                Long boxed = Long.valueOf(date);
                Date sqldate = new Date(boxed);
                //Get the data from database which was pass the last log date
                PreparedStatement prep = GlobalFields.db.conn.prepareStatement("select * from Reminder " +
                        "where ProduceDate > ? and UserId = ?");
                prep.setDate(1,sqldate);
                prep.setInt(2,userid);
                rs = prep.executeQuery();
            }

            JSONObject obj = new JSONObject();
            obj.put("Id", CMD.RESPONSE_CLIENT_REMINDER);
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
                    // OnTime may be null; setTime then throws and null is added in its place.
                    ondate.setTime(rs.getDate(8));
                    array.add(ondate.getTimeInMillis());
                } catch (Exception e) {
                    array.add(null);
                }
                //add in the produce date which is mandatory
                GregorianCalendar pdate = new GregorianCalendar();
                // A null here is not caught locally, so one such row stops the whole reply.
                pdate.setTime(rs.getDate(9));
                array.add(pdate.getTimeInMillis());

                obj.put(count, array);
                count++;
            }
            rs.getStatement().close();
            //send this json back
            socketObj.Pack(obj.toJSONString());

        } catch (Exception e) {
            new writeLog(e, "DBConnection.java", "SendReminder");
        }
    }

    /**
     * Removes a user: leader and group rows, the User row, then the task links. A task left
     * without non-deleted users is deleted outright; a task still shared gets a fresh LastUpdated
     * and DELETE_USERTASK for its users. Last, the user's TaskUser, UserReport and Reminder rows
     * go.
     */
    protected void Deleteuser(JSONObject obj) {
        try{
            //Extract the string from obj
           String uidText = (String) obj.get("D");
           // D arrives as text, unlike most ids in these requests, and is parsed here.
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
            // Marking the rows deleted first makes the count below ignore this user, so a count of
            // 0 means nobody else remains.
            updateDelete.setBoolean(1, true);
            updateDelete.execute();
            updateDelete.close();

            //check for the task which its ref count is zero after it which we need to delete the task also
            ResultSet rs =  GlobalFields.db.conn.createStatement().executeQuery("select STaskId from TaskUser where UserId = "+ uid+";");
            //for all the result set we delete the task user with the refcount = 0
            while (rs.next()){
                // A new statement is created per task, so the outer result set rs stays open while
                // the loop runs other queries.
                int stid = rs.getInt(1);
                ResultSet ds = GlobalFields.db.conn.createStatement().executeQuery("select count(*) from TaskUser where STaskId = "
                        + rs.getInt(1) +" and deleted = 0");
                ds.next();
                int count = ds.getInt(1);
                ds.getStatement().close();
                // No users remain: the Task and all its links are removed at once.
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
                            obj1.put("Id", CMD.DELETE_USERTASK);
                            obj1.put("S", stid);
                            obj1.put("U", uid);
                            cmdSend(receiverId, obj1);
                        }
                    }catch (Exception e){
                        new writeLog(e, "DBConnection.java", "Deleteuser");
                    }
                    finally {
                        try {
                            rs1.getStatement().close();
                        } catch (Exception e) {
                        }
                    }
                }
            }
            rs.getStatement().close();
            //Now delete the task links, reports and reminders of the user
            try{
                // Runs after the loop, so the rows read by rs are removed only once every task was
                // handled.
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

    /**
     * Returns uid, role and display name for a matching user name, compared ignoring case, with
     * the exact password; the list is empty when nothing matches or the query fails.
     */
    protected ArrayList LoginCheck(String username, String password) {
        ArrayList result = new ArrayList(2);
        ResultSet ru = null;
        try {
            //Lets query to see if the username and passwords is correct
            PreparedStatement prep = GlobalFields.db.conn.prepareStatement("select u.uid, gu.Role, u.Displayname from User u left join groupuser gu on u.[uid] = gu.uid  where UPPER(u.Username) = UPPER(?) AND u.Password = ?");
            prep.setString(1, username);
            prep.setString(2, password);
            ru = prep.executeQuery();

            //Get the valid username and password, if its not null then they are the valid user

            while (ru.next()) {
                // One row per GroupUser membership; the list is cleared each time, so the last
                // membership read decides the role.
                result.clear();
                int userid = ru.getInt(1);
                String role = ru.getString(2);
                String dname = ru.getString(3);
                // A user with no GroupUser row gets role U.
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


    /**
     * For each STaskId in S, F picks whom the task is removed for: 0 all users, 4 users with
     * status C, 1 the single user U, 3 the listed users U with status C, 2 the listed users U.
     * Rows are marked deleted, LastUpdated refreshed and matching reports dropped; receivers get
     * DELETE_MANAGE_USER_TASK and remaining users DELETE_TASK_USER.
     */
    protected void DeleteTask(JSONObject obj) {
        JSONArray taskid = (JSONArray) obj.get("S");
        Iterator it = taskid.iterator();
        while (it.hasNext()) {
            Long l = (Long) it.next();
            int staskid = l.intValue();
            // F is read again for each task, giving the same value every time.
            l = (Long) obj.get("F");
            int fl = l.intValue();
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("Id", CMD.DELETE_MANAGE_USER_TASK);
            jsonObj.put("S", staskid);
            String gu = "";
            String suser = "";
            ResultSet rs = null;
            try {
                if (fl == 0) { // delete the task for all of its users
                    rs = GlobalFields.db.conn.createStatement().executeQuery("select userid from taskuser where staskid = " + staskid);
                    while (rs.next()) {
                        int receiverId = rs.getInt(1);
                        // Every listed user is messaged through cmdSend; those without an entry in
                        // GlobalFields.userConnection are also collected in suser.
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
                    // With F = 0 every report on the task goes.
                    GlobalFields.db.conn.createStatement().executeUpdate("delete from UserReport where STaskId = " + staskid);
                } else if (fl == 4) { // delete the task for its users that have completed it
                    rs = GlobalFields.db.conn.createStatement().executeQuery("select userid from taskuser where staskid = " + staskid + " and TStatus = 'C'");
                    while (rs.next()) {
                        int receiverId = rs.getInt(1);
                        cmdSend(receiverId, jsonObj);
                        if (!GlobalFields.userConnection.containsKey(receiverId)) {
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
                        // With F = 4 the reports of every user now marked deleted go, including
                        // users deleted earlier.
                        rs1 = GlobalFields.db.conn.createStatement().executeQuery("select userid from TaskUser where staskid = " + staskid + " and deleted = 1");
                        while (rs1.next()) {
                            int recid = rs1.getInt(1);
                            GlobalFields.db.conn.createStatement().executeUpdate("delete from UserReport where STaskId = " + staskid + " and UserId = " + recid);
                        }
                    } catch (Exception e) {
                    } finally {
                        try {
                            rs1.getStatement().close();
                        } catch (Exception e) {
                        }
                    }
                }
                else if (fl == 1) {
                    //	single User
                    l = (Long) obj.get("U");
                    // gu keeps the removed id as text for the DELETE_TASK_USER message below.
                    gu = String.valueOf(l);
                    int receiverId = l.intValue();
                    cmdSend(receiverId, jsonObj);
                    if (!GlobalFields.userConnection.containsKey(receiverId)) {
                        suser = suser + receiverId + ",";
                    }
                    PreparedStatement updateDelete = GlobalFields.db.conn.prepareStatement("UPDATE TaskUser  SET deleted = ? where STaskId = " + staskid + " and UserId = " + receiverId);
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
                    GlobalFields.db.conn.createStatement().executeUpdate("delete from UserReport where STaskId = " + staskid + " and UserId = " + receiverId);
                } else if (fl == 3) {
                    //	this will be completed status. Send to multiple users
                    gu = (String) obj.get("U");
                    // U is a comma-separated list such as "4,7"; a blank or non-numeric entry
                    // throws NumberFormatException, which the SQLException handler does not catch.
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
                            while (rs1.next()) {
                                int recid = rs1.getInt(1);
                                GlobalFields.db.conn.createStatement().executeUpdate("delete from UserReport where STaskId = " + staskid + " and UserId = " + recid);
                            }
                        } catch (Exception e) {
                        } finally {
                            try {
                                rs1.getStatement().close();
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
                        updateDelete.close();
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
                    // The Task and its links are removed only when F is not 0, every handled user
                    // had an open connection, and no non-deleted users remain; otherwise the
                    // soft-deleted rows stay.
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
                        ds.getStatement().close();
                    } catch (Exception e) {
                    }
                }
                ResultSet rs1 = null;
                try {
                    rs1 = GlobalFields.db.conn.createStatement().executeQuery("select userid from TaskUser where staskid = " + staskid + " and deleted = 0");
                    // The do-while starts from the row next() reached; with no rows, getInt throws
                    // and the catch skips sending.
                    rs1.next();
                    // With F = 0 every row is now deleted, so there is no one left to tell.
                    if (fl != 0) {
                        JSONObject jObj = new JSONObject();
                        jObj.put("Id", CMD.DELETE_TASK_USER);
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
                        rs1.getStatement().close();
                    } catch (Exception e) {
                    }
                }
            } catch (SQLException se) {
                new writeLog(se, "DBConnection.java", "DeleteTask");
            } finally {
                try {
                    rs.getStatement().close();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Applies a partial edit T from one of the task's users: EditQuery builds the SET list and its
     * values, the Task row is updated with Synchronize cleared, the user's other sessions get
     * SEND_SERVER_TASKID with T added, the requester gets it without T, and UPDATE_TASK goes out
     * through sendUpdateTask.
     */
    protected void ClientTaskEdit(JSONObject obj, int userid) {
        Long l = (Long) obj.get("SId");
        int staskid = l.intValue();
        int pid = 0;
        String pname = "  ";
        try {
            JSONObject task = (JSONObject) obj.get("T");
            // PId and J are read before the deleted check, so the project check below knows which
            // project the task belonged to.
            if (task.containsKey("PId")) {
                pid = ((Long) task.get("PId")).intValue();
                pname = (String) task.get("J");
            }
        } catch (Exception e) {
        }
        // A task removed for this user is refused with TASK_DELETED before any write.
        if (isTaskDeleted(staskid, userid)) {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("Id", CMD.TASK_DELETED);
            jsonObj.put("S", staskid);
            socketObj.Pack(jsonObj.toJSONString());
            return;
        }
        JSONObject task = (JSONObject) obj.get("T");
        String query = "update Task set ";
        // EditQuery receives the task, the start of the query and the ids; its query text and its
        // alist of EditRecord values are read back as fields.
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
                // G sets the sort order on every user's row of the task, not only the editor's.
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
                // Each EditRecord's flag names the typed value it holds: 0 int, 1 boolean, 2 date,
                // 3 string; values bind in list order starting at 1.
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
            // c has moved past the last edit value, so LastUpdated binds to the final placeholder.
            // Example: three edits bind 1 to 3 and the date at 4.
            prep.setDate(c, new java.sql.Date(tStamp.getTime()));
            prep.execute();
            prep.close();
            // Only the first joined row is read, so U carries one of the task's users.
            ResultSet rs = GlobalFields.db.conn.createStatement().executeQuery("select t.TaskId, tu.UserId from Task t left join TaskUser tu on t.STaskId = tu.STaskId where t.STaskId = " + staskid);
            rs.next();
            int tid = rs.getInt(1);
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("Id", CMD.SEND_SERVER_TASKID);
            jsonObj.put("Tid", tid);
            jsonObj.put("Sid", staskid);
            jsonObj.put("LUD", lastUpdateDateTime);
            jsonObj.put("U", rs.getInt(2));
            rs.getStatement().close();
            jsonObj.put("F", new Boolean(false));
            String command = jsonObj.toJSONString();
            //	send to the other clients of the same user
            if (GlobalFields.userConnection.containsKey(userid)) {
                // The other sessions receive the same reply with T, the edit itself, so they can
                // apply it locally.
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
            // The requester's copy was serialised before T was added.
            socketObj.Pack(command);
        } catch (Exception e) {
            e.printStackTrace();
            new writeLog(e, "DBConnection.java", "ClientTaskEdit");
        }
        //	delete the project once no task refers to it any more
        if (pname.isEmpty()) {
            // pname is "  " by default and empty only when J was sent empty, so this check runs
            // only for edits that cleared the project.
            int count1 = isTaskExist(pid);
            if (count1 == 0) {
                // This constructs the DeleteProject class with pid; the method of the same name in
                // this class is not called here.
                new DeleteProject(pid);
            }
        }
        //	Step1: Maxstatus
        //	Step2: update_task
        task.put("M", getMaxStatus(staskid));
        // The edit object T itself, with M added, becomes the change set, so every edited field is
        // broadcast.
        sendUpdateTask(staskid, userid, task);
    }


    /**
     * Edits task SId for user U. When RId, mapping receiver ids to template titles, is sent, users
     * missing from it are soft-deleted, notified, then deleted for good; the Task row is updated
     * through EditQuery with Synchronize U; each receiver gets EDIT_MANAGE_USER_TASK with a
     * rebuilt array, and receivers without a row get a new one in status N.
     */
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
        // A missing A falls back to status A.
        status = (String) task.get("A");
        if(status == null){status = "A";}
        // if JSONObject obj contains RId
        JSONObject tuser = new JSONObject();
        int userid = 0;
        // Without RId the membership steps are skipped and only the Task update and one message to
        // U follow.
        if (obj.containsKey("RId")) {
            // getting JSONObject RId
            JSONObject rid = (JSONObject) obj.get("RId");
            Iterator iterate = rid.entrySet().iterator();
            // Splitting the JSON text on commas counts its entries; more than one receiver turns
            // Local off, so the shared-task status rules apply.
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
                // All current users, deleted or not, are joined into text and split again below.
                String tu = "";
                while (tus.next()) {
                    tu = tu + String.valueOf(tus.getInt(1)) + ",";
                }
                // With no TaskUser rows tu is empty, substring(0, -1) throws, and the catch skips
                // the whole removal step.
                tu = tu.substring(0, tu.length() - 1);
                String[] taskUsers = tu.split("\\,");
                ResultSet rs = null;
                String role = "";
                String team = "";
                try {
                    // The editor's role and team come from the first GroupUser row only.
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
                String receivers = "";
                while (it1.hasNext()) {
                    receivers = receivers + it1.next().toString() + ",";
                }
                for (int j = 0; j < taskUsers.length; j++) {
                    int usid = Integer.parseInt(taskUsers[j]);
                    String usidEntry = String.valueOf(usid) + ",";
                    // the leading comma keeps e.g. "5," from matching inside "15,"
                    int pos = ("," + receivers).lastIndexOf("," + usidEntry);
                    // Not found means the user was dropped from the receivers.
                    if (pos < 0) {
                        // A team leader may only drop users whose first group has the same name as
                        // the leader's.
                        if (role.equalsIgnoreCase("T")) {
                            ResultSet rset = GlobalFields.db.conn.createStatement().executeQuery("select g.gname, gu.Role from Groups g left join GroupUser gu on g.[Gid] = gu.Gid where gu.uid = " + usid);
                            rset.next();
                            String userTeam = rset.getString("gname");
                            rset.getStatement().close();
                            if (userTeam.equalsIgnoreCase(team)) {
                                GlobalFields.db.conn.createStatement().executeUpdate("Update TaskUser set deleted = 1 where STaskId = " + staskid + " and UserId = " + usid);
                                guser = guser + usid + ",";
                                // The status is recomputed after each removal, so the last call
                                // reflects all of them.
                                checkforstatuschange(staskid, uid);
                            }
                        } else {
                            GlobalFields.db.conn.createStatement().executeUpdate("Update TaskUser set deleted = 1 where STaskId = " + staskid + " and UserId = " + usid);
                            guser = guser + usid + ",";
                            checkforstatuschange(staskid, uid);
                        }
                    }
                }
                // Remaining users get DELETE_TASK_USER naming the removed ids; each removed user
                // gets DELETE_MANAGE_USER_TASK.
                if (!guser.isEmpty()) {
                    ResultSet rs1 = GlobalFields.db.conn.createStatement().executeQuery("select userid from TaskUser where staskid = " + staskid + " and deleted = 0");
                    JSONObject jObj = new JSONObject();
                    jObj.put("Id", CMD.DELETE_TASK_USER);
                    jObj.put("S", staskid);
                    jObj.put("U", guser);
                    while (rs1.next()) {
                        int recId = rs1.getInt(1);
                        cmdSend(recId, jObj);
                    }
                    rs1.getStatement().close();
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("Id", CMD.DELETE_MANAGE_USER_TASK);
                    jsonObj.put("S", staskid);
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
                // iterate was created before the removal step and is used only here, to build
                // tuser, the receiver map sent with every message.
                Map.Entry entry = (Map.Entry) iterate.next();
                userid = Integer.parseInt((String) entry.getKey());
                ResultSet rs = null;
                try {
                    rs = GlobalFields.db.conn.createStatement().executeQuery("select u.[Displayname], gu.Role from User u left join GroupUser gu on u.[uid] = gu.Uid where u.uid = " + userid);
                    rs.next();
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
                // Rows for users not in RId are now deleted outright; the soft delete above
                // already notified everyone.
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
                        // continue keeps a leader from reaching the unconditional delete below.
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
        // This EditQuery call takes one id fewer than the one in ClientTaskEdit.
        EditQuery e_obj = new EditQuery(task, query, staskid, uid, socketObj);
        query = e_obj.query;
        ArrayList alist = e_obj.alist;
        // Synchronize is set to U here, while ClientTaskEdit clears it.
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
            // The stored row is read back after the update, so the array reflects the database
            // rather than the request.
            PreparedStatement ps = GlobalFields.db.conn.prepareStatement("select * from Task  where STaskId = " + staskid);
            ResultSet rs = ps.executeQuery();
            rs.next();
            String lastupdate = rs.getString("LastUpdated");
            int priority = rs.getInt("Priority");
            // Positions built here: 0 to 7 as in getTaskDetail, 8 status, 9 posted by, 10 group,
            // 11 project, 12 notes, 13 editable time, 14 receiver, 15 author, 16 TaskId, 17
            // STaskId, 18 sync, 19 and 21 last updated, 20 deleted flag, 22 template, 23 repeat,
            // 24 sort order.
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
            ps.close();
            if (obj.containsKey("RId")) {
                JSONObject jsobj = (JSONObject) obj.get("RId");
                Iterator ud = jsobj.entrySet().iterator();
                while (ud.hasNext()) {
                    Map.Entry entry = (Map.Entry) ud.next();
                    userid = Integer.parseInt((String) entry.getKey());
                    jsonArray.set(14, userid);
                    String s = (String) entry.getValue();
                    String template = "";
                    try {
                        ResultSet ts = null;
                        try {
                            // The receiver's own TaskUser row supplies sort order and status; a
                            // deleted row shows status A with position 20 set to "1". No row at
                            // all throws inside and leaves 20 at "0".
                            ts = GlobalFields.db.conn.createStatement().executeQuery("select SortOrder, TStatus,deleted from TaskUser where STaskId = " + staskid + " and UserId = " + userid);
                            ts.next();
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
                                ts.getStatement().close();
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
                        templateStatement.close();
                    } catch (Exception ex) {
                        new writeLog(ex, "DBConnection.java", "EditTask");
                    }
                    // E must be present as a boolean; when true the receiver's sort order moves
                    // after their other tasks of the same priority, as max + 1.
                    if ((Boolean) obj.get("E")) {
                        ResultSet rSet = null;
                        try {
                            rSet = GlobalFields.db.conn.createStatement().executeQuery("select max(SortOrder) from TaskUser where UserId = " + userid + " and STaskId in (select STaskId from Task where (STaskId in (select STaskId from Taskuser where UserId =" + userid + ")) and Priority =" + priority + ")");
                            rSet.next();
                            int sortorder = rSet.getInt(1) + 1;
                            rs.close();
                            GlobalFields.db.conn.createStatement().executeUpdate("update TaskUser set SortOrder = " + sortorder + " where UserId =" + userid + " and STaskId =" + staskid);
                            jsonArray.set(24, sortorder);
                        } catch (Exception ex) {
                            new writeLog(ex, "DBConnection.java", "EditTask");
                        } finally {
                            try {
                                rSet.getStatement().close();
                            } catch (Exception ex) {
                            }
                        }
                    }
                    try {
                        PreparedStatement templateUpdate = GlobalFields.db.conn.prepareStatement("Update TaskUser set Template = ? where STaskId = " + staskid + " AND UserId = " + userid);
                        templateUpdate.setString(1, s);
                        templateUpdate.executeUpdate();
                        templateUpdate.close();
                    } catch (SQLException e) {
                        new writeLog(e, "DBConnection.java", "EditTask");
                    }                    
                    ResultSet tu = GlobalFields.db.conn.createStatement().executeQuery("select * from TaskUser where STaskId = " + staskid + " and UserId = " + userid);
                    // No row for this receiver means they were just added to the task.
                    if (!tu.next()) {
                        // If the status is R and the receiver already holds an R task, the array
                        // shows A; either way the row is inserted with N and the array set to N
                        // right after.
                        if(status.equalsIgnoreCase("R")){
                            ResultSet ds = GlobalFields.db.conn.createStatement().executeQuery("select count(*) from TaskUser where UserId = " + userid + " and TStatus = 'R'");
                            if(ds.next()){
                                int count = ds.getInt(1);
                                if(count > 0){
                                status = "A";
                                jsonArray.set(8, "A");
                                }
                            }
                            ds.getStatement().close();
                        }
                        PreparedStatement prep = GlobalFields.db.conn.prepareStatement("Insert into TaskUser (STaskId,UserId,Template,SortOrder,TStatus,deleted)values (?,?,?,?,?,?);");
                        prep.setInt(1, staskid);
                        prep.setInt(2, userid);
                        prep.setString(3, s);
                        // sorder holds the sort order read for an earlier receiver, or 0 when none
                        // was read.
                        prep.setInt(4, sorder);
                        prep.setString(5, "N");
                        jsonArray.set(8, "N");
                        prep.setBoolean(6, false);
                        prep.execute();
                        prep.close();
                        JSONObject changeStatus = new JSONObject();
                        changeStatus.put("A", "N");
                        // The new user's N status is broadcast, and Task.Status is cleared below
                        // when users now disagree.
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
                        // A row that was deleted is revived with status A; a live row keeps its
                        // status.
                        GlobalFields.db.conn.createStatement().executeUpdate("Update TaskUser set deleted = 0 , TStatus = 'A' where STaskId = " + staskid + " and UserId = " + userid + " and deleted = 1");
                    }
                    tu.getStatement().close();

                    // The same jsonArray serves every receiver, with positions 8, 14, 20, 22 and
                    // 24 rewritten for each one.
                    jsonArray.set(22, template);
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("Id", CMD.EDIT_MANAGE_USER_TASK);
                    jsonObj.put("T", jsonArray);
                    JSONObject _tuser = new JSONObject();
                    _tuser.put(staskid, tuser);
                    jsonObj.put("U", _tuser);
                    jsonObj.put("Sid", staskid);
                    cmdSend(userid, jsonObj);
                }
            } else {
                // Without RId only the editing user U is sent the array, with an empty user map.
                jsonArray.set(20, "0");
                JSONObject jsonObj = new JSONObject();
                jsonObj.put("Id", CMD.EDIT_MANAGE_USER_TASK);
                jsonObj.put("T", jsonArray);
                JSONObject _tuser = new JSONObject();
                jsonObj.put("U", _tuser);
                jsonObj.put("Sid", staskid);
                cmdSend(uid, jsonObj);
            }
        } catch (SQLException ex) {
            new writeLog(ex, "DBConnection.java", "EditTask");
        }
    }
    
    /**
     * Sends the type-O tasks of each user id in ar in SEND_ALL_USER_TASK batches of ten, counting
     * across users, with the same positional layout and final N flag as SendTaskToManageUser.
     */
    protected void sendallTask(JSONArray ar) {
        JSONObject task = new JSONObject();
        task.put("Id", CMD.SEND_ALL_USER_TASK);
        task.put("N", "N");
        int cc = 0;
        int cct = 0;
        for (int i = 0; i < ar.size(); i++) {
            // Ids may be numbers or numeric strings, since each is parsed from its text form.
            int userid = Integer.parseInt(ar.get(i).toString());
            ResultSet rs = null;
            try {
                rs = GlobalFields.db.conn.createStatement().executeQuery("select  t.*, rt.Ontime, rt.DTime from Task t left join TaskUser tu on t.[STaskId] = tu.STaskId left join ReportTemplate rt on tu.[Template] = rt.Title where tu.UserId = " + userid + " and tu.deleted = 0 and t.TaskType = 'O'");
                while (rs.next()) {
                    // Cancelling returns from the whole method, not just from this user, and sends
                    // no final message.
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
                    // Keyed by column 16, so a task shared by two listed users takes one slot when
                    // both copies fall in the same batch.
                    task.put(new Integer(rs.getInt(16)), jsonArray);
                    cc++;
                    cct++;
                    if (cc == 10) {
                        cc = 0;
                        socketObj.Pack(task.toJSONString());
                        task.clear();
                        task.put("Id", CMD.SEND_ALL_USER_TASK);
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
        // With exactly ten tasks in all, the last batch was already sent, so the final message
        // holds only Id and N = E.
        if (cct < 10) {
            task.put("N", "C");
        } else {
            task.put("N", "E");
        }
        socketObj.Pack(task.toJSONString());
    }
	}
