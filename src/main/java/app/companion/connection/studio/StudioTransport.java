package app.companion.connection.studio;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.input.touch.MessageRef;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Studio와의 통신 채널을 정의한 추상 클래스입니다.
 *
 * <p>실제 전송 방식은 각 구현체에서 정의되며,
 * 이 클래스는 수신 이벤트를 처리할 {@link TransportListener} 설정 및
 * JSON 메시지 송신 인터페이스를 제공합니다.</p>
 *
 * <h3>구성 요소</h3>
 * <ul>
 *   <li>{@link #openStream(String)} - 스트림 기반 데이터 요청</li>
 *   <li>{@link #sendJson(JSONObject)} - JSON 메시지 전송</li>
 *   <li>{@link #sendEvent(MessageRef)} - 이벤트 메시지 전송</li>
 *   <li>{@link TransportListener} - 수신 메시지 및 연결 이벤트 처리</li>
 * </ul>
 *
 * <p>수신 메시지 처리를 위해 {@link #setListener(TransportListener)}를 사용해 리스너를 등록해야 합니다.</p>
 */
public abstract class StudioTransport {

    /**
     * Studio에서 수신한 메시지를 처리하는 리스너 인터페이스입니다.
     */
    public interface TransportListener {

        /**
         * 일반 JSON 메시지를 수신할 때 호출됩니다.
         *
         * @param message 수신된 JSON 객체
         */
        void onJson(@NonNull JSONObject message);

        /**
         * 핸드셰이크 메시지를 수신할 때 호출됩니다.
         *
         * @param handshake 파싱된 핸드셰이크 객체
         */
        void onHandshake(@NonNull Handshake handshake);

        /**
         * 연결이 성공적으로 수립되었을 때 호출됩니다.
         */
        void onConnected();

        /**
         * 이벤트 메시지를 수신할 때 호출됩니다.
         *
         * @param event 수신된 메시지 객체
         */
        void onEvent(@NonNull MessageRef event);

        /**
         * Studio가 연결을 거절했을 때 호출됩니다.
         */
        void onConnectionRejected();

    }

    /**
     * 핸드셰이크 메시지를 나타내는 내부 정적 클래스입니다.
     *
     * <p>프로토콜 버전 및 Studio PC의 이름 정보를 포함합니다.</p>
     */
    static class Handshake {

        private final int protocolVersion;
        private final String computerName;

        /**
         * Instances are created only through parse and parseOrDefault.
         */
        private Handshake(int protocolVersion, String computerName) {
            this.protocolVersion = protocolVersion;
            this.computerName = computerName;
        }

        /**
         * JSON 객체로부터 Handshake 객체를 파싱합니다.
         *
         * @param json 원본 JSON 객체
         * @return Handshake 인스턴스
         */
        static Handshake parse(JSONObject json) {
            // A missing protocolVersion defaults to 1, the same value parseOrDefault uses for
            // malformed text, so a handshake without this field counts as version 1.
            int protocolVersion = json.optInt("protocolVersion", 1);
            // The null fallback leaves computerName null when the key is absent, rather than an
            // empty string.
            String computerName = json.optString("computerName", null);
            return new Handshake(protocolVersion, computerName);
        }

        /**
         * JSON 문자열을 파싱합니다. 실패 시 기본값을 반환합니다.
         *
         * @param text JSON 문자열
         * @return 파싱된 Handshake 객체 또는 기본값
         */
        static Handshake parseOrDefault(String text) {
            try {
                return Handshake.parse(new JSONObject(text));
            } catch (JSONException e) {
                // Malformed text is not an error: it yields version 1 and no computer name.
                return new Handshake(1, null);
            }
        }

        /**
         * Studio PC 이름을 반환합니다.
         *
         * @return Studio PC의 이름
         */
        String getComputerName() {
            return this.computerName;
        }

        /**
         * Studio와의 프로토콜 버전을 반환합니다.
         *
         * @return 프로토콜 버전 (기본값 1)
         */
        int getProtocolVersion() {
            return this.protocolVersion;
        }
    }

    /**
     * 주어진 경로로부터 데이터를 읽기 위한 InputStream을 반환합니다.
     *
     * @param url Studio에서 요청할 경로
     * @return 데이터 스트림
     * @throws IOException 연결 또는 요청 실패 시
     */
    @NonNull
    public abstract InputStream openStream(@NonNull String url) throws IOException;

    /**
     * The result reports whether the event was accepted. StudioClient.sendEvent returns it
     * unchanged.
     */
    public abstract boolean sendEvent(@NonNull MessageRef message);

    public abstract void sendJson(@NonNull JSONObject message);

    /**
     * Holds a single listener. setListener replaces any previous one, and null leaves incoming
     * messages without a handler here.
     */
    private TransportListener listener;

    /**
     * 이벤트 리스너를 반환합니다.
     *
     * @return 현재 설정된 TransportListener
     */
    @Nullable
    public TransportListener getListener() {
        return this.listener;
    }

    /**
     * 이벤트 리스너를 설정합니다.
     *
     * <p>수신 이벤트와 연결 상태 변화를 감지할 수 있게 합니다.</p>
     *
     * @param listener TransportListener 인스턴스
     */
    public void setListener(@Nullable TransportListener listener) {
        this.listener = listener;
    }

}
