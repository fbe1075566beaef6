/*
 * Runs the organization screens end to end: creating, renaming and deleting an organization,
 * switching the files view into its space, inviting an employee, and changing an employee's role
 * or removing them. Invitation tokens are not shown in the UI. token() reads them from the mail
 * log, where each letter is one line, and the guest pastes that token into the accept form. Tests
 * with two accounts switch users through signIn, which signs out first. The last test calls
 * CloudService directly with a connection factory that fails on any request.
 */
package ru.brimelor.oblako;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Organizations, employees and invitations. */
public class OrganizationsTest extends Harness {
    /**
     * Starts a new activity, signs in as owner and creates the organization through its name
     * dialog, leaving the organizations page open.
     */
    private void organization(String owner, String name) {
        start();
        signIn(owner);
        click("Организации");
        click("＋ Создать организацию");
        confirm(name);
    }

    /**
     * Opens the invitations tab of the current organization and sends one invitation. The
     * confirm(null) call accepts the confirmation dialog without typing.
     */
    private void invite(String guest) {
        click("Управление организацией");
        click("Приглашения");
        click("＋ Пригласить сотрудника");
        field("Электронная почта").setText(guest);
        click("Отправить приглашение на почту");
        confirm(null);
        assertEquals("Приглашение отправлено", toast());
    }

    private static String token(String guest) throws IOException {
        List<String> letters = Files.readAllLines(Paths.get(".stub/mail.log"));
        for (int i = letters.size() - 1; i >= 0; i--) {
            if (letters.get(i).startsWith("to=" + guest + " ")) return letters.get(i).replaceAll(".* token=", "");
        }
        throw new AssertionError("no letter to " + guest);
    }

    @Test
    public void createsAndListsAnOrganization() {
        organization(email(), "Ромашка");
        assertEquals("Организация создана", toast());
        assertTrue(shows("Ромашка"));
        // The server reports a quota of 10L << 30 bytes, which is 10 GiB, and the card shows it as
        // "10,0 ГБ".
        assertTrue(shows("Владелец · квота 10,0 ГБ"));
    }

    @Test
    public void opensOrganizationFilesThroughSpaces() {
        organization(email(), "Лютик");
        click("Файлы");
        click("Личное пространство  ▾");
        // Picking the organization in the space menu switches the file list to its space. Its
        // "Общие файлы" folder is created by the server along with every organization.
        choose("Лютик");
        assertTrue(shows("Организация  ▾"));
        assertTrue(row("Общие файлы") != null);
    }

    @Test
    public void renamesAnOrganization() {
        organization(email(), "Старое");
        click("Управление организацией");
        click("Переименовать организацию");
        confirm("Новое");
        assertEquals("Название сохранено", toast());
        assertTrue(shows("Новое") && !shows("Старое"));
    }

    @Test
    public void invitedEmployeeJoinsThenOwnerChangesRoleAndRemovesIt() throws Exception {
        String owner = email(), guest = email();
        organization(owner, "Василёк");
        invite(guest);
        // The owner is still signed in, so signIn taps "Выйти" first.
        signIn(guest);
        click("Организации");
        click("Принять приглашение");
        // The token comes from the newest letter written for this guest by the invite above.
        field("Код приглашения").setText(token(guest));
        click("Принять");
        assertEquals("Приглашение принято", toast());
        assertTrue(shows("Сотрудник · квота 10,0 ГБ"));

        signIn(owner);
        click("Организации");
        click("Управление организацией");
        click("Сотрудники");
        // Sets position 1 in the spinner on the guest's card; the save below must turn the guest
        // into "Администратор организации".
        select(guest, 1);
        click("Сохранить роль");
        assertEquals("Роль сохранена", toast());
        assertTrue(shows("Администратор организации"));
        click("Удалить из организации");
        // Removal asks for confirmation first. After it, the guest's email is gone from the list.
        confirm(null);
        assertEquals("Сотрудник удалён из организации", toast());
        assertFalse(shows(guest));
    }

    @Test
    public void resendsAndRevokesAnInvitation() throws Exception {
        String guest = email();
        organization(email(), "Клевер");
        invite(guest);
        String first = token(guest);
        click("Повторить отправку");
        confirm(null);
        assertEquals("Приглашение отправлено", toast());
        // Each send draws a new random token, so the newest letter after a resend holds a
        // different token.
        assertFalse(first.equals(token(guest)));
        click("Отозвать приглашение");
        confirm(null);
        assertEquals("Приглашение отозвано", toast());
        // The revoke button disappears once the invitation is revoked.
        assertFalse(shows("Отозвать приглашение"));
    }

    @Test
    public void deletesOnlyWithTheExactName() {
        organization(email(), "Мак");
        click("Управление организацией");
        click("Удалить пустую организацию");
        // The name must match exactly: a trailing space is not trimmed and gives "Название не
        // совпадает".
        field("Название организации").setText("Мак ");
        click("Подтвердить удаление пустой организации");
        assertEquals("Название не совпадает", field("Название организации").getError().toString());
        field("Название организации").setText("Мак");
        click("Подтвердить удаление пустой организации");
        confirm(null);
        assertEquals("Пустая организация удалена", toast());
        // With its only organization deleted, the page falls back to the empty-state text.
        assertTrue(shows("У вас пока нет организаций. Можно создать свою или принять приглашение."));
    }

    @Test
    public void labelsAndChecksRolesAndTokens() throws Exception {
        assertEquals("Владелец", CloudService.roleLabel("OWNER"));
        // The unknown role "GUEST" still gets the "Сотрудник" label.
        assertEquals("Сотрудник", CloudService.roleLabel("GUEST"));
        assertEquals("Срок истёк", CloudService.inviteLabel("expired"));
        assertEquals("Отправляется", CloudService.inviteLabel("queued"));
        assertTrue(CloudService.manage("ADMIN") && !CloudService.manage("EMPLOYEE"));
        // Any request throws "sent", so each check below must refuse its input before contacting
        // the server.
        CloudService service = new CloudService(new Api(new SessionStore(RuntimeEnvironment.getApplication()), url -> { throw new AssertionError("sent"); }));
        String id = "0f8fad5b-d9cb-469f-a165-70867728950e";
        try { service.employeeRole(id, id, "OWNER"); fail(); } catch (IOException error) { assertEquals("INVALID_ROLE", error.getMessage()); }
        try { service.invite(id, "a@b.c", "OWNER"); fail(); } catch (IOException error) { assertEquals("INVALID_ROLE", error.getMessage()); }
        // The server's tokens are 32 random bytes in unpadded URL-safe Base64, which is 43
        // characters. A 42-character token is refused locally.
        try { service.acceptInvitation("x".repeat(42)); fail(); } catch (IOException error) { assertEquals("INVALID_INVITATION", error.getMessage()); }
    }
}
