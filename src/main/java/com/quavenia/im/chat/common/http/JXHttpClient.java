/*
 * Sends one HTTP request per call with HttpURLConnection and returns the status code together with
 * the body decoded as UTF-8. Each header is copied onto the connection, except jxtimeout, which
 * sets both timeouts, and entries with null values, which are dropped. The connection is
 * disconnected in finally, whether execute returns or throws.
 */
package com.quavenia.im.chat.common.http;

import com.quavenia.im.util.log.JXLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * HTTP 客户端（单例）。请求头 "jxtimeout" 不发出，而是作为连接和读取的超时（毫秒），默认 30 秒。
 */
public class JXHttpClient {

    private static final int DEFAULT_TIMEOUT = 30000;
    private static final JXHttpClient instance = new JXHttpClient();

    private JXHttpClient() {
    }

    public static JXHttpClient getInstance() {
        return instance;
    }

    /**
     * 执行请求，返回状态码和正文（错误响应的正文也读出）。超时抛出 SocketTimeoutException。
     */
    public JXResponseEntity execute(String url, Map<String, String> headers, String body, String method)
            throws IOException {
        JXLog.d(JXLog.Module.config, "JXHttpClient", "execute", method + " " + url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            int timeout = DEFAULT_TIMEOUT;
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    if ("jxtimeout".equals(header.getKey())) {
                        // Example: jxtimeout "5000" gives 5-second connect and read timeouts. A
                        // non-numeric value throws NumberFormatException out of execute.
                        timeout = Integer.parseInt(header.getValue());
                    } else if (header.getValue() != null) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
            }
            // With HttpURLConnection, 0 means wait forever and a negative value throws
            // IllegalArgumentException.
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod(method);
            // A null body sends no payload. Content-Type is set only if the caller passes it among
            // the headers.
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int code = connection.getResponseCode();
            // Status 400 and above reads the error stream, which can be null and then gives a null
            // body; lower codes read the normal input stream.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new JXResponseEntity(code, in == null ? null : read(in));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Collects every byte in 4 KB chunks before decoding, so a multi-byte UTF-8 character split
     * across two chunks still decodes correctly.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
