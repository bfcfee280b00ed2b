/*
 * Lets a hosted page's messages reach the activity as JSON text through sendMessage.
 */
package listener;

/**
 * The activity that hosts a page: it takes the page's TAG messages ({"TAG": n, "URL": ...}) and opens
 * the screen each names.
 */
public interface BridgeCallback {

    void sendMessage(String json);
}
