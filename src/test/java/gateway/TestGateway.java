package gateway;

/**
 * The gateway stand-in that the tests share, started once on port 443, where the rewrite routes.
 */
public class TestGateway {

    public static final String DSID = "0123456789abcdef0123456789abcdef";
    private static Gateway gateway;

    public static synchronized Gateway get() throws Exception {
        if (gateway == null) {
            gateway = new Gateway(443, DSID);
            gateway.start();
        }
        return gateway;
    }
}
