/*
 * Maps an account authority to the mobile API paths it may use: only the exact strings "admin" and
 * "member" pass, and any other value, null included, throws IllegalArgumentException before a path
 * is returned.
 */
package kr.velviro.mobile;

public final class AccessPolicy {
    public static boolean admin(String authority) { return "admin".equals(authority); }
    public static boolean supported(String authority) { return admin(authority) || "member".equals(authority); }

    public static String statusPath(String authority) { require(authority); return "/api/mobile/status"; }
    public static String controlPath(String authority, boolean start) {
        require(authority);
        return "/api/mobile/trading/" + (start ? "start" : "stop");
    }
    public static String settingsPath(String authority) { require(authority); return "/api/mobile/settings"; }

    private static void require(String authority) {
        if (!supported(authority)) throw new IllegalArgumentException("이 버전에서 지원하지 않는 계정 권한입니다.");
    }

    private AccessPolicy() { }
}
