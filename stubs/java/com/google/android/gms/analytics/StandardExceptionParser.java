// Stand-in for Google Play services' analytics StandardExceptionParser (not served by any
// registry): describes an exception by its root cause's class, the place it was thrown and the
// thread.
package com.google.android.gms.analytics;

import android.content.Context;

import java.util.Collection;

public class StandardExceptionParser {

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    public String getDescription(String threadName, Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        StringBuilder description = new StringBuilder(cause.getClass().getSimpleName());
        StackTraceElement[] trace = cause.getStackTrace();
        if (trace.length > 0) {
            description.append(" (@").append(trace[0].getClassName()).append(':')
                    .append(trace[0].getMethodName()).append(':').append(trace[0].getLineNumber()).append(')');
        }
        if (threadName != null) {
            description.append(" {").append(threadName).append('}');
        }
        return description.toString();
    }
}
