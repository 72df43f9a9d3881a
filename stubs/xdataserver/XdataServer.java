/*
 * Stand-in for the xdata server, which is not part of this code: a small working server, JDK only,
 * written from what XdataClientRequest sends and reads. It keeps its users, sessions and results in
 * memory and answers each call with one serialized object of the project's own classes.
 * Start it on 127.0.0.1 with a port and the users it accepts:
 *     java -cp target/classes stubs/xdataserver/XdataServer.java 8080 ann=secret
 */
package xdataserver;

import com.jalrenex.faw.intref2.IDF_Data;
import com.jalrenex.faw.util.GenEncrypt;
import com.jalrenex.faw.util.GenException;
import com.jalrenex.faw.xdata.XdataClientOutputColumn;
import com.jalrenex.faw.xdata.XdataClientResponse;
import com.jalrenex.faw.xdata.XdataClientSession;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class XdataServer {
    private static class Result {
        XdataClientOutputColumn[] columns;
        Object[][] rows;
        int position;
    }

    private static class Session {
        Hashtable<String, String> properties= new Hashtable<>();
        Map<Integer, Result> results= new HashMap<>();
    }

    private final Map<String, String> users= new HashMap<>();
    private final Map<String, Session> sessions= new HashMap<>();
    private int lastResponseId= 0;

    public static HttpServer start(int port, String... users) throws IOException {
        XdataServer xdata= new XdataServer();
        for (String user : users) {
            String[] namePassword= user.split("=", 2);
            xdata.users.put(namePassword[0], namePassword[1]);
        }
        HttpServer server= HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/xdata/", xdata::handle);
        server.start();
        return server;
    }

    public static void main(String args[]) throws IOException {
        HttpServer server= start(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("xdata stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name= exchange.getRequestURI().getPath().substring("/xdata/".length());
        Map<String, String> form= new LinkedHashMap<>();
        for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] nameValue= field.split("=", 2);
            if (nameValue.length == 2) {
                form.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8), URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
            }
        }
        String sessionId= null;
        String cookie= exchange.getRequestHeaders().getFirst("Cookie");
        for (String element : cookie == null ? new String[0] : cookie.split(";")) {
            if (element.trim().startsWith("JSESSIONID=")) sessionId= element.trim().substring("JSESSIONID=".length());
        }
        Object answer= answer(name, form, sessionId, exchange);
        byte[] body;
        if (answer instanceof String) {
            body= ((String) answer).getBytes(StandardCharsets.UTF_8);
        } else {
            ByteArrayOutputStream bytes= new ByteArrayOutputStream();
            try (ObjectOutputStream out= new ObjectOutputStream(bytes)) {
                out.writeObject(answer);
            }
            body= bytes.toByteArray();
        }
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, body.length);
        try (OutputStream out= exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object answer(String name, Map<String, String> form, String sessionId, HttpExchange exchange) {
        Session session= sessions.get(sessionId);
        switch (name) {
            case "OpenSession":
                String password= users.get(form.get("UserName"));
                if (password == null || !password.equals(form.get("Password"))) return new XdataClientSession(false, false);
                session= new Session();
                for (String key : new String[] {"Region", "AppName", "AuthType"}) {
                    if (form.containsKey(key)) session.properties.put(key, form.get(key));
                }
                sessionId= UUID.randomUUID().toString().replace("-", "");
                sessions.put(sessionId, session);
                exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + sessionId + "; Path=/");
                return new XdataClientSession(true, false);
            case "IsActive":
                return new XdataClientSession(session != null, false);
            case "CloseSession":
                return new XdataClientSession(sessions.remove(sessionId) != null, false);
            case "getIDFData":
                if (form.containsKey("RequestNum")) {
                    int requestNum= Integer.parseInt(form.get("RequestNum"));
                    for (Session any : sessions.values()) {
                        if (any.results.containsKey(requestNum)) return new IDF_Data();
                    }
                    return new GenException(-4102, "Unknown request number " + requestNum);
                }
        }
        if (session == null) return new GenException(-4101, "No open session");
        switch (name) {
            case "SetProperty":
                session.properties.put(form.get("PropertyName"), form.get("PropertyValue"));
                // and answers the stored value, as GetProperty does
            case "GetProperty":
                XdataClientSession properties= new XdataClientSession(true, true);
                String key= form.get("PropertyName");
                if (session.properties.containsKey(key)) properties.setSessionParam(key, session.properties.get(key));
                return properties;
            case "Process":
                session.results.put(++lastResponseId, result(form));
                return new XdataClientResponse(true, lastResponseId, null, null);
            case "ProcessExtended":
                return text(result(form));
        }
        int responseId= GenEncrypt.decodeId(form.get("ResponseId"));
        Result result= session.results.get(responseId);
        if (result == null) {
            return name.equals("getIDFData") ? new GenException(-4102, "Unknown response ID " + responseId) : new XdataClientResponse();
        }
        switch (name) {
            case "Open":
                result.position= 0;
                return new XdataClientResponse(true, responseId, null, null);
            case "GetOutputColumnAttributes":
                return new XdataClientResponse(true, responseId, result.columns, null);
            case "GetNext":
                int end= Math.min(result.rows.length, result.position + Integer.parseInt(form.get("NoRows")));
                Object[][] rows= Arrays.copyOfRange(result.rows, result.position, end);
                result.position= end;
                return new XdataClientResponse(true, responseId, null, rows);
            case "IsEof":
                return new XdataClientResponse(result.position >= result.rows.length, responseId, null, null);
            case "Close":
                session.results.remove(responseId);
                return new XdataClientResponse(true, responseId, null, null);
            case "getIDFData":
                return new IDF_Data();
        }
        return new GenException(-4103, "Unknown call " + name);
    }

    // Each form field is a column; its value, split on commas, gives the column's values row by row.
    private static Result result(Map<String, String> form) {
        Result result= new Result();
        result.columns= new XdataClientOutputColumn[form.size()];
        String[][] values= new String[form.size()][];
        int column= 0, rowCount= 0;
        for (Map.Entry<String, String> field : form.entrySet()) {
            result.columns[column]= new XdataClientOutputColumn(field.getKey(), XdataClientOutputColumn.IDF_STRING, null);
            values[column]= field.getValue().split(",", -1);
            rowCount= Math.max(rowCount, values[column++].length);
        }
        result.rows= new Object[rowCount][form.size()];
        for (int i= 0; i < rowCount; i++) {
            for (int j= 0; j < form.size(); j++) {
                if (i < values[j].length) result.rows[i][j]= values[j][i];
            }
        }
        return result;
    }

    private static String text(Result result) {
        StringBuilder text= new StringBuilder();
        for (XdataClientOutputColumn column : result.columns) {
            text.append(text.length() > 0 ? "\t" : "").append(column.getName());
        }
        for (Object[] row : result.rows) {
            text.append('\n');
            for (int j= 0; j < row.length; j++) {
                text.append(j > 0 ? "\t" : "").append(row[j] == null ? "" : row[j]);
            }
        }
        return text.append('\n').toString();
    }
}
