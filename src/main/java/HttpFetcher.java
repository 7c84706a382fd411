/*
 * Downloads the selected URL on a worker thread, which the constructor starts, and passes the
 * response byte by byte to the midlet's feed manager. Progress goes to midlet.onRenderEvent as a
 * negative state constant and a count. The finally block always sends one last event with the
 * ending state (loaded, HTTP error, I/O error or failed), 100 plus the byte count, and either an
 * error layout or null. cancel may be called from another thread to close whatever the worker has
 * open.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class HttpFetcher implements Runnable {
    private HttpConnection connection = null;
    private Thread worker;
    private TMessengerMIDlet midlet;
    private ResourceTable strings;
    private InputStream input = null;
    private OutputStream output = null;
    private boolean cancelled = false;
    public static final int STATE_OPENING = -1;

    /**
     * Closes output, input and connection in that order, and ignores anything they throw.
     */
    public void cancel() {
        try {
            cancelled = true;
            if (output != null) output.close();
            if (input != null) input.close();
            if (connection != null) connection.close();
        } catch (Throwable e) {
        }
    }

    HttpFetcher(TMessengerMIDlet midlet, ResourceTable strings) {
        this.midlet = midlet;
        this.strings = strings;
        worker = new Thread(this);
        worker.start();
    }

    public void run() {
        connection = null;
        input = null;
        output = null;
        int bytesTotal = 0;
        int state = HttpFetcher.STATE_OPENING;
        TextLayout layout = null;

        try {
            // Yields once so the thread that built the fetcher can run before the blocking open.
            Thread.yield();

            connection = (HttpConnection)Connector.open(midlet.selectedUrl);
            midlet.onRenderEvent(state, 0, null);

            connection.setRequestMethod(HttpConnection.GET);
            connection.setRequestProperty("User-Agent", "RSS Reader "+midlet.getVersion()); 
            connection.setRequestProperty("Content-Length", "0");
            
            state = STATE_REQUESTED;
            midlet.onRenderEvent(state, 0, null);
            midlet.onRenderEvent(state, 100, null);

            state = STATE_CONNECTED;
            midlet.onRenderEvent(state, 0, null);
            Thread.yield();

            // The response code comes first: the host's openInputStream throws on a non-200
            // answer.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpConnection.HTTP_OK) {
                // The error body's length is kept so that the final event still reports 100 plus
                // it. HttpConnection gives -1 when the length is unknown.
                bytesTotal = (int)connection.getLength();
                layout = new TextLayout(null, 0, 0);
                layout.setBounds(0, 0, 0, 0);
                layout.addHeader(strings.findEntry(24, 0));
                
                TextSegment style = strings.findEntry(24, 5);
                layout.addSegment(strings.findEntry(24, 4));
                layout.addSegment(new TextSegment(Integer.toString(responseCode), style));
                layout.addSegment(new TextSegment(connection.getResponseMessage(), style));
                layout.addSegment(strings.findEntry(24, 2)); // server
                layout.addSegment(new TextSegment(connection.getHeaderField("server"), style));
                layout.addSegment(strings.findEntry(24, 3)); // url
                layout.addSegment(new TextSegment(connection.getURL(), style));
                layout.addSegment(new TextSegment(connection.getHost(), style)); // hostname

                state = STATE_HTTP_ERROR; // finished
                // Returning here still runs finally, which closes the connection and reports
                // STATE_HTTP_ERROR with this layout.
                return;
            }

            input = connection.openInputStream();
            int bytesSoFar = (int)connection.getLength();

            // With a known length, at most that many bytes are read, and feedByte returning true
            // stops early. Progress is sent each time the count is a multiple of 512, which is
            // what the 0x1FF mask tests.
            if (bytesSoFar > 0) {
                for (int i = 0; i < bytesSoFar; i++) {
                    int q = input.read();
                    bytesTotal++;
                    if (midlet.feedManager.feedByte(q)) break;
                    if ((bytesTotal & 0x1FF) == 0) midlet.onRenderEvent(state, bytesTotal, null);
                }
            } else {
                // With no known length, the loop ends only when feedByte returns true, including
                // for the -1 that read returns at end of stream.
                while (! midlet.feedManager.feedByte(input.read())) {
                    bytesTotal++;
                    if ((bytesTotal & 0x1FF) == 0) midlet.onRenderEvent(state, bytesTotal, null);
                }
            }

            if (midlet.feedManager.getChannelCount() == 0) {
                // A body read to the end that yielded no channel goes to the general handler and
                // ends as STATE_FAILED with a dump of the parser.
                throw new Exception("can't parse XML file");
            }

            state = STATE_LOADED; // finished

        } catch (IOException e) {
            // If at least one channel was parsed before the I/O error, the partial result counts
            // as loaded and no error layout is built.
            if (midlet.feedManager.getChannelCount() > 0) {
                state = STATE_LOADED; // finished
                return;
            }
            layout = new TextLayout(null, 0, 0);
            layout.setBounds(0, 0, 0, 0);
            // The header names the stage reached. Reading the body stays in STATE_CONNECTED, so a
            // failed download gets the same header as a failed connect; other states add no
            // header.
            switch (state) {
            case STATE_OPENING: 
                layout.addHeader(strings.findEntry(25, 0)); 
                break;
            case STATE_REQUESTED: 
                layout.addHeader(strings.findEntry(25, 1)); 
                break;
            case STATE_CONNECTED:
                layout.addHeader(strings.findEntry(25, 2)); 
                break;
            }
            TextSegment style = strings.findEntry(24, 4);
            layout.addSegment(strings.findEntry(24, 1));
            // connection is still null when Connector.open itself failed.
            layout.addSegment(new TextSegment(connection != null ? connection.getHost() : null, style)); // hostname
            layout.addSegment(strings.findEntry(25, 3));
            layout.addSegment(new TextSegment(e.getMessage(), style));

            state = STATE_IO_ERROR; // finished

        } catch (Exception e) {

            if (midlet.feedManager.getChannelCount() > 0) {
                state = STATE_LOADED; // finished
                return;
            }
            layout = new TextLayout(null, 0, 0);
            layout.setBounds(0, 0, 0, 0);
            switch (state) {
            case STATE_OPENING:
                layout.addHeader(strings.findEntry(25, 0)); 
                break;
            case STATE_REQUESTED:
                layout.addHeader(strings.findEntry(25, 1)); 
                break;
            case STATE_CONNECTED:
                layout.addHeader(strings.findEntry(25, 2)); 
                break;
            }            
            TextSegment style = strings.findEntry(24, 4);
            layout.addSegment(strings.findEntry(24, 1));
            layout.addSegment(new TextSegment(connection != null ? connection.getHost() : null, style)); // hostname
            layout.addSegment(strings.findEntry(25, 3));
            layout.addSegment(new TextSegment(bytesTotal+", "+e.getMessage()+","+e.getClass(), style));
            // Unlike the I/O path, this one also adds the feed manager's node dump and the
            // exception class to the layout.
            midlet.feedManager.dumpNode(layout);

            state = STATE_FAILED; // finished

        } finally {
            if (input != null) {
                try { input.close(); } catch (Throwable e) { }
            }
            if (output != null) {
                try { output.close(); } catch (Throwable e) { }
            }
            if (connection != null) {
                try { connection.close(); } catch (Throwable e) { }
            }

            // Sent on every exit, including both early returns; layout is null on success.
            midlet.onRenderEvent(state, 100+bytesTotal, layout);

        }
    }

    public static final int STATE_REQUESTED = -2;
    public static final int STATE_CONNECTED = -3;
    public static final int STATE_LOADED    = -4;
    public static final int STATE_HTTP_ERROR = -5;
    public static final int STATE_IO_ERROR = -6;
    public static final int STATE_FAILED = -7;
}
