/*
 * Whatever the dialog answer, opens proxy selection and reloads the failed address once a proxy is
 * chosen.
 */
package unnamed;

public final class RetryListener implements DialogCallback {
    public String url;
    public final HtmlBrowser owner;

    public RetryListener(HtmlBrowser owner, String url) {
        this.owner = owner;
        this.url = url;
    }

    public void onAnswer(int index) {
        owner.setProxy(url);
    }
}
