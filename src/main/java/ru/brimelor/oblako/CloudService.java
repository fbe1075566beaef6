/*
 * Checks arguments locally, then turns each folder, member, version, organization, invitation and
 * share operation into an authenticated request through Api.json. id and name are the guards that
 * let values be concatenated into paths and bodies: ids must be UUID-shaped, and names are trimmed
 * and limited. Roles, permissions and invitation tokens are matched against fixed forms before
 * anything is sent. list casts the reply to JSONArray and post casts it to JSONObject, so each
 * endpoint's reply shape must match the helper used. Static helpers map role and invitation-status
 * codes to Russian display labels.
 */
package ru.brimelor.oblako;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

final class CloudService {
    final Api api;

    CloudService(Api api) { this.api = api; }

    /**
     * Matches 8-4-4-4-12 hex digits in any case and returns the value unchanged. Null or anything
     * else, such as "../x", throws INVALID_OBJECT_ID before a path is built.
     */
    static String id(String value) throws IOException {
        if (value == null || !value.matches("(?i)[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) {
            throw new IOException("INVALID_OBJECT_ID");
        }
        return value;
    }

    /**
     * The length is checked after trimming, so "  Report  " returns "Report". "a/b", "." and "..",
     * a backslash, control characters and names over 150 characters throw INVALID_NAME.
     */
    static String name(String value) throws IOException {
        String clean = value == null ? "" : value.trim();
        if (clean.isEmpty() || clean.length() > 150 || clean.equals(".") || clean.equals("..") ||
                clean.matches("(?s).*[\\\\/\\x00-\\x1f].*")) {
            throw new IOException("INVALID_NAME");
        }
        return clean;
    }

    /**
     * The casts require the reply to be a JSON array or object respectively. remove ignores the
     * reply, and json sends "{}" as the DELETE body.
     */
    JSONArray list(String path) throws Exception { return (JSONArray) api.json("GET", path, null, true); }
    JSONObject post(String path, JSONObject body) throws Exception { return (JSONObject) api.json("POST", path, body, true); }
    void remove(String path) throws Exception { api.json("DELETE", path, null, true); }

    /**
     * Both ids null gives "/api/folders?". A parent alone gives "?parentId=X&", and both give
     * "?parentId=X&organizationId=Y".
     */
    JSONArray folders(String parentId, String organizationId) throws Exception {
        return list("/api/folders?" + (parentId == null ? "" : "parentId=" + id(parentId) + "&") +
                (organizationId == null ? "" : "organizationId=" + id(organizationId)));
    }

    /**
     * The same query shape as folders, keyed by folderId.
     */
    JSONArray files(String folderId, String organizationId) throws Exception {
        return list("/api/files?" + (folderId == null ? "" : "folderId=" + id(folderId) + "&") +
                (organizationId == null ? "" : "organizationId=" + id(organizationId)));
    }

    /**
     * The name is checked first, so a blank one throws INVALID_NAME before anything is sent.
     */
    JSONObject createFolder(String parentId, String organizationId, String name) throws Exception {
        return post("/api/folders", Api.object("name", name(name), "parentId", parentId == null ? JSONObject.NULL : id(parentId),
                "organizationId", organizationId == null ? JSONObject.NULL : id(organizationId)));
    }

    JSONArray members(String folderId) throws Exception {
        return list("/api/folders/" + id(folderId) + "/members");
    }

    /**
     * permission is matched case-sensitively against READ, WRITE and FULL. The email is only
     * trimmed.
     */
    void grant(String folderId, String email, String permission) throws Exception {
        if (!Arrays.asList("READ", "WRITE", "FULL").contains(permission)) throw new IOException("INVALID_PERMISSION");
        post("/api/folders/" + id(folderId) + "/members", Api.object("email", email.trim(), "permission", permission));
    }

    void revoke(String folderId, String userId) throws Exception {
        remove("/api/folders/" + id(folderId) + "/members/" + id(userId));
    }

    JSONArray versions(String fileId) throws Exception {
        return list("/api/files/" + id(fileId) + "/versions");
    }

    void restoreVersion(String fileId, String versionId) throws Exception {
        post("/api/files/" + id(fileId) + "/versions/" + id(versionId) + "/restore", Api.object());
    }

    /**
     * Builds a local descriptor with no network call: id and name come from the file, size and
     * sha256 from the version. _downloadPath points at the version's download route.
     */
    JSONObject versionDownload(JSONObject file, JSONObject version) throws Exception {
        return Api.object("id", file.getString("id"), "name", file.getString("name"),
                "size", version.getLong("size"), "sha256", version.getString("sha256"),
                "_downloadPath", "/api/files/" + id(file.getString("id")) + "/versions/" +
                id(version.getString("id")) + "/download");
    }

    /**
     * A null parentId is sent as JSON null. File moves add the item's sha256 as baseSha256, and it
     * must be exactly 64 hex characters or INVALID_SNAPSHOT is thrown; folder moves add nothing.
     */
    void move(JSONObject item, boolean folder, String parentId) throws Exception {
        JSONObject body = Api.object("kind", folder ? "folder" : "file", "id", id(item.getString("id")),
                "parentId", parentId == null ? JSONObject.NULL : id(parentId));
        if (!folder) {
            String checksum = item.getString("sha256");
            if (!checksum.matches("[a-fA-F0-9]{64}")) throw new IOException("INVALID_SNAPSHOT");
            body.put("baseSha256", checksum);
        }
        post("/api/move", body);
    }

    JSONArray organizations() throws Exception { return list("/api/organizations"); }
    JSONObject createOrganization(String name) throws Exception { return post("/api/organizations", Api.object("name", name(name))); }
    void renameOrganization(String id, String name) throws Exception {
        api.json("PATCH", "/api/organizations/" + id(id), Api.object("name", name(name)), true);
    }
    /**
     * The confirmation text goes in the DELETE body without a local check.
     */
    void deleteOrganization(String id, String confirmation) throws Exception {
        api.json("DELETE", "/api/organizations/" + id(id), Api.object("confirmationName", confirmation), true);
    }

    JSONArray employees(String organizationId) throws Exception {
        return list("/api/organizations/" + id(organizationId) + "/members");
    }

    /**
     * Only ADMIN or EMPLOYEE can be set here, so OWNER is never assigned through this method.
     */
    void employeeRole(String organizationId, String userId, String role) throws Exception {
        if (!"ADMIN".equals(role) && !"EMPLOYEE".equals(role)) throw new IOException("INVALID_ROLE");
        api.json("PATCH", "/api/organizations/" + id(organizationId) + "/members/" + id(userId),
                Api.object("role", role), true);
    }

    void removeEmployee(String organizationId, String userId) throws Exception {
        remove("/api/organizations/" + id(organizationId) + "/members/" + id(userId));
    }

    JSONArray invitations(String organizationId) throws Exception {
        return list("/api/organizations/" + id(organizationId) + "/invitations");
    }

    JSONObject invite(String organizationId, String email, String role) throws Exception {
        if (!"ADMIN".equals(role) && !"EMPLOYEE".equals(role)) throw new IOException("INVALID_ROLE");
        return post("/api/organizations/" + id(organizationId) + "/invitations",
                Api.object("email", email.trim(), "role", role));
    }

    JSONObject resend(String organizationId, String invitationId) throws Exception {
        return post("/api/organizations/" + id(organizationId) + "/invitations/" + id(invitationId) + "/resend",
                Api.object());
    }

    void revokeInvitation(String organizationId, String invitationId) throws Exception {
        remove("/api/organizations/" + id(organizationId) + "/invitations/" + id(invitationId));
    }

    /**
     * The token must be exactly 43 letters, digits, '-' or '_'; any other length is rejected
     * before posting.
     */
    void acceptInvitation(String token) throws Exception {
        if (!token.matches("[-_A-Za-z0-9]{43}")) throw new IOException("INVALID_INVITATION");
        post("/api/invitations/accept", Api.object("token", token));
    }

    JSONArray shares() throws Exception { return list("/api/shares"); }
    JSONObject share(JSONObject item, boolean folder) throws Exception {
        return post("/api/shares", Api.object(folder ? "folderId" : "fileId", id(item.getString("id"))));
    }
    void revokeShare(String id) throws Exception { remove("/api/shares/" + id(id)); }

    /**
     * A null role gives false.
     */
    static boolean manage(String role) { return "OWNER".equals(role) || "ADMIN".equals(role); }

    /**
     * Any role other than OWNER or ADMIN gets the employee label, and a null role makes the switch
     * throw NullPointerException.
     */
    static String roleLabel(String role) {
        switch (role) {
            case "OWNER": return "Владелец";
            case "ADMIN": return "Администратор организации";
            default: return "Сотрудник";
        }
    }

    /**
     * Unrecognised statuses show the default "being sent" label.
     */
    static String inviteLabel(String status) {
        switch (status) {
            case "sent": return "Отправлено";
            case "accepted": return "Принято";
            case "revoked": return "Отозвано";
            case "expired": return "Срок истёк";
            case "failed": return "Не удалось отправить";
            default: return "Отправляется";
        }
    }
}
