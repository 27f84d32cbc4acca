// Stand-in for the app's API server, which can't be had here: a small HTTP server on 127.0.0.1
// that reads the form posts that Soap.XmlRequest sends (the "method" field names the call) and
// computes every answer from the state it keeps in memory, loaded from seed.json beside this file
// and changed by the requests. Like an ASPX page, it writes its page markup after each reply.
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {

    private final HttpServer http;
    private final JSONObject seed;
    private final Map<String, JSONObject> agents = new HashMap<>();
    private final Map<String, Map<String, String>> received = new HashMap<>();
    private String base;

    public static ApiServer start() throws IOException {
        return new ApiServer();
    }

    private ApiServer() throws IOException {
        try {
            seed = new JSONObject(new String(resource("seed.json"), StandardCharsets.UTF_8));
            JSONArray list = seed.getJSONArray("agents");
            for (int i = 0; i < list.length(); i++) {
                agents.put(list.getJSONObject(i).getString("userid"), list.getJSONObject(i));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The address to put in HomeActivity.BaseURL. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** The fields of the last request that named this method, as the server read them. */
    public synchronized Map<String, String> received(String method) {
        return received.get(method);
    }

    public void stop() {
        http.stop(0);
    }

    private static byte[] resource(String name) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("no " + name);
            }
            return in.readAllBytes();
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1).toLowerCase(Locale.ROOT);
        base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        String type = "text/html; charset=utf-8";
        byte[] body;
        int status = 200;
        try {
            if (path.startsWith("img/")) {
                body = resource(path);
                type = "image/png";
            } else if (path.equals("getip.aspx")) {
                body = exchange.getRemoteAddress().getAddress().getHostAddress().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("app_api/version.json")) {
                JSONObject version = new JSONObject(seed.getJSONObject("version").toString());
                body = version.put("downurl", base + version.getString("downurl")).toString().getBytes(StandardCharsets.UTF_8);
                type = "application/json";
            } else {
                Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                received.put(form.get("method"), form);
                String page = path.substring(path.lastIndexOf('/') + 1);
                String reply = answer(path, form.get("method"), form);
                body = (reply + "\r\n\r\n<!DOCTYPE html>\r\n<html><head><title></title></head><body>"
                        + "<form method=\"post\" action=\"./" + page + "\"></form></body></html>")
                        .getBytes(StandardCharsets.UTF_8);
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            status = 404;
            body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private String answer(String path, String method, Map<String, String> form) throws JSONException {
        JSONObject agent = agents.get(form.get("uid"));
        switch (path + " " + method) {
            case "app_api/app1.aspx Login": return login(agent, form);
            case "app_api/app1.aspx Register": return register(form);
            case "app_api/profile.aspx addtoken": return addToken(agent, form);
            case "app_api/profile.aspx profile": return profile(agent);
            case "app_api/profile.aspx changepassword": return changePassword(agent, form);
            case "app_api/profile.aspx banklist": return new JSONObject().put("list", seed.getJSONArray("banks")).toString();
            case "app_api/profile.aspx addbankcard": return addBankCard(agent, form);
            case "app_api/profile.aspx get_appurl": return appUrl(agent);
            case "app_api/profile.aspx business_teaching": return seed.getJSONObject("teaching").toString();
            case "app_api/banner.aspx message": return seed.getString("message");
            case "app_api/banner.aspx banner": return new JSONObject().put("urlList", urls(seed.getJSONArray("banners"))).toString();
            case "app_api/item_ratio.aspx item_type": return itemTypes(form);
            case "app_api/item_ratio.aspx item_ratio": return items(form);
            case "app_api/item_ratio.aspx ProductDetails": return productDetails(form);
            case "app_api/item_ratio.aspx hot_item": return hotItems(form);
            case "app_api/comm.aspx comm": return agent == null ? fail("msg") : success("msg").put("comm", agent.getInt("balance")).toString();
            case "app_api/comm.aspx comm_all": return commAll(agent);
            case "app_api/comm.aspx comm_member": return commMember(agent, form.get("day"));
            case "app_api/comm.aspx comm_list": return commList(agent, form.get("day"));
            case "app_api/comm.aspx comm_balance": return commBalance(agent);
            case "app_api/comm.aspx check": return check(agent, form);
            case "app_api/platformmsg.aspx platformmsg": return new JSONObject().put("msg", seed.getJSONArray("messages")).toString();
            case "app_api/bonus.aspx bonus": return bonus(agent);
            case "app_api/champion.aspx champion1":
            case "app_api/champion.aspx champion2":
            case "app_api/champion.aspx champion3": return new JSONObject().put("data", seed.getJSONArray(method)).toString();
            case "app_api/transfer.aspx transfer_confirm": return transfer(agent, form);
            case "app_api/withdraw.aspx withdraw_confirm": return withdraw(agent, form);
            default: throw new IllegalArgumentException("no method " + method + " on " + path);
        }
    }

    private static JSONObject reply(String key, String value, String msg) throws JSONException {
        return new JSONObject().put(key, value).put("msg", msg);
    }

    private static JSONObject success(String key) throws JSONException {
        return new JSONObject().put(key, "success");
    }

    private static String fail(String key) throws JSONException {
        return new JSONObject().put(key, "fail").toString();
    }

    private JSONArray urls(JSONArray paths) throws JSONException {
        JSONArray urls = new JSONArray();
        for (int i = 0; i < paths.length(); i++) {
            urls.put(base + paths.getString(i));
        }
        return urls;
    }

    private String login(JSONObject agent, Map<String, String> form) throws JSONException {
        if (agent == null) {
            return reply("status", "fail", "帳號錯誤").toString();
        }
        if (!agent.getString("password").equals(form.get("pwd"))) {
            return reply("status", "fail", "密碼錯誤").toString();
        }
        if (agent.optBoolean("disabled")) {
            return reply("status", "fail", "此帳號已停用，請洽客服").toString();
        }
        agent.put("session_code", form.get("session_code")).put("token", form.get("token"));
        return reply("status", "sucess", "登入成功").toString();
    }

    private String register(Map<String, String> form) throws JSONException {
        String uid = form.get("uid");
        if (agents.containsKey(uid)) {
            return reply("status", "fail", "此帳號已被註冊").toString();
        }
        JSONObject agent = new JSONObject().put("userid", uid).put("password", form.get("pwd"))
                .put("cname", form.get("cname")).put("email", form.get("email")).put("tel", form.get("tel"))
                .put("line", form.get("line")).put("balance", 0)
                .put("buyers", new JSONArray()).put("orders", new JSONArray());
        agents.put(uid, agent);
        return reply("status", "success", "註冊成功").toString();
    }

    private String addToken(JSONObject agent, Map<String, String> form) throws JSONException {
        if (agent == null) {
            return reply("status", "fail", "帳號錯誤").toString();
        }
        agent.put("token", form.get("token"));
        return reply("status", "success", "").toString();
    }

    private String profile(JSONObject agent) throws JSONException {
        JSONObject profile = new JSONObject();
        for (String key : new String[]{"userid", "password", "cname", "email", "tel", "line"}) {
            profile.put(key, agent == null ? "" : agent.getString(key));
        }
        if (agent != null) {
            profile.put("password", agent.getString("password").replaceAll(".", "*"));
        }
        JSONObject card = agent == null ? null : agent.optJSONObject("card");
        String bankno = card == null ? "" : card.getString("bankno");
        profile.put("bank", card == null ? "" : card.getString("bankname") + " ****" + bankno.substring(Math.max(0, bankno.length() - 4)));
        return profile.toString();
    }

    private String changePassword(JSONObject agent, Map<String, String> form) throws JSONException {
        if (agent == null || !agent.getString("password").equals(form.get("password"))) {
            return reply("status", "failed", "目前密碼錯誤").toString();
        }
        if (!form.get("newpassword").equals(form.get("confirmpassword"))) {
            return reply("status", "failed", "新密碼與確認密碼不一致").toString();
        }
        agent.put("password", form.get("newpassword"));
        return reply("status", "success", "修改密碼成功").toString();
    }

    private String addBankCard(JSONObject agent, Map<String, String> form) throws JSONException {
        if (agent == null) {
            return reply("status", "fail", "帳號錯誤").toString();
        }
        if (!seed.getJSONArray("banks").toString().contains("\"" + form.get("bankname") + "\"")) {
            return reply("status", "fail", "請選擇銀行名稱").toString();
        }
        if (!form.get("withdrawpw").matches("\\d{4}")) {
            return reply("status", "fail", "結算密碼須為4位數字").toString();
        }
        agent.put("card", new JSONObject().put("bankname", form.get("bankname"))
                .put("bankno", form.get("bankno")).put("cname", form.get("cname")));
        agent.put("withdrawpw", form.get("withdrawpw"));
        return reply("status", "success", "").toString();
    }

    private String appUrl(JSONObject agent) throws JSONException {
        String appurl = agent == null ? "" : "https://" + agent.getString("userid") + "." + seed.getString("store_domain");
        return new JSONObject().put("appurl", appurl).put("data", urls(seed.getJSONArray("promotions"))).toString();
    }

    private List<JSONObject> stationItems(String station) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        JSONArray items = seed.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            if (station == null || items.getJSONObject(i).getString("station").equals(station)) {
                found.add(items.getJSONObject(i));
            }
        }
        return found;
    }

    private String itemTypes(Map<String, String> form) throws JSONException {
        JSONArray types = seed.getJSONArray("types");
        JSONArray data = new JSONArray();
        for (int i = 0; i < types.length(); i++) {
            for (JSONObject item : stationItems(form.get("station"))) {
                if (item.getString("type").equals(types.getJSONObject(i).getString("pkidx"))) {
                    data.put(types.getJSONObject(i));
                    break;
                }
            }
        }
        return new JSONObject().put("data", data).toString();
    }

    private JSONObject itemRow(JSONObject item, String... keys) throws JSONException {
        JSONObject row = new JSONObject();
        for (String key : keys) {
            row.put(key, key.equals("img") ? base + item.getString(key) : item.get(key));
        }
        return row;
    }

    private String items(Map<String, String> form) throws JSONException {
        JSONArray found = new JSONArray();
        for (JSONObject item : stationItems(null)) {
            if ((form.get("type").isEmpty() || item.getString("type").equals(form.get("type")))
                    && (form.get("series").isEmpty() || item.getString("series").equals(form.get("series")))) {
                found.put(itemRow(item, "pkidx", "name", "img", "ratio"));
            }
        }
        return new JSONObject().put("item", found).toString();
    }

    private String productDetails(Map<String, String> form) throws JSONException {
        for (JSONObject item : stationItems(null)) {
            if (item.getString("pkidx").equals(form.get("pkidx"))) {
                return itemRow(item, "name", "img", "ratio", "introduction", "size", "leftamount")
                        .put("url", "https://" + form.get("uid") + "." + seed.getString("store_domain") + "/item/" + item.getString("pkidx"))
                        .put("status", "success").toString();
            }
        }
        return reply("status", "fail", "查無此商品").toString();
    }

    private String hotItems(Map<String, String> form) throws JSONException {
        List<JSONObject> items = stationItems(form.get("station"));
        items.sort((a, b) -> b.optInt("sales") - a.optInt("sales"));
        JSONArray hot = new JSONArray();
        for (JSONObject item : items) {
            hot.put(itemRow(item, "name", "img").put("sale_item", "已售 " + item.getInt("sales") + " 件"));
        }
        return new JSONObject().put("item", hot).toString();
    }

    private static LocalDate date(JSONObject row) throws JSONException {
        return LocalDate.now().minusDays(row.getInt("daysAgo"));
    }

    /** day 1 is today, 2 yesterday, 3 this month, 4 last month. */
    private static boolean inPeriod(LocalDate date, String day) {
        LocalDate today = LocalDate.now();
        switch (String.valueOf(day)) {
            case "1": return date.equals(today);
            case "2": return date.equals(today.minusDays(1));
            case "3": return YearMonth.from(date).equals(YearMonth.from(today));
            case "4": return YearMonth.from(date).equals(YearMonth.from(today).minusMonths(1));
            default: return false;
        }
    }

    private static List<JSONObject> rows(JSONObject agent, String key, String day) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        JSONArray all = agent.getJSONArray(key);
        for (int i = 0; i < all.length(); i++) {
            if (day == null || inPeriod(date(all.getJSONObject(i)), day)) {
                rows.add(all.getJSONObject(i));
            }
        }
        return rows;
    }

    private static int sum(List<JSONObject> rows, String key) throws JSONException {
        int sum = 0;
        for (JSONObject row : rows) {
            sum += row.getInt(key);
        }
        return sum;
    }

    private String commAll(JSONObject agent) throws JSONException {
        if (agent == null) {
            return fail("msg");
        }
        List<JSONObject> orders = rows(agent, "orders", null);
        List<JSONObject> buyers = rows(agent, "buyers", null);
        return success("msg").put("amt", sum(orders, "point")).put("cnt", orders.size())
                .put("member", buyers.size()).put("new_member", rows(agent, "buyers", "3").size())
                .put("comm", sum(buyers, "comm")).toString();
    }

    private String commMember(JSONObject agent, String day) throws JSONException {
        if (agent == null) {
            return fail("msg");
        }
        JSONArray data = new JSONArray();
        List<JSONObject> buyers = rows(agent, "buyers", day);
        for (JSONObject buyer : buyers) {
            data.put(new JSONObject().put("userid", buyer.getString("userid"))
                    .put("amt", buyer.getInt("amt")).put("comm", buyer.getInt("comm")));
        }
        return success("msg").put("member", buyers.size()).put("data", data).toString();
    }

    private String commList(JSONObject agent, String day) throws JSONException {
        if (agent == null) {
            return fail("msg");
        }
        JSONArray data = new JSONArray();
        for (JSONObject order : rows(agent, "orders", day)) {
            data.put(new JSONObject().put("cdate", date(order).toString()).put("name", order.getString("name"))
                    .put("point", order.getInt("point")).put("status", order.getString("status")));
        }
        return success("msg").put("data", data).toString();
    }

    private String commBalance(JSONObject agent) throws JSONException {
        if (agent == null) {
            return fail("msg");
        }
        return success("msg").put("balance", agent.getInt("balance"))
                .put("tip", "每次最低領取" + seed.getInt("min_withdraw") + "元，3個工作天內匯入您的銀行帳戶")
                .put("having_bankcard", agent.has("card") ? "1" : "0").toString();
    }

    /** The amount asked for, or an error message when it can't be paid from the balance. */
    private static String amountError(JSONObject agent, String amount, int least) throws JSONException {
        if (amount == null || !amount.matches("\\d{1,9}")) {
            return "金額格式錯誤";
        }
        if (Integer.parseInt(amount) < least) {
            return "最低領取金額為" + least + "元";
        }
        return Integer.parseInt(amount) > agent.getInt("balance") ? "餘額不足" : null;
    }

    private String check(JSONObject agent, Map<String, String> form) throws JSONException {
        if (agent == null || !agent.has("card")) {
            return reply("status", "fail", "請先綁定銀行卡").toString();
        }
        if (!agent.getString("withdrawpw").equals(form.get("withdrawpw"))) {
            return reply("status", "fail", "結算密碼錯誤").toString();
        }
        String error = amountError(agent, form.get("money"), seed.getInt("min_withdraw"));
        if (error != null) {
            return reply("status", "fail", error).toString();
        }
        int balance = agent.getInt("balance") - Integer.parseInt(form.get("money"));
        agent.put("balance", balance);
        return reply("status", "success", "申請成功，領取" + form.get("money") + "元，餘額" + balance + "元").toString();
    }

    private String bonus(JSONObject agent) throws JSONException {
        JSONArray missions = seed.getJSONArray("missions");
        JSONArray msg = new JSONArray();
        for (int i = 0; agent != null && i < missions.length(); i++) {
            JSONObject mission = missions.getJSONObject(i);
            int now;
            switch (mission.getString("kind")) {
                case "buyers_month": now = rows(agent, "buyers", "3").size(); break;
                case "orders_month": now = rows(agent, "orders", "3").size(); break;
                default: now = sum(rows(agent, "buyers", null), "comm");
            }
            int target = mission.getInt("target");
            msg.put(new JSONObject().put("title", mission.getString("title")).put("subject", mission.getString("subject"))
                    .put("target", String.valueOf(target)).put("now", String.valueOf(Math.min(now, target)))
                    .put("msg", now + "/" + target));
        }
        return new JSONObject().put("msg", msg).toString();
    }

    /** The pay checks that transfer and withdraw share: the session, the pay password, the amount. */
    private String payError(JSONObject agent, Map<String, String> form) throws JSONException {
        if (agent == null || !form.get("session_code").equals(agent.optString("session_code"))) {
            return seed.getString("account_detected");
        }
        if (!form.get("withdrawpw").equals(agent.optString("withdrawpw"))) {
            return "支付密码错误";
        }
        return amountError(agent, form.get("amount"), 1);
    }

    private String transfer(JSONObject agent, Map<String, String> form) throws JSONException {
        String error = payError(agent, form);
        JSONObject payee = agents.get(form.get("object"));
        if (error == null && (payee == null || payee == agent)) {
            error = "轉入帳戶不存在";
        }
        if (error != null) {
            return reply("flag", "0", error).toString();
        }
        int amount = Integer.parseInt(form.get("amount"));
        agent.put("balance", agent.getInt("balance") - amount);
        payee.put("balance", payee.getInt("balance") + amount);
        return reply("flag", "1", "轉帳成功").toString();
    }

    private String withdraw(JSONObject agent, Map<String, String> form) throws JSONException {
        String error = payError(agent, form);
        if (error == null && !agent.getJSONObject("card").getString("bankno").equals(form.get("cardno"))) {
            error = "銀行卡號錯誤";
        }
        if (error != null) {
            return reply("flag", "0", error).toString();
        }
        agent.put("balance", agent.getInt("balance") - Integer.parseInt(form.get("amount")));
        return reply("flag", "1", "提交成功").toString();
    }
}
