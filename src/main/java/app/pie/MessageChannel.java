/*
 * Runs a two-thread message link over one input and one output stream. A reader thread decodes
 * incoming messages with the Reader and hands them to the Listener, while a writer thread takes
 * queued outgoing messages, encodes them with the Writer and reports each one as sent. Callers
 * create it through Builder, call start to spawn both threads, send to enqueue, and stop to end.
 * An IO error or a full queue stops the channel, and onError is reported only by the call whose
 * stop actually ended a running channel.
 */
package app.pie;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

public class MessageChannel<SF, RF> {

    public interface Listener<SF, RF> {

        void onMessage(RF message);

        void onSent(SF message);

        void onError(IOException e);

    }

    public interface Reader<S> {

        S read(InputStream stream) throws IOException;

    }

    public interface Writer<S> {

        void write(OutputStream stream, S message) throws IOException;

    }

    /**
     * Set by start and cleared by stop; both loops and send check it.
     */
    private boolean running = false;

    /**
     * Each loop compares itself with these fields, so a thread from an earlier start quits once
     * stop nulls them or a later start replaces them.
     */
    private volatile Thread readerThread, writerThread;

    /**
     * Bounded by the builder's queueSize, 100 by default; send fails instead of blocking when it
     * is full.
     */
    private final BlockingQueue<SF> sendQueue;
    private final InputStream input;
    private final Listener<SF, RF> listener;
    private final OutputStream output;
    private final Reader<RF> reader;
    private final Writer<SF> writer;

    private void readLoop() {
        Thread self = Thread.currentThread();
        // reader.read blocks, and interrupting a thread does not reliably unblock a stream read,
        // so the conditions are checked both before and after each read.
        while (running && readerThread == self) {
            try {
                RF message = reader.read(this.input);

                if (running && readerThread == self) { // Ignore message during stop process
                    listener.onMessage(message);
                }
            } catch (IOException e) {
                // An error from a reader that is no longer current is dropped so an ended session
                // reports nothing; in both cases the loop ends.
                if (readerThread == self) {
                    handleError(e);
                }
                break;
            }
        }
    }

    /**
     * take blocks until a message or an interrupt arrives. A write error calls handleError, whose
     * stop interrupts this same thread, so the loop ends at its next check.
     */
    private void writeLoop() {
        while (!Thread.interrupted()) {
            try {
                SF message = sendQueue.take();
                try {
                    writer.write(output, message);
                    listener.onSent(message);
                } catch (IOException e) {
                    handleError(e);
                }
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * Only the caller whose stop switches running off reports, so simultaneous read and write
     * failures produce one onError.
     */
    private void handleError(IOException e) {
        if (stop()) {
            Listener<SF, RF> currentListener = listener;
            if (currentListener != null) {
                currentListener.onError(e);
            }
        }
    }

    /**
     * Returns false when not running. With queueSize 100, the 101st message still unsent stops the
     * whole channel, reports an IOException and returns false.
     */
    public boolean send(SF message) {
        if (!running) {
            return false;
        }

        boolean success = sendQueue.offer(message);
        if (! success) {
            handleError(new IOException("Send queue is full"));
            return false;
        }
        return true;
    }

    /**
     * Synchronized with stop so the flag and thread fields change together; returns false if
     * already running. Each start makes fresh threads but reuses the same streams and queue, so
     * messages left queued before a stop stay queued.
     */
    public synchronized boolean start() {
        if (!running) {
            running = true;
            readerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    readLoop();
                }
            });
            readerThread.start();

            writerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    writeLoop();
                }
            });
            writerThread.start();

            return true;
        }
        return false;
    }

    public synchronized boolean stop() {
        if (running) {
            // notify 'running' to read/write loop
            running = false;

            // stop reading and writing
            readerThread.interrupt();
            writerThread.interrupt();

            // With the fields cleared, any loop still running sees it is no longer current.
            readerThread = null;
            writerThread = null;

            return true;
        }
        return false;
    }

    private MessageChannel(
        InputStream input,
        OutputStream output,
        Reader<RF> reader,
        Writer<SF> writer,
        Listener<SF, RF> listener,
        int queueSize) {
        this.input = input;
        this.output = output;
        this.writer = writer;
        this.reader = reader;
        this.listener = listener;
        // ArrayBlockingQueue throws IllegalArgumentException when queueSize is below 1.
        this.sendQueue = new ArrayBlockingQueue<>(queueSize);
    }

    public static class Builder<SF, RF> {

        private InputStream input;
        private OutputStream output;
        private Writer<SF> writer;
        private Reader<RF> reader;
        private Listener<SF, RF> listener;
        private int queueSize = 100;

        /**
         * Only the listener is checked; input, output, reader and writer are passed on as set,
         * null included.
         */
        public MessageChannel<SF, RF> build() {
            Listener<SF, RF> currentListener = listener;
            if (currentListener == null) {
                throw new IllegalStateException("listener == null");
            }
            return new MessageChannel<>(
                    input,
                    output,
                    reader,
                    writer,
                    currentListener,
                    queueSize);
        }

        public Builder<SF, RF> setInput(InputStream input) {
            this.input = input;
            return this;
        }

        public Builder<SF, RF> setListener(Listener<SF, RF> listener) {
            this.listener = listener;
            return this;
        }

        public Builder<SF, RF> setOutput(OutputStream output) {
            this.output = output;
            return this;
        }

        public Builder<SF, RF> setReader(Reader<RF> reader) {
            this.reader = reader;
            return this;
        }

        public Builder<SF, RF> setWriter(Writer<SF> writer) {
            this.writer = writer;
            return this;
        }

    }

}
