/*
 * Builds the two-line membership text: the expiry in Korea time, then either an expired notice or
 * the time left, with both inputs taken as epoch seconds.
 */
package kr.velviro.mobile;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

final class MembershipDisplay {
    static String text(double expiresAt, double serverNow) {
        // A missing, non-finite or non-positive time yields only the check-needed notice.
        if (!Double.isFinite(expiresAt) || expiresAt <= 0.0
                || !Double.isFinite(serverNow) || serverNow <= 0.0) {
            return "사용 만료일 확인 필요";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.KOREA);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
        String expiry = "사용 만료: "
                + format.format(new Date((long) (expiresAt * 1000.0))) + " (한국시간)";
        double remainingSeconds = expiresAt - serverNow;
        if (remainingSeconds <= 0.0) {
            return expiry + "\n사용기간 만료";
        }
        // Hours are truncated: 90000 seconds left is 25 hours, shown as 1 day 1 hour, and under
        // 3600 seconds shows the under-an-hour text.
        long remainingHours = (long) (remainingSeconds / 3600.0);
        long remainingDays = remainingHours / 24L;
        String remaining = remainingDays > 0L
                ? remainingDays + "일 " + (remainingHours % 24L) + "시간"
                : remainingHours <= 0L ? "1시간 미만" : remainingHours + "시간";
        return expiry + "\n남은 기간: " + remaining;
    }

    private MembershipDisplay() {
    }
}
