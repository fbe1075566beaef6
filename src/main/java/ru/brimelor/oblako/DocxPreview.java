/*
 * Extracts preview text from a DOCX by reading word/document.xml out of the zip and stripping tags
 * with regular expressions rather than an XML parser. Size is bounded at each stage: the file at
 * 32 MiB, the archive at 2048 entries, and the document part at 4 MiB by declared size.
 */
package ru.brimelor.oblako;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class DocxPreview {
    static String text(File file) throws IOException {
        if (file.length() > 32L * 1024L * 1024L) throw new IOException("DOCX_TOO_LARGE");
        try (ZipFile zip = new ZipFile(file)) {
            if (zip.size() > 2048) throw new IOException("DOCX_TOO_COMPLEX");
            ZipEntry document = zip.getEntry("word/document.xml");
            if (document == null || document.getSize() > 4L * 1024L * 1024L) throw new IOException("INVALID_DOCX");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            try (InputStream input = zip.getInputStream(document)) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = input.read(chunk)) != -1) {
                    // Counting bytes actually read enforces the 4 MiB cap even when an entry's
                    // declared size understates its content.
                    if (output.size() + read > 4 * 1024 * 1024) throw new IOException("DOCX_TOO_LARGE");
                    output.write(chunk, 0, read);
                }
            }
            String xml = output.toString(StandardCharsets.UTF_8.name());
            // Documents declaring a DTD or entities are rejected outright.
            if (xml.toUpperCase(Locale.ROOT).contains("<!DOCTYPE") ||
                    xml.toUpperCase(Locale.ROOT).contains("<!ENTITY")) {
                throw new IOException("INVALID_DOCX");
            }
            // Tabs, breaks and paragraph ends become whitespace before the generic tag strip would
            // delete them. &amp; is decoded last, so "&amp;lt;" ends as "&lt;" rather than "<".
            return xml.replaceAll("<w:tab\\b[^>]*/>", "\t")
                    .replaceAll("<w:br\\b[^>]*/>", "\n")
                    .replace("</w:p>", "\n")
                    .replaceAll("<[^>]*>", "")
                    .replace("&lt;", "<")
                    .replace("&gt;", ">")
                    .replace("&quot;", "\"")
                    .replace("&apos;", "'")
                    .replace("&amp;", "&");
        }
    }
}
