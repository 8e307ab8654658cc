package com.zaldatix;

import java.io.IOException;

/**
 * A ZaldatixSocket that can report whether it is connected.
 */
public class ConnectedSocket extends ZaldatixSocket
{
    /**
     * Every constructor just hands its arguments to ZaldatixSocket, and any IOException comes from
     * there.
     */
    public ConnectedSocket()
    {
	super();
    }
    
    public ConnectedSocket(ZaldatixInetAddress targetAddr, int targetPort)
        throws IOException
    {
	super(targetAddr, targetPort);
    }

    public ConnectedSocket(ZaldatixInetAddress targetAddr, int targetPort, 
			   boolean streaming)
	throws IOException
    {
	super(targetAddr, targetPort, streaming);
    }
    
    public ConnectedSocket(String targetHost)
        throws IOException
    {
	super(targetHost);
    }

    public ConnectedSocket(String targetHost, int targetPort)
        throws IOException
    {
	super(targetHost, targetPort);
    }

    public ConnectedSocket(String targetHost, int targetPort, 
		 ZaldatixInetAddress localAddr, int localPort)
	throws IOException
    {
	super(targetHost, targetPort, localAddr, localPort);
    }
    
    /**
     * Connected only when the inherited _state is STATE_CONNECTED. Every other state counts as not
     * connected.
     */
    public boolean isConnected()
    {
	return _state == STATE_CONNECTED;
    }}
