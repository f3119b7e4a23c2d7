/*
 * Stand-in for the restaurant backend, which can't be had here: one small HTTP server that
 * answers the app's requests from its own data (backend.json beside it: zip codes, restaurants
 * with their delivery zip codes, fees and payment methods, promo codes) and keeps each user's
 * profile, card and orders in memory. Tests start it in-process; so does the start command.
 */
package com.jalnetro.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

public class BackendServer {
    private static final Gson GSON = new Gson();

    private final HttpServer server;
    private final Data data;
    private final PrivateKey privateKey;
    /** Users by their Authorization-Token; "" is the anonymous user. */
    private final Map<String, User> users = new ConcurrentHashMap<>();

    static class Data {
        String privateKey;
        Map<String, List<String>> countries;
        List<Restaurant> restaurants;
        List<Promo> promoCodes;
    }

    static class Restaurant {
        long id;
        String countryId;
        Map<String, Double> zipCodes;
        List<Method> paymentMethods;
    }

    static class Method {
        int paidBy;
        String subtype;
        long paymentTypeId;
        double fixedFee;
        double percentFee;
    }

    static class Promo {
        long id;
        String code;
        long restaurantId;
        int discountPercent;
    }

    public static class User {
        public JsonObject info;
        public JsonObject creditCard;
        public final List<JsonObject> orders = new ArrayList<>();
    }

    private BackendServer(int port) throws IOException, GeneralSecurityException {
        data = GSON.fromJson(new InputStreamReader(BackendServer.class.getResourceAsStream("backend.json"),
                StandardCharsets.UTF_8), Data.class);
        privateKey = KeyFactory.getInstance("RSA").generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(data.privateKey)));
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts the server on that port of this machine (0: any free port). */
    public static BackendServer start(int port) throws IOException, GeneralSecurityException {
        BackendServer backend = new BackendServer(port);
        backend.server.start();
        return backend;
    }

    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public User getUser(String authorizationToken) {
        return users.computeIfAbsent(authorizationToken == null ? "" : authorizationToken, k -> new User());
    }

    public void reset() {
        users.clear();
    }

    public static void main(String[] args) throws Exception {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in at " + backend.getUrl());
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonElement answer;
        int status = 200;
        try {
            if (!securityToken().equals(exchange.getRequestHeaders().getFirst("Security-Token"))) {
                status = 401;
                answer = error("Wrong security token");
            } else {
                User user = getUser(exchange.getRequestHeaders().getFirst("Authorization-Token"));
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                String text = new String(readAll(exchange), StandardCharsets.UTF_8);
                JsonObject body = text.trim().isEmpty() ? new JsonObject() : new JsonParser().parse(text).getAsJsonObject();
                answer = answer(exchange.getRequestURI().getPath().substring(1), query, body, user);
                if (answer == null) {
                    status = 404;
                    answer = error("Unknown path " + exchange.getRequestURI().getPath());
                }
            }
        } catch (RuntimeException | GeneralSecurityException e) {
            status = 400;
            answer = error(e.toString());
        }
        byte[] bytes = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement answer(String path, Map<String, String> query, JsonObject body, User user)
            throws GeneralSecurityException {
        switch (path) {
            case "Restaurant/GetZipCodes":
                return zipCodes(query.get("zipcode"), query.get("countryId"), Integer.parseInt(query.get("limit")));
            case "PromoCode/Check":
                return checkPromoCode(query.get("code"), Long.parseLong(query.get("restaurantId")));
            case "Order/CalculatePaymentFees":
                return paymentFees(restaurant(body), body.get("amount").getAsDouble());
            case "Restaurant/CheckZipCode":
                return checkZipCode(restaurant(body), body.get("zipCode").getAsString().trim());
            case "User/UpdateUserInfo":
                if (!body.get("phone").getAsString().matches(".*\\d.*")) {
                    return error("Invalid phone number");
                }
                user.info = body;
                return ok();
            case "User/UpdateCreditCard":
                return updateCreditCard(user, decrypt(body.get("number")), decrypt(body.get("expDate")));
            case "User/GetCreditCard":
                JsonObject card = ok();
                card.addProperty("cardFound", user.creditCard != null);
                card.add("creditCard", user.creditCard);
                return card;
            case "User/RemoveCreditCard":
                if (user.creditCard == null) {
                    return error("No credit card to remove");
                }
                user.creditCard = null;
                return ok();
            case "Order/Create":
                return createOrder(user, body);
            default:
                return null;
        }
    }

    private JsonElement zipCodes(String text, String countryId, int limit) {
        JsonArray zipCodes = new JsonArray();
        for (String zipCode : data.countries.getOrDefault(countryId, new ArrayList<>())) {
            if (zipCode.startsWith(text) && zipCodes.size() < limit) {
                zipCodes.add(zipCode);
            }
        }
        return zipCodes;
    }

    private JsonElement checkPromoCode(String code, long restaurantId) {
        JsonObject answer = new JsonObject();
        for (Promo promo : data.promoCodes) {
            if (promo.code.equalsIgnoreCase(code) && promo.restaurantId == restaurantId) {
                JsonObject promoCode = new JsonObject();
                promoCode.addProperty("id", promo.id);
                promoCode.addProperty("discountPercent", promo.discountPercent);
                answer.add("promoCode", promoCode);
            }
        }
        return answer;
    }

    private JsonElement paymentFees(Restaurant restaurant, double amount) {
        JsonArray methods = new JsonArray();
        for (Method method : restaurant.paymentMethods) {
            JsonObject json = new JsonObject();
            json.addProperty("paidBy", method.paidBy);
            json.addProperty("subtype", method.subtype);
            json.addProperty("paymentTypeId", method.paymentTypeId);
            json.addProperty("fee", Math.round((method.fixedFee + amount * method.percentFee / 100) * 100) / 100.0);
            methods.add(json);
        }
        return methods;
    }

    private JsonElement checkZipCode(Restaurant restaurant, String zipCode) {
        JsonObject answer = ok();
        answer.addProperty("valid", data.countries.get(restaurant.countryId).contains(zipCode));
        answer.addProperty("existingInDB", restaurant.zipCodes.containsKey(zipCode));
        answer.addProperty("price", restaurant.zipCodes.getOrDefault(zipCode, 0.0));
        return answer;
    }

    private JsonElement updateCreditCard(User user, String number, String expDate) {
        String digits = number.replaceAll("\\D", "");
        String type = digits.startsWith("4") ? "visa"
                : digits.matches("(5[1-5]|2[2-7]).*") ? "master-card" : null;
        if (type == null || digits.length() < 13) {
            return error("Unsupported card number");
        }
        if (!expDate.matches("(0[1-9]|1[0-2])/20\\d\\d")
                || YearMonth.of(Integer.parseInt(expDate.substring(3)), Integer.parseInt(expDate.substring(0, 2)))
                .isBefore(YearMonth.now())) {
            return error("The card has expired or its expiry date is wrong");
        }
        user.creditCard = new JsonObject();
        user.creditCard.addProperty("cardType", type);
        user.creditCard.addProperty("maskedCard",
                digits.substring(0, 4) + " **** **** " + digits.substring(digits.length() - 4));
        return ok();
    }

    private JsonElement createOrder(User user, JsonObject order) throws GeneralSecurityException {
        Restaurant restaurant = restaurant(order);
        if (new JsonParser().parse(order.get("items").getAsString()).getAsJsonArray().size() == 0) {
            return error("The order has no items");
        }
        boolean methodFound = false;
        for (Method method : restaurant.paymentMethods) {
            methodFound |= method.paidBy == order.get("paidBy").getAsInt()
                    && method.subtype.equals(order.get("paymentSubType").getAsString());
        }
        if (!methodFound) {
            return error("The restaurant takes no such payment");
        }
        if (order.get("paidBy").getAsInt() == 0 && (user.creditCard == null || !order.has("cvv")
                || !decrypt(order.get("cvv")).matches("\\d{3,4}"))) {
            return error("No credit card or no valid CVV");
        }
        synchronized (user.orders) {
            user.orders.add(order);
        }
        JsonObject answer = ok();
        answer.addProperty("orderId", user.orders.size());
        return answer;
    }

    private Restaurant restaurant(JsonObject body) {
        long id = body.get("restaurantId").getAsLong();
        for (Restaurant restaurant : data.restaurants) {
            if (restaurant.id == id) {
                return restaurant;
            }
        }
        throw new IllegalArgumentException("Unknown restaurant " + id);
    }

    private String decrypt(JsonElement encrypted) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, privateKey);
        return new String(cipher.doFinal(Base64.getDecoder().decode(encrypted.getAsString())), StandardCharsets.UTF_8);
    }

    /** The token the app sends: the MD5 of today's date (GMT) as dd/MM/yyyy, in hex. */
    private static String securityToken() throws GeneralSecurityException {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(format.format(new Date()).getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                try {
                    query.put(URLDecoder.decode(parts[0], "UTF-8"), parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
                } catch (IOException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return query;
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = exchange.getRequestBody().read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    private static JsonObject ok() {
        JsonObject answer = new JsonObject();
        answer.addProperty("resultIsOK", true);
        return answer;
    }

    private static JsonObject error(String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("resultIsOK", false);
        answer.addProperty("errorString", message);
        return answer;
    }
}
