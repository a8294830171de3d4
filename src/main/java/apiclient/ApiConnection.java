/*
 * Contract for a connection with connect, disconnect and isConnected, a submitRequest that takes
 * and returns an a_2 request, and a dump hook.
 */
package apiclient;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * API Connection interface
 */
public interface ApiConnection {
	
	com.google.android.gms.common.api.internal.a_2 submitRequest(com.google.android.gms.common.api.internal.a_2 apiMethod);
	
	void connect();
	
	void disconnect();
	
	boolean isConnected();
	
	void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args);
	
}
