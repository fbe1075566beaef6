/*
 * Builds the app's management screens on the host activity: direct folder access, file version
 * history, a folder picker for moves, organizations with their employees and invitations, and the
 * user's share links. Listing screens call a CloudService inside activity.run, then inside
 * activity.ui reset the shell with a title and back action and append cards and buttons to
 * activity.body. Buttons that change data call the service again inside activity.run and come back
 * through done, which re-enters a screen method so it refetches, then shows a toast. Screens share
 * state only through activity fields such as organizationId, folderId, folderName, permission and
 * history, which some actions rewrite before calling activity.files. Revocations, restores, moves,
 * deletions and invitation sends run only after confirm's positive button.
 */
package ru.brimelor.oblako;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.InputType;
import android.util.Patterns;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import java.text.DateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Organization, sharing, invitation, version and move management screens. */
final class ManagementScreens {
    /**
     * Host that supplies views, navigation, the api and the shared navigation state that several
     * actions here read or rewrite.
     */
    private final MainActivity activity;
    /**
     * A new CloudService is built on each call from whatever activity.api holds at that moment, so
     * this class keeps no service state between calls.
     */
    private CloudService service() { return new CloudService(activity.api); }
    ManagementScreens(MainActivity activity) { this.activity = activity; }

    /**
     * Every screen calls this before adding views to activity.body, pairing the title with the
     * screen that back returns to.
     */
    private void screen(String title, Runnable back) { activity.shell(title); activity.setBackAction(back); }
    /**
     * Runs the refresh first, usually a screen method that refetches and redraws, and only then
     * shows the short toast.
     */
    private void done(Runnable refresh, String message) { refresh.run(); Toast.makeText(activity, message, Toast.LENGTH_SHORT).show(); }
    /**
     * Cancel has no listener and only dismisses the dialog, so the action runs only from the
     * confirm button.
     */
    private void confirm(String title, String body, Runnable action) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(body).setNegativeButton("Отмена", null)
                .setPositiveButton("Подтвердить", (dialog, which) -> action.run()).show();
    }
    /**
     * Callers map getSelectedItemPosition back by index into a parallel value array, so the label
     * order must match that array, and selected must lie within labels.
     */
    private Spinner choices(LinearLayout card, String[] labels, int selected) {
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, labels));
        spinner.setSelection(selected);
        card.addView(spinner, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        spinner.setMinimumHeight(activity.dp(48));
        return spinner;
    }
    /**
     * Parses an ISO-8601 instant and shows a medium date with a short time in Russian; on any
     * parse failure, including an empty string from a missing key, the input is returned
     * unchanged.
     */
    private String formatDate(String value) {
        try { return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, new Locale("ru", "RU"))
                .format(Date.from(Instant.parse(value))); } catch (Exception ignored) { return value; }
    }

    // ── Direct folder access ────────────────────────────────────────────
    void access(JSONObject folder) {
        activity.run(() -> {
            // Members are fetched by folder id before any view is built, so a failed fetch leaves
            // the previous screen in place.
            JSONArray members = service().members(folder.getString("id"));
            activity.ui(() -> {
                screen("Доступ к папке", activity::files); activity.body.addView(activity.text(folder.optString("name"), 18));
                activity.body.addView(activity.text(
                        "Просмотр — скачивание. Изменение — работа с файлами. Полный доступ — также управление правами. Доступ может наследоваться от родительской папки.", 14));
                for (int i = 0; i < members.length(); i++) {
                    JSONObject grant = members.optJSONObject(i);
                    // Title prefers display_name and falls back to email when that key is absent;
                    // the email is always the subtitle.
                    LinearLayout card = activity.card(activity.body,
                            grant.optString("display_name", grant.optString("email")), grant.optString("email")); 
                    // Parallel to the spinner labels below: position 0 is READ, 1 is WRITE, 2 is
                    // FULL.
                    String[] permissions = {"READ", "WRITE", "FULL"};
                    // indexOf gives -1 for a missing or unknown permission, and Math.max turns
                    // that into position 0, so such a grant shows as Просмотр.
                    int selected = Math.max(0, Arrays.asList(permissions).indexOf(grant.optString("permission")));
                    Spinner spinner = choices(card, new String[] { "Просмотр", "Изменение", "Полный доступ" }, selected);
                    activity.button(card, "Сохранить права", () -> activity.run(() -> {
                        // Saving reuses the same grant call as adding a user, keyed by email, with
                        // the value picked by spinner position.
                        service().grant(folder.getString("id"), grant.getString("email"), permissions[spinner.getSelectedItemPosition()]);
                        // Refreshing re-enters access, which refetches the member list so the
                        // saved permission shows.
                        activity.ui(() -> done(() -> access(folder), "Права сохранены"));
                    }));
                    activity.button(card, "Отозвать прямой доступ", () -> confirm("Отозвать доступ?", grant.optString("email")
                            + ". Унаследованные права могут сохраниться.", () -> activity.run(() -> {
                        // Revocation is keyed by the grant's id, not the email; the dialog text
                        // warns that inherited rights may remain.
                        service().revoke(folder.getString("id"), grant.getString("id"));
                        activity.ui(() -> done(() -> access(folder), "Прямой доступ отозван"));
                    })));
                }
                // Added after the member cards, so it sits at the bottom of the list.
                activity.button(activity.body, "＋ Добавить пользователя", () -> grantForm(folder));
            });
        });
    }

    private void grantForm(JSONObject folder) {
        // Form screen with no fetch; back returns to access, which reloads the members.
        screen("Добавить пользователя", () -> access(folder));
        EditText email = activity.input("Почта существующего пользователя", false);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        Spinner permission = choices(activity.body, new String[] { "Просмотр", "Изменение", "Полный доступ" }, 0);
        activity.button(activity.body, "Предоставить доступ", () -> {
            String value = email.getText().toString().trim();
            // The trimmed text must match Patterns.EMAIL_ADDRESS; otherwise the field shows an
            // error and no request is sent.
            if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) { email.setError("Проверьте почту"); return; }
            // Same order as the labels above, so position 1 sends WRITE.
            String[] values = {"READ", "WRITE", "FULL"};
            activity.run(() -> {
                service().grant(folder.getString("id"), value, values[permission.getSelectedItemPosition()]);
                activity.ui(() -> done(() -> access(folder), "Доступ предоставлен"));
            });
        });
    }

    // ── File versions ───────────────────────────────────────────────────
    void versions(JSONObject file, String permission) {
        activity.run(() -> {
            // Version list is fetched by file id; permission is only passed through to gate the
            // restore button.
            JSONArray versions = service().versions(file.getString("id"));
            activity.ui(() -> {
                screen("Версии файла", activity::files); activity.body.addView(activity.text(file.optString("name"), 18));
                // The empty message is added and the loop below simply runs zero times.
                if (versions.length() == 0) activity.body.addView(activity.text("Предыдущих версий пока нет.", 16));
                for (int i = 0; i < versions.length(); i++) {
                    JSONObject version = versions.optJSONObject(i); LinearLayout card = activity.card(activity.body,
                            formatDate(version.optString("created_at")), activity.size(version.optLong("size")));
                    activity.button(card, "Скачать эту версию", () -> {
                        // Runs directly in the click handler rather than inside activity.run; any
                        // exception from preparing the download becomes an info message instead of
                        // propagating.
                        try { activity.chooseDownload(service().versionDownload(file, version)); }
                        catch (Exception e) { activity.info("Не удалось подготовить скачивание версии."); }
                    });
                    // Download is offered for every version, restore only when Policy.write
                    // accepts the permission the caller passed in.
                    if (Policy.write(permission)) {
                        activity.button(card, "Восстановить эту версию", () -> confirm("Восстановить версию?",
                                "Текущее содержимое сохранится в истории версий.", () -> activity.run(() -> {
                                    service().restoreVersion(file.getString("id"), version.getString("id"));
                                    // Reloads with the same permission so the restore buttons keep
                                    // the same visibility.
                                    activity.ui(() -> done(() -> versions(file, permission), "Версия восстановлена"));
                                })));
                    }
                }
            });
        });
    }

    // ── Move ────────────────────────────────────────────────────────────
    void move(JSONObject item, boolean movingFolder) {
        // Starts at the top level: no parent id, a placeholder heading, no parent permission and
        // an empty back stack.
        destination(item, movingFolder, null, "Выберите папку", null, new ArrayList<>());
    }

    /**
     * stack holds one {parentId, parentName, parentPermission} triple for each level above the
     * current one; forward and back both copy the list before changing it, so a list captured by
     * earlier lambdas never changes.
     */
    private void destination(JSONObject item, boolean movingFolder, String parentId, String parentName,
            String parentPermission, ArrayList<String[]> stack) {
        // Read once before the fetch, so the listing and the top-level target rule use the same
        // organization even if the field changes meanwhile.
        String organizationId = activity.organizationId;
        activity.run(() -> {
            // A null parentId asks for the top-level folders of the current space.
            JSONArray folders = service().folders(parentId, organizationId);
            activity.ui(() -> {
                Runnable back = () -> {
                    // With an empty stack back leaves the picker; otherwise the last triple is
                    // popped from a copy and that level is redrawn. Example: top → A → B gives
                    // stack [top, A] on B, and back from B shows A with stack [top].
                    if (stack.isEmpty()) activity.files(); else {
                        ArrayList<String[]> copy = new ArrayList<>(stack); String[] previous = copy.remove(copy.size() - 1);
                        destination(item, movingFolder, previous[0], previous[1], previous[2], copy);
                    }
                };
                screen("Переместить: " + item.optString("name"), back);
                activity.body.addView(activity.text(parentName, 18));
                activity.body.addView(activity.text("Пространство сохраняется. В папку с правом просмотра перемещение запрещено.", 14));
                // At the top level a target is allowed only for a folder within the personal space
                // (no organization selected); the organization root and a file to any root stay
                // disabled. Inside a folder, the target needs write permission on that folder.
                boolean canTarget = parentId == null ? movingFolder && organizationId == null : Policy.write(parentPermission);
                // Also blocks the folder being moved from being chosen as its own new parent.
                if (movingFolder && item.optString("id").equals(parentId)) canTarget = false;
                // The button is always added but disabled when canTarget is false, so the user
                // still sees where a target would be.
                activity.button(activity.body, "Переместить сюда", () -> confirm("Переместить объект?",
                        item.optString("name") + " → " + parentName, () -> activity.run(() -> {
                            // parentId is null when moving to a root; on success the app returns
                            // to the files screen rather than the picker.
                            service().move(item, movingFolder, parentId); activity.ui(() -> done(activity::files, "Объект перемещён"));
                        }))).setEnabled(canTarget);
                for (int i = 0; i < folders.length(); i++) {
                    // The folder being moved is left out of the list, so the user cannot open it
                    // and pick a place inside it.
                    JSONObject folder = folders.optJSONObject(i); if (movingFolder && item.optString("id").equals(folder.optString("id"))) continue;
                    LinearLayout card = activity.card(activity.body, "📁 " + folder.optString("name"), Policy.label(folder.optString("permission")));
                    activity.button(card, "Открыть", () -> {
                        // Pushes the current level onto a copy of the stack so back from the child
                        // returns here.
                        ArrayList<String[]> next = new ArrayList<>(stack); next.add(new String[] { parentId, parentName, parentPermission });
                        // The child's own permission becomes parentPermission, which decides
                        // whether the child can be a target.
                        destination(item, movingFolder, folder.optString("id"), folder.optString("name"), folder.optString("permission"), next);
                    });
                }
            });
        });
    }

    // ── Organizations and employees ─────────────────────────────────────
    void organizations() {
        // Marks the organizations navigation section before the fetch starts.
        activity.navSection = 1;
        activity.run(() -> {
            JSONArray organizations = service().organizations();
            activity.ui(() -> {
                screen("Организации и сотрудники", activity::files);
                // Prompt starts empty; the entered name goes to createOrganization and the list
                // reloads to include it.
                activity.button(activity.body, "＋ Создать организацию", () -> activity.prompt("Название организации", "", name -> activity.run(() -> {
                    service().createOrganization(name); activity.ui(() -> done(this::organizations, "Организация создана"));
                })));
                activity.button(activity.body, "Принять приглашение", this::acceptForm);
                // The empty-state text follows the two action buttons, so they stay available with
                // no organizations.
                if (organizations.length() == 0) activity.body.addView(activity.text(
                        "У вас пока нет организаций. Можно создать свою или принять приглашение.", 16));
                for (int i = 0; i < organizations.length(); i++) {
                    JSONObject organization = organizations.optJSONObject(i);
                    LinearLayout card = activity.card(activity.body, organization.optString("name"),
                            CloudService.roleLabel(organization.optString("role")) + " · квота "
                                    + activity.size(organization.optLong("quota_bytes")));
                    activity.button(card, "Открыть файлы", () -> {
                        // Switches the browsing space to this organization's root, starting from
                        // READ and clearing history so back cannot step into folders of the
                        // previous space, then opens the files screen.
                        activity.organizationId = organization.optString("id"); activity.folderId = null;
                        activity.folderName = organization.optString("name"); activity.permission = "READ";
                        activity.history.clear(); activity.files();
                    });
                    // Passes the listed JSON object, so the management screen uses the role from
                    // this list without refetching.
                    activity.button(card, "Управление организацией", () -> organization(organization));
                }
            });
        });
    }

    private void acceptForm() {
        screen("Принять приглашение", this::organizations);
        activity.body.addView(activity.text(
                "Вставьте код из письма. Вход должен быть выполнен с той почтой, на которую отправили приглашение.", 15));
        EditText token = activity.input("Код приглашения", false);
        activity.button(activity.body, "Принять", () -> activity.run(() -> {
            // The trimmed code is sent without any format check; success returns to a reloaded
            // organization list.
            service().acceptInvitation(token.getText().toString().trim());
            activity.ui(() -> done(this::organizations, "Приглашение принято"));
        }));
    }

    /**
     * Draws from the passed object only, with no fetch, so the role shown is the one from the last
     * list load.
     */
    private void organization(JSONObject organization) {
        screen(organization.optString("name"), this::organizations);
        String role = organization.optString("role"); activity.body.addView(activity.text("Ваша роль: "
                + CloudService.roleLabel(role), 16));
        // CloudService.manage decides who sees the employee and invitation buttons; everyone else
        // gets the explanatory text instead.
        if (CloudService.manage(role)) {
            activity.button(activity.body, "Сотрудники", () -> employees(organization));
            activity.button(activity.body, "Приглашения", () -> invitations(organization));
        } else activity.body.addView(activity.text(
                "Управлять сотрудниками и приглашениями могут владелец и администратор организации.", 15));
        // Rename and delete are offered only when the role is exactly OWNER.
        if ("OWNER".equals(role)) {
            activity.button(activity.body, "Переименовать организацию", () -> activity.prompt("Новое название",
                    organization.optString("name"), name -> activity.run(() -> {
                        service().renameOrganization(organization.getString("id"), name);
                        // Returns to the organization list rather than this screen, since the
                        // object held here still carries the old name.
                        activity.ui(() -> done(this::organizations, "Название сохранено"));
                    })));
            activity.button(activity.body, "Удалить пустую организацию", () -> deleteOrganization(organization));
        }
    }

    private void deleteOrganization(JSONObject organization) {
        screen("Удалить организацию", () -> organization(organization));
        // Explains the rules before asking for the exact name as a typed confirmation.
        activity.body.addView(activity.text(
                "Удаляется только пустая организация. Файлы, корзина, вложенные папки и сведения о передачах блокируют удаление. Аккаунты сотрудников и их личные файлы сохраняются.", 15));
        activity.body.addView(activity.text("Для подтверждения введите точное название: "
                + organization.optString("name"), 16));
        EditText name = activity.input("Название организации", false);
        activity.button(activity.body, "Подтвердить удаление пустой организации", () -> {
            // Exact, case-sensitive and untrimmed comparison; a mismatch shows a field error and
            // no dialog opens.
            if (!organization.optString("name").equals(name.getText().toString())) {
                name.setError("Название не совпадает"); return;
            }
            confirm("Удалить пустую организацию?", organization.optString("name"), () -> activity.run(() -> {
                // The typed name is sent along with the id.
                service().deleteOrganization(organization.getString("id"), name.getText().toString());
                activity.ui(() -> {
                    // If the deleted organization is the space being browsed, browsing falls back
                    // to the personal space with cleared history, so a later files call does not
                    // try to open the deleted organization.
                    if (organization.optString("id").equals(activity.organizationId)) {
                        activity.organizationId = null; activity.folderId = null;
                        activity.folderName = "Мои файлы"; activity.history.clear();
                    }
                    done(this::organizations, "Пустая организация удалена");
                });
            }));
        });
    }

    private void employees(JSONObject organization) {
        activity.run(() -> {
            JSONArray employees = service().employees(organization.getString("id"));
            activity.ui(() -> {
                screen("Сотрудники", () -> organization(organization));
                activity.body.addView(activity.text(organization.optString("name"), 18));
                // Whether the viewer owns the organization comes from the role in the passed
                // object and decides which controls each row gets.
                boolean owner = "OWNER".equals(organization.optString("role"));
                for (int i = 0; i < employees.length(); i++) {
                    JSONObject employee = employees.optJSONObject(i); String role = employee.optString("role");
                    LinearLayout card = activity.card(activity.body, employee.optString("email"),
                            CloudService.roleLabel(role));
                    // Rows whose role is OWNER get no controls at all.
                    if (!"OWNER".equals(role)) {
                        // Only an owner can change roles; the spinner starts at 1 for ADMIN and at
                        // 0 for anything else.
                        if (owner) {
                            Spinner spinner = choices(card, new String[] { "Сотрудник", "Администратор организации" },
                                    "ADMIN".equals(role) ? 1 : 0);
                            activity.button(card, "Сохранить роль", () -> activity.run(() -> {
                                service().employeeRole(organization.getString("id"), employee.getString("id"),
                                        spinner.getSelectedItemPosition() == 0 ? "EMPLOYEE" : "ADMIN");
                                activity.ui(() -> done(() -> employees(organization), "Роль сохранена"));
                            }));
                        }
                        // An owner can remove any non-owner; any other viewer gets this button
                        // only on rows whose role is exactly EMPLOYEE.
                        if (owner || "EMPLOYEE".equals(role)) activity.button(card, "Удалить из организации", () -> confirm(
                                "Удалить сотрудника?", "Доступ к организации будет отозван. Личный аккаунт и личные файлы сохранятся.",
                                () -> activity.run(() -> {
                                    service().removeEmployee(organization.getString("id"), employee.getString("id"));
                                    activity.ui(() -> done(() -> employees(organization), "Сотрудник удалён из организации"));
                                })));
                    }
                }
            });
        });
    }

    private void invitations(JSONObject organization) {
        activity.run(() -> {
            JSONArray invitations = service().invitations(organization.getString("id"));
            activity.ui(() -> {
                screen("Приглашения", () -> organization(organization));
                // The invite button comes before the list, and the empty message after it.
                activity.button(activity.body, "＋ Пригласить сотрудника", () -> inviteForm(organization));
                for (int i = 0; i < invitations.length(); i++) {
                    JSONObject invitation = invitations.optJSONObject(i);
                    boolean owner = "OWNER".equals(organization.optString("role"));
                    // An owner can act on every invitation; any other viewer only on invitations
                    // whose role is not ADMIN.
                    boolean manageable = owner || !"ADMIN".equals(invitation.optString("role"));
                    LinearLayout card = activity.card(activity.body, invitation.optString("email"),
                            CloudService.roleLabel(invitation.optString("role")) + " · "
                            + CloudService.inviteLabel(invitation.optString("status"))
                            + "\nДо " + formatDate(invitation.optString("expires_at")));
                    // Retry also needs canRetry, which optBoolean reads as false when the key is
                    // missing.
                    if (manageable && invitation.optBoolean("canRetry")) activity.button(card,
                            "Повторить отправку", () -> confirm("Повторить отправку?", invitation.optString("email"), () -> activity.run(() -> {
                                // The resend response decides the toast text through delivery.
                                JSONObject result = service().resend(organization.getString("id"), invitation.getString("id"));
                                activity.ui(() -> done(() -> invitations(organization), delivery(result)));
                            })));
                    // Revocation is offered only for the statuses sent, pending and failed; any
                    // other status gets no revoke button.
                    if (manageable && Arrays.asList("sent", "pending", "failed").contains(invitation.optString("status"))) activity.button(card,
                            "Отозвать приглашение", () -> confirm(
                                    "Отозвать приглашение?", invitation.optString("email"), () -> activity.run(() -> {
                                        service().revokeInvitation(organization.getString("id"), invitation.getString("id"));
                                        activity.ui(() -> done(() -> invitations(organization), "Приглашение отозвано"));
                                    })));
                }
                if (invitations.length() == 0) activity.body.addView(activity.text("Приглашений пока нет.", 16));
            });
        });
    }
    private String delivery(JSONObject response) {
        // Only an exact "sent" value counts as delivered; any other value, including a missing
        // key, gives the not-sent message.
        return "sent".equals(response.optString("delivery")) ? "Приглашение отправлено"
                : "Приглашение создано, но письмо не отправлено. Проверьте его статус.";
    }
    private void inviteForm(JSONObject organization) {
        // Form screen with no fetch; back returns to the invitation list, which reloads.
        screen("Пригласить сотрудника", () -> invitations(organization));
        EditText email = activity.input("Электронная почта", false);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        boolean owner = "OWNER".equals(organization.optString("role"));
        // Non-owners get only the employee option, so their selected position is always 0 and the
        // invitation is sent as EMPLOYEE.
        Spinner role = choices(activity.body, owner
                ? new String[] { "Сотрудник", "Администратор организации" }
                : new String[] { "Сотрудник" }, 0);
        activity.button(activity.body, "Отправить приглашение на почту", () -> {
            String value = email.getText().toString().trim();
            if (!Patterns.EMAIL_ADDRESS.matcher(value).matches()) { email.setError("Проверьте почту"); return; }
            // The dialog shows the trimmed address that will be sent.
            confirm("Отправить приглашение?", value, () -> activity.run(() -> {
                JSONObject response = service().invite(organization.getString("id"), value,
                        role.getSelectedItemPosition() == 0 ? "EMPLOYEE" : "ADMIN");
                activity.ui(() -> done(() -> invitations(organization), delivery(response)));
            }));
        });
    }

    // ── Share links ─────────────────────────────────────────────────────
    void shares() {
        activity.run(() -> {
            JSONArray shares = service().shares();
            activity.ui(() -> {
                screen("Мои ссылки", activity::files);
                if (shares.length() == 0) activity.body.addView(activity.text(
                        "Создайте ссылку через действия файла или папки.", 16));
                for (int i = 0; i < shares.length(); i++) {
                    JSONObject share = shares.optJSONObject(i);
                    // isNull is true for a missing or JSON-null folder_id, so such a share is
                    // labelled as a file link.
                    LinearLayout card = activity.card(activity.body, share.isNull("folder_id")
                            ? "Ссылка на файл" : "Ссылка на папку", "Создана "
                            + formatDate(share.optString("created_at"))
                            + (share.isNull("expires_at") ? "" : "\nДо "
                            + formatDate(share.optString("expires_at"))));
                    // Builds the public link text from the share token and hands it to the system
                    // share chooser; no request to the service is made here.
                    activity.button(card, "Поделиться", () -> activity.startActivity(Intent.createChooser(new Intent(
                            Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                                    "https://files.example/share/" + share.optString("token")),
                            "Поделиться ссылкой")));
                    activity.button(card, "Отозвать ссылку", () -> confirm(
                            "Отозвать ссылку?", "После этого прежняя ссылка перестанет открываться.",
                            () -> activity.run(() -> {
                                // Revoked by the share id; the list then reloads without the
                                // revoked link.
                                service().revokeShare(share.getString("id"));
                                activity.ui(() -> done(this::shares, "Ссылка отозвана"));
                            })));
                }
            });
        });
    }

}
