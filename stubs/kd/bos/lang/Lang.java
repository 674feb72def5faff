/*
 * Stand-in for the host platform's languages; the current one is the request context's.
 */
package kd.bos.lang;

import kd.bos.context.RequestContext;

public enum Lang {
    zh_CN, en_US;

    public static Lang get() {
        return RequestContext.get() == null ? zh_CN : RequestContext.get().getLang();
    }
}
