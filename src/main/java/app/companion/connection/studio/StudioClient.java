package app.companion.connection.studio;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.engine.EngineException;
import app.input.touch.MessageRef;

import io.vallavo.core.utils.PPIOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Studio와 통신하여 프로토타입 정보 및 이벤트 메시지를 주고받는 클라이언트 클래스입니다.
 *
 * <p>Studio와의 연결을 기반으로 하며, 프로토콜 버전에 따라 다른 방식으로 동작합니다.</p>
 *
 * <h3>주요 기능</h3>
 * <ul>
 *   <li>Studio로부터 포커스된 프로토타입 정보 수신</li>
 *   <li>프로토타입 본문 문자열 및 리소스 스트림 접근</li>
 *   <li>이벤트 전송 및 수신 처리</li>
 *   <li>Studio 연결 상태 확인</li>
 * </ul>
 *
 * <h3>동작 조건</h3>
 * <ul>
 *   <li>Studio와의 연결 상태가 전제되어야 하며, 연결되지 않은 상태에서는 대부분의 메서드가 제한</li>
 *   <li>{@code protocolVersion >= 2}일 때만 {@code prototypes} 목록 조회 가능</li>
 * </ul>
 *
 * <h3>구성 요소</h3>
 * <ul>
 *   <li>{@link StudioTransport} - Studio와의 실제 통신 담당</li>
 *   <li>{@link StudioListener} - Studio와의 이벤트 상호작용 리스너</li>
 * </ul>
 *
 * @see StudioPieDescriptor
 * @see StudioTransport
 */
public class StudioClient {

    /**
     * Studio의 이벤트 및 요청에 반응하는 리스너 인터페이스입니다.
     */
    public interface StudioListener {

        /**
         * Studio에서 재생 요청이 들어왔을 때 호출됩니다.
         */
        void onPlay();

        /**
         * Studio로부터 이벤트 메시지를 수신했을 때 호출됩니다.
         *
         * @param message 수신한 이벤트 메시지 객체
         */
        void onEvent(MessageRef message);

    }

    private static final String TAG = "h";

    /**
     * Stays 0 until setProtocolVersion is called. Below 2 the prototype list is never requested.
     */
    private int protocolVersion = 0;
    private StudioTransport transport;

    private final List<StudioListener> listeners = new CopyOnWriteArrayList<>();

    @NonNull
    private StudioPieDescriptor parseFocusedPrototype(@NonNull JSONObject prototypesInfo) throws JSONException, EngineException {
        String studioId = prototypesInfo.getString("studioId");
        JSONArray prototypes = prototypesInfo.getJSONArray("prototypes");

        for (int i = 0; i < prototypes.length(); i++) {
            JSONObject object = prototypes.getJSONObject(i);
            // The first focused entry wins, and later entries are not checked.
            if (object.optBoolean("focused")) {
                return StudioPieDescriptor.Factory.fromJsonWithStudio(object, studioId);
            }
        }

        // 포커스된 항목이 없으면 첫 번째 프로토타입을 사용
        if (prototypes.length() > 0) {
            JSONObject object = prototypes.getJSONObject(0);
            return StudioPieDescriptor.Factory.fromJsonWithStudio(object, studioId);
        }

        // Reached only when the prototype array is empty.
        throw new EngineException(EngineException.ErrorCode.NoFocusedPie);
    }

    @NonNull
    private JSONObject fetchJson(@NonNull String path) throws EngineException {
        try {
            // fetchText reports every read failure as StudioIoError. Only a body that is not valid
            // JSON becomes StudioDataError here.
            String body = fetchText(path);
            return new JSONObject(body);
        } catch (JSONException e) {
            throw new EngineException(e, EngineException.ErrorCode.StudioDataError);
        }
    }

    @NonNull
    private String fetchText(@NonNull String path) throws EngineException {
        try {
            InputStream stream = openStream(path);
            try {
                return PPIOUtils.toString(stream);
            } finally {
                // The stream is closed even when reading it throws.
                PPIOUtils.closeQuietly(stream);
            }
        } catch (Exception e) {
            throw new EngineException(e, EngineException.ErrorCode.StudioIoError);
        }
    }

    @NonNull
    private InputStream openStream(@NonNull String path) throws EngineException {
        // The field is read once into a local, so a concurrent setTransport(null) cannot null it
        // between the check and the call.
        StudioTransport transport = this.transport;

        if (null == transport) {
            throw new EngineException(EngineException.ErrorCode.NotConnectedToStudio);
        }

        try {
            return transport.openStream(path);
        } catch (IOException e) {
            throw new EngineException(e, EngineException.ErrorCode.StudioIoError);
        }
    }

    public StudioClient() {
    }

    /**
     * 리스너를 등록합니다.
     *
     * @param listener 이벤트 리스너
     */
    public void addListener(@NonNull StudioListener listener) {
        this.listeners.add(listener);
    }

    /**
     * Studio에서 프로토타입 목록 API를 지원하는지 여부를 반환합니다.
     *
     * @return 지원 시 true
     */
    public boolean isPrototypeApiAvailable() {
        return isConnected() && this.protocolVersion >= 2;
    }

    /**
     * 현재 Studio에서 포커스된 프로토타입 정보를 가져옵니다.
     *
     * @return 포커스된 프로토타입 정보, 프로토콜 버전이 2 미만이면 {@code null}
     * @throws EngineException 조회 실패 시
     */
    @Nullable
    public StudioPieDescriptor fetchFocusedPrototype() throws EngineException {
        // Only the version is checked here. Without a transport, the fetch fails with
        // StudioIoError rather than returning null.
        if (this.protocolVersion < 2) {
            return null;
        }

        try {
            JSONObject json = fetchJson("/prototypes");

            StudioPieDescriptor pieSelected = parseFocusedPrototype(json);

            if (pieSelected == null) {
                throw new IOException("Unexpected data received from Studio.");
            }

            return pieSelected;
        } catch (IOException e) {
            throw new EngineException(e, EngineException.ErrorCode.StudioIoError);
        } catch (JSONException e) {
            throw new EngineException(e, EngineException.ErrorCode.StudioDataError);
        }
    }

    /**
     * Studio에서 지정한 프로토타입의 본문을 문자열로 반환합니다.
     *
     * @param descriptor 조회할 프로토타입 descriptor
     * @return 본문 문자열
     * @throws EngineException 조회 실패 시
     */
    @NonNull
    public String fetchPrototypeText(@Nullable StudioPieDescriptor descriptor) throws EngineException {
        if (descriptor != null) {
            // Path forms: with a descriptor "/prototypes/<contextId>", without one "/prototype" in
            // the singular.
            return fetchText("/prototypes/" + descriptor.getContextId());
        } else {
            return fetchText("/prototype");
        }
    }

    /**
     * Studio에서 지정한 리소스 파일에 대한 스트림을 반환합니다.
     *
     * @param descriptor 프로토타입 descriptor
     * @param path       리소스 경로
     * @return 리소스 InputStream
     * @throws EngineException 요청 실패 시
     */
    @NonNull
    public InputStream openResource(@Nullable StudioPieDescriptor descriptor, @NonNull String path) throws EngineException {
        // Same split: the per-prototype resource path with a descriptor, the single "/resource/"
        // path without one.
        if (descriptor != null) {
            return openStream("/prototypes/" + descriptor.getContextId() + "/resources/" + path);
        } else {
            return openStream("/resource/" + path);
        }
    }

    /**
     * 썸네일 이미지 스트림을 반환합니다.
     *
     * @param pieSelected 선택된 프로토타입 descriptor
     * @param name        썸네일 경로
     * @return 썸네일 InputStream 또는 실패 시 {@code null}
     */
    @Nullable
    public InputStream openThumbnail(@Nullable StudioPieDescriptor pieSelected, @NonNull String name) {
        try {
            if (pieSelected != null) {
                return openStream("/prototypes/" + pieSelected.getContextId() + "/thumbnails/" + name);
            }
        } catch (Exception e) {
            Log.w(TAG, "Failed to get scene thumbnail", e);
        }
        return null;
    }

    /**
     * Studio와 연결되어 있는지 여부를 반환합니다.
     *
     * @return 연결된 경우 {@code true}
     */
    public boolean isConnected() {
        return this.transport != null;
    }

    /**
     * 플레이 요청 수신 시 모든 리스너에게 알립니다.
     *
     * @param data 요청 데이터 (type 필드 확인용)
     */
    public void notifyPlayRequested(JSONObject data) {
        for (StudioListener listener : this.listeners) {
            // The type is checked inside the loop, so only a "play" message reaches listeners and
            // any other type notifies no one.
            if ("play".equals(data.optString("type"))) {
                listener.onPlay();
            }
        }
    }

    /**
     * 이벤트 수신 시 모든 리스너에게 알립니다.
     *
     * @param event 수신된 메시지
     */
    public void notifyEvent(MessageRef event) {
        for (StudioListener listener : this.listeners) {
            listener.onEvent(event);
        }
    }

    /**
     * 등록된 리스너를 제거합니다.
     *
     * @param listener 제거할 리스너
     */
    public void removeListener(@NonNull StudioListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * Studio에 이벤트를 전송합니다.
     *
     * @param message 전송할 메시지 객체
     * @return 전송 성공 시 {@code true}
     */
    public boolean sendEvent(@NonNull MessageRef message) {
        StudioTransport transport = this.transport;
        // A missing transport yields false. Otherwise the transport's own result is passed
        // through.
        return transport != null && transport.sendEvent(message);
    }

    /**
     * Studio 트랜스포트를 설정합니다.
     *
     * @param transport 연결된 트랜스포트, 연결이 없으면 {@code null}
     */
    public void setTransport(@Nullable StudioTransport transport) {
        // null marks the client as disconnected. isConnected checks only this field.
        this.transport = transport;
    }

    /**
     * 프로토콜 버전을 설정합니다.
     *
     * @param version Studio 측과 협상된 프로토콜 버전
     */
    public void setProtocolVersion(int version) {
        this.protocolVersion = version;
    }

}
