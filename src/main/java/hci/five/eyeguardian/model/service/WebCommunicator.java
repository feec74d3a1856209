package hci.five.eyeguardian.model.service;

import java.io.IOException;

import org.apache.http.HttpStatus;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;

/**
 * Posts JSON to the cloud service.
 */
public class WebCommunicator {
    /**
     * The service is plain HTTP; leaving TLS out also keeps the client clear of the older
     * org.apache.http.conn.ssl classes that the Android framework carries.
     */
    private static final Registry<ConnectionSocketFactory> HTTP_ONLY = RegistryBuilder
            .<ConnectionSocketFactory>create()
            .register("http", PlainConnectionSocketFactory.getSocketFactory())
            .build();

    /**
     * Returns the reply's body on HTTP 200 and null on any other status; a server that can't be
     * reached throws IOException.
     */
    public static String httpClientSendPost(String url, String json) throws IOException {
        HttpPost httpPost = new HttpPost(url);
        // The JSON content type carries charset UTF-8, so non-ASCII text such as user names is
        // sent intact.
        httpPost.setEntity(new StringEntity(json, ContentType.APPLICATION_JSON));
        // A fresh client for each call, closed on return; try-with-resources closes the response
        // first, then the client. An https URL finds no registered socket factory, and execute
        // throws an IOException.
        try (CloseableHttpClient httpClient = HttpClients.custom()
                .setConnectionManager(new BasicHttpClientConnectionManager(HTTP_ONLY)).build();
             CloseableHttpResponse response = httpClient.execute(httpPost)) {
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }
            // The body must be read here, before the response closes.
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        }
    }
}
