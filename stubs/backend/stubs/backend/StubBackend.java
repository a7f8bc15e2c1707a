// Stand-in for the app's backend servers (user portal, app API, payment, pay gateway, files): a small HTTP server on 127.0.0.1.
package stubs.backend;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.*;

/**
 * Serves every endpoint the app calls, routed by the last path segment (see /tmp/team/CONTRACT.md).
 * All answers are computed from the state below, which starts from seed.json.
 */
public class StubBackend {
    private static final int UNPAID = 0, PAID = 1, CANCELLED = 2;
    private static final Set<String> NEEDS_USER = new HashSet<>(Arrays.asList("my_info", "update_user", "change_password",
            "switch_platform", "bind_mobile", "update_mobile", "clock_in", "my_courses", "my_favor_course", "my_topic_comments",
            "add_favor", "remove_favor", "add_free_goods", "save_progress", "add_comment", "add_course_order", "create_plan_order",
            "select_course", "order_list", "cancel_order", "get_pay_info", "card_pay"));

    private final HttpServer server;
    private final String baseUrl;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Random random = new Random();
    private final JsonObject seed;
    private final List<JsonObject> users = new ArrayList<>();
    private final Map<String, JsonObject> courses = new LinkedHashMap<>();
    private final Map<String, JsonObject> plans = new LinkedHashMap<>();
    private final Map<String, JsonObject> orders = new LinkedHashMap<>();
    private final List<JsonObject> comments = new ArrayList<>();
    private final Map<String, String[]> smsCodes = new HashMap<>();      // mobile -> {code, type}
    private final Map<String, Integer> imageAnswers = new HashMap<>();   // token -> a+b
    private Integer latestImageAnswer;
    private final Map<String, Double> progress = new HashMap<>();        // userId|courseId|sectionId -> seconds
    private final Set<String> finished = new HashSet<>();                // userId|courseId|sectionId
    private final Set<String> freeGoods = new LinkedHashSet<>();         // userId|courseId
    private final Set<String> favors = new LinkedHashSet<>();            // userId|type|id
    private final Set<String> clockIns = new HashSet<>();                // userId|date
    private final Map<String, String[]> deviceChoices = new HashMap<>(); // deviceId -> {titleId, categories}
    private final Map<String, byte[]> files = new HashMap<>();
    private boolean playRefused;
    private int seq = 2000;

    public StubBackend() throws IOException {
        this(new File("stubs/backend/seed.json"));
    }

    public StubBackend(File seedFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", ex -> handle(ex));
        try (Reader r = new InputStreamReader(Files.newInputStream(seedFile.toPath()), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(r).getAsJsonObject();
        }
        for (JsonElement e : seed.getAsJsonArray("users")) users.add(e.getAsJsonObject().deepCopy());
        for (JsonElement e : seed.getAsJsonArray("courses")) courses.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("plans")) plans.put(str(e.getAsJsonObject(), "id"), e.getAsJsonObject());
        for (JsonElement e : seed.getAsJsonArray("comments")) comments.add(e.getAsJsonObject().deepCopy());
        for (JsonObject u : users) u.addProperty("avatarUrl", abs(str(u, "avatarUrl")));
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return baseUrl;
    }

    // ---- test hooks ----

    /** Marks an order paid (the only way anything gets paid). Returns false for an unknown order. */
    public synchronized boolean markPaid(String orderId) {
        JsonObject o = orders.get(orderId);
        if (o == null) return false;
        o.addProperty("orderStatus", PAID);
        System.out.println("Order " + orderId + " marked paid");
        return true;
    }

    /** The SMS code last issued for a mobile, or null. */
    public synchronized String lastSmsCode(String mobile) {
        String[] c = smsCodes.get(mobile);
        return c == null ? null : c[0];
    }

    /** The answer to the image code handed out last, or null. */
    public synchronized String imageCodeAnswer() {
        return latestImageAnswer == null ? null : String.valueOf(latestImageAnswer);
    }

    /** When true, submit_play_status refuses with status 3 (watching on another device). */
    public synchronized void setPlayRefused(boolean refused) {
        playRefused = refused;
    }

    public static void main(String[] args) throws IOException {
        StubBackend b = args.length > 0 ? new StubBackend(new File(args[0])) : new StubBackend();
        b.start();
        System.out.println(b.baseUrl());
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        try {
            if (path.startsWith("/files/")) {
                serveFile(ex, path.substring(7));
                return;
            }
            Map<String, String> p = new HashMap<>();
            Wire.parseForm(ex.getRequestURI().getRawQuery(), p);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = Wire.readAll(ex.getRequestBody());
            List<Wire.Part> parts = new ArrayList<>();
            if (type != null && type.startsWith("multipart/")) parts = Wire.parseMultipart(body, type, p);
            else if (body.length > 0) Wire.parseForm(new String(body, StandardCharsets.UTF_8), p);
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (name.equals("pay_page")) {
                payPage(ex, p.get("order_id"));
                return;
            }
            JsonObject res = route(name, p, parts);
            if (res == null) {
                System.out.println(ex.getRequestMethod() + " " + path + " -> unknown endpoint");
                send(ex, 404, "application/json; charset=utf-8", gson.toJson(res(404, "unknown endpoint " + name)).getBytes(StandardCharsets.UTF_8));
                return;
            }
            System.out.println(ex.getRequestMethod() + " " + path + " " + p + " -> " + res.get("status") + " " + res.get("message"));
            send(ex, 200, "application/json; charset=utf-8", gson.toJson(res).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace(System.out);
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void send(HttpExchange ex, int code, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (head) ex.getResponseHeaders().set("Content-Length", String.valueOf(bytes.length));
        ex.sendResponseHeaders(code, head || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            if (!head) out.write(bytes);
        }
    }

    private void serveFile(HttpExchange ex, String rawName) throws IOException {
        String name = URLDecoder.decode(rawName, "UTF-8");
        byte[] data = files.get(name);
        if (data == null) {
            if (name.endsWith(".png")) data = Wire.solidPng(name);
            else if (name.endsWith(".mp4")) data = Wire.clip(name);
            else if (name.equals("update.apk")) data = Wire.apk();
            if (data != null) files.put(name, data);
        }
        System.out.println(ex.getRequestMethod() + " /files/" + name + (data == null ? " -> 404" : " -> " + data.length + " bytes"));
        if (data == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".apk") ? "application/vnd.android.package-archive"
                : "application/octet-stream";
        send(ex, 200, type, data);
    }

    private void payPage(HttpExchange ex, String orderId) throws IOException {
        JsonObject o = orderId == null ? null : orders.get(orderId);
        String html = o == null ? "<html><head><meta charset=\"utf-8\"><title>订单支付</title></head><body><p>订单不存在</p></body></html>"
                : "<html><head><meta charset=\"utf-8\"><title>订单支付</title></head><body><h3>订单 " + orderId + "</h3><p>"
                + str(o, "courseName") + "</p><p>金额：" + str(o, "price") + "</p><p>状态："
                + (o.get("orderStatus").getAsInt() == PAID ? "已支付" : o.get("orderStatus").getAsInt() == CANCELLED ? "已取消" : "未支付")
                + "</p></body></html>";
        System.out.println(ex.getRequestMethod() + " /pay_page " + orderId);
        send(ex, o == null ? 404 : 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    // ---- endpoints ----

    private JsonObject route(String name, Map<String, String> p, List<Wire.Part> parts) throws IOException {
        JsonObject u = user(p.get("login_name"));
        JsonObject c = courses.get(val(p, "course_id"));
        boolean visitorSave = name.equals("save_progress") && val(p, "login_name").isEmpty();
        if (u == null && NEEDS_USER.contains(name) && !visitorSave) return res(1, "用户不存在");
        switch (name) {
            case "webPlatformList": return list(seed.getAsJsonArray("platforms"));
            case "listNXUserType": return put(ok(), "data", seed.getAsJsonArray("userTypes"));
            case "titleList": return list(seed.getAsJsonArray("titles"));
            case "courseCategories": return courseCategories(val(p, "deviceId"));
            case "saveCourseCategories": {
                String device = val(p, "deviceId");
                if (device.isEmpty()) return res(1, "设备号不能为空");
                String[] choice = deviceChoices.containsKey(device) ? deviceChoices.get(device) : new String[]{"", ""};
                if (!val(p, "titleId").isEmpty()) choice[0] = val(p, "titleId");
                if (!val(p, "categories").isEmpty()) choice[1] = val(p, "categories");
                deviceChoices.put(device, choice);
                return ok();
            }
            case "sign_up": return signUp(p);
            case "sign_in": {
                if (u == null) u = user(p.get("id"));
                if (u == null || !str(u, "password").equals(val(p, "password"))) return res(1, "用户名或密码错误");
                return userRes(u);
            }
            case "my_info": return userRes(u);
            case "update_user": return updateUser(u, p, parts);
            case "change_password": {
                if (!str(u, "password").equals(val(p, "old_pass"))) return res(1, "原密码错误");
                if (val(p, "new_pass").isEmpty()) return res(1, "新密码不能为空");
                u.addProperty("password", val(p, "new_pass"));
                return userRes(u);
            }
            case "resetPassword": {
                JsonObject m = user(p.get("mobile"));
                if (m == null) return res(1, "该手机号未注册");
                if (val(p, "newPassword").isEmpty()) return res(1, "新密码不能为空");
                m.addProperty("password", val(p, "newPassword"));
                return ok();
            }
            case "switch_platform": {
                for (JsonElement e : u.getAsJsonArray("platform"))
                    if (str(e.getAsJsonObject(), "id").equals(val(p, "platform_id"))) {
                        u.addProperty("activePlatform", val(p, "platform_id"));
                        return userRes(u);
                    }
                return res(1, "无权访问该平台");
            }
            case "bind_mobile":
            case "update_mobile": {
                String mobile = val(p, "mobile");
                if (!isMobile(mobile)) return res(1, "手机号码格式不正确");
                JsonObject other = user(mobile);
                if (other != null && other != u) return res(1, "该手机号已被绑定");
                if (!smsOk(mobile, val(p, "sms_code"), "")) return res(1, "短信验证码错误");
                smsCodes.remove(mobile);
                u.addProperty("mobile", mobile);
                u.addProperty("isMobileValid", true);
                return userRes(u);
            }
            case "verifySmsCode":
                return smsOk(val(p, "mobile"), val(p, "smsCode"), val(p, "type")) ? ok() : res(1, "短信验证码错误");
            case "clock_in": {
                String day = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date());
                return clockIns.add(str(u, "id") + "|" + day) ? res(0, "签到成功") : res(1, "今日已签到");
            }
            case "my_courses": {
                JsonArray a = new JsonArray();
                for (String id : bought(u)) if (courses.containsKey(id)) a.add(entity(courses.get(id), u));
                return list(page(a, p));
            }
            case "my_favor_course": {
                JsonArray a = new JsonArray();
                for (String f : favors) {
                    String[] k = f.split("\\|");
                    if (k[0].equals(str(u, "id")) && k[1].equals("course") && courses.containsKey(k[2])) a.add(entity(courses.get(k[2]), u));
                }
                return list(page(a, p));
            }
            case "my_topic_comments": {
                return list(page(commentsWhere(null, "topic", str(u, "loginName")), p));
            }
            case "imageCode": return imageCode(val(p, "token"));
            case "smsCode": return smsCode(val(p, "mobile"), val(p, "image_code"), val(p, "type"), val(p, "token"));
            case "add_favor":
            case "remove_favor": {
                if (val(p, "id").isEmpty()) return res(1, "参数错误");
                String key = str(u, "id") + "|" + val(p, "type") + "|" + val(p, "id");
                if (name.equals("add_favor")) return favors.add(key) ? res(0, "收藏成功") : res(1, "已经收藏过了");
                return favors.remove(key) ? res(0, "取消收藏成功") : res(1, "尚未收藏");
            }
            case "course_info": {
                if (c == null) return res(1, "课程不存在");
                if (c.has("expired") && c.get("expired").getAsBoolean()) return res(2, "课程已过期");
                return put(ok(), "data", courseModel(c, u));
            }
            case "add_free_goods": {
                if (c == null) return res(1, "课程不存在");
                if (c.get("isShowBuy").getAsBoolean()) return res(1, "该课程需购买后学习");
                if (bought(u).contains(str(c, "id"))) return res(1, "课程已在学习列表中");
                freeGoods.add(str(u, "id") + "|" + str(c, "id"));
                return res(0, "加入学习成功");
            }
            case "save_progress": return saveProgress(u, c, val(p, "section_id"), val(p, "position"));
            case "submit_play_status":
                return playRefused ? res(3, "该账号正在其他设备学习，不允许同时观看") : ok();
            case "section_info": {
                JsonObject s = c == null ? null : section(c, val(p, "section_id"));
                if (s == null) return res(1, "章节不存在");
                JsonObject r = ok();
                r.add("timeList", s.get("timeList"));
                r.addProperty("videoUrl", abs(str(s, "video")));
                return r;
            }
            case "add_comment": {
                if (val(p, "content").trim().isEmpty()) return res(1, "评论内容不能为空");
                if (val(p, "target_id").isEmpty()) return res(1, "评论对象不能为空");
                JsonObject m = new JsonObject();
                m.addProperty("id", "m" + (++seq));
                m.addProperty("targetId", val(p, "target_id"));
                m.addProperty("type", val(p, "type"));
                m.addProperty("loginName", str(u, "loginName"));
                m.addProperty("nickName", val(p, "nick_name").isEmpty() ? str(u, "nickName") : val(p, "nick_name"));
                m.addProperty("content", val(p, "content"));
                m.addProperty("createTime", now());
                comments.add(m);
                return res(0, "评论成功");
            }
            case "comment_list": return list(page(commentsWhere(val(p, "target_id"), val(p, "type"), null), p));
            case "upload": {
                JsonArray urls = new JsonArray();
                StringBuilder sb = new StringBuilder();
                for (Wire.Part part : parts) {
                    if (!"files".equals(part.name)) continue;
                    if (sb.length() > 0) sb.append(',');
                    sb.append(store("up", part));
                }
                if (sb.length() == 0) return res(1, "没有上传文件");
                JsonObject r = ok();
                r.addProperty("data", sb.toString());
                return r;
            }
            case "add_course_order": {
                if (c == null) c = courses.get(val(p, "id"));
                if (c == null) return res(1, "课程不存在");
                if (c.has("expired") && c.get("expired").getAsBoolean()) return res(2, "课程已过期");
                if (!c.get("isShowBuy").getAsBoolean()) return res(1, "免费课程无需购买");
                if (bought(u).contains(str(c, "id"))) return res(1, "已购买该课程");
                return orderRes(order(u, str(c, "id"), str(c, "name"), str(c, "price"), "course", ""));
            }
            case "create_plan_order": {
                JsonObject plan = plans.get(val(p, "plan_id"));
                if (plan == null) return res(1, "培训方案不存在");
                if (bought(u).contains(str(plan, "id"))) return res(1, "已购买该方案");
                return orderRes(order(u, str(plan, "id"), str(plan, "name"), str(plan, "price"), "plan", str(plan, "id")));
            }
            case "select_course": {
                JsonObject plan = plans.get(val(p, "plan_id"));
                if (plan == null) return res(1, "培训方案不存在");
                if (c == null || !plan.getAsJsonArray("courses").toString().contains("\"" + str(c, "id") + "\"")) return res(1, "方案中没有该课程");
                if (bought(u).contains(str(c, "id"))) return res(1, "已选该课程");
                return orderRes(order(u, str(c, "id"), str(c, "name"), str(c, "price"), "course", str(plan, "id")));
            }
            case "order_list": {
                int status = num(p, "order_status", -1);
                JsonArray a = new JsonArray();
                List<JsonObject> all = new ArrayList<>(orders.values());
                Collections.reverse(all);
                for (JsonObject o : all)
                    if (str(o, "loginName").equals(str(u, "loginName")) && (status < 0 || o.get("orderStatus").getAsInt() == status)) a.add(o);
                return list(page(a, p));
            }
            case "cancel_order": {
                JsonObject o = orders.get(val(p, "order_id"));
                if (o == null || !str(o, "loginName").equals(str(u, "loginName"))) return res(1, "订单不存在");
                if (o.get("orderStatus").getAsInt() != UNPAID) return res(1, "订单不是未支付状态，无法取消");
                o.addProperty("orderStatus", CANCELLED);
                return res(0, "订单已取消");
            }
            case "get_pay_info": {
                JsonObject o = orders.get(val(p, "order_id"));
                if (o == null || !str(o, "loginName").equals(str(u, "loginName"))) return res(1, "订单不存在");
                if (o.get("orderStatus").getAsInt() != UNPAID) return res(1, "订单不是未支付状态");
                JsonObject r = ok();
                r.addProperty("payInfo", "order_id=" + str(o, "orderId") + "&subject=" + str(o, "courseName") + "&total_fee="
                        + str(o, "price") + "&pay_type=" + val(p, "pay_type") + "&status=未支付");
                return r;
            }
            case "getPayInfo": {
                JsonObject o = orders.get(val(p, "order_id"));
                if (o == null) return res(1, "订单不存在");
                JsonObject data = new JsonObject();
                data.addProperty("url", baseUrl + "/pay_page?order_id=" + str(o, "orderId"));
                return put(ok(), "data", data);
            }
            case "card_pay": {
                for (JsonObject o : orders.values())
                    if (str(o, "loginName").equals(str(u, "loginName")) && str(o, "courseId").equals(val(p, "plan_id"))
                            && o.get("orderStatus").getAsInt() == PAID) return res(0, "支付成功");
                return res(1, "未支付");
            }
            default: return null;
        }
    }

    private JsonObject signUp(Map<String, String> p) {
        String mobile = val(p, "login_name");
        if (!isMobile(mobile)) return res(1, "手机号码格式不正确");
        if (user(mobile) != null) return res(1, "该手机号已注册");
        if (!smsOk(mobile, val(p, "sms_code"), "register")) return res(1, "短信验证码错误");
        if (val(p, "password").isEmpty()) return res(1, "密码不能为空");
        smsCodes.remove(mobile);
        JsonObject platform = seed.getAsJsonArray("platforms").get(0).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("platforms"))
            if (str(e.getAsJsonObject(), "id").equals(val(p, "webPlatformId"))) platform = e.getAsJsonObject();
        JsonObject u = new JsonObject();
        String[][] fields = {{"id", "u" + (++seq)}, {"loginName", mobile}, {"password", val(p, "password")},
                {"nickName", val(p, "nick_name")}, {"realName", ""}, {"workUnit", val(p, "department")},
                {"registerNumber", val(p, "registerNo")}, {"userTypeId", val(p, "userType")}, {"sex", ""},
                {"avatarUrl", ""}, {"idPhotoUrl", ""}, {"signature", ""}, {"mobile", mobile}};
        for (String[] f : fields) u.addProperty(f[0], f[1]);
        u.addProperty("isInternal", false);
        u.addProperty("isMobileValid", true);
        JsonObject account = new JsonObject();
        account.addProperty("id", "a" + seq);
        account.addProperty("loginName", mobile);
        account.addProperty("platformId", str(platform, "id"));
        account.addProperty("platformName", str(platform, "name"));
        JsonArray accounts = new JsonArray();
        accounts.add(account);
        u.add("accountList", accounts);
        u.addProperty("activePlatform", str(platform, "id"));
        JsonArray platforms = new JsonArray();
        platforms.add(platform.deepCopy());
        u.add("platform", platforms);
        users.add(u);
        return userRes(u);
    }

    private JsonObject updateUser(JsonObject u, Map<String, String> p, List<Wire.Part> parts) throws IOException {
        String[][] map = {{"nick_name", "nickName"}, {"signature", "signature"}, {"sex", "sex"}, {"tags", "tags"},
                {"passportPhotoUrl", "idPhotoUrl"}, {"department", "workUnit"}, {"registerNo", "registerNumber"}};
        for (String[] m : map) if (p.containsKey(m[0])) u.addProperty(m[1], p.get(m[0]));
        for (Wire.Part part : parts) if ("avatar".equals(part.name)) u.addProperty("avatarUrl", store("avatar_" + str(u, "id"), part));
        return userRes(u);
    }

    private JsonObject courseCategories(String device) {
        String[] choice = deviceChoices.get(device);
        JsonArray a = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("categories")) {
            JsonObject k = e.getAsJsonObject();
            boolean keep = choice == null || (!choice[1].isEmpty() ? ("," + choice[1] + ",").contains("," + str(k, "id") + ",")
                    : choice[0].isEmpty() || choice[0].equals(str(k, "titleId")));
            if (keep) {
                JsonObject o = new JsonObject();
                o.addProperty("id", str(k, "id"));
                o.addProperty("name", str(k, "name"));
                a.add(o);
            }
        }
        return list(a);
    }

    private JsonObject imageCode(String token) throws IOException {
        int a = 1 + random.nextInt(9), b = 1 + random.nextInt(9);
        imageAnswers.put(token, a + b);
        latestImageAnswer = a + b;
        String code = Base64.getEncoder().encodeToString(Wire.textPng(a + "+" + b + "=?", random));
        if (!token.isEmpty()) code = code.substring(0, 10) + token + code.substring(10);
        System.out.println("Image code for token '" + token + "': " + a + "+" + b + "=? (answer " + (a + b) + ")");
        JsonObject data = new JsonObject();
        data.addProperty("code", code);
        return put(ok(), "data", data);
    }

    private JsonObject smsCode(String mobile, String imageCode, String type, String token) {
        if (!isMobile(mobile)) return res(1, "手机号码格式不正确");
        Integer answer = !token.isEmpty() && imageAnswers.containsKey(token) ? imageAnswers.get(token) : latestImageAnswer;
        if (answer == null || !String.valueOf(answer).equals(imageCode.trim())) return res(1, "图形验证码错误");
        if ("register".equals(type) && user(mobile) != null) return res(1, "该手机号已注册");
        imageAnswers.remove(token);
        latestImageAnswer = null;
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        smsCodes.put(mobile, new String[]{code, type});
        System.out.println("SMS code for " + mobile + ": " + code);
        return ok();
    }

    private boolean smsOk(String mobile, String code, String type) {
        String[] c = smsCodes.get(mobile);
        return c != null && c[0].equals(code.trim()) && (type.isEmpty() || c[1].isEmpty() || c[1].equals(type));
    }

    private JsonObject saveProgress(JsonObject u, JsonObject c, String sectionId, String position) {
        if (c == null) return res(1, "课程不存在");
        JsonObject s = section(c, sectionId);
        if (s == null) return res(1, "章节不存在");
        if (u == null || !bought(u).contains(str(c, "id"))) return ok(); // a visitor's or a trial clip: nothing to record
        double pos;
        try {
            pos = Math.max(0, Double.parseDouble(position));
        } catch (NumberFormatException e) {
            return res(1, "进度格式错误");
        }
        String key = str(u, "id") + "|" + str(c, "id") + "|" + sectionId;
        progress.put(key, pos);
        if (pos + 5 >= s.get("length").getAsInt()) finished.add(key);
        return ok();
    }

    // ---- model building ----

    private JsonObject courseModel(JsonObject c, JsonObject u) {
        String id = str(c, "id"), uid = u == null ? "" : str(u, "id");
        boolean buy = u != null && bought(u).contains(id);
        JsonObject o = c.deepCopy();
        o.remove("expired");
        o.addProperty("imageUrl", abs(str(c, "imageUrl")));
        o.addProperty("preview", abs(str(c, "preview")));
        o.addProperty("isBuy", buy);
        o.addProperty("isFavor", favors.contains(uid + "|course|" + id));
        o.addProperty("studyId", buy ? "st_" + uid + "_" + id : "");
        for (JsonElement ce : o.getAsJsonArray("chapters"))
            for (JsonElement se : ce.getAsJsonObject().getAsJsonArray("sections")) {
                JsonObject so = se.getAsJsonObject();
                String key = uid + "|" + id + "|" + str(so, "id");
                so.remove("timeList");
                so.addProperty("video", abs(str(so, "video")));
                so.addProperty("studyStatus", finished.contains(key) ? "已学完" : progress.containsKey(key) ? "已学习" : "未学习");
                so.addProperty("studyTime", progress.containsKey(key) ? progress.get(key) : 0.0);
            }
        JsonArray subs = new JsonArray();
        if (c.has("courses")) for (JsonElement e : c.getAsJsonArray("courses")) subs.add(entity(courses.get(e.getAsString()), u));
        o.add("courses", subs);
        return o;
    }

    private JsonObject entity(JsonObject c, JsonObject u) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "name", "type", "price"}) o.addProperty(k, str(c, k));
        o.addProperty("imageUrl", abs(str(c, "imageUrl")));
        int[] counts = new int[2];
        countSections(c, u, counts);
        o.addProperty("studyProgress", (counts[0] == 0 ? 0 : counts[1] * 100 / counts[0]) + "%");
        return o;
    }

    private void countSections(JsonObject c, JsonObject u, int[] counts) {
        for (JsonElement ce : c.getAsJsonArray("chapters"))
            for (JsonElement se : ce.getAsJsonObject().getAsJsonArray("sections")) {
                counts[0]++;
                if (u != null && finished.contains(str(u, "id") + "|" + str(c, "id") + "|" + str(se.getAsJsonObject(), "id"))) counts[1]++;
            }
        if (c.has("courses")) for (JsonElement e : c.getAsJsonArray("courses")) countSections(courses.get(e.getAsString()), u, counts);
    }

    /** Ids of everything the user may study: paid orders (plans and packages bring their courses) and free courses added. */
    private Set<String> bought(JsonObject u) {
        Set<String> ids = new LinkedHashSet<>();
        for (JsonObject o : orders.values()) {
            if (!str(o, "loginName").equals(str(u, "loginName")) || o.get("orderStatus").getAsInt() != PAID) continue;
            String id = str(o, "courseId");
            ids.add(id);
            JsonObject holder = "plan".equals(str(o, "kind")) ? plans.get(id) : courses.get(id);
            if (holder != null && holder.has("courses")) for (JsonElement e : holder.getAsJsonArray("courses")) ids.add(e.getAsString());
        }
        for (String f : freeGoods) if (f.startsWith(str(u, "id") + "|")) ids.add(f.substring(f.indexOf('|') + 1));
        return ids;
    }

    private JsonObject order(JsonObject u, String courseId, String courseName, String price, String kind, String planId) {
        for (JsonObject o : orders.values())
            if (str(o, "loginName").equals(str(u, "loginName")) && str(o, "courseId").equals(courseId)
                    && str(o, "planId").equals(planId) && o.get("orderStatus").getAsInt() == UNPAID) return o;
        JsonObject o = new JsonObject();
        String[][] fields = {{"orderId", "O" + (++seq)}, {"loginName", str(u, "loginName")}, {"courseId", courseId},
                {"courseName", courseName}, {"price", price}, {"kind", kind}, {"planId", planId}, {"createTime", now()}};
        for (String[] f : fields) o.addProperty(f[0], f[1]);
        o.addProperty("orderStatus", UNPAID);
        orders.put(str(o, "orderId"), o);
        System.out.println("Order " + str(o, "orderId") + " created for " + courseId + " (unpaid)");
        return o;
    }

    private JsonObject orderRes(JsonObject o) {
        JsonObject order = new JsonObject();
        order.addProperty("orderId", str(o, "orderId"));
        return put(ok(), "order", order);
    }

    private JsonArray commentsWhere(String targetId, String type, String loginName) {
        JsonArray a = new JsonArray();
        for (int i = comments.size() - 1; i >= 0; i--) {
            JsonObject m = comments.get(i);
            if ((targetId == null || targetId.equals(str(m, "targetId"))) && (type.isEmpty() || type.equals(str(m, "type")))
                    && (loginName == null || loginName.equals(str(m, "loginName")))) a.add(m);
        }
        return a;
    }

    private JsonObject section(JsonObject c, String sectionId) {
        for (JsonElement ce : c.getAsJsonArray("chapters"))
            for (JsonElement se : ce.getAsJsonObject().getAsJsonArray("sections"))
                if (str(se.getAsJsonObject(), "id").equals(sectionId)) return se.getAsJsonObject();
        return null;
    }

    private JsonObject userRes(JsonObject u) {
        JsonObject copy = u.deepCopy();
        copy.remove("password");
        return put(ok(), "data", copy);
    }

    /** Stores an uploaded part under /files/ and returns its absolute URL. */
    private String store(String prefix, Wire.Part part) {
        String fn = part.filename == null ? "file" : part.filename.replaceAll("[^A-Za-z0-9._-]", "_");
        String name = prefix + "_" + (++seq) + "_" + fn;
        files.put(name, part.data);
        System.out.println("Stored upload /files/" + name + " (" + part.data.length + " bytes)");
        return baseUrl + "/files/" + name;
    }

    // ---- small helpers ----

    private JsonObject user(String login) {
        if (login == null || login.isEmpty()) return null;
        for (JsonObject u : users) if (login.equals(str(u, "loginName")) || login.equals(str(u, "mobile"))) return u;
        return null;
    }

    private JsonArray page(JsonArray all, Map<String, String> p) {
        int size = num(p, "page_size", 0), pageNo = Math.max(1, num(p, "page_offset", 1));
        if (size <= 0) return all;
        JsonArray a = new JsonArray();
        for (int i = (pageNo - 1) * size; i < Math.min(all.size(), pageNo * size); i++) a.add(all.get(i));
        return a;
    }

    private static int num(Map<String, String> p, String k, int def) {
        try {
            return Integer.parseInt(val(p, k).trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    private String abs(String s) {
        return s.startsWith("/") ? baseUrl + s : s;
    }

    private static boolean isMobile(String s) {
        return s.matches("1\\d{10}");
    }

    private static String val(Map<String, String> p, String k) {
        String v = p.get(k);
        return v == null ? "" : v;
    }

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }

    private static JsonObject res(int status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject ok() {
        return res(0, "");
    }

    private static JsonObject put(JsonObject o, String k, JsonElement v) {
        o.add(k, v);
        return o;
    }

    private static JsonObject list(JsonArray a) {
        return put(ok(), "list", a);
    }
}
