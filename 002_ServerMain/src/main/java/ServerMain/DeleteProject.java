/*
 * Deletes a project and detaches its tasks. First it removes the Projects row. Next it tells each
 * assignee of the project's tasks who is online to clear the project through their sockets. Last
 * it resets the tasks' project link and stamps LastUpdated on tasks whose assignee was offline.
 * Failures at each stage are written to the log, and the later stages still run.
 */
package ServerMain;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.simple.JSONObject;

public class DeleteProject {
	
	protected DeleteProject(int pid){
		
		try{
			GlobalFields.db.conn.createStatement().executeUpdate("delete from Projects where pid = " + pid);
		}
		catch(SQLException se){
			new writeLog(se,"DBConnection.java","DeleteProject");
		}
		
		try{
			ArrayList<Integer> serverTaskId=new ArrayList<Integer>();
			// This must run before the update below sets GroupId to 0, or no task would match pid
			// any more.
			ResultSet tts=GlobalFields.db.conn.createStatement().executeQuery("select STaskId, UserId from TaskUser where STaskId in (select STaskId from Task where GroupId = " + pid + ");");
			while(tts.next()){
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("Id",CMD.CLEAR_PROJECT);
				jsonObj.put("S", tts.getInt(1));
				jsonObj.put("U", tts.getInt(2));
				jsonObj.put("Pid", pid);
				if(GlobalFields.userConnection.containsKey(tts.getInt(2))){
					cmdSend(tts.getInt(2),jsonObj);
				}
				else{
					// A task id is added once per offline assignee, so a task with two offline
					// users is stamped twice.
					serverTaskId.add(tts.getInt(1));
				}
			}
			try{
				GlobalFields.db.conn.createStatement().executeUpdate("update Task set GroupId = 0, ProjectGroup = '' where GroupId =" + pid + "");
				for(Integer i : serverTaskId){
					PreparedStatement prep=GlobalFields.db.conn.prepareStatement("update Task set LastUpdated = ? where STaskId = " + i + "");
					java.util.Date tStamp=new java.util.Date();
					prep.setDate(1,new java.sql.Date(tStamp.getTime()));
					prep.executeUpdate();
					prep.close();
				}
			}
			catch(Exception e){
				new writeLog(e,"DBConnection.java","DeleteProject");
			}
		}
		catch(SQLException se){
			new writeLog(se,"DBConnection.java","DeleteProject");
		}
	}

	/**
	 * Packs the same JSON text onto every socket listed for the user; an exception from one socket
	 * ends the loop, so later sockets are skipped and the error is logged.
	 */
	void cmdSend(int userid,JSONObject jsonObj){
		
		if(GlobalFields.userConnection.containsKey(userid)){
			try{
				ArrayList alist=GlobalFields.userConnection.get(userid);
				Iterator it=alist.iterator();
				while(it.hasNext()){
					SocketConnection instance=(SocketConnection)it.next();
					instance.Pack(jsonObj.toJSONString());
				}
			}
			catch(Exception ie){
				new writeLog(ie,"DBConnection.java","cmdSend");
			}
		}
	}
}
