package app.companion.connection.studio;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Studio에 연결하기 위한 주소 정보를 표현하는 클래스입니다.
 *
 * <p>다음의 두 가지 형식을 지원합니다:</p>
 * <ul>
 *   <li>IP 기반 문자열: {@code "127.0.0.1"}, {@code "127.0.0.1:8080"}</li>
 *   <li>Protocol 기반 문자열: {@code "vallavo-studio:ADDR:127.0.0.1;PORT:8080;TOKEN:abc123"}</li>
 * </ul>
 *
 * <p>포트 또는 토큰이 없는 경우에도 처리할 수 있습니다.</p>
 *
 * <h3>구문 예시</h3>
 * <pre>{@code
 * StudioAddress address = StudioAddress.parse("vallavo-studio:ADDR:127.0.0.1;PORT:8080;TOKEN:xyz");
 * address.getHost();   // "127.0.0.1"
 * address.getPort();   // 8080
 * address.getToken();  // "xyz"
 * }</pre>
 */
public class StudioAddress {

    /**
     * 주소 파싱 도중 발생하는 예외입니다.
     */
    public static class AddressException extends Exception {

        private AddressException(String message) {
            super(message);
        }

        private AddressException(String message, Throwable cause) {
            super(message, cause);
        }

    }

    private final String host;
    private final Integer port;
    private final String token;

    public StudioAddress(@NonNull String host, @Nullable Integer port, @Nullable String token) {
        this.host = host;
        this.port = port;
        this.token = token;
    }

    /**
     * IP 및 선택적 포트 정보를 기반으로 주소를 파싱합니다.
     *
     * <p>예: {@code 127.0.0.1:8080} 또는 {@code 127.0.0.1}</p>
     *
     * @param address IP 또는 IP:PORT 형식의 문자열
     * @return 파싱된 StudioAddress 객체
     * @throws AddressException 형식이 유효하지 않은 경우
     */
    @NonNull
    public static StudioAddress parseHostPort(@Nullable String address) throws AddressException {
        if (StudioAddress.isHostPortFormat(address)) {
            // The format check allows at most one colon, so this split gives one or two parts.
            String[] parts = address.split(":");

            String host = parts[0];
            Integer port = (parts.length >= 2) ? StudioAddress.parsePort(parts[1]) : null;

            return new StudioAddress(host, port, null);
        } else {
            throw new AddressException("Unsupported format: " + address);
        }
    }

    /**
     * IP+PORT 또는 Studio 전용 포맷 주소를 자동 인식하여 파싱합니다.
     *
     * <p>예: {@code "127.0.0.1:8080"} 또는 {@code "vallavo-studio:ADDR:127.0.0.1;PORT:8080"}</p>
     *
     * @param address 입력 주소 문자열
     * @return 파싱된 StudioAddress 객체
     * @throws AddressException 잘못된 포맷이거나 파라미터가 누락된 경우
     */
    @NonNull
    public static StudioAddress parse(@Nullable String address) throws AddressException {
        // The host:port form is tried first. null, or a string matching neither form, throws
        // AddressException.
        if (StudioAddress.isHostPortFormat(address)) {
            return StudioAddress.parseHostPort(address);
        } else if (StudioAddress.isUrlFormat(address)) {
            Map<String, String> params = StudioAddress.parseParameters(address);
            if (!params.containsKey("ADDR")) {
                throw new AddressException("ADDR is not specified");
            }

            String host = params.get("ADDR");

            Integer port = params.containsKey("PORT") ? StudioAddress.parsePort(params.get("PORT")) : null;
            // The 80 to 65535 range applies only to the protocol form. For example, PORT:8080
            // passes and PORT:79 is rejected.
            if (port != null && (port < 80 || port > 65535)) {
                throw new AddressException("Invalid port number");
            }

            // The token is optional and is null when TOKEN is absent.
            String token = params.get("TOKEN");

            return new StudioAddress(host, port, token);
        } else {
            throw new AddressException("Unsupported format: " + address);
        }
    }

    private static boolean isUrlFormat(@Nullable String address) {
        return address != null && address.startsWith("vallavo-studio:");
    }

    public static boolean isHostPortFormat(@Nullable String address) {
        return address != null && address.matches("^([0-9]{1,3}\\.){3}[0-9]{1,3}(:[0-9]{1,5})?$");
    }

    @Nullable
    private static Integer parsePort(String portString) throws AddressException {
        // A null or empty port string means no port, not an error.
        if (portString == null || portString.isEmpty()) {
            return null;
        }

        try {
            return Integer.parseInt(portString);
        } catch (NumberFormatException e) {
            throw new AddressException("The format of port number is invalid: " + portString, e);
        }
    }

    /**
     * Studio 전용 포맷 주소에서 키-값 파라미터를 파싱합니다.
     *
     * <p>예: {@code ADDR:127.0.0.1;PORT:8080;TOKEN:xyz}</p>
     *
     * @param url 파라미터 문자열
     * @return 파라미터를 담은 Map
     */
    @NonNull
    private static Map<String, String> parseParameters(@NonNull String url) {
        final String PROTOCOL_HEADER = "vallavo-studio:";

        // Assumes the caller has already confirmed the prefix with isUrlFormat.
        String text = url.substring(PROTOCOL_HEADER.length());
        Map<String, String> parameters = new HashMap<>();

        for (String parameter : text.split(";")) {
            // Empty segments from ";;" or a trailing ";" are skipped.
            if (parameter.isEmpty()) {
                continue;
            }

            // Only the text between the first and second colon is kept as the value. Segments
            // without a colon are skipped.
            String[] record = parameter.split(":");
            if (record.length < 2) {
                continue;
            }

            // Keys are case-sensitive, and a repeated key overwrites the earlier value.
            parameters.put(record[0].trim(), record[1].trim());
        }

        return parameters;
    }

    @NonNull
    public String getHost() {
        return this.host;
    }

    @Nullable
    Integer getPort() {
        return this.port;
    }

    @Nullable
    String getToken() {
        return this.token;
    }

    /**
     * 현재 주소와 다른 주소가 동일한 엔드포인트인지 비교합니다.
     *
     * @param other 비교 대상 주소
     * @return 엔드포인트 키가 동일할 경우 {@code true}
     */
    boolean isSameEndpoint(StudioAddress other) {
        // other must not be null. Tokens are not compared.
        return this.getEndpointKey().equals(other.getEndpointKey());
    }

    /**
     * 엔드포인트 비교용 키를 반환합니다.
     *
     * <p>예: {@code "127.0.0.1:8080"}, 또는 포트가 없으면 {@code "127.0.0.1"}</p>
     *
     * @return 엔드포인트 문자열
     */
    String getEndpointKey() {
        return (this.port != null) ? (this.host + ":" + this.port) : this.host;
    }

}
