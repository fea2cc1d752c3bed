/*
 * Stand-in for the SDK server (a game's server), for runs and tests only. It listens on 127.0.0.1
 * at a free port, keeps orders and their pay status, and answers the order check that
 * RetrofitUtils posts. markPaid plays a player's payment.
 */
package com.lorlenix.wygamesdk.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SdkServerStandIn {

    private final Map<String, String> payStatus = new ConcurrentHashMap<>();
    /** The order checks received, as their JSON bodies. */
    public final List<JsonObject> checks = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public SdkServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/order/check", this::checkOrder);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void addOrder(String orderId) {
        payStatus.put(orderId, "0");
    }

    public void markPaid(String orderId) {
        payStatus.put(orderId, "1");
    }

    public void stop() {
        server.stop(0);
    }

    private void checkOrder(HttpExchange exchange) throws IOException {
        JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        checks.add(request);
        String orderId = request.get("order_id").getAsString();
        String status = payStatus.get(orderId);
        JsonObject answer = new JsonObject();
        if (status == null) {
            answer.addProperty("status", "fail");
            answer.addProperty("errmsg", "订单不存在: " + orderId);
        } else {
            answer.addProperty("status", "ok");
            JsonObject order = new JsonObject();
            order.addProperty("id", orderId);
            order.addProperty("pay_status", status);
            answer.add("order", order);
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
