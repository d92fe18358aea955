package todoservice;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/* writeLog appends an exception with the file and method it was caught in to the service window's log file */
public class writeLog {

    /**
     * writes time, file name, method name and the exception with its stack trace to ToToDo/log/ServiceLog.txt in the user's home
     */
    protected void writeLogInfo(Exception e, String fileName, String methodName) {
        // The log folder sits under user.home; mkdirs does nothing when it already exists.
        File folder = new File(System.getProperty("user.home"), "ToToDo" + File.separator + "log");
        folder.mkdirs();
        try {
            // FileWriter opened with true appends, so earlier entries stay; if writing fails, the
            // trace goes to standard error instead.
            PrintWriter out = new PrintWriter(new FileWriter(new File(folder, "ServiceLog.txt"), true));
            out.println(new Date() + " " + fileName + " " + methodName);
            e.printStackTrace(out);
            out.close();
        } catch (Exception ie) {
            ie.printStackTrace();
        }
    }
}
