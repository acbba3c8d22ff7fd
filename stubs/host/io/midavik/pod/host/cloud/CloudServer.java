// Stands in for the vendor's cloud API and web pages, which cannot be had here: a small HTTP server on
// 127.0.0.1 keeping accounts, pod sessions and access requests in memory, answering as the app expects.
package io.midavik.pod.host.cloud;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.midavik.pod.AppConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

public final class CloudServer {
  private static final String API = "/api/v0.6/";

  private final HttpServer http;
  /**
   * All accounts, tokens, sessions and requests live only in these in-memory maps and lists, so
   * they are gone once the process ends, unlike a hosted service that keeps them.
   */
  private final Map<String, JsonObject> accounts = new LinkedHashMap<>();
  private final Map<String, String> passwords = new HashMap<>();
  private final Map<String, String> tokens = new HashMap<>();
  private final Map<String, JsonObject> sessions = new LinkedHashMap<>();
  private final List<JsonObject> accessRequests = new ArrayList<>();
  private final List<String> reminders = new ArrayList<>();
  /** While set, an access request is taken but answered with an empty body. */
  public volatile boolean emptyAccessReplies;

  private CloudServer() throws IOException {
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/", this::handle);
    http.start();
  }

  private static CloudServer shared;

  /** A running server on a free port of 127.0.0.1. */
  public static CloudServer start() throws IOException {
    return new CloudServer();
  }

  /**
   * The one server of this class loader, started and pointed at once: screens keep the cloud address in
   * static finals, so every test that shares a Robolectric sandbox must share its server too.
   */
  public static synchronized CloudServer shared() throws IOException {
    if (shared == null) {
      shared = start();
      shared.pointApp();
    }
    return shared;
  }

  public String url() {
    return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
  }

  /** Points the app's cloud addresses at this server; call before the app starts. */
  public void pointApp() {
    AppConfig.apiUrl = url();
    AppConfig.reportApiUrl = url();
    AppConfig.cloudUrl = url();
    AppConfig.loginUrl = url() + "#/search";
  }

  public void stop() {
    http.stop(0);
  }

  /** Creates an account; the returned object is the stored one. */
  public synchronized JsonObject addAccount(String username, String password) {
    JsonObject company = new JsonObject();
    company.addProperty("id", 1);
    company.addProperty("name", "Local");
    company.addProperty("uri", "companies/1");
    company.addProperty("type", 0);
    JsonObject a = new JsonObject();
    int id = accounts.size() + 1;
    a.addProperty("id", id);
    a.addProperty("username", username);
    a.addProperty("email", username + "@localhost");
    a.addProperty("firstName", username);
    a.addProperty("lastName", "");
    a.add("company", company);
    a.addProperty("alertToEmail", false);
    a.addProperty("alertToMobile", false);
    a.addProperty("alertToSecondaryEmail", 0);
    a.addProperty("alternateEmail", "");
    a.addProperty("dateCreated", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(new Date()));
    a.addProperty("isActive", 1);
    a.addProperty("language", "en");
    a.addProperty("mobileCarrierId", 0);
    a.addProperty("mobileNumber", "");
    a.addProperty("preferredUnits", "metric");
    a.addProperty("roles", "user");
    a.addProperty("temperatureFormat", "C");
    a.addProperty("timeZone", "null");
    a.addProperty("uri", "accounts/" + id);
    accounts.put(username, a);
    passwords.put(username, password);
    return a;
  }

  public synchronized JsonObject account(String username) {
    return accounts.get(username);
  }

  public synchronized JsonObject session(String sessionId) {
    return sessions.get(sessionId);
  }

  public synchronized List<JsonObject> accessRequests() {
    return new ArrayList<>(accessRequests);
  }

  private synchronized void handle(HttpExchange ex) throws IOException {
    try {
      String method = ex.getRequestMethod();
      String path = ex.getRequestURI().getPath();
      String body = read(ex.getRequestBody());
      if (path.equals(API + "login") && method.equals("POST")) {
        login(ex, JsonParser.parseString(body).getAsJsonObject());
      } else if (path.equals(API + "account") && method.equals("PUT")) {
        saveAccount(ex, JsonParser.parseString(body).getAsJsonObject());
      } else if (path.equals(API + "timezones")) {
        JsonArray zones = new JsonArray();
        for (String zone : new TreeSet<>(ZoneId.getAvailableZoneIds())) {
          if (zone.contains("/") && !zone.startsWith("Etc/") && !zone.startsWith("SystemV/")) {
            zones.add(zone);
          }
        }
        JsonObject reply = ok();
        reply.add("data", zones);
        json(ex, 200, reply);
      } else if (path.equals(API + "sessions") && method.equals("POST")) {
        JsonArray nearby = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("data");
        for (JsonElement e : nearby) {
          JsonObject event = e.getAsJsonObject();
          sessionOf(event.get("sessionID").getAsString(), event).getAsJsonArray("events").add(event);
        }
        JsonObject reply = ok();
        reply.addProperty("count", nearby.size());
        json(ex, 201, reply);
      } else if (path.startsWith(API + "sessions/")) {
        sessionEvent(ex, path.substring((API + "sessions/").length()), JsonParser.parseString(body).getAsJsonObject());
      } else if (path.startsWith(API + "pdf/")) {
        JsonObject s = sessions.get(path.substring((API + "pdf/").length()));
        if (s == null) {
          error(ex, 404, "Session not found");
        } else {
          String name = s.has("name") ? s.get("name").getAsString() : s.get("sessionID").getAsString();
          send(ex, 200, "application/pdf", ReportPdf.build(name, timeHeader(offset(ex)), rows(s, offset(ex))));
        }
      } else if (path.startsWith("/package/logdownload/")) {
        JsonObject s = sessions.get(path.substring("/package/logdownload/".length()));
        if (s == null) {
          error(ex, 404, "Session not found");
        } else {
          send(ex, 200, "text/csv", csv(s, offset(ex)).getBytes(StandardCharsets.UTF_8));
        }
      } else if (path.equals(API + "requestdeviceaccess") && method.equals("POST")) {
        JsonObject data = JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data");
        if (data == null || !data.has("macAddress")) {
          error(ex, 400, "macAddress is required");
        } else {
          data.addProperty("username", tokens.get(ex.getRequestHeaders().getFirst("Auth-Token")));
          accessRequests.add(data);
          if (emptyAccessReplies) {
            send(ex, 201, "application/json; charset=utf-8", new byte[0]);
          } else {
            json(ex, 201, ok());
          }
        }
      } else if (path.equals("/register") && method.equals("POST")) {
        Map<String, String> form = form(body);
        String name = form.get("username");
        if (name == null || name.isEmpty() || accounts.containsKey(name)) {
          page(ex, "<p>That user name cannot be had.</p>");
        } else {
          addAccount(name, form.get("password")).addProperty("email", form.get("email"));
          page(ex, "<p>Account " + esc(name) + " created. You can log in now.</p>");
        }
      } else if (path.equals("/forgot") && method.equals("POST")) {
        reminders.add(body);
        page(ex, "<p>If an account matches, a reminder has been sent to its e-mail address.</p>");
      } else if (path.equals("/") && method.equals("GET")) {
        page(ex, home(ex));
      } else {
        error(ex, 404, "Not found");
      }
    } catch (RuntimeException e) {
      error(ex, 400, "Bad request: " + e.getMessage());
    }
  }

  private void login(HttpExchange ex, JsonObject body) throws IOException {
    String name = body.has("username") ? body.get("username").getAsString() : "";
    String password = body.has("password") ? body.get("password").getAsString() : "";
    if (!accounts.containsKey(name) || !passwords.get(name).equals(password)) {
      error(ex, 401, "Invalid username or password");
      return;
    }
    String token = UUID.randomUUID().toString();
    tokens.put(token, name);
    JsonObject reply = ok();
    reply.addProperty("token", token);
    reply.add("account", accountReply(accounts.get(name)));
    json(ex, 200, reply);
  }

  private void saveAccount(HttpExchange ex, JsonObject body) throws IOException {
    String name = tokens.get(ex.getRequestHeaders().getFirst("Auth-Token"));
    if (name == null) {
      error(ex, 401, "Please log in again");
      return;
    }
    JsonObject account = accounts.get(name);
    for (String key : new String[] {"alertToEmail", "alertToMobile", "alertToSecondaryEmail", "alternateEmail",
        "email", "firstName", "lastName", "mobileCarrierId", "mobileNumber", "preferredUnits",
        "temperatureFormat", "timeZone"}) {
      if (body.has(key)) {
        account.add(key, body.get(key));
      }
    }
    JsonObject reply = ok();
    reply.add("account", accountReply(account));
    json(ex, 200, reply);
  }

  // Event 1 starts the session; 3 (stop) and 6 carry the whole log. Each sync (6) may bring a stop time; a stop (3)
  // may bring one only while none is set.
  private void sessionEvent(HttpExchange ex, String id, JsonObject event) throws IOException {
    JsonObject s = sessionOf(id, event);
    int type = event.get("eventTypeID").getAsInt();
    long stop = event.has("stopLoggingTime") ? event.get("stopLoggingTime").getAsLong() : 0;
    if (type == 3 && stop > 0 && s.get("stopLoggingTime").getAsLong() > 0) {
      error(ex, 400, "Stop time has already been set for this session");
      return;
    }
    if (stop > 0) {
      s.addProperty("stopLoggingTime", stop);
    }
    if (type == 1) {
      s.addProperty("name", event.get("name").getAsString());
      s.add("startLoggingTime", event.get("startLoggingTime"));
    }
    if (type == 3 || type == 6) {
      s.add("sensors", event.get("sensors"));
      s.add("timestamps", event.get("timestamps"));
      s.addProperty("stopped", type == 3);
    }
    s.getAsJsonArray("events").add(event);
    JsonObject data = event.deepCopy();
    data.addProperty("sessionID", id);
    JsonObject reply = ok();
    reply.add("data", data);
    json(ex, type == 1 ? 201 : 200, reply);
  }

  private JsonObject sessionOf(String id, JsonObject event) {
    JsonObject s = sessions.get(id);
    if (s == null) {
      s = new JsonObject();
      s.addProperty("sessionID", id);
      s.addProperty("username", event.has("username") ? event.get("username").getAsString() : "");
      s.add("MACAddress", event.get("MACAddress"));
      s.addProperty("stopLoggingTime", 0L);
      s.add("events", new JsonArray());
      sessions.put(id, s);
    }
    return s;
  }

  /** The session's readings, one row a reading, times shifted by the offset hours. */
  static List<String[]> rows(JsonObject s, double offset) {
    List<String[]> rows = new ArrayList<>();
    JsonArray temperature = sensorData(s, 1);
    JsonArray humidity = sensorData(s, 3);
    JsonArray times = s.has("timestamps") && s.get("timestamps").isJsonArray()
        ? s.getAsJsonArray("timestamps") : new JsonArray();
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    for (int i = 0; i < temperature.size(); i++) {
      String time = i < times.size()
          ? format.format(new Date((long) ((times.get(i).getAsLong() + offset * 3600) * 1000))) : "";
      rows.add(new String[] {time, temperature.get(i).getAsString(),
          i < humidity.size() ? humidity.get(i).getAsString() : ""});
    }
    return rows;
  }

  private static String csv(JsonObject s, double offset) {
    StringBuilder out = new StringBuilder(timeHeader(offset) + ",Temperature (C),Humidity (%RH)\n");
    for (String[] row : rows(s, offset)) {
      out.append(String.join(",", row)).append('\n');
    }
    return out.toString();
  }

  static String timeHeader(double offset) {
    return "Time (UTC" + (offset >= 0 ? "+" : "") + offset + ")";
  }

  private static JsonArray sensorData(JsonObject s, int type) {
    if (s.has("sensors") && s.get("sensors").isJsonArray()) {
      for (JsonElement e : s.getAsJsonArray("sensors")) {
        JsonObject sensor = e.getAsJsonObject();
        if (sensor.get("sensorTypeID").getAsInt() == type && sensor.has("sensorData")) {
          return sensor.getAsJsonArray("sensorData");
        }
      }
    }
    return new JsonArray();
  }

  // The account as sent: the offset is the zone's current one, in whole hours, as the app writes it.
  private static JsonObject accountReply(JsonObject account) {
    JsonObject a = account.deepCopy();
    String zone = a.get("timeZone").getAsString();
    boolean known = ZoneId.getAvailableZoneIds().contains(zone);
    a.addProperty("timeZoneOffset",
        known ? Integer.toString(TimeZone.getTimeZone(zone).getOffset(System.currentTimeMillis()) / 3600000) : "");
    return a;
  }

  private String home(HttpExchange ex) {
    String query = ex.getRequestURI().getQuery();
    String user = query != null && query.startsWith("authtoken=") ? tokens.get(query.substring(10)) : null;
    StringBuilder pods = new StringBuilder();
    StringBuilder list = new StringBuilder();
    for (JsonObject s : sessions.values()) {
      String id = s.get("sessionID").getAsString();
      String name = s.has("name") ? s.get("name").getAsString() : id;
      pods.append("<section id=\"/pods/").append(esc(id)).append("\"><h1>").append(esc(name)).append("</h1><p>")
          .append(rows(s, 0).size()).append(" readings. <a href=\"package/logdownload/").append(esc(id))
          .append("\">CSV</a> <a href=\"api/v0.6/pdf/").append(esc(id)).append("\">PDF</a></p></section>");
      if (user == null || user.equals(s.get("username").getAsString())) {
        list.append("<li><a href=\"#/pods/").append(esc(id)).append("\">").append(esc(name)).append("</a></li>");
      }
    }
    String forgot = "<form method=\"post\" action=\"forgot\"><input name=\"%s\"><button>Send reminder</button></form>";
    return "<section id=\"/search\"><h1>Pods</h1><ul>" + list + "</ul></section>"
        + "<section id=\"/register\"><h1>Sign up</h1><form method=\"post\" action=\"register\">"
        + "<input name=\"username\"><input name=\"email\"><input name=\"password\" type=\"password\">"
        + "<button>Sign up</button></form></section>"
        + "<section id=\"/forgotusername\"><h1>Forgot user name</h1>" + String.format(forgot, "email") + "</section>"
        + "<section id=\"/forgotpassword\"><h1>Forgot password</h1>" + String.format(forgot, "username") + "</section>"
        + pods
        + "<script>function show(){var h=location.hash.substring(1)||'/search';"
        + "var s=document.getElementsByTagName('section');for(var i=0;i<s.length;i++)"
        + "s[i].style.display=s[i].id==h?'block':'none';}window.onhashchange=show;show();</script>";
  }

  private static double offset(HttpExchange ex) {
    String query = ex.getRequestURI().getQuery();
    if (query != null) {
      for (String pair : query.split("&")) {
        if (pair.startsWith("offset=")) {
          return Double.parseDouble(pair.substring(7));
        }
      }
    }
    return 0;
  }

  private static Map<String, String> form(String body) throws IOException {
    Map<String, String> form = new HashMap<>();
    for (String pair : body.split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
    }
    return form;
  }

  private static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  private static JsonObject ok() {
    JsonObject reply = new JsonObject();
    reply.addProperty("success", true);
    return reply;
  }

  // The app's error convention: an errorCode, success false and the text to show.
  private static void error(HttpExchange ex, int status, String message) throws IOException {
    JsonObject reply = new JsonObject();
    reply.addProperty("success", false);
    reply.addProperty("errorCode", status);
    reply.addProperty("error", message);
    json(ex, status, reply);
  }

  private static void json(HttpExchange ex, int status, JsonObject reply) throws IOException {
    send(ex, status, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void page(HttpExchange ex, String html) throws IOException {
    send(ex, 200, "text/html; charset=utf-8",
        ("<!DOCTYPE html><html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8));
  }

  private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, body.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(body);
    }
  }

  private static String read(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int n;
    while ((n = in.read(buffer)) != -1) {
      out.write(buffer, 0, n);
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }
}
