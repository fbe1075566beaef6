/*
 * Drives the app through the Harness helpers and checks what the screen, toasts and dialogs show
 * after each step. Sign-in, session restore and sign-out, folder creation, browsing, search and
 * sort go through the activity's UI. The last three tests call Api, CloudService and Policy
 * directly. Each UI test starts a new activity and signs in with a fresh random email, so it
 * begins with an empty account.
 */
package ru.brimelor.oblako;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.TextView;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Sign-in, restore, sign-out, folders and browsing, and the rules under them. */
public class BrowseTest extends Harness {
    @Test
    public void signsInAndRejectsMalformedEmail() {
        start();
        // The malformed address must be refused before sign-in: the email field gets an error and
        // the "Вход" page stays.
        field("Электронная почта").setText("not-an-email");
        field("Пароль").setText("secret-1");
        click("Войти");
        assertEquals("Проверьте почту", field("Электронная почта").getError().toString());
        assertTrue(shows("Вход"));
        // The server's login creates an account the first time an email is used, so a fresh
        // address always reaches an empty "Мои файлы".
        field("Электронная почта").setText(email());
        click("Войти");
        assertTrue(shows("Мои файлы"));
        assertTrue(shows("Папок: 0  ·  Файлов: 0"));
    }

    @Test
    public void restoresAtStartThenSignsOut() {
        start();
        signIn(email());
        // A second start() builds a new activity. It can only show "Мои файлы" by restoring the
        // session saved during the first sign-in.
        start();
        assertTrue(shows("Мои файлы"));
        click("Выйти");
        assertTrue(shows("Вход"));
        // A new activity after sign-out lands on "Вход", so signing out also cleared the stored
        // session.
        start();
        assertTrue(shows("Вход"));
    }

    @Test
    public void createsFoldersAndBrowses() {
        start();
        signIn(email());
        // The folders are created in reverse name order, so the sort check below shows that
        // ordering does not follow creation order.
        createFolder("Бета");
        createFolder("Альфа");
        assertTrue(shows("Папок: 2  ·  Файлов: 0"));
        open("Альфа");
        assertTrue(shows("Альфа"));
        createFolder("Вложенная");
        assertTrue(shows("Вложенная"));
        // Back returns from "Альфа" to the root. await lets the reload finish before the title is
        // checked.
        activity.onBackPressed();
        await();
        assertTrue(shows("Мои файлы"));
        TextView search = activity.content.findViewWithTag("file-search");
        search.setText("бет");
        // The lower-case query "бет" still finds "Бета", and the count reads "Найдено: 1" with
        // "Альфа" filtered out.
        assertTrue(shows("Найдено: 1") && row("Альфа") == null);
        // Clearing the query brings back the full list, so the sort check sees both folders.
        search.setText("");
        click("Сортировка");
        choose("Сначала новые");
        // Folders keep name order under every sort, though "Бета" came first.
        assertTrue(find(list().getAdapter().getView(0, null, list()), "Альфа") != null);
    }

    @Test
    public void blankFolderNameSendsNothing() {
        start();
        signIn(email());
        // Three spaces trim to an empty name. That gives the INVALID_NAME toast and leaves both
        // counts at zero.
        createFolder("   ");
        assertEquals("INVALID_NAME", toast());
        assertTrue(shows("Папок: 0  ·  Файлов: 0"));
    }

    /**
     * The connection factory adds one to requests[0] for every connection it opens. The count is
     * kept in an array so the lambda can change it.
     */
    private static Api api(int[] requests) {
        return new Api(new SessionStore(RuntimeEnvironment.getApplication()), url -> {
            requests[0]++;
            return (javax.net.ssl.HttpsURLConnection) url.openConnection();
        });
    }

    @Test
    public void apiRenewsOnceThenRetriesAndDropsARefusedSession() throws Exception {
        int[] requests = {0};
        Api api = api(requests);
        String address = email();
        // Signs in with no session (last argument false). The returned tokens supply a real
        // refresh token for the stale session below.
        JSONObject login = (JSONObject) api.json("POST", "/api/auth/login", Api.object("email", address, "password", "p"), false);
        // "stale" is not an access token the server issued, so the first authorised call is
        // refused with 401.
        api.session(Api.object("accessToken", "stale", "refreshToken", login.getString("refreshToken")));
        requests[0] = 0;
        assertEquals(address, ((JSONObject) api.json("GET", "/api/me", null, true)).getString("email"));
        // Three connections: the refused call, one refresh, then the retry with the renewed access
        // token.
        assertEquals(3, requests[0]);
        String renewed = new SessionStore(RuntimeEnvironment.getApplication()).load();
        // The server's refresh removes the token it was given and issues a new pair, so the store
        // must now hold a different refresh token.
        assertFalse(login.getString("refreshToken").equals(renewed));
        // The old refresh token was used up by the renewal above. Renewal fails this time, and the
        // caller sees the 401 status.
        api.session(Api.object("accessToken", "stale", "refreshToken", login.getString("refreshToken")));
        try { api.json("GET", "/api/me", null, true); fail(); } catch (Api.Failure error) { assertEquals(401, error.status); }
        // A refused renewal also deletes the stored session.
        assertNull(new SessionStore(RuntimeEnvironment.getApplication()).load());
        try { api.json("GET", "/api/me", null, true); fail(); } catch (Api.Failure error) { assertEquals("SESSION_EXPIRED", error.code); }
        requests[0] = 0;
        // With nothing stored, restore reports false without opening any connection.
        assertFalse(api.restore());
        assertEquals(0, requests[0]);
    }

    @Test
    public void serviceChecksBeforeSending() throws Exception {
        int[] requests = {0};
        CloudService service = new CloudService(api(requests));
        assertEquals("Отчёт", CloudService.name("  Отчёт  "));
        String id = "0f8fad5b-d9cb-469f-a165-70867728950e";
        // Each row pairs an input with its expected message. INVALID_NAME rows go to createFolder
        // as a name, the others to folders as an id. The 151-character name is over the accepted
        // length.
        String[][] cases = {{"../x", "INVALID_OBJECT_ID"}, {"a/b", "INVALID_NAME"}, {"..", "INVALID_NAME"}, {"x".repeat(151), "INVALID_NAME"}};
        for (String[] c : cases) {
            try {
                if (c[1].equals("INVALID_NAME")) service.createFolder(null, null, c[0]); else service.folders(c[0], null);
                fail(c[0]);
            } catch (IOException error) { assertEquals(c[1], error.getMessage()); }
        }
        try { service.grant(id, "a@b.c", "OWNER"); fail(); } catch (IOException error) { assertEquals("INVALID_PERMISSION", error.getMessage()); }
        // None of the refused calls above opened a connection.
        assertEquals(0, requests[0]);
    }

    @Test
    public void policyRanksPermissions() {
        // WRITE, FULL and OWNER all count as write access, while READ and null do not. WRITE does
        // not reach full.
        assertTrue(Policy.write("WRITE") && Policy.write("FULL") && Policy.write("OWNER"));
        assertFalse(Policy.write("READ") || Policy.write(null) || Policy.full("WRITE"));
        assertEquals("Полный доступ", Policy.label("OWNER"));
        assertEquals("Просмотр", Policy.label("READ"));
        assertEquals("Нет доступа", Policy.label("NONE"));
    }
}
