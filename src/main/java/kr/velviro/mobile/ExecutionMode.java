/*
 * Builds the body for an execution-mode change. It rejects unsupported authorities, any mode but
 * "test" or "real", and a missing or negative settings version, then returns expected_version with
 * execution_mode.
 */
package kr.velviro.mobile;

import org.json.JSONObject;

final class ExecutionMode {
    static JSONObject update(String authority, JSONObject settings, String mode) throws Exception {
        if (!AccessPolicy.supported(authority)) throw new IllegalArgumentException("지원하지 않는 권한입니다.");
        if (!"test".equals(mode) && !"real".equals(mode)) throw new IllegalArgumentException("실행 모드를 확인하세요.");
        int version = settings.getInt("version");
        if (version < 0) throw new IllegalArgumentException("설정을 다시 조회하세요.");
        return new JSONObject().put("expected_version", version).put("execution_mode", mode);
    }
}
