/*
 * Buffers log lines in a persisted, newline-separated string stored under POOL_NAME in an
 * ObjectStore, and uploads them as a multipart POST once the pool reaches POOL_SIZE bytes. log
 * appends an entry and may call send. send copies the pool lines into a Packet, clears the store
 * and hands the packet to flush. flush's listener sends again if the pool has since grown past the
 * limit, or, on failure, writes the failed lines back ahead of newer ones. The running flag is set
 * around the upload and checked in log, so log does not start a second upload while one is under
 * way.
 */
package com.zentetix.miacore.logger.channels;

import android.content.Context;

import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.R;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.services.authentication.MIAAuthenticationService;
import com.zentetix.miacore.utils.TaskBuilder;

import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class BeaconChannel extends BaseChannel
{
    private static final String POOL_NAME = "logger_pool";
    private static final String ENDPOINT  = "https://api.vendor.example/v2/storelog.php";
    /**
     * Threshold in bytes of the stored pool text, newlines included: 1024 / 8 = 128.
     */
    private static final int POOL_SIZE = 1024 / 8;

    private ObjectStore objectStore;
    private boolean running  = false;
    private Context  context;

    /**
     * Lazily created singleton, so callers of getInstance share one pool and one running flag.
     */
    private static BeaconChannel instance;
    public static BeaconChannel getInstance()
    {
        if (instance == null) {
            instance = new BeaconChannel();
        }
        return instance;
    }

    @Override
    public void log(Context context, String entry)
    {
        // A null context falls back to the application context. The store is built once with
        // whichever context arrives first and is not replaced later.
        if (context == null) {
            this.context = MIABundle.getInstance().getApplicationContext();
        }
        else {
            this.context = context;
        }
        if (objectStore == null) {
            objectStore = new ObjectStore(this.context);
        }
        if (entry != null)
        {
            String pool = "";
            // Appending to an empty pool gives text that starts with a newline. retrievePoolLines
            // drops empty tokens, so this only adds one byte to the length.
            pool = pool.concat(retrievePool()).concat("\n").concat(entry);
            storePool(pool);

            Logger.onChannel(Channel.DEBUG, "BCNL : BEACON LOGGER POOL IS "
                    + getPercentCompletion(POOL_SIZE, getPoolLength())
                    + " % FULL, " + retrievePoolLines().size() + " LINES LONG");

            // An upload starts once the stored text is at least 128 bytes and none is running.
            // Otherwise entries keep accumulating, so the pool can exceed the limit.
            if (getPoolLength() >= POOL_SIZE) {
                if (!running) {
                    send();
                }
            }
        }
    }

    public void send()
    {
        // The pool is read and cleared before the upload, so entries logged during the request go
        // into a fresh pool rather than this packet.
        Packet packet = new Packet(retrievePoolLines());

        clearPool();

        // An empty pool yields null bytes, so nothing is sent and the store stays cleared.
        if (packet.getConvertedPacketBytes() == null) {
            Logger.onChannel(Channel.DEBUG, "BCNL : BEACON LOGGER POOL NOT UPLOADED, THERE ARE NO BYTES TO SEND !");
            return ;
        }

        flush(packet, new PacketListener() {

            @Override
            public void onSuccess(Packet packet) {
                Logger.onChannel(Channel.DEBUG, "BCNL : BEACON LOGGER POOL UPLOAD COMPLETED SUCCESSFULLY !");
                // Uses a strict greater-than, unlike the at-least check in log, so a pool of
                // exactly 128 bytes waits for the next log call.
                if (getPoolLength() > POOL_SIZE) {
                    send();
                }
            }

            @Override
            public void onError(Packet packet) {
                Logger.onChannel(Channel.DEBUG, "BCNL : BEACON LOGGER POOL UPLOAD HAS ENCOUNTERED AN ERROR !");
                // Stores the unsent lines followed by any logged meanwhile. For example, failed
                // lines a and b plus a new line c are stored as a, b, c joined by newlines.
                packet.addLinesFromPacket(new Packet(retrievePoolLines()));
                storePool(packet.getConvertedPacketString());
            }
        });
    }

    /**
     * Each pool accessor repeats the lazy context and store setup, so it works even before log has
     * run.
     */
    private void clearPool()
    {
        if (context == null) {
            context = MIABundle.getInstance().getApplicationContext();
        }
        if (objectStore == null) {
            objectStore = new ObjectStore(context);
        }
        objectStore.remove(POOL_NAME);
    }

    private void storePool(String data)
    {
        if (data == null) {
            data = "";
        }
        if (context == null) {
            context = MIABundle.getInstance().getApplicationContext();
        }
        if (objectStore == null) {
            objectStore = new ObjectStore(context);
        }
        objectStore.store(POOL_NAME, data);
    }

    private String retrievePool()
    {
        if (context == null) {
            context = MIABundle.getInstance().getApplicationContext();
        }
        if (objectStore == null) {
            objectStore = new ObjectStore(context);
        }
        String object = objectStore.get(POOL_NAME, String.class);
        if (object == null) {
            object = "";
        }
        return object;
    }

    private ArrayList<String> retrievePoolLines()
    {
        // StringTokenizer skips empty tokens, so blank lines and the leading newline never become
        // entries.
        StringTokenizer tokenizer = new StringTokenizer(retrievePool(), "\n");
        ArrayList<String> result = new ArrayList<String>();
        while (tokenizer.hasMoreTokens())
        {
            String token = tokenizer.nextToken();
            if (token != null) {
                if (token.length() > 0) {
                    result.add(token);
                }
            }
        }

        return result;
    }

    private int getPoolLength()
    {
        // Measured in bytes of the platform default charset, so a multi-byte character counts more
        // than once toward POOL_SIZE.
        return retrievePool().getBytes().length;
    }

    private void flush(final Packet packet, final PacketListener packetListener)
    {
        // The pre operation sets running and the post operation clears it; the work operation
        // performs the POST.
        TaskBuilder taskBuilder = new TaskBuilder().addWorkOperation(new TaskBuilder.WorkOperation() {
            @Override
            public void doWork() {

                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost     = new HttpPost(ENDPOINT);
                HttpEntityWrapper httpEntityWrapper;
                HttpResponse httpResponse;
                boolean notified = false;

                MultipartEntityBuilder multipartEntityBuilder = MultipartEntityBuilder.create();
                multipartEntityBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);

                // Parts sent: the packet text as binary data, a fixed scope, the session token,
                // the user id string resource and the current time in whole seconds.
                multipartEntityBuilder.addBinaryBody("data", packet.getConvertedPacketBytes());
                multipartEntityBuilder.addPart("scope", new StringBody("ibeacon", ContentType.create("text/plain")));
                multipartEntityBuilder.addPart("token", new StringBody(MIAAuthenticationService.getInstance().session.getToken(), ContentType.create("text/plain")));
                multipartEntityBuilder.addPart("userid", new StringBody(context.getResources().getString(R.string.user_id), ContentType.create("text/plain")));
                multipartEntityBuilder.addPart("timestamp", new StringBody(Long.toString(System.currentTimeMillis() / 1000), ContentType.create("text/plain")));

                httpEntityWrapper = new HttpEntityWrapper(multipartEntityBuilder.build());
                httpPost.setEntity(httpEntityWrapper);

                try
                {
                    httpResponse = httpClient.execute(httpPost);
                    // Only status 200 counts as success; any other status goes to onError.
                    // notified records that the listener has already been called.
                    if ((httpResponse.getStatusLine().getStatusCode() == 200) && (packetListener != null)) {
                        running = false;
                        notified = true;
                        packetListener.onSuccess(packet);
                    }
                    else {
                        if (packetListener != null) {
                            running = false;
                            notified = true;
                            packetListener.onError(packet);
                        }
                    }
                    httpResponse.getEntity().consumeContent();
                }
                catch (Throwable e)
                {
                    // An exception before notification reports the packet as failed. One thrown
                    // after it, for example by the listener or by consumeContent, does not report
                    // the packet twice.
                    if (!notified) {
                        packetListener.onError(packet);
                    }
                }
                finally
                {
                    httpClient.getConnectionManager().shutdown();
                }
            }
        }).addPreOperation(new TaskBuilder.PreOperation() {
            @Override
            public void doWork() {
                running = true;
            }
        }).addPostOperation(new TaskBuilder.PostOperation() {
            @Override
            public void doWork() {
                running = false;
            }
        });
        taskBuilder.build().run();
    }

    private int getPercentCompletion(int totalParts, int actualComplete) {
        // Float division keeps small pools from rounding to zero: 100 / 128 * 64 = 50. A pool over
        // the limit gives more than 100; for example, 192 bytes gives 150.
        return (int)(100f / totalParts * actualComplete);
    }

    private class Packet
    {
        private ArrayList<String> contents;

        private Packet(ArrayList<String> contents)
        {
            this.contents = contents;
        }

        private ArrayList<String> getLines()
        {
            return contents;
        }

        /**
         * Appends to the list this packet was built with, skipping null and empty lines.
         */
        private void addLinesFromPacket(Packet packet)
        {
            if (packet != null) {
                if (packet.getLines() != null) {
                    for (String line : packet.getLines()) {
                        if (line != null) {
                            if (line.length() > 0) {
                                this.contents.add(line);
                            }
                        }
                    }
                }
            }
        }

        /**
         * Joins non-empty lines with newlines, and returns null for a null or empty list; that
         * null is what stops send from uploading.
         */
        private String getConvertedPacketString()
        {
            if (contents == null) {
                return null;
            }
            if (contents.size() == 0) {
                return null;
            }
            String result = "";
            for (String line : contents)
            {
                if (line != null) {
                    if (line.length() > 0) {
                        if (result.length() == 0) {
                            result = result.concat(line);
                        }
                        else {
                            result = result.concat("\n").concat(line);
                        }
                    }
                }
            }
            return result;
        }

        private byte[] getConvertedPacketBytes()
        {
            String string = getConvertedPacketString();
            if (string != null) {
                // Encoded with the platform default charset, the same charset getPoolLength
                // measures the pool with.
                return string.getBytes();
            }
            return null;
        }
    }

    private interface PacketListener
    {
        public void onSuccess(Packet packet);
        public void onError(Packet packet);
    }
}
