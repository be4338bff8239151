/*
 * Builds a code-only trading console: a login screen, then a dashboard with live-bot state,
 * account assets, positions, margin-capacity estimates and a Binance BTCUSDT futures price.
 * Account calls go through execute, which runs one request at a time on a background executor and
 * hands results back to the main thread; price and limit polls use a second executor. Status
 * arrives from a push stream or, when that is quiet, from HTTP polling, and both feed
 * renderStatus. Counters for generation, visibility epoch and stream epoch let late results be
 * dropped after logout, backgrounding or a stream restart.
 */
package kr.velviro.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
    /**
     * Palette shared by every view built below; BG also serves as the text colour on primary
     * buttons so it reads against their TEAL fill.
     */
    private static final int BG = Color.rgb(10, 17, 27), SURFACE = Color.rgb(18, 30, 44);
    private static final int INK = Color.rgb(235, 242, 250), MUTED = Color.rgb(155, 174, 194);
    private static final int TEAL = Color.rgb(83, 225, 193), BORDER = Color.rgb(38, 55, 73);
    private final BotApi api = new BotApi();
    /**
     * Runs execute work; being single-threaded it never overlaps two account requests, and busy
     * keeps the UI from queuing more than one.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler that carries every poll Runnable and every background result back to the
     * views.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private LinearLayout root;
    private TextView message, status, account, progress;
    private TextView portfolioSource, portfolioState, portfolioLong, portfolioShort;
    private TextView walletValue, pnlValue, totalPnlValue, realizedPnlValue, pnlBasis;
    private TextView assetSource, modeDescription, closeGuide, membershipLabel;
    private TextView targetWeight, actualWeight, weightBasis;
    private TextView marginSource, marginDetail;
    /**
     * Six value/note pairs for the margin card, indexed in the order of marginTitles in
     * showConsole; renderLimits writes them by those same indices.
     */
    private final TextView[] marginValues = new TextView[6], marginNotes = new TextView[6];
    private TextView futuresPrice, futuresPriceStatus;
    private Button start, stop, refresh, login, closePositions, avatarInbox;
    /**
     * Last accepted futures price and its exchange time in epoch milliseconds; NaN and 0 after a
     * failed fetch, which makes renderLimits treat the price as missing.
     */
    private double latestFuturesPrice = Double.NaN;
    private long latestFuturesAt;
    /**
     * True while a price fetch is in flight; a poll that finds it set only reschedules instead of
     * starting a second fetch.
     */
    private boolean priceLoading;
    private final Runnable pricePoll = this::loadFuturesPrice;
    /**
     * An empty role means nobody is logged in, and most loaders and listeners return early on it;
     * executionMode mirrors the server's last reported mode and stays "unknown" until a status
     * arrives.
     */
    private String role = "", executionMode = "unknown";
    private AppUpdater updater;
    /**
     * observedAt is the elapsedRealtime of the last rendered status (0 means none or invalidated)
     * and gates the 15-second freshness check for controls; lastStreamAt is when the stream last
     * delivered a snapshot, used to skip HTTP polling.
     */
    private long observedAt, lastStreamAt;
    /**
     * active and ready come from the server status; busy marks an execute call in flight;
     * foreground is true between onResume and onStop.
     */
    private boolean active, ready, busy, foreground;
    private MobileStream stream;
    /**
     * generation changes on login-screen entry and on destroy to drop stale execute and loader
     * results; failures drives poll backoff; accountModeVersion is the server mode version echoed
     * in control requests; streamEpoch and visibilityEpoch invalidate callbacks from old streams
     * and from before the last onStop.
     */
    private int generation, failures, accountModeVersion, streamEpoch, visibilityEpoch;
    /**
     * Largest server observed_at accepted so far, in seconds; renderStatus ignores any body older
     * than this, so a late poll cannot overwrite a newer stream snapshot.
     */
    private double lastServerObservation;
    private final Runnable poll = this::loadStatus;
    /**
     * The dialog currently on screen, kept so onStop and showLogin can dismiss it.
     */
    private AlertDialog confirmation;
    /**
     * Close-all support as last reported in close_control; together with a non-empty symbol it
     * gates the close button and its confirmation.
     */
    private boolean closeSupported;
    private String closeSymbol = "", closeReason = "";

    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The updater is created before the first screen because the login screen's update button
        // calls it.
        updater = new AppUpdater(this);
        // FLAG_SECURE keeps the window content out of screenshots and the recent-apps preview.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        showLogin();
    }
    @Override public void onResume() {
        super.onResume();
        foreground = true;
        updater.resume();
        // Only a logged-in session restarts the stream and the status, price and limits polls;
        // limitsPoll is removed first so resuming does not leave a second pending post of it.
        if (!role.isEmpty()) {
            startStream();
            ui.post(poll);
            ui.post(pricePoll);
            ui.removeCallbacks(limitsPoll);
            ui.post(limitsPoll);
        }
    }
    @Override public void onStop() {
        updater.pause();
        foreground = false;
        // Bumping visibilityEpoch makes any load started before this point discard its result when
        // it lands, and zeroing observedAt disables start, stop and close until a new status is
        // seen.
        visibilityEpoch++;
        observedAt = 0L;
        updateButtons();
        ui.removeCallbacks(poll);
        ui.removeCallbacks(pricePoll);
        ui.removeCallbacks(limitsPoll);
        stopStream();
        // The dialog is dismissed but the field is kept; confirm handlers also check foreground,
        // so a late tap does nothing.
        if (confirmation != null) confirmation.dismiss();
        super.onStop();
    }
    /**
     * generation++ runs before the executors are shut down, so any result already posted to the
     * handler fails its generation check; removeCallbacksAndMessages(null) clears every pending
     * poll.
     */
    @Override public void onDestroy() { updater.destroy(); generation++; stopStream(); ui.removeCallbacksAndMessages(null); network.shutdownNow(); priceNetwork.shutdownNow(); super.onDestroy(); }
    /**
     * Converts dp to pixels by truncation, e.g. 18 dp at density 2.75 gives 49.5, stored as 49.
     */
    private int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }
    /**
     * Rounded background with an optional 1 dp border; a stroke colour of 0 means no border, so
     * fully transparent black cannot be used as a border colour.
     */
    private GradientDrawable shape(int fill, int stroke, int radius) {
        GradientDrawable d = new GradientDrawable(); d.setColor(fill); d.setCornerRadius(dp(radius));
        if (stroke != 0) d.setStroke(dp(1), stroke); return d;
    }
    private LinearLayout column() { LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); return c; }
    private TextView label(LinearLayout parent, String text, int sp, int color, boolean bold) {
        // The tnum font feature gives digits equal widths so changing numbers do not shift
        // sideways.
        TextView t = new TextView(this); t.setText(text); t.setTextSize(sp); t.setTextColor(color); t.setFontFeatureSettings("tnum"); t.setLineSpacing(dp(3), 1f);
        if (bold) t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); parent.addView(t, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); return t;
    }
    private void gap(LinearLayout parent, int dp) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(dp))); }
    /**
     * Appends a bordered card to root, so page must have created root first; an empty title skips
     * the heading and its gap.
     */
    private LinearLayout card(String title) {
        LinearLayout c = column(); c.setPadding(dp(18), dp(18), dp(18), dp(18)); c.setBackground(shape(SURFACE, BORDER, 20));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT); p.topMargin = dp(14); root.addView(c, p);
        if (!title.isEmpty()) { TextView label = label(c, title, 12, MUTED, true); label.setLetterSpacing(.09f); gap(c, 14); }
        return c;
    }
    /**
     * Adds an equal-weight column to a horizontal row and returns the value view, which starts as
     * a dash and shrinks its text from 26 sp down to 16 sp in 1 sp steps to stay on one line.
     */
    private TextView metric(LinearLayout row, String name, boolean highlighted) {
        LinearLayout c = column(); row.addView(c, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        label(c, name, 12, MUTED, false); gap(c, 8); TextView v = label(c, "—", 26, highlighted ? TEAL : INK, true);
        v.setMaxLines(1); v.setMinHeight(dp(38)); v.setAutoSizeTextTypeUniformWithConfiguration(16, 26, 1, TypedValue.COMPLEX_UNIT_SP);
        return v;
    }
    private LinearLayout row(LinearLayout parent) { LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL); parent.addView(r, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); return r; }
    /**
     * Replaces the whole content view with a fresh scrolling root, so view references from the
     * previous screen become detached; message is recreated here for each screen.
     */
    private void page(String title, String subtitle) {
        root = column(); root.setPadding(dp(22), dp(24), dp(22), dp(30)); root.setBackgroundColor(BG);
        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(BG); scroll.setFillViewport(true); scroll.setSmoothScrollingEnabled(false); scroll.setVerticalScrollBarEnabled(false); scroll.addView(root); setContentView(scroll);
        // Focus goes to the root so no input field takes focus and raises the keyboard when the
        // page is built.
        root.setFocusableInTouchMode(true); root.requestFocus();
        // System window insets become scroll padding so content clears the status and navigation
        // bars.
        scroll.setOnApplyWindowInsetsListener((v, insets) -> { v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets; });
        TextView brand = label(root, "◈  AUTO BOT", 16, TEAL, true); brand.setLetterSpacing(.16f);
        gap(root, 26); label(root, title, 28, INK, true); gap(root, 8); label(root, subtitle, 13, MUTED, false); gap(root, 16);
        message = label(root, "", 12, MUTED, false);
    }
    private Button button(LinearLayout parent, String text, boolean primary, Runnable action) {
        Button b = new Button(this); b.setText(text); b.setTextSize(14); b.setAllCaps(false); b.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        // The disabled state is listed first because the first matching state wins; the empty
        // state set is the enabled fallback.
        b.setTextColor(new ColorStateList(new int[][]{new int[]{-android.R.attr.state_enabled}, new int[0]}, new int[]{Color.rgb(91, 111, 132), primary ? BG : INK}));
        StateListDrawable state = new StateListDrawable(); state.addState(new int[]{-android.R.attr.state_enabled}, shape(Color.rgb(27, 42, 57), BORDER, 12)); state.addState(new int[0], shape(primary ? TEAL : SURFACE, primary ? 0 : BORDER, 12));
        // Translucent white ripple drawn over the state background; the state list animator is
        // removed so pressing causes no elevation change.
        b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x26FFFFFF), state, null)); b.setStateListAnimator(null);
        b.setMinimumWidth(0); b.setPadding(dp(10), 0, dp(10), 0);
        // The click runs the supplied action; callers that need the Button itself, like the margin
        // toggle, replace this listener afterwards.
        parent.addView(b, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(52))); b.setOnClickListener(v -> action.run()); return b;
    }
    private EditText input(LinearLayout parent, String title, boolean password) {
        label(parent, title, 12, MUTED, true); gap(parent, 8); EditText e = new EditText(this); e.setSingleLine(true); e.setTextSize(15); e.setTextColor(INK);
        e.setHint(title); e.setHintTextColor(MUTED); e.setPadding(dp(14), 0, dp(14), 0); e.setBackground(shape(BG, BORDER, 12)); e.setContentDescription(title);
        // Password fields use the text-password variation, which masks the input.
        e.setInputType(password ? InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD : InputType.TYPE_CLASS_TEXT);
        parent.addView(e, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(54))); gap(parent, 18); return e;
    }
    private void showLogin() {
        // Resets all session state: polls, cached limit data, membership deadline, stream, API
        // session, role and the server observation guard. generation++ discards the result of any
        // execute still running, and the current dialog is dismissed and forgotten.
        ui.removeCallbacks(pricePoll); ui.removeCallbacks(limitsPoll); limitSettings = null; limitPosition = null; limitsFresh = false; membershipLabel = null; membershipDeadlineElapsed = Long.MAX_VALUE; stopStream(); api.clear(); busy = false; role = ""; observedAt = 0L; lastServerObservation = 0.0; generation++; ui.removeCallbacks(poll); if (confirmation != null) { confirmation.dismiss(); confirmation = null; }
        page("거래 계정 로그인", "내 계정의 거래 흐름을 한눈에.\n관리자·회원 계정으로 시작하세요.");
        LinearLayout card = card("ACCOUNT ACCESS");
        // setSaveEnabled(false) keeps the password out of saved instance state.
        EditText user = input(card, "아이디", false), pass = input(card, "비밀번호", true); pass.setSaveEnabled(false);
        login = button(card, "로그인", true, () -> {
            if (busy) return;
            String username = user.getText().toString().trim(), password = pass.getText().toString();
            // The empty check uses the trimmed username but the raw password, so a password of
            // spaces is sent as typed.
            if (username.isEmpty() || password.isEmpty()) { message.setText("아이디와 비밀번호를 입력하세요."); return; }
            // The password field is cleared before the request so it does not stay on screen
            // during or after the call.
            pass.setText("");
            execute(() -> api.login(username, password), result -> {
                // Only roles accepted by AccessPolicy continue; throwing here routes through
                // execute's error path, so the message is shown and role stays empty.
                String value = result.getJSONObject("principal").optString("role");
                if (!AccessPolicy.supported(value)) throw new Exception("관리자 또는 회원 계정으로 로그인하세요.");
                // A fresh login starts from unknown mode and zero failures before the console is
                // built.
                role = value; executionMode = "unknown"; failures = 0; showConsole(result.getJSONObject("principal").optString("display_name", username));
            }, false);
        });
        gap(root, 24); label(root, "내 계정에만 연결되는 거래", 15, INK, true); gap(root, 8);
        label(root, "거래소 API 설정은 웹에서 관리합니다.\n비밀번호와 로그인 세션은 기기에 저장하지 않습니다.", 13, MUTED, false);
        gap(root, 12); button(root, "앱 업데이트 확인", false, () -> updater.check(true));
        gap(root, 24); label(root, "dashboard.example", 12, MUTED, false);
    }
    private void showConsole(String name) {
        // Title and subtitle depend on whether AccessPolicy treats the role as admin.
        page(AccessPolicy.admin(role) ? "관리자 라이브" : "내 계정 거래", getString(R.string.account_identity, name, AccessPolicy.admin(role) ? "관리자" : "회원"));
        // Only the "member" role gets the expiry label; renderStatus updates it only when it is
        // non-null.
        membershipLabel = null; if ("member".equals(role)) { membershipLabel = label(root, "사용 만료일 확인 중", 13, TEAL, true); gap(root, 8); }
        LinearLayout modeCard = card("실행 모드");
        modeDescription = label(modeCard, "서버 모드 확인 중", 14, INK, true); gap(modeCard, 12);
        button(modeCard, "테스트 / 실거래 선택", false, this::openExecutionControl);
        LinearLayout controls = card("LIVE CONTROL");
        status = label(controls, "상태 확인 중", 17, INK, true); gap(controls, 16);
        // Start and stop share a row as two weighted columns; only the first has an end margin,
        // giving an 8 dp gap between them.
        LinearLayout buttons = row(controls), first = column(), second = column();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1); lp.setMarginEnd(dp(8));
        buttons.addView(first, lp); buttons.addView(second, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        start = button(first, "라이브 시작", true, () -> confirmControl(true));
        stop = button(second, "라이브 중지", false, () -> confirmControl(false));
        gap(controls, 16); closeGuide = label(controls, "라이브 중지는 포지션을 청산하지 않습니다. 중지 후 잔여 포지션을 확인하세요.", 13, MUTED, false);
        gap(controls, 12); closePositions = button(controls, "잔여 포지션 일괄 청산", false, this::confirmClosePositions);
        // Untitled card; renderStatus switches the assetSource heading between test and live
        // wording.
        LinearLayout summary = card(""); assetSource = label(summary, "내 계정 자산 · USDT", 12, MUTED, true); gap(summary, 14);
        LinearLayout top = row(summary); walletValue = metric(top, "지갑 잔고", false); totalPnlValue = metric(top, "총손익", true); gap(summary, 16);
        LinearLayout bottom = row(summary); realizedPnlValue = metric(bottom, "실현손익", false); pnlValue = metric(bottom, "미실현손익", true); gap(summary, 10); pnlBasis = label(summary, "손익 기준 확인 중", 12, MUTED, false); gap(summary, 16); button(summary, "거래 자산·위험한도 설정", false, this::openRiskSettings); gap(summary, 20);
        label(summary, "라이브 진행 상황", 13, MUTED, true); gap(summary, 8); progress = label(summary, "서버 진행 상태 확인 중", 14, INK, false);

        LinearLayout portfolio = card("포트폴리오 현황");
        portfolioSource = label(portfolio, "본인 계정 포지션 확인 중", 13, TEAL, true); gap(portfolio, 10);
        portfolioState = label(portfolio, "포지션 확인 중", 18, INK, true); gap(portfolio, 18);
        LinearLayout quantities = row(portfolio);
        portfolioLong = metric(quantities, "매수 수량", true); portfolioShort = metric(quantities, "매도 수량", false);
        // Long quantities are tinted teal and short quantities red whatever their value.
        portfolioLong.setTextColor(TEAL); portfolioShort.setTextColor(Color.rgb(255, 155, 163)); gap(portfolio, 14);
        LinearLayout weights = row(portfolio);
        targetWeight = metric(weights, "현재 스텝 목표 비중", true); actualWeight = metric(weights, "실제 비중", false);
        gap(portfolio, 8); weightBasis = label(portfolio, "현재 스텝 확인 중", 12, MUTED, false);
        gap(portfolio, 14); account = label(portfolio, "계정 관측 확인 중", 12, MUTED, false);
        LinearLayout margin = card("설정 적용 예상치"); label(margin, "총 포트폴리오·증거금 한도", 19, INK, true);
        gap(margin, 8); marginSource = label(margin, "계산 대기", 12, TEAL, true);
        String[] marginTitles = {"계산 기준 자산", "총 포트폴리오 명목 한도", "현재 포지션 사용 증거금", "추가 실행 수량", "설정 기준 가능 포트폴리오 수", "추가 가능 포트폴리오 수"};
        LinearLayout detailRows = column();
        // Builds six rows, with indices 1 and 5 boxed and larger. Each note goes into detailRows,
        // a separate column added later and hidden until the toggle opens it.
        for (int i = 0; i < 6; i++) { gap(margin, 12); LinearLayout rowCard = column(); if (i == 1 || i == 5) { rowCard.setPadding(dp(12), dp(10), dp(12), dp(10)); rowCard.setBackground(shape(BG, BORDER, 12)); } margin.addView(rowCard); label(rowCard, marginTitles[i], 12, MUTED, false); gap(rowCard, 3); marginValues[i] = label(rowCard, "—", i == 1 || i == 5 ? 24 : 18, i == 1 || i == 5 ? TEAL : INK, true); marginValues[i].setMaxLines(1); marginValues[i].setAutoSizeTextTypeUniformWithConfiguration(14, i == 1 || i == 5 ? 24 : 18, 1, TypedValue.COMPLEX_UNIT_SP); marginNotes[i] = label(detailRows, "", 12, MUTED, false); if (i > 0) gap(detailRows, 8); }
        // The toggle is created with an empty action, then given a listener that flips detailRows
        // between GONE and VISIBLE and swaps its own label.
        gap(margin, 12); Button toggle = button(margin, "계산 기준 자세히 보기", false, () -> {}); detailRows.setVisibility(View.GONE); margin.addView(detailRows); toggle.setOnClickListener(v -> { boolean visible = detailRows.getVisibility() == View.VISIBLE; detailRows.setVisibility(visible ? View.GONE : View.VISIBLE); toggle.setText(visible ? "계산 기준 자세히 보기" : "계산 기준 접기"); });
        gap(margin, 10); marginDetail = label(margin, "최신 자산·시장가격 확인 중", 12, MUTED, false);

        LinearLayout asset = card("비트코인 선물 가격"); label(asset, "Binance · BTCUSDT 무기한 · 최근 거래 가격", 12, MUTED, false);
        gap(asset, 12); futuresPrice = label(asset, "— USDT", 28, TEAL, true); gap(asset, 8);
        futuresPriceStatus = label(asset, "가격 확인 중 · 3초 간격 갱신", 12, MUTED, false);
        // Clearing lastStreamAt makes loadStatus issue an HTTP request even if the stream was
        // recently active.
        gap(root, 18); refresh = button(root, "상태 새로고침", false, () -> { lastStreamAt = 0L; loadStatus(); });
        avatarInbox = button(root, "AIAVATA 알림", false, this::loadAvatarInbox);
        avatarInbox.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_dialog_email,0,0,0);
        avatarInbox.setTooltipText("브리핑 및 관측 알림");
        gap(root, 10); button(root, "앱 업데이트 확인", false, () -> updater.check(true));
        gap(root, 10); button(root, "로그아웃", false, () -> {
            // api.clear runs in finally, so the local session is dropped even if the logout
            // request fails; only a successful reply returns to the login screen.
            if (busy) return; execute(() -> { try { return api.post("/api/auth/logout"); } finally { api.clear(); } }, r -> showLogin(), false);
        });
        gap(root, 18); label(root, "앱을 닫아도 서버 거래는 계속됩니다.\n라이브 중지는 보유 포지션의 청산과 다릅니다.", 12, MUTED, false);
        // When the console is built while visible, as right after login, the stream and price and
        // limit polls start now; otherwise onResume starts them.
        updateButtons(); if (foreground) { startStream(); ui.removeCallbacks(pricePoll); ui.post(pricePoll); ui.removeCallbacks(limitsPoll); ui.post(limitsPoll); }
    }

    private void loadAvatarInbox() {
        // Captures the visibility epoch so a reply or tap that arrives after the app was stopped
        // is ignored.
        if(busy||!foreground||role.isEmpty()) return;
        final int epoch=visibilityEpoch;
        execute(()->api.get("/api/mobile/briefings"),result->{
            if(!foreground||epoch!=visibilityEpoch) return;
            JSONArray items=result.optJSONArray("items");
            // A missing items array counts as a malformed reply; execute shows the exception as a
            // request error.
            if(items==null) throw new IllegalArgumentException("알림 응답 형식 오류");
            if(items.length()==0){confirmation=new AlertDialog.Builder(this).setTitle("AIAVATA 알림").setMessage("수신된 알림이 없습니다.").setPositiveButton("닫기",null).create();} else {
                String[]labels=new String[items.length()];
                // Each label marks unseen items, distinguishes the "alert" kind from briefings,
                // and converts observed_at seconds to milliseconds, e.g. 1.5 becomes 1500.
                for(int i=0;i<items.length();i++){JSONObject item=items.getJSONObject(i);labels[i]=(item.optBoolean("seen")?"":"[새 알림] ")+("alert".equals(item.optString("kind"))?"관측 알림":"브리핑")+" · "+item.optString("mode")+" · "+DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT).format(new Date((long)(item.optDouble("observed_at")*1000)));}
                // Picking an item opens its full text; acknowledging posts its id, then clears
                // lastStreamAt and posts poll so the next status comes from the HTTP API and can
                // refresh the unread count.
                confirmation=new AlertDialog.Builder(this).setTitle("AIAVATA 알림").setItems(labels,(dialog,which)->{JSONObject item=items.optJSONObject(which);if(item==null||!foreground||epoch!=visibilityEpoch)return;confirmation=new AlertDialog.Builder(this).setTitle(item.optString("mode")+" · "+item.optString("model")).setMessage(item.optString("text")).setNegativeButton("닫기",null).setPositiveButton("읽음",(c,w)->{if(!foreground||epoch!=visibilityEpoch)return;execute(()->api.post("/api/mobile/briefings/ack",new JSONObject().put("id",item.getString("id"))),done->{lastStreamAt=0;ui.post(poll);},false);}).create();confirmation.show();}).setNeutralButton("새로고침",(dialog,which)->loadAvatarInbox()).setNegativeButton("닫기",null).create();
            }
            confirmation.show();
        },false);
    }

    /**
     * Second single-threaded executor shared by price and limits fetches, so they run one after
     * another and never wait behind account calls on network.
     */
    private final ExecutorService priceNetwork = Executors.newSingleThreadExecutor();
    private void loadLimits() {
        if (!foreground || role.isEmpty()) return;
        // While an earlier limits fetch is still running, this poll only retries in 15 s.
        if (limitsLoading) { ui.postDelayed(limitsPoll, 15_000); return; }
        limitsLoading = true; int epoch = visibilityEpoch, loadGeneration = generation;
        priceNetwork.execute(() -> {
            JSONObject settings = null;
            // Any failure leaves settings null; renderLimits then shows the settings-needed state.
            try { settings = api.get("/api/mobile/settings").optJSONObject("settings"); } catch (Exception ignored) {}
            final JSONObject result = settings;
            ui.post(() -> {
                limitsLoading = false;
                // limitsLoading is cleared first so a dropped result still lets the next poll run;
                // the result is applied only while still in the foreground with the same role
                // presence, generation and visibility epoch.
                if (!foreground || role.isEmpty() || loadGeneration != generation || epoch != visibilityEpoch) return;
                // limitsFresh records whether the last fetch succeeded; margin figures are blanked
                // while it is false.
                limitSettings = result; limitsFresh = result != null; renderLimits();
                // Success and failure both reschedule at 15 s; a dropped result schedules nothing.
                ui.removeCallbacks(limitsPoll); ui.postDelayed(limitsPoll, 15_000);
            });
        });
    }
    private void loadFuturesPrice() {
        if (!foreground || role.isEmpty()) return;
        // A poll during an in-flight fetch retries after 3 s.
        if (priceLoading) { ui.postDelayed(pricePoll, 3_000); return; }
        priceLoading = true; int epoch = visibilityEpoch, loadGeneration = generation;
        priceNetwork.execute(() -> {
            JSONObject price = null; HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL("https://fapi.binance.com/fapi/v2/ticker/price?symbol=BTCUSDT").openConnection();
                // Four-second connect and read timeouts bound each fetch; redirects and caches are
                // disabled so only a direct, uncached 200 reply is used.
                c.setConnectTimeout(4_000); c.setReadTimeout(4_000); c.setInstanceFollowRedirects(false); c.setUseCaches(false);
                if (c.getResponseCode() != 200) throw new IOException("Quote unavailable");
                // The ticker response is capped at 8 KiB.
                try (java.io.InputStream in = c.getInputStream()) { java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(); byte[] b = new byte[1024]; int n; while ((n = in.read(b)) != -1) { if (out.size() + n > 8192) throw new IOException("Invalid quote"); out.write(b, 0, n); } price = new JSONObject(out.toString("UTF-8")); }
                // A reply counts only if it names BTCUSDT and has a finite positive price and a
                // positive time; otherwise it becomes null, the same as a network error.
                double value = price.optDouble("price", Double.NaN);
                if (!"BTCUSDT".equals(price.optString("symbol")) || !Double.isFinite(value) || value <= 0 || price.optLong("time") <= 0) price = null;
            } catch (Exception ignored) {} finally { if (c != null) c.disconnect(); }
            final JSONObject result = price;
            ui.post(() -> {
                priceLoading = false;
                if (!foreground || role.isEmpty() || loadGeneration != generation || epoch != visibilityEpoch) return;
                // A failed fetch stores NaN and 0, so renderLimits stops using the previous price.
                latestFuturesPrice = result == null ? Double.NaN : result.optDouble("price", Double.NaN); latestFuturesAt = result == null ? 0 : result.optLong("time"); renderLimits();
                if (result == null) { futuresPrice.setTextColor(MUTED); futuresPriceStatus.setText("가격 갱신 지연 · 연결 재시도 중"); }
                else { long quotedAt = result.optLong("time"); boolean stale = System.currentTimeMillis() - quotedAt > 15_000 || quotedAt - System.currentTimeMillis() > 15_000; futuresPrice.setText(getString(R.string.futures_price, result.optDouble("price"))); futuresPrice.setTextColor(stale ? MUTED : TEAL); futuresPriceStatus.setText(getString(R.string.futures_price_status, stale ? "가격 갱신 지연" : "3초 간격 갱신", DateFormat.getTimeInstance().format(new Date(quotedAt)))); }
                // Next fetch in 3 s after success, 10 s after failure.
                ui.removeCallbacks(pricePoll); ui.postDelayed(pricePoll, result == null ? 10_000 : 3_000);
            });
        });
    }
    /**
     * Fetches the current mode through execute and opens the mode dialog with the reply.
     */
    private void openExecutionControl() { if (busy || role.isEmpty()) return; execute(() -> api.get("/api/mobile/mode"), this::showExecutionControl, false); }
    private void showExecutionControl(JSONObject control) throws Exception {
        if (!AccessPolicy.supported(role)) return;
        // The role is captured so a save after logout or an account change does nothing.
        final String expectedRole = role; final boolean editable = control.optBoolean("editable");
        LinearLayout panel = column(); panel.setPadding(dp(22), dp(12), dp(22), dp(18));
        label(panel, "본인 계정의 거래 모드", 16, INK, true); gap(panel, 12); label(panel, editable ? "모드 저장 후 시작을 별도로 확인하세요. 다른 계정에는 영향을 주지 않습니다." : "본인 거래 참여를 중지하고 처리 중 주문을 확인한 뒤 전환하세요.", 13, MUTED, false);
        RadioGroup modes = new RadioGroup(this); modes.setOrientation(LinearLayout.VERTICAL);
        RadioButton test = new RadioButton(this); test.setId(View.generateViewId()); test.setText("환경 테스트 · 가상 자산 / 가상 체결");
        RadioButton real = new RadioButton(this); real.setId(View.generateViewId()); real.setText("실거래 · 본인 거래소 계정 주문");
        // Real is preselected only when the server reports a nonzero version and a mode other than
        // test; version 0 or test preselects test. Both choices are disabled when not editable.
        modes.addView(test); modes.addView(real); modes.check(control.optInt("version")!=0&&!"test".equals(control.optString("execution_mode")) ? real.getId() : test.getId()); test.setEnabled(editable); real.setEnabled(editable); panel.addView(modes); gap(panel, 12);
        label(panel, "테스트는 초기 가상 자산 10,000 USDT로 시작하며 이후 기록을 유지합니다. 신호 가격의 가상 체결과 추정 수수료를 사용하며 실제 체결 결과와 다를 수 있습니다.", 12, MUTED, false);
        // The positive button gets a null listener at build time and a real one after show, so a
        // failed check does not close the dialog.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle("테스트 / 실거래 선택").setView(panel).setNegativeButton("닫기", null).setPositiveButton("모드 저장", null).create(); confirmation = dialog; dialog.show(); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(editable);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (!foreground || busy || !expectedRole.equals(role) || !editable) return;
            String selected = modes.getCheckedRadioButtonId() == test.getId() ? "test" : "real"; JSONObject body;
            // ExecutionMode.update builds the request body; its error message is shown on the page
            // and the dialog stays open.
            try { body = ExecutionMode.update(expectedRole, control, selected); } catch (Exception e) { message.setText(e.getMessage()); return; }
            // A second confirmation describes the chosen mode; the post is sensitive, so execute
            // polls right away, and clearing observedAt and lastStreamAt makes controls wait for
            // that fresh status.
            dialog.dismiss(); confirmation = new AlertDialog.Builder(this).setTitle(("real".equals(selected) ? "본인 계정을 실거래로 전환하시겠습니까?" : "본인 계정을 환경 테스트로 전환하시겠습니까?")).setMessage("real".equals(selected) ? "이후 시작 시 본인 거래소 계정에 실제 주문이 전송될 수 있습니다. 저장만으로 거래를 시작하지 않습니다." : "실제 주문 없이 가상 자산으로 테스트합니다. 실거래 잔고·포지션은 변경하지 않습니다.").setNegativeButton("취소", null).setPositiveButton("모드 변경", (c,w)->{ if (!foreground || busy || !expectedRole.equals(role)) return; execute(() -> api.post("/api/mobile/mode", body), result -> { observedAt=0L; lastStreamAt=0L; message.setText("본인 거래 모드 저장 완료 · 상태 확인 후 시작하세요."); }, true); }).create(); confirmation.show();
        });
    }
    private void openRiskSettings() { if (busy || role.isEmpty()) return; execute(()->api.get("/api/mobile/settings"), this::showRiskSettings, false); }
    private void showRiskSettings(JSONObject response) throws Exception {
        // settings is required; a reply without it throws and is reported as a request error.
        JSONObject s = response.getJSONObject("settings");
        final String expectedRole=role; final boolean admin=AccessPolicy.admin(role), editable=response.optBoolean("editable");
        LinearLayout panel = column(); panel.setPadding(dp(22), dp(12), dp(22), dp(16)); label(panel, response.optString("scope"), 14, INK, true); gap(panel, 12);
        label(panel, editable ? (admin ? "대시보드와 같은 공통 설정입니다. 저장한 값은 다음 공용추론 시작부터 적용됩니다." : "본인 계정 설정입니다. 증거금 사용률은 거래 중에도 다음 신호 판단부터 적용됩니다.") : response.optString("blocked_reason","라이브 참여 중에는 변경할 수 없습니다."), 12, MUTED, false); gap(panel, 16);
        label(panel, "거래 종목: " + s.optString("symbol", "BTCUSDT") + " · 현재 BTCUSDT만 지원", 13, INK, true);
        label(panel, admin ? "공용추론 실행 모드 · 본인 거래 모드와 별도" : "본인 거래 모드", 13, INK, true);
        // Only admins can switch mode here; members get a button that closes this sheet and opens
        // the per-account mode dialog instead.
        RadioGroup modes = new RadioGroup(this); RadioButton test = new RadioButton(this); test.setId(View.generateViewId()); test.setText(admin?"공통 환경 테스트":"본인 환경 테스트"); RadioButton real = new RadioButton(this); real.setId(View.generateViewId()); real.setText(admin?"공통 실거래":"본인 실거래"); modes.addView(test); modes.addView(real); modes.check("test".equals(s.optString("execution_mode"))?test.getId():real.getId()); test.setEnabled(editable&&admin); real.setEnabled(editable&&admin); panel.addView(modes); if(!admin){button(panel,"본인 거래 모드 변경",false,()->{ if(confirmation!=null) confirmation.dismiss(); openExecutionControl(); }); }
        // The test wallet field is editable only on an editable admin sheet while test is checked,
        // and it follows the radio selection.
        EditText wallet=input(panel,"환경 테스트 지갑 자산 (USDT)",false); wallet.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL); wallet.setText(String.valueOf(s.optDouble("test_wallet_balance",10_000))); wallet.setEnabled(admin&&editable&&modes.getCheckedRadioButtonId()==test.getId()); modes.setOnCheckedChangeListener((g,id)->wallet.setEnabled(admin&&editable&&id==test.getId()));
        String[] labels={"최소 주문 단위 (BTC)","레버리지 안전 상한 (1~125배)","최대 증거금 사용률 (1~100%)"},keys={"order_quantity","leverage","maximum_margin_fraction"};EditText[] values=new EditText[3];
        // Values go through BigDecimal; the margin fraction at index 2 is shown as a percent, e.g.
        // 0.25 becomes 25, and trailing zeros are dropped, e.g. 0.0010 shows as 0.001. With
        // risk_only set, non-admins can edit only the margin fraction.
        for(int i=0;i<3;i++){values[i]=input(panel,labels[i],false);values[i].setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);BigDecimal value=BigDecimal.valueOf(s.getDouble(keys[i])).movePointRight(i>=2?2:0);values[i].setText(value.stripTrailingZeros().toPlainString());values[i].setEnabled(editable&&(admin||!response.optBoolean("risk_only")||i==2));}
        label(panel,"수량 단위는 주문 수량 정규화에 사용됩니다. 실제 주문 크기는 모델 목표와 계정 위험한도로 결정됩니다.",12,MUTED,false);
        ScrollView sheetScroll=new ScrollView(this); sheetScroll.addView(panel); AlertDialog dialog=new AlertDialog.Builder(this).setTitle("거래 자산·위험한도").setView(sheetScroll).setNegativeButton("닫기",null).setPositiveButton(editable?"변경 확인":"확인",null).create();confirmation=dialog;dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{
            // Risk budget and stop loss go to RiskSettings.update as percents of the stored
            // fractions, then the body's values are overwritten with the original fractions. The
            // test wallet must parse and lie in 1 to 1e12 USDT; empty or non-numeric text throws
            // NumberFormatException. Every error is shown on the first field.
            if(!editable){dialog.dismiss();return;} if(!foreground||busy||!expectedRole.equals(role)){dialog.dismiss();return;}try{JSONObject body=RiskSettings.update(s,values[0].getText().toString(),values[1].getText().toString(),values[2].getText().toString(),String.valueOf(s.getDouble("risk_budget_fraction")*100),String.valueOf(s.getDouble("stop_loss_fraction")*100));body.put("risk_budget_fraction",s.getDouble("risk_budget_fraction"));body.put("stop_loss_fraction",s.getDouble("stop_loss_fraction")); String nextMode=modes.getCheckedRadioButtonId()==test.getId()?"test":"real"; double testBalance=Double.parseDouble(wallet.getText().toString()); if(!Double.isFinite(testBalance)||testBalance<1||testBalance>1_000_000_000_000.0) throw new IllegalArgumentException("테스트 지갑 자산 범위: 1~1,000,000,000,000 USDT"); body.put("execution_mode",nextMode);body.put("test_wallet_balance",testBalance);StringBuilder message=new StringBuilder(response.optString("scope")).append("\n\n");message.append(admin?"공통 실행 모드: ":"본인 거래 모드: ").append("test".equals(nextMode)?"환경 테스트":"실거래").append("\n테스트 지갑: ").append(testBalance).append(" USDT").append("\n");
                // The three fields are echoed as typed, not as parsed.
                for(int i=0;i<3;i++) message.append(labels[i]).append(": ").append(values[i].getText()).append("\n");message.append(admin?"\n모든 계정에 적용되는 공통 상한을 변경합니다. 다음 공용추론 시작부터 적용되며 저장만으로 거래를 시작하지 않습니다.":"\n본인 계정에만 저장하며 다음 신호 판단부터 적용됩니다. 저장만으로 거래를 시작하지 않습니다.");dialog.dismiss();
            // After saving, cached limits are marked not fresh and redrawn before an immediate
            // limits reload, so old figures are not shown as current.
            confirmation=new AlertDialog.Builder(this).setTitle("위험한도를 저장하시겠습니까?").setMessage(message).setNegativeButton("취소",null).setPositiveButton("저장",(c,w)->{ if(!foreground||busy||!expectedRole.equals(role)) return;execute(()->api.post(AccessPolicy.settingsPath(expectedRole),body),r->{observedAt=0;lastStreamAt=0;limitsFresh=false;renderLimits();ui.removeCallbacks(limitsPoll);ui.post(limitsPoll);new AlertDialog.Builder(this).setTitle("위험한도 저장 완료").setMessage(admin?"대시보드와 동일한 공통 설정에 저장됐습니다. 다음 공용추론 시작부터 적용됩니다.":"본인 계정 위험한도가 저장됐습니다. 다음 신호 판단부터 적용됩니다.").setPositiveButton("확인",null).show();},true);}).create();confirmation.show();
            }catch(Exception e){values[0].setError(e.getMessage());}
        });
    }
    private void updateButtons() {
        if (role.isEmpty()) { if(login!=null)login.setEnabled(!busy); return; }
        // Status counts as fresh for 15 s after rendering, e.g. rendered at elapsed 100,000 ms it
        // stays fresh until 114,999.
        boolean fresh = observedAt > 0 && SystemClock.elapsedRealtime() - observedAt < 15_000;
        // Start needs a fresh status, an inactive but ready bot and a time before the membership
        // deadline; stop needs a fresh status and an active bot; close needs a fresh status, an
        // inactive bot, support and a known symbol. All of them need no request in flight.
        start.setEnabled(!busy && fresh && !active && ready && SystemClock.elapsedRealtime() < membershipDeadlineElapsed); stop.setEnabled(!busy && fresh && active); closePositions.setEnabled(!busy && fresh && !active && closeSupported && !closeSymbol.isEmpty()); refresh.setEnabled(!busy);
    }
    private void startStream() {
        // At most one stream exists; a null stream is what allows starting a new one.
        if (stream != null || !foreground || role.isEmpty()) return;
        // Each stream gets its own epoch; stopStream bumps streamEpoch, so callbacks from a
        // destroyed stream fail current() and are ignored.
        final int epoch = ++streamEpoch;
        stream = new MobileStream(api, new MobileStream.Listener() {
            private boolean current() { return foreground && epoch == streamEpoch && !role.isEmpty(); }
            @Override public void snapshot(JSONObject body) {
                // Snapshots are rendered with the realtime label and stamp lastStreamAt, which
                // lets loadStatus skip HTTP for 10 s.
                ui.post(() -> { if (!current()) return; lastStreamAt=SystemClock.elapsedRealtime(); renderStatus(body, "실시간"); updateButtons(); });
            }
            @Override public void disconnected(String reason) {
                // On disconnect the reason is shown, status is marked stale and a poll is posted
                // at once so HTTP takes over.
                ui.post(() -> { if (!current()) return; lastStreamAt=0L; message.setText(reason); observedAt=0L; updateButtons(); ui.removeCallbacks(poll); ui.post(poll); });
            }
            // Session end returns to login; once the membership deadline has passed, the expiry
            // wording replaces the generic one.
            @Override public void sessionEnded() { ui.post(() -> { if (current()) { boolean expired=SystemClock.elapsedRealtime()>=membershipDeadlineElapsed; showLogin(); message.setText(expired?"회원 사용기간이 만료됐습니다. 관리자에게 연장을 문의하세요.":"세션이 만료됐거나 권한이 변경됐습니다. 다시 로그인하세요."); }}); }
        });
        stream.start();
    }
    /**
     * Bumping streamEpoch before destroy invalidates callbacks that may already be posted.
     */
    private void stopStream() { streamEpoch++; lastStreamAt=0L; if (stream != null) { stream.destroy(); stream = null; } }
    /**
     * Elapsed-realtime millisecond at which membership expires; Long.MAX_VALUE means no known
     * deadline.
     */
    private long membershipDeadlineElapsed=Long.MAX_VALUE;
    /**
     * Latest position from status and settings from the limits poll, combined by renderLimits.
     */
    private JSONObject limitPosition, limitSettings;
    private boolean limitsFresh, limitsLoading;
    private final Runnable limitsPoll = this::loadLimits;
    /**
     * Turns a fraction into a signed percent with one decimal, e.g. 0.123 becomes +12.3%; a
     * non-finite value gives a dash.
     */
    private String weightText(double value){ return Double.isFinite(value)?String.format(Locale.getDefault(),"%+.1f%%",value*100):"—"; }
    /**
     * Locale-grouped amount with two decimals and a unit, e.g. 1234.5 becomes 1,234.50 USDT; a
     * non-finite value gives a dash.
     */
    private String capacityNumber(double value,String unit){return Double.isFinite(value)?String.format(Locale.getDefault(),"%,.2f %s",value,unit):"—";}
    private String capacityCount(double value){return Double.isFinite(value)?String.format(Locale.getDefault(),"%,.0f개",value):"—";}
    private void renderLimits(){
        // Returns until the console exists. In test mode the base asset is the configured test
        // wallet; otherwise it is wallet balance plus unrealized PnL, e.g. 1,000 + (-50) = 950,
        // and only while the position is not stale.
        if(marginSource==null)return; boolean test="test".equals(limitSettings==null?"":limitSettings.optString("execution_mode")); double balance=limitPosition==null?Double.NaN:limitPosition.optDouble("wallet_balance",Double.NaN),unrealized=limitPosition==null?Double.NaN:limitPosition.optDouble("unrealized_pnl",Double.NaN); boolean accountFresh=limitPosition!=null&&!limitPosition.optBoolean("stale",true); double available=test?limitSettings.optDouble("test_wallet_balance",Double.NaN):(accountFresh?balance+unrealized:Double.NaN);
        // Current exposure is long plus short quantity when both are known; the price is used only
        // within 15 s of the device clock.
        double limit=limitSettings==null?Double.NaN:limitSettings.optDouble("maximum_margin_fraction",Double.NaN),leverage=limitSettings==null?Double.NaN:limitSettings.optDouble("leverage",Double.NaN),order=limitSettings==null?Double.NaN:limitSettings.optDouble("order_quantity",Double.NaN),longQty=limitPosition==null?Double.NaN:limitPosition.optDouble("long_quantity",Double.NaN),shortQty=limitPosition==null?Double.NaN:limitPosition.optDouble("short_quantity",Double.NaN); double current=accountFresh&&PortfolioDisplay.known(longQty,shortQty)?longQty+shortQty:Double.NaN,price=Math.abs(System.currentTimeMillis()-latestFuturesAt)<=15_000?latestFuturesPrice:Double.NaN;
        // MarginCapacity receives NaN as the asset while limits are not fresh. The detail line
        // reports the first missing input in the order settings, assets, price, position, and
        // turns red when used margin exceeds the margin limit.
        MarginCapacity cap=new MarginCapacity(limitsFresh?available:Double.NaN,limit,leverage,price,current,order); marginSource.setText(!limitsFresh?"설정 확인 필요":test?"테스트 지갑 기준":"실계좌 자산 기준"); marginValues[0].setText(capacityNumber(limitsFresh?available:Double.NaN,"USDT")); marginValues[1].setText(capacityNumber(cap.notional,"USDT")); marginNotes[1].setText(getString(R.string.capacity_margin,capacityNumber(cap.margin,"USDT"),PortfolioDisplay.quantity(leverage))); marginValues[2].setText(capacityNumber(cap.used,"USDT")); marginNotes[2].setText(getString(R.string.capacity_used,capacityNumber(cap.usage,"%"),capacityNumber(cap.remainingMargin,"USDT"))); marginValues[3].setText(Double.isFinite(cap.quantity)?PortfolioDisplay.quantity(cap.quantity)+" BTC":"—"); marginNotes[3].setText("최대 증거금 허용 수량에서 현재 포지션을 차감하고 주문 단위로 내림"); marginValues[4].setText(capacityCount(cap.totalCount)); marginNotes[4].setText(getString(R.string.capacity_count,capacityCount(cap.totalCount),capacityCount(cap.usedCount))); marginValues[5].setText(capacityCount(cap.additionalCount)); marginNotes[5].setText(getString(R.string.capacity_unit,PortfolioDisplay.quantity(order))); marginNotes[0].setText("설정 기준 예상치 · 실제 주문은 공통 상한·모델 노출·수수료·슬리피지·위험축소에 따라 달라집니다."); marginDetail.setText(!limitsFresh?"한도 설정 갱신 대기":!Double.isFinite(available)?"계정 자산 갱신 대기":!Double.isFinite(price)?"시장가격 갱신 대기 · 수량 계산 보류":!Double.isFinite(current)?"포지션 갱신 대기 · 추가 가능 수 계산 보류":cap.used>cap.margin?"설정 증거금 한도 초과 · 추가 가능 0개":"현재 설정 기준 예상치 · 상세 계산은 위 버튼에서 확인"); marginDetail.setTextColor(cap.used>cap.margin?Color.rgb(255,155,163):MUTED);
    }
    private void renderStatus(JSONObject body, String source) {
        // Drops any body whose observed_at is missing, non-finite, zero or older than the last
        // accepted one, so stream and poll replies can arrive in any order.
        double observed=body.optDouble("observed_at",0); if(!Double.isFinite(observed)||observed<=0||observed<lastServerObservation)return; lastServerObservation=observed;
        // The inbox label reports a connection problem only when an inbox object is present with
        // available false; a missing inbox shows the plain label.
        if(avatarInbox!=null){JSONObject inbox=body.optJSONObject("avatar_inbox");int unread=inbox==null?0:inbox.optInt("unread_recent",0);avatarInbox.setText(inbox!=null&&!inbox.optBoolean("available",false)?"AIAVATA 알림 · 연결 확인 필요":unread>0?"AIAVATA 알림 · 새 알림 "+unread:"AIAVATA 알림");}
        // The deadline converts server seconds to local elapsed time, e.g. expiry 3,600 s after
        // observation gives now plus 3,600,000 ms, and an already passed expiry gives now. Colour:
        // red at or past expiry, amber under 604,800 s (7 days), teal otherwise.
        if(membershipLabel!=null){JSONObject membership=body.optJSONObject("membership");double expires=membership==null?Double.NaN:membership.optDouble("expires_at",Double.NaN);membershipLabel.setText(MembershipDisplay.text(expires,observed));double remaining=expires-observed;membershipDeadlineElapsed=Double.isFinite(expires)&&expires>0?SystemClock.elapsedRealtime()+(long)(Math.max(0,remaining)*1000):Long.MAX_VALUE;membershipLabel.setTextColor(!Double.isFinite(expires)?MUTED:remaining<=0?Color.rgb(255,155,163):remaining<604_800?Color.rgb(255,210,128):TEAL);}
        active = body.optBoolean("active"); executionMode = body.optString("execution_mode", "unknown"); accountModeVersion = body.optInt("mode_version", 0); assetSource.setText("test".equals(executionMode) ? "가상 테스트 자산 · USDT" : "실거래 계정 자산 · USDT"); ready = body.optBoolean("live_ready"); modeDescription.setText("unselected".equals(executionMode) ? "본인 계정의 테스트 / 실거래 모드를 선택·저장하세요." : getString("test".equals(executionMode) ? R.string.execution_test_detail : "real".equals(executionMode) ? R.string.execution_real_detail : R.string.mode_unknown));
        // An inactive bot forces runtime to stopped, which has no case and falls to the default
        // not-participating text.
        JSONObject p = body.optJSONObject("progress"); String runtime = p == null ? "" : p.optString("runtime_state"); if (!active) runtime = "stopped";
        String localized; switch (runtime) { case "syncing": case "initializing": localized = "계정 동기화 중"; break; case "paused": localized = "신규 실행 대기 · 서버 상태 확인 필요"; break; case "live": localized = "거래 진행 중"; break; case "armed": case "ready": localized = "다음 신호 대기"; break; case "risk_only": localized = "위험 관리 중"; break; case "error": localized = "실행 오류 · 확인 필요"; break; case "reconciliation_required": localized = "체결 확인 중"; break; default: localized = active ? "거래 참여 중 · 상태 확인 중" : "거래 미참여"; }
        // Start time converts seconds to milliseconds; a missing or true stale flag appends the
        // waiting note.
        double started = p == null ? 0 : p.optDouble("started_at", 0); String startedText = started > 0 ? DateFormat.getDateTimeInstance().format(new Date((long) (started * 1000))) : "기록 없음"; String latest = observed(p); String detail = localized + "\n시작 " + startedText + "\n최근 갱신 " + latest + (p != null && !p.optBoolean("stale", true) ? "" : " · 갱신 대기"); if (p != null && !p.isNull("latest_step")) detail += "\n진행 단계 " + p.optString("latest_step");
        // When inactive, a fixed not-participating message replaces the whole progress text.
        if (!active) detail = "거래 미참여 · 시작 대기\n본인 계정의 라이브 시작 후 거래 진행 상황이 표시됩니다.\n중지 전 보유한 포지션은 자산 카드에서 확인하세요.";
        progress.setText(detail);
        JSONObject pos = body.optJSONObject("position");
        walletValue.setText(money(pos, "wallet_balance")); pnlValue.setText(money(pos, "unrealized_pnl")); totalPnlValue.setText(money(pos, "total_pnl")); realizedPnlValue.setText(money(pos, "realized_pnl")); pnlBasis.setText(pos != null ? pos.optString("pnl_basis_label", "손익 기준 확인 필요") : "손익 기준 확인 필요");
        // PnL values are red when negative, teal when zero or positive, and muted when unknown.
        double total=pos==null?Double.NaN:pos.optDouble("total_pnl",Double.NaN),unreal=pos==null?Double.NaN:pos.optDouble("unrealized_pnl",Double.NaN);totalPnlValue.setTextColor(!Double.isFinite(total)?MUTED:total<0?Color.rgb(255,155,163):TEAL);pnlValue.setTextColor(!Double.isFinite(unreal)?MUTED:unreal<0?Color.rgb(255,155,163):TEAL);

        // target_available and actual_available default to the overall available flag; the sign
        // legend and step time are appended only when available.
        JSONObject weights=body.optJSONObject("portfolio_weights"); boolean weightsReady=weights!=null&&weights.optBoolean("available",false); double target=weights!=null&&weights.optBoolean("target_available",weightsReady)?weights.optDouble("target_weight",Double.NaN):Double.NaN,actual=weights!=null&&weights.optBoolean("actual_available",weightsReady)?weights.optDouble("actual_weight",Double.NaN):Double.NaN; targetWeight.setText(weightText(target)); actualWeight.setText(weightText(actual)); weightBasis.setText(weights!=null?weights.optString("reason","현재 스텝 확인 중")+(weightsReady?"\n양수: 매수 · 음수: 매도 · 0%: 중립\n스텝 시각: "+DateFormat.getTimeInstance().format(new Date((long)(weights.optDouble("signal_at",0)*1000))):""):"현재 스텝 확인 중");
        // Keeps the latest position for renderLimits and redraws the margin card with it.
        limitPosition=pos; renderLimits();
        double longQty=pos==null?Double.NaN:pos.optDouble("long_quantity",Double.NaN), shortQty=pos==null?Double.NaN:pos.optDouble("short_quantity",Double.NaN); boolean stale=pos==null||pos.optBoolean("stale",true);
        String symbol=pos==null?"":pos.optString("symbol",""); portfolioSource.setText(getString(R.string.portfolio_source,symbol.isEmpty()?"종목 확인 중":symbol,"test".equals(executionMode)?"본인 테스트":"본인 실거래")); portfolioState.setText(PortfolioDisplay.state(longQty,shortQty,stale)); portfolioState.setTextColor(stale?Color.rgb(255,210,128):INK); portfolioLong.setText(PortfolioDisplay.quantity(longQty)); portfolioShort.setText(PortfolioDisplay.quantity(shortQty));
        // The residual-position note appears only when stopped with a known total above 1e-12.
        account.setText(getString(R.string.portfolio_observation,stale?"갱신 확인 필요":"최신 계정 관측",observed(pos),!active&&PortfolioDisplay.known(longQty,shortQty)&&longQty+shortQty>1.0E-12?"\n거래 중지 상태 · 잔여 포지션 보유":""));
        // Without close_control the close action counts as unsupported. The guide shows, in order
        // of priority, the unsupported reason, a stop-first note, or a residual check with
        // mode-specific wording; a null pos fails the finite checks before pos is read.
        JSONObject closeControl=body.optJSONObject("close_control"); closeSupported=closeControl!=null&&closeControl.optBoolean("supported"); closeSymbol=closeControl==null?"":closeControl.optString("symbol",""); closeReason=closeControl==null?"청산 지원 상태를 확인할 수 없습니다. 다시 조회하세요.":closeControl.optString("reason",""); closePositions.setText("test".equals(executionMode) ? "가상 포지션 일괄 정리" : "잔여 포지션 일괄 청산"); String base=Double.isFinite(longQty)&&Double.isFinite(shortQty)&&!pos.optBoolean("stale",true)?Math.abs(longQty)+Math.abs(shortQty)>1.0E-12?"잔여 포지션이 있습니다. 중지 후에도 손익이 변동될 수 있습니다.":"최근 관측상 잔여 포지션이 없습니다.":"잔여 포지션의 최신 확인이 필요합니다.";closeGuide.setText(!closeSupported?closeReason:active?"라이브를 먼저 중지한 뒤 잔여 포지션을 청산할 수 있습니다.":base+("test".equals(executionMode)?"\n별도 확인 후 본인 가상 포지션만 정리합니다.":"\n아래 버튼에서 별도 확인 후 "+closeSymbol+" 미체결 주문을 취소하고 잔여 포지션을 시장가 청산합니다."));
        // A rendered status resets failures and stamps observedAt, starting the 15 s freshness
        // window.
        failures = 0; observedAt = SystemClock.elapsedRealtime(); status.setText(getString(R.string.live_status, getString(active ? R.string.live_active : R.string.live_inactive), getString("test".equals(executionMode) ? R.string.mode_test : "real".equals(executionMode) ? R.string.mode_real : R.string.mode_unknown)));
        message.setText(getString(R.string.transport_status, source, DateFormat.getTimeInstance().format(new Date())));
    }
    /**
     * Korean-locale format: percent values are multiplied by 100 with sign and two decimals, e.g.
     * 0.0123 becomes +1.23%; plain values get six decimals.
     */
    private String number(JSONObject o, String key, boolean pct) { if (o == null || o.isNull(key)) return "정보 없음"; double value=o.optDouble(key, Double.NaN); if(!Double.isFinite(value)) return "정보 없음"; return String.format(Locale.KOREA, pct ? "%+.2f%%" : "%.6f", pct ? value * 100.0 : value); }
    /**
     * e.g. 1234.5 becomes 1,234.50; missing or non-finite values give the no-data text.
     */
    private String money(JSONObject o, String key) { double value=o==null?Double.NaN:o.optDouble(key,Double.NaN); return Double.isFinite(value)?String.format(Locale.KOREA,"%,.2f",value):"정보 없음"; }
    /**
     * observed_at is in seconds and converted to milliseconds; zero or missing gives the no-time
     * text.
     */
    private String observed(JSONObject p) { double at = p == null ? 0 : p.optDouble("observed_at", 0); return at > 0 ? DateFormat.getDateTimeInstance().format(new Date((long) (at * 1000))) : "관측 시각 없음"; }

    /**
     * If the stream delivered within 10 s no request is made and the check repeats in 3 s;
     * otherwise the role's status path is fetched and rendered only if still visible in the same
     * epoch. A busy call returns without rescheduling, because execute reschedules poll when its
     * request ends.
     */
    private void loadStatus() { if (!foreground || busy || role.isEmpty()) return; ui.removeCallbacks(poll); if (lastStreamAt>0&&SystemClock.elapsedRealtime()-lastStreamAt<10_000){ui.postDelayed(poll,3_000);return;} int epoch=visibilityEpoch; String statusPath=AccessPolicy.statusPath(role); execute(() -> api.get(statusPath), result -> { if (foreground&&epoch==visibilityEpoch) renderStatus(result, "상태 API"); }, false); }
    private void confirmControl(boolean wantsStart) {
        if (busy) return;
        // A stale or missing status triggers a refresh instead of a dialog.
        if (observedAt == 0 || SystemClock.elapsedRealtime() - observedAt >= 15_000) { loadStatus(); return; }
        // Mode, role and mode version are captured when the dialog opens.
        final String expectedMode = executionMode, expectedRole = role; final int expectedVersion = accountModeVersion; String prompt = wantsStart ? ("test".equals(expectedMode) ? "환경 테스트를 시작합니다. 실제 주문은 전송하지 않습니다." : "실거래 주문 참여를 시작합니다. 계정의 거래 설정에 따라 거래소에 주문이 전송될 수 있습니다.") : "라이브 참여를 중지합니다. 잔여 포지션은 자동 청산되지 않습니다. 중지 후 자산 카드의 청산 버튼에서 별도로 확인·청산하세요.";
        confirmation = new AlertDialog.Builder(this).setTitle(wantsStart ? "라이브를 시작하시겠습니까?" : "라이브를 중지하시겠습니까?").setMessage(prompt).setNegativeButton("취소", null).setPositiveButton("확인", (d, w) -> {
            if (!foreground || busy) return;
            // Confirming re-checks that nothing changed while the dialog was open and that status
            // is still fresh.
            if (!expectedMode.equals(executionMode) || !expectedRole.equals(role) || expectedVersion != accountModeVersion ) { message.setText("계정 또는 실행 모드가 변경됐습니다. 다시 확인하세요."); return; }
            if (SystemClock.elapsedRealtime() - observedAt >= 15_000) { loadStatus(); return; }
            // The captured mode and version are sent with the request.
            execute(() -> api.post(AccessPolicy.controlPath(expectedRole, wantsStart), new JSONObject().put("expected_execution_mode", expectedMode).put("expected_mode_version", expectedVersion)), result -> {
                // Clearing observedAt and lastStreamAt disables controls and makes the immediate
                // follow-up poll use HTTP.
                observedAt = 0L; lastStreamAt=0L; message.setText(getString(R.string.request_status, result.optString("status", "접수")));
                if (!wantsStart && foreground) {
                    // The follow-up scrolls to the close guide: its drawing rect is mapped into
                    // root's coordinates and the parent ScrollView scrolls to 20 dp above it.
                    confirmation = new AlertDialog.Builder(this).setTitle("라이브 중지 완료").setMessage("잔여 포지션은 자동 청산되지 않습니다. 자산 카드에서 잔여 포지션을 확인하고 청산 버튼으로 별도 정리하세요.").setNegativeButton("닫기",null).setPositiveButton("잔여 포지션 확인",(doneDialog,which)->{lastStreamAt=0;loadStatus();android.graphics.Rect r=new android.graphics.Rect();closeGuide.getDrawingRect(r);root.offsetDescendantRectToMyCoords(closeGuide,r);((ScrollView)root.getParent()).scrollTo(0,Math.max(0,r.top-dp(20)));}).create();confirmation.show();
                }
            }, true);
        }).create(); confirmation.show();
    }
    /**
     * Close-all follows the confirmControl pattern and also captures the symbol; confirming
     * re-checks active state, support, role, mode, version, symbol and freshness before posting
     * with confirm set to true.
     */
    private void confirmClosePositions(){ if(busy||active||!closeSupported||closeSymbol.isEmpty()) return; if(observedAt==0||SystemClock.elapsedRealtime()-observedAt>=15_000){loadStatus();return;} final String expectedRole=role,expectedMode=executionMode,expectedSymbol=closeSymbol;final int expectedVersion=accountModeVersion;boolean test="test".equals(expectedMode);confirmation=new AlertDialog.Builder(this).setTitle(test?"가상 포지션을 정리하시겠습니까?":"잔여 포지션을 시장가 청산하시겠습니까?").setMessage(test?expectedSymbol+" 본인 가상 포지션을 최신 검증 가격과 추정 수수료로 정리합니다. 실제 주문은 전송하지 않습니다.":expectedSymbol+" 본인 계정의 미체결 주문을 취소하고 매수·매도 잔여 포지션을 모두 시장가 청산합니다. 실제 손익과 수수료가 발생합니다. 다른 종목은 포함하지 않습니다.").setNegativeButton("취소",null).setPositiveButton(test?"가상 정리":"청산 실행",(d,w)->{ if(!foreground||busy||active||!closeSupported)return; if(!expectedRole.equals(role)||!expectedMode.equals(executionMode)||expectedVersion!=accountModeVersion||!expectedSymbol.equals(closeSymbol)){message.setText("계정·모드·종목이 변경됐습니다. 다시 확인하세요.");return;} if(observedAt==0||SystemClock.elapsedRealtime()-observedAt>=15_000){loadStatus();return;} execute(()->api.post("/api/mobile/trading/close-positions",new JSONObject().put("confirm",true).put("expected_execution_mode",expectedMode).put("expected_mode_version",expectedVersion).put("expected_symbol",expectedSymbol)),r->{observedAt=0L;lastStreamAt=0L;String text=r.optString("message","결과를 다시 확인하세요.");if(foreground){confirmation=new AlertDialog.Builder(this).setTitle("정리 결과").setMessage(text).setPositiveButton("확인",null).create();confirmation.show();}},true);}).create();confirmation.show(); }
    /**
     * Work runs on the network thread and Done on the main thread; both may throw, and execute
     * reports the error.
     */
    private interface Work { JSONObject run() throws Exception; }
    private interface Done { void accept(JSONObject value) throws Exception; }
    private void execute(Work work, Done done, boolean sensitive) {
        // Only one request at a time: busy is set and buttons disabled before queuing, and req
        // captures generation so a result after logout or destroy is ignored, with showLogin
        // having already reset busy.
        if (busy) return; busy = true; updateButtons(); final int req = generation;
        network.execute(() -> { JSONObject result = null; Exception error = null; try { result = work.run(); } catch (Exception e) { error = e; }
            final Exception fail = error; final JSONObject ok = result;
            // busy is cleared before done runs, so done may call execute again. Errors from the
            // request or from done are handled together: observedAt is cleared and failures
            // incremented, a 401 returns to login with expiry wording if the membership deadline
            // has passed, and any other error shows its message.
            ui.post(() -> { if (req != generation || isDestroyed()) return; busy = false; try { if (fail != null) throw fail; done.accept(ok); }
                catch (Exception e) { observedAt=0L; failures++; if (e instanceof BotApi.ApiError && ((BotApi.ApiError)e).status == 401) { boolean expired=SystemClock.elapsedRealtime()>=membershipDeadlineElapsed; showLogin(); message.setText(expired?"회원 사용기간이 만료됐습니다. 관리자에게 연장을 문의하세요.":"세션이 만료됐습니다. 다시 로그인하세요."); } else message.setText(getString(sensitive ? R.string.mutation_error : R.string.request_error, e.getMessage())); }
                // The next poll runs at once after sensitive calls or when there is neither a
                // status nor a failure; otherwise it waits 3,000 << min(failures, 3) ms capped at
                // 30,000, so 3 s, 6 s, 12 s, then 24 s for three or more failures.
                updateButtons(); if (foreground&&!role.isEmpty()) { ui.removeCallbacks(poll); ui.postDelayed(poll, !sensitive&&(observedAt!=0||failures!=0)?Math.min(30_000,3_000L<<Math.min(failures,3)):0); }
            });
        });
    }
}
