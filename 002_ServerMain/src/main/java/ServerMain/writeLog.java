package ServerMain;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Date;

/* writeLog appends an exception with the file and method it was caught in to the server's log file */
public class writeLog {

    /**
     * writes time, file name, method name and the exception with its stack trace to log/ServerLog.txt
     * @param e
     * @param fileName
     * @param methodName
     */
    writeLog(Exception e, String fileName, String methodName) {
        try {
            // GlobalFields.logPath must name an existing folder; the file is appended to, and a
            // failure to write goes to standard error.
            PrintWriter out = new PrintWriter(new FileWriter(new File(GlobalFields.logPath, "ServerLog.txt"), true));
            out.println(new Date() + " " + fileName + " " + methodName);
            e.printStackTrace(out);
            out.close();
        } catch (Exception ie) {
            ie.printStackTrace();
        }
    }
}
