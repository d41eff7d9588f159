// Part of the stand-in for the password-manager web service: the in-memory data, its seed and the permission rules.
package stubservice;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

class Store {
    static final int SOON_DAYS = 14;

    static class User {
        int id;
        String username;
        String password;
        String name;
        String role;

        boolean readOnly() {
            return "Read only".equals(role);
        }
    }

    static class CustomField {
        String type;
        String label;
        String data;
    }

    /** What projects and passwords have in common. */
    static class Entry {
        int id;
        String name = "";
        String notes = "";
        String tags = "";
        int managed_by;
        int created_by;
        int updated_by;
        String created_on;
        String updated_on;
        Map<Integer, Integer> permissions = new HashMap<>();
        Set<Integer> favorite_of = new HashSet<>();

        void touch(User u) {
            updated_by = u.id;
            updated_on = now();
        }
    }

    static class Project extends Entry {
        int parent_id;
        boolean archived;
    }

    static class Password extends Entry {
        int project_id;
        String username = "";
        String email = "";
        String password = "";
        String access_info = "";
        String expiry_date = "";
        boolean locked;
        CustomField[] custom_fields = new CustomField[10];
    }

    static final Comparator<Entry> BY_NAME = new Comparator<Entry>() {
        @Override
        public int compare(Entry a, Entry b) {
            int c = a.name.compareToIgnoreCase(b.name);
            return c != 0 ? c : a.id - b.id;
        }
    };

    static class Seed {
        List<User> users;
        List<Project> projects;
        List<Password> passwords;
    }

    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<Integer, Project> projects = new LinkedHashMap<>();
    final Map<Integer, Password> passwords = new LinkedHashMap<>();
    int nextId = 1;

    static Store load(String file) throws IOException {
        Seed seed;
        try (Reader r = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            seed = new Gson().fromJson(r, Seed.class);
        }
        Store s = new Store();
        for (User u : seed.users) {
            s.users.put(u.id, u);
        }
        for (Project p : seed.projects) {
            s.projects.put(p.id, p);
            s.nextId = Math.max(s.nextId, p.id + 1);
        }
        for (Password w : seed.passwords) {
            w.expiry_date = resolveDate(w.expiry_date);
            w.custom_fields = Arrays.copyOf(w.custom_fields, 10);
            s.passwords.put(w.id, w);
            s.nextId = Math.max(s.nextId, w.id + 1);
        }
        return s;
    }

    /** "today", "today+5" and "today-10" in the seed become dates relative to the start day. */
    static String resolveDate(String d) {
        if (d == null || !d.startsWith("today")) {
            return d == null ? "" : d;
        }
        int days = d.length() > 5 ? Integer.parseInt(d.substring(5).replace("+", "")) : 0;
        return LocalDate.now().plusDays(days).toString();
    }

    static String expiryStatus(String d) {
        if (d == null || d.isEmpty()) {
            return "0";
        }
        try {
            long days = ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(d));
            return days < 0 ? "2" : days == 0 ? "1" : days <= SOON_DAYS ? "3" : "0";
        } catch (Exception e) {
            return "0";
        }
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    User login(String username, String password) {
        for (User u : users.values()) {
            if (u.username.equals(username) && u.password.equals(password)) {
                return u;
            }
        }
        return null;
    }

    /** 10 read, 20 edit passwords, 30 add passwords, 60 manage; inherited from the parent when not set. */
    int projectPermission(User u, Project p) {
        if (p == null) {
            return 0;
        }
        if (u.role.equals("Admin")) {
            return 60;
        }
        Integer own = p.permissions.get(u.id);
        int v = own != null ? own : projectPermission(u, projects.get(p.parent_id));
        return u.readOnly() ? Math.min(v, 10) : v;
    }

    /** 10 read, 20 edit, 30 manage; a permission set on the password wins over the project's. */
    int passwordPermission(User u, Password w) {
        if (u.role.equals("Admin")) {
            return 30;
        }
        Integer own = w.permissions.get(u.id);
        int v;
        if (own != null) {
            v = own;
        } else {
            int p = projectPermission(u, projects.get(w.project_id));
            v = p >= 60 ? 30 : p >= 20 ? 20 : p >= 10 ? 10 : 0;
        }
        return u.readOnly() ? Math.min(v, 10) : v;
    }

    String projectGrantedVia(User u, Project p) {
        if (u.role.equals("Admin")) {
            return "Role Admin";
        }
        for (Project q = p; q != null; q = projects.get(q.parent_id)) {
            if (q.permissions.containsKey(u.id)) {
                return q == p ? "Project" : "Parent project: " + q.name;
            }
        }
        return "";
    }

    String passwordGrantedVia(User u, Password w) {
        if (!u.role.equals("Admin") && w.permissions.containsKey(u.id)) {
            return "Password";
        }
        return projectGrantedVia(u, projects.get(w.project_id));
    }

    boolean archived(Password w) {
        Project p = projects.get(w.project_id);
        return p != null && p.archived;
    }

    List<Password> visiblePasswords(User u) {
        List<Password> out = new ArrayList<>();
        for (Password w : passwords.values()) {
            if (passwordPermission(u, w) >= 10) {
                out.add(w);
            }
        }
        Collections.sort(out, BY_NAME);
        return out;
    }

    List<Project> visibleProjects(User u) {
        List<Project> out = new ArrayList<>();
        for (Project p : projects.values()) {
            if (projectPermission(u, p) >= 10) {
                out.add(p);
            }
        }
        Collections.sort(out, BY_NAME);
        return out;
    }

    void deleteProject(Project p) {
        for (Project c : new ArrayList<>(projects.values())) {
            if (c.parent_id == p.id) {
                deleteProject(c);
            }
        }
        for (Password w : new ArrayList<>(passwords.values())) {
            if (w.project_id == p.id) {
                passwords.remove(w.id);
            }
        }
        projects.remove(p.id);
    }
}
