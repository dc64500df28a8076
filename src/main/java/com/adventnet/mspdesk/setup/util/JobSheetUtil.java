/*
 * Builds a job sheet mail for one request and writes the outcome as the HTTP response.
 * sendJobSheetAsMail reads three rows: the chosen or default JobSheet, the request's WorkOrder and
 * the first OutgoingMailServer. It replaces each ${NAME} placeholder in the sheet's content with
 * that WorkOrder column, then sends the result as HTML through JavaMail using the server row's
 * host, port and credentials. Any exception on the way is logged and leaves the result at
 * "failure", so the response text is written unless writing it fails. getInstance hands out one
 * shared instance, created lazily under the class lock.
 */
package com.adventnet.mspdesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Job sheets: a request's fields put into a job sheet's content, mailed to an address. */
public class JobSheetUtil {
    private static Logger logger = Logger.getLogger(JobSheetUtil.class.getName());
    private static JobSheetUtil instance;
    /**
     * Captures the name between "${" and "}" (letters, digits and underscore only); "${TITLE}"
     * yields group "TITLE", while "${A-B}" does not match and stays in the text.
     */
    private static final Pattern FIELD = Pattern.compile("\\$\\{(\\w+)\\}");

    public static synchronized JobSheetUtil getInstance() {
        if (instance == null) {
            instance = new JobSheetUtil();
        }
        return instance;
    }

    /**
     * Fills the job sheet (param jobSheetId, else the default one) with the fields of the request (param
     * workOrderID; ${COLUMN} stands for a WorkOrder column) and mails it through the outgoing mail server to
     * param toAddress. Writes "success" or "failure".
     */
    public void sendJobSheetAsMail(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Turns to "success" only after Transport.send returns, so a missing row or any thrown
        // exception reports failure.
        String result = "failure";
        try {
            // A missing or non-numeric workOrderID throws here and lands in the catch below.
            Long woId = Long.valueOf(request.getParameter("workOrderID"));
            String jobSheetId = request.getParameter("jobSheetId");
            Criteria sheetCrit = jobSheetId != null && !jobSheetId.isEmpty()
                    ? new Criteria(Column.getColumn("JobSheet", "JOBSHEETID"), Long.valueOf(jobSheetId), 0)
                    : new Criteria(Column.getColumn("JobSheet", "ISDEFAULT"), Boolean.TRUE, 0);
            // The null check below skips the mail when any of the three lookups finds no row.
            Row sheet = DataAccess.get("JobSheet", sheetCrit).getRow("JobSheet");
            Row wo = DataAccess.get("WorkOrder", new Criteria(Column.getColumn("WorkOrder", "WORKORDERID"), woId, 0)).getRow("WorkOrder");
            // No criteria, so whichever OutgoingMailServer row comes first is used.
            Row server = DataAccess.get(new SelectQueryImpl(Table.getTable("OutgoingMailServer"))).getRow("OutgoingMailServer");
            if (sheet != null && wo != null && server != null) {
                Matcher m = FIELD.matcher(sheet.get("CONTENT") == null ? "" : (String) sheet.get("CONTENT"));
                StringBuffer content = new StringBuffer();
                while (m.find()) {
                    Object value = wo.get(m.group(1));
                    // quoteReplacement keeps a "$" or "\" in a column value literal, and a null
                    // column becomes empty; "Job ${TITLE} by ${OWNER}" with TITLE "Printer" and
                    // OWNER null gives "Job Printer by ".
                    m.appendReplacement(content, Matcher.quoteReplacement(value == null ? "" : value.toString()));
                }
                // Copies the text after the last placeholder; without it the tail of the sheet
                // would be lost.
                m.appendTail(content);
                Properties props = new Properties();
                props.put("mail.smtp.host", server.get("HOSTNAME"));
                props.put("mail.smtp.port", String.valueOf(server.get("PORT")));
                // SMTP authentication is switched on exactly when the server row has a USERNAME.
                props.put("mail.smtp.auth", String.valueOf(server.get("USERNAME") != null));
                MimeMessage msg = new MimeMessage(Session.getInstance(props));
                msg.setFrom(new InternetAddress((String) server.get("SENDERADDRESS"), (String) server.get("SENDERNAME"), "UTF-8"));
                msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(request.getParameter("toAddress")));
                msg.setSubject(sheet.get("JOBSHEET_NAME") + " - " + wo.get("TITLE"), "UTF-8");
                msg.setContent(content.toString(), "text/html; charset=UTF-8");
                Transport.send(msg, (String) server.get("USERNAME"), (String) server.get("PASSWORD"));
                result = "success";
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Job sheet not sent", e);
        }
        response.setContentType("text/plain");
        response.setCharacterEncoding("UTF-8");
        PrintWriter out = response.getWriter();
        out.print(result);
        out.close();
    }
}
