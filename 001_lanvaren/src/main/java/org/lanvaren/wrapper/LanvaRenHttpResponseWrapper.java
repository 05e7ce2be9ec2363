/*
 * Adds to the servlet response type one accessor that returns the response content as a String.
 */
package org.lanvaren.wrapper;

import jakarta.servlet.http.HttpServletResponse;

public interface LanvaRenHttpResponseWrapper extends HttpServletResponse {
    public String getContentString();
}
