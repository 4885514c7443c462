/*
 * Stand-in for the trial (licence) server that TrialThread asks for a key's play count (not the
 * game's code). It listens on 127.0.0.1 and refuses every key with HTTP 403, so the play-count
 * demo stays over. Start: java -cp target/test-classes trial.TrialServer PORT
 */
package trial;

import java.io.IOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class TrialServer {

	public static HttpServer start( int port ) throws IOException {
		HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
		server.createContext( "/", new HttpHandler() {
			public void handle( HttpExchange exchange ) throws IOException {
				exchange.sendResponseHeaders( 403, -1 );
				exchange.close();
			}
		} );
		server.start();
		return server;
	}

	public static void main( String[] args ) throws IOException {
		start( Integer.parseInt( args[0] ) );
	}
}
