/*
 * The private gateway login for this run of the app: which scope (origin + "\n" + realm) a login
 * is pending or accepted for, and the accepted credentials, kept in memory only.
 */
package pl.peltatro.test;

final class GatewayLogin {
    private String scope, user, password;
    private boolean pending;

    /**
     * True when credentials were accepted for this scope and WebView says they are still usable.
     */
    boolean reuse(String scope, boolean usable) { return usable && !pending && user != null && scope.equals(this.scope); }
    String user() { return user; }
    String password() { return password; }

    /**
     * Marks a login for the scope as pending; true only for the request that should open the
     * dialog, false while a login is already pending.
     */
    boolean begin(String scope) {
        if (pending) return false;
        this.scope = scope; user = null; password = null; pending = true; return true;
    }
    boolean sameScope(String scope) { return scope.equals(this.scope); }
    void accept(String scope, String login, String password) { this.scope = scope; user = login; this.password = password; pending = false; }
    void clear() { scope = null; user = null; password = null; pending = false; }
}
