package standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

/**
 * Stand-in for the GoFlow server, its maker's REST server that is not to be had here. It answers
 * only the calls that the client of com.dalrebex.revent.client makes on the way to sending events:
 * {@code user/login} (checked against GF_APPID, GF_USERID and GF_USERPWD, answered with a session
 * cookie and the RabbitMQ address), {@code event/publisherInit} and {@code event/subscriberInit}
 * (a session exchange or queue declared on the local RabbitMQ), and {@code event/publisherTerminate}
 * and {@code event/subscriberTerminate} (which delete them). Every message published to a session
 * exchange reaches one collecting queue, bound to each exchange with "#", and is printed as one
 * line {@code EVENT <routingKey> <content>}.
 *
 * It speaks plain HTTP/1.1 on a socket, one request per connection.
 *
 * Run: main([goflow.properties]) serves on the port and path of its GOFLOW_URL until killed.
 */
public class GoFlowServerStandIn {

    private static final String DEFAULT_PROPERTIES = "src/main/assets/goflow.properties";
    /** The broker, as the client reads it with java.net.URL: the path "//" gives the vhost "/". */
    private static final String RABBITMQ_URL = "http://guest:guest@localhost:5672//";
    private static final String COOKIE_NAME = "GFSESSION";

    private final Properties config;
    private final String basePath;
    private final ServerSocket serverSocket;
    private final Connection connection;
    private final Channel channel;
    private final String collectQueue;
    private final Set<String> sessions = new HashSet<>();
    private final List<String> events = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        // The serving thread and the broker connection keep the JVM running.
        start(args.length > 0 ? args[0] : DEFAULT_PROPERTIES);
    }

    /** Starts a stand-in configured from the given goflow.properties file. */
    public static GoFlowServerStandIn start(String propertiesPath) throws IOException, TimeoutException {
        Properties config = new Properties();
        try (Reader reader = new FileReader(propertiesPath)) {
            config.load(reader);
        }
        return new GoFlowServerStandIn(config);
    }

    /** Connects to RabbitMQ and serves on the port and path of GOFLOW_URL. */
    public GoFlowServerStandIn(Properties config) throws IOException, TimeoutException {
        this.config = config;
        ConnectionFactory factory = new ConnectionFactory();
        factory.setHost("localhost");
        factory.setUsername("guest");
        factory.setPassword("guest");
        connection = factory.newConnection();
        channel = connection.createChannel();
        collectQueue = channel.queueDeclare().getQueue();
        channel.basicConsume(collectQueue, true, new DefaultConsumer(channel) {
            @Override
            public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
                received(envelope.getRoutingKey(), new String(body, StandardCharsets.UTF_8));
            }
        });

        URL url = new URL(config.getProperty("GOFLOW_URL"));
        basePath = url.getPath().endsWith("/") ? url.getPath() : url.getPath() + "/";
        serverSocket = new ServerSocket(url.getPort());
        new Thread(this::serve, "goflow-stand-in").start();
        System.err.println("GoFlow stand-in serving " + url);
    }

    /** Stops serving and closes the broker connection. */
    public void stop() {
        try {
            serverSocket.close();
            connection.close();
        } catch (IOException e) {
        }
    }

    /**
     * Waits until an event whose content contains the given text has been collected, and returns
     * that content; null once timeoutMs has passed without one. Events collected before the call
     * count too.
     */
    public synchronized String await(String contains, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            for (String content : events) {
                if (content.contains(contains)) {
                    return content;
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
    }

    private synchronized void received(String routingKey, String content) {
        System.out.println("EVENT " + routingKey + " " + content);
        events.add(content);
        notifyAll();
    }

    /** Answers the requests one after the other until the server socket is closed. */
    private void serve() {
        while (!serverSocket.isClosed()) {
            try (Socket client = serverSocket.accept()) {
                answer(client);
            } catch (Exception e) {
                if (!serverSocket.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    /** Reads one request: its head in ISO-8859-1, one char a byte, then its JSON body as UTF-8. */
    private void answer(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
        URI uri = URI.create(in.readLine().split(" ")[1]);
        Map<String, String> headers = new HashMap<>();
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            int colon = line.indexOf(':');
            headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
        }
        char[] body = new char[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
        for (int read = 0; read < body.length; ) {
            read += in.read(body, read, body.length - read);
        }
        OutputStream out = client.getOutputStream();
        if (!uri.getPath().startsWith(basePath)) {
            reply(out, 404, "{\"error\":\"not found\"}", null);
            return;
        }
        handle(uri.getPath().substring(basePath.length()), uri.getRawQuery(), new String(new String(body).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8),
                headers.get("cookie"), out);
    }

    private void handle(String method, String query, String body, String cookieHeader, OutputStream out) throws IOException {
        if (method.equals("user/login")) {
            JsonObject login = JsonParser.parseString(body).getAsJsonObject();
            if (!matches(login, "appId", "GF_APPID") || !matches(login, "nickname", "GF_USERID")
                    || !matches(login, "password", "GF_USERPWD")) {
                reply(out, 401, "{\"error\":\"invalid credentials\"}", null);
                return;
            }
            String cookie = COOKIE_NAME + "=" + UUID.randomUUID();
            synchronized (sessions) {
                sessions.add(cookie);
            }
            reply(out, 200, result(RABBITMQ_URL), cookie);
            return;
        }
        if (!inSession(cookieHeader)) {
            reply(out, 401, "{\"error\":\"not logged in\"}", null);
            return;
        }
        // publisherInit and subscriberInit take clientId and sourceId in the query, the terminate
        // calls in a JSON body: the names are made from them, so a terminate finds its init's.
        Map<String, String> ids = method.endsWith("Init") ? fromQuery(query) : fromJson(body);
        String exchangeName = "goflow.pub." + ids.get("sourceId") + "." + ids.get("clientId");
        String queueName = "goflow.sub." + ids.get("sourceId") + "." + ids.get("clientId");
        switch (method) {
            case "event/publisherInit":
                // Topic, not durable, not auto-deleted: as the client redeclares it on reconnect.
                channel.exchangeDeclare(exchangeName, "topic");
                channel.queueBind(collectQueue, exchangeName, "#");
                reply(out, 200, result(exchangeName), null);
                break;
            case "event/subscriberInit":
                // Auto-deleted as well, for the client asks for it again when a terminate deletes it.
                channel.queueDeclare(queueName, false, false, true, null);
                reply(out, 200, result(queueName), null);
                break;
            case "event/publisherTerminate":
                channel.exchangeDelete(exchangeName);
                reply(out, 200, result("ok"), null);
                break;
            case "event/subscriberTerminate":
                channel.queueDelete(queueName);
                reply(out, 200, result("ok"), null);
                break;
            default:
                reply(out, 404, "{\"error\":\"unknown call " + method + "\"}", null);
        }
    }

    private boolean matches(JsonObject login, String field, String key) {
        return login.has(field) && login.get(field).getAsString().equals(config.getProperty(key));
    }

    /** The client sends back the whole Set-Cookie value it was given. */
    private boolean inSession(String cookieHeader) {
        if (cookieHeader == null) {
            return false;
        }
        synchronized (sessions) {
            for (String cookie : cookieHeader.split(";")) {
                if (sessions.contains(cookie.trim())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Map<String, String> fromQuery(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] keyValue = pair.split("=", 2);
            params.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
        }
        return params;
    }

    private static Map<String, String> fromJson(String body) {
        JsonObject json = JsonParser.parseString(body).getAsJsonObject();
        Map<String, String> params = new HashMap<>();
        for (String key : json.keySet()) {
            params.put(key, json.get(key).getAsString());
        }
        return params;
    }

    /** The answer {"result": value} that the client reads. */
    private static String result(String value) {
        JsonObject answer = new JsonObject();
        answer.addProperty("result", value);
        return answer.toString();
    }

    private static void reply(OutputStream out, int status, String body, String setCookie) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n"
                + "Content-Type: application/json\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Connection: close\r\n"
                + (setCookie != null ? "Set-Cookie: " + setCookie + "\r\n" : "")
                + "\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(bytes);
        out.flush();
    }
}
