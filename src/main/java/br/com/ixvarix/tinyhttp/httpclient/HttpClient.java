/*
 * Sends one HTTP request through HttpURLConnection and returns a response holding status code,
 * message, text body and headers. invoke opens a connection from the request's URI, applies the
 * config's timeouts, copies the request headers, then either writes the entity or just connects,
 * and finally reads status, body and response headers before disconnecting. Bodies of 4xx and 5xx
 * codes come from the error stream, 204 reads no body, and gzip is applied on either side
 * according to the Content-Encoding header. Any IOException is rethrown as HttpClientException
 * carrying the request and whatever response existed when it failed.
 */
package br.com.ixvarix.tinyhttp.httpclient;

import br.com.ixvarix.tinyhttp.MultivaluedMap;
import br.com.ixvarix.tinyhttp.utils.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class HttpClient {
    private HttpClientConfig config;
    /**
     * readPayload skips reading a body only for this status code.
     */
    private static final int NO_CONTENT = 204;


    /**
     * Http Client simples baseado em {@link HttpURLConnection}
     */
    public HttpClient() {
        // Passes 5000 twice to HttpClientConfig; invoke hands the config's timeouts to
        // HttpURLConnection, which reads them as milliseconds.
        this(new HttpClientConfig(5000, 5000));
    }

    public HttpClient(HttpClientConfig config) {
        this.config = config;
    }

    /**
     * Invoca uma requisição http.
     *
     * @param request requisição http
     * @return a resposta da requisição.
     */
    public HttpResponse invoke(HttpRequest request) {
        if (request == null) {
            throw new IllegalArgumentException("request nulo");
        }
        HttpURLConnection con = null;
        HttpResponseImpl response = null;
        try {
            URI uri = request.getURI();
            if (uri == null) {
                throw new IllegalArgumentException("HttpRequest não informou URI.");
            }
            con = (HttpURLConnection) uri.toURL()
                    .openConnection();
            con.setConnectTimeout(config.getConnectTimeout());
            con.setReadTimeout(config.getReadTimeout());
            // Output must be enabled before writePayload calls getOutputStream, which
            // HttpURLConnection refuses otherwise.
            con.setDoOutput(true);
            con.setDoInput(true);
            con.setRequestMethod(request.getMethod());

            putRequestHeaders(con, request.getHeaders());

            if (request.getEntity() != null) {
                // Any entity is sent as its text form; a String is sent as given.
                writePayload(request, con, request.getEntity().toString());
            } else {
                // With an entity, getOutputStream opens the connection implicitly, so an explicit
                // connect is only needed here.
                con.connect();
            }
            // getResponseCode sends the request and reads the status line; an IOException before
            // this point reaches HttpClientException with a null response.
            response = new HttpResponseImpl(con.getResponseCode(), con.getResponseMessage());
            readPayload(response, con);
        } catch (IOException e) {
            throw new HttpClientException(request, response, e);
        } finally {
            // Disconnect runs even on failure; the body has already been read fully into a String,
            // so the returned response needs no open connection.
            if (con != null) {
                con.disconnect();
            }
        }
        return response;
    }

    /**
     * addRequestProperty appends rather than replaces, so a key with values [a, b] is sent as two
     * header lines; a null map or null value list is skipped.
     */
    private void putRequestHeaders(HttpURLConnection con, MultivaluedMap<String, String> headers) {
        if (headers == null) {
            return;
        }
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            String name = entry.getKey();
            for (String value : entry.getValue()) {
                con.addRequestProperty(name, value);
            }
        }
    }

    private void writePayload(HttpRequest request, HttpURLConnection con, String entity) throws IOException {
        // Text is encoded as UTF-8, and closing the writer closes the underlying stream, which
        // also writes the gzip trailer when compression is on.
        try (OutputStreamWriter output = new OutputStreamWriter(outputStream(request, con), "UTF-8");) {
            output.write(entity);
            output.flush();
        }
    }

    private void readPayload(HttpResponseImpl response, HttpURLConnection con) throws IOException {
        // The hundreds digit picks the stream: 404 gives 4 and reads the error stream, 200 reads
        // the input stream, 204 sets no entity; headers are copied in every case.
        if (ClientUtils.isErrorCode(response.getStatusCode())) {
            response.setEntity(Streams.asString(errorStream(con)));
        } else if (NO_CONTENT != response.getStatusCode()) {
            response.setEntity(Streams.asString(inputStream(con)));
        }
        putResponseHeaders(response, con);
    }

    private void putResponseHeaders(HttpResponseImpl response, HttpURLConnection con) {
        MultivaluedMap<String, String> responseHeaders = response.getHeaders();
        for (Map.Entry<String, List<String>> entry : con.getHeaderFields()
                .entrySet()) {
            // Entries go in as HttpURLConnection returns them, including its null-keyed entry for
            // the status line.
            responseHeaders.put(entry.getKey(), entry.getValue());
        }
    }

    private OutputStream outputStream(HttpRequest request, HttpURLConnection con) throws IOException {
        // Compression follows the request's own Content-Encoding header, compared exactly against
        // lowercase gzip.
        String encoding = request.getHeaders()
                .getFirst("Content-Encoding");
        if ("gzip".equals(encoding)) {
            return new GZIPOutputStream(con.getOutputStream());
        }
        return con.getOutputStream();
    }

    private InputStream inputStream(HttpURLConnection con) throws IOException {
        // Decompression follows the server's Content-Encoding, so a gzip response body is inflated
        // before becoming a String.
        String encoding = con.getContentEncoding();
        if ("gzip".equals(encoding)) {
            return new GZIPInputStream(con.getInputStream());
        }
        return con.getInputStream();
    }

    private InputStream errorStream(HttpURLConnection con) throws IOException {
        String encoding = con.getContentEncoding();
        if ("gzip".equals(encoding)) {
            return new GZIPInputStream(con.getErrorStream());
        }
        return con.getErrorStream();
    }
}
