package com.fr.write.io.exporter;

import javax.servlet.http.HttpServletRequest;
import java.io.OutputStream;

/** Stand-in for the hosting platform's report renderer. PLACEHOLDER: filled by issue 8. */
public class WriteHTMLExporter {

    public void export(OutputStream out, HttpServletRequest request, String reportPath, long taskImplId, long userId) throws Exception {
        throw new UnsupportedOperationException("issue 8");
    }
}
