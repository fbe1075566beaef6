/*
 * Static rules on file names: cleaning a name for storage, taking its extension, mapping it to a
 * MIME type, and flagging APKs and previewable types. mime, installable and preview all depend on
 * extension's last-dot rule.
 */
package ru.brimelor.oblako;

import android.webkit.MimeTypeMap;

import java.util.Arrays;
import java.util.Locale;

/** Правила имени файла, MIME и допустимого типа; не рисует и не вызывает системные окна. */
final class FileKinds {
  static String name(String value) {
    // Backslash, slash, <>:"|?* and control characters 0–31 become underscores, then trailing dots
    // and spaces are cut. For example "a/b. " becomes "a_b", and a null input becomes the text
    // "null".
    String result = String.valueOf(value).replaceAll("[\\\\/<>:\"|?*\\x00-\\x1f]", "_").replaceAll("[. ]+$", "");
    if (result.isBlank() || result.equals(".") || result.equals("..")) {
      throw new IllegalArgumentException("INVALID_NAME");
    }
    return result;
  }

  /**
   * Requiring a dot after position 0 means ".env" and "name" both have no extension, while
   * "Report.PDF" gives "pdf".
   */
  static String extension(String name) {
    int point = name.lastIndexOf('.');
    return point > 0 ? name.substring(point + 1).toLowerCase(Locale.ROOT) : "";
  }

  /**
   * Office and APK types are fixed here; other types come from Android's MimeTypeMap, with
   * application/octet-stream when it has no entry.
   */
  static String mime(String name) {
    String extension = extension(name);
    switch (extension) {
      case "docx":
        return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
      case "xlsx":
        return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
      case "pptx":
        return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
      case "apk":
        return "application/vnd.android.package-archive";
      default:
        String value = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return value == null ? "application/octet-stream" : value;
    }
  }

  static boolean installable(String name) {
    return "apk".equals(extension(name));
  }

  static boolean preview(String name) {
    // Previewable only when the lowercased extension is in this fixed list.
    return Arrays.asList("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "pdf", "txt", "csv", "mp4", "webm", "mov", "mp3", "wav", "ogg", "m4a", "docx", "xlsx", "pptx", "odt", "ods", "odp", "rtf").contains(extension(name));
  }
}
