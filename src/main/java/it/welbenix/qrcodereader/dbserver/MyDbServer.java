/*
 * Sends a scanned code to a web service as an HTTP GET and reports the outcome through the
 * application object. The URL is built from the address, port and service name that the
 * application holds. getInstance lazily creates one shared instance. The static _app must be set
 * before push does anything. Each request runs on an AsyncTask background thread. That thread
 * stores either the response body or a "KO-" prefixed message with setDbServerMessage.
 */
package it.welbenix.qrcodereader.dbserver;

import android.os.AsyncTask;

import it.welbenix.qrcodereader.QrCodeReaderApplication;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Class to interact with the DB Server
 */
public final class MyDbServer {
    /**
     * push returns without sending or reporting anything while this is null. doInBackground also
     * reads it to store the result.
     */
    public static QrCodeReaderApplication _app = null;
    static MyDbServer _self = null;

    private MyDbServer() {
    }

    public static MyDbServer getInstance() {
        if(_self == null) {
            _self = new MyDbServer();
        }
        return _self;
    }

    public void push(String code) {
        if(_app != null) {
            // A blank or whitespace-only code, or the app's no-code marker, sends no request and
            // stores a KO message instead.
            if(!"".equals(code.trim()) && !code.equals(QrCodeReaderApplication._APP_NO_CODE)) {
                String addr = _app.getServerDbAddress();
                String port = ":" + _app.getServerDbPort();
                String websvc = _app.getServerDbServiceName();
                // the read code is sent as a query parameter, so it must be encoded
                String encodedCode;
                try {
                    encodedCode = URLEncoder.encode(code, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    // If UTF-8 is unavailable, the raw code is sent unencoded.
                    encodedCode = code;
                }
                String fullpath = "http://" + addr + port + "/" + websvc + "?code=" + encodedCode;
                WebServerCall wsc = new WebServerCall();
                // execute returns at once and the request runs off the calling thread. The outcome
                // reaches the app only later, through setDbServerMessage in doInBackground.
                wsc.execute(fullpath);
            } else {
                _app.setDbServerMessage("KO-null code: please retry");
            }
        }
    }

    /**
     * Inner class performing the web service call in background
     */ 
    private class WebServerCall extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String result) {
        }

        @Override
        protected String doInBackground(String... params) {
            String response = "";
            try {
                String url = params[0];

                URI website = new URI(url);
                HttpGet request = new HttpGet();
                request.setURI(website);
                // defining the timeout:
                HttpParams httpParameters = new BasicHttpParams();
                // Connecting may take up to 3 seconds and each wait for data up to 5 seconds
                // before an exception ends the call.
                HttpConnectionParams.setConnectionTimeout(httpParameters, 3000);
                HttpConnectionParams.setSoTimeout(httpParameters, 5000);
                // defining the client and executing the call
                DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
                HttpResponse httpResponse = httpclient.execute(request);

                // Only a 200 status has its body read. Any other status stores a fixed KO text.
                if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    httpResponse.getEntity().writeTo(baos);
                    baos.close();
                    response = baos.toString();
                } else {
                    response = "KO-unknown error #1";
                }
            } catch (Exception e) {
                // Any failure, such as a malformed URI, a timeout or an I/O error, is reported as
                // "KO-" plus the exception message, which may read "KO-null".
                response = "KO-" + e.getMessage();
            }

            // A successful body is stored exactly as received, with no prefix. Failures are stored
            // with the KO prefix.
            _app.setDbServerMessage(response);

            return response;
        }
    }
}
