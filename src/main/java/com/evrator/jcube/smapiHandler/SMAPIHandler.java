/*
 * Sends a Crate as an HTTP request to the base URL plus the crate's name and stores the reply in
 * the crate's outputData. buildRequestForCrate opens and configures the connection, adding Basic
 * credentials and a JSON body when present, and handleCrate connects, chooses the stream by status
 * and parses the first line as JSON. sendCrate runs handleCrate on an AsyncTask and reports
 * through the crate's listener, while sendCrateSynchronously blocks the caller. Failures are
 * reported by a false result and, for JSON crates, an outputData object holding an error message
 * and/or the HTTP status.
 */
package com.evrator.jcube.smapiHandler;

import android.os.AsyncTask;
import android.util.Log;

import com.androidcodemonkey.tutorial.base64.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class SMAPIHandler {
    /**
     * Key of the error text put into a JSON crate's outputData when an IO or parse error occurs.
     */
    private static String ERROR_MESSAGE_KEY = "message_error";

    private String url;
    private String username;
    private String password;
    /**
     * Only the connect timeout is set from this, not the read timeout. It defaults to 60000 ms
     * (one minute) and, being public, can be changed between sends.
     */
    public int timeoutInMS;

    public SMAPIHandler(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
        this.timeoutInMS = 60000;
    }

    /**
     * Returns at once; the request runs on a background thread and the outcome reaches the caller
     * only through the crate's listener.
     */
    public void sendCrate(Crate crate) {
        Log.d("SMAPI", "Sent " + crate.toString() + "\nto " + this.url);
        DeliverCrateTask task = new DeliverCrateTask(crate);
        task.execute();
    }

    /**
     * Blocks the calling thread for the whole round trip. The boolean from handleCrate is dropped,
     * so the caller learns the outcome only from the returned crate's outputData.
     */
    public Crate sendCrateSynchronously(Crate crate) {
        crate.destinationType = Crate.DestinationType.DestinationTypeNil;
        this.handleCrate(crate);
        return crate;
    }

    /**
     * Any exception, such as a malformed URL or a failed body write, turns the result into null,
     * which handleCrate treats as failure without touching outputData.
     */
    public HttpURLConnection buildRequestForCrate(Crate crate) {
        HttpURLConnection conn = null;

        try {
            String fullURL = this.url + crate.name;
            URL url = new URL(fullURL);
            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(this.timeoutInMS);
            conn.setRequestMethod(crate.transportTypeName());
            conn.setDoInput(true);

            // Add credentials if any were set.
            if ((this.username != null) && (this.username.length() > 0)) {
                String creds = this.username + ":" + this.password;
                byte[] basicAuth = creds.getBytes("US-ASCII");
                String base64Auth = "Basic " + Base64.encodeBytes(basicAuth);
                conn.addRequestProperty("Authorization", base64Auth);
            }

            // Are we adding a body to the request?
            if (crate.inputData != null) {
                String json = crate.inputData.toString();
                // Content-Length counts UTF-8 bytes, not characters, so "é" adds 2 to the length.
                byte[] bytes = json.getBytes("UTF-8");
                String length = String.valueOf(bytes.length);
                conn.addRequestProperty("Content-Length", length);
                // Must precede getOutputStream, which otherwise throws; writing the body here
                // opens the connection before handleCrate calls connect.
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
                writer.write(json);
                // Closing the writer flushes the JSON so the full body is sent.
                writer.close();
            }
        } catch (Exception e) {
            conn = null;
        }

        return conn;
    }

    /**
     * The line is read for every response type, but only a JSON type yields a JSONObject; any
     * other type returns null.
     */
    private static Object dataFromResponse(InputStream in, Crate.ResponseType responseType)
            throws IOException, JSONException {
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        // Only the first line is read, so a JSON body must arrive on a single line to parse. An
        // empty body reads as an empty line, which fails to parse.
        String line = br.readLine();

        // A null line from an empty stream becomes "", which JSONObject rejects with a
        // JSONException that handleCrate catches.
        return (responseType == Crate.ResponseType.ResponseTypeJSON)? new JSONObject((line == null) ? "" : line) : null;
    }

    private class DeliverCrateTask extends AsyncTask<Void, Void, Boolean> {
        private Crate crate;

        DeliverCrateTask(Crate crate) {
            this.crate = crate;
        }

        @Override
        protected Boolean doInBackground(Void... args) {
            // Runs off the main thread, so receivedCrateInBackground is called here, before
            // onPostExecute.
            Boolean success = SMAPIHandler.this.handleCrate(crate);

            if (success) {
                if ((this.crate.getCrateListener() != null) &&
                        (this.crate.getCrateListener() !=  null)) {
                    this.crate.getCrateListener().receivedCrateInBackground(this.crate);
                }
            }

            return success;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {
            // Runs on the main thread after doInBackground; either receivedCrateInForeground or
            // failedCrate is called, then the listener is cleared so the crate no longer holds it.
            if (isSuccess) {
                if ((this.crate.getCrateListener() != null) &&
                        (this.crate.getCrateListener() != null)) {
                    this.crate.getCrateListener().receivedCrateInForeground(this.crate);
                }
            } else {
                if ((this.crate.getCrateListener() != null) &&
                        (this.crate.getCrateListener() != null)) {
                    this.crate.getCrateListener().failedCrate(this.crate);
                }
            }

            // Clear out the reference to the listener.
            this.crate.clearListener();
        }
    }

    /**
     * Returns true for a 200 reply, or for any other status when the crate expects JSON. It
     * returns false when no connection could be built, on IO or parse errors, or for a non-200
     * reply to a non-JSON crate.
     */
    public Boolean handleCrate(Crate crate) {
        Boolean isSuccessful = false;
        HttpURLConnection conn = buildRequestForCrate(crate);
        InputStream responseStream = null;

        if (conn != null) {
            try {
                conn.connect();
                Object response = null;
                // getInputStream throws for a status of 400 or more, whose body is the error stream.
                responseStream = (conn.getResponseCode() >= 400) ? conn.getErrorStream() : conn.getInputStream();

                // You can change this to check for everything between 200-299.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    // Expected response here, hooray!
                    response = SMAPIHandler.dataFromResponse(responseStream, crate.responseType);
                    // For a non-JSON crate the parsed response is null, so outputData becomes null
                    // even on success.
                    isSuccessful = true;
                } else {
                    /* Set the response code in the JSON for our local crate to help find out what
                     * was going on with the discrepancy.
                     */
                    if (crate.responseType == Crate.ResponseType.ResponseTypeJSON) {
                        // A 404 gives {"HttpStatusCode":404} and still counts as success, so
                        // listeners must check this key to tell it from a real reply.
                        JSONObject responseObject = new JSONObject();
                        responseObject.put("HttpStatusCode", conn.getResponseCode());
                        response = responseObject;
                        isSuccessful = true;
                    }
                }

                // Skipped when an exception is thrown above, leaving outputData to the catch
                // blocks.
                crate.outputData = response;
                Log.d("SMAPI", "Delivering " + crate.toString());
            } catch (IOException e) {
                String errMessage = "IO Exception error for generating request for crate:\n" +
                        crate.toString();
                Log.e("IO Request Error", errMessage);
                // A non-JSON crate keeps whatever outputData it had before this call.
                if (crate.responseType == Crate.ResponseType.ResponseTypeJSON) {
                    JSONObject responseObject = new JSONObject();

                    try {
                        responseObject.put(ERROR_MESSAGE_KEY, errMessage);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                    crate.outputData = responseObject;
                }

                isSuccessful = false;
            } catch (JSONException e) {
                String errMessage = "JSON parse error for crate:\n" +
                        crate.toString() + " with data:\n" + responseStream.toString();

                Log.e("Handle Crate Error", errMessage);

                if (crate.responseType == Crate.ResponseType.ResponseTypeJSON) {
                    JSONObject responseObject = new JSONObject();

                    try {
                        // A parse error yields both the status code and the message, e.g.
                        // {"HttpStatusCode":200,"message_error":"..."}.
                        responseObject.put("HttpStatusCode", conn.getResponseCode());
                        responseObject.put(ERROR_MESSAGE_KEY, errMessage);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    } finally {
                        // Set in finally so the crate gets the object even if adding a field
                        // throws.
                        crate.outputData = responseObject;
                    }
                }

                isSuccessful = false;
            }
        }

        return isSuccessful;
    }
}
