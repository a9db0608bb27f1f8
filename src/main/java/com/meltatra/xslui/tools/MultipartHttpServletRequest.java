/*
 * Merges the fields of a multipart body into the request's parameters, so code written for
 * ordinary forms can read them through the usual servlet calls. The constructor parses the body
 * once and builds a map from each name to its value array. The four parameter methods only read
 * that map. Values already held by the wrapped request come first, and each body part adds one
 * more value after them, in the order the parts arrived.
 */
package com.meltatra.xslui.tools;

import java.io.IOException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/**
 * Wraps a multipart/form-data request: the parts of its body are request
 * parameters beside those of the query string. A file part's value is its
 * content as text.
 */
public class MultipartHttpServletRequest extends HttpServletRequestWrapper {

    public MultipartHttpServletRequest(HttpServletRequest request)
        throws IOException {
        super(request);
        List items;
        try {
            // Parsing reads the whole request body here; a failure is rethrown below as an
            // IOException carrying the upload library's message.
            items = new ServletFileUpload(new DiskFileItemFactory())
                .parseRequest(request);
        } catch (FileUploadException fue) {
            throw new IOException("MultipartHttpServletRequest: " +
                                  fue.getMessage());
        }
        // The map is copied, so adding names or values never changes the wrapped request's own
        // map.
        _parameters = new HashMap(request.getParameterMap());
        for (Iterator it = items.iterator(); it.hasNext(); ) {
            FileItem item = (FileItem) it.next();
            String[] values = (String[]) _parameters.get(item.getFieldName());
            String[] newValues;
            if (values == null) {
                newValues = new String[1];
            } else {
                // A name seen before grows by one slot: an existing value a plus a part value b
                // gives {a, b}. A new array is built, so the old one is left unchanged.
                newValues = new String[values.length + 1];
                System.arraycopy(values, 0, newValues, 0, values.length);
            }
            // Every part, whether a file or a plain field, is decoded as UTF-8 text.
            newValues[newValues.length - 1] = item.getString("UTF-8");
            _parameters.put(item.getFieldName(), newValues);
        }
    }

    public String getParameter(String name) {
        String[] values = getParameterValues(name);
        // Returns the first value, which is the wrapped request's own value when the name appears
        // both there and in the body.
        return (values == null) ? null : values[0];
    }

    public String[] getParameterValues(String name) {
        return (String[]) _parameters.get(name);
    }

    public Enumeration getParameterNames() {
        return Collections.enumeration(_parameters.keySet());
    }

    public Map getParameterMap() {
        return Collections.unmodifiableMap(_parameters);
    }

    private Map _parameters = null;
}
