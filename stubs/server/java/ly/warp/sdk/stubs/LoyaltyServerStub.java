package ly.warp.sdk.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the loyalty server, which cannot be had here; the tests start it in-process on a
 * free loopback port. It takes the SDK's signed posts: {"operation": ..., "data": {...}} to
 * /api/mobile/v2/{app_uuid}/context/ or, with "Authorization: Bearer <access token>", to
 * /oauth/{app_uuid}/context. A wrong signature (SHA-256 hex of signature key + loyalty-date) or
 * web id gets 403, a wrong or retired token 401, an unknown path 404 and an unknown operation
 * 400. It answers {"status": 1, "result": ...} from the data file it loads (default
 * loyalty-server.json beside it) and keeps what the calls change: a refresh issues a new token
 * pair and retires the old one; a redeem gives the user a new coupon of the couponset; a coupon
 * sharing moves the coupon out of the user's hands into a sharing (status 1 to a member, 3 to
 * anyone else as an invitation); opening a sharing sent to the user answers its state (1 waiting,
 * 4 accepted, 5 declined); retrieving it gives the coupon to the user or back to its sender; an
 * order uses up an active market coupon and is kept; uploaded trips are kept and the history
 * returns them. Anything refused answers status 2.
 */
public class LoyaltyServerStub {

    private static final List<String> V2 = Arrays.asList("refresh_token", "merchants", "couponsets", "campaigns", "event");
    private static final List<String> OAUTH = Arrays.asList("consumer", "campaigns_personalized", "unified_coupons",
            "user_coupons", "redeem_coupon", "sharing", "retrieve_sharing", "coupon_sharing", "pacing", "submit_order",
            "telematics", "telematics_history");

    private final JSONObject data;
    private final JSONObject user;
    private final HttpServer server;
    private final JSONArray orders = new JSONArray();
    private final JSONArray trips = new JSONArray();
    private final JSONArray events = new JSONArray();

    /** Starts with the default data. */
    public static LoyaltyServerStub start() throws IOException, JSONException {
        try (InputStream in = LoyaltyServerStub.class.getResourceAsStream("/loyalty-server.json")) {
            return new LoyaltyServerStub(read(in));
        }
    }

    /** Starts with the data of the given JSON file. */
    public static LoyaltyServerStub start(String dataFile) throws IOException, JSONException {
        try (InputStream in = new FileInputStream(dataFile)) {
            return new LoyaltyServerStub(read(in));
        }
    }

    private LoyaltyServerStub(String json) throws IOException, JSONException {
        data = new JSONObject(json);
        user = data.getJSONObject("user");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public String appUuid() {
        return data.optString("app_uuid");
    }

    public String webId() {
        return data.optString("web_id");
    }

    public String signatureKey() {
        return data.optString("signature_key");
    }

    /** The signed-in user's live token pair. */
    public synchronized String accessToken() {
        return user.optString("access_token");
    }

    public synchronized String refreshToken() {
        return user.optString("refresh_token");
    }

    public synchronized JSONArray getOrders() throws JSONException {
        return copy(orders);
    }

    public synchronized JSONArray getTrips() throws JSONException {
        return copy(trips);
    }

    public synchronized JSONArray getEvents() throws JSONException {
        return copy(events);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        JSONObject answer = null;
        try {
            String path = exchange.getRequestURI().getPath();
            Headers headers = exchange.getRequestHeaders();
            JSONObject body = new JSONObject(read(exchange.getRequestBody()));
            String operation = body.optString("operation");
            boolean oauth = path.equals("/oauth/" + appUuid() + "/context");
            String date = headers.getFirst("loyalty-date");
            if (!oauth && !path.equals("/api/mobile/v2/" + appUuid() + "/context/")) {
                code = 404;
            } else if (date == null || !sha256(signatureKey() + date).equals(headers.getFirst("loyalty-signature"))
                    || !webId().equals(headers.getFirst("loyalty-web-id"))) {
                code = 403;
            } else if (oauth && !("Bearer " + accessToken()).equals(headers.getFirst("Authorization"))) {
                code = 401;
            } else if (!(oauth ? OAUTH : V2).contains(operation)) {
                code = 400;
            } else {
                answer = answer(operation, body.optJSONObject("data"));
                if (answer == null) {
                    code = 401;
                }
            }
        } catch (JSONException e) {
            code = 400;
        }
        byte[] out = (answer == null ? "" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** The answer to an operation, or null for a refused refresh. */
    private JSONObject answer(String operation, JSONObject in) throws JSONException {
        String msisdn = user.getString("msisdn");
        switch (operation) {
            case "refresh_token":
                if (!refreshToken().equals(in.optString("refresh_token"))) {
                    return null;
                }
                user.put("access_token", UUID.randomUUID().toString()).put("refresh_token", UUID.randomUUID().toString());
                return ok(new JSONObject().put("access_token", accessToken()).put("refresh_token", refreshToken()));
            case "consumer":
                return ok(user.getJSONObject("consumer"));
            case "merchants":
            case "couponsets":
                return ok(data.getJSONArray(operation));
            case "campaigns":
                return ok(data.getJSONArray("campaigns"));
            case "campaigns_personalized":
                return ok(data.getJSONArray("personalized_campaigns"));
            case "unified_coupons":
                return ok(new JSONObject().put("coupons", data.getJSONArray("unified_coupons")));
            case "user_coupons": {
                JSONArray held = new JSONArray();
                JSONArray coupons = data.getJSONArray("coupons");
                for (int i = 0; i < coupons.length(); i++) {
                    if (msisdn.equals(coupons.getJSONObject(i).optString("holder"))) {
                        held.put(coupons.getJSONObject(i));
                    }
                }
                return ok(held);
            }
            case "redeem_coupon": {
                JSONObject couponset = find("couponsets", "uuid", in.optString("couponset_uuid"));
                if (couponset == null) {
                    return status(2);
                }
                String code = UUID.randomUUID().toString().substring(0, 8).toUpperCase(Locale.US);
                data.getJSONArray("coupons").put(new JSONObject().put("coupon", code).put("couponset_uuid", couponset.getString("uuid"))
                        .put("status", 1).put("expiration", couponset.getString("expiration")).put("holder", msisdn));
                return ok(new JSONObject().put("coupon", code));
            }
            case "coupon_sharing": {
                JSONObject coupon = find("coupons", "coupon", in.optString("coupon"));
                String to = in.optString("msisdn");
                if (coupon == null || !msisdn.equals(coupon.optString("holder")) || coupon.optInt("status") != 1 || to.equals(msisdn)) {
                    return status(2);
                }
                String id = UUID.randomUUID().toString();
                coupon.put("holder", "");
                data.getJSONArray("sharings").put(new JSONObject().put("sharing_id", id).put("coupon", coupon.getString("coupon"))
                        .put("from", msisdn).put("to", to).put("state", 1));
                return status(contains(data.getJSONArray("members"), to) ? 1 : 3).put("result", new JSONObject().put("sharing_id", id));
            }
            case "sharing": {
                JSONObject sharing = find("sharings", "sharing_id", in.optString("sharing_id"));
                if (sharing == null || !msisdn.equals(sharing.optString("to"))) {
                    return status(2);
                }
                return status(sharing.getInt("state")).put("result", sharing);
            }
            case "retrieve_sharing": {
                JSONObject sharing = find("sharings", "sharing_id", in.optString("sharing_id"));
                if (sharing == null || !msisdn.equals(sharing.optString("to")) || sharing.getInt("state") != 1) {
                    return status(2);
                }
                boolean accept = in.optBoolean("accept");
                find("coupons", "coupon", sharing.getString("coupon")).put("holder", accept ? msisdn : sharing.getString("from"));
                sharing.put("state", accept ? 4 : 5);
                return ok(sharing);
            }
            case "pacing": {
                JSONObject pacing = data.getJSONObject("pacing").optJSONObject(in.optString("period"));
                return pacing == null ? status(2) : ok(pacing);
            }
            case "submit_order": {
                JSONObject coupon = find("unified_coupons", "barcode", in.optString("barcode"));
                if (find("merchants", "uuid", in.optString("merchant_uuid")) == null || coupon == null
                        || !coupon.optString("status").trim().equals("active")) {
                    return status(2);
                }
                coupon.put("status", "redeemed");
                String id = UUID.randomUUID().toString();
                orders.put(new JSONObject(in.toString()).put("order_id", id));
                return ok(new JSONObject().put("order_id", id));
            }
            case "telematics": {
                int id = trips.length() + 1;
                String date = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
                trips.put(new JSONObject().put("trip_id", id).put("date", date).put("records", in.getJSONArray("records")));
                return ok(new JSONObject().put("trip_id", id));
            }
            case "telematics_history":
                return ok(trips);
            default: // "event"
                events.put(in);
                return status(1);
        }
    }

    private JSONObject find(String list, String key, String value) throws JSONException {
        JSONArray items = data.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).optString(key).equals(value)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static JSONArray copy(JSONArray items) {
        JSONArray copy = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            copy.put(items.opt(i));
        }
        return copy;
    }

    private static boolean contains(JSONArray items, String value) {
        for (int i = 0; i < items.length(); i++) {
            if (value.equals(items.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static JSONObject ok(Object result) throws JSONException {
        return status(1).put("result", result);
    }

    private static JSONObject status(int status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    private static String sha256(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%064x", new BigInteger(1, hash));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
