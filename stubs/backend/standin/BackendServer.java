// Stand-in for the app's backend (not available here): a small in-memory server for the
// `/index.php/App/<Controller>/<action>` calls listed in ../shared/API.md, plus GET /files/<name>
// for the pictures it hands out as http://img.example/files/<name>. The app reaches it through the
// JVM's http.proxyHost/http.proxyPort (see useAsProxy), so it routes on the request path only.
//
// State comes from a data file (JSON: version, bank, users, tasks, orders, icons) with its
// pictures in files/ next to it; nothing is written back. Records are JSONObjects of strings.
//   user:  uid, mobile, password, name, wx, qq, address, y_account, toupic (file name), lat, lng,
//          verification {type person|shop, name, cardid, shop_name, shop_img} or null
//   task:  task_id, uid (poster), is_buy (1 poster buys points, 2 poster sells), task_num,
//          task_price, time, is_ok (0 open, 1 claimed); sell tasks: task_username, task_bankid,
//          task_bankname
//   order: order_id, order_sn, task_id, uid (claimer), task_name (poster's name), task_price,
//          task_num, y_count (poster's y_account), is_buy, order_name, status, time, pay_img,
//          num_img, order_num; sell orders copy the task's bank fields
// Order status: 0 waiting for payment, 1 paid (under review), 2 confirmed, 3 points transferred,
// 4 received, 8 review failed. paySub 0|8 -> 1, numSub 2 -> 3, okSub 3 -> 4; the review
// (1 -> 2|8) is the platform's back office, so such orders only come from the data file.
// The money is paid by the poster of a buy task (is_buy 1) and by the claimer of a sell task.
//
// User/reckon rule: a = num (points the master lends), b = round(num * 10%) (fee),
// c = a + b (what the apprentice settles back), d = a - b (apprentice's points afterwards);
// num must be a whole number of at least 200.
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BackendServer {

    public static final String FILE_URL = "http://img.example/files/";
    private static final String API = "/index.php/App/";

    /** In-memory state; tests may read and change it (synchronize on the server while requests run). */
    public final Map<String, JSONObject> users = new LinkedHashMap<>();
    public final Map<String, JSONObject> tasks = new LinkedHashMap<>();
    public final Map<String, JSONObject> orders = new LinkedHashMap<>();
    public final Map<String, String> codes = new LinkedHashMap<>();
    public final Map<String, byte[]> files = new LinkedHashMap<>();
    public final List<JSONObject> icons = new ArrayList<>();
    public String banbenid, appurl, bankid, bankname;

    private final Map<String, Action> actions = new LinkedHashMap<>();
    private final Random random = new Random();
    private HttpServer server;
    private ExecutorService executor;
    private int uploads;

    interface Action { JSONObject run(Req r) throws Exception; }

    /** A refused request: status "0" with this object (always carrying msg) under the action name. */
    static class Fail extends Exception {
        private static final long serialVersionUID = 1L;
        final JSONObject body = new JSONObject();
        Fail(String msg) { super(msg); put(body, "msg", msg); }
        Fail with(String key, Object value) { put(body, key, value); return this; }
    }

    /** The request's fields (form, query, or multipart text parts with the params JSON spread out) and files. */
    static class Req {
        final Map<String, String> p = new LinkedHashMap<>();
        final Map<String, Multipart.Part> up = new LinkedHashMap<>();
        String get(String k) { String v = p.get(k); return v == null || v.trim().isEmpty() ? null : v.trim(); }
        String need(String k, String msg) throws Fail { String v = get(k); if (v == null) throw new Fail(msg); return v; }
    }

    // ---------------------------------------------------------------- life cycle

    public static BackendServer start(String dataFile) { return start(dataFile, 0); }

    public static BackendServer start(String dataFile, int port) {
        try {
            BackendServer s = new BackendServer();
            s.load(Paths.get(dataFile));
            s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            s.server.createContext("/", s::serve);
            s.executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; });
            s.server.setExecutor(s.executor);
            s.server.start();
            return s;
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("backend stand-in could not start from " + dataFile, e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); executor.shutdownNow(); }

    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port()));
    }

    public static void main(String[] args) throws Exception {
        BackendServer s = start(args.length > 0 ? args[0] : "stubs/backend/data.json",
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("backend stand-in listening on 127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }

    private void load(Path dataFile) throws IOException, JSONException {
        JSONObject d = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        JSONObject v = d.getJSONObject("version"), b = d.getJSONObject("bank");
        banbenid = v.getString("banbenid");
        appurl = v.getString("appurl");
        bankid = b.getString("bankid");
        bankname = b.getString("bankname");
        index(d.getJSONArray("users"), "uid", users);
        index(d.getJSONArray("tasks"), "task_id", tasks);
        index(d.getJSONArray("orders"), "order_id", orders);
        JSONArray ic = d.getJSONArray("icons");
        for (int i = 0; i < ic.length(); i++) icons.add(ic.getJSONObject(i));
        Path dir = dataFile.toAbsolutePath().getParent().resolve("files");
        if (Files.isDirectory(dir)) {
            try (Stream<Path> list = Files.list(dir)) {
                for (Path f : (Iterable<Path>) list.sorted()::iterator)
                    if (Files.isRegularFile(f)) files.put(f.getFileName().toString(), Files.readAllBytes(f));
            }
        }
        actions.put("User/login", this::login);
        actions.put("User/mobile", r -> sendCode(r, false));
        actions.put("User/fpMobile", r -> sendCode(r, true));
        actions.put("User/register", this::register);
        actions.put("User/findPassword", this::findPassword);
        actions.put("User/savePassword", this::savePassword);
        actions.put("User/userIndex", this::userIndex);
        actions.put("User/userSubIndex", this::userSubIndex);
        actions.put("User/touPic", this::touPic);
        actions.put("User/rzIndex", this::rzIndex);
        actions.put("User/rz", this::rz);
        actions.put("User/reckon", this::reckon);
        actions.put("User/banben", r -> new JSONObject().put("banbenid", banbenid).put("appurl", appurl));
        actions.put("User/nearUser", this::nearUser);
        actions.put("User/icon", this::icon);
        actions.put("Index/x_y_save", this::savePosition);
        actions.put("Index/task", this::task);
        actions.put("Index/addTask", this::addTask);
        actions.put("Index/addOrder", this::addOrder);
        actions.put("Index/taskList", this::taskList);
        actions.put("Index/taskInfo", this::taskInfo);
        actions.put("Index/cancelTask", this::cancelTask);
        actions.put("Index/orderList", this::orderList);
        actions.put("Index/cancelOrder", this::cancelOrder);
        actions.put("Index/paySub", this::paySub);
        actions.put("Index/numSub", this::numSub);
        actions.put("Index/okSub", this::okSub);
    }

    private static void index(JSONArray list, String idKey, Map<String, JSONObject> into) throws JSONException {
        for (int i = 0; i < list.length(); i++) into.put(list.getJSONObject(i).getString(idKey), list.getJSONObject(i));
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            if (path.startsWith("/files/")) {
                byte[] data;
                synchronized (this) { data = files.get(path.substring("/files/".length())); }
                if (data == null) reply(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
                else reply(ex, 200, contentType(path, data), data);
                return;
            }
            Action action = path.startsWith(API) ? actions.get(path.substring(API.length())) : null;
            if (action == null) {
                reply(ex, 404, "text/plain; charset=utf-8", ("no such call: " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
            Req r = new Req();
            parseForm(ex.getRequestURI().getRawQuery(), r.p);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.toLowerCase().startsWith("multipart/form-data")) Multipart.parse(type, body, r.p, r.up);
            else parseForm(new String(body, StandardCharsets.UTF_8), r.p);
            String name = path.substring(path.lastIndexOf('/') + 1);
            JSONObject out = new JSONObject();
            synchronized (this) {
                try {
                    JSONObject result = action.run(r);
                    out.put("status", "1").put(name, result);
                } catch (Fail f) {
                    out.put("status", "0").put(name, f.body);
                }
            }
            reply(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(data); }
    }

    private static String contentType(String name, byte[] data) {
        String n = name.toLowerCase();
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        boolean png = data.length > 4 && data[0] == (byte) 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G';
        return png ? "image/png" : "image/jpeg";
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    // ---------------------------------------------------------------- User/...

    private JSONObject login(Req r) throws Exception {
        String mobile = r.need("mobile", "手机号码不能为空"), password = r.need("password", "密码不能为空");
        JSONObject u = byMobile(mobile);
        if (u == null) throw new Fail("该手机号尚未注册");
        if (!password.equals(str(u, "password"))) throw new Fail("密码错误");
        return ok("登录成功").put("uid", str(u, "uid"));
    }

    private JSONObject sendCode(Req r, boolean mustExist) throws Fail {
        String mobile = r.get("mobile");
        if (mobile == null || !mobile.matches("\\d{11}")) throw new Fail("手机号格式不正确");
        boolean exists = byMobile(mobile) != null;
        if (mustExist && !exists) throw new Fail("该手机号尚未注册");
        if (!mustExist && exists) throw new Fail("该手机号已注册");
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(mobile, code);
        // No SMS is actually sent. The code is only printed to standard output and kept in codes
        // until useCode consumes it, so it never reaches the phone. A test or person must read it
        // from the console or from the public codes map before calling User/register or
        // User/findPassword.
        System.out.println("SMS to " + mobile + ": " + code);
        return ok("验证码已发送");
    }

    /** Checks the SMS code sent to mobile and uses it up. */
    private void useCode(String mobile, String code) throws Fail {
        if (code == null || !code.equals(codes.get(mobile))) throw new Fail("验证码错误");
        codes.remove(mobile);
    }

    private JSONObject register(Req r) throws Exception {
        String mobile = r.get("mobile");
        if (mobile == null || !mobile.matches("\\d{11}")) throw new Fail("手机号格式不正确");
        String password = r.need("password", "密码不能为空");
        if (byMobile(mobile) != null) throw new Fail("该手机号已注册");
        useCode(mobile, r.get("security"));
        String uid = nextId(users);
        JSONObject u = new JSONObject();
        put(u, "uid", uid);
        put(u, "mobile", mobile);
        put(u, "password", password);
        put(u, "name", "");
        for (String k : new String[] {"wx", "qq", "address", "y_account", "toupic", "lat", "lng", "verification"})
            put(u, k, null);
        users.put(uid, u);
        return ok("注册成功").put("uid", uid);
    }

    private JSONObject findPassword(Req r) throws Exception {
        String mobile = r.need("mobile", "手机号码不能为空");
        String password = r.need("password", "密码不能为空");
        JSONObject u = byMobile(mobile);
        if (u == null) throw new Fail("该手机号尚未注册");
        useCode(mobile, r.get("security"));
        put(u, "password", password);
        return ok("密码找回成功");
    }

    private JSONObject savePassword(Req r) throws Exception {
        JSONObject u = user(r.get("userid"));
        if (!String.valueOf(r.get("oldpassword")).equals(str(u, "password"))) throw new Fail("原密码错误");
        put(u, "password", r.need("password", "新密码不能为空"));
        return ok("密码修改成功");
    }

    private JSONObject userIndex(Req r) throws Exception {
        JSONObject u = users.get(String.valueOf(r.get("userid")));
        if (u == null) throw new Fail("用户不存在").with("result", new JSONArray());
        JSONObject row = copy(u, new JSONObject(), "name", "mobile", "address", "wx", "qq", "y_account");
        put(row, "toupic", url(str(u, "toupic")));
        return ok("获取成功").put("result", new JSONArray().put(row));
    }

    private JSONObject userSubIndex(Req r) throws Exception {
        JSONObject u = user(r.get("userid"));
        for (String k : new String[] {"name", "wx", "qq", "address", "y_account"})
            if (r.get(k) != null) put(u, k, r.get(k));
        setPosition(u, r.get("address_x"), r.get("address_y"));
        return ok("修改成功");
    }

    private JSONObject touPic(Req r) throws Exception {
        JSONObject u = user(r.get("userid"));
        String name = store(r, "img", "avatar_" + str(u, "uid"));
        put(u, "toupic", name);
        return ok("上传成功").put("toupic", url(name));
    }

    private JSONObject rzIndex(Req r) throws Exception {
        JSONObject u = user(r.get("uid"));
        JSONObject v = u.optJSONObject("verification");
        if (v == null) throw new Fail("尚未认证").with("result", new JSONArray());
        JSONObject row = copy(v, new JSONObject(), "name", "cardid", "type", "shop_name");
        put(row, "shop_img", url(str(v, "shop_img")));
        return ok("已认证").put("result", new JSONArray().put(row));
    }

    private JSONObject rz(Req r) throws Exception {
        JSONObject u = user(r.get("uid"));
        String type = r.get("type");
        if (!"person".equals(type) && !"shop".equals(type)) throw new Fail("认证类型不正确");
        JSONObject v = new JSONObject();
        put(v, "type", type);
        put(v, "name", r.need("name", "姓名不能为空"));
        put(v, "cardid", r.need("cardid", "身份证号不能为空"));
        put(v, "shop_name", "shop".equals(type) ? r.need("shop_name", "商家名称不能为空") : null);
        put(v, "shop_img", "shop".equals(type) ? store(r, "img", "shop_" + str(u, "uid")) : null);
        put(u, "verification", v);
        return ok("认证信息已提交");
    }

    private JSONObject reckon(Req r) throws Exception {
        long num;
        try { num = Long.parseLong(r.need("num", "积分不能为空")); } catch (NumberFormatException e) { throw new Fail("积分必须是整数"); }
        if (num < 200) throw new Fail("计算的积分不能少于200");
        long a = num, b = Math.round(num * 0.1), c = a + b, d = a - b;
        return ok("计算成功").put("a", String.valueOf(a)).put("b", String.valueOf(b))
                .put("c", String.valueOf(c)).put("d", String.valueOf(d));
    }

    private JSONObject nearUser(Req r) throws Exception {
        JSONObject me = user(r.get("userid"));
        if (me.isNull("lat") || me.isNull("lng")) throw new Fail("尚未获取您的位置").with("result", new JSONArray());
        JSONArray result = new JSONArray();
        for (JSONObject u : users.values()) {
            if (u == me || u.isNull("lat") || u.isNull("lng")) continue;
            double km = distanceKm(me.optDouble("lat"), me.optDouble("lng"), u.optDouble("lat"), u.optDouble("lng"));
            if (km > 50) continue;
            JSONObject row = copy(u, new JSONObject(), "name");
            put(row, "userid", str(u, "uid"));
            put(row, "toupic", u.isNull("toupic") ? "" : url(str(u, "toupic")));
            put(row, "distance", String.format("%.1f", km));
            result.put(row);
        }
        return ok("获取成功").put("result", result);
    }

    static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    private JSONObject icon(Req r) throws Exception {
        JSONArray result = new JSONArray();
        for (JSONObject ic : icons) {
            JSONObject row = copy(ic, new JSONObject(), "icon_name", "other");
            put(row, "image_url", url(str(ic, "image")));
            result.put(row);
        }
        return ok("获取成功").put("result", result);
    }

    // ---------------------------------------------------------------- Index/...

    private JSONObject savePosition(Req r) throws Exception {
        JSONObject u = user(r.get("userid"));
        if (!setPosition(u, r.get("address_x"), r.get("address_y"))) throw new Fail("位置信息不正确");
        return ok("位置已保存");
    }

    private JSONObject task(Req r) throws Exception {
        String uid = r.get("uid");
        JSONArray result = new JSONArray();
        for (JSONObject t : newestFirst(tasks.values(), "task_id")) {
            if (!"0".equals(str(t, "is_ok")) || str(t, "uid").equals(uid)) continue;
            JSONObject poster = users.get(str(t, "uid"));
            JSONObject row = copy(t, new JSONObject(), "task_id", "task_price", "task_num", "time", "is_buy");
            put(row, "name", poster == null ? null : str(poster, "name"));
            put(row, "y_account", poster == null ? null : str(poster, "y_account"));
            put(row, "num", String.valueOf(finishedTrades(str(t, "uid"))));
            if ("2".equals(str(t, "is_buy"))) copy(t, row, "task_username", "task_bankid", "task_bankname");
            result.put(row);
        }
        return ok("获取成功").put("result", result);
    }

    /** Orders in status 4 in which uid took part, as poster or claimer. */
    private int finishedTrades(String uid) {
        int n = 0;
        for (JSONObject o : orders.values()) {
            JSONObject t = tasks.get(str(o, "task_id"));
            boolean mine = uid.equals(str(o, "uid")) || (t != null && uid.equals(str(t, "uid")));
            if (mine && "4".equals(str(o, "status"))) n++;
        }
        return n;
    }

    private JSONObject addTask(Req r) throws Exception {
        JSONObject u = users.get(String.valueOf(r.get("uid")));
        if (u == null) throw new Fail("用户不存在").with("userinfo", "0");
        if (u.isNull("name") || str(u, "name").isEmpty() || u.isNull("y_account")) throw new Fail("请先完善资料").with("userinfo", "1");
        String isBuy = r.get("is_buy"), num = r.get("task_num"), price = r.get("task_price");
        if (!"1".equals(isBuy) && !"2".equals(isBuy)) throw new Fail("任务类型不正确").with("userinfo", "0");
        if (num == null || !num.matches("\\d{1,9}") || Long.parseLong(num) <= 0)
            throw new Fail("积分必须是正整数").with("userinfo", "0");
        if (price == null || !price.matches("\\d{1,9}(\\.\\d{1,2})?") || Double.parseDouble(price) <= 0)
            throw new Fail("金额不正确").with("userinfo", "0");
        JSONObject t = new JSONObject();
        String id = nextId(tasks);
        put(t, "task_id", id);
        put(t, "uid", str(u, "uid"));
        put(t, "is_buy", isBuy);
        put(t, "task_num", num);
        put(t, "task_price", price);
        put(t, "time", now());
        put(t, "is_ok", "0");
        if ("2".equals(isBuy)) {
            String[][] bank = {{"task_username", "持卡人姓名不能为空"}, {"task_bankid", "银行卡号不能为空"}, {"task_bankname", "银行名称不能为空"}};
            for (String[] f : bank) {
                if (r.get(f[0]) == null) throw new Fail(f[1]).with("userinfo", "0");
                put(t, f[0], r.get(f[0]));
            }
        }
        tasks.put(id, t);
        return ok("发布成功").put("userinfo", "0").put("task_id", id);
    }

    private JSONObject addOrder(Req r) throws Exception {
        JSONObject claimer = user(r.get("uid"));
        JSONObject t = tasks.get(String.valueOf(r.get("task_id")));
        if (t == null || !"0".equals(str(t, "is_ok"))) throw new Fail("任务不存在或已被领取");
        if (str(t, "uid").equals(str(claimer, "uid"))) throw new Fail("不能领取自己发布的任务");
        JSONObject poster = users.get(str(t, "uid"));
        String id = nextId(orders), isBuy = str(t, "is_buy");
        JSONObject o = new JSONObject();
        put(o, "order_id", id);
        put(o, "order_sn", "YY" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%05d", Integer.parseInt(id)));
        put(o, "task_id", str(t, "task_id"));
        put(o, "uid", str(claimer, "uid"));
        put(o, "task_name", poster == null ? null : str(poster, "name"));
        copy(t, o, "task_price", "task_num");
        put(o, "y_count", poster == null ? null : str(poster, "y_account"));
        put(o, "is_buy", isBuy);
        put(o, "order_name", r.get("order_name") != null ? r.get("order_name") : "1".equals(isBuy)
                ? str(t, "task_price") + "元购买" + str(t, "task_num") + "积分"
                : str(t, "task_num") + "积分卖" + str(t, "task_price") + "元");
        put(o, "status", "0");
        put(o, "time", now());
        if ("2".equals(isBuy)) copy(t, o, "task_username", "task_bankid", "task_bankname");
        orders.put(id, o);
        put(t, "is_ok", "1");
        return ok("领取成功").put("order_id", id).put("order_sn", str(o, "order_sn"));
    }

    private JSONObject taskList(Req r) throws Exception {
        String uid = str(user(r.get("uid")), "uid");
        JSONArray result = new JSONArray();
        for (JSONObject t : newestFirst(tasks.values(), "task_id")) {
            if (!uid.equals(str(t, "uid"))) continue;
            JSONObject row = copy(t, new JSONObject(), "task_id", "task_num", "task_price", "is_buy", "is_ok", "time");
            if ("2".equals(str(t, "is_buy"))) copy(t, row, "task_username", "task_bankid", "task_bankname");
            result.put(row);
        }
        return ok("获取成功").put("result", result);
    }

    private JSONObject taskInfo(Req r) throws Exception {
        JSONObject t = tasks.get(String.valueOf(r.get("task_id")));
        if (t == null) throw new Fail("任务不存在").with("result", new JSONArray());
        JSONObject o = orderOfTask(str(t, "task_id"));
        if (o == null) throw new Fail("任务尚未被领取").with("result", new JSONArray());
        JSONObject claimer = users.get(str(o, "uid"));
        JSONObject row = copy(o, new JSONObject(), "order_id", "order_sn", "task_name", "task_price", "task_num", "y_count", "is_buy", "status");
        put(row, "name", claimer == null ? null : str(claimer, "name"));
        put(row, "shop", claimer == null ? null : str(claimer, "y_account"));
        return ok("获取成功").put("result", new JSONArray().put(row)).put("bankid", bankid).put("bankname", bankname);
    }

    private JSONObject orderOfTask(String taskId) {
        for (JSONObject o : orders.values()) if (taskId.equals(str(o, "task_id"))) return o;
        return null;
    }

    private JSONObject cancelTask(Req r) throws Exception {
        JSONObject t = tasks.get(String.valueOf(r.get("task_id")));
        if (t == null) throw new Fail("任务不存在");
        if (!"0".equals(str(t, "is_ok")) || orderOfTask(str(t, "task_id")) != null) throw new Fail("任务已被领取，不能取消");
        tasks.remove(str(t, "task_id"));
        return ok("任务已取消");
    }

    private JSONObject orderList(Req r) throws Exception {
        String uid = str(user(r.get("uid")), "uid");
        JSONArray result = new JSONArray();
        for (JSONObject o : newestFirst(orders.values(), "order_id"))
            if (uid.equals(str(o, "uid")))
                result.put(copy(o, new JSONObject(), "order_id", "order_sn", "task_name", "task_price", "task_num",
                        "time", "y_count", "is_buy", "status"));
        return ok("获取成功").put("result", result).put("bankid", bankid).put("bankname", bankname);
    }

    private JSONObject cancelOrder(Req r) throws Exception {
        JSONObject o = order(r.get("order_id"));
        if (!"0".equals(str(o, "status")) && !"8".equals(str(o, "status"))) throw new Fail("订单已付款，不能取消");
        orders.remove(str(o, "order_id"));
        JSONObject t = tasks.get(str(o, "task_id"));
        if (t != null) put(t, "is_ok", "0");
        return ok("订单已取消");
    }

    private JSONObject paySub(Req r) throws Exception {
        JSONObject o = order(r.get("order_id"));
        if (!str(o, "order_sn").equals(r.get("order_sn"))) throw new Fail("订单编号不符");
        if (!"0".equals(str(o, "status")) && !"8".equals(str(o, "status"))) throw new Fail("订单当前不需要付款");
        JSONObject t = tasks.get(str(o, "task_id"));
        String payer = "1".equals(str(o, "is_buy")) ? (t == null ? null : str(t, "uid")) : str(o, "uid");
        if (r.get("uid") != null && !r.get("uid").equals(payer)) throw new Fail("您不是该订单的付款方");
        put(o, "pay_img", store(r, "order_img", "pay_" + str(o, "order_id")));
        put(o, "status", "1");
        return ok("提交成功");
    }

    private JSONObject numSub(Req r) throws Exception {
        JSONObject o = order(r.get("order_id"));
        if (r.get("order_sn") != null && !str(o, "order_sn").equals(r.get("order_sn"))) throw new Fail("订单编号不符");
        if (!"2".equals(str(o, "status"))) throw new Fail("订单当前不能转积分");
        put(o, "num_img", store(r, "order_img", "num_" + str(o, "order_id")));
        put(o, "order_num", r.get("order_num") != null ? r.get("order_num") : str(o, "task_num"));
        put(o, "status", "3");
        return ok("提交成功");
    }

    private JSONObject okSub(Req r) throws Exception {
        JSONObject o = order(r.get("order_id"));
        if (!"3".equals(str(o, "status"))) throw new Fail("订单当前不能确认收货");
        put(o, "status", "4");
        return ok("确认收货成功");
    }

    // ---------------------------------------------------------------- helpers

    private JSONObject user(String uid) throws Fail {
        JSONObject u = uid == null ? null : users.get(uid);
        if (u == null) throw new Fail("用户不存在");
        return u;
    }

    private JSONObject order(String orderId) throws Fail {
        JSONObject o = orderId == null ? null : orders.get(orderId);
        if (o == null) throw new Fail("订单不存在");
        return o;
    }

    private JSONObject byMobile(String mobile) {
        for (JSONObject u : users.values()) if (mobile.equals(str(u, "mobile"))) return u;
        return null;
    }

    /** Saves a latitude/longitude pair if both are valid coordinates; false otherwise. */
    private static boolean setPosition(JSONObject u, String lat, String lng) {
        try {
            double a = Double.parseDouble(lat), b = Double.parseDouble(lng);
            if (Math.abs(a) > 90 || Math.abs(b) > 180 || (Math.abs(a) < 1e-6 && Math.abs(b) < 1e-6)) return false;
            u.put("lat", a).put("lng", b);
            return true;
        } catch (RuntimeException | JSONException e) {
            return false;
        }
    }

    /** Keeps the request's picture under a new name (prefix_n.png|jpg) and returns the name. */
    private String store(Req r, String field, String prefix) throws Fail {
        Multipart.Part part = r.up.get(field);
        if (part == null || part.data.length == 0) throw new Fail("请上传图片");
        byte[] d = part.data;
        boolean png = d.length > 4 && d[0] == (byte) 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G';
        String name = prefix + "_" + (++uploads) + (png ? ".png" : ".jpg");
        files.put(name, d);
        return name;
    }

    private static String url(String fileName) { return fileName == null ? null : FILE_URL + fileName; }

    private static String now() { return String.valueOf(System.currentTimeMillis() / 1000); }

    private static String nextId(Map<String, JSONObject> map) {
        long max = 0;
        for (String id : map.keySet()) try { max = Math.max(max, Long.parseLong(id)); } catch (NumberFormatException ignored) { }
        return String.valueOf(max + 1);
    }

    private static List<JSONObject> newestFirst(Collection<JSONObject> records, String idKey) {
        List<JSONObject> list = new ArrayList<>(records);
        list.sort((x, y) -> Long.compare(Long.parseLong(str(y, idKey)), Long.parseLong(str(x, idKey))));
        return list;
    }

    private static JSONObject ok(String msg) { return put(new JSONObject(), "msg", msg); }

    /** The text of a field, or null when it is missing or JSON null. */
    static String str(JSONObject o, String key) { return o.isNull(key) ? null : o.optString(key); }

    static JSONObject put(JSONObject o, String key, Object value) {
        try { return o.put(key, value == null ? JSONObject.NULL : value); }
        catch (JSONException e) { throw new IllegalArgumentException(e); }
    }

    private static JSONObject copy(JSONObject from, JSONObject to, String... keys) {
        for (String k : keys) put(to, k, str(from, k));
        return to;
    }
}
