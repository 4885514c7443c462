package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Asks the trial server at DemoInfo.purchaseUrl how many plays this install's activationKey has
 * used and stores the answer in DemoInfo.playCount. A refusal or a failure sets the count past any
 * limit, so the play-count demo is over.
 */
public final class TrialThread extends Thread {

	public void run() {
		int count = Integer.MAX_VALUE;
		HttpConnection connection = null;
		InputStream in = null;
		try {
			connection = (HttpConnection) Connector.open( DemoInfo.purchaseUrl + "?key=" + DemoInfo.activationKey );
			if (connection.getResponseCode() == HttpConnection.HTTP_OK) {
				in = connection.openInputStream();
				StringBuffer body = new StringBuffer();
				int c;
				while (( c = in.read() ) != -1) {
					body.append( (char) c );
				}
				count = Integer.parseInt( body.toString().trim() );
			}
		} catch (Exception e) {
			System.out.println( "TrialThread error = " + e );
		} finally {
			DemoInfo.playCount = count;
			try {
				if (in != null) {
					in.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e) {
			}
		}
	}
}
