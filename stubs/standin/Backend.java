/*
 * Stand-in for the product's backend on films.example (stubs/, not the app): accounts, Bearer
 * sessions, devices, the sync records, remote-control queues, catalog rebuild, Reel analysis,
 * imported favourites and guest history. State lives in memory; accounts of stubs/data/accounts.json
 * exist from the start, Reels are looked up there by their code, films in films.json.
 * Routes (POST, JSON bodies, Bearer token of a session unless named otherwise):
 *   /api/account/login {email,password,register,device_id,device_name} (no token)
 *   /api/account/session, /logout, /sync {cursor,records}, /devices {remove?},
 *   /remote-manage {} | {action:"rename",device_id,name}, /catalog/rebuild, /reel {url},
 *   /favorite/import {key,value}
 *   /api/account/remote/poll, /remote/ack: the device's own queue
 *   /api/account/remote/send {device_id?, action, payload?, expires?} -> {command_id}: a remote (any
 *     session of the account) queues a command for a device (its own when none named)
 *   /api/account/remote/acks {command_id} -> {acks}
 *   /api/guest/history (Bearer = the guest's credential)
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Backend implements Web.Site {
    private static final String PREFIX = "/api/account/";
    private final Data data;
    private final JSONObject reels;
    private final int limit;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, JSONObject> guests = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private long commands, devices, builds;

    private static final class Account {
        String id, email, secret, ads;
        boolean privileged;
        long revision;
        final List<Device> devices = new ArrayList<>();
        final Map<String, JSONObject> records = new LinkedHashMap<>();
    }

    private static final class Device {
        String id, deviceId, name, label;
        long seen;
        final List<Command> commands = new ArrayList<>();
        String shown() { return label == null ? name : label; }
    }

    private static final class Command {
        JSONObject body;
        boolean delivered;
        final JSONArray acks = new JSONArray();
    }

    private record Session(Account account, Device device) {}

    /** A refused request: the status and the text the app shows. */
    private static final class Refusal extends Exception {
        final int status;
        Refusal(int status, String message) { super(message); this.status = status; }
    }

    Backend(Data data) throws Exception {
        this.data = data;
        JSONObject config = data.json("accounts.json");
        limit = config.optInt("device_limit", 5);
        reels = config.optJSONObject("reels") == null ? new JSONObject() : config.getJSONObject("reels");
        JSONArray list = config.optJSONArray("accounts");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.getJSONObject(i);
            Account account = account(item.getString("email"), item.getString("password"));
            account.privileged = item.optBoolean("privileged");
            account.ads = item.optString("ads", null);
        }
    }

    /** The account id of the request's Bearer session, or "" when it has none. */
    synchronized String user(HttpExchange exchange) {
        Session session = sessions.get(Http.bearer(exchange));
        return session == null ? "" : session.account.id;
    }

    /** The ads setting in accounts.json of the request's session account, or null (the ad stand-in's policy). */
    synchronized String ads(HttpExchange exchange) {
        Session session = sessions.get(Http.bearer(exchange));
        return session == null ? null : session.account.ads;
    }

    @Override public void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod()) || !path.equals("/api/guest/history") && !path.startsWith(PREFIX)) {
            Http.text(exchange, 404, "text/plain", "no route");
            return;
        }
        JSONObject body = Http.json(exchange), answer;
        try {
            synchronized (this) {
                answer = path.equals("/api/guest/history") ? guest(Http.bearer(exchange), body)
                        : route(path.substring(PREFIX.length()), Http.bearer(exchange), body);
            }
        } catch (Refusal refusal) {
            Http.json(exchange, refusal.status, new JSONObject().put("error", refusal.getMessage()));
            return;
        }
        Http.json(exchange, 200, answer);
    }

    private static String sha256(String text) throws Exception {
        return Torrents.hex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    private Account account(String email, String password) throws Exception {
        Account account = new Account();
        account.email = email.trim().toLowerCase(Locale.ROOT);
        // The id is file-name safe: the app names its per-account stores after it.
        account.id = "u" + sha256(account.email).substring(0, 16);
        account.secret = sha256(account.email + "\n" + password);
        accounts.put(account.email, account);
        return account;
    }

    private JSONObject route(String route, String token, JSONObject body) throws Exception {
        if (route.equals("login")) return login(body);
        Session session = sessions.get(token);
        if (session == null) throw new Refusal(401, "Войдите в аккаунт");
        Account account = session.account;
        Device device = session.device;
        device.seen = System.currentTimeMillis();
        switch (route) {
            case "session": return new JSONObject().put("user", user(account));
            case "logout":
                drop(account, device);
                return new JSONObject();
            case "sync": return sync(account, body);
            case "devices": return devices(account, device, body.optString("remove"));
            case "remote-manage": return manage(account, body);
            case "remote/poll":
                JSONArray out = new JSONArray();
                for (Command command : device.commands) {
                    if (command.delivered || command.body.optLong("expires") < System.currentTimeMillis()) continue;
                    command.delivered = true;
                    out.put(command.body);
                }
                return new JSONObject().put("commands", out);
            case "remote/ack": {
                Command command = command(account, body.optString("command_id"));
                command.acks.put(body);
                return new JSONObject();
            }
            case "remote/send": return send(account, device, body);
            case "remote/acks": {
                Command command = command(account, body.optString("command_id"));
                return new JSONObject().put("acks", command.acks);
            }
            case "catalog/rebuild": return rebuild(account);
            case "reel": return reel(body.optString("url"));
            case "favorite/import": {
                String key = body.optString("key");
                if (!key.startsWith("favorite:") || body.optJSONObject("value") == null) throw new Refusal(400, "Нет данных фильма");
                JSONObject current = account.records.get(key);
                if (current != null && !current.isNull("value")) return new JSONObject().put("action", "already");
                store(account, key, body.get("value"));
                return new JSONObject().put("action", "added");
            }
            default: throw new Refusal(404, "Неизвестный запрос");
        }
    }

    private static JSONObject user(Account account) {
        return new JSONObject().put("id", account.id).put("email", account.email).put("privileged", account.privileged);
    }

    private JSONObject login(JSONObject body) throws Exception {
        String email = body.optString("email").trim().toLowerCase(Locale.ROOT), password = body.optString("password");
        String deviceId = body.optString("device_id");
        if (email.length() > 254 || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Refusal(400, "Проверьте адрес почты");
        if (deviceId.isEmpty()) throw new Refusal(400, "Не указано устройство");
        Account account = accounts.get(email);
        if (body.optBoolean("register")) {
            if (password.length() < 12 || password.length() > 128) throw new Refusal(400, "Пароль должен содержать от 12 до 128 символов");
            if (account != null) throw new Refusal(409, "Аккаунт с этой почтой уже есть. Войдите.");
            account = account(email, password);
        } else if (account == null || !account.secret.equals(sha256(email + "\n" + password))) {
            throw new Refusal(403, "Неверная почта или пароль");
        }
        Device device = null;
        for (Device each : account.devices) if (each.deviceId.equals(deviceId)) device = each;
        if (device == null) {
            if (account.devices.size() >= limit)
                throw new Refusal(409, "В аккаунте уже " + limit + " устройств. Удалите одно из них на мастер-устройстве.");
            device = new Device();
            device.id = "d" + ++devices;
            device.deviceId = deviceId;
            device.name = body.optString("device_name", "Устройство").trim();
            account.devices.add(device);
        }
        Device signed = device;
        sessions.values().removeIf(session -> session.device == signed);
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String token = Torrents.hex(bytes);
        sessions.put(token, new Session(account, device));
        device.seen = System.currentTimeMillis();
        return new JSONObject().put("token", token).put("user", user(account));
    }

    /** A device leaves the account with its sessions and commands; the oldest left is master. */
    private void drop(Account account, Device device) {
        account.devices.remove(device);
        sessions.values().removeIf(session -> session.device == device);
    }

    private JSONObject store(Account account, String key, Object value) {
        JSONObject record = new JSONObject().put("key", key).put("revision", ++account.revision).put("value", value);
        account.records.put(key, record);
        return record;
    }

    /**
     * A record whose base is older than the account's revision of that key is refused as a
     * conflict and answered with the account's record; others are stored at the next revision.
     */
    private JSONObject sync(Account account, JSONObject body) throws Exception {
        JSONArray records = body.optJSONArray("records"), acks = new JSONArray(), changes = new JSONArray();
        for (int i = 0; records != null && i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            String key = record.optString("key");
            if (!key.matches("(progress|favorite):.+") || !record.has("value")) throw new Refusal(400, "Неверная запись: " + key);
            JSONObject current = account.records.get(key);
            if (current != null && current.getLong("revision") > record.optLong("base"))
                acks.put(new JSONObject().put("id", record.optString("id")).put("status", "conflict").put("record", current));
            else acks.put(new JSONObject().put("id", record.optString("id")).put("status", "applied")
                    .put("record", store(account, key, record.get("value"))));
        }
        long cursor = body.optLong("cursor");
        List<JSONObject> newer = new ArrayList<>();
        for (JSONObject record : account.records.values()) if (record.getLong("revision") > cursor) newer.add(record);
        newer.sort((left, right) -> Long.compare(left.getLong("revision"), right.getLong("revision")));
        for (JSONObject record : newer) changes.put(record);
        return new JSONObject().put("acks", acks).put("changes", changes).put("cursor", account.revision);
    }

    private JSONObject devices(Account account, Device current, String remove) throws Refusal {
        if (!remove.isEmpty()) {
            if (account.devices.get(0) != current) throw new Refusal(403, "Удалять устройства может только мастер");
            Device target = null;
            for (Device each : account.devices) if (each.id.equals(remove)) target = each;
            if (target == null) throw new Refusal(404, "Устройство не найдено");
            if (target == current) throw new Refusal(400, "Мастер-устройство нельзя удалить");
            drop(account, target);
        }
        JSONArray list = new JSONArray();
        for (Device each : account.devices)
            list.put(new JSONObject().put("id", each.id).put("name", each.name).put("current", each == current).put("master", each == account.devices.get(0)));
        return new JSONObject().put("devices", list).put("limit", limit);
    }

    /** Names are unique per account, whatever the case; a device is named by its device_id here. */
    private JSONObject manage(Account account, JSONObject body) throws Refusal {
        String action = body.optString("action");
        if (action.equals("rename")) {
            Device target = null;
            for (Device each : account.devices) if (each.deviceId.equals(body.optString("device_id"))) target = each;
            if (target == null) throw new Refusal(404, "Устройство не найдено");
            String name = body.optString("name").trim();
            if (name.isEmpty() || name.length() > 80) throw new Refusal(400, "Введите имя до 80 символов");
            for (Device each : account.devices)
                if (each != target && each.shown().equalsIgnoreCase(name)) throw new Refusal(409, "Такое имя уже есть в аккаунте");
            target.label = name;
        } else if (!action.isEmpty()) throw new Refusal(400, "Неизвестное действие");
        JSONArray list = new JSONArray();
        long now = System.currentTimeMillis();
        for (Device each : account.devices)
            list.put(new JSONObject().put("account_device_id", each.id).put("device_id", each.deviceId)
                    .put("name", each.shown()).put("online", now - each.seen < 60_000));
        return new JSONObject().put("devices", list);
    }

    private Command command(Account account, String id) throws Refusal {
        for (Device device : account.devices)
            for (Command command : device.commands) if (command.body.optString("command_id").equals(id)) return command;
        throw new Refusal(404, "Команда не найдена");
    }

    private JSONObject send(Account account, Device sender, JSONObject body) throws Refusal {
        String target = body.optString("device_id");
        Device device = target.isEmpty() ? sender : null;
        for (Device each : account.devices) if (each.deviceId.equals(target) || each.id.equals(target)) device = each;
        if (device == null) throw new Refusal(404, "Устройство не найдено");
        if (body.optString("action").isEmpty()) throw new Refusal(400, "Не указано действие");
        Command command = new Command();
        command.body = new JSONObject().put("command_id", "c" + ++commands).put("action", body.getString("action"))
                .put("payload", body.optJSONObject("payload") == null ? new JSONObject() : body.getJSONObject("payload"))
                .put("expires", body.optLong("expires", System.currentTimeMillis() + 150_000));
        device.commands.add(command);
        return new JSONObject().put("command_id", command.body.getString("command_id"));
    }

    /** Counts what the catalog would be built from: the films and releases of the data set. */
    private JSONObject rebuild(Account account) throws Refusal {
        if (!account.privileged) throw new Refusal(403, "Пересборка каталога доступна только администраторам");
        int movies = 0, series = 0, releases = 0;
        for (int i = 0; i < data.films.length(); i++) {
            JSONObject film = data.films.getJSONObject(i);
            if ("tv".equals(film.optString("type"))) series++; else movies++;
            releases += film.optJSONArray("releases") == null ? 0 : film.getJSONArray("releases").length();
        }
        return new JSONObject().put("message", "Каталог пересобран (сборка " + ++builds + "): фильмов " + movies
                + ", сериалов " + series + ", раздач " + releases + ".");
    }

    /**
     * A Reel the data set does not know has no description to read ("unavailable"); a known one
     * lists its films as the catalog lists them: one is "matched", several "ambiguous", none
     * "not_found".
     */
    private JSONObject reel(String url) throws Refusal {
        java.util.regex.Matcher code = java.util.regex.Pattern.compile("https://www\\.instagram\\.com/reel/([A-Za-z0-9_-]{5,32})/").matcher(url);
        if (!code.matches()) throw new Refusal(400, "Нужна ссылка на Instagram Reel");
        JSONArray ids = reels.optJSONArray(code.group(1)), candidates = new JSONArray();
        if (ids == null) return new JSONObject().put("status", "unavailable").put("candidates", candidates);
        for (int i = 0; i < ids.length(); i++) {
            JSONObject film = data.film(ids.getString(i));
            if (film != null) candidates.put(new JSONObject().put("movie", Catalogs.item(film)));
        }
        String status = candidates.length() == 1 ? "matched" : candidates.length() > 1 ? "ambiguous" : "not_found";
        return new JSONObject().put("status", status).put("candidates", candidates);
    }

    /** Keeps the newest snapshot per guest credential; an older or equal revision is refused. */
    private JSONObject guest(String credential, JSONObject body) throws Refusal {
        if (!credential.matches("[0-9a-f]{64}")) throw new Refusal(401, "Нет ключа гостя");
        JSONObject known = guests.get(credential);
        if (known != null && known.optLong("revision") >= body.optLong("revision")) throw new Refusal(409, "Устаревшая версия");
        guests.put(credential, body);
        return new JSONObject();
    }
}
