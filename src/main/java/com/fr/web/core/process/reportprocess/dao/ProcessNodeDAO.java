/*
 * Loads and saves process nodes through ProcessNode's table mapper, as one shared instance;
 * ReportProcess.getNode resolves each stored node id through findByID.
 */
package com.fr.web.core.process.reportprocess.dao;

import com.fr.web.core.process.reportprocess.ProcessNode;

/** Stores the nodes of the processes. */
public class ProcessNodeDAO {

    private static final ProcessNodeDAO INSTANCE = new ProcessNodeDAO();

    public static ProcessNodeDAO getInstance() {
        return INSTANCE;
    }

    public ProcessNode findByID(long id) throws Exception {
        return (ProcessNode) ProcessNode.TABLE_MAPPER.findByID(id);
    }

    /**
     * Returns the id the mapper reports for the saved node.
     */
    public long saveOrUpdate(ProcessNode node) throws Exception {
        return ProcessNode.TABLE_MAPPER.saveOrUpdate(node);
    }
}
