package com.fr.base;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the hosting platform's mail manager: writes each message as
 * {@code mail-<n>.txt} (To, Cc, Bcc, Subject, Attachment lines, a blank line, the text) into the
 * outbox folder, the setting {@code process.mail.outbox} (default target/outbox), and copies an
 * attachment beside it as {@code mail-<n>-<file name>}.
 */
public class EmailManager {

    private static final AtomicLong COUNT = new AtomicLong();

    public void send(String to, String subject, String text) throws Exception {
        send(to, null, null, subject, text, null);
    }

    public void send(String to, String cc, String bcc, String subject, String text, File attachment) throws Exception {
        if (to == null) {
            throw new IOException("no recipient");
        }
        File outbox = new File(System.getProperty("process.mail.outbox", "target/outbox"));
        outbox.mkdirs();
        String name = "mail-" + System.currentTimeMillis() + "-" + COUNT.incrementAndGet();
        StringBuilder mail = new StringBuilder();
        mail.append("To: ").append(to).append('\n');
        mail.append("Cc: ").append(cc == null ? "" : cc).append('\n');
        mail.append("Bcc: ").append(bcc == null ? "" : bcc).append('\n');
        mail.append("Subject: ").append(subject).append('\n');
        if (attachment != null) {
            mail.append("Attachment: ").append(attachment.getName()).append('\n');
            Files.copy(attachment.toPath(), new File(outbox, name + "-" + attachment.getName()).toPath());
        }
        mail.append('\n').append(text).append('\n');
        Files.write(new File(outbox, name + ".txt").toPath(), mail.toString().getBytes(StandardCharsets.UTF_8));
    }
}
