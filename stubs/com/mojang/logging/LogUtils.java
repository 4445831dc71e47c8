// Stand-in for Mojang's LogUtils: SLF4J loggers (slf4j-jdk14 passes them to java.util.logging), printed as "[log] ...".
package com.mojang.logging;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LogUtils {
    static {
        java.util.logging.Logger root = java.util.logging.Logger.getLogger("");
        for (Handler handler : root.getHandlers()) root.removeHandler(handler);
        root.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) return;
                Throwable thrown = record.getThrown();
                // Prints only the message and the throwable's toString, with no level, logger name
                // or stack trace, unlike the game's own logging.
                System.out.println("[log] " + formatter.formatMessage(record) + (thrown == null ? "" : " " + thrown));
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
                flush();
            }
        });
    }

    private LogUtils() {
    }

    public static Logger getLogger() {
        return LoggerFactory.getLogger(StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).getCallerClass());
    }
}
