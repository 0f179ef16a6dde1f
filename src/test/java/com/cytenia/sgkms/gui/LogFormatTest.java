/*
 * Logs one warning and one error with a multi-line exception through log4j2. It then reads
 * /var/log/serverg/sg-kms.log and parses the matching lines with LogViewerDialog.LogRecord,
 * checking that the level, message, user and thread come back.
 */
package com.cytenia.sgkms.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.junit.jupiter.api.Test;

/**
 * The project's log4j2 configuration writes what LogViewerDialog.LogRecord reads back.
 */
class LogFormatTest {

    @Test
    void aLoggedRecordParsesBackWithItsLevelAndMessage() throws Exception {
        Logger logger = LogManager.getLogger();
        // A random marker picks this run's lines out of a file that other runs and tests also
        // write to.
        String marker = UUID.randomUUID().toString();
        // The message holds <, >, & and quotes, and parse must return it exactly as logged.
        String message = "vault <" + marker + "> & \"keys\"; <closed>";
        logger.log(Level.WARN, message);
        // The exception's two-line message must land on the same line as the record, joined as
        // "first | second".
        logger.log(Level.ERROR, marker + " failed", new IllegalStateException("first\nsecond"));

        List<String> lines = Files.readAllLines(Paths.get("/var/log/serverg/sg-kms.log")).stream()
                .filter(line -> line.contains(marker)).collect(Collectors.toList());
        assertEquals(2, lines.size(), "one line a record, the exception included: " + lines);

        LogViewerDialog.LogRecord warn = LogViewerDialog.LogRecord.parse(lines.get(0));
        assertEquals(Level.WARN, warn.getLevel());
        assertEquals(message, warn.getMessage());
        assertEquals("sgadmin", warn.getUser());
        assertEquals(Thread.currentThread().getName(), warn.getThread());

        LogViewerDialog.LogRecord error = LogViewerDialog.LogRecord.parse(lines.get(1));
        assertEquals(Level.ERROR, error.getLevel());
        assertTrue(error.getMessage().startsWith(marker + " failed"));
        assertTrue(error.getMessage().contains("IllegalStateException: first | second"), error.getMessage());
    }
}
