package com.fr.write.io.exporter;

import javax.servlet.http.HttpServletRequest;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the hosting platform's report renderer: writes a zip holding one HTML page
 * (report.html) of the report for that work item and user. The stream stays open.
 */
public class WriteHTMLExporter {

    public void export(OutputStream out, HttpServletRequest request, String reportPath, long taskImplId, long userId) throws Exception {
        String html = "<html><head><title>" + reportPath + "</title></head><body><h1>" + reportPath
                + "</h1><p>work item " + taskImplId + ", user " + userId + "</p></body></html>";
        ZipOutputStream zip = new ZipOutputStream(out);
        zip.putNextEntry(new ZipEntry("report.html"));
        zip.write(html.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
        zip.finish();
    }
}
