package nz.co.zenteto.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nz.co.zenteto.Suggestion.Message;

/**
 * Process-wide holder for data that only lives as long as the app process, such as the messages
 * of the last poll waiting to be shown.
 */
public class InMemoryStorage {

    private static InMemoryStorage instance;

    /**
     * Written by the poll in the background and read on the main thread, where readers remove
     * messages while iterating, so a copy-on-write list is used.
     */
    private final List<Message> messages = new CopyOnWriteArrayList<>();

    private InMemoryStorage() {
    }

    public static synchronized InMemoryStorage GetInstance() {
        if (instance == null) {
            instance = new InMemoryStorage();
        }
        return instance;
    }

    public void addMessage(Message message) {
        messages.add(message);
    }

    public List<Message> getMessages() {
        return messages;
    }

    public void clearMessages() {
        messages.clear();
    }
}
