package app.companion.connection.studio;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Studio와의 HTTP 기반 리소스 통신을 담당하는 클라이언트입니다.
 *
 * <p>HTTP 또는 HTTPS 프로토콜을 통해 리소스를 다운로드할 때 사용됩니다.</p>
 *
 * <h3>구성 요소</h3>
 * <ul>
 *   <li>{@code basePath} - 요청 경로 앞에 붙는 기준 URL</li>
 *   <li>{@code companionId} - 요청 헤더로 전송되는 식별자</li>
 * </ul>
 *
 * <p>연결 시 요청 헤더에 {@code x-pp-companion-id}를 자동으로 포함합니다.</p>
 *
 * <p>HTTPS 사용 시 {@link HttpsURLConnection}의 리다이렉션을 비허용 설정합니다.</p>
 */
public class StudioHttpClient {

    @Nullable
    private String basePath;

    @NonNull
    private final String companionId;

    public StudioHttpClient(@NonNull String companionId) {
        this.companionId = companionId;
    }

    @NonNull
    private HttpURLConnection openConnection(@NonNull String url) throws IOException {
        HttpURLConnection connection;

        // Only HTTPS connections have redirect following turned off. Plain HTTP keeps the platform
        // default.
        if (url.startsWith("https://")) {
            HttpsURLConnection httpsConnection;
            httpsConnection = (HttpsURLConnection)(new URL(url)).openConnection();
            httpsConnection.setInstanceFollowRedirects(false);
            connection = httpsConnection;
        } else {
            connection = (HttpURLConnection)(new URL(url)).openConnection();
        }

        connection.addRequestProperty("x-pp-companion-id", this.companionId);
        // Times out after 10 s waiting to connect and after 20 s waiting on any single read.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);

        return connection;
    }

    @NonNull
    public InputStream openStream(@NonNull String url) throws IOException {
        // basePath is prepended as is. If it is unset, string concatenation inserts the text
        // "null".
        return openConnection(this.basePath + url).getInputStream();
    }

    public void setBasePath(@Nullable String basePath) {
        this.basePath = basePath;
    }

}
