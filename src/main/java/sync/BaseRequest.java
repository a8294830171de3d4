/*
 * Base for server requests. It keeps the endpoint URL, user name and password, and does not store
 * the context argument.
 */
package sync;

import android.content.Context;

public abstract class BaseRequest {
    final protected String userName;
    final protected String password;
    protected String baseUrl;

    public BaseRequest(String url, Context context, String name, String password) {
        baseUrl = url;
        this.userName = name;
        this.password = password;
    }
}
