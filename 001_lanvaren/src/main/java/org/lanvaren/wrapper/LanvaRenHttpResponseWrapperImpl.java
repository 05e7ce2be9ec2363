/*
 * Captures a servlet response in memory so the caller can inspect and replay it. Status, headers
 * and body stay in this wrapper's fields rather than reaching the wrapped response. Bytes from
 * either the output stream or the writer land in one buffer, and the writer is flushed whenever
 * the bytes are read, reset or flushed, so text written through it is kept. The character encoding
 * is tracked apart from the headers and kept in step with Content-Type by setContentType,
 * setCharacterEncoding and getWriter. sendError and sendRedirect only record their outcome; the
 * caller decides what reaches the client.
 */
package org.lanvaren.wrapper;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.WriteListener;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpServletResponseWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Response wrapper that captures status, headers and body bytes instead of writing them to the client.
 * Cookies and everything else not captured here still go to the wrapped response.
 */
public class LanvaRenHttpResponseWrapperImpl extends HttpServletResponseWrapper implements LanvaRenHttpResponseWrapper {

    /**
     * RFC 1123 form with English day and month names, applied in UTC by httpDate; for example,
     * epoch 0 becomes "Thu, 01 Jan 1970 00:00:00 GMT".
     */
    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    // Header names are case-insensitive, so setHeader replaces whatever case the first call used.
    private final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /**
     * 200, as on a fresh response; setStatus, sendError, sendRedirect and reset change it.
     */
    private int status = SC_OK;
    // Whether the web app sent an error, and its message, for the container to render.
    private boolean errorSent = false;
    private String errorMessage = null;
    // The container's default (the web app's response-character-encoding, else ISO-8859-1) until the
    // content type or setCharacterEncoding names one.
    private String characterEncoding;
    /**
     * Both are created on first use and then reused, so repeated calls return the same object;
     * both write into body.
     */
    private ServletOutputStream outputStream = null;
    private PrintWriter writer = null;

    public LanvaRenHttpResponseWrapperImpl(HttpServletResponse response) {
        super(response);
        // A wrapped response that names no encoding falls back to ISO-8859-1, so getWriter and
        // getContentString have a charset name from the start.
        this.characterEncoding = null == response.getCharacterEncoding() ? StandardCharsets.ISO_8859_1.name() : response.getCharacterEncoding();
    }

    /** The captured body; the writer is flushed first. */
    public byte[] getContentBytes() {
        if (null != writer) {
            writer.flush();
        }
        return body.toByteArray();
    }

    @Override
    public String getContentString() {
        // Decodes with the encoding tracked at the time of this call.
        return new String(getContentBytes(), Charset.forName(characterEncoding));
    }

    /** A copy of the captured headers. */
    public Map<String, List<String>> getCapturedHeaders() {
        // The copy keeps the TreeMap's alphabetical order, but lookups in it are case-sensitive.
        // Each value list is a new ArrayList, so a caller can change the copy without touching the
        // captured headers.
        Map<String, List<String>> copy = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            copy.put(header.getKey(), new ArrayList<>(header.getValue()));
        }
        return copy;
    }

    // ---- status ----

    @Override
    public void setStatus(int sc) {
        this.status = sc;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void sendError(int sc) throws IOException {
        // Passes a null message, so isErrorSent becomes true and getErrorMessage returns null.
        sendError(sc, null);
    }

    @Override
    public void sendError(int sc, String msg) throws IOException {
        // Nothing is written to the body or to the wrapped response; the status and message are
        // only kept for the caller to act on.
        this.status = sc;
        this.errorSent = true;
        this.errorMessage = msg;
    }

    public boolean isErrorSent() {
        return errorSent;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public void sendRedirect(String location) throws IOException {
        // Records a 302 with the location exactly as passed; it is not made absolute.
        this.status = SC_FOUND;
        setHeader("Location", location);
    }

    // ---- headers ----

    @Override
    public void setHeader(String name, String value) {
        // A fresh single-value list replaces every earlier value of the name, whatever case was
        // used. For example, two addHeader("X-A", ...) calls followed by setHeader("x-a", "2")
        // leave one value, "2", and the TreeMap keeps the key "X-A".
        List<String> values = new ArrayList<>();
        values.add(value);
        headers.put(name, values);
    }

    @Override
    public void addHeader(String name, String value) {
        // Appends to the name's list, creating the list on first use.
        headers.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
    }

    @Override
    public void setIntHeader(String name, int value) {
        setHeader(name, String.valueOf(value));
    }

    @Override
    public void addIntHeader(String name, int value) {
        addHeader(name, String.valueOf(value));
    }

    @Override
    public void setDateHeader(String name, long date) {
        setHeader(name, httpDate(date));
    }

    @Override
    public void addDateHeader(String name, long date) {
        addHeader(name, httpDate(date));
    }

    @Override
    public boolean containsHeader(String name) {
        return headers.containsKey(name);
    }

    @Override
    public String getHeader(String name) {
        List<String> values = headers.get(name);
        return null == values || values.isEmpty() ? null : values.get(0);
    }

    @Override
    public Collection<String> getHeaders(String name) {
        List<String> values = headers.get(name);
        // Returns a copy, so a caller's changes never reach the captured headers; an unknown name
        // gives an empty list.
        return null == values ? new ArrayList<>() : new ArrayList<>(values);
    }

    @Override
    public Collection<String> getHeaderNames() {
        return new ArrayList<>(headers.keySet());
    }

    @Override
    public void setContentType(String type) {
        if (null == type) {
            headers.remove("Content-Type");
            return;
        }
        // Matches "charset=" case-insensitively. For example, text/html; Charset="UTF-8" sets the
        // encoding to UTF-8 once the quotes and spaces are dropped, while the header keeps the
        // type as it was given.
        int charset = type.toLowerCase(Locale.ROOT).indexOf("charset=");
        if (-1 != charset) {
            characterEncoding = type.substring(charset + "charset=".length()).replace("\"", "").trim();
        }
        setHeader("Content-Type", type);
    }

    @Override
    public String getContentType() {
        return getHeader("Content-Type");
    }

    @Override
    public void setCharacterEncoding(String charset) {
        if (null == charset) {
            return;
        }
        characterEncoding = charset;
        String type = getContentType();
        // The charset is appended only when the type names none, so "text/html" becomes
        // "text/html;charset=UTF-8". A type that already names one keeps its header unchanged.
        if (null != type && -1 == type.toLowerCase(Locale.ROOT).indexOf("charset=")) {
            setHeader("Content-Type", type + ";charset=" + charset);
        }
    }

    @Override
    public String getCharacterEncoding() {
        return characterEncoding;
    }

    // The body is buffered whole, so a declared length is not kept: the caller sends what was captured.
    @Override
    public void setContentLength(int len) {
    }

    @Override
    public void setContentLengthLong(long len) {
    }

    // ---- body ----

    @Override
    public ServletOutputStream getOutputStream() throws IOException {
        if (null == outputStream) {
            outputStream = new ServletOutputStream() {
                @Override
                public void write(int b) {
                    body.write(b);
                }

                @Override
                public void write(byte[] b, int off, int len) {
                    body.write(b, off, len);
                }

                @Override
                public boolean isReady() {
                    // Writes go to memory and never block, so the stream always reports ready and
                    // the write listener is not used.
                    return true;
                }

                @Override
                public void setWriteListener(WriteListener listener) {
                }
            };
        }
        return outputStream;
    }

    @Override
    public PrintWriter getWriter() throws IOException {
        if (null == writer) {
            // As the container does, the writer's charset goes into a content type that names none.
            setCharacterEncoding(characterEncoding);
            writer = new PrintWriter(new OutputStreamWriter(body, Charset.forName(characterEncoding)));
        }
        return writer;
    }

    // Nothing reaches the client until the caller writes the captured response, so these never
    // touch the wrapped response.
    @Override
    public void flushBuffer() throws IOException {
        if (null != writer) {
            writer.flush();
        }
    }

    @Override
    public boolean isCommitted() {
        return false;
    }

    @Override
    public void resetBuffer() {
        // Pending writer characters are pushed into body before it is cleared; otherwise they
        // could reach the buffer after the reset.
        if (null != writer) {
            writer.flush();
        }
        body.reset();
    }

    @Override
    public void reset() {
        // Also drops every header, Content-Type included, and returns the status to 200; the
        // tracked encoding keeps its value.
        resetBuffer();
        headers.clear();
        status = SC_OK;
    }

    private static String httpDate(long date) {
        // Converts epoch milliseconds to a UTC date-time, which is why the pattern can print a
        // literal GMT.
        return HTTP_DATE.format(Instant.ofEpochMilli(date).atZone(ZoneOffset.UTC));
    }
}
