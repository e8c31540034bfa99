/*
 * Builds a URL from the stream's scheme, host and port with the fixed path /7.html, reads the
 * whole body as UTF-8, strips the HTML, and splits the text into six integers and a title.
 * doInBackground stores the uri and an error code in fields. onPostExecute then uses them to
 * choose between delivering metadata and reporting an error followed by empty metadata.
 */
package com.evrivex.lagu.lagisyantik.sitibadriah;

import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the statistics of a live stream from its server's 7.html page, whose body is one line:
 * current listeners, status, peak listeners, max listeners, unique listeners, bitrate, title.
 */
final class MetadataFetchTask extends MetadataTask<String, TrackMetadata>
{
    /** The server has no 7.html page. */
    private static final int ERROR_NO_PAGE = -1;
    /** The server could not be reached or read. */
    private static final int ERROR_IO = -2;
    /** The page does not hold the statistics line. */
    private static final int ERROR_BAD_PAGE = -3;

    /**
     * Called on the UI thread. On failure onError comes first, then onMetadataReceived with
     * TrackMetadata.empty().
     */
    interface DownloadListener
    {
        void onMetadataReceived(TrackMetadata trackMetadata);

        /**
         * @param uri the stream whose statistics could not be had
         * @param errorCode -1: no 7.html page; -3: the page holds no statistics; -2: the server
         * could not be reached or read
         */
        void onError(String uri, int errorCode);
    }

    private final DownloadListener listener;
    /**
     * Both are written in doInBackground and read in onPostExecute; errorCode stays 0 on success.
     */
    private String uri;
    private int errorCode;

    MetadataFetchTask(final DownloadListener listener)
    {
        this.listener = listener;
    }

    /**
     * Asks the stream's scheme, host and port for /7.html.
     */
    @Override
    protected TrackMetadata doInBackground(final String... uris)
    {
        uri = uris[0];
        try
        {
            // A uri that is not a valid URL throws MalformedURLException, which is an IOException,
            // so it is reported as ERROR_IO.
            final URL stream = new URL(uri);
            final HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // Such servers send the page, rather than the stream, to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try
            {
                // Any final status other than 200 counts as having no page.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    errorCode = ERROR_NO_PAGE;
                    return (null);
                }
                final TrackMetadata metadata = parse(read(connection));
                if (metadata == null)
                    errorCode = ERROR_BAD_PAGE;
                return (metadata);
            }
            finally
            {
                // Runs after the body is read or the status is rejected, including on the return
                // paths.
                connection.disconnect();
            }
        }
        catch (IOException e)
        {
            errorCode = ERROR_IO;
            return (null);
        }
    }

    @Override
    protected void onPostExecute(final TrackMetadata metadata)
    {
        if (metadata != null)
        {
            listener.onMetadataReceived(metadata);
        }
        else
        {
            // The uri saved in doInBackground tells the listener which stream failed.
            listener.onError(uri, errorCode);
            listener.onMetadataReceived(TrackMetadata.empty());
        }
    }

    private static String read(final HttpURLConnection connection) throws IOException
    {
        // readLine drops the original line breaks, so every line is rejoined with a single
        // newline.
        final StringBuilder page = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = reader.readLine()) != null)
                page.append(line).append('\n');
        }
        return (page.toString());
    }

    /**
     * Returns null unless the page's text is six numbers and a title, comma-separated. The title
     * may hold commas itself.
     */
    private static TrackMetadata parse(final String page)
    {
        // fromHtml removes tags such as body, and the limit of 7 keeps commas inside the title;
        // for example, "5,1,9,100,4,128,Song, Live" gives the title "Song, Live".
        final String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        // Fewer than six commas means a field is missing.
        if (fields.length < 7)
            return (null);
        try
        {
            // Each field is trimmed, so spaces after commas are accepted; a field that is not an
            // integer, such as a bitrate of "128k", makes the whole page unparseable.
            return (new TrackMetadata(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim()));
        }
        catch (NumberFormatException e)
        {
            return (null);
        }
    }
}
