package ru.brimelor.oblako;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

/** Versions, move, folder access and share links from the item menu. */
public class ActionsTest extends Harness {
    @Test
    public void listsRestoresAndDownloadsVersions() throws Exception {
        start();
        signIn(email());
        upload("v.txt", "первая".getBytes("UTF-8"));
        upload("v.txt", "вторая".getBytes("UTF-8"));
        act("v.txt", "Версии");
        click("Восстановить эту версию");
        confirm(null);
        assertEquals("Версия восстановлена", toast());
        click("Скачать эту версию");
        File saved = File.createTempFile("version", ".txt");
        answer(Intent.ACTION_CREATE_DOCUMENT, Uri.fromFile(saved));
        assertArrayEquals("вторая".getBytes("UTF-8"), Files.readAllBytes(saved.toPath()));
    }

    /** Opens a folder in the destination picker. */
    private void target(String name) {
        find((View) find(activity.page, "📁 " + name).getParent(), "Открыть").performClick();
        await();
    }

    @Test
    public void movesAFileAndAFolder() throws Exception {
        start();
        signIn(email());
        createFolder("Цель");
        createFolder("Папка");
        upload("f.txt", new byte[] {1, 2, 3});
        act("f.txt", "Переместить");
        assertFalse(find(activity.page, "Переместить сюда").isEnabled());
        target("Цель");
        click("Переместить сюда");
        confirm(null);
        act("Папка", "Переместить");
        assertTrue(find(activity.page, "Переместить сюда").isEnabled());
        target("Цель");
        click("Переместить сюда");
        confirm(null);
        assertEquals("Объект перемещён", toast());
        assertTrue(shows("Папок: 1  ·  Файлов: 0"));
        open("Цель");
        assertTrue(row("f.txt") != null && row("Папка") != null);
    }

    @Test
    public void grantsChangesAndRevokesFolderAccess() throws Exception {
        String guest = email();
        MainActivity visitor = start();
        signIn(guest);
        MainActivity owner = start();
        signIn(email());
        createFolder("Общая");
        act("Общая", "Доступ");
        click("＋ Добавить пользователя");
        EditText address = field("Почта существующего пользователя");
        address.setText("not-an-email");
        click("Предоставить доступ");
        assertEquals("Проверьте почту", address.getError().toString());
        address.setText(guest);
        click("Предоставить доступ");
        select(guest, 1);
        click("Сохранить права");
        assertEquals("Права сохранены", toast());

        activity = visitor;
        click("Файлы");
        assertTrue(find(row("Общая"), "Папка  ·  Изменение") != null);
        open("Общая");

        activity = owner;
        click("Отозвать прямой доступ");
        confirm(null);
        assertFalse(shows(guest));

        activity = visitor;
        click("Файлы");
        assertTrue(shows("Папка недоступна"));
    }

    @Test
    public void createsListsAndRevokesShareLinks() throws Exception {
        start();
        signIn(email());
        upload("s.txt", new byte[] {1});
        act("s.txt", "Создать ссылку");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String link = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(link, link.matches("https://files\\.example/share/[-_A-Za-z0-9]{43}"));
        click("Ссылки");
        assertTrue(shows("Ссылка на файл"));
        click("Отозвать ссылку");
        confirm(null);
        assertTrue(shows("Создайте ссылку через действия файла или папки."));
    }

    @Test
    public void pickerRefusesSpaceRootAndMoveChecksSnapshot() throws Exception {
        start();
        signIn(email());
        new CloudService(activity.api).createOrganization("Фирма");
        click("Личное пространство  ▾");
        choose("Фирма");
        act("Общие файлы", "Переместить");
        assertFalse(find(activity.page, "Переместить сюда").isEnabled());
        try {
            new CloudService(activity.api).move(Api.object("id", "0f8fad5b-d9cb-469f-a165-70867728950e", "sha256", "abc"), false, null);
            fail();
        } catch (IOException error) { assertEquals("INVALID_SNAPSHOT", error.getMessage()); }
    }
}
