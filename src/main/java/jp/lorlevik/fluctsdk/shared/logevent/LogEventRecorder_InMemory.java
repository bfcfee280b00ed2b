/*
 * Keeps log events in memory and sends them in batches. addEvent copies each event on the caller's
 * thread and hands it to a single worker thread, which adds it to a DebouncedLogger. The logger is
 * built with a 20000 ms ttl, a 10-event limit and the callback field. When the logger calls that
 * callback with the events not yet sent, tryRequest sends them through a fresh LogEventSender. It
 * returns only the events whose batch failed, so the logger gets back what still needs sending.
 */
package jp.lorlevik.fluctsdk.shared.logevent;

import logging.DebouncedLogger;

import result.SendResult;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;

import java.net.URL;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.lorlevik.fluctsdk.internal.obfuscated.LogEventSender;
import jp.lorlevik.fluctsdk.internal.obfuscated.SendResponse;
import jp.lorlevik.fluctsdk.shared.LogWriter;

/**
 * イベントをメモリ上に保持し、まとめて送信する {@link LogEventRecorder} 実装.
 */
class LogEventRecorder_InMemory extends LogEventRecorder {
    private static final String TAG = "LogEventRecorder_InMemory";

    @NonNull
    private final Context applicationContext;

    @NonNull
    private final LogWriter logcat;

    @NonNull
    private final DebouncedLogger logger;

    @NonNull
    private final IDependencies deps;

    /**
     * Field initializers run before the constructor body, so this callback already exists when the
     * constructor passes it to deps.newLogger.
     */
    final DebouncedLogger.LoggerCallback callback = new DebouncedLogger.LoggerCallback() {
        @Override
        @NonNull
        public List<ImmutableLogEvent> debounced(@NonNull List<ImmutableLogEvent> notSentEvents) {
            return tryRequest(notSentEvents);
        }
    };

    /**
     * One worker thread adds the events in the order addEvent received them.
     */
    private final ExecutorService warmer = Executors.newSingleThreadExecutor();

    /**
     * 依存オブジェクトの生成を差し替えるためのインタフェース.
     */
    interface IDependencies {
        /**
         * Turns a request URL into the endpoint text used in the success log message.
         */
        @NonNull
        String retrieveEndpoint(@NonNull URL url);

        @NonNull
        DebouncedLogger newLogger(
                long ttlMillis,
                @NonNull DebouncedLogger.LoggerCallback callback,
                int maxEvents
        );

        @NonNull
        LogEventSender<ImmutableLogEvent> newLogEventSender(
                @NonNull Context applicationContext,
                @NonNull LogWriter logWriter
        );
    }

    LogEventRecorder_InMemory(
            @NonNull Context context,
            @NonNull LogWriter logWriter
    ) {
        this(context, logWriter, new IDependencies() {
            @NonNull
            @Override
            public String retrieveEndpoint(@NonNull URL url) {
                // Drops only the query string, so the endpoint logged for a URL ending in
                // /events?id=1 ends in /events.
                return Uri.parse(url.toString())
                        .buildUpon()
                        .clearQuery()
                        .build()
                        .toString();
            }

            @NonNull
            @Override
            public DebouncedLogger newLogger(long ttlMillis, @NonNull DebouncedLogger.LoggerCallback callback, int maxEvents) {
                return new DebouncedLogger(ttlMillis, callback, maxEvents);
            }

            @NonNull
            @Override
            public LogEventSender<ImmutableLogEvent> newLogEventSender(
                    @NonNull Context applicationContext,
                    @NonNull LogWriter logWriter
            ) {
                return new LogEventSender<>(applicationContext, logWriter);
            }
        });
    }

    LogEventRecorder_InMemory(@NonNull Context context,
                              @NonNull LogWriter logWriter,
                              @NonNull IDependencies deps
    ) {
        // Holds the application context instead of the given one, so a short-lived context passed
        // in is not retained.
        this.applicationContext = context.getApplicationContext();
        this.logcat = logWriter;
        // deps is assigned on the next line, so the callback, which reaches deps through
        // tryRequest, must not run while newLogger is still executing.
        this.logger = deps.newLogger(20000L, callback, 10);
        this.deps = deps;
    }

    /**
     * Each call builds a new sender and walks the results it returns for the given events. A
     * successful result only logs its event count and endpoint. A failed result adds all of its
     * events to the returned list. If every result succeeds, the list is empty and nothing is left
     * to resend.
     */
    @NonNull
    private List<ImmutableLogEvent> tryRequest(@NonNull List<ImmutableLogEvent> events) {
        final List<ImmutableLogEvent> notSendEvents = new LinkedList<>();

        for (SendResult res : deps.newLogEventSender(applicationContext, logcat).send(events)) {
            // The response and events are read through casts, so send must return SendResponse
            // objects and lists of ImmutableLogEvent.
            if (LogEventSender.isSuccess((SendResponse) res.response)) {
                final URL url = ((SendResponse) res.response).getRequest().getUrl();
                final String endpoint = deps.retrieveEndpoint(url);
                logcat.debug(TAG, LogEventSender.buildSentMessage(((List) res.events).size(), endpoint));
            } else {
                logcat.warn(TAG, "failed to send LogEvents");
                notSendEvents.addAll((Collection) res.events);
            }
        }

        return notSendEvents;
    }

    @Override
    public void addEvent(LogEvent logEvent) {
        // The copy is made on the caller's thread, so later changes to logEvent don't reach it.
        final ImmutableLogEvent immutableLogEvent =
                logEvent.copyAsImmutable();
        // The executor has one thread, so events reach logger.add in the order addEvent was
        // called, and the caller never waits on the logger.
        warmer.execute(new Runnable() {
            @Override
            public void run() {
                logger.add(immutableLogEvent);
                logcat.debug(TAG, LogEventSender.describeEvent(immutableLogEvent));
            }
        });
    }
}
