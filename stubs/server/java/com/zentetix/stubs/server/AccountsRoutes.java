package com.zentetix.stubs.server;

import static com.zentetix.stubs.server.Rows.list;
import static com.zentetix.stubs.server.Rows.map;
import static com.zentetix.stubs.server.Rows.s;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in answers for the accounts: e-mail login (dologin, also the authentication service's),
 * Facebook sign-in (userexists, dofblogin, and the Graph paths /me, /me/feed of the simple-fb
 * stand-in), registration (doregister, the system_register form and its post_url registerform),
 * password recovery (recoverpwd), the In4You and Edilab logins (doin4ulogin, getlocations,
 * authin4u, doin4ulogout), from data/accounts.json. Credentials are checked as each call sends
 * them: usr/pwd md5 in dologin, email md5 in the Facebook calls, plain usr with md5 pwd in
 * doregister, plain usr/pwd in doin4ulogin. New users and sessions stay in memory.
 */
final class AccountsRoutes {

    private AccountsRoutes() {
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> db() throws Exception {
        return (Map<String, Object>) StubServer.data("accounts");
    }

    static String md5(String text) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }

    private static Map<String, Object> fail(String code, String message) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("code", code);
        out.put("message", message);
        return out;
    }

    /** The user whose e-mail, as sent (plain, or md5 when hashed), names; null when none. */
    private static Map<String, Object> user(String email, boolean hashed) throws Exception {
        for (Map<String, Object> u : list(db(), "users")) {
            String mail = s(u, "email");
            if (hashed ? (md5(mail).equals(email) || md5(mail.toLowerCase()).equals(email)) : mail.equalsIgnoreCase(email.trim())) return u;
        }
        return null;
    }

    private static boolean passwordMd5Is(Map<String, Object> u, String pwdMd5) throws Exception {
        String stored = u.containsKey("password") ? md5(s(u, "password")) : s(u, "pwd_md5");
        return !pwdMd5.isEmpty() && stored.equals(pwdMd5);
    }

    /** A new session for the user: the fields the app stores, with a fresh token. */
    private static Map<String, Object> session(Map<String, Object> u) throws Exception {
        String token = UUID.randomUUID().toString().replace("-", "");
        map(db().computeIfAbsent("sessions", k -> new LinkedHashMap<>())).put(token, s(u, "uniqid"));
        Map<String, Object> out = new LinkedHashMap<>();
        for (String k : new String[]{"uniqid", "email", "name", "surname", "nickname", "phone", "image_url"}) out.put(k, s(u, k));
        out.put("complete_name", (s(u, "name") + " " + s(u, "surname")).trim());
        out.put("token", token);
        return out;
    }

    private static Map<String, Object> facebookProfile() throws Exception {
        Map<String, Object> fb = map(db().get("facebook"));
        for (Map<String, Object> p : list(fb, "profiles")) if (s(p, "id").equals(s(fb, "signed_in"))) return p;
        return null;
    }

    static void register() {
        // E-mail login, legacy screen and MIAAuthenticationService: usr = md5(e-mail), pwd = md5(password).
        StubServer.ROUTES.put("/auth/dologin.php", r -> {
            if (r.param("appid").isEmpty()) return fail("400", "Missing application id");
            Map<String, Object> u = user(r.param("usr"), true);
            if (u == null) return fail("404", "No account uses this e-mail address");
            if (!passwordMd5Is(u, r.param("pwd"))) return fail("401", "The password is not correct");
            return session(u);
        });

        // Facebook user check, email = md5: 406 not registered, 407 registered with Facebook, 404 registered without.
        StubServer.ROUTES.put("/auth/userexists.php", r -> {
            Map<String, Object> u = user(r.param("email"), true);
            if (u == null) return fail("406", "No account uses this e-mail address");
            if (!s(u, "fb_user_id").isEmpty() && s(u, "fb_user_id").equals(r.param("fb_user_id"))) return fail("407", "Registered with Facebook");
            return fail("404", "An account with this e-mail address already exists");
        });

        // Facebook login, email = md5, with the Facebook id and token (and pwd = md5 after a registration).
        StubServer.ROUTES.put("/auth/dofblogin.php", r -> {
            Map<String, Object> u = user(r.param("email"), true);
            if (u == null || r.param("fb_access_token").isEmpty() || !s(u, "fb_user_id").equals(r.param("fb_user_id")))
                return fail("403", "Facebook sign-in refused");
            if (!r.param("pwd").isEmpty() && !passwordMd5Is(u, r.param("pwd"))) return fail("403", "The password is not correct");
            return session(u);
        });

        // Registration, usr plain, pwd md5. With Facebook (registered_with_facebook=1): 200 / 404 exists.
        // Native form: 200 / 504 exists / 506 passwords differ or terms not accepted.
        StubServer.ROUTES.put("/auth/doregister.php", r -> {
            boolean facebook = r.param("registered_with_facebook").equals("1");
            String email = r.param("usr").trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || r.param("pwd").isEmpty())
                return fail(facebook ? "400" : "506", "E-mail and password are required");
            if (user(email, false) != null) return fail(facebook ? "404" : "504", "An account with this e-mail address already exists");
            if (!facebook && (!r.param("pwd").equals(r.param("pwd_confirm")) || !r.param("terms_condition").equals("1")))
                return fail("506", "The registration data is not valid");
            addUser(r, email, facebook ? r.param("fb_user_id") : "");
            return fail("200", "Registration complete");
        });

        // The server registration form (getform with request_type=system_register); other forms go on to the forms stand-in.
        final StubServer.Route forms = StubServer.ROUTES.get("/getform.php");
        StubServer.ROUTES.put("/getform.php", r -> {
            if (!r.param("request_type").equals("system_register")) {
                return forms != null ? forms.handle(r) : StubServer.Reply.json(404, fail("404", "no form " + r.param("request_type")));
            }
            Map<String, Object> out = new LinkedHashMap<>(map(db().get("registration_form")));
            out.put("request_type", "system_register");
            return out;
        });

        // The registration form's post_url: fields by name, pwd md5.
        StubServer.ROUTES.put("/auth/registerform.php", r -> {
            String email = r.param("usr").trim();
            if (r.param("name").trim().isEmpty() || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || r.param("pwd").isEmpty())
                return Map.of("code", 201, "message", "Name, e-mail and password are required");
            if (user(email, false) != null) return Map.of("code", 409, "message", "An account with " + email + " already exists");
            addUser(r, email, "");
            return Map.of("code", 200, "message", "Welcome " + r.param("name").trim() + ", your account is ready.");
        });

        // Password recovery, email plain.
        StubServer.ROUTES.put("/auth/recoverpwd.php", r -> {
            Map<String, Object> u = user(r.param("email"), false);
            if (u == null) return fail("404", "No account uses " + r.param("email").trim());
            return fail("200", "We have sent a new password to " + s(u, "email"));
        });

        // In4You login (usr, pwd plain): {token, uniqid} or {code, message}. Edilab (with bdate, location_id):
        // {token} or {error:{code, message}}.
        StubServer.ROUTES.put("/auth/doin4ulogin.php", r -> {
            boolean edilab = r.params.containsKey("bdate");
            Map<String, Object> found = null;
            for (Map<String, Object> u : list(db(), "in4you")) {
                if (s(u, "username").equalsIgnoreCase(r.param("usr").trim()) && s(u, "password").equals(r.param("pwd"))) found = u;
            }
            String error = found == null ? "Wrong username or password"
                    : edilab && !s(found, "bdate").equals(r.param("bdate").trim()) ? "Wrong date of birth"
                    : edilab && !s(found, "location_id").equals(r.param("location_id")) ? "Not a member of this location" : null;
            if (error != null) return edilab ? Map.of("error", fail("401", error)) : fail("401", error);
            String token = "in4u-" + UUID.randomUUID().toString().replace("-", "");
            map(db().computeIfAbsent("in4you_sessions", k -> new LinkedHashMap<>())).put(token, s(found, "customerid"));
            return edilab ? Map.of("token", token) : Map.of("code", "200", "token", token, "uniqid", s(found, "customerid"));
        });

        // In4You logout: the session token ends; 401 when it is unknown.
        StubServer.ROUTES.put("/auth/doin4ulogout.php", r -> {
            Object ended = map(db().computeIfAbsent("in4you_sessions", k -> new LinkedHashMap<>())).remove(r.param("token"));
            return ended != null ? Map.of("code", 200) : fail("401", "No In4You session for this token");
        });

        // In4You session check: the token when the one sent is open, 404 otherwise.
        StubServer.ROUTES.put("/v2/authin4u.php", r -> {
            Map<String, Object> open = map(db().computeIfAbsent("in4you_sessions", k -> new LinkedHashMap<>()));
            return open.containsKey(r.param("token")) ? Map.of("token", r.param("token")) : fail("404", "No In4You session");
        });

        // Edilab locations.
        StubServer.ROUTES.put("/v2/getlocations.php", r -> Map.of("data", list(db(), "locations")));

        // Graph /me of the signed-in Facebook profile, with the asked fields and a picture.
        StubServer.ROUTES.put("/me", r -> {
            Map<String, Object> p = facebookProfile();
            if (p == null || r.param("access_token").isEmpty()) return StubServer.Reply.json(401, Map.of("error", Map.of("message", "Invalid OAuth access token")));
            Map<String, Object> out = new LinkedHashMap<>();
            for (String field : r.param("fields").split(",")) {
                String name = field.replaceAll("[.{(].*", "").trim();
                if (name.equals("picture")) out.put("picture", Map.of("data", Map.of("url", "https://graph.facebook.com/" + s(p, "id") + "/picture.png")));
                else if (p.containsKey(name)) out.put(name, p.get(name));
            }
            out.put("id", s(p, "id"));
            return out;
        });

        // Graph /me/feed: the post is kept, its id comes back.
        StubServer.ROUTES.put("/me/feed", r -> {
            Map<String, Object> p = facebookProfile();
            if (p == null || r.param("access_token").isEmpty()) return StubServer.Reply.json(401, Map.of("error", Map.of("message", "Invalid OAuth access token")));
            List<Map<String, Object>> posts = list(db(), "posts");
            posts.add(new LinkedHashMap<>(r.params));
            return Map.of("id", s(p, "id") + "_" + posts.size());
        });
    }

    private static void addUser(StubServer.Req r, String email, String fbUserId) throws Exception {
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("uniqid", "u" + (2000 + list(db(), "users").size()));
        u.put("email", email);
        u.put("pwd_md5", r.param("pwd"));
        u.put("name", r.param("name").trim());
        u.put("surname", r.param("surname").trim());
        u.put("nickname", "");
        u.put("phone", r.param("mobile"));
        u.put("image_url", "");
        u.put("fb_user_id", fbUserId);
        list(db(), "users").add(u);
    }
}
