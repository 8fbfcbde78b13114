/*
 * Shows the device IP address along with the application's server port, server state and connected
 * clients, refreshed on every resume.
 */
package it.welbenix.qrcodereader;

import android.os.Bundle;
import android.widget.TextView;

import it.welbenix.qrcodereader.fs.QrCodeReaderFS;
import it.welbenix.qrcodereader.network.NetworkUtils;

public class QrCodeReaderInfoActivity extends QrCodeReaderActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.info_activity);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		TextView _ip=findViewById(R.id.infoIpAddress);
		TextView _port=findViewById(R.id.infoPort);
		TextView _connected=findViewById(R.id.infoServerConnected);
		TextView _clients=findViewById(R.id.infoClients);
		// The calls run in order, so if one throws, "Error: " and the message are logged and the
		// remaining views keep their previous text.
		try{
			_ip.setText(NetworkUtils.getIpAddress(this));
			_port.setText(getMyApplication().getServerAppPort());
			_connected.setText(getMyApplication().isServerOn());
			_clients.setText(getMyApplication().getConnectedClients());
		}catch (Exception e) {
			QrCodeReaderFS.writeLogFile(this, "Error: "+e.getMessage());
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}

}
