// A stand-in for the password-manager web service the app talks to: a small HTTP server on 127.0.0.1 that answers the app's API calls from in-memory data seeded from stubs/service/seed.json.
package stubservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Set;

import stubservice.Store.CustomField;
import stubservice.Store.Password;
import stubservice.Store.Project;
import stubservice.Store.User;

public class StandInService implements HttpHandler {
    static final String API = "/index.php/api/v4/";
    static final int PAGE_SIZE = 20;
    static final String NO_PROJECT = "This project does not exist or you cannot access it";
    static final String NO_PASSWORD = "This password does not exist or you cannot access it";

    private final HttpServer server;
    final Store store;
    private final SecureRandom random = new SecureRandom();
    /** Set by a test: a reply without content is then a plain 204, with no Content-Length. */
    public volatile boolean plainNoContent;

    private StandInService(HttpServer server, Store store) {
        this.server = server;
        this.store = store;
    }

    public static StandInService start(int port) throws IOException {
        Store store = Store.load(System.getProperty("stub.seed", "stubs/service/seed.json"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        StandInService service = new StandInService(server, store);
        server.createContext("/", service);
        server.start();
        return service;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        StandInService s = start(Integer.parseInt(System.getProperty("stub.port", "8099")));
        System.out.println("Stand-in service at " + s.baseUrl());
        for (User u : s.store.users.values()) {
            System.out.println("  user " + u.username + "  password " + u.password + "  role " + u.role);
        }
        Thread.sleep(Long.MAX_VALUE);
    }

    /** A reply; a null body is sent as 204 with a non-zero Content-Length header. */
    static class Reply {
        final int status;
        final JsonElement body;

        Reply(int status, JsonElement body) {
            this.status = status;
            this.body = body;
        }
    }

    /** Thrown to answer with an error status and a JSON message. */
    static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    static Reply ok(JsonElement body) {
        return new Reply(200, body);
    }

    static Reply noContent() {
        return new Reply(204, null);
    }

    static Reply created(int id) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        return new Reply(201, o);
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            synchronized (store) {
                r = route(ex);
            }
        } catch (Fail f) {
            r = error(f.status, f.getMessage());
        } catch (Exception e) {
            r = error(500, String.valueOf(e));
        }
        if (r.body == null) {
            if (!plainNoContent) {
                ex.getResponseHeaders().set("Content-Length", "2");
            }
            ex.sendResponseHeaders(r.status, -1);
        } else {
            byte[] bytes = r.body.toString().getBytes("UTF-8");
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(r.status, bytes.length);
            OutputStream os = ex.getResponseBody();
            os.write(bytes);
        }
        ex.close();
    }

    static Reply error(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return new Reply(status, o);
    }

    private User authenticate(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            return null;
        }
        String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), "UTF-8");
        int colon = pair.indexOf(':');
        return colon < 0 ? null : store.login(pair.substring(0, colon), pair.substring(colon + 1));
    }

    private static JsonObject readBody(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        int n;
        while ((n = in.read(b)) > 0) {
            buf.write(b, 0, n);
        }
        String text = buf.toString("UTF-8").trim();
        return text.isEmpty() ? new JsonObject() : new JsonParser().parse(text).getAsJsonObject();
    }

    private Reply route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        if (!path.startsWith(API)) {
            throw new Fail(404, "Not found");
        }
        User u = authenticate(ex);
        if (u == null) {
            throw new Fail(401, "Invalid username or password");
        }
        String rest = path.substring(API.length()).replaceAll("\\.json$", "");
        List<String> s = new ArrayList<>(Arrays.asList(rest.split("/")));
        int page = 1;
        if (s.size() >= 3 && s.get(s.size() - 2).equals("page")) {
            page = Integer.parseInt(s.get(s.size() - 1));
            s = s.subList(0, s.size() - 2);
        }
        String m = ex.getRequestMethod();
        String first = s.get(0);
        String second = s.size() > 1 ? s.get(1) : "active";
        boolean numeric = second.matches("\\d+");
        int id = numeric ? Integer.parseInt(second) : -1;
        String action = s.size() > 2 ? s.get(2) : "";

        if (rest.equals("users/me")) {
            return ok(userJson(u));
        }
        if (rest.equals("generate_password")) {
            JsonObject o = new JsonObject();
            o.addProperty("password", generatePassword());
            return ok(o);
        }
        if (first.equals("passwords") || first.equals("projects")) {
            boolean pw = first.equals("passwords");
            if (s.size() == 1 && m.equals("POST")) {
                return pw ? createPassword(u, readBody(ex)) : createProject(u, readBody(ex));
            }
            if (s.size() <= 2 && second.matches("active|archived|favorite")) {
                return ok(pw ? passwordPage(u, second, null, 0, page) : projectPage(u, second, null, page));
            }
            if (s.size() == 3 && second.equals("search")) {
                String term = decodeTerm(s.get(2));
                return ok(pw ? passwordPage(u, "search", term, 0, 1) : projectPage(u, "search", term, 1));
            }
            if (numeric && s.size() <= 3) {
                return pw ? passwordAction(u, id, m + " " + action, ex) : projectAction(u, id, m + " " + action, page, ex);
            }
        }
        if (first.matches("favorite_passwords|favorite_projects") && numeric && s.size() == 2) {
            Set<Integer> favorites = first.equals("favorite_passwords")
                    ? visiblePassword(u, id).favorite_of : visibleProject(u, id).favorite_of;
            if (m.equals("DELETE")) {
                favorites.remove(u.id);
            } else {
                favorites.add(u.id);
            }
            return noContent();
        }
        throw new Fail(404, "Unknown API call: " + m + " " + path);
    }

    /** The app form-encodes the term and Retrofit percent-encodes it again as a path segment. */
    static String decodeTerm(String raw) throws IOException {
        String once = URLDecoder.decode(raw.replace("+", "%2B"), "UTF-8");
        return URLDecoder.decode(once, "UTF-8");
    }

    private String generatePassword() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789!@#$%&*?-_";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            b.append(chars.charAt(random.nextInt(chars.length())));
        }
        return b.toString();
    }

    static void require(User u, int have, int need, String what) {
        if (u.readOnly() && need > 10) {
            throw new Fail(403, "No permission to " + what + " (user with role Read Only)");
        }
        if (have < need) {
            throw new Fail(403, "No permission to " + what);
        }
    }

    static void requireReason(boolean missing, String what) {
        if (missing) {
            throw new Fail(403, "No permission to " + what
                    + " (the password is locked, you need to send the X-Unlock-Reason header to unlock it)");
        }
    }

    private Password visiblePassword(User u, int id) {
        Password w = store.passwords.get(id);
        if (w == null || store.passwordPermission(u, w) < 10) {
            throw new Fail(404, NO_PASSWORD);
        }
        return w;
    }

    private Project visibleProject(User u, int id) {
        Project p = store.projects.get(id);
        if (p == null) {
            throw new Fail(404, NO_PROJECT);
        }
        if (store.projectPermission(u, p) < 10) {
            throw new Fail(403, NO_PROJECT);
        }
        return p;
    }

    private static JsonArray page(List<JsonObject> rows, int page) {
        JsonArray a = new JsonArray();
        for (int i = Math.max(0, (page - 1) * PAGE_SIZE); i < rows.size() && i < page * PAGE_SIZE; i++) {
            a.add(rows.get(i));
        }
        return a;
    }

    static boolean matches(String term, String... fields) {
        for (String f : fields) {
            if (f != null && f.toLowerCase().contains(term.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    // ---- passwords ----

    /** kind: active, archived, favorite, search (with term) or project (with projectId). */
    private JsonArray passwordPage(User u, String kind, String term, int projectId, int page) {
        List<JsonObject> rows = new ArrayList<>();
        for (Password w : store.visiblePasswords(u)) {
            boolean archived = store.archived(w);
            boolean in;
            if (kind.equals("project")) {
                in = w.project_id == projectId;
            } else if (kind.equals("search")) {
                Project p = store.projects.get(w.project_id);
                in = matches(term, w.name, w.username, w.email, w.access_info, w.tags, w.notes, p == null ? null : p.name);
            } else if (kind.equals("archived")) {
                in = archived;
            } else {
                in = !archived && (kind.equals("active") || w.favorite_of.contains(u.id));
            }
            if (in) {
                rows.add(passwordRow(u, w));
            }
        }
        return page(rows, page);
    }

    private Reply passwordAction(User u, int id, String call, HttpExchange ex) throws IOException {
        Password w = visiblePassword(u, id);
        int perm = store.passwordPermission(u, w);
        String reason = ex.getRequestHeaders().getFirst("X-Unlock-Reason");
        boolean noReason = w.locked && reason == null;
        switch (call) {
            case "GET ":
                requireReason(noReason, "view this password");
                return ok(passwordDetail(u, w));
            case "PUT ":
                require(u, perm, 20, "edit this password");
                requireReason(noReason, "edit this password");
                editPassword(u, w, readBody(ex));
                return noContent();
            case "DELETE ":
                require(u, perm, 30, "delete this password");
                requireReason(noReason, "delete this password");
                store.passwords.remove(w.id);
                return noContent();
            case "PUT custom_fields":
                require(u, perm, 20, "edit this password");
                requireReason(noReason, "edit this password");
                editCustomFields(u, w, readBody(ex));
                return noContent();
            case "PUT lock":
                require(u, perm, 30, "lock this password");
                w.locked = true;
                return noContent();
            case "PUT unlock":
                require(u, perm, 30, "unlock this password");
                requireReason(reason == null, "unlock this password");
                w.locked = false;
                return noContent();
            case "GET security":
                if (u.readOnly()) {
                    throw new Fail(403, "No permission to view password security data (user with role Read Only)");
                }
                requireReason(noReason, "view password security data");
                JsonArray a = new JsonArray();
                for (User other : store.users.values()) {
                    int p = store.passwordPermission(other, w);
                    if (p >= 10) {
                        String label = p >= 30 ? "Manage" : p >= 20 ? "Edit data" : "Read";
                        a.add(securityRow(other, p, label, store.passwordGrantedVia(other, w)));
                    }
                }
                return ok(a);
            default:
                throw new Fail(404, "Unknown API call: " + call + " on password " + id);
        }
    }

    private void editPassword(User u, Password w, JsonObject b) {
        w.name = str(b, "name", w.name);
        w.username = str(b, "username", w.username);
        w.email = str(b, "email", w.email);
        w.password = str(b, "password", w.password);
        w.access_info = str(b, "access_info", w.access_info);
        w.tags = str(b, "tags", w.tags);
        w.notes = str(b, "notes", w.notes);
        w.expiry_date = str(b, "expiry_date", w.expiry_date);
        for (int i = 1; i <= 10; i++) {
            String data = str(b, "custom_data" + i, null);
            if (data != null && w.custom_fields[i - 1] != null) {
                w.custom_fields[i - 1].data = data;
            }
        }
        w.touch(u);
    }

    /** custom_labelN "" removes slot N; a label for an empty slot adds it. */
    private void editCustomFields(User u, Password w, JsonObject b) {
        for (int i = 1; i <= 10; i++) {
            String label = str(b, "custom_label" + i, null);
            if (label == null) {
                continue;
            }
            CustomField f = w.custom_fields[i - 1];
            if (label.isEmpty()) {
                f = null;
            } else {
                if (f == null) {
                    f = new CustomField();
                    f.data = "";
                }
                f.label = label;
                f.type = str(b, "custom_type" + i, f.type == null ? "Text" : f.type);
            }
            w.custom_fields[i - 1] = f;
        }
        w.touch(u);
    }

    private Reply createPassword(User u, JsonObject b) {
        Project p = visibleProject(u, b.has("project_id") ? b.get("project_id").getAsInt() : 0);
        require(u, store.projectPermission(u, p), 30, "create passwords in this project");
        if (str(b, "name", "").trim().isEmpty()) {
            throw new Fail(400, "The password name cannot be empty");
        }
        Password w = new Password();
        w.id = store.nextId++;
        w.project_id = p.id;
        for (int i = 1; i <= 10; i++) {
            JsonElement e = b.get("custom_field" + i);
            if (e != null && e.isJsonObject()) {
                CustomField f = new CustomField();
                f.type = str(e.getAsJsonObject(), "type", "Text");
                f.label = str(e.getAsJsonObject(), "label", "");
                f.data = str(e.getAsJsonObject(), "data", "");
                w.custom_fields[i - 1] = f;
            }
        }
        editPassword(u, w, b);
        w.managed_by = u.id;
        w.created_by = u.id;
        w.created_on = w.updated_on;
        store.passwords.put(w.id, w);
        return created(w.id);
    }

    // ---- projects ----

    /** kind: active, archived, favorite or search (with term). */
    private JsonArray projectPage(User u, String kind, String term, int page) {
        List<JsonObject> rows = new ArrayList<>();
        for (Project p : store.visibleProjects(u)) {
            boolean in;
            if (kind.equals("search")) {
                in = matches(term, p.name, p.tags, p.notes);
            } else if (kind.equals("archived")) {
                in = p.archived;
            } else {
                in = !p.archived && (kind.equals("active") || p.favorite_of.contains(u.id));
            }
            if (in) {
                rows.add(projectRow(u, p));
            }
        }
        return page(rows, page);
    }

    private Reply projectAction(User u, int id, String call, int page, HttpExchange ex) throws IOException {
        if (id == 0 && call.equals("GET subprojects")) {
            return ok(subprojects(u, 0));
        }
        Project p = visibleProject(u, id);
        int perm = store.projectPermission(u, p);
        switch (call) {
            case "GET ":
                return ok(projectDetail(u, p));
            case "GET subprojects":
                return ok(subprojects(u, id));
            case "GET passwords":
                return ok(passwordPage(u, "project", null, id, page));
            case "PUT ":
                require(u, perm, 60, "edit this project");
                JsonObject b = readBody(ex);
                p.name = str(b, "name", p.name);
                p.notes = str(b, "notes", p.notes);
                p.tags = str(b, "tags", p.tags);
                p.touch(u);
                return noContent();
            case "DELETE ":
                require(u, perm, 60, "delete this project");
                store.deleteProject(p);
                return noContent();
            case "PUT archive":
            case "PUT unarchive":
                require(u, perm, 60, "archive or unarchive this project");
                p.archived = call.equals("PUT archive");
                p.touch(u);
                return noContent();
            case "GET security":
                require(u, perm, 60, "view project security data");
                JsonArray a = new JsonArray();
                for (User other : store.users.values()) {
                    int q = store.projectPermission(other, p);
                    if (q >= 10) {
                        a.add(securityRow(other, q, projectPermissionLabel(q), store.projectGrantedVia(other, p)));
                    }
                }
                return ok(a);
            default:
                throw new Fail(404, "Unknown API call: " + call + " on project " + id);
        }
    }

    private Reply createProject(User u, JsonObject b) {
        if (!u.role.matches("Admin|IT|Project Manager")) {
            throw new Fail(403, "No permission to create projects (user with role " + u.role + ")");
        }
        int parentId = b.has("parent_id") ? b.get("parent_id").getAsInt() : 0;
        if (parentId != 0) {
            require(u, store.projectPermission(u, visibleProject(u, parentId)), 30, "create sub-projects here");
        }
        if (str(b, "name", "").trim().isEmpty()) {
            throw new Fail(400, "The project name cannot be empty");
        }
        Project p = new Project();
        p.id = store.nextId++;
        p.parent_id = parentId;
        p.name = str(b, "name", "");
        p.notes = str(b, "notes", "");
        p.tags = str(b, "tags", "");
        p.managed_by = u.id;
        p.created_by = u.id;
        p.touch(u);
        p.created_on = p.updated_on;
        p.permissions.put(u.id, 60);
        store.projects.put(p.id, p);
        return created(p.id);
    }

    private JsonArray subprojects(User u, int parentId) {
        JsonArray a = new JsonArray();
        for (Project p : childrenOf(u, parentId)) {
            JsonObject o = new JsonObject();
            o.addProperty("id", p.id);
            o.addProperty("name", p.name);
            o.addProperty("has_children", flag(!childrenOf(u, p.id).isEmpty()));
            o.addProperty("num_pwds", countPasswords(u, p.id, false));
            o.addProperty("num_pwds_branch", countPasswords(u, p.id, true) - countPasswords(u, p.id, false));
            o.addProperty("archived", flag(p.archived));
            o.addProperty("favorite", flag(p.favorite_of.contains(u.id)));
            a.add(o);
        }
        return a;
    }

    private List<Project> childrenOf(User u, int id) {
        List<Project> out = new ArrayList<>();
        for (Project p : store.visibleProjects(u)) {
            if (p.parent_id == id) {
                out.add(p);
            }
        }
        return out;
    }

    /** Passwords the user sees in the project, with branch also those in its sub-projects. */
    private int countPasswords(User u, int projectId, boolean branch) {
        int n = 0;
        for (Password w : store.passwords.values()) {
            if (w.project_id == projectId && store.passwordPermission(u, w) >= 10) {
                n++;
            }
        }
        if (branch) {
            for (Project c : childrenOf(u, projectId)) {
                n += countPasswords(u, c.id, true);
            }
        }
        return n;
    }

    static String projectPermissionLabel(int p) {
        return p >= 60 ? "Manage" : p >= 30 ? "Read / add passwords" : p >= 20 ? "Read / edit passwords" : "Read";
    }

    // ---- JSON, named as the app's Items classes ----

    static String flag(boolean b) {
        return b ? "true" : "false";
    }

    static String str(JsonObject o, String name, String fallback) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? fallback : e.getAsString();
    }

    /** Item_Security_User.User: users/me and the security lists. */
    private static JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        o.addProperty("name", u.name);
        o.addProperty("role", u.role);
        return o;
    }

    /** The nested User of the detail and project classes (managed_by, created_by, updated_by). */
    private JsonObject userRef(int id) {
        User u = store.users.get(id);
        JsonObject o = new JsonObject();
        o.addProperty("name", u == null ? "" : u.name);
        return o;
    }

    private static JsonObject securityRow(User other, int perm, String label, String via) {
        JsonObject permission = new JsonObject();
        permission.addProperty("id", perm);
        permission.addProperty("label", label);
        JsonObject o = new JsonObject();
        o.add("user", userJson(other));
        o.add("permission", permission);
        o.addProperty("granted_via", via);
        return o;
    }

    /** Item_Password; its password field is left out so that the app fetches it on Show. */
    private JsonObject passwordRow(User u, Password w) {
        Project p = store.projects.get(w.project_id);
        JsonObject project = new JsonObject();
        project.addProperty("id", w.project_id);
        project.addProperty("name", p == null ? "" : p.name);
        JsonObject o = new JsonObject();
        o.addProperty("id", w.id);
        o.addProperty("name", w.name);
        o.addProperty("username", w.username);
        o.addProperty("email", w.email);
        o.addProperty("access_info", w.access_info);
        o.addProperty("tags", w.tags);
        o.addProperty("notes_snippet", w.notes.length() > 100 ? w.notes.substring(0, 100) : w.notes);
        o.addProperty("expiry_date", w.expiry_date);
        o.addProperty("expiry_status", Store.expiryStatus(w.expiry_date));
        o.addProperty("updated_on", w.updated_on);
        o.addProperty("archived", flag(store.archived(w)));
        o.addProperty("favorite", flag(w.favorite_of.contains(u.id)));
        o.addProperty("locked", flag(w.locked));
        o.add("project", project);
        return o;
    }

    /** Item_Detall_Password. */
    private JsonObject passwordDetail(User u, Password w) {
        JsonObject o = passwordRow(u, w);
        o.remove("notes_snippet");
        o.addProperty("password", w.password);
        o.addProperty("notes", w.notes);
        o.add("managed_by", userRef(w.managed_by));
        o.add("created_by", userRef(w.created_by));
        o.addProperty("created_on", w.created_on);
        o.add("updated_by", userRef(w.updated_by));
        for (int i = 0; i < 10; i++) {
            CustomField f = w.custom_fields[i];
            if (f != null) {
                JsonObject c = new JsonObject();
                c.addProperty("type", f.type);
                c.addProperty("label", f.label);
                c.addProperty("data", f.data);
                o.add("custom_field" + (i + 1), c);
            }
        }
        return o;
    }

    /** Item_Project. */
    private JsonObject projectRow(User u, Project p) {
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        o.addProperty("name", p.name);
        o.addProperty("tags", p.tags);
        o.addProperty("updated_on", p.updated_on);
        o.addProperty("favorite", flag(p.favorite_of.contains(u.id)));
        o.add("managed_by", userRef(p.managed_by));
        return o;
    }

    /** Item_Detall_Project. */
    private JsonObject projectDetail(User u, Project p) {
        int perm = store.projectPermission(u, p);
        JsonObject permission = new JsonObject();
        permission.addProperty("id", perm);
        JsonObject o = projectRow(u, p);
        o.addProperty("parent_id", p.parent_id);
        o.addProperty("notes", p.notes);
        o.addProperty("archived", flag(p.archived));
        o.addProperty("user_can_create_passwords", flag(perm >= 30));
        o.add("user_permission", permission);
        o.add("created_by", userRef(p.created_by));
        o.addProperty("created_on", p.created_on);
        o.add("updated_by", userRef(p.updated_by));
        return o;
    }
}
