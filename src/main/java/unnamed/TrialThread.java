package unnamed;

import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Asks the trial server at DemoInfo.purchaseUrl how many plays this install's activationKey has
 * used and stores the answer in DemoInfo.playCount. Until the server answers, and after a refusal
 * or a failure, the count stays past any limit, so the play-count demo is over.
 */
public final class TrialThread extends Thread {

	public TrialThread() {
		DemoInfo.playCount = Integer.MAX_VALUE;
	}

	public void run() {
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
				DemoInfo.playCount = Integer.parseInt( body.toString().trim() );
			}
		} catch (Exception e) {
			System.out.println( "TrialThread error = " + e );
		} finally {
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
