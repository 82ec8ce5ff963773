/*
 * Base for a Studio connection. Subclasses implement connect, disconnect and getCurrentChannel and
 * report each step through updateState. updateState records the new State and hands the old and
 * new ones to every StateListener in the order they were added. The state changes only through
 * updateState, while getState and isActive just read it.
 */
package app.companion.connection.studio;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * {@link StudioTransport}를 기반으로 Studio와 연결된 후 동작을 정의하는 추상 클래스입니다.
 *
 * <p>연결 상태 변경 리스너를 관리하고,
 * 현재 연결 상태({@link State})를 유지합니다.</p>
 *
 * <p>각 구현체는 실제 연결 로직 및 전송 메커니즘을 정의해야 합니다.</p>
 *
 * <h3>사용 시나리오</h3>
 * <ul>
 *   <li>Studio에 연결 시도 ({@link #connect(StudioAddress)})</li>
 *   <li>연결 해제 ({@link #disconnect()})</li>
 *   <li>상태 변경 감지</li>
 * </ul>
 */
public abstract class ActiveStudioChannelManager {

    /**
     * 연결 상태를 나타내는 열거형입니다.
     */
    public enum State {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        RECONNECTING,
    }

    /**
     * 연결 상태 변경을 감지하는 리스너입니다.
     */
    public interface StateListener {

        /**
         * 상태가 변경될 때 호출됩니다.
         *
         * @param oldState 이전 상태
         * @param newState 새로운 상태
         */
        void onStateChanged(State oldState, State newState);

    }

    public abstract void connect(@NonNull StudioAddress address);

    public abstract void disconnect();

    @NonNull
    public abstract StudioTransport getCurrentChannel();

    /**
     * The copy-on-write list lets listeners be added while updateState iterates. Each notification
     * pass sees a snapshot.
     */
    private List<StateListener> stateListeners = new CopyOnWriteArrayList<>();

    /**
     * Starts DISCONNECTED, so isActive is false until a subclass reports CONNECTING or CONNECTED.
     */
    private State state = State.DISCONNECTED;

    /**
     * 연결 상태 리스너를 등록합니다.
     *
     * @param listener 등록할 StateListener
     */
    public void addStateListener(@NonNull StateListener listener) {
        // Duplicates are not checked, so a listener added twice is called twice per change.
        this.stateListeners.add(listener);
    }

    /**
     * 현재 연결 상태를 반환합니다.
     *
     * @return 현재 State
     */
    @NonNull
    public State getState() {
        return this.state;
    }

    /**
     * 현재 연결이 활성화 상태인지 여부를 반환합니다.
     *
     * @return 연결 중이거나 연결된 경우 true
     */
    public boolean isActive() {
        // RECONNECTING counts as inactive, the same as DISCONNECTED.
        return this.state == State.CONNECTING || this.state == State.CONNECTED;
    }

    /**
     * 연결 상태를 변경하고 리스너에 알립니다.
     *
     * @param state 변경할 상태
     */
    protected void updateState(@NonNull State state) {
        // Listeners are called on the calling thread and are notified even when the new state
        // equals the old one.
        State lastState = this.state;
        // Stored before any listener runs, so a listener calling getState sees the new state; if a
        // listener throws, the state stays changed and the later listeners are not called.
        this.state = state;

        for (StateListener listener : this.stateListeners) {
            listener.onStateChanged(lastState, state);
        }
    }

}
