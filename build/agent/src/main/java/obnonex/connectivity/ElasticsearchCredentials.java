package obnonex.connectivity;

/**
 * The Elasticsearch user name and password (settings ElasticsearchUsername and
 * ElasticsearchPassword) sent with every request to Elasticsearch.
 */
public class ElasticsearchCredentials extends BasicAuthentication {

    public ElasticsearchCredentials(String username, String password) {
        super(username, password);
    }
}
