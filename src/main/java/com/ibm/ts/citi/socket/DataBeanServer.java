package com.ibm.ts.citi.socket;

import com.ibm.ts.citi.logging.LoggerCommand;
import com.ibm.ts.citi.model.DataBean;

/**
 * A connection to the engine that beans are sent over and received from. Send returns 2 when the
 * bean went out and 4 when the connection is ending; receive returns 1 with the received bean in
 * content, 2 when nothing was received, 3 when the connection was lost and 4 when it is ending.
 */
public abstract class DataBeanServer {

    /** Set when the connection is being shut down; send and receive then return at once. */
    protected volatile boolean endGlobal = false;

    protected LoggerCommand logger;

    public abstract void stop();

    public abstract boolean isConnected();

    public abstract int sendDataBean(DataBean content);

    public abstract int receiveDataBean(DataBean content);
}
