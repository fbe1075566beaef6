/*
 * Turns permission strings into write and full-access checks and Russian labels; OWNER and FULL
 * are treated alike.
 */
package ru.brimelor.oblako;

/** Сравнение прав не создаёт UI и не записывает состояние. */
final class Policy {
  static boolean write(String value) {
    // True for WRITE, FULL and OWNER; null or any other value gives false.
    return "WRITE".equals(value) || full(value);
  }

  static boolean full(String value) {
    return "FULL".equals(value) || "OWNER".equals(value);
  }

  static String label(String value) {
    // A null value throws, as does any Java switch on a null String; unknown values are labelled
    // as no access.
    switch (value) {
      case "OWNER":
      case "FULL":
        return "Полный доступ";
      case "WRITE":
        return "Изменение";
      case "READ":
        return "Просмотр";
      default:
        return "Нет доступа";
    }
  }
}
