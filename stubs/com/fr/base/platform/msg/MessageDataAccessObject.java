package com.fr.base.platform.msg;

import java.util.List;

/** Stand-in for what the hosting platform's message center asks of a DAO registered for a message kind. */
public interface MessageDataAccessObject {

    /** The unprocessed messages of that user. */
    List listUnprocessed(long userId) throws Exception;
}
