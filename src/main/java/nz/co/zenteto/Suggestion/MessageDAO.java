/*
 * Sends every message operation to the object returned by InMemoryStorage.GetInstance(), so
 * adding, listing, removing and clearing all go through that one holder and keep nothing in this
 * class.
 */
package nz.co.zenteto.Suggestion;

import java.util.List;

import nz.co.zenteto.util.InMemoryStorage;

public class MessageDAO {
    public void storeTemp(Message message) {
        InMemoryStorage.GetInstance().addMessage(message);
    }

    public static List<Message> getMessages() {
        return InMemoryStorage.GetInstance().getMessages();
    }

    /**
     * Removes the message from the list that getMessages returns, using that list's own remove and
     * so the message's equals.
     */
    public static void remove(Message message) {
        InMemoryStorage.GetInstance().getMessages().remove(message);
    }

    public static void clearMessages() {
        InMemoryStorage.GetInstance().clearMessages();
    }
}
