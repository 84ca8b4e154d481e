/*
 * Stand-in for the tracking server, for the tests and the example. The run's JVM settings
 * (https.proxyHost / https.proxyPort, javax.net.ssl.trustStore) send every HTTPS request to this
 * local proxy: it answers the CONNECT, does the TLS server side with the key pair made at build
 * time for the host names and addresses the code names, records each GET (host, path, query) and
 * answers {"Result":1} to a request that carries actiontype and sig, {"Result":0} otherwise. Only a
 * test's own call to answerNext sets the body of its next answer instead.
 */
package org.cocos2dx.stubs;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class TrackingServer {
    public static class Request {
        public final String host;
        public final String path;
        public final String query;
        public final String answer;

        Request(String host, String path, String query, String answer) {
            this.host = host;
            this.path = path;
            this.query = query;
            this.answer = answer;
        }

        /** The decoded value of a query parameter, or null when the query has none. */
        public String param(String name) {
            return params().get(name);
        }

        public Map<String, String> params() {
            return TrackingServer.params(query);
        }

        @Override
        public String toString() {
            return host + path + "?" + query + " -> " + answer;
        }
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static TrackingServer running;

    private final ServerSocket serverSocket;
    private final SSLContext sslContext;
    private final List<Request> requests = new ArrayList<>();
    private String nextAnswer;

    /** Starts the stand-in on the proxy port the JVM is set to, once a run; each call clears what it recorded. */
    public static synchronized TrackingServer start() throws Exception {
        if (running == null)
            running = new TrackingServer(Integer.parseInt(System.getProperty("https.proxyPort")));
        running.clear();
        return running;
    }

    private TrackingServer(int port) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keys.getKeyManagers(), null, null);
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "tracking-server");
        accept.setDaemon(true);
        accept.start();
    }

    private synchronized void clear() {
        requests.clear();
        nextAnswer = null;
    }

    public synchronized void answerNext(String body) {
        nextAnswer = body;
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /** The recorded requests whose actiontype is the one given. */
    public synchronized List<Request> requests(String actionType) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests)
            if (actionType.equals(request.param("actiontype")))
                found.add(request);
        return found;
    }

    private void acceptLoop() {
        while (true) {
            try {
                final Socket socket = serverSocket.accept();
                Thread connection = new Thread(() -> serve(socket), "tracking-server-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket plain = socket) {
            String[] connect = readHead(plain.getInputStream()).split(" ");
            OutputStream plainOut = plain.getOutputStream();
            String host = connect[1].substring(0, connect[1].lastIndexOf(':'));
            plainOut.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            plainOut.flush();

            SSLSocket tls = (SSLSocket) sslContext.getSocketFactory().createSocket(plain, host, plain.getPort(), false);
            tls.setUseClientMode(false);
            String target = readHead(tls.getInputStream()).split(" ")[1];
            int question = target.indexOf('?');
            String path = question < 0 ? target : target.substring(0, question);
            String query = question < 0 ? "" : target.substring(question + 1);

            String answer;
            Map<String, String> params = params(query);
            synchronized (this) {
                answer = nextAnswer != null ? nextAnswer
                        : "{\"Result\":" + (params.containsKey("actiontype") && params.containsKey("sig") ? 1 : 0) + "}";
                nextAnswer = null;
                requests.add(new Request(host, path, query, answer));
            }
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            OutputStream out = tls.getOutputStream();
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
            tls.close();
        } catch (Exception e) {
            // A client that gives up (e.g. one that does not trust this host) ends its connection.
        }
    }

    /** Reads a request head up to its blank line, byte by byte, and returns its first line. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            head.write(c);
            String text = head.toString(StandardCharsets.US_ASCII);
            if (text.endsWith("\r\n\r\n"))
                return text.substring(0, text.indexOf("\r\n"));
        }
        throw new IOException("connection closed");
    }
}
