// Stand-in for the app's JSON server https://HOST/smartApp/json/NAME.php (plain GETs, JSON answers) and for
// the image files the app loads from the same host and from Server.YOUTUBE_IMG (/vi/YT_ID/hqdefault.jpg, a film's
// trailer image). Every answer is computed from the request and the data in stubs/server/data.json (read afresh
// at each start; system property "standin.data" overrides the path); files named by the data are served from
// stubs/server/files/ (or "standin.files"), anything else is a 404.
package server;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.*;

public class StandInServer {
    private final HttpServer http;
    private final JsonObject d;
    private final Path files;
    private final LocalDate today = LocalDate.now();

    private StandInServer(int port) throws IOException {
        d = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(System.getProperty("standin.data",
                "stubs/server/data.json"))), StandardCharsets.UTF_8)).getAsJsonObject();
        files = Paths.get(System.getProperty("standin.files", "stubs/server/files"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    public static StandInServer start(int port) throws IOException { return new StandInServer(port); }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws IOException {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8080).url());
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = null;
        String type = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/smartApp/json/") && path.endsWith(".php")) {
                JsonElement answer;
                synchronized (d) {
                    answer = answer(path.substring(15), query(ex.getRequestURI().getRawQuery()),
                            "http://" + ex.getRequestHeaders().getFirst("Host"));
                }
                if (answer != null) body = answer.toString().getBytes(StandardCharsets.UTF_8);
            } else if (named(path)) {
                Path f = files.resolve(path.substring(path.lastIndexOf('/') + 1));
                if (Files.isRegularFile(f)) { body = Files.readAllBytes(f); type = "image/png"; }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (body == null) { ex.sendResponseHeaders(404, -1); ex.close(); return; }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream o = ex.getResponseBody()) { o.write(body); }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String p : raw.split("&")) {
            int i = p.indexOf('=');
            String k = i < 0 ? p : p.substring(0, i), v = i < 0 ? "" : p.substring(i + 1);
            try { v = URLDecoder.decode(v, "UTF-8"); } catch (Exception e) { /* keep it raw */ }
            q.put(k, v);
        }
        return q;
    }

    // ---- endpoints ----

    private JsonElement answer(String name, Map<String, String> q, String base) {
        JsonObject u = user(q);
        switch (name) {
            case "init.php": {
                JsonObject o = new JsonObject();
                JsonArray rules = new JsonArray();
                for (JsonObject r : objs(d.getAsJsonArray("regolamenti"))) rules.add(obj("id", s(r, "id"), "text", s(r, "text")));
                o.add("regolamenti", rules);
                o.add("locations", locations());
                o.add("categorie", categories());
                return o;
            }
            case "get_locations.php": return locations();
            case "get_categories.php": return categories();
            case "get_home_content.php": return home(q);
            case "get_new_companies.php": {
                JsonArray a = new JsonArray();
                for (JsonObject c : objs(d.getAsJsonArray("companies"))) if (c.get("nuovo").getAsBoolean()) a.add(company(c));
                return a;
            }
            case "get_awards.php": {
                JsonObject o = d.getAsJsonObject("awards").deepCopy();
                for (JsonObject a : objs(o.getAsJsonArray("lista")))
                    if (!s(a, "img").isEmpty()) a.addProperty("img", base + "/files/premi/" + s(a, "img"));
                return o;
            }
            case "login_new.php": {
                if (u == null) return obj("message", "Username o password errati");
                JsonObject o = obj("message", "Ok");
                o.add("data", obj("cardID", s(u, "cardID"), "firstName", s(u, "firstName"), "lastName", s(u, "lastName")));
                return o;
            }
            case "get_user_details_new.php": return u == null ? obj("code", "401", "message", "Utente non riconosciuto") : profile(u, base);
            case "set_token.php": return setToken(q, u);
            case "unset_token.php":
                if (u == null) return obj("success", "0");
                remove(u.getAsJsonArray("tokens"), q.getOrDefault("token", ""));
                return obj("success", "1");
            case "get_notification_types.php": return notificationTypes(u);
            case "register.php": return register(q);
            case "get_credentials.php": {
                for (JsonObject x : objs(d.getAsJsonArray("users")))
                    if (s(x, "cardID").equalsIgnoreCase(q.getOrDefault("card", "").trim())
                            && s(x, "birthDate").equals(isoDate(q.getOrDefault("data_nascita", ""))))
                        return obj("code", "200", "message", "Il tuo username è <b>" + s(x, "username")
                                + "</b>. A breve riceverai una email con i tuoi dati di accesso all'indirizzo " + s(x, "email") + ".");
                return obj("code", "404", "message", "Nessun possessore trovato con questa card e questa data di nascita.");
            }
            case "get_dc_privacy.php": return d.get("privacy");
            case "get_companies.php": return companies(q);
            case "get_companies_map.php": {
                JsonArray a = new JsonArray();
                for (JsonObject c : objs(d.getAsJsonArray("companies"))) {
                    JsonObject l = c.getAsJsonArray("location").get(0).getAsJsonObject();
                    a.add(obj("id", s(c, "id"), "name", s(c, "name"), "cat", subName(c.getAsJsonArray("categories").get(0).getAsString()),
                            "rist", s(c, "ristorazione"), "lat", s(l, "latitude"), "lon", s(l, "longitude")));
                }
                return a;
            }
            case "get_company_details.php": {
                JsonObject c = byId("companies", "id", q.get("id"));
                return c == null ? obj("id", "") : details(c, u, base);
            }
            case "get_company_menu.php": {
                JsonObject c = byId("companies", "id", q.get("id"));
                return c == null || !c.has("menu") ? new JsonArray() : c.get("menu");
            }
            case "add_bookmark_new.php":
            case "remove_bookmark_new.php": {
                if (u == null) return new JsonArray();
                JsonArray b = u.getAsJsonArray("bookmarks");
                String id = q.getOrDefault("id", "");
                remove(b, id);
                if (name.startsWith("add") && byId("companies", "id", id) != null) b.add(id);
                return bookmarks(u);
            }
            case "get_user_bookmarks_new.php": return u == null ? new JsonArray() : bookmarks(u);
            case "get_evaluation_types.php": {
                JsonElement t = d.getAsJsonObject("evaluation_types").get(q.getOrDefault("companyType", ""));
                return t == null ? new JsonArray() : t;
            }
            case "save_evaluation_new.php": return saveEvaluation(q, u);
            case "get_news.php": return d.get("news");
            case "get_offers.php": return d.get("offers");
            case "get_events.php": return d.get("events");
            case "get_dc_rules.php": {
                JsonArray a = new JsonArray();
                for (JsonObject r : objs(d.getAsJsonArray("regolamenti"))) {
                    JsonObject x = obj("label", s(r, "label"));
                    x.add("regolamento", r.get("regolamento"));
                    a.add(x);
                }
                return a;
            }
            case "get_dcg_info.php": return d.get("dcg_info");
            case "get_movie_details.php": {
                JsonObject f = byId("films", "id_film", q.get("id_film"));
                if (f == null) return obj("movies", null);
                JsonObject m = f.deepCopy();
                for (JsonObject ci : objs(m.getAsJsonArray("cinema"))) {
                    JsonObject c = byId("companies", "id", s(ci, "id_convenzionato"));
                    JsonObject l = c.getAsJsonArray("location").get(0).getAsJsonObject();
                    ci.addProperty("nome_conv", s(c, "name"));
                    ci.addProperty("comune_id", s(l, "city_id"));
                    ci.addProperty("provincia_id", s(province(s(l, "city_id")), "id"));
                }
                JsonObject o = new JsonObject();
                o.add("movies", m);
                return o;
            }
            case "get_special_menus.php": {
                JsonArray a = new JsonArray();
                for (JsonObject m : objs(d.getAsJsonArray("special_menus"))) {
                    JsonObject c = byId("companies", "id", s(m, "convenzionato_id")), x = m.deepCopy();
                    for (String k : new String[]{"name", "ristorazione", "quality", "logoSrc"}) x.add(k, c.get(k));
                    x.add("location", company(c).get("location"));
                    a.add(x);
                }
                return a;
            }
            default: return null;
        }
    }

    private JsonArray locations() {
        JsonArray a = new JsonArray();
        for (JsonObject p : objs(d.getAsJsonArray("provinces"))) {
            JsonObject x = obj("id", s(p, "id"), "nome", s(p, "nome"));
            x.add("citta", p.get("citta"));
            a.add(x);
        }
        return a;
    }

    private JsonArray categories() {
        JsonArray a = new JsonArray();
        for (JsonObject c : objs(d.getAsJsonArray("categories"))) {
            JsonArray subs = new JsonArray();
            for (JsonObject s : objs(c.getAsJsonArray("subcategories"))) {
                int n = 0;
                for (JsonObject co : objs(d.getAsJsonArray("companies")))
                    if (contains(co.getAsJsonArray("categories"), s(s, "id"))) n++;
                subs.add(obj("id", s(s, "id"), "nome", s(s, "nome"), "n_conv", String.valueOf(n)));
            }
            JsonObject x = obj("id", s(c, "id"), "nome", s(c, "nome"));
            x.add("subcategories", subs);
            a.add(x);
        }
        return a;
    }

    private JsonObject home(Map<String, String> q) {
        JsonObject h = d.getAsJsonObject("home").deepCopy();
        String prov = q.getOrDefault("provincia", ""), city = q.getOrDefault("comune", "");
        JsonArray movies = new JsonArray(), news = new JsonArray();
        for (JsonObject f : objs(d.getAsJsonArray("films"))) {
            JsonArray cin = new JsonArray();
            boolean here = prov.isEmpty();
            for (JsonObject ci : objs(f.getAsJsonArray("cinema"))) {
                String cityId = s(company(byId("companies", "id", s(ci, "id_convenzionato"))).getAsJsonArray("location")
                        .get(0).getAsJsonObject(), "city_id");
                String provId = s(province(cityId), "id");
                cin.add(obj("provincia_id", provId, "comune_id", cityId));
                here |= provId.equals(prov) && (city.isEmpty() || cityId.equals(city));
            }
            if (!here) continue;
            JsonObject m = obj("id_film", s(f, "id_film"), "titolo", s(f, "titolo"), "genere", s(f, "genere"));
            m.add("cinema", cin);
            movies.add(m);
        }
        for (JsonObject c : objs(d.getAsJsonArray("companies")))
            if (c.get("nuovo").getAsBoolean() && (prov.isEmpty() || inPlace(c, prov, ""))) news.add(company(c));
        h.add("movies", movies);
        h.add("new_companies", news);
        h.add("search_flags", d.get("search_flags"));
        return h;
    }

    private JsonObject profile(JsonObject u, String base) {
        LocalDate exp = today.plusDays(u.get("scadenza_giorni").getAsLong());
        String day = exp.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        String stato = exp.isBefore(today) ? "0" : exp.isBefore(today.plusDays(31)) ? "1" : "2";
        int saldo = 0;
        for (JsonObject p : objs(u.getAsJsonArray("Punti"))) saldo += Integer.parseInt(s(p, "qta"));
        int sx = 0, dx = -1;
        for (JsonObject a : objs(d.getAsJsonObject("awards").getAsJsonArray("lista"))) {
            int p = Integer.parseInt(s(a, "punti"));
            if (p <= saldo) sx = Math.max(sx, p); else if (dx < 0 || p < dx) dx = p;
        }
        JsonObject o = obj("code", "200", "cardID", s(u, "cardID"), "firstName", s(u, "firstName"), "lastName", s(u, "lastName"),
                "url_rinnovo", base + "/possessori/rinnova-tessera.html", "birthDate",
                String.valueOf(LocalDate.parse(s(u, "birthDate")).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()),
                "email", s(u, "email"), "codicePunti", s(u, "codicePunti"), "bc_string", s(u, "bc_string"),
                "limitSx", String.valueOf(sx), "limitDx", String.valueOf(dx), "stato_carta", stato,
                "stringa_scadenza", stato.equals("0") ? "La tua card è <b>scaduta</b> il " + day
                        : stato.equals("1") ? "La tua card <b>scade</b> il " + day : "La tua card è valida fino al " + day,
                "saldoPunti", String.valueOf(saldo),
                "no_points_title", s(d.getAsJsonObject("no_points"), "title"), "no_points_desc", s(d.getAsJsonObject("no_points"), "desc"));
        o.add("Punti", u.get("Punti"));
        return o;
    }

    private JsonObject setToken(Map<String, String> q, JsonObject u) {
        String token = q.getOrDefault("token", "");
        if (u == null || token.isEmpty() || token.equals("null"))
            return wrap(obj("success", "0", "message", u == null ? "Utente non riconosciuto" : "Token mancante"));
        JsonArray personal = d.getAsJsonArray("push_personal");
        for (String k : q.keySet())
            if (!Arrays.asList("username", "hash", "token", "old_token", "app_v").contains(k)
                    && (byId("push_personal", "fb_name", k) == null || !q.get(k).matches("[01]")))
                return wrap(obj("success", "0", "message", "Tipo di notifica sconosciuto: " + k));
        remove(u.getAsJsonArray("tokens"), q.getOrDefault("old_token", ""));
        remove(u.getAsJsonArray("tokens"), token);
        u.getAsJsonArray("tokens").add(token);
        for (JsonObject p : objs(personal))
            if (q.containsKey(s(p, "fb_name"))) u.getAsJsonObject("push").addProperty(s(p, "fb_name"), q.get(s(p, "fb_name")));
        JsonObject o = notificationTypes(u);
        o.add("response", obj("success", "1"));
        return o;
    }

    private static JsonObject wrap(JsonObject r) { JsonObject o = new JsonObject(); o.add("response", r); return o; }

    private JsonObject notificationTypes(JsonObject u) {
        JsonObject o = new JsonObject();
        o.add("topics", d.get("push_topics"));
        JsonArray a = new JsonArray();
        for (JsonObject p : objs(d.getAsJsonArray("push_personal"))) {
            JsonObject x = p.deepCopy();
            JsonElement on = u == null ? null : u.getAsJsonObject("push").get(s(p, "fb_name"));
            x.addProperty("active", on == null ? "0" : on.getAsString());
            a.add(x);
        }
        o.add("personal", a);
        return o;
    }

    private JsonObject register(Map<String, String> q) {
        for (String k : new String[]{"nome", "cognome", "data_nascita", "numero_card", "email", "username", "password"})
            if (q.getOrDefault(k, "").trim().isEmpty()) return obj("code", "400", "message", "Il campo " + k + " è obbligatorio.");
        String birth = isoDate(q.get("data_nascita"));
        if (birth.isEmpty()) return obj("code", "400", "message", "La data di nascita non è valida.");
        if (!q.get("email").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return obj("code", "400", "message", "L'indirizzo email non è valido.");
        for (JsonObject x : objs(d.getAsJsonArray("users"))) {
            if (s(x, "username").equalsIgnoreCase(q.get("username")) || s(x, "email").equalsIgnoreCase(q.get("email")))
                return obj("code", "409", "message", "Username o email già registrati.");
            if (s(x, "cardID").equalsIgnoreCase(q.get("numero_card").trim()))
                return obj("code", "409", "message", "La card è già associata a un altro utente.");
        }
        JsonObject card = byId("free_cards", "cardID", q.get("numero_card").trim().toUpperCase());
        if (card == null) return obj("code", "404", "message", "Il numero di card non esiste.");
        JsonObject n = obj("username", q.get("username"), "email", q.get("email"), "password", q.get("password"),
                "firstName", q.get("nome").toUpperCase(), "lastName", q.get("cognome").toUpperCase(), "birthDate", birth,
                "cardID", s(card, "cardID"), "codicePunti", "PT-" + s(card, "cardID").substring(2), "bc_string", "800" + s(card, "cardID").substring(2) + "00");
        n.add("scadenza_giorni", card.get("scadenza_giorni"));
        n.add("Punti", new JsonArray());
        n.add("bookmarks", new JsonArray());
        n.add("push", new JsonObject());
        n.add("tokens", new JsonArray());
        d.getAsJsonArray("users").add(n);
        d.getAsJsonArray("free_cards").remove(card);
        return obj("code", "200", "message", "Il tuo account è stato creato. Ora puoi accedere con <b>" + q.get("email") + "</b>.");
    }

    private JsonArray companies(Map<String, String> q) {
        String nome = q.getOrDefault("nome", "").trim().toLowerCase(), cats = q.getOrDefault("categorie", "");
        boolean radius = q.containsKey("metri") && q.containsKey("lat") && q.containsKey("lon");
        JsonArray a = new JsonArray();
        for (JsonObject c : objs(d.getAsJsonArray("companies"))) {
            if (!nome.isEmpty()) {
                boolean hit = false;
                for (String n : nome.split("\\*\\*")) hit |= !n.trim().isEmpty() && s(c, "name").toLowerCase().contains(n.trim());
                if (!hit) continue;
            }
            if (!cats.isEmpty() && !Arrays.asList(cats.split(",")).contains("0")) {
                boolean hit = false;
                for (JsonElement sc : c.getAsJsonArray("categories"))
                    hit |= Arrays.asList(cats.split(",")).contains(sc.getAsString()) || Arrays.asList(cats.split(",")).contains(topOf(sc.getAsString()));
                if (!hit) continue;
            }
            if (!radius && !inPlace(c, q.getOrDefault("provincia", ""), q.getOrDefault("comuni", ""))) continue;
            if (radius && !near(c, num(q.get("lat")), num(q.get("lon")), num(q.get("metri")))) continue;
            if (q.containsKey("giudizio") && num(rating(c)) < num(q.get("giudizio"))) continue;
            if (q.containsKey("sconto") && maxDiscount(c) < num(q.get("sconto"))) continue;
            if (q.containsKey("sconto_pranzo") || q.containsKey("sconto_cena")) {
                if (c.get("ristorazione").getAsInt() != 1) continue;
                boolean lunch = q.containsKey("sconto_pranzo") && meal(c, "lunch", q.get("sconto_pranzo"));
                boolean dinner = q.containsKey("sconto_cena") && meal(c, "dinner", q.get("sconto_cena"));
                if (!lunch && !dinner) continue;
            }
            boolean flags = true;
            for (JsonObject f : objs(d.getAsJsonArray("search_flags")))
                if ("1".equals(q.get(s(f, "var")))) flags &= contains(c.getAsJsonArray("servizi"), s(f, "var"));
            if (flags) a.add(company(c));
        }
        return a;
    }

    private JsonObject details(JsonObject c, JsonObject u, String base) {
        JsonObject o = company(c);
        o.add("regolamenti", c.get("regolamenti"));
        JsonArray films = new JsonArray();
        for (JsonObject f : objs(d.getAsJsonArray("films")))
            for (JsonObject ci : objs(f.getAsJsonArray("cinema")))
                if (s(ci, "id_convenzionato").equals(s(c, "id")))
                    films.add(obj("id_film", s(f, "id_film"), "titolo", s(f, "titolo"), "genere", s(f, "genere"), "orari", s(ci, "orari"), "yt_id", s(f, "yt_id")));
        o.add("film", films);
        JsonArray cs = c.getAsJsonArray("categories");
        for (int i = 0; i < cs.size() && i < 3; i++) o.addProperty("nome_categoria_" + (i + 1), subName(cs.get(i).getAsString()));
        o.addProperty("preferito", u != null && contains(u.getAsJsonArray("bookmarks"), s(c, "id")) ? "1" : "0");
        o.add("flags", c.get("flags"));
        o.addProperty("descrizione", s(c, "descrizione"));
        o.addProperty("url", base + "/convenzionati/" + s(c, "id"));
        o.add("photos", c.get("photos"));
        o.add("thumbnails", c.get("photos"));
        JsonArray ev = new JsonArray();
        JsonArray types = d.getAsJsonObject("evaluation_types").getAsJsonArray(s(c, "ristorazione"));
        for (JsonObject e : objs(c.getAsJsonArray("evaluations"))) {
            JsonArray descr = new JsonArray(), value = new JsonArray();
            JsonArray votes = e.getAsJsonArray("votes");
            for (int i = 0; i < votes.size(); i++) {
                if (votes.get(i).getAsString().equals("null")) continue;
                JsonObject t = byId(types, "id", String.valueOf(i + 1));
                descr.add(t == null ? "Voce " + (i + 1) : s(t, "descrizione"));
                value.add(votes.get(i).getAsString());
            }
            JsonObject x = obj("username", s(e, "username"), "date", s(e, "date"), "comment", s(e, "comment"));
            x.add("descr", descr);
            x.add("value", value);
            ev.add(x);
        }
        o.add("evaluations", ev);
        o.add("discount", c.get("discount"));
        return o;
    }

    private JsonObject saveEvaluation(Map<String, String> q, JsonObject u) {
        if (u == null) return obj("code", "401", "message", "Utente non riconosciuto");
        JsonObject c = byId("companies", "id", q.get("companyID"));
        if (c == null) return obj("code", "404", "message", "Convenzionato inesistente");
        JsonArray types = d.getAsJsonObject("evaluation_types").getAsJsonArray(s(c, "ristorazione")), votes = new JsonArray();
        String[] v = q.getOrDefault("votes", "").split(",");
        int given = 0;
        for (int i = 0; i < v.length; i++) {
            String x = v[i].trim();
            if (!x.equals("null") && (!x.matches("[1-5]") || byId(types, "id", String.valueOf(i + 1)) == null))
                return obj("code", "400", "message", "Voti non validi");
            if (!x.equals("null")) given++;
            votes.add(x);
        }
        if (given == 0) return obj("code", "400", "message", "Voti non validi");
        JsonObject e = obj("username", s(u, "username"), "date", String.valueOf(System.currentTimeMillis() / 1000),
                "discountRespect", q.getOrDefault("discountRespect", "0"), "comment", q.getOrDefault("comment", ""));
        e.add("votes", votes);
        JsonArray evs = c.getAsJsonArray("evaluations");   // one review per user and company: a new one replaces the earlier
        for (int i = evs.size() - 1; i >= 0; i--) if (s(evs.get(i).getAsJsonObject(), "username").equals(s(u, "username"))) evs.remove(i);
        evs.add(e);
        return obj("code", "200", "message", "Giudizio salvato");
    }

    private JsonArray bookmarks(JsonObject u) {
        JsonArray a = new JsonArray();
        for (JsonElement id : u.getAsJsonArray("bookmarks")) {
            JsonObject c = byId("companies", "id", id.getAsString());
            if (c != null) a.add(company(c));
        }
        return a;
    }

    /** The company in the list shape (get_companies, bookmarks, new companies). */
    private JsonObject company(JsonObject c) {
        JsonObject o = obj("id", s(c, "id"), "name", s(c, "name"), "rating", rating(c), "quality", s(c, "quality"),
                "ristorazione", s(c, "ristorazione"), "logoSrc", s(c, "logoSrc"), "imgBig",
                c.getAsJsonArray("photos").size() > 0 ? c.getAsJsonArray("photos").get(0).getAsString() : "");
        JsonArray locs = new JsonArray();
        for (JsonObject l : objs(c.getAsJsonArray("location"))) {
            JsonObject p = province(s(l, "city_id"));
            String city = "";
            for (JsonObject ci : objs(p.getAsJsonArray("citta"))) if (s(ci, "id").equals(s(l, "city_id"))) city = s(ci, "nome");
            JsonObject x = obj("address", s(l, "address"), "city", city, "province", s(p, "sigla"), "zipCode", s(l, "zipCode"),
                    "latitude", s(l, "latitude"), "longitude", s(l, "longitude"), "city_id", s(l, "city_id"));
            locs.add(x);
        }
        o.add("location", locs);
        o.add("contact", c.get("contact"));
        return o;
    }

    // ---- helpers ----

    private JsonObject user(Map<String, String> q) {
        String name = q.getOrDefault("username", "").trim(), hash = q.getOrDefault("hash", "");
        for (JsonObject u : objs(d.getAsJsonArray("users")))
            if ((s(u, "username").equalsIgnoreCase(name) || s(u, "email").equalsIgnoreCase(name)) && sha256(s(u, "password")).equalsIgnoreCase(hash))
                return u;
        return null;
    }

    private static String sha256(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    /** "d-M-yyyy" or "d/M/yyyy" to "yyyy-MM-dd"; "" when it is no date. */
    private static String isoDate(String s) {
        String[] p = s.trim().split("[-/]");
        try { return LocalDate.of(Integer.parseInt(p[2]), Integer.parseInt(p[1]), Integer.parseInt(p[0])).toString(); }
        catch (Exception e) { return ""; }
    }

    private String rating(JsonObject c) {
        double sum = 0;
        int n = 0;
        for (JsonObject e : objs(c.getAsJsonArray("evaluations"))) {
            double t = 0;
            int k = 0;
            for (JsonElement v : e.getAsJsonArray("votes")) if (!v.getAsString().equals("null")) { t += num(v.getAsString()); k++; }
            if (k > 0) { sum += t / k; n++; }
        }
        return n == 0 ? "0" : String.format(Locale.US, "%.1f", sum / n);
    }

    private double maxDiscount(JsonObject c) {
        double m = 0;
        JsonElement dis = c.get("discount");
        if (dis.isJsonArray()) for (JsonObject x : objs(dis.getAsJsonArray())) m = Math.max(m, num(s(x, "sconto")));
        else for (String k : new String[]{"lunch", "dinner"}) for (JsonElement v : dis.getAsJsonObject().getAsJsonArray(k)) m = Math.max(m, num(v.getAsString()));
        return m;
    }

    /** A discount at that meal on every given weekday (1 = Monday), or on some day when none is given. */
    private boolean meal(JsonObject c, String meal, String days) {
        JsonArray v = c.getAsJsonObject("discount").getAsJsonArray(meal);
        boolean any = false, all = true;
        for (int i = 0; i < v.size(); i++) any |= num(v.get(i).getAsString()) > 0;
        for (String day : days.split(",")) if (day.trim().matches("[1-7]")) all &= num(v.get(Integer.parseInt(day.trim()) - 1).getAsString()) > 0;
        return any && all;
    }

    private boolean inPlace(JsonObject c, String prov, String city) {
        if (prov.isEmpty() && city.isEmpty()) return true;
        for (JsonObject l : objs(c.getAsJsonArray("location")))
            if ((prov.isEmpty() || s(province(s(l, "city_id")), "id").equals(prov)) && (city.isEmpty() || s(l, "city_id").equals(city))) return true;
        return false;
    }

    private boolean near(JsonObject c, double lat, double lon, double metri) {
        for (JsonObject l : objs(c.getAsJsonArray("location"))) {
            double p1 = Math.toRadians(lat), p2 = Math.toRadians(num(s(l, "latitude")));
            double dp = p2 - p1, dl = Math.toRadians(num(s(l, "longitude")) - lon);
            double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
            if (2 * 6371000 * Math.asin(Math.sqrt(h)) <= metri) return true;
        }
        return false;
    }

    private JsonObject province(String cityId) {
        for (JsonObject p : objs(d.getAsJsonArray("provinces")))
            for (JsonObject ci : objs(p.getAsJsonArray("citta"))) if (s(ci, "id").equals(cityId)) return p;
        return new JsonObject();
    }

    private String topOf(String subId) {
        for (JsonObject c : objs(d.getAsJsonArray("categories")))
            if (byId(c.getAsJsonArray("subcategories"), "id", subId) != null) return s(c, "id");
        return "";
    }

    private String subName(String subId) {
        for (JsonObject c : objs(d.getAsJsonArray("categories"))) {
            JsonObject sub = byId(c.getAsJsonArray("subcategories"), "id", subId);
            if (sub != null) return s(sub, "nome");
        }
        return "";
    }

    /** Whether the data names this file path (logos, photos, banners, icons, posters, trailer images, news images, prizes...). */
    private boolean named(String path) {
        Set<String> p = new HashSet<>();
        for (JsonElement f : d.getAsJsonArray("static_files")) p.add(f.getAsString());
        JsonObject h = d.getAsJsonObject("home");
        for (String k : new String[]{"speciale_feste", "banner", "banner2"})
            for (JsonElement f : h.getAsJsonObject(k).getAsJsonArray("android")) p.add(s(h.getAsJsonObject(k), "img_path") + f.getAsString());
        for (JsonObject t : objs(h.getAsJsonObject("top_categories").getAsJsonArray("list")))
            p.add(s(h.getAsJsonObject("top_categories"), "img_path") + s(t, "icon"));
        for (JsonObject c : objs(d.getAsJsonArray("companies"))) {
            p.add("/files/convenzionati/" + s(c, "id") + "/logo/" + s(c, "logoSrc"));
            for (JsonElement f : c.getAsJsonArray("photos")) p.add("/files/convenzionati/" + s(c, "id") + "/galleria-fotografica/" + f.getAsString());
            for (JsonObject f : objs(c.getAsJsonArray("flags"))) p.add("/img/flags/" + s(f, "img"));
        }
        for (JsonObject f : objs(d.getAsJsonArray("films"))) {
            p.add("/films/" + s(f, "id_film") + "/locandina_big.jpg");
            if (!s(f, "yt_id").isEmpty()) p.add("/vi/" + s(f, "yt_id") + "/hqdefault.jpg");
        }
        for (JsonObject n : objs(d.getAsJsonArray("news"))) p.add("/files/news/" + s(n, "src"));
        for (JsonObject n : objs(d.getAsJsonArray("offers"))) p.add("/files/promo/" + s(n, "src"));
        for (JsonObject n : objs(d.getAsJsonArray("events"))) p.add("/files/eventi/" + s(n, "id") + "/" + s(n, "src"));
        for (JsonObject m : objs(d.getAsJsonArray("special_menus"))) p.add("/" + s(m, "img"));
        for (JsonObject a : objs(d.getAsJsonObject("awards").getAsJsonArray("lista"))) p.add("/files/premi/" + s(a, "img"));
        return p.contains(path) && !path.endsWith("/");
    }

    private JsonObject byId(String list, String key, String id) { return byId(d.getAsJsonArray(list), key, id); }

    private static JsonObject byId(JsonArray a, String key, String id) {
        for (JsonObject o : objs(a)) if (s(o, key).equals(id)) return o;
        return null;
    }

    private static List<JsonObject> objs(JsonArray a) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : a) l.add(e.getAsJsonObject());
        return l;
    }

    private static String s(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static boolean contains(JsonArray a, String v) {
        for (JsonElement e : a) if (e.getAsString().equals(v)) return true;
        return false;
    }

    private static void remove(JsonArray a, String v) {
        for (int i = a.size() - 1; i >= 0; i--) if (a.get(i).getAsString().equals(v)) a.remove(i);
    }

    private static double num(String s) {
        try { return Double.parseDouble(s.trim()); } catch (Exception e) { return 0; }
    }

    private static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], kv[i + 1] == null ? JsonNull.INSTANCE : new JsonPrimitive(String.valueOf(kv[i + 1])));
        return o;
    }
}
