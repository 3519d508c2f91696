/*
 * Fetches a Shoutcast station's status page in doInBackground, turns it into ResultData and hands
 * the result to a Listener in onPostExecute. Every failure becomes ResultData.empty() rather than
 * an exception.
 */
package com.brameto.lagutasyarosmalaoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks a Shoutcast station for its status page (/7.html on the stream's host and port).
 */
class StreamInfoTask extends InfoTask<String, ResultData> {

    interface Listener {
        void onStationInfo(ResultData result);
    }

    private final Listener listener;

    StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected ResultData doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(params[0]);
            // Only the path changes: a stream on port 8000 at path /live gives /7.html on port
            // 8000. A URL without a port keeps -1, which means the protocol's default port.
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            // The server answers with the status page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Ten seconds each to connect and between reads, so an unreachable station ends in
            // empty() instead of stalling the task.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // Stops reading once the task is cancelled, and whatever was read so far is still
                // parsed.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    body.write(buffer, 0, n);
                }
            }
            return ResultData.parse(new String(body.toByteArray(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            return ResultData.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(ResultData result) {
        listener.onStationInfo(result);
    }
}
