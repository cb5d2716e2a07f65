/*
 * Gives tests a stateless HttpResponse, so a subclass overrides only the methods a case reads
 * rather than mocking the whole interface.
 */
package net.java.dalvinix.communicator.impl.commportal;

import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.StatusLine;
import org.apache.http.params.HttpParams;

/**
 * An HTTP response that holds nothing: every getter returns null and every setter does nothing.
 * Tests override what they need.
 */
public class HttpResponseSkeleton implements HttpResponse
{
    @Override public StatusLine getStatusLine() { return null; }
    @Override public void setStatusLine(StatusLine statusline) {}
    @Override public void setStatusLine(ProtocolVersion ver, int code) {}
    @Override public void setStatusLine(ProtocolVersion ver, int code, String reason) {}
    @Override public void setStatusCode(int code) {}
    @Override public void setReasonPhrase(String reason) {}
    @Override public HttpEntity getEntity() { return null; }
    @Override public void setEntity(HttpEntity entity) {}
    @Override public Locale getLocale() { return null; }
    @Override public void setLocale(Locale loc) {}
    @Override public ProtocolVersion getProtocolVersion() { return null; }
    /**
     * Reports every header as absent, in line with getFirstHeader returning null.
     */
    @Override public boolean containsHeader(String name) { return false; }
    /**
     * Returns null rather than an empty array, so code iterating the result without an override
     * would hit a NullPointerException.
     */
    @Override public Header[] getHeaders(String name) { return null; }
    @Override public Header getFirstHeader(String name) { return null; }
    @Override public Header getLastHeader(String name) { return null; }
    @Override public Header[] getAllHeaders() { return null; }
    @Override public void addHeader(Header header) {}
    @Override public void addHeader(String name, String value) {}
    @Override public void setHeader(Header header) {}
    @Override public void setHeader(String name, String value) {}
    @Override public void setHeaders(Header[] headers) {}
    @Override public void removeHeader(Header header) {}
    @Override public void removeHeaders(String name) {}
    /**
     * Iterators are null as well; a test whose code walks headers must override these.
     */
    @Override public HeaderIterator headerIterator() { return null; }
    @Override public HeaderIterator headerIterator(String name) { return null; }
    /**
     * Both parameter methods are deprecated in the interface, so the suppression keeps the full
     * implementation free of warnings.
     */
    @Override @SuppressWarnings("deprecation") public HttpParams getParams() { return null; }
    @Override @SuppressWarnings("deprecation") public void setParams(HttpParams params) {}
}
